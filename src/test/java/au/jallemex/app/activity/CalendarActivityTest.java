/*
 * Drives CalendarActivity under Robolectric against a local test web service, checking that
 * unavailable periods added, edited and deleted through its dialogs reach the server's store, the
 * local Unavailable table and the text on screen. Each test begins in setUp, which starts the
 * service, clears the stored user and periods and logs a contractor in. Replies arrive on
 * background threads, so after every tap the tests call idle, which alternates real sleeps with
 * running the paused main looper. The helpers texts, tapDay and editTitle read or drive the screen
 * the same way in each test, and online sets the connectivity flag just before each save.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;

import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetUnavailableResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.db.table.User;
import server.Json;
import server.WebService;

import com.google.gson.JsonObject;

/** C22: a logged-in contractor marks a period of the day unavailable on the calendar. */
@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    /**
     * Credentials handed to TestWebService.logInContractor in setUp; the test service must hold a
     * contractor with exactly these.
     */
    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    /**
     * Running test service; tests read its store to see what the app actually sent.
     */
    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        // Clears the stored user, the local periods and the in-memory login, so no period or login
        // from an earlier test is present when this one logs in.
        User.deleteUserFromDataBase();
        Unavailable.delete();
        MainApplication.setLoginUser(null);
        TestWebService.logInContractor(EMAIL, PASSWORD);
    }

    /**
     * MainApplication's reachability probe may answer after the screen opens (and, with another
     * server on the probe's port, wrongly); the flag it sets is set here as on a device online.
     */
    private static void online() {
        MainApplication.isConnected = true;
    }

    /**
     * Lets background work reach the screen: eight rounds of a 250 ms real sleep, giving network
     * threads time to finish, then 500 ms of the paused main looper so the callbacks they posted
     * and any delayed runnables run. One call costs about two seconds of wall time.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Collects, depth first and in child order, the text of each TextView that is shown, so text
     * left in a hidden view never counts as visible.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    @Test
    public void anAddedUnavailablePeriodIsStoredAndShownOnTheDay() throws Exception {
        // Syncs booking 1001 onto the phone first, so today's list has a booking row for the
        // address check below.
        TestWebService.syncBooking(1001);
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        idle();
        // Today's booking shows with its address.
        List<String> today = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), today);
        assertTrue(today.toString(), today.contains("Market Street Sydney 2000"));
        // The first tap on the newly opened calendar.
        TestWebService.tap(activity.findViewById(R.id.unavailable));
        idle();
        // The dialog is found by the fragment tag the activity gives it; null here means the
        // unavailable button opened nothing.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UnavailableDialog");
        assertNotNull(fragment);
        Dialog dialog = fragment.getDialog();
        // No time is wrong yet: no error line shows; the title and Ok come after Next.
        assertEquals("[]", TestWebService.shown(dialog.getWindow().getDecorView(), R.id.erroricon, R.id.tvWrongTime, R.id.ll_postcode_name, R.id.tvOk).toString());
        // Next moves the dialog to its second step, where the title field and Ok appear.
        TestWebService.tap(dialog.findViewById(R.id.tv_next));
        EditText title = dialog.findViewById(R.id.etUnavailableTitle);
        title.setText("Dentist");
        // Set just before Ok so the app treats the device as online at the moment the save is
        // made.
        online();
        TestWebService.tap(dialog.findViewById(R.id.tvOk));
        idle();

        // Exactly one server row with this title shows the save went out once.
        List<JsonObject> stored = service.store().where("unavailable_events", "title", "Dentist");
        assertEquals(1, stored.size());
        // The server's id ties its row to the local Unavailable table, which must hold the same
        // event.
        int eventId = Json.integer(stored.get(0), "unavailable_event_id");
        assertTrue(Unavailable.getUnavailableByID(eventId).size() > 0);
        // Today's date must give one local period: the one just added.
        assertEquals(1, Unavailable.getUnavailablesOrderByDay(new Date()).size());
        List<String> shown = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("Dentist"));

        // Edited right away: only its title; its times stay to the minute.
        long start = Json.integer(stored.get(0), "event_start") / 60;
        long end = Json.integer(stored.get(0), "event_end") / 60;
        editTitle(activity, "Dentist, check-up");
        JsonObject edited = service.store().find("unavailable_events", "unavailable_event_id", eventId);
        assertEquals("Dentist, check-up", Json.str(edited, "title"));
        // Both sides are divided by 60, so times are compared to the minute: a stored value that
        // moved only within its minute, say 28800 to 28859, still gives 480 and passes.
        assertEquals(start, Json.integer(edited, "event_start") / 60);
        assertEquals(end, Json.integer(edited, "event_end") / 60);
        shown.clear();
        texts(activity.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("Dentist, check-up"));
        // Back on the calendar, which syncs its periods, and edited again.
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        // Its rows drawn again once the periods' sync has landed.
        idle();
        // Editing from the freshly built screen checks that the times also survive the periods'
        // sync.
        editTitle(calendar, "Dentist");
        JsonObject again = service.store().find("unavailable_events", "unavailable_event_id", eventId);
        assertEquals(start, Json.integer(again, "event_start") / 60);
        assertEquals(end, Json.integer(again, "event_end") / 60);
        // The seeded day off, three days on, shows on its day.
        tapDay(calendar, LocalDate.now().plusDays(3));
        shown.clear();
        texts(calendar.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("Day off"));
    }

    /** A period that ends as it starts is refused by the server: its dialog stays open with it and says so. */
    @Test
    public void aRefusedUnavailablePeriodStaysInItsDialog() throws Exception {
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        idle();
        TestWebService.tap(activity.findViewById(R.id.unavailable));
        idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UnavailableDialog")).getDialog();
        // Its end picked at its start, 08:00.
        TestWebService.tap(dialog.findViewById(R.id.pickUnavailableEndTime));
        // The time picker the tap opened is Robolectric's latest dialog; updateTime then its
        // positive button applies 08:00 as a user's Ok would.
        TimePickerDialog end = (TimePickerDialog) ShadowDialog.getLatestDialog();
        end.updateTime(8, 0);
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWebService.tap(dialog.findViewById(R.id.tv_next));
        EditText title = dialog.findViewById(R.id.etUnavailableTitle);
        title.setText("Dentist");
        online();
        TestWebService.tap(dialog.findViewById(R.id.tvOk));
        idle();
        // No server row with the title means the period was refused; the dialog still showing with
        // the typed title, and the error fragment, show the input was kept.
        assertEquals(0, service.store().where("unavailable_events", "title", "Dentist").size());
        assertTrue(dialog.isShowing());
        assertEquals("Dentist", title.getText().toString());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MsgshowErrorDialog"));
    }

    /** A finger on the day's cell of the month shown: six rows, a week each, from the week of the 1st. */
    private static void tapDay(CalendarActivity activity, LocalDate day) throws InterruptedException {
        // Walks four levels into the calendar view to reach its ViewPager of months; the path
        // follows that view's layout and fails with a cast or null error if the layout changes.
        ViewPager months = (ViewPager) ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.activity_calendar_new_calendar))
                .getChildAt(0)).getChildAt(1)).getChildAt(0)).getChildAt(0);
        // The visible month is the page whose left edge equals the pager's scroll offset; other
        // children are neighbouring pages off screen.
        View month = null;
        for (int i = 0; i < months.getChildCount(); i++) {
            if (months.getChildAt(i).getLeft() == months.getScrollX()) {
                month = months.getChildAt(i);
            }
        }
        // Cells count from the Sunday on or before the 1st: getDayOfWeek gives 1 for Monday to 7
        // for Sunday, so % 7 is the days back. With a Wednesday 1st (3) the grid starts three days
        // earlier, and the 10th is cell 12, column 5, row 1.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        int cell = (int) ChronoUnit.DAYS.between(first.minusDays(first.getDayOfWeek().getValue() % 7), day);
        int[] at = new int[2];
        month.getLocationInWindow(at);
        // Aims at the cell's centre: the month's width is split into 7 columns and its height into
        // 6 rows, offset by the view's position in the window.
        float x = at[0] + (cell % 7 + 0.5f) * month.getWidth() / 7f;
        float y = at[1] + (cell / 7 + 0.5f) * month.getHeight() / 6f;
        View root = activity.getWindow().getDecorView();
        // A down then an up 50 ms later at one point, sent through the window's root, form a tap
        // the calendar's own touch handling receives.
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void editTitle(CalendarActivity activity, String title) throws InterruptedException {
        // Waits up to ten idle calls for the edit button, since the day's rows are drawn only
        // after the periods' sync lands.
        for (int i = 0; i < 10 && activity.findViewById(R.id.unavailable_update) == null; i++) {
            idle();
        }
        TestWebService.tap(activity.findViewById(R.id.unavailable_update));
        idle();
        // The edit dialog carries the tag updateUnavailable and uses the same ids as the add
        // dialog, so Next, the title field and Ok are reached the same way.
        Dialog edit = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("updateUnavailable")).getDialog();
        TestWebService.tap(edit.findViewById(R.id.tv_next));
        ((EditText) edit.findViewById(R.id.etUnavailableTitle)).setText(title);
        online();
        TestWebService.tap(edit.findViewById(R.id.tvOk));
        idle();
    }

    @Test
    public void aDeletedUnavailablePeriodIsRemovedFromTheServerAndTheDay() throws Exception {
        // As UnavailableDialog saves them: five periods of today, an hour each from 08:00, the last the dentist's.
        for (int hour = 8; hour <= 16; hour += 2) {
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, hour);
            start.set(Calendar.MINUTE, 0);
            Calendar end = (Calendar) start.clone();
            end.set(Calendar.HOUR_OF_DAY, hour + 1);
            Unavailable period = new Unavailable();
            period.setTitle(hour == 16 ? "Dentist" : "Errand " + hour);
            period.setStartDate(start.getTime());
            period.setEndDate(end.getTime());
            // Saved straight through RequestWrapper, then marked synced and online and stored
            // locally, so the calendar opens with all five already present.
            GetUnavailableResponse saved = RequestWrapper.postSaveUnavailable(period);
            assertNotNull(saved);
            Unavailable un = saved.getUnavailable();
            un.setIsSynced(1);
            un.setIsOnline(1);
            Unavailable.getDifferenceDateAndUpdateUnavailable(un);
        }

        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        idle();
        // The day's list swiped up as a finger does, then the last period's delete tapped.
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // A slow drag from y 1700 up to 500 in ten 120-pixel steps, 16 ms apart with the looper
        // run at each step, so the day's list pane sees a real swipe.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, 1700, 0));
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * step, MotionEvent.ACTION_MOVE, 540, 1700 - 120 * step, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 540, 500, 0));
        idle();
        RecyclerView list = activity.findViewById(R.id.rv_list_booking);
        // The adapter must report six items for today's five periods; position 5, the last, is
        // tapped as the 16:00 Dentist period.
        assertEquals(6, list.getAdapter().getItemCount());
        TestWebService.tap(list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.unavailable_delete));
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete");
        assertNotNull(fragment);
        online();
        // Yes in the dialog tagged delete confirms; online is set first so the delete is sent now.
        TestWebService.tap(fragment.getDialog().findViewById(R.id.Yes));
        idle();

        // The server keeps no Dentist row, and the local table still holds the other four of
        // today's periods.
        assertEquals(0, service.store().where("unavailable_events", "title", "Dentist").size());
        assertEquals(4, Unavailable.getUnavailablesOrderByDay(new Date()).size());
        List<String> shown = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), !shown.contains("Dentist"));
    }
}
