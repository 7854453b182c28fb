/*
 * Drives the live TV play bar: channel number and name, the current and next program, a favorite
 * marker, a clock, play/pause, a synopsis panel and a child NumPadFragment whose grid items send
 * commands to the hosting activity through PlayerCallback. Data comes in through the public
 * populatePlaybar, which copies it into fields; the private populatePlaybar then pushes those
 * fields into the views. Digits typed on the grid or on hardware keys build up in channelNumber
 * and are shown in playbar_channel_number, and the text of that view is what gets parsed and
 * passed to setChannelByNumber. The grid is looked up lazily because the child fragment's view
 * does not exist yet in onCreateView. A Timer hides the synopsis panel after 60 seconds.
 */
package com.brametor.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.business.BusinessGlobal;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.common.FileLog;
import com.brametor.database.ChannelsDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.ItemNumpad;
import com.brametor.fragments.single.NumPadFragment;
import com.brametor.player.main.AppGlobal;
import com.brametor.utils.GlobalVariables;
import com.brametor.utils.Helper;
import com.brametor.utils.Validation;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Back presses are not consumed here, since onBackPressed returns false.
 */
public class PlaybarFragment extends BackHandledFragment {
	/**
	 * Public, and its text, not channelNumber, is the value every switch path parses before
	 * calling setChannelByNumber.
	 */
	public TextView playbar_channel_number;
	private TextView playbar_channel_name;
	private TextView playbar_channel_livetv_text;
	private ImageView playbar_channel_favorite;
	private TextView playbar_program_now;
	private TextView playbar_program_later_name;
	private TextView playbar_program_later_time;
	private SurfaceView playbar_surface_view;
	private View playbar_surface_view_wrapper;
	private ImageView playbar_numpad_button;
	private ImageView playbar_synopsis_button;
	private ImageView playbar_play_pause_button;

	private LinearLayout wrapper_playbar_fragment_numpad;
	private View playbar_fragment_playbar;
	private TextView playbar_current_time;
	
	private NumPadFragment numPadFragment;

	/**
	 * Digit buffer that keeps its length as digits shift in on the right, starting at "0000". It
	 * is set to "" after a preview switch so that the next digit starts a fresh number.
	 */
	public String channelNumber = "0000";
	private String channelName;
	private String programNow;
	private String programNowDesc;
	private String programLaterName;
	private String programLaterTime;
	private String programRating;
	private String programDuration;
	private boolean isFavorite;
	private boolean isDVAudio;
	private boolean isCCEnabled;
	private boolean isPIPEnabled;
	public boolean isCHEnabled;
	public boolean isPCEnabled;
	
	/**
	 * Set back to true by every populatePlaybar call, so the first digit typed afterwards replaces
	 * the shown number instead of being appended to it.
	 */
	private boolean firstClick = true;
	/**
	 * Chooses how digit keys behave. When true they only edit the number and move the grid
	 * selection; when false they schedule a delayed channel switch.
	 */
	public boolean isNumpadEnabled;
	private boolean isChannelTypeFavorite = false;
	
	/**
	 * Chooses between the play and pause icon sets; it is updated from the activity's answer to
	 * liveStreamPlayPause.
	 */
	private boolean isPlaying = true;

	private View view;
	/**
	 * Together with handler, this holds the pending delayed channel switch from digit keys; both
	 * are null when nothing is pending.
	 */
	private Runnable runnable;
	private Handler handler;
	/**
	 * Quiet time after the last digit key before the switch fires; each new digit restarts the
	 * wait.
	 */
	private static final long CHANNEL_CHANGE_TIME = 2500; // milliseconds
	
	private ScrollView story_wrapper;
	private TextView story_title;
	private TextView story_description;
	private TextView story_program_rating_duration;
	private TextView textViewParentalControl;
	/**
	 * Auto-hide timer for story_wrapper; it is replaced on each show and cancelled when the panel
	 * is hidden.
	 */
	private Timer storyTimer;

