/*
 * Tests of MainActivity's playbar, EPG search, recording, VOD, traffic-saving and exit flows, each
 * starting from a UI login done in setUp and driven by key steps or direct clicks on playbar grid
 * buttons. State is checked through on-screen texts, toasts, shared preferences, the database
 * adapters and reads from the server API through JsonClient. The private live PlayerController is
 * read by reflection to check position, speed and live state. until polls for at most 60 s without
 * failing itself, and stopPlayers stops the activity's streams after each test.
 */
package com.brametor.player.main;

import static com.brametor.Start.step;
import static com.brametor.Start.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.widget.GridView;

import com.brametor.R;
import com.brametor.Start;
import com.brametor.business.JsonClient;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Program;
import com.brametor.elements.epg.EpgTableAdapter;
import com.brametor.elements.epg.EpgView;
import com.brametor.elements.epg.TableView;
import com.brametor.elements.vod.TwoWayGridView;
import com.brametor.player.business.BusinessController;
import com.brametor.player.controller.PlayerController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The playbar, VOD and leaving jobs of MainActivity, driven as a user would after logging in as demo. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlayerJobsTest {

    private MainActivity activity;

    @Before
    public void logIn() throws Exception {
        Start.startHost();
        StubServer.instance().api.reset();
        // The activity is kept so that tests and stopPlayers act on this test's own MainActivity.
        activity = (MainActivity) Start.launch();
        waitFor("Log in");
        step("click Log in");
        step("type demo@example.com");
        step("DPAD_DOWN");
        step("type demo1234");
        step("click Log in");
        waitFor("News 24");
        // The texts on screen are the failure message, so a login that did not reach live TV shows
        // what was displayed instead.
        assertTrue(texts().toString(), texts().contains("News 24"));
    }

    /** Stops this activity's players, which would otherwise go on loading the stand-in during the next tests. */
    @After
    public void stopPlayers() {
        activity.stopAllStreams();
    }

    private static void waitFor(String text) throws Exception {
        until(() -> texts().contains(text));
    }

    /** Lets the app run until the condition holds, for at most 60 seconds. */
    private static void until(BooleanSupplier condition) throws Exception {
        // At most 120 half-second waits, 60 s in all; it returns quietly on timeout, so each
        // caller asserts afterwards.
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            step("wait 0.5");
        }
    }

    /** Moves the focus down into the programme guide. */
    private void focusGuide() throws Exception {
        // At most five downward moves, stopping as soon as the guide holds focus; it does not fail
        // when focus never gets there.
        for (int i = 0; i < 5 && !(activity.getCurrentFocus() instanceof EpgView); i++) {
            step("DPAD_DOWN");
        }
    }

    /** The live player; its position holds still only while live TV is paused. */
    private PlayerController live() throws Exception {
        // Reflection on MainActivity.class reads the private field declared by that class.
        Field field = MainActivity.class.getDeclaredField("playerController");
        field.setAccessible(true);
        return (PlayerController) field.get(activity);
    }

    /** Touches button n of the playbar shown in the wrapper. */
    private void touch(int wrapper, int n) throws Exception {
        // The grid is looked up inside the given wrapper, so the same button index can mean
        // different actions in the live-pause and PVR playbars.
        GridView buttons = activity.findViewById(wrapper).findViewById(R.id.playbar_buttons_grid);
        assertTrue(buttons.isShown());
        // Clicks child n with position n and id n; the one-second wait then lets the action take
        // effect before the caller checks it.
        buttons.performItemClick(buttons.getChildAt(n), n, n);
        step("wait 1");
    }

    /** The playbar's position in seconds, from its "H:MM:SS" text; -1 while none is shown. */
    private static int shownSeconds() {
        for (String text : texts()) {
            // Takes the first text shaped like a clock; "1:05:07" gives 1 * 3600 + 5 * 60 + 7 =
            // 3907 seconds.
            if (text.matches("\\d+:\\d\\d:\\d\\d")) {
                String[] part = text.split(":");
                return Integer.parseInt(part[0]) * 3600 + Integer.parseInt(part[1]) * 60 + Integer.parseInt(part[2]);
            }
        }
        return -1;
    }

    private static boolean showsSubtitle() {
        return texts().stream().anyMatch(t -> t.startsWith("Subtitle "));
    }

    @Test
    public void livePauseShowsItsPlaybarWhoseButtonsResumeAndChooseTracks() throws Exception {
        step("MEDIA_PLAY_PAUSE");
        assertTrue(activity.findViewById(R.id.wrapper_playbar_live_pause).isShown());
        assertFalse(activity.findViewById(R.id.wrapper_playbar).isShown());
        PlayerController player = live();
        // During live pause the controller does not report live, and its position must stay the
        // same across the 2 s wait.
        assertFalse(player.isLive());
        int held = player.getPosition();
        step("wait 2");
        assertEquals(held, player.getPosition());

        touch(R.id.wrapper_playbar_live_pause, 3);
        assertTrue(texts().contains("Playing"));
        // Resuming may return straight to live instead of moving forward from the held point, so
        // either outcome is accepted.
        until(() -> player.getPosition() > held || player.isLive());
        assertTrue(player.getPosition() > held || player.isLive());

        touch(R.id.wrapper_playbar_live_pause, 7);
        until(PlayerJobsTest::showsSubtitle);
        assertTrue(texts().toString(), showsSubtitle());

        touch(R.id.wrapper_playbar_live_pause, 8);
        // Button 8 stores the chosen audio track in the default shared preferences as
        // defaultAudioChannel, expected here to be 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("defaultAudioChannel", 0));
    }

    @Test
    public void livePauseFastForwardsAndRewindsByKeyAndButton() throws Exception {
        step("MEDIA_PLAY_PAUSE");
        PlayerController player = live();
        // Well behind the live window, so that fast forward stays short of the return to live.
        step("wait 25");
        int held = player.getPosition();
        step("MEDIA_FAST_FORWARD");
        // The key first sets speed x2, and the position must then pass the held value before the
        // speed is read.
        waitFor("Fast Forward x2");
        until(() -> player.getPosition() > held);
        assertEquals(2f, player.getPlaybackSpeed(), 0);
        touch(R.id.wrapper_playbar_live_pause, 4);
        assertTrue(texts().contains("Fast Forward x4"));
        assertEquals(4f, player.getPlaybackSpeed(), 0);

        step("MEDIA_PLAY_PAUSE");
        assertTrue(texts().contains("Playing"));
        // Play/pause from fast forward returns to normal speed but stays behind live, which the
        // check after the wait confirms.
        until(() -> player.getPlaybackSpeed() == 1);
        assertEquals(1f, player.getPlaybackSpeed(), 0);
        assertFalse(player.isLive());

        touch(R.id.wrapper_playbar_live_pause, 1);
        waitFor("Rewind x2");
        int at = player.getPosition();
        // At Rewind x2 the position must drop below the value sampled just after the button was
        // pressed.
        until(() -> player.getPosition() < at);
        assertTrue(player.getPosition() < at);
    }

    /** Opens the EPG search from live TV by the guide's search icon, on another day if given, and chooses MUSIC. */
    private void searchMusic(String day) throws Exception {
        // The two BACK presses leave live TV for the guide, and right, right, center then picks
        // its search icon.
        for (String line : new String[] {"BACK", "BACK", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER"}) {
            step(line);
        }
        // The search is ready once the guide shows the channel and the loading message is gone.
        until(() -> texts().contains("News 24") && !texts().contains("Loading data..."));
        if (day != null) {
            // Up twice and right three times reach the date choice; the date is then clicked by
            // its shown label.
            for (String line : new String[] {"DPAD_UP", "DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "click " + day}) {
                step(line);
            }
            until(() -> !texts().contains("Loading data..."));
        }
        step("click MUSIC");
        // The MUSIC results are in when Music Hits is shown and News 24 is not.
        until(() -> texts().contains("Music Hits") && !texts().contains("News 24"));
    }

    @Test
    public void epgSearchResultsTakeTheRemoteAndPlayOnDoubleClick() throws Exception {
        // The results open at the programme now on Music Hits, which a double click plays live.
        searchMusic(null);
        step("DPAD_DOWN");
        // Both keys in one step act as the double click that plays the selected result.
        step("DPAD_CENTER DPAD_CENTER");
        assertTrue(AppGlobal.businessController.lastPlaybackUri.endsWith("/live/4/index.m3u8"));
        assertFalse(activity.findViewById(R.id.wrapper_epg_search).isShown());

        // Yesterday's programmes play as replay; the one left of the first shown, as the table kept that place.
        searchMusic(new SimpleDateFormat("MM/dd/yyyy").format(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)));
        step("DPAD_DOWN");
        step("DPAD_LEFT");
        step("DPAD_CENTER DPAD_CENTER");
        // The PVR playbar instead of the live one shows that yesterday's programme plays as
        // replay.
        assertTrue(activity.findViewById(R.id.wrapper_playbar_pvr).isShown());
        assertFalse(activity.findViewById(R.id.wrapper_epg_search).isShown());
    }

    @Test
    public void recordingFromTheSearchResultsMarksTheProgrammePressedThoughTheSelectionMoves() throws Exception {
        searchMusic(null);
        step("DPAD_DOWN");
        // The table adapter is read before recording so that its items can be compared with the
        // database afterwards.
        EpgTableAdapter results = (EpgTableAdapter) ((TableView) activity.findViewById(R.id.tblvEPG)).getAdapter();
        // The server answers only once the selection has moved on.
        synchronized (StubServer.instance().api) {
            step("MEDIA_RECORD");
            step("DPAD_RIGHT");
        }
        // Waits until some shown programme is marked SCHEDULED, meaning the answer has reached the
        // table.
        until(() -> {
            for (int col = 0; col < results.getColumnCount(); col++)
                for (int row = 0; row < results.getRowCount(col); row++)
                    if (results.getItem(col, row).recording == Program.SCHEDULED)
                        return true;
            return false;
        });
        for (int col = 0; col < results.getColumnCount(); col++) {
            for (int row = 0; row < results.getRowCount(col); row++) {
                Program shown = results.getItem(col, row);
                // Every shown item must carry the same recording state as its database row, so the
                // mark went to the programme recorded and not to the newly selected one.
                assertEquals(shown.name, ProgramDataAdapter.getProgram(shown.id, shown.channelId).recording, shown.recording);
            }
        }
    }

    @Test
    public void vodResumesWhereItStoppedIsLikedAndKeepsItsPlaceOnQuit() throws Exception {
        // VOD opens once the catalogue is stored.
        until(() -> !BusinessController.isProvisioning());
        step("PROG_YELLOW");
        TwoWayGridView continueWatching = activity.findViewById(R.id.continue_watching_grid);
        // Polls up to 60 times half a second for the continue-watching row to fill before clicking
        // its first item.
        for (int i = 0; i < 60 && continueWatching.getChildCount() == 0; i++) {
            step("wait 0.5");
        }
        continueWatching.performItemClick(continueWatching.getChildAt(0), 0, 0);
        step("wait 0.5");
        assertTrue(texts().toString(), texts().contains("Do you want to continue where you stopped or start from the beginning?"));
        step("click Continue");
        // Continue resumes at the stored point; a resume within 300 to 309 seconds is accepted.
        until(() -> shownSeconds() >= 300);
        int resumed = shownSeconds();
        assertTrue(texts().toString(), resumed >= 300 && resumed < 310);

        assertFalse(activity.isVodFav("2"));
        // Button 12 of the PVR playbar adds the VOD to My List, confirmed by the toast and by
        // isVodFav.
        touch(R.id.wrapper_playbar_pvr, 12);
        until(() -> activity.isVodFav("2"));
        assertEquals("The title was added to My List.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isVodFav("2"));

        int quitAt = shownSeconds();
        // This manager allows every permission but turns System.exit into a SecurityException
        // carrying the status, so the quit button ends in that exception instead of stopping the
        // test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            touch(R.id.wrapper_playbar_pvr, 15);
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Always restores the default, so later tests can exit normally again.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        // Waits until the server's first continue-watching entry stores a pause point at or past
        // the position shown before quitting.
        until(() -> new JsonClient().read(JsonClient.ApiMethod.vod, "continue", null).optJSONObject(0).optInt("pause_sec") >= quitAt);
        JSONObject latest = new JsonClient().read(JsonClient.ApiMethod.vod, "continue", null).getJSONObject(0);
        assertEquals(2, latest.getInt("vod_id"));
        assertTrue(latest.getInt("pause_sec") >= quitAt);
    }

    @Test
    public void recordingFromTheReplayPlaybarReachesTheServerAndIsCancelled() throws Exception {
        // The current recording count is the baseline, since earlier tests may have added
        // recordings too.
        int recordings = new JsonClient().read(JsonClient.ApiMethod.pvr).length();
        step("PROG_RED");
        focusGuide();
        step("DPAD_LEFT");
        step("DPAD_LEFT");
        // Left twice in the guide reaches a past programme, and the double click plays it as
        // replay with a shown position.
        step("DPAD_CENTER DPAD_CENTER");
        until(() -> shownSeconds() > 0);
        assertTrue(shownSeconds() > 0);

        touch(R.id.wrapper_playbar_pvr, 12);
        until(() -> new JsonClient().read(JsonClient.ApiMethod.pvr).length() == recordings + 1);
        JSONArray after = new JsonClient().read(JsonClient.ApiMethod.pvr);
        assertEquals(recordings + 1, after.length());
        JSONObject added = after.getJSONObject(after.length() - 1);
        // The new recording has already ended, so it was taken from replay and not from live.
        assertTrue(added.getLong("end_time") < System.currentTimeMillis() / 1000);

        // Pressing the same button again cancels it, bringing the count back to the baseline.
        touch(R.id.wrapper_playbar_pvr, 12);
        until(() -> new JsonClient().read(JsonClient.ApiMethod.pvr).length() == recordings);
        assertEquals(recordings, new JsonClient().read(JsonClient.ApiMethod.pvr).length());
    }

    @Test
    public void recordingFromTheFavouritesGuideIsListed() throws Exception {
        int recordings = new JsonClient().read(JsonClient.ApiMethod.pvr).length();
        step("INFO");
        step("MENU");
        step("DPAD_LEFT");
        step("DPAD_CENTER");
        focusGuide();
        // Down to the second favourite, Kids Club, and record its programme now.
        step("DPAD_DOWN");
        step("MEDIA_RECORD");
        until(() -> new JsonClient().read(JsonClient.ApiMethod.pvr).length() == recordings + 1);
        // The programme airing now on channel 3 is the one recorded, so its name must appear in
        // the recordings list opened by PROG_GREEN.
        String name = ProgramDataAdapter.get(3, System.currentTimeMillis() / 1000).name;
        step("PROG_GREEN");
        waitFor(name);
        assertTrue(texts().toString(), texts().contains(name));
    }

    @Test
    public void vodBannerInTheGuideAnswersUnpaidWithAnOrderButton() throws Exception {
        step("BACK");
        step("BACK");
        focusGuide();
        // Six moves down from the focused guide reach the VOD banner.
        for (int i = 0; i < 6; i++) {
            step("DPAD_DOWN");
        }
        step("DPAD_CENTER");
        waitFor("Order");
        // The unpaid title is answered with a message and an Order button instead of playback.
        assertTrue(texts().toString(), texts().contains("\"Night Chase\" is not part of your subscription. Order it on the web portal."));
        assertTrue(texts().contains("Order"));
    }

    @Test
    public void trafficSavingDialogFollowsTheSetTimeWithoutKeys() throws Exception {
        // The configured traffic-saving period in milliseconds; half of it is the bar a reset must
        // pass.
        long full = AppGlobal.businessController.trafficSavingTimeMilis;
        AppGlobal.trafficSavingTime = 36000;
        // A key pressed on the first root view resets the countdown, so the time jumps back above
        // half of the full period.
        Start.press(Start.roots().get(0), KeyEvent.KEYCODE_INFO);
        assertTrue(AppGlobal.trafficSavingTime > full / 2);

        AppGlobal.trafficSavingTime = 36000;
        waitFor("Traffic saving time");
        // The dialog counts down from 05:00, so by the time it is read it shows 05:00 or something
        // within 04:00 to 04:59.
        assertTrue(texts().toString(), texts().stream().anyMatch(t -> t.matches("Playback stops in (05:00|04:[0-5][0-9])")));
        // Activities of earlier tests count down the same time and may show their own dialog too.
        for (int i = 0; i < 5 && texts().contains("Traffic saving time"); i++) {
            step("click Cancel");
        }
        assertFalse(texts().contains("Traffic saving time"));
        // Cancel resets the countdown again, like a key.
        assertTrue(AppGlobal.trafficSavingTime > full / 2);
    }

    @Test
    public void backLeadsFromThePlaybarThroughTheGuideToTheExitQuestion() throws Exception {
        assertTrue(texts().contains("News 24"));
        step("BACK");
        // The first BACK hides the playbar; the second opens the guide, where Movie One is listed.
        assertFalse(texts().contains("News 24"));
        step("BACK");
        assertTrue(texts().contains("Movie One"));
        // The double BACK leaves the guide and brings up the exit question.
        step("BACK BACK");
        assertFalse(texts().contains("Movie One"));
        assertTrue(texts().contains("Do you want to exit the application?"));
        step("click No");
        assertFalse(texts().contains("Do you want to exit the application?"));
        // No closes the question and keeps the activity running.
        assertFalse(activity.isFinishing());

        step("BACK");
        // The same sequence from the playbar brings the question back, and Yes finishes the
        // activity.
        step("BACK BACK");
        step("click Yes");
        assertTrue(activity.isFinishing());
    }
}
