/*
 * Lays out and scrolls a grid of programme cells, one row per channel, and maps keys and touches
 * to the listener calls of EpgAdapterView. setChannels sets the time window and offsets;
 * layoutChildren then creates cells only for the rows and times inside the view, reading
 * programmes through getPrograms into the shared programCache. A drag, a fling, a key or a
 * programmatic jump all scroll through offsetBy. It shifts the cells, pools those that left, adds
 * new ones and moves the nearby header, date label, cursor and channel column. The selected cell
 * is drawn over the others in dispatchDraw and reported through fireOnSelected.
 */
package com.brametor.elements.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.OverScroller;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.adapter.VodBannersAdapter;
import com.brametor.common.FileLog;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.domain.VodBanner;
import com.brametor.elements.epg.channels.ChannelsView;
import com.brametor.player.main.AppGlobal;
import com.brametor.player.main.MainActivity;
import com.brametor.utils.GlobalVariables;
import com.brametor.utils.Helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The EPG grid: one row per channel, programmes placed by time at one_minute_width pixels per
 * minute. The time window starts at local midnight minus the DVR window, as the time header of
 * the hosting fragment does, and spans the EPG days. Only the cells on screen exist; they are
 * moved in place by offsetBy and pooled when they leave. A channel with a negative id (the
 * placeholder row the EPG fragment appends) shows the VOD banners instead of programmes. The
 * channel column and the time header beside the grid follow its scrolling.
 */
public class EpgView extends EpgAdapterView {

    /**
     * When nothing is selected, onKeyDown treats this code as a navigation key and selects the
     * on-air cell; otherwise it consumes the code with no effect.
     */
    public static final int INVALID_KEYCODE = -1;
    public static final int NUMBER_OF_MINUTES_IN_DAY = 24 * 60;

    /**
     * In milliseconds, matching System.currentTimeMillis. Dividing and multiplying by it floors a
     * time to a multiple of 30 minutes since the epoch; 10:47 becomes 10:30 in any zone whose
     * offset is a whole number of half hours.
     */
    private final long thirtyMinutes = Helper.minutes(30L);

    private GestureDetector mGestureDetector;
    private OverScroller mScroll;
    private Recycler mRecycler;

    /**
     * Pixel offsets of the view's left edge from the window start and of its top edge from the
     * first row. offsetBy keeps them between 0 and the right or bottom bound; setChannels sets
     * them directly.
     */
    protected int mCurrentOffsetX;
    protected int mCurrentOffsetY;
    private int mTotalWidth;
    private int mTotalHeight;
    /**
     * Parts of a move too small to apply yet, held by offsetBy until either axis reaches one
     * minute's width. scrollOffsetsTo zeroes them so that a jump is not skewed by leftovers.
     */
    private int accumulatedOffsetX = 0;
    private int accumulatedOffsetY = 0;

    /**
     * Read from dimensions and truncated to whole pixels; all time-to-pixel arithmetic uses these
     * integers.
     */
    private int mChannelRowHeight;
    private int mOneMinutePixelWidth;

    /**
     * Epoch milliseconds; the end lies exactly the number of EPG days after the start.
     */
    private long epgStartTime;
    private long epgEndTime;

    private List<Channel> channels;
    /**
     * Shared with AppGlobal.businessController, so lists read here are reused by other users of
     * that cache and outlive setChannels, which does not clear it.
     */
    public HashMap<Integer, ProgramCache> programCache = AppGlobal.businessController.programCache;

    private Drawable mSelector;
    private Drawable mSelectorNotFocused;
    private final Rect mSelectorRect = new Rect();
    /**
     * The cell under the finger at onDown, or null. The tap, double tap and long press handlers
     * act on it and then clear it.
     */
    private View mTouchedView;
    /**
     * The number of centre or enter releases inside the current 500 ms window of onKeyUp: 1 means
     * a click was sent, and a second release makes a double click.
     */
    private int iTest = 0;
    /**
     * Set by a long press of centre or enter so that the release which follows is not also taken
     * as a click.
     */
    private boolean mLongPressed = false;

    private ArrayList<TextView> timeTextViews;
    private View currentTime;
    private View currentTimeArrow;
    /**
     * The cursor margin and visibility last applied, so that updateCurrentTimeCursor can skip
     * unchanged frames; MIN_VALUE forces the first update.
     */
    private int lastCurrentTimeLeftMargin = Integer.MIN_VALUE;
    private int lastCurrentTimeVisibility = View.VISIBLE;

    /**
     * A single RecyclerView serves as the banner row and is reused while the banner list stays the
     * same object; mBanners is that list, compared by identity.
     */
    private RecyclerView mBannerRow;
    private VodBannersAdapter mBannerAdapter;
    private List<VodBanner> mBanners;

    /**
     * A scroll asked for before the grid had a size: the row, and whether it is for replay.
     */
    private int mPendingRow = -1;
    private boolean mPendingReplay = false;

    public EpgView(Context context) {
        super(context);
        init(context);
    }

    public EpgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EpgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * A row is epg_item_height pixels tall and a minute is one_minute_width pixels wide. The view
     * is focusable so that D-pad keys reach onKeyDown.
     */
    private void init(Context context) {
        mChannelRowHeight = (int) getResources().getDimension(R.dimen.epg_item_height);
        mOneMinutePixelWidth = (int) getResources().getDimension(R.dimen.one_minute_width);
        mSelector = getResources().getDrawable(R.drawable.epg_item_selected);
        mSelectorNotFocused = getResources().getDrawable(R.drawable.epg_item_selected_not_focused_background);
        mGestureDetector = new GestureDetector(context, mGestureListener);
        mScroll = new OverScroller(context, new DecelerateInterpolator());
        mRecycler = new Recycler();
        setFocusable(true);
    }

