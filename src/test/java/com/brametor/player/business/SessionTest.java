/*
 * Tests the session life cycle of the app: registration, login and stored credentials, password
 * and verification mails, session monitor alerts and refreshes, the server's debug-report command,
 * the upgrade download and the content provider. Each test acts as a fresh process start: setUp
 * replaces the BusinessController, clears the session and user ids and releases the
 * DatabaseHelper, and tearDown closes the controller and puts back the handler values that some
 * tests change. launch waits until the "Logging in…" text is gone, and logIn fills in the dialog.
 * waitUntil polls in half-second steps and then fails with the screen texts, and query reads the
 * app's content provider.
 */
package com.brametor.player.business;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.brametor.AppController;
import com.brametor.Start;
import com.brametor.business.BusinessGlobal;
import com.brametor.business.JsonClient;
import com.brametor.database.ChannelsDataAdapter;
import com.brametor.database.DatabaseHelper;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.database.VodContinueWatchingDataAdapter;
import com.brametor.database.VodDataAdapter;
import com.brametor.database.VodSlideshowDataAdapter;
import com.brametor.player.main.AppGlobal;
import com.brametor.player.main.MainActivity;
import com.brametor.utils.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ApiHandler;
import stubserver.StubServer;

import static com.brametor.Start.step;
import static com.brametor.Start.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * The message the app shows when the box has no logged-in session.
     */
    private static final String TRIAL = "Your trial period has expired. Please register or log in.";

    private ApiHandler api;

    @Before
    public void setUp() throws Exception {
        Start.startHost();
        api = StubServer.instance().api;
        api.reset();
        // each test is a new start of the app's process
        AppGlobal.businessController = new BusinessController();
        BusinessGlobal.sessionId = null;
        BusinessGlobal.userId = 0;
        // Releasing the helper makes the next database access open the files again, as a new
        // process would.
        DatabaseHelper.releaseInstance();
    }

    @After
    public void tearDown() {
        AppGlobal.businessController.close();
        // These are the values the other tests expect; some tests here lower the heartbeat or
        // raise the latest version.
        api.heartbeatMinutes = 1;
        api.latestAppVersion = 0;
    }

    @Test
    public void startRegistersTheUnknownDeviceUnpaidAndOffersTheTrial() throws Exception {
        launch();

        waitUntil(() -> texts().contains(TRIAL), 15);
        assertFalse(AppGlobal.businessController.registered);
        // Checks the server's record directly, not only the controller's flag.
        assertEquals(0, new JsonClient().read(JsonClient.ApiMethod.mac_status).getJSONObject(0).getInt("status"));
    }

    @Test
    public void registrationTakesResellerCodeAgreementAndFormAndMailsTheVerificationLink() throws Exception {
        launch();
        step("click Register");
        step("type 2468");
        step("click OK");
        waitUntil(() -> texts().contains("By registering you agree to the Example TV terms of service."), 15);
        step("click I agree");
        // Five form lines are typed, each followed by a move down to the next field.
        for (String line : Arrays.asList("Ann", "Able", "ann@example.com", "secret1", "secret1")) {
            step("type " + line);
            step("DPAD_DOWN");
        }
        step("click Register");

        waitUntil(() -> texts().contains("Check your e-mail and follow the link to verify your account."), 15);
        // The controller must hold the company id the handler defines.
        assertEquals(ApiHandler.COMPANY_ID, AppGlobal.businessController.companyId);
        List<ApiHandler.Mail> mails = api.mails();
        assertEquals(1, mails.size());
        assertEquals("ann@example.com", mails.get(0).to);
        assertTrue(mails.get(0).body.contains("/verify?token="));
    }

    @Test
    public void logInThroughTheDialogProvisionsTheBoxAndKeepsTheCredentials() throws Exception {
        // The start time is truncated to whole seconds because file times may be rounded down to
        // seconds; for example, 12,345,678 ms becomes 12,345,000.
        long start = System.currentTimeMillis() / 1000 * 1000;
        launch();
        logIn("demo@example.com", "demo1234", true);
        waitUntil(() -> texts().contains("News 24"), 60);

        // The EPG database file must have been written during this start.
        assertTrue(new File("/data/data/com.brametor/databases/brametor-epg.db").lastModified() >= start);
        List<?> programs = ProgramDataAdapter.get(ApiHandler.UNSUBSCRIBED_CHANNEL);
        assertFalse(programs.isEmpty());
        // The in-memory programme cache for the channel must hold the same number of programmes as
        // the database.
        assertEquals(programs.size(), AppGlobal.businessController.programCache.get(ApiHandler.UNSUBSCRIBED_CHANNEL).programs.size());
        assertEquals(6, ChannelsDataAdapter.getChannelCount());
        assertEquals(2, ChannelsDataAdapter.getActiveFavoriteChannels().size());
        assertEquals(3, AppGlobal.businessController.pvrItems.size());
        // The VOD tables fill later than the channels, so they are checked only after provisioning
        // ends.
        waitUntil(() -> !BusinessController.isProvisioning(), 60);
        assertEquals(6, VodDataAdapter.getCount());
        assertEquals(3, VodSlideshowDataAdapter.getAllSlideshoItems().size());
        assertEquals(Arrays.asList(2), VodContinueWatchingDataAdapter.getAllItems());

        String stored = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity).getString("autoLoginUserPassword", null);
        assertNotEquals("demo1234", stored);
        // stored under the install's own key, not under the one the app's code holds
        assertNotEquals(BusinessGlobal.encrypt("BrameTorPlayerStoredPasswordKey1", "demo1234"), stored);
        // A second launch must read the stored value back and decrypt it to the original password.
        launch();
        assertEquals("demo1234", AppGlobal.businessController.autoLoginUserPassword);
        waitUntil(() -> texts().contains(TRIAL), 15);
    }

    @Test
    public void aWrongPasswordIsAnsweredWithTheServersReasonAndTheLoginDialogAgain() throws Exception {
        launch();
        logIn("demo@example.com", "wrong", false);
        waitUntil(() -> texts().contains("Wrong password"), 15);
        step("click OK");
        // The login dialog comes back with the user name still filled in.
        assertTrue(texts().containsAll(Arrays.asList("Forgot password", "demo@example.com")));
        // the closed message is gone from the activity, so it is not shown again on its next start
        assertNull(AppGlobal.mainActivity.getFragmentManager().findFragmentByTag("dialog_message_box"));
    }

    @Test
    public void resendVerificationMailsTheLinkAgain() throws Exception {
        launch();
        step("click Log in");
        step("type pending@example.com");
        step("DPAD_DOWN");
        step("type pending1234");
        step("click Resend verification e-mail");

        waitUntil(() -> texts().contains("Check your e-mail and follow the link to verify your account."), 15);
        assertEquals("pending@example.com", api.mails().get(0).to);
    }

    @Test
    public void forgotPasswordMailsThePassword() throws Exception {
        launch();
        step("click Log in");
        step("type demo@example.com");
        step("click Forgot password");

        waitUntil(() -> texts().contains("Check your e-mail for instructions to reset your password."), 15);
        assertEquals("Your password is demo1234.", api.mails().get(0).body);
    }

    @Test
    public void theSessionMonitorShowsServerAlertsRefreshesTheVodsAndAnEndedSessionGoesBackToTheTrial() throws Exception {
        api.heartbeatMinutes = 0;
        launch();
        logIn("demo@example.com", "demo1234", false);
        waitUntil(() -> texts().contains("News 24"), 60);

        api.postAlert("Maintenance tonight at 2:00");
        waitUntil(() -> texts().contains("Maintenance tonight at 2:00"), 15);
        step("click OK");

        waitUntil(() -> !BusinessController.isProvisioning(), 60);
        // Renames the first slideshow item and zeroes vodLastUpdated, so the session monitor has
        // to load the VODs again, which restores the real title.
        AppController.getWritableDatabase().execSQL("UPDATE VodSlideshow SET Name = ? WHERE VodId = ?", new Object[] {"Old title", 1});
        AppGlobal.businessController.vodLastUpdated = 0;
        waitUntil(() -> VodSlideshowDataAdapter.getSlideshowItems().get(0).name.equals("The Long Road"), 15);
        // Resetting the handler ends the session on the server side, and the app falls back to the
        // trial screen.
        api.reset();
        waitUntil(() -> texts().contains(TRIAL), 15);
    }

    @Test
    public void afterChangingTheLoginNameTheNewSessionOutlivesItsHeartbeats() throws Exception {
        launch();
        logIn("demo@example.com", "demo1234", false);
        waitUntil(() -> texts().contains("News 24"), 60);
        // Lowered only after the login; tearDown sets it back to 1.
        api.heartbeatMinutes = 0;
        for (String line : Arrays.asList("BACK", "MENU", "click Account", "type demo1234", "click Continue", "click Change login name",
                "DPAD_RIGHT", "DPAD_UP", "DPAD_UP", "DPAD_UP", "type basic@example.com", "DPAD_DOWN", "type basic1234", "DPAD_DOWN",
                "DPAD_DOWN", "DPAD_CENTER")) {
            step(line);
        }
        // The app starts its activity anew, which begins behind the trial as every start does, and the switch's own login
        // ends on it with the info bar.
        waitUntil(() -> texts().containsAll(Arrays.asList(TRIAL, "News 24")), 60);
        logIn("basic@example.com", "basic1234", false);
        // The new activity still shows the switch's own start behind the login, logging-in and loading dialogs.
        waitUntil(() -> texts().containsAll(Arrays.asList("News 24", "Live TV")) && !texts().contains("Brametor TV"), 60);
        for (String line : Arrays.asList("BACK", "MENU", "click Account", "type basic1234", "click Continue")) {
            step(line);
        }
        waitUntil(() -> texts().contains("basic@example.com"), 30);
        // The basic account has four active channels, which shows that the switch loaded its
        // channel list.
        waitUntil(() -> ChannelsDataAdapter.getActiveChannels().size() == 4, 60);
        // Both alerts must arrive one after the other, which shows that the new session's monitor
        // keeps running after its heartbeats.
        for (String alert : Arrays.asList("First alert", "Second alert")) {
            api.postAlert(alert);
            waitUntil(() -> texts().contains(alert), 30);
            step("click OK");
        }
    }

    @Test
    public void theServersCommandSendsTheDebugReport() throws Exception {
        launch();
        logIn("demo@example.com", "demo1234", false);
        waitUntil(() -> texts().contains("News 24"), 60);

        // The command comes through the stream side of the StubServer, not through the api
        // handler.
        StubServer.instance().streams.sendCommand("SendDebugReport");
        waitUntil(() -> !api.reports().isEmpty(), 30);
        ApiHandler.Report report = api.reports().get(0);
        // The report must carry the session that is current when the command is handled.
        assertEquals(BusinessGlobal.sessionId, report.session);
        assertTrue(new String(report.body).contains("Requested by server"));
    }

    @Test
    public void aNewerVersionIsOfferedAndItsApkDownloadedAndInstalled() throws Exception {
        // One above the installed version code, so the app finds a newer version at launch.
        api.latestAppVersion = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionCode + 1;
        Activity activity = launch();
        waitUntil(() -> texts().contains("Upgrade"), 15);

        // The app calls System.exit after starting the install. The trap turns that call into an
        // exception, so the test JVM keeps running, and the finally block removes the trap again.
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            step("click Yes");
            waitUntil(() -> trap.status != null, 30);
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, (int) trap.status);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        byte[] apk = Files.readAllBytes(activity.getFileStreamPath(AppConfig.UPGRADE_APK_NAME).toPath());
        // An APK is a ZIP archive, and ZIP files begin with the bytes 'P' and 'K'.
        assertEquals('P', apk[0]);
        assertEquals('K', apk[1]);
    }

    @Test
    public void theContentProviderAnswersChannelsProgramsAndTheLauncherSetting() throws Exception {
        MainActivity activity = (MainActivity) launch();
        logIn("demo@example.com", "demo1234", false);
        waitUntil(() -> texts().contains("News 24"), 60);
        step("SETTINGS");
        // Sets the traffic saving time straight on the activity, the value the Setting query must
        // return below.
        activity.setTrafficSavingTimeLC(5);

        try (Cursor channels = query("Channels", new String[] {"Name"}, "Number = ?", "101")) {
            assertTrue(channels.moveToFirst());
            assertEquals("News 24", channels.getString(0));
        }
        try (Cursor programs = query("Programs", null, null)) {
            assertEquals(ProgramDataAdapter.getProgramsCount(), programs.getCount());
        }
        try (Cursor setting = query("Setting", null, null)) {
            assertTrue(setting.moveToFirst());
            // Column 1 of the first Setting row holds the value set above.
            assertEquals(5, setting.getInt(1));
        }
    }

    private static Activity launch() throws Exception {
        Activity activity = Start.launch();
        // Start.launch returns before the automatic login attempt ends, so each test starts only
        // after it has finished.
        waitUntil(() -> !texts().contains("Logging in…"), 30);
        return activity;
    }

    private static Cursor query(String table, String[] projection, String selection, String... args) {
        // The table name becomes the last path segment under the provider's authority; no sort
        // order is given.
        return RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.brametor.player.dbprovider/" + table), projection, selection, args, null);
    }

    private static void logIn(String user, String password, boolean automatically) throws Exception {
        step("click Log in");
        step("type " + user);
        step("DPAD_DOWN");
        step("type " + password);
        if (automatically) {
            step("click Log in automatically");
        }
        step("click Log in");
    }

    private static void waitUntil(BooleanSupplier condition, int seconds) throws Exception {
        // Two half-second steps per second, so 15 seconds means at most 30 waits.
        for (int i = 0; i < seconds * 2 && !condition.getAsBoolean(); i++) {
            step("wait 0.5");
        }
        // Fails with the current screen texts as the message, which shows what was on screen
        // instead.
        assertTrue(String.valueOf(texts()), condition.getAsBoolean());
    }

    /** Stops System.exit, which the app calls to end itself, and keeps its status. */
    private static class ExitTrap extends SecurityManager {
        /**
         * volatile because checkExit may run on a different thread from the one polling this
         * field.
         */
        volatile Integer status;

        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            // Throwing is what stops the exit after its status has been kept.
            throw new SecurityException("exit " + status);
        }
    }
}
