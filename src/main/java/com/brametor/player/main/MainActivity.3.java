package com.brametor.player.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.brametor.R;
import com.brametor.business.BusinessGlobal;
import com.brametor.callbacks.EpgCallback;
import com.brametor.callbacks.EpgSearchCallback;
import com.brametor.callbacks.HDMIEventCallback;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.callbacks.PvrCallback;
import com.brametor.callbacks.SettingsCallback;
import com.brametor.callbacks.VodCallback;
import com.brametor.common.FileLog;
import com.brametor.database.ChannelsDataAdapter;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.fragments.BackHandledFragment;
import com.brametor.fragments.EpgBigFragment;
import com.brametor.fragments.FavoritesBigFragment;
import com.brametor.fragments.ReplayPlaybarFragment;
import com.brametor.player.business.BusinessCallback;
import com.brametor.player.business.EPGDownloader;
import com.brametor.player.controller.PlayerController;
import com.brametor.utils.Helper;
import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;

public class MainActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface,
        BusinessCallback, PlayerCallback, EpgCallback, EpgSearchCallback,
        PvrCallback, VodCallback, SettingsCallback, MainGestureFilter.MainGestureListener,
        EPGDownloader.EPGDownloaderListener, HDMIEventCallback {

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

    private enum PlaybackMode {
        Live,
        Replay,
        OnDemand
    }

    private enum ChannelsType {
        Favorites,
        All
    }

    /**
     * Time the Epg, Replay or Pvr fragment was last closed with back; it opens the 1000 ms exit
     * window.
     */
    private long epgCloseTime;
    private boolean forceChChangeInPip;
    private boolean channelListFromRemote;

    private Handler backPressedHandler;
    private int backPressedHandlerCounter = 0;
    private EpgBigFragment epgBigFragment;
    private AlertDialog exitDialog;
    private FavoritesBigFragment favoritesBigFragment;
    private ReplayPlaybarFragment replayPlaybarFragment;

    private Program currentReplayProgram;
    /**
     * Replay program held back while the parental-control prompt is shown; cleared whenever a live
     * channel is chosen.
     */
    private Program currentReplayProgramPCForce;
    private ImageView no_live_tv_image;
    private BackHandledFragment selectedFragment;
    private ArrayList<Channel> channelUris;
    private ArrayList<Channel> channelUrisAll;
    private ArrayList<Channel> channelUrisFavorites;
    private ChannelsType channelsType;
    private PlayerController playerController;
    private Channel currentChannelPCForce;
    private Channel currentChannel;
    private Channel previousChannel;
    private MainGestureFilter gestureFilter;
    private int uiOptions;
    private ListView channelListView;
    private CustomListAdapter channelListAdapterAll;
    private CustomListAdapter channelListAdapterFavorites;
    private PlaybackMode playbackMode;
    /**
     * Back-navigation history for fragments not handled by their own back case.
     */
    private Stack<FragmentType> fragmentStack;
    private FragmentType selectedFragmentType;
    private String replayPlaybarTag;
    private PlayerController videoPlayerController;

    @Override
    public void onBackPressed() {
        if (backPressedHandler == null)
            backPressedHandler = new Handler();

        backPressedHandler.removeCallbacksAndMessages(null);
        // Removing pending callbacks first collapses back presses that arrive before the queued
        // one runs into a single action; the zero delay moves the work after the current key
        // event.
        backPressedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedHandlerCounter = 0;
                Helper.log("selectedFragmentType: " + selectedFragmentType + "  selectedFragment: " + selectedFragment);
                if (selectedFragmentType == FragmentType.None) {
                    switch (playbackMode) {
                        case Live:
                            if (channelListView.getVisibility() == View.VISIBLE)
                                channelListView.setVisibility(View.INVISIBLE);
                            // A back press that only closed a channel list opened from the remote
                            // clears the flag and does nothing more.
                            if (channelListFromRemote)
                                channelListFromRemote = false;
                            else if ((epgCloseTime + 1000) > System.currentTimeMillis())
                                exitDialog();
                            else {
                                if (channelsType == ChannelsType.All)
                                    showFragment(FragmentType.Epg);
                                else
                                    showFragment(FragmentType.Favorites);
                            }
                            break;
                        case Replay:
                            showFragment(FragmentType.Replay);
                            break;
                        case OnDemand:
                            releasePlayer();
                            showFragment(FragmentType.Vod);
                            break;
                    }
                } else if (selectedFragment != null && !selectedFragment.onBackPressed()) {
                    switch (selectedFragmentType) {
                        case Playbar:
                        case PlaybarStripped:
                            hideFragment(selectedFragmentType);
                            break;
                        case EpgSearch:
                            hideFragment(selectedFragmentType);
                            showFragment(FragmentType.Epg);
                            break;
                        case Others:
                            toggleFragment(selectedFragmentType);
                            break;
                        case Favorites:
                            toggleFragment(selectedFragmentType);
                            // Closing Favorites with nothing playing resumes the previous channel.
                            if (currentChannel == null)
                                playStream(previousChannel);
                            break;
                        case Epg:
                        case Replay:
                            Helper.log("current tv channel: " + currentChannel + " prev: " + previousChannel);

                            epgCloseTime = System.currentTimeMillis();
                            toggleFragment(selectedFragmentType);
                            break;
                        case Pvr:
                            epgCloseTime = System.currentTimeMillis();
                            toggleFragment(selectedFragmentType);
                            // Live playback resumes on leaving Pvr or Vod, preferring the current
                            // channel over the previous one.
                            if (currentChannel != null)
                                playStream(currentChannel);
                            else if (currentChannel == null && previousChannel != null)
                                playStream(previousChannel);
                            break;
                        case Vod:
                            toggleFragment(selectedFragmentType);
                            if (currentChannel != null)
                                playStream(currentChannel);
                            else if (currentChannel == null && previousChannel != null)
                                playStream(previousChannel);
                            break;
                        case PlaybarReplay: {
                            hideFragment(selectedFragmentType);
                            switch (playbackMode) {
                                case Live:
                                    if (channelsType == ChannelsType.All)
                                        showFragment(FragmentType.Epg);
                                    else
                                        showFragment(FragmentType.Favorites);
                                    break;
                                case Replay:
                                    try {
                                        Helper.log("selectedFragmentType Replay");

                                        String type = replayPlaybarFragment.getType();

                                        Helper.log("selectedFragmentType Replay type " + type);
                                        // For a "pvr" playbar the break leaves the inner switch
                                        // and skips the Replay list below; a null type or an
                                        // exception falls through to Replay.
                                        if (type != null && type.equals("pvr")) {
                                            showFragment(FragmentType.Pvr);
                                            break;
                                        }
                                    } catch (Exception ex) {
                                        Helper.logError("selectedFragmentType Replay: ", ex);
                                    }
                                    showFragment(FragmentType.Replay);
                                    break;
                                case OnDemand:
                                    releasePlayer();
                                    showFragment(FragmentType.Vod);
                                    break;
                            }
                            break;
                        }
                        case Settings:
                        case About:
                        case Menu:
                            // Playback resumes only when toggleFragment returns false.
                            if (!toggleFragment(selectedFragmentType))
                                playAgainLastContent();
                            break;
                        default:
                            // Fragments not listed above are kept on a stack: the closed one is
                            // popped, the one now on top is shown, and an empty stack falls back
                            // to the menu.
                            if (!fragmentStack.empty()) {
                                hideFragment(selectedFragmentType);
                                fragmentStack.pop();

                                if (fragmentStack.empty())
                                    menuPressed(1);
                                else
                                    showFragment(fragmentStack.peek());
                            }
                            break;
                    }
                }
            }
        }, 0);
    }

    /**
     * Live content is restarted through playStream, while OnDemand and Replay resume their
     * existing controllers; a null controller leaves playback stopped.
     */
    private void playAgainLastContent() {
        if (playbackMode == PlaybackMode.Live) {
            if (currentChannel != null)
             playStream(currentChannel);
            else if (currentChannel == null && previousChannel != null)
                playStream(previousChannel);
        }
        else if (playbackMode == PlaybackMode.OnDemand) {
            if (videoPlayerController != null)
                videoPlayerController.play();
        } else if (playbackMode == PlaybackMode.Replay) {
            if (playerController != null)
                playerController.play();
        }
    }

    private void exitDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Not cancelable, so only Yes or No closes the dialog; both listeners use the field, which
        // is assigned before show.
        builder.setCancelable(false);
        builder.setTitle(getString(com.brametor.player.R.string.app_name));
        builder.setMessage(getString(com.brametor.R.string.exitAlert));
        builder.setPositiveButton(getString(com.brametor.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitDialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(getString(com.brametor.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitDialog.dismiss();
            }
        });

        exitDialog = builder.create();
        exitDialog.show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // Every touch counts as user activity before the gesture filter can consume it; returning
        // true keeps the event from child views.
        resetTrafficSavingTime();
        AppGlobal.lastUserActivity = System.currentTimeMillis();

        if (gestureFilter != null && this.gestureFilter.onTouchEvent(me)) {
            return true;
        }

        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fullscreen flags are applied again each time the window regains focus; API 16 and later
        // use decor view flags, older versions the window fullscreen flag.
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= 16)
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            else
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void recreateFragments() {
        // The rebuild is posted to the UI thread, so any thread may call this method.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Helper.log("EPG updated, re-creating EPG and Favorites fragments");

                if (epgBigFragment != null)
                    epgBigFragment.recreateFragment();

                if (favoritesBigFragment != null)
                    favoritesBigFragment.recreateFragment();
            }
        });
    }

    @Override
    public void channelListUpdated() {
        // Lists and adapters are rebuilt on the UI thread because the list view and fragments are
        // changed here.
        AppGlobal.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FileLog.Logd("MainActivity", "Channel list updated, updating GUI and re-creating EPG fragment");
                channelUrisAll = AppGlobal.businessController.getChannels();
                channelUrisFavorites = ChannelsDataAdapter.getActiveFavoriteChannels();
                // The active list and the list view always return to all channels here, whatever
                // channelsType was before.
                channelUris = channelUrisAll;

                channelListAdapterAll = new CustomListAdapter(MainActivity.this, R.layout.channel_list_item, channelUrisAll);
                channelListAdapterFavorites = new CustomListAdapter(MainActivity.this, R.layout.channel_list_item, channelUrisFavorites);

                channelListView = (ListView) findViewById(R.id.listViewChannelList);
                channelListView.setAdapter(channelListAdapterAll);
                channelListView.invalidate();

                // While forceChChangeInPip is set, the adapters are refreshed but the EPG fragment
                // is not rebuilt.
                if (forceChChangeInPip)
                    return;

                // re-create "EPG" fragment
                final LinearLayout hiddenFragments = (LinearLayout) findViewById(R.id.wrapper_player_fragments);
                // The visible Menu and Epg are hidden before the EPG fragment is replaced.
                if (hiddenFragments.getVisibility() == View.VISIBLE) {
                    hideFragment(FragmentType.Menu);
                    hideFragment(FragmentType.Epg);
                }

                FragmentManager fm = getSupportFragmentManager();

                try {
                    if (epgBigFragment != null) {
                        epgBigFragment.close();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(epgBigFragment);
                        // Both branches apply the transaction at once, so the old EPG fragment is
                        // removed before the new one is added to the same container.
                        if (Build.VERSION.SDK_INT > 23) {
                            ft.commitNow();
                        } else {
                            ft.commit();
                            fm.executePendingTransactions();
                        }
                    }

                    FragmentTransaction ft = fm.beginTransaction();
                    FileLog.Logd("MainActivity", "EPG fragment created");
                    epgBigFragment = new EpgBigFragment();
                    ft.add(R.id.wrapper_player_fragments, epgBigFragment);
                    if (Build.VERSION.SDK_INT > 23) {
                        ft.commitNow();
                    } else {
                        ft.commit();
                        fm.executePendingTransactions();
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void setChannelById(int channelId) {
        currentReplayProgram = null;
        currentReplayProgramPCForce = null;
        FileLog.Logd("MainActivity", "Set channel %d", channelId);

        Channel newChannel = ChannelsDataAdapter.get(channelId);
        // A channel missing from the current list is treated as not found.
        if (newChannel != null && !channelListContainsChannelId(newChannel.id))
            newChannel = null;

        // When parental control applies, the channel is kept in currentChannelPCForce and the
        // prompt is shown instead of playback.
        if (applyParentalControll(newChannel, null)) {
            currentChannelPCForce = newChannel;
            togglePC(null, true, true);
            return;
        }

        hideFragment(FragmentType.Epg);
        hideFragment(FragmentType.Favorites);

        // An empty or missing URI ends the call after the guide has been hidden, so nothing plays.
        if (newChannel == null || newChannel.uri == null || newChannel.uri.length() <= 0)
            return;

        playStream(newChannel);
    }

    private boolean showPCDialog;

    @Override
    public void setChannelByNumber(int number, boolean isFromRemoteControl) {
        currentReplayProgram = null;
        currentReplayProgramPCForce = null;
        FileLog.Logd("MainActivity", "Set channel no %d (forced %d)", number, isFromRemoteControl?1:0);

        // Asking for the number already playing returns before the EPG is hidden.
        if (currentChannel != null && currentChannel.number == number)
            return;

        hideFragment(FragmentType.Epg);

        Channel newChannel = ChannelsDataAdapter.getByNumber(number);
        // In Favorites mode a channel is accepted even when channelListContainsChannelId is false.
        if (newChannel != null && (channelListContainsChannelId(newChannel.id) || channelsType == ChannelsType.Favorites)
                && newChannel.uri != null && newChannel.uri.length() > 0) {
            // show and starts playing "tooltip" stream before actual change
            if ((AppGlobal.businessController.channelSwitchType != 0) && !isFromRemoteControl && (currentChannel == null || currentChannel.id != newChannel.id)) {
                playPreviewStream(newChannel);
                if ((selectedFragmentType == FragmentType.Playbar) || (selectedFragmentType == FragmentType.PlaybarStripped))
                    showFragment(FragmentType.Playbar);

                return;
            }

            // The preview is stopped before the real stream starts, so only one stream plays.
            stopPreviewStream();
            showPCDialog = true;
            playStream(newChannel);
            // A stripped playbar is replaced by the full Playbar after the switch.
            if ((selectedFragmentType == FragmentType.Playbar) || (selectedFragmentType == FragmentType.PlaybarStripped))
                showFragment(FragmentType.Playbar);
        } else {
            if ((selectedFragmentType == FragmentType.Playbar) || (selectedFragmentType == FragmentType.PlaybarStripped))
                showFragment(FragmentType.Playbar);

            Toast.makeText(this, "Channel " + number + " not available", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setPreviewChannel(int channelId) {
        currentReplayProgram = null;
        currentReplayProgramPCForce = null;
        FileLog.Logd("MainActivity", "Set preview channel %d", channelId);

        Channel newChannel = ChannelsDataAdapter.get(channelId);
        if (newChannel != null && !channelListContainsChannelId(newChannel.id))
            newChannel = null;

        if (newChannel == null || newChannel.uri == null || newChannel.uri.length() <= 0) {
            stopPreviewStream();
            return;
        }

        // Selecting the channel already playing stops any preview instead of opening a second
        // stream of it.
        if (currentChannel != null && currentChannel.id == newChannel.id)
            stopPreviewStream();
        else
            playPreviewStream(newChannel);
    }

    @Override
    public void playPreviewProgram(int channelId, long programId) {
        // A replay preview needs both replay and picture-in-picture enabled; either flag at zero
        // refuses it.
        if ((BusinessGlobal.replayEnabled == 0) || (BusinessGlobal.pipEnabled == 0)) {
            Toast.makeText(this, com.brametor.R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }

        // The tag is set before the checks below, so it changes even when no preview starts.
        replayPlaybarTag = "replay";

        Channel newChannel = ChannelsDataAdapter.get(channelId);
        if (newChannel != null && !channelListContainsChannelId(newChannel.id))
            newChannel = null;

        Helper.log("playPreviewProgram channel: " + newChannel);

        if (newChannel == null || newChannel.uri == null || newChannel.uri.length() <= 0) {
            stopPreviewStream();
            return;
        }

        Program newProgram = ProgramDataAdapter.getExact(channelId, programId);

        Helper.log("playPreviewProgram program: " + newProgram);

        // Only programs whose end time has passed can be replayed; running or future ones stop the
        // preview.
        if (newProgram == null || !newProgram.endTime.before(new Date(System.currentTimeMillis()))) {
            stopPreviewStream();
            return;
        }

        Helper.log("playPreviewProgram play program: " + newProgram);

        playPreviewStream(newChannel, newProgram);
    }

    @Override
    public void playPvrPreviewProgram(Program newProgram) {
        if ((BusinessGlobal.pvrEnabled == 0) || (BusinessGlobal.pipEnabled == 0)) {
            Toast.makeText(this, com.brametor.R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }

        replayPlaybarTag = "pvr";

        Channel newChannel = ChannelsDataAdapter.get(newProgram.channelId);
        if (newChannel != null && !channelListContainsChannelId(newChannel.id))
            newChannel = null;

        Helper.log("playPreviewProgram channel: " + newChannel);

        if (newChannel == null || newChannel.uri == null || newChannel.uri.length() <= 0) {
            stopPreviewStream();
            return;
        }

        Helper.log("playPreviewProgram program: " + newProgram);

        // As in playPreviewProgram, only a program that has already ended can be previewed.
        if (newProgram == null || !newProgram.endTime.before(new Date(System.currentTimeMillis()))) {
            stopPreviewStream();
            return;
        }

        Helper.log("playPreviewProgram play program: " + newProgram);

        playPreviewStream(newChannel, newProgram);
    }

    @Override
    public void playPvrProgram(Program newProgram) {
        if (BusinessGlobal.pvrEnabled == 0) {
            Toast.makeText(this, com.brametor.R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }

        if (no_live_tv_image.getVisibility() == View.VISIBLE) {
            no_live_tv_image.setVisibility(View.INVISIBLE);
        }

        replayPlaybarTag = "pvr";

        // The Pvr list is hidden before validation, so an unplayable recording leaves it closed
        // with nothing started.
        hideFragment(FragmentType.Pvr);

        Channel newChannel = ChannelsDataAdapter.get(newProgram.channelId);
        if (newChannel != null && !channelListContainsChannelId(newChannel.id))
            newChannel = null;

        if (newChannel == null || newChannel.uri == null || newChannel.uri.length() <= 0)
            return;

        // A recording is played only once its program has ended.
        if (newProgram == null || !newProgram.endTime.before(new Date(System.currentTimeMillis())))
            return;

        currentReplayProgram = newProgram;

        playStream(newChannel, newProgram, false);
    }

    @Override
    public void playProgram(int channelId, long programId) {
        if (BusinessGlobal.replayEnabled == 0) {
            Toast.makeText(this, com.brametor.R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }

        if (no_live_tv_image.getVisibility() == View.VISIBLE) {
            no_live_tv_image.setVisibility(View.INVISIBLE);
        }

        replayPlaybarTag = "replay";

        Channel newChannel = ChannelsDataAdapter.get(channelId);
        if (newChannel != null && !channelListContainsChannelId(newChannel.id))
            newChannel = null;

        if (newChannel == null || newChannel.uri == null || newChannel.uri.length() <= 0)
            return;

        Program newProgram = ProgramDataAdapter.getExact(channelId, programId);
        if (newProgram == null || !newProgram.endTime.before(new Date(System.currentTimeMillis())))
            return;

        // The parental-control fields are set before the check, so they already hold the requested
        // channel and program when the prompt opens.
        currentChannelPCForce = newChannel;
        currentReplayProgram = newProgram;
        currentReplayProgramPCForce = newProgram;
        if (applyParentalControll(newChannel, newProgram)) {
            togglePC(null, true, false);
            return;
        }

        // The guide fragments are hidden only once playback is allowed; a parental prompt leaves
        // them in place.
        hideFragment(FragmentType.Favorites);
        hideFragment(FragmentType.Epg);

        playStream(newChannel, newProgram, false);
    }

}
