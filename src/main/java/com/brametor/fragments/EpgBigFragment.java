/*
 * Full-screen programme guide that hosts a child EpgFragment grid and shows the highlighted
 * programme's details, a small preview video surface and recording controls. The grid reports back
 * through the EpgCallback methods. This fragment passes clicks on to the host activity, cast to
 * PlayerCallback, and keeps the last previewed item in playingItem so that tapping the preview
 * surface plays it in full. Most public methods only forward to the child epgFragment and do
 * nothing while it is null, that is before onCreateView or after close. Recording changes call the
 * pvr API on a background thread, update ProgramDataAdapter and the child's cache, then post icon
 * updates to the UI thread.
 */
package com.brametor.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brametor.R;
import com.brametor.business.BusinessGlobal;
import com.brametor.business.JsonClient;
import com.brametor.callbacks.EpgCallback;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.common.FileLog;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.elements.epg.EpgView;
import com.brametor.fragments.single.EpgFragment;
import com.brametor.player.main.AppGlobal;
import com.brametor.player.main.MainActivity;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpgBigFragment extends BackHandledFragment implements EpgCallback {
	
	/**
	 * Surface returned by getVideoSurface for the preview player. It starts invisible and is put
	 * on the media overlay layer, so it draws above other surface views.
	 */
	private SurfaceView epg_big_small_player;
	private TextView epg_big_program_synopsis;
	private TextView epg_big_program_title;
	private TextView epg_big_program_rating;
	private TextView epg_big_channel_quality;
	private TextView epg_big_program_time;
	private TextView epgTime;
	private ImageView epg_big_channel_logo;
	private ImageView epg_back_icon;
	private ImageView epg_menu;
	private ImageView epg_search;
	private EditText epg_search_main_et;
	private ImageView epg_big_logo;
	
	/**
	 * Focus tints for the back and menu icons: orange while focused, white otherwise.
	 */
	private ColorFilter orangeFilter;
	private ColorFilter whiteFilter;
	
	private ScrollView scrollViewProgramSynopsis;
	
	private TextView textViewParentalControl;
	
	/**
	 * Last channel id given to setCurrentChannel or setCurrentChannelReplay. 0 means none has been
	 * set; init reads it when it decides whether to attach the logo click listener.
	 */
	private int initChannelId;
	
	/**
	 * Holds either the Channel or the Program last sent to preview or playback, and stays null
	 * until the first click. startDoubleClickAction picks the play call by its runtime type.
	 */
	private Object playingItem;
	
	private EpgFragment epgFragment;
	
	private boolean mUserGuideDialogShown = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// init must run first, because registerListener uses the surface field that init assigns.
		View rootView = inflater.inflate(R.layout.fragment_epg_big, container, false);
		init(rootView);
		populateFragment();
		registerListener();
		return rootView;
	}
	
	public void updateCurrentTimeCursor(){
		if(epgFragment != null){
			epgFragment.updateCurrentTimeCursor();
		}
	}
	
	private void registerListener() {
		epg_big_small_player.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startDoubleClickAction();
			}
		});
	}
	
	/**
	 * Each call creates and adds a new EpgFragment. Callers replacing it must remove the old one
	 * first, as recreateFragment and close do. The commit is queued, so the child attaches some
	 * time after this returns.
	 */
	private void populateFragment(){
		FragmentManager childFragmentManager = getChildFragmentManager();
		FragmentTransaction ft = childFragmentManager.beginTransaction();
		
		epgFragment = new EpgFragment();
		
		ft.add(R.id.wrapper_epg_big_epg, epgFragment);
		ft.commit();
		
	}

	/**
	 * Queues the removal of the current child and the add of a fresh one. Unlike close, it does
	 * not flush pending transactions, so both run later in that order.
	 */
	public void recreateFragment() {
		if(epgFragment != null){
			epgFragment.close();
		
			// Remove existing fragment from FragmentManager
			FragmentManager childFragmentManager = getChildFragmentManager();
			FragmentTransaction ft = childFragmentManager.beginTransaction();
			ft.remove(epgFragment);
			ft.commit();
		}
		
		populateFragment();
	}
		
	@Override
	protected void finalize() throws Throwable {
		close();
	}
	
	/**
	 * executePendingTransactions makes the removal happen now instead of being queued. After the
	 * field is nulled, every forwarding method becomes a no-op until the child is created again.
	 */
	public void close() {
		if(epgFragment != null){
			epgFragment.close();
		
			// Remove existing fragment from FragmentManager
			FragmentManager childFragmentManager = getChildFragmentManager();
			FragmentTransaction ft = childFragmentManager.beginTransaction();
			ft.remove(epgFragment);
			ft.commit();
			childFragmentManager.executePendingTransactions();
			
			epgFragment = null;
		}
	}
	

	public void setSearchText(String text) {
		if(epg_search_main_et!=null){
			epg_search_main_et.setText(text);
		}
		
	}
	
	private void init(View rootView) {
		// With the same colour as both multiplier and addend, every channel is pushed to at least
		// that colour's value. With white, every pixel turns white; with orange, the icon is
		// tinted toward orange.
		whiteFilter =  new LightingColorFilter(Color.WHITE, Color.WHITE);
        orangeFilter =  new LightingColorFilter(getResources().getColor(R.color.default_orange), getResources().getColor(R.color.default_orange));
                
		epgTime = (TextView) rootView.findViewById(R.id.epgTime);
		
		epg_search_main_et = (EditText) rootView.findViewById(R.id.epg_search_main_et);
		
		epg_big_small_player = (SurfaceView) rootView.findViewById(R.id.epg_big_small_player);
		epg_big_small_player.setZOrderMediaOverlay(true);
		epg_big_small_player.setVisibility(View.INVISIBLE);
		
		epg_big_program_synopsis = (TextView) rootView.findViewById(R.id.epg_big_program_synopsis);
		epg_big_program_title = (TextView) rootView.findViewById(R.id.epg_big_program_title);
		epg_big_channel_quality = (TextView) rootView.findViewById(R.id.epg_big_channel_quality);
		epg_big_program_rating = (TextView) rootView.findViewById(R.id.epg_big_program_rating);
		epg_big_program_time = (TextView) rootView.findViewById(R.id.epg_big_program_time);
		epg_big_channel_logo = (ImageView) rootView.findViewById(R.id.epg_big_channel_logo);
		epg_big_logo = (ImageView) rootView.findViewById(R.id.epg_big_logo);
		scrollViewProgramSynopsis = (ScrollView) rootView.findViewById(R.id.epgscrollViewProgramSynopsis);
		
		// Builds the logo address by appending companyLogo to a fixed base path. PicassoCache
		// supplies the shared Picasso instance that loads it into the header image.
		PicassoCache.getPicassoInstance(getActivity()).load("http://tools.provider.example/json/"+AppGlobal.businessController.companyLogo).into(epg_big_logo);
		
		epg_back_icon = (ImageView) rootView.findViewById(R.id.epg_back_icon);
		// The host activity must implement PlayerCallback; every click handler here casts
		// getActivity to it.
		epg_back_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PlayerCallback) getActivity()).hideFragmentOnBackPressed();
			}
		});
		
		epg_back_icon.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					epg_back_icon.setColorFilter(orangeFilter);
				else
					epg_back_icon.setColorFilter(whiteFilter);
			}
		});
		
		
		epg_menu = (ImageView) rootView.findViewById(R.id.epg_menu);
		epg_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PlayerCallback) getActivity()).showMenu();
			}
		});
		
		epg_menu.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					epg_menu.setColorFilter(orangeFilter);
				else
					epg_menu.setColorFilter(whiteFilter);
			}
		});
		
		
		epg_search = (ImageView) rootView.findViewById(R.id.epg_search);
		// Passes whatever text the search field holds at click time, which setSearchText may have
		// filled in earlier.
		epg_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PlayerCallback) getActivity()).showEpgSearchFragment(epg_search_main_et.getText().toString());
			}
		});
		// Checked only once, while views are built. The listener is attached only if a channel id
		// was set before onCreateView, and the click then jumps back to that channel.
		if (initChannelId != 0) {
			epg_big_logo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EpgBigFragment.this.setCurrentChannel(initChannelId);
				}
			});
		}
		
		textViewParentalControl = (TextView) rootView.findViewById(R.id.textViewParentalControl);
	}
	
	public void showPCText(String epgPlayback) {
		if(textViewParentalControl!=null){
			textViewParentalControl.setText(epgPlayback);
			textViewParentalControl.setVisibility(View.VISIBLE);
		}
	}
	
	public void hidePCText(){
		if(textViewParentalControl!=null){
				if(textViewParentalControl.getVisibility()==View.VISIBLE){
					textViewParentalControl.setVisibility(View.INVISIBLE);
				}
		}
	}
	
	/**
	 * Shows the current wall-clock time formatted by Helper.parseStartTimeHHmm. Any exception is
	 * swallowed, so a failure leaves the previous text on screen.
	 */
	public void setEpgTime(){
		try{
				if(epgTime!=null){
					String parseStartTimeHHmm = Helper.parseStartTimeHHmm(System.currentTimeMillis());
					epgTime.setText(parseStartTimeHHmm);
				}
			}catch(Exception e){
		}
	}
	
	public void scrollToPrevReplayPosition(boolean b){
		if(epgFragment!=null){
			epgFragment.scrollToPrevReplayPosition(b);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!isVisible())
			return false;
		
		Helper.log("EpgBigFragment onKeyDown " + keyCode);
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			if(epgFragment!=null){
				epgFragment.clickedRewind();
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			if(epgFragment!=null){
				epgFragment.clickedFF();
			}
			break;
		default:
			break;
		}
		
		return false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!isVisible())
			return false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return true;
		case KeyEvent.KEYCODE_ENTER:
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onItemSelected(Channel channel, Program program) {
		Helper.log("EpgBigFragment onItemSelected");
		epg_big_program_title.setText(program.name);
		epg_big_program_synopsis.setText(program.description);
		
		// A rating counts as missing when it is null, empty or the literal text "null"; the rating
		// view is then set to GONE.
		if (program.rating != null && !program.rating.equals("") && !program.rating.equals("null")) {
			epg_big_program_rating.setText(program.rating);
			toggleProgramRatingViewVisibility(true);
		} else {
			toggleProgramRatingViewVisibility(false);
		}
		
		// Duration in whole minutes, truncated. For example, a 19:00 to 20:30 programme spans
		// 5,400,000 ms, and 5,400,000 / 60,000 gives "90 Min.".
		epg_big_program_time.setText((program.endTime.getTime() - program.startTime.getTime()) / (1000 * 60) + " Min.");
		
		if (channel.quality != null && !channel.quality.equals("")) {
			epg_big_channel_quality.setText(channel.quality);
			toggleChannelQualityViewVisibility(true);
		}
			
		
		// The emptiness check is on channel.image, but the image loaded is channel.imageUri.
		if (channel.image != null && !channel.image.equals("")) {
			PicassoCache.getPicassoInstance(getActivity()).load(channel.imageUri).into(epg_big_channel_logo);
		}
	}
	
	/**
	 * Changes visibility only when it differs from the wanted state. Hiding uses GONE, so the view
	 * also stops taking layout space.
	 */
	private void toggleChannelQualityViewVisibility(boolean visible) {
		if (visible) {
			if (epg_big_channel_quality.getVisibility() != View.VISIBLE) 
				epg_big_channel_quality.setVisibility(View.VISIBLE);
		} else {
			if (epg_big_channel_quality.getVisibility() == View.VISIBLE) 
				epg_big_channel_quality.setVisibility(View.GONE);
		}
	}
	
	private void toggleProgramRatingViewVisibility(boolean visible) {
		if (visible) {
			if (epg_big_program_rating.getVisibility() != View.VISIBLE) 
				epg_big_program_rating.setVisibility(View.VISIBLE);
		} else {
			if (epg_big_program_rating.getVisibility() == View.VISIBLE) 
				epg_big_program_rating.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onNothingSelected() {
		Helper.log("EpgBigFragment onNothingSelected");

	}
	
	@Override
	public String getTagText() {
		return null;
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	@Override
	public void onItemClick(Channel channel, Program program) {
		Helper.log("EpgBigFragment onItemClick");
		
		if (program.recording == 2 || program.endTime.getTime() < System.currentTimeMillis()) {
			playingItem = program;
			((PlayerCallback) getActivity()).playPreviewProgram(program.channelId, program.id);
		} else {
			playingItem = channel;
			((PlayerCallback) getActivity()).setPreviewChannel(channel.id);
		}
	}
	
	@Override
	public void onItemLongClick(EpgView epgView, View itemView, Channel channel, Program program) {
		Helper.log("EpgBigFragment onItemLongClick");
	}

	@Override
	public void onEpgInfoClick(String epgPlayback) {
		if(!epgPlayback.equals("favorites")){
			if (scrollViewProgramSynopsis.hasFocus()) {
				if(epgFragment!=null){
					epgFragment.moveFocusToEpgView();
				}
			} else {
				scrollViewProgramSynopsis.requestFocus();
			}
		}
	}
	
	@Override
	public void onItemDoubleClick(Channel channel, Program program) {
		Helper.log("EpgBigFragment onItemDoubleClick");
		if (program.recording == 2 || program.endTime.getTime() < System.currentTimeMillis()) {
			playingItem = program;
			((PlayerCallback) getActivity()).playProgram(program.channelId, program.id);
		} else {
			playingItem = channel;
			((PlayerCallback) getActivity()).setChannelById(channel.id);
		}
	}
	
	public SurfaceView getVideoSurface() {
		return epg_big_small_player;
	}
	
	/**
	 * Keeps the surface's current width and sets height = width * videoHeight / videoWidth. For a
	 * 480-pixel-wide surface and 1920x1080 video, scale is 0.5625 and height becomes 270. Before
	 * layout, getWidth is 0, which gives height 0.
	 */
	public void setVideoSurfaceDimensions(int videoWidth, int videoHeight) {
		
		ViewGroup.LayoutParams lp = epg_big_small_player.getLayoutParams();
		
		float scale = (float) videoHeight / (float) videoWidth;

		lp.height = (int) (epg_big_small_player.getWidth() * scale);
		
		Helper.log("epg_big_small_player.getHeight()  " + epg_big_small_player.getHeight());
		Helper.log("lp.width " + lp.width + " lp.height " + lp.height);
		
		epg_big_small_player.setLayoutParams(lp);
		
	}
	
	/**
	 * Stores the id for the logo click listener and forwards it when the child exists.
	 */
	public void setCurrentChannel(int channelId) {
		
		initChannelId = channelId;
		if(epgFragment != null){
			epgFragment.setCurrentChannel(channelId);
		}
		
	}
	
	public void setCurrentChannelReplay(int channelId){
		
		initChannelId = channelId;
		if(epgFragment != null){
			epgFragment.setCurrentChannelReplay(channelId);
		}
		
	}
	
	public void showUserGuideDialog(){
	}

	public void moveFocusToEpgView() {
		if (epgFragment != null) {
			epgFragment.moveFocusToEpgView();
		}
	}
	
	public void moveFocusToVodBannersView(){
		
		if (epgFragment != null) {
			epgFragment.moveFocusToVodBannersView();
		}
		
	}

	/**
	 * Called from the preview surface's click listener. Does nothing while playingItem is still
	 * null.
	 */
	private void startDoubleClickAction() {
		Helper.log("EpgBigFragment startDoubleClickAction");
		
		if (playingItem instanceof Channel) {
			((PlayerCallback) getActivity()).setChannelById(((Channel) playingItem).id);
		} else if (playingItem instanceof Program) {
			((PlayerCallback) getActivity()).playProgram(((Program) playingItem).channelId, ((Program) playingItem).id);
		}
	}

	public void channelListUpdated() {
		if (epgFragment != null) {
			epgFragment.channelListUpdated();
		}
	}
	
	/**
	 * State 0 cancels the program's recording and state 1 schedules one; any other value is
	 * ignored.
	 */
	public void changeProgramState(int state, View view, Program program){
		
		if(state == 0){
			cancelProgramRecording(view, program.id, program.channelId, program.recordingId);
		}else if(state == 1){
			scheduleProgramRecording(view, program.id, program.channelId, program.startTime.getTime(), program.endTime.getTime(), getRecordingType());
		}
	}
	
	/**
	 * Maps recprdingType 0 to "PVR" and every other value to "nPVR".
	 */
	private String getRecordingType() {
		if(AppGlobal.businessController.recprdingType == 0){
			return "PVR";
		}else if(AppGlobal.businessController.recprdingType == 1){
		}
		return "nPVR";
	}
	
	private void scheduleProgramRecording(final View view, final long programId, 
			final int channelId, Long startTime, Long endTime, final String recordingType) {
		
		final String PVR = "PVR";
		
		// Number of digits in the current epoch time in milliseconds. A start or end value with
		// that many digits is taken as milliseconds; shorter values are sent unchanged.
		int type = String.valueOf(System.currentTimeMillis()).length();
		
		// End time in milliseconds, compared with the current time once the request succeeded
		final Long finalendTime = endTime;
		
		// Times given in milliseconds are sent in seconds
		if(startTime.toString().length() == type){
			// For example, 1234567890123 becomes 1234567890.
			startTime = Long.parseLong(String.valueOf(startTime / 1000));
		}
		
		if (endTime.toString().length() == type){
			endTime = Long.parseLong(String.valueOf(endTime / 1000));
		}
		
		Bundle args = new Bundle();
		
		
		// The API receives every parameter as a string. The customer comes from
		// BusinessGlobal.userId.
		args.putString("customer_id", String.valueOf(BusinessGlobal.userId));
		args.putString("start_time", String.valueOf(startTime));
		args.putString("end_time", String.valueOf(endTime));
		args.putString("recording_type", recordingType);
		args.putString("channel_id", String.valueOf(channelId));
		
		
		// The network call runs off the UI thread, so any view work below is posted back through
		// runOnUiThread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				JsonClient jsonClient = new JsonClient();
				JSONArray jsonArr = jsonClient.read(JsonClient.ApiMethod.pvr, "add", args);
				FileLog.Logd(PVR, "schedule program recording response: " + jsonArr);
				// A null response is treated as a failure and ends with the failure toast.
				if (jsonArr == null) {
					FileLog.Logd(PVR, "schedule program response arr is null");
					showUnableToScheduleRecordingToast();
				} else {
					try {
						JSONObject jsonObj = jsonArr.getJSONObject(0);
						FileLog.Logd(PVR, "schedule program response: " + jsonObj);
						
						// Only a success value of 1 counts. The in-memory cache is refreshed
						// first; then the recording id and type returned by the server are written
						// to the database.
						if (jsonObj.getInt("success") == 1) {
							int recordingState = 0;
							
							// 2: already recorded, 1: scheduled for recording
							if (finalendTime < System.currentTimeMillis()) {
								recordingState = 2;
								ProgramDataAdapter.updateRecording(programId, channelId, 2);
							} else {
								recordingState = 1;
								ProgramDataAdapter.updateRecording(programId, channelId, 1);
							}
							refreshProgramInCache(channelId, programId, recordingState, jsonObj.getInt("recording_id"),recordingType);
							
							ProgramDataAdapter.updateRecordingId(programId, channelId, jsonObj.getInt("recording_id"));
							ProgramDataAdapter.updateRecordingType(programId, channelId, recordingType);
							
							// The fragment may have been detached during the request. The UI
							// update is then skipped, although the database and cache are already
							// updated.
							final Activity activity = getActivity();
							if (activity == null) {
								return;
							}
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// When the programme has ended, the item_epg_icons_recorded
									// image is shown; otherwise the item_epg_icons_for_recording
									// image is shown. In both cases the wrapper is made visible.
									RelativeLayout wrapper = (RelativeLayout) view.findViewById(R.id.item_epg_icons_wrapper);
									ImageView forRec = (ImageView) view.findViewById(R.id.item_epg_icons_recorded);
									ImageView recorded = (ImageView) view.findViewById(R.id.item_epg_icons_for_recording);
									if (finalendTime < System.currentTimeMillis()) {
										wrapper.setVisibility(View.VISIBLE);
										forRec.setVisibility(View.VISIBLE);
										recorded.setVisibility(View.INVISIBLE);
									} else {
										wrapper.setVisibility(View.VISIBLE);
										forRec.setVisibility(View.INVISIBLE);
										recorded.setVisibility(View.VISIBLE);
									}
									
									((MainActivity) activity).refreshPvrData();
								}
							});
						} else {
							FileLog.Logd(PVR, "schedule program response success != 1");
							showUnableToScheduleRecordingToast();
						}
					} catch (Exception e) {
						FileLog.Logd(PVR, "schedule program response error", e.getMessage());
						showUnableToScheduleRecordingToast();
					}
				}

			}
		});
		
		thread.start();
		
	}

	/**
	 * Called from background threads after a server reply. It forwards to the child grid's cache
	 * and swallows any exception, including one thrown while the child is closing.
	 */
	public void refreshProgramInCache(int channelId, long programId, 
			int recordingState, int recordingId, String recordingType) {

		try {
			if(null != epgFragment) {
				epgFragment.refreshProgramInCache(channelId, programId, recordingState, recordingId, recordingType);
			}
		} catch (Exception e) {
		}
		
	}

	/**
	 * Sends only recording_id, as an int. On success the database state is reset to 0, the cache
	 * is reset to state 0 with id 0 and a null type, and the item's icon wrapper is hidden.
	 */
	private void cancelProgramRecording(final View view, final long programId, final int channelId, final int recordingId) {
		Bundle args = new Bundle();
		args.putInt("recording_id", recordingId);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				JsonClient jsonClient = new JsonClient();
				JSONArray jsonArr = jsonClient.read(JsonClient.ApiMethod.pvr, "delete", args);
				Helper.log("delete program recording response: " + jsonArr);
				
				if (jsonArr == null) {
					Helper.log("program recording response err1");
					showUnableToDeleteScheduledRecordingToast();
				} else {
					
					try {
						JSONObject jsonObj = jsonArr.getJSONObject(0);
						if (jsonObj.getInt("success") == 1) {
							ProgramDataAdapter.updateRecording(programId, channelId, 0);
							refreshProgramInCache(channelId, programId, 0, 0, null);
							
							final Activity activity = getActivity();
							if (activity == null) {
								return;
							}
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									RelativeLayout wrapper = (RelativeLayout) view.findViewById(R.id.item_epg_icons_wrapper);
									wrapper.setVisibility(View.INVISIBLE);
									
									((MainActivity) activity).refreshPvrData();
								}
							});
						} else {
							Helper.log("program recording response err1");
							showUnableToDeleteScheduledRecordingToast();
						}

					} catch (Exception e) {
						Helper.log("program recording response err2: " + e);
						e.printStackTrace();
						
						showUnableToDeleteScheduledRecordingToast();
					}
					

				}

			}
		});
		thread.start();
		
	}

	/**
	 * Returns without a toast when the fragment has no activity. Otherwise the long toast is
	 * posted to the UI thread, since callers run on worker threads.
	 */
	private void showUnableToScheduleRecordingToast() {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, activity.getResources().getString(R.string.scheduling_failed), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Posts a long toast to the UI thread and looks up the activity and resources again inside the
	 * runnable.
	 */
	private void showUnableToDeleteScheduledRecordingToast() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), getResources().getString(R.string.deleting_scheduled_recording_failed), Toast.LENGTH_LONG).show();
			}
		});
	}

}
