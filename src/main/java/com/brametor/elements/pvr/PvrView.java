/*
 * Scrollable Android ViewGroup that lays out a grid of recording rows, one row per PvrItem, with
 * five fixed-width columns: info, name, duration, status and delete. Cells are created only where
 * they fit on screen. setItems stores the list, sizes the columns from the view width, resets the
 * scroll state and calls layoutChildren, which inflates or reuses cells through the inner
 * Recycler. The Recycler keeps on-screen cells keyed by sub-item id and pools off-screen cells by
 * width. Touch gestures, D-pad keys and OverScroller flings (through computeScroll) all move
 * content through offsetBy, which clamps the offset, shifts the children, drops cells that left
 * the viewport and lays out again. A single selected child is tracked in mSelectedView, changed
 * through selectNextView and drawn as an overlay in dispatchDraw.
 */
package com.brametor.elements.pvr;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.common.FileLog;
import com.brametor.domain.PvrItem;
import com.brametor.domain.PvrSubItem;
import com.brametor.player.main.AppGlobal;
import com.brametor.utils.GlobalVariables;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PvrView extends PvrAdapterView {

    public static final int INVALID_KEYCODE = -1;
    /**
     * Used with mOneMinutePixelWidth and the day count to size mTotalWidth; for example 5 px per
     * minute over 21 days gives 5 * 1440 * 21 = 151200 px.
     */
    public static final int NUMBER_OF_MINUTES_IN_DAY = 24 * 60;

    private OverScroller mScroll;
    private Recycler mRecycler;
    private List<PvrItem> pvrItems;

    private int mTotalWidth;
    private int mTotalHeight;

    /**
     * Scroll position of the content in pixels, measured from its top-left origin. It changes only
     * in offsetBy and is reset to zero in setItems.
     */
    protected int mCurrentOffsetX;
    protected int mCurrentOffsetY;

    private GestureDetector mGestureDetector;
    private View mTouchedView;

    /**
     * Filled from a dimension resource in init. Added to mVerticalDivider, it gives the row pitch
     * used for every vertical position calculation.
     */
    private int mChannelRowHeight = -1;

    /**
     * Pixels per minute of timeline. offsetBy also uses it as the minimum accumulated movement
     * before any scroll is applied.
     */
    private int mOneMinutePixelWidth = 1;
    private int mNumberOfDaysToDisplayData = 1;
    private int mVerticalDivider = 1;
    private int mHorizontalDivider = 0;
    private Drawable mSelector;
    private Drawable mSelectorNotFocused;
    private final Rect mSelectorRect = new Rect();
    /**
     * Visible row count read from the styled attribute. KEYCODE_DPAD_DOWN uses it to decide when
     * the selection has reached the bottom row and the grid must scroll.
     */
    private int numberOfChannelsToDisplay = 5;
    private RelativeLayout pvr_full_wrapper;
    private RelativeLayout pvr_pvr_wrapper;
    public Context context;
    private LinearLayout pvr_time_wrapper;
    /**
     * Screen width in pixels, read lazily by initViews; 0 means it has not been read yet.
     * DPAD_RIGHT compares the selection against it.
     */
    private int width = 0;


    public PvrView(final Context context) {
        super(context);
        init(context, null);
    }

    public PvrView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PvrView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Reads configuration from the EpgView styleable and resources, then creates the gesture
     * detector, the scroller and the recycler. It also computes mTotalWidth once, so later changes
     * to the minute width or day count do not resize the scroll range.
     */
    private void init(final Context context, final AttributeSet attrs) {
        Helper.log("EPGVVV init ");
        this.context = context;
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EpgView, 0, 0);
        try {
            // attribute indexes within R.styleable.EpgView
            numberOfChannelsToDisplay = a.getInteger(2, 5);
            // Row height and minute width come from fixed dimension resources, not from the
            // attribute set, so every layout using this view gets the same sizes.
            mChannelRowHeight = (int) getResources().getDimension(R.dimen.epg_item_height);
            mOneMinutePixelWidth = (int) getResources().getDimension(R.dimen.one_minute_width);
            // Both dividers are forced to 0 here whatever the field initializers say, so the row
            // pitch equals mChannelRowHeight.
            mVerticalDivider = 0;
            mHorizontalDivider = 0;
            // Defaults to 21 days when the attribute is absent.
            mNumberOfDaysToDisplayData = a.getInt(3, 21);
            mSelector = getResources().getDrawable(R.drawable.epg_item_selected);
            mSelectorNotFocused = getResources().getDrawable(R.drawable.epg_item_selected_not_focused_background);
        } catch (Exception ex) {
            Helper.logError("error in TypedArray ", ex);
        } finally {
            a.recycle();
        }

        mGestureDetector = new GestureDetector(getContext(), mGestureListener);
        mScroll = new OverScroller(context, new DecelerateInterpolator());
        mTotalWidth = mOneMinutePixelWidth * NUMBER_OF_MINUTES_IN_DAY * mNumberOfDaysToDisplayData;
        mRecycler = new Recycler();
        setFocusable(true);
    }

    /**
     * Looks up the surrounding wrapper views in the hosting Activity, so the context must be an
     * Activity or the cast throws ClassCastException. Each lookup is retried on every call while
     * its field is still null.
     */
    private void initViews() {
        if (pvr_full_wrapper == null) {
            pvr_full_wrapper = (RelativeLayout) ((Activity) context).findViewById(R.id.pvr_full_wrapper);
            // The grid is laid out again as soon as the full wrapper is found for the first time.
            layoutChildren();
        }
        if (pvr_pvr_wrapper == null) {
            pvr_pvr_wrapper = (RelativeLayout) ((Activity) context).findViewById(R.id.pvr_pvr_wrapper);
            if (pvr_pvr_wrapper != null) {
                pvr_pvr_wrapper.setFocusable(false);
            }
        }
        if (pvr_time_wrapper == null) {
            pvr_time_wrapper = (LinearLayout) ((Activity) context).findViewById(R.id.pvr_time_wrapper);
        }
        // The default display size is queried only once and then cached in width.
        if (width == 0) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        Helper.log("EPGVVV onTouchEvent ");
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        Helper.log("EPGVVV computeScroll ");
        super.computeScroll();

        if (mScroll.computeScrollOffset()) {
            offsetBy(mScroll.getCurrX() - mCurrentOffsetX, mScroll.getCurrY() - mCurrentOffsetY);
        }
    }

    /**
     * These four overrides feed the framework scroll bars and the bound helpers below; the ranges
     * are the full content size in pixels.
     */
    @Override
    protected int computeHorizontalScrollOffset() {
        return mCurrentOffsetX;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return mCurrentOffsetY;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return mTotalWidth;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mTotalHeight;
    }

    @Override
    public void requestLayout() {
        Helper.log("EPGVVV requestLayout ");
        if (!mBlockLayoutRequests && !mInLayout) {
            super.requestLayout();
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        if (!changed) {
            return;
        }
        mInLayout = true;
        Helper.log("EPGVVV onLayout ");
        layoutChildren();
        mInLayout = false;
    }

    /**
     * Index of the topmost visible row: offset divided by row pitch. For example, pitch 100 and
     * offset 250 give row 2.
     */
    private void calculateFirstChannelPosition() {
        mFirstChannelPosition = mCurrentOffsetY / (mChannelRowHeight + mVerticalDivider);
    }

    /**
     * Maps the parental control age to an index: 7→1, 13→2, 14→3 and 18→4; any other age gives 0.
     */
    private int getRatingIndex() {
        int ratingIndex = 0;
        final int age = AppGlobal.businessController.parentalControlRating;
        if (age == 7) {
            ratingIndex = 1;
        } else if (age == 18) {
            ratingIndex = 4;
        } else if (age == 13) {
            ratingIndex = 2;
        } else if (age == 14) {
            ratingIndex = 3;
        }
        return ratingIndex;
    }

    /**
     * When true, the next layoutChildren starts from row 0 and inflates a fresh view for every
     * cell, ignoring both attached and pooled views. It is cleared at the end of that pass.
     */
    private boolean refresh = true;

    /**
     * Walks the rows from the first visible one and the columns left to right, creating or
     * rebinding cells that are not attached yet. Each row stops at the right edge and the walk
     * stops at the bottom edge, where mLastChannelPosition is recorded.
     */
    private void layoutChildren() {
        final boolean blockLayoutRequests = mBlockLayoutRequests;
        // Guards against re-entry; the flag is restored in finally, so an early return still
        // releases it.
        if (blockLayoutRequests) {
            return;
        }
        mBlockLayoutRequests = true;
        try {
            int offsetX = getPaddingLeft();
            int offsetY = getPaddingTop();

            if (pvrItems == null) {
                return;
            }

            final int count = mChannelItemCount;
            mLastChannelPosition = -1;

            calculateFirstChannelPosition();

            // Top of the first visible row, partly above the viewport. For example, padding 0,
            // pitch 100 and offset 250 give currentY = -50.
            int currentY = offsetY - mCurrentOffsetY % (mChannelRowHeight + mVerticalDivider);
            int currentX;
            // A refresh ignores the scroll offset for the starting row index, but currentY above
            // still uses it.
            if (refresh) {
                mFirstChannelPosition = 0;
            }

            for (int i = mFirstChannelPosition; i < count; ++i) {
                final PvrItem pvrItem = pvrItems.get(i);
                final List<PvrSubItem> subItems = pvrItem.subItems;
                currentX = offsetX;
                final int subItemsSize = subItems.size();
                for (int j = 0; j < subItemsSize; j++) {
                    final PvrSubItem pvrSubItem = subItems.get(j);

                    // Column width by index; a sub-item past index 4 keeps width 0.
                    int itemWidth = 0;

                    if (j == 0) {
                        itemWidth = infoWidth;
                    }
                    if (j == 1) {
                        itemWidth = nameWidth;
                    }
                    if (j == 2) {
                        itemWidth = timeWidth;
                    }
                    if (j == 3) {
                        itemWidth = statusWidth;
                    }
                    if (j == 4) {
                        itemWidth = deleteWidth;
                    }

                    final long subItemViewId = pvrSubItem.viewId;
                    final boolean isViewAttached = mRecycler.isViewAttached(subItemViewId);

                    // Cells already on screen keep their position (offsetBy shifted them), so only
                    // missing cells are bound, unless a refresh forces all of them.
                    if (!isViewAttached || refresh) {
                        // The pool is keyed by width, so each column gets back a view previously
                        // laid out at that column's width.
                        View childView = mRecycler.get(itemWidth);
                        ViewHolder holder;
                        // On refresh a pooled view is discarded in favour of a new inflation.
                        if (childView == null || refresh) {
                            // Not found in recycler or refreshing, then create a new view.
                            childView = LayoutInflater.from(getContext()).inflate(R.layout.item_pvr, this, false);
                            holder = new ViewHolder(childView);
                            childView.setTag(holder);
                        } else {
                            holder = (ViewHolder) childView.getTag();
                        }

                        // Every wrapper is hidden first because a reused view may still show the
                        // wrapper of the column it last served.
                        holder.pvr_item_info_id_wrapper.setVisibility(View.GONE);
                        holder.pvr_item_info_wrapper.setVisibility(View.GONE);
                        holder.pvr_item_name_wrapper.setVisibility(View.GONE);
                        holder.pvr_item_time_wrapper.setVisibility(View.GONE);
                        holder.pvr_item_status_wrapper.setVisibility(View.GONE);
                        holder.pvr_item_delete_wrapper.setVisibility(View.GONE);

                        if (j == 0) {
                            // Rows of type "program" show channel name, number and logo; any other
                            // type shows only its id.
                            if (pvrItem.type.equals("program")) {
                                holder.pvr_item_info_wrapper.setVisibility(View.VISIBLE);
                                holder.item_pvr_info_channel_name.setText(pvrItem.channelName);
                                holder.item_pvr_info_channel_number.setText(Helper.parseChannelNumberFourDigits(pvrItem.channelNumber));
                                PicassoCache.getPicassoInstance(context).load(pvrItem.channelLogo).into(holder.item_pvr_channel_icon);
                            }else{
                                holder.pvr_item_info_id_wrapper.setVisibility(View.VISIBLE);
                                holder.item_pvr_info_id.setText(pvrItem.id);
                            }
                        }

                        if (j == 1) {
                            holder.pvr_item_name_wrapper.setVisibility(View.VISIBLE);
                            holder.item_pvr_name.setText(pvrItem.name);
                        }

                        if (j == 2) {
                            holder.pvr_item_time_wrapper.setVisibility(View.VISIBLE);
                            // Durations of zero or below display as "N/A".
                            if(pvrItem.duration >0) {
                                holder.item_pvr_time.setText(Helper.getReadableTimeForPvrProgram(pvrItem.duration));
                            }else{
                                holder.item_pvr_time.setText("N/A");
                            }
                        }

                        if (j == 3) {
                            holder.pvr_item_status_wrapper.setVisibility(View.VISIBLE);
                            holder.item_pvr_status_text.setVisibility(View.GONE);
                            holder.item_pvr_status_icon.setVisibility(View.GONE);
                            if(pvrItem.type.equals("program")){
                                // End times whose digit count differs from the current millisecond
                                // timestamp are treated as seconds. For example, a 10-digit value
                                // against a 13-digit clock is multiplied by 1000 before the
                                // comparison.
                                Long endTime = pvrItem.endTime.getTime();
                                if(endTime.toString().length() != msLength) {
                                    endTime = pvrItem.endTime.getTime() * 1000L;
                                }
                                // A finished program shows the status icon; one not yet finished
                                // shows readable text derived from its start time.
                                if(System.currentTimeMillis() > endTime){
                                    holder.item_pvr_status_icon.setVisibility(View.VISIBLE);
                                }else{
                                    holder.item_pvr_status_text.setVisibility(View.VISIBLE);
                                    holder.item_pvr_status_text.setText(Helper.getReadableStatusForPvrProgram(pvrItem.startTime));
                                }
                            }else{
                                holder.item_pvr_status_icon.setVisibility(View.VISIBLE);
                            }
                        }

                        if (j == 4) {
                            holder.pvr_item_delete_wrapper.setVisibility(View.VISIBLE);
                        }
                        // The long sub-item id is narrowed to int for the view id.
                        childView.setId((int) pvrSubItem.viewId);
                        // Layout Child Element
                        addChildView(childView, currentX, currentY, itemWidth, mChannelRowHeight, i, pvrItem, pvrSubItem);

                        // Reselects the cell of the globally remembered program, hit-testing at
                        // its horizontal centre on its last pixel row.
                        if (subItemViewId == GlobalVariables.selectedProgramId) {
                            this.setSelectedViewManuallyFromInvisible(itemWidth / 2 + currentX, currentY + mChannelRowHeight - 1);
                        }
                    }

                    // Columns that would start past the right edge are not created for this row.
                    if (currentX + itemWidth >= getWidth() - getPaddingRight()) {
                        break;
                    } else {
                        currentX += itemWidth + mHorizontalDivider;
                    }
                }

                // Stops once the next row would extend past the bottom padding, recording this row
                // as the last visible one.
                if (currentY + mChannelRowHeight + mVerticalDivider > getHeight() - getPaddingBottom()) {
                    mLastChannelPosition = i;
                    break;
                } else {
                    currentY += mChannelRowHeight + mVerticalDivider;
                    offsetX = getPaddingLeft();
                    Helper.log("currentY: " + currentY);
                }
            }
            // Every remaining row fitted, so the last index is the final item.
            if (mLastChannelPosition == -1) {
                mLastChannelPosition = mChannelItemCount - 1;
            }
        } catch (Exception ex) {
            FileLog.Logd("EpgView", "layoutChildren exception: %s", ex.toString());
        } finally {
            if (!blockLayoutRequests) {
                mBlockLayoutRequests = false;
            }
            // refresh is one-shot, so later passes reuse views again.
            if (refresh) {
                refresh = false;
            }
        }
    }

    /**
     * Registers the cell as active under its sub-item id, stores row and data in its LayoutParams,
     * then attaches, measures and positions it exactly at the given rectangle.
     */
    private void addChildView(final View child, final int childX, final int childY, final int itemWidth, final int itemHeight, final int position, final PvrItem pvrItem, final PvrSubItem pvrSubItem) {
        mRecycler.add(pvrSubItem.viewId, child);
        LayoutParams p = (LayoutParams) child.getLayoutParams();
        if (p == null) {
            p = new LayoutParams(itemWidth, itemHeight);
        }else{
            p.width = itemWidth;
            p.height = itemHeight;
        }
        p.itemIndex = position;
        p.item = pvrItem;
        p.subItem = pvrSubItem;
        // addViewInLayout with true avoids requesting another layout while the grid is already
        // building its children.
        addViewInLayout(child, -1, p, true);
        measureItemView(child, itemWidth, itemHeight);

        // Layout
        child.layout(childX, childY, childX + itemWidth, childY + itemHeight);
        child.invalidate();
    }

    /**
     * Measures the cell at exactly the column width and row height, so its content matches the
     * rectangle used in layout.
     */
    private void measureItemView(final View child, final int width, final int height) {
        int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        final int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        Helper.log("EPGVVV measureItemView widthMeasureSpec " + w);
        child.measure(w, h);
    }

    /**
     * Off-screen cells are recycled first, so when layoutChildren then looks for unattached
     * sub-items, it can reuse their views.
     */
    private void update() {
        Helper.log("EPGVVV update");
        removeInvisibleItems();
        awakenScrollBars();
        invalidate();
        layoutChildren();
    }

    /**
     * Sub-threshold movement is collected here until it reaches one minute's width on either axis.
     */
    private int accumulatedOffsetX = 0;
    private int accumulatedOffsetY = 0;

    /**
     * Running total of applied vertical offsets, written to the log.
     */
    private int progScrollerCounter = 0;

    /**
     * Moves ScrollView contents by given values.
     *
     * @param dx horizontal offset value in pixels, currently ignored.
     * @param dy vertical offset value in pixels.
     */
    public void offsetBy(final int dx, final int dy) {
        int offsetX = 0;
        int offsetY;
        accumulatedOffsetX += offsetX;
        accumulatedOffsetY += dy;

        // Example with a 5 px minute width: dy 3 then dy 3 accumulates to 6, which passes the
        // threshold and is applied as one 6 px move.
        if (Math.abs(accumulatedOffsetX) < mOneMinutePixelWidth && Math.abs(accumulatedOffsetY) < mOneMinutePixelWidth) {
            return;
        } else {
            offsetX = accumulatedOffsetX;
            offsetY = accumulatedOffsetY;
            accumulatedOffsetX = 0;
            accumulatedOffsetY = 0;
        }
        // Clamps both moves to keep the offset within 0 and the right or bottom bound.
        offsetX = adjustOffsetDelta(mCurrentOffsetX, offsetX, getRightOffsetBounds());
        offsetY = adjustOffsetDelta(mCurrentOffsetY, offsetY, getBottomOffsetBounds());

        // Already at a bound in the direction of movement, so nothing moves and no layout is done.
        if (offsetX == 0 && offsetY == 0) {
            return;
        }
        Helper.log(String.format("EpgView offsetBy X %d, Y %d", offsetX, offsetY));
        // Children move opposite to the offset: scrolling down by 20 shifts every cell up by 20.
        for (int i = 0, cnt = getChildCount(); i < cnt; ++i) {
            getChildAt(i).offsetLeftAndRight(-offsetX);
            getChildAt(i).offsetTopAndBottom(-offsetY);
        }
        // Makes sure the wrapper views and the screen width are available before key handling
        // relies on them.
        initViews();

        this.mCurrentOffsetX += offsetX;
        this.mCurrentOffsetY += offsetY;
        progScrollerCounter = progScrollerCounter + offsetY;
        Helper.log("scrollCounter" + " progScrollerCounter " + progScrollerCounter);

        // The new offset must be stored before update, because layoutChildren derives the first
        // visible row from it.
        update();

    }

    /**
     * Restarts the scroller from the current offset with bounds 0 to the maximum offsets; the
     * invalidate leads to computeScroll, which feeds each frame back through offsetBy.
     */
    private void fling(final int velocityX, final int velocityY) {
        mScroll.forceFinished(true);
        mScroll.fling(mCurrentOffsetX, mCurrentOffsetY, velocityX, velocityY, 0, getRightOffsetBounds(), 0, getBottomOffsetBounds());
        invalidate();
    }

    /**
     * Largest vertical offset. For example, 1000 px of rows in a 500 px view with no padding gives
     * 500.
     */
    private int getBottomOffsetBounds() {
        Helper.log("EPGVVV getBottomOffsetBounds");
        return computeVerticalScrollRange() - getHeight() + getPaddingTop() + getPaddingBottom();
    }

    private int getRightOffsetBounds() {
        Helper.log("EPGVVV getRightOffsetBounds");
        return computeHorizontalScrollRange() - getWidth() + getPaddingLeft() + getPaddingRight();
    }

    /**
     * Returns the part of offsetDelta that keeps offsetCurrent + delta within 0 and bound. For
     * example, current 100 and delta -150 give -100, and bound 500, current 450 and delta 100 give
     * 50.
     */
    private int adjustOffsetDelta(final int offsetCurrent, final float offsetDelta, final int bound) {
        Helper.log("EPGVVV adjustOffsetDelta");
        // A negative bound means the content is smaller than the view, so no movement is allowed.
        if (bound < 0) {
            return 0;
        }
        final float newOffsetDelta = offsetCurrent + offsetDelta;
        if (newOffsetDelta <= 0) {
            //noinspection SuspiciousNameCombination
            return -offsetCurrent;
        } else if (newOffsetDelta >= bound) {
            //noinspection SuspiciousNameCombination
            return bound - offsetCurrent;
        }
        return (int) offsetDelta;
    }

    /**
     * Turns gestures into grid actions: taps select and click the cell found at onDown, scrolls
     * move the content and flings start the scroller.
     */
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(final MotionEvent e) {
            // A touch that stops a running fling records no cell, so that tap only halts the
            // motion and does not click.
            mTouchedView = mScroll.computeScrollOffset() ? null : mRecycler.getTouchedView(e.getX(), e.getY());
            mScroll.forceFinished(true);
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public void onLongPress(final MotionEvent e) {
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            // Without a cell under the finger the tap is consumed and ignored.
            if (mTouchedView == null) {
                return true;
            }
            final LayoutParams lp = (LayoutParams) mTouchedView.getLayoutParams();
            if (lp != null) {
                performItemClick(mTouchedView, lp.item, lp.subItem);
            }
            // The click is reported before the selection moves to the tapped cell.
            selectNextView(mSelectedView, mTouchedView);
            mTouchedView = null;
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Uses the cell recorded by the preceding onDown.
            startDoubleClickAction();
            return true;
        }

        private boolean startDoubleClickAction() {
            Helper.log("EPGView startDoubleClickAction ");
            Helper.log("EPGView onDoubleTap ");
            if (mTouchedView == null) {
                return true;
            }
            LayoutParams lp = (LayoutParams) mTouchedView.getLayoutParams();
            if (lp != null) {
                performItemDoubleClick(mTouchedView, lp.item, lp.subItem);
            }
            selectNextView(mSelectedView, mTouchedView);
            mTouchedView = null;
            return true;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            // The detector reports how far the finger moved since the last event; offsetBy treats
            // that as the distance to advance the offset.
            offsetBy((int) distanceX, (int) distanceY);
            return true;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            // Velocities are negated because the scroller works in offset space, where dragging
            // content upward means a growing offset.
            fling((int) -velocityX, (int) -velocityY);
            return true;
        }
    };

    /**
     * Moves every active cell that lies fully outside the view into the pool and detaches it from
     * the layout.
     */
    private void removeInvisibleItems() {

        Helper.log("EPGVVV removeInvisibleItems");
        final Iterator<HashMap.Entry<Long, View>> iterator = mRecycler.mActiveViews.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<Long, View> entry = iterator.next();
            final View child = entry.getValue();
            if (isViewInvisible(child)) {
                // recycled view is selected, then clear the selection.
                if (child.equals(mSelectedView)) {
                    selectNextView(mSelectedView, null);
                }
                // Removing through the iterator keeps the map iteration valid.
                iterator.remove();
                mRecycler.recycle(child);
                removeViewInLayout(child);
            }
        }
    }

    /**
     * True for null or for a view whose bounds lie completely outside the measured area; partly
     * visible cells count as visible.
     */
    private boolean isViewInvisible(final View v) {
        Helper.log("EPGVVV isViewInvisible");
        return v == null || v.getLeft() >= getMeasuredWidth() || v.getRight() <= 0 || v.getTop() >= getMeasuredHeight() || v.getBottom() <= 0;
    }

    /**
     * Deselects current, selects toEvent, invalidates both rectangles so the selector redraws, and
     * notifies listeners. Passing null clears the selection; when both are null nothing happens.
     */
    private void selectNextView(final View current, final View toEvent) {
        if (current == null && toEvent == null) {
            return;
        } else {
            Rect currentRect = null;
            if (current != null) {
                current.setSelected(false);
                currentRect = new Rect();
                currentRect.left = (int) current.getX();
                currentRect.top = (int) current.getY();
                currentRect.right = currentRect.left + current.getWidth();
                currentRect.bottom = currentRect.top + current.getHeight();
            }
            mSelectedView = toEvent;
            if (currentRect != null) {
                invalidate(currentRect);
            }
            if (toEvent == null) {
                fireOnSelected();
                return;
            }
            toEvent.setSelected(true);
            Rect nextRect = new Rect();
            nextRect.left = (int) toEvent.getX();
            nextRect.top = (int) toEvent.getY();
            nextRect.right = nextRect.left + toEvent.getWidth();
            nextRect.bottom = nextRect.top + toEvent.getHeight();
            invalidate(nextRect);
            fireOnSelected();
        }
    }

    /**
     * iTest counts Enter releases for double-press detection; msLength is the digit count of the
     * current millisecond clock, set in setItems.
     */
    private int iTest = 0;
    private int msLength = 0;

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        Helper.log("EPGVVV onKeyDown");
        if (!isShown()) {
            return false;
        }
        // With no items, keys are not consumed, so focus can move elsewhere.
        if (pvrItems == null || pvrItems.size() == 0) {
            return false;
        }

        // The first key press with no selection picks the cell covering (20,20).
        if (mSelectedView == null) {
            mSelectedView = mRecycler.getTouchedView(20, 20);
        }
        initViews();
        Helper.log("onKeyDown EpgView epg_full_wrapper " + mSelectedView);
        LinearLayout.LayoutParams params;
        View nextEventView;
        switch (keyCode) {
            case KeyEvent.KEYCODE_INFO:
                performInfoClick();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mSelectedView == null) {
                    nextEventView = mRecycler.getTouchedView(10, 10);
                    this.selectNextView(mSelectedView, nextEventView);
                    return super.onKeyDown(keyCode, event);
                }

                if (pvr_full_wrapper == null) {
                    return super.onKeyDown(keyCode, event);
                }
                params = (LinearLayout.LayoutParams) pvr_full_wrapper.getLayoutParams();
                // Screen X just right of the selected cell, including the wrapper's left margin.
                float nextXRight = mSelectedView.getX() + params.leftMargin + mSelectedView.getWidth() + mVerticalDivider + 1;
                // Past the usable screen width, scrolls by 60 minutes and then corrects the probe
                // point by however far mCurrentOffsetX actually moved.
                if (nextXRight > (width - params.leftMargin - params.rightMargin)) {
                    final int offsetXBefore = mCurrentOffsetX;
                    offsetBy(30 * mOneMinutePixelWidth * 2, 0);
                    nextXRight = nextXRight - (mCurrentOffsetX - offsetXBefore);
                }
                nextEventView = mRecycler.getTouchedView(nextXRight, mSelectedView.getY() + 1);
                // If no cell lies at the probe point the selection stays where it is, but the key
                // is still consumed.
                if (nextEventView != null) {
                    this.selectNextView(mSelectedView, nextEventView);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mSelectedView == null) {
                    nextEventView = mRecycler.getTouchedView(10, 10);
                    this.selectNextView(mSelectedView, nextEventView);
                    return super.onKeyDown(keyCode, event);
                }
                float nextXLeft = 1;
                Helper.log("onKeyDown KEYCODE_DPAD_LEFT " + mSelectedView.getX() + " - " + mHorizontalDivider + " - 1");
                // Probe point one pixel left of the selected cell.
                nextXLeft = mSelectedView.getX() - mHorizontalDivider - nextXLeft;
                // A probe left of the grid asks for a 60 minute scroll back and moves the probe
                // point right by the same amount.
                if (nextXLeft < 0) {
                    offsetBy(30 * this.mOneMinutePixelWidth * -2, 0);
                    nextXLeft = nextXLeft + 30 * this.mOneMinutePixelWidth * 2;
                }
                Helper.log("onKeyDown KEYCODE_DPAD_LEFT nextX " + nextXLeft);

                nextEventView = mRecycler.getTouchedView(nextXLeft, mSelectedView.getY() + 1);
                if (nextEventView != null) {
                    this.selectNextView(mSelectedView, nextEventView);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (mSelectedView == null) {
                    nextEventView = mRecycler.getTouchedView(10, 10);
                    this.selectNextView(mSelectedView, nextEventView);
                    return super.onKeyDown(keyCode, event);
                }
                LayoutParams lp = (LayoutParams) mSelectedView.getLayoutParams();
                Helper.log("onKeyDown KEYCODE_DPAD_UP getSelectedItemChannelPosition " + lp.getItemIndex());
                // Only rows below the first can move up; on row 0 the key is not consumed, so
                // focus can leave the grid.
                if (lp.getItemIndex() > 0) {
                    // Probe point 15 px above the selected cell.
                    float nextY = this.mSelectedView.getY() - mVerticalDivider - 15;
                    Helper.log("onKeyDown KEYCODE_DPAD_UP nextY before " + nextY);
                    // Above the viewport, the grid scrolls up one row pitch and the probe point
                    // moves down by that pitch plus 1.
                    if (nextY < 0) {
                        this.offsetBy(0, -((this.mSelectedView.getHeight() + mVerticalDivider)));
                        nextY = nextY + (this.mSelectedView.getHeight() + mVerticalDivider + 1);
                    }
                    float nextX = this.mSelectedView.getX() + 1;
                    // Keeps the probe inside the grid for cells starting at or left of the edge.
                    if (nextX < 1) {
                        nextX = this.mOneMinutePixelWidth;
                    }
                    nextEventView = mRecycler.getTouchedView(nextX + mHorizontalDivider, nextY);
                    if (nextEventView != null) {
                        this.selectNextView(mSelectedView, nextEventView);
                    }
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_DOWN:


                if (mSelectedView == null) {
                    nextEventView = mRecycler.getTouchedView(10, 10);
                    this.selectNextView(mSelectedView, nextEventView);
                    return super.onKeyDown(keyCode, event);
                }

                final LayoutParams lp1 = (LayoutParams) mSelectedView.getLayoutParams();
                Helper.log("onKeyDown KEYCODE_DPAD_DOWN " + lp1.getItemIndex() + " < " + pvrItems.size());

                float nextY = this.mSelectedView.getY() + this.mSelectedView.getHeight() + mVerticalDivider + 1;
                // Bottom of the visible rows is height × count plus dividers between them. For
                // example, 5 rows of 100 px make 500, so a cell at y 400 gives nextY 501, which
                // scrolls by 100 and probes at 401.
                if (nextY > this.mSelectedView.getHeight() * numberOfChannelsToDisplay + mVerticalDivider * (numberOfChannelsToDisplay - 1)) {
                    this.offsetBy(0, this.mSelectedView.getHeight() + mVerticalDivider);
                    nextY = nextY - (this.mSelectedView.getHeight() + mVerticalDivider);
                }
                float nextX = this.mSelectedView.getX() + 1;
                if (nextX < 1) {
                    nextX = this.mOneMinutePixelWidth;
                }
                nextEventView = mRecycler.getTouchedView(nextX + mHorizontalDivider, nextY);
                if (nextEventView != null) {
                    this.selectNextView(mSelectedView, nextEventView);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Tracking is started here; the click itself happens in onKeyUp.
                event.startTracking();
                return true;
            case INVALID_KEYCODE:
                // Lets callers force a default selection by sending this code.
                nextEventView = mRecycler.getTouchedView(10, 10);
                this.selectNextView(mSelectedView, nextEventView);
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {

        if (!isShown()) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (mSelectedView == null) {
                    break;
                }
                iTest++;
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        iTest = 0;
                    }
                };
                if (iTest == 1) {
                    // The first release schedules a reset of the counter after 500 ms; a second
                    // release before then reaches 2.
                    handler.postDelayed(runnable, 500);
                } else if (iTest == 2) {
                    iTest = 0;
                    final LayoutParams lp = (LayoutParams) mSelectedView.getLayoutParams();
                    Helper.log("DOUBLE CLICK111 " + keyCode + " --- lp  " + lp);
                    if (lp != null) {
                        performItemDoubleClick(mSelectedView, lp.item, lp.subItem);
                    }
                }
                // The single click is reported on every release, including the one that completed
                // a double click.
                final LayoutParams lp = (LayoutParams) mSelectedView.getLayoutParams();
                performItemClick(mSelectedView, lp.item, lp.subItem);
                break;
            default:
                return super.onKeyUp(keyCode, event);
        }
        // After forwarding, false is returned even for handled Enter releases.
        super.onKeyUp(keyCode, event);
        return false;
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {

        Helper.log("EPGVVV dispatchDraw");
        super.dispatchDraw(canvas);
        if (mSelectedView == null) {
            return;
        }
        mSelectorRect.left = mSelectedView.getLeft();
        mSelectorRect.top = mSelectedView.getTop();
        mSelectorRect.right = mSelectedView.getRight();
        mSelectorRect.bottom = mSelectedView.getBottom();

        if (isFocused()) {
            mSelector.setBounds(mSelectorRect);
            mSelector.draw(canvas);
        } else {
            mSelectorNotFocused.setBounds(mSelectorRect);
            mSelectorNotFocused.draw(canvas);
        }
    }

    /**
     * Column widths set by calculateItemsWidth; the same values size the header cells and the grid
     * cells.
     */
    private int infoWidth = 0;
    private int nameWidth = 0;
    private int timeWidth = 0;
    private int statusWidth = 0;
    private int deleteWidth = 0;

    /**
     * Replaces the data set and rebuilds the grid from scratch. It must run after the view has a
     * width, because column widths are derived from getWidth; at width 0 every column is 0 px.
     */
    public void setItems(final List<PvrItem> pvrItems, boolean emptyList) {
        initViews();
        calculateItemsWidth();
        // Header cells are added only when the flag is true; each call with true appends another
        // five.
        if (emptyList) {
            populateTimes();
        }
        Helper.log("header item setItems " + pvrItems);

        // A null list still recomputes widths and may add headers, but leaves the current data in
        // place.
        if (pvrItems == null) {
            return;
        }
        msLength = String.valueOf(System.currentTimeMillis()).length();

        this.pvrItems = pvrItems;
        mCurrentOffsetX = 0;
        mCurrentOffsetY = 0;
        mChannelItemCount = pvrItems.size();

        // Content height is row height times count plus dividers between rows. For example, 10
        // rows of 100 px with divider 0 give 1000.
        mTotalHeight = mChannelItemCount * mChannelRowHeight + mVerticalDivider * (mChannelItemCount - 1);

        mSelectedView = null;
        mFirstChannelPosition = 0;
        mLastChannelPosition = -1;
        mFirstEventsPositions = new HashMap<>();

        // Old cells are dropped both from the recycler and from the layout, so nothing from the
        // previous list can be reused.
        mRecycler.clearAll();
        removeAllViewsInLayout();
        requestLayout();
        invalidate();
        layoutChildren();
    }

    /**
     * Splits the view width into 20 equal units: info 3, name 9, time 2, status 4, delete 2. The
     * remainder of the integer division goes to name. For example, width 1925 gives unit 96, a
     * total of 1920 and name 864 + 5 = 869.
     */
    private void calculateItemsWidth() {
        final int wWidth = getWidth();
        int unit = getWidth() / 20;
        this.infoWidth = unit * 3;
        this.nameWidth = unit * 9;
        this.timeWidth = unit * 2;
        this.statusWidth = unit * 4;
        this.deleteWidth = unit * 2;

        int rest = wWidth - (this.infoWidth + this.nameWidth + this.timeWidth + this.statusWidth + this.deleteWidth);
        if (rest > 0) {
            this.nameWidth = this.nameWidth + rest;
        }
    }

    /**
     * Builds the five column header labels with the same widths as the grid columns, so headings
     * line up with the cells below them.
     */
    private void populateTimes() {

        for (int i = 0; i < 5; i++) {
            TextView tvTime = new TextView(context);
            String itemName = "";
            int itemWidth = 0;
            if (i == 0) {
                itemWidth = infoWidth;
                itemName = "PVR VoD";
            }
            if (i == 1) {
                itemWidth = nameWidth;
                itemName = "Name";
            }
            if (i == 2) {
                itemWidth = timeWidth;
                itemName = "Time";
            }
            if (i == 3) {
                itemWidth = statusWidth;
                itemName = "Status";
            }
            if (i == 4) {
                itemWidth = deleteWidth;
                itemName = "Delete";
            }
            Helper.log("header item width: " + itemWidth);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            llp.gravity = Gravity.CENTER;
            tvTime.setLayoutParams(llp);
            tvTime.setBackground(getResources().getDrawable(R.drawable.epg_item_time_background));
            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_epg_date_time));
            tvTime.setTypeface(null, Typeface.BOLD);
            tvTime.setGravity(Gravity.CENTER);
            tvTime.setTextColor(Color.WHITE);
            tvTime.setText(itemName);
            if (pvr_time_wrapper != null) {
                pvr_time_wrapper.addView(tvTime);
            }
        }
        // The header row is disabled, presumably so that it ignores input.
        if (pvr_time_wrapper != null) {
            pvr_time_wrapper.setEnabled(false);
        }
    }


    @Override
    public View getSelectedView() {
        Helper.log("EPGVVV getSelectedView");
        Helper.log("getSelectedView " + mSelectedView);
        return mSelectedView;
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
        Helper.log("EPGVVV checkLayoutParams");
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        Helper.log("EPGVVV generateDefaultLayoutParams");
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(final AttributeSet attrs) {
        Helper.log("EPGVVV generateLayoutParams");
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams p) {
        Helper.log("EPGVVV generateLayoutParams2");
        return new LayoutParams(p.width, p.height);
    }

    /**
     * Carries the row index and the item and sub-item data of a cell, so touch and key handlers
     * can map a view back to its data.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        private PvrItem item;
        private PvrSubItem subItem;
        /**
         * Row index of the item.
         */
        private int itemIndex = -1;

        public LayoutParams(final int w, final int h) {
            super(w, h);
        }

        public LayoutParams(final Context c, final AttributeSet attrs) {
            super(c, attrs);
        }

        public int getItemIndex() {
            return itemIndex;
        }

        public PvrItem getItem() {
            return item;
        }

        public PvrSubItem getSubItem() {
            return subItem;
        }
    }


    /**
     * Hit-tests the point against visible cells, reports a click when asked and selects the cell;
     * a point over no cell changes nothing.
     */
    public void setSelectedViewManually(final float x, final float y) {
        setSelectedViewManually(x, y, true);
    }

    public void setSelectedViewManually(final float x, final float y, boolean performClick) {
        mTouchedView = mRecycler.getTouchedView(x, y);
        if (mTouchedView != null) {
            final LayoutParams lp = (LayoutParams) mTouchedView.getLayoutParams();
            if (lp != null && performClick) {
                performItemClick(mTouchedView, lp.item, lp.subItem);
            }
            selectNextView(mSelectedView, mTouchedView);
            mTouchedView = null;
        }
    }

    /**
     * Selects the cell under the point without reporting a click; layoutChildren uses it to
     * restore the selected program.
     */
    public void setSelectedViewManuallyFromInvisible(final float x, final float y) {
        Helper.log("EPGView setSelectedViewManuallyFromInvisible ");

        mTouchedView = mRecycler.getTouchedView(x, y);
        if (mTouchedView != null) {
            selectNextView(mSelectedView, mTouchedView);
            mTouchedView = null;
        }
    }

    /**
     * Forces a full rebuild of the visible cells with fresh inflations while keeping the current
     * data and scroll offset. mInLayout is cleared so that layout requests are not blocked.
     */
    public void refreshItems() {
        refresh = true;
        mInLayout = false;
        try {
            removeAllViewsInLayout();
            awakenScrollBars();
        } catch (Exception ignored) {
        }
        try {
            invalidate();
        } catch (Exception ignored) {
        } finally {
            layoutChildren();
        }
    }


    /**
     * Tracks cells on screen, keyed by sub-item view id, and pools detached cells by pixel width,
     * so a pooled view is only reused in a column of the same width.
     */
    private class Recycler {
        SparseArray<ArrayDeque<View>> mRecycledViews;
        HashMap<Long, View> mActiveViews;

        Recycler() {
            mRecycledViews = new SparseArray<>();
            mActiveViews = new HashMap<>();
        }

        /**
         * Add a view as a currently active view.
         *
         * @param viewId
         * @param child
         */
        void add(long viewId, final View child) {
            mActiveViews.put(viewId, child);
        }

        /**
         * @param viewWidth width of the view
         * @return A recycled view. If there is no recycled view yet, returns null.
         */
        View get(final int viewWidth) {
            // Takes the oldest pooled view of that width, or null if none is pooled.
            final ArrayDeque<View> recycledViews = mRecycledViews.get(viewWidth);
            if (recycledViews != null) {
                return recycledViews.poll();
            }
            return null;
        }

        /**
         * Recycle the view, keyed by its width.
         *
         * @param v
         */
        void recycle(final View v) {
            // Keyed by the width the view was last laid out at, which matches the column width
            // passed to get.
            final int viewWidth = v.getWidth();
            ArrayDeque<View> recycledViews = mRecycledViews.get(viewWidth);
            if (recycledViews == null) {
                recycledViews = new ArrayDeque<>();
                mRecycledViews.put(viewWidth, recycledViews);
            }
            recycledViews.offer(v);
        }

        /**
         * Move all active view to recycle.
         */
        void moveAllViewsToRecycle() {
            // Pools every active view and then empties the active map, so no view is both active
            // and pooled.
            for (final View child : mActiveViews.values()) {
                recycle(child);
            }
            mActiveViews.clear();
        }

        /**
         * Clear all the active and recycled views.
         */
        void clearAll() {
            // Empties each pooled queue before dropping the queue map itself.
            mActiveViews.clear();
            for (int i = 0, cnt = mRecycledViews.size(); i < cnt; ++i) {
                final ArrayDeque<View> recycledViews = mRecycledViews.get(mRecycledViews.keyAt(i));
                recycledViews.clear();
            }
            mRecycledViews.clear();
        }

        /**
         * Returns the first active cell whose bounds contain the point, edges included; HashMap
         * order decides which of two adjacent cells wins on a shared edge.
         */
        View getTouchedView(final float touchedX, final float touchedY) {
            for (final View child : mActiveViews.values()) {
                if (touchedX >= child.getLeft() && touchedX <= child.getRight() && child.getTop() <= touchedY && child.getBottom() >= touchedY) {
                    return child;
                }
            }
            return null;
        }

        /**
         * True when a cell for this sub-item is already laid out, which lets layoutChildren skip
         * it.
         */
        boolean isViewAttached(long viewId) {
            return mActiveViews.containsKey(viewId);
        }
    }

    /**
     * Caches the child lookups of an inflated item_pvr cell. Each cell carries every column's
     * widgets, and layoutChildren shows only the wrapper for its own column.
     */
    public static class ViewHolder {
        public final RelativeLayout pvr_item_info_id_wrapper;
        public final TextView item_pvr_info_id;



        public final RelativeLayout pvr_item_info_wrapper;
        public final TextView item_pvr_info_channel_number;
        public final TextView item_pvr_info_channel_name;
        public final ImageView item_pvr_channel_icon;

        public final RelativeLayout pvr_item_name_wrapper;
        public final TextView item_pvr_name;

        public final RelativeLayout pvr_item_time_wrapper;
        public final TextView item_pvr_time;

        public final RelativeLayout pvr_item_status_wrapper;
        public final TextView item_pvr_status_text;
        public final ImageView item_pvr_status_icon;

        public final RelativeLayout pvr_item_delete_wrapper;
        public final ImageView item_pvr_delete_icon;

        public ViewHolder(final View itemView) {
            this.pvr_item_info_id_wrapper = (RelativeLayout) itemView.findViewById(R.id.pvr_item_info_id_wrapper);
            this.item_pvr_info_id = (TextView) itemView.findViewById(R.id.item_pvr_info_id);

            this.pvr_item_info_wrapper = (RelativeLayout) itemView.findViewById(R.id.pvr_item_info_wrapper);
            this.item_pvr_info_channel_number = (TextView) itemView.findViewById(R.id.item_pvr_info_channel_number);
            this.item_pvr_info_channel_name = (TextView) itemView.findViewById(R.id.item_pvr_info_channel_name);
            this.item_pvr_channel_icon = (ImageView) itemView.findViewById(R.id.item_pvr_channel_icon);

            this.pvr_item_name_wrapper = (RelativeLayout) itemView.findViewById(R.id.pvr_item_name_wrapper);
            this.item_pvr_name = (TextView) itemView.findViewById(R.id.item_pvr_name);

            this.pvr_item_time_wrapper = (RelativeLayout) itemView.findViewById(R.id.pvr_item_time_wrapper);
            this.item_pvr_time = (TextView) itemView.findViewById(R.id.item_pvr_time);

            this.pvr_item_status_wrapper = (RelativeLayout) itemView.findViewById(R.id.pvr_item_status_wrapper);
            this.item_pvr_status_text = (TextView) itemView.findViewById(R.id.item_pvr_status_text);
            this.item_pvr_status_icon = (ImageView) itemView.findViewById(R.id.item_pvr_status_icon);

            this.pvr_item_delete_wrapper = (RelativeLayout) itemView.findViewById(R.id.pvr_item_delete_wrapper);
            this.item_pvr_delete_icon = (ImageView) itemView.findViewById(R.id.item_pvr_delete_icon);
        }
    }


}
