/*
 * Runs the on-screen playbar for a paused live stream. It builds a fixed grid of buttons, sends
 * clicks and media keys to the host activity through PlayerCallback, and shows a status line and a
 * story panel. Play/pause, fast forward and rewind share some state: the tag field holds the play
 * or pause state, fromFfRw records that trick play is active, and one ffrTimer with two speed
 * counters sets the speeds passed to MainActivity.setPlaybackSpeed. The host pushes button states
 * in through populatePlaybar, updatePC and updateFAV. The host activity must implement
 * PlayerCallback, and speed changes also cast it to MainActivity.
 */
package com.brametor.fragments;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.adapter.ReplayPlaybarAdapter;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.domain.ReplayPlaybarItem;
import com.brametor.player.main.AppGlobal;
import com.brametor.player.main.MainActivity;
import com.brametor.utils.Helper;

import java.util.Timer;
import java.util.TimerTask;

public class LivePausePlaybarFragment extends BackHandledFragment {

    private TextView playbar_status;
    private SeekBar replay_seek_bar;
    private TextView replay_current_time;
    private TextView replay_duration;
    private GridView playbar_buttons_grid;
    private ReplayPlaybarAdapter adapter;
    /**
     * STORY DESCRIPTION
     */
    private ScrollView story_wrapper;
    private TextView story_title;
    private TextView story_info;
    private TextView story_description;
    private Timer storyTimer;

    private String title;
    private String info;
    private String description;

    /**
     * Play/pause state, either TAG_PLAY or TAG_PAUSE once set. It starts empty, so the first
     * playPause that is not after trick play falls into the resume branch: it calls play and sets
     * TAG_PLAY.
     */
    private String tag = "";
    /**
     * Read only by the log line in updateProgress; nothing shown assigns these three fields.
     */
    private int currentProgress;
    private int secondaryProgress;
    private int maxPosition;

    /**
     * Current trick-play multipliers. 1 means idle. Fast forward cycles through 2, 4, 8 and 16,
     * and rewind through the negative values below. playPause resets both to 1, and so does a
     * change of direction that tears down the timer.
     */
    private int currentFfSpeed = 1;
    private int currentRwSpeed = 1;
    private int newPosition = 0;
    /**
     * Shared by fastForward and rewind. When it is non-null, trick play has started, and the next
     * press steps the speed instead of starting over. It is cancelled by playPause, by onDestroy
     * and by the direction check.
     */
    private Timer ffrTimer = null;
    /**
     * Compared against FORWARD and REWIND to decide whether a press reverses direction. It starts
     * empty, and nothing shown assigns it, so the reset branches run only if it holds one of those
     * values.
     */
    private String currentDirection = "";

    private static final String FORWARD						= "forward";
    private static final String REWIND						= "rewind";
    private static final int FAST_FORWARD_X16 				= 16;
    private static final int FAST_FORWARD_X8 				= 8;
    private static final int FAST_FORWARD_X4 				= 4;
    private static final int FAST_FORWARD_X2 				= 2;
    /**
     * The rewind speeds are negative, and setPlaybackSpeedRewind passes them to setPlaybackSpeed
     * unchanged. The sign is what tells the player the direction.
     */
    private static final int REWIND_X16 					= -16;
    private static final int REWIND_X8 						= -8;
    private static final int REWIND_X4 						= -4;
    private static final int REWIND_X2 						= -2;

    /**
     * Labels written to playbar_status through changeStatus. The same string is also kept in the
     * status field and logged.
     */
    private static final String STATUS_PAUSED 				= "Paused";
    private static final String STATUS_PLAYING 				= "Playing";
    private static final String STATUS_STOPPED 				= "Stopped";
    private static final String STATUS_FAST_FORWARD_X16 	= "Fast Forward x16";
    private static final String STATUS_FAST_FORWARD_X8 		= "Fast Forward x8";
    private static final String STATUS_FAST_FORWARD_X4 		= "Fast Forward x4";
    private static final String STATUS_FAST_FORWARD_X2 		= "Fast Forward x2";
    private static final String STATUS_REWIND_X16 			= "Rewind x16";
    private static final String STATUS_REWIND_X8 			= "Rewind x8";
    private static final String STATUS_REWIND_X4 			= "Rewind x4";
    private static final String STATUS_REWIND_X2 			= "Rewind x2";

    private static final String TAG_PLAY = "play";
    private static final String TAG_PAUSE = "pause";
    private static final int FAST_FORWARD_30_SEC = 30;
    private static final int REWIND_30_SEC = 30;

