/*
 * Shows a favorites program guide with a small preview video surface, a program info panel, a
 * clock and header icons, and embeds a child FavoritesFragment that draws the guide itself. Guide
 * callbacks from the child fill the info panel or ask the hosting activity, cast to
 * PlayerCallback, to preview or play a channel or program. The chosen item is kept in playingItem
 * so that a click on the preview surface starts it in full. Recording requests run on worker
 * threads against the JSON pvr API, then update the local program database, the child's cache and
 * the guide item's icons on the UI thread. Each call into the child is skipped while the child is
 * null, as it is after close().
 */
package com.brametor.fragments;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brametor.R;
import com.brametor.business.BusinessGlobal;
import com.brametor.business.JsonClient;
import com.brametor.callbacks.EpgCallback;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.elements.epg.EpgView;
import com.brametor.fragments.single.FavoritesFragment;
import com.brametor.player.main.AppGlobal;
import com.brametor.player.main.MainActivity;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the EpgCallback for the embedded guide, and also takes key events and the back press
 * through BackHandledFragment.
 */
public class FavoritesBigFragment extends BackHandledFragment implements EpgCallback {

    /**
     * Created by populateFragment and set back to null by close, so a null value means no guide is
     * attached.
     */
    private FavoritesFragment favoritesFragment;
    private LinearLayout linearLayoutProgramInfo;
    /**
     * Stays hidden after init; getVideoSurface hands it out, and setVideoSurfaceDimensions resizes
     * its height to match the video.
     */
    private SurfaceView favorites_big_small_player;
    private TextView favorites_big_program_title;
    private TextView favorites_big_program_synopsis;
    private TextView favorites_big_program_rating;
    private TextView favorites_big_program_time;

    private ScrollView favscrollViewProgramSynopsis;
    private TextView favorites_big_channel_quality;
    private ImageView favorites_big_channel_logo;

    /**
     * Holds the last Channel or Program handed to the activity by onItemClick or
     * onItemDoubleClick; startDoubleClickAction branches on its runtime type and does nothing
     * while it is still null.
     */
    private Object playingItem;
    /**
     * Set by setCurrentChannel and setCurrentChannelReplay; init only reads it once, when the view
     * is created.
     */
    private int initChannelId;

    private ImageView favorites_big_logo;
    private RelativeLayout favorites_big_small_player_wrapper;
    private ImageView fav_back_icon;
    private ImageView fav_menu_icon;
    private TextView favoritesTime;
    /**
     * Swapped onto the back icon as it gains or loses focus, giving an orange focus highlight on a
     * white icon.
     */
    private ColorFilter whiteFilter;
    private ColorFilter orangeFilter;

    //parental control
    private TextView textViewParentalControl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init must run before the other two steps: registerListener uses the surface bound there,
        // and populateFragment adds the child into a container inside this inflated view.
        View v = inflater.inflate(R.layout.fragment_favorites_big, container, false);

        init(v);
        Helper.log("FavoritesBigFragment: onCreateView");
        populateFragment();
        registerListener();

