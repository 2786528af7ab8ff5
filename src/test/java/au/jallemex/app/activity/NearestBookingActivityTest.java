/*
 * Robolectric tests for NearestBookingActivity, which is opened from a booking's details screen.
 * setUp starts the test service, clears the stored user, moves booking 1002 to tomorrow on the
 * server, then stores the contractor and waits for HelloActivity's sync to bring in the bookings.
 * The first test opens booking 1003's details, follows the nearest-bookings button and walks every
 * pager page after the first, checking that distances never decrease and that the same-place
 * customer comes before the Parramatta one. The second test opens the screen for an id that is not
 * stored. texts and page collect a page's visible text for the checks.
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
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.User;
import server.WebService;

/** C23: from a booking's job tab the contractor opens the nearby upcoming jobs. */
@RunWith(RobolectricTestRunner.class)
public class NearestBookingActivityTest {

    private WebService service;
    private Context app;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        app = RuntimeEnvironment.getApplication();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        // B-1002 (Parramatta) moved to tomorrow, so it is still ahead whatever the time of day.
        LocalDate tomorrow = LocalDate.now(service.store().zone()).plusDays(1);
        // The job is moved to 13:00 to 15:00 tomorrow in the store's zone, before the sync runs,
        // so the app downloads the moved times.
        TestWebService.moveBooking(1002, tomorrow.atTime(13, 0), tomorrow.atTime(15, 0));
        logInAndSync();
    }

    /**
     * Each time sleeps 250 ms of real time, then runs 500 ms of main looper time. Unlike a settle
     * loop, it leaves isConnected as it is.
     */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** As LoginActivity stores the contractor; HelloActivity's sync then fills the tables. */
    private void logInAndSync() throws Exception {
        // The contractor is stored directly, without going through the login screen, and
        // HelloActivity is then built with no intent extras.
        TestWebService.logInContractor("sam.fieldworker@sparkle.example", "Sam12345");

        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        Intent next = null;
        // Polls for up to 120 rounds, about 30 s real and 60 s looper time, until HelloActivity
        // starts its next activity; the assertion fails if it never does.
        for (int i = 0; i < 120 && next == null; i++) {
            idle(1);
            next = shadowOf(hello).getNextStartedActivity();
        }
        assertNotNull(next);
        // The sync goes on after the dashboard opens; the last booking stored ends it.
        for (int i = 0; i < 20 && Booking.getByID(1007) == null; i++) {
            idle(1);
        }
    }

    /**
     * Depth first, appends the text of each shown TextView on its own line in child order; hidden
     * views and their text are skipped.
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

    private static String page(NearestBookingActivity nearest, int position) {
        StringBuilder out = new StringBuilder();
        // The pager's page object is cast to a View, so each page must be the view itself.
        texts((View) nearest.pagerAdapter.getObjectAtPosition(position), out);
        return out.toString();
    }

    @Test
    public void theJobTabOpensTheUpcomingJobsNearestFirst() throws Exception {
        // B-1003 (tomorrow, Sydney): B-1007 shares its place, B-1002 is in Parramatta.
        Intent details = new Intent(app, BookingDetailesActivityNew.class).putExtra("bookingID", 1003);
        BookingDetailesActivityNew activity = Robolectric.buildActivity(BookingDetailesActivityNew.class, details)
                .setup().get();
        idle(6);
        activity.findViewById(R.id.nearest_bookings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(NearestBookingActivity.class.getName(), intent.getComponent().getClassName());

        NearestBookingActivity nearest = Robolectric.buildActivity(NearestBookingActivity.class, intent).setup().get();
        idle(2);
        int count = nearest.pagerAdapter.getCount();
        // At least three pages are needed: the opened job plus the two others named above.
        assertTrue(String.valueOf(count), count >= 3);
        // After the opened job, the others by distance from it: B-1007 (same place) before B-1002.
        double last = -1;
        int sydney = -1, parramatta = -1;
        // Page 0 is the opened job, so the walk starts at 1; each page is made current and idled
        // before its views are read.
        for (int i = 1; i < count; i++) {
            nearest.vpBookingList.setCurrentItem(i);
            idle(1);
            String card = page(nearest, i);
            View shown = (View) nearest.pagerAdapter.getObjectAtPosition(i);
            TextView distance = shown.findViewById(R.id.tv_distance);
            TestWebService.assertMoneyLine(shown.findViewById(R.id.tv_price_symbol), shown.findViewById(R.id.tv_price));
            // Keeps only digits and dots from the distance text, so a text of "12.3 mi" parses as
            // 12.3.
            double miles = Double.parseDouble(distance.getText().toString().replaceAll("[^0-9.]", ""));
            // last starts at -1, so page 1 passes with any distance, 0 included; after that each
            // distance must be at least the one before it.
            assertTrue(card, miles >= last);
            last = miles;
            // sydney keeps the first page showing Chris Customer at distance 0, and parramatta
            // keeps the last page showing Dana at a positive distance. Both must be found, with
            // the Sydney page first.
            if (card.contains("Chris Customer") && miles == 0 && sydney < 0) {
                sydney = i;
            }
            if (card.contains("Dana") && miles > 0) {
                parramatta = i;
            }
        }
        assertTrue(sydney + " " + parramatta, sydney > 0 && parramatta > sydney);
    }

    @Test
    public void aBookingNoLongerStoredSendsTheUserToTheDashboard() throws Exception {
        Intent intent = new Intent(app, NearestBookingActivity.class).putExtra("bookingID", 9999);
        NearestBookingActivity nearest = Robolectric.buildActivity(NearestBookingActivity.class, intent).setup().get();
        // setup() has already run onCreate, so the redirect is queued, and the activity is
        // finishing, before any idling.
        Intent next = shadowOf(nearest).getNextStartedActivity();
        assertEquals(ContractorDashBoardNew.class.getName(), next.getComponent().getClassName());
        assertTrue(nearest.isFinishing());
    }
}
