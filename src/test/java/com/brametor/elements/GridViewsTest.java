/*
 * Drives the app's grid screens end to end in Robolectric against the stub server, using the same
 * Start helpers as the start command. Each test begins in logIn, which resets the stub's API state
 * and launches the app anew. Each test ends in stop, which halts the players, the info-bar timer
 * and the session. Tests press keys and click labels through step, wait for background work with
 * waitUntil, and then check the screen texts, view state, the server's recordings and private
 * MainActivity fields read by reflection.
 */
package com.brametor.elements;

import static com.brametor.Start.launch;
import static com.brametor.Start.step;
import static com.brametor.Start.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.Start;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.domain.PvrItem;
import com.brametor.elements.epg.EpgView;
import com.brametor.player.business.BusinessController;
import com.brametor.player.main.AppGlobal;
import com.brametor.player.main.MainActivity;
import com.brametor.player.main.OutlinedTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import stubserver.StubServer;

/**
 * The EPG, favourites, replay, recordings and VOD grids, subtitles and the card field, each on
 * the screen that holds it, opened with the remote's keys after logging in as demo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h480dp-land")
public class GridViewsTest {

    private MainActivity activity;

    @Before
    public void logIn() throws Exception {
        Start.startHost();
        // Resets the stub's API state, so recordings that one test adds or removes do not carry
        // over into the next.
        StubServer.instance().api.reset();
        activity = (MainActivity) launch();
        waitUntil(() -> texts().contains("Log in"));
        step("click Log in");
        step("type demo@example.com");
        // type appends only to the focused EditText, so this press moves the focus from the email
        // box to the password box first.
        step("DPAD_DOWN");
        step("type demo1234");
        step("click Log in");
        // The channel name News 24 appears only after the login has gone through.
        waitUntil(() -> texts().contains("News 24"));
        assertTrue(texts().toString(), texts().contains("News 24"));
    }

    /** Stops what would go on running into the next test: the players, the info bar timer and the session. */
    @After
    public void stop() {
        activity.stopPlaybarHideTimer();
        activity.stopAllStreams();
        AppGlobal.businessController.close();
    }

    @Test
    public void epgGridShowsProgrammesByTimeMovesAndPlays() throws Exception {
        untilInfoBarGone();
        step("BACK");
        // This is in seconds, the unit ProgramDataAdapter.get takes; later lines divide Date times
        // by 1000 for the same reason.
        long now = System.currentTimeMillis() / 1000;
        EpgView grid = activity.findViewById(R.id.epg_epg);
        ViewGroup channels = activity.findViewById(R.id.epg_channels);
        for (int id = 1; id <= 4; id++) {
            Program onAir = ProgramDataAdapter.get(id, now);
            assertTrue(onAir.name, seen(grid, onAir.name));
            // Channel numbers are shown zero-padded, so id 1 gives 0101.
            assertTrue(seen(channels, "010" + id));
        }
        // the programme on air on the channel playing is selected
        assertEquals(ProgramDataAdapter.get(1, now).name, text(R.id.epg_big_program_title));

        // Two presses move the focus down into the grid itself, and the third then moves the
        // selection from channel 1's row to channel 2's.
        step("DPAD_DOWN");
        step("DPAD_DOWN");
        assertTrue(grid.isFocused());
        step("DPAD_DOWN");
        Program movie = ProgramDataAdapter.get(2, now);
        assertEquals(movie.name, text(R.id.epg_big_program_title));
        step("DPAD_RIGHT");
        // The programme after the movie is the one on air at the movie's end time.
        Program later = ProgramDataAdapter.get(2, movie.endTime.getTime() / 1000);
        assertEquals(later.name, text(R.id.epg_big_program_title));

        // fast forward and rewind page the rows
        step("MEDIA_FAST_FORWARD");
        // After a page forward the grid has scrolled, and the first row, both its programme and
        // its channel number, is off screen.
        assertTrue(grid.getCurrentY() > 0);
        assertFalse(seen(grid, ProgramDataAdapter.get(1, now).name) || seen(channels, "0101"));
        step("MEDIA_REWIND");
        assertEquals(0, grid.getCurrentY());
        assertEquals(1, selected(grid).getChannel().id);

        step("DPAD_DOWN");
        step("DPAD_RIGHT");
        Channel channel = selected(grid).getChannel();
        // The first centre press only previews the selected channel. The two presses in the next
        // step start it, as shown by the currentChannel field and the Live TV label.
        step("DPAD_CENTER");
        assertEquals(channel.id, ((Channel) field("previewChannel")).id);
        step("DPAD_CENTER DPAD_CENTER");
        waitUntil(() -> texts().contains("Live TV"));
        assertEquals(channel.id, ((Channel) field("currentChannel")).id);
        assertFalse(grid.isShown());
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList(channel.name, "Live TV")));
    }

    @Test
    public void longPressInEpgRecordsAndCancels() throws Exception {
        untilInfoBarGone();
        step("BACK");
        // Three downs reach channel 2's row, and the right press selects the programme after the
        // one on air, which has not yet started.
        step("DPAD_DOWN");
        step("DPAD_DOWN");
        step("DPAD_DOWN");
        step("DPAD_RIGHT");
        EpgView grid = activity.findViewById(R.id.epg_epg);
        // The cell view is captured once, and both waits below read its icons.
        View cell = grid.getSelectedView();
        Program program = selected(grid).getProgram();

        // The key events are dispatched without running the looper. The steps inside waitUntil let
        // the request reach the stub and let the icons appear.
        longPress();
        waitUntil(() -> cell.findViewById(R.id.item_epg_icons_wrapper).isShown() && recorded(program.name, program.startTime));
        assertEquals(Program.SCHEDULED, ProgramDataAdapter.getProgram(program.id, program.channelId).recording);
        assertTrue(cell.findViewById(R.id.item_epg_icons_for_recording).isShown());
        assertTrue(recorded(program.name, program.startTime));

        // A second long press on the same cell cancels the recording it scheduled.
        longPress();
        waitUntil(() -> !cell.findViewById(R.id.item_epg_icons_wrapper).isShown() && !recorded(program.name, program.startTime));
        assertEquals(Program.NOT_RECORDED, ProgramDataAdapter.getProgram(program.id, program.channelId).recording);
        assertFalse(cell.findViewById(R.id.item_epg_icons_wrapper).isShown());
        assertFalse(recorded(program.name, program.startTime));
    }

    @Test
    public void favouritesEpgShowsOnlyFavouriteChannels() throws Exception {
        untilInfoBarGone();
        step("MENU");
        step("DPAD_LEFT");
        step("DPAD_CENTER");
        EpgView grid = activity.findViewById(R.id.favorites_epg);
        List<Integer> rows = new ArrayList<>();
        // The grid holds several cells for each channel row, so each channel id is kept once, in
        // child order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            int id = ((EpgView.LayoutParams) grid.getChildAt(i).getLayoutParams()).getChannel().id;
            if (!rows.contains(id)) {
                rows.add(id);
            }
        }
        assertEquals(Arrays.asList(1, 3), rows);
        ViewGroup channels = activity.findViewById(R.id.favorites_channels);
        assertTrue(seen(channels, "News 24") && seen(channels, "Kids Club"));
        assertFalse(texts().contains("Movie One"));

        // As in the guide, two downs enter the grid and the third moves to the second favourite
        // row, channel 3.
        step("DPAD_DOWN");
        step("DPAD_DOWN");
        step("DPAD_DOWN");
        Program kids = ProgramDataAdapter.get(3, System.currentTimeMillis() / 1000);
        assertEquals(kids.name, text(R.id.favorites_big_program_title));
        step("DPAD_CENTER DPAD_CENTER");
        waitUntil(() -> texts().contains("Favorites"));
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Kids Club", "Favorites")));
    }

    @Test
    public void replayListOffersPastProgrammes() throws Exception {
        // The replay list opens in the same epg_epg grid as the guide.
        step("PROG_RED");
        EpgView grid = activity.findViewById(R.id.epg_epg);
        // Unlike the guide test, this is in milliseconds, so it can be compared with Date.getTime
        // directly.
        long now = System.currentTimeMillis();
        // the last programme that has ended on the channel playing is selected
        Program last = selected(grid).getProgram();
        // The selected programme has ended, and no more than 30 minutes ago.
        assertTrue(last.endTime.getTime() <= now && last.endTime.getTime() > now - 30 * 60000);
        assertEquals(last.name, text(R.id.epg_big_program_title));

        step("DPAD_DOWN");
        step("DPAD_DOWN");
        step("DPAD_LEFT");
        Program earlier = selected(grid).getProgram();
        // The earlier programme ends where the selected one starts, so LEFT stepped back by
        // exactly one programme.
        assertEquals(last.startTime, earlier.endTime);
        step("DPAD_CENTER");
        assertEquals(1, ((Channel) field("previewChannel")).id);
        step("DPAD_CENTER DPAD_CENTER");
        // The play bar has to read 0:30:00 and no longer show 0:00:00 once the replay is loaded.
        waitUntil(() -> texts().contains("0:30:00") && !texts().contains("0:00:00"));
        assertEquals(earlier.id, ((Program) field("currentReplayProgram")).id);
        List<String> bar = texts();
        assertTrue(bar.toString(), bar.contains("0:30:00") && !bar.contains("0:00:00"));
    }

    @Test
    public void recordingsListShowsPlaysAndDeletes() throws Exception {
        step("PROG_GREEN");
        waitUntil(() -> texts().contains("The Long Road"));
        // demo has a recording of channel 102 tomorrow and one of channel 101 yesterday
        String scheduled = null;
        Date scheduledStart = null;
        String done = null;
        for (PvrItem item : AppGlobal.businessController.pvrItems) {
            if (item.channelId == 2) {
                scheduled = item.name;
                scheduledStart = item.startTime;
            } else if (item.channelId == 1) {
                done = item.name;
            }
        }
        // If demo lacks either item, scheduled or done stays null, and containsAll then fails on
        // that null.
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList(scheduled, done, "The Long Road")));
        step("DPAD_DOWN");
        step("DPAD_DOWN");
        step("DPAD_DOWN");
        // name, time, status and delete of the scheduled recording
        step("DPAD_RIGHT");
        assertEquals(scheduled, text(R.id.pvr_big_program_title));
        step("DPAD_RIGHT");
        step("DPAD_RIGHT");
        step("DPAD_RIGHT");
        step("DPAD_CENTER");
        // Remove confirms the delete in the dialog that the centre press opened.
        step("click Remove");
        // scheduled is assigned inside the loop, so it is not effectively final, and the lambda
        // below needs this copy.
        String removed = scheduled;
        waitUntil(() -> !texts().contains(removed));
        assertFalse(texts().contains(removed));
        // recorded reads the server's list, so this checks that the delete reached the server and
        // not only the screen.
        assertFalse(recorded(removed, scheduledStart));

        // Three left presses go back across the row to its title, now on the finished recording.
        step("DPAD_LEFT");
        step("DPAD_LEFT");
        step("DPAD_LEFT");
        assertEquals(done, text(R.id.pvr_big_program_title));
        step("DPAD_CENTER");
        assertEquals(1, ((Channel) field("previewChannel")).id);
        step("DPAD_CENTER DPAD_CENTER");
        waitUntil(() -> texts().contains("0:30:00"));
        // The comparison is by name because the field holds a Program while done came from a
        // PvrItem.
        assertEquals(done, ((Program) field("currentReplayProgram")).name);
    }

    @Test
    public void vodGridsShowCategoriesAndTitlesAndOpenDetails() throws Exception {
        // the catalogue is loaded after the login, and VOD is unavailable until then
        waitUntil(() -> !BusinessController.isProvisioning());
        step("PROG_YELLOW");
        waitUntil(() -> texts().contains("Deep Blue"));
        // the rows of the smart categories are made off the main thread
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Continue watching", "Laugh Out Loud", "New releases", "Night Chase", "Most popular", "Deep Blue")));

        // Each down and centre goes one level deeper: first the category list, then the Movies
        // category with its titles and sub-categories.
        step("DPAD_DOWN");
        step("DPAD_CENTER");
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Movies", "Documentaries")));
        step("DPAD_DOWN");
        step("DPAD_CENTER");
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Movies", "The Long Road", "Family Picnic", "Action", "Comedy")));
        step("DPAD_RIGHT");
        step("DPAD_CENTER");
        waitUntil(() -> texts().contains("Family Picnic"));
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Laugh Out Loud", "More like Laugh Out Loud", "The Long Road", "Family Picnic")));
        // None of the screens opened above may have logged a missing image under the app's tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BrameTor")) {
            assertFalse(item.msg, item.msg.startsWith("Image not found"));
        }
    }

    /**
     * The activity's minute timer, with the recordings list and its liked titles opened before, moves the guide's time
     * cursor from its own thread; later screens still lay out.
     */
    @Test
    public void screensLayOutAfterTheMinuteTimer() throws Exception {
        untilInfoBarGone();
        step("BACK");
        step("BACK");
        waitUntil(() -> !BusinessController.isProvisioning());
        step("PROG_GREEN");
        step("BACK");
        step("PROG_YELLOW");
        waitUntil(() -> texts().contains("Night Chase"));
        step("BACK");
        // currentTime is a private View field of EpgView, and its left margin places the cursor on
        // the time axis.
        Field cursorField = EpgView.class.getDeclaredField("currentTime");
        cursorField.setAccessible(true);
        View cursor = (View) cursorField.get(activity.findViewById(R.id.epg_epg));
        IntSupplier cursorMargin = () -> ((ViewGroup.MarginLayoutParams) cursor.getLayoutParams()).leftMargin;
        int margin = cursorMargin.getAsInt();
        // This waits until the timer has moved the cursor, which can take up to a minute of app
        // time.
        waitUntil(() -> cursorMargin.getAsInt() != margin);
        assertNotEquals(margin, cursorMargin.getAsInt());
        // Opening VOD again shows that screens still lay out after the cursor was moved from the
        // timer's thread.
        step("PROG_YELLOW");
        waitUntil(() -> texts().contains("Night Chase"));
        assertTrue(texts().toString(), texts().contains("Night Chase"));
    }

    @Test
    public void subtitleCueShowsAsOutlinedText() throws Exception {
        step("CAPTIONS");
        ViewGroup subtitles = activity.findViewById(R.id.subtitlesView);
        waitUntil(() -> subtitles.getChildCount() > 0);
        // The last child of subtitlesView is taken as the cue under test.
        OutlinedTextView cue = (OutlinedTextView) subtitles.getChildAt(subtitles.getChildCount() - 1);
        assertTrue(cue.getText().toString().startsWith("Subtitle "));
        assertTrue(seen(subtitles, cue.getText().toString()));
        // the outline is drawn in black under the text, which keeps its colour
        cue.draw(new Canvas(Bitmap.createBitmap(cue.getWidth(), cue.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(Color.WHITE, cue.getCurrentTextColor());
    }

    @Test
    public void cardFieldTakesACardNumber() throws Exception {
        untilInfoBarGone();
        step("MENU");
        for (int i = 0; i < 7; i++) {
            step("DPAD_RIGHT");
        }
        step("DPAD_CENTER");
        step("type demo1234");
        step("click Continue");
        for (int i = 0; i < 4; i++) {
            step("DPAD_DOWN");
        }
        step("DPAD_CENTER");
        step("wait 1");
        step("DPAD_RIGHT");
        step("DPAD_UP");
        step("DPAD_UP");
        step("DPAD_UP");
        step("type 4111111111111111");
        // Sixteen digits typed in one go come out in dashed groups of four, as
        // 4111-1111-1111-1111.
        assertEquals("4111-1111-1111-1111", text(R.id.cc_number));
        step("click Visa");
        step("DPAD_DOWN");
        step("type Dana Demo");
        step("DPAD_DOWN");
        step("type 03");
        step("DPAD_RIGHT");
        step("type 29");
        // find matches views by their text, so the button is clicked by the label it shows at that
        // moment.
        step("click " + text(R.id.cc_create_update_btn));
        String saved = activity.getString(R.string.cc_updated);
        // Success shows only as a toast, so the latest toast's text is what gets compared.
        waitUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
    }

    /** Lets the info bar that comes with the first channel go by itself, as it does when left alone. */
    private void untilInfoBarGone() throws Exception {
        // isShown turns false once the bar or any of its parents is hidden.
        waitUntil(() -> !activity.findViewById(R.id.wrapper_playbar).isShown());
    }

    /** Lets the app run until the condition holds, 60 seconds at most. */
    private static void waitUntil(BooleanSupplier condition) throws Exception {
        // step always adds its own half-second wait after the line, so each pass runs about one
        // second of app time. The condition is tested first, so no time passes when it already
        // holds. After the last pass the method returns without failing, leaving the caller's
        // assert to report it.
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            step("wait 0.5");
        }
    }

    /** Holds the centre key as a remote does: the press, a repeat flagged as long press, the release. */
    private static void longPress() {
        // The last root is the top window, so a dialog on top would take these keys.
        View top = Start.roots().get(Start.roots().size() - 1);
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0);
        top.dispatchKeyEvent(down);
        // A repeat with count 1 and FLAG_LONG_PRESS, 500 ms after the press, is what a held key
        // produces; the up event at 600 ms ends it.
        top.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 500, 1, KeyEvent.FLAG_LONG_PRESS));
        top.dispatchKeyEvent(new KeyEvent(0, 600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
    }

    /** Whether the recordings on the server list the programme of that name and start; a name recurs at other times. */
    private static boolean recorded(String name, Date start) {
        for (PvrItem item : AppGlobal.businessController.getPvrData()) {
            // Matching the start as well tells this showing apart from the same programme at
            // another time.
            if (name.equals(item.name) && start.equals(item.startTime)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a text inside the view is drawn on screen, not only laid out. */
    private static boolean seen(View view, String label) {
        View found = Start.find(view, label);
        // getGlobalVisibleRect returns false when the view is clipped away, as rows scrolled out
        // of the grid are.
        return found != null && found.getGlobalVisibleRect(new Rect());
    }

    private static EpgView.LayoutParams selected(EpgView grid) {
        // The selected cell's layout params carry its channel and its programme.
        return (EpgView.LayoutParams) grid.getSelectedView().getLayoutParams();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Object field(String name) throws Exception {
        // Reads a private MainActivity field by reflection, for state that the screen does not
        // show.
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }
}
