/*
 * Shows a vertically scrolling column of channel rows for an EPG. It creates row views only for
 * channels inside the visible band and recycles rows that scroll out of it. Touches go through a
 * GestureDetector: drags call offsetBy directly, and flings start an OverScroller whose positions
 * computeScroll feeds back into offsetBy. offsetBy clamps each move to the scroll range, shifts
 * every child, advances mCurrentOffsetY and calls update, which recycles off-screen rows and fills
 * gaps through layoutChildren. Until setChannels supplies a list, layout creates no rows, and a
 * tapped row reports its Channel through performItemClick.
 */
package com.brametor.elements.epg.channels;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.OverScroller;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.common.FileLog;
import com.brametor.domain.Channel;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChannelsView extends ChannelsAdapterView {

	public static final int INVALID_KEYCODE = -1;

	/**
	 * Multiplied by the one-minute pixel width and the day count in init to get the horizontal
	 * scroll range.
	 */
	public static final int NUMBER_OF_MINUTES_IN_DAY = 24 * 60;
	private Context context;
	private int width = 0;
	
	private int progScrollerCounter = 0;
	/**
	 * Vertical scroll position in pixels, 0 at the first row; adjustOffsetDelta keeps it between 0
	 * and getBottomOffsetBounds().
	 */
	protected int mCurrentOffsetY;
	/**
	 * Stays -1 until init reads the epg_item_height dimension.
	 */
	private int mChannelRowHeight = -1;
	/**
	 * Besides its width role, offsetBy uses this as the threshold that buffered vertical movement
	 * must reach before rows move.
	 */
	private int mOneMinutePixelWidth = 1;
	private int mNumberOfDaysToDisplayData = 1;
	/**
	 * init sets this to 0, so rows are stacked with no gap.
	 */
	private int mVerticalDivider = 1;

	private List<Channel> channels;
	private OverScroller mScroll;
	private int mTotalWidth;
	private int mTotalHeight;
	private Drawable mSelector;
	private Drawable mSelectorNotFocused;
	private final Rect mSelectorRect = new Rect();
	/**
	 * Captured in onDown and consumed by onSingleTapConfirmed.
	 */
	private View mTouchedView; // view over which was touched

	private Recycler mRecycler;
	private GestureDetector mGestureDetector;
	
	/**
	 * Schedules a layout pass unless layout requests are blocked or a layout is in progress.
	 */
	@Override
	public void requestLayout() {
		Helper.log("CHANNELS VIEW: requestLayout " + mBlockLayoutRequests + " -- " + mInLayout);
		// While a layout pass runs or requests are blocked, the request is dropped, so views added
		// inside layoutChildren cannot start another pass.
		if (!mBlockLayoutRequests && !mInLayout) {
			super.requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only size or position changes reach layoutChildren here; scrolling relies on update()
		// calling it directly.
		if (!changed) {
			return;
		}
		mInLayout = true;
		Helper.log("CHANNELS VIEW: onLayout ");

		layoutChildren();
		mInLayout = false;
	}

	/**
	 * Holds vertical scroll that offsetBy has received but not yet applied.
	 */
	private int accumulatedOffsetY = 0;

	private void calculateFirstChannelPosition() {
		// Example: row height 100, divider 0 and offset 250 give first position 2.
		mFirstChannelPosition = mCurrentOffsetY / (mChannelRowHeight + mVerticalDivider);
		Helper.log("CHANNELS VIEW: calculateFirstChannelPosition " + mFirstChannelPosition + " mCurrentOffsetY: " + mCurrentOffsetY);
	}

	/**
	 * Lays out the channel rows visible at the current vertical offset, reusing attached views.
	 */
	private void layoutChildren() {
		// Guards against re-entry: a nested call returns at once without touching rows.
		boolean blockLayoutRequests = mBlockLayoutRequests;
		if (blockLayoutRequests) {
			return;
		}
		mBlockLayoutRequests = true;
		try {
			int x = getPaddingLeft();
			int y = getPaddingTop();
			
			if(channels != null)
			{
				int channelsCount = mChannelItemCount;

				mLastChannelPosition = -1;
				calculateFirstChannelPosition();
				// Shifts the first row up by the part of it scrolled away; offset 250 with
				// 100-pixel rows starts row 2 at paddingTop minus 50.
				y -= mCurrentOffsetY % (mChannelRowHeight + mVerticalDivider);
				
				Helper.log("CHANNELS VIEW: mFirstChannelPosition: " + mFirstChannelPosition);
				Helper.log("CHANNELS VIEW: channelsCount: " + channelsCount);

				for (int i = mFirstChannelPosition; i < channelsCount; i++) {

					Channel channel = channels.get(i);
					Helper.log("CHANNELS VIEW: channel: " + channel);
					long channelId = channel.id;
					// Rows already attached keep the position offsetBy gave them, so only newly
					// visible channels get a view here.
					boolean attached = mRecycler.isViewAttached(channelId);
					Helper.log("CHANNELS VIEW: attached: " + attached);
					if (!attached) {
						// The pool is keyed by width; recycle() files views under their laid-out
						// width, which is getWidth() here, so keys match as long as this view's
						// width is unchanged.
						View child = mRecycler.get(getWidth());
						Helper.log("CHANNELS VIEW: child: " + child + "  mTotalWidth: " + mTotalWidth + "  getwidth " + getWidth());

						ViewHolder viewHolder = null;
						if (child == null) {
							child = LayoutInflater.from(getContext()).inflate(R.layout.item_epg_channels_new, this, false);

							viewHolder = new ViewHolder(child);
							child.setTag(viewHolder);
						} else {
							viewHolder = (ViewHolder) child.getTag();
						}

						// A number of zero or below hides the number field entirely.
						if(channel.number > 0){
							viewHolder.item_epg_channel_number.setVisibility(View.VISIBLE);
							viewHolder.item_epg_channel_number.setText(Helper.parseChannelNumberFourDigits(channel.number));
						}else{
							viewHolder.item_epg_channel_number.setVisibility(View.GONE);
						}

						if(channel.id > 0){
							viewHolder.item_epg_channel_name.setText(channel.name);
						}else{
							viewHolder.item_epg_channel_name.setText("");
						}

						// Negative ids are INVISIBLE rather than GONE, so the row still takes its
						// slot and spacing stays regular.
						if(channel.id < 0){
							viewHolder.mainView.setVisibility(View.INVISIBLE);
						}else{
							viewHolder.mainView.setVisibility(View.VISIBLE);
						}

						// The placeholder drawable is shown both while loading and when the image
						// fails to load.
						PicassoCache.getPicassoInstance(context).load(channel.imageUri).placeholder(R.drawable.channels_view_placeholder).error(R.drawable.channels_view_placeholder).fit().into(viewHolder.item_epg_channel_icon);
						Helper.log("CHANNELS VIEW: channel.imageUri:  " + channel.name + " -- " + channel.imageUri);

						// The view id becomes the channel id.
						child.setId(channel.id);

						addChildView(child, x, y, getWidth(), mChannelRowHeight, i, channel);
					}
					// Stops once the next row would start below the bottom edge. Example: height
					// 500, rows of 100 starting at y -50 place rows at -50, 50, 150, 250, 350 and
					// 450; at 450 the next top of 550 exceeds 500, so that row is last.
					if ((y + mChannelRowHeight + mVerticalDivider) > getHeight() - getPaddingBottom()) {
						mLastChannelPosition = i;
						break;
					} else {
						y += mChannelRowHeight + mVerticalDivider;
						x = getPaddingLeft();
						Helper.log("currentY: " + y);
					}
				}

				// The list ran out before the bottom edge, so the last channel is the last visible
				// one.
				if (mLastChannelPosition == -1) {
					mLastChannelPosition = mChannelItemCount - 1;
				}
			}
			
		} catch (Exception e) {
			// Exceptions are logged, not thrown, so rows added before the failure stay on screen.
			FileLog.Logd("EpgView", "layoutChildren exception: %s", e.toString());
		} finally {
			if (!blockLayoutRequests) {
				mBlockLayoutRequests = false;
			}
		}
	}

	/**
	 * Keeps two pools: views currently showing a channel, and detached views waiting for reuse.
	 */
	private class Recycler {
		/**
		 * Detached views grouped by the width they had when recycled.
		 */
		SparseArray<ArrayDeque<View>> mRecycledViews = new SparseArray<ArrayDeque<View>>();

		/**
		 * One active view per channel id; two channels sharing an id would share a key, and the
		 * second would be seen as already attached.
		 */
		HashMap<Long, View> mActiveViews = new HashMap<Long, View>();

		void add(long channelId, View view) {
			mActiveViews.put(channelId, view);
		}

		View get(long channelId) {
			return mActiveViews.get(channelId);
		}

		/**
		 * Overload chosen by argument type: an int reads the recycled pool by width, a long reads
		 * active views by channel id.
		 */
		View get(int key) {
			ArrayDeque<View> recycledViews = mRecycledViews.get(key);
			if (recycledViews != null) {
				return recycledViews.poll();
			}
			return null;
		}

		/**
		 * Uses the view's current width as the key; a view that was never laid out is filed under
		 * 0.
		 */
		void recycle(View v) {
			int rid = v.getWidth();
			ArrayDeque<View> recycledViews = mRecycledViews.get(rid);
			if (recycledViews == null) {
				recycledViews = new ArrayDeque<View>();
				mRecycledViews.put(rid, recycledViews);
			}
			recycledViews.offer(v);
		}

		/**
		 * Moves every active view into the recycled pool and empties the active map.
		 */
		void moveAllViewsToRecycle() {
			Collection<View> col = mActiveViews.values();
			for (View v : col) {
				recycle(v);
			}
			mActiveViews.clear();
		}

		void clearAll() {
			mActiveViews.clear();
			int cacheSize = mRecycledViews.size();
			for (int i = 0; i < cacheSize; i++) {
				ArrayDeque<View> view = mRecycledViews.get(mRecycledViews.keyAt(i));
				view.clear();
			}

			mRecycledViews.clear();
		}

		/**
		 * Bounds are inclusive, so a point on an edge shared by two rows returns whichever the
		 * HashMap iterates first.
		 */
		View getTouchedView(float x, float y) {
			Collection<View> col = mActiveViews.values();
			for (View v : col) {
				if (x >= v.getLeft() && x <= v.getRight() && v.getTop() <= y && v.getBottom() >= y) {
					return v;
				}
			}
			return null;
		}

		boolean isViewAttached(long channelId) {
			return mActiveViews.containsKey(channelId);
		}
	}

	public ChannelsView(Context context) {
		super(context);
		this.context = context;
		init(context, null);
	}

	public ChannelsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context, attrs);
	}

	public ChannelsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		Helper.log("CHANNELS VIEW: init ");
		this.context = context;
		// Attributes are read from the EpgView styleable.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EpgView, 0, 0);
		try {
			mChannelRowHeight = (int) getResources().getDimension(R.dimen.epg_item_height);
			mOneMinutePixelWidth = (int) getResources().getDimension(R.dimen.one_minute_width);
			mVerticalDivider = 0;
			// The attribute at index 3 sets the day count, 21 if absent.
			mNumberOfDaysToDisplayData = a.getInt(3, 21);
			mSelector = getResources().getDrawable(R.drawable.epg_item_selected);
			mSelectorNotFocused = getResources().getDrawable(R.drawable.epg_item_selected_not_focused_background);
		} catch (Exception e) {
			Helper.logError("error in TypedArray ", e);
		} finally {
			a.recycle();
		}

		mGestureDetector = new GestureDetector(getContext(), mGestureListener);
		mScroll = new OverScroller(context, new DecelerateInterpolator());
		// Example: a 2-pixel minute over 21 days gives 2 × 1440 × 21 = 60480 pixels.
		mTotalWidth = mOneMinutePixelWidth * NUMBER_OF_MINUTES_IN_DAY * mNumberOfDaysToDisplayData;
		mRecycler = new Recycler();
		setFocusable(true);
	}
	
	/**
	 * Reads the default display width once and caches it in width.
	 */
	private void initViews() {
		
		if(width == 0)
		{
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Helper.log("CHANNELS VIEW: onTouchEvent ");
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (mScroll.computeScrollOffset()) {
			// X is passed as an absolute value, but adjustOffsetDelta with bounds 0 turns any
			// horizontal delta into 0; only the Y difference from the current offset moves rows.
			offsetBy(mScroll.getCurrX(), mScroll.getCurrY() - mCurrentOffsetY);
			postInvalidateOnAnimation();
		}
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		Helper.log("CHANNELS VIEW: computeHorizontalScrollOffset ");
		// The column never scrolls sideways.
		return 0;
	}

	@Override
	protected int computeVerticalScrollOffset() {
		Helper.log("CHANNELS VIEW: computeVerticalScrollOffset ");
		return mCurrentOffsetY;
	}

	@Override
	protected int computeHorizontalScrollRange() {
		Helper.log("CHANNELS VIEW: computeHorizontalScrollRange ");
		return mTotalWidth;
	}

	@Override
	protected int computeVerticalScrollRange() {
		Helper.log("CHANNELS VIEW: computeVerticalScrollRange ");
		return mTotalHeight;
	}

	/**
	 * Registers the child as active, then measures and places it at an exact size.
	 */
	private void addChildView(View child, int x, int y, int width, int height, int columnPosition, Channel channel) {
		mRecycler.add(channel.id, child);
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(width, height);
		} else {
			lp.width = width;
			lp.height = height;
		}
		lp.channelIndex = columnPosition;
		lp.channel = channel;
		// addViewInLayout with preventRequestLayout true attaches the child without asking for
		// another layout pass.
		addViewInLayout(child, -1, lp, true);
		measureItemView(child, width, height);
		child.layout(x, y, x + width, y + height);
		child.invalidate();
	}

	private void measureItemView(View child, int width, int height) {
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		Helper.log("CHANNELS VIEW: measureItemView widthMeasureSpec " + widthMeasureSpec);
		child.measure(widthMeasureSpec, heightMeasureSpec);
	}

	private void update() {
		Helper.log("CHANNELS VIEW: update");
		// Recycling off-screen rows first lets layoutChildren reuse them in the same pass.
		removeInvisibleItems();
		awakenScrollBars();
		layoutChildren();
		invalidate();
	}

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			Helper.log("CHANNELS VIEW: onScroll");
			// GestureDetector reports distance as previous minus current position, so dragging up
			// gives positive dy and a larger offset.
			offsetBy((int) dx, (int) dy);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
			Helper.log("CHANNELS VIEW: onFling");
			// Velocity follows the finger while the offset grows the opposite way, hence the
			// negation.
			fling((int) -velX, (int) -velY);
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			Helper.log("CHANNELS VIEW: onDown");
			// A touch during a running fling only stops it; no row is picked for the tap.
			mTouchedView = mScroll.computeScrollOffset() ? null : mRecycler.getTouchedView(e.getX(), e.getY());
			mScroll.forceFinished(true);
			postInvalidateOnAnimation();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Helper.log("CHANNELS VIEW: onSingleTapConfirmed : " + mTouchedView);
			// Touches outside every row, or ones that stopped a fling, produce no click.
			if(mTouchedView == null) return true;
			LayoutParams lp = (LayoutParams) mTouchedView.getLayoutParams();
			if(lp!= null){
				performItemClick(mTouchedView, lp.getChannel());
			}
			mTouchedView = null;
			return true;
		}
	};

	public void offsetBy(int dx, int dy) {
		// Small vertical moves are summed here. Example: with a 4-pixel minute, deltas 1 and 2
		// give 3 and return early; a further 2 gives 5, which is applied at once.
		accumulatedOffsetY += dy;

		// small vertical moves are accumulated until they reach one minute's width
		if (Math.abs(0) < mOneMinutePixelWidth && Math.abs(accumulatedOffsetY) < mOneMinutePixelWidth) {
			return;
		}

		dy = accumulatedOffsetY;

		accumulatedOffsetY = 0;

		int adjustedOffsetDeltaY;
		int adjustedOffsetDeltaX = adjustOffsetDelta(0, dx, 0);
		// The vertical delta is clamped against the current offset and the bottom bound.
		adjustedOffsetDeltaY = adjustOffsetDelta(mCurrentOffsetY, dy, getBottomOffsetBounds());
		if (adjustedOffsetDeltaX != 0 || adjustedOffsetDeltaY != 0) {
			Helper.log(String.format("EpgView offsetBy X %d, Y %d", adjustedOffsetDeltaX, adjustedOffsetDeltaY));
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				// Children move opposite to the offset: scrolling down by 30 lifts every row by
				// 30.
				getChildAt(i).offsetLeftAndRight(-adjustedOffsetDeltaX);
				getChildAt(i).offsetTopAndBottom(-adjustedOffsetDeltaY);
			}

			Helper.log("adjustedOffsetDeltaY: " + adjustedOffsetDeltaY);
			Helper.log("vertical data - getVerticalScrollbarPosition: " + getVerticalScrollbarPosition());
			Helper.log("vertical data - mVerticalDivider: " + mVerticalDivider);
			Helper.log("vertical data - first view pos: " + mCurrentOffsetY / (mChannelRowHeight + mVerticalDivider));

			initViews();
			// Advanced by the clamped delta, not the requested one, so the offset never leaves its
			// range.
			mCurrentOffsetY += adjustedOffsetDeltaY;
			progScrollerCounter += adjustedOffsetDeltaY;
			Helper.log("scrollCounter progScrollerCounter " + progScrollerCounter);

			// Recycles rows pushed off screen and creates rows for newly exposed channels.
			update();
		}
	}

	private void fling(int velX, int velY) {
		Helper.log("CHANNELS VIEW: fling");
		Helper.log("flingfling " + velX + " velY " + velY);
		mScroll.forceFinished(true);
		// Starts from the current offset with X fixed at 0; Y ends up between 0 and the bottom
		// bound.
		mScroll.fling(0, mCurrentOffsetY, velX, velY, 0, getRightOffsetBounds(), 0, getBottomOffsetBounds());
		invalidate();
	}

	private int getBottomOffsetBounds() {
		Helper.log("CHANNELS VIEW: getBottomOffsetBounds");
		// Example: total height 2000, view height 500 and no padding give 1500; content shorter
		// than the view gives a negative bound, which freezes vertical movement.
		return computeVerticalScrollRange() - getHeight() + getPaddingTop() + getPaddingBottom();
	}

	private int getRightOffsetBounds() {
		Helper.log("CHANNELS VIEW: getRightOffsetBounds");
		return computeHorizontalScrollRange() - getWidth() + getPaddingLeft() + getPaddingRight();
	}

	/**
	 * Clamps offset plus delta into 0 to boundsCoordinator. Examples with bound 1500: offset 1400
	 * and delta 200 return 100; offset 50 and delta -80 return -50.
	 */
	private int adjustOffsetDelta(int offset, float delta, int boundsCoordinator) {
		Helper.log("CHANNELS VIEW: adjustOffsetDelta");
		if (boundsCoordinator < 0) {
			return 0;
		}

		if (offset + delta <= 0) {
			return -offset;
		} else if (offset + delta >= boundsCoordinator) {
			return boundsCoordinator - offset;
		}

		// Casting truncates any fractional part of the delta.
		return (int) delta;
	}

	private void removeInvisibleItems() {
		Helper.log("CHANNELS VIEW: removeInvisibleItems");
		// Walking the active map with its own iterator allows removal during iteration.
		Iterator<Map.Entry<Long, View>> iterator = mRecycler.mActiveViews.entrySet().iterator();

		while (iterator.hasNext()) {
			View child = iterator.next().getValue();
			if (isViewInvisible(child)) {
				if (child.equals(mSelectedView)) {

				}
				// The view leaves the active map, joins the pool under its still-valid width, then
				// is detached from this group.
				iterator.remove();
				mRecycler.recycle(child);
				removeViewInLayout(child);
			}
		}
	}

	private boolean isViewInvisible(View view) {
		Helper.log("CHANNELS VIEW: isViewInvisible");

		// A row counts as invisible only when it lies wholly outside the measured bounds; one
		// touching an edge exactly is outside.
		if (view == null || view.getLeft() >= getMeasuredWidth() || view.getRight() <= 0 || view.getTop() >= getMeasuredHeight() || view.getBottom() <= 0) {
			return true;
		}

		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		
		Helper.log("CHANNELS VIEW: dispatchDraw: mSelectedView=" + mSelectedView);
		// The selector is drawn after the children so it sits over the selected row.
		super.dispatchDraw(canvas);
		if (mSelectedView == null)
			return;
		
		mSelectorRect.left = mSelectedView.getLeft();
		mSelectorRect.top = mSelectedView.getTop();
		mSelectorRect.right = mSelectedView.getRight();
		mSelectorRect.bottom = mSelectedView.getBottom();
		
		Helper.log("CHANNELS VIEW: dispatchDraw: isFocused=" + isFocused());
		// The focused and unfocused drawables let a selected row stay marked when focus moves
		// elsewhere.
		if(isFocused()){
			mSelector.setBounds(mSelectorRect);
			mSelector.draw(canvas);
		} else{
			mSelectorNotFocused.setBounds(mSelectorRect);
			mSelectorNotFocused.draw(canvas);
		}
	}

	public void setChannels(List<Channel> channels) {
		// A null list is ignored and the current rows stay.
		if(channels == null) return;
		this.channels = channels;
		mCurrentOffsetY = 0;
		mChannelItemCount = channels.size();
		// Example: 30 channels of 100 pixels with divider 0 give 3000; an empty list gives 0 when
		// the divider is 0.
		mTotalHeight = (mChannelRowHeight * mChannelItemCount) + ((mChannelItemCount - 1) * mVerticalDivider);
		mSelectedView = null;
		mFirstChannelPosition = 0;
		mLastChannelPosition = -1;
		mFirstEventsPositions = new HashMap<>();
		// Pools and child views are emptied so no view bound to the old list survives.
		mRecycler.clearAll();
		Helper.log("CHANNELS VIEW: setChannels");
		removeAllViewsInLayout();
		requestLayout();
		invalidate();
		// Called directly because onLayout only lays out when the size or position changed.
		layoutChildren();

	}

	@Override
	public View getSelectedView() {
		Helper.log("CHANNELS VIEW: getSelectedView");
		Helper.log("getSelectedView " + mSelectedView);
		return mSelectedView;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		Helper.log("CHANNELS VIEW: checkLayoutParams");
		// Children must carry this class's LayoutParams, since tap handling casts to it.
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		Helper.log("CHANNELS VIEW: generateDefaultLayoutParams");
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		Helper.log("CHANNELS VIEW: generateLayoutParams");
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		Helper.log("CHANNELS VIEW: generateLayoutParams2");
		return new LayoutParams(p.width, p.height);
	}

	/**
	 * Ties each row view to its list index and Channel so a tap can report which channel was hit.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Stays -1 until addChildView assigns the row's index.
		 */
		private int channelIndex = -1;
		private Channel channel;

		public LayoutParams(int w, int h) {
			super(w, h);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public int getChannelIndex() {
			return channelIndex;
		}
		
		public Channel getChannel(){
			return channel;
		}

	}

	/**
	 * Caches the row's subviews; it is stored as the view tag so a recycled row skips the lookups.
	 */
	public static class ViewHolder {
		final View mainView;
		public final TextView item_epg_channel_number;
		public final TextView item_epg_channel_name;
		public final ImageView item_epg_channel_icon;

		public ViewHolder(View view) {
			mainView = view;
			item_epg_channel_number = (TextView) view.findViewById(R.id.item_epg_channel_number);
			item_epg_channel_name = (TextView) view.findViewById(R.id.item_epg_channel_name);
			item_epg_channel_icon = (ImageView) view.findViewById(R.id.item_epg_channel_icon);
		}
	}
}