        return v;
    }

    /**
     * for showing text on surfaceview
     */
    public void showPCText(String blockReason) {
        // Does nothing if init has not bound the view yet.
        if (textViewParentalControl != null) {
            textViewParentalControl.setText(blockReason);
            textViewParentalControl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * hide text
     */
    public void hidePCText() {
        if (textViewParentalControl != null) {
            // Hides with INVISIBLE rather than GONE, so the text keeps its layout space.
            if (textViewParentalControl.getVisibility() == View.VISIBLE)
                textViewParentalControl.setVisibility(View.INVISIBLE);
        }
    }

    private void registerListener() {
        // A click on the preview surface starts the previewed item in full, through
        // startDoubleClickAction.
        favorites_big_small_player.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startDoubleClickAction();
            }
        });
    }

    private void populateFragment() {
        // Creates a new child on every call; commit is asynchronous, so the child is not attached
        // yet when this returns.
        FragmentManager fragMan = getChildFragmentManager();
        FragmentTransaction fragTransaction = fragMan.beginTransaction();

        favoritesFragment = new FavoritesFragment();
        fragTransaction.add(R.id.wrapper_favorites_big_favorites, favoritesFragment);
        fragTransaction.commit();
    }

    public void recreateFragment() {
        // Unlike close, this does not execute the removal at once; the removal and the add of the
        // new child are committed as two queued transactions.
        if (favoritesFragment != null) {
            favoritesFragment.close();

            FragmentManager fragMan = getChildFragmentManager();
            FragmentTransaction fragTransaction = fragMan.beginTransaction();
            fragTransaction.remove(favoritesFragment);
            fragTransaction.commit();
        }

        populateFragment();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
    }

    public void close() {
        if (favoritesFragment != null) {
            favoritesFragment.close();

            FragmentManager fragMan = getChildFragmentManager();
            FragmentTransaction fragTransaction = fragMan.beginTransaction();
            fragTransaction.remove(favoritesFragment);
            fragTransaction.commit();
            // Forces the removal to finish before returning; clearing the field afterwards makes
            // the forwarding methods skip the child.
            fragMan.executePendingTransactions();
            favoritesFragment = null;
        }
    }

    /**
     * for time handler
     */
    public void setFavTime() {
        // Shows the current time through Helper.parseStartTimeHHmm; any exception is swallowed, so
        // a failing tick leaves the old text on screen.
        try {
            if (favoritesTime != null)
                favoritesTime.setText(Helper.parseStartTimeHHmm(System.currentTimeMillis()));
        }
        catch (Exception e) {
        }
    }
    private void init(View v) {
        // The multiply and add colors are the same, so opaque pixels are pushed toward that color;
        // with white, the add term saturates every channel to full white.
        whiteFilter = new LightingColorFilter(0xFFFFFFFF, 0xFFFFFFFF);
        orangeFilter = new LightingColorFilter(getResources().getColor(R.color.default_orange), getResources()
                .getColor(R.color.default_orange));

        favoritesTime = (TextView)v.findViewById(R.id.favoritesTime);

        favorites_big_small_player_wrapper = (RelativeLayout) v.findViewById(R.id.favorites_big_small_player_wrapper);

        favorites_big_small_player = (SurfaceView) v.findViewById(R.id.favorites_big_small_player);
        // Stacks this surface above a regular SurfaceView behind it in the same window.
        favorites_big_small_player.setZOrderMediaOverlay(true);
        // invisible by default
        favorites_big_small_player.setVisibility(View.INVISIBLE);
        favorites_big_program_synopsis = (TextView) v.findViewById(R.id.favorites_big_program_synopsis);
        favorites_big_program_title = (TextView) v.findViewById(R.id.favorites_big_program_title);
        favorites_big_channel_quality = (TextView) v.findViewById(R.id.favorites_big_channel_quality);
        favorites_big_program_rating = (TextView) v.findViewById(R.id.favorites_big_program_rating);
        favorites_big_program_time = (TextView) v.findViewById(R.id.favorites_big_program_time);
        favorites_big_channel_logo = (ImageView) v.findViewById(R.id.favorites_big_channel_logo);
        favorites_big_logo = (ImageView) v.findViewById(R.id.favorites_big_logo);
        linearLayoutProgramInfo = (LinearLayout) v.findViewById(R.id.linearLayoutProgramInfo);
        favscrollViewProgramSynopsis = (ScrollView) v.findViewById(R.id.favscrollViewProgramSynopsis);

        // Loads the company logo into the header through the shared Picasso cache, using the fixed
        // host plus businessController.companyLogo.
        PicassoCache.getPicassoInstance(getActivity())
                .load("http://tools.provider.example/json/" + AppGlobal.businessController.companyLogo).into(favorites_big_logo);

        fav_back_icon = (ImageView) v.findViewById(R.id.fav_back_icon);
        // The hosting activity must implement PlayerCallback, or this cast throws
        // ClassCastException; the menu icon below relies on the same cast.
        fav_back_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((PlayerCallback) getActivity()).hideFragmentOnBackPressed();
            }
        });

        fav_back_icon.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    fav_back_icon.setColorFilter(orangeFilter);
                else
                    fav_back_icon.setColorFilter(whiteFilter);
            }
        });

        fav_menu_icon = (ImageView) v.findViewById(R.id.fav_menu_icon);
        fav_menu_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((PlayerCallback) getActivity()).showMenu();
            }
        });

        // The listener is wired only if a channel id was set before the view was created; a later
        // setCurrentChannel does not add it, and a click moves the guide back to that channel.
        if (initChannelId != 0) {
            favorites_big_logo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setCurrentChannel(initChannelId);
                }
            });
        }
        //parental control
        textViewParentalControl = (TextView)v.findViewById(R.id.textViewParentalControl);
    }

    /**
     * updates the live hight-lighted cursor in the Epg
     */
    public void updateCurrentTimeCursor() {
        // Forwards the tick to the child, which owns the guide's live cursor.
        if (favoritesFragment != null) {
            favoritesFragment.updateCurrentTimeCursor();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events are ignored while hidden, and this always returns false, so the key is still
        // passed on to other handlers.
        if (this.isVisible() == false)
            return false;

        Helper.log("onKeyDown FavoritesBigFragment " + keyCode);
        switch (keyCode) {
            // Fast-forward and rewind are forwarded to the child as clickedFF and clickedRewind.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (favoritesFragment != null) {
                    favoritesFragment.clickedFF();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (favoritesFragment != null) {
                    favoritesFragment.clickedRewind();
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.isVisible() == false)
            return false;

        switch (keyCode) {
            // When visible, the key-up of ENTER or DPAD_CENTER is consumed by returning true;
            // every other key-up returns false.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
        }

        return false;
    }

    @Override
    public void onItemSelected(Channel channel, Program program) {
        Helper.log("FavoritesBigFragment onItemSelected");

        // Selection only fills the info panel and starts no playback.
        favorites_big_program_title.setText(program.name);
        favorites_big_program_synopsis.setText(program.description);
        String rating = program.rating;
        // A rating that is null, empty or the literal text "null" hides the rating view.
        if (rating == null || rating.equals("") || rating.equals("null")) {
            toggleProgramRatingViewVisibility(false);
        } else {
            favorites_big_program_rating.setText(rating);
            toggleProgramRatingViewVisibility(true);
        }
        // Gives the length in whole minutes: a 90-minute program spans 5,400,000 ms, and 5,400,000
        // / 60,000 = 90, shown as "90 Min."; integer division cuts 89.5 minutes down to 89.
        long programTime = (program.endTime.getTime() - program.startTime.getTime()) / (1000 * 60);
        favorites_big_program_time.setText(programTime + " Min.");

        // An empty or null quality hides the quality view.
        if ((channel.quality != null) && (!channel.quality.equals(""))) {
            favorites_big_channel_quality.setText(channel.quality);
            toggleChannelQualityViewVisibility(true);
        } else {
            toggleChannelQualityViewVisibility(false);
        }

        // With an empty or null image, no new load starts and the logo from the previous selection
        // stays on screen.
        if ((channel.image != null) && (!channel.image.equals(""))) {
            PicassoCache.getPicassoInstance(getActivity()).load(channel.imageUri)
                    .into(favorites_big_channel_logo);
        }

    }

    private void toggleChannelQualityViewVisibility(boolean isVisible){
        // Sets visibility only when it would change; hiding uses GONE, so the row collapses. The
        // rating toggle below works the same way.
        if (isVisible) {
            if (favorites_big_channel_quality.getVisibility() != View.VISIBLE) {
                favorites_big_channel_quality.setVisibility(View.VISIBLE);
            }
        } else {
            if (favorites_big_channel_quality.getVisibility() == View.VISIBLE) {
                favorites_big_channel_quality.setVisibility(View.GONE);
            }
        }
    }

    private void toggleProgramRatingViewVisibility(boolean isVisible){
        if (isVisible) {
            if (favorites_big_program_rating.getVisibility() != View.VISIBLE) {
                favorites_big_program_rating.setVisibility(View.VISIBLE);
            }
        } else {
            if (favorites_big_program_rating.getVisibility() == View.VISIBLE){
                favorites_big_program_rating.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(Channel channel, Program program) {
        Helper.log("FavoritesBigFragment onItemClick");
        // recording state 2: already recorded
        if (program.recording != 2 && program.endTime.getTime() >= System.currentTimeMillis()) {
            ((PlayerCallback) getActivity()).switchChannelsTypeToFavorites();
            playingItem = channel;
            ((PlayerCallback) getActivity()).setPreviewChannel(channel.id);
        } else {
            ((PlayerCallback) getActivity()).switchChannelsTypeToFavorites();
            playingItem = program;
            ((PlayerCallback) getActivity()).playPreviewProgram(program.channelId, program.id);
        }
    }

    @Override
    public void onItemLongClick(EpgView view, View clickedView, Channel channel, Program program) {
        Helper.log("FavoritesBigFragment onItemLongClick");
    }

    @Override
    public void onEpgInfoClick(String tag) {
        // tag must not be null. For "favorites", each call moves focus between the synopsis
        // scroller and the guide, and other tags do nothing.
        if (tag.equals("favorites")) {
            if (favscrollViewProgramSynopsis.hasFocus()) {
                if (favoritesFragment != null) {
                    favoritesFragment.moveFocusToEpgView();
                }
            } else {
                favscrollViewProgramSynopsis.requestFocus();
            }
        }
    }

    @Override
    public void onNothingSelected() {
    }

    @Override
    public void onItemDoubleClick(Channel channel, Program program) {
        Helper.log("FavoritesBigFragment onItemDoubleClick");
        // recording state 2: already recorded
        if (program.recording != 2 && program.endTime.getTime() >= System.currentTimeMillis()) {
            ((PlayerCallback) getActivity()).switchChannelsTypeToFavorites();
            playingItem = channel;
            ((PlayerCallback) getActivity()).setChannelById(channel.id);
        } else {
            ((PlayerCallback) getActivity()).switchChannelsTypeToFavorites();
            playingItem = program;
            ((PlayerCallback) getActivity()).playProgram(program.channelId, program.id);
        }
    }

    public SurfaceView getVideoSurface() {
        return favorites_big_small_player;
    }

    /**
     * Keeps the surface's current width and derives the height from the video's aspect ratio: a
     * 640-pixel-wide surface showing a 1920x1080 video gets 640 * 1080 / 1920 = 360. videoWidth
     * must be non-zero, and the surface must already be laid out, since getWidth returns 0 before
     * layout.
     */
    public void setVideoSurfaceDimensions(int mVideoWidth, int mVideoHeight) {
        // Get the dimensions of the video
        int videoWidth = mVideoWidth;
        int videoHeight = mVideoHeight;
        // Get the SurfaceView layout parameters
        android.view.ViewGroup.LayoutParams lp = favorites_big_small_player.getLayoutParams();
        // Set the height of the SurfaceView to match the aspect ratio of the
        // video
        // be sure to cast these as floats otherwise the calculation will
        // likely be 0
        lp.height = (int) (favorites_big_small_player.getWidth() * ((float) videoHeight / videoWidth));
        // Commit the layout parameters
        Helper.log("epg_big_small_player.getHeight()  " + favorites_big_small_player.getHeight());
        Helper.log("lp.width " + lp.width + " lp.height " + lp.height);
        favorites_big_small_player.setLayoutParams(lp);
    }

    public void setCurrentChannel(int channelId) {
        // The id is stored even without a child, but populateFragment never passes it on to a new
        // child; it is used only by the logo click wired in init.
        initChannelId = channelId;
        if (favoritesFragment != null) {
            favoritesFragment.setCurrentChannel(channelId);
        }
    }

    public void setCurrentChannelReplay(int channelId) {
        initChannelId = channelId;
        if (favoritesFragment != null) {
            favoritesFragment.setCurrentChannelReplay(channelId);
        }
    }

    public void moveFocusToEpgView() {
        if (favoritesFragment != null) {
            favoritesFragment.moveFocusToEpgView();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Never consumes the back press.
        return false;
    }

    private void startDoubleClickAction() {
        // Replays playingItem in full through the same activity calls that onItemDoubleClick uses.
        Helper.log("startDoubleClickAction: " + playingItem);

        if (playingItem instanceof Channel) {
            ((PlayerCallback) getActivity()).switchChannelsTypeToFavorites();
            ((PlayerCallback) getActivity()).setChannelById(((Channel) playingItem).id);
        } else if (playingItem instanceof Program) {
            ((PlayerCallback) getActivity()).switchChannelsTypeToFavorites();
            ((PlayerCallback) getActivity()).playProgram(((Program) playingItem).channelId, ((Program) playingItem).id);
        }
    }

    @Override
    public String getTagText() {
        // Returns no tag text.
        return null;
    }

    public void channelListUpdated() {
        // Passes channel list changes on to the child.
        if (favoritesFragment != null) {
            favoritesFragment.channelListUpdated();
        }
    }

    /**
     * Handles pvr callback
     *
     * @param stateOption  1:For Record 0:delete Record
     */
    public void changeProgramState(int stateOption, View view, Program programItemToBeRecorded) {
        // Any stateOption other than 0 or 1 is ignored; scheduling passes the program's start and
        // end in milliseconds.
        if (stateOption == 0) {
            cancelProgramRecording(view, programItemToBeRecorded.id, programItemToBeRecorded.channelId, programItemToBeRecorded.recordingId);
        } else if (stateOption == 1) {
            scheduleProgramRecording(view, programItemToBeRecorded.id, programItemToBeRecorded.channelId, programItemToBeRecorded.startTime.getTime(),
                    programItemToBeRecorded.endTime.getTime(), getRecordingType());
        }
    }

    private String getRecordingType() {
        // Only 0 maps to "PVR"; every other value, including unknown ones, gives "nPVR".
        if (AppGlobal.businessController.recprdingType == 0) {
            return "PVR";
        } else if (AppGlobal.businessController.recprdingType == 1) {
            return "nPVR";
        }
        return "nPVR";
    }

    private void scheduleProgramRecording(final View view, final long programId, final int channelId,
                                          final Long originalStartTime, final Long originalEndTime, final String recordingType) {
        // A time with as many digits as the current millisecond clock is taken as milliseconds and
        // divided by 1000; a time with fewer digits, such as a 10-digit seconds value next to a
        // 13-digit clock, is sent as it is.
        int digits = String.valueOf(System.currentTimeMillis()).length();
        String startTime = String.valueOf(originalStartTime);
        String endTime = String.valueOf(originalEndTime);

        // times given in milliseconds are sent in seconds
        if (originalStartTime.toString().length() == digits) {
            startTime = String.valueOf(originalStartTime / 1000);
        }

        if (originalEndTime.toString().length() == digits) {
            endTime = String.valueOf(originalEndTime / 1000);
        }

        final String start_time = startTime;
        final String end_time = endTime;

        // The request carries the customer, channel, recording type and the two converted times;
        // the program id is not sent.
        final Bundle parameters = new Bundle();
        parameters.putString("customer_id", String.valueOf(BusinessGlobal.userId));
        parameters.putString("start_time", start_time);
        parameters.putString("end_time", end_time);
        parameters.putString("recording_type", recordingType);
        parameters.putString("channel_id", String.valueOf(channelId));
        // The request and the database writes run on a new thread, and view changes are posted
        // back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonClient jsonClient = new JsonClient();
                JSONArray jsonArray = jsonClient.read(JsonClient.ApiMethod.pvr, "add", parameters);
                Helper.log("schedule program recording response: " + jsonArray);
                if (jsonArray != null) {
                    try {
                        // Only success == 1 in the first array element counts as scheduled; a null
                        // array, a different value, or a missing key (which throws) all show the
                        // scheduling-failed toast.
                        JSONObject scheduleResponse = jsonArray.getJSONObject(0);
                        if (scheduleResponse.getInt("success") == 1) {
                            // recording state 1: scheduled, 2: recorded
                            int loadResourceType = 1;
                            // A program that has already ended is stored as recorded (2), and any
                            // other program as scheduled (1); the UI block below repeats the same
                            // time test to pick the icon.
                            if (originalEndTime < System.currentTimeMillis()) {
                                //update db
                                ProgramDataAdapter.updateRecording(programId, channelId, 2);
                                loadResourceType = 2;
                            } else {
                                //update db
                                ProgramDataAdapter.updateRecording(programId, channelId, 1);
                                loadResourceType = 1;
                            }
                            // refreshProgramInCache swallows its own errors, so a cache failure
                            // does not stop the database writes that follow.
                            refreshProgramInCache(channelId, programId, loadResourceType, scheduleResponse.getInt("recording_id"), recordingType);
                            //update local db
                            ProgramDataAdapter.updateRecordingId(programId, channelId, scheduleResponse.getInt("recording_id"));
                            ProgramDataAdapter.updateRecordingType(programId, channelId, recordingType);
                            // Once the fragment is detached, the database has still been updated
                            // but the icons and PVR data are not refreshed.
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // view is the guide item passed to changeProgramState, and it
                                    // must contain these icon ids.
                                    RelativeLayout rl_recording_status = (RelativeLayout) view.findViewById(R.id.item_epg_icons_wrapper);
                                    ImageView recordedIcon = (ImageView) view.findViewById(R.id.item_epg_icons_recorded);
                                    ImageView scheduledIcon = (ImageView) view.findViewById(R.id.item_epg_icons_for_recording);
                                    if (originalEndTime < System.currentTimeMillis()) {
                                        rl_recording_status.setVisibility(View.VISIBLE);
                                        recordedIcon.setVisibility(View.VISIBLE);
                                        scheduledIcon.setVisibility(View.INVISIBLE);
                                    } else {
                                        rl_recording_status.setVisibility(View.VISIBLE);
                                        recordedIcon.setVisibility(View.INVISIBLE);
                                        scheduledIcon.setVisibility(View.VISIBLE);
                                    }
                                    ((MainActivity) activity).refreshPvrData();
                                }
                            });
                        } else {
                            showUnableToScheduleRecordingToast();
                        }
                    } catch (Exception e) {
                        showUnableToScheduleRecordingToast();
                    }
                } else {
                    showUnableToScheduleRecordingToast();
                }
            }
        }).start();
    }

    /**
     * Called from the recording worker threads; if the child is null nothing happens, and any
     * exception it throws is swallowed.
     */
    public void refreshProgramInCache(int channelId, long programId, int loadResourceType, int recording_id, String recording_type) {
        try {
            if (favoritesFragment != null) {
                favoritesFragment.refreshProgramInCache(channelId, programId, loadResourceType, recording_id, recording_type);
            }
        } catch (Exception e) {
        }
    }

    private void cancelProgramRecording(final View view, final long programId, final int channelId, final int recordingId) {
        final Bundle parameters = new Bundle();
        // Only the recording id is sent, as an int.
        parameters.putInt("recording_id", recordingId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonClient jsonClient = new JsonClient();
                JSONArray jsonArray = jsonClient.read(JsonClient.ApiMethod.pvr, "delete", parameters);
                Helper.log("delete program recording response: " + jsonArray);
                if (jsonArray != null) {
                    try {
                        JSONObject deleteResponse = jsonArray.getJSONObject(0);
                        // Success resets only the recording state in the database to 0; the cache
                        // is cleared with recording id 0 and a null type.
                        if (deleteResponse.getInt("success") == 1) {
                            //update db
                            ProgramDataAdapter.updateRecording(programId, channelId, 0);

                            refreshProgramInCache(channelId, programId, 0, 0, null);

                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RelativeLayout rl_recording_status = (RelativeLayout) view.findViewById(R.id.item_epg_icons_wrapper);
                                    // Hides the whole icon wrapper, so neither the scheduled nor
                                    // the recorded icon remains.
                                    rl_recording_status.setVisibility(View.INVISIBLE);
                                    ((MainActivity) activity).refreshPvrData();
                                }
                            });

                        } else {
                            // A response without success and a null response both log the same
                            // "err1" text; the exception branch logs "err2" with the exception.
                            Helper.log("program recording response err1");
                            showUnableToDeleteScheduledRecordingToast();
                        }
                    } catch (Exception e) {
                        Helper.log("program recording response err2: " + e);
                        e.printStackTrace();
                        showUnableToDeleteScheduledRecordingToast();
                    }
                } else {
                    Helper.log("program recording response err1");
                    showUnableToDeleteScheduledRecordingToast();
                }
            }
        }).start();
    }

    private void showUnableToScheduleRecordingToast() {
        // Safe to call from the worker threads, because the toast is posted to the UI thread;
        // nothing is shown once the fragment is detached.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, activity.getResources().getString(R.string.scheduling_failed), Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    private void showUnableToDeleteScheduledRecordingToast() {
        // Does the same for a failed deletion, with its own message.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, activity.getResources().getString(R.string.deleting_scheduled_recording_failed), Toast.LENGTH_LONG)
                        .show();
            }
        });
    }
}
