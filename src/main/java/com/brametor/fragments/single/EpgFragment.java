/*
 * Builds a program-guide screen that shows a time header with six half-hour labels and a yellow
 * current-time cursor, a channel column, and a grid of programs. The grid and channel column are
 * filled by a background task that loads the channels and the VoD banner list, then adds a
 * trailing placeholder row for the banners. Grid events are passed on to the hosting activity,
 * which must implement EpgCallback and be a MainActivity, or the casts throw. A banner click
 * starts a second task that asks the server to select that VoD, then either plays it or shows a
 * dialog whose button opens a link in a browser.
 */
package com.brametor.fragments.single;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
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

import com.brametor.AppController;
import com.brametor.R;
import com.brametor.business.JsonClient;
import com.brametor.callbacks.EpgCallback;
import com.brametor.common.FileLog;
import com.brametor.domain.Channel;
import com.brametor.domain.JsonClientResponse;
import com.brametor.domain.JsonResponse;
import com.brametor.domain.Program;
import com.brametor.domain.Vod;
import com.brametor.domain.VodBanner;
import com.brametor.elements.UntouchableHorizontalScrollView;
import com.brametor.elements.epg.EpgAdapterView;
import com.brametor.elements.epg.EpgView;
import com.brametor.elements.epg.channels.ChannelsAdapterView;
import com.brametor.elements.epg.channels.ChannelsView;
import com.brametor.player.main.AppGlobal;
import com.brametor.player.main.MainActivity;
import com.brametor.utils.Helper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EpgFragment extends Fragment implements EpgAdapterView.OnItemClickListener,
		EpgAdapterView.OnItemSelectedListener,
		EpgAdapterView.OnLongClickListener, ChannelsAdapterView.OnChannelItemClickListener,
		EpgAdapterView.OnVODAdClickListener {

	/**
	 * Public and set to null by close(), which is why several methods below check it before use.
	 */
	public EpgView mEpgView;
	/**
	 * Created in onCreateView and cancelled by close().
	 */
	private PrepareEpgBackgroundTasks bgTask = null;

	private ChannelsView epg_channels;
	private TextView epg_date;
	private UntouchableHorizontalScrollView epg_time;
	private RelativeLayout epg_time_wrapper_relative;

	private View currentTime;
	private View currentTimeArrow;

	// I am keeping this X and Y current for Replay
	private int currentx = 0;
	/**
	 * A currentx of zero means no position has been saved, and setCurrentChannelReplay then uses
	 * the overload without coordinates.
	 */
	private int currenty = 0;

	/**
	 * Holds the current time after init, then populateTimes replaces it with the aligned start of
	 * the guide window.
	 */
	private long firstDate;
	/**
	 * Stays null until the background task finishes. Once set, it is a copy of the controller's
	 * list with one extra placeholder channel at the end.
	 */
	private List<Channel> channels;
	private List<VodBanner> vodBanners;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// init must run before populateTimes, because populateTimes adds views to
		// epg_time_wrapper_relative and hands them to mEpgView.
		final View view = inflater.inflate(R.layout.fragment_single_epg, container, false);
		init(view);
		populateTimes(view);

		bgTask = new PrepareEpgBackgroundTasks();

		bgTask.execute();

		registerListeners();
		// This runs right after the task starts, usually while channels is still null;
		// populatePrograms sets the channels later from onPostExecute.
		reloadView();

		return view;
	}

	@Override
	protected void finalize() throws Throwable {
		close();
	};

	public void close() {
		// Passing true lets the running task be interrupted. Setting mEpgView to null makes the
		// null-guarded methods below do nothing.
		bgTask.cancel(true);
		mEpgView = null;
	}

	private void init(View rootView) {
		mEpgView = (EpgView) rootView.findViewById(R.id.epg_epg);
		epg_channels = (ChannelsView) rootView.findViewById(R.id.epg_channels);
		epg_time = (UntouchableHorizontalScrollView) rootView.findViewById(R.id.epg_time);
		epg_date = (TextView) rootView.findViewById(R.id.epg_date);
		epg_time_wrapper_relative = (RelativeLayout) rootView.findViewById(R.id.epg_time_wrapper_relative);
		firstDate = System.currentTimeMillis();
	}

	/**
	 * Moves the grid's time cursor; does nothing once close() has run.
	 */
	public void updateCurrentTimeCursor() {
		if (mEpgView != null) {
			Helper.log("TIME_TICK mEpgView.updateCurrentTimeCursor");
			mEpgView.updateCurrentTimeCursor(true);
		}

	}

	private void populateTimes(View rootView) {

		LinearLayout epg_time_wrapper = (LinearLayout) rootView.findViewById(R.id.epg_time_wrapper);

		final long halfHour = Helper.minutes(30);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);

		// Dividing by the half-hour length and later multiplying by it rounds the start down to a
		// whole multiple of 30 minutes in epoch time. With a 24-hour DVR, this is yesterday's
		// local midnight. In a zone at UTC+5:45, though, local midnight is not a multiple of 30
		// minutes in epoch time, so the start moves back 15 minutes.
		long start = (cal.getTimeInMillis() - Helper.hours(((MainActivity) getActivity()).getDvrTimeInHours()))
				/ halfHour;

		firstDate = start * halfHour;

		FileLog.Logd("EpgFragment", "Initialized time cursor: start date %s, offset %d", new Date(firstDate).toString(),
				0);

		// A 1-pixel-wide yellow line the full height of the layout. Its top margin of one item
		// height starts it below the time header, and its left margin starts at 0.
		currentTime = new View(getActivity());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		int margin_left = (int) 0;
		layoutParams.setMargins(margin_left, getResources().getDimensionPixelSize(R.dimen.epg_item_height), 0, 0);
		currentTime.setLayoutParams(layoutParams);
		currentTime.setBackgroundColor(Color.YELLOW);
		epg_time_wrapper_relative.addView(currentTime);
		currentTime.bringToFront();

		currentTimeArrow = new View(getActivity());
		// The 16 by 16 arrow is shifted 8 pixels left to centre it on the line, and 16 pixels up
		// so it sits just above the line's top.
		RelativeLayout.LayoutParams layoutParamsArrow = new RelativeLayout.LayoutParams(16, 16);
		layoutParamsArrow.setMargins(margin_left - 8, getResources().getDimensionPixelSize(R.dimen.epg_item_height) - 16, 0,
				0);
		currentTimeArrow.setLayoutParams(layoutParamsArrow);
		currentTimeArrow.setBackground(getResources().getDrawable(R.drawable.arrow_down));
		epg_time_wrapper_relative.addView(currentTimeArrow);

		mEpgView.setCurrentTimeCursor(currentTime, currentTimeArrow);

		// This is the window start plus the DVR length minus one half hour. With a 24-hour DVR and
		// a start of yesterday 00:00, the first label is yesterday 23:30, and the six labels run
		// 23:30, 00:00, 00:30, 01:00, 01:30, 02:00.
		long overEndTime = firstDate
				+ Helper.hours(((MainActivity) getActivity()).getDvrTimeInHours()) - halfHour;

		ArrayList<TextView> time_items = new ArrayList<TextView>();
		for (int i = 0; i < 6; i++) {
			// Creating TextView
			TextView text = new TextView(getActivity());
			// Each label is 30 one-minute widths wide, so six labels cover 180 minutes of grid
			// width. Its text is indented by 3 minute widths.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(int) getActivity().getResources().getDimension(R.dimen.one_minute_width) * 30,
					LinearLayout.LayoutParams.MATCH_PARENT);

			text.setPadding((int) getActivity().getResources().getDimension(R.dimen.one_minute_width) * 3, 0, 0, 0);
			params.gravity = Gravity.CENTER_VERTICAL;
			text.setLayoutParams(params);
			text.setBackground(getResources().getDrawable(R.drawable.epg_item_time_background));
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getActivity().getResources().getDimension(R.dimen.text_epg_date_time));
			text.setTypeface(null, Typeface.BOLD);
			text.setGravity(Gravity.CENTER_VERTICAL);
			text.setTextColor(Color.WHITE);

			text.setText(Helper.parseDateMMMHHmm(new Date(overEndTime)));
			overEndTime += Helper.minutes(30);
			// Adding TextView
			epg_time_wrapper.addView(text);
			time_items.add(text);
		}

		epg_time_wrapper.setEnabled(false);
		// The grid receives the label views so it can work with the header it draws against.
		mEpgView.setTimeTextViews(time_items);
	}

	/**
	 * Called only from onPostExecute, after copyChannels has set channels. The fragment registers
	 * itself as every listener on both the grid and the channel column.
	 */
	private void populatePrograms() {

		mEpgView.setOnItemSelectedListener(this);
		mEpgView.setOnItemClickListener(this);
		mEpgView.setOnItemLongClickListener(this); 
		mEpgView.setOnVODAdClickListener(this);
		mEpgView.setChannels(channels);

		epg_channels.setOnItemClickListener(this);
		epg_channels.setChannels(channels);

	}


	/**
	 * Passes the program update to the grid's cache; the call is ignored after close().
	 */
	public void refreshProgramInCache(int channel, long oDate, int program_id, int length, String text) {
		if (mEpgView != null)
			mEpgView.refreshProgramInCache(channel, oDate, program_id, length, text);
	}

	@Override
	public void onVODAdClick(VodBanner vodBanner) {
		// getVodId is narrowed to int before it is handed to BannerTask, which reads it as
		// params[0].
		new BannerTask().execute((int) vodBanner.getVodId());
	}
	
	public void moveFocusToEpgView() {
		mEpgView.requestFocus();
	}

	/**
	 * Does a linear search by id and scrolls to the first match. If channels are not loaded yet or
	 * no id matches, nothing happens.
	 */
	public void setCurrentChannel(int channelIdId) {

		if (channels != null) {
			for (int i = 0; i < channels.size(); i++) {
				if (channels.get(i).id == channelIdId) {
					Helper.log("EPGGG: setCurrentChannel EPG");
					mEpgView.scrollToSelectedChannel(i, mEpgView.getHeight(), channels.size());
					return;
				}
			}
		}

	}

	public void setCurrentChannelReplay(int channelIdId) {

		if (channels != null) {
			for (int i = 0; i < channels.size(); i++) {
				if (channels.get(i).id == channelIdId) {
					// Restores the x/y that onItemDoubleClick saved, if one was saved.
					if (currentx == 0)
						mEpgView.scrollToSelectedChannelReplay(i, mEpgView.getHeight(), channels.size());
					else
						mEpgView.scrollToSelectedChannelReplay(i, mEpgView.getHeight(), channels.size(), currentx,
								currenty);
					return;
				}
			}
		}

	}

	private void registerListeners() {
		// Both listeners ignore hasFocus, so gaining or losing focus on the channel column or the
		// time strip sends focus back to the grid.
		epg_channels.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				moveFocusToEpgView();
			}
		});
		epg_time.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				moveFocusToEpgView();
			}
		});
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
		// The grid takes focus before the activity is told about the click.
		parent.requestFocus();
		((EpgCallback) getActivity()).onItemClick(channel, program);
	}

	public int getCurrentx() {
		return currentx;
	}

	public int getCurrenty() {
		return currenty;
	}

	@Override
	public void onItemDoubleClick(EpgAdapterView parent, Channel channel, Program program) {
		// If reading the grid position throws, the error is swallowed and the previous x/y stay in
		// place; the activity callback still runs.
		try {
			currentx = mEpgView.getCurrentX();
			currenty = mEpgView.getCurrentY();
			Helper.log("current x/y " + currentx + " / " + currenty);
		} catch (Exception e) {
		}
		((EpgCallback) getActivity()).onItemDoubleClick(channel, program);
	}

	public void scrollToPrevReplayPosition(boolean manual) {
	}

	@Override
	public void onInfoClick(String channel) {
		((EpgCallback) getActivity()).onEpgInfoClick(channel);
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
			// Scrolls the grid up by one view height, then asks it to reselect with the same
			// arguments clickedFF uses.
			mEpgView.offsetBy(0, -(int) getResources().getDimension(R.dimen.epg_view_height));

			mEpgView.setSelectedViewManuallyFromInvisible(10, 40);
		}
	}

	public void clickedFF() {
		Helper.log("clickedFF");
		if (mEpgView != null) {
			Helper.log("clickedFF IN");
			// Scrolls the grid down by one view height.
			mEpgView.offsetBy(0, (int) getResources().getDimension(R.dimen.epg_view_height));
			mEpgView.setSelectedViewManuallyFromInvisible(10, 40);
		}
	}

	public void channelListUpdated() {
		// If the controller returns null, copyChannels keeps the old list, and that same list is
		// pushed to both views again.
		copyChannels(AppGlobal.businessController.getChannels());
		mEpgView.setChannels(channels);
		epg_channels.setChannels(channels);
	}

	private void copyChannels(final List<Channel> ch) {

		if (ch == null)
			return;

		// Sizes the list for one extra entry, the banner placeholder.
		channels = new ArrayList<Channel>(ch.size() + 1);
		channels.addAll(ch);
		// Trailing placeholder row for the VoD banners
		channels.add(getVODAdChannel(909));
	}

	/**
	 * The placeholder takes the negative of channelNo as both its id and its number, so 909 gives
	 * -909.
	 */
	private Channel getVODAdChannel(int channelNo) {
		Channel chan = new Channel();
		chan.id = -channelNo;
		chan.number = -channelNo;
		chan.name = "VoD Banners Placeholder";
		return chan;
	}

	public void reloadView() {
		// This may pass null when it is called before the background task has loaded the channels.
		mEpgView.setChannels(channels);
		mEpgView.reloadView();
	}

	@Override
	public void onItemClick(ChannelsAdapterView parent, Channel channel) {

	}

	public void moveFocusToVodBannersView() {

	}

	/**
	 * doInBackground fetches channels and banners off the UI thread, and onPostExecute applies
	 * them on the UI thread.
	 */
	public class PrepareEpgBackgroundTasks extends AsyncTask<Long, Void, Boolean> {
		private List<Channel> loadedChannels;

		@Override
		protected Boolean doInBackground(Long... params) {

			try{
				FileLog.Logd("EpgFragment", "PrepareEpgBackgroundTasks started");
				// The channels are kept in the task and copied into the fragment only in
				// onPostExecute.
				loadedChannels = AppGlobal.businessController.getChannels();

				final JsonClient client = new JsonClient();
				JSONArray jsonArr = null;
				jsonArr = client.read(JsonClient.ApiMethod.vod_ad);
				if(jsonArr!=null){
					Gson g = new Gson();
					// Gson converts the JSON array into a typed list through the TypeToken. If the
					// request returns null or throws, vodBanners keeps its earlier value, which is
					// null on first load.
					vodBanners = g.fromJson(jsonArr.toString(), new TypeToken<List<VodBanner>>(){}.getType());
					AppGlobal.businessController.setVodBanners(vodBanners);
				}
			}catch(Exception e){
				FileLog.Logd("EpgFragment", "PrepareEpgBackgroundTasks exception %s", e.toString());
			}
			// Returns true even after an exception, so onPostExecute always runs and fills the
			// views with whatever was loaded.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			copyChannels(loadedChannels);
			populatePrograms();
			// Stores the banners again from the UI thread; this can be null if the fetch failed.
			AppGlobal.businessController.setVodBanners(vodBanners);
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends the vod_id to the select endpoint and maps the first element of the reply to a
	 * JsonClientResponse. It returns null on an empty reply or a parse error.
	 */
	class BannerTask extends AsyncTask<Integer, Void, JsonClientResponse> {
		private int vodId;
		@Override
		protected JsonClientResponse doInBackground(Integer... params) {
			this.vodId = params[0];
			final Bundle bundle = new Bundle();
			bundle.putInt("vod_id", vodId);

			final JsonClient client = new JsonClient();
			JSONArray jsonArr = null;
			jsonArr = client.read(JsonClient.ApiMethod.vod_ad_select, bundle);

			if (jsonArr != null && jsonArr.length() > 0) {
				Gson g = new Gson();
				try {
					String gObject = g.toJson(jsonArr.getJSONObject(0));
					JsonResponse jsonResponse = g.fromJson(gObject, JsonResponse.class);
					return jsonResponse.getResponse();
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(final JsonClientResponse response) {
			super.onPostExecute(response);
			// Skips everything when the request failed or the fragment is no longer attached to an
			// activity.
			if (response == null || getActivity() == null)
				return;
			// A status of 1 plays the returned VoD from position 0. Any other status shows the
			// server's message with its button text and URL.
			if (response.getStatus() == 1) {
				Vod vo = response.getVodRoot().getVod();
				if (vo != null) {
					// play the video
					MainActivity activity = (MainActivity) getActivity();
					activity.playVod(vo, 0, false);
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.app_name);
				builder.setMessage(response.getMessage());
				builder.setPositiveButton(response.getBtnText(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

						// Sets the global browser flag before the launch. The new-task flag is
						// needed because the intent is started from the application object rather
						// than from an activity.
						AppGlobal.fromBrowserIntent = true;
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.getBtnUrl()));
						browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						AppController.getInstance().startActivity(browserIntent);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

}
