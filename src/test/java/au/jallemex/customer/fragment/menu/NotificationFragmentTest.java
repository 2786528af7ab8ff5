/*
 * Checks that the notifications screen, opened as MenuItemsActivity with fragmentType 5, lists the
 * logged-in customer's notifications and none belonging to the field worker. setUp starts the test
 * web service and clears any stored user. It then logs the customer in by calling
 * RequestWrapper.loginCustomer directly and storing the parsed response through
 * LoginActivity.setPreferenceData, and waits for the application's detector flag. The test builds
 * the activity and runs the main looper for a fixed time. It then gathers the text of every
 * visible TextView under the notification list through the recursive texts helper and checks one
 * expected booking line, the absence of another booking number, and that no error, empty or
 * loading view shows.
 */
package au.jallemex.customer.fragment.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.TestWebService;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.activity.LoginActivity;
import au.jallemex.customer.activity.MenuItemsActivity;
import dk.waxing.app.R;
import server.WebService;

/** U18: the customer's notifications, opened from the hub (fragmentType 5). */
@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        // Clearing both the stored user and the in-memory login user makes each test begin logged
        // out, whatever an earlier test left behind.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        // Gives the device a fixed Android ID before the login request and its stored data are
        // made.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        // Logged in as LoginActivity leaves it after login-customer.
        FormBody.Builder body = new FormBody.Builder();
        body.add("password", "Chris12345");
        body.add("email", "chris.customer@sparkle.example");
        // The raw response string is parsed with the application's shared Gson. The assertion that
        // follows stops setup at once if the login was refused, rather than letting the screen
        // fail later for an unclear reason.
        CustomerLoginResponse login = MainApplication.gson.fromJson(RequestWrapper.loginCustomer(body), CustomerLoginResponse.class);
        assertTrue(login.getAuthrezed());
        LoginActivity.setPreferenceData(Robolectric.buildActivity(LoginActivity.class).setup().get(), login);
        // Polls at most 20 times, each a 250 ms real sleep plus an idle of the main looper, so at
        // most about 5 s. Posted work can run until MainApplication.detectorInitialized turns
        // true. If it never does, the loop simply ends and setup carries on.
        for (int i = 0; i < 20 && !MainApplication.detectorInitialized; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more sleep and idle after the loop, so that work posted right after the flag changed
        // also runs.
        Thread.sleep(250);
        shadowOf(Looper.getMainLooper()).idle();
        // Forced last, after all looper work, so the screen's load sees the device as connected
        // whatever that work set.
        MainApplication.isConnected = true;
    }

    /**
     * Walks the tree depth first and appends each visible TextView's text in layout order. A view
     * that is not VISIBLE is skipped along with all of its children, so hidden rows and hidden
     * panels add nothing.
     */
    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void showsTheCustomersNotifications() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuItemsActivity.class).putExtra("fragmentType", 5);
        MenuItemsActivity activity = Robolectric.buildActivity(MenuItemsActivity.class, intent).setup().get();
        // A fixed 12 rounds of 250 ms real sleep and 500 ms of main-looper time, about 3 s real
        // and 6 s of looper clock. This gives the request time to return and the list time to
        // bind.
        for (int i = 0; i < 12; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        List<String> shown = new ArrayList<>();
        // Only text under rv_notification is gathered. The list's toString is each assertion's
        // message, so a failure prints what was on screen.
        texts(activity.findViewById(R.id.rv_notification), shown);
        assertTrue(shown.toString(), shown.contains("B-1001: your clean today at 09:00 is confirmed."));
        // Only the customer's own: none of the field worker's.
        assertTrue(shown.toString(), shown.stream().noneMatch(t -> t.contains("B-1003")));
        // No error, "no data" or loading view under them.
        assertEquals("[]", TestWebService.shown(activity.getWindow().getDecorView(), R.id.ll_error, R.id.ll_no_data,
                R.id.activity_notification_pbLoad).toString());
    }
}
