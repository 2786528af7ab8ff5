/*
 * Exercises the saved-card screens under Robolectric. Setup logs the customer in through the login
 * screen against the test web service. The tests reach the payment-methods list from the menu, add
 * a card on the details form, open it again, make it the default from the personal profile, and
 * delete a card; other tests check what the form refuses. The static Stripe.paid switch decides
 * whether getting a card token succeeds, and it is cleared before and after each test. storedCards
 * reads the server's customer_payment_methods table, so the tests check what was actually saved
 * and not only the screen. Polling loops wait on that table, or on the menu card being enabled,
 * before moving on.
 */
package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.stripe.android.Stripe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import au.jallemex.app.TestWebService;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import dk.waxing.app.R;
import server.Json;
import server.WebService;

/** U20: the customer adds a card to their payment methods, from the payments menu (Stripe, gateway 5); and its rules. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsActivityTest {

    /**
     * A fresh server for each test; its customer_payment_methods table starts with one live card
     * for customer 21, which the tests count from.
     */
    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        // Cleared before the login so that no test begins with the gateway approving cards.
        Stripe.paid = false;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_email)).setText("chris.customer@sparkle.example");
        ((EditText) login.findViewById(R.id.ed_password)).setText("Chris12345");
        MainApplication.isConnected = true;
        TestWebService.tapInView(login.findViewById(R.id.btn_login));
        // Gives the login request and the screens it opens up to about 2 s of real time to finish.
        settle(8);
        MainApplication.isConnected = true;
    }

    @After
    public void tearDown() {
        Stripe.paid = false;
    }

    /**
     * Each round sleeps 250 ms of real time for background work and then runs the main looper 500
     * ms ahead, so settle(6) lets about 1.5 s of real time pass.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Reads the server's table, not the screen, so a card counts only once the request that saves
     * it has been handled.
     */
    private List<String> storedCards() {
        List<String> cards = new ArrayList<>();
        for (JsonElement e : service.store().table("customer_payment_methods")) {
            JsonObject m = e.getAsJsonObject();
            // Rows flagged is_deleted are skipped, so a deletion lowers the count even if the row
            // itself stays in the table.
            if (m.get("customer_id").getAsInt() == 21 && !m.get("is_deleted").getAsBoolean()) {
                cards.add(m.get("masked_card").getAsString());
            }
        }
        return cards;
    }

    @Test
    public void addsACardFromThePaymentsMenu() throws Exception {
        // fragmentType 2 opens the menu on its payments page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuItemsActivity.class).putExtra("fragmentType", 2);
        MenuItemsActivity menu = Robolectric.buildActivity(MenuItemsActivity.class, intent).setup().get();
        // The card opens the methods once the payments are loaded.
        for (int i = 0; i < 30 && !menu.findViewById(R.id.cv_payment_methods).isEnabled(); i++) {
            settle(1);
        }
        TestWebService.tapInView(menu.findViewById(R.id.cv_payment_methods));
        PaymentMethodsActivity methods = Robolectric.buildActivity(PaymentMethodsActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        RecyclerView list = methods.findViewById(R.id.rv_payments_method);
        // Only the card already on the account.
        assertEquals(1, list.getAdapter().getItemCount());

        TestWebService.tapInView(methods.findViewById(R.id.rl_add_payment_methods));
        settle(2);
        Intent add = shadowOf(methods).getNextStartedActivity();
        // A new card opens the details form as fragmentType 4, while an existing card opens it as
        // 2 (see deletesASavedCard).
        assertEquals(4, add.getIntExtra("fragmentType", 0));
        PaymentDetailsActivity details = Robolectric.buildActivity(PaymentDetailsActivity.class, add).setup().get();
        settle(2);
        // A blank form: no error words or spinner yet; its close button says so.
        assertEquals("[]", TestWebService.shown(details.getWindow().getDecorView(), R.id.pb_save, R.id.tv_error_expDate, R.id.tv_error_cvn).toString());
        assertEquals(details.findViewById(R.id.ll_remove), TestWebService.rowWithText(details.getWindow().getDecorView(), details.getString(R.string.close)));
        ((EditText) details.findViewById(R.id.et_card_num)).setText("5555 5555 5555 4444");
        ((EditText) details.findViewById(R.id.et_name_on_card)).setText("Chris Customer");
        ((EditText) details.findViewById(R.id.et_cvv)).setText("123");
        ((EditText) details.findViewById(R.id.ed_expiry_month)).setText("09");
        ((EditText) details.findViewById(R.id.ed_expiry_year)).setText("34");
        // Set just before saving so that getting the gateway token succeeds.
        Stripe.paid = true;
        TestWebService.tapInView(details.findViewById(R.id.tv_save));
        // Polls until the server holds a second card, then settles twice more so the form can
        // finish with its result.
        for (int i = 0; i < 30 && storedCards().size() < 2; i++) {
            settle(1);
        }
        settle(2);

        assertEquals(2, storedCards().size());
        assertEquals(1, shadowOf(details).getResultCode());
        // The result is handed to the list screen by hand with the intent that started the form,
        // as the list then reloads its cards from it.
        shadowOf(methods).receiveResult(add, 1, shadowOf(details).getResultIntent());
        settle(4);
        assertEquals(2, list.getAdapter().getItemCount());

        // The new card shows its last digits and expiry, and its holder when opened.
        View added = TestWebService.rowWithText(methods.getWindow().getDecorView(), "***4444");
        assertNotNull(TestWebService.rowWithText(methods.getWindow().getDecorView(), "09/2034"));
        TestWebService.tap(added);
        PaymentDetailsActivity edit = Robolectric.buildActivity(PaymentDetailsActivity.class, shadowOf(methods).getNextStartedActivity()).setup().get();
        settle(2);
        assertEquals("Chris Customer", ((EditText) edit.findViewById(R.id.et_name_on_card)).getText().toString());
        assertEquals("[]", TestWebService.shown(edit.getWindow().getDecorView(), R.id.pb_save_delete, R.id.tv_error_expDate, R.id.tv_error_cvn).toString());

        // It is made the default from the personal profile.
        CustomerProfileActivity profile = Robolectric.buildActivity(CustomerProfileActivity.class).setup().get();
        settle(6);
        TestWebService.tap(TestWebService.rowWithText(profile.getWindow().getDecorView(), profile.getString(R.string.personal_profile)));
        CustomerPersonalBusinessProfileActivity personal = Robolectric.buildActivity(CustomerPersonalBusinessProfileActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        settle(6);
        // The card lies below the profile's fold: a finger scrolls to it.
        TestWebService.tapInView(TestWebService.rowWithText(personal.getWindow().getDecorView(), "***4444"));
        settle(4);
        JsonObject chris = service.store().find("customers", "customer_id", 21);
        // The server keeps the full masked form, while the list shows the short one;
        // default_payment_method_id must point at the new card's row.
        assertEquals("**** **** **** 4444", Json.str(service.store().find("customer_payment_methods", "id", chris.get("default_payment_method_id").getAsInt()), "masked_card"));
    }

    @Test
    public void aCardNeedsItsNumberAndTheGatewaysToken() throws Exception {
        // Opens the add form directly, without going through the menu and list.
        Intent add = new Intent(RuntimeEnvironment.getApplication(), PaymentDetailsActivity.class).putExtra("fragmentType", 4);
        PaymentDetailsActivity details = Robolectric.buildActivity(PaymentDetailsActivity.class, add).setup().get();
        settle(2);
        ((EditText) details.findViewById(R.id.et_name_on_card)).setText("Chris Customer");
        ((EditText) details.findViewById(R.id.et_cvv)).setText("123");
        ((EditText) details.findViewById(R.id.ed_expiry_month)).setText("09");
        ((EditText) details.findViewById(R.id.ed_expiry_year)).setText("34");
        Stripe.paid = true;
        // No card number: the form says so and nothing is sent.
        TestWebService.tapInView(details.findViewById(R.id.tv_save));
        settle(4);
        assertEquals(details.getString(R.string.please_fill_in_card_number),
                String.valueOf(((TextInputLayout) details.findViewById(R.id.til_card_number)).getError()));
        // Still only the starting card: the save never reached the server.
        assertEquals(1, storedCards().size());
        // Stripe declines the card: no token, nothing stored, the screen stays open.
        ((EditText) details.findViewById(R.id.et_card_num)).setText("5555 5555 5555 4444");
        // With the switch off, no token comes back, so nothing should be stored.
        Stripe.paid = false;
        TestWebService.tapInView(details.findViewById(R.id.tv_save));
        settle(6);
        assertEquals(1, storedCards().size());
        // The form stays open so that the customer can retry.
        assertFalse(details.isFinishing());
    }

    @Test
    public void anExpiryMonthOf00IsRefused() throws Exception {
        Intent add = new Intent(RuntimeEnvironment.getApplication(), PaymentDetailsActivity.class).putExtra("fragmentType", 4);
        PaymentDetailsActivity details = Robolectric.buildActivity(PaymentDetailsActivity.class, add).setup().get();
        settle(2);
        ((EditText) details.findViewById(R.id.et_card_num)).setText("5555 5555 5555 4444");
        ((EditText) details.findViewById(R.id.et_name_on_card)).setText("Chris Customer");
        ((EditText) details.findViewById(R.id.et_cvv)).setText("123");
        ((EditText) details.findViewById(R.id.ed_expiry_month)).setText("00");
        ((EditText) details.findViewById(R.id.ed_expiry_year)).setText("34");
        Stripe.paid = true;
        // Month 00: the form says so and nothing is sent, so no dialog answers and nothing is stored.
        TestWebService.tapInView(details.findViewById(R.id.tv_save));
        settle(6);
        // Only the expiry error shows; the spinner never starts, because the form stops before
        // sending.
        assertEquals("[tv_error_expDate]", TestWebService.shown(details.getWindow().getDecorView(), R.id.pb_save, R.id.tv_error_expDate, R.id.tv_error_cvn).toString());
        assertEquals(details.getString(R.string.month_and_year_should_be_written_with_2_digits),
                ((TextView) details.findViewById(R.id.tv_error_expDate)).getText().toString());
        // No dialog appears, since no request was made whose answer could open one.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, storedCards().size());
        assertFalse(details.isFinishing());
    }

    @Test
    public void deletesASavedCard() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuItemsActivity.class).putExtra("fragmentType", 2);
        MenuItemsActivity menu = Robolectric.buildActivity(MenuItemsActivity.class, intent).setup().get();
        for (int i = 0; i < 30 && !menu.findViewById(R.id.cv_payment_methods).isEnabled(); i++) {
            settle(1);
        }
        TestWebService.tapInView(menu.findViewById(R.id.cv_payment_methods));
        PaymentMethodsActivity methods = Robolectric.buildActivity(PaymentMethodsActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        RecyclerView list = methods.findViewById(R.id.rv_payments_method);
        // Opens the first saved card, which is the only live one at this point, in edit mode.
        TestWebService.tapInView(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_payment_method));
        Intent edit = shadowOf(methods).getNextStartedActivity();
        assertEquals(2, edit.getIntExtra("fragmentType", 0));
        PaymentDetailsActivity details = Robolectric.buildActivity(PaymentDetailsActivity.class, edit).setup().get();
        settle(2);
        TestWebService.tapInView(details.findViewById(R.id.tv_delete));
        // Confirms the delete prompt by pressing its positive button.
        TestWebService.tapInView(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Polls until the server no longer lists a live card for the customer, at most 30 rounds.
        for (int i = 0; i < 30 && !storedCards().isEmpty(); i++) {
            settle(1);
        }
        assertEquals(0, storedCards().size());
    }
}
