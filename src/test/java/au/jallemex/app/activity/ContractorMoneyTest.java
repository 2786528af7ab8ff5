/*
 * Robolectric tests take a logged-in contractor through the money screens: estimates, invoices,
 * reports and earnings, payments by hand and by card with tips, refunds, receipts and the reports
 * chart. Each test puts data on the local test web service or in the local tables, often syncing a
 * list with RequestWrapper and Booking.saveBookings. It then opens a screen with open(), follows
 * each started intent with next(), and checks shown text and the rows the service stored. Helpers
 * check that amounts carry a label, that views can be scrolled fully into view, and that count
 * badges keep an oval shape. Stripe.paid is static and set by the card tests, so tearDown clears
 * it.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.stripe.android.Stripe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.paymentgateways.TakePaymentStripe;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.User;
import server.Json;
import server.WebService;

/** C10, C25, C26, C28: a logged-in contractor takes payments, sees estimates, invoices and earnings. */
@RunWith(RobolectricTestRunner.class)
public class ContractorMoneyTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    /**
     * Read through store() to check what each payment, refund or e-mail wrote on the service.
     */
    private WebService service;

    @Before
    public void setUp() throws Exception {
        // Unlike the message tests, nothing else is reset here: the saved user and login user are
        // cleared, then the contractor logs in again.
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        TestWebService.logInContractor(EMAIL, PASSWORD);
    }

    @After
    public void tearDown() {
        // The card tests set this true; clearing it after each test keeps a later test, such as
        // the declined card, from seeing an earlier success.
        Stripe.paid = false;
    }

    /** As the sync stores the bookings of one list. */
    private static void sync(String type) {
        // Fetches one list by its type name ("estimates", "all-invoices", "all-payments" or
        // "all-refunds") and saves its bookings locally, so screens that read only local tables
        // have data. A null answer fails here instead of later as a NullPointerException.
        GetAllBookingResponse response = RequestWrapper.getDataByType(type);
        assertNotNull(response);
        Booking.saveBookings(response.getResultAllBookingObject().getBookings());
    }

    /**
     * Six rounds of a real 250 ms sleep followed by 500 ms of main-looper time. The sleeps give
     * background threads wall-clock time to finish their network work, and each idleFor runs what
     * they posted plus delayed main-thread work due within that window. In all that is about 1.5 s
     * of real time and 3 s of looper time.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Returns the shown texts as one bracketed string, used both as the failure message and for
     * contains checks. String.contains matches substrings, so "B-1004" is found inside a longer
     * text.
     */
    private static String shown(Activity activity) {
        List<String> out = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * Same walk as shown(), collecting into out: only TextViews that are shown, depth first.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Every amount shown outside the lists (whose rows are services, each with its sums) comes after the words (not a count) that say what it is. */
    private static void assertAmountsLabelled(Activity activity) {
        // Collects the shown texts outside any AdapterView. An entry that is just an amount must
        // follow a text with a letter and no dollar sign. ["Total", "$60.00"] passes; ["2",
        // "$60.00"] fails for lack of a letter, ["$5.45", "$60.00"] fails on the dollar sign, and
        // an amount as the very first text fails because i must be above 0.
        List<String> out = new ArrayList<>();
        totals(activity.getWindow().getDecorView(), out);
        for (int i = 0; i < out.size(); i++) {
            // The whole text must be an amount, such as "$1,234.50" or "-$5". "$60.00 each" does
            // not match, so it is not checked.
            if (out.get(i).matches("-?\\$[0-9,.]+")) {
                // (?s) lets . match line breaks, so a label over two lines still counts when its
                // letter is on either line.
                assertTrue(out.toString(), i > 0 && !out.get(i - 1).contains("$") && out.get(i - 1).matches("(?s).*[A-Za-z].*"));
            }
        }
    }

    private static void totals(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        // The instanceof test sits in the loop condition, so a non-container stops at once, and
        // the children of any AdapterView (ListView, Spinner and the like) are never visited.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof android.widget.AdapterView) && i < ((ViewGroup) view).getChildCount(); i++) {
            totals(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** C28: a view shows whole on the screen once a finger scrolls to it. */
    private static void assertReachable(View view) {
        // With immediate set true, every scrolling parent is asked to bring the whole view into
        // sight without animating, and idle lets the layout settle. The visible rect must then be
        // as tall as the view, so a view cut off by the screen edge or an overlapping bar fails.
        // The message names the view through its resource id, so callers pass views that have an
        // id.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect seen = new Rect();
        assertTrue(view.getResources().getResourceEntryName(view.getId()) + " " + view.getHeight() + " seen " + seen,
                view.isShown() && view.getHeight() > 0 && view.getGlobalVisibleRect(seen) && seen.height() == view.getHeight());
    }

    /** C28: a count badge is a small oval around its count. */
    private static void assertBadge(View badge) {
        // Width must be above 0 and at most twice the height: a 40x24 badge passes (40 ≤ 48), and
        // a 60x24 badge fails.
        assertTrue(badge.getWidth() + "x" + badge.getHeight(), badge.isShown() && badge.getWidth() > 0 && badge.getWidth() <= 2 * badge.getHeight());
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        // setup() runs create, start, postCreate, resume and visible; idle() then lets the
        // screen's loads finish before the caller reads it.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        // Pops the intent the last tap started, so a second call returns the next one. Opening
        // with that same intent carries its extras into the new screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    @Test
    public void anEstimateOpensFromTheList() throws Exception {
        sync("estimates");
        EstimatesActivity list = open(EstimatesActivity.class, new Intent(RuntimeEnvironment.getApplication(), EstimatesActivity.class));
        RecyclerView rows = list.findViewById(R.id.list_estimates);
        assertTrue(shown(list), shown(list).contains("EST-2001"));
        // Row 0 is the first laid-out row of the list.
        TestWebService.assertMoneyLine(rows.getChildAt(0).findViewById(R.id.ta_currency), rows.getChildAt(0).findViewById(R.id.txt_estimate_price));
        TestWebService.tapInView(rows.getChildAt(0).findViewById(R.id.ll_estimate));
        EstimatesDetailesActivity details = next(list, EstimatesDetailesActivity.class);
        assertTrue(shown(details), shown(details).contains("E-1006"));
        // Nothing was cancelled: no cancellation fee among its money rows.
        assertFalse(shown(details), shown(details).contains("$25.00"));
        // The rug clean's $60.00 with its GST inside (the company's prices include it).
        assertEquals("$5.45", ((TextView) details.findViewById(R.id.tv_GST)).getText().toString());
        assertEquals("$60.00", ((TextView) details.findViewById(R.id.tv_total)).getText().toString());
        assertAmountsLabelled(details);
        // Its rug clean ($60) is charged at its minimum price, which says so.
        List<String> minimum = new ArrayList<>();
        texts(details.findViewById(R.id.ll_min_price), minimum);
        assertEquals("[Minimum price, $60.00]", minimum.toString());
        assertEquals("Back", String.valueOf(details.findViewById(R.id.tv_back).getContentDescription()));
        TestWebService.tap(details.findViewById(R.id.tv_back));
        // The Back tap finishes the details screen instead of starting another.
        assertTrue(details.isFinishing());
    }

    @Test
    public void anInvoiceOpensFromTheList() throws Exception {
        // A payment the contractor took by hand, not yet approved by the office.
        MainApplication.isConnected = true;
        // Posted straight to the service with the flag on, so the invoice synced next already
        // carries this unapproved payment.
        RequestWrapper.postAddPayment(new FormBody.Builder().add("received_date", Utils.sdfDateToSend.format(new java.util.Date()))
                .add("amount", "10").add("description", "Paid at the door").add("reference", "").add("payment_type_id", "1").add("booking_id", "1004"));
        sync("all-invoices");
        // The extra is the string resource's text, so the list shows all invoices, the same key
        // the app uses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoicesActivity.class)
                .putExtra("invoiceType", RuntimeEnvironment.getApplication().getString(R.string.Invoice_AllInvoice));
        InvoicesActivity list = open(InvoicesActivity.class, intent);
        RecyclerView rows = list.findViewById(R.id.list_invoices);
        assertTrue(shown(list), shown(list).contains("INV-3001"));
        TestWebService.assertMoneyLine(rows.getChildAt(0).findViewById(R.id.ta_currency), rows.getChildAt(0).findViewById(R.id.tv_invoice_total));
        TestWebService.tapInView(rows.getChildAt(0));
        InvoicesDetailesActivity details = next(list, InvoicesDetailesActivity.class);
        assertTrue(shown(details), shown(details).contains("B-1004"));
        // As on the estimate, no $25.00 row.
        assertFalse(shown(details), shown(details).contains("$25.00"));
        // The carpet clean's $135.00, its GST inside, less the $100.00 paid; the unapproved $10.00 on its own line.
        assertEquals("$135.00", ((TextView) details.findViewById(R.id.tv_total)).getText().toString());
        assertEquals("$100.00", ((TextView) details.findViewById(R.id.tv_paid_amount)).getText().toString());
        assertEquals("$10.00", ((TextView) details.findViewById(R.id.tv_unApprove)).getText().toString());
        // 135.00 − 100.00 = 35.00: only the approved payment is deducted, and the unapproved
        // $10.00 is left out of the balance.
        assertEquals("$35.00", ((TextView) details.findViewById(R.id.tv_balance_due)).getText().toString());
        assertAmountsLabelled(details);
        assertEquals("Back", String.valueOf(details.findViewById(R.id.tv_back).getContentDescription()));
    }

    @Test
    public void reportsShowEarningsAndOutstandingPayments() throws Exception {
        sync("all-invoices");
        ReportsActivity reports = open(ReportsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ReportsActivity.class));
        // The amount from the synced invoices must show on the reports screen itself, before any
        // list is opened.
        assertTrue(shown(reports), shown(reports).contains("$85.91"));
        assertAmountsLabelled(reports);
        assertBadge(reports.findViewById(R.id.tv_out_standing_count));
        // In each period the lists below the chart can be scrolled to, and the bottom bar stays on screen.
        for (int period : new int[] {R.id.btn_weekly_payment_segment, R.id.btn_monthly_payment_segment, R.id.btn_yearly_payment_segment}) {
            // Each period button is tapped and given time to reload before its lists are checked.
            TestWebService.tapInView(reports.findViewById(period));
            idle();
            assertReachable(reports.findViewById(R.id.cv_pay_statements_reports));
            assertReachable(reports.findViewById(R.id.cv_outstanding_payments));
            assertReachable(reports.findViewById(R.id.bottom_nav));
            // C28: the period's earnings read its range as the pay statements' rows do: "01 Jan - 31 Dec 2026".
            TestWebService.tapInView(reports.findViewById(R.id.tv_total));
            // Each loop pass pops exactly one EarningsActivity, so the started intents stay in
            // step with the periods.
            EarningsActivity earnings = next(reports, EarningsActivity.class);
            // The dates are read back from the intent's first_day and last_day extras, so the
            // check holds for whatever range the period covers.
            assertEquals(Utils.sdfDayMonth.format(earnings.getIntent().getLongExtra("first_day", 0)) + " - "
                    + Utils.sdfDateProfile.format(earnings.getIntent().getLongExtra("last_day", 0)), ((TextView) earnings.findViewById(R.id.tv_date)).getText().toString());
        }
        // The flag is set again before each tap that fetches from the service.
        MainApplication.isConnected = true;
        TestWebService.tapInView(reports.findViewById(R.id.cv_outstanding_payments));
        OutstandingPaymentsActivity outstanding = next(reports, OutstandingPaymentsActivity.class);
        assertTrue(shown(outstanding), shown(outstanding).contains("$85.91"));
        assertAmountsLabelled(outstanding);
        assertBadge(outstanding.findViewById(R.id.fragment_outstanding_payments_tvCount));
        TestWebService.tapInView(outstanding.findViewById(R.id.fragment_outstanding_payments_rlNextWeek));
        NextWeekOutstandingPaymentsActivity nextWeek = next(outstanding, NextWeekOutstandingPaymentsActivity.class);
        assertAmountsLabelled(nextWeek);
        // The period shown starts today: today's B-1001 is in it.
        assertTrue(shown(nextWeek), shown(nextWeek).contains("B-1001"));
        assertBadge(nextWeek.findViewById(R.id.fragment_next_week_payments_tvCount));
        // The future earnings list has no next week's row (the outstanding list's).
        MainApplication.isConnected = true;
        TestWebService.tapInView(reports.findViewById(R.id.tv_upcoming_bookings));
        OutstandingPaymentsActivity future = next(reports, OutstandingPaymentsActivity.class);
        // The future earnings open on the same screen class as the outstanding payments, but
        // without the next-week row.
        assertEquals("[]", TestWebService.shown(future.getWindow().getDecorView(), R.id.fragment_outstanding_payments_rlNextWeek).toString());
        // The pay statements list the weeks paid, with no "No data" above them.
        MainApplication.isConnected = true;
        TestWebService.tapInView(reports.findViewById(R.id.cv_pay_statements_reports));
        PayStatements statements = next(reports, PayStatements.class);
        // Rows must exist and both the no-data text and the loader must be hidden once idle() has
        // let the load finish.
        assertTrue(((RecyclerView) statements.findViewById(R.id.ll_pay_statements)).getAdapter().getItemCount() > 0);
        assertFalse(shown(statements), statements.findViewById(R.id.tv_no_data).isShown());
        assertFalse(statements.findViewById(R.id.pbLoad).isShown());
        // C28: a week's pay statement reads the week its row reads.
        View week = ((RecyclerView) statements.findViewById(R.id.ll_pay_statements)).getChildAt(0);
        TestWebService.tapInView(week.findViewById(R.id.row_earnings_details_cvDetails));
        PayStatementsEarnings earnings = next(statements, PayStatementsEarnings.class);
        assertEquals(((TextView) week.findViewById(R.id.tv_date)).getText().toString(), ((TextView) earnings.findViewById(R.id.tv_date)).getText().toString());
        // A row whose booking is not stored fetches it and opens it; bound anew, it takes taps again.
        MainApplication.bookingDao.deleteBuilder().delete();
        MainApplication.isConnected = true;
        RecyclerView rows = outstanding.findViewById(R.id.fragment_outstanding_payments_rvPayments);
        TestWebService.tapInView(rows.getChildAt(0).findViewById(R.id.item_outstanding_payment_list_rlBooking));
        // Polls for up to 40 rounds (about 10 s real and 20 s of looper time) until a start is
        // queued. peek does not pop, so next() below still finds the intent.
        for (int i = 0; i < 40 && shadowOf(outstanding).peekNextStartedActivity() == null; i++) {
            idle();
        }
        next(outstanding, BookingDetailesActivityNew.class);
        // Makes the adapter bind row 0 again; the check reads the newly bound child.
        rows.getAdapter().notifyDataSetChanged();
        idle();
        assertTrue(rows.getChildAt(0).findViewById(R.id.item_outstanding_payment_list_rlBooking).isEnabled());
    }

    /** A payment breakdown open when the outstanding payments are recreated (a rotation) still reads its booking. */
    @Test
    public void aPaymentBreakdownOpenOverARotationKeepsItsBooking() throws Exception {
        // $10 of B-1004's share paid to the field worker: its row offers the breakdown.
        service.store().table("contractor_payments").add(Json.obj("contractor_payment_id", 2, "contractor_id", 11, "booking_id", 1004,
                "amount_paid", 10, "contractor_invoice_status", "paid", "date_created", System.currentTimeMillis() / 1000));
        // Synced after the store change, so the outstanding list receives the new payment.
        sync("all-invoices");
        ReportsActivity reports = open(ReportsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ReportsActivity.class));
        MainApplication.isConnected = true;
        TestWebService.tapInView(reports.findViewById(R.id.cv_outstanding_payments));
        // Built through a controller instead of next(), so the screen can be recreated below.
        ActivityController<OutstandingPaymentsActivity> screen = Robolectric.buildActivity(OutstandingPaymentsActivity.class,
                shadowOf(reports).getNextStartedActivity()).setup();
        idle();
        RecyclerView rows = screen.get().findViewById(R.id.fragment_outstanding_payments_rvPayments);
        TestWebService.tapInView(rows.getChildAt(0).findViewById(R.id.item_outstanding_payment_list_tvBreakdown));
        idle();
        // The breakdown dialog is shown under the tag "test", looked up again after the recreate.
        assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("test"));
        // recreate() builds a new instance; the dialog restored on it must still show the same
        // booking number.
        OutstandingPaymentsActivity outstanding = screen.recreate().get();
        idle();
        android.app.Dialog breakdown = ((androidx.fragment.app.DialogFragment) outstanding.getSupportFragmentManager().findFragmentByTag("test")).getDialog();
        assertEquals("B-1004", ((TextView) breakdown.findViewById(R.id.tv_booking_num)).getText().toString());
    }

    /** The Billing tab of booking 1004 (an open invoice): take payment opens the user's payment screen. */
    private <T extends Activity> T takePayment(Class<T> screen) throws InterruptedException {
        // Fetches booking 1004 by its id and saves it, so the details screen can open it from
        // local data.
        Booking.saveBookings(RequestWrapper.getDataByID(Utils.DiscussionType.booking, 1004).getResultAllBookingObject().getBookings());
        BookingDetailesActivityNew booking = open(BookingDetailesActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), BookingDetailesActivityNew.class).putExtra("bookingID", 1004));
        ((TabLayout) booking.findViewById(R.id.tabs)).getTabAt(3).select();
        idle();
        // The page's slide ends as the next frame would.
        ((ViewPager) booking.findViewById(R.id.pager)).computeScroll();
        // The refund link only shows once the Billing page is current, so this also proves the tab
        // switch.
        assertEquals("Add refund", ((TextView) booking.findViewById(R.id.tv_dd_refund)).getText().toString());
        // C11: the Billing tab's amounts say what they are.
        assertAmountsLabelled(booking);
        // Its service's total says Total; its amount stands on its price-by-quantity line.
        View service = ((ViewGroup) booking.findViewById(R.id.rv_services)).getChildAt(0);
        assertEquals("Total", TestWebService.wordsBefore(service.findViewById(R.id.tv_total)));
        // Equal tops put the amount on the same line as its price-by-quantity text.
        assertEquals(service.findViewById(R.id.tv_quantity_price).getTop(), service.findViewById(R.id.tv_amount).getTop());
        // Paid is the approved $100.00: no tip of a payment still to be approved.
        assertEquals("$100.00", ((TextView) booking.findViewById(R.id.tv_paid_amount)).getText().toString());
        // Which payment screen opens depends on the login user's gateway settings; the caller
        // names the one it expects.
        TestWebService.tapInView(booking.findViewById(R.id.tv_take_payment));
        return next(booking, screen);
    }

    private JsonArray payments() {
        // The payments of booking 1004's invoice as the service stores them. Tests read a new
        // payment by index, counting on appends: the seed holds one, so a card payment lands at
        // index 1.
        return Json.array(Json.object(service.store().find("bookings", "original_booking_id", 1004), "invoice"), "payments");
    }

    @Test
    public void aPaymentByHandIsStoredOnTheInvoice() throws Exception {
        // A company with no card gateway chosen: the payment is entered by hand. The sync stores its flags (tips allowed).
        service.store().section("company").addProperty("gateway_payment_id", 0);
        // Run after the store change, so the saved flags reflect the company without a gateway.
        HelloActivity.saveFlags();
        // $15 cash with a $2.50 tip, taken earlier and not approved yet.
        MainApplication.isConnected = true;
        RequestWrapper.postAddPayment(new FormBody.Builder().add("received_date", Utils.sdfDateToSend.format(new java.util.Date()))
                .add("amount", "15").add("tip_amount", "2.50").add("reference", "").add("payment_type_id", "1").add("booking_id", "1004"));
        // No gateway id, so Take payment opens the by-hand screen.
        AddPaymentActivity pay = takePayment(AddPaymentActivity.class);
        // The company takes tips: the link to add one says so.
        assertEquals("Add a tip (optional)", ((TextView) pay.findViewById(R.id.tv_add_tip)).getText().toString());
        assertEquals("Enter the amount, e.g. 25.50", ((TextView) pay.findViewById(R.id.activity_add_payment_tvHelper)).getText().toString());
        // More than the 35.00 still due is refused with a message.
        ((EditText) pay.findViewById(R.id.activity_add_payment_tvAmount)).setText("60");
        // The balance is still 35.00: 135.00 less the approved 100.00. The $15 taken earlier is
        // unapproved and is not deducted, so 60 is over it.
        TextView overBalance = pay.findViewById(R.id.activity_add_payment_tvAmountError);
        assertTrue(overBalance.isShown());
        assertEquals("The amount can't be more than the balance.", overBalance.getText().toString());
        ((EditText) pay.findViewById(R.id.activity_add_payment_tvAmount)).setText("35.00");
        TestWebService.assertMoneyLine(pay.findViewById(R.id.activity_add_payment_tvCurrency), pay.findViewById(R.id.activity_add_payment_tvAmount));
        // A $5 tip added, then removed (the tip dialog saved empty), is not sent.
        for (String tip : new String[] {"5", ""}) {
            TestWebService.tapInView(pay.findViewById(R.id.tv_add_tip));
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_tips)).setText(tip);
            TestWebService.tapInView(ShadowDialog.getLatestDialog().findViewById(R.id.tv_submit));
        }
        // Saved with the amount at 35.00 and the tip cleared.
        TestWebService.tapInView(pay.findViewById(R.id.tv_save_activity_add_payment));
        idle();
        // Three payments: the seed's one, the $15 posted above and this one, so index 2 is the one
        // this screen saved.
        assertEquals(3, payments().size());
        assertEquals(35, Json.number(payments().get(2).getAsJsonObject(), "amount"), 0.001);
        assertEquals(0, Json.number(payments().get(2).getAsJsonObject(), "tip_amount"), 0.001);
        // The screen returns RESULT_OK to the booking that started it.
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
    }

    /** Card entry on the gateway's screen (Stripe, the company's gateway in the seed). */
    private TakePaymentStripe stripeScreen() throws Exception {
        // A gateway id and a public key are saved on the stored user, so Take payment opens the
        // card screen instead of the by-hand one.
        User user = MainApplication.getLoginUser();
        user.setGateway_payment_id(5);
        user.setPublicAPIKey("pk_test_sparkle");
        MainApplication.userDao.createOrUpdate(user);
        return takePayment(TakePaymentStripe.class);
    }

    private TakePaymentStripe payByCard(String... tips) throws Exception {
        // Every card field and the comment are filled before the tips, and the agreement box is
        // checked before Submit.
        TakePaymentStripe pay = stripeScreen();
        assertEquals("Add a tip (optional)", ((TextView) pay.findViewById(R.id.tv_add_tip)).getText().toString());
        assertEquals("Submit payment", ((TextView) pay.findViewById(R.id.tv_submit_activity_take_payment)).getText().toString());
        ((EditText) pay.findViewById(R.id.tv_amount)).setText("35.00");
        TestWebService.assertMoneyLine(pay.findViewById(R.id.tv_currency_activity_take_payment), pay.findViewById(R.id.tv_amount));
        ((EditText) pay.findViewById(R.id.ed_card_number)).setText("4242424242424242");
        ((EditText) pay.findViewById(R.id.ed_card_name)).setText("Chris Customer");
        ((EditText) pay.findViewById(R.id.ed_cvn)).setText("123");
        ((EditText) pay.findViewById(R.id.ed_expiry_month)).setText("12");
        ((EditText) pay.findViewById(R.id.ed_expiry_year)).setText("30");
        // The contractor writes what the payment is for.
        TestWebService.tapInView(pay.findViewById(R.id.ed_comment));
        ((EditText) pay.findViewById(R.id.ed_comment)).setText("Deposit for the carpets");
        // Each tip is typed in the tip dialog and saved; "" saves the dialog with no tip.
        for (String tip : tips) {
            TestWebService.tapInView(pay.findViewById(R.id.tv_add_tip));
            idle();
            // The dialog is found through its fragment tag, the same tag the rotation test checks.
            android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment) pay.getSupportFragmentManager().findFragmentByTag("AddTipsDialog")).getDialog();
            // An empty tip leaves the field as the dialog opened it and saves it as it stands.
            if (!tip.isEmpty()) {
                ((EditText) dialog.findViewById(R.id.ed_tips)).setText(tip);
            }
            TestWebService.tapInView(dialog.findViewById(R.id.tv_submit));
            idle();
        }
        ((CompoundButton) pay.findViewById(R.id.checkbox_agree_payment)).setChecked(true);
        TestWebService.tapInView(pay.findViewById(R.id.tv_submit_activity_take_payment));
        // Gives the card call and the payment post time to finish before callers read the store.
        idle();
        return pay;
    }

    @Test
    public void aCardPaymentGoesThroughTheCompanysGateway() throws Exception {
        // Set before paying so the card call reports a success.
        Stripe.paid = true;
        TakePaymentStripe pay = payByCard();
        // Two payments: the seed's one and this card payment at index 1.
        assertEquals(2, payments().size());
        assertTrue(Json.flag(payments().get(1).getAsJsonObject(), "is_gateway"));
        // The comment is stored encoded, so it is decoded before it is compared.
        assertEquals("Deposit for the carpets", Utils.decodeRequestObjects(Json.str(payments().get(1).getAsJsonObject(), "description")));
        PaymentCompleteActivity complete = next(pay, PaymentCompleteActivity.class);
        TestWebService.assertMoneyLine(complete.findViewById(R.id.tv_currency), complete.findViewById(R.id.tv_amount));
    }

    @Test
    public void aTipTakenOffAgainIsNotSent() throws Exception {
        Stripe.paid = true;
        // The company lets its field workers take tips.
        MainApplication.getLoginUser().setAllow_customers_tip(true);
        // Saving the dialog empty after "5" must undo the tip, not keep the earlier value.
        payByCard("5", "");
        assertEquals(2, payments().size());
        assertEquals(0, Json.number(payments().get(1).getAsJsonObject(), "tip_amount"), 0.001);
    }

    @Test
    public void aTipOverThePaymentIsNotTaken() throws Exception {
        Stripe.paid = true;
        // Set on the in-memory login user only, without saving it.
        MainApplication.getLoginUser().setAllow_customers_tip(true);
        // The tip dialog refuses a tip over the 35.00 paid.
        payByCard("50");
        // The payment is still taken, but the 50 tip over its 35.00 is stored as 0.
        assertEquals(2, payments().size());
        assertEquals(0, Json.number(payments().get(1).getAsJsonObject(), "tip_amount"), 0.001);
    }

    /** The tip dialog open when the payment screen is recreated (a rotation) closes, with no crash. */
    @Test
    public void aTipDialogOpenOverARotationCloses() throws Exception {
        MainApplication.getLoginUser().setAllow_customers_tip(true);
        // A second chat-free copy of the card screen, built from the same intent under a
        // controller so it can be recreated.
        ActivityController<TakePaymentStripe> screen = Robolectric.buildActivity(TakePaymentStripe.class, stripeScreen().getIntent()).setup();
        idle();
        TestWebService.tapInView(screen.get().findViewById(R.id.tv_add_tip));
        idle();
        assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("AddTipsDialog"));
        TakePaymentStripe pay = screen.recreate().get();
        idle();
        // After the recreate the tip dialog's fragment is gone, not restored.
        assertNull(pay.getSupportFragmentManager().findFragmentByTag("AddTipsDialog"));
    }

    @Test
    public void anAmountWithAThousandsCommaIsCheckedAgainstTheBalance() throws Exception {
        TakePaymentStripe pay = stripeScreen();
        ((EditText) pay.findViewById(R.id.tv_amount)).setText("1,000");
        // The comma is read as a thousands separator: 1,000 is 1000, over the 35.00 balance, so
        // the error shows.
        assertTrue(pay.findViewById(R.id.activity_take_payment_tvAmountError).isShown());
    }

    @Test
    public void aDeclinedCardRecordsNoPayment() throws Exception {
        // Stripe.paid is left false, so the card is declined.
        TakePaymentStripe pay = payByCard();
        // Only the seed's payment: nothing is recorded for the declined card, no screen opens, and
        // a dialog is shown instead.
        assertEquals(1, payments().size());
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    /** All payments of the synced bookings: tapping the first opens its details. */
    private PaymentDetailsActivity firstPayment() throws Exception {
        // Syncs the payments list first, so its row 0 exists when the list opens.
        sync("all-payments");
        AllPaymentsActivity list = open(AllPaymentsActivity.class, new Intent(RuntimeEnvironment.getApplication(), AllPaymentsActivity.class));
        RecyclerView rows = list.findViewById(R.id.list_invoices);
        TestWebService.tapInView(rows.getChildAt(0).findViewById(R.id.ll_payment));
        return next(list, PaymentDetailsActivity.class);
    }

    @Test
    public void aReceiptIsEmailedToTheCustomer() throws Exception {
        PaymentDetailsActivity details = firstPayment();
        MainApplication.isConnected = true;
        TestWebService.tapInView(details.findViewById(R.id.activity_payment_details_tvEmailReceipt));
        // Picks the first option in the list dialog the receipt tap opened.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        SendEmailActivity email = next(details, SendEmailActivity.class);
        TestWebService.tapInView(email.findViewById(R.id.tv_send_email));
        // Polls up to 10 rounds until the service's outbox holds an invoice e-mail, then reads the
        // first one.
        for (int i = 0; i < 10 && service.store().where("outbox", "type", "invoice").isEmpty(); i++) {
            idle();
        }
        JsonObject mail = service.store().where("outbox", "type", "invoice").get(0);
        assertEquals("dana@deli.example", Json.str(mail, "to"));
        // The subject is stored encoded, so it is decoded before its start is checked.
        assertTrue(Json.str(mail, "subject"), Utils.decodeRequestObjects(Json.str(mail, "subject")).startsWith("Invoice INV-3001"));
    }

    @Test
    public void aPaymentIsRefundedFromItsDetails() throws Exception {
        // B-1004's part payment carried a $5 tip; the sync stores the company's flags (tips allowed).
        service.store().find("bookings", "original_booking_id", 1004).addProperty("total_tip_amount", 5);
        // Run after the tip change, so the stored flags allow tips.
        HelloActivity.saveFlags();
        PaymentDetailsActivity details = firstPayment();
        // An approved payment: refunded or its receipt e-mailed.
        assertEquals("Payment Approved", ((TextView) details.findViewById(R.id.actionbar_payment_details_tvPaymentStatus)).getText().toString());
        assertEquals("Back", String.valueOf(details.findViewById(R.id.actionbar_payment_details_tcaBack).getContentDescription()));
        assertEquals("Refund", ((TextView) details.findViewById(R.id.activity_payment_details_tvRefund)).getText().toString());
        assertEquals("Email receipt", ((TextView) details.findViewById(R.id.activity_payment_details_tvEmailReceipt)).getText().toString());
        MainApplication.isConnected = true;
        TestWebService.tapInView(details.findViewById(R.id.activity_payment_details_tvRefund));
        AddRefundActivity refund = next(details, AddRefundActivity.class);
        // The payment carried a tip, so the refund screen offers to refund it.
        assertEquals("Refund tip amount", ((TextView) refund.findViewById(R.id.tv_add_tip)).getText().toString());
        // A tip above the booking's $5 of tips keeps the refund off, whatever the amount.
        TestWebService.tapInView(refund.findViewById(R.id.tv_add_tip));
        ((EditText) refund.findViewById(R.id.ed_tip_amount)).setText("8");
        ((EditText) refund.findViewById(R.id.activity_add_refund_tvAmount)).setText("20");
        // A tip of 8 is above the booking's 5 in tips, so the button stays disabled even though
        // the amount of 20 alone would pass.
        assertFalse(refund.findViewById(R.id.actionbar_add_refund_tvRefund).isEnabled());
        ((EditText) refund.findViewById(R.id.ed_tip_amount)).setText("");
        // The payment types load first (the save waits for them).
        for (int i = 0; i < 10 && refund.findViewById(R.id.pb_payment_type).getVisibility() == View.VISIBLE; i++) {
            // Up to 10 rounds while the payment-type loader is still visible.
            idle();
        }
        MainApplication.isConnected = true;
        TestWebService.tapInView(refund.findViewById(R.id.actionbar_add_refund_tvRefund));
        // Polls up to 10 rounds until the refund screen finishes, which it does after the service
        // accepts the refund.
        for (int i = 0; i < 10 && !refund.isFinishing(); i++) {
            idle();
        }
        JsonArray refunds = Json.array(Json.object(service.store().find("bookings", "original_booking_id", 1004), "invoice"), "refunds");
        assertEquals(1, refunds.size());
        // The stored refund has the 20 typed, without the tip that was cleared.
        assertEquals(20, Json.number(refunds.get(0).getAsJsonObject(), "amount"), 0.001);
        assertTrue(refund.isFinishing());

        // The refunds list (the invoices menu's Refunds) shows it with the date it was received.
        sync("all-refunds");
        RefundActivity list = open(RefundActivity.class, new Intent(RuntimeEnvironment.getApplication(), RefundActivity.class).putExtra("refundType", 2));
        RecyclerView rows = list.findViewById(R.id.list_invoices);
        assertEquals(1, rows.getAdapter().getItemCount());
        TextView date = rows.getChildAt(0).findViewById(R.id.list_item_refund_tvRefundcreated);
        // received_date is stored in seconds. Multiplying by 1000L makes the product a long, so
        // seconds in the billions cannot wrap around as an int multiply would.
        assertEquals(Utils.sdfDateProfile.format(new java.util.Date(Json.integer(refunds.get(0).getAsJsonObject(), "received_date") * 1000L)), date.getText().toString());
    }

    /** C26: a refund of booking 1004 (a bank transfer with no bank details) opens from Reports' refunds list; its details offer edit and delete, and delete removes it. */
    @Test
    public void aRefundsDetailsOpenFromTheRefundsList() throws Exception {
        MainApplication.isConnected = true;
        // Posted straight to the service, so the refunds synced next include it unapproved.
        RequestWrapper.postAddEditRefund(new FormBody.Builder().add("received_date", Utils.sdfDateToSend.format(new java.util.Date()))
                .add("amount", "20").add("reference", "R-20").add("payment_type_id", "3").add("booking_id", "1004"));
        sync("all-refunds");
        // Saves the payment types locally, so the details can show the type's name.
        HelloActivity.savePaymentsTypes();
        ReportsActivity reports = open(ReportsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ReportsActivity.class));
        TestWebService.tapInView(TestWebService.rowWithText(reports.getWindow().getDecorView(), reports.getString(R.string.refunds)));
        RefundActivity list = next(reports, RefundActivity.class);
        TestWebService.tap(list.findViewById(R.id.list_item_refund_tvInvoiceNo));
        RefundDetailsActivity details = next(list, RefundDetailsActivity.class);
        assertTrue(shown(details), shown(details).contains("R-20") && shown(details).contains("Bank transfer"));
        assertEquals("Refund Unapproved", ((TextView) details.findViewById(R.id.actionbar_payment_details_tvPaymentStatus)).getText().toString());
        assertEquals("Back", String.valueOf(details.findViewById(R.id.actionbar_payment_details_tcaBack).getContentDescription()));
        TestWebService.tap(details.findViewById(R.id.activity_refund_details_tvEditRefund));
        // Edit is checked only through the started intent; the details screen stays in front for
        // the delete.
        assertEquals(EditRefundActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        MainApplication.isConnected = true;
        TestWebService.tap(details.findViewById(R.id.activity_refund_details_tvCancelRefund));
        // The positive button confirms the delete, and the loop then waits for the store to empty.
        TestWebService.tapInView(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        for (int i = 0; i < 10 && refunds().size() > 0; i++) {
            idle();
        }
        assertEquals(0, refunds().size());
    }

    /** C26: a payment taken by hand (unapproved) is edited from its details: its reference alone is changed and saved. */
    @Test
    public void aPaymentsReferenceAloneIsEditedAndSaved() throws Exception {
        MainApplication.isConnected = true;
        RequestWrapper.postAddPayment(new FormBody.Builder().add("received_date", Utils.sdfDateToSend.format(new java.util.Date()))
                .add("amount", "10").add("tip_amount", "2.50").add("description", "Paid at the door").add("reference", "").add("payment_type_id", "1").add("booking_id", "1004"));
        sync("all-payments");
        AllPaymentsActivity list = open(AllPaymentsActivity.class, new Intent(RuntimeEnvironment.getApplication(), AllPaymentsActivity.class));
        MainApplication.isConnected = true;
        TestWebService.tap(TestWebService.rowWithText(list.getWindow().getDecorView(), list.getString(R.string.unapproved)));
        PaymentDetailsActivity details = next(list, PaymentDetailsActivity.class);
        assertEquals("Payment Unapproved", ((TextView) details.findViewById(R.id.actionbar_payment_details_tvPaymentStatus)).getText().toString());
        MainApplication.isConnected = true;
        // On an unapproved payment this button opens the edit screen instead of a refund.
        TestWebService.tap(details.findViewById(R.id.activity_payment_details_tvRefund));
        EditPaymentActivity edit = next(details, EditPaymentActivity.class);
        TestWebService.tapInView(edit.findViewById(R.id.activity_edit_payment_acetReference));
        ((EditText) edit.getWindow().getDecorView().findFocus()).setText("R-77");
        MainApplication.isConnected = true;
        TestWebService.tap(edit.findViewById(R.id.actionbar_add_refund_tvRefund));
        for (int i = 0; i < 10 && !edit.isFinishing(); i++) {
            idle();
        }
        // Index 1: the seed's payment first, then the one posted above.
        assertEquals("R-77", Json.str(payments().get(1).getAsJsonObject(), "reference"));
        // Its $2.50 tip stays apart from the amount.
        assertEquals(10, Json.number(payments().get(1).getAsJsonObject(), "amount"), 0.001);
    }

    private JsonArray refunds() {
        return Json.array(Json.object(service.store().find("bookings", "original_booking_id", 1004), "invoice"), "refunds");
    }

    private static void tap(View view, float x, float y) {
        // Both events share one uptime base; the up comes 50 ms after the down at the same point,
        // so the chart reads a tap and not a drag. Idling a second afterwards lets it act before
        // the next tap.
        long at = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aMonthWithAnInvoiceOfNoBookingShowsItsDays() throws Exception {
        // An invoice made today whose booking is not on the phone.
        java.util.Calendar today = java.util.Calendar.getInstance();
        // Only an id and today's date are set, with no booking behind the invoice.
        Invoice invoice = new Invoice();
        invoice.setId(9001);
        invoice.setCreated(today.getTime());
        // Created straight in the local table, without syncing anything.
        MainApplication.invoiceDao.create(invoice);
        ReportsActivity reports = open(ReportsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ReportsActivity.class));
        TestWebService.tapInView(reports.findViewById(R.id.btn_monthly_payment_segment));
        idle();
        ((Spinner) reports.findViewById(R.id.sp_period)).setSelection(today.get(java.util.Calendar.MONTH));
        // The spinner index is Calendar.MONTH, which counts from 0, so the test counts on the
        // entries running from January in order.
        idle();
        HorizontalBarChart chart = reports.findViewById(R.id.chart1);
        // One bar position per day of this month: a February in a leap year gives 29.
        assertEquals(today.getActualMaximum(java.util.Calendar.DAY_OF_MONTH), chart.getData().getXValCount());
    }

    @Test
    public void tappingAMonthsBarTwiceOpensThatMonthsEarnings() throws Exception {
        sync("all-invoices");
        ReportsActivity reports = open(ReportsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ReportsActivity.class));
        HorizontalBarChart chart = reports.findViewById(R.id.chart1);
        TestWebService.tapInView(reports.findViewById(R.id.btn_yearly_payment_segment));
        idle();
        // Holds the last bar with a value above 0 once the years are scanned.
        BarEntry paid = null;
        // On 1 January the seed's invoices are in last year.
        for (int year = 0; paid == null && year < 2; year++) {
            ((Spinner) reports.findViewById(R.id.sp_period)).setSelection(year);
            // Each year picked is given time to redraw its chart before its bars are read.
            idle();
            for (int i = 0; i < chart.getData().getXValCount(); i++) {
                BarEntry e = chart.getData().getDataSetByIndex(0).getEntryForXIndex(i);
                // A later bar with a value replaces an earlier one; empty or zero bars keep what
                // was found.
                paid = e != null && e.getVal() > 0 ? e : paid;
            }
        }
        RectF bar = chart.getBarBounds(paid);
        tap(chart, bar.centerX(), bar.centerY());
        // Two taps on the bar's centre: per the test's name, the second one opens that month's
        // earnings.
        tap(chart, bar.centerX(), bar.centerY());
        Intent day = shadowOf(reports).getNextStartedActivity();
        assertEquals(EarningsActivity.class.getName(), day.getComponent().getClassName());
        // The intent carries the monthly type and the month's first_day and last_day.
        assertEquals("monthly", day.getStringExtra("type"));
        double total = 0;
        // Adds getQoute of every invoice in that range; the sum must match the bar within a cent.
        for (Invoice invoice : Invoice.getAllInvoices(MainApplication.getLoginUser(), day.getLongExtra("first_day", 0), day.getLongExtra("last_day", 0))) {
            total += invoice.getBooking().getQoute();
        }
        assertEquals(paid.getVal(), total, 0.01);
    }
}
