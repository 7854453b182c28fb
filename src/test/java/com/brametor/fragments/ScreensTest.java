/*
 * Drives the app's screens with Start.step key, click and type lines after a login, then checks
 * the visible texts, toasts, started intents, stored settings and what the StubServer's ApiHandler
 * recorded as mails, reports and orders. Each test starts the host and resets the handler in
 * setUp, logs in through the dialog and walks one area. The helpers build on each other: until
 * polls, shows polls and then asserts, and toast waits for the latest toast. Because the screen is
 * every text joined with " | ", a part such as "Traffic saving time | 5 hours" checks that the two
 * texts are next to each other and in that order.
 */
package com.brametor.fragments;

import static com.brametor.Start.step;
import static com.brametor.Start.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.brametor.R;
import com.brametor.Start;
import com.brametor.business.BusinessGlobal;
import com.brametor.business.JsonClient;
import com.brametor.database.SettingDataAdapter;
import com.brametor.database.VodContinueWatchingDataAdapter;
import com.brametor.database.VodDataAdapter;
import com.brametor.domain.VodContinueWatchingItem;
import com.brametor.player.business.BusinessController;
import com.brametor.player.main.AppGlobal;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiHandler;
import stubserver.StubServer;

/** The menu, settings, account, About, Others, VOD and EPG search screens, opened as a user does, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w1280dp-h720dp")
public class ScreensTest {

    /**
     * Reset before each test, so the first mail, report or order a test reads with get(0) is its
     * own.
     */
    private ApiHandler api;
    /**
     * Set by logIn; toast and the findViewById calls read it, so they only work after a login.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The host must be up before StubServer.instance() is read on the next line.
        Start.startHost();
        api = StubServer.instance().api;
        api.reset();
    }

    /** Stops the players, the playbar timer and the session, so that they do not run into the next test. */
    @After
    public void close() {
        AppGlobal.mainActivity.stopPlaybarHideTimer();
        AppGlobal.mainActivity.stopAllStreams();
        AppGlobal.businessController.close();
    }

    /** Starts the app, logs in through the dialog and closes the info bar. */
    private void logIn(String user, String password) throws Exception {
        // Waiting for "Log in" keeps the clicks from landing on a screen that is still loading;
        // DPAD_DOWN moves from the user field to the password field.
        activity = Start.launch();
        until(() -> screen().contains("Log in"));
        steps("click Log in", "type " + user, "DPAD_DOWN", "type " + password, "click Log in");
        shows("Live TV");
        steps("BACK");
    }

    /** Lets the app run until the condition holds, for at most 60 seconds. */
    private static void until(BooleanSupplier condition) throws Exception {
        // Each pass runs one zero-length wait. The loop stops quietly after 120 passes even if the
        // condition is still false, so callers assert the condition afterwards.
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            step("wait 0");
        }
    }

    private static void steps(String... lines) throws Exception {
        for (String line : lines) {
            step(line);
        }
    }

    private static String screen() {
        // The " | " separator lets one expected part span several neighbouring texts.
        return String.join(" | ", texts());
    }

    /** Waits until every part is on screen, then checks that it is. */
    private static void shows(String... parts) throws Exception {
        // screen() runs again each time the lambda runs, so every poll checks all the parts
        // against one fresh snapshot.
        until(() -> Arrays.stream(parts).allMatch(screen()::contains));
        String screen = screen();
        for (String part : parts) {
            assertTrue(part + " not in: " + screen, screen.contains(part));
        }
    }

    private void toast(int text) throws Exception {
        // Only the latest toast is compared, so a later toast with other text hides an earlier
        // match.
        until(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuGatesFeaturesAndOpensAboutAndOthers() throws Exception {
        logIn("basic@example.com", "basic1234");
        steps("MENU");
        shows("Favourites | Live TV | Replay | Recordings | Video on demand | Help | Account | About | Settings");
        GridView menu = activity.findViewById(R.id.menu_gridview);
        // The expected icons for the basic account: replay, recordings and VOD use their
        // not-allowed drawables, and favourites, live TV and help use their normal ones.
        int[] icons = {R.drawable.menu_favorites_new, R.drawable.menu_livetv_new, R.drawable.menu_replay_not_allowed,
                R.drawable.menu_pvr_not_allowed, R.drawable.menu_vod_not_allowed, R.drawable.menu_help};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = menu.getChildAt(i).findViewById(R.id.item_menu_icon);
            // The Robolectric shadow records which resource id the drawable was made from, so the
            // check does not depend on comparing bitmaps.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // The item reached after five right moves must be refused with the not-allowed toast and
        // must not open the screen whose rows include "Continue watching".
        steps("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
        toast(R.string.action_not_allowed);
        assertFalse(screen().contains("Continue watching"));

        steps("click About");
        shows("Example TV", "tv.example", "Example TV brings live channels", "Version: 1.0");

        steps("MENU", "click Help");
        shows("IR Remote Info | AIR Mouse Info | BrameTor Features", "How to use PVR");
        // Opening one entry replaces the Help list with the details panel, and BACK returns to the
        // list instead of leaving the screen.
        steps("click Screen Keypad Info");
        assertTrue(activity.findViewById(R.id.others_details_wrapper).isShown());
        assertFalse(screen().contains("IR Remote Info"));
        steps("BACK");
        shows("IR Remote Info");
    }

    @Test
    public void aScreenClosedWithBackDoesNotComeBack() throws Exception {
        logIn("basic@example.com", "basic1234");
        // Opening Account and cancelling its prompt is the point where a screen left open would
        // come back into view.
        steps("MENU", "click Help", "BACK", "MENU", "click Account", "click Cancel");
        shows("Live TV");
        assertFalse(screen().contains("IR Remote Info"));
        steps("MENU", "click Settings", "BACK", "MENU", "click Account", "click Cancel");
        shows("Live TV");
        assertFalse(screen().contains("Traffic saving time"));
        // Left with MENU rather than BACK, Settings stays open, so it shows again once the Account
        // prompt is cancelled.
        steps("MENU", "click Settings", "MENU", "click Account", "click Cancel");
        shows("Traffic saving time");
    }

    @Test
    public void settingsRowsOpenTheirPages() throws Exception {
        logIn("demo@example.com", "demo1234");
        steps("SETTINGS", "DPAD_CENTER");
        // The first row only starts the system Settings activity, which Robolectric records
        // instead of opening.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        steps("DPAD_DOWN", "DPAD_CENTER", "click 5", "click GO");
        shows("Traffic saving time | 5 hours");
        // The picked value must reach the stored setting as well as the row text.
        assertEquals(5, SettingDataAdapter.get(SettingDataAdapter.SETTING_TRAFFIC_SAVING_TIME));

        steps("DPAD_DOWN", "DPAD_CENTER");
        RadioGroup days = activity.findViewById(R.id.radio_button_epg_group);
        // The stored choice is saved first so the test can prove that Cancel leaves the group as
        // it was.
        int stored = days.getCheckedRadioButtonId();
        steps("click 14 days", "click Cancel");
        assertEquals(stored, days.getCheckedRadioButtonId());
        steps("click 6 days", "click Confirm");
        shows("Programme guide days | 6 days");

        steps("DPAD_DOWN", "DPAD_CENTER", "DPAD_RIGHT", "DPAD_UP", "DPAD_CENTER");
        shows("Display technical info | On");

        // The current PIN 0000 is entered before the PIN can be changed to 1234. Forgot PIN then
        // mails the PIN, and the 1234 in the body shows that the change reached the server.
        steps("DPAD_LEFT", "DPAD_DOWN", "DPAD_CENTER", "type 0000", "click OK", "click Change PIN", "type 1234", "click OK",
                "DPAD_CENTER", "click Forgot PIN");
        until(() -> !api.mails().isEmpty());
        assertEquals("Your parental control PIN is 1234.", api.mails().get(0).body);

        steps("click OK", "click Cancel", "DPAD_DOWN", "DPAD_CENTER", "DPAD_RIGHT", "DPAD_UP", "type No picture on channel 104",
                "click Send report");
        shows("The report was sent. Thank you.");
        // The report body is raw bytes and is decoded as UTF-8 before the typed text is searched
        // for.
        assertTrue(new String(api.reports().get(0).body, StandardCharsets.UTF_8).contains("No picture on channel 104"));

        steps("click OK", "DPAD_DOWN", "DPAD_LEFT", "DPAD_DOWN", "DPAD_CENTER", "click Max", "DPAD_DOWN", "DPAD_CENTER",
                "click Described video", "DPAD_DOWN", "DPAD_CENTER", "DPAD_RIGHT", "DPAD_UP", "DPAD_CENTER", "DPAD_LEFT", "DPAD_DOWN",
                "DPAD_CENTER", "click Show as picture in picture", "DPAD_DOWN", "DPAD_CENTER", "click Record on this device");
        // A single shows call checks each row label next to its new value.
        shows("Default video bandwidth | Max | Default audio channel | Described video | Closed captions | On | "
                + "Channel switch | Show as picture in picture | Recording type | Record on this device");

        steps("DPAD_DOWN", "DPAD_CENTER");
        toast(R.string.updates_not_found);
        // No installed version code can exceed Integer.MAX_VALUE, so the second check must offer
        // the upgrade.
        api.latestAppVersion = Integer.MAX_VALUE;
        try {
            steps("DPAD_CENTER");
            shows("Upgrade | Yes | Not now");
        } finally {
            // Restored in finally, so a failed check does not leave the next test with an upgrade
            // prompt.
            api.latestAppVersion = 0;
        }
        steps("click Not now", "BACK");
        // The controller's in-memory values must follow the choices made above (Max bandwidth and
        // captions On), not only the row texts.
        assertEquals(-4, AppGlobal.businessController.defaultVideoBandwidth);
        assertEquals(1, AppGlobal.businessController.defaultClosedCaptions);
    }

    @Test
    public void accountPagesBehindThePasswordPrompt() throws Exception {
        logIn("demo@example.com", "demo1234");
        steps("MENU", "click Account", "type demo", "click Continue");
        // The first try is rejected with the server's message, and OK returns to the prompt.
        shows("Wrong password.");
        steps("click OK", "type 1234", "click Continue", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        shows("Add card");
        steps("click Visa", "DPAD_RIGHT", "DPAD_UP", "DPAD_UP", "DPAD_UP", "type 4111111111111111", "DPAD_DOWN", "type Dana Demo",
                "DPAD_DOWN", "type 7", "DPAD_RIGHT", "type 29", "click Add card");
        // The page now shows the stored card, grouped in fours, with the month padded to two
        // digits, and the button changes to Update card.
        shows("4111-1111-1111-1111 | Dana Demo | 07 | 29 | Update card");

        steps("click Order more TV");
        shows("Premium | $14.99");
        steps("click Sports Premium", "click Order selected items");
        // Each total is the item price times 1.12, rounded to cents: 9.99 gives 11.19, and 14.99
        // gives 16.79 below.
        shows("Sports Premium: 9.99", "Total: 11.19");
        steps("click Order selected items");
        shows("The order stays unpaid.");
        assertEquals("6", api.orders().get(0).get("ch"));
        // A second click on Sports Premium clears it. Clicking Late Night, already held, puts it
        // on the list of packages the order takes away.
        steps("click OK", "click Sports Premium", "click Premium", "click Late Night", "click Order selected items");
        shows("Premium: 14.99", "Total: 16.79");
        steps("click Order selected items");
        shows("The order stays unpaid.", "Removed from your subscription:", "Late Night");
        assertEquals("unpaid", api.orders().get(1).get("status"));
        assertEquals("2", api.orders().get(1).get("pkg_ch"));
        steps("click OK", "click OK", "click E-mail my channels");
        until(() -> !api.mails().isEmpty());
        // The mail lists one channel per line, with the number and then the name.
        assertEquals("Your channels:\n101 News 24\n102 Movie One\n103 Kids Club\n104 Music Hits\n", api.mails().get(0).body);

        steps("click Web portal");
        Intent portal = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        // The portal link carries this box's MAC as a query parameter.
        assertEquals("http://tv.example/portal?mac=" + BusinessGlobal.getExistingMac(), portal.getDataString());

        steps("click Update contact information");
        shows("Dana | Demo | 12 Main Street | Springfield | ON | A1A 1A1 | Canada | dana@example.com");
        // The typed X is added to the first name, and reopening the page shows that the change was
        // saved.
        steps("DPAD_DOWN", "type X", "click Save");
        toast(R.string.update_contact_info);
        steps("click Web portal", "click Update contact information");
        shows("DanaX | Demo | 12 Main Street");

        steps("click Change password", "DPAD_DOWN", "type demo1234", "DPAD_DOWN", "type new5678", "DPAD_DOWN", "type new5678",
                "DPAD_DOWN", "DPAD_CENTER");
        toast(R.string.password_updated);
        // The current session id is kept so the test can see the login-name change start a new
        // session.
        String session = BusinessGlobal.sessionId;
        steps("click Change login name", "DPAD_DOWN", "type demo@example.com", "DPAD_DOWN", "type new5678", "DPAD_DOWN",
                "DPAD_DOWN", "DPAD_CENTER");
        // Waits for the new session id, which only appears after the new login completes.
        until(() -> !session.equals(BusinessGlobal.sessionId));
        assertFalse(session.equals(BusinessGlobal.sessionId));
        // The new login goes on to start its session monitor and load the catalogue, and the app's new activity its own
        // start; that ends here, not in the next test.
        until(() -> VodDataAdapter.getCount() > 0 && !BusinessController.isProvisioning() && screen().contains("Registration"));
    }

    @Test
    public void vodCatalogueDetailsSearchAndContinueWatching() throws Exception {
        logIn("demo@example.com", "demo1234");
        steps("PROG_YELLOW");
        // The catalogue opens with the featured title, the continue-watching row and the category
        // rows.
        shows("The Long Road | 2019 PG 112m", "Continue watching | Laugh Out Loud",
                "New releases | The Long Road | Night Chase | Most popular | Laugh Out Loud | Deep Blue");
        steps("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "click Continue");
        // "0:05:0" matches any position from 0:05:00 to 0:05:09, so a few seconds of playback do
        // not break it.
        shows("0:05:0");

        steps("BACK", "DPAD_UP", "DPAD_UP", "DPAD_CENTER", "click Movies");
        shows("Movies | The Long Road | Laugh Out Loud | Night Chase | Family Picnic | Action | The Long Road | Night Chase | Comedy");
        steps("DPAD_CENTER");
        // The title that is already on My List offers Remove, and the other title offers Add.
        shows("Remove from My List | The Long Road | 2019 PG 112m", "More like The Long Road | Laugh Out Loud | Night Chase | Family Picnic");
        steps("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        shows("Add to My List | Laugh Out Loud | 2021 PG-13 95m");

        steps("BACK", "DPAD_RIGHT", "DPAD_RIGHT", "type deep", "DPAD_RIGHT", "DPAD_CENTER");
        shows("deep | Deep Blue");

        // Continue watching keeps the server's order, the title paused last first, whatever the pause times.
        for (int[] pause : new int[][] {{3, 600}, {1, 900}}) {
            // vod 3 is paused at 600 seconds and then vod 1 at 900, so vod 1 is the last one
            // paused.
            Bundle params = new Bundle();
            params.putString("vod_id", String.valueOf(pause[0]));
            params.putInt("pause_sec", pause[1]);
            new JsonClient().read(JsonClient.ApiMethod.vod, "pause", params);
        }
        // Fetches the list again into the database, which the adapter below reads from.
        BusinessController.getVodContinueWathhingData(new JsonClient());
        List<String> paused = new ArrayList<>();
        for (VodContinueWatchingItem item : VodContinueWatchingDataAdapter.getAllContinueWatchingItems()) {
            // vod 2 is on the list before this test's pauses, so only the two new pauses are
            // compared.
            if (item.vodId != 2) {
                paused.add(item.vodId + "@" + item.pause_sec);
            }
        }
        assertEquals(Arrays.asList("1@900", "3@600"), paused);
    }

    @Test
    public void epgSearchByKeywordDayAndGenre() throws Exception {
        logIn("demo@example.com", "demo1234");
        // The pattern matches the date the search screen shows.
        SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy");
        steps("BACK", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "type jazz", "DPAD_LEFT", "DPAD_LEFT", "DPAD_CENTER");
        // The results open at the programme on air; Art of Jazz is on every third hour from 02:00.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // For hour h this gives the first start at or after h among 02:00, 05:00 and so on every
        // third hour: 10 gives 11, 12 gives 14, and 23 gives 23, whose end (23+1)%24 is shown as
        // 00.
        int jazz = hour + 2 - hour % 3;
        shows("jazz | " + day.format(new Date()) + " | ALL | MOVIE",
                String.format("104 | Music Hits | Art of Jazz | %02d:00 - %02d:00", jazz, (jazz + 1) % 24));
        // The keyword keeps programmes without "jazz" in their title out of the results.
        assertFalse(screen().contains("Top Ten"));

        // Tomorrow is today's time plus one day, formatted the way the day picker labels its
        // entries.
        String tomorrow = day.format(new Date(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS));
        steps("DPAD_UP", "DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "click " + tomorrow);
        shows("jazz | " + tomorrow + " | ALL", "Art of Jazz");

        steps("click MUSIC");
        // After MUSIC is chosen, both Music Hits programmes are listed and nothing from News 24
        // is.
        shows("Music Hits | Top Ten", "Music Hits | Art of Jazz");
        assertFalse(screen().contains("News 24"));
    }
}
