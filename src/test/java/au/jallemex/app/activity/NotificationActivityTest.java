/*
 * Robolectric tests for NotificationActivity and the repeated-series screen it can open. setUp
 * starts the test service, clears the stored user and the notification table, and stores the
 * contractor directly. Tests read the screen with texts, tap rows found by their text, and check
 * both the app's next started activity and the service's store, which the app's requests change.
 * openSeries is shared by the series tests: it loads the notifications, taps the series notice and
 * builds the activity it starts. The series tests first add that notice with Customers.notify, and
 * two of them first turn booking 1007 into an open offer.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.User;
import server.Customers;
import server.Json;
import server.WebService;

/** C20: a logged-in contractor opens the notifications list and sees the server's notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        // An empty notification table means the list shows only what this test's load brings from
        // the server.
        MainApplication.allNotificationDao.deleteBuilder().delete();
        TestWebService.logInContractor(EMAIL, PASSWORD);
    }

    /**
     * Collects, depth first, the text of each shown TextView, one entry per view. The series tests
     * count exact matches in this list, so a text that shows twice counts twice.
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
    public void theSeededNotificationShows() throws Exception {
        // isConnected is set before the activity is built, so its load runs while the app sees
        // itself as online; eight rounds of waitForWork let the load finish.
        MainApplication.isConnected = true;
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        TestWebService.waitForWork(8);
        List<String> shown = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), shown);
        // The whole window is searched, so the check does not depend on which row holds the text.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains("End of lease clean tomorrow")));
        // Sent a day ago, as the row's age says.
        RecyclerView list = activity.findViewById(R.id.list_notification);
        // Only row 0 is read, so the seeded notification must be the first row; its age must read
        // "1 " followed by the day string.
        TextView date = list.getChildAt(0).findViewById(R.id.txt_date);
        assertEquals("1 " + activity.getString(R.string.day), date.getText().toString());
    }

    @Test
    public void openingANotificationMarksItReadOnTheServer() throws Exception {
        // Booking 1003 is fetched straight through RequestWrapper and saved, so it is already
        // stored when its notification is opened.
        GetAllBookingResponse booking = RequestWrapper.getDataByID(au.jallemex.app.Utils.Utils.DiscussionType.booking, 1003);
        assertNotNull(booking);
        Booking.saveBookings(booking.getResultAllBookingObject().getBookings());
        MainApplication.isConnected = true;
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        TestWebService.waitForWork(8);
        RecyclerView list = activity.findViewById(R.id.list_notification);
        View row = null;
        // Keeps the last row whose text matches; the click then goes to that row's container view.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txt_notification);
            if (text.getText().toString().contains("End of lease clean tomorrow")) {
                row = list.getChildAt(i);
            }
        }
        assertNotNull(row);
        row.findViewById(R.id.list_item_notification_llRowContainer).performClick();
        TestWebService.waitForWork(4);
        // The store's notification 1 must now have its read flag set by the app's request.
        assertTrue(Json.flag(service.store().find("notifications", "notification_id", 1), "read"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(BookingDetailesActivityNew.class.getName(), next.getComponent().getClassName());
        assertEquals(1003, next.getIntExtra("bookingID", 0));
        // The payment notice opens the invoice of its booking, B-1004's.
        MainApplication.isConnected = true;
        // isConnected is set again before the second tap; this notice must start the invoice
        // screen for invoice 3001.
        TestWebService.tap(TestWebService.rowWithText(activity.getWindow().getDecorView(), "B-1004: a part payment of $100 was recorded."));
        TestWebService.waitForWork(4);
        next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(InvoicesDetailesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3001, next.getIntExtra("invoiceID", 0));
    }

    /** C5: the office offers a repeated series; its notification opens the series' bookings with their prices. */
    /** The series of B-1001 as its notification opens it. */
    private static JobRequestRepeatedBookingsActivity openSeries() throws Exception {
        // isConnected is set before the load and again before the tap, and waitForWork runs in
        // between.
        MainApplication.isConnected = true;
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        TestWebService.waitForWork(8);
        MainApplication.isConnected = true;
        TestWebService.tap(TestWebService.rowWithText(activity.getWindow().getDecorView(), "B-1001 repeats every two weeks. Please accept or decline."));
        // The started intent is passed on unchanged, so the series screen gets the extras the
        // notification set.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        JobRequestRepeatedBookingsActivity series = Robolectric.buildActivity(JobRequestRepeatedBookingsActivity.class, next).setup().get();
        TestWebService.waitForWork(8);
        return series;
    }

    @Test
    public void aRepeatedSeriesNotificationListsItsBookingsWithPrices() throws Exception {
        // Adds to the store the series notice, tied to booking 1001, whose text openSeries looks
        // for.
        Customers.notify(service.store(), 11, "fieldworker", service.store().find("bookings", "original_booking_id", 1001), "alarms",
                "job assignment with repeat bookings", "B-1001 repeats every two weeks. Please accept or decline.");
        JobRequestRepeatedBookingsActivity series = openSeries();
        List<String> shown = new ArrayList<>();
        texts(series.findViewById(R.id.rv_job_request_repeated_bookings), shown);
        // B-1001 today and B-1007 two weeks on, each Chris Customer's clean at $155.
        assertEquals(shown.toString(), 2, shown.stream().filter(t -> t.equals("Chris Customer")).count());
        // Each of the two bookings must show its price as exactly "155.00".
        assertEquals(shown.toString(), 2, shown.stream().filter(t -> t.equals("155.00")).count());
        // Both to do, already accepted by Sam: said so, with no Accept / Decline to offer.
        assertEquals(shown.toString(), 2, shown.stream().filter(t -> t.equals("To Do")).count());
        assertEquals(shown.toString(), 2, shown.stream().filter(t -> t.equals(series.getString(R.string.you_have_already_accepted_this_job))).count());
        assertEquals(shown.toString(), 0, shown.stream().filter(t -> t.equals(series.getString(R.string.accept))).count());
        // Nor a tick box to choose them by.
        assertEquals(shown.toString(), 0, shown.stream().filter(t -> t.equals(series.getString(R.string.label_booking))).count());
    }

    /** C5: a booking of the series offered to Sam and declined from its row leaves the series. */
    @Test
    public void aSeriesBookingDeclinedFromItsRowLeavesTheSeries() throws Exception {
        // B-1007, two weeks on, is offered to Sam and not yet answered.
        JsonObject offered = service.store().find("bookings", "original_booking_id", 1007);
        // With accept_status "unknown" and its first service not accepted, B-1007 becomes the row
        // that offers Accept and Decline.
        offered.addProperty("accept_status", "unknown");
        Json.array(offered, "services").get(0).getAsJsonObject().addProperty("is_accepted", false);
        Customers.notify(service.store(), 11, "fieldworker", service.store().find("bookings", "original_booking_id", 1001), "alarms",
                "job assignment with repeat bookings", "B-1001 repeats every two weeks. Please accept or decline.");
        RecyclerView rows = openSeries().findViewById(R.id.rv_job_request_repeated_bookings);
        View row = null;
        // The row whose shown text includes the Decline string is the one kept.
        for (int i = 0; i < rows.getChildCount(); i++) {
            List<String> shown = new ArrayList<>();
            texts(rows.getChildAt(i), shown);
            if (shown.contains(RuntimeEnvironment.getApplication().getString(R.string.decline))) {
                row = rows.getChildAt(i);
            }
        }
        assertNotNull(row);
        MainApplication.isConnected = true;
        // Taps Decline and then the positive button of the latest alert dialog, which confirms it.
        TestWebService.tapInView(row.findViewById(R.id.ll_decline));
        TestWebService.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        TestWebService.waitForWork(8);
        // offered is the store's own row object, so this reads the state the decline request left
        // on the server.
        assertEquals("rejected", Json.str(offered, "accept_status"));
        // Opened again, the series holds only B-1001, with no Accept / Decline to offer.
        List<String> shown = new ArrayList<>();
        // openSeries builds a new NotificationActivity, so the series is loaded from the server
        // again.
        texts(openSeries().findViewById(R.id.rv_job_request_repeated_bookings), shown);
        assertEquals(shown.toString(), 1, shown.stream().filter(t -> t.equals("Chris Customer")).count());
        assertEquals(shown.toString(), 0, shown.stream().filter(t -> t.equals(RuntimeEnvironment.getApplication().getString(R.string.decline))).count());
    }

    /** C5: an accept from a series row that cannot reach the server gives the row its Accept back, to try again. */
    @Test
    public void aSeriesBookingAcceptedWithoutTheServerCanBeAcceptedAgain() throws Exception {
        JsonObject offered = service.store().find("bookings", "original_booking_id", 1007);
        offered.addProperty("accept_status", "unknown");
        Json.array(offered, "services").get(0).getAsJsonObject().addProperty("is_accepted", false);
        Customers.notify(service.store(), 11, "fieldworker", service.store().find("bookings", "original_booking_id", 1001), "alarms",
                "job assignment with repeat bookings", "B-1001 repeats every two weeks. Please accept or decline.");
        RecyclerView rows = openSeries().findViewById(R.id.rv_job_request_repeated_bookings);
        View row = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Only the offered row still shows the Accept text, so that is the row kept.
            if (rows.getChildAt(i).findViewById(R.id.row_bottom_bar_booking_list_mtvAccept).isShown()) {
                row = rows.getChildAt(i);
            }
        }
        assertNotNull(row);
        // The server is out of reach when Yes is tapped.
        TestWebService.point("localhost:1");
        TestWebService.tapInView(row.findViewById(R.id.ll_accept));
        TestWebService.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        TestWebService.waitForWork(8);
        // After the failed request, the row must show Accept again with its progress bar gone, and
        // the store must still hold "unknown" because no request reached it.
        assertTrue(row.findViewById(R.id.row_bottom_bar_booking_list_mtvAccept).isShown());
        assertEquals(View.GONE, row.findViewById(R.id.pb_accept).getVisibility());
        assertEquals("unknown", Json.str(offered, "accept_status"));
    }
}
