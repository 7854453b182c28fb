package com.brametor.player.main;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.brametor.R;
import com.brametor.callbacks.EpgCallback;
import com.brametor.callbacks.EpgSearchCallback;
import com.brametor.callbacks.HDMIEventCallback;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.callbacks.PvrCallback;
import com.brametor.callbacks.SettingsCallback;
import com.brametor.callbacks.VodCallback;
import com.brametor.common.FileLog;
import com.brametor.domain.Channel;
import com.brametor.domain.Vod;
import com.brametor.fragments.BackHandledFragment;
import com.brametor.fragments.EpgBigFragment;
import com.brametor.fragments.FavoritesBigFragment;
import com.brametor.fragments.PlaybarFragment;
import com.brametor.fragments.PvrBigFragment;
import com.brametor.player.business.BusinessCallback;
import com.brametor.player.business.BusinessController;
import com.brametor.player.business.EPGDownloader;
import com.brametor.player.controller.PlayerController;
import com.brametor.utils.Helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface,
        BusinessCallback, PlayerCallback, EpgCallback, EpgSearchCallback, PvrCallback, VodCallback, SettingsCallback, MainGestureFilter.MainGestureListener, EPGDownloader.EPGDownloaderListener, HDMIEventCallback {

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

    private enum PlaybackMode{
        Live,
        Replay,
        OnDemand
    }

    private BackHandledFragment selectedFragment;
    private FragmentType selectedFragmentType;
    private Timer timer;
    private PlaybarFragment playbarFragment;
    private Channel currentChannel;
    private Timer appTimer;
    private long lastChannelChanged;
    private boolean isPlaying;
    private PlayerController playerController;
    private PlayerController videoPlayerController;
    private Vod currentVod;
    private FragmentType previousFragmentType;
    private PvrBigFragment pvrFragment;
    private EpgBigFragment epgBigFragment;
    private FavoritesBigFragment favoritesBigFragment;
    private boolean afterChannelChange;
    private PlaybackMode playbackMode;
    private AlertDialog pinDialog;
    private Handler updateEPGHandler;
    private boolean channelListFromRemote;
    private String searchQueryEpgSearch;

    @Override
    protected void onPause() {
        FileLog.Logd("MainActivity", "METHOD: onPause AppGlobal.fromBrowserIntent " + AppGlobal.fromBrowserIntent);

        // VOD playback gets a continue-watching entry only when a VOD is current.
        if (currentVod != null) {
            continueWatching();
        }

        Helper.log("TVSTATE: onPause AppGlobal.changeUserLoginAtThisMoment " + AppGlobal.changeUserLoginAtThisMoment);
        // While a user login change is in progress, onPause neither schedules the app close nor
        // calls super.onPause.
        if (!AppGlobal.changeUserLoginAtThisMoment) {
        synchronized (this) {
            // On Fire TV devices pausing does not close the app.
            if(!isFireTV()){
                scheduleAppClose();
            }
            super.onPause();
        }
        }
        Helper.log("TVSTATE: onPause");

    }

    /**
     * This is true only when the device reports the Fire TV hardware feature string.
     */
    public boolean isFireTV(){
        PackageManager packageManager = getPackageManager();
        if (packageManager.hasSystemFeature("amazon.hardware.fire_tv")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Only one close can be pending. The previous timer is cancelled before a new one is made, so
     * repeated pauses restart the 300 ms countdown instead of stacking closes.
     */
    private void scheduleAppClose() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer fires on its own thread. The dialog check and the stream and view
                // teardown are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // While the parental-control pin dialog is up, the stop, save and
                            // close steps are skipped.
                            if (pinDialog != null && pinDialog.isShowing()) {
                                FileLog.Logd("MainActivity", "onPause pc pin in showing");
                            } else {
                                FileLog.Logd("MainActivity", "Application pausing...");
                                stopAllStreams();
                                PlayerController.cleanupCache();
                                AppGlobal.businessController.saveSettings();
                                AppGlobal.businessController.close();
                                try {
                                    if (appTimer != null) {
                                        appTimer.cancel();
                                        appTimer = null;
                                    }
                                } catch (Exception ex) {
                                }
                                stopStatusBarTimer();
                                uninitializeAllocators();
                            }
                        } catch (Exception e) {
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            e.printStackTrace(pw);
                            FileLog.Logd("MainActivity", "onPause exception %s\n%s", e.toString(), sw.toString());
                        }
                        try {
                            FileLog.Logd("MainActivity", "Application paused");
                        } catch (Exception ex) {
                        }

                        // onDestroy is called directly here, not by the framework. It ends by
                        // killing the process, so nothing after this call runs. It is reached
                        // whether or not the pin dialog branch skipped the cleanup above.
                        onDestroy();
                    }
                });
            }
        }, 300);
    }

    @Override
    protected void onDestroy() {
        try {
            // This cancels a pending close from scheduleAppClose first, so that timer can't fire
            // into a half-torn-down activity.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception ex) {
        }
        // Each teardown group sits in its own try. A failure is logged and the rest of shutdown
        // still runs.
        try {
            FileLog.Logd("MainActivity", "Application destroying...");
            unregisterHDMIListener();
            stopAllStreams();
            PlayerController.cleanupCache();
            AppGlobal.businessController.saveSettings();
            AppGlobal.businessController.close();
            stopStatusBarTimer();
            uninitializeAllocators();
            if (updateEPGHandler != null) {
                updateEPGHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            e.printStackTrace();
            FileLog.Logd("MainActivity", "onDestroy exception %s\n%s", e.toString(), sw.toString());
        }
        try {
            FileLog.Logd("MainActivity", "Application destroyed");
            resetTrafficSavingTimeTimer();
            BusinessController.cancelProvisioning();
        } catch (Exception ex) {
        }
        super.onDestroy();
        // The process is killed after super.onDestroy. Any state not saved by saveSettings above
        // is lost.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /*
    BROADCASTS
     */

    BroadcastReceiver mCriticalDataReceiver;

    @Override
    protected void onStart() {
        super.onStart();
        FileLog.Logd("MainActivity", "Application onStart");
        IntentFilter filter = new IntentFilter("com.cipfertv.player.CRITICAL_DATA_LOADED");
        // This registration is paired with the unregister in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCriticalDataReceiver, filter);
        Helper.log("TVSTATE: onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FileLog.Logd("MainActivity", "Application onStop");
        // Any exception from unregistering is ignored, so onStop always completes.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCriticalDataReceiver);
        } catch (Exception e) {
        }
        Helper.log("TVSTATE: onStop");
    }

    @Override
    public boolean liveStreamPlayPause() {
        try {
            if (isPlaying) {
                pause();
            } else {
                afterChannelChange = false;
                play();
            }
            // isPlaying flips only after pause or play returns. If either throws, the flag keeps
            // its old value and false is returned.
            isPlaying = !isPlaying;
            return isPlaying;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void startPlaybarHideTimer() {
        startPlaybarTimer();
    }

    @Override
    public void stopPlaybarHideTimer() {
        cleanupTimerPlaybar();
    }

    @Override
    public void refreshProgramInEPGCache(int channelId, long programId, int startDate, int duration, String title) {
        refreshProgramsEPGData(channelId, programId, startDate, duration, title);
    }

    @Override
    public void showEpgSearchFragment(String searchQuery) {
        // The query is stored before showFragment runs so the search fragment can be built with
        // it. The EPG is hidden first so only one of the two is shown.
        searchQueryEpgSearch = searchQuery;
        hideFragment(FragmentType.Epg);
        showFragment(FragmentType.EpgSearch);
    }


    /**
     * Each big fragment caches its own program data. Whichever of the two exist are updated, and
     * null ones are skipped.
     */
    public void refreshProgramsEPGData(int channelId, long programId, int startDate, int duration, String title) {
        if (epgBigFragment != null) {
            epgBigFragment.refreshProgramInCache(channelId, programId, startDate, duration, title);
        }
        if (favoritesBigFragment != null) {
            favoritesBigFragment.refreshProgramInCache(channelId, programId, startDate, duration, title);
        }
    }

    public void refreshPvr() {
        if (pvrFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // commitNow exists only from API 24. Older versions commit and then run pending
            // transactions so the transaction completes before the reference is dropped.
            if (Build.VERSION.SDK_INT > 23) {
                fragmentTransaction.commitNow();
            } else {
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();
            }
            // The reference is cleared even though the transaction above carries no operations.
            pvrFragment = null;
        }
    }

    /*
    DISPATCH KEY EVENTS
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Helper.log("onKeyDown: " + keyCode);

        Helper.log("EVENTT: on key down: " + selectedFragment);

        // Activity time is refreshed for every key, including keys the selected fragment consumes.
        resetTrafficSavingTime();

        AppGlobal.lastUserActivity = System.currentTimeMillis();

        // The visible fragment gets the key first. If it consumes the key, none of the global
        // handling below runs.
        if (selectedFragment != null && selectedFragment.onKeyDown(keyCode, event)) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                toggleClosedCaptions(false);
                break;

            case KeyEvent.KEYCODE_LANGUAGE_SWITCH:
                if (selectedFragment == null || selectedFragment == playbarFragment) {
                    toggleAudioTrack();
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                increaseVolume();
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                decreaseVolume();
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Center opens a playbar only when no fragment is shown. Replay and OnDemand both
                // use PlaybarReplay, and Live uses the full Playbar.
                if (selectedFragmentType != FragmentType.Playbar) {
                    hideFragment(FragmentType.Menu);
                    if(playbackMode == PlaybackMode.Live && selectedFragmentType == FragmentType.None){
                        showFragment(FragmentType.Playbar);
                    } else if(playbackMode == PlaybackMode.Replay && selectedFragmentType == FragmentType.None){
                        showFragment(FragmentType.PlaybarReplay);
                    } else if(playbackMode == PlaybackMode.OnDemand && selectedFragmentType == FragmentType.None){
                        showFragment(FragmentType.PlaybarReplay);
                    }
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Play/pause from the remote applies only to live playback, with no fragment or
                // only a playbar shown.
                if(playbackMode == PlaybackMode.Live && (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.Playbar || selectedFragmentType == FragmentType.PlaybarStripped)) {
                    if (isPlaying) {
                        pause();
                    } else {
                        play();
                    }
                    isPlaying = !isPlaying;
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                toggleAudioTrack();
                break;

            case KeyEvent.KEYCODE_CAPTIONS:
                if (selectedFragment == null || selectedFragment == playbarFragment) {
                    toggleClosedCaptions(false);
                }
                break;

            case KeyEvent.KEYCODE_BOOKMARK:
                if (selectedFragment == null || selectedFragment == playbarFragment) {
                    toggleFavoriteChannel();
                    // With nothing on screen, the stripped playbar is shown so the favorite toggle
                    // has visible feedback.
                    if (selectedFragment == null) {
                        showFragment(FragmentType.PlaybarStripped);
                    }
                }
                break;

            case KeyEvent.KEYCODE_SETTINGS:
                menuPressed(8);
                break;

            // The menu is hidden first. The playbar for the current playback mode is then toggled
            // only if nothing else is on top.
            case KeyEvent.KEYCODE_INFO:
                hideFragment(FragmentType.Menu);
                if (playbackMode == PlaybackMode.Live) {
                    if (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.Playbar || selectedFragmentType == FragmentType.PlaybarStripped) {
                        toggleFragment(FragmentType.Playbar);
                    }
                } else if (playbackMode == PlaybackMode.Replay) {
                    if (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.PlaybarReplay) {
                        toggleFragment(FragmentType.PlaybarReplay);
                    }
                } else if (playbackMode == PlaybackMode.OnDemand && (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.PlaybarReplay)) {
                    toggleFragment(FragmentType.PlaybarReplay);
                }
                break;

            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.Playbar || selectedFragmentType == FragmentType.PlaybarStripped) {
                    long now = System.currentTimeMillis();
                    // Channel changes are throttled to one per 1000 ms, and all four up/down keys
                    // share lastChannelChanged. Presses at 0, 600 and 1000 ms change the channel
                    // at 0 and 1000; the 600 ms press is dropped. Dropped presses do not move the
                    // timestamp.
                    if (now - lastChannelChanged >= 1000L) {
                        channelUp();
                        Helper.log("changing channel up");
                        lastChannelChanged = now;
                    }
                }
                break;

            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.Playbar || selectedFragmentType == FragmentType.PlaybarStripped) {
                    long now = System.currentTimeMillis();
                    if (now - lastChannelChanged >= 1000L) {
                        channelDown();
                        Helper.log("changing channel down");
                        lastChannelChanged = now;
                    }
                }
                break;

            case KeyEvent.KEYCODE_PROG_RED:
                menuPressed(2);
                break;

            case KeyEvent.KEYCODE_PROG_GREEN:
                menuPressed(3);
                break;

            case KeyEvent.KEYCODE_PROG_YELLOW:
                // Inside the EPG, yellow moves focus to the VOD banners instead of acting as a
                // menu shortcut.
                if (selectedFragmentType != FragmentType.Epg) {
                    menuPressed(4);
                } else {
                    epgBigFragment.moveFocusToVodBannersView();
                }
                break;

            case KeyEvent.KEYCODE_PROG_BLUE:
                toggleParentalControl(false);
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                // Up and down change channel only in live mode with no fragment or only a playbar
                // shown. In other modes the keys reach the default handling.
                if(playbackMode == PlaybackMode.Live && (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.PlaybarStripped || selectedFragmentType == FragmentType.Playbar)) {
                    long now = System.currentTimeMillis();
                    if (now - lastChannelChanged >= 1000L) {
                        boolean continueChannelChange = true;
                        // While the playbar numpad is visible, up and down do not change channel,
                        // but the throttle timestamp is left untouched.
                        if (playbarFragment != null && playbarFragment.isNumpadVisible()) {
                            continueChannelChange = false;
                            Helper.log("skipping changing channel up: " + playbarFragment.isNumpadVisible());
                        }
                        if (continueChannelChange) {
                            channelUp();
                            Helper.log("changing channel up: " + playbarFragment.isNumpadVisible());
                            lastChannelChanged = now;
                        }
                    }
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(playbackMode == PlaybackMode.Live && (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.PlaybarStripped || selectedFragmentType == FragmentType.Playbar)) {
                    long now = System.currentTimeMillis();
                    if (now - lastChannelChanged >= 1000L) {
                        boolean continueChannelChange = true;
                        if (playbarFragment != null && playbarFragment.isNumpadVisible()) {
                            continueChannelChange = false;
                            Helper.log("skipping changing channel down: " + playbarFragment.isNumpadVisible());
                        }
                        if (continueChannelChange) {
                            channelDown();
                            Helper.log("changing channel down: " + playbarFragment.isNumpadVisible());
                            lastChannelChanged = now;
                        }
                    }
                }
                break;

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
                Helper.log("selectedFragmentType: " + selectedFragmentType);
                // A digit first opens the full playbar, then the same key is replayed to it so the
                // first digit of the channel number is not lost.
                if (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.Playbar || selectedFragmentType == FragmentType.PlaybarStripped) {
                    showFragment(FragmentType.Playbar);
                    Helper.log("selectedFragment: " + selectedFragment);
                    // selectedFragment is read again here because showFragment may have replaced
                    // it.
                    if (selectedFragment != null && selectedFragment.onKeyDown(keyCode, event)) {
                        return true;
                    }
                }
                break;

            case KeyEvent.KEYCODE_MENU:
                toggleFragment(FragmentType.Menu);
                break;

            case KeyEvent.KEYCODE_DEL:
                if(playbarFragment != null) {
                    playbarFragment.clearChannelNumber();
                }
                break;

            case KeyEvent.KEYCODE_TAB:
                if (selectedFragment == null || selectedFragment == playbarFragment) {
                    setPreviousChannel();
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left and right work only in live mode with nothing on screen. The chosen
                // channel-list visibility is saved right away so it persists.
                if(playbackMode == PlaybackMode.Live && selectedFragmentType == FragmentType.None) {
                    AppGlobal.businessController.isPlaybarChannelListVisible = false;
                    AppGlobal.businessController.saveSettings();
                    Helper.log("NAVLEFT button clicked");
                    ListView listViewChannels = findViewById(R.id.listViewChannelList);
                    listViewChannels.setVisibility(View.INVISIBLE);
                    // channelListFromRemote records whether the list was opened by the remote key;
                    // left clears it and right sets it.
                    channelListFromRemote = false;
                    playbarFragment.changeNumpadCHState(AppGlobal.businessController.isPlaybarChannelListVisible);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(playbackMode == PlaybackMode.Live && selectedFragmentType == FragmentType.None) {
                    AppGlobal.businessController.isPlaybarChannelListVisible = true;
                    AppGlobal.businessController.saveSettings();
                    Helper.log("NAVRIGHT button clicked");
                    showChannelList(currentChannel, true);
                    channelListFromRemote = true;
                    playbarFragment.changeNumpadCHState(AppGlobal.businessController.isPlaybarChannelListVisible);
                }
                break;
        }

        // Keys not consumed above still go to the default activity handling, including volume and
        // handled cases that break.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void openPreviousFragmentFromPlaybar() {
        hideFragment(FragmentType.PlaybarReplay);
        openPreviousFragment();
    }

    /**
     * This returns to the screen that opened playback. A null or unlisted previous type does
     * nothing.
     */
    private void openPreviousFragment(){
        Helper.log("previousFragmentType: " + previousFragmentType);
        if(previousFragmentType != null){
            if(previousFragmentType == FragmentType.Replay){
                showFragment(previousFragmentType);
            } else if(previousFragmentType == FragmentType.Pvr){
                // PVR is reopened through the menu path rather than showFragment, and the EPG view
                // then receives focus.
                menuPressed(3);
                pvrFragment.moveFocusToEpgView();
            } else if(previousFragmentType == FragmentType.Epg){
                showFragment(previousFragmentType);
            } else if(previousFragmentType == FragmentType.Vod){
                // The player is released before the VOD screen is shown again.
                releasePlayer();
                showFragment(previousFragmentType);
            } else if(previousFragmentType == FragmentType.Favorites){
                showFragment(previousFragmentType);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Helper.log("EVENTT: on key up: " + selectedFragment);

        resetTrafficSavingTime();

        AppGlobal.lastUserActivity = System.currentTimeMillis();

        // Key-up follows the same rule as key-down: the visible fragment consumes first.
        if (selectedFragment != null && selectedFragment.onKeyUp(keyCode, event)) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void hideFragmentOnBackPressed() {
        onBackPressed();
    }

    @Override
    public void setPlaybackSpeed(int speed) {
        // Live and replay speed goes to playerController and VOD speed to videoPlayerController. A
        // null controller makes the call a no-op.
        if (playerController != null) {
            Helper.log("setPlaybackSpeed - normal: " + speed);
            playerController.setPlaybackSpeed(speed);
        }
    }

    @Override
    public void vodSetPlaybackSpeed(int speed) {
        if (videoPlayerController != null) {
            Helper.log("setPlaybackSpeed - vod: " + speed);
            videoPlayerController.setPlaybackSpeed(speed);
        }
    }

}
