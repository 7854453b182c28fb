/*
 * Lists what player screens can ask of their host. This covers paged VOD lookups by category,
 * subcategory or smart category, and channel changes by number, id or list position. It also
 * covers live, PVR and VOD playback, seeking and speed, and the playbar timers. The rest is
 * navigation between screens and toggles for favorites, audio, captions, parental control, numpad
 * and picture-in-picture. The interface only fixes the signatures, so callers depend on whichever
 * class implements it for the actual behavior.
 */
package com.brametor.callbacks;

import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.domain.Vod;
import com.brametor.domain.VodCategory;
import com.brametor.domain.VodSmartCategory;
import com.brametor.domain.VodSubCategory;

import java.util.ArrayList;
import java.util.List;

public interface PlayerCallback {

    int getPosition();

    List<VodCategory> getVodCategories();

    List<VodSmartCategory> getVodSmartCategories();

    /**
     * Subcategories are fetched per parent category id, the same pair of ids that
     * getVodsBySubCategory takes.
     */
    List<VodSubCategory> getVodSubCategories(int parentCategoryId);

    List<Vod> getVodsByCategory(int categoryId, int page);

    List<Vod> getVodsBySubCategory(int categoryId, int subCategoryId, int page);

    List<Vod> getVodsBySmartCategory(int smartCategoryId, int page);

    void setChannelByNumber(int channelNumber, boolean selectProgram);

    void setChannelById(int channelId);

    void setPreviewChannel(int position);

    void switchChannelsTypeToAll();

    void switchChannelsTypeToFavorites();

    void setPreviousChannel();

    void refreshFavoriteChannelUrlsList(ArrayList<Channel> channelList);

    void toggleChannelList();

    void toggleFavoriteChannel();

    /**
     * A program is named by channel id plus start date rather than by a Program object, the same
     * key refreshProgramInEPGCache uses.
     */
    void playProgram(int channelId, long startDate);

    void playPreviewProgram(int channelId, long startDate);

    void refreshProgramInEPGCache(int channelId, long startDate, int length, int eventID, String eventName);

    void startPlaybarHideTimer();

    void stopPlaybarHideTimer();

    void playLiveStream(Channel selectedChannel);

    void playPvrProgram(Program selectedProgram);

    void playPvrPreviewProgram(Program selectedProgram);

    void openPreviousFragmentFromPlaybar();

    void showPlaybarPvrFragment();

    void showMenu();

    boolean liveStreamPlayPause();

    void toggleAudioTrack();

    void toggleParentalControl(boolean show);

    void toggleClosedCaptions(boolean enable);

    void setPlaybackSpeed(int speed);

    void quitApplication();

    void menuPressed(int keyCode);

    void playVod(Vod selectedVod, int startPosition, boolean openPlayer);

    void vodSetPlaybackSpeed(int speed);

    /**
     * Takes milliseconds as an int, while seekTo below takes a position with no unit in its name.
     */
    void vodSeekTo(int milliseconds, boolean onBackPress);

    void reportIssue(String message);

    void hideFragmentOnBackPressed();

    void vodPlay();

    void vodPause();

    void pause();

    void play();

    void seekTo(int position);

    void showEpg();

    void showEpgSearchFragment(String searchQuery);

    void showPvr();

    void showVod();

    void showReplay();

    void toggleFavoriteVod(String videoID, boolean favoriteState);

    void startPrvPlaybarTimer();

    void cancelPrvPlaybarTimer();

    void toggleNumpad();

    void togglePip();
}
