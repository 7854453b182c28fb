package com.brametor.elements.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.brametor.R;

import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

public class TableView extends ViewGroup {

    private static final String TAG = TableView.class.getSimpleName();

    private static final String SELECTED_ITEM_KEY = "selectedItem";

    View child;

    /**
     * Field initializers run after the super constructor, so getContext() is already available
     * here.
     */
    private final GestureDetectorCompat mDetector = new GestureDetectorCompat(getContext(), new InputGestureListener());

    private TableAdapter mAdapter;

    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;
    private OnItemDoubleClickListener mItemDoubleClickListener;

    private Paint mPaint = new Paint();

    private int mMaxScrollX = 0;
    private int mMaxScrollY = 0;
    private int mMaxRows = 0;

    private int mItemWidth;
    private int mItemHeight;
    private int mHeaderHeight;

    private KeyEvent.Callback mKeyCallback;

    // Holds visible items and is mapped to their position
    private Map<Key, View> mVisibleItems = new LinkedHashMap<>();
    private Deque<View> mRecycler = new LinkedBlockingDeque<>();

    // Same with headers. mHeaderRecycler holds recycled header views
    private Map<Integer, View> mVisibleHeaders = new LinkedHashMap<>();
    private Deque<View> mHeaderRecycler = new LinkedBlockingDeque<>();

    private int mFirstX = 0;
    private int mFirstY = 0;

    private int mLastX = 0;
    private int mLastY = 0;

    private boolean mDataDrawn = false;

    OverScroller mScroller;


    public TableView(Context context) {
        super(context);
    }

    public TableView(Context context, AttributeSet attributesSet) {
        super(context, attributesSet);
    }