	/**
	 * Root view of the child NumPadFragment. It stays null until one of the lazy lookups finds it,
	 * and item clicks are wired only from that moment.
	 */
	private GridView numpad_gridview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_playbar, container, false);
		init(v);
		// commit() runs asynchronously, so the keypad's view is not available yet; populatePlaybar
		// and the changeNumpad*State methods look the grid up again later.
		getChildFragmentManager().beginTransaction().add(R.id.wrapper_playbar_fragment_numpad, 
				numPadFragment = new NumPadFragment()).commit();
		view = v;
		// At this point numpad_gridview is still null, so only the button and surface listeners
		// are attached; the grid item listener is attached on a later setListener call.
		setListener();
		populatePlaybar();
		
		return v;
	}
	
	private void init(View v) {
		playbar_channel_number = (TextView) v.findViewById(R.id.playbar_channel_number);
		playbar_channel_name = (TextView) v.findViewById(R.id.playbar_channel_name);
		playbar_program_now = (TextView) v.findViewById(R.id.playbar_program_now);
		playbar_program_later_time = (TextView) v.findViewById(R.id.playbar_program_later_time);
		playbar_program_later_name = (TextView) v.findViewById(R.id.playbar_program_later_name);
		playbar_channel_livetv_text = (TextView) v.findViewById(R.id.playbar_channel_livetv_text);
		playbar_surface_view = (SurfaceView) v.findViewById(R.id.playbar_surface_view);
		// Places this surface's layer above a regular media SurfaceView in the same window, so the
		// small picture draws on top of the main video.
		playbar_surface_view.setZOrderMediaOverlay(true);
		// Starts hidden until toogleVideoSurface shows it; the focus border is drawn only while it
		// is visible.
		playbar_surface_view.setVisibility(View.INVISIBLE);
		playbar_surface_view_wrapper = v.findViewById(R.id.playbar_surface_view_wrapper);
		playbar_channel_favorite = (ImageView) v.findViewById(R.id.playbar_channel_favorite);
		playbar_numpad_button = (ImageView) v.findViewById(R.id.playbar_numpad_button);
		playbar_play_pause_button = (ImageView) v.findViewById(R.id.playbar_play_pause_button);
		playbar_synopsis_button = (ImageView) v.findViewById(R.id.playbar_synopsis_button);
		wrapper_playbar_fragment_numpad = (LinearLayout) v.findViewById(R.id.wrapper_playbar_fragment_numpad);
		playbar_fragment_playbar = v.findViewById(R.id.playbar_fragment_playbar);
		playbar_current_time = (TextView) v.findViewById(R.id.playbar_current_time);
		story_wrapper = (ScrollView) v.findViewById(R.id.story_wrapper);
		story_title = (TextView) v.findViewById(R.id.story_title);
		story_description = (TextView) v.findViewById(R.id.story_description);
		story_program_rating_duration = (TextView) v.findViewById(R.id.story_program_rating_duration);
		textViewParentalControl = (TextView) v.findViewById(R.id.textViewParentalControl);
		// With focusableInTouchMode off, a tap on a button fires its click straight away instead
		// of only taking focus; the click handlers switch it on briefly when they need to move
		// focus.
		playbar_numpad_button.setFocusableInTouchMode(false);
		playbar_play_pause_button.setFocusableInTouchMode(false);
		playbar_synopsis_button.setFocusableInTouchMode(false);
	}
	
	@Override
	protected void finalize() throws Throwable {
		this.close();
	};
	
	/**
	 * The null check lets the activity call this before onCreateView has run.
	 */
	public void showPCText(String text) {
		if(textViewParentalControl!=null) {
			textViewParentalControl.setText(text);
			textViewParentalControl.setVisibility(View.VISIBLE);
		}
	}
	
	public void hidePCText() {
		if(textViewParentalControl!=null && textViewParentalControl.getVisibility()==View.VISIBLE)
			textViewParentalControl.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * executePendingTransactions runs the removal right away rather than later, and clearing
	 * numPadFragment afterwards turns refreshNumPad and later close calls into no-ops.
	 */
	public void close() {
		if(numPadFragment!=null) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.remove(numPadFragment);
			transaction.commit();
			fm.executePendingTransactions();
			numPadFragment = null;
		}
	}
	
	@Override
	public String getTagText() {
		return null;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	/**
	 * Can run more than once: from onCreateView, and again whenever a lookup first finds the grid.
	 * Each setOn*Listener call replaces the previous listener, so repeated calls do not stack
	 * handlers.
	 */
	private void setListener() {
		if(numpad_gridview!=null) {
			numpad_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
				public void onItemClick (AdapterView<?> parent, View v, int position, long id) {
					ItemNumpad item = (ItemNumpad) parent.getItemAtPosition(position);
					// Positions 0 to 9 are the digit items, and their name is the digit appended;
					// every other item is matched by its name.
					if(position < 10) {
						changeChannelNumber(item.name);
					} else if(item.name.equals("CLR")) {
						clearChannelNumber();
					} else if(item.name.equals("GO")) {
						try {
							// If the typed channel exists and is not a favorite, the list type is
							// switched to all before the preview switch. A parse failure or a
							// failed lookup is swallowed and the preview switch still runs.
							Channel ch = ChannelsDataAdapter.getByNumber(Integer.parseInt(playbar_channel_number.getText().toString()));
							if(ch!=null && !ch.isFavorite)
								((PlayerCallback)getActivity()).switchChannelsTypeToAll();
						} catch(Exception e) {
						}
						// This is a preview switch (second argument false), unlike the click on
						// the surface view, which passes true.
						changeChannel();
					} else if(item.name.equals("PREV")) {
						((PlayerCallback) getActivity()).setPreviousChannel();
					} else if(item.name.equals("FAV")) {
						((PlayerCallback) getActivity()).toggleFavoriteChannel();
					} else if(item.name.equals("DV")) {
						((PlayerCallback) getActivity()).toggleAudioTrack();
					} else if(item.name.equals("CC")) {
						((PlayerCallback) getActivity()).toggleClosedCaptions(false);
					} else if(item.name.equals("PC")) {
						// fromPCDialogOnTouch is a one-shot global flag: it is reset here, so only
						// the next PC toggle is reported as coming from touch.
						boolean fromTouch = false;
						if(GlobalVariables.fromPCDialogOnTouch) {
							GlobalVariables.fromPCDialogOnTouch = false;
							fromTouch = true;
							Helper.log("parental control dialog: touch");
						} else {
							Helper.log("parental control dialog: click");
						}
						((PlayerCallback) getActivity()).toggleParentalControl(fromTouch);
					} else if(item.name.equals("CH")) {
						((PlayerCallback) getActivity()).toggleChannelList();
					} else if(item.name.equals("PIP")) {
						((PlayerCallback) getActivity()).togglePip();
					} else if(item.name.equals("PVR")) {
						((PlayerCallback) getActivity()).showPvr();
					} else if(item.name.equals("VOD")) {
						((PlayerCallback) getActivity()).showVod();
					} else if(item.name.equals("REP")) {
						((PlayerCallback) getActivity()).showReplay();
					} else if(item.name.equals("EPG")) {
						((PlayerCallback) getActivity()).showEpg();
					} else if(item.name.equals("MENU")) {
						((PlayerCallback) getActivity()).showMenu();
					} else if(item.name.equals("QUIT")) {
						((PlayerCallback) getActivity()).quitApplication();
					}
				}
			});
		}
		
		// The boxcolor border is drawn on focus only while the surface is visible, and it is
		// always removed on focus loss.
		playbar_surface_view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					if(playbar_surface_view.getVisibility()==View.VISIBLE)
						playbar_surface_view.setBackgroundDrawable(getResources().getDrawable(R.drawable.boxcolor));
				} else {
					playbar_surface_view.setBackgroundDrawable(null);
				}
			}
		});
		// A click on the small video commits a full switch (true) to the number currently shown.
		playbar_surface_view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				channelNumber = playbar_channel_number.getText().toString();
				
				if(Validation.isInteger(channelNumber)) {
					Helper.log("setChannelByNumber playbar_surface_view.setOnClickListener");
					((PlayerCallback) getActivity()).setChannelByNumber(Integer.valueOf(channelNumber), true);
				}
			}
		});
		// Focused buttons get the "_active" drawable. Which pair is used depends on isPlaying:
		// pause icons while playing, play icons while paused.
		playbar_play_pause_button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(isPlaying) {
					if(hasFocus) {
						playbar_play_pause_button.setImageDrawable(getResources().getDrawable(R.drawable.pause_active));
					} else {
						playbar_play_pause_button.setImageDrawable(getResources().getDrawable(R.drawable.pause));
					}
				} else {
					if(hasFocus) {
						playbar_play_pause_button.setImageDrawable(getResources().getDrawable(R.drawable.play_active));
					} else {
						playbar_play_pause_button.setImageDrawable(getResources().getDrawable(R.drawable.play));
					}
				}
			}
		});
		// First shows the active icon for the current state, then lets the activity toggle
		// playback. The returned value is the new state, where true means playing.
		playbar_play_pause_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isPlaying) {
					playbar_play_pause_button.setImageDrawable(getResources().getDrawable(R.drawable.pause_active));
				} else {
					playbar_play_pause_button.setImageDrawable(getResources().getDrawable(R.drawable.play_active));
				}
				boolean play = ((PlayerCallback) getActivity()).liveStreamPlayPause();
				if(play) {
					playbar_play_pause_button.setImageDrawable(getResources().getDrawable(R.drawable.pause));
				} else {
					// Records when live playback was paused in the shared business controller.
					AppGlobal.businessController.livePauseStart = System.currentTimeMillis();
					playbar_play_pause_button.setImageDrawable(getResources().getDrawable(R.drawable.play));
				}
				isPlaying = play;
				playbar_play_pause_button.clearFocus();
				playbar_play_pause_button.clearFocus();
				// Focus can only be requested in touch mode while focusableInTouchMode is on. When
				// paused from a tap, the button keeps focus so the active play icon stays visible.
				playbar_play_pause_button.setFocusableInTouchMode(true);
				if(!isPlaying && playbar_play_pause_button.isInTouchMode()) {
					playbar_play_pause_button.requestFocus();
				} else if(play) {
					playbar_play_pause_button.setImageDrawable(getResources().getDrawable(R.drawable.pause));
				}
				
				// After focusableInTouchMode is switched off again, the final requestFocus only
				// takes effect outside touch mode, which restores focus for remote key navigation.
				playbar_play_pause_button.setFocusableInTouchMode(false);
				playbar_play_pause_button.requestFocus();
			}
		});
		
		playbar_numpad_button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					playbar_numpad_button.setImageDrawable(getResources().getDrawable(R.drawable.menu_button_active));
				} else {
					playbar_numpad_button.setImageDrawable(getResources().getDrawable(R.drawable.menu_button));
				}
			}
		});
		/**
		 * Enable/disable Numpad event
		 */
		playbar_numpad_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Showing the keypad re-applies all six stored states so the item colors match the
				// current fields.
				if(wrapper_playbar_fragment_numpad!=null) {
					if(wrapper_playbar_fragment_numpad.isShown()) {
						wrapper_playbar_fragment_numpad.setVisibility(View.INVISIBLE);
						playbar_numpad_button.requestFocus();
					} else {
						wrapper_playbar_fragment_numpad.setVisibility(View.VISIBLE);
						changeNumpadFavoriteState(isFavorite);
						changeNumpadDVState(isDVAudio);
						changeNumpadCCState(isCCEnabled);
						changeNumpadPIPState(isPIPEnabled);
						changeNumpadCHState(isCHEnabled);
						changeNumpadPCState(isPCEnabled);
						
						if(numpad_gridview!=null) {
							numpad_gridview.requestFocus();
							numpad_gridview.setSelection(0);
						}
						isNumpadVisible();
					}
				}
				((PlayerCallback) getActivity()).toggleNumpad();
				// Same temporary touch-mode focus pattern as play/pause: the button keeps focus
				// while the keypad is open and falls back to the plain icon after a tap that
				// closed it.
				playbar_numpad_button.setFocusableInTouchMode(true);
				if(isNumpadVisible() && playbar_numpad_button.isInTouchMode()) {
					playbar_numpad_button.clearFocus();
					playbar_numpad_button.requestFocus();
				} else if(v.isInTouchMode()) {
					playbar_numpad_button.setImageDrawable(getResources().getDrawable(R.drawable.menu_button));
				}
				playbar_numpad_button.setFocusableInTouchMode(false);
			}
		});
		// showDescriptionDialog toggles the panel, so each click flips it; focus handling then
		// matches the numpad button.
		playbar_synopsis_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDescriptionDialog();
				playbar_synopsis_button.setFocusableInTouchMode(true);
				if(isStoryVisible()) {
					playbar_synopsis_button.clearFocus();
					playbar_synopsis_button.requestFocus();
				} else if(v.isInTouchMode()) {
					playbar_synopsis_button.setImageDrawable(getResources().getDrawable(R.drawable.synopsis));
				} 
				playbar_synopsis_button.setFocusableInTouchMode(false);
				playbar_synopsis_button.requestFocus();
			}
		});
		playbar_synopsis_button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					playbar_synopsis_button.setImageDrawable(getResources().getDrawable(R.drawable.synopsis_active));
				} else {
					playbar_synopsis_button.setImageDrawable(getResources().getDrawable(R.drawable.synopsis));
				}
			}
		});
	}
	
	/**
	 * Cancels any earlier timer so only one hide is ever pending. The task runs on the Timer's own
	 * thread and posts the view work to the UI thread.
	 */
	private void initStoryTimer() {
		if(storyTimer!=null) {
			storyTimer.cancel();
			storyTimer = null;
		}
		storyTimer = new Timer();
		storyTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The panel is hidden only if it is still visible, which avoids asking the
						// activity to hide the fragment after the user has already closed the
						// panel.
						if(story_wrapper.getVisibility()==View.VISIBLE) {
							story_wrapper.setVisibility(View.GONE);
							((PlayerCallback) getActivity()).hideFragmentOnBackPressed();
						}
					}
				});
			}
		}, 60000L);
	}
	
	public boolean isStoryVisible() {
		return story_wrapper.getVisibility()==View.VISIBLE;
	}

	/**
	 * Unlike isStoryVisible, this returns false when called before the views are inflated.
	 */
	public boolean isStoryWrapperVisible() {
		return (story_wrapper!=null) ? story_wrapper.getVisibility()==View.VISIBLE : false;
	}
	
	/**
	 * Hiding sets INVISIBLE here, while the timer and populatePlaybar use GONE; both count as not
	 * visible for every visibility check in this class.
	 */
	private void showDescriptionDialog() {
		if(story_wrapper.getVisibility()==View.VISIBLE) {
			FileLog.Logd("PlaybarFragment", "hideDescriptionDialog");
			story_wrapper.setVisibility(View.INVISIBLE);
			if(storyTimer!=null)
				storyTimer.cancel();
		} else {
			FileLog.Logd("PlaybarFragment", "showDescriptionDialog");
			story_wrapper.setVisibility(View.VISIBLE);
			initStoryTimer();
			if(programNow!=null && !programNow.isEmpty())
				story_title.setText(programNow.trim());
			// Guarded by programNow, not by the rating. For example, rating "G" and duration "45"
			// produce "G 45m".
			if(programNow!=null && !programNow.isEmpty())
				story_program_rating_duration.setText(programRating.trim() + " " + programDuration + "m");
			if(programNowDesc!=null && !programNowDesc.isEmpty()) {
				// Removes each pair of consecutive whitespace characters: "a  b" becomes "ab",
				// while "a   b" becomes "a b" because the third space has no partner.
				programNowDesc = programNowDesc.trim().replaceAll("\\s{2}", "");
				story_description.setVisibility(View.VISIBLE);
				story_description.setText(programNowDesc.trim());
			} else {
				story_description.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Shifts the digit in from the right and drops the leftmost one, so the length stays the same.
	 * Example: "0012" plus "3" gives "0123"; on the first click after populatePlaybar, "5" gives
	 * "0005".
	 */
	private void changeChannelNumber(String k) {
		Helper.log("add channelNumber " + k + " to " + channelNumber);
		if(firstClick) {
			channelNumber = "000" + k;
			firstClick = false;
		} else {
			// An empty buffer (left by setPreviewChannel) restarts from "000" plus the digit, just
			// like a first click.
			if(channelNumber==null || channelNumber.length()==0) {
				channelNumber = "000" + k;
			} else if(k!=null) {
				channelNumber = channelNumber.substring(1) + k;
			}
		}
		// Integer.valueOf strips the leading zeros, and the Helper formats the value back into
		// four-digit display text.
		playbar_channel_number.setText(Helper.parseChannelNumberFourDigits(Integer.valueOf(channelNumber)));
	}
	
	/**
	 * Non-numeric text is ignored. After a switch the buffer is emptied so that the next digit
	 * begins a new number.
	 */
	private void setPreviewChannel(String num) {
		if(Validation.isInteger(num)) {
			Helper.log("setChannelByNumber setPreviewChannel");
			((PlayerCallback) getActivity()).setChannelByNumber(Integer.valueOf(num), false);
			channelNumber = "";
		}
	}
	
	/**
	 * Preview switch to the displayed number; switchChannel below differs only in passing true to
	 * setChannelByNumber.
	 */
	private void changeChannel() {
		channelNumber = playbar_channel_number.getText().toString();
		setPreviewChannel(channelNumber);
	}
	
	public void switchChannel() {
		channelNumber = playbar_channel_number.getText().toString();
		if(Validation.isInteger(channelNumber)) {
			Helper.log("setChannelByNumber switchChannel");
			((PlayerCallback) getActivity()).setChannelByNumber(Integer.valueOf(channelNumber), true);
		}
	}
	
	public void clearChannelNumber() {
		channelNumber = "0000";
		playbar_channel_number.setText(channelNumber);
	}
	
	public SurfaceView getVideoSurface() {
		return playbar_surface_view;
	}
	
	/**
	 * Toggles the small video and mirrors the new state in the keypad's PIP item highlight;
	 * returns the surface so the caller can attach playback to it.
	 */
	public SurfaceView toogleVideoSurface() {
		if(playbar_surface_view.getVisibility()==View.VISIBLE) {
			playbar_surface_view.setVisibility(View.GONE);
			changeNumpadPIPState(false);
		} else {
			playbar_surface_view.setVisibility(View.VISIBLE);
			changeNumpadPIPState(true);
		}
		return playbar_surface_view;
	}
	
	public int getChannelInfoHeight() {
		return playbar_fragment_playbar.getHeight();
	}
	
	public View getNumpadIcon() {
		return playbar_numpad_button;
	}
	
	/**
	 * isShown is true only when the grid and all its ancestors are visible and attached. A null
	 * grid throws and is reported as not visible.
	 */
	public boolean isNumpadVisible() {
		try {
			return numpad_gridview.isShown();
		} catch(Exception e) {
			return false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are ignored while the fragment is hidden, so the activity can route keys here
		// unconditionally.
		if(!isVisible())
			return false;

		Helper.log("onKeyDown playbarFrag " + keyCode);
		// Any handled or unhandled key counts as user activity for the shared idle timestamp.
		AppGlobal.lastUserActivity = System.currentTimeMillis();
		int val;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DEL:
				if(isNumpadEnabled) {
					clearChannelNumber();
				}
				return true;
			case KeyEvent.KEYCODE_PERIOD:
				if(isNumpadEnabled) {
					// Selects grid position 10, the first item after the digits, then previews the
					// typed number.
					numpad_gridview.setSelection(10);
					changeChannel();
				}
				return true;
			case KeyEvent.KEYCODE_0:
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_3:
			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_9:
				// KEYCODE_0 to KEYCODE_9 are consecutive, so subtracting KEYCODE_0 gives the
				// digit; for example, KEYCODE_7 gives 7.
				val = keyCode - KeyEvent.KEYCODE_0;
				changeChannelNumber(String.valueOf(val));
				if(isNumpadEnabled) {
					if(!numpad_gridview.hasFocus()) {
						numpad_gridview.requestFocus();
					}
					// Keeps the selection on position 10 after each digit, so a following confirm
					// acts on that item.
					if(numpad_gridview.getSelectedItemPosition()!=10) {
						numpad_gridview.setSelection(10);
					}
				} else {
					// A pending switch is removed and rescheduled, so the switch fires
					// CHANNEL_CHANGE_TIME after the last digit. Digits at 0 ms and 1000 ms switch
					// at 3500 ms.
					if(handler!=null) {
						handler.removeCallbacks(runnable);
						handler = null;
						runnable = null;
						
						handler = new Handler();
						runnable = new Runnable() {
							@Override
							public void run() {
								channelNumber = playbar_channel_number.getText().toString();
								((PlayerCallback) getActivity()).switchChannelsTypeToAll();
								setPreviewChannel(channelNumber);
								handler = null;
								runnable = null;
							}
						};
						// When it fires, the list type is switched to all before the preview
						// switch, and then the pending pair is cleared.
						handler.postDelayed(runnable, CHANNEL_CHANGE_TIME);
					} else {
						// With nothing pending, this schedules the same delayed preview switch.
						handler = new Handler();
						runnable = new Runnable() {
							@Override
							public void run() {
								channelNumber = playbar_channel_number.getText().toString();
								((PlayerCallback) getActivity()).switchChannelsTypeToAll();
								setPreviewChannel(channelNumber);
								handler = null;
								runnable = null;
							}
						};
						handler.postDelayed(runnable, CHANNEL_CHANGE_TIME);
					}
				}
				return true;
		}
		// Any other key is left for the caller to handle.
		return false;
	}

	/**
	 * Argument order is duration, rating, channel number, channel name, current program, its
	 * description, next program name, next program time, then the flags. Only stores the values
	 * and resets firstClick; the private overload updates the views.
	 */
	public void populatePlaybar(String programDuration, String programRating, String cn, String sn, String pn, String pnd, String pln, String plt, boolean isFavorite, boolean isDVAudio, boolean isCCEnabled, boolean isPIPEnabled, boolean isCHEnabled, boolean isNumpadEnabled, boolean isPCEnabled, boolean isChannelTypeFavorite, boolean isPlaying) {
		channelNumber = cn;
		channelName = sn;
		programNow = pn;
		programNowDesc = pnd;
		programLaterName = pln;
		programLaterTime = plt;
		this.isFavorite = isFavorite;
		this.isDVAudio = isDVAudio;
		this.isCCEnabled = isCCEnabled;
		this.isPIPEnabled = isPIPEnabled;
		this.isCHEnabled = isCHEnabled;
		this.isNumpadEnabled = isNumpadEnabled;
		this.isPCEnabled = isPCEnabled;
		firstClick = true;
		this.isChannelTypeFavorite = isChannelTypeFavorite;
		this.isPlaying = isPlaying;
		this.programRating = programRating;
		this.programDuration = programDuration;
		populatePlaybar();
	}
	
	/**
	 * Every view is null-checked because this also runs from onCreateView and may run again while
	 * the views are being rebuilt.
	 */
	private void populatePlaybar() {
		if(playbar_fragment_playbar!=null && playbar_fragment_playbar.getVisibility()!=View.VISIBLE) {
			playbar_fragment_playbar.setVisibility(View.VISIBLE);
		}
		if(playbar_channel_number!=null)
			playbar_channel_number.setText(channelNumber);

		if(playbar_channel_name!=null)
			playbar_channel_name.setText(channelName);

		if(playbar_program_now!=null)
			playbar_program_now.setText(programNow);

		if(playbar_program_later_time!=null)
			playbar_program_later_time.setText(programLaterName);

		if(playbar_program_later_name!=null)
			playbar_program_later_name.setText(programLaterTime);
		
		if(playbar_channel_livetv_text!=null) {
			if(isChannelTypeFavorite)
				playbar_channel_livetv_text.setText(R.string.favorites);
			else
				playbar_channel_livetv_text.setText(R.string.live_tv);
		}
		
		if(playbar_channel_favorite!=null) {
			if(isFavorite)
				playbar_channel_favorite.setVisibility(View.VISIBLE);
			else
				playbar_channel_favorite.setVisibility(View.GONE);
		}
		
		// The child fragment's root view is the grid. On first discovery, setListener is called
		// again so that grid item clicks get handled.
		if(numpad_gridview==null && numPadFragment!=null) {
			numpad_gridview = (GridView) numPadFragment.getView();
			if(numpad_gridview!=null) {
				setListener();
			}
		}
		
		// Keypad visibility and item highlights are applied only once the grid exists; otherwise
		// the stored fields are applied when the keypad is opened.
		if(numpad_gridview!=null) {
			if(isNumpadEnabled)
				wrapper_playbar_fragment_numpad.setVisibility(View.VISIBLE);
			else
				wrapper_playbar_fragment_numpad.setVisibility(View.INVISIBLE);
			
			changeNumpadFavoriteState(isFavorite);
			changeNumpadDVState(isDVAudio);
			changeNumpadCCState(isCCEnabled);
			changeNumpadPIPState(isPIPEnabled);
			changeNumpadCHState(isCHEnabled);
			changeNumpadPCState(isPCEnabled);
		}
		
		if(playbar_current_time!=null) {
			// The clock is a snapshot taken at populate time and is not refreshed afterwards.
			playbar_current_time.setText(Helper.parseStartTimeHHmm(System.currentTimeMillis()));
		}
		
		// The numpad button gets focus by default; the surface view takes it instead when
		// channelSwitchType is nonzero.
		if(playbar_numpad_button!=null)
			playbar_numpad_button.requestFocus();
		
		if(playbar_play_pause_button!=null) {
			if(isPlaying) {
				playbar_play_pause_button.setImageDrawable(getResources().getDrawable(R.drawable.pause));
			} else {
				playbar_play_pause_button.setImageDrawable(getResources().getDrawable(R.drawable.play));
			}
		}
		
		// Every repopulate closes the synopsis panel and cancels its timer, so a new program never
		// shows the old story.
		if(playbar_play_pause_button!=null && story_wrapper.getVisibility()==View.VISIBLE) {
			story_wrapper.setVisibility(View.GONE);
			if(storyTimer!=null)
				storyTimer.cancel();
		}
		if(AppGlobal.businessController.channelSwitchType!=0 && playbar_surface_view!=null)
			playbar_surface_view.requestFocus();
	}
	
	/**
	 * Items are addressed by child index (favorite 21, CC 12, DV 13, PC 14, CH 15, PIP 16).
	 * getChildAt counts laid-out children, so these indices match adapter positions only while the
	 * grid shows its first item at the top.
	 */
	public void changeNumpadFavoriteState(boolean isFavorite) {
		try {
			Helper.log("changeNumpadFavoriteState " + numpad_gridview);
			if(numpad_gridview==null) {
				// Fallback lookup through this fragment's root view, for calls that arrive before
				// populatePlaybar has found the grid.
				numpad_gridview = (GridView) view.findViewById(R.id.numpad_gridview);
				if(numpad_gridview!=null) 
					setListener();
			}
			// Runs only when favorites are enabled globally. The try swallows a missing child, so
			// a grid with fewer items is left unchanged.
			if(numpad_gridview!=null && numpad_gridview.getChildCount()>0 && BusinessGlobal.favoritesEnabled==1) {
				View favoriteView = numpad_gridview.getChildAt(21);
				ImageView icon = (ImageView) favoriteView.findViewById(R.id.item_numpad_icon);
				Helper.log("changeNumpadFavoriteState favorite " + icon);
				if(icon!=null) {
					if(isFavorite) {
						icon.setImageDrawable(getResources().getDrawable(R.drawable.favorites_selected));
						if(playbar_channel_favorite!=null)
							playbar_channel_favorite.setVisibility(View.VISIBLE);
					} else {
						icon.setImageDrawable(getResources().getDrawable(R.drawable.favorites_empty));
						if(playbar_channel_favorite!=null)
							playbar_channel_favorite.setVisibility(View.INVISIBLE);
					}
				}
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * Orange marks the option as on and white as off. Unlike the favorite icon, this changes the
	 * item's text color.
	 */
	public void changeNumpadDVState(boolean isDVAudio) {
		if(numpad_gridview==null) {
			numpad_gridview = (GridView) view.findViewById(R.id.numpad_gridview);
			if(numpad_gridview!=null) 
				setListener();
		}
		
		if(numpad_gridview!=null && numpad_gridview.getChildCount()>0) {
			View dvAudioView = numpad_gridview.getChildAt(13);
			TextView item_text = (TextView) dvAudioView.findViewById(R.id.item_numpad_text);
			if(item_text!=null) {
				if(isDVAudio) {
					item_text.setTextColor(getResources().getColor(R.color.default_orange));
				} else {
					item_text.setTextColor(getResources().getColor(R.color.color_white));
				}
			}
		}
	}
	
	public void changeNumpadCCState(boolean isCCEnabled) {
		if(numpad_gridview==null) {
			numpad_gridview = (GridView) view.findViewById(R.id.numpad_gridview);
			if(numpad_gridview!=null) 
				setListener();
		}
		
		if(numpad_gridview!=null && numpad_gridview.getChildCount()>0) {
			View ccAudioView = numpad_gridview.getChildAt(12);
			TextView item_text = (TextView) ccAudioView.findViewById(R.id.item_numpad_text);
			if(item_text!=null) {
				if(isCCEnabled) {
					item_text.setTextColor(getResources().getColor(R.color.default_orange));
				} else {
					item_text.setTextColor(getResources().getColor(R.color.color_white));
				}
			}
		}
	}
	
	public void changeNumpadPIPState(boolean isPIPEnabled) {
		if(numpad_gridview==null) {
			numpad_gridview = (GridView) view.findViewById(R.id.numpad_gridview);
			if(numpad_gridview!=null) 
				setListener();
		}
		
		// The PIP item is only recolored when PIP is enabled globally.
		if(numpad_gridview!=null && numpad_gridview.getChildCount()>0 && BusinessGlobal.pipEnabled==1) {
			View pipView = numpad_gridview.getChildAt(16);
			TextView item_text = (TextView) pipView.findViewById(R.id.item_numpad_text);
			
			if(item_text!=null) {
				if(isPIPEnabled) {
					item_text.setTextColor(getResources().getColor(R.color.default_orange));
				} else {
					item_text.setTextColor(getResources().getColor(R.color.color_white));
				}
			}
		}
	}
	
	public void changeNumpadCHState(boolean isCHEnabled) {
		if(numpad_gridview==null) {
			numpad_gridview = (GridView) view.findViewById(R.id.numpad_gridview);
			if(numpad_gridview!=null) 
				setListener();
		}
		
		// CH and PC also store the new state in their fields, so reopening the keypad re-applies
		// it; the other states are stored only by populatePlaybar.
		this.isCHEnabled = isCHEnabled;
		if(numpad_gridview!=null && numpad_gridview.getChildCount()>0) {
			View pipView = numpad_gridview.getChildAt(15);
			TextView item_text = (TextView) pipView.findViewById(R.id.item_numpad_text);
			if(item_text!=null) {
				if(isCHEnabled) {
					item_text.setTextColor(getResources().getColor(R.color.default_orange));
				} else {
					item_text.setTextColor(getResources().getColor(R.color.color_white));
				}
			}
		}
	}
	
	public void changeNumpadPCState(boolean isPCEnabled) {
		if(numpad_gridview==null) {
			numpad_gridview = (GridView) view.findViewById(R.id.numpad_gridview);
			if(numpad_gridview!=null) 
				setListener();
		}
		
		this.isPCEnabled = isPCEnabled;
		if(numpad_gridview!=null && numpad_gridview.getChildCount()>0) {
			// This local variable shadows the fragment's view field inside this method.
			View view = numpad_gridview.getChildAt(14);
			TextView item_text = (TextView) view.findViewById(R.id.item_numpad_text);
			if(item_text!=null) {
				if(isPCEnabled) {
					item_text.setTextColor(getResources().getColor(R.color.default_orange));
				} else {
					item_text.setTextColor(getResources().getColor(R.color.color_white));
				}
			}
		}
	}
	
	/**
	 * Asks the child keypad to rebuild its items; it does nothing once close has cleared
	 * numPadFragment.
	 */
	public void refreshNumPad() {
		if(numPadFragment!=null) {
			numPadFragment.populateNumpad();
		}
	}
}