    private Channel channel = null;
    private Program program = null;
    /**
     * Last status label. The timer thread writes it, and a Runnable posted to the UI thread reads
     * it. The label shown is the value at the moment the Runnable runs, not the value when it was
     * posted.
     */
    private String status = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playbar_live_pause, container, false);
        init(view);
        return view;
    }

    @Override
    public void onDestroy() {
        if (ffrTimer != null) {
            ffrTimer.cancel();
            ffrTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Stores the name, rating and description that showDescriptionDialog puts into the story
     * panel. program must be non-null because its fields are read at once. A later call replaces
     * the text only when the panel is next opened.
     */
    public void setData(Channel channel, Program program) {
        this.channel = channel;
        this.program = program;
        this.title = program.name;
        this.info = program.rating;
        this.description = program.description;
    }

    private void init(View view) {
        playbar_status = (TextView) view.findViewById(R.id.playbar_status);
        replay_seek_bar = (SeekBar) view.findViewById(R.id.replay_seek_bar);
        replay_current_time = (TextView) view.findViewById(R.id.replay_current_time);
        replay_duration = (TextView) view.findViewById(R.id.replay_duration);
        playbar_buttons_grid = (GridView) view.findViewById(R.id.playbar_buttons_grid);
        /**
         * STORY DESCRIPTION
         */
        story_wrapper = (ScrollView) view.findViewById(R.id.story_wrapper);
        story_title = (TextView) view.findViewById(R.id.story_title);
        story_info = (TextView) view.findViewById(R.id.story_info);
        story_description = (TextView) view.findViewById(R.id.story_description);

        // The add order fixes the grid positions the click handler uses: 1 rewind, 3 play/pause,
        // 4 fast forward, 7 closed captions, 8 audio track, 9 parental control, 10 volume, 11
        // favourite, 12 story, 13 menu and 14 quit. Positions 0, 2, 5 and 6 get no action there.
        // The string tags give the initial on/off state that the click handler and populatePlaybar
        // read.
        adapter = new ReplayPlaybarAdapter(getActivity());
        adapter.add(new ReplayPlaybarItem(R.drawable.replay_previous, null));
        adapter.add(new ReplayPlaybarItem(R.drawable.replay_rewind, null));
        adapter.add(new ReplayPlaybarItem(R.drawable.replay_rewind_30, null));
        adapter.add(new ReplayPlaybarItem(R.drawable.replay_play_pause, null));
        adapter.add(new ReplayPlaybarItem(R.drawable.replay_fast_forward, null ));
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

        // Swaps the seek bar thumb drawable so D-pad users can see when the bar has focus. onKeyUp
        // uses the same focus to decide whether to consume left and right keys.
        replay_seek_bar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focus) {
                if(focus) {
                    replay_seek_bar.setThumb(getResources().getDrawable(R.drawable.focused_seekbar_thumb));
                } else {
                    replay_seek_bar.setThumb(getResources().getDrawable(R.drawable.custom_seekbar_thumb));
                }
            }
        });

        playbar_buttons_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The checks are independent ifs, but only one can match a given position.
                // Positions not tested here do nothing.
                if (position == 1) {
                    rewind();
                }
                if (position == 3) {
                    playPause();
                }
                if (position == 4) {
                    fastForward();
                }
                if (position == 7){
                    ((PlayerCallback) getActivity()).toggleClosedCaptions(false);
                    String tag = (String) view.getTag();
                    if (tag != null) {
                        ReplayPlaybarItem item = adapter.getItem(7);
                        if (tag.equals("cc-off")) {
                            item.image = R.drawable.replay_cc_active;
                            item.tag = "cc-on";
                        } else if (tag.equals("cc-on")) {
                            item.image = R.drawable.replay_cc;
                            item.tag = "cc-off";
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                if (position == 8){
                    ((PlayerCallback) getActivity()).toggleAudioTrack();
                    String tag = (String) view.getTag();
                    if (tag != null) {
                        ReplayPlaybarItem item = adapter.getItem(8);
                        if (tag.equals("dv-off")) {
                            item.image = R.drawable.replay_dv_active;
                            item.tag = "dv-on";
                        } else if (tag.equals("dv-on")) {
                            item.image = R.drawable.replay_dv;
                            item.tag = "dv-off";
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                if (position == 9){
                    ((PlayerCallback) getActivity()).toggleParentalControl(false);
                }
                if (position == 10){
                    try {
                        // ADJUST_SAME leaves the level unchanged. With FLAG_SHOW_UI it only brings
                        // up the system volume panel, and FLAG_PLAY_SOUND plays the feedback tone.
                        // Failures are logged rather than thrown out of the click handler.
                        AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
                        audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                    } catch (Exception e) {
                        Helper.log("AudioManager " + e);
                    }
                }
                if (position == 11){
                    ((PlayerCallback) getActivity()).toggleFavoriteChannel();
                }
                if (position == 12){
                    showDescriptionDialog();
                }
                if (position == 13){
                    ((PlayerCallback) getActivity()).showMenu();
                }
                if (position == 14){
                    ((PlayerCallback) getActivity()).quitApplication();
                }
            }
        });


    }

    /**
     * Picks what plays after the given program. With no next program, or a next program that has
     * not finished airing, it goes to the live stream. A next program whose end time is already
     * past plays as a recorded program by channel and program id. Example: now 20:00, next program
     * ends 19:30, so it is replayed; if it ends 20:30, live. Null arguments do nothing.
     */
    private void playNextProgram(final Channel channel, Program program) {
        if (channel == null || program == null) return;
        Program nextProgram = ProgramDataAdapter.getNextProgram(program);
        if (nextProgram == null) {
            ((PlayerCallback) getActivity()).playLiveStream(channel);
        } else {
            if (nextProgram.endTime.getTime() < System.currentTimeMillis()) {
                ((PlayerCallback) getActivity()).playProgram(channel.id, nextProgram.id);
            } else {
                ((PlayerCallback) getActivity()).playLiveStream(channel);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys are handled only while the fragment is visible. Each handled event stamps
        // AppGlobal.lastUserActivity with the current time.
        if (isVisible()) {
            Helper.log("onKeyDown replay playbar "+keyCode);
            AppGlobal.lastUserActivity = System.currentTimeMillis();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Left and right key-ups are consumed only while the seek bar has focus. In
                    // every other case they return false and are left to the caller.
                    return replay_seek_bar.hasFocus();
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for the media keys it acts on, or swallows, while visible. Every other key,
        // and every key while hidden, returns false.
        if (isVisible()) {
            Helper.log("onKeyDown replay playbar "+keyCode);
            AppGlobal.lastUserActivity = System.currentTimeMillis();
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    playPause();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    fastForward();
                    return true;
                // Previous and next are consumed with no action, so nothing else handles them while
                // the playbar is visible.
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    rewind();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    return true;
            }
        }
        return false;
    }

    /**
     * Sets all four toggle buttons from the host's state in one pass, then refreshes the grid
     * once. A null Boolean counts as off; for example, passing (true, null, false, null) lights
     * only closed captions. The fixed positions must match the add order in init.
     */
    public void populatePlaybar(Boolean ccActive, Boolean dvActive, Boolean pcActive, Boolean favActive) {
        if (adapter != null) {
            ReplayPlaybarItem ccItem = adapter.getItem(7);
            if (ccItem != null) {
                if (ccActive != null && ccActive) {
                    ccItem.image = R.drawable.replay_cc_active;
                    ccItem.tag = "cc-on";
                } else {
                    ccItem.image = R.drawable.replay_cc;
                    ccItem.tag = "cc-off";
                }
            }
            ReplayPlaybarItem dvItem = adapter.getItem(8);
            if (dvItem != null) {
                if (dvActive != null && dvActive) {
                    dvItem.image = R.drawable.replay_dv_active;
                    dvItem.tag = "dv-on";
                } else {
                    dvItem.image = R.drawable.replay_dv;
                    dvItem.tag = "dv-off";
                }
            }
            ReplayPlaybarItem pcItem = adapter.getItem(9);
            if (pcItem != null) {
                if (pcActive != null && pcActive) {
                    pcItem.image = R.drawable.replay_pc_active;
                    pcItem.tag = "pc-on";
                } else {
                    pcItem.image = R.drawable.replay_pc;
                    pcItem.tag = "pc-off";
                }
            }
            ReplayPlaybarItem favItem = adapter.getItem(11);
            if (favItem != null) {
                if (favActive != null && favActive) {
                    favItem.image = R.drawable.replay_fav_active;
                    favItem.tag = "fav-on";
                } else {
                    favItem.image = R.drawable.replay_fav;
                    favItem.tag = "fav-off";
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Null-guarded so that a status change before init, or after the views are gone, is ignored
     * rather than failing.
     */
    private void changeStatus(String status) {
        if (playbar_status != null) {
            playbar_status.setText(status);
        }
    }

    /**
     * Toggles the story panel. Hiding it cancels the auto-hide timer. Showing it restarts that
     * timer, then fills the text. An empty title leaves the previous title text in place, while an
     * empty rating or description is made INVISIBLE, so its space in the layout is kept.
     */
    private void showDescriptionDialog() {
        if (story_wrapper.getVisibility() == View.VISIBLE) {
            story_wrapper.setVisibility(View.GONE);
            if (storyTimer != null) {
                storyTimer.cancel();
            }
        } else {
            story_wrapper.setVisibility(View.VISIBLE);
            initStoryTimer();
            if (this.title != null && !this.title.isEmpty()) {
                story_title.setText(this.title);
            }

            if (this.info != null && !this.info.isEmpty()) {
                story_info.setVisibility(View.VISIBLE);
                story_info.setText(this.info);
            } else {
                story_info.setVisibility(View.INVISIBLE);
            }

            if (this.description != null && !this.description.isEmpty()) {
                story_description.setVisibility(View.VISIBLE);
                story_description.setText(this.description);
            } else {
                story_description.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Replaces any pending auto-hide with a fresh one-shot task that hides the panel after 60000
     * ms (one minute). Cancelling first keeps repeated opens from stacking timers.
     */
    private void initStoryTimer() {
        if (storyTimer != null) {
            storyTimer.cancel();
            storyTimer = null;
        }

        storyTimer = new Timer();
        storyTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on a Timer thread after a minute, by which time the fragment may
                // be detached. A null activity ends the task, and the visibility change is posted
                // to the UI thread because views must be touched there.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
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
     * Set by fastForward and rewind, and cleared by playPause. It makes the next play/pause press
     * return to normal speed, keeping the play state, instead of toggling between play and pause.
     */
    private boolean fromFfRw = false;

    /**
     * Each press cancels the host's playbar timer, then either starts trick play or moves one
     * speed step. Example: first press starts the timer, whose first tick sets x2; the next
     * presses give x4, x8, x16 and then x2 again.
     */
    public void fastForward() {
        ((PlayerCallback)getActivity()).cancelPrvPlaybarTimer();
        fromFfRw = true;
        // When the recorded direction is rewind, the shared timer is cancelled and both speeds are
        // reset, so the branch below starts fast forward from idle.
        if (currentDirection.equals(REWIND)) {
            if (ffrTimer != null) {
                ffrTimer.cancel();
                ffrTimer = null;
                currentFfSpeed = 1;
                currentRwSpeed = 1;
            }
        }
        // A non-null ffrTimer means trick play is already under way. The first call resumes a
        // paused player, since a paused one refuses speeds, and starts the timer; later calls step
        // the speed below. Because rewind shares this timer, a call made after rewind also lands
        // in the stepping branch.
        if (ffrTimer == null) {
            // play is called before any speed is set, and tag is set to play so a later plain
            // play/pause toggle pauses.
            tag = TAG_PLAY;
            ((PlayerCallback)getActivity()).play();
            ffrTimer = new Timer();
            ffrTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task repeats every 1000 ms from time zero but acts only while the speed
                    // is still 1. In practice it sets x2 on its first tick and then idles until
                    // playPause cancels it. Its status update is posted to the UI thread, while
                    // the speed call is made from the timer thread.
                    if (currentFfSpeed == 1) {
                        currentFfSpeed = FAST_FORWARD_X2;
                        status = STATUS_FAST_FORWARD_X2;
                        Helper.log("PLAYBAR STATUS: " + status);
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
     * Mirror of fastForward using currentRwSpeed and negative speeds. Example: the first press
     * starts the timer, whose first tick sets -2; later presses give -4, -8, -16 and then -2
     * again.
     */
    public void rewind() {
        ((PlayerCallback)getActivity()).cancelPrvPlaybarTimer();
        fromFfRw = true;
        // When the recorded direction is forward, the shared timer is torn down and both speeds
        // are reset, so rewind starts from idle.
        if (currentDirection.equals(FORWARD)) {
            if (ffrTimer != null) {
                ffrTimer.cancel();
                ffrTimer = null;
                currentFfSpeed = 1;
                currentRwSpeed = 1;
            }
        }
        // Only this branch starts the timer. When fast forward's timer is still running, a rewind
        // press skips it and steps instead: currentRwSpeed is 1, so the final else sets -2.
        if (ffrTimer == null) {
            tag = TAG_PLAY;
            ((PlayerCallback)getActivity()).play();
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
     * Sends the current fast-forward multiplier to the activity as a speed. This requires the host
     * to be a MainActivity, not just a PlayerCallback.
     */
    private void setPlaybackSpeedFastForward() {
        Helper.log("setPlaybackSpeedFastForward: " + currentFfSpeed);
        ((MainActivity)getActivity()).setPlaybackSpeed(currentFfSpeed);
    }

    /**
     * Sends the negative rewind multiplier unchanged, so the player receives, for example, -8 for
     * Rewind x8.
     */
    private void setPlaybackSpeedRewind() {
        Helper.log("setPlaybackSpeedRewind: " + currentRwSpeed);
        ((MainActivity)getActivity()).setPlaybackSpeed(currentRwSpeed);
    }

    /**
     * Always stops trick play first. It resets both speeds, then cancels and purges the timer, so
     * the next fast forward or rewind starts from idle. After trick play it only restores speed 1
     * and shows Playing, keeping tag as it is. Otherwise it toggles: playing pauses and stops the
     * hide timer, and anything else resumes and restarts it.
     */
    public void playPause() {
        currentFfSpeed = 1;
        currentRwSpeed = 1;
        if(ffrTimer != null) {
            ffrTimer.cancel();
            ffrTimer.purge();
            ffrTimer = null;
        }
        Helper.log("fromFfRw: " + fromFfRw);
        if(tag != null) {
            if (fromFfRw) {
                fromFfRw = false;
                ((MainActivity)getActivity()).setPlaybackSpeed(1);
                status = STATUS_PLAYING;
                Helper.log("PLAYBAR STATUS: " + status);
                changeStatus(status);
            } else {
                if (tag.equals(TAG_PLAY)) {
                    tag = TAG_PAUSE;
                    ((PlayerCallback) getActivity()).stopPlaybarHideTimer();
                    ((PlayerCallback) getActivity()).pause();
                    status = STATUS_PAUSED;
                    Helper.log("PLAYBAR STATUS: " + status);
                    changeStatus(status);
                } else {
                    tag = TAG_PLAY;
                    ((PlayerCallback) getActivity()).play();
                    ((PlayerCallback) getActivity()).startPlaybarHideTimer();
                    status = STATUS_PLAYING;
                    Helper.log("PLAYBAR STATUS: " + status);
                    changeStatus(status);
                }
            }
        }
    }

    /**
     * Only logs the reported positions beside the stored progress fields. It does not move the
     * seek bar or change any state.
     */
    public void updateProgress(int current, int secondary) {
        Helper.log("current: " + current + ", secondary: " + secondary + ", currentProgress: " + currentProgress + ", secondaryProgress: " + secondaryProgress + ", maxPosition: " + maxPosition);
    }

    /**
     * Pausing from here first asks the host to show its PVR playbar, then sets tag to pause. As a
     * result, the next playPause resumes.
     */
    private void pause() {
        ((PlayerCallback)getActivity()).showPlaybarPvrFragment();
        tag = TAG_PAUSE;
        ((PlayerCallback)getActivity()).cancelPrvPlaybarTimer();
        ((PlayerCallback)getActivity()).pause();
        status = STATUS_PAUSED;
        Helper.log("PLAYBAR STATUS: " + status);
        changeStatus(status);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Sets the parental-control button, at grid position 9, to its active or inactive icon and
     * tag, then refreshes the grid. It has no effect before init has created the adapter.
     */
    public void updatePC(boolean list) {
        if (adapter != null) {
            ReplayPlaybarItem pcItem = adapter.getItem(9);
            if (pcItem != null) {
                if (list) {
                    pcItem.image = R.drawable.replay_pc_active;
                    pcItem.tag = "pc-on";
                } else {
                    pcItem.image = R.drawable.replay_pc;
                    pcItem.tag = "pc-off";
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same as updatePC for the favourite button at position 11. It keeps the icon in step with the
     * host's favourite state, which the click handler does not change.
     */
    public void updateFAV(boolean favChannel) {
        if (adapter != null) {
            ReplayPlaybarItem favItem = adapter.getItem(11);
            if (favItem != null) {
                if (favChannel) {
                    favItem.image = R.drawable.replay_fav_active;
                    favItem.tag = "fav-on";
                } else {
                    favItem.image = R.drawable.replay_fav;
                    favItem.tag = "fav-off";
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void seekToEnd() {

    }

    @Override
    public String getTagText() {
        return null;
    }

}
