/*
 * Logs a contractor in through LoginActivity against a local test web service and checks where the
 * app goes next. setUp empties the stored user, the static login user and the universal_login_data
 * preferences, gives the device an ANDROID_ID and sets the JVM time zone to the store's zone.
 * tearDown restores that property and resets the cached default TimeZone. logIn types the
 * credentials, taps login and settles, after which each test reads the started intent, the error
 * dialog or the user row.
 */
package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.TestWebService;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import dk.waxing.app.R;
import server.WebService;

/** C1: a contractor logs in on the one login screen (reached from CustomerLoginNewActivity's log in). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The test web service; its store also supplies the company's time zone used in setUp.
     */
    private WebService service;
    /**
     * The user.timezone value from before the test, restored in tearDown; null when the property
     * was unset.
     */
    private String deviceZone;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        // The app's statics and its open database outlive one test in this JVM.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        // Clears saved login data so one test's login cannot carry into the next.
        RuntimeEnvironment.getApplication().getSharedPreferences("universal_login_data", 0).edit().clear().commit();
        // A device has an ANDROID_ID; Robolectric's starts empty.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        // The device is in the company's zone, so the login asks nothing about time zones.
        deviceZone = System.getProperty("user.timezone");
        System.setProperty("user.timezone", service.store().zone().getId());
    }

    @After
    public void tearDown() {
        // A null saved value means the property was absent, so it is cleared; System.setProperty
        // throws on a null value.
        if (deviceZone != null) {
            System.setProperty("user.timezone", deviceZone);
        } else {
            System.clearProperty("user.timezone");
        }
        // TimeZone caches its default, and passing null makes the next lookup read the restored
        // user.timezone again.
        TimeZone.setDefault(null);
    }

    /**
     * Lets the background work run. The app's reachability probe asks a fixed outside host that
     * can't be reached here and turns isConnected off on the main looper: the device is online.
     */
    private void settle(int rounds) throws InterruptedException {
        // Each round is 250 ms of real sleep plus 500 ms of looper time, so settle(8) sleeps about
        // two seconds and settle(16) about four.
        for (int i = 0; i < rounds; i++) {
            MainApplication.isConnected = true;
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private LoginActivity logIn(String email, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No progress bar may be visible before login is tapped.
        assertEquals("[]", TestWebService.shown(login.getWindow().getDecorView(), R.id.pb_login).toString());
        ((EditText) login.findViewById(R.id.ed_email)).setText(email);
        ((EditText) login.findViewById(R.id.ed_password)).setText(password);
        MainApplication.isConnected = true;
        // Clicked only after isConnected is forced on, so the app sends the login request.
        login.findViewById(R.id.btn_login).performClick();
        settle(8);
        return login;
    }

    @Test
    public void contractorLogsInAndReachesTheDashboard() throws Exception {
        // The field worker's account, which the store holds as user 11.
        LoginActivity login = logIn("sam.fieldworker@sparkle.example", "Sam12345");
        Intent hello = shadowOf(login).getNextStartedActivity();
        assertNotNull(hello);
        assertEquals(HelloActivity.class.getName(), hello.getComponent().getClassName());
        User user = User.getUserDataBase();
        assertNotNull(user);
        assertEquals("sam.fieldworker@sparkle.example", user.getEmail());
        // The logged-in user is saved to the database with the store's id.
        assertEquals(11, user.getUser_id());

        HelloActivity helloActivity = Robolectric.buildActivity(HelloActivity.class, hello).setup().get();
        // HelloActivity does more work before moving on, so it gets twice the settling of a login.
        settle(16);
        Intent next = shadowOf(helloActivity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ContractorDashBoardNew.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity login = logIn("sam.fieldworker@sparkle.example", "wrong-password");
        // The error dialog is found by its fragment tag, and its message is read from its
        // arguments.
        DialogFragment error = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("MsgshowErrorDialog");
        assertNotNull(error);
        assertEquals("The email address or password is incorrect.", error.getArguments().getString("message"));
        // A refused login starts no activity and saves no user.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(User.getUserDataBase());
    }

    @Test
    public void logoutLeavesNoUserAndOpensLogin() throws Exception {
        logIn("sam.fieldworker@sparkle.example", "Sam12345");
        assertNotNull(User.getUserDataBase());
        // The dashboard is opened directly from an intent, as the app starts it after a login.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ContractorDashBoardNew.class).putExtra("notFirstVisit", false);
        ContractorDashBoardNew dashboard = Robolectric.buildActivity(ContractorDashBoardNew.class, open).setup().get();
        settle(4);
        // Logout is a menu item, clicked through the shadow activity.
        shadowOf(dashboard).clickMenuItem(R.id.btn_logout);
        settle(2);
        // Both the database row and the static login user must be gone.
        assertNull(User.getUserDataBase());
        assertNull(MainApplication.getLoginUser());
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
