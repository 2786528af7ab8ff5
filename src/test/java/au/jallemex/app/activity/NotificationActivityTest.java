package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.User;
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
        MainApplication.allNotificationDao.deleteBuilder().delete();
        logIn();
    }

    /** As LoginActivity.loginFieldworkerProcess and openDownloadDataActivity store the contractor. */
    private void logIn() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        LoginResponse result = RequestWrapper.getLogin(EMAIL, PASSWORD, "a1b2c3d4e5f60718",
                Integer.parseInt(Constants.COMPANY_ID), "fieldworker");
        assertNotNull(result);
        assertTrue(result.getAuthrezed());
        LoginResponse.ResultObject r = result.getResultObject();
        User user = new User();
        user.setEmail(EMAIL);
        user.setPassword(PASSWORD);
        user.setAccess_token(r.getAccess_token());
        user.setUser_id(r.getUser_id());
        user.setUsername(r.getDisplay_name());
        user.setCompany_id(r.getCompany().getCompany_id());
        user.setCompany_name(r.getCompany().getCompany_name());
        user.setCurrency_id(r.getCurrency().getCurrency_id());
        user.setCurrency_symbol(r.getCurrency().getCurrency_symbol());
        user.setCurrency_acronym(r.getCurrency().getCurrency_acronym());
        user.setTime_format(r.getDateTime_format().getTime_format());
        user.setDate_format(r.getDateTime_format().getDate_format());
        user.setUser_time_zone(r.getTimezone());
        user.setNew_user(r.isStep_indicator());
        MainApplication.userDao.createOrUpdate(user);
        MainApplication.setLoginUser(User.getByUsernameAndPassword(EMAIL, PASSWORD));
    }

    /**
     * Lets the background work run. The app's reachability probe asks a fixed outside host that
     * can't be reached here and turns isConnected off on the main looper: the device is online.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            MainApplication.isConnected = true;
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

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
        MainApplication.isConnected = true;
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        settle(8);
        List<String> shown = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains("End of lease clean tomorrow")));
    }

    @Test
    public void openingANotificationMarksItReadOnTheServer() throws Exception {
        GetAllBookingResponse booking = RequestWrapper.getDataByID(au.jallemex.app.Utils.Utils.DiscussionType.booking, 1003);
        assertNotNull(booking);
        Booking.saveBookings(booking.getResultAllBookingObject().getBookings());
        MainApplication.isConnected = true;
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        settle(8);
        RecyclerView list = activity.findViewById(R.id.list_notification);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txt_notification);
            if (text.getText().toString().contains("End of lease clean tomorrow")) {
                row = list.getChildAt(i);
            }
        }
        assertNotNull(row);
        row.findViewById(R.id.list_item_notification_llRowContainer).performClick();
        settle(4);
        assertTrue(Json.flag(service.store().find("notifications", "notification_id", 1), "read"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(BookingDetailesActivityNew.class.getName(), next.getComponent().getClassName());
        assertEquals(1003, next.getIntExtra("bookingID", 0));
    }
}
