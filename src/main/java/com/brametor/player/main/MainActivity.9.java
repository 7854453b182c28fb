package com.brametor.player.main;

import android.media.AudioManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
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
import com.brametor.fragments.AboutFragment;
import com.brametor.fragments.AccountFragment;
import com.brametor.fragments.BackHandledFragment;
import com.brametor.fragments.EpgBigFragment;
import com.brametor.fragments.FavoritesBigFragment;
import com.brametor.fragments.OthersFragment;
import com.brametor.fragments.PlaybarFragment;
import com.brametor.fragments.PvrBigFragment;
import com.brametor.fragments.ReplayPlaybarFragment;
import com.brametor.fragments.SettingsFragment;
import com.brametor.fragments.VodsFragment;
import com.brametor.player.business.BusinessCallback;
import com.brametor.player.business.EPGDownloader;
import com.brametor.player.controller.PlayerController;
import com.brametor.utils.Animations;
import com.brametor.utils.Helper;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single activity hosting every panel. selectedFragment and selectedFragmentType record which
 * panel receives back and key events, and hideFragment keeps them in step with what is actually
 * visible.
 */
public class MainActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface, BusinessCallback, PlayerCallback, EpgCallback, EpgSearchCallback, PvrCallback, VodCallback, SettingsCallback, MainGestureFilter.MainGestureListener, EPGDownloader.EPGDownloaderListener, HDMIEventCallback {
    private PlayerController playerController;
    private BackHandledFragment selectedFragment;

    private ArrayList<Channel> channelUris;
    private ListView channelListView;

    private PlaybarFragment playbarFragment;
    private ReplayPlaybarFragment replayPlaybarFragment;
    private Channel currentChannel;

    private AccountFragment accountFragment;
    private SettingsFragment settingsFragment;
    private FavoritesBigFragment favoritesBigFragment;
    private VodsFragment vodsFragment;
    private EpgBigFragment epgBigFragment;
    private PvrBigFragment pvrFragment;
    private AboutFragment aboutFragment;
    private OthersFragment othersFragment;

    private boolean showPCDialog = false;

    private Timer timerPlaybar;
    private TimerTask timerTaskPlaybar;

    private Timer timerPvrPlaybar;
    private TimerTask timerTaskPvrPlaybar;

    private FragmentType selectedFragmentType;

