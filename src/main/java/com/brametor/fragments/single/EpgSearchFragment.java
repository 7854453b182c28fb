/*
 * Shows EPG search results as a grid in a TableView, with one column per interval id, and lets the
 * user move through it and act on cells from a remote. refreshSearchData runs an
 * EpgSearchLoaderTask in the background, or stores the keyword and date until onActivityCreated if
 * the fragment has no context yet. onDataLoaded turns the result into an EpgTableAdapter, installs
 * the listeners and scrolls to the selected interval. The inner KeyInputCallback turns D-pad moves
 * into changes of mSelectedItem through resolveSelection, and Enter or record presses into click,
 * double-click or long-click calls on the table. Each click is then passed to the activity, which
 * must implement EpgSearchCallback.
 */
package com.brametor.fragments.single;

import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brametor.R;
import com.brametor.callbacks.EpgSearchCallback;
import com.brametor.callbacks.OnReleaseFocus;
import com.brametor.database.ChannelsDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.elements.epg.EpgTableAdapter;
import com.brametor.elements.epg.TableView;
import com.brametor.elements.epg.channels.ChannelsAdapterView;
import com.brametor.player.business.VodMonitor;
import com.brametor.utils.task.EpgSearchLoaderTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EpgSearchFragment extends Fragment implements ChannelsAdapterView.OnChannelItemClickListener, TableView.OnItemClickListener, TableView.OnItemLongClickListener, TableView.OnItemDoubleClickListener {

    private TableView mEpgTableView;
    private OnReleaseFocus mFocusListener;
    private EpgTableAdapter mAdapter;

    /**
     * The search currently running, if any; each new search replaces it.
     */
    private EpgSearchLoaderTask bgTableDataTask = null;
    /**
     * A search stored while detached: mKeyword and mDate hold its arguments until
     * onActivityCreated runs it and clears all three.
     */
    private boolean mPendingSearch = false;
    private String mKeyword;
    private String mDate;
    /**
     * Holds the selected cell as x = column and y = row; (-1, -1) means no selection. It is reset
     * on each result and set by clicks and by resolveSelection.
     */
    private Point mSelectedItem = new Point(-1, -1);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_single_epg_search, container, false);
        init(view);
        return view;
    }

    /**
     * Cancels any running search when the fragment is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
    }

    /**
     * Cancels the task held in bgTableDataTask. refreshSearchData calls it before it starts the
     * next search, so an earlier search that ends later does not replace the newer results.
     */
    public void close() {
        if (bgTableDataTask != null && !bgTableDataTask.isCancelled()) {
            bgTableDataTask.cancel(true);
        }
    }

    private void init(View view) {
        mEpgTableView = (TableView) view.findViewById(R.id.tblvEPG);
    }

    //-- ASync task
    public void refreshSearchData(String keyword, String date) {
        if (getContext() != null) {
            close();
            // The anonymous subclass forwards each result to onDataLoaded, so the task keeps a
            // reference to this fragment.
            bgTableDataTask = new EpgSearchLoaderTask(getActivity()) {
                @Override
                public void onResult(int intSelectedIntervalId, Map<Integer, List<Program>> epgTableData, Map<Integer, Channel> channels) {
                    EpgSearchFragment.this.onDataLoaded(intSelectedIntervalId, epgTableData, channels);
                }
            };
            // Uses the thread pool so the search runs in parallel rather than waiting behind other
            // AsyncTasks on the default serial executor.
            bgTableDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword, date);
        } else {
            // Not attached yet: remember the search and run it in onActivityCreated
            mKeyword = keyword;
            mDate = date;
            mPendingSearch = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the last keyword and date given while detached are kept, so several early calls
        // lead to one search. Clearing the flag afterwards stops the search from running a second
        // time.
        if (mPendingSearch) {
            bgTableDataTask = new EpgSearchLoaderTask(getActivity()) {
                @Override
                public void onResult(int intSelectedIntervalId, Map<Integer, List<Program>> epgTableData, Map<Integer, Channel> channels) {
                    EpgSearchFragment.this.onDataLoaded(intSelectedIntervalId, epgTableData, channels);
                }
            };
            bgTableDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mKeyword, mDate);
            mKeyword = null;
            mDate = null;
            mPendingSearch = false;
        }
    }

    /**
     * Each key of epgTableData becomes one column, in the map's iteration order. For example, keys
     * 3, 5 and 7 with a selected id of 5 give columns 0 to 2 and a scroll to column 1. If no key
     * matches the selected id, the view does not scroll.
     */
    private void onDataLoaded(int intSelectedIntervalId, Map<Integer, List<Program>> epgTableData, Map<Integer, Channel> channels) {
        // Old coordinates refer to the previous table, so the selection is cleared; the next arrow
        // key then starts from the first visible cell.
        mSelectedItem.set(-1, -1);
        List<EpgTableAdapter.Column> columnList = new ArrayList<>(epgTableData.size());
        EpgTableAdapter.Column selectedColumn = null;
        for (Integer intInterval : epgTableData.keySet()) {
            EpgTableAdapter.Column column = new EpgTableAdapter.Column(intInterval, epgTableData.get(intInterval));
            if (intSelectedIntervalId == column.getInterval()) {
                selectedColumn = column;
            }
            columnList.add(column);
        }

        // A new adapter is built for every result; refreshProgramInCache edits the Program objects
        // held by this adapter.
        mAdapter = new EpgTableAdapter(getActivity(), columnList, channels);
        mEpgTableView.setAdapter(mAdapter);
        // KeyInputCallback is installed only here, so keyboard navigation begins once the first
        // result has arrived.
        registerListeners();
        mEpgTableView.requestFocus();
        if (selectedColumn != null && columnList.contains(selectedColumn)) {
            mEpgTableView.scrollToColumn(columnList.indexOf(selectedColumn));
        }
    }
    //-- END Async

    public void refreshProgramInCache(int selectedChannelId, long programId, int numberOfVideoUploadingSlots, int livetvRecordingId, String recordingType) {
        // Writes recording state onto the result with this channel and programme id, wherever the
        // selection has moved since. Nothing happens before the first result.
        for (int col = 0; mAdapter != null && col < mAdapter.getColumnCount(); col++) {
            for (int row = 0; row < mAdapter.getRowCount(col); row++) {
                Program program = mAdapter.getItem(col, row);
                if (program.channelId == selectedChannelId && program.id == programId) {
                    program.recording = numberOfVideoUploadingSlots;
                    program.recordingId = livetvRecordingId;
                    program.recordingType = recordingType;
                }
            }
        }
    }

    public void moveFocusToEpgSearchView() {
        mEpgTableView.requestFocus();
    }

    private void registerListeners() {
        mEpgTableView.setOnItemClickListener(this);
        mEpgTableView.setOnItemLongClickListener(this);
        mEpgTableView.setOnItemDoubleClickListener(this);
        mEpgTableView.setOnKeyCallback(new KeyInputCallback());
    }


    @Override
    public void onItemClick(ChannelsAdapterView parent, Channel channel) {
    }

    @Override
    public void onItemClick(TableView parent, View view, int col, int row, long id) {
        // Looks up the program from the grid, then its channel by id. The cast throws if the
        // activity does not implement EpgSearchCallback.
        Program program = ((EpgTableAdapter) parent.getAdapter()).getItem(col, row);
        Channel channel = ChannelsDataAdapter.get(program.channelId);
        ((EpgSearchCallback) getActivity()).onItemClickSearch(channel, program);
        // Remembering the clicked cell makes later arrow and Enter keys continue from it.
        mSelectedItem.set(col, row);
        new VodMonitor().execute();
    }

    @Override
    public void onItemLongClick(TableView parent, View view, int col, int row, long id) {
        Program program = ((EpgTableAdapter) parent.getAdapter()).getItem(col, row);
        Channel channel = ChannelsDataAdapter.get(program.channelId);
        ((EpgSearchCallback) getActivity()).onItemLongClickSearch(null, view, channel, program);
        mSelectedItem.set(col, row);
    }

    @Override
    public void onItemDoubleClick(TableView parent, View view, int col, int row, long id) {
        Program program = ((EpgTableAdapter) parent.getAdapter()).getItem(col, row);
        Channel channel = ChannelsDataAdapter.get(program.channelId);
        ((EpgSearchCallback) getActivity()).onItemDoubleClickSearch(channel, program);
        mSelectedItem.set(col, row);
    }

    /**
     * numClicks and mLongClick carry state between the separate down, long-press and up events of
     * one key.
     */
    private class KeyInputCallback implements KeyEvent.Callback {

        private final String TAG = "KEYLOG";
        private int numClicks = 0;
        private boolean mLongClick = false;

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            Log.d(TAG, "onKeyDown: start");
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // startTracking makes the framework call onKeyLongPress if the key is held
                    // down.
                    event.startTracking();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // UP on row 0, or with no selection (y = -1), hands focus to mFocusListener.
                    // resolveSelection still runs afterwards.
                    if (mSelectedItem.y - 1 < 0 && mFocusListener != null) {
                        mFocusListener.onReleaseFocus();
                    }
                    resolveSelection(Direction.UP);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    resolveSelection(Direction.DOWN);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    resolveSelection(Direction.LEFT);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    resolveSelection(Direction.RIGHT);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean onKeyLongPress(int keyCode, KeyEvent event) {
            // Set for a long press of any key, so the next key-up is swallowed whatever key it is.
            mLongClick = true;
            Log.d(TAG, "onKeyLongPress: start");
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Resetting numClicks makes any delayed click posted earlier do nothing when
                    // it runs.
                    numClicks = 0;
                    mEpgTableView.performLongClick(mSelectedItem.x, mSelectedItem.y);
                    return true;
            }
            return false;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            Log.d(TAG, "onKeyUp: start");
            // Swallows the release after a long press so that it does not also count as a click.
            if (mLongClick) {
                mLongClick = false;
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Count presses within 500 ms to tell a single click from a double click
                    numClicks++;
                    // The runnable reads numClicks when it runs, 500 ms after the first press. For
                    // example, presses at 0 ms and 300 ms leave numClicks at 2, which gives a
                    // double click. Only the first press posts it, so later presses only add to
                    // the count.
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            if (numClicks == 1) {
                                mEpgTableView.performCLick(mSelectedItem.x, mSelectedItem.y);
                            }
                            if (numClicks >= 2) {
                                mEpgTableView.performDoubleClick(mSelectedItem.x, mSelectedItem.y);
                            }
                            numClicks = 0;
                        }
                    };
                    if (numClicks == 1)
                        handler.postDelayed(r, 500);
                    return false;
                case KeyEvent.KEYCODE_MEDIA_RECORD:
                    // The record key opens the same long-click action as holding Enter.
                    mEpgTableView.performLongClick(mSelectedItem.x, mSelectedItem.y);
                    return false;
            }
            return false;
        }

        @Override
        public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
            Log.d(TAG, "onKeyMultiple: ");
            return false;
        }
    }

    /**
     * Moves the selection one cell and clamps it to the grid. If no cell is selected, it picks the
     * first visible cell instead.
     */
    private void resolveSelection(Direction upDownLeftRight) {
        final int SCROLLING_OFFSET = 1;
        int row = 0;
        int col = 0;

        if (mSelectedItem.x >= 0 || mSelectedItem.y >= 0) {
            switch (upDownLeftRight) {
                case RIGHT:
                    // With 4 columns, x = 2 gives 3 and x = 3 stays 3. A row of -1 becomes 0.
                    col = mSelectedItem.x + SCROLLING_OFFSET >= mAdapter.getColumnCount() - 1 ? mAdapter.getColumnCount() - 1 : mSelectedItem.x + SCROLLING_OFFSET;
                    row = mSelectedItem.y < 0 ? 0 : mSelectedItem.y;
                    break;
                case LEFT:
                    // x = 3 gives 2, and x = 1 or 0 gives 0.
                    col = mSelectedItem.x - SCROLLING_OFFSET > 0 ? mSelectedItem.x - SCROLLING_OFFSET : 0;
                    row = mSelectedItem.y;
                    break;
                case UP:
                    col = mSelectedItem.x < 0 ? 0 : mSelectedItem.x;
                    // y = 3 gives 2, and y = 1 or 0 gives 0.
                    row = mSelectedItem.y - SCROLLING_OFFSET <= 0 ? 0 : mSelectedItem.y - SCROLLING_OFFSET;
                    break;
                case DOWN:
                    col = mSelectedItem.x < 0 ? 0 : mSelectedItem.x;
                    // The limit is the view's maximum row count, not the row count of the current
                    // column. With a maximum of 5, y = 2 gives 3 and y = 4 stays 4.
                    row = mSelectedItem.y + SCROLLING_OFFSET > mEpgTableView.getMaxRowCount() - 1 ? mSelectedItem.y : mSelectedItem.y + SCROLLING_OFFSET;
                    break;
            }
        } else {
            col = mEpgTableView.getFirstVisibleColumn();
            row = mEpgTableView.getFirstVisibleRow();
        }

        Log.d("EpgSearchFragment", "resolveSelection: [" + col + ", " + row + "]");
        // The new cell is stored before it is shown, so the next Enter acts on it.
        mSelectedItem.x = col;
        mSelectedItem.y = row;
        mEpgTableView.selectPosition(col, row);
    }

    private enum Direction {
        UP, DOWN, LEFT, RIGHT
    }

    /**
     * The listener is called when UP is pressed on the top row or when no cell is selected.
     */
    public void setOnReleaseFocusListener(OnReleaseFocus listListener) {
        mFocusListener = listListener;
    }
}
