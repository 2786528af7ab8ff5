/*
 * Runs the push-message service through a booking deletion and a token refresh against a test web
 * service, with a contractor logged in during setUp. Booking 1001 is first fetched from the
 * server, saved locally and opened in its details screen. The server copy is then deleted, and the
 * service is handed a message whose data carries the deletion type, the id and a text. After
 * idling, the local row must be gone and the details screen finishing. The latest notification
 * must open the push-view activity with the id. A new token must then appear once in the devices
 * table, under user id 11.
 */
package au.jallemex.app.service.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.TestWebService;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.PushNotificationToSpecificViewActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.User;
import server.Json;
import server.WebService;

/** S1: a push message for the signed-in contractor, and a new push token. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    /**
     * The store behind this handle is read and changed directly, both to act for the office and to
     * check what the app posted.
     */
    private WebService service;

    /**
     * The server starts first. Then the stored and in-memory users are cleared, so no earlier
     * session survives, and only then is the contractor logged in.
     */
    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        TestWebService.logInContractor(EMAIL, PASSWORD);
    }

    /**
     * Eight rounds of a 250 ms real sleep, for work on other threads, plus 500 ms of looper time:
     * about 2 s of wall time and 4 s of looper time in all.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            // Reasserted every round rather than once, so a reset of the flag during the wait is
            // overwritten before the next round.
            MainApplication.isConnected = true;
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void aDeletedBookingLeavesTheDeviceAndItsScreenAndANewTokenIsRegistered() throws Exception {
        // Saving the booking locally first means the later null check proves the push removed a
        // row that was there.
        GetAllBookingResponse response = RequestWrapper.getDataByID(Utils.DiscussionType.booking, 1001);
        Booking.saveBookings(response.getResultAllBookingObject().getBookings());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BookingDetailesActivityNew.class)
                .putExtra("bookingID", 1001);
        BookingDetailesActivityNew details = Robolectric.buildActivity(BookingDetailesActivityNew.class, open).setup().get();
        idle();

        // The office deletes the booking; the server tells the contractor's device.
        service.store().deleteBooking(service.store().find("bookings", "original_booking_id", 1001));
        // The service is created by Robolectric and called directly with a bundle-built message,
        // not delivered through Firebase.
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("type", MyFirebaseMessagingService.BOOKING_DELETED);
        // The id is put in as a string, and the tap intent is expected to carry it as a string
        // extra too.
        data.putString("booking_id", "1001");
        data.putString("msg", "Booking B-1001 was deleted");
        fcm.onMessageReceived(new RemoteMessage(data));
        idle();

        assertNull(Booking.getByID(1001));
        assertTrue(details.isFinishing());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The last notification is taken, not the first, so only the one posted for this message
        // is checked.
        Notification shown = shadowOf(manager).getAllNotifications().get(shadowOf(manager).size() - 1);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PushNotificationToSpecificViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("1001", tap.getStringExtra("bookingID"));

        // Called while the contractor is still logged in, which is why the device row is expected
        // under that user.
        fcm.onNewToken("fcm-token-s1");
        idle();
        List<JsonObject> devices = service.store().where("devices", "devicetoken", "fcm-token-s1");
        // Exactly one row, so a token registered twice would fail here too.
        assertEquals(1, devices.size());
        assertEquals(11, Json.integer(devices.get(0), "user_id"));
    }
}
