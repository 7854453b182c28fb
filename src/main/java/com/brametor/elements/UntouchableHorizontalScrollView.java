package com.brametor.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that ignores touch, so its content moves only when the code scrolls it,
 * for example the time header that follows the EPG grid.
 */
public class UntouchableHorizontalScrollView extends HorizontalScrollView {

    public UntouchableHorizontalScrollView(Context context) {
        super(context);
    }

    public UntouchableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UntouchableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}
