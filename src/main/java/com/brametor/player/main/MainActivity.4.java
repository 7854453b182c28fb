package com.brametor.player.main;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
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
import com.brametor.common.FileLog;
import com.brametor.database.ChannelsDataAdapter;
import com.brametor.database.VodCategoryDataAdapter;
import com.brametor.database.VodDataAdapter;
import com.brametor.database.VodService;
import com.brametor.database.VodSmartCategoryDataAdapter;
import com.brametor.database.VodSubCategoryDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Vod;
import com.brametor.domain.VodCategory;
import com.brametor.domain.VodSmartCategory;
import com.brametor.domain.VodSubCategory;
import com.brametor.fragments.BackHandledFragment;
import com.brametor.fragments.FavoritesBigFragment;
import com.brametor.fragments.LivePausePlaybarFragment;
import com.brametor.fragments.PlaybarFragment;
import com.brametor.player.business.BusinessCallback;
import com.brametor.player.business.BusinessController;
import com.brametor.player.business.EPGDownloader;
import com.brametor.player.controller.PlayerController;
import com.brametor.utils.Helper;
import com.brametor.utils.task.VodUpdateHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;

public class MainActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface, BusinessCallback, PlayerCallback, EpgCallback, EpgSearchCallback, PvrCallback, VodCallback, SettingsCallback, MainGestureFilter.MainGestureListener, EPGDownloader.EPGDownloaderListener, HDMIEventCallback {

    private enum PlaybackMode {
        Live,
        Replay,
        OnDemand
    }

    private enum ChannelsType {
        Favorites,
        All
    }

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

    private PlaybackMode playbackMode;

    private ChannelsType channelsType;
    private ArrayList<Channel> channelUrisFavorites;
    private ArrayList<Channel> channelUrisAll;
    /**
     * Points at either channelUrisFavorites or channelUrisAll, not a copy. Code that changes it
     * changes the selected list.
     */
    private ArrayList<Channel> channelUris;

    /**
     * Back-navigation history. Entry 1 (View) clears it, and push sites avoid placing the same
     * type twice on top.
     */
    private Stack<FragmentType> fragmentStack;
    private FragmentType selectedFragmentType;

    private PlaybarFragment playbarFragment;
    private LivePausePlaybarFragment playbarFragmentLivePause;
    private FavoritesBigFragment favoritesBigFragment;

    private LinearLayout wrapper_menu;
    Rect previewPlayerPlaybarSurfaceRect;

    private Vod currentVod;

    private PlayerController playerController;

    private PlayerController videoPlayerController;

    private Channel currentChannel;

    private Channel previousChannel;

    public String[] audioStreams;
    public String[] subtitleStreams;
    public int selectedAudioIndex;
    public int selectedSubtitleIndex;

    @Override
    public void setPreviousChannel() {
        FileLog.Logd("MainActivity", "Set previous channel");
        if (this.previousChannel != null) {
            playStream(this.previousChannel);
        }
    }

    @Override
    public void toggleFavoriteChannel() {
        FileLog.Logd("MainActivity", "Toggle favorite channel");
        if (this.currentChannel != null) {
            channelFav();
        }
    }

    /**
     * Adding waits for the server before setting isFavorite, but removal clears isFavorite here,
     * before the request is sent. If the removal call fails, the channel stays marked as not
     * favorite locally, while the database and the playbar indicators keep their old state.
     */
    private void channelFav() {
        if (!this.currentChannel.isFavorite) {
            addChannelToFavorites();
        } else {
            this.currentChannel.isFavorite = false;
            removeChannelFromFavorites();
        }
    }

