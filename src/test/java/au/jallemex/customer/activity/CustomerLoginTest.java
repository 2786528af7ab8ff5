/*
 * Exercises the customer login screen against a test web service. logIn builds the screen, types
 * the e-mail and password and marks the app online. It then clicks login and waits through eight
 * rounds of sleeping and looper idling. A correct password must start the customer menu and set
 * the preference marking an account login. A wrong one must start nothing, show the error dialog
 * with the server's message and leave that preference false. A Facebook sign-in from the same
 * screen must create a customer row under the Facebook uid and also reach the menu.
 */
package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.TestWebService;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import dk.waxing.app.R;
import server.WebService;

/** U2: a customer logs in by e-mail or with Facebook on the one login screen and lands on the customer menu. */
@RunWith(RobolectricTestRunner.class)
public class CustomerLoginTest {

    private WebService service;

    /**
     * Order matters: the server starts, both stored and in-memory users are cleared, and the
     * device gets an id before any screen is built.
     */
    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        // A device always has an ANDROID_ID (the app sends it as uuid); Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    }

    /**
     * The connectivity flag is set just before the click, after the screen's setup has run.
     */
    private LoginActivity logIn(String email, String password) throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ed_email)).setText(email);
        ((EditText) activity.findViewById(R.id.ed_password)).setText(password);
        // The app's internet probe asks an outside host, which a test can't reach: the screen is taken to be online.
        MainApplication.isConnected = true;
        activity.findViewById(R.id.btn_login).performClick();
        // About 2 s of real sleep and 4 s of looper time in all, for the login request and its
        // callbacks.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Returned after the wait, so callers assert only on what followed the click.
        return activity;
    }

    @Test
    public void customerLogsInByEmailAndLandsOnTheMenu() throws Exception {
        LoginActivity activity = logIn("chris.customer@sparkle.example", "Chris12345");
        // The Facebook button shares this screen, so its label is checked on the e-mail path too.
        assertEquals("Continue with Facebook", ((TextView) activity.findViewById(R.id.btn_login_with_facebook)).getText().toString());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MenuItemsActivity.class.getName(), next.getComponent().getClassName());
        // Reaching the menu is not enough: the account-login preference must also be set.
        assertTrue(CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(activity));
    }

    @Test
    public void aWrongPasswordKeepsTheCustomerOnTheLoginScreen() throws Exception {
        LoginActivity activity = logIn("chris.customer@sparkle.example", "wrong-password");

        assertNull(shadowOf(activity).getNextStartedActivity());
        // The dialog is found by its fragment tag, and its message is read from its arguments, not
        // its views.
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MsgshowErrorDialog");
        assertNotNull(error);
        assertEquals("The email address or password is incorrect.", error.getArguments().getString("message"));
        // A failed login must leave the account-login preference false as well as keep the screen.
        assertFalse(CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(activity));
    }

    @Test
    public void continueWithFacebookMakesTheAccountAndLandsOnTheMenu() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestWebService.signInWithFacebook(activity, activity.findViewById(R.id.btn_login_with_facebook), "10150000000000001",
                "Fay", "Booker", "fay.booker@sparkle.example");
        // The same wait as in logIn, since the Facebook flow also runs background work.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        // get(0) throws when no row has this uid, so a missing account fails here.
        JsonObject stored = service.store().where("customers", "_facebook_uid", "10150000000000001").get(0);
        assertEquals("fay.booker@sparkle.example", stored.get("email1").getAsString());
        assertEquals("Fay Booker", stored.get("name").getAsString());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MenuItemsActivity.class.getName(), next.getComponent().getClassName());
        // The Facebook login sets the same account-login preference as the e-mail path.
        assertTrue(CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(activity));
    }
}
