/*
 * Runs the e-mail and Facebook sign-ups against a test web service and checks what reaches its
 * customers table. fill builds a fresh screen, asserts its idle state, types the five fields and
 * marks the app online. Each e-mail test then clicks sign-up, lets settle run background and
 * looper work, and looks the customer up by e-mail. A valid form must store the names and mobile
 * and start the login screen with the new e-mail. A form with an empty last name and an e-mail
 * lacking a dot after the @ must show field errors and post nothing.
 */
package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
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
import dk.waxing.app.R;
import server.WebService;

/** U2: a customer creates an account by e-mail and goes on to log in with it, or signs up with Facebook. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {

    private WebService service;

    /**
     * The server starts before the stored and in-memory users are cleared, so each test begins
     * with no one signed in.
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
     * Eight rounds of a 250 ms real sleep and 500 ms of looper time, about 2 s wall and 4 s looper
     * in all, for the sign-up request and its callbacks.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * A linear scan of the customers table comparing email1 without regard to case. It returns the
     * first match, or null when none matches, which the invalid-form test relies on.
     */
    private JsonObject customer(String email) {
        for (JsonElement e : service.store().table("customers")) {
            // getAsString is called on email1 of every row, so each stored customer must have that
            // field or the scan throws.
            if (email.equalsIgnoreCase(e.getAsJsonObject().get("email1").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Returns the screen unsubmitted, so each test decides what to check before clicking.
     */
    private CreateAccountActivity fill(String first, String last, String mobile, String email, String password) {
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // No spinner yet; the mobile's country code is offered by name.
        assertEquals("[]", TestWebService.shown(activity.getWindow().getDecorView(), R.id.pb_SignUp, R.id.ll_country_code).toString());
        // Before any code is chosen, the picker's label must read the add-country-code string.
        assertEquals(activity.getString(R.string.add_country_code), ((TextView) activity.findViewById(R.id.tv_add_country_code_mobile1)).getText().toString());
        ((EditText) activity.findViewById(R.id.customer_activity_create_account_etFirstName)).setText(first);
        ((EditText) activity.findViewById(R.id.customer_activity_create_account_etLastName)).setText(last);
        ((EditText) activity.findViewById(R.id.customer_activity_create_account_etMobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.customer_activity_create_account_etEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.customer_activity_create_account_etPassword)).setText(password);
        // The app's internet probe asks an outside host, which a test can't reach: the screen is taken to be online.
        MainApplication.isConnected = true;
        return activity;
    }

    @Test
    public void signUpByEmailStoresTheCustomerAndGoesOnToLogIn() throws Exception {
        CreateAccountActivity activity = fill("Nina", "Newcomer", "0412345678", "nina.newcomer@sparkle.example", "Nina12345");
        // performClick runs the button's listener directly.
        activity.findViewById(R.id.customer_activity_create_account_btnSignUp).performClick();
        settle();

        JsonObject stored = customer("nina.newcomer@sparkle.example");
        assertNotNull(stored);
        assertEquals("Nina", stored.get("first_name1").getAsString());
        assertEquals("Newcomer", stored.get("last_name1").getAsString());
        // The number must come back unchanged, leading zero included, under mobile1updated.
        assertEquals("0412345678", stored.get("mobile1updated").getAsString());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("nina.newcomer@sparkle.example", next.getStringExtra("createdEmail"));
        // Besides the e-mail, the login screen is told it was reached from sign-up.
        assertTrue(next.getBooleanExtra("isLoggingUsingCreateAccount", false));
    }

    @Test
    public void anEmptyRequiredFieldIsMarkedAndNothingIsPosted() throws Exception {
        // Counted before the screen is built, so a row added by the failed submit would change the
        // size.
        int before = service.store().table("customers").size();
        // Two problems at once, an empty last name and an e-mail with no dot after the @, so both
        // field errors come from one click.
        CreateAccountActivity activity = fill("Nina", "", "0412345678", "nina.newcomer@sparkle", "Nina12345");
        // The top note must hold the instruction text before anything is submitted.
        assertEquals("Fill in your details to create your account.", ((TextView) activity.findViewById(R.id.customer_activity_create_account_tvTopNote)).getText().toString());
        activity.findViewById(R.id.customer_activity_create_account_btnSignUp).performClick();
        settle();

        TextInputLayout lastName = activity.findViewById(R.id.customer_activity_create_account_tilLastName);
        // String.valueOf turns a missing error into the text null, so the comparison fails instead
        // of throwing.
        assertEquals(activity.getString(R.string.required), String.valueOf(lastName.getError()));
        TextInputLayout email = activity.findViewById(R.id.customer_activity_create_account_tilEmail);
        assertEquals("Please enter a valid email address.", String.valueOf(email.getError()));
        // Nothing posted: the table size is unchanged, no row has the typed e-mail, and no next
        // screen starts.
        assertEquals(before, service.store().table("customers").size());
        assertNull(customer("nina.newcomer@sparkle"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theBackArrowLeavesTheScreen() {
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // The arrow must carry the Back string as its content description, which is what screen
        // readers announce.
        assertEquals(activity.getString(R.string.Back), String.valueOf(activity.findViewById(R.id.customer_activity_create_account_tvBack).getContentDescription()));
        TestWebService.tap(activity.findViewById(R.id.customer_activity_create_account_tvBack));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUpWithFacebookStoresTheCustomerAndSignsIn() throws Exception {
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // The row reads Sign up with facebook, without the Facebook button's own label; a tap on it signs in there.
        assertEquals("[customer_activity_create_account_tvSignUpWithFacebook]", TestWebService.shown(activity.getWindow().getDecorView(),
                R.id.customer_activity_create_account_tvSignUpWithFacebook, R.id.customer_activity_create_account_btnSignUpWithFacebook).toString());
        // The tap goes on the surrounding row, not the hidden Facebook button. The helper is also
        // passed a Facebook user id, first and last names and an e-mail.
        TestWebService.signInWithFacebook(activity, activity.findViewById(R.id.rl_sign_up_via_facebook),
                "10150000000000002", "Nina", "Newcomer", "nina.newcomer@sparkle.example");
        settle();

        JsonObject stored = customer("nina.newcomer@sparkle.example");
        assertNotNull(stored);
        // The stored row must hold the Facebook uid, and name must hold the two names joined by
        // one space.
        assertEquals("10150000000000002", stored.get("_facebook_uid").getAsString());
        assertEquals("Nina Newcomer", stored.get("name").getAsString());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        // Unlike e-mail sign-up, Facebook sign-up goes straight to the customer menu, not the
        // login screen.
        assertEquals(MenuItemsActivity.class.getName(), next.getComponent().getClassName());
    }
}
