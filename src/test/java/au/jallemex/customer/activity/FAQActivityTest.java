/*
 * Robolectric test of the support area as a logged-in customer: it logs in through the
 * LoginActivity form against the test web service, opens the FAQ list from MenuItemsActivity with
 * fragmentType 3, then one question's details, the terms and the send-email screen. Each screen
 * after the first is built from the intent its predecessor started, except the email screen, which
 * gets the email, customer id and access token from the login's CUSTOMER_SETTING preferences by
 * hand. The sent message is checked in the server's outbox table. settle alternates short sleeps
 * with main-looper idling so replies are handled before assertions.
 */
package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import au.jallemex.app.TestWebService;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.db.table.User;
import dk.waxing.app.R;
import server.WebService;

/** U22: a customer reads the general FAQs, opens one, reads the terms and e-mails the company. */
@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest {

    private WebService service;

    @Before
    public void setUp() throws Exception {
        // The user row and logged-in user are cleared so the test really logs in through the form.
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
    }

    /**
     * Each round sleeps 250 ms of wall time for background replies, then runs main-looper work due
     * within 500 ms; settle(8) is about 2 s real and 4 s looper time.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void customerReadsAnFaqAndEmailsTheCompany() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_email)).setText("chris.customer@sparkle.example");
        ((EditText) login.findViewById(R.id.ed_password)).setText("Chris12345");
        // The app's own internet probe may still be answering: the screen is taken to be online.
        MainApplication.isConnected = true;
        // After the click the login request runs; eight rounds let its reply be stored in
        // preferences.
        login.findViewById(R.id.btn_login).performClick();
        settle(8);
        SharedPreferences shared = login.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        // -1 is returned only if the login stored no customer id.
        int customerId = shared.getInt("customer_id", -1);

        // From the support screen, as the customer goes.
        MenuItemsActivity support = Robolectric.buildActivity(MenuItemsActivity.class,
                new Intent(login, MenuItemsActivity.class).putExtra("fragmentType", 3)).setup().get();
        settle(2);
        // The FAQ row starts FAQActivity, caught and built from its intent.
        TestWebService.tap(support.findViewById(R.id.rl_faq));
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, shadowOf(support).getNextStartedActivity()).setup().get();
        settle(6);

        // The server's general FAQs fill three rows.
        assertEquals(3, faq.rvFaqQuestions.getAdapter().getItemCount());
        // The questions only: no error, "no data" or search bar (opened by its icon) over them.
        assertEquals("[]", TestWebService.shown(faq.getWindow().getDecorView(), R.id.ll_error, R.id.ll_no_data_faqs,
                R.id.floating_search_view).toString());
        // Position 1 is the second question.
        android.view.View row = faq.rvFaqQuestions.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("How do I pay?", ((TextView) row.findViewById(R.id.tv_faq_question)).getText().toString());
        row.findViewById(R.id.rl_faq).performClick();

        Intent detailsIntent = shadowOf(faq).getNextStartedActivity();
        assertEquals(FAQDetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
        FAQDetailsActivity details = Robolectric.buildActivity(FAQDetailsActivity.class, detailsIntent).setup().get();
        assertEquals("How do I pay?", details.tv_faq_question.getText().toString());
        // The answer is loaded into the WebView with loadDataWithBaseURL; the shadow records the
        // last data passed.
        assertTrue(shadowOf(details.wv_faq_answer).getLastLoadDataWithBaseURL().data
                .contains("Pay by card in the app once your invoice is ready, or pay the field worker on the day."));

        // The terms, read as the company wrote them, with no error or "no data" under them.
        TestWebService.tap(support.findViewById(R.id.rl_term_and_conditions));
        // The terms screen comes from the same support screen, built from the intent its row
        // started.
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class,
                shadowOf(support).getNextStartedActivity()).setup().get();
        settle(4);
        assertTrue(shadowOf((android.webkit.WebView) terms.findViewById(R.id.wv_term_and_conditions)).getLastLoadDataWithBaseURL().data
                .contains("Bookings are confirmed once a field worker accepts them."));
        // Neither an error, a "no data" view nor the loading view is showing.
        assertEquals("[]", TestWebService.shown(terms.getWindow().getDecorView(), R.id.ll_error, R.id.ll_no_data_help,
                R.id.ll_pb_loading_help).toString());

        // The email screen is built directly, given the extras it needs; the token is read from
        // access_code, empty if absent.
        Intent emailIntent = new Intent(login, CustomerSendEmailActivity.class);
        emailIntent.putExtra("email", "chris.customer@sparkle.example");
        emailIntent.putExtra("customer_id", customerId);
        emailIntent.putExtra("access_token", shared.getString("access_code", ""));
        CustomerSendEmailActivity email = Robolectric.buildActivity(CustomerSendEmailActivity.class, emailIntent).setup().get();
        // Nothing is being sent yet: no spinner by Send.
        assertEquals("[]", TestWebService.spinners(email.getWindow().getDecorView()).toString());
        // Only the subject is filled, so the first Send checks the empty-body case.
        email.etSubject.setText("Gift vouchers");
        // A message needs its body.
        email.tv_send_email.performClick();
        // The first Send stops at the body's error and sends nothing.
        assertEquals("This field can't be empty.", String.valueOf(email.etBody.getError()));
        email.etBody.setText("Do you sell gift vouchers?");
        email.tv_send_email.performClick();
        // The second Send reaches the server; six rounds let its reply be handled.
        settle(6);

        JsonArray outbox = service.store().table("outbox");
        assertEquals(1, outbox.size());
        JsonObject stored = outbox.get(0).getAsJsonObject();
        assertEquals("chris.customer@sparkle.example", stored.get("reply_to").getAsString());
        // Subject and body arrive URL-encoded in the outbox, so they are decoded before comparing.
        assertEquals("Gift vouchers", URLDecoder.decode(stored.get("subject").getAsString(), "UTF-8"));
        assertTrue(URLDecoder.decode(stored.get("body").getAsString(), "UTF-8").contains("Do you sell gift vouchers?"));
        // The sender is recorded as the logged-in customer's id.
        assertEquals(customerId, stored.get("from_user_id").getAsInt());
        // Send is enabled again after the reply.
        assertTrue(email.tv_send_email.isEnabled());
        // The result dialog is a General_dialog under the tag checkout; its isSuccess argument
        // reports the send succeeded.
        General_dialog shown = (General_dialog) email.getSupportFragmentManager().findFragmentByTag("checkout");
        assertTrue(shown.getArguments().getBoolean("isSuccess"));
    }
}
