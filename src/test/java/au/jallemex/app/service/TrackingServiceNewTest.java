/*
 * Runs the booking details screen and TrackingServiceNew under Robolectric with a signed-in
 * contractor who has auto check-in on, booking 1001 synced and location granted. One test presses
 * on my way, confirms the leaveNow dialog, picks the tracking service out of the started services,
 * runs it and places the phone at the booking. It then checks the server's location and attendance
 * rows. The others recreate the screen with a dialog open, or start the service with no visit
 * under way. tearDown reverses setUp's local booking, attendance and status-name changes.
 */
package au.jallemex.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.User;
import server.Json;
import server.WebService;

/** S4: once the contractor is on the way, the tracking service sends the location and checks in on site. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceNewTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        Application app = RuntimeEnvironment.getApplication();
        User user = TestWebService.logInContractor(EMAIL, PASSWORD);
        // Written back to the database so code that reloads the user sees auto check-in turned on.
        user.setActivate_auto_checkin_checkout(true);
        MainApplication.userDao.createOrUpdate(user);
        // As HelloActivity's sync after the login: the company's booking statuses and B-1001.
        // BookingStatus.canRunTodayProcess matches a booking's status name exactly, and the
        // contractor's bookings carry it in capitals (Bookings.forContractor).
        toDo().addProperty("booking_status", "TO DO");
        HelloActivity.saveBookingStatus();
        TestWebService.syncBooking(1001);
        // A device with location on and granted to the app.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        // Later tests start and check in to B-1001 afresh.
        Booking.DeleteBookingByID(1001);
        MainApplication.bookingAttendanceeDao.deleteBuilder().delete();
        toDo().addProperty("booking_status", "To Do");
        HelloActivity.saveBookingStatus();
    }

    private JsonObject toDo() {
        // Looks up the store's status row with id 1 each time; changes made through the returned
        // object land in the store that saveBookingStatus reads.
        return service.store().find("booking_statuses", "booking_status_id", 1);
    }

    /**
     * Sets isConnected to true on each of the eight rounds, so the app stays online even if
     * something run on the looper clears the flag.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            MainApplication.isConnected = true;
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** Booking B-1001's details with its "on my way" dialog open. */
    private static ActivityController<BookingDetailesActivityNew> onMyWay() throws InterruptedException {
        ActivityController<BookingDetailesActivityNew> screen = Robolectric.buildActivity(BookingDetailesActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), BookingDetailesActivityNew.class).putExtra("bookingID", 1001)).setup();
        idle();
        // On my way shows the dialog fragment tagged leaveNow, which the tests find by that tag.
        screen.get().findViewById(R.id.tv_on_my_way).performClick();
        idle();
        return screen;
    }

    /** The "on my way" dialog open when the booking is recreated (a rotation) closes, with no crash. */
    @Test
    public void anOnMyWayDialogOpenOverARotationCloses() throws Exception {
        ActivityController<BookingDetailesActivityNew> screen = onMyWay();
        assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("leaveNow"));
        // recreate destroys and rebuilds the activity as a configuration change would; afterwards
        // no leaveNow fragment is left.
        BookingDetailesActivityNew details = screen.recreate().get();
        idle();
        assertNull(details.getSupportFragmentManager().findFragmentByTag("leaveNow"));
    }

    /** The navigate dialog open when the booking is recreated (a rotation) still shows the booking's address. */
    @Test
    public void theNavigateDialogOpenOverARotationKeepsTheAddress() throws Exception {
        ActivityController<BookingDetailesActivityNew> screen = onMyWay();
        MainApplication.isConnected = true;
        ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("leaveNow")).getDialog().findViewById(R.id.tv_confirm).performClick();
        idle();
        // After confirming, the leaveNow tag is held by the navigate dialog, and after recreating
        // it still gives a dialog whose address view is shown.
        BookingDetailesActivityNew details = screen.recreate().get();
        idle();
        Dialog navigate = ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("leaveNow")).getDialog();
        assertTrue(navigate.findViewById(R.id.tv_booking_address).isShown());
    }

    @Test
    public void onTheWayTheLocationIsSentAndTheContractorIsCheckedInOnSite() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BookingDetailesActivityNew.class)
                .putExtra("bookingID", 1001);
        BookingDetailesActivityNew details = Robolectric.buildActivity(BookingDetailesActivityNew.class, open).setup().get();
        idle();
        details.findViewById(R.id.tv_on_my_way).performClick();
        idle();
        DialogFragment leaveNow = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("leaveNow");
        assertNotNull(leaveNow);
        Dialog dialog = leaveNow.getDialog();
        MainApplication.isConnected = true;
        dialog.findViewById(R.id.tv_confirm).performClick();
        idle();

        Intent tracking = null;
        Intent started;
        // Drains every recorded service start and keeps the last one aimed at TrackingServiceNew,
        // skipping services started along the way.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (new ComponentName(RuntimeEnvironment.getApplication(), TrackingServiceNew.class).equals(started.getComponent())) {
                tracking = started;
            }
        }
        assertNotNull(tracking);
        // Robolectric only records started services, so the service is created and started by hand
        // with the captured intent.
        ServiceController<TrackingServiceNew> controller = Robolectric.buildService(TrackingServiceNew.class, tracking).create().startCommand(0, 1);
        idle();
        // The fix: the contractor stands at B-1001's address.
        TestWebService.placePhone(-33.8705, 151.2049);
        idle();

        // The user id is matched as the string 11, and the first location sent names booking 1001
        // in its tracking data.
        List<JsonObject> sent = service.store().where("contractor_locations", "user_id", "11");
        assertTrue(sent.toString(), !sent.isEmpty());
        assertTrue(sent.toString(), Json.str(sent.get(0), "tracking_data").contains("1001"));
        JsonObject attendance = service.store().find("booking_attendance", "booking_id", 1001);
        assertNotNull(attendance);
        // The note shows the check-in was made automatically, with no confirmation asked.
        assertEquals("auto check in without confirmations", Json.str(attendance, "notes"));
        controller.destroy();
    }

    @Test
    public void withNoVisitUnderWayTrackingStopsAtOnce() {
        // B-1001 is synced but not started: nothing to track today.
        ServiceController<TrackingServiceNew> controller = Robolectric.buildService(TrackingServiceNew.class).create().startCommand(0, 1);
        // With no booking started, the service stops itself during its first start command.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }
}
