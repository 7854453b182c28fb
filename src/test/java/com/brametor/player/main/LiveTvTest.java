/*
 * Tests of live TV behaviour (zapping, number entry, channel list, info bar, PIP, favourites,
 * parental PIN, volume keys and technical info) that act through key steps on MainActivity after a
 * UI login done in setUp. Results are read from the on-screen texts, the latest toast, the
 * database adapters and the business controller's last playback URI. The until helpers poll by
 * half-second waits and never fail themselves, so the assertion that follows them decides the
 * outcome. close stops the playbar timer, the streams and the session through AppGlobal after each
 * test, and one test installs a shadow that routes volume keys to the music stream.
 */
package com.brametor.player.main;

import static com.brametor.Start.launch;
import static com.brametor.Start.step;
import static com.brametor.Start.texts;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.brametor.Start;
import com.brametor.database.ChannelsDataAdapter;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Program;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Live TV jobs, driven through MainActivity as the start command creates it, logged in as demo. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LiveTvTest {

    @Before
    public void logIn() throws Exception {
        // Resetting the server API before launch gives each test the same channels, favourites and
        // PIN as a starting point.
        Start.startHost();
        StubServer.instance().api.reset();
        launch();
        until("Log in");
        steps("click Log in", "type demo@example.com", "DPAD_DOWN", "type demo1234", "click Log in");
        // Waiting for the first channel name means the login has finished and live TV is on screen
        // before the test steps run.
        until("News 24");
        shows("News 24");
    }

    /** Stops the players, the playbar timer and the session, so that they do not run into the next test. */
    @After
    public void close() {
        // Goes through AppGlobal.mainActivity, so it reaches whichever MainActivity the app last
        // registered there.
        AppGlobal.mainActivity.stopPlaybarHideTimer();
        AppGlobal.mainActivity.stopAllStreams();
        AppGlobal.businessController.close();
    }

    /** Lets the app run until the label is on screen, for at most 60 seconds. */
    private static void until(String label) throws Exception {
        until(() -> texts().contains(label));
    }

    private static void until(BooleanSupplier condition) throws Exception {
        // At most 120 waits of 0.5 s, that is 60 s; when time runs out it returns quietly, leaving
        // the failure to the caller's next assertion.
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            step("wait 0.5");
        }
    }

    private static void steps(String... lines) throws Exception {
        for (String line : lines) {
            step(line);
        }
    }

    private static void shows(String... labels) {
        // The texts on screen are the failure message, so a failed check shows what was actually
        // displayed.
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList(labels)));
    }

    private static String playing() {
        // The URI the business controller last asked to play, which tells which channel the main
        // player is on.
        return AppGlobal.businessController.lastPlaybackUri;
    }

    @Test
    public void zapsUpAndDownAndBackToThePreviousChannel() throws Exception {
        shows("News 24");
        steps("CHANNEL_UP", "wait 1");
        shows("Movie One");
        // Each zap is followed by a one-second wait so that it has taken effect before the next
        // key.
        steps("CHANNEL_DOWN", "wait 1", "CHANNEL_DOWN", "wait 1");
        // 105 is hidden by parental control and 106 is not subscribed, so down from the first wraps to 104.
        shows("Music Hits");
        assertThat(playing(), endsWith("/live/4/index.m3u8"));
        // TAB returns to the channel played before the current one, here from 104 back to 101.
        steps("TAB");
        shows("News 24");
        assertThat(playing(), endsWith("/live/1/index.m3u8"));
    }

    @Test
    public void switchesByNumber() throws Exception {
        steps("1", "0", "3");
        // The typed digits are shown padded to four as "0103"; the three-second wait then lets the
        // entry switch the channel.
        shows("0103");
        steps("wait 3");
        shows("Kids Club");
        assertThat(playing(), endsWith("/live/3/index.m3u8"));
    }

    @Test
    public void unsubscribedChannelIsNotAvailable() throws Exception {
        steps("1", "0", "6", "wait 3");
        // The refused channel is reported by toast while playback stays on channel 101.
        assertEquals("Channel 106 not available", ShadowToast.getTextOfLatestToast());
        shows("News 24");
        assertThat(playing(), endsWith("/live/1/index.m3u8"));
    }

    @Test
    public void showsAndHidesTheChannelList() throws Exception {
        steps("INFO", "DPAD_RIGHT");
        shows("0101", "News 24", "0102", "Movie One", "0104", "Music Hits");
        steps("DPAD_LEFT");
        // Leaving the list with DPAD_LEFT clears all on-screen text, so the list and the info bar
        // are both gone.
        assertEquals(Collections.emptyList(), texts());
    }

    @Test
    public void infoBarShowsNowAndNextAndTheSynopsis() throws Exception {
        steps("INFO");
        // The info bar is already up after login, so the first INFO hides it and leaves the screen
        // empty; the second brings it back.
        assertEquals(Collections.emptyList(), texts());
        steps("INFO");
        Program now = ProgramDataAdapter.get(1, System.currentTimeMillis() / 1000);
        // The next programme is the one running at the second the current one ends.
        Program next = ProgramDataAdapter.get(1, now.endTime.getTime() / 1000);
        shows("0101", "News 24", now.name, next.name);
        steps("DPAD_LEFT", "DPAD_CENTER");
        shows(now.description);
        // The second DPAD_CENTER closes the synopsis, and after 16 s without keys the bar has
        // hidden itself.
        steps("DPAD_CENTER", "wait 16");
        assertEquals(Collections.emptyList(), texts());
    }

    @Test
    public void pipPreviewsTheNextChannelAndSwitchesOnClick() throws Exception {
        // Numpad button, then the PIP key in the fourth row.
        steps("DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER");
        // After the PIP key the switch type is 1, so the next channel key previews in the small
        // window instead of switching the main player.
        assertEquals(1, AppGlobal.businessController.channelSwitchType);
        steps("CHANNEL_UP");
        shows("Movie One");
        // Only the preview changed; the main player still plays channel 1 until the preview is
        // confirmed with DPAD_CENTER.
        assertThat(playing(), endsWith("/live/1/index.m3u8"));
        steps("DPAD_CENTER");
        assertThat(playing(), endsWith("/live/2/index.m3u8"));
    }

    @Test
    public void addsAndRemovesAFavouriteAndListsTheFavourites() throws Exception {
        steps("CHANNEL_UP", "BOOKMARK");
        // The favourite flag reaches the database only after the request completes, so the test
        // waits for it before asserting.
        until(() -> ChannelsDataAdapter.getByNumber(102).isFavorite);
        assertTrue(ChannelsDataAdapter.getByNumber(102).isFavorite);
        steps("INFO", "MENU", "DPAD_LEFT", "DPAD_CENTER");
        // The favourites list must not show Music Hits, so only flagged channels are listed and
        // 104 is not among them.
        shows("News 24", "Movie One", "Kids Club");
        assertFalse(texts().toString(), texts().contains("Music Hits"));
        steps("BACK", "BOOKMARK");
        until(() -> !ChannelsDataAdapter.getByNumber(102).isFavorite);
        assertFalse(ChannelsDataAdapter.getByNumber(102).isFavorite);
    }

    @Test
    public void parentalPinUnlocksTheRatedChannel() throws Exception {
        steps("1", "0", "5", "wait 3");
        assertEquals("Channel 105 not available", ShadowToast.getTextOfLatestToast());
        steps("PROG_BLUE");
        shows("Parental control PIN");
        steps("type 1234", "click OK");
        shows("Wrong PIN.");
        // The four DEL presses clear the wrong PIN from the field before the right one is typed;
        // after OK the number 105 is entered again.
        steps("click OK", "DEL", "DEL", "DEL", "DEL", "type 0000", "click OK", "1", "0", "5", "wait 3");
        shows("Late Night");
        assertThat(playing(), endsWith("/live/5/index.m3u8"));
        steps("PROG_BLUE", "wait 1");
        // A second PROG_BLUE now that the channel is unlocked shows its rating.
        shows("Parental Control TV-MA");
    }

    @Test
    @Config(shadows = LiveTvTest.SystemVolume.class)
    public void volumeKeysChangeTheVolume() throws Exception {
        // With the SystemVolume shadow active, adjustVolume on this AudioManager changes
        // STREAM_MUSIC.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        steps("VOLUME_UP", "VOLUME_UP");
        // Each volume key moves the music stream by one step: 5 plus two steps is 7, and one step
        // down gives 6.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        steps("VOLUME_DOWN");
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void technicalInformationIsShownOnceSwitchedOn() throws Exception {
        // Settings, the fourth row "Display technical info", then "On".
        steps("SETTINGS", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "DPAD_RIGHT", "DPAD_UP", "DPAD_CENTER", "BACK");
        until(() -> texts().stream().anyMatch(t -> t.startsWith("Ch: ")));
        // The technical overlay's first line gives the channel number, name and ID, followed by a
        // line break.
        assertTrue(texts().toString(), texts().stream().anyMatch(t -> t.startsWith("Ch: 101 News 24, ID 1\n")));
    }

    /** The system's volume: the host applies the default stream's adjustment to the music stream, as a box does. */
    @Implements(AudioManager.class)
    public static class SystemVolume extends ShadowAudioManager {
        @Implementation
        protected void adjustVolume(int direction, int flags) {
            // Forwards the default-stream adjustment to the music stream with the same direction
            // and flags, so volume keys change the level the test reads.
            adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags);
        }
    }
}
