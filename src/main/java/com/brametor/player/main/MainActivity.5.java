package com.brametor.player.main;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.brametor.R;
import com.brametor.business.BusinessGlobal;
import com.brametor.business.JsonClient;
import com.brametor.callbacks.EpgCallback;
import com.brametor.callbacks.EpgSearchCallback;
import com.brametor.callbacks.HDMIEventCallback;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.callbacks.PvrCallback;
import com.brametor.callbacks.SettingsCallback;
import com.brametor.callbacks.VodCallback;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.domain.PvrItem;
import com.brametor.domain.PvrSubItem;
import com.brametor.domain.Vod;
import com.brametor.elements.epg.EpgView;
import com.brametor.elements.epg.search.EpgSearchView;
import com.brametor.fragments.BackHandledFragment;
import com.brametor.fragments.EpgBigFragment;
import com.brametor.fragments.EpgSearchBigFragment;
import com.brametor.fragments.FavoritesBigFragment;
import com.brametor.fragments.PlaybarFragment;
import com.brametor.fragments.PvrBigFragment;
import com.brametor.fragments.ReplayPlaybarFragment;
import com.brametor.fragments.VodsFragment;
import com.brametor.player.business.BusinessCallback;
import com.brametor.player.business.EPGDownloader;
import com.brametor.player.controller.PlayerController;
import com.brametor.utils.Helper;

import org.json.JSONArray;

/**
 * Hosts the player and routes input and callbacks from the playbar, EPG, search, PVR and VOD
 * fragments to whichever fragment selectedFragmentType marks as shown.
 */
public class MainActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface, BusinessCallback, PlayerCallback, EpgCallback, EpgSearchCallback, PvrCallback, VodCallback, SettingsCallback, MainGestureFilter.MainGestureListener, EPGDownloader.EPGDownloaderListener, HDMIEventCallback {

    /**
     * Which overlay fragment is on screen; None means only the video is shown. Swipe and click
     * routing in this class branches on it.
     */
    private enum FragmentType {
        None,
        Menu,
        Favorites,
        Epg,
        Playbar,
        PlaybarStripped,
        Replay,
        Pvr,
        Vod,
        Others,
        Account,
        About,
        Settings,
        PlaybarReplay,
        EpgSearch
    }

    /**
     * Live allows channel zapping and the channel list; Replay only allows the replay playbar;
     * OnDemand is refused by most swipe actions.
     */
    private enum PlaybackMode {
        Live,
        Replay,
        OnDemand
    }

    /**
     * Picks what the channel-list swipe opens: the full EPG for All, the favorites grid otherwise.
     */
    private enum ChannelsType {
        Favorites,
        All
    }

    private EpgBigFragment epgBigFragment;
    private EpgSearchBigFragment epgSearchBigFragment;
    private FavoritesBigFragment favoritesBigFragment;
    private ReplayPlaybarFragment replayPlaybarFragment;
    private PlaybarFragment playbarFragment;
    private PvrBigFragment pvrFragment;
    private VodsFragment vodsFragment;
    private PlaybackMode playbackMode;
    private ChannelsType channelsType;
    private Program currentReplayProgram;
    private Program currentReplayProgramPCForce;
    private FragmentType selectedFragmentType;
    private String replayPlaybarTag;
    private ListView channelListView;
    private boolean isLivePausePlaybar;
    private boolean resetPlay;
    private boolean channelListFromRemote;
    private ImageView no_live_tv_image;

    Rect previewPlayerPlaybarSurfaceRect;
    private SurfaceView prevSurfaceView;
    private Channel currentChannel;
    private Vod currentVod;
    private int currentVodPlaytime;
    private PlayerController playerController;