    /**
     * The same window as the fragments' time header: local midnight minus the DVR hours, floored
     * to a half hour, for the number of EPG days.
     */
    private void initTimeWindow() {
        // The view must be inflated with a MainActivity context, or this cast throws.
        MainActivity activity = (MainActivity) getContext();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        // Example: with 3 DVR hours the window starts at 21:00 of the previous day; the floor to a
        // half hour changes nothing for whole hours.
        epgStartTime = (cal.getTimeInMillis() - Helper.hours(activity.getDvrTimeInHours())) / thirtyMinutes * thirtyMinutes;
        int days = activity.getEpgDurationInDays();
        epgEndTime = epgStartTime + Helper.hours(24 * days);
        // Example: 2 days at 4 px a minute gives 4 × 1440 × 2 = 11520 px, the same span as
        // epgEndTime.
        mTotalWidth = mOneMinutePixelWidth * NUMBER_OF_MINUTES_IN_DAY * days;
    }

    public void setTimeTextViews(ArrayList<TextView> timeTextViews) {
        // The labels are filled at once, but only after setChannels has given the rows and the
        // window.
        this.timeTextViews = timeTextViews;
        updateTimeViews();
    }

    public void setCurrentTimeCursor(View currentTime, View currentTimeArrow) {
        this.currentTime = currentTime;
        this.currentTimeArrow = currentTimeArrow;
    }

    /**
     * Replaces the rows, shows the half hour of now at the left edge and clears the selection. A
     * null list is ignored.
     */
    public void setChannels(List<Channel> channels) {
        // A null list keeps the current rows and window.
        if (channels == null) return;
        this.channels = channels;
        // The window is recomputed on every call, so rows set after midnight get the new day.
        initTimeWindow();
        mChannelItemCount = channels.size();
        mTotalHeight = mChannelRowHeight * mChannelItemCount;
        mCurrentOffsetY = 0;
        // Example: now is 14:10, floored to 14:00. With a start at 18:00 of the day before and 4
        // px a minute, that is 1200 minutes × 4 = 4800 px, clamped to the grid width. This
        // bypasses offsetBy, so the header and channel column are not moved here.
        mCurrentOffsetX = Math.max(0, Math.min(offsetForTime(System.currentTimeMillis() / thirtyMinutes * thirtyMinutes), mTotalWidth));
        mSelectedView = null;
        // The last row stays -1 until layoutChildren finds which row reaches the bottom edge.
        mFirstChannelPosition = 0;
        mLastChannelPosition = -1;
        mFirstEventsPositions = new HashMap<>();
        // Active and pooled cells are both dropped, so the next layout inflates fresh cells for
        // the new rows.
        mRecycler.clearAll();
        removeAllViewsInLayout();
        requestLayout();
        invalidate();
        // Laid out at once rather than waiting for the pass. While the view has no width this
        // returns early, and onLayout builds the cells when the size arrives.
        layoutChildren();
        updateTimeViews();
        updateCurrentTimeCursor(true);
        // A scroll asked for before the rows existed runs now, provided the view already has a
        // size.
        applyPendingScroll();
    }

    /**
     * Builds the cells again from the programme cache, for example after the cache was refreshed.
     */
    public void reloadView() {
        if (channels == null) return;
        // The key in GlobalVariables.selectedProgramId is kept, so layoutChildren reselects the
        // same programme if its cell comes back on screen.
        mSelectedView = null;
        mRecycler.clearAll();
        removeAllViewsInLayout();
        layoutChildren();
        invalidate();
    }

    /**
     * Updates the recording state of a cached programme; the cell shows it when laid out again.
     */
    public void refreshProgramInCache(int channelId, long programId, int recording, int recordingId, String recordingType) {
        // Only the first programme with this id is changed, and a channel not cached yet is left
        // alone. layoutChildren skips cells already attached, so a visible cell shows the change
        // only after reloadView or after it scrolls off and back.
        ProgramCache cache = programCache.get(channelId);
        if (cache == null || cache.programs == null) return;
        for (Program program : cache.programs) {
            if (program.id == programId) {
                program.recording = recording;
                program.recordingId = recordingId;
                program.recordingType = recordingType;
                break;
            }
        }
    }

    public int getCurrentX() {
        return mCurrentOffsetX;
    }

    public int getCurrentY() {
        return mCurrentOffsetY;
    }

    /**
     * Brings the channel's row to the top (as far as the rows below allow), the half hour of now
     * to the left edge, and selects the programme on air.
     */
    public void scrollToSelectedChannel(int position, int viewHeight, int channelsCount) {
        // Offsets cannot be computed without rows and a size, so the row is stored.
        // applyPendingScroll repeats the call after setChannels or after the first changed layout.
        if (channels == null || getWidth() == 0 || getHeight() == 0) {
            mPendingRow = position;
            mPendingReplay = false;
            return;
        }
        long now = System.currentTimeMillis();
        scrollOffsetsTo(offsetForTime(now / thirtyMinutes * thirtyMinutes), rowOffset(position, viewHeight, channelsCount));
        // findInRow measures with the x of now after the scroll; a row with no cells gives null,
        // which clears the selection.
        selectNextView(mSelectedView, findInRow(position, xForTime(now)));
    }

    /**
     * As scrollToSelectedChannel, but selects the last programme that has ended, for replay.
     */
    public void scrollToSelectedChannelReplay(int position, int viewHeight, int channelsCount) {
        if (channels == null || getWidth() == 0 || getHeight() == 0) {
            mPendingRow = position;
            mPendingReplay = true;
            return;
        }
        long now = System.currentTimeMillis();
        Program past = null;
        for (Program program : getPrograms(channels.get(position))) {
            // Keeps the last programme in list order whose end is not after now, and compares only
            // end times.
            if (program.endTime.getTime() <= now) past = program;
        }
        long time = past != null ? past.startTime.getTime() : now;
        scrollOffsetsTo(offsetForTime(time / thirtyMinutes * thirtyMinutes), rowOffset(position, viewHeight, channelsCount));
        // The extra pixel puts x inside the programme's cell rather than on its shared edge with
        // the previous cell.
        selectNextView(mSelectedView, findInRow(position, xForTime(time) + 1));
    }

