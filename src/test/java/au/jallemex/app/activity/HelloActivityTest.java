package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.customer.activity.LoginActivity;
import server.WebService;

/** C2: after a contractor logs in, HelloActivity fills the app's tables from the web service. */
@RunWith(RobolectricTestRunner.class)
public class HelloActivityTest {

    private WebService service;
    private String deviceZone;
    private Context appContext;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        appContext = MainApplication.sContext;
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        MainApplication.paymentTypeDao.deleteBuilder().delete();
        MainApplication.bookingDao.deleteBuilder().delete();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("SYNCED", Context.MODE_PRIVATE).edit().clear().commit();
        app.getSharedPreferences("COUNT", Context.MODE_PRIVATE).edit().clear().commit();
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
        TimeZone.setDefault(null);
        // GetDataByCount points the app's context at itself.
        MainApplication.sContext = appContext;
        service.stop();
    }

    private void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            MainApplication.isConnected = true;
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void loginDownloadsTheListsAndEveryPageOfBookings() throws Exception {
        service.store().section("app").addProperty("bookings_page_size", 3);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_email)).setText("sam.fieldworker@sparkle.example");
        ((EditText) login.findViewById(R.id.ed_password)).setText("Sam12345");
        login.findViewById(R.id.btn_login).performClick();
        settle(8);
        Intent hello = shadowOf(login).getNextStartedActivity();
        HelloActivity helloActivity = Robolectric.buildActivity(HelloActivity.class, hello).setup().get();
        settle(16);
        assertNotNull(shadowOf(helloActivity).getNextStartedActivity());
        assertEquals(3, MainApplication.bookingDao.countOf());
        // Page 1 came with HelloActivity; GetDataByCount fetches the rest in the background.
        Intent more = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GetDataByCount.class.getName(), more.getComponent().getClassName());
        Robolectric.buildService(GetDataByCount.class, more).create().startCommand(0, 1);
        settle(8);

        assertEquals(service.store().table("payment_types").size(), MainApplication.paymentTypeDao.countOf());
        assertEquals(7, MainApplication.bookingDao.countOf());
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app.getSharedPreferences("SYNCED", Context.MODE_PRIVATE).getBoolean("payment-type", false));
        assertEquals("0", app.getSharedPreferences("COUNT", Context.MODE_PRIVATE).getString("count", null));
    }
}