    /**
     * Hides the no-live-TV image, records the VOD and its saved playtime, clears replay state and
     * closes the fragment that launched playback. Playback itself goes through the one-argument
     * playVod, which runs only once any resume choice is made.
     */
    @Override
    public void playVod(Vod vod, int currentVodPlaytime, boolean fromPvrItem) {
        if (no_live_tv_image.getVisibility() == View.VISIBLE) {
            no_live_tv_image.setVisibility(View.INVISIBLE);
        }
        resetPlay = true;
        currentVod = vod;
        this.currentVodPlaytime = currentVodPlaytime;
        currentReplayProgram = null;
        currentReplayProgramPCForce = null;
        replayPlaybarTag = "vod";
        if (prevSurfaceView != null) {
            clearSurface(prevSurfaceView, previewPlayerPlaybarSurfaceRect, false);
        }
        // When launched from a PVR item only the PVR fragment is hidden. The current streams are
        // not stopped and the player is not released on this path.
        if (fromPvrItem) {
            hideFragment(FragmentType.Pvr);
        } else {
            if (selectedFragmentType == FragmentType.Epg)
                hideFragment(selectedFragmentType);
            else
                hideFragment(FragmentType.Vod);
            stopAllStreams();
            releasePlayer();
        }
        // A positive saved playtime means a resume point exists, so the user chooses between
        // continuing and starting over. At zero or below, playback starts at once.
        if (currentVodPlaytime > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.continue_watching_dialog_title);
            builder.setMessage(R.string.continue_watching_dialog_text);
            // Not cancelable, so the back key cannot close the dialog without a choice, and
            // playback would never start that way.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.continue_watching_continue_button_text),
                    null);
            builder.setNegativeButton(getResources().getString(R.string.continue_watching_dialog_start_button_text),
                    null);
            final AlertDialog alert = builder.create();
            alert.show();
            //override setOnClickListener to prevent closing dialog on button onClick
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Start over: the stored playtime is cleared before playback. The continue
                    // button leaves it as set above.
                    MainActivity.this.currentVodPlaytime = 0;
                    playVod(vod);
                    alert.dismiss();
                }
            });
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playVod(vod);
                    alert.dismiss();
                }
            });
        } else {
            playVod(vod);
        }
    }

    /////////////////////////////////
    //         VOD ACTIONS         //
    /////////////////////////////////
    @Override
    public void toggleFavoriteVod(final String vodId, boolean action) {
        Helper.log("toggleFavoriteVod: " + vodId + " -- " + action);
        if (action) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // perform api call
                    Bundle formData = new Bundle();
                    formData.putString("vod_id", vodId);
                    formData.putString("session", BusinessGlobal.sessionId);
                    formData.putString("uid", String.valueOf(BusinessGlobal.userId));
                    JsonClient client = new JsonClient();
                    JSONArray response = client.read(JsonClient.ApiMethod.like_vod_del, formData);
                    Helper.log("delete program recording response: " + response);
                    // check response
                    try {
                        if (response != null) {
                            // The first object's success field is the result code. Any value other
                            // than 1, a null response or a parse error shows the failure toast,
                            // and the buttons are left unchanged.
                            int errCode = response.getJSONObject(0).getInt("success");
                            if (errCode == 1) { // 1 = OK
                                showSuccessToastForVoD();
                                // Fragment views must be touched on the UI thread. Either fragment
                                // may be absent, so each one is null-checked.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // update favorite buttons
                                        if (vodsFragment != null) {
                                            vodsFragment.changeFavButtonText(false);
                                        }
                                        if (replayPlaybarFragment != null) {
                                            replayPlaybarFragment.changeFavButton(false);
                                        }
                                        // refresh pvr data
                                        refreshPvrData();
                                    }
                                });
                            } else {
                                showFailedToastforVoD();
                            }
                        } else {
                            showFailedToastforVoD();
                        }
                    } catch (Exception e) {
                        showFailedToastforVoD();
                    }
                }
            }).start();
        } else {
            new Thread(new Runnable() { // send request to web
                @Override
                public void run() {
                    Bundle formData = new Bundle();
                    formData.putString("vod_id", vodId);
                    formData.putString("session", BusinessGlobal.sessionId);
                    formData.putString("uid", String.valueOf(BusinessGlobal.userId));
                    JsonClient client = new JsonClient();
                    JSONArray response = client.read(JsonClient.ApiMethod.like_vod_add, formData);
                    // check response
                    if (response != null) {
                        Helper.log("like vod add " + vodId + " response: " + response.toString());
                        try {
                            int errCode = response.getJSONObject(0).getInt("success");
                            if (errCode == 1) { // 1 = OK
                                showSuccessToastAddForVoD();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // update favorite buttons
                                        if (vodsFragment != null) {
                                            vodsFragment.changeFavButtonText(true);
                                        }
                                        if (replayPlaybarFragment != null) {
                                            replayPlaybarFragment.changeFavButton(true);
                                        }
                                        // refresh pvr data
                                        refreshPvrData();
                                    }
                                });
                            } else {
                                showFailedToastAddFavVod();
                            }
                        } catch (Exception e) {
                            showFailedToastAddFavVod();
                        }
                    } else {
                        showFailedToastAddFavVod();
                    }
                }
            }).start();
        }
    }

    /**
     * Each toast helper posts to the UI thread so it can be called from the request threads.
     */
    private void showSuccessToastForVoD() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.deleting_video_on_demand_successful),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showFailedToastforVoD() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.deleting_recorded_program_failed),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showSuccessToastAddForVoD() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.adding_vod_to_fav_success),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showFailedToastAddFavVod() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.adding_vod_to_fav_failed),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void play() {
        if (playerController != null) {
            playerController.play();
        }
    }

    @Override
    public void pause() {
        if (playerController != null) {
            playerController.pause();
        }
    }

    @Override
    public void seekTo(int time) {
        if (playerController != null) {
            playerController.seek(time);
        }
    }

    /**
     * Returns 0 while no player controller exists, the same as the start of playback.
     */
    @Override
    public int getPosition() {
        if (playerController != null) {
            return playerController.getPosition();
        }
        return 0;
    }

    /**
     * Returns true when the gesture was handled. Codes not listed here, including 3 and 4, return
     * false so the caller can handle them. The conditions below return false without changing any
     * state.
     */
    @Override
    public boolean onSwipe(int direction, boolean ignoreVisibility) {
        switch (direction) {
            case 1: {
                // Channel up works only for live TV, with only a playbar or nothing on screen, no
                // story panel and a channel list that exists but is hidden. Otherwise the swipe
                // would fight that view for input.
                if (playbackMode != PlaybackMode.Live)
                    return false;

                if ((selectedFragmentType != FragmentType.Playbar && selectedFragmentType != FragmentType.PlaybarStripped && selectedFragmentType != FragmentType.None) || playbarFragment.isStoryWrapperVisible())
                    return false;

                if (channelListView == null || channelListView.getVisibility() == View.VISIBLE)
                    return false;

                // channel up
                channelUp();
            }
            break;

            case 2: {
                // Same guard as channel up.
                if (playbackMode != PlaybackMode.Live)
                    return false;

                if ((selectedFragmentType != FragmentType.Playbar && selectedFragmentType != FragmentType.PlaybarStripped && selectedFragmentType != FragmentType.None) || playbarFragment.isStoryWrapperVisible())
                    return false;

                if (channelListView == null || channelListView.getVisibility() == View.VISIBLE)
                    return false;

                // channel down
                channelDown();
            }
            break;

            // show menu
            case 5: {
                // The menu is not opened over full-screen fragments.
                if (selectedFragmentType == FragmentType.Account
                        || selectedFragmentType == FragmentType.Epg
                        || selectedFragmentType == FragmentType.EpgSearch
                        || selectedFragmentType == FragmentType.Vod
                        || selectedFragmentType == FragmentType.Pvr
                        || selectedFragmentType == FragmentType.Favorites
                        || selectedFragmentType == FragmentType.Replay)
                    return false;
                // Refused only when both hold: visibility is ignored or the story panel is up, and
                // the channel list is missing or shown.
                if ((ignoreVisibility || playbarFragment.isStoryWrapperVisible())
                        && (channelListView == null || channelListView.getVisibility() == View.VISIBLE)) {
                    return false;
                }
                showFragment(FragmentType.Menu);
            }
            break;

            // hide menu
            case 6: {
                if ((ignoreVisibility || playbarFragment.isStoryWrapperVisible())
                        && (channelListView == null || channelListView.getVisibility() == View.VISIBLE)) {
                    return false;
                }
                hideFragment(FragmentType.Menu);
            }
            break;

            // channel list / replay playbar
            case 7: {
                // In live mode an open EPG or search screen goes back to the playbar. Otherwise
                // the channel list is shown, and its visible state is saved to settings so it
                // persists.
                if (playbackMode == PlaybackMode.Live) {
                    if (selectedFragmentType == FragmentType.Epg || selectedFragmentType == FragmentType.EpgSearch) {
                        hideFragment(selectedFragmentType);
                        showFragment(FragmentType.Playbar);
                    } else {
                        AppGlobal.businessController.isPlaybarChannelListVisible = true;
                        AppGlobal.businessController.saveSettings();
                        if (selectedFragmentType == FragmentType.Playbar || selectedFragmentType == FragmentType.PlaybarStripped) {
                            // The second argument is false when a playbar is the selected fragment
                            // and true in every other case.
                            showChannelList(currentChannel, false);
                        } else {
                            showChannelList(currentChannel, true);
                        }
                        // Marks the list as opened from this gesture. The hide branch of code 9
                        // clears the flag.
                        channelListFromRemote = true;
                        playbarFragment.changeNumpadCHState(AppGlobal.businessController.isPlaybarChannelListVisible);
                    }
                } else if (playbackMode == PlaybackMode.Replay) {
                    hideFragment(FragmentType.Menu);
                    switch (selectedFragmentType) {
                        case Playbar:
                        case PlaybarStripped:
                        case Epg:
                        case None:
                        // Replay mode shows the replay playbar. The current fragment is hidden
                        // first unless it is already the replay playbar or nothing is shown.
                        case PlaybarReplay: {
                            if (selectedFragmentType != FragmentType.PlaybarReplay && selectedFragmentType != FragmentType.None) {
                                hideFragment(selectedFragmentType);
                            }
                            showFragment(FragmentType.PlaybarReplay);
                        }
                        break;
                        default:
                            return false;
                    }
                } else {
                    return false;
                }
            }
            break;

            // hide playbar
            case 8: {
                // Only live mode hides the playbar, and only when visibility is not ignored.
                if (!ignoreVisibility && playbackMode == PlaybackMode.Live) {
                    hideFragment(FragmentType.Menu);
                    hideFragment(FragmentType.Playbar);
                } else {
                    return false;
                }
            }
            break;

            // hide channel list or show epg / favorites
            case 9: {
                if (playbackMode == PlaybackMode.Live) {
                    hideFragment(FragmentType.Menu);
                    switch (selectedFragmentType) {
                        case Playbar:
                        case PlaybarStripped:
                        case Favorites:
                        case Epg:
                        case None: {
                            // The first press closes a visible channel list over the playbar or
                            // bare video and saves that choice. Only a later press opens the EPG
                            // or favorites.
                            if (((selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.Playbar || selectedFragmentType == FragmentType.PlaybarStripped) && channelListView.getVisibility() == View.VISIBLE)) {
                                AppGlobal.businessController.isPlaybarChannelListVisible = false;
                                AppGlobal.businessController.saveSettings();
                                channelListView.setVisibility(View.INVISIBLE);
                                channelListFromRemote = false;
                                playbarFragment.changeNumpadCHState(AppGlobal.businessController.isPlaybarChannelListVisible);
                                return true;
                            }

                            // The EPG stays in place and is reused by showFragment below.
                            if (selectedFragmentType != FragmentType.Epg && selectedFragmentType != FragmentType.None) {
                                hideFragment(selectedFragmentType);
                            }

                            if (channelsType == ChannelsType.All) {
                                showFragment(FragmentType.Epg);
                            } else {
                                showFragment(FragmentType.Favorites);
                            }
                        }
                        break;
                        default:
                            return false;
                    }
                } else {
                    return false;
                }
            }
            break;

            // hide epg
            case 10: {
                if (playbackMode == PlaybackMode.Live) {
                    hideFragment(FragmentType.Menu);
                    hideFragment(FragmentType.Epg);
                } else {
                    return false;
                }
            }
            break;

            // volume up
            case 11: {
                // Volume changes only when a playbar or nothing is shown, and never while the
                // live-pause playbar is active, because there the gesture is left unhandled.
                if (selectedFragmentType == FragmentType.Playbar
                        || selectedFragmentType == FragmentType.PlaybarStripped
                        || selectedFragmentType == FragmentType.PlaybarReplay
                        || selectedFragmentType == FragmentType.None) {
                    if (!isLivePausePlaybar) {
                        increaseVolume();
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            break;

            // volume down
            case 12: {
                if (selectedFragmentType == FragmentType.Playbar
                        || selectedFragmentType == FragmentType.PlaybarStripped
                        || selectedFragmentType == FragmentType.PlaybarReplay
                        || selectedFragmentType == FragmentType.None) {
                    if (!isLivePausePlaybar) {
                        decreaseVolume();
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            break;
            default:
                return false;
        }
        return true;
    }

    /////////////////////////////////
    //          EPG ACTION         //
    /////////////////////////////////
    @Override
    public void onItemSelected(Channel channel, Program program) {
        Helper.log("MainActivity onItemSelected");
        try {
            if (selectedFragmentType == FragmentType.Favorites) {
                if (favoritesBigFragment == null) return;
                favoritesBigFragment.onItemSelected(channel, program);
            } else {
                if (epgBigFragment == null) return;
                epgBigFragment.onItemSelected(channel, program);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemSelected(PvrItem item, PvrSubItem subItem) {
        if (pvrFragment == null) return;
        pvrFragment.onItemSelected(item, subItem);
    }

    @Override
    public void onNothingSelected() {
        try {
            if (selectedFragmentType == FragmentType.Favorites) {
                if (favoritesBigFragment == null) return;
                favoritesBigFragment.onNothingSelected();
            } else {
                if (epgBigFragment == null) return;
                epgBigFragment.onNothingSelected();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPvrInfoClick() {
        if (pvrFragment != null)
            pvrFragment.onPvrInfoClick();
    }

    @Override
    public void onEpgInfoClick(String fragmentId) {
        // The fragment id "favorites" selects the favorites grid, and any other id selects the
        // EPG. A null id throws here.
        if (fragmentId.equals("favorites")) {
            if (favoritesBigFragment != null)
                favoritesBigFragment.onEpgInfoClick(fragmentId);
        } else {
            if (epgBigFragment != null)
                epgBigFragment.onEpgInfoClick(fragmentId);
        }
    }

    @Override
    public void onItemClick(PvrItem item, PvrSubItem subItem) {
        if (pvrFragment != null)
            pvrFragment.onItemClick(item, subItem);
    }

    @Override
    public void onItemDoubleClick(PvrItem item, PvrSubItem subItem) {
        if (pvrFragment != null)
            pvrFragment.onItemDoubleClick(item, subItem);
    }

    @Override
    public void onItemClick(Channel channel, Program program) {
        Helper.log("MainActivity onItemClick");
        try {
            if (selectedFragmentType == FragmentType.Favorites) {
                if (favoritesBigFragment == null) return;
                favoritesBigFragment.onItemClick(channel, program);
            } else {
                if (epgBigFragment == null) return;
                epgBigFragment.onItemClick(channel, program);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemDoubleClick(Channel channel, Program program) {
        Helper.log("MainActivity onItemDoubleClick");
        try {
            if (selectedFragmentType == FragmentType.Favorites) {
                if (favoritesBigFragment == null) return;
                favoritesBigFragment.onItemDoubleClick(channel, program);
            } else {
                if (epgBigFragment == null) return;
                epgBigFragment.onItemDoubleClick(channel, program);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Long press toggles recording. NOT_RECORDED becomes SCHEDULED, while RECORDED or SCHEDULED
     * becomes NOT_RECORDED, and other states are left alone. A pvrEnabled of 0 shows a not-allowed
     * toast instead.
     */
    @Override
    public void onItemLongClick(EpgView epgView, View program, Channel channel, Program _program) {
        try {
            if (selectedFragmentType == FragmentType.Favorites) {
                if (favoritesBigFragment == null) return;
                if (BusinessGlobal.pvrEnabled != 0) {
                    if (_program != null) {
                        // The state is read from the local program database by id and channel, not
                        // from the clicked object. A null lookup result throws, and the exception
                        // is swallowed below.
                        Program program1 = ProgramDataAdapter.getProgram(_program.id, _program.channelId);
                        Helper.log("Program from db:" + program1);
                        if (program1.recording == Program.NOT_RECORDED) {
                            Helper.log("program.recording == Program.NOT_RECORDED");
                            favoritesBigFragment.changeProgramState(Program.SCHEDULED, program, program1);
                        } else if (program1.recording == Program.RECORDED) {
                            Helper.log("program.recording == Program.RECORDED");
                            favoritesBigFragment.changeProgramState(Program.NOT_RECORDED, program, program1);
                        } else if (program1.recording == Program.SCHEDULED) {
                            Helper.log("program.recording == Program.SCHEDULED");
                            favoritesBigFragment.changeProgramState(Program.NOT_RECORDED, program, program1);
                        }
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                if (epgBigFragment == null) return;
                if (BusinessGlobal.pvrEnabled != 0) {
                    if (_program != null) {
                        // Same toggle as the favorites branch, applied to the EPG fragment.
                        Program program1 = ProgramDataAdapter.getProgram(_program.id, _program.channelId);
                        Helper.log("Program from db:" + program1);
                        if (program1.recording == Program.NOT_RECORDED) {
                            Helper.log("program.recording == Program.NOT_RECORDED");
                            epgBigFragment.changeProgramState(Program.SCHEDULED, program, program1);
                        } else if (program1.recording == Program.RECORDED) {
                            Helper.log("program.recording == Program.RECORDED");
                            epgBigFragment.changeProgramState(Program.NOT_RECORDED, program, program1);
                        } else if (program1.recording == Program.SCHEDULED) {
                            Helper.log("program.recording == Program.SCHEDULED");
                            epgBigFragment.changeProgramState(Program.NOT_RECORDED, program, program1);
                        }
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemLongClickSearch(EpgSearchView epgView, View program, Channel channel, Program _program) {
        try {
            if (epgSearchBigFragment == null) return;
            if (BusinessGlobal.pvrEnabled != 0) {
                if (_program != null) {
                    Program program1 = ProgramDataAdapter.getProgram(_program.id, _program.channelId);
                    Helper.log("Program from db:" + program1);
                    if (program1.recording == Program.NOT_RECORDED) {
                        Helper.log("program.recording == Program.NOT_RECORDED");
                        epgSearchBigFragment.changeProgramState(Program.SCHEDULED, program, program1);
                    } else if (program1.recording == Program.RECORDED) {
                        Helper.log("program.recording == Program.RECORDED");
                        epgSearchBigFragment.changeProgramState(Program.NOT_RECORDED, program, program1);
                    } else if (program1.recording == Program.SCHEDULED) {
                        Helper.log("program.recording == Program.SCHEDULED");
                        epgSearchBigFragment.changeProgramState(Program.NOT_RECORDED, program, program1);
                    }
                }
            } else {
                Toast.makeText(MainActivity.this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
        }
    }
}
