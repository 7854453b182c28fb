/*
 * Lays out search-result programs as a scrollable grid of fixed-width items and drives selection
 * by touch and D-pad: one column per key of the business controller's temporary search map, one
 * row per program in that key's list. Touch gestures and OverScroller flings feed offsetBy, which
 * clamps the offset and shifts the attached children. update drops off-screen items into the
 * Recycler, and layoutChildren then attaches programs not yet shown, reusing pooled views of the
 * same width. Attached views are keyed by channel and program id, and each child's LayoutParams
 * carry its program, channel and column for the click callbacks and key navigation. setPrograms
 * resets offsets, selection and the recycler before a full relayout.
 */
package com.brametor.elements.epg.search;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Display;
import android.view.GestureDetector;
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
import com.brametor.database.ChannelsDataAdapter;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.elements.UntouchableHorizontalScrollView;
import com.brametor.elements.epg.ProgramCache;
import com.brametor.player.main.AppGlobal;
import com.brametor.utils.GlobalVariables;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Scroll offsets are pixels from the content's top-left corner, scroll ranges come from
 * mTotalWidth and mTotalHeight, and the selection highlight is painted over the children in
 * dispatchDraw.
 */
public class EpgSearchView extends EpgSearchAdapterView {

    private final int epg_border_width = (int) getResources().getDimension(R.dimen.epg_border_width);
    private final int epg_channels_wrapper_width = (int) getResources().getDimension(R.dimen.epg_channels_wrapper_width);

    public static final int NUMBER_OF_MINUTES_IN_DAY = 60 * 24;

    private GestureDetector mGestureDetector;

    public ProgramCache cache;

    private OverScroller mScroll;

    /**
     * Current scroll position in pixels; offsetBy keeps both within zero and the bounds from
     * getRightOffsetBounds and getBottomOffsetBounds, and setPrograms resets them to zero.
     */
    protected int mCurrentOffsetX;
    protected int mCurrentOffsetY;
    /**
     * mTotalWidth is fixed in init to 2880 minutes of width; mTotalHeight is recomputed from the
     * item count in setPrograms.
     */
    private int mTotalWidth;
    private int mTotalHeight;

    private int chScrollerCounter = 0;
    /**
     * Running sum of applied vertical deltas; it is only logged.
     */
    private int progScrollerCounter = 0;
    private int prevScrolly = 0;

    private final long thirtyMinutes = Helper.minutes(30L);

    private long epgStartTime = 0L;
    private long epg_timeStartTimeMs = 0L;

    private int lastCurrentTimeLeftMargin = 0;

    private int lastCurrentTimeVisibility = View.VISIBLE;

    /**
     * Refers to the business controller's search map as it was at construction; setPrograms
     * re-reads the reference so a replaced map is picked up.
     */
    public HashMap<Integer, List<Program>> programCache = AppGlobal.businessController.programSearchCache;
    /**
     * Row height in pixels, read from a dimension in init, so the -1 lasts only until init runs;
     * rows are stacked at multiples of it, and it sizes mTotalHeight and the first visible row
     * index.
     */
    private int mChannelRowHeight = -1;
    /**
     * Pixels per minute; it is also the smallest accumulated move that offsetBy applies.
     */
    private int mOneMinutePixelWidth = 1;
    /**
     * Minutes per item: each item is itemWidth * mOneMinutePixelWidth pixels wide, for example 60
     * * 4 = 240 px with a 4 px minute, and left and right key navigation scrolls by two such
     * widths.
     */
    private int itemWidth = 60;
    private int mNumberOfDaysToDisplayData = 1;

    /**
     * Both dividers are set to zero in init, so the divider terms in the position arithmetic add
     * nothing unless these values change.
     */
    private int mVerticalDivider = 1;
    private int mHorizontalDivider = 0;

    private Recycler mRecycler;

    /**
     * Drawn over the selected view while this view has focus; the not-focused drawable is used
     * otherwise.
     */
    private Drawable mSelector;
    private Drawable mSelectorNotFocused;
    private final Rect mSelectorRect = new Rect();
    private int liveViewPosition = 0;

    /**
     * Time bar scrolled horizontally alongside the grid by offsetBy and reset by setPrograms; both
     * skip it while it is null.
     */
    private UntouchableHorizontalScrollView epg_time;

    private TextView epg_date;
    private LinearLayout epg_time_wrapper;

    private RelativeLayout epg_full_wrapper;
    private RelativeLayout epg_epg_wrapper;
    /**
     * Copied from the business controller at construction and again in setPrograms.
     */
    public int columns = AppGlobal.businessController.columns;
    /**
     * Number of Enter or D-pad-center releases inside the double-click window; onKeyUp posts a
     * reset to zero 500 ms after the first one.
     */
    private int iTest = 0;
    /**
     * Visible row count used by D-pad-down to decide when to scroll; init reads it from index 2 of
     * the EpgView styled attributes, with 8 as the default.
     */
    private int numberOfChannelsToDisplay = 5;
    /**
     * View under the finger at the last onDown, consumed and cleared by the tap, double-tap and
     * long-press handlers; it is null when the touch only stopped a fling.
     */
    private View mTouchedView;
    private ArrayList<TextView> timeTextViews;
    private List<Channel> channels;
    private int x = 0;

    /**
     * Key code that onKeyDown treats as a request to select whatever item covers the point (10,
     * 10).
     */
    public static final int INVALID_KEYCODE = -1;

    // channels already loaded, by id
    private HashMap<Integer, Channel> channelsCache = new HashMap<>();
    private AttributeSet attr;

    public Context context;

    public void setTimeTextViews(ArrayList<TextView> timeTextViews) {
        this.timeTextViews = timeTextViews;
    }

