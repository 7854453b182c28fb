/*
 * Builds its children lazily: setAdapter and the data observer only set mDataChanged and request
 * layout, and onMeasure rebuilds every child before measuring. onLayout places the children left
 * to right at their measured widths and then scrolls. Both scrolling paths, showPosition and
 * scrollToClamped, keep scrollX between 0 and the content width minus the visible width. Keys and
 * taps select through setSelection, while a focus change sets mSelectedPosition directly. Each of
 * these paths then calls updateSelectedState and showPosition, so the selected mark and the scroll
 * follow mSelectedPosition.
 */
package com.brametor.elements.vod;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

/**
 * A row of adapter items side by side that scrolls horizontally: the left and right keys move the
 * selection and keep it on screen, the centre key or a tap clicks the item, and up and down leave
 * the row. The items themselves never take focus; the selected one is marked selected while the
 * row has focus. The grid may be made and given its adapter off the main thread: its items are
 * made by the next measure pass.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private GestureDetector mGestureDetector;
    /**
     * Set by dataChanged and cleared by onMeasure, which is where the children are rebuilt.
     */
    private boolean mDataChanged;

    /**
     * Both callbacks only mark the data dirty; the rebuild waits for the next measure.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged();
        }

        @Override
        public void onInvalidated() {
            dataChanged();
        }
    };

    public TwoWayGridView(Context context) {
        super(context);
        init(context);
    }

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TwoWayGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setFocusable(true);
        // Children cannot take focus, so key events reach this view's onKeyDown and onKeyUp.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // Passing a main-looper Handler lets the detector be built on a thread that has no Looper.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector follow the rest of the gesture, so the
                // scroll and tap callbacks fire.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, so adding it moves the content
                // with the finger; scrollToClamped keeps the result in range.
                scrollToClamped(getScrollX() + (int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Adding scrollX turns the touch x into layout coordinates. Example: a tap at 50
                // with scrollX 300 hits the child that spans 300 to 400.
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        // Child index equals adapter position, because fillItems adds one child
                        // per item in order.
                        setSelection(i);
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        }, new Handler(Looper.getMainLooper()));
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered first, so its later changes stop marking this grid
        // dirty.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        // Selection and scroll reset on every call, even when the same adapter is set again.
        mSelectedPosition = INVALID_POSITION;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        scrollTo(0, 0);
        dataChanged();
    }

    private void dataChanged() {
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    /**
     * One child per adapter item, the old children offered back to the adapter for reuse.
     */
    private void fillItems() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        // Children are copied out before removeAllViewsInLayout so they can be passed as
        // convertView; child i is offered only for item i.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        for (int i = 0; i < count; i++) {
            View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
            LayoutParams lp = child.getLayoutParams();
            // addViewInLayout with preventRequestLayout avoids asking for another layout while
            // inside measure; the adapter's own layout params are kept when present.
            addViewInLayout(child, -1, lp == null ? generateDefaultLayoutParams() : lp, true);
        }
        // Clamps the selection when the data shrank. Example: position 7 with 5 items becomes 4;
        // with 0 items it becomes -1, INVALID_POSITION.
        if (mSelectedPosition >= count) {
            mSelectedPosition = count - 1;
        }
        updateSelectedState();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged) {
            mDataChanged = false;
            fillItems();
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int contentWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // Fixed widths are exact; wrap and match widths are measured unconstrained, because
            // the row scrolls and has no width to fill.
            int childWidthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec;
            if (lp.height >= 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            } else if (lp.height == LayoutParams.MATCH_PARENT && heightMode != MeasureSpec.UNSPECIFIED) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            child.measure(childWidthSpec, childHeightSpec);
            // The content width is the sum of the children's widths, so it can exceed the space
            // given, and the surplus is reached by scrolling.
            contentWidth += child.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // resolveSize caps the sum at an AT_MOST limit and takes an EXACTLY size as given.
        int width = resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child starts at the top padding; shorter children are not centred vertically.
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // After each layout the selection is brought into view again, or the current scroll is
        // clamped again, because the content width may have changed.
        if (mSelectedPosition != INVALID_POSITION) {
            showPosition(mSelectedPosition);
        } else {
            scrollToClamped(getScrollX());
        }
    }

    /**
     * Selects the position and scrolls it on screen.
     */
    @Override
    public void setSelection(int position) {
        // Out-of-range positions are ignored, leaving selection and scroll as they were.
        if (position < 0 || position >= getCount()) return;
        mSelectedPosition = position;
        updateSelectedState();
        showPosition(position);
    }

    @Override
    public View getSelectedView() {
        // getChildAt yields null when the position has no child yet, for example before the next
        // measure has rebuilt the children.
        return mSelectedPosition == INVALID_POSITION ? null : getChildAt(mSelectedPosition);
    }

    private void updateSelectedState() {
        for (int i = 0; i < getChildCount(); i++) {
            // Only the selected child is marked, and only while this view has focus, so losing
            // focus clears the mark.
            getChildAt(i).setSelected(i == mSelectedPosition && hasFocus());
        }
    }

    private void showPosition(int position) {
        View child = getChildAt(position);
        // Before the first layout the width is 0 and nothing scrolls; onLayout calls this again
        // afterwards.
        if (child == null || getWidth() == 0) return;
        int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int scrollX = getScrollX();
        // Edges are compared after removing the left padding. Example: padding 0, visible width
        // 1000, scrollX 0 and a child from 1200 to 1400: its right edge passes 1000, so scrollX
        // becomes 1400 - 1000 = 400.
        if (child.getLeft() - getPaddingLeft() < scrollX) {
            scrollX = child.getLeft() - getPaddingLeft();
        } else if (child.getRight() - getPaddingLeft() > scrollX + visibleWidth) {
            scrollX = child.getRight() - getPaddingLeft() - visibleWidth;
        }
        scrollToClamped(scrollX);
    }

    private void scrollToClamped(int x) {
        int contentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            contentWidth += getChildAt(i).getWidth();
        }
        // Uses the laid-out widths, so before layout the maximum is 0 and any scroll clamps to 0.
        int max = Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
        scrollTo(Math.max(0, Math.min(x, max)), 0);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Gaining focus with nothing selected picks the first item, when there is one.
        if (gainFocus && mSelectedPosition == INVALID_POSITION && getCount() > 0) {
            mSelectedPosition = 0;
        }
        updateSelectedState();
        if (gainFocus && mSelectedPosition != INVALID_POSITION) {
            showPosition(mSelectedPosition);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // At the ends the key is left to the focus search.
                if (mSelectedPosition > 0) {
                    setSelection(mSelectedPosition - 1);
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // With nothing selected (-1) and at least one item, right selects position 0; with
                // no items it returns false.
                if (mSelectedPosition < getCount() - 1) {
                    setSelection(mSelectedPosition + 1);
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // The click itself fires on key up; while there is a selection, the down event is
                // consumed here.
                return mSelectedPosition != INVALID_POSITION || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (mSelectedPosition != INVALID_POSITION) {
                    // The click carries the adapter's id for the selected position; without a
                    // selection the key goes to the superclass.
                    performItemClick(getSelectedView(), mSelectedPosition, mAdapter.getItemId(mSelectedPosition));
                    return true;
                }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector, which returns true from onDown, so this view keeps
        // receiving the gesture.
        return mGestureDetector.onTouchEvent(event);
    }
}
