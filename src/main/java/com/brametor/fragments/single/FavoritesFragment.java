/*
 * Shows an EPG grid for the user's favourite channels, with a time header and a current-time
 * cursor. onCreateView finds the views, builds the header and cursor, then starts
 * PrepareEpgBackgroundTasks. That task loads the active favourite channels off the UI thread, and
 * its onPostExecute gives them to the grid and the channel column. The channels list is shared
 * with the scrolling, refresh and update methods. Selections and clicks go to the activity, which
 * the code casts to MainActivity, EpgCallback and PlayerCallback.
 */
package com.brametor.fragments.single;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.callbacks.EpgCallback;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.common.FileLog;
import com.brametor.database.ChannelsDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.elements.UntouchableHorizontalScrollView;
import com.brametor.elements.epg.EpgAdapterView;
import com.brametor.elements.epg.EpgView;
import com.brametor.elements.epg.channels.ChannelsAdapterView;
import com.brametor.elements.epg.channels.ChannelsView;
import com.brametor.player.main.MainActivity;
import com.brametor.utils.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FavoritesFragment extends Fragment implements EpgAdapterView.OnItemClickListener, EpgAdapterView.OnItemSelectedListener, EpgAdapterView.OnLongClickListener,
		ChannelsAdapterView.OnChannelItemClickListener {

	public EpgView mEpgView;
	private ChannelsView favorites_channels;
	private UntouchableHorizontalScrollView favorites_time;
	private TextView favorites_date;
	private RelativeLayout favorites_time_wrapper_relative;
	private TextView no_favorites_channels;
	
	private PrepareEpgBackgroundTasks bgTask = null;
    private View currentTime, currentTimeArrow;
	private ArrayList<Channel> channels;

	/**
	 * Set to the current time in init, then replaced in populateTimes with the aligned start of
	 * the grid.
	 */
	private long firstDate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_single_favorites, container, false);
		init(view);
		// init must run first because populateTimes uses the views it finds; the channels are only
		// set once the task finishes.
		populateTimes(view);
		bgTask = new PrepareEpgBackgroundTasks();
		bgTask.execute();
		registerListeners();
		return view;
	}

	@Override
	protected void finalize() throws Throwable {
		close();
	}

	public void close() {
		// Cancels the channel load if it is still running.
		bgTask.cancel(true);
	}

	private void init(View view) {
		mEpgView = (EpgView) view.findViewById(R.id.favorites_epg);
		favorites_channels = (ChannelsView) view.findViewById(R.id.favorites_channels);
		favorites_time = (UntouchableHorizontalScrollView) view.findViewById(R.id.favorites_time);
		favorites_date = (TextView) view.findViewById(R.id.favorites_date);
		favorites_time_wrapper_relative = (RelativeLayout) view.findViewById(R.id.favorites_time_wrapper_relative);
		no_favorites_channels = (TextView) view.findViewById(R.id.no_favorites_channels);
		firstDate = System.currentTimeMillis();
	}

	private void populateTimes(View view) {
		
		LinearLayout llTime = (LinearLayout) view.findViewById(R.id.favorites_time_wrapper);
		// Each header cell covers 30 minutes.
		long durationMillis = Helper.minutes(30L);

		// Start of today, moved back by the DVR window and aligned to the cell duration
		Calendar date = Calendar.getInstance();
		date.set(Calendar.MILLISECOND, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.HOUR_OF_DAY, 0);
		// Stays 0, so the cursor starts at the left margin and the arrow 8 px to the left of it;
		// setCurrentTimeCursor gives both views to EpgView.
		long offsetMillis = 0;
		// Takes local midnight today, goes back by the DVR window, then divides and multiplies to
		// round down to a multiple of 30 minutes counted from the epoch. With a 24-hour window
		// this is midnight a day earlier.
		firstDate = (date.getTimeInMillis() - Helper.hours(((MainActivity) getActivity()).getDvrTimeInHours())) / durationMillis * durationMillis;
		
		FileLog.Logd("FavoritesFragment", "Initialized time cursor: start date %s, offset %d", new Date(firstDate).toString(), offsetMillis);
		currentTime = new View(getActivity());
		// The cursor is 1 px wide and fills the height below the first item row.
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
		relParams.setMargins((int) (offsetMillis), getResources().getDimensionPixelSize(R.dimen.epg_item_height), 0, 0);
		currentTime.setLayoutParams(relParams);
		currentTime.setBackgroundColor(Color.YELLOW);
		favorites_time_wrapper_relative.addView(currentTime);
		currentTime.bringToFront();
		
		currentTimeArrow = new View(getActivity());
		RelativeLayout.LayoutParams relArrowParams = new RelativeLayout.LayoutParams(16, 16);
		// The arrow is 16 px square: -8 centres it on the cursor line, and -16 makes it end where
		// the cursor begins.
		relArrowParams.setMargins((int) (offsetMillis) - 8, getResources().getDimensionPixelSize(R.dimen.epg_item_height) - 16, 0, 0);
		currentTimeArrow.setLayoutParams(relArrowParams);
		currentTimeArrow.setBackground(getResources().getDrawable(R.drawable.arrow_down));
		favorites_time_wrapper_relative.addView(currentTimeArrow);
		
		mEpgView.setCurrentTimeCursor(currentTime, currentTimeArrow);
		
		// Adding the DVR window back brings the time close to midnight today, and the first label
		// is 30 minutes before that. The six labels then go up in steps of 30 minutes, so with
		// whole-hour offsets they read 23:30 up to 02:00.
		long header = firstDate + Helper.hours(((MainActivity) getActivity()).getDvrTimeInHours()) - durationMillis;
		
		ArrayList<TextView> tvs = new ArrayList<TextView>();
		for (int i = 0; i < 6; i++) {
			TextView tv = new TextView(getActivity());
			// Each label is as wide as 30 minutes at one_minute_width, so it lines up with one
			// 30-minute cell.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) getActivity().getResources().getDimension(R.dimen.one_minute_width) * 30, ViewGroup.LayoutParams.MATCH_PARENT);
			tv.setPadding((int) getActivity().getResources().getDimension(R.dimen.one_minute_width) * 3, 0, 0, 0);
			params.gravity = Gravity.CENTER_VERTICAL;
			tv.setLayoutParams(params);
			tv.setBackground(getResources().getDrawable(R.drawable.epg_item_time_background));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.text_epg_date_time));
			tv.setTypeface(null, Typeface.BOLD);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextColor(Color.WHITE);
			tv.setText(Helper.parseDateMMMHHmm(new Date(header)));
			header += Helper.minutes(30L);
			llTime.addView(tv);
			tvs.add(tv);
		}
		llTime.setEnabled(false); 
		// EpgView gets the header labels along with the cursor views.
		mEpgView.setTimeTextViews(tvs); 
	}

	/**
	 * Runs on the UI thread from onPostExecute. If the load threw, channels keeps its previous
	 * value.
	 */
	private void populatePrograms() {
		mEpgView.setOnItemSelectedListener(this);
		mEpgView.setOnItemClickListener(this);
		mEpgView.setOnItemLongClickListener(this);
		mEpgView.setChannels(channels);
		favorites_channels.setChannels(channels);
		favorites_channels.setOnItemClickListener(this);
	}

	/**
	 * Forwarded to EpgView, which identifies the programme by channel and start time.
	 */
	public void refreshProgramInCache(int selectedChannelId, long programStartsAtInMillisecondUTC, int numberOfVideoUploadingSlots, int livetvRecordingId, String recordingType) {
		if (mEpgView != null) {
			mEpgView.refreshProgramInCache(selectedChannelId, programStartsAtInMillisecondUTC, numberOfVideoUploadingSlots, livetvRecordingId, recordingType);
		}
	}

	public void moveFocusToEpgView() {
		mEpgView.requestFocus();
	}
	
	/**
	 * Finds the channel's position in the list and scrolls the grid to it, also passing the view
	 * height and the channel count. Nothing happens before the list has loaded or if the id is not
	 * in it.
	 */
	public void setCurrentChannel(int channelId) {
		if (channels != null) {
			for (int i=0;i<channels.size();i++){
				if (channels.get(i).id == channelId) {
					Helper.log("EPGGG: setCurrentChannel FAV");
					mEpgView.scrollToSelectedChannel(i,mEpgView.getHeight(),channels.size());
					break;
				}
			}
		}
	}
	public void setCurrentChannelReplay(int channelId) {
		if (channels != null) {
			for (int i=0;i<channels.size();i++){
				if (channels.get(i).id == channelId) {
					mEpgView.scrollToSelectedChannelReplay(i,mEpgView.getHeight(),channels.size());
					break;
				}
			}
		}
	}

	/**
	 * Any focus change on the channel column or the time header, whether gained or lost, sends
	 * focus back to the grid.
	 */
	private void registerListeners() {
		favorites_channels.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				moveFocusToEpgView();
			}
		});
		favorites_time.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				moveFocusToEpgView();
			}
		});
	}

    public void updateCurrentTimeCursor() {
        if (mEpgView != null) {
            mEpgView.updateCurrentTimeCursor(true);
        }
	}

	@Override
	public void onItemSelected(Channel channel, Program program) {
		((EpgCallback) getActivity()).onItemSelected(channel, program);
	}
	
	@Override
	public void onNothingSelected() {
		((EpgCallback) getActivity()).onNothingSelected();
	}

	@Override
	public void onItemClick(EpgAdapterView parent, Channel channel, Program program) {
		parent.requestFocus();
		((EpgCallback) getActivity()).onItemClick(channel, program);
	}

	@Override
	public void onItemDoubleClick(EpgAdapterView parent, Channel channel, Program program) {
		((EpgCallback) getActivity()).onItemDoubleClick(channel, program);
	}
	
	@Override
	public void onInfoClick(String info) {
		((EpgCallback) getActivity()).onEpgInfoClick(info);
	}

	public class PrepareEpgBackgroundTasks extends AsyncTask<Long, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Long... params) {

			try {
				// Runs on a worker thread, so the visibility changes are posted to the UI thread.
				channels = ChannelsDataAdapter.getActiveFavoriteChannels();
				Helper.log("FavoritesFragment PrepareEpgBackgroundTasks channels size " + channels.size());
				
				if (channels.isEmpty()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							no_favorites_channels.setVisibility(View.VISIBLE);
						}
					});
				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							no_favorites_channels.setVisibility(View.GONE);
						}
					});
				}
			} catch (Exception e) {
				// Errors are logged and true is still returned, so onPostExecute runs
				// populatePrograms anyway.
				FileLog.Logd("FavoritesFragment", "PrepareEpgBackgroundTasks exception %s", e.toString());
				Helper.logError("FavoritesFragment PrepareEpgBackgroundTasks exception ", e);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			populatePrograms();
			super.onPostExecute(result);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemLongClick(EpgView parent, View view, Channel channel, Program program) {
		((EpgCallback) getActivity()).onItemLongClick(parent, view, channel, program);
	}

	public void clickedRewind() {
		Helper.log("clickedRewind");
		if (mEpgView != null) {
			Helper.log("clickedRewind IN");
			// Moves the grid up by one view height, then calls
			// setSelectedViewManuallyFromInvisible with the fixed values 10 and 40; clickedFF does
			// the same downwards.
			mEpgView.offsetBy(0, -((int) getResources().getDimension(R.dimen.epg_view_height)));
			mEpgView.setSelectedViewManuallyFromInvisible(10.0F, 40.0F);
		}
	}

	public void clickedFF() {
		Helper.log("clickedFF");
		if (mEpgView != null) {
			Helper.log("clickedFF IN");
			mEpgView.offsetBy(0, ((int) getResources().getDimension(R.dimen.epg_view_height)));
			mEpgView.setSelectedViewManuallyFromInvisible(10.0F, 40.0F);
		}
	}

	/**
	 * Reloads synchronously on the calling thread, unlike the first load. It then gives the new
	 * list to the grid, the channel column and the activity.
	 */
	public void channelListUpdated() {
		channels = ChannelsDataAdapter.getActiveFavoriteChannels();
		if (channels.isEmpty()) {
			no_favorites_channels.setVisibility(View.VISIBLE);
		} else {
			no_favorites_channels.setVisibility(View.GONE);
		}
		
		mEpgView.setChannels(channels);
		favorites_channels.setChannels(channels);
		((PlayerCallback) getActivity()).refreshFavoriteChannelUrlsList(channels);
	}

    @Override
    public void onItemClick(ChannelsAdapterView parent, Channel channel) {
    }
}