    /**
     * The request runs on a new thread, and every view and database update is posted back with
     * runOnUiThread. Local state changes only when the first element of the reply has success ==
     * 1. A null or empty reply, a reply without success == 1, or a parse exception leaves
     * everything as it was, with no message shown. currentChannel is read when the thread and the
     * UI runnable run, not when this method is called.
     */
    private void addChannelToFavorites() {
        if (BusinessGlobal.favoritesEnabled == 1) {
            new Thread(new Runnable() {
                public void run() {
                    JsonClient client = new JsonClient();
                    Bundle bundle = new Bundle();
                    bundle.putInt("channel_id", currentChannel.id);

                    JSONArray result = client.read(JsonClient.ApiMethod.like_live_add, bundle);
                    Helper.log("addChannelToFavorites: " + result);
                    if (result != null && result.length() > 0) {
                        try {
                            if (result.getJSONObject(0).getInt("success") == 1) {
                                currentChannel.isFavorite = true;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ChannelsDataAdapter.updateFavorite(currentChannel.id, currentChannel.isFavorite);
                                        if (playbarFragment != null) {
                                            playbarFragment.changeNumpadFavoriteState(currentChannel.isFavorite);
                                        }
                                        if (playbarFragmentLivePause != null) {
                                            playbarFragmentLivePause.updateFAV(currentChannel.isFavorite);
                                        }
                                        if (favoritesBigFragment != null) {
                                            favoritesBigFragment.channelListUpdated();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }).start();
        } else {
            Toast.makeText(this, getString(R.string.action_not_allowed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirrors addChannelToFavorites but calls like_live_del. The same rules apply: background
     * thread, success == 1 in the first element, and UI updates on the main thread.
     */
    private void removeChannelFromFavorites() {
        if (BusinessGlobal.favoritesEnabled == 1) {
            new Thread(new Runnable() {
                public void run() {
                    JsonClient client = new JsonClient();
                    Bundle bundle = new Bundle();
                    bundle.putInt("channel_id", currentChannel.id);

                    JSONArray result = client.read(JsonClient.ApiMethod.like_live_del, bundle);
                    Helper.log("removeChannelFromFavorites: " + result);
                    if (result != null && result.length() > 0) {
                        try {
                            if (result.getJSONObject(0).getInt("success") == 1) {
                                currentChannel.isFavorite = false;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ChannelsDataAdapter.updateFavorite(currentChannel.id, currentChannel.isFavorite);
                                        if (playbarFragment != null) {
                                            playbarFragment.changeNumpadFavoriteState(currentChannel.isFavorite);
                                        }
                                        if (playbarFragmentLivePause != null) {
                                            playbarFragmentLivePause.updateFAV(currentChannel.isFavorite);
                                        }
                                        if (favoritesBigFragment != null) {
                                            favoritesBigFragment.channelListUpdated();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }).start();
        } else {
            Toast.makeText(this, getString(R.string.action_not_allowed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void toggleAudioTrack() {
        FileLog.Logd("MainActivity", "Toggle audio track");
        // The setting flips between 0 and 1 and is saved even when no player is active. It is
        // applied as the track index only when there are at least two audio streams.
        AppGlobal.businessController.defaultAudioChannel = AppGlobal.businessController.defaultAudioChannel == 0 ? 1 : 0;
        AppGlobal.businessController.saveSettings();
        if (playerController != null && this.audioStreams != null && this.audioStreams.length > 1) {
            this.selectedAudioIndex = AppGlobal.businessController.defaultAudioChannel;
            playerController.selectAudioTrack(this.selectedAudioIndex);
        }
        if (playbarFragment != null) {
            playbarFragment.changeNumpadDVState((AppGlobal.businessController.defaultAudioChannel > 0));
        }
        updateTechnicalInformation();
    }

    @Override
    public void toggleClosedCaptions(boolean ret) {
        FileLog.Logd("MainActivity", "Toggle subtitle track");
        AppGlobal.businessController.defaultClosedCaptions = AppGlobal.businessController.defaultClosedCaptions == 0 ? 1 : 0;
        AppGlobal.businessController.saveSettings();
        if (ret) {
            // ret selects the VOD player (videoPlayerController); otherwise the live
            // playerController is used. Only the live branch updates the CC indicator. A setting
            // of 0 is sent as -2 instead of as a track index.
            if (videoPlayerController != null && this.subtitleStreams != null && this.subtitleStreams.length > 1) {
                this.selectedSubtitleIndex = AppGlobal.businessController.defaultClosedCaptions;
                if (this.selectedSubtitleIndex == 0) {
                    videoPlayerController.selectSubtitleTrack(-2);
                } else {
                    videoPlayerController.selectSubtitleTrack(this.selectedSubtitleIndex);
                }
            }
        } else {
            if (playerController != null && this.subtitleStreams != null && this.subtitleStreams.length > 1) {
                this.selectedSubtitleIndex = AppGlobal.businessController.defaultClosedCaptions;
                if (this.selectedSubtitleIndex == 0) {
                    playerController.selectSubtitleTrack(-2);
                } else {
                    playerController.selectSubtitleTrack(this.selectedSubtitleIndex);
                }
            }
            if (playbarFragment != null) {
                playbarFragment.changeNumpadCCState((AppGlobal.businessController.defaultClosedCaptions > 0));
            }
        }

        updateTechnicalInformation();
    }

    @Override
    public void togglePip() {
        if (BusinessGlobal.pipEnabled == 1) {
            // channelSwitchType 0 means PIP is off. The value is saved before the surface changes.
            // Turning it on clears the playbar surface within previewPlayerPlaybarSurfaceRect.
            AppGlobal.businessController.channelSwitchType = AppGlobal.businessController.channelSwitchType == 0 ? 1 : 0;
            AppGlobal.businessController.saveSettings();
            this.playbarFragment.changeNumpadPIPState((AppGlobal.businessController.channelSwitchType == 0 ? false : true));

            if (AppGlobal.businessController.channelSwitchType == 0) { //pip off
                stopPreviewStream();

                if (playbarFragment.getVideoSurface() != null) {
                    playbarFragment.getVideoSurface().setVisibility(View.INVISIBLE);
                }
            } else { //pip on
                if (playbarFragment.getVideoSurface() != null) {
                    playbarFragment.getVideoSurface().setVisibility(View.VISIBLE);
                    clearSurface(playbarFragment.getVideoSurface(), this.previewPlayerPlaybarSurfaceRect, false);
                }
            }
        } else {
            Toast.makeText(this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void toggleChannelList() {
        // The flag is flipped and saved first, and the list and the CH indicator follow the new
        // value.
        AppGlobal.businessController.isPlaybarChannelListVisible = !AppGlobal.businessController.isPlaybarChannelListVisible;
        AppGlobal.businessController.saveSettings();

        if (AppGlobal.businessController.isPlaybarChannelListVisible) {
            showChannelList(this.currentChannel, false);
        } else {
            ListView lv = (ListView) findViewById(R.id.listViewChannelList);
            lv.setVisibility(View.INVISIBLE);
        }
        playbarFragment.changeNumpadCHState(AppGlobal.businessController.isPlaybarChannelListVisible);

        Helper.log("isPlaybarChannelListVisible " + AppGlobal.businessController.isPlaybarChannelListVisible);
    }

    @Override
    public void toggleNumpad() {
        // Only the saved setting changes here. No view is updated.
        AppGlobal.businessController.isPlaybarNumpadVisible = !AppGlobal.businessController.isPlaybarNumpadVisible;
        AppGlobal.businessController.saveSettings();
    }

    @Override
    public void toggleParentalControl(boolean status) {
        // The status argument is passed on as playLiveStreamAfter, with no quote and no realtime
        // apply.
        this.togglePC(null, status, false);
    }

    private void togglePC(final String quote, final boolean playLiveStreamAfter, final boolean applyRealTime) {
        this.togglePC(quote, playLiveStreamAfter, applyRealTime, false);
    }

    /**
     * Parental control turns back on when it was temporarily disabled: the counter and the entered
     * password are cleared, the channel list is refreshed, and realtime control is reapplied
     * before the indicators update. Otherwise the password dialog gets all four flags unchanged.
     */
    private void togglePC(final String quote, final boolean playLiveStreamAfter, final boolean applyRealTime, final boolean changePipAfter) {
        if (AppGlobal.businessController.applyParentalControl) {
            if (AppGlobal.businessController.parentalControlTemporaryDisabled > 0) {
                AppGlobal.businessController.parentalControlTemporaryDisabled = 0;
                AppGlobal.businessController.enteredParentalControlPassword = null;
                channelListUpdated();

                processRealtimeParentalControl();

                if (playbarFragment != null) {
                    playbarFragment.changeNumpadPCState(true);
                }
                if (playbarFragmentLivePause != null) {
                    playbarFragmentLivePause.updatePC(true);
                }
            } else {
                this.displayParentalControlDialog(quote, playLiveStreamAfter, applyRealTime, changePipAfter);
            }
        } else {
            if (playbarFragment != null) {
                playbarFragment.changeNumpadPCState(false);
            }
            if (playbarFragmentLivePause != null) {
                playbarFragmentLivePause.updatePC(false);
            }
        }
    }

    @Override
    public void showEpg() {
        // While provisioning runs, a disabled EPG shows "temporarily unavailable" instead of "not
        // allowed". In Favorites mode the Favorites fragment is shown in place of the EPG.
        if (BusinessController.isProvisioning() && BusinessGlobal.epgEnabled == 0) {
            Toast.makeText(this, R.string.action_temporary_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        if (BusinessGlobal.epgEnabled == 0) {
            Toast.makeText(this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }
        hideFragment(FragmentType.Playbar);

        if (this.channelsType == ChannelsType.All) {
            showFragment(FragmentType.Epg);
        } else {
            showFragment(FragmentType.Favorites);
        }
    }

    @Override
    public void showMenu() {
        hideFragment(FragmentType.Playbar);
        toggleFragment(FragmentType.Menu);
    }

    @Override
    public void showPvr() {
        // Goes through menuPressed so the PVR feature flag and stream stop apply. showVod and
        // showReplay work the same way with indices 4 and 2.
        this.menuPressed(3);
    }

    @Override
    public void showVod() {
        this.menuPressed(4);
    }

    @Override
    public void showReplay() {
        this.menuPressed(2);
    }

    @Override
    public void quitApplication() {
        // continueWatching runs while currentVod is still set, before finish. System.exit then
        // ends the process.
        if (currentVod != null) {
            continueWatching();
        }
        finish();
        System.exit(0);
    }

    @Override
    public void switchChannelsTypeToFavorites() {
        Helper.log("switchChannelsTypeToFavorites");
        this.channelsType = ChannelsType.Favorites;
        this.channelUris = this.channelUrisFavorites;
    }

    @Override
    public void refreshFavoriteChannelUrlsList(ArrayList<Channel> list) {
        // channelUris is re-pointed only in Favorites mode, so a refresh while viewing All keeps
        // the full list in use.
        this.channelUrisFavorites = list;
        if (this.channelsType == ChannelsType.Favorites) {
            this.channelUris = this.channelUrisFavorites;
        }
    }

    @Override
    public void switchChannelsTypeToAll() {
        this.channelsType = ChannelsType.All;
        this.channelUris = this.channelUrisAll;
    }

    //0 - Favorites
    //1 - View
    //2 - Replay
    //3 - PVR
    //4 - VOD
    //5 - Others
    //6 - Account
    //7 - About
    //8 - Settings
    @Override
    public void menuPressed(int which) {
        // The first switch only gates entries that have a feature flag (0, 2, 3, 4). Entries 1 and
        // 5 to 8 are always allowed. The provisioning check comes before the plain not-allowed
        // check, so a disabled feature shows "temporarily unavailable" while provisioning runs.
        Helper.log("menuPressed: " + this.selectedFragmentType);
        boolean headAllowed = true;
        switch (which) {
            case 0://Favorites
                headAllowed = BusinessGlobal.favoritesEnabled == 1;
                break;
            case 2://Replay
                headAllowed = BusinessGlobal.replayEnabled == 1;
                break;
            case 3://PVR
                headAllowed = BusinessGlobal.pvrEnabled == 1;
                break;
            case 4://VOD
                headAllowed = BusinessGlobal.vodEnabled == 1;
                break;
        }
        if (BusinessController.isProvisioning() && !headAllowed) {
            Toast.makeText(this, R.string.action_temporary_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!headAllowed) {
            Toast.makeText(this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }

        // Menu, the current selection, Others and About are hidden before any new fragment is
        // shown. Vod is hidden only in OnDemand mode, so a VOD screen does not stay under the new
        // one.
        hideFragment(FragmentType.Menu);

        if (this.selectedFragmentType != FragmentType.None) {
            hideFragment(this.selectedFragmentType);
        }

        hideFragment(FragmentType.Others);
        hideFragment(FragmentType.About);

        if (this.playbackMode == PlaybackMode.OnDemand) {
            hideFragment(FragmentType.Vod);
        }

        switch (which) {
            case 0://Favorites
                Helper.log("showing favorites fragment: " + this.selectedFragmentType);
                // Favorites opens only while the menu wrapper is visible. Otherwise this entry
                // does nothing.
                if (wrapper_menu.getVisibility() == View.VISIBLE) {
                    this.playbackMode = PlaybackMode.Live;
                    showFragment(FragmentType.Favorites);
                }
                break;
            case 1://View
                // This runs first, so channelUris below is the full list and lastPlaybackUri is
                // matched against all channels. The first channel whose uri equals it is played.
                // If nothing matches, nothing plays.
                switchChannelsTypeToAll();
                if (this.playbackMode == PlaybackMode.Replay) {
                    this.playbackMode = PlaybackMode.Live;
                    this.fragmentStack.clear();
                    if (BusinessController.lastPlaybackUri != null) {
                        for (Channel c : this.channelUris) {
                            if (c.uri.equals(BusinessController.lastPlaybackUri)) {
                                playStream(c);
                                break;
                            }
                        }
                    }
                } else {
                    this.playbackMode = PlaybackMode.Live;
                    this.fragmentStack.clear();
                    // When a live channel is already playing, only the stripped playbar is shown
                    // and the stream is not restarted.
                    if (this.currentChannel != null) {
                        showFragment(FragmentType.PlaybarStripped);
                    } else if (BusinessController.lastPlaybackUri != null) {
                        for (Channel c : this.channelUris) {
                            if (c.uri.equals(BusinessController.lastPlaybackUri)) {
                                playStream(c);
                                break;
                            }
                        }
                    }
                }
                break;
            case 2://Replay
                if (BusinessGlobal.replayEnabled == 1) {
                    showFragment(FragmentType.Replay);
                } else {
                    Toast.makeText(this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
                }
                break;
            case 3://PVR
                if (BusinessGlobal.pvrEnabled == 1) {
                    stopAllStreams();
                    // A type is pushed only if it is not already on top, so pressing the same
                    // entry twice does not stack duplicates. The same rule is used for Vod,
                    // Others, Account, About and Settings.
                    if (this.fragmentStack.empty() || this.fragmentStack.peek() != FragmentType.Pvr) {
                        fragmentStack.push(FragmentType.Pvr);
                    }
                    showFragment(FragmentType.Pvr);
                } else {
                    Toast.makeText(this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
                }
                break;
            case 4://VOD
                if (BusinessGlobal.vodEnabled == 1) {
                    // Streams are stopped before playbackMode becomes OnDemand. pauseOrStopStreams
                    // and the hide logic above depend on the mode that was active before.
                    stopAllStreams();
                    this.playbackMode = PlaybackMode.OnDemand;
                    if (this.fragmentStack.empty() || this.fragmentStack.peek() != FragmentType.Vod) {
                        fragmentStack.push(FragmentType.Vod);
                    }
                    hideFragment(FragmentType.Others);
                    showFragment(FragmentType.Vod);
                } else {
                    Toast.makeText(this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
                }
                break;
            case 5://Others
                if (this.fragmentStack.empty() || this.fragmentStack.peek() != FragmentType.Others) {
                    fragmentStack.push(FragmentType.Others);
                }
                showFragment(FragmentType.Others);
                break;
            case 6://Account
                pauseOrStopStreams();
                if (this.fragmentStack.empty() || this.fragmentStack.peek() != FragmentType.Account) {
                    fragmentStack.push(FragmentType.Account);
                }
                showFragment(FragmentType.Account);
                break;
            case 7://About
                pauseOrStopStreams();
                if (this.fragmentStack.empty() || this.fragmentStack.peek() != FragmentType.About) {
                    fragmentStack.push(FragmentType.About);
                }
                showFragment(FragmentType.About);
                break;
            case 8://Settings
                pauseOrStopStreams();
                if (this.fragmentStack.empty() || this.fragmentStack.peek() != FragmentType.Settings) {
                    fragmentStack.push(FragmentType.Settings);
                }
                showFragment(FragmentType.Settings);
                break;
        }
    }

    /**
     * Replay and OnDemand are paused so they can resume after Account, About or Settings closes.
     * Live playback, or a mode whose controller is null, is stopped instead.
     */
    private void pauseOrStopStreams() {
        if (playerController != null && this.playbackMode == PlaybackMode.Replay) {
            playerController.pause();
        } else if (videoPlayerController != null && this.playbackMode == PlaybackMode.OnDemand) {
            videoPlayerController.pause();
        } else {
            stopAllStreams();
        }
    }

    @Override
    public void reportIssue(String description) {
        AppGlobal.businessController.reportIssue(description, false);
    }

    @Override
    public List<VodCategory> getVodCategories() {
        List<VodCategory> categories = VodCategoryDataAdapter.getAllVodCategories();
        return categories;
    }

    @Override
    public List<Vod> getVodsByCategory(int type, int categoryId) {
        List<Vod> vods = null;
        vods = VodDataAdapter.getAllVodsForCategory(type);
        return vods;
    }

    @Override
    public List<VodSubCategory> getVodSubCategories(int parentId) {
        return VodSubCategoryDataAdapter.getAllVodSubCategoriesForCategory(parentId);
    }

    @Override
    public List<Vod> getVodsBySubCategory(int type, int categoryId, int subCategoryId) {
        List<Vod> vods = null;
        VodUpdateHelper.Category category = new VodUpdateHelper.Category();
        category.setId(type);
        category.setParentId(categoryId);
        category.setType(VodUpdateHelper.Category.Type.sub_category);
        vods = VodService.getVodsForCategory(category);
        return vods;
    }

    @Override
    public List<VodSmartCategory> getVodSmartCategories() {
        return VodSmartCategoryDataAdapter.getAllVodSmartCategories();
    }

    @Override
    public List<Vod> getVodsBySmartCategory(int categoryId, int subCategoryId) {
        List<Vod> vods = null;
        VodUpdateHelper.Category category = new VodUpdateHelper.Category();
        category.setId(categoryId);
        category.setType(VodUpdateHelper.Category.Type.smart_category);
        vods = VodService.getVodsForCategory(category);
        return vods;
    }
}
