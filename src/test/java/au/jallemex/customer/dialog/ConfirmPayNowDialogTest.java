/*
 * Drives the customer's invoice payment end to end under Robolectric against the test web service:
 * each test logs in through the real login screen, opens booking 1005 and reaches payment through
 * the invoice dialog, the confirmation dialog or the Square screen. Outcomes are read back from
 * the service's in-memory store (the invoice's payments, the outbox) and from the dialogs found by
 * their fragment tags. Every UI step is followed by settle or settleUntil, which let background
 * requests finish and then run the main looper, so the asserts see the settled screen. The booking
 * is reset to unpaid in setUp and the Square flag in tearDown, so tests do not depend on each
 * other's order.
 */
package au.jallemex.customer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import au.jallemex.app.TestWebService;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.activity.CustomerEmailReceiptActivity;
import au.jallemex.customer.activity.LoginActivity;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.activity.TodayBookingDetailsActivity;
import au.jallemex.customer.activity.customerpaymentgateways.CustomerPayInvoiceSquareActivity;
import dk.waxing.app.R;
import server.WebService;

import com.squareup.sdk.pos.PosClient;
import com.squareup.sdk.pos.PosSdk;

/** U11: the customer pays an invoice with a tip, from the booking's invoice, by the default card; then views and e-mails the receipt. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmPayNowDialogTest {

    /**
     * Test web service started fresh for each test; its store is both the data the app reads and
     * where payments and e-mails land.
     */
    private WebService service;
    /**
     * The store's own object for booking 1005, changed in place in setUp and read back by the
     * asserts after payment.
     */
    private JsonObject booking;
    /**
     * Kept as a controller rather than an activity so the payment test can recreate the screen as
     * a rotation does.
     */
    private ActivityController<TodayBookingDetailsActivity> details;

    /**
     * Logs the customer in through the login screen itself, so its preferences and database row
     * are set the way the app sets them, then leaves booking 1005 with nothing paid.
     */
    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        // The stored user and the application's login user are cleared first, so a login left by
        // an earlier test cannot stand in for this one.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_email)).setText("chris.customer@sparkle.example");
        ((EditText) login.findViewById(R.id.ed_password)).setText("Chris12345");
        // Turned on before the tap so the login request goes out rather than stopping at a
        // no-network check.
        MainApplication.isConnected = true;
        TestWebService.tapInView(login.findViewById(R.id.btn_login));
        settle(8);
        // Set again once the login has run, so the screens opened later start with it on whatever
        // the login flow left.
        MainApplication.isConnected = true;
        // B-1005 invoiced and not yet paid.
        booking = service.store().find("bookings", "original_booking_id", 1005);
        // Zero paid and an empty payments array make the full balance due, so a later payments
        // size of 0 or 1 counts only this test's payments.
        booking.addProperty("paid_amount", 0);
        booking.getAsJsonObject("invoice").add("payments", new JsonArray());
    }

    /**
     * PosSdk.paid is static and the Square test sets it to true; resetting it here keeps that from
     * reaching the other tests.
     */
    @After
    public void tearDown() {
        PosSdk.paid = false;
    }

    /**
     * Each round sleeps 250 ms of real time so worker threads can answer, then advances the main
     * looper 500 ms so posted callbacks and delays run; settle(8) gives about 2 s of real time.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Stops as soon as the condition holds or after 30 rounds, about 7.5 s of real time; it never
     * fails by itself, so a condition that never comes true shows up in the assert that follows.
     */
    private static void settleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            settle(1);
        }
    }

    /**
     * Finds a dialog fragment by its tag and fails with the tag as the message if it is not shown;
     * the caller gets the fragment's Dialog to search its views.
     */
    private static Dialog dialog(TodayBookingDetailsActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment.getDialog();
    }

    /**
     * The extras match what the booking list passes; settle(8) lets the booking details load
     * before the screen is used.
     */
    private TodayBookingDetailsActivity openBooking() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TodayBookingDetailsActivity.class)
                .putExtra("booking_id", 1005).putExtra("booking_num", "B-1005");
        details = Robolectric.buildActivity(TodayBookingDetailsActivity.class, intent).setup();
        settle(8);
        return details.get();
    }

    /** The invoice's Pay now, which opens the confirmation with the default card. */
    private static Dialog openConfirm(TodayBookingDetailsActivity activity) throws InterruptedException {
        // After the tap, the loop waits until the invoice dialog is added; the assert then shows
        // that none of its progress bars is visible before the customer acts.
        TestWebService.tapInView(activity.findViewById(R.id.tv_invoice));
        settleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("view receipt") != null);
        assertEquals("[]", TestWebService.shown(dialog(activity, "view receipt").getWindow().getDecorView(), R.id.pb_promo_code, R.id.pb_pay_now).toString());
        TestWebService.tapInView(dialog(activity, "view receipt").findViewById(R.id.tv_pay_now));
        // Waits for the confirmation dialog's fragment; the extra settle lets its content finish
        // loading before the spinner checks.
        settleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ConfirmPayNowDialog") != null);
        settle(2);
        // No spinner until the customer asks for something.
        Dialog confirm = dialog(activity, "ConfirmPayNowDialog");
        assertEquals("[]", TestWebService.shown(confirm.getWindow().getDecorView(), R.id.pb_promo_code, R.id.pb_payment_terms, R.id.pb_submit).toString());
        // Its Back says what it does.
        assertEquals("[imv_back]", TestWebService.shown(confirm.getWindow().getDecorView(), R.id.imv_back).toString());
        // The Back image's content description must equal the Back string, so screen readers
        // announce it.
        assertEquals(activity.getString(R.string.Back), String.valueOf(confirm.findViewById(R.id.imv_back).getContentDescription()));
        return confirm;
    }

    @Test
    public void paysTheInvoiceWithATip() throws Exception {
        // The card gateway is set to approve, so this test only fails if the app does not send the
        // payment.
        service.store().section("card_gateway").addProperty("approve", true);
        // The customer's home, which keeps their e-mail for the receipt; the booking opens from it.
        MenuItemsActivity home = Robolectric.buildActivity(MenuItemsActivity.class).setup().get();
        // Waits until the home screen has saved the customer's e-mail to preferences; the receipt
        // e-mail later needs it.
        settleUntil(() -> !home.getSharedPreferences("CUSTOMER_SETTING", 0).getString("email", "").isEmpty());
        TodayBookingDetailsActivity activity = openBooking();
        // Before any tap, none of the booking screen's action spinners is showing.
        assertEquals("[]", TestWebService.shown(activity.getWindow().getDecorView(), R.id.pb_invoice, R.id.pb_pay_now, R.id.pb_add_a_tip,
                R.id.pb_edit, R.id.pb_remove).toString());
        Dialog confirm = openConfirm(activity);
        TestWebService.tapInView(confirm.findViewById(R.id.tv_add_tip));
        settle(4);
        // The add-tip dialog is separate from the confirmation; the tip submitted there must flow
        // back into the payment the confirmation sends.
        Dialog tips = dialog(activity, "AddTipsDialog");
        ((EditText) tips.findViewById(R.id.ed_tips)).setText("10");
        TestWebService.tapInView(tips.findViewById(R.id.tv_submit));
        settle(1);
        ((CheckBox) confirm.findViewById(R.id.checkbox_agree_payment)).setChecked(true);
        // The terms box is ticked before Confirm, since the third test shows that Confirm alone
        // pays nothing.
        TestWebService.tapInView(confirm.findViewById(R.id.tv_confirm));
        JsonArray payments = booking.getAsJsonObject("invoice").getAsJsonArray("payments");
        // Waits on the store's own payments array, so the condition turns true the moment the
        // server records the payment; the extra settle lets the screens refresh afterwards.
        settleUntil(() -> payments.size() > 0);
        settle(2);

        // Exactly one payment guards against a double submit; its amount is the 155 balance with
        // the 10 tip recorded beside it in tip_amount.
        assertEquals(1, payments.size());
        assertEquals(155, payments.get(0).getAsJsonObject().get("amount").getAsDouble(), 0.001);
        assertEquals(10, payments.get(0).getAsJsonObject().get("tip_amount").getAsDouble(), 0.001);

        // The receipt: the invoice, paid, lists the payment and e-mails it.
        TestWebService.tapInView(activity.findViewById(R.id.tv_invoice));
        settle(2);
        Dialog invoice = dialog(activity, "view receipt");
        // U11: the invoice shows its GST, and nothing is left to pay.
        assertEquals("$14.09", ((TextView) invoice.findViewById(R.id.tv_gst)).getText().toString());
        // With the payment recorded, the balance due drops from 155 to zero.
        assertEquals("$0.00", ((TextView) invoice.findViewById(R.id.tv_balance_due)).getText().toString());
        // Each sum under its word.
        assertEquals(activity.getString(R.string.label_sub_total_label), TestWebService.wordsBefore(invoice.findViewById(R.id.tv_sub_total)));
        assertEquals(activity.getString(R.string.label_paid), TestWebService.wordsBefore(invoice.findViewById(R.id.tv_paid_amount)));
        assertEquals(activity.getString(R.string.label_balance_due), TestWebService.wordsBefore(invoice.findViewById(R.id.tv_balance_due)));
        // The tip shows on its own row.
        assertTrue(invoice.findViewById(R.id.ll_tip_Amount).isShown());
        assertEquals("$10.00", ((TextView) invoice.findViewById(R.id.tv_tip_Amount)).getText().toString());
        assertEquals(activity.getString(R.string.tip), TestWebService.wordsBefore(invoice.findViewById(R.id.tv_tip_Amount)));
        TestWebService.tapInView(invoice.findViewById(R.id.tv_view_receipt));
        settle(2);
        // The receipt fragment is looked up by its tag; its payments list must hold the one
        // payment just made.
        DialogFragment receipt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ViewReceipt");
        assertEquals(1, ((RecyclerView) receipt.getView().findViewById(R.id.rv_payments)).getAdapter().getItemCount());
        TestWebService.tapInView(invoice.findViewById(R.id.tv_email_invoice));
        // The e-mail screen is started with the exact intent the invoice dialog launched, so it
        // gets the same extras the app would pass.
        CustomerEmailReceiptActivity email = Robolectric.buildActivity(CustomerEmailReceiptActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The subject fills in only once the e-mail data has loaded, so it marks the moment the
        // screen is ready.
        settleUntil(() -> ((EditText) email.findViewById(R.id.edtSubject)).getText().length() > 0);
        settle(1);
        // The e-mail loaded and not yet sent: no spinner.
        assertEquals("[]", TestWebService.spinners(email.getWindow().getDecorView()).toString());
        TestWebService.tapInView(email.findViewById(R.id.tv_send_email));
        JsonArray outbox = service.store().table("outbox");
        // Waits for the server to store the e-mail; the last outbox entry is this one, sent to the
        // logged-in customer as an invoice.
        settleUntil(() -> outbox.size() > 0);
        JsonObject mail = outbox.get(outbox.size() - 1).getAsJsonObject();
        assertEquals("chris.customer@sparkle.example", mail.get("to").getAsString());
        assertEquals("invoice", mail.get("type").getAsString());
        // Turned with the receipt open, it still lists the payment.
        receipt = (DialogFragment) details.recreate().get().getSupportFragmentManager().findFragmentByTag("ViewReceipt");
        settle(2);
        assertEquals(1, ((RecyclerView) receipt.getView().findViewById(R.id.rv_payments)).getAdapter().getItemCount());
    }

    /** U11: the customer clears the receipt e-mail's cc before sending: the company's invoices address gets no copy. */
    @Test
    public void aClearedCcGetsNoCopy() throws Exception {
        // The home screen runs first for the same reason as in the payment test: the e-mail screen
        // needs the customer's e-mail saved.
        MenuItemsActivity home = Robolectric.buildActivity(MenuItemsActivity.class).setup().get();
        settleUntil(() -> !home.getSharedPreferences("CUSTOMER_SETTING", 0).getString("email", "").isEmpty());
        TodayBookingDetailsActivity activity = openBooking();
        TestWebService.tapInView(activity.findViewById(R.id.tv_invoice));
        settleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("view receipt") != null);
        TestWebService.tapInView(dialog(activity, "view receipt").findViewById(R.id.tv_email_invoice));
        CustomerEmailReceiptActivity email = Robolectric.buildActivity(CustomerEmailReceiptActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        settleUntil(() -> ((EditText) email.findViewById(R.id.edtSubject)).getText().length() > 0);
        settle(1);
        EditText cc = email.findViewById(R.id.edtCc);
        // The cc is filled in before the customer edits it; clearing it must stop that copy.
        assertEquals("invoices@sparkle.example", cc.getText().toString());
        cc.setText("");
        JsonArray outbox = service.store().table("outbox");
        // The outbox count is taken before sending so the wait below ends on this test's e-mail,
        // not one already in the table.
        int before = outbox.size();
        TestWebService.tapInView(email.findViewById(R.id.tv_send_email));
        settleUntil(() -> outbox.size() > before);
        JsonObject mail = outbox.get(outbox.size() - 1).getAsJsonObject();
        assertEquals("chris.customer@sparkle.example", mail.get("to").getAsString());
        // The actual cc is the failure message, so a failing run shows what was sent.
        assertFalse(mail.get("cc").getAsString(), mail.get("cc").getAsString().contains("invoices@sparkle.example"));
    }

    @Test
    public void aPaymentNeedsTheTermsAgreedAndTheGatewaysApproval() throws Exception {
        TodayBookingDetailsActivity activity = openBooking();
        Dialog confirm = openConfirm(activity);
        JsonArray payments = booking.getAsJsonObject("invoice").getAsJsonArray("payments");
        // Terms not agreed: nothing is paid, though the gateway would approve.
        service.store().section("card_gateway").addProperty("approve", true);
        TestWebService.tapInView(confirm.findViewById(R.id.tv_confirm));
        settle(4);
        assertEquals(0, payments.size());
        // The card gateway declines: the server records nothing and the dialog stays.
        service.store().section("card_gateway").addProperty("approve", false);
        ((CheckBox) confirm.findViewById(R.id.checkbox_agree_payment)).setChecked(true);
        TestWebService.tapInView(confirm.findViewById(R.id.tv_confirm));
        settle(6);
        assertEquals(0, payments.size());
        // The booking's own figures still leave 155 due: quote plus GST less nothing paid.
        assertEquals(155, booking.get("qoute").getAsDouble() + booking.get("gst").getAsDouble() - booking.get("paid_amount").getAsDouble(), 0.001);
        // The confirmation dialog is still shown after the decline, so the customer can try again.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ConfirmPayNowDialog"));
    }

    /** U11: paying by Square with a friend's promo code, the customer is charged the balance less the discount shown. */
    @Test
    public void aSquarePaymentWithAPromoCodeChargesTheReducedBalance() throws Exception {
        // The promo code belongs to another customer, customer 22; entering it here applies it as
        // a friend's referral code.
        service.store().find("customers", "customer_id", 22).addProperty("referral_code", "DANA2222");
        // Promo codes are turned on in the preferences the Square screen reads, before it is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("CUSTOMER_SETTING", 0).edit().putInt("is_promo_code_enable", 1).commit();
        PosSdk.paid = true;
        TodayBookingDetailsActivity activity = openBooking();
        // The Square screen is opened directly with the booking the details screen loaded, cast to
        // Parcelable so it travels in the intent.
        Intent pay = new Intent(activity, CustomerPayInvoiceSquareActivity.class)
                .putExtra("booking", (android.os.Parcelable) activity.booking).putExtra("publicAPIKey", "sq-app-sparkle");
        CustomerPayInvoiceSquareActivity square = Robolectric.buildActivity(CustomerPayInvoiceSquareActivity.class, pay).setup().get();
        settle(2);
        ((EditText) square.findViewById(R.id.ed_promo_code)).setText("DANA2222");
        // The balance text is filled in once the promo code has been checked; 155 less the
        // discount gives 135.00.
        settleUntil(() -> ((TextView) square.findViewById(R.id.tv_balance_due)).getText().length() > 0);
        assertEquals("135.00", ((TextView) square.findViewById(R.id.tv_balance_due)).getText().toString());
        ((CheckBox) square.findViewById(R.id.checkbox_agree_payment)).setChecked(true);
        TestWebService.tapInView(square.findViewById(R.id.tv_submit_activity_take_payment));
        settle(1);
        Intent charge = shadowOf(square).getNextStartedActivityForResult().intent;
        // The charge intent carries the amount in cents, so 135.00 is sent as 13500.
        assertEquals(13500, charge.getIntExtra("com.squareup.sdk.pos.TOTAL_AMOUNT", 0));
        // Returning RESULT_OK with a transaction id plays the part of Square finishing the charge;
        // the app should then record the payment with the server.
        shadowOf(square).receiveResult(charge, android.app.Activity.RESULT_OK, new Intent().putExtra(PosClient.EXTRA_CLIENT_TRANSACTION_ID, "sq-txn-1"));
        JsonArray payments = booking.getAsJsonObject("invoice").getAsJsonArray("payments");
        settleUntil(() -> payments.size() > 0);
        // The recorded payment is the reduced 135, not the 155 balance.
        assertEquals(135, payments.get(0).getAsJsonObject().get("amount").getAsDouble(), 0.001);
    }
}
