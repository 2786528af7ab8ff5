/*
 * Covers logins and password resets for an email that holds two accounts, through LoginActivity
 * against a local test web service. For such an email the app shows a
 * MultipleRolesInSameCompanyDialog, and pickAccount taps the row whose label ends with the wanted
 * type. Each test then reads the started HelloActivity intent and the stored user id, or the
 * password_resets table. The company-list test builds DialogSelectCompany itself from the
 * service's answer and clicks the fieldworker entry. setUp and tearDown clear login state, pin and
 * restore the JVM time zone, and settle keeps isConnected on while the main looper runs.
 */
package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;

import java.time.Duration;
import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import au.jallemex.app.TestWebService;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.dialog.DialogSelectCompany;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import dk.waxing.app.R;
import server.WebService;

/** C1: the role choice of a login with two accounts, and the reset of a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginRoleAndResetTest {

    private WebService service;
    private String deviceZone;

    @Before
    public void setUp() throws Exception {
        // Started first, as every login and reset request below goes to it.
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        RuntimeEnvironment.getApplication().getSharedPreferences("universal_login_data", 0).edit().clear().commit();
        deviceZone = System.getProperty("user.timezone");
        // The JVM zone matches the store's zone, so login raises no time-zone question.
        System.setProperty("user.timezone", service.store().zone().getId());
    }

    @After
    public void tearDown() {
        // A missing saved value is cleared rather than set, since System.setProperty rejects null.
        if (deviceZone != null) {
            System.setProperty("user.timezone", deviceZone);
        } else {
            System.clearProperty("user.timezone");
        }
        // Resets the cached default so it is read again from the restored property.
        TimeZone.setDefault(null);
    }

    /**
     * isConnected is forced on at the start of every round, since background work can turn it off
     * between rounds.
     */
    private void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            MainApplication.isConnected = true;
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** Taps the row of the account-type dialog that reads "... <type>". */
    private void pickAccount(LoginActivity login, String type) {
        // The role dialog is looked up by tag; null means the app offered no role choice.
        DialogFragment roles = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("MultipleRolesInSameCompanyDialog");
        assertNotNull(roles);
        // Only the RecyclerView's laid-out children are searched, so the wanted row must already
        // be bound.
        RecyclerView list = roles.getDialog().findViewById(R.id.rv_account_type);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.tv_account_type);
            // Matches the text after a space at the end, e.g. a row ending in " Fieldworker" for
            // type "Fieldworker".
            if (row.getText().toString().endsWith(" " + type)) {
                TestWebService.tap(row);
                return;
            }
        }
        // Failing here is clearer than a later check on a login that never finished.
        throw new AssertionError("no row for " + type);
    }

    @Test
    public void userWithTwoRolesPicksTheFieldworkerAccount() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_email)).setText("olivia.office@sparkle.example");
        ((EditText) login.findViewById(R.id.ed_password)).setText("Olivia12345");
        MainApplication.isConnected = true;
        login.findViewById(R.id.btn_login).performClick();
        settle(6);
        // Choosing the field worker account should save user 13, as checked below.
        pickAccount(login, "Fieldworker");
        settle(8);
        Intent hello = shadowOf(login).getNextStartedActivity();
        assertNotNull(hello);
        assertEquals(HelloActivity.class.getName(), hello.getComponent().getClassName());
        assertEquals(13, User.getUserDataBase().getUser_id());
    }

    @Test
    public void forgottenPasswordIsReset() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_email)).setText("sam.fieldworker@sparkle.example");
        // The reset dialog opens with the email already typed on the login screen.
        login.findViewById(R.id.tv_forget_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("sam.fieldworker@sparkle.example", ((EditText) dialog.findViewById(R.id.ed_current_email)).getText().toString());
        MainApplication.isConnected = true;
        // Save sends the reset request once the field holds a well-formed email.
        dialog.findViewById(R.id.tv_save).performClick();
        settle(6);
        // The dialog closes after a successful reset.
        assertTrue(!dialog.isShowing());
        boolean stored = false;
        // The result is or-ed over every row, so any one row with this email and user 11 passes.
        for (JsonElement e : service.store().table("password_resets")) {
            stored |= "sam.fieldworker@sparkle.example".equals(e.getAsJsonObject().get("email").getAsString())
                    && e.getAsJsonObject().get("user_id").getAsInt() == 11;
        }
        assertTrue(stored);
    }

    /**
     * True when any password_resets row has both this email and this user_role; false on an empty
     * table.
     */
    private boolean resetStored(String email, String role) {
        for (JsonElement e : service.store().table("password_resets")) {
            if (email.equals(e.getAsJsonObject().get("email").getAsString()) && role.equals(e.getAsJsonObject().get("user_role").getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void userWithTwoRolesPicksWhichPasswordToReset() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_email)).setText("olivia.office@sparkle.example");
        login.findViewById(R.id.tv_forget_password).performClick();
        MainApplication.isConnected = true;
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_save).performClick();
        settle(4);
        // The reset also asks which role to use. Account Admin must store an office_user reset and
        // no fieldworker one.
        pickAccount(login, "Account Admin");
        settle(4);
        assertTrue(resetStored("olivia.office@sparkle.example", "office_user"));
        assertTrue(!resetStored("olivia.office@sparkle.example", "fieldworker"));
    }

    /** Builds that check the company first (loginWithCheckCompany) list the companies of the login. */
    @Test
    public void companyListLogsInToThePickedAccount() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_email)).setText("olivia.office@sparkle.example");
        ((EditText) login.findViewById(R.id.ed_password)).setText("Olivia12345");
        // The company list is fetched straight from the service rather than through the login
        // screen, and it must hold two entries.
        ArrayList<LoginResponse.CompanyResult> companies = RequestWrapper.getCheckUserInMultiCompanies("olivia.office@sparkle.example", "Olivia12345", "test-device").getCompanyResults();
        assertEquals(2, companies.size());
        DialogSelectCompany.getInstance(companies).show(login.getSupportFragmentManager(), "DialogSelectCompany");
        // One idle lets the fragment create its dialog before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("DialogSelectCompany")).getDialog()).getListView();
        // The fieldworker entry can be first or second, so its index comes from the first entry's
        // role name. If entry 0 is fieldworker, 0 is clicked, otherwise 1.
        int fieldworker = "fieldworker".equals(companies.get(0).getRole_name()) ? 0 : 1;
        // performItemClick needs a view, so one is built from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(fieldworker, null, list), fieldworker, fieldworker);
        settle(8);
        Intent hello = shadowOf(login).getNextStartedActivity();
        assertNotNull(hello);
        assertEquals(HelloActivity.class.getName(), hello.getComponent().getClassName());
        assertEquals(13, User.getUserDataBase().getUser_id());
    }

    /**
     * Depth-first search for a TextView whose whole text equals text; a ViewGroup is searched
     * through all its children, and any other view never matches.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void resetNeedsAKnownEmail() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forget_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextInputLayout field = dialog.findViewById(R.id.tin_current_email);
        // An empty field is rejected in the dialog, with its error set on the TextInputLayout.
        dialog.findViewById(R.id.tv_save).performClick();
        assertEquals("Email is empty", String.valueOf(field.getError()));
        ((EditText) dialog.findViewById(R.id.ed_current_email)).setText("nobody");
        // A value without the form of an email address gets a different error.
        dialog.findViewById(R.id.tv_save).performClick();
        assertEquals("Invalid email address", String.valueOf(field.getError()));
        ((EditText) dialog.findViewById(R.id.ed_current_email)).setText("nobody@sparkle.example");
        MainApplication.isConnected = true;
        // A well-formed but unknown email is sent to the service.
        dialog.findViewById(R.id.tv_save).performClick();
        String refused = "There is no account with the email address nobody@sparkle.example.";
        // Polls for at most 30 settle rounds, about 7.5 seconds of real sleep, and stops once the
        // refusal text appears anywhere in the login window.
        for (int i = 0; i < 30 && !shows(login.getWindow().getDecorView(), refused); i++) {
            settle(1);
        }
        assertTrue(shows(login.getWindow().getDecorView(), refused));
        // A refused email leaves the reset table empty.
        assertEquals(0, service.store().table("password_resets").size());
    }
}