    /**
     * Goes back to offsets read earlier through getCurrentX and getCurrentY, selecting the cell
     * that was selected then when it is on screen, or else the first one of the row.
     */
    public void scrollToSelectedChannelReplay(int position, int viewHeight, int channelsCount, int currentX, int currentY) {
        // offsetBy clamps these values, so offsets read from a larger grid end at its edge instead
        // of beyond it.
        scrollOffsetsTo(currentX, currentY);
        // The key stored by fireOnSelected finds the earlier cell only if that cell was laid out
        // after the scroll.
        View view = mRecycler.get(GlobalVariables.selectedProgramId);
        if (view == null) {
            // One pixel inside the left padding picks the cell at the left edge of the row.
            view = findInRow(position, getPaddingLeft() + 1);
        }
        selectNextView(mSelectedView, view);
    }

    private int rowOffset(int position, int viewHeight, int channelsCount) {
        // Example: row 10, rows of 100 px, 12 channels and a 500 px view give min(1000, 1200 − 500
        // = 700) = 700, so the last rows fill the view instead of the row going to the top. When
        // all rows fit, the negative value becomes 0.
        return Math.max(0, Math.min(position * mChannelRowHeight, channelsCount * mChannelRowHeight - viewHeight));
    }

    private void scrollOffsetsTo(int offsetX, int offsetY) {
        // Leftovers are cleared so the whole difference counts. offsetBy still ignores a jump
        // below one minute's width on both axes.
        accumulatedOffsetX = 0;
        accumulatedOffsetY = 0;
        offsetBy(offsetX - mCurrentOffsetX, offsetY - mCurrentOffsetY);
    }

    /**
     * Pixel offset of a time from the start of the window.
     */
    private int offsetForTime(long time) {
        // Example: 90 minutes after the start at 4 px gives 5400000 × 4 / 60000 = 360 px. Times
        // before the start give negative offsets.
        return (int) ((time - epgStartTime) * mOneMinutePixelWidth / 60000L);
    }

    /**
     * x of a time within this view at the current offset.
     */
    private int xForTime(long time) {
        // The inverse of timeForX, give or take integer truncation.
        return offsetForTime(time) - mCurrentOffsetX + getPaddingLeft();
    }

    private long timeForX(int x) {
        // The long cast keeps the product from overflowing int once x plus the offset passes about
        // 35791 px, since that times 60000 exceeds 2^31.
        return epgStartTime + (long) (x - getPaddingLeft() + mCurrentOffsetX) * 60000L / mOneMinutePixelWidth;
    }

    /**
     * Programmes of the EPG window for a channel, read from the database once and then kept in
     * the shared programme cache.
     */
    private List<Program> getPrograms(Channel channel) {
        // ProgramDataAdapter takes the window in seconds, hence the division by 1000. A null
        // result is cached as an empty list, so the database is not asked again for that channel.
        ProgramCache cache = programCache.get(channel.id);
        if (cache == null || cache.programs == null) {
            cache = new ProgramCache();
            cache.startTime = epgStartTime;
            cache.endTime = epgEndTime;
            cache.programs = ProgramDataAdapter.get(channel.id, epgStartTime / 1000, epgEndTime / 1000);
            if (cache.programs == null) {
                cache.programs = new ArrayList<>();
            }
            programCache.put(channel.id, cache);
        }
        return cache.programs;
    }