	/**
	 * Hides the panel for the given type. For Account, Settings, About, Vod and Others it also
	 * removes the fragment and nulls its field, so the next show builds a new one. Favorites, Pvr,
	 * Epg and the playbars keep their instance and only stop the preview and hide their surface.
	 * Afterwards it re-derives the selected panel from whichever wrapper is still visible.
	 */
	private void hideFragment(FragmentType fragment) {
        FragmentType oldFragmentType = fragment;
        Helper.log("FRAGMENT HIDE: " + fragment);
        FragmentManager acFragmentManager;
        FragmentTransaction acFragmentTransaction;

        switch (fragment) {
            case Menu:
                LinearLayout menuFragment = (LinearLayout) findViewById(R.id.wrapper_menu);
                if (menuFragment.getVisibility() == View.VISIBLE) {
                    Animations.hideToBottom(MainActivity.this, menuFragment);
                }
                FileLog.Logd("MainActivity", "Reset selected fragment (closing menu)");
                break;
            case Account:
                if (accountFragment != null) {
                    acFragmentManager = getSupportFragmentManager();
                    acFragmentTransaction = acFragmentManager.beginTransaction();
                    acFragmentTransaction.remove(accountFragment);
                    // Both branches finish the removal before continuing, so the fragment is gone
                    // by the time its field is nulled and the wrapper is hidden. Newer releases
                    // use commitNow; older ones use commit followed by executePendingTransactions.
                    if (android.os.Build.VERSION.SDK_INT > 23)
                        acFragmentTransaction.commitNow();
                    else {
                        acFragmentTransaction.commit();
                        acFragmentManager.executePendingTransactions();
                    }

                    accountFragment = null;
                }

                LinearLayout accountFragmentPlaceholder = (LinearLayout) findViewById(R.id.wrapper_account);
                accountFragmentPlaceholder.setVisibility(View.INVISIBLE);
                break;
            case Settings:
                if (settingsFragment != null) {
                    // Settings are written back only when a settings fragment exists, that is, on
                    // the close that follows showing it.
                    AppGlobal.businessController.trafficSavingTime = settingsFragment.getTrafficSavingTime();
                    AppGlobal.businessController.trafficSavingTimeLC = settingsFragment.getTrafficSavingTimeLC();
                    // The millisecond value comes from the same getter as trafficSavingTime, so
                    // the two fields always describe the same setting.
                    AppGlobal.businessController.trafficSavingTimeMilis = Helper.hours(settingsFragment.getTrafficSavingTime());
                    AppGlobal.businessController.displayTechnicalInfo = settingsFragment.getDisplayTechnicalInfo();
                    if (AppGlobal.businessController.displayTechnicalInfo) {
                        showTechnicalInfo();
                    }
                    else {
                        hideTechnicalInfo();
                    }

                    // The rating index maps 1 to 7, 2 to 13, 3 to 14 and 4 to 18. Index 0 or any
                    // other value leaves 0.
                    int ratingValue = 0;
                    switch (settingsFragment.getParentalControlRating()) {
                        case 1: ratingValue = 7;  break;
                        case 2: ratingValue = 13; break;
                        case 3: ratingValue = 14; break;
                        case 4: ratingValue = 18; break;
                    }
                    // This must be computed before the assignments below. It compares the old
                    // parental-control values with the new ones, so moving those assignments above
                    // it would always make refresh false and skip the channel list refresh.
                    boolean refresh = !(AppGlobal.businessController.applyParentalControl == settingsFragment.getShowParentalControlProgram()
                            && AppGlobal.businessController.parentalControlRating == ratingValue );
                    AppGlobal.businessController.applyParentalControl = settingsFragment.getShowParentalControlProgram();
                    AppGlobal.businessController.parentalControlRating = ratingValue;
                    AppGlobal.businessController.defaultAudioChannel = settingsFragment.getDefaultAudioChannel();
                    // Closed captions are stored as 1 or 0, not as a boolean.
                    AppGlobal.businessController.defaultClosedCaptions = settingsFragment.getClosedCaptions() ? 1 : 0;
                    AppGlobal.businessController.channelSwitchType = settingsFragment.getChannelSwitch();
                    AppGlobal.businessController.recprdingType = settingsFragment.getRecordingType();
                    // An index outside 0 to 4 matches no case and leaves the previous bandwidth
                    // value unchanged.
                    switch (settingsFragment.getDefaultVideoBandwidth()) {
                        case 0: AppGlobal.businessController.defaultVideoBandwidth = -1; break;
                        case 1: AppGlobal.businessController.defaultVideoBandwidth = -4; break;
                        case 2: AppGlobal.businessController.defaultVideoBandwidth = 2500000; break;
                        case 3: AppGlobal.businessController.defaultVideoBandwidth = 800000; break;
                        case 4: AppGlobal.businessController.defaultVideoBandwidth = -3; break;
                    }

                    acFragmentManager = getSupportFragmentManager();
                    acFragmentTransaction = acFragmentManager.beginTransaction();
                    acFragmentTransaction.remove(settingsFragment);
                    if (android.os.Build.VERSION.SDK_INT > 23)
                        acFragmentTransaction.commitNow();
                    else {
                        acFragmentTransaction.commit();
                        acFragmentManager.executePendingTransactions();
                    }

                    settingsFragment = null;
                    // The list refresh runs only after the settings fragment has been removed and
                    // its field nulled.
                    if (refresh) {
                        channelListUpdated();
                    }
                }

                LinearLayout otherFragments = (LinearLayout) findViewById(R.id.wrapper_other);
                otherFragments.setVisibility(View.INVISIBLE);
                break;
            case Favorites:
                LinearLayout wrapperFrgsFav = (LinearLayout) findViewById(R.id.wrapper_player_fragments_fav);
                stopPreviewStream();
                if (favoritesBigFragment != null && favoritesBigFragment.getVideoSurface() != null)
                    favoritesBigFragment.getVideoSurface().setVisibility(View.INVISIBLE);
                wrapperFrgsFav.setVisibility(View.INVISIBLE);
                FileLog.Logd("MainActivity", "Reset selected fragment (closing Fav)");
                break;
            case About:
                if (aboutFragment != null) {
                    acFragmentManager = getSupportFragmentManager();
                    acFragmentTransaction = acFragmentManager.beginTransaction();
                    acFragmentTransaction.remove(aboutFragment);
                    if (android.os.Build.VERSION.SDK_INT > 23)
                        acFragmentTransaction.commitNow();
                    else {
                        acFragmentTransaction.commit();
                        acFragmentManager.executePendingTransactions();
                    }

                    aboutFragment = null;
                }

                otherFragments = (LinearLayout) findViewById(R.id.wrapper_other);
                otherFragments.setVisibility(View.INVISIBLE);
                break;
            case Vod:
                if (vodsFragment != null) {
                    acFragmentManager = getSupportFragmentManager();
                    acFragmentTransaction = acFragmentManager.beginTransaction();
                    acFragmentTransaction.remove(vodsFragment);
                    if (android.os.Build.VERSION.SDK_INT > 23)
                        acFragmentTransaction.commitNow();
                    else {
                        acFragmentTransaction.commit();
                        acFragmentManager.executePendingTransactions();
                    }

                    vodsFragment = null;
                }
                otherFragments = (LinearLayout) findViewById(R.id.wrapper_other);
                otherFragments.setVisibility(View.INVISIBLE);
                break;
            case Pvr:
                this.stopPreviewStream();
                if (pvrFragment != null && pvrFragment.getVideoSurface() != null)
                    pvrFragment.getVideoSurface().setVisibility(View.INVISIBLE);
                otherFragments = (LinearLayout) findViewById(R.id.wrapper_pvr);
                otherFragments.setVisibility(View.INVISIBLE);
                break;
            case PlaybarReplay:
                this.channelListView.setVisibility(View.INVISIBLE);
                this.channelListView.invalidate();
                findViewById(R.id.surfaceView).invalidate();
                LinearLayout pbFragment = (LinearLayout) findViewById(R.id.wrapper_playbar_pvr);
                stopPreviewStream();
                pbFragment.setVisibility(View.INVISIBLE);

                oldFragmentType = selectedFragmentType == FragmentType.PlaybarReplay ? selectedFragmentType : oldFragmentType;
                FileLog.Logd("MainActivity", "Reset selected fragment (closing playbar)");
                cleanupTimerPvrPlaybar();
            	break;
            case Playbar:
            case PlaybarStripped:
                this.channelListView.setVisibility(View.INVISIBLE);
                this.channelListView.invalidate();
                findViewById(R.id.surfaceView).invalidate();
                pbFragment = (LinearLayout) findViewById(R.id.wrapper_playbar);
                stopPreviewStream();
                if (playbarFragment != null && playbarFragment.getVideoSurface() != null)
                    playbarFragment.getVideoSurface().setVisibility(View.INVISIBLE);
                pbFragment.setVisibility(View.INVISIBLE);

                // Playbar and PlaybarStripped count as one panel. Hiding either one clears the
                // selection while the other variant is selected.
                if (selectedFragmentType == FragmentType.Playbar || selectedFragmentType == FragmentType.PlaybarStripped)
                    oldFragmentType = selectedFragmentType;
                FileLog.Logd("MainActivity", "Reset selected fragment (closing playbar)");
                wrapperFrgsFav = (LinearLayout) findViewById(R.id.wrapper_playbar_live_pause);
                wrapperFrgsFav.setVisibility(View.INVISIBLE);
                cleanupTimerPlaybar();
                break;
            case Others:
                if (othersFragment != null) {
                    acFragmentManager = getSupportFragmentManager();
                    acFragmentTransaction = acFragmentManager.beginTransaction();
                    acFragmentTransaction.remove(othersFragment);
                    if (android.os.Build.VERSION.SDK_INT > 23)
                        acFragmentTransaction.commitNow();
                    else {
                        acFragmentTransaction.commit();
                        acFragmentManager.executePendingTransactions();
                    }

                    othersFragment = null;
                }

                LinearLayout othersFragmentsPlaceholder = (LinearLayout) findViewById(R.id.wrapper_others_fragment);
                othersFragmentsPlaceholder.setVisibility(View.INVISIBLE);
                break;
            case Replay:
            case Epg:
                LinearLayout wrapperFrgs = (LinearLayout) findViewById(R.id.wrapper_player_fragments);
                stopPreviewStream();
                if (epgBigFragment != null && epgBigFragment.getVideoSurface() != null)
                    epgBigFragment.getVideoSurface().setVisibility(View.INVISIBLE);
                wrapperFrgs.setVisibility(View.INVISIBLE);
                FileLog.Logd("MainActivity", "Reset selected fragment (closing EPG)");
                break;
            case EpgSearch:
                wrapperFrgs = (LinearLayout) findViewById(R.id.wrapper_epg_search);
                stopPreviewStream();
                wrapperFrgs.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

        // The type is reset to None only when the hidden panel was the selected one. Otherwise it
        // stays unless one of the checks below finds a visible wrapper.
        selectedFragment = null;
        if (selectedFragmentType == oldFragmentType)
            selectedFragmentType = FragmentType.None;

        // The fallback checks run in a fixed priority: EPG, Favorites, playbar, replay playbar,
        // others, account, PVR, then the shared wrapper. The first visible wrapper wins, so
        // reordering them changes which panel takes focus after a close.
        if (selectedFragment == null && ((LinearLayout) findViewById(R.id.wrapper_player_fragments)).getVisibility() == View.VISIBLE) {
            selectedFragment = epgBigFragment;
            selectedFragmentType = FragmentType.Epg;
            FileLog.Logd("MainActivity", "Set selected fragment to EPG (hideFragment)");
        }

        if (selectedFragment == null && ((LinearLayout) findViewById(R.id.wrapper_player_fragments_fav)).getVisibility() == View.VISIBLE) {
            selectedFragment = favoritesBigFragment;
            selectedFragmentType = FragmentType.Favorites;
            FileLog.Logd("MainActivity", "Set selected fragment to Fav (hideFragment)");
        }

        if (selectedFragment == null && ((LinearLayout) findViewById(R.id.wrapper_playbar)).getVisibility() == View.VISIBLE) {
            selectedFragment =  playbarFragment;
            // The variant is recovered from the fragment's flags. When neither channel keys nor
            // the numpad are enabled, the playbar is treated as stripped.
            selectedFragmentType = playbarFragment.isCHEnabled || playbarFragment.isNumpadEnabled ? FragmentType.Playbar: FragmentType.PlaybarStripped;
            FileLog.Logd("MainActivity", "Set selected fragment to playbar (hideFragment)");
        }

        if (selectedFragment == null && ((LinearLayout) findViewById(R.id.wrapper_playbar_pvr)).getVisibility() == View.VISIBLE) {
            selectedFragment =  replayPlaybarFragment;
            selectedFragmentType = FragmentType.PlaybarReplay;
            FileLog.Logd("MainActivity", "Set selected fragment to playbar pvr (hideFragment)");
        }

        if (selectedFragment == null && ((LinearLayout) findViewById(R.id.wrapper_others_fragment)).getVisibility() == View.VISIBLE) {
            selectedFragment = othersFragment;
            selectedFragmentType = FragmentType.Others;
            FileLog.Logd("MainActivity", "Set selected fragment to others frag (hideFragment)");
        }

        if (selectedFragment == null && ((LinearLayout) findViewById(R.id.wrapper_account)).getVisibility() == View.VISIBLE) {
            selectedFragment = accountFragment;
            selectedFragmentType = FragmentType.Account;
        }

        if (selectedFragment == null && ((LinearLayout) findViewById(R.id.wrapper_pvr)).getVisibility() == View.VISIBLE) {
            selectedFragment = pvrFragment;
            selectedFragmentType = FragmentType.Pvr;
        }

        // Several fragment types share wrapper_other, so the non-null field decides the selection,
        // with settings checked first. If all are null, selectedFragment stays null and the type
        // is left as it was.
        if (selectedFragment == null && ((LinearLayout) findViewById(R.id.wrapper_other)).getVisibility() == View.VISIBLE) {
            if (settingsFragment != null) {
                selectedFragment = settingsFragment;
                selectedFragmentType = FragmentType.Settings;
            }
            else if (favoritesBigFragment != null) {
                selectedFragment = favoritesBigFragment;
                selectedFragmentType = FragmentType.Favorites;
            }
            else if (vodsFragment != null) {
                selectedFragment = vodsFragment;
                selectedFragmentType = FragmentType.Vod;
            }
            else if (aboutFragment != null) {
                selectedFragment = aboutFragment;
                selectedFragmentType = FragmentType.About;
            }

            FileLog.Logd("MainActivity", "Set selected fragment to " + selectedFragmentType + " (hideFragment)");
        }
	}

    /**
     * Does nothing when no timer exists. lastUserActivity is set to 0 and both fields are nulled,
     * because a cancelled java.util.Timer cannot schedule again; the next start must create a new
     * one.
     */
    private void cleanupTimerPlaybar() {
        if (timerPlaybar == null) {
            return;
        }

        AppGlobal.lastUserActivity = 0;
        timerPlaybar.cancel();

        if (timerTaskPlaybar != null) {
			timerTaskPlaybar.cancel();
		}

        timerPlaybar.purge();

        timerPlaybar = null;
        timerTaskPlaybar = null;
    }

    /**
     * Hides the replay playbar after inactivity. The task first runs 15 s after scheduling, then
     * polls every 100 ms until 15 s have passed since lastUserActivity. For example, with
     * scheduling at t=0 and the last activity at t=10 s, the task starts at 15 s and hides the
     * playbar at about 25 s.
     */
    private void initPvrTimer() {
        timerPvrPlaybar = new Timer();
        timerTaskPvrPlaybar = new TimerTask()
        {
            private volatile boolean cancelled = false;

            // This override only raises the flag the polling loop checks, so a running task exits
            // within about one 100 ms sleep.
            @Override
            public boolean cancel()
            {
                cancelled = true;
                return true;
            }

            @Override
            public void run()
            {
                // Wait until the user has been idle for 15 seconds
                while (System.currentTimeMillis() - AppGlobal.lastUserActivity < 15000 && !cancelled) {
                    try {
                        Thread.sleep(100);
                    }
                    catch (Exception e) {}
                }

                if (!cancelled) {
                    // The hide touches views, so it is posted to the UI thread. The null check
                    // covers the replay playbar having been released in the meantime.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (replayPlaybarFragment != null) {
                                hideFragment(FragmentType.PlaybarReplay);
                                int channelSwitchType = AppGlobal.businessController.channelSwitchType;
                            }
                        }
                    });
                }
            }
        };
        timerPvrPlaybar.schedule(timerTaskPvrPlaybar, 15000);
    }

    private void cleanupTimerPvrPlaybar() {
        if (timerPvrPlaybar == null) {
            return;
        }

        AppGlobal.lastUserActivity = 0;
        timerPvrPlaybar.cancel();

        if (timerTaskPvrPlaybar != null) {
            timerTaskPvrPlaybar.cancel();
        }

        timerPvrPlaybar.purge();

        timerPvrPlaybar = null;
        timerTaskPvrPlaybar = null;
    }

    @Override
    public void startPrvPlaybarTimer() {
        initPvrTimer();
    }

    @Override
    public void cancelPrvPlaybarTimer() {
        cleanupTimerPvrPlaybar();
    }

    @Override
    public void showPlaybarPvrFragment() {
        LinearLayout pbFragment = (LinearLayout) findViewById(R.id.wrapper_playbar_pvr);
        if (pbFragment.getVisibility() != View.VISIBLE) {
            pbFragment.setVisibility(View.VISIBLE);
        }

        selectedFragment = replayPlaybarFragment;
    }

    /**
     * Replay and Epg share one wrapper when hidden. PlaybarStripped is the playbar variant without
     * channel keys or the numpad.
     */
    private enum FragmentType {
        None, Menu, Favorites, Epg, Playbar, PlaybarStripped, Replay, Pvr, Vod, Others, Account, About, Settings, PlaybarReplay, EpgSearch

    }

     /**
      * Exceptions are swallowed, so a failing audio service leaves the volume unchanged instead of
      * crashing the activity. The flags show the system volume UI and play the feedback sound.
      */
     private void increaseVolume() {
        try {
            AudioManager audio = null;
            audio = (AudioManager)getApplicationContext().getSystemService("audio");
            audio.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        }
        catch (Exception e) {}
    }

    private void decreaseVolume() {
        try {
            AudioManager audio = null;
            audio = (AudioManager)getApplicationContext().getSystemService("audio");
            audio.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        }
        catch (Exception e) {}
    }

    /**
     * Acts only when no panel or a playbar is selected. It returns false otherwise, and also for a
     * stripped playbar with an empty channel list, so the key is not consumed.
     */
    private boolean channelUp() {
        if ((selectedFragmentType != FragmentType.None && selectedFragmentType != FragmentType.Playbar && selectedFragmentType != FragmentType.PlaybarStripped)
            || (selectedFragmentType == FragmentType.PlaybarStripped && (channelUris == null || channelUris.isEmpty())))
            return false;

        // Wraps past the end. With 5 channels, index 4 gives 0 and index 2 gives 3. The default of
        // size-1, used when there is no player controller, also yields 0, as does an index of -1.
        int currentlyPlayingIndex=channelUris.size()-1;
        int newChannelIndex=0;

        if (playerController != null)
            currentlyPlayingIndex = getCurrentChannelIndex();

        if (currentlyPlayingIndex < channelUris.size()-1 && currentlyPlayingIndex+1 >= 0)
            newChannelIndex = currentlyPlayingIndex+1;

        Channel channel = channelUris.get(newChannelIndex);

        // A missing channel or uri still returns true, so the key counts as handled even though
        // nothing plays.
        if (channel == null || channel.uri == null)
            return true;

        FileLog.Logd("MainActivity","Channel up to %s",channel.uri);

        // Switch type 0 tunes immediately and flags the parental dialog check. Any other type
        // opens a preview inside the playbar instead.
        if (AppGlobal.businessController.channelSwitchType == 0) {
            Helper.log("changing one channel up 1");
            showPCDialog = true;
            playStream(channel);
        } else {
           // Open Preview stream
            FragmentType previousFragmentType = selectedFragmentType != FragmentType.Playbar && selectedFragmentType != FragmentType.PlaybarStripped ? FragmentType.PlaybarStripped: selectedFragmentType;

           showFragment(previousFragmentType);
           Helper.log("changing one channel up 2");
          // Stepping onto the channel already playing stops the preview instead of previewing the
          // same stream.
          if (currentChannel != null && currentChannel.id == channel.id)
               stopPreviewStream();
           else
               playPreviewStream(channel);

           showFragment(previousFragmentType);
       }

        return true;
    }

    /**
     * Same entry rules and return meaning as channelUp.
     */
    private boolean channelDown() {
        if ((selectedFragmentType != FragmentType.None && selectedFragmentType != FragmentType.Playbar && selectedFragmentType != FragmentType.PlaybarStripped)
            || (selectedFragmentType == FragmentType.PlaybarStripped && (channelUris == null || channelUris.isEmpty())))
            return false;

        int newChannelIndex;

        // Defaults to 0 when there is no player controller, which wraps to the last channel.
        int currentlyPlayingIndex=0;
        if (playerController != null)
            currentlyPlayingIndex = getCurrentChannelIndex();

        // Use position of current channel in list of currently played channel to find uri of new channel

        if (currentlyPlayingIndex < 1) {         // Wrap around to the last channel
            // Any index below 1, including a negative one, wraps to the last channel. With 5
            // channels, index 0 gives 4 and index 3 gives 2.
            newChannelIndex = channelUris.size()-1;
        } else {
            newChannelIndex = currentlyPlayingIndex-1;
        }

        Channel channel = channelUris.get(newChannelIndex);


        if (channel == null || channel.uri == null)
            return true;

        FileLog.Logd("MainActivity","Channel down to %s",channel.uri);

        if (AppGlobal.businessController.channelSwitchType == 0) {
           Helper.log("changing one channel down 1");
            showPCDialog = true;
            playStream(channel);
        } else {
           FragmentType previousFragmentType = selectedFragmentType != FragmentType.Playbar && selectedFragmentType != FragmentType.PlaybarStripped ? FragmentType.PlaybarStripped: selectedFragmentType;

           showFragment(previousFragmentType);
            Helper.log("changing one channel down 2");
            if (currentChannel != null && currentChannel.id == channel.id)
               stopPreviewStream();
           else
               playPreviewStream(channel);

           showFragment(previousFragmentType);
       }

        return true;
    }
}
