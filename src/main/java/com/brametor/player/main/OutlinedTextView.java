package com.brametor.player.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Subtitle text drawn twice: first as a dark stroke, then filled in the text colour on top, so it
 * stays readable over any picture.
 */
public class OutlinedTextView extends TextView {

    private int mOutlineColor = Color.BLACK;
    private float mOutlineWidth;
    private boolean mDrawing = false;

    public OutlinedTextView(Context context) {
        this(context, null);
    }

    public OutlinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOutlineWidth = 3 * getResources().getDisplayMetrics().density;
    }

    @Override
    public void invalidate() {
        // The colour swaps in onDraw would otherwise schedule another draw.
        if (!mDrawing) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mDrawing = true;
        int textColor = getCurrentTextColor();
        Paint paint = getPaint();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(mOutlineWidth);
        setTextColor(mOutlineColor);
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        setTextColor(textColor);
        super.onDraw(canvas);
        mDrawing = false;
    }
}
