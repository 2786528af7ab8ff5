/*
 * Robolectric tests that start a test web service, log a contractor in, let HelloActivity's sync
 * fill the local tables, and then drive the booking screens by tapping views and reading their
 * text. Setup clears the stored user and the login static before each login, so every test starts
 * from one fresh sync. Robolectric does not open an activity that the code starts, so each test
 * checks the intent the current activity started and builds that activity from the intent itself.
 * Two tree walkers serve the checks: one gathers all shown text, the other finds one view by its
 * exact text so it can be tapped.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import server.WebService;

/** C21: a logged-in contractor's booking lists and the quick search over them. */
@RunWith(RobolectricTestRunner.class)
// A tall screen, so the lists lay out every row.
@Config(qualifiers = "h2000dp")
public class BottomBarBookingActivityTest {

    private WebService service;
    private Context app;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        app = RuntimeEnvironment.getApplication();
        // The app's statics and its open database outlive one test in this JVM.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        logInAndSync();
    }

    /**
     * Each pass gives other threads 250 ms of real time, then runs the main looper's tasks due
     * within the next 500 ms of its clock. For example, idle(8) waits about 2 s of real time and
     * moves the looper 4 s ahead.
     */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Logs the contractor in as LoginActivity stores the server's answer, then lets HelloActivity's
     * sync fill the tables until it starts the dashboard.
     */
    private void logInAndSync() throws Exception {
        TestWebService.logInContractor("sam.fieldworker@sparkle.example", "Sam12345");

        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        // Polls for at most 120 passes, about 30 s of real time, and stops at the first activity
        // HelloActivity starts; if none starts, next stays null and the assertion below fails.
        Intent next = null;
        for (int i = 0; i < 120 && next == null; i++) {
            idle(1);
            next = shadowOf(hello).getNextStartedActivity();
        }
        assertNotNull(next);
        // A start of any other screen means the sync did not end in the dashboard, and the test
        // fails here.
        assertEquals(ContractorDashBoardNew.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Walks the tree depth-first and appends each shown TextView's text with a newline; isShown
     * checks visibility up the ancestors, so rows on pager pages off the screen can still count.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Returns the first match in pre-order. contentEquals compares characters only, so styled text
     * still matches. It returns null when no shown TextView has exactly this text.
     */
    private static TextView textView(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void upcomingTabListsTheSyncedBookingsAndSearchFindsOneByCustomer() throws Exception {
        BottomBarBookingActivity activity = Robolectric.buildActivity(BottomBarBookingActivity.class).setup().get();
        idle(8);
        StringBuilder upcoming = new StringBuilder();
        // Reads the whole booking pager, so rows on every one of its pages are included.
        texts(activity.findViewById(R.id.acticity_bottom_bar_booking_vpBookingStatus), upcoming);
        // Today's B-1001 is Chris Customer's, B-1002 Dana Shopkeeper's.
        assertTrue(upcoming.toString(), upcoming.toString().contains("Chris Customer"));
        assertTrue(upcoming.toString(), upcoming.toString().contains("Dana Shopkeeper"));
        // A row's "$" sits on its figure's line after its word.
        View row = textView(activity.findViewById(R.id.acticity_bottom_bar_booking_vpBookingStatus), "Chris Customer");
        // Climbs from the name's text view to the nearest ancestor that holds a currency view,
        // which is the row that also holds that booking's price.
        while (row.findViewById(R.id.ta_currency) == null) {
            row = (View) row.getParent();
        }
        TestWebService.assertMoneyLine(row.findViewById(R.id.ta_currency), row.findViewById(R.id.row_bottom_bar_booking_list_tvregularPrice));
        // A finger on a booking row's text opens the booking.
        TestWebService.tap(textView(activity.findViewById(R.id.acticity_bottom_bar_booking_vpBookingStatus), "Chris Customer"));
        // getNextStartedActivity removes the intent it returns, so the call after the search tap
        // sees only the search intent.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertNotNull(details);
        assertEquals(BookingDetailesActivityNew.class.getName(), details.getComponent().getClassName());

        TestWebService.tap(activity.findViewById(R.id.ta_search));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent so that any extras it carries reach SearchActivity.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        idle(2);
        ((EditText) search.findViewById(R.id.et_search)).setText("Dana");
        // The pause gives the search time to apply the typed text to the list before it is read.
        idle(6);
        StringBuilder found = new StringBuilder();
        texts(search.findViewById(R.id.vp_search), found);
        assertTrue(found.toString(), found.toString().contains("Dana Shopkeeper"));
        // A match on one customer must also hide the other booking.
        assertTrue(found.toString(), !found.toString().contains("Chris Customer"));

        // By its number: B-1002 is Dana Shopkeeper's.
        ((EditText) search.findViewById(R.id.et_search)).setText("B-1002");
        idle(6);
        StringBuilder byNumber = new StringBuilder();
        texts(search.findViewById(R.id.vp_search), byNumber);
        assertTrue(byNumber.toString(), byNumber.toString().contains("Dana Shopkeeper"));
        assertTrue(byNumber.toString(), !byNumber.toString().contains("Chris Customer"));

        // No booking matches: the list says so.
        ((EditText) search.findViewById(R.id.et_search)).setText("Nobody");
        idle(6);
        StringBuilder none = new StringBuilder();
        texts(search.findViewById(R.id.vp_search), none);
        // The label is looked up from resources, so the check still holds if that string's wording
        // changes.
        assertTrue(none.toString(), none.toString().contains(app.getString(R.string.label_no_result_found)));
    }

    /** The menu's Bookings > Quoted lists B-1009, quoted for Dana Shopkeeper. */
    @Test
    public void quotedListShowsTheQuotedBooking() throws Exception {
        HomesActivity homes = Robolectric.buildActivity(HomesActivity.class).setup().get();
        idle(6);
        // The home menu is an expandable list: Bookings is a group and Quoted is one of its
        // children.
        android.widget.ExpandableListView list = homes.findViewById(R.id.expListView);
        // A finger opens Bookings, then taps the row that reads "Quoted".
        TestWebService.tap(textView(list, app.getString(R.string.home_tabs_bookings)));
        // Lets the group expand, so the Quoted child becomes a shown row that textView can find.
        idle(2);
        TestWebService.tap(textView(list, app.getString(R.string.statustabs_quoted)));
        // The list performs the row's click once its pressed state has shown.
        idle(1);
        // The menu text serves only as the failure message, showing what the list held when no
        // intent was started.
        StringBuilder menu = new StringBuilder();
        texts(list, menu);
        Intent intent = shadowOf(homes).getNextStartedActivity();
        assertNotNull(menu.toString(), intent);
        BookingActivity quoted = Robolectric.buildActivity(BookingActivity.class, intent).setup().get();
        idle(8);
        StringBuilder shown = new StringBuilder();
        // android.R.id.content covers the whole layout of BookingActivity, not one list inside it.
        texts(quoted.findViewById(android.R.id.content), shown);
        assertTrue(shown.toString(), shown.toString().contains("Dana Shopkeeper"));
    }
}
