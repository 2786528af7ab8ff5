/*
 * Drives app screens and the local database to queue work while MainApplication.isConnected is
 * false. It then sets the flag to true, broadcasts to NetworkChangeReceiver, and reads the test
 * web service's store to see whether the queued unavailable period, status change and answer,
 * photo or check-in arrived. Two tests make the first retry fail, by failing uploads or by
 * pointing the app at an unreachable address, and check that the work is kept and sent by a second
 * broadcast. tearDown sets isConnected back to true because it is a static flag shared across
 * tests.
 */
package au.jallemex.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.CalendarActivity;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.db.table.User;
import server.Json;
import server.WebService;

/** S2: an unavailable period saved offline reaches the server when the network comes back. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        Unavailable.delete();
        MainApplication.setLoginUser(null);
        TestWebService.logInContractor(EMAIL, PASSWORD);
    }

    @After
    public void tearDown() {
        MainApplication.isConnected = true;
    }

    /**
     * Alternates real sleeps with advancing the main looper over eight rounds of 250 ms wall time
     * and 500 ms looper time, so work finished on background threads can post results that the
     * main thread then runs.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void anUnavailablePeriodSavedOfflineIsSentWhenBackOnline() throws Exception {
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        idle();
        // The Unavailable button shows a dialog fragment tagged UnavailableDialog, which is looked
        // up by that tag below.
        activity.findViewById(R.id.unavailable).performClick();
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UnavailableDialog");
        assertNotNull(fragment);
        Dialog dialog = fragment.getDialog();
        dialog.findViewById(R.id.tv_next).performClick();
        EditText title = dialog.findViewById(R.id.etUnavailableTitle);
        title.setText("Dentist");
        // Going offline just before OK makes the period get saved locally instead of posted, so
        // the server has no Dentist row yet.
        MainApplication.isConnected = false;
        dialog.findViewById(R.id.tvOk).performClick();
        assertEquals(0, service.store().where("unavailable_events", "title", "Dentist").size());

        // As MainApplication's reachability probe does when the internet answers again.
        MainApplication.isConnected = true;
        Application app = RuntimeEnvironment.getApplication();
        // An explicit intent naming the receiver class delivers the broadcast to it directly, with
        // no connectivity action needed.
        app.sendBroadcast(new Intent(app, NetworkChangeReceiver.class));
        idle();

        assertEquals(1, service.store().where("unavailable_events", "title", "Dentist").size());
    }

    /** B-1001 put On Hold offline, its change form's question answered: the answer reaches the server with the status. */
    @Test
    public void aStatusChangedOfflineIsSentWithItsAnswerWhenBackOnline() throws Exception {
        // The question forms, as the sign-in's sync stores them.
        HelloActivity.saveUpdateBookingQuestion();
        // Loads booking 1001 into the local database so the details screen opened with bookingID
        // 1001 can find it.
        TestWebService.syncBooking(1001);
        Application app = RuntimeEnvironment.getApplication();
        BookingDetailesActivityNew details = Robolectric.buildActivity(BookingDetailesActivityNew.class,
                new Intent(app, BookingDetailesActivityNew.class).putExtra("bookingID", 1001)).setup().get();
        idle();
        // The change-status menu item opens a dialog listing statuses; the loop clicks the entry
        // whose text is On Hold, ignoring case.
        shadowOf(details).clickMenuItem(R.id.btn_change_status);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_status);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equalsIgnoreCase("On Hold")) {
                shadowOf(list).performItemClick(i);
            }
        }
        idle();
        ((EditText) dialog.findViewById(R.id.et_why)).setText("Customer away");
        // Focus is requested and cleared around setText, as a user's typing would do, so any
        // handling tied to focus changes sees the answer.
        EditText answer = ((RecyclerView) dialog.findViewById(R.id.rvQuestion)).getChildAt(0).findViewById(R.id.et_value_long);
        answer.requestFocus();
        answer.setText("Back next week");
        answer.clearFocus();
        // Offline when confirming, so nothing reaches the server; the alert shown next is then
        // confirmed with its positive button.
        MainApplication.isConnected = false;
        dialog.findViewById(R.id.tv_confirm).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, service.store().table("update_booking_answers").size());

        MainApplication.isConnected = true;
        app.sendBroadcast(new Intent(app, NetworkChangeReceiver.class));
        idle();

        // After the broadcast the server holds the new status, and the first answer equals the
        // typed text only once decoded, so answers travel encoded.
        assertEquals("On Hold", Json.str(service.store().find("bookings", "original_booking_id", 1001), "status"));
        JsonObject stored = service.store().table("update_booking_answers").get(0).getAsJsonObject().getAsJsonArray("answers").get(0).getAsJsonObject();
        assertEquals("Back next week", Utils.decodeRequestObjects(Json.str(stored, "answer")));
    }

    /** Back online: the sync that runs then. */
    private static void backOnline() throws InterruptedException {
        MainApplication.isConnected = true;
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, NetworkChangeReceiver.class));
        idle();
    }

    /** A photo of B-1001 saved offline whose upload fails when the network comes back is kept, and sent by the next sync. */
    @Test
    public void aPhotoSavedOfflineWhoseUploadFailsIsSentByTheNextSync() throws Exception {
        TestWebService.syncBooking(1001);
        // A small 40 by 30 JPEG in the cache directory gives the offline image a real file to
        // upload.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "offline.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // As the Photos tab's Add saves it offline.
        ImageOffline offline = new ImageOffline();
        offline.setImagePath(file.getAbsolutePath());
        offline.setComment("Front door");
        offline.setBooking(1001);
        offline.setService(1);
        offline.setTag(1);
        offline.save();

        // Runs the reconnect sync while the service rejects uploads; the block returns null only
        // because it must return a value.
        TestWebService.withUploadsFailing(() -> {
            backOnline();
            return null;
        });
        assertEquals(0, service.store().table("images").size());
        // The failed upload leaves the offline image row in place for the next sync.
        assertEquals(1, ImageOffline.getAllOfflineImages().size());

        backOnline();
        assertEquals(1, service.store().table("images").size());
        // A successful upload sends exactly one image and removes the offline row.
        assertEquals(0, ImageOffline.getAllOfflineImages().size());
    }

    /** A check-in made offline at B-1001 whose post fails when the network comes back stays to send, and the next sync sends it. */
    @Test
    public void aCheckInMadeOfflineWhosePostFailsIsSentByTheNextSync() throws Exception {
        TestWebService.syncBooking(1001);
        // As the job's start saves it offline: the check-in, and the booking left to sync.
        BookingAttendancee checkIn = new BookingAttendancee();
        checkIn.setBooking(1001);
        checkIn.setUser(MainApplication.getLoginUser().getUser_id());
        checkIn.setCheckCase(BookingAttendancee.CHECK_IN);
        checkIn.setCheck_in_time(new Date());
        checkIn.setIs_base(true);
        checkIn.setIs_synced(0);
        checkIn.save();
        Booking.setIsSyncByBookingID(1001, false);

        // A poor network: the server can't be reached.
        TestWebService.point("localhost:1");
        // Nothing listens on port 1 of localhost, so the post fails; the finally block points the
        // app back at the service's site even if backOnline throws, so the next sync and later
        // tests reach it.
        try {
            backOnline();
        } finally {
            TestWebService.point(service.site());
        }
        // is_synced still 0 means the check-in is still waiting to be sent.
        assertEquals(0, MainApplication.bookingAttendanceeDao.queryForAll().get(0).getIs_synced());

        backOnline();
        assertEquals(1, service.store().table("booking_attendance").size());
        assertTrue(Json.str(service.store().table("booking_attendance").get(0).getAsJsonObject(), "check_in_time") != null);
        assertEquals(1, MainApplication.bookingAttendanceeDao.queryForAll().get(0).getIs_synced());
    }
}
