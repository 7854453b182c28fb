package com.brametor.player.main;

import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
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
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.domain.Vod;
import com.brametor.fragments.AboutFragment;
import com.brametor.fragments.AccountFragment;
import com.brametor.fragments.BackHandledFragment;
import com.brametor.fragments.EpgBigFragment;
import com.brametor.fragments.EpgSearchBigFragment;
import com.brametor.fragments.FavoritesBigFragment;
import com.brametor.fragments.OthersFragment;
import com.brametor.fragments.PlaybarFragment;
import com.brametor.fragments.PvrBigFragment;
import com.brametor.fragments.ReplayPlaybarFragment;
import com.brametor.fragments.SettingsFragment;
import com.brametor.fragments.VodsFragment;
import com.brametor.fragments.single.MenuFragment;
import com.brametor.player.business.BusinessCallback;
import com.brametor.player.business.EPGDownloader;
import com.brametor.player.controller.PlayerController;
import com.brametor.utils.Animations;
import com.brametor.utils.Helper;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the player screen and swaps its overlay fragments. It implements the callbacks those
 * fragments, the player, the EPG downloader, gestures and HDMI events report back through.
 */
public class MainActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface, BusinessCallback, PlayerCallback,

        EpgCallback, EpgSearchCallback, PvrCallback, VodCallback,SettingsCallback,

        MainGestureFilter.MainGestureListener,EPGDownloader.EPGDownloaderListener,HDMIEventCallback   {



    private String replayPlaybarTag;

    private BackHandledFragment selectedFragment;
    private MenuFragment menuFragment;
    private FavoritesBigFragment favoritesBigFragment;
    private EpgBigFragment epgBigFragment;

    private EpgSearchBigFragment epgSearchBigFragment;
    private String searchQueryEpgSearch;

    private PvrBigFragment pvrFragment;
    private VodsFragment vodsFragment;
    private PlaybarFragment playbarFragment;
    private ReplayPlaybarFragment replayPlaybarFragment;

    private OthersFragment othersFragment;
    private SettingsFragment settingsFragment;
    private AboutFragment aboutFragment;
    private AccountFragment accountFragment;


    /**
     * Set to false whenever the live playbar is shown through Playbar or PlaybarStripped.
     */
    private boolean isLivePausePlaybar;

    private Program currentReplayProgram;
    private Vod currentVod;
    /**
     * When true, the next PlaybarReplay show reloads the replay playbar's data and play button,
     * then clears the flag. When false, the replay playbar is shown as it was left.
     */
    private boolean resetPlay;

    private boolean isPlaying;

    private enum ChannelsType {
        Favorites, All
    }

    private enum FragmentType {
        None, Menu, Favorites, Epg, Playbar,PlaybarStripped, Replay,

        Pvr,Vod,
        Others,Account,About,Settings,

        PlaybarReplay,
        EpgSearch
    }



    /**
     * Set at the end of showFragment to the type actually shown. It is None when a show was
     * refused because the EPG or favorites are off.
     */
    private FragmentType selectedFragmentType;
    /**
     * Recorded only for Epg, Favorites, Replay, Vod and Pvr. Menu, playbars and settings screens
     * never overwrite it.
     */
    private FragmentType previousFragmentType;
    private boolean afterChannelChange;

    private ChannelsType channelsType;
    private Channel currentChannel;
    private Channel previousChannel;
    private ArrayList<Channel> channelUrisFavorites;





    /**
     * Per-screen preview rectangles passed to clearSurface when a fragment's video surface is
     * shown with no preview player running.
     */
    Rect previewPlayerEpgSurfaceRect;
    Rect previewPlayerFavoritesSurfaceRect;
    Rect previewPlayerPVRSurfaceRect;
    Rect previewPlayerPlaybarSurfaceRect;


    /**
     * A null value means no preview is playing. Each screen then clears its own surface instead of
     * leaving it untouched.
     */
    private PlayerController previewPlayerController;
    private Channel previewChannel;

    /**
     * Shows one overlay and makes it the back-handling selectedFragment. Fragments that are
     * created lazily are added on first use and reused later. Any exception ends with a toast, and
     * selectedFragmentType is not updated.
     */
    private void showFragment(FragmentType fragment) {
        Helper.log("FRAGMENT SHOW: " + fragment);

        // Leaving a VOD for any screen other than the menu or the replay playbar calls
        // continueWatching first. The menu and the replay playbar are left out because they sit on
        // top of the running VOD.
        if (fragment != FragmentType.Menu && fragment != FragmentType.PlaybarReplay && currentVod != null) {
            continueWatching();
        }

        try {
            FragmentManager fragmentManager;
            FragmentTransaction transaction;
            switch (fragment) {
                case None:
                    break;
                case Menu:
                    // While EPG search is the active screen, the menu is neither animated in nor
                    // selected. selectedFragmentType is still set to Menu at the end.
                    if (selectedFragment == epgSearchBigFragment
                        && selectedFragmentType == FragmentType.EpgSearch) {
                        break;
                    }
                    LinearLayout wrapperMenu = (LinearLayout) findViewById(R.id.wrapper_menu);
                    if (wrapperMenu.getVisibility() != View.VISIBLE) {
                        Animations.showFromBottom(this, wrapperMenu);
                    }
                    selectedFragment = menuFragment;
                    FileLog.Logd("MainActivity", "Set selected fragment to menu");
                    break;
                case Epg:
                    // The gate checks epgEnabled first. When it is 0 the toast says the action is
                    // not allowed; otherwise a zero EPG duration gives the "EPG disabled" toast.
                    // The request is turned into None and playback resumes on the current channel,
                    // or the previous one if there is no current channel.
                    if (getEpgDurationInDays() == 0 || BusinessGlobal.epgEnabled == 0) {
                        if (BusinessGlobal.epgEnabled == 0) {
                            Toast.makeText(this, getString(R.string.action_not_allowed), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, getString(R.string.epg_disabled), Toast.LENGTH_SHORT).show();
                        }
                        fragment = FragmentType.None;
                        if (currentChannel != null) {
                            playStream(currentChannel);
                        } else if (currentChannel == null && previousChannel != null) {
                            playStream(previousChannel);
                        }
                    } else {
                        previousFragmentType = fragment;
                        LinearLayout wrapperPlayerFragments = (LinearLayout) findViewById(R.id.wrapper_player_fragments);
                        // The EPG is initialised only when its wrapper is hidden, so re-showing a
                        // visible EPG keeps its scroll and search state. The user guide dialog
                        // below is requested every time.
                        if (wrapperPlayerFragments.getVisibility() != View.VISIBLE) {
                            Helper.log("EPGGG: showing : " + epgBigFragment);
                            wrapperPlayerFragments.setVisibility(View.VISIBLE);
                            if (epgBigFragment.getVideoSurface() != null) {
                                epgBigFragment.getVideoSurface().setVisibility(View.VISIBLE);
                                if (previewPlayerController == null) {
                                    // The true flag differs from the playbar's call, which passes
                                    // false.
                                    clearSurface(epgBigFragment.getVideoSurface(), previewPlayerEpgSurfaceRect, true);
                                }
                            }
                            if (currentChannel != null) {
                                Helper.log("EPGGG: setCurrentChannel MAin Ac");
                                epgBigFragment.setCurrentChannel(currentChannel.id);
                            }
                            epgBigFragment.hidePCText();
                            epgBigFragment.setEpgTime();
                            epgBigFragment.setSearchText("");
                            epgBigFragment.scrollToPrevReplayPosition(false);
                            selectedFragment = epgBigFragment;
                            FileLog.Logd("MainActivity", "Set selected fragment to EPG");
                        }

                        epgBigFragment.showUserGuideDialog();
                    }
                    break;
                case EpgSearch:
                    if (getEpgDurationInDays() == 0 || BusinessGlobal.epgEnabled == 0) {
                        if (BusinessGlobal.epgEnabled == 0) {
                            Toast.makeText(this, getString(R.string.action_not_allowed), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, getString(R.string.epg_disabled), Toast.LENGTH_SHORT).show();
                        }
                        fragment = FragmentType.None;
                        if (currentChannel != null) {
                            playStream(currentChannel);
                        } else if (currentChannel == null && previousChannel != null) {
                            playStream(previousChannel);
                        }
                        selectedFragment = epgSearchBigFragment;
                    } else {
                        // Created on first use. Both commit paths finish the add before returning,
                        // so the fragment is attached before setSearchText runs on it below.
                        if (epgSearchBigFragment == null) {
                            fragmentManager = getSupportFragmentManager();
                            transaction = fragmentManager.beginTransaction();
                            epgSearchBigFragment = new EpgSearchBigFragment();
                            transaction.add(R.id.wrapper_epg_search, epgSearchBigFragment, "epgSearch");
                            // On SDK 24 and later commitNow is used. Earlier versions commit and
                            // then flush pending transactions, which has the same synchronous
                            // effect.
                            if (android.os.Build.VERSION.SDK_INT > 23) {
                                transaction.commitNow();
                            } else {
                                transaction.commit();
                                fragmentManager.executePendingTransactions();
                            }
                        }
                        ((LinearLayout) findViewById(R.id.wrapper_epg_search)).setVisibility(View.VISIBLE);
                        selectedFragment = epgSearchBigFragment;
                        epgSearchBigFragment.setSearchText(searchQueryEpgSearch);
                    }
                    break;
                case Favorites:
                    // Favorites also require favoritesEnabled. Turning off either EPG or favorites
                    // gives "not allowed". Only a zero EPG duration gives the "EPG disabled"
                    // message.
                    if (getEpgDurationInDays() == 0 || BusinessGlobal.epgEnabled == 0 || BusinessGlobal.favoritesEnabled == 0) {
                        if (BusinessGlobal.epgEnabled == 0 || BusinessGlobal.favoritesEnabled == 0) {
                            Toast.makeText(this, getString(R.string.action_not_allowed), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, getString(R.string.epg_disabled), Toast.LENGTH_SHORT).show();
                        }
                        fragment = FragmentType.None;
                        if (currentChannel != null) {
                            playStream(currentChannel);
                        } else if (currentChannel == null && previousChannel != null) {
                            playStream(previousChannel);
                        }
                    }else {
                        previousFragmentType = fragment;
                        ((LinearLayout) findViewById(R.id.wrapper_player_fragments_fav)).setVisibility(View.VISIBLE);
                        if (favoritesBigFragment.getVideoSurface() != null) {
                            favoritesBigFragment.getVideoSurface().setVisibility(View.VISIBLE);
                            if (previewPlayerController == null) {
                                clearSurface(favoritesBigFragment.getVideoSurface(), previewPlayerFavoritesSurfaceRect, true);
                            }
                        }
                        if (currentChannel != null) {
                            // The current channel is highlighted if it is a favorite. Otherwise
                            // the first favorite is highlighted. If there are no favorites, or no
                            // current channel, the fragment keeps its own selection.
                            if (currentChannel.isFavorite) {
                                favoritesBigFragment.setCurrentChannel(currentChannel.id);
                            } else if (channelUrisFavorites != null && !channelUrisFavorites.isEmpty()) {
                                favoritesBigFragment.setCurrentChannel(channelUrisFavorites.get(0).id);
                            }
                        }
                        favoritesBigFragment.hidePCText();
                        favoritesBigFragment.setFavTime();
                        selectedFragment = favoritesBigFragment;
                        FileLog.Logd("MainActivity", "Set selected fragment to Fav");
                    }
                    break;
                case Replay:

                        // Replay reuses the EPG fragment and wrapper in replay mode, behind the
                        // same EPG gate as Epg.
                        if (getEpgDurationInDays() == 0 || BusinessGlobal.epgEnabled == 0) {
                            if (BusinessGlobal.epgEnabled == 0) {
                                Toast.makeText(this, getString(R.string.action_not_allowed), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this, getString(R.string.epg_disabled), Toast.LENGTH_SHORT).show();
                            }
                            fragment = FragmentType.None;
                            if (currentChannel != null) {
                                playStream(currentChannel);
                            } else if (currentChannel == null && previousChannel != null) {
                                playStream(previousChannel);
                            }
                        } else {
                            this.previousFragmentType = fragment;
                            ((LinearLayout) findViewById(R.id.wrapper_player_fragments)).setVisibility(View.VISIBLE);
                            if (epgBigFragment.getVideoSurface() != null) {
                                epgBigFragment.getVideoSurface().setVisibility(View.VISIBLE);
                                if (previewPlayerController == null) {
                                    clearSurface(epgBigFragment.getVideoSurface(), previewPlayerEpgSurfaceRect, true);
                                }
                            }
                            if (currentChannel != null) {
                                epgBigFragment.setCurrentChannelReplay(currentChannel.id);
                            }
                            epgBigFragment.hidePCText();
                            epgBigFragment.scrollToPrevReplayPosition(true);
                            selectedFragment = epgBigFragment;

                            FileLog.Logd("MainActivity", "Set selected fragment to EPG");
                        }

                    break;
                case Playbar:
                case PlaybarStripped:
                    LinearLayout wrapperPlaybar = (LinearLayout) findViewById(R.id.wrapper_playbar);
                    Helper.log("live pause: show live playbar");
                    isLivePausePlaybar = false;
                    wrapperPlaybar.setVisibility(View.VISIBLE);

                    // With channelSwitchType above 0 and a preview channel set, the playbar
                    // describes the previewed channel rather than the one playing.
                    Channel cur = currentChannel;
                    if (AppGlobal.businessController.channelSwitchType > 0 && (previewChannel != null)) {
                        cur = previewChannel;
                    }

                    boolean channList = false;
                    boolean showNumber = false;
                    // PlaybarStripped always hides the channel list and number pad. Only the full
                    // Playbar follows the user's settings for them.
                    if (fragment == FragmentType.Playbar) {
                        channList = AppGlobal.businessController.isPlaybarChannelListVisible;
                        showNumber = AppGlobal.businessController.isPlaybarNumpadVisible;
                    }

                    if (playbarFragment != null && playbarFragment.getVideoSurface() != null) {
                        // The playbar preview surface is visible only when channelSwitchType is
                        // above 0 and either a preview player exists or this is the full Playbar.
                        // In every other case it is made invisible.
                        if (AppGlobal.businessController.channelSwitchType > 0) {
                            if (previewPlayerController != null || fragment == FragmentType.Playbar) {
                                playbarFragment.getVideoSurface().setVisibility(View.VISIBLE);
                                if (previewPlayerController == null) {
                                    clearSurface(playbarFragment.getVideoSurface(), previewPlayerPlaybarSurfaceRect, false);
                                }
                            } else {
                                playbarFragment.getVideoSurface().setVisibility(View.INVISIBLE);
                            }
                        } else {
                            playbarFragment.getVideoSurface().setVisibility(View.INVISIBLE);
                        }
                    }

                    if (channList) {
                        showChannelList(cur, false);
                    } else {
                        ((ListView) findViewById(R.id.listViewChannelList)).setVisibility(View.INVISIBLE);
                    }

                    String timeDuration = "";
                    String moreRating = "";
                    String channelNumber = "";
                    String channelName = "";
                    String currentEventName = "";
                    String currentEventDescription = "";
                    String nextEventStart = "";
                    String nextEventName = "";
                    boolean isFavouriteChannel = false;

                    if (cur != null) {

                        // Zero-padded to four digits, so channel 7 shows as "0007". Numbers of
                        // five or more digits are printed in full.
                        channelNumber = String.format("%04d", cur.number);
                        channelName = cur.name;
                        isFavouriteChannel = cur.isFavorite;

                        // Looks up the program airing at the current epoch second on the shown
                        // channel. A miss leaves all event fields as empty strings.
                        Program currentEvent = ProgramDataAdapter.get(cur.id, System.currentTimeMillis() / 1000L);
                        if (currentEvent != null) {
                            currentEventName = currentEvent.name;
                            currentEventDescription = currentEvent.description;

                            if (currentEvent.rating != null && !currentEvent.rating.isEmpty()) {
                                moreRating = currentEvent.rating;
                            }

                            if (currentEvent.startTime != null && currentEvent.endTime != null) {
                                // Length in whole minutes, with any remainder truncated. For
                                // example, 19:00 to 20:30 is 5,400,000 ms, shown as "90".
                                timeDuration = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(currentEvent.endTime.getTime() - currentEvent.startTime.getTime()));
                            }

                            // The next program is the one airing at the current program's end
                            // second.
                            Program nextEvent = ProgramDataAdapter.get(cur.id, currentEvent.endTime.getTime() / 1000L);
                            if (nextEvent != null) {
                                nextEventName = nextEvent.name;
                                // The "kk" pattern is the 1 to 24 hour clock, so a start at
                                // midnight formats as "24:00", not "00:00".
                                SimpleDateFormat sdf = new SimpleDateFormat("kk:mm");
                                sdf.setTimeZone(TimeZone.getDefault());
                                nextEventStart = sdf.format(nextEvent.startTime);
                            }
                        }
                    }

                    // All boolean flags are derived from stored integer settings being greater
                    // than 0. Parental control counts as active only when it is applied and not
                    // temporarily disabled.
                    playbarFragment.populatePlaybar(timeDuration, moreRating, channelNumber, channelName, currentEventName, currentEventDescription,
                            nextEventStart, nextEventName, isFavouriteChannel, AppGlobal.businessController.defaultAudioChannel > 0,
                            AppGlobal.businessController.defaultClosedCaptions > 0, AppGlobal.businessController.channelSwitchType > 0,
                            channList, showNumber, AppGlobal.businessController.applyParentalControl &&
                                    AppGlobal.businessController.parentalControlTemporaryDisabled == 0, channelsType == ChannelsType.Favorites, isPlaying);

                    selectedFragment = playbarFragment;

                    FileLog.Logd("MainActivity", "Set selected fragment to playbar");

                    // Resetting lastUserActivity before starting the timer gives the playbar a
                    // full idle period from this show.
                    AppGlobal.lastUserActivity = 0;

                    startPlaybarTimer();

                    if (afterChannelChange) {
                        afterChannelChange = false;
                    }
                    break;
                case Vod:
                    this.previousFragmentType = fragment;
                    if (vodsFragment == null) {
                        fragmentManager = getSupportFragmentManager();
                        transaction = fragmentManager.beginTransaction();
                        vodsFragment = new VodsFragment();
                        transaction.add(R.id.wrapper_other, vodsFragment, "vod");
                        if (android.os.Build.VERSION.SDK_INT > 23) {
                            transaction.commitNow();
                        } else {
                            transaction.commit();
                            fragmentManager.executePendingTransactions();
                        }
                    }
                    ((LinearLayout) findViewById(R.id.wrapper_other)).setVisibility(View.VISIBLE);
                    selectedFragment = vodsFragment;
                    break;
                case Pvr:

                    Helper.log("SHOW PVR FRAGMENT " + pvrFragment) ;

                    this.previousFragmentType = fragment;
                    if (pvrFragment == null) {
                        fragmentManager = getSupportFragmentManager();
                        transaction = fragmentManager.beginTransaction();
                        pvrFragment = new PvrBigFragment();
                        transaction.add(R.id.wrapper_pvr, pvrFragment, "pvr");
                        if (android.os.Build.VERSION.SDK_INT > 23) {
                            transaction.commitNow();
                        } else {
                            transaction.commit();
                            fragmentManager.executePendingTransactions();
                        }
                    }
                    if (pvrFragment.getVideoSurface() != null) {
                        pvrFragment.getVideoSurface().setVisibility(View.VISIBLE);
                        if (previewPlayerController == null) {
                            clearSurface(pvrFragment.getVideoSurface(), previewPlayerPVRSurfaceRect, true);
                        }
                    }
                    pvrFragment.hidePCText();
                    pvrFragment.setEpgTime();
                    ((LinearLayout) findViewById(R.id.wrapper_pvr)).setVisibility(View.VISIBLE);
                    selectedFragment = pvrFragment;
                    break;

                case PlaybarReplay:

                    // The live playbar is hidden first so the two playbars are never visible
                    // together.
                    hideFragment(FragmentType.Playbar);

                    ((LinearLayout) findViewById(R.id.wrapper_playbar_pvr)).setVisibility(View.VISIBLE);

                    Channel cur05 = currentChannel;
                    if (AppGlobal.businessController.channelSwitchType > 0 && (previewChannel != null)) {
                        cur05 = previewChannel;
                    }

                    ((ListView) findViewById(R.id.listViewChannelList)).setVisibility(View.INVISIBLE);

                    // The replay playbar is repopulated only when resetPlay is set, so it can be
                    // re-shown without losing its state.
                    if (resetPlay) {

                        replayPlaybarFragment.setData(cur05, currentReplayProgram, currentVod, replayPlaybarTag);
                        // With the "vod" tag, the last populatePlaybar flag comes from the VOD's
                        // favorite state. Otherwise it is whether currentReplayProgram.recording
                        // equals 2.
                        if (!replayPlaybarTag.equals("vod")) {
                            replayPlaybarFragment.populatePlaybar(AppGlobal.businessController.defaultClosedCaptions > 0, AppGlobal.businessController.defaultAudioChannel > 0,
                                    AppGlobal.businessController.applyParentalControl && AppGlobal.businessController.parentalControlTemporaryDisabled == 0,
                                    currentReplayProgram.recording == 2);
                        } else {
                            Integer vodId = currentVod.vodId;
                            replayPlaybarFragment.populatePlaybar(AppGlobal.businessController.defaultClosedCaptions > 0, AppGlobal.businessController.defaultAudioChannel > 0,
                                    AppGlobal.businessController.applyParentalControl && AppGlobal.businessController.parentalControlTemporaryDisabled == 0,
                                    isVodFav(String.valueOf(vodId)));
                        }

                        replayPlaybarFragment.resetPlayButton();
                        resetPlay = false;
                    }
                    replayPlaybarFragment.hideStoryDialog();
                    selectedFragment = replayPlaybarFragment;

                    FileLog.Logd("MainActivity", "Set selected fragment to playbar");

                    // The previous PVR playbar timer is cleaned up before lastUserActivity is
                    // reset and a new timer is started.
                    cleanupTimerPvrPlaybar();
                    AppGlobal.lastUserActivity = 0;
                    initPvrTimer();

                    break;
                case Others:
                    if (othersFragment == null) {
                        fragmentManager = getSupportFragmentManager();
                        transaction = fragmentManager.beginTransaction();
                        othersFragment = new OthersFragment();
                        transaction.add(R.id.wrapper_others_fragment, othersFragment, "others");
                        if (android.os.Build.VERSION.SDK_INT > 23) {
                            transaction.commitNow();
                        } else {
                            transaction.commit();
                            fragmentManager.executePendingTransactions();
                        }
                    }
                    ((LinearLayout) findViewById(R.id.wrapper_others_fragment)).setVisibility(View.VISIBLE);
                    selectedFragment = othersFragment;
                    break;
                case Account:
                    if (accountFragment == null) {
                        fragmentManager = getSupportFragmentManager();
                        transaction = fragmentManager.beginTransaction();
                        accountFragment = new AccountFragment();
                        transaction.add(R.id.wrapper_account, accountFragment, "account");
                        if (android.os.Build.VERSION.SDK_INT > 23) {
                            transaction.commitNow();
                        } else {
                            transaction.commit();
                            fragmentManager.executePendingTransactions();
                        }
                    }
                    ((LinearLayout) findViewById(R.id.wrapper_account)).setVisibility(View.VISIBLE);
                    selectedFragment = accountFragment;
                    break;
                case About:

                    if (aboutFragment == null) {
                        fragmentManager = getSupportFragmentManager();
                        transaction = fragmentManager.beginTransaction();
                        aboutFragment = new AboutFragment();
                        transaction.add(R.id.wrapper_other, aboutFragment, "about");
                        if (android.os.Build.VERSION.SDK_INT > 23) {
                            transaction.commitNow();
                        } else {
                            transaction.commit();
                            fragmentManager.executePendingTransactions();
                        }
                    }
                    ((LinearLayout) findViewById(R.id.wrapper_other)).setVisibility(View.VISIBLE);

                    selectedFragment = aboutFragment;
                    break;
                case Settings:
                    if (settingsFragment == null) {
                        fragmentManager = getSupportFragmentManager();
                        transaction = fragmentManager.beginTransaction();
                        settingsFragment = new SettingsFragment();
                        transaction.add(R.id.wrapper_other, settingsFragment, "settings");
                        if (android.os.Build.VERSION.SDK_INT > 23) {
                            transaction.commitNow();
                        } else {
                            transaction.commit();
                            fragmentManager.executePendingTransactions();
                        }
                    }
                    settingsFragment.setTrafficSavingTime(AppGlobal.businessController.trafficSavingTime);
                    settingsFragment.setTrafficSavingTimeLC(AppGlobal.businessController.trafficSavingTimeLC);
                    settingsFragment.setDisplayTechnicalInfo(AppGlobal.businessController.displayTechnicalInfo);
                    settingsFragment.setShowParentalControlProgram(AppGlobal.businessController.applyParentalControl);
                    settingsFragment.setParentalControlPassword(AppGlobal.businessController.parentalControlPassword);
                    settingsFragment.setEnteredParentalControlPassword(AppGlobal.businessController.enteredParentalControlPassword);
                    // Map the stored rating to its position in the settings list
                    int pR = 0;
                    // Converts the stored age rating to a list position: 7 → 1, 13 → 2, 14 → 3, 18
                    // → 4. Any other value, including none, maps to 0.
                    switch (AppGlobal.businessController.parentalControlRating) {
                        case 7:
                            pR = 1;
                            break;
                        case 13:
                            pR = 2;
                            break;
                        case 14:
                            pR = 3;
                            break;
                        case 18:
                            pR = 4;
                            break;
                    }
                    settingsFragment.setParentalControlRating(pR);
                    settingsFragment.setDefaultAudioChannel(AppGlobal.businessController.defaultAudioChannel);
                    settingsFragment.setClosedCaptions(AppGlobal.businessController.defaultClosedCaptions != 0);
                    settingsFragment.setChannelSwitch(AppGlobal.businessController.channelSwitchType);
                    settingsFragment.setRecordingType(AppGlobal.businessController.recprdingType);
                    // Map the stored bandwidth to its position in the settings list
                    int bw1 = 1;
                    // Converts the stored bandwidth to a list position: -1 → 0, -4 → 1, 2500000 →
                    // 2, 800000 → 3, -3 → 4. Any unlisted value falls back to 1, the same as -4.
                    switch (AppGlobal.businessController.defaultVideoBandwidth) {
                        case -1:
                            bw1 = 0;
                            break;
                        case -3:
                            bw1 = 4;
                            break;
                        case 2500000:
                            bw1 = 2;
                            break;
                        case 800000:
                            bw1 = 3;
                            break;
                        case -4:
                            bw1 = 1;
                            break;
                    }
                    settingsFragment.setDefaultVideoBandwidth(bw1);
                    // Runs after every setter, so the list is rebuilt from the values just passed
                    // in.
                    settingsFragment.refreshData();
                    ((LinearLayout) findViewById(R.id.wrapper_other)).setVisibility(View.VISIBLE);
                    selectedFragment = settingsFragment;
                    break;

            }
            // fragment may have been replaced by None in a gated case, and that replaced value is
            // what gets stored.
            selectedFragmentType = fragment;
            Helper.log("selected fragment type = "+fragment);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
        }
    }


}