    /**
     * Turns touch gestures into scrolling, flinging and item actions; onDown decides which view a
     * later tap, double tap or long press acts on.
     */
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector reports distance as previous minus current position, which already
            // has the sign the content offset must move by.
            offsetBy((int) distanceX, (int) distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
            // Velocities are negated because a finger moving right must move the offset toward
            // zero.
            fling((int) -velocityX, (int) -velocityY);
            return true;
        }


        @Override
        public boolean onDown(MotionEvent e) {
            // If a fling is still running, this touch only stops it and records no item, so the
            // following tap selects nothing.
            mTouchedView = mScroll.computeScrollOffset() ? null : mRecycler.getTouchedView(e.getX(), e.getY());

            mScroll.forceFinished(true);

            postInvalidateOnAnimation();

            return true;
        }


        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if (mTouchedView == null) return true;

            LayoutParams lp = (LayoutParams) mTouchedView.getLayoutParams();
            if (lp != null) {
                // The click callback runs before the selection moves, so getSelectedView still
                // returns the previous view during it.
                performItemClick(mTouchedView, lp.channel, lp.program);
            }

            selectNextView(mSelectedView, mTouchedView);

            mTouchedView = null;
            return true;
        }


        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return startDoubleClickAction();
        }

        @Override
        public void onLongPress(MotionEvent e) {
            startLongClickAction();
        }

        // Fires the double-click callback for the view recorded in onDown, then selects it; it
        // returns true on every path, so the gesture is consumed even when no view was recorded.
        private boolean startDoubleClickAction() {
            Helper.log("EpgSearchView startDoubleClickAction ");

            Helper.log("EpgSearchView onDoubleTap ");
            if (mTouchedView == null) return true;

            LayoutParams lp = (LayoutParams) mTouchedView.getLayoutParams();
            if (lp != null) {
                performItemDoubleClick(mTouchedView, lp.channel, lp.program);
            }

            selectNextView(mSelectedView, mTouchedView);

            mTouchedView = null;
            return true;
        }

        // Same pattern for a touch long press, passing this view as the first argument of the
        // long-click callback.
        private boolean startLongClickAction() {
            Helper.log("EpgSearchView startLongClickAction ");
            Helper.log("EpgSearchView onKeyLongPress ");
            if (mTouchedView == null) return true;

            LayoutParams lp = (LayoutParams) mTouchedView.getLayoutParams();
            if (lp != null) {
                Helper.log("EpgSearchView onKeyLongPress " + String.valueOf(lp.channel));
                Helper.log("EpgSearchView onKeyLongPress " + String.valueOf(lp.program));
                performItemLongClick(EpgSearchView.this, mTouchedView, lp.channel, lp.program);
            }

            selectNextView(mSelectedView, mTouchedView);

            mTouchedView = null;
            return true;
        }
    };

    /**
     * Each constructor stores the context, which initViews later casts to Activity, and runs init.
     */
    public EpgSearchView(Context context) {
        super(context);
        this.context = context;
        init(context, null);

    }

    public EpgSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attr = attrs;
        this.context = context;
        init(context, attrs);
    }

    public EpgSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context, attrs);
    }

    /**
     * Reads row height, minute width and selector drawables from resources, then fixes the scroll
     * width and today's start time. A failure while reading is logged and the field defaults stay
     * in place; recycle runs in every case.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EpgView, 0, 0);

        try {
            numberOfChannelsToDisplay = a.getInteger(2, 8);
            mChannelRowHeight = (int) getResources().getDimension(R.dimen.epg_item_height);

            mOneMinutePixelWidth = (int) getResources().getDimension(R.dimen.one_minute_width);
            mVerticalDivider = 0;
            mHorizontalDivider = 0;
            mNumberOfDaysToDisplayData = 1;
            mSelector = getResources().getDrawable(R.drawable.epg_item_selected);
            mSelectorNotFocused = getResources().getDrawable(R.drawable.epg_item_selected_not_focused_background);

        } catch (Exception ex) {
            Helper.logError("error in TypedArray ", ex);
        } finally {
            a.recycle();
        }
        mGestureDetector = new GestureDetector(getContext(), mGestureListener);
        mScroll = new OverScroller(context, new DecelerateInterpolator());
        // mOneMinutePixelWidth must already be read here; for example, a 4 px minute gives 4 *
        // 1440 * 1 * 2 = 11520 px.
        mTotalWidth = mOneMinutePixelWidth * NUMBER_OF_MINUTES_IN_DAY * mNumberOfDaysToDisplayData * 2;

        mRecycler = new Recycler();

        setFocusable(true);

        // epgStartTime is local midnight of the day the view is built, and D-pad-left compares
        // program start times against it; only hour, minute and second are zeroed, so the current
        // milliseconds remain.
        Calendar epgStartCal = Calendar.getInstance();
        epgStartCal.set(Calendar.HOUR_OF_DAY, 0);
        epgStartCal.set(Calendar.MINUTE, 0);
        epgStartCal.set(Calendar.SECOND, 0);
        epgStartTime = epgStartCal.getTimeInMillis();

    }

    /**
     * Screen width in pixels, read once from the default display by initViews; D-pad-right uses it
     * to find the right edge.
     */
    private int width = 0;

    /**
     * Looks up the wrapper layouts in the hosting Activity, so the context must be an Activity,
     * and caches the display width. Each lookup repeats only while its result is still null or
     * zero, so calls on every key press or scroll do little after the first success.
     */
    private void initViews() {

        if (epg_full_wrapper == null) {
            epg_full_wrapper = (RelativeLayout) ((Activity) context).findViewById(R.id.epg_search_full_wrapper);
        }

        if (epg_epg_wrapper == null) {
            epg_epg_wrapper = (RelativeLayout) ((Activity) context).findViewById(R.id.epg_search_epg_wrapper);
            if (epg_epg_wrapper != null) epg_epg_wrapper.setFocusable(false);
        }

        if (width == 0) {
            final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector, and its result decides whether the event is
        // consumed.
        return  mGestureDetector.onTouchEvent(event);
    }


    /**
     * Called during drawing while a fling runs, it feeds the distance between the scroller's
     * position and the current offset into offsetBy; because offsetBy buffers moves under one
     * minute width, a final small step may be held back until the next move.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        if (mScroll.computeScrollOffset()) {
            offsetBy(mScroll.getCurrX() - mCurrentOffsetX, mScroll.getCurrY() - mCurrentOffsetY);
        }
    }


    /**
     * Scrollbar metrics report the pixel offsets and totals, so awakenScrollBars in update draws
     * bars in proportion to them.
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

    /**
     * Drops layout requests while layoutChildren is attaching views or a layout pass is running,
     * so adding children does not schedule another pass.
     */
    @Override
    public void requestLayout() {
        if (!mBlockLayoutRequests && !mInLayout) {
            super.requestLayout();
        }
    }

    /**
     * On a pass where this view's bounds changed, nothing is laid out; children are placed only on
     * passes with unchanged bounds and through update. mInLayout is set for the pass so
     * requestLayout calls made meanwhile are dropped.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mInLayout = true;
        if (changed) {
            mInLayout = false;
            return;
        }
        layoutChildren();
        mInLayout = false;
    }

    /**
     * Index of the top visible row from the vertical offset: 250 px with 100 px rows and no
     * divider gives 2.
     */
    private void calculateFirstChannelPosition() {
        mFirstChannelPosition = mCurrentOffsetY / (mChannelRowHeight + mVerticalDivider);
    }

    /**
     * Copies new recording state into cached programs with the given id, scanning each list of
     * programSearchCache; the break ends only the inner loop, so the first match in every list is
     * updated. Layout reads programSearchCacheTmp instead.
     */
    public void refreshProgramInCache(int position, long programId, int recording, int recordingId,String recording_type){
        if (programCache == null)return;

        for (List<Program> programs : programCache.values()) {
            for ( Program program :programs) {
                if ( program.id == programId) {
                    program.recording = recording;
                    program.recordingId = recordingId;
                    program.recordingType = recording_type;
                    break;
                }
            }
        }

    }

    /**
     * Walks programSearchCacheTmp key by key, one column per key, and attaches a view for each
     * program not yet in the recycler's active map. Positions come from column and row index only,
     * while views already attached are moved by offsetBy. A pooled view of the same width is
     * reused, otherwise item_epg_search is inflated; then text, channel and recording icons are
     * bound.
     */
    private void layoutChildren() {

        long start = System.nanoTime();

        // Blocks requestLayout while children are added; the flag is cleared after the outer try,
        // so an exception caught below still unblocks it.
        mBlockLayoutRequests = true;

        try{
            int pos = 0;
            int paddingLeft = getPaddingLeft();
            int left = paddingLeft;
            int top = getPaddingTop();
            mLastChannelPosition = -1;
            int offsetChannelRowHeight;

            calculateFirstChannelPosition();

            offsetChannelRowHeight = mChannelRowHeight + mVerticalDivider;
            // Starts at the part of a row scrolled off the top: offset 250 with 100 px rows gives
            // top = paddingTop - 50; originTop keeps this value for the selection restore below.
            top -= mCurrentOffsetY % offsetChannelRowHeight;
            int originTop = top;

            int positionFromGuide = 0;

            Set<Integer> keys = AppGlobal.businessController.programSearchCacheTmp.keySet();
            for (Integer key : keys) {

                // Column x position: with 240 px items, column 2 starts at 480 px plus the divider
                // and left padding.
                left = (itemWidth * mOneMinutePixelWidth * positionFromGuide + mHorizontalDivider) + getPaddingLeft();
                int channelPosition = 0;
                List<Program> programs = AppGlobal.businessController.programSearchCacheTmp.get(key);
                for (Program program : programs) {
                    pos = channelPosition;
                    // Row y is computed before the null check, so a null entry does not advance
                    // channelPosition and the next program takes its row.
                    top = (mChannelRowHeight * channelPosition) + mVerticalDivider + getPaddingTop();

                    if (program == null) continue;
                    channelPosition++;

                    // Columns after the first lose one horizontal divider of width; this width is
                    // also the key for pooled views.
                    int viewWidth = itemWidth * mOneMinutePixelWidth - (positionFromGuide == 0 ? 0 : mHorizontalDivider);

                    try {
                    // channel id in the high bits, program id in the low bits
                    long keyCombined = (long) program.channelId << 32 | program.id;
                    // if pos is already attached, skip
                    boolean isAttached = mRecycler.isViewAttached(keyCombined);

                    Helper.log("EPGSEARCHVEW attached: " + isAttached);

                    // A program whose view is still attached keeps its current position; only new
                    // ones are placed.
                    if (isAttached) continue;

                    // get returns null both when no pool exists for this width and when that pool
                    // is empty; a new view is then inflated and its ViewHolder stored as the tag.
                    View view = mRecycler.get(viewWidth);

                    if (view == null) {

                        Helper.log("EpgSearchView layout child: inflating layout: " + viewWidth + " == " + positionFromGuide);

                        view = LayoutInflater.from(getContext()).inflate(R.layout.item_epg_search, this, false);

                        Helper.log("EpgSearchView layout child: inflated layout: " + viewWidth + " == " + positionFromGuide);

                        final ViewHolder epgViewHolder = new ViewHolder(view);

                        view.setTag(epgViewHolder);

                    } else {
                        Helper.log("EpgSearchView layout child: reusing layout: " + viewWidth);

                    }

                    final ViewHolder epgViewHolder = ((ViewHolder) view.getTag());

                    if (epgViewHolder.item_epg_title != null && program.name != null) {
                        epgViewHolder.item_epg_title.setText(program.name);
                    }

                        if(epgViewHolder.item_epg_program_start_end != null) {
                            if (program.startTime != null && program.endTime != null) {
                                // Start and end are formatted by Helper.parseDateToHHmm and joined
                                // by " - "; when either time is missing, setText is skipped and a
                                // reused view keeps its previous text, as it does for the title.
                                String programStartEndTime = Helper.parseDateToHHmm(program.startTime) + " - " + Helper.parseDateToHHmm(program.endTime);
                                epgViewHolder.item_epg_program_start_end.setText(programStartEndTime);
                            }
                        }

                        Channel channel = null;
                        if (epgViewHolder.item_epg_channel_icon != null && epgViewHolder.item_epg_channel_name != null) {
                            // Channels are looked up once per id and kept in channelsCache, null
                            // results included; if the lookup throws, nothing is cached and later
                            // items retry it.
                            if(channelsCache.containsKey(program.channelId)) {
                                channel = channelsCache.get(program.channelId);
                                Helper.log("EPGSEARCHVEW channel from cache=true");
                            }else {
                                try {
                                    Helper.log("EPGSEARCHVEW channel from cache=false");
                                    channel = ChannelsDataAdapter.get(program.channelId);
                                    channelsCache.put(program.channelId,channel);
                                }catch (Exception ex){
                                   Helper.logError("EPGSEARCHVEW channel from cache",ex);
                                }
                            }
                            if(channel != null) {
                                epgViewHolder.item_epg_channel_name.setText(channel.name);
                                // The channel logo is loaded through the shared Picasso instance
                                // into the item's icon view.
                                PicassoCache.getPicassoInstance(context).load(channel.imageUri).into(epgViewHolder.item_epg_channel_icon);
                            }
                        }
                        // States: 0 hides the icons; 1 with an end time already passed, and 2,
                        // show the recorded icon; any other 1 shows the scheduled icon; other
                        // values keep the wrapper invisible. A null endTime with state 1 throws
                        // and the item is skipped by the catch below.
                        if(epgViewHolder.item_epg_icons_wrapper != null) {
                            epgViewHolder.item_epg_icons_wrapper.setVisibility(View.INVISIBLE);
                            if (program.recording == 0) {
                                epgViewHolder.item_epg_icons_wrapper.setVisibility(View.INVISIBLE);
                            } else if (program.recording == 1 && (program.endTime.getTime() < System.currentTimeMillis())) {
                                epgViewHolder.item_epg_icons_wrapper.setVisibility(View.VISIBLE);
                                epgViewHolder.item_epg_icons_recorded.setVisibility(View.VISIBLE);
                                epgViewHolder.item_epg_icons_for_recording.setVisibility(View.INVISIBLE);

                                // finished recording is stored as recorded
                                ProgramDataAdapter.updateRecording(program.id, program.channelId, 2);
                            } else if (program.recording == 2) {
                                epgViewHolder.item_epg_icons_wrapper.setVisibility(View.VISIBLE);
                                epgViewHolder.item_epg_icons_recorded.setVisibility(View.VISIBLE);
                                epgViewHolder.item_epg_icons_for_recording.setVisibility(View.INVISIBLE);
                            } else if (program.recording == 1) {
                                epgViewHolder.item_epg_icons_for_recording.setVisibility(View.VISIBLE);
                                epgViewHolder.item_epg_icons_recorded.setVisibility(View.INVISIBLE);
                                epgViewHolder.item_epg_icons_wrapper.setVisibility(View.VISIBLE);
                            }
                        }

                        // The view id is the program id narrowed to int.
                        view.setId((int) program.id);

                        // positionFromGuide goes in as channelIndex, so each child records its
                        // column.
                        addChildView(view, left, top, viewWidth, mChannelRowHeight, positionFromGuide, channel, program);

                        // On a match with the saved selection, the point hit-tested lies half an
                        // item width right of the left padding and one pixel above the bottom of
                        // the first row band, so whichever attached view covers it becomes
                        // selected, without a click.
                        if (keyCombined == GlobalVariables.selectedProgramId) {
                            setSelectedViewManuallyFromInvisible(paddingLeft + viewWidth / 2, originTop + mChannelRowHeight - 1);
                        }

                    } catch (Exception ex) {
                        // an item that fails to lay out is skipped
                        Helper.logError("EpgSearchView layout child", ex);
                    }

                }
                positionFromGuide++;
            }
        } catch (Exception ex) {
            Helper.log("EPGSEARCHVEW blockLayoutRequests: "+ ex.getMessage());
        }
        mBlockLayoutRequests = false;



        long elapsedTime = System.nanoTime() - start;

        String timeText = String.format("%02d min, %02d sec", TimeUnit.NANOSECONDS.toMinutes(elapsedTime), TimeUnit.NANOSECONDS.toSeconds(elapsedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.NANOSECONDS.toMinutes(elapsedTime)));

    }


    /**
     * Registers the view under the same channel and program key that isViewAttached checks, stores
     * program, channel and column in its LayoutParams, then attaches, measures and places it.
     * LayoutParams already on a recycled view are reused and only resized.
     */
    private void addChildView(View view, int left, int top, int width, int height, int channelIndex, Channel channel, Program p) {
        Helper.log("addChildView: " + channel +" -> " + p);
        mRecycler.add(((long)p.channelId << 32) | p.id, view);

        LayoutParams rlp = (LayoutParams) view.getLayoutParams();
        if (rlp == null) {
            rlp = new LayoutParams(width, height);
        } else {
            rlp.width = width;
            rlp.height = height;
        }

        rlp.channelIndex = channelIndex;

        // set channel and program
        rlp.channel = channel;
        rlp.program = p;

        // Index -1 appends the child, and true keeps addViewInLayout from requesting another
        // layout.
        addViewInLayout(view, -1, rlp, true);

        measureItemView(view, width, height);

        view.layout(left, top, left + width, top + height);
        view.invalidate();
    }

    /**
     * Both dimensions are exact, so the item fills exactly the cell it is given.
     */
    private void measureItemView(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Order matters: off-screen items are pooled first so layoutChildren can reuse them; then
     * scrollbars are woken and the view redrawn.
     */
    private void update() {
        removeInvisibleItems();
        awakenScrollBars();
        layoutChildren();
        invalidate();
    }

    /**
     * Scroll deltas buffered between offsetBy calls until either axis reaches one minute width.
     */
    private int accumulatedOffsetX = 0;
    private int accumulatedOffsetY = 0;
    /**
     * Clamps each axis so the offset stays between zero and the content bound, shifts every
     * attached child by the opposite amount, and scrolls the time bar. It moves only children
     * already attached and adds or removes none. Example: with a 4 px minute, moves of 2 px then 3
     * px are held, then applied together as 5 px.
     */
    public void offsetBy(int deltaX, int deltaY) {
        accumulatedOffsetX += deltaX;
        accumulatedOffsetY += deltaY;

        // ignore moves smaller than one minute width
        if( Math.abs(accumulatedOffsetX) < mOneMinutePixelWidth
                && Math.abs(accumulatedOffsetY) < mOneMinutePixelWidth )
            return;

        deltaX = accumulatedOffsetX;
        deltaY = accumulatedOffsetY;

        // reset
        accumulatedOffsetX = 0;
        accumulatedOffsetY = 0;

        // the time bar is scrolled by the unclamped delta
        int timeScrollX = deltaX;

        // Either delta may be shortened at an end, and children and offsets move by the clamped
        // amount only.
        deltaX = adjustOffsetDelta(mCurrentOffsetX, deltaX, getRightOffsetBounds());
        deltaY = adjustOffsetDelta(mCurrentOffsetY, deltaY, getBottomOffsetBounds());

        // A fully clamped move leaves children, offsets and the time bar untouched.
        if (deltaX == 0 && deltaY == 0) return;

        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {

            getChildAt(i).offsetLeftAndRight(-deltaX);
            getChildAt(i).offsetTopAndBottom(-deltaY);

        }


        mCurrentOffsetX += deltaX;
        mCurrentOffsetY += deltaY;

        // The offsets are already applied here; when epg_time is null the method stops before the
        // time bar and the counter.
        initViews();
        if (epg_time == null) {
            return;
        }

        int curHour = (mCurrentOffsetX / (itemWidth * mOneMinutePixelWidth));
        int curHalfHour = (mCurrentOffsetX / (itemWidth * mOneMinutePixelWidth));

        epg_time.scrollBy(timeScrollX, 0);

        progScrollerCounter += deltaY;
        Helper.log("scrollCounter progScrollerCounter " + progScrollerCounter);

    }

    /**
     * Restarts the scroller from the current offset within the same bounds that offsetBy enforces;
     * computeScroll then steps through the fling.
     */
    private void fling(int distance, int distanceY) {
        mScroll.forceFinished(true);

        mScroll.fling(mCurrentOffsetX, mCurrentOffsetY, distance, distanceY, 0, getRightOffsetBounds(), 0, getBottomOffsetBounds());
    }

    /**
     * Largest vertical offset: content height minus view height plus vertical padding, for example
     * 1000 px content in a 600 px view gives 400; a negative result makes adjustOffsetDelta block
     * vertical scrolling.
     */
    private int getBottomOffsetBounds() {
        return computeVerticalScrollRange() - getHeight() + getPaddingTop() + getPaddingBottom();
    }

    /**
     * Largest horizontal offset, computed the same way from mTotalWidth and the view width.
     */
    private int getRightOffsetBounds() {
        return computeHorizontalScrollRange() - getWidth() + getPaddingLeft() + getPaddingRight();
    }

    /**
     * Detaches each active view now fully outside the measured bounds and returns it to the
     * width-keyed pool, using the iterator's remove so the map can shrink during the walk. A
     * selected view that leaves the screen clears the selection and notifies listeners.
     */
    private void removeInvisibleItems() {
        Iterator<Map.Entry<Long, View>> iterator = mRecycler.mActiveViews.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Long, View> entry = iterator.next();

            View view = entry.getValue();

            if (isViewInvisible(view)) {
                if (view.equals(mSelectedView)) {
                    selectNextView(mSelectedView, null);
                }
                iterator.remove();
                mRecycler.recycle(view);
                removeViewInLayout(view);
            }
        }
    }

    /**
     * A view just touching an edge from outside counts as invisible, for example left equal to the
     * measured width; a null entry counts as invisible too.
     */
    private boolean isViewInvisible(View view) {
        return view == null || view.getLeft() >= getMeasuredWidth() || view.getRight() <= 0 || view.getTop() >= getMeasuredHeight() || view.getBottom() <= 0;
    }


    /**
     * Clears the selected state on the old view and repaints its area, stores the new view, then
     * marks and repaints it so dispatchDraw redraws the selector. Listeners are notified on every
     * call except when both views are null, clearing included.
     */
    private void selectNextView(View currentView, View nextView) {
        if (currentView == null && nextView == null) return;

        Rect prevBounds = null;

        if (currentView != null) {
            currentView.setSelected(false);
            prevBounds = new Rect();

            // Bounds use getX and getY, which include translation, whereas dispatchDraw uses
            // getLeft and getTop.
            prevBounds.left = (int) currentView.getX();
            prevBounds.top = (int) currentView.getY();
            prevBounds.right = prevBounds.left + currentView.getWidth();
            prevBounds.bottom = prevBounds.top + currentView.getHeight();
        }

        mSelectedView = nextView;

        if (prevBounds != null) {
            invalidate(prevBounds);
        }

        if (nextView == null) {
            fireOnSelected();
            return;
        }

        nextView.setSelected(true);

        Rect currBounds = new Rect();

        currBounds.left = (int) nextView.getX();
        currBounds.top = (int) nextView.getY();
        currBounds.right = currBounds.left + nextView.getWidth();
        currBounds.bottom = currBounds.top + nextView.getHeight();

        invalidate(currBounds);

        fireOnSelected();
    }

    /**
     * D-pad navigation hit-tests a point just past the selected item's edge with
     * Recycler.getTouchedView, scrolling first by whole items when that point is off screen. Keys
     * are ignored while the view is not shown. Without a selection, the item at (20, 20) is taken
     * first; an arrow key with still nothing selected tries (10, 10) and then passes the key to
     * the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isShown()) return false;

        if (mSelectedView == null) {
            mSelectedView = mRecycler.getTouchedView(20, 20);
        }

        initViews();

        switch (keyCode) {
            // Selects whatever item covers (10, 10), or clears the selection when none does.
            case INVALID_KEYCODE:
                View view = mRecycler.getTouchedView(10, 10);
                selectNextView(mSelectedView, view);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:

                if (mSelectedView == null) {
                    View touchedView = mRecycler.getTouchedView(10, 10);
                    selectNextView(mSelectedView, touchedView);
                    return super.onKeyDown(keyCode, event);
                }

                LayoutParams lp = (LayoutParams) mSelectedView.getLayoutParams();
                // if first item, dont scroll
                if (lp.program.startTime.getTime() > epgStartTime) {

                    // Probe one pixel left of the selected item, past the divider.
                    float x = mSelectedView.getX() - mHorizontalDivider - 1;

                    // if x is off screen, scroll back by two items
                    if (x < 0) {
                        // With 240 px items the offset moves back 480 px, and x moves forward by
                        // the same amount so it still points at the neighbour.
                        offsetBy(-itemWidth * mOneMinutePixelWidth * 2, 0);
                        x = x + (itemWidth * mOneMinutePixelWidth * 2);
                    }

                    // The probe sits one pixel below the item's top edge so it stays in the same
                    // row; exceptions during the lookup are ignored.
                    try {
                        View nextV = mRecycler.getTouchedView(x, mSelectedView.getY() + 1);

                        if (nextV != null) {
                            selectNextView(mSelectedView, nextV);
                        }
                    } catch (Exception ex) {
                    }
                }

                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mSelectedView == null) {
                    View touchedView = mRecycler.getTouchedView(10, 10);
                    selectNextView(mSelectedView, touchedView);
                    return super.onKeyDown(keyCode, event);
                }

                if (epg_full_wrapper == null) {
                    return super.onKeyDown(keyCode, event);
                }

                // epg_full_wrapper must sit in a LinearLayout because its params are cast to
                // LinearLayout.LayoutParams; its margins turn the item position into a screen
                // position.
                LinearLayout.LayoutParams epg_epg_wrapper_lp = (LinearLayout.LayoutParams) epg_full_wrapper.getLayoutParams();

                // Screen x one pixel past the item's right edge: item x plus the wrapper's left
                // margin, item width and divider.
                float selectedViewRight = mSelectedView.getX() + epg_epg_wrapper_lp.leftMargin + mSelectedView.getWidth() + mVerticalDivider + 1;
                // if reached end of screen, scroll forward by two items
                if (selectedViewRight > (width - epg_epg_wrapper_lp.leftMargin - epg_epg_wrapper_lp.rightMargin)) {
                    // Scrolls 480 px for 240 px items and pulls the probe back by the same amount.
                    offsetBy(itemWidth * mOneMinutePixelWidth * 2, 0);
                    selectedViewRight = selectedViewRight - (itemWidth * mOneMinutePixelWidth * 2);
                }
                View nextV = mRecycler.getTouchedView(selectedViewRight, mSelectedView.getY() + 1);
                if (nextV != null) {
                    selectNextView(mSelectedView, nextV);
                }

                return true;

            case KeyEvent.KEYCODE_DPAD_UP: {
                if (mSelectedView == null) {
                    View touchedView = mRecycler.getTouchedView(10, 10);
                    selectNextView(mSelectedView, touchedView);
                    return super.onKeyDown(keyCode, event);
                }

                // first row has nothing above it
                if (((LayoutParams) mSelectedView.getLayoutParams()).getChannelIndex() > 0) {
                    // Probe 15 px above the selected item, which with a zero divider lands in the
                    // row above.
                    float y = mSelectedView.getY() - mVerticalDivider - 15;

                    // if y < 0 then move the view
                    if (y < 0) {
                        // Scrolls up one row and moves the probe down by one row plus one pixel.
                        offsetBy(0, -(mSelectedView.getHeight() + mVerticalDivider));
                        y = y + (mSelectedView.getHeight() + mVerticalDivider + 1);
                    }

                    // Probe one pixel inside the item's left edge; an item starting left of the
                    // screen is probed at one minute width instead.
                    float x = mSelectedView.getX() + 1;
                    if (x < 1) x = mOneMinutePixelWidth;

                    View viewUp = mRecycler.getTouchedView(x + mHorizontalDivider, y);

                    if (viewUp != null) {
                        selectNextView(mSelectedView, viewUp);
                    }
                    return true;
                }

                // Reached for items whose LayoutParams hold column 0, as set by addChildView; the
                // key is reported as unhandled.
                return false;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (mSelectedView == null) {
                    View touchedView = mRecycler.getTouchedView(10, 10);
                    selectNextView(mSelectedView, touchedView);
                    return super.onKeyDown(keyCode, event);
                }

                LayoutParams lp2 = (LayoutParams) mSelectedView.getLayoutParams();

                // Probe lands in the middle of the next row: 100 px rows, no divider and an item
                // at y 700 give 700 + 100 + 50 = 850.
                float y = mSelectedView.getY() + mSelectedView.getHeight() + mVerticalDivider + (mSelectedView.getHeight() / 2);

                // if below the last visible row, scroll down by one row
                if (y > (mSelectedView.getHeight() * numberOfChannelsToDisplay + (mVerticalDivider * (numberOfChannelsToDisplay - 1)))) {
                    // With 8 visible rows of 100 px the limit is 800, so 850 scrolls down 100 px
                    // and the probe moves to 750.
                    offsetBy(0, mSelectedView.getHeight() + mVerticalDivider);
                    y = y - (mSelectedView.getHeight() + mVerticalDivider);
                }

                // Same left-edge rule as the up key.
                float xd = mSelectedView.getX() + 1;

                if (xd < 1) xd = mOneMinutePixelWidth;

                View viewDown = mRecycler.getTouchedView(xd + mHorizontalDivider, y);

                if (viewDown != null) {
                    selectNextView(mSelectedView, viewDown);
                }

                return true;
            }

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // track the key so a long press can be detected
                event.startTracking();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (!isShown()) return false;

        switch (keyCode) {
            // a second press within 500 ms counts as a double click
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (mSelectedView == null) return super.onKeyUp(keyCode, event);
                iTest++;
                // A new Handler on the calling thread's looper for each press; its delayed reset
                // ends the double-click window.
                Handler delay = new Handler();
                Runnable r = () -> iTest = 0;

                if (iTest == 1) delay.postDelayed(r, 500);
                else if (iTest == 2) {
                    iTest = 0;
                    LayoutParams lp = (LayoutParams) mSelectedView.getLayoutParams();
                    if (lp != null) {
                        performItemDoubleClick(mSelectedView, lp.channel, lp.program);
                    }
                }

                LayoutParams lp = (LayoutParams) mSelectedView.getLayoutParams();
                performItemClick(mSelectedView, lp.channel, lp.program);
                super.onKeyUp(keyCode, event);

                return false;

            // The record key opens the long-click action for the selected item.
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                lp = (LayoutParams) mSelectedView.getLayoutParams();
                performItemLongClick(this, mSelectedView, lp.channel, lp.program);
                return false;

            default:
                return super.onKeyUp(keyCode, event);
        }

    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        if (!isShown()) return false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                LayoutParams lp = (LayoutParams) mSelectedView.getLayoutParams();
                performItemLongClick(this, mSelectedView, lp.channel, lp.program);
                return true;
        }

        return super.onKeyLongPress(keyCode, event);
    }


    /**
     * Paints the selector over the selected item after the children, using its layout bounds;
     * which drawable is used depends on whether this view has focus.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (mSelectedView == null) return;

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
     * Re-reads the shared map and column count, resets scroll, selection, saved positions and
     * recycler, detaches all children and lays out afresh through update. The row count comes from
     * the list under key 0; if that lookup throws, the previous count is kept. Call it after the
     * business controller's search maps are filled.
     */
    public void setPrograms() {


        Helper.log("EpgSearchView setPrograms 1");
        programCache = AppGlobal.businessController.programSearchCache;
        columns = AppGlobal.businessController.columns;
        mCurrentOffsetX = 0;
        mCurrentOffsetY = 0;
        try {
            mChannelItemCount = programCache.get(0).size();
        } catch (Exception ex) {
        }

        Helper.log("EpgSearchView setPrograms 2");
        // Ten programs of 100 px with no divider give 1000 px; an empty list gives minus one
        // divider, which is 0 while the divider is zero.
        mTotalHeight = mChannelItemCount * mChannelRowHeight + mVerticalDivider * (mChannelItemCount - 1);

        mSelectedView = null;

        // clear saved position
        mFirstChannelPosition = 0;
        mLastChannelPosition = -1;
        mFirstEventsPositions = new HashMap<>();

        // Pools are emptied too, so the following layout inflates a fresh view for every item.
        mRecycler.clearAll();

        Helper.log("EpgSearchView setPrograms 3");
        removeAllViewsInLayout();

        Helper.log("EpgSearchView setPrograms 4");
        requestLayout();

        Helper.log("EpgSearchView setPrograms 5");
        invalidate();

        Helper.log("EpgSearchView setPrograms 6");
        // Lays out the first screen directly; removeInvisibleItems finds nothing because the
        // recycler was just cleared.
        update();

        Helper.log("EpgSearchView setPrograms 7");

        // The time bar returns to its start to match the reset offset.
        if (epg_time != null) {
            epg_time.scrollTo(0, 0);
        }
        Helper.log("EpgSearchView setPrograms 8");

    }

    @Override
    public View getSelectedView() {
        return mSelectedView;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Only width and height are copied; program, channel and column stay unset.
     */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height);
    }

    public void setSelectedViewManually(float x, float y) {
        setSelectedViewManually(x, y, true);
    }

    /**
     * Selects the item covering (x, y) in this view's coordinates, firing its click callback first
     * unless onClickPerform is false; a point covering no item changes nothing.
     */
    public void setSelectedViewManually(float x, float y, boolean onClickPerform){

        mTouchedView = mRecycler.getTouchedView(x, y);
        if (mTouchedView != null) {
            LayoutParams lp = (LayoutParams) mTouchedView.getLayoutParams();
            if (lp != null && onClickPerform) {
                performItemClick(mTouchedView, lp.channel, lp.program);
            }
            selectNextView(mSelectedView, mTouchedView);
            mTouchedView = null;
        }
    }

    /**
     * Same as setSelectedViewManually but never fires a click; layoutChildren uses it to restore
     * the saved selection.
     */
    public void setSelectedViewManuallyFromInvisible(float x, float y){
        Helper.log("EpgSearchView setSelectedViewManuallyFromInvisible ");
        mTouchedView = mRecycler.getTouchedView(x, y);
        if (mTouchedView != null) {
            selectNextView(mSelectedView, mTouchedView);
            mTouchedView = null;
        }
    }

    /**
     * Returns the part of offset that keeps current + offset within [0, max], truncated to int.
     * Current 100 with offset -150 gives -100, landing at 0; current 100, offset 50, max 120 gives
     * 20; a max below zero always gives 0.
     */
    private int adjustOffsetDelta(int current, float offset, int max) {
        if (max < 0) return 0;

        float newOffset = current + offset;

        if (newOffset <= 0) {
            return -current;
        }

        if (newOffset >= max) {
            return max - current;
        }

        return (int) offset;
    }

    private void setupViews() {}

    /**
     * Holds the child views of one inflated item_epg_search, stored as that view's tag and reused
     * with it; ids missing from the layout leave null fields, which layoutChildren checks for most
     * of them.
     */
    public static class ViewHolder {

        public final RelativeLayout item_epg_wrapper;
        public final TextView item_epg_title;
        public final RelativeLayout item_epg_icons_wrapper;
        public final ImageView item_epg_icons_recorded;
        public final ImageView item_epg_icons_for_recording;
        public final ImageView item_epg_channel_icon;
        public final TextView item_epg_channel_name;
        public final TextView item_epg_program_start_end;

        public ViewHolder(View view) {

            item_epg_wrapper        = (RelativeLayout) view.findViewById(R.id.item_epg_search_wrapper);
            item_epg_title          = (TextView) view.findViewById(R.id.item_epg_search_title);
            item_epg_icons_wrapper  = (RelativeLayout) view.findViewById(R.id.item_epg_search_icons_wrapper);
            item_epg_icons_recorded = (ImageView) view.findViewById(R.id.item_epg_search_icons_recorded);
            item_epg_icons_for_recording = (ImageView) view.findViewById(R.id.item_epg_search_icons_for_recording);
            item_epg_channel_icon   = (ImageView) view.findViewById(R.id.item_epg_search_channel_icon);
            item_epg_channel_name   = (TextView) view.findViewById(R.id.item_epg_search_channel_name);
            item_epg_program_start_end = (TextView) view.findViewById(R.id.item_epg_search_program_start_end);

        }
    }

    /**
     * Carries the program and channel an item shows and its column index, read by the click
     * handlers and D-pad navigation; channelIndex stays -1 unless addChildView sets it.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        private int channelIndex = -1;

        private Channel  channel;
        private Program program;


        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public int getChannelIndex() {
            return channelIndex;
        }

        public Channel getChannel() {
            return channel;
        }

        public Program getProgram() {
            return program;
        }
    }


    /**
     * Tracks attached item views by combined channel and program key, and keeps detached ones
     * pooled by pixel width, so a view is reused only for an item of exactly the same width.
     */
    private class Recycler {

        // views being used
        HashMap<Long, View> mActiveViews;

        public Recycler() {
            mRecycledViews = new SparseArray<ArrayDeque<View>>();
            mActiveViews   = new HashMap<>();
        }

        SparseArray<ArrayDeque<View>> mRecycledViews;

        /**
         * A second view under the same key replaces the first in the map.
         */
        void add(long key, View view) {

            mActiveViews.put(key, view);
        }

        /**
         * Takes the oldest pooled view of that width; returns null both when no pool exists and
         * when it is empty, since ArrayDeque.poll yields null then.
         */
        View get(int viewWidth) {
            ArrayDeque<View> deque = mRecycledViews.get(viewWidth);

            if (deque != null) {
                Helper.log("Recycler get view: found");
                View view = deque.poll();
                return view;
            } else {
                Helper.log("Recycler get view: not found");
            }
            return null;
        }

        /**
         * Pools by the view's laid-out width, which equals the width addChildView gave it and so
         * the width get is later asked for.
         */
        void recycle(View view) {
            int viewWidth = view.getWidth();
            ArrayDeque<View> deque = mRecycledViews.get(viewWidth);

            if (deque == null) {
                Helper.log("Recycler recycle view: viewWidth: " + viewWidth);
                deque = new ArrayDeque<>();
                mRecycledViews.put(viewWidth, deque);
            }

            deque.offer(view);
        }


        /**
         * Pools every attached view and then empties the active map.
         */
        void moveAllViewsToRecycle() {
            for (View view : mActiveViews.values()) {
                recycle(view);
            }
            mActiveViews.clear();
        }

        /**
         * Drops attached and pooled views without pooling any, so later layouts inflate anew.
         */
        void clearAll() {
            mActiveViews.clear();

            for( int i=0, size = mRecycledViews.size(); i<size; i++) {
                int key = mRecycledViews.keyAt(i);
                ArrayDeque<View> views = mRecycledViews.get(key);
                views.clear();
            }

            mRecycledViews.clear();
        }


        /**
         * Returns the first attached view whose bounds contain the point, edges included, or null
         * when none does; HashMap order is unspecified, so on an edge shared by two views either
         * may be returned.
         */
        View getTouchedView(float moveX, float moveY) {

            for (View view : mActiveViews.values() ) {

                if ( moveX >= view.getLeft() && moveX <= view.getRight() && view.getTop() <= moveY && view.getBottom() >= moveY ) {
                    return view;
                }
            }

            return null;
        }

        /**
         * Checked before a program is laid out so that its view is not added twice.
         */
        boolean isViewAttached(long key) {
            return mActiveViews.containsKey(key);
        }
    }
}
