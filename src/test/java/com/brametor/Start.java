package com.brametor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.brametor.business.BusinessGlobal;
import com.brametor.database.DatabaseHelper;
import com.brametor.player.business.BusinessController;
import com.brametor.player.main.AppGlobal;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app in its host, Robolectric, against the stand-in from stubs/ on 127.0.0.1, and
 * takes remote-control keys, "type TEXT", "click LABEL" and "wait N" lines from standard input.
 */
public class Start {

    /** The activity on top, which takes the input. */
    private static ActivityController<? extends Activity> shown;

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Host.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        @Test
        public void run() throws Exception {
            launch();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            print();
            for (String line; (line = in.readLine()) != null && !shown.get().isFinishing(); print()) {
                step(line.trim());
            }
        }
    }

    /**
     * Starts the host and the app from its manifest as a new process, whose process-wide state starts anew after an
     * earlier start in this JVM. Returns the launcher activity.
     */
    public static Activity launch() throws Exception {
        AppGlobal.businessController.close();
        AppGlobal.businessController = new BusinessController();
        BusinessGlobal.sessionId = null;
        BusinessGlobal.userId = 0;
        AppGlobal.fromBrowserIntent = false;
        DatabaseHelper.releaseInstance();
        startHost();
        Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        shown = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        return shown.get();
    }

    /**
     * Starts the activities of this app that the app asked for, as the device would; one whose intent clears the task
     * finishes the activity shown before it.
     */
    private static void startActivities() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).peekNextStartedActivity()) != null && intent.getComponent() != null
                && app.getPackageName().equals(intent.getComponent().getPackageName()); ) {
            shadowOf(app).getNextStartedActivity();
            ActivityController<? extends Activity> old = shown;
            start(intent);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                old.get().finish();
                old.pause().stop().destroy();
            }
        }
    }

    /** One line of input: key names, pressed one after another at once, "type TEXT", "click LABEL" or "wait N". */
    public static void step(String line) throws Exception {
        List<View> roots = roots();
        View top = roots.get(roots.size() - 1);
        if (line.startsWith("wait ")) {
            waitSeconds(Double.parseDouble(line.substring(5)));
        } else if (line.startsWith("type ")) {
            View focused = top.findFocus();
            if (focused instanceof EditText) {
                ((EditText) focused).append(line.substring(5));
            }
        } else if (line.startsWith("click ")) {
            View button = find(top, line.substring(6));
            if (button != null && !button.performClick()) {
                clickRow(button);
            }
        } else if (!line.isEmpty()) {
            for (String key : line.split(" +")) {
                roots = roots();
                press(roots.get(roots.size() - 1), KeyEvent.keyCodeFromString("KEYCODE_" + key));
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        waitSeconds(0.5);
    }

    /** Sets the box's clock to the real time, starts the stand-in, puts the box on its wired network and gives it the decoders and free storage a device would have; the tests begin with this too. */
    public static void startHost() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        StubServer.ensureStarted();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        }
        ShadowStatFs.registerStats("/", 1 << 22, 1 << 21, 1 << 21);
    }

    /** Dispatches a key to the top window as the window would, moving the focus when nothing takes the key. */
    public static void press(View top, int code) {
        boolean handled = top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN
                ? View.FOCUS_DOWN : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = top.findFocus();
        View next = handled || direction == 0 || focused == null ? null : focused.focusSearch(direction);
        if (next != null) {
            next.requestFocus(direction);
        } else if (!handled && direction != 0 && focused == null) {
            top.restoreDefaultFocus();
        }
    }

    /** Lets the app's own timers and background work run for the given time, drawing the shown windows as frames would. */
    public static void waitSeconds(double seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            startActivities();
            for (View root : roots()) {
                root.draw(new Canvas());
            }
        }
    }

    /** The shown windows, the activity's first and the top one last. */
    public static List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root.isShown()) {
                roots.add(root);
            }
        }
        return roots;
    }

    /** Clicks the list row that holds the view, as a pointer click on the row would. */
    private static void clickRow(View view) {
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
    }

    /** The shown view whose text is the label, or null. */
    public static View find(View view, String label) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts on screen, dialogs included. */
    public static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            collect(root, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void print() {
        System.out.println("--- screen: " + String.join(" | ", texts()));
    }
}