    @Override
    public void requestLayout() {
        // Adding and measuring cells inside layoutChildren or onLayout would request layout; the
        // grid places its cells itself, so those requests are dropped.
        if (!mBlockLayoutRequests && !mInLayout) {
            super.requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mInLayout = true;
        // changed is true on the first pass and after a resize or move. Only then does the grid
        // add cells, since at other times it keeps its children at the offsets set by offsetBy.
        if (changed) {
            layoutChildren();
            // The header, the channel column and the cursor have their own size only once this
            // layout pass is over.
            post(new Runnable() {
                @Override
                public void run() {
                    updateTimeViews();
                    updateCurrentTimeCursor(true);
                    applyPendingScroll();
                }
            });
        } else {
            // Cells stay where they are; only those that asked for it, such as the banner row
            // after its adapter changed, are laid out again in place.
            for (int i = 0, count = getChildCount(); i < count; i++) {
                View child = getChildAt(i);
                if (child.isLayoutRequested()) {
                    // The child is measured at its current size, EXACTLY, so the relayout never
                    // changes its bounds.
                    child.measure(MeasureSpec.makeMeasureSpec(child.getWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(child.getHeight(), MeasureSpec.EXACTLY));
                    child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                }
            }
        }
        mInLayout = false;
    }

    private void applyPendingScroll() {
        // The pending row stays stored while it is beyond the rows or the view has no size, and is
        // retried on a later call.
        if (mPendingRow >= 0 && channels != null && mPendingRow < channels.size() && getWidth() > 0 && getHeight() > 0) {
            int row = mPendingRow;
            // Cleared before the scroll, so the request runs only once.
            mPendingRow = -1;
            if (mPendingReplay) {
                scrollToSelectedChannelReplay(row, getHeight(), channels.size());
            } else {
                scrollToSelectedChannel(row, getHeight(), channels.size());
            }
        }
    }

    private void calculateFirstChannelPosition() {
        // Example: an offset of 250 with rows of 100 px gives row 2, and the next steps place its
        // top 250 % 100 = 50 px above the padding.
        mFirstChannelPosition = mCurrentOffsetY / mChannelRowHeight;
    }

    /**
     * Adds the cells of the visible rows and times that are not on screen yet.
     */
    private void layoutChildren() {
        if (channels == null || getWidth() == 0) return;
        boolean blockLayoutRequests = mBlockLayoutRequests;
        // A nested call during a pass returns at once instead of adding cells twice.
        if (blockLayoutRequests) return;
        mBlockLayoutRequests = true;
        try {
            calculateFirstChannelPosition();
            mLastChannelPosition = -1;
            int top = getPaddingTop() - mCurrentOffsetY % mChannelRowHeight;
            // The times at the inner left and right edges. Programmes lying wholly outside them
            // get no cell, and one that only touches an edge is skipped.
            long leftTime = timeForX(getPaddingLeft());
            long rightTime = timeForX(getWidth() - getPaddingRight());

            for (int i = mFirstChannelPosition; i < mChannelItemCount; i++) {
                Channel channel = channels.get(i);
                // A negative channel id marks the banner row instead of a programme row.
                if (channel.id < 0) {
                    layoutBannerRow(i, channel, top);
                } else {
                    for (Program program : getPrograms(channel)) {
                        if (program.endTime.getTime() <= leftTime || program.startTime.getTime() >= rightTime) continue;
                        long key = ((long) channel.id << 32) | program.id;
                        // Cells already on screen keep their place, which lets offsetBy move cells
                        // first and then call this to fill only the gaps.
                        if (mRecycler.isViewAttached(key)) continue;

                        // Both ends come from xForTime, so neighbouring cells share an edge.
                        // Example: 20:00 to 20:30 at 4 px a minute is 120 px wide. A cell can
                        // start left of the view.
                        int left = xForTime(program.startTime.getTime());
                        int width = xForTime(program.endTime.getTime()) - left;
                        // A pooled cell is reused when one exists; a new one is inflated and gets
                        // its holder as the tag.
                        View view = mRecycler.get();
                        if (view == null) {
                            view = LayoutInflater.from(getContext()).inflate(R.layout.item_epg, this, false);
                            view.setTag(new ViewHolder(view));
                        }
                        bindProgram((ViewHolder) view.getTag(), program);
                        addChildView(key, view, left, top, width, mChannelRowHeight, i, channel, program);

                        // A cell whose key matches the stored selection becomes selected again
                        // when it is laid out.
                        if (key == GlobalVariables.selectedProgramId && mSelectedView != view) {
                            selectNextView(mSelectedView, view);
                        }
                    }
                }
                // The loop stops at the first row whose bottom reaches the inner bottom edge, so
                // rows below the view get no cells.
                if (top + mChannelRowHeight >= getHeight() - getPaddingBottom()) {
                    mLastChannelPosition = i;
                    break;
                }
                top += mChannelRowHeight;
            }
            // No row reached the bottom, so every remaining row fits and the last channel is the
            // last row.
            if (mLastChannelPosition == -1) {
                mLastChannelPosition = mChannelItemCount - 1;
            }
        } catch (Exception e) {
            FileLog.Logd("EpgView", "layoutChildren exception: %s", e.toString());
        } finally {
            mBlockLayoutRequests = false;
        }
    }

    /**
     * recording 0 hides the icons, 1 shows the scheduled icon, or the recorded one once the
     * programme has ended (stored as recorded), 2 shows the recorded icon.
     */
    private void bindProgram(ViewHolder holder, Program program) {
        holder.item_epg_title.setText(program.name);
        // The icons are hidden first because cells are reused, and a pooled cell would otherwise
        // keep the icons of its previous programme.
        holder.item_epg_icons_wrapper.setVisibility(View.INVISIBLE);
        if (program.recording == 1 && program.endTime.getTime() < System.currentTimeMillis()) {
            holder.item_epg_icons_wrapper.setVisibility(View.VISIBLE);
            holder.item_epg_icons_recorded.setVisibility(View.VISIBLE);
            holder.item_epg_icons_for_recording.setVisibility(View.INVISIBLE);
            // The database row is changed by programme and channel id.
            ProgramDataAdapter.updateRecording(program.id, program.channelId, 2);
        } else if (program.recording == 2) {
            holder.item_epg_icons_wrapper.setVisibility(View.VISIBLE);
            holder.item_epg_icons_recorded.setVisibility(View.VISIBLE);
            holder.item_epg_icons_for_recording.setVisibility(View.INVISIBLE);
        } else if (program.recording == 1) {
            holder.item_epg_icons_wrapper.setVisibility(View.VISIBLE);
            holder.item_epg_icons_recorded.setVisibility(View.INVISIBLE);
            holder.item_epg_icons_for_recording.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The banner row spans the width and does not move with time. Without banners the row stays
     * empty.
     */
    private void layoutBannerRow(int index, Channel channel, int top) {
        List<VodBanner> banners = AppGlobal.businessController.vodBanners;
        // Without banners nothing is registered for the row, so it has no cell and up and down
        // pass over it.
        if (banners == null || banners.isEmpty()) return;
        // The key uses program id 0 in the low half, next to the channel id.
        long key = (long) channel.id << 32;
        if (mRecycler.isViewAttached(key)) return;
        // Built once per banner list. A different list object rebuilds the row and its adapter,
        // which loses the banner selection.
        if (mBannerRow == null || mBanners != banners) {
            mBanners = banners;
            mBannerRow = new RecyclerView(getContext());
            mBannerRow.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            mBannerAdapter = new VodBannersAdapter(getContext(), banners);
            mBannerAdapter.setOnItemClickListener(new VodBannersAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(VodBanner banner) {
                    performVODAdClick(banner);
                }
            });
            mBannerRow.setAdapter(mBannerAdapter);
        }
        // The row spans the inner width, and offsetBy moves it only vertically.
        addChildView(key, mBannerRow, getPaddingLeft(), top, getWidth() - getPaddingLeft() - getPaddingRight(),
                mChannelRowHeight, index, channel, bannerProgram(channel));
    }

    /**
     * The selected banner as a 30-minute programme from now, for the selection listener.
     */
    private Program bannerProgram(Channel channel) {
        // -1, meaning no banner is selected, reads as the first banner; the list is not empty,
        // because layoutBannerRow returns early on an empty one.
        int position = Math.max(mBannerAdapter.getSelectedPosition(), 0);
        return VodBanner.getNewBanner(mBanners.get(position), channel.id, System.currentTimeMillis());
    }

    private void addChildView(long key, View view, int left, int top, int width, int height, int channelIndex, Channel channel, Program program) {
        // The key is registered before the view is attached, so layoutChildren and isViewAttached
        // see the cell straight away.
        mRecycler.add(key, view);
        // A pooled cell keeps its params object, which is updated in place; the channel fields are
        // always rewritten.
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        lp.channelIndex = channelIndex;
        lp.channel = channel;
        lp.program = program;
        // The final true suppresses the layout request, so adding the cell does not start another
        // pass.
        addViewInLayout(view, -1, lp, true);
        // Measured and laid out by hand, EXACTLY at the computed box, because onLayout lays out
        // cells only on a changed pass.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(left, top, left + width, top + height);
        view.invalidate();
    }

    private void update() {
        // Off-screen cells go to the pool before layoutChildren runs, so new cells can reuse them
        // in the same step.
        removeInvisibleItems();
        awakenScrollBars();
        layoutChildren();
        invalidate();
    }

    /**
     * Scrolls the grid by a pixel delta, clamped to the window and the rows. Moves smaller than
     * one minute's width are held and added to the next call. The channel column follows the
     * vertical move, and the time header and cursor follow the horizontal one.
     */
    public void offsetBy(int deltaX, int deltaY) {
        accumulatedOffsetX += deltaX;
        accumulatedOffsetY += deltaY;
        // Example at 4 px a minute: moves of 1, 1 and 1 px are held, and a fourth makes 4 and is
        // applied. Either axis reaching the width releases both axes.
        if (Math.abs(accumulatedOffsetX) < mOneMinutePixelWidth && Math.abs(accumulatedOffsetY) < mOneMinutePixelWidth) {
            return;
        }
        // The clamped delta can be smaller than the requested one, or 0 at an edge.
        deltaX = adjustOffsetDelta(mCurrentOffsetX, accumulatedOffsetX, getRightOffsetBounds());
        deltaY = adjustOffsetDelta(mCurrentOffsetY, accumulatedOffsetY, getBottomOffsetBounds());
        accumulatedOffsetX = 0;
        accumulatedOffsetY = 0;
        if (deltaX == 0 && deltaY == 0) return;

        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            // The banner row stays in place horizontally and moves only with the rows.
            if (child != mBannerRow) {
                child.offsetLeftAndRight(-deltaX);
            }
            child.offsetTopAndBottom(-deltaY);
        }
        // The offsets change after the cells have moved, so layoutChildren then sees the new
        // window.
        mCurrentOffsetX += deltaX;
        mCurrentOffsetY += deltaY;

        if (deltaY != 0) {
            // The column is looked up on each vertical move; on a screen with neither id it is not
            // moved.
            ChannelsView channelsView = (ChannelsView) findNearby(R.id.epg_channels, R.id.favorites_channels);
            if (channelsView != null) {
                channelsView.offsetBy(0, deltaY);
            }
        }
        update();
        if (deltaX != 0) {
            updateTimeViews();
            updateCurrentTimeCursor(false);
        }
    }

    private void fling(int velocityX, int velocityY) {
        mScroll.forceFinished(true);
        // Bounds are offsets, so a fling cannot go past the first row, the last row or the window.
        mScroll.fling(mCurrentOffsetX, mCurrentOffsetY, velocityX, velocityY, 0, getRightOffsetBounds(), 0, getBottomOffsetBounds());
        invalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroll.computeScrollOffset()) {
            // computeScroll runs on each draw, and offsetBy ends with invalidate through update,
            // so the fling advances frame by frame until the scroller finishes.
            offsetBy(mScroll.getCurrX() - mCurrentOffsetX, mScroll.getCurrY() - mCurrentOffsetY);
        }
    }

    private int getBottomOffsetBounds() {
        // Negative when all rows fit in the view; adjustOffsetDelta then blocks vertical moves.
        return mTotalHeight - getHeight() + getPaddingTop() + getPaddingBottom();
    }

    private int getRightOffsetBounds() {
        return mTotalWidth - getWidth() + getPaddingLeft() + getPaddingRight();
    }

    /**
     * Delta that keeps current + delta within [0, bound]; nothing moves for a negative bound.
     */
    private int adjustOffsetDelta(int current, int delta, int bound) {
        if (bound < 0) return 0;
        // Example: current 100 and delta −150 give −100, ending at 0. With bound 500, current 480
        // and delta 50 give 20.
        if (current + delta <= 0) return -current;
        if (current + delta >= bound) return bound - current;
        return delta;
    }

    private void removeInvisibleItems() {
        // Removal goes through the iterator because the map is changed while it is being walked.
        Iterator<Map.Entry<Long, View>> iterator = mRecycler.mActiveViews.entrySet().iterator();
        while (iterator.hasNext()) {
            View view = iterator.next().getValue();
            if (isViewInvisible(view)) {
                // When the selected cell leaves the screen, the selection is cleared and the
                // listener hears onNothingSelected.
                if (view.equals(mSelectedView)) {
                    selectNextView(mSelectedView, null);
                }
                iterator.remove();
                // The banner row is not an item_epg cell, so it is kept in mBannerRow for reuse
                // instead of being pooled.
                if (view != mBannerRow) {
                    mRecycler.recycle(view);
                }
                removeViewInLayout(view);
            }
        }
    }

    private boolean isViewInvisible(View view) {
        // The edges are tested against the full view, padding included, so a cell under the
        // padding stays attached.
        return view.getLeft() >= getWidth() || view.getRight() <= 0 || view.getTop() >= getHeight() || view.getBottom() <= 0;
    }

    /**
     * Time labels of the header: the half hours from the one at the left edge on, with the
     * header scrolled by the part of that half hour already passed. The date label shows the day
     * at the left edge.
     */
    private void updateTimeViews() {
        if (channels == null) return;
        long leftTime = timeForX(getPaddingLeft());
        // The half hour at or before the left edge; label i shows first plus i half hours.
        long first = leftTime / thirtyMinutes * thirtyMinutes;
        if (timeTextViews != null && !timeTextViews.isEmpty()) {
            for (int i = 0; i < timeTextViews.size(); i++) {
                timeTextViews.get(i).setText(Helper.parseDateMMMHHmm(new Date(first + i * thirtyMinutes)));
            }
            ViewParent header = timeTextViews.get(0).getParent();
            // The header scroll view is found by walking up from the first label.
            while (header != null && !(header instanceof HorizontalScrollView)) {
                header = header.getParent();
            }
            // Example: with the left edge at 10:12, the first label at 10:00 and 4 px a minute,
            // the header scrolls 48 px, lining label 10:00 up with its place in the grid.
            if (header != null) {
                ((HorizontalScrollView) header).scrollTo((int) ((leftTime - first) * mOneMinutePixelWidth / 60000L), 0);
            }
        }
        // The date label on the EPG screen or on the favourites screen, whichever is nearer.
        TextView date = (TextView) findNearby(R.id.epg_date, R.id.favorites_date);
        if (date != null) {
            date.setText(Helper.parseDateTodddMMdd(new Date(leftTime)));
        }
    }

    /**
     * Moves the cursor and its arrow to the current time, hidden when now is off screen. Unless
     * forced, nothing is done while neither place nor visibility changed. Called from another
     * thread (the activity's minute timer), it does this on the main thread.
     */
    public void updateCurrentTimeCursor(final boolean force) {
        // Views may be changed only on the main thread, so a call from any other thread posts
        // itself and returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    updateCurrentTimeCursor(force);
                }
            });
            return;
        }
        // Without a parent the cursor has no frame to place it in.
        if (currentTime == null || channels == null || currentTime.getParent() == null) return;
        int x = xForTime(System.currentTimeMillis());
        // Visible only while now lies between the inner edges, both ends included.
        int visibility = (x >= getPaddingLeft() && x <= getWidth() - getPaddingRight()) ? View.VISIBLE : View.INVISIBLE;
        int[] own = new int[2];
        int[] parent = new int[2];
        getLocationInWindow(own);
        ((View) currentTime.getParent()).getLocationInWindow(parent);
        // Window positions convert x from this view's coordinates to the cursor parent's. Example:
        // this view at 200, the parent at 0 and x of 300 give a margin of 500.
        int margin = own[0] - parent[0] + x;
        // Skipping unchanged frames avoids a layout request every time offsetBy moves
        // horizontally.
        if (!force && margin == lastCurrentTimeLeftMargin && visibility == lastCurrentTimeVisibility) return;
        lastCurrentTimeLeftMargin = margin;
        lastCurrentTimeVisibility = visibility;

        MarginLayoutParams lp = (MarginLayoutParams) currentTime.getLayoutParams();
        lp.leftMargin = margin;
        currentTime.setLayoutParams(lp);
        currentTime.setVisibility(visibility);
        if (currentTimeArrow != null) {
            MarginLayoutParams arrowLp = (MarginLayoutParams) currentTimeArrow.getLayoutParams();
            arrowLp.leftMargin = margin - 8;
            currentTimeArrow.setLayoutParams(arrowLp);
            currentTimeArrow.setVisibility(visibility);
        }
    }

    /**
     * The first of the ids found in this view's ancestors, the nearest ancestor first, so the
     * EPG and the favourites screens each find their own header and channel column.
     */
    private View findNearby(int... ids) {
        // At each ancestor the ids are tried in order, so at a single level the first id found
        // wins.
        for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
            for (int id : ids) {
                View view = ((View) parent).findViewById(id);
                if (view != null) return view;
            }
        }
        return null;
    }

    /**
     * The cell of a row that covers x, or the one nearest to it.
     */
    private View findInRow(int channelIndex, int x) {
        View nearest = null;
        int distance = Integer.MAX_VALUE;
        for (View view : mRecycler.mActiveViews.values()) {
            if (((LayoutParams) view.getLayoutParams()).channelIndex != channelIndex) continue;
            // Cells cover left up to but not including right. For a cell from 100 to 200, x of 80
            // gives 20, 150 gives 0 and 200 gives 1. Ties keep the cell met first, in HashMap
            // order.
            int d = x < view.getLeft() ? view.getLeft() - x : (x >= view.getRight() ? x - view.getRight() + 1 : 0);
            if (d < distance) {
                distance = d;
                nearest = view;
            }
        }
        return nearest;
    }

    /**
     * Scrolls so the row lies within the view.
     */
    private void ensureRowVisible(int channelIndex) {
        // The row's top in view coordinates. The move brings the top edge or the bottom edge just
        // inside the padding, whichever side the row leaves.
        int top = getPaddingTop() + channelIndex * mChannelRowHeight - mCurrentOffsetY;
        if (top < getPaddingTop()) {
            offsetBy(0, top - getPaddingTop());
        } else if (top + mChannelRowHeight > getHeight() - getPaddingBottom()) {
            offsetBy(0, top + mChannelRowHeight - (getHeight() - getPaddingBottom()));
        }
    }

    public void setSelectedViewManuallyFromInvisible(float x, float y) {
        // Selects the cell at the point without firing a click, unlike a tap.
        mTouchedView = mRecycler.getTouchedView(x, y);
        if (mTouchedView != null) {
            selectNextView(mSelectedView, mTouchedView);
            mTouchedView = null;
        }
    }

    /**
     * Moves the selection and redraws the old and new places. The banner row shows its own
     * selection while it is the selected row.
     */
    private void selectNextView(View current, View next) {
        // Nothing changes when both are null, so no listener call is made.
        if (current == null && next == null) return;
        if (current != null) {
            current.setSelected(false);
            invalidate(current.getLeft(), current.getTop(), current.getRight(), current.getBottom());
            if (current == mBannerRow && next != mBannerRow) {
                // The banner highlight is removed only when the selection leaves the banner row.
                mBannerAdapter.setSelected(-1);
            }
        }
        mSelectedView = next;
        if (next != null) {
            next.setSelected(true);
            if (next == mBannerRow && mBannerAdapter.getSelectedPosition() == -1) {
                // Entering the banner row with no banner chosen selects the first banner.
                mBannerAdapter.setSelected(0);
            }
            invalidate(next.getLeft(), next.getTop(), next.getRight(), next.getBottom());
        }
        fireOnSelected();
    }

    private void moveBannerSelection(int step) {
        int position = mBannerAdapter.getSelectedPosition() + step;
        // At either end of the banners the key does nothing and the selection stays.
        if (position < 0 || position >= mBannerAdapter.getItemCount()) return;
        mBannerAdapter.setSelected(position);
        mBannerRow.scrollToPosition(position);
        LayoutParams lp = (LayoutParams) mBannerRow.getLayoutParams();
        // The row's programme is replaced so that the listener receives the newly chosen banner.
        lp.program = bannerProgram(lp.channel);
        fireOnSelected();
    }

    private String getInfoTag() {
        // The info text depends on the view id: "favorites" on the favourites grid, otherwise
        // "epg".
        return getId() == R.id.favorites_epg ? "favorites" : "epg";
    }

    private static boolean isNavigationKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case INVALID_KEYCODE:
                return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hidden or empty, the grid returns false so the key can go elsewhere.
        if (!isShown() || channels == null) return false;

        if (mSelectedView == null && isNavigationKey(keyCode)) {
            // The first key only selects the programme on air in the top row.
            long now = System.currentTimeMillis();
            // Now is clamped to the inner edges, so the cell nearest the edge is chosen when now
            // is off screen.
            int x = Math.max(getPaddingLeft(), Math.min(xForTime(now), getWidth() - getPaddingRight() - 1));
            selectNextView(null, findInRow(mFirstChannelPosition, x));
            // When the top row has no cell, the key goes on to the default handling.
            return mSelectedView != null || super.onKeyDown(keyCode, event);
        }

        View selected = mSelectedView;
        LayoutParams lp = selected == null ? null : (LayoutParams) selected.getLayoutParams();
        switch (keyCode) {
            case KeyEvent.KEYCODE_INFO:
                performInfoClick(getInfoTag());
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (selected == mBannerRow) {
                    moveBannerSelection(1);
                    return true;
                }
                int x = selected.getRight() + 1;
                if (x >= getWidth() - getPaddingRight()) {
                    // Scrolls a whole hour and then reads the edge again, since the selected cell
                    // has moved. At the end of the window nothing moves, next stays null and the
                    // selection stays.
                    offsetBy(60 * mOneMinutePixelWidth, 0);
                    x = selected.getRight() + 1;
                }
                View next = x < getWidth() - getPaddingRight() ? findInRow(lp.channelIndex, x) : null;
                if (next != null && next != selected) {
                    selectNextView(mSelectedView, next);
                }
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (selected == mBannerRow) {
                    moveBannerSelection(-1);
                    return true;
                }
                int x = selected.getLeft() - 1;
                if (x < getPaddingLeft()) {
                    // A programme starting at or before the window start has nothing before it, so
                    // left is consumed.
                    if (lp.program.startTime.getTime() <= epgStartTime) return true;
                    offsetBy(-60 * mOneMinutePixelWidth, 0);
                    x = selected.getLeft() - 1;
                }
                View next = x >= getPaddingLeft() ? findInRow(lp.channelIndex, x) : null;
                if (next != null && next != selected) {
                    selectNextView(mSelectedView, next);
                }
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                int step = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
                // A point just inside the selected cell, or inside the left edge when the cell
                // starts off screen. Its time is kept, so the new row selects the programme at the
                // same time.
                int x = Math.max(selected.getLeft(), getPaddingLeft()) + 1;
                long time = timeForX(x);
                // Rows without cells (no programmes, or no banners) are passed over.
                for (int row = lp.channelIndex + step; row >= 0 && row < mChannelItemCount; row += step) {
                    // Cells exist only for visible rows, so the row is scrolled into view before
                    // it is searched.
                    ensureRowVisible(row);
                    View next = findInRow(row, xForTime(time));
                    if (next != null) {
                        selectNextView(mSelectedView, next);
                        return true;
                    }
                }
                // The top row lets the key go on, for example to the header icons.
                return step > 0;
            }

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Tracked so a held key becomes a long press.
                event.startTracking();
                return true;

            case INVALID_KEYCODE:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!isShown()) return false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                // A key held into a long press is not also a click.
                boolean longPressed = mLongPressed;
                mLongPressed = false;
                // A long press or a cancelled key ends here, and is still consumed.
                if (mSelectedView == null || longPressed || event.isCanceled()) return true;
                if (mSelectedView == mBannerRow) {
                    // On the banner row the adapter handles its own click.
                    mBannerAdapter.performClick();
                    return true;
                }
                LayoutParams lp = (LayoutParams) mSelectedView.getLayoutParams();
                // A second press within 500 ms is a double click instead of another click.
                iTest++;
                if (iTest == 1) {
                    // Created on the thread of onKeyUp, which is the main thread; after 500 ms the
                    // count resets so the next release is a single click again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            iTest = 0;
                        }
                    }, 500);
                    // The click is sent at once, so a double press produces a click followed by a
                    // double click.
                    performItemClick(mSelectedView, lp.channel, lp.program);
                } else {
                    iTest = 0;
                    performItemDoubleClick(mSelectedView, lp.channel, lp.program);
                }
                return true;
            }

            // The record key acts as a long press on the selected programme.
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                if (mSelectedView != null && mSelectedView != mBannerRow) {
                    LayoutParams lp = (LayoutParams) mSelectedView.getLayoutParams();
                    // Banner rows are left out, as they hold no programme to act on.
                    performItemLongClick(this, mSelectedView, lp.channel, lp.program);
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (!isShown()) return false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // The flag is set before the call so the release that follows is ignored even if
                // the listener takes time.
                mLongPressed = true;
                if (mSelectedView != null && mSelectedView != mBannerRow) {
                    LayoutParams lp = (LayoutParams) mSelectedView.getLayoutParams();
                    performItemLongClick(this, mSelectedView, lp.channel, lp.program);
                }
                return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector, so the grid takes all touches itself.
        return mGestureDetector.onTouchEvent(event);
    }

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch during a fling only stops it. The banner row takes its own taps.
            mTouchedView = mScroll.computeScrollOffset() ? null : mRecycler.getTouchedView(e.getX(), e.getY());
            if (mTouchedView == mBannerRow) {
                mTouchedView = null;
            }
            // Any fling in progress stops here.
            mScroll.forceFinished(true);
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The distance is the old point minus the new one, so dragging left gives a positive
            // distance and raises the offset.
            offsetBy((int) distanceX, (int) distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Negated because the offsets grow opposite to the finger's motion.
            fling((int) -velocityX, (int) -velocityY);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mTouchedView == null) return true;
            LayoutParams lp = (LayoutParams) mTouchedView.getLayoutParams();
            // Selected before the listener runs, so fireOnSelected reports the cell first.
            selectNextView(mSelectedView, mTouchedView);
            performItemClick(mTouchedView, lp.channel, lp.program);
            mTouchedView = null;
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mTouchedView == null) return true;
            LayoutParams lp = (LayoutParams) mTouchedView.getLayoutParams();
            selectNextView(mSelectedView, mTouchedView);
            performItemDoubleClick(mTouchedView, lp.channel, lp.program);
            mTouchedView = null;
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // The banner row never reaches here, because onDown clears mTouchedView for it.
            if (mTouchedView == null) return;
            LayoutParams lp = (LayoutParams) mTouchedView.getLayoutParams();
            selectNextView(mSelectedView, mTouchedView);
            performItemLongClick(EpgView.this, mTouchedView, lp.channel, lp.program);
            mTouchedView = null;
        }
    };

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The selector is drawn over the children; another drawable is used without focus.
        super.dispatchDraw(canvas);
        if (mSelectedView == null) return;
        mSelectorRect.set(mSelectedView.getLeft(), mSelectedView.getTop(), mSelectedView.getRight(), mSelectedView.getBottom());
        // The focused drawable is used only while the grid itself holds focus.
        Drawable selector = isFocused() ? mSelector : mSelectorNotFocused;
        selector.setBounds(mSelectorRect);
        selector.draw(canvas);
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        // Scrollbars use the pixel offsets and totals, so awakenScrollBars in update shows the
        // grid's real position.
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
    public View getSelectedView() {
        return mSelectedView;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only the grid's own params carry the channel and programme, so other types are converted
        // through generateLayoutParams.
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

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height are copied; the channel fields start empty until addChildView
        // fills them.
        return new LayoutParams(p.width, p.height);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * -1 until addChildView assigns the row.
         */
        private int channelIndex = -1;
        private Channel channel;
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
     * Kept as the cell's tag so that binding a reused cell needs no view lookups.
     */
    public static class ViewHolder {

        public final TextView item_epg_title;
        public final RelativeLayout item_epg_icons_wrapper;
        public final ImageView item_epg_icons_recorded;
        public final ImageView item_epg_icons_for_recording;

        public ViewHolder(View view) {
            item_epg_title = (TextView) view.findViewById(R.id.item_epg_title);
            item_epg_icons_wrapper = (RelativeLayout) view.findViewById(R.id.item_epg_icons_wrapper);
            item_epg_icons_recorded = (ImageView) view.findViewById(R.id.item_epg_icons_recorded);
            item_epg_icons_for_recording = (ImageView) view.findViewById(R.id.item_epg_icons_for_recording);
        }
    }

    /**
     * Cells on screen keyed by channel id << 32 | program id, and a pool of cells that left it.
     */
    private class Recycler {

        /**
         * Only cells on screen, keyed as in layoutChildren; HashMap order decides which cell the
         * lookups find first.
         */
        final HashMap<Long, View> mActiveViews = new HashMap<>();
        /**
         * FIFO pool; cells in it are already removed from the view.
         */
        final ArrayDeque<View> mRecycledViews = new ArrayDeque<>();

        void add(long key, View view) {
            mActiveViews.put(key, view);
        }

        View get(long key) {
            return mActiveViews.get(key);
        }

        View get() {
            return mRecycledViews.poll();
        }

        void recycle(View view) {
            mRecycledViews.offer(view);
        }

        void clearAll() {
            // Only the maps are cleared; callers remove the child views themselves.
            mActiveViews.clear();
            mRecycledViews.clear();
        }

        boolean isViewAttached(long key) {
            return mActiveViews.containsKey(key);
        }

        View getTouchedView(float x, float y) {
            for (View view : mActiveViews.values()) {
                // Edges are inclusive, so a point on a shared edge returns whichever of the two
                // cells the map gives first.
                if (x >= view.getLeft() && x <= view.getRight() && view.getTop() <= y && view.getBottom() >= y) {
                    return view;
                }
            }
            return null;
        }
    }
}
