/*
 * Robolectric tests that log a contractor in through LoginActivity, let HelloActivity's sync fill
 * the local tables from the test web service, and then check later refreshes: the sync settings
 * screen, the dashboard's pull to refresh and a fresh app start. setUp starts the service, empties
 * the stored user, payment types, bookings and the SYNCED and COUNT preferences, and sets
 * user.timezone to the zone of the service's store. tearDown restores that zone and
 * MainApplication.sContext. Most tests begin with logInAndSync, then edit rows in service.store()
 * and check that the app's DAOs show the change. settle gives background threads real time and
 * runs delayed main-thread work between steps.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.activity.profile.SyncSettingsActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.PaymentType;
import au.jallemex.app.db.table.User;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.customer.activity.LoginActivity;
import server.Json;
import server.WebService;

/** C2: after a contractor logs in, HelloActivity fills the app's tables from the web service. */
@RunWith(RobolectricTestRunner.class)
public class HelloActivityTest {

    /**
     * The running test web service; tests edit its store() to change what the app downloads next.
     */
    private WebService service;
    /**
     * user.timezone as it was before setUp changed it, or null when it was unset; tearDown
     * restores or clears it to match.
     */
    private String deviceZone;
    /**
     * MainApplication.sContext captured before any test code runs, so tearDown can put it back.
     */
    private Context appContext;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        appContext = MainApplication.sContext;
        // Each test starts with no user and empty payment type and booking tables, so every count
        // asserted later comes from this test's own sync.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        MainApplication.paymentTypeDao.deleteBuilder().delete();
        MainApplication.bookingDao.deleteBuilder().delete();
        Context app = RuntimeEnvironment.getApplication();
        // Clears both preference files so the payment-type flag and the count read at the end of
        // the first test are written by this test's sync.
        app.getSharedPreferences("SYNCED", Context.MODE_PRIVATE).edit().clear().commit();
        app.getSharedPreferences("COUNT", Context.MODE_PRIVATE).edit().clear().commit();
        // The old zone is saved before user.timezone is set to the store's zone.
        deviceZone = System.getProperty("user.timezone");
        System.setProperty("user.timezone", service.store().zone().getId());
    }

    @After
    public void tearDown() {
        if (deviceZone != null) {
            System.setProperty("user.timezone", deviceZone);
        } else {
            System.clearProperty("user.timezone");
        }
        // Passing null drops the cached default zone, so the next lookup reads user.timezone as
        // just restored.
        TimeZone.setDefault(null);
        // GetDataByCount points the app's context at itself.
        MainApplication.sContext = appContext;
    }

    /**
     * Each round sleeps 250 ms of real time for background threads, then runs 500 ms of main
     * looper time for posted and delayed work; settle(8) gives 2 s real and 4 s simulated.
     * isConnected is set true again on every round so the app keeps seeing the device as online.
     */
    private void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            MainApplication.isConnected = true;
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** Logs the contractor in on the login screen and lets HelloActivity's sync run. */
    private void logInAndSync() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_email)).setText("sam.fieldworker@sparkle.example");
        ((EditText) login.findViewById(R.id.ed_password)).setText("Sam12345");
        MainApplication.isConnected = true;
        // Clicking login starts the request; eight rounds let it finish and queue the next
        // activity.
        login.findViewById(R.id.btn_login).performClick();
        settle(8);
        // The login must start HelloActivity, and its intent is passed on unchanged, so
        // HelloActivity gets whatever extras the login put in it.
        Intent hello = shadowOf(login).getNextStartedActivity();
        assertEquals(HelloActivity.class.getName(), hello.getComponent().getClassName());
        HelloActivity helloActivity = Robolectric.buildActivity(HelloActivity.class, hello).setup().get();
        // Sixteen rounds, about 4 s real and 8 s looper time, for the sync; the test then requires
        // that HelloActivity has started another activity.
        settle(16);
        assertNotNull(shadowOf(helloActivity).getNextStartedActivity());
    }

    @Test
    public void loginDownloadsTheListsAndEveryPageOfBookings() throws Exception {
        // With a page size of 3, the 8 bookings counted at the end arrive in pages of 3, 3 and 2,
        // so right after login only the first page's 3 are stored.
        service.store().section("app").addProperty("bookings_page_size", 3);
        logInAndSync();
        assertEquals(3, MainApplication.bookingDao.countOf());
        // Page 1 came with HelloActivity; GetDataByCount fetches the rest in the background.
        Intent more = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GetDataByCount.class.getName(), more.getComponent().getClassName());
        // Robolectric only records started services, so the recorded GetDataByCount intent is run
        // by hand with flags 0 and start id 1.
        Robolectric.buildService(GetDataByCount.class, more).create().startCommand(0, 1);
        settle(8);

        // All of the store's payment types must be stored, the SYNCED flag for payment types must
        // be set, and the COUNT preference must read "0" once the last page is in.
        assertEquals(service.store().table("payment_types").size(), MainApplication.paymentTypeDao.countOf());
        assertEquals(8, MainApplication.bookingDao.countOf());
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app.getSharedPreferences("SYNCED", Context.MODE_PRIVATE).getBoolean("payment-type", false));
        assertEquals("0", app.getSharedPreferences("COUNT", Context.MODE_PRIVATE).getString("count", null));
    }

    @Test
    public void syncSettingsDownloadsTheCheckedListAgain() throws Exception {
        logInAndSync();
        // After the login sync, the server's list loses its last payment type and gains EFTPOS
        // with id 5; only a fresh download can show EFTPOS and drop Cheque.
        JsonArray types = service.store().table("payment_types");
        types.remove(types.size() - 1);
        types.add(Json.obj("id", 5, "name", "EFTPOS"));
        SyncSettingsActivity settings = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
        RecyclerView list = settings.findViewById(R.id.rv_sync_settings);
        // Ticks only the row labelled with the payment types string, so the sync below is asked
        // for that one list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_settings)).getText().toString().equals(settings.getString(R.string.payment_types))) {
                TestWebService.tapInView(row.findViewById(R.id.cb_settings));
            }
        }
        MainApplication.isConnected = true;
        // The Sync now tap runs with isConnected set just before it; four rounds let the download
        // finish.
        settings.findViewById(R.id.tv_sync_now).performClick();
        settle(4);
        List<String> names = new ArrayList<>();
        for (PaymentType type : MainApplication.paymentTypeDao.queryForAll()) {
            names.add(type.getName());
        }
        assertTrue(names.toString(), names.contains("EFTPOS"));
        assertTrue(names.toString(), !names.contains("Cheque"));
    }

    /** C2: on a phone on its side, the settings ticked at the end of the list stay ticked after a look back up to "All". */
    @Test
    @Config(qualifiers = "+land")
    public void tickedSettingsStayTickedAfterScrolling() throws Exception {
        // No login is needed here, because only the settings list is under test.
        SyncSettingsActivity settings = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
        RecyclerView list = settings.findViewById(R.id.rv_sync_settings);
        // Scrolls to the end and ticks every row then on screen, scrolls back one position at a
        // time to 0 so that row views get rebound to other positions, then returns to the end. The
        // last row's box must still be checked.
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TestWebService.tapInView(list.getChildAt(i).findViewById(R.id.cb_settings));
        }
        for (int i = last; i >= 0; i--) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.scrollToPosition(last);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) list.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.cb_settings)).isChecked());
    }

    @Test
    public void pullToRefreshFetchesAChangedBooking() throws Exception {
        logInAndSync();
        // The dashboard is opened with notFirstVisit false, and its own sync is allowed to finish
        // before the server row changes.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ContractorDashBoardNew.class).putExtra("notFirstVisit", false);
        ContractorDashBoardNew dashboard = Robolectric.buildActivity(ContractorDashBoardNew.class, open).setup().get();
        settle(4);
        // The change comes a second after the dashboard's own sync (the server counts in seconds).
        Thread.sleep(1000);
        JsonObject booking = service.store().find("bookings", "original_booking_id", 1002);
        booking.addProperty("description", "Steam clean of the shop carpet and the rug");
        service.store().touch(booking);
        MainApplication.isConnected = true;
        // TestWebService.pull drags the dashboard's scroll view down to start the refresh.
        TestWebService.pull(dashboard.findViewById(R.id.dashScrollview_new));
        settle(4);
        // Booking 1002 is read back by id; the new text can only come from a fetch made after the
        // change.
        assertEquals("Steam clean of the shop carpet and the rug", MainApplication.bookingDao.queryForId(1002).getDescription());
    }

    @Test
    public void appStartFetchesAChangedBooking() throws Exception {
        logInAndSync();
        JsonObject booking = service.store().find("bookings", "original_booking_id", 1002);
        booking.addProperty("description", "Steam clean of the shop rug");
        service.store().touch(booking);
        Context app = RuntimeEnvironment.getApplication();
        // Sets the customer on-boarding flag to false, then launches SplashScreenActivity with the
        // package's launch intent, the one the launcher uses.
        app.getSharedPreferences("customer_app_on_boarding", Context.MODE_PRIVATE).edit()
                .putBoolean("show_customer_app_on_boarding", false).commit();
        Robolectric.buildActivity(SplashScreenActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        settle(4);
        // No pull or sync-now happens here, so the changed description must come from the fetch
        // made at app start.
        assertEquals("Steam clean of the shop rug", MainApplication.bookingDao.queryForId(1002).getDescription());
    }
}
