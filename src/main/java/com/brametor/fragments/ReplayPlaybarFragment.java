/*
 * Drives an on-screen playback bar for replay, recorded (pvr) and VOD playback, made of a
 * sixteen-button grid, a seek bar with time labels, a status label and a story panel. Button
 * clicks, seek-bar touches and remote keys become calls on the hosting activity, which is cast to
 * PlayerCallback or MainActivity, and the VOD or non-VOD variant is chosen from the type stored by
 * setData. The host reports position back through updateProgress and updateTime, and the seek
 * methods keep currentProgress, the seek bar and the labels in step. Fast forward and rewind step
 * through speed levels using one shared Timer. The favourite button schedules or cancels
 * recordings on background threads, which then update its icon on the UI thread.
 */
package com.brametor.fragments;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brametor.R;
import com.brametor.adapter.ReplayPlaybarAdapter;
import com.brametor.business.BusinessGlobal;
import com.brametor.business.JsonClient;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.domain.ReplayPlaybarItem;
import com.brametor.domain.Vod;
import com.brametor.player.main.AppGlobal;
import com.brametor.player.main.MainActivity;
import com.brametor.utils.Helper;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplayPlaybarFragment extends BackHandledFragment {

	private SeekBar replay_seek_bar;
	private GridView playbar_buttons_grid;
	private TextView replay_current_time, replay_duration, story_title, story_info, story_description, playbar_status;
	private ScrollView story_wrapper;

	private String description, info, title, durationText;

	/**
	 * Mirror of the seek bar position, kept in step by onProgressChanged and the seek methods. The
	 * time formatting treats it as seconds, with 3600 per hour.
	 */
	private int currentProgress;
	public static final String TAG_REPLAY = "replay";
	public static final String TAG_PVR = "pvr";
	public static final String TAG_VOD = "vod";
	private static final String TAG_PLAY = "play";
	private static final String TAG_PAUSE = "pause";
	/**
	 * Play/pause state flipped by playPause. It starts empty, and playPause treats any value other
	 * than TAG_PLAY as paused, so the very first press plays.
	 */
	private String tag = "";

	private ReplayPlaybarAdapter adapter;

	private static final int FAST_FORWARD_30_SEC = 30;
	private static final int FAST_FORWARD_X2 = 2;
	private static final int FAST_FORWARD_X4 = 4;
	private static final int FAST_FORWARD_X8 = 8;
	private static final int FAST_FORWARD_X16 = 16;
	private static final String FORWARD = "forward";

	private static final int REWIND_30_SEC = 30;
	/**
	 * Rewind levels are negative factors handed to the same setPlaybackSpeed calls as fast
	 * forward, so the sign alone selects reverse playback.
	 */
	private static final int REWIND_X2 = -2;
	private static final int REWIND_X4 = -4;
	private static final int REWIND_X8 = -8;
	private static final int REWIND_X16 = -16;
	private static final String REWIND = "rewind";

	private static final String STATUS_PLAYING = "Playing";
	private static final String STATUS_STOPPED = "Stopped";
	private static final String STATUS_PAUSED = "Paused";
	private static final String STATUS_FAST_FORWARD_X2 = "Fast Forward x2";
	private static final String STATUS_FAST_FORWARD_X4 = "Fast Forward x4";
	private static final String STATUS_FAST_FORWARD_X8 = "Fast Forward x8";
	private static final String STATUS_FAST_FORWARD_X16 = "Fast Forward x16";
	private static final String STATUS_REWIND_X2 = "Rewind x2";
	private static final String STATUS_REWIND_X4 = "Rewind x4";
	private static final String STATUS_REWIND_X8 = "Rewind x8";
	private static final String STATUS_REWIND_X16 = "Rewind x16";

	/**
	 * A value of 1 means no speed run is active. fastForward's timer task only acts while this is
	 * 1, and playPause and the direction switch reset it to 1.
	 */
	private int currentFfSpeed = 1;
	private int currentRwSpeed = 1;
	/**
	 * Set only by updateProgress and zero until the first update. seek30SecFront uses it as its
	 * upper bound and seekToEnd uses it as the target.
	 */
	private int maxPosition;
	private int newPosition = 0;

	/**
	 * One timer shared by fastForward and rewind. When it is non-null a speed run is in progress
	 * and another press only steps the speed; playPause cancels it and sets it back to null.
	 */
	private Timer ffrTimer = null;
	private String currentDirection = "";
	private Channel channel = null;
	private Program program = null;
	private Vod vod = null;
	/**
	 * Media type from setData. Most handlers call equals on it directly, so setData must run
	 * before any button, key or seek-bar event.
	 */
	private String currentTag = null;
	/**
	 * Auto-hide timer for the story panel; it is replaced each time the panel opens and cancelled
	 * when the panel is closed by hand.
	 */
	private Timer storyTimer;

	private String status = "";

	/**
	 * Set by fastForward and rewind so that the next playPause returns to normal speed instead of
	 * toggling pause.
	 */
	private boolean fromFfRw = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// init must run on the inflated view before it is returned, because every handler relies
		// on the fields and listeners it sets up.
		View view = inflater.inflate(R.layout.fragment_playbar_replay,
				container, false);
		init(view);
		return view;
	}

	/**
	 * The null check lets the host call this before onCreateView has run without failing.
	 */
	public void hideStoryDialog() {
		if (story_wrapper != null && story_wrapper.getVisibility() == View.VISIBLE) {
			story_wrapper.setVisibility(View.GONE);
		}
	}

	/**
	 * Used by seekToEnd for replay. The next program in the guide is only played as a replay if it
	 * has already ended; otherwise, or when there is no next program, playback falls back to the
	 * channel's live stream.
	 */
	private void playNextProgram(Channel channel2, Program program2) {
		if(BusinessGlobal.replayEnabled == 0) {
			Toast.makeText(getActivity(), R.string.action_not_allowed, Toast.LENGTH_LONG).show();
			return;
		}
		Program nextProgram = ProgramDataAdapter.getNextProgram(program2);
		// Comparing the end time with the clock excludes a next program that is still running or
		// lies in the future, since there would be nothing complete to replay.
		if (nextProgram != null && nextProgram.endTime.getTime() < System.currentTimeMillis()) {
			((PlayerCallback) getActivity()).playProgram(channel2.id, nextProgram.id);
		} else {
			((PlayerCallback) getActivity()).playLiveStream(channel2);
		}
	}

	/**
	 * Returns the bar to its initial playing state. Because tag becomes TAG_PLAY, the next
	 * playPause pauses, and the zeroed seek bar and labels wait for the next updateProgress and
	 * updateTime.
	 */
	public void resetPlayButton() {
		tag = TAG_PLAY;
		currentFfSpeed = 1;
		currentRwSpeed = 1;
		replay_seek_bar.setProgress(0);
		replay_current_time.setText("0:00:00");
		replay_duration.setText("0:00:00");
	}

	/**
	 * Stores what is playing and prepares title, info and description for the story panel. A type
	 * other than the three known tags stores the objects but leaves the story text unchanged.
	 */
	public void setData(Channel channel, Program program, Vod vod, String type) {

		this.channel = channel;
		this.program = program;
		currentTag = type;
		this.vod = vod;

		// type must be non-null here. For VOD a null vod keeps the previous story text.
		if (type.equals(TAG_VOD)) {
			if (vod != null) {
				title = vod.name;
				info = this.getVodInfo(vod);
				description = this.getVodDescription(vod);
			}
		} else if (type.equals(TAG_REPLAY) || type.equals(TAG_PVR)) {
			if (program != null) {
				title = program.name;
				// Info is the rating followed by the length in whole minutes; for example, a
				// rating of PG with a 20:00 to 21:30 slot gives "PG 90m".
				info = program.rating
						+ " "
						+ String.valueOf(TimeUnit.MILLISECONDS
								.toMinutes(program.endTime.getTime()
										- program.startTime.getTime())) + "m";
				description = program.description;
			}
		}
	}

	public String getType() {
		return currentTag;
	}

	/**
	 * Builds the VOD info line from production year, rating and duration, treating null, empty and
	 * the literal text "null" as missing. It returns null if any exception is thrown.
	 */
	private String getVodInfo(Vod vod) {
		try {
			String channel_genre = "";
			if (vod.productionYear != null && !vod.productionYear.isEmpty()
					&& !vod.productionYear.equals("null")) {
				channel_genre = vod.productionYear;
			}
			String channel_length = "";
			if (vod.rating != null && !vod.rating.isEmpty()
					&& !vod.rating.equals("null")) {
				channel_length = vod.rating;
			}

			String channel_rating = "";
			if (vod.duration != null && !vod.duration.isEmpty()
					&& !vod.duration.equals("null")) {
				channel_rating = vod.duration + "m";
			}

			// Missing parts stay as empty slots, so a 2010 title with no rating and a duration of
			// 95 gives "2010  95m" with a double space; showDescriptionDialog trims only the ends.
			return String.format("%s %s %s", channel_genre,
					channel_length, channel_rating);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Joins the description, actors and director, separating sections with a blank line and
	 * applying the same missing-value rules as getVodInfo. When only actors are present, the
	 * result starts with the blank line.
	 */
	private String getVodDescription(Vod vod) {
		try {
			StringBuilder text = new StringBuilder();
			if (vod.description != null && !vod.description.isEmpty()
					&& !vod.description.equals("null")) {
				text.append(vod.description.trim());
			}

			if (vod.actors != null && !vod.actors.isEmpty()
					&& !vod.actors.equals("null")) {
				text.append("\n\n");
				text.append("Actors: ");
				text.append(vod.actors.trim());
			}

			if (vod.director != null && !vod.director.isEmpty()
					&& !vod.director.equals("null")) {
				text.append("\n\n");
				text.append("Director: ");
				text.append(vod.director.trim());
			}

			return text.toString();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Binds the views and builds the button grid. The handlers below refer to buttons by grid
	 * position, so the order of the adapter.add calls is part of the contract.
	 */
	private void init(View view) {
		playbar_status = (TextView) view.findViewById(R.id.playbar_status);
		replay_seek_bar = (SeekBar) view.findViewById(R.id.replay_seek_bar);
		replay_current_time = (TextView) view
				.findViewById(R.id.replay_current_time);
		replay_duration = (TextView) view.findViewById(R.id.replay_duration);
		playbar_buttons_grid = (GridView) view
				.findViewById(R.id.playbar_buttons_grid);
		story_wrapper = (ScrollView) view.findViewById(R.id.story_wrapper);

		story_title = (TextView) view.findViewById(R.id.story_title);
		story_info = (TextView) view.findViewById(R.id.story_info);
		story_description = (TextView) view
				.findViewById(R.id.story_description);

		adapter = new ReplayPlaybarAdapter(getActivity());

		// The positions 0 to 15 set by these calls are the ones the click handler and the
		// getItem(8), (9), (10) and (12) lookups depend on; inserting or reordering an item shifts
		// all of them. The four tagged items carry an on/off state in their tag.
		adapter.add(new ReplayPlaybarItem(R.drawable.replay_previous, null));
		adapter.add(new ReplayPlaybarItem(R.drawable.replay_rewind, null));
		adapter.add(new ReplayPlaybarItem(R.drawable.replay_rewind_30, null));
		adapter.add(new ReplayPlaybarItem(R.drawable.replay_forward_30, null));
		adapter.add(new ReplayPlaybarItem(R.drawable.replay_play_pause, null));
		adapter.add(new ReplayPlaybarItem(R.drawable.replay_fast_forward, null));
		adapter.add(new ReplayPlaybarItem(R.drawable.replay_next, null));
		adapter.add(new ReplayPlaybarItem(R.drawable.replay_stop, null));
		adapter.add(new ReplayPlaybarItem(R.drawable.replay_cc, "cc-off"));
		adapter.add(new ReplayPlaybarItem(R.drawable.replay_dv, "dv-off"));
		adapter.add(new ReplayPlaybarItem(R.drawable.replay_pc, "pc-off"));
		adapter.add(new ReplayPlaybarItem(R.drawable.replay_vol, null));
		adapter.add(new ReplayPlaybarItem(R.drawable.replay_fav, "fav-off"));
		adapter.add(new ReplayPlaybarItem(R.drawable.replay_story, null));
		adapter.add(new ReplayPlaybarItem(R.drawable.replay_menu, null));
		adapter.add(new ReplayPlaybarItem(R.drawable.replay_quit, null));

		playbar_buttons_grid.setAdapter(adapter);
		// Sixteen columns place all sixteen buttons in a single row.
		playbar_buttons_grid.setNumColumns(16);

		// setup seek bar
		replay_seek_bar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							// Swaps the thumb drawable so that focus is visible when the bar is
							// driven by the remote's arrow keys.
							@Override public void onFocusChange(View v, boolean hasFocus) {
								if(hasFocus) {
									replay_seek_bar.setThumb(getResources().getDrawable(R.drawable.focused_seekbar_thumb));
								} else {
									replay_seek_bar.setThumb(getResources().getDrawable(R.drawable.custom_seekbar_thumb));
								}
							}
						});

		replay_seek_bar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					int seekbarwidth = replay_seek_bar.getWidth();
					int max = replay_seek_bar.getMax();

					// map the touch x coordinate onto the seek bar range
					float touchSeekBarPost = event.getX() / seekbarwidth * max;
					// Maps the touch position linearly onto the bar's range; on a 1000-pixel-wide
					// bar with max 3600, a touch at x = 250 seeks to 900.
					int position = (int) touchSeekBarPost;

					if (currentTag.equals(TAG_VOD)) {
						((PlayerCallback) getActivity()).vodSeekTo(position,
								false);
					} else {
						((PlayerCallback) getActivity()).seekTo(position);
					}
				}
				// Returning false lets the SeekBar still handle the touch, so dragging works and
				// onStopTrackingTouch seeks again to the final position.
				return false;
			}
		});

		replay_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (currentTag.equals(TAG_VOD)) {
					((PlayerCallback) getActivity()).vodSeekTo(
							currentProgress, false);
				} else {
					((PlayerCallback) getActivity()).seekTo(currentProgress);
				}
				status = STATUS_PLAYING;
				Helper.log("PLAYBAR STATUS: " + status);
				changeStatus(status);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This also fires for programmatic setProgress calls, such as those from
				// updateProgress, which keeps currentProgress equal to the bar at all times.
				currentProgress = progress;
			}
		});

		playbar_buttons_grid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Positions match the order the items were added in init.
						if (position == 0) {
							// previous
							seekToStart();
						} else if (position == 1) {
							// rewind
							rewind();
						} else if (position == 2) {
							// 30 sec back
							seek30SecBack();
						} else if (position == 3) {
							// 30 sec forward
							seek30SecForward();
						} else if (position == 4) {
							// play/pause
							playPause();
						} else if (position == 5) {
							// fast forward
							fastForward();
						} else if (position == 6) {
							// next
							seekToEnd();
						} else if (position == 7) {
							// stop
							((PlayerCallback) getActivity()).openPreviousFragmentFromPlaybar();
						} else if (position == 8) {
							// closed captions
							if (currentTag.equals(TAG_VOD)) {
								((PlayerCallback) getActivity())
										.toggleClosedCaptions(true);
							} else {
								((PlayerCallback) getActivity())
										.toggleClosedCaptions(false);
							}

							// The on/off state is read from the clicked view's tag and written
							// into item 8 of the adapter. A null tag leaves the icon unchanged,
							// even though captions were still toggled above.
							String tag = (String) view.getTag();
							if (tag != null) {
								ReplayPlaybarItem item = (ReplayPlaybarItem) adapter
										.getItem(8);
								if (tag.equals("cc-off")) {
									item.image = R.drawable.replay_cc_active;
									item.tag = "cc-on";
								} else if (tag.equals("cc-on")) {
									item.image = R.drawable.replay_cc;
									item.tag = "cc-off";
								}
								adapter.notifyDataSetChanged();
							}

						} else if (position == 9) {
							// audio track
							((PlayerCallback) getActivity()).toggleAudioTrack();
							// The same tag-driven icon flip as the caption button, applied to item
							// 9.
							String tag = (String) view.getTag();
							if (tag != null) {
								ReplayPlaybarItem item = (ReplayPlaybarItem) adapter
										.getItem(9);
								if (tag.equals("dv-off")) {
									item.image = R.drawable.replay_dv_active;
									item.tag = "dv-on";
								} else if (tag.equals("dv-on")) {
									item.image = R.drawable.replay_dv;
									item.tag = "dv-off";
								}
								adapter.notifyDataSetChanged();
							}
						} else if (position == 10) {
							// parental control
							((PlayerCallback) getActivity())
									.toggleParentalControl(false);
						} else if (position == 11) {
							// volume: keep the level, show the volume UI and play a sound
							try {
								AudioManager audio = (AudioManager) getActivity()
										.getSystemService(
												MainActivity.AUDIO_SERVICE);
								// Any exception from the audio service is caught and logged, so
								// the volume button cannot bring down the click handler.
								audio.adjustVolume(AudioManager.ADJUST_SAME, 5);
							} catch (Exception ex) {
								Helper.log("AudioManager " + ex);
							}

						} else if (position == 12) {
							String tag;
							// For replay and pvr, the button's tag decides the action: "fav-on"
							// cancels the program's recording and "fav-off" schedules one. Each is
							// gated on the pvr feature flag, and nothing happens without a
							// program.
							if (!currentTag.equals(TAG_VOD)) {

								if(BusinessGlobal.pvrEnabled == 0) {
									Toast.makeText(getActivity(), R.string.action_not_allowed, Toast.LENGTH_LONG).show();
									return;
								}

								tag = (String) view.getTag();
								if (tag != null) {
									if (tag.equals("fav-on")) {
										// cancel the scheduled recording
										if (program != null) {
											cancelRecording(program.id, program.channelId, program.recordingId);
										}
									} else if (tag.equals("fav-off")) {
										// schedule a recording
										if (program != null) {
											scheduleProgram(program.id,
													program.channelId);
										}
									}
								}
							} else {

								if(BusinessGlobal.vodEnabled == 0) {
									Toast.makeText(getActivity(), R.string.action_not_allowed, Toast.LENGTH_LONG).show();
									return;
								}

								// For VOD, favourite state is looked up and toggled through
								// MainActivity rather than the tag, and the icon is updated later
								// through changeFavButton or populatePlaybar.
								Integer vod_id = vod.vodId;
								// check if vod is fav or not
								boolean isFav = ((MainActivity) getActivity())
										.isVodFav(String.valueOf(vod_id));
								((MainActivity) getActivity())
										.toggleFavoriteVod(
												String.valueOf(vod_id), isFav);
							}
						} else if (position == 13) {
							// story
							showDescriptionDialog();
						} else if (position == 14) {
							// menu
							((PlayerCallback) getActivity()).showMenu();
						} else if (position == 15) {
							// quit
							((PlayerCallback) getActivity())
									.quitApplication();
						}
					}
				});
	}

	/**
	 * Sets the favourite icon and tag at index 12 so that the next press of that button takes the
	 * matching branch in the click handler.
	 */
	public void changeFavButton(boolean isFav) {
		ReplayPlaybarItem item = (ReplayPlaybarItem) adapter.getItem(12);

		if (isFav) {
			item.image = R.drawable.replay_fav_active;
			item.tag = "fav-on";
		} else {
			item.image = R.drawable.replay_fav;
			item.tag = "fav-off";
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Key events are ignored while the bar is hidden, leaving them to other handlers.
		if(!isVisible()) {
			return false;
		}

		Helper.log("onKeyDown replay playbar " + keyCode);
		AppGlobal.lastUserActivity = System.currentTimeMillis();

		// The arrows only seek when the seek bar has focus. If the left arrow arrives without
		// focus, execution reaches the right-arrow case, whose identical focus check also fails,
		// so false is returned.
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if(replay_seek_bar.hasFocus()) {
					seek30SecBack();
					return true;
				}
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(replay_seek_bar.hasFocus()) {
					seek30SecFront();
					return true;
				}
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(!isVisible()) {
			return false;
		}

		Helper.log("onKeyDown replay playbar " + keyCode);
		AppGlobal.lastUserActivity = System.currentTimeMillis();

		switch (keyCode) {
			// Maps remote media keys onto the same actions as the grid buttons; page up and page
			// down act as fast forward and rewind.
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				playPause();
				return true;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				((PlayerCallback) getActivity()).openPreviousFragmentFromPlaybar();
				return true;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				seekToEnd();
				return true;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				seekToStart();
				return true;
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				rewind();
				return true;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				fastForward();
				return true;
			case KeyEvent.KEYCODE_PAGE_UP:
				fastForward();
				return true;
			case KeyEvent.KEYCODE_PAGE_DOWN:
				rewind();
				return true;
		}

		return false;
	}

	/**
	 * Key-driven 30-second jump forward. It is bounded by maxPosition, and at or past that point
	 * it does nothing rather than jumping to the end.
	 */
	public void seek30SecFront() {
		int newPosition = replay_seek_bar.getProgress() + FAST_FORWARD_30_SEC;

		Helper.log("seek30SecFront: " + newPosition);

		// For example, progress 3550 with maxPosition 3600 gives 3580, which seeks; progress 3580
		// gives 3610 and is ignored.
		if (newPosition < maxPosition) {
			currentProgress = newPosition;
			replay_seek_bar.setProgress(newPosition);

			if (currentTag.equals(TAG_VOD)) {
				((PlayerCallback) getActivity()).vodSeekTo(newPosition, false);
			} else {
				((PlayerCallback) getActivity()).seekTo(newPosition);
			}

			// Splits seconds into h:mm:ss; 3725 becomes 1 hour, 2 minutes and 5 seconds, shown as
			// "1:02:05".
			int hours = (newPosition / 3600); 
			int mins = ((newPosition % 3600) / 60); 
			int secs = (newPosition % 60);
			final String currentTimeText = String.format(
					"%d:%02d:%02d", hours, mins, secs);

			hours = (replay_seek_bar.getMax() / 3600); 
			mins = ((replay_seek_bar.getMax() % 3600) / 60); 
			secs = (replay_seek_bar.getMax() % 60);  

			final String maxTimeText = String.format(
					"%d:%02d:%02d", hours, mins, secs);

			// The label update is posted to the UI thread even though the key handlers already run
			// there.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateTime(currentTimeText, maxTimeText);
				}
			});

			status = STATUS_PLAYING;
			Helper.log("PLAYBAR STATUS: " + status);
			changeStatus(status);
		}
	}

	/**
	 * Sets the initial state of the caption, audio, parental and favourite buttons. A null or
	 * false argument shows the off icon, and a single notifyDataSetChanged at the end redraws all
	 * four.
	 */
	public void populatePlaybar(Boolean cc, Boolean dv, Boolean pc, Boolean fav) {
		ReplayPlaybarItem item = (ReplayPlaybarItem) adapter.getItem(8);
		if (item != null) {
			if (cc != null && cc) {
				// cc on
				item.image = R.drawable.replay_cc_active;
				item.tag = "cc-on";
			} else {
				// cc off
				item.image = R.drawable.replay_cc;
				item.tag = "cc-off";
			}
		}

		item = (ReplayPlaybarItem) adapter.getItem(9);
		if (item != null) {
			if (dv != null && dv) {
				// dv on
				item.image = R.drawable.replay_dv_active;
				item.tag = "dv-on";
			} else {
				// dv off
				item.image = R.drawable.replay_dv;
				item.tag = "dv-off";
			}
		}

		item = (ReplayPlaybarItem) adapter.getItem(10);
		if (item != null) {
			if (pc != null && pc) {
				// pc on
				item.image = R.drawable.replay_pc_active;
				item.tag = "pc-on";
			} else {
				// pc off
				item.image = R.drawable.replay_pc;
				item.tag = "pc-off";
			}
		}

		item = (ReplayPlaybarItem) adapter.getItem(12);
		if (item != null) {
			if (fav != null && fav) {
				// fav on
				item.image = R.drawable.replay_fav_active;
				item.tag = "fav-on";
			} else {
				// fav off
				item.image = R.drawable.replay_fav;
				item.tag = "fav-off";
			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Re-reads the program from the local store, sends a pvr "add" request on a background thread,
	 * and on success records the recording locally, in the guide cache and on the favourite icon.
	 * Any failure, including a malformed response, shows the scheduling-failed toast.
	 */
	private void scheduleProgram(final long programId, final int channelId) {

		final Program program = ProgramDataAdapter.getProgram(programId, channelId);

		if(program != null) {
			final String recordingType = getRecordingType();

			// Time units are detected by digit count. A timestamp as long as the current time in
			// milliseconds is taken to be in milliseconds and divided by 1000; a shorter one,
			// already in seconds, is sent unchanged.
			String s = String.valueOf(System.currentTimeMillis());
			int length = s.length();
			String startTime = String.valueOf(program.startTime.getTime());
			String endTime = String.valueOf(program.endTime.getTime());
			// times given in milliseconds are sent in seconds
			if (startTime.length() == length) {
				startTime = String
						.valueOf(program.startTime.getTime() / 1000);
			}
			if (endTime.length() == length) {
				endTime = String.valueOf(program.endTime.getTime() / 1000);
			}

			final String startTimeStr = startTime;
			final String endTimeStr = endTime;

			final Bundle params = new Bundle();
			params.putString("customer_id", String.valueOf(BusinessGlobal.userId));
			params.putString("start_time", startTimeStr);
			params.putString("end_time", endTimeStr);
			params.putString("recording_type", recordingType);
			params.putString("channel_id", String.valueOf(channelId));

			// The request runs off the UI thread. Results touch the UI only through runOnUiThread,
			// and only after checking that the fragment still has an activity.
			new Thread(new Runnable() {
				@Override
				public void run() {

					JsonClient jsonClient = new JsonClient();
					JSONArray response = jsonClient.read(JsonClient.ApiMethod.pvr,
							"add", params);

					Helper.log("schedule program recording response: " + response);

					if (response != null) {
						try {
							JSONObject jo = response.getJSONObject(0);
							boolean success = jo.getInt("success") == 1;
							if (success) {

								int recording = 0;

								// A program that has already ended is recorded with state 2, and
								// one still running or upcoming with state 1.
								if(program.endTime.getTime() < System.currentTimeMillis()) {
									recording = 2;
								} else {
									recording = 1;
								}

								ProgramDataAdapter.updateRecording(programId, channelId, recording);

								int recording_id = jo.getInt("recording_id");
								// The server-issued recording id is stored on the fragment's
								// current program so that a later press of the favourite button
								// can cancel it.
								ReplayPlaybarFragment.this.program.recordingId = recording_id;

								refreshProgramInCache(channelId, programId, recording, recording_id, recordingType);

								ProgramDataAdapter.updateRecording(programId, channelId, 2);
								ProgramDataAdapter.updateRecordingId(programId, channelId,recording_id);
								ProgramDataAdapter.updateRecordingType(programId, channelId,recordingType);

								// The fragment may have been detached while the request was in
								// flight; in that case the local updates above stand but the UI is
								// left alone.
								final Activity activity = getActivity();
								if (activity == null) {
									return;
								}
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ReplayPlaybarItem item = (ReplayPlaybarItem) adapter.getItem(12);
										if (item != null) {
											item.image = R.drawable.replay_fav_active;
											item.tag = "fav-on";
											adapter.notifyDataSetChanged();
										}

										// force pvr panel to refresh data
										((MainActivity) activity).refreshPvrData();
									}
								});

							} else {
								showUnableToScheduleRecordingToast();
							}
						} catch (Exception ex) {
							showUnableToScheduleRecordingToast();
						}
					} else {
						showUnableToScheduleRecordingToast();
					}
				}
			}).start();
		}
	}

	/**
	 * Maps the controller setting to the recording type sent to the server; 0 gives "PVR", and any
	 * other value gives "nPVR".
	 */
	private String getRecordingType() {
		if(AppGlobal.businessController.recprdingType == 0) {
			return "PVR";
		} else if(AppGlobal.businessController.recprdingType == 1) {
			return "nPVR";
		}
		return "nPVR";
	}

	/**
	 * Safe to call from background threads, because it posts the toast to the UI thread and does
	 * nothing once the fragment has no activity.
	 */
	private void showUnableToScheduleRecordingToast() {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String recordingFailedMessage = activity.getResources().getString(R.string.scheduling_failed);
				Toast.makeText(activity, recordingFailedMessage, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Any exception, including from the cast when the activity is missing, is swallowed, so a
	 * cache refresh problem never aborts the recording flow that called it.
	 */
	public void refreshProgramInCache(int channelId, long programId, int ifRecording, int recordingId, String recordingType) {
		try{
			((PlayerCallback) getActivity()).refreshProgramInEPGCache(channelId, programId, ifRecording, recordingId, recordingType);
		}catch (Exception ex){}
	}

	/**
	 * Sends a pvr "delete" request for the recording id on a background thread. On success it
	 * clears the local recording state and cache entry and switches the favourite icon off; every
	 * failure path logs and shows the delete-failed toast.
	 */
	private void cancelRecording(final long programId, final int channelId, final int recordingId) {

		final Bundle params = new Bundle();
		params.putInt("recording_id", recordingId);

		new Thread(new Runnable() {
			@Override
			public void run() {
				JsonClient jsonClient = new JsonClient();
				JSONArray response = jsonClient.read(JsonClient.ApiMethod.pvr,"delete", params);

				Helper.log("delete program recording response: " + response);

				if (response != null) {
					try {
						JSONObject jo = response.getJSONObject(0);
						boolean success = jo.getInt("success") == 1;
						if (success) {
							ProgramDataAdapter.updateRecording(programId, channelId, 0);

							// Zero and null clear the recording state, id and type for this
							// program in the guide cache.
							refreshProgramInCache(channelId, programId, 0, 0, null);

							// update ui
							final Activity activity = getActivity();
							if (activity == null) {
								return;
							}
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ReplayPlaybarItem item = (ReplayPlaybarItem) adapter.getItem(12);
									if (item != null) {
										item.image = R.drawable.replay_fav;
										item.tag = "fav-off";
										adapter.notifyDataSetChanged();
									}

									// force pvr panel to refresh data
									((MainActivity) activity).refreshPvrData();
								}
							});
						} else {
							Helper.log("program recording response err1");
							showUnableToDeleteScheduledRecordingToast();
						}
					} catch (Exception ex) {
						Helper.log("program recording response err2: " + ex);
						ex.printStackTrace();
						showUnableToDeleteScheduledRecordingToast();
					}
				} else {
					Helper.log("program recording response err1");
					showUnableToDeleteScheduledRecordingToast();
				}
			}
		}).start();
	}

	/**
	 * Like the scheduling toast, it posts to the UI thread and is skipped when the fragment is
	 * detached.
	 */
	private void showUnableToDeleteScheduledRecordingToast() {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String recordingFailedMessage = activity.getResources().getString(R.string.deleting_scheduled_recording_failed);
				Toast.makeText(activity, recordingFailedMessage, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The null check covers calls made before the views are bound.
	 */
	private void changeStatus(final String status) {
		if (playbar_status != null) {
			playbar_status.setText(status);
		}
	}

	/**
	 * Toggles the story panel. Opening it fills the title, info and description and starts a
	 * one-minute auto-hide, while closing it cancels that timer. An empty title keeps whatever
	 * text the title view already had.
	 */
	private void showDescriptionDialog() {

		if (story_wrapper.getVisibility() == View.VISIBLE) {
			// hide show content
			story_wrapper.setVisibility(View.GONE);

			if (storyTimer != null) {
				storyTimer.cancel();
			}

		} else {
			// show story
			story_wrapper.setVisibility(View.VISIBLE);

			initStoryTimer();

			if (this.title != null && !this.title.isEmpty()) {
				story_title.setText(this.title.trim());
			}

			if (this.info != null && !this.info.isEmpty()) {
				story_info.setVisibility(View.VISIBLE);
				story_info.setText(this.info.trim());
			} else {
				story_info.setVisibility(View.INVISIBLE);
			}

			if (this.description != null && !this.description.isEmpty()) {
				// Each run of two whitespace characters is removed, so "a  b" becomes "ab" and "a
				// b" becomes "a b". The cleaned text is stored back, so reopening the panel
				// applies the rule again.
				this.description = this.description.trim().replaceAll(
						"\\s{2}", "");
				story_description.setVisibility(View.VISIBLE);
				story_description.setText(this.description.trim());
			} else {
				story_description.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Any earlier timer is cancelled first, so only the most recent opening of the panel can hide
	 * it.
	 */
	private void initStoryTimer() {
		if (storyTimer != null) {
			storyTimer.cancel();
			storyTimer = null;
		}

		storyTimer = new Timer();
		// The task runs on a timer thread, so hiding is posted to the UI thread; if the panel was
		// closed by hand in the meantime, the visibility check makes this a no-op.
		storyTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (story_wrapper.getVisibility() == View.VISIBLE) {
							story_wrapper.setVisibility(View.GONE);
						}
					}
				});
			}
		}, 60000);

	}

	/**
	 * The first press starts a timer that moves to x2, and each later press steps x2 to x4 to x8
	 * to x16 and back to x2. Each step updates the status label and sends the speed to the player.
	 */
	public void fastForward() {

		 ((PlayerCallback) getActivity()).showPlaybarPvrFragment();
		 ((PlayerCallback) getActivity()).cancelPrvPlaybarTimer();

		this.fromFfRw = true;

		if (currentDirection.equals(REWIND)) {
			// invert
			if (ffrTimer != null) {
				ffrTimer.cancel();
				ffrTimer = null;

				currentFfSpeed = 1;
				currentRwSpeed = 1;
			}
		}

		// The task runs immediately and then every second, but it only acts while the speed is 1.
		// After its first run sets x2 it is idle, and the timer stays only as a marker that a run
		// is active.
		if (ffrTimer == null) {
			ffrTimer = new Timer();

			ffrTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (currentFfSpeed == 1) {
						currentFfSpeed = FAST_FORWARD_X2;
						status = STATUS_FAST_FORWARD_X2;
						Helper.log("PLAYBAR STATUS: " + status);
						// The task runs on the timer thread, so the label change is posted to the
						// UI thread, while the speed is sent directly from this thread.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								changeStatus(status);
							}
						});

						setPlaybackSpeedFastForward();
					}
				}
			}, 0, 1000);
		} else {
			// fast forward
			if (currentFfSpeed == FAST_FORWARD_X2) {
				Helper.log("currentSpeed FAST_FORWARD_X2: " + currentFfSpeed);
				currentFfSpeed = FAST_FORWARD_X4;
				status = STATUS_FAST_FORWARD_X4;
				Helper.log("PLAYBAR STATUS: " + status);
				changeStatus(status);

				setPlaybackSpeedFastForward();
			} else if (currentFfSpeed == FAST_FORWARD_X4) {
				Helper.log("currentSpeed FAST_FORWARD_X4: " + currentFfSpeed);
				currentFfSpeed = FAST_FORWARD_X8;
				status = STATUS_FAST_FORWARD_X8;
				Helper.log("PLAYBAR STATUS: " + status);
				changeStatus(status);

				setPlaybackSpeedFastForward();
			} else if (currentFfSpeed == FAST_FORWARD_X8) {
				Helper.log("currentSpeed FAST_FORWARD_X8: " + currentFfSpeed);
				currentFfSpeed = FAST_FORWARD_X16;
				status = STATUS_FAST_FORWARD_X16;
				Helper.log("PLAYBAR STATUS: " + status);
				changeStatus(status);

				setPlaybackSpeedFastForward();
			} else if (currentFfSpeed == FAST_FORWARD_X16) {
				Helper.log("currentSpeed FAST_FORWARD_X16: " + currentFfSpeed);
				currentFfSpeed = FAST_FORWARD_X2;
				status = STATUS_FAST_FORWARD_X2;
				Helper.log("PLAYBAR STATUS: " + status);
				changeStatus(status);

				setPlaybackSpeedFastForward();
			} else {
				currentFfSpeed = FAST_FORWARD_X2;

				status = STATUS_FAST_FORWARD_X2;
				Helper.log("PLAYBAR STATUS: " + status);
				changeStatus(status);

				setPlaybackSpeedFastForward();
			}
		}
	}

	/**
	 * Mirror of fastForward for reverse. The first press starts at x2 through the timer, and later
	 * presses cycle -2 to -4 to -8 to -16 and back to -2.
	 */
	public void rewind() {

		((PlayerCallback) getActivity()).showPlaybarPvrFragment();
		((PlayerCallback) getActivity()).cancelPrvPlaybarTimer();

		this.fromFfRw = true;

		if (currentDirection.equals(FORWARD)) {
			if (ffrTimer != null) {
				ffrTimer.cancel();
				ffrTimer = null;

				currentFfSpeed = 1;
				currentRwSpeed = 1;
			}
		}

		if (ffrTimer == null) {
			ffrTimer = new Timer();
			ffrTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (currentRwSpeed == 1) {
						currentRwSpeed = REWIND_X2;
						status = STATUS_REWIND_X2;
						Helper.log("PLAYBAR STATUS: " + status);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								changeStatus(status);
							}
						});
						setPlaybackSpeedRewind();
					}

				}
			}, 0, 1000);
		} else {
			if (currentRwSpeed == REWIND_X2) {
				Helper.log("currentSpeed REWIND_X2: " + currentRwSpeed);
				currentRwSpeed = REWIND_X4;

				status = STATUS_REWIND_X4;
				Helper.log("PLAYBAR STATUS: " + status);
				changeStatus(status);

				setPlaybackSpeedRewind();
			} else if (currentRwSpeed == REWIND_X4) {
				Helper.log("currentSpeed REWIND_X4: " + currentRwSpeed);
				currentRwSpeed = REWIND_X8;
				status = STATUS_REWIND_X8;
				Helper.log("PLAYBAR STATUS: " + status);
				changeStatus(status);

				setPlaybackSpeedRewind();
			} else if (currentRwSpeed == REWIND_X8) {
				Helper.log("currentSpeed REWIND_X8: " + currentRwSpeed);
				currentRwSpeed = REWIND_X16;
				status = STATUS_REWIND_X16;
				Helper.log("PLAYBAR STATUS: " + status);
				changeStatus(status);

				setPlaybackSpeedRewind();
			} else if (currentRwSpeed == REWIND_X16) {
				Helper.log("currentSpeed REWIND_X16: " + currentRwSpeed);
				currentRwSpeed = REWIND_X2;
				status = STATUS_REWIND_X2;
				Helper.log("PLAYBAR STATUS: " + status);
				changeStatus(status);

				setPlaybackSpeedRewind();
			} else {
				currentRwSpeed = REWIND_X2;
				status = STATUS_REWIND_X2;
				Helper.log("PLAYBAR STATUS: " + status);
				changeStatus(status);

				setPlaybackSpeedRewind();
			}
		}
	}

	/**
	 * Sends the current fast-forward factor to the VOD or non-VOD speed control, depending on the
	 * media type.
	 */
	private void setPlaybackSpeedFastForward() {
		Helper.log("setPlaybackSpeedFastForward: " + currentFfSpeed);

		if (currentTag.equals(TAG_VOD)) {
			((MainActivity) getActivity())
					.vodSetPlaybackSpeed(currentFfSpeed);
		} else {
			((MainActivity) getActivity())
					.setPlaybackSpeed(currentFfSpeed);
		}
	}

	/**
	 * Sends the current, negative, rewind factor through the same speed controls used for fast
	 * forward.
	 */
	private void setPlaybackSpeedRewind() {

		Helper.log("setPlaybackSpeedRewind: " + currentRwSpeed);

		if (currentTag.equals(TAG_VOD)) {
			((MainActivity) getActivity())
					.vodSetPlaybackSpeed(currentRwSpeed);
		} else {
			((MainActivity) getActivity())
					.setPlaybackSpeed(currentRwSpeed);
		}
	}

	/**
	 * Always ends any speed run first by resetting both speeds and cancelling the shared timer.
	 * After a fast-forward or rewind press it returns to normal speed and playing; otherwise it
	 * toggles between pause and play on the stored tag.
	 */
	public void playPause() {

		currentFfSpeed = 1;
		currentRwSpeed = 1;

		if (ffrTimer != null) {
			ffrTimer.cancel();
			ffrTimer.purge();
			ffrTimer = null;
		}

		Helper.log("fromFfRw: " + this.fromFfRw);
		if (this.tag != null) {
			// The flag is cleared here, so only the first playPause after a speed run returns to
			// speed 1, and the next one toggles pause normally.
			if (this.fromFfRw) {
				this.fromFfRw = false;
				// fast forward has been pressed - change to playing speed
				if (currentTag.equals(TAG_VOD)) {
					((MainActivity) getActivity()).vodSetPlaybackSpeed(1);
				} else {
					((MainActivity) getActivity()).setPlaybackSpeed(1);
				}
				status = STATUS_PLAYING;
				Helper.log("PLAYBAR STATUS: " + status);
				changeStatus(status);
				((PlayerCallback) getActivity()).startPrvPlaybarTimer();
			} else {
				// TAG_PLAY means playing, so this press pauses; any other value, including the
				// initial empty one, resumes play.
				if (this.tag.equals(TAG_PLAY)) {

					((PlayerCallback) getActivity()).showPlaybarPvrFragment();
					this.tag = TAG_PAUSE;
					((PlayerCallback) getActivity()).cancelPrvPlaybarTimer();
					if (currentTag.equals(TAG_VOD)) {
						((PlayerCallback) getActivity()).vodPause();
					} else {
						((PlayerCallback) getActivity()).pause();
					}

					status = STATUS_PAUSED;
					Helper.log("PLAYBAR STATUS: " + status);
					changeStatus(status);
				} else {
					this.tag = TAG_PLAY;
					if (currentTag.equals(TAG_VOD)) {
						((PlayerCallback) getActivity()).vodPlay();
					} else {
						((PlayerCallback) getActivity()).play();
					}

					((PlayerCallback) getActivity()).cancelPrvPlaybarTimer();
					((PlayerCallback) getActivity()).startPrvPlaybarTimer();

					status = STATUS_PLAYING;
					Helper.log("PLAYBAR STATUS: " + status);
					changeStatus(status);
				}
			}
		}

	}

	/**
	 * setMax runs before setProgress because SeekBar clamps progress to its current max; reversing
	 * the order could cut a new position down to the old length.
	 */
	public void updateProgress(int progress, int max) {

		this.currentProgress = progress;
		maxPosition = max;

		replay_seek_bar.setMax(max);
		replay_seek_bar.setProgress(progress);

	}

	/**
	 * The total is kept in durationText so that seekToStart and seekToEnd can redraw the labels
	 * without recomputing it.
	 */
	public void updateTime(String currentTime, String totalTime) {

		this.durationText = totalTime;

		replay_current_time.setText(currentTime);
		replay_duration.setText(totalTime);

	}

	/**
	 * Jumps to position 0, redraws the labels with the remembered duration, and shows the playing
	 * status.
	 */
	public void seekToStart() {

		currentProgress = 0;
		replay_seek_bar.setProgress(0);

		((PlayerCallback) getActivity()).showPlaybarPvrFragment();

		if (currentTag.equals(TAG_VOD)) {
			((PlayerCallback) getActivity()).vodSeekTo(0, false);
		} else {
			((PlayerCallback) getActivity()).seekTo(0);
		}

		// update time text
		updateTime("0:00:00", durationText);

		status = STATUS_PLAYING;
		Helper.log("PLAYBAR STATUS: " + status);
		changeStatus(status);
	}

	/**
	 * For replay, "next" moves on to the following program or to live TV. For other types it
	 * pauses, moves the bar to maxPosition, and asks the host to go back to the previous screen.
	 */
	public void seekToEnd() {
		if(currentTag != null && currentTag.equals(TAG_REPLAY)) {
			playNextProgram(channel, program);
			return;
		}
		pause();
		currentProgress = maxPosition;
		replay_seek_bar.setProgress(maxPosition);

		((PlayerCallback) getActivity()).showPlaybarPvrFragment();
		// update time text
		updateTime(durationText, durationText);

		((PlayerCallback) getActivity())
		.openPreviousFragmentFromPlaybar();
	}

	/**
	 * Unlike playPause, this always pauses, whatever the current tag, so seekToEnd cannot resume
	 * playback by accident.
	 */
	private void pause() {
		((PlayerCallback) getActivity()).showPlaybarPvrFragment();
		tag = TAG_PAUSE;
		((PlayerCallback) getActivity()).cancelPrvPlaybarTimer();
		if (currentTag.equals(TAG_VOD)) {
			((PlayerCallback) getActivity()).vodPause();
		} else {
			((PlayerCallback) getActivity()).pause();
		}

		status = STATUS_PAUSED;
		Helper.log("PLAYBAR STATUS: " + status);
		changeStatus(status);
	}

	/**
	 * Key- and button-driven 30-second jump back. For example, progress 45 seeks to 15, while
	 * progress 30 or less gives a result that is not above zero and falls back to seekToStart.
	 */
	public void seek30SecBack() {

		int newPosition = replay_seek_bar.getProgress()
				- REWIND_30_SEC;

		if (newPosition > 0) {

			Helper.log("new Position: " + newPosition);

			this.currentProgress = newPosition;

			replay_seek_bar.setProgress(newPosition);

			if (currentTag.equals(TAG_VOD)) {
				((PlayerCallback) getActivity()).vodSeekTo(newPosition,
						false);
			} else {
				((PlayerCallback) getActivity()).seekTo(newPosition);
			}

			int hours = (newPosition / 3600); 
			int mins = ((newPosition % 3600) / 60); 
			int secs = (newPosition % 60);
			final String currentTimeText = String.format(
					"%d:%02d:%02d", hours, mins, secs);

			hours = (replay_seek_bar.getMax() / 3600); 
			mins = ((replay_seek_bar.getMax() % 3600) / 60); 
			secs = (replay_seek_bar.getMax() % 60);  

		final	String maxTimeText = String.format(
					"%d:%02d:%02d", hours, mins, secs);

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateTime(currentTimeText, maxTimeText);
				}
			});

			status = STATUS_PLAYING;
			Helper.log("PLAYBAR STATUS: " + status);
			changeStatus(status);

		} else {
			seekToStart();
		}
	}

	/**
	 * Bounded by the seek bar's max, which updateProgress sets together with maxPosition. For
	 * example, progress 3580 with max 3600 gives 3610, which hands over to seekToEnd instead of
	 * seeking.
	 */
	public void seek30SecForward() {
		int newPosition = replay_seek_bar.getProgress()	+ FAST_FORWARD_30_SEC;
		if (newPosition < replay_seek_bar.getMax()) {

			Helper.log("new Position: " + newPosition);

			this.currentProgress = newPosition;

			replay_seek_bar.setProgress(newPosition);

			if (currentTag.equals(TAG_VOD)) {
				((PlayerCallback) getActivity()).vodSeekTo(newPosition,
						false);
			} else {
				((PlayerCallback) getActivity()).seekTo(newPosition);
			}

			int hours = (newPosition / 3600);
			int mins = ((newPosition % 3600) / 60); 
			int secs = (newPosition % 60);

			final String currentTimeText = String.format(
					"%d:%02d:%02d", hours, mins, secs);

			hours = (replay_seek_bar.getMax() / 3600); 
			mins = ((replay_seek_bar.getMax() % 3600) / 60); 
			secs = (replay_seek_bar.getMax() % 60);  

		final	String maxTimeText = String.format(
					"%d:%02d:%02d", hours, mins, secs);

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateTime(currentTimeText, maxTimeText);
				}
			});

			status = STATUS_PLAYING;
			Helper.log("PLAYBAR STATUS: " + status);
			changeStatus(status);

		} else {
			seekToEnd();
		}
	}

	@Override
	public String getTagText() {
		return null;
	}

	/**
	 * Returning false leaves back-key handling to the host.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}
}