    public TableView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d(TAG, "onLayout: ");
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getAdapter() == null)
            return false;

        if (getAdapter().getColumnCount() == 0)
            return false;

        return mDetector.onTouchEvent(ev);
    }

    private void init() {
        // A ViewGroup skips onDraw by default. onDraw must run because it drives checkPositions
        // and fling progress, so this is set even when there is no adapter.
        super.setWillNotDraw(false);
        if (mAdapter == null)
            return;

        mScroller = new OverScroller(getContext());
        mScroller.setFriction(0.1f);

        // Values already set (setAdapter sets both) are kept, and the dimensions are used only
        // when a value is still 0.
        mItemHeight = mItemHeight == 0 ? (int) getResources().getDimension(R.dimen.epg_item_height) : mItemHeight;
        mItemWidth = mItemWidth == 0 ? (int) getResources().getDimension(R.dimen.epg_channels_width) : mItemWidth;
        calculateMaxRows();
        // Horizontal scroll range is the total column width minus the view width. Example: 20
        // columns of 300 px in a 1920 px view gives 6000 - 1920 = 4080. It is recomputed in
        // onSizeChanged when the view size changes.
        mMaxScrollX = ((getAdapter().getColumnCount() * mItemWidth) - getWidth());
        // Vertical scroll range covers the rows plus the header band, and is 0 when everything
        // fits. Example: 10 rows of 100 px with a 50 px header in an 800 px view gives 1000 - 800
        // + 50 = 250.
        mMaxScrollY = (mMaxRows * mItemHeight) + mHeaderHeight > getHeight() ? (mMaxRows * mItemHeight) - getHeight() + mHeaderHeight : 0;

        mPaint.setStrokeWidth(1);
        mPaint.setStyle(Paint.Style.FILL);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mDetector.onTouchEvent(event);
            }
        });
    }


    private void calculateMaxRows() {
        mMaxRows = getAdapter().getMaxRowCount();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mAdapter != null) {
            mMaxScrollX = ((getAdapter().getColumnCount() * mItemWidth) - getWidth());
            mMaxScrollY = (mMaxRows * mItemHeight) + mHeaderHeight > getHeight() ? (mMaxRows * mItemHeight) - getHeight() + mHeaderHeight : 0;
        }
    }

    private void drawSelector(Canvas canvas) {
        mPaint.setStrokeWidth(3);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.YELLOW);
        canvas.drawRect(mSelector, mPaint);
    }

    /**
     * Draws all currently visible header views at their laid out positions
     */
    private void drawHeaders(Canvas canvas) {
        for (View view : mVisibleHeaders.values()) {
            // Header views are never added as children, so they are drawn by hand at their
            // laid-out position.
            canvas.save();
            canvas.translate(view.getLeft(), view.getTop());
            view.draw(canvas);
            canvas.restore();

        }
    }

    /**
     * Prepares header views and reuses if already existing
     */
    private void prepareHeaders() {
        // Draw the headers views
        int startX = getRelativeOffsetX();
        // Using the scroll offset as the top keeps the header row at the top edge of the visible
        // area.
        int startY = getScrollY();

        // Lay out the visible headers that are needed.
        for (int x = getFirstVisiblePositionX(); x < getLastVisiblePositionX(); x++) {
            View view;
            if (!mVisibleHeaders.containsKey(x)) {
                // The header view is not already visible, we need it
                // Creating or re-using a view:
                view = mHeaderRecycler.poll();
                if (view == null) {
                    view = mAdapter.createHeaderView();
                }

                final int widthSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.EXACTLY);
                final int heightSpec = MeasureSpec.makeMeasureSpec(
                        mHeaderHeight,
                        MeasureSpec.EXACTLY);

                view.measure(widthSpec, heightSpec);

                view.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, heightSpec));

                // Adding the newly created view to the mapping of visible views
                mVisibleHeaders.put(x, view);

            } else {
                // The view was visible just use it
                view = mVisibleHeaders.get(x);
            }

            // Headers are tagged with an Integer column index. recycle tells them apart from item
            // views, which carry a Key tag.
            view.setTag(R.id.position_key, x);

            view.layout(startX, startY, startX + view.getMeasuredWidth(), startY + view.getMeasuredHeight());

            TableAdapter adapter = getAdapter();
            adapter.bindHeaderView(view, x);

            startX += mItemWidth;
        }
    }

    /**
     * @return - The relative X-axis offset to where the layout of the views starts
     */
    private int getRelativeOffsetX() {
        return getFirstVisiblePositionX() * mItemWidth;
    }

    /**
     * @return - The relative Y-axis offset to where the layout of the views starts
     */
    private int getRelativeOffsetY() {
        return (getFirstVisiblePositionY() * mItemHeight) + mHeaderHeight;
    }

    /**
     * The heart of this implementation. Here we compare the visible rows/columns to their previous
     * positions and match when needed.
     * <p/>
     * /!\ NOTE THAT ALL COMPARISON OPERATIONS DONE HERE WILL BE IMPACTED BY ANY CHANGES IN THE LOGIC, PAY ATTENTION
     */
    private void checkPositions() {

        // If the visible range shrank at any edge since the last pass, views that left the
        // viewport are returned to the recyclers before any new ones are needed.
        if (mFirstX < getFirstVisiblePositionX() || mLastX > getLastVisiblePositionX()
                || mFirstY < getFirstVisiblePositionY() || mLastY > getLastVisiblePositionY()) {
            // recycle when renderers are out of view
            recycle();
        }

        // If the visible range grew at any edge, the newly exposed cells are created or reused and
        // laid out.
        if (getLastVisiblePositionX() > mLastX || getLastVisiblePositionY() > mLastY || getFirstVisiblePositionX() < mFirstX || getFirstVisiblePositionY() < mFirstY) {
            layoutChildren();
        }

        // Headers are laid out on every pass, not only when the range changes, because they follow
        // the current scrollY to stay pinned at the top.
        prepareHeaders();

        // The range is stored only after recycle and layout so the next pass compares against what
        // is actually laid out now.
        mFirstX = getFirstVisiblePositionX();
        mLastX = getLastVisiblePositionX();
        mFirstY = getFirstVisiblePositionY();
        mLastY = getLastVisiblePositionY();
    }

    private void recycle() {
        Rect rect = new Rect();
        Rect clip = new Rect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());

        // Loop through each child and check if it's inside the visible area
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View view = getChildAt(i);
            // The hit rect is in parent content coordinates, the same space as the scroll-based
            // clip rect.
            view.getHitRect(rect);
            // Not visible
            if (!rect.intersect(clip)) {
                // does not intersect so child is un-visible
                // removing the view from view group
                removeView(view);
                if (view.getTag(R.id.position_key) instanceof Key) {
                    mRecycler.add(view);
                    mVisibleItems.remove(view.getTag(R.id.position_key));
                } else {
                    mHeaderRecycler.add(view);
                    mVisibleHeaders.remove(view.getTag(R.id.position_key));
                }
            }
        }
    }

    private View resolveSelectedView(MotionEvent e) {
        // Maps the touch to a cell in content coordinates. Example: scrollX 600, touch x 150, item
        // width 300 gives column 2. For rows, the header height is subtracted first.
        if (e.getY() < mHeaderHeight)
            return null;
        int x = (int) ((getScrollX() + e.getX()) / mItemWidth);
        int y = (int) ((getScrollY() + e.getY() - mHeaderHeight) / mItemHeight);

        // A row beyond this column's own row count is no cell, so null is returned and the
        // selection is left unchanged. A valid cell is selected even if its view is not currently
        // laid out, in which case null is returned.
        if (y < getAdapter().getRowCount(x)) {
            setSelectedItem(y, x);
            Key key = new Key();
            key.setX(x);
            key.setY(y);
            View view = mVisibleItems.get(key);
            return view;
        } else {
            return null;
        }
    }

    /**
     * The parameters are in (y, x) order. A single TableItem is reused for the selection.
     */
    private void setSelectedItem(int y, int x) {

        if (selectedItem == null) {
            selectedItem = new TableItem();
        }

        selectedItem.setX(x);
        selectedItem.setY(y);

        drawSelector(selectedItem);
        Log.d("EpgSearchFragment", "setSelectedItem: ");
    }

    private Rect mSelector = new Rect(0, 0, 0, 0);
    private TableItem selectedItem = null;

    private void drawSelector(TableItem item) {
        if (selectedItem == null) {
            return;
        }
        // Selector rect in content coordinates. Example: row 2, height 100, header 50 gives top
        // 250.
        int startX = (item.getX() * mItemWidth);
        int startY = (item.getY() * mItemHeight + mHeaderHeight);
        mSelector.set(startX, startY, startX + mItemWidth, startY + mItemHeight);
        invalidate(mSelector);
    }

    private boolean canScrollY() {
        return mMaxRows != 0 && mMaxRows * mItemHeight > getHeight();
    }

    /**
     * The view is looked up by (x, y), but the listener receives the current selection's
     * coordinates. selectedItem must already be set, for example by selectPosition.
     */
    public void performCLick(int x, int y) {
        Key key = new Key();
        key.setX(x);
        key.setY(y);
        View view = mVisibleItems.get(key);

        if (view != null) {
            if (mItemClickListener != null)
                mItemClickListener.onItemClick(this, view, selectedItem.getX(), selectedItem.getY(), -1);
        }
    }

    public void performLongClick(int x, int y) {
        Key key = new Key();
        key.setX(x);
        key.setY(y);
        View view = mVisibleItems.get(key);

        if (view != null) {
            if (mItemLongClickListener != null) {
                mItemLongClickListener.onItemLongClick(this, view, selectedItem.getX(), selectedItem.getY(), -1);
            }
        }
    }

    public void performDoubleClick(int x, int y) {
        Key key = new Key();
        key.setX(x);
        key.setY(y);
        View view = mVisibleItems.get(key);

        if (view != null) {
            if (mItemDoubleClickListener != null) {
                mItemDoubleClickListener.onItemDoubleClick(this, view, selectedItem.getX(), selectedItem.getY(), -1);
            }
        }
    }

    private int getFirstVisiblePositionY() {
        // Example: scrollY 250, header 50, height 100 gives row 2. The result is clamped at 0 for
        // negative offsets.
        int firstItem = (getScrollY() - mHeaderHeight) / mItemHeight;
        return firstItem < 0 ? 0 : firstItem;
    }

    private int getLastVisiblePositionY() {
        // Exclusive upper bound for row loops, capped at mMaxRows. The added header height widens
        // the range past the bottom edge.
        int lastItem = (getScrollY() + getHeight() + mHeaderHeight) / mItemHeight;
        return lastItem > mMaxRows ? mMaxRows : lastItem;
    }

    private int getFirstVisiblePositionX() {
        int firstItem = (getScrollX()) / mItemWidth;
        return firstItem < 0 ? 0 : firstItem;
    }

    private int getLastVisiblePositionX() {
        // The +1 includes the partially visible column on the right. The bound is exclusive and
        // capped at the column count. Example: scrollX 450, width 1000, item 300 gives (1450 /
        // 300) + 1 = 5, so columns 1 to 4 are laid out.
        int lastItem = (getScrollX() + getWidth()) / mItemWidth + 1;
        return lastItem > getAdapter().getColumnCount() ? getAdapter().getColumnCount() : lastItem;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mAdapter == null)
            return;
        checkPositions();
        // While a fling runs, each draw moves to the scroller's next position. scrollTo
        // invalidates, which schedules the next onDraw until the fling ends.
        if (mScroller != null && mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The selector and headers are drawn after the children so they sit on top. Headers come
        // last so they cover items scrolling underneath.
        super.dispatchDraw(canvas);
        if (getAdapter() == null) return;
        drawSelector(canvas);
        drawHeaders(canvas);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    public void setOnItemDoubleClickListener(OnItemDoubleClickListener listener) {
        mItemDoubleClickListener = listener;
    }

    /**
     * The old views are cleared and scroll is reset before the new adapter and dimensions take
     * effect. init computes the limits, then the first visible cells are laid out.
     */
    public void setAdapter(TableAdapter adapter) {

        // Clears away old data
        if (mAdapter != null) {
            clear();
        }

        mAdapter = adapter;
        mItemWidth = (int) getResources().getDimension(R.dimen.itemWidth);
        mItemHeight = (int) getResources().getDimension(R.dimen.epg_channels_height);
        mHeaderHeight = (int) getResources().getDimension(R.dimen.epg_time_item_height);
        selectedItem = null;
        init();
        layoutChildren();
    }

    private void setupScroll() {
        boolean reScroll = false;
        if (getScrollX() > mMaxScrollX || getScrollY() > mMaxScrollY) {
            reScroll = true;
        }
        int newScrollX = getScrollX() > mMaxScrollX ? mMaxScrollX : getScrollX();
        int newScrollY = getScrollY() > mMaxScrollY ? mMaxScrollY : getScrollY();

        if (reScroll) {
            scrollTo(Math.min(newScrollX, mMaxScrollX), Math.min(newScrollY, mMaxScrollY));
        }
    }

    /**
     * Scroll returns to (0, 0) so the new data starts at the top-left cell.
     */
    private void clear() {
        removeAllViews();
        mVisibleItems.clear();
        mVisibleHeaders.clear();
        mRecycler.clear();
        mHeaderRecycler.clear();
        mSelector.set(0, 0, 0, 0);
        selectedItem = null;
        mMaxRows = 0;
        scrollTo(0, 0);
    }

    /**
     * Cells are laid out column by column. Each column stops at its own row count, so columns may
     * differ in length. Every visible cell is rebound on each call, even if it was already shown.
     */
    private void layoutChildren() {
        int startX = getRelativeOffsetX();
        int startY = getRelativeOffsetY();

        //@formatter:off
        for (int x = getFirstVisiblePositionX(); x < getLastVisiblePositionX(); x++) {
            for (int y = getFirstVisiblePositionY(); y < getLastVisiblePositionY() && y < getAdapter().getRowCount(x); y++) {
                View view;
                Key key = new Key();
                key.setX(x);
                key.setY(y);
                if (!mVisibleItems.containsKey(key)) {
                    // The view was not previously visible
                    // Create or reuse one
                    view = mRecycler.poll();

                    if (view == null) {
                        view = mAdapter.createItemView();
                    }

                    // The view is added before it is measured and laid out.
                    addView(view);

                    int widthSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.EXACTLY);
                    int heightSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY);

                    view.measure(widthSpec, heightSpec);

                    // Key is mutable and hashed on x and y, so a key in the map must never be
                    // changed after insertion. A fresh instance is stored both as the tag and as
                    // the map key.
                    Key liveKey = new Key();
                    liveKey.setX(x);
                    liveKey.setY(y);
                    view.setTag(R.id.position_key, liveKey);

                    view.layout(startX, startY, startX + mItemWidth, startY + mItemHeight);

                    // Adding the newly created view to the mapping of visible views
                    // IMPORTANT: NOTE THAT THE KEY IS SET TO X and Y per this specific item
                    mVisibleItems.put(liveKey, view);
                } else {
                    // The View was previously visible
                    // Get it from the map
                    view = mVisibleItems.get(key);
                }

                TableAdapter adapter = getAdapter();
                adapter.bindItemView(view, x, y);
                startY += mItemHeight;
            }
            startX += mItemWidth;
            // Each column starts again at the first visible row's offset.
            startY = getRelativeOffsetY();
        }
        Log.d(TAG, "layoutChildren: "+getChildCount());
        Log.d(TAG, "layoutChildren: "+mVisibleItems.size());
        Log.d(TAG, "layoutChildren: "+mRecycler.size());
        //@formatter:on
    }

    public TableAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Moving the selection to an edge scrolls by one cell. The view scrolls left when the column
     * is left of the first fully visible one, and right when it is at or past the second-to-last
     * bound. It scrolls up when the row is at or above the first visible row, and down when it is
     * within two of the last.
     */
    public boolean selectPosition(int x, int y) {
        if (isValidPosition(x, y)) {
            Log.d("EpgSearchFragment", String.format("[%d, %d]", x, y));
            setSelectedItem(y, x);
            int dx = 0;
            int dy = 0;

            if (x < getFirstVisibleColumn()) {
                // selection is out on left
                dx = -mItemWidth;
                Log.d(TAG, "selectPosition:  -width");

            } else if (x == getFirstVisibleColumn()) {
                // selection is on first visible column don't shift
                Log.d(TAG, "selectPosition:  no width");
            } else if (x >= getLastVisiblePositionX() - 1) {
                // selection is out on right
                dx = mItemWidth;
                Log.d(TAG, "selectPosition:  +width");
            }

            if (y < getFirstVisiblePositionY() + 1) {
                dy = -mItemHeight;
            } else if (y == getFirstVisiblePositionY()) {
            } else if (y >= getLastVisiblePositionY() - 2) {
                dy = mItemHeight;
            }
            // The step is clamped to the scroll range. Example: scrollX 100 with dx -300 becomes
            // dx -100.
            if (getScrollX() + dx > mMaxScrollX) {
                dx = mMaxScrollX - getScrollX();
            } else if (getScrollX() + dx < 0) {
                dx = -getScrollX();
            }

            if (getScrollY() + dy > mMaxScrollY) {
                dy = mMaxScrollY - getScrollY();
            } else if (getScrollY() + dy < 0) {
                dy = -getScrollY();
            }

            scrollBy(dx, dy);

            return true;
        } else {
            Log.d("EpgSearchFragment", "Invalid:  " + String.format("[%d, %d]", x, y));
            return false;
        }
    }

    public boolean scrollToColumn(int x) {
        // Puts column x at the left edge, capped at the horizontal limit. Always returns false.
        if (x <= getAdapter().getColumnCount() - 1) {
            int dx = 0;
            dx = x * mItemWidth;
            int newPositionX = dx > mMaxScrollX ? mMaxScrollX : dx;
            scrollTo(newPositionX, getScrollY());
        }
        return false;
    }

    public boolean smoothScrollToPosition(int x, int y) {
        if (isValidPosition(x, y)) {
            return true;
        }
        return false;
    }

    private boolean isValidPosition(int x, int y) {
        if (getAdapter() == null)
            return false;

        // Rows are checked against mMaxRows, not the column's own row count.
        return x >= 0 && x < getAdapter().getColumnCount()
                && y >= 0 && y < mMaxRows;
    }

    public int getMaxRowCount() {
        // Returns -1 when no adapter is set.
        if (getAdapter() == null)
            return -1;

        return mMaxRows;
    }

    public void setOnKeyCallback(KeyEvent.Callback callback) {
        mKeyCallback = callback;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mKeyCallback != null)
            return mKeyCallback.onKeyDown(keyCode, event);
        else return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (mKeyCallback != null)
            return mKeyCallback.onKeyLongPress(keyCode, event);
        else return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mKeyCallback != null)
            return mKeyCallback.onKeyUp(keyCode, event);
        else return super.onKeyUp(keyCode, event);
    }

    public int getFirstVisibleColumn() {
        int firstX = getFirstVisiblePositionX();
        firstX = firstX < 0 ? 0 : firstX;
        // A column partly scrolled off on the left does not count as visible. Example: scrollX
        // 450, width 300 gives position 1, and 300 < 450, so the result is 2.
        if (firstX * mItemWidth >= getScrollX()) {
            return firstX;
        } else return firstX + 1;
    }

    public int getFirstVisibleRow() {
        int firstY = getFirstVisiblePositionY();
        firstY = firstY < 0 ? 0 : firstY;

        // Same rule for rows, with the header band included in the row's top edge.
        if (firstY * mItemHeight + mHeaderHeight >= getScrollY()) {
            return firstY;
        } else return firstY + 1;
    }

    /**
     * Grid coordinate with value equality. hashCode is 31 * x + y.
     */
    private static class Key {
        int x = 0;
        int y = 0;

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key key = (Key) o;

            if (x != key.x) return false;
            return y == key.y;

        }

        @Override
        public int hashCode() {
            int result = x;
            result = 31 * result + y;
            return result;
        }

        @Override
        public String toString() {
            return "Key{" +
                    "x=" + x +
                    ", y=" + y +
                    '}';
        }
    }

    // --- inner class for item detection
    private class InputGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Set by onDoubleTap and cleared on every down, so it never outlives its gesture.
         */
        private boolean mDoubleTap = false;

        public InputGestureListener() {
            super();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down makes the detector keep delivering scroll, fling and tap
            // events for this gesture.
            mDoubleTap = false;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A step that would pass 0 or the limit on an axis is dropped entirely, not clamped.
            // Example: scrollX 10 with distanceX -25 does not move.
            if (getScrollX() + distanceX < 0)
                distanceX = 0;
            if (getScrollX() + distanceX > mMaxScrollX)
                distanceX = 0;
            if (getScrollY() + distanceY < 0)
                distanceY = 0;
            if (getScrollY() + distanceY > mMaxScrollY)
                distanceY = 0;

            scrollBy((int) distanceX, (int) distanceY);
            // Views are recycled and added right away so the grid is filled before the next draw.
            checkPositions();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocities are negated because content moves opposite to the finger, and scaled by
            // 1.5. postInvalidate starts the onDraw loop that advances the fling.
            mScroller.fling(getScrollX(), getScrollY(), -(int) (velocityX * 1.5), -(int) (velocityY * 1.5), 0, mMaxScrollX, 0, mMaxScrollY);
            postInvalidate();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if (mDoubleTap) {
                mDoubleTap = false;
                return true;
            }

            View view = resolveSelectedView(e);

            Log.d(TAG, "onSingleTapConfirmed: SECOND");

            if (view != null && mItemClickListener != null)
                mItemClickListener.onItemClick(TableView.this, view, selectedItem.getX(), selectedItem.getY(), -1);

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            mDoubleTap = true;

            View view = resolveSelectedView(e);

            Log.d(TAG, "onSingleTapConfirmed: FIRST");

            if (view != null && mItemDoubleClickListener != null)
                mItemDoubleClickListener.onItemDoubleClick(TableView.this, view, selectedItem.getX(), selectedItem.getY(), -1);

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            View view = resolveSelectedView(e);

            if (view != null && mItemLongClickListener != null)
                mItemLongClickListener.onItemLongClick(TableView.this, view, selectedItem.getX(), selectedItem.getY(), -1);
        }
    }

    /**
     * Holds the selected cell. The parcel is read in the same order it is written: x, then y.
     */
    private static class TableItem implements Parcelable {

        private int mX;

        private int mY;

        public TableItem() {

        }

        public TableItem(int x, int y) {

        }

        public int getX() {
            return mX;
        }

        public void setX(int x) {
            mX = x;
        }

        public int getY() {
            return mY;
        }

        public void setY(int y) {
            mY = y;
        }

        private TableItem(Parcel in) {
            mX = in.readInt();
            mY = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(mX);
            out.writeInt(mY);
        }

        public static final Parcelable.Creator<TableItem> CREATOR
                = new Parcelable.Creator<TableItem>() {
            @Override
            public TableItem createFromParcel(Parcel in) {
                return new TableItem(in);
            }

            @Override
            public TableItem[] newArray(int size) {
                return new TableItem[size];
            }
        };
    }

    public interface OnItemClickListener {
        /**
         * Callback method to be invoked when an item in this view has been
         * clicked.
         *
         * @param parent   The TableView where the click happened.
         * @param view     The view within the TableView that was clicked (this
         *                 will be a view provided by the adapter)
         * @param x        The x position of the view in the table.
         * @param y        The y position of the view in the table.
         * @param id       The id of the item that was clicked.
         */
        void onItemClick(TableView parent, View view, int x, int y, long id);
    }

    public interface OnItemLongClickListener {
        /**
         * Callback method to be invoked when an item in this view has been
         * clicked and held.
         *
         * @param parent The TableView where the click happened.
         * @param view   The view within the TableView that was clicked. This
         *               view will be a view provided by the adapter.
         * @param x      the x position of the view in the table.
         * @param y      the y position of the view in the table.
         * @param id     The id of the item that was clicked.
         */
        void onItemLongClick(TableView parent, View view, int x, int y, long id);
    }

    public interface OnItemDoubleClickListener {
        /**
         * Callback method to be invoked when an item in this view has been
         * double clicked.
         *
         * @param parent the TableView where the click happened.
         * @param view   The view within the TableView that was clicked (this
         *               will be a view provided by the adapter)
         * @param x        The x position of the view in the table.
         * @param y        The y position of the view in the table.
         * @param id     The id of the item that was clicked.
         */
        void onItemDoubleClick(TableView parent, View view, int x, int y, long id);
    }

    /**
     * This interface has to be implemented in the data managing class to make sure the data is
     * available for the view
     */
    public interface TableAdapter {

        View createItemView();

        View createHeaderView();

        /**
         * @param view     - The item view to bind
         * @param position - The column of the item in the table
         * @param index    - The row of the item in the table
         */
        void bindItemView(View view, int position, int index);

        void bindHeaderView(View view, int index);

        /**
         * Mandatory method to be overridden by data managers
         *
         * @return - The amount of columns this data has
         */
        int getColumnCount();

        /**
         * @param columnNumber - The index of the wanted column. Indexing starts from 0
         * @return - The amount of rows this specific column has
         */
        int getRowCount(int columnNumber);

        int getMaxRowCount();

        Object getItem(int x, int y);
    }
}
