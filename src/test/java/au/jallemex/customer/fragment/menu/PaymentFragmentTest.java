/*
 * Checks the customer's payments screen (MenuItemsActivity with fragmentType 2) and the receipt
 * reached from one of its rows. Unlike a direct API login, setUp logs in through LoginActivity's
 * own form: it fills in email and password, clicks the login button and settles the main looper.
 * The test waits until the payments list has an adapter, then checks the single row, the
 * saved-card count on the payment methods card, and that no error, loading or search view shows.
 * It then clicks the row and builds PaymentDetailsActivity from the captured intent. Finally it
 * checks the receipt fields, opens the invoice and checks the word in front of each sum.
 */
package au.jallemex.customer.fragment.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.TestWebService;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.activity.LoginActivity;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.activity.PaymentDetailsActivity;
import dk.waxing.app.R;
import server.WebService;

/** U19: the customer's payment history, and the receipt of one payment. */
@RunWith(RobolectricTestRunner.class)
public class PaymentFragmentTest {

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        // The login screen is built and set up before its fields are filled, so its views exist to
        // be found.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_email)).setText("chris.customer@sparkle.example");
        ((EditText) login.findViewById(R.id.ed_password)).setText("Chris12345");
        // Set before the click so the login request is not held back as offline. It is set again
        // after settling so the next screen's load sees it true, whatever the login flow left.
        MainApplication.isConnected = true;
        login.findViewById(R.id.btn_login).performClick();
        settle(8);
        MainApplication.isConnected = true;
    }

    /**
     * Each round sleeps 250 ms of real time so background threads can finish, then advances the
     * paused main looper 500 ms so their posted results and delayed tasks run. For example,
     * settle(8) is 2 s real and 4 s of looper time.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void showsPaymentsAndOpensAReceipt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuItemsActivity.class).putExtra("fragmentType", 2);
        MenuItemsActivity activity = Robolectric.buildActivity(MenuItemsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_payments);
        // The adapter appearing is taken as the sign that the payments arrived. The test polls at
        // most 30 rounds for it and moves on either way.
        for (int i = 0; i < 30 && list.getAdapter() == null; i++) {
            settle(1);
        }
        // The served data holds exactly one payment for this customer.
        assertEquals(1, list.getAdapter().getItemCount());
        // No error, loading view or search bar about the list.
        assertEquals("[]", TestWebService.shown(activity.getWindow().getDecorView(), R.id.ll_error, R.id.pb_loading_payment,
                R.id.floating_search_view, R.id.ll_progress).toString());
        // The count of saved cards shows on the Payment methods card, which opens them.
        View methods = activity.findViewById(R.id.cv_payment_methods);
        // Going by the other uses of TestWebService.shown here, it names which of the given views
        // are showing. Getting just this id back means the count badge is visible.
        assertEquals("[tvStatusCount]", TestWebService.shown(methods, R.id.tvStatusCount).toString());
        assertEquals("1", ((TextView) methods.findViewById(R.id.tvStatusCount)).getText().toString());
        // findViewHolderForAdapterPosition gives a holder only for a row that has been laid out,
        // so this relies on the earlier settling.
        android.view.View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("5 Market Street, Sydney NSW 2000", ((TextView) row.findViewById(R.id.tv_address)).getText().toString());
        row.findViewById(R.id.cv_payment_details).performClick();

        // Robolectric records the started intent instead of launching it. Building the details
        // screen from that same intent keeps every extra the row put in.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentDetailsActivity.class.getName(), next.getComponent().getClassName());
        PaymentDetailsActivity details = Robolectric.buildActivity(PaymentDetailsActivity.class, next).setup().get();
        settle(2);
        assertEquals("B-1005", ((TextView) details.findViewById(R.id.tv_booking_num)).getText().toString());
        assertEquals("ch_stand_in_4002", ((TextView) details.findViewById(R.id.tv_reference)).getText().toString());
        // Only the end is fixed, so any currency sign or prefix before the figure is accepted.
        assertTrue(((TextView) details.findViewById(R.id.tv_paid_amount)).getText().toString().endsWith("155.00"));
        // Its invoice, once loaded, shows no Try again, and each of its sums under its word.
        TestWebService.tap(details.findViewById(R.id.tv_view_invoice));
        // Gives the invoice request time to load before its view is read.
        settle(6);
        View invoice = details.invoiceFragment.getView();
        // Of the two ids, only the details layout is showing: the invoice loaded and no error
        // panel with Try again is visible.
        assertEquals("[ll_invoice_details]", TestWebService.shown(invoice, R.id.ll_invoice_details, R.id.ll_error).toString());
        List<String> words = new ArrayList<>();
        // The order of ids fixes the order of words, so the expected list pairs Subtotal, Paid and
        // Balance due with these three sums.
        for (int id : new int[] {R.id.tv_sub_total, R.id.tv_paid_amount, R.id.tv_balance_due}) {
            words.add(TestWebService.wordsBefore(invoice.findViewById(id)));
        }
        assertEquals("[Subtotal, Paid, Balance due]", words.toString());
    }
}
