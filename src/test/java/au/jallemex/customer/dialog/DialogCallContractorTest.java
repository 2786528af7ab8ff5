/*
 * Checks both ways a customer reaches a phone number: from a booking's chat, a sheet lists a row
 * for each field worker on the booking, and from the support screen, a company dialog lists its
 * numbers. In both, tapping a row must start the system dialer with that number rather than place
 * the call. setUp logs in through the login request and stores the result as the login screen
 * does, skipping the login UI, and each test then builds its screen from an intent and reads the
 * started activity back from the Robolectric shadow.
 */
package au.jallemex.customer.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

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
import au.jallemex.customer.activity.DiscussionBookingActivity;
import au.jallemex.customer.activity.LoginActivity;
import au.jallemex.customer.activity.MenuItemsActivity;
import dk.waxing.app.R;
import server.WebService;

/** U16: the customer calls the booking's field worker from its chat, or the company from support (no calling account: the dialer). */
@RunWith(RobolectricTestRunner.class)
public class DialogCallContractorTest {

    private WebService service;

    @Before
    public void setUp() throws Exception {
        // A fresh test web service, with the stored user and the application's login user cleared
        // so no earlier login carries over.
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        FormBody.Builder body = new FormBody.Builder();
        body.add("password", "Chris12345");
        body.add("email", "chris.customer@sparkle.example");
        // Calls the login request directly and parses its JSON; setPreferenceData then saves it as
        // a successful login would, so the screens below find a logged-in customer.
        CustomerLoginResponse login = MainApplication.gson.fromJson(RequestWrapper.loginCustomer(body), CustomerLoginResponse.class);
        LoginActivity.setPreferenceData(Robolectric.buildActivity(LoginActivity.class).setup().get(), login);
        settle(4);
        // Set after the login has run, so the screens opened below start with it on.
        MainApplication.isConnected = true;
    }

    /**
     * Sleeps 250 ms of real time for background requests, then runs the main looper 500 ms ahead,
     * so each round lets one batch of replies reach the UI.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void customerCallsTheFieldworkerFromTheBookingChat() throws Exception {
        // As the chats list opens a booking's chat.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussionBookingActivity.class)
                .putExtra("booking_num", "B-1001").putExtra("booking_id", 1001).putExtra("customer_id", 21)
                .putExtra("access_token", RuntimeEnvironment.getApplication().getSharedPreferences("CUSTOMER_SETTING", 0).getString("access_code", ""))
                .putExtra("booking_status", "").putExtra("customer_name", "").putExtra("isFromChat", true);
        DiscussionBookingActivity chat = Robolectric.buildActivity(DiscussionBookingActivity.class, intent).setup().get();
        settle(6);
        MainApplication.isConnected = true;
        // The phone icon opens the call sheet once the booking's details have loaded, hence the
        // settle before it.
        chat.txtPhone.performClick();
        settle(6);

        DialogCallContractor sheet = (DialogCallContractor) chat.getSupportFragmentManager().findFragmentByTag("callContractor");
        LinearLayout rows = sheet.getDialog().findViewById(R.id.rootLinear);
        // From the chat: no company row, one row for the booking's one field worker.
        assertEquals(1, rows.getChildCount());
        assertEquals("Call Sam", ((TextView) rows.getChildAt(0).findViewById(R.id.tvContractorName)).getText().toString());
        rows.getChildAt(0).performClick();

        // ACTION_DIAL opens the dialer with the number filled in and places no call, so it needs
        // no call permission.
        Intent dial = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+61 400 111 222", dial.getData().toString());
    }

    @Test
    public void customerCallsTheCompanyFromSupport() throws Exception {
        // fragmentType 3 opens the menu activity on its support page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuItemsActivity.class).putExtra("fragmentType", 3);
        MenuItemsActivity support = Robolectric.buildActivity(MenuItemsActivity.class, intent).setup().get();
        settle(4);
        support.findViewById(R.id.ll_call).performClick();
        settle(2);

        // The company dialog is found by its tag; tapping its first mobile row must start the
        // dialer.
        CallCompanyDialog sheet = (CallCompanyDialog) support.getSupportFragmentManager().findFragmentByTag("callToCustomerDialog");
        sheet.getDialog().findViewById(R.id.ll_mobile1).performClick();

        Intent dial = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part is the number after "tel:", so this checks the digits and
        // spacing passed to the dialer.
        assertEquals("+61 400 000 000", dial.getData().getSchemeSpecificPart());
    }
}
