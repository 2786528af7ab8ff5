package au.jallemex.app.activity.bookingDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.SendSMSActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import server.Json;
import server.WebService;

/**
 * C16: from a booking's customer, the contractor texts the customer through the company's number.
 * C14: the contractor adds a contact to the booking's customer, then opens and edits it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactBookingDetailsActivityTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        logIn(EMAIL, PASSWORD, true);
        TestWebService.syncBooking(1001);
    }

    /** As LoginActivity stores the contractor; twilio: the company sends texts from its own number. */
    static void logIn(String email, String password, boolean twilio) throws Exception {
        User user = TestWebService.logInContractor(email, password);
        user.setIs_use_twilio_account(twilio);
        MainApplication.userDao.createOrUpdate(user);
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void textingTheCustomerIsSent() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactBookingDetailsActivity.class)
                .putExtra("booking_id", 1001).putExtra("customer_id", 21);
        ContactBookingDetailsActivity activity = Robolectric.buildActivity(ContactBookingDetailsActivity.class, intent)
                .setup().get();
        idle();
        MainApplication.isConnected = true;
        activity.findViewById(R.id.tv_sms).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SendSMSActivity.class.getName(), next.getComponent().getClassName());
        SendSMSActivity sms = Robolectric.buildActivity(SendSMSActivity.class, next).setup().get();
        ((EditText) sms.findViewById(R.id.ed_msg)).setText("Running 10 minutes late");
        MainApplication.isConnected = true;
        sms.findViewById(R.id.tv_done).performClick();
        idle();
        assertEquals("Running 10 minutes late", Json.str(service.store().find("sms_outbox", "booking_id", 1001), "msg"));
    }

    @Test
    public void anAddedContactIsEditedAndSaved() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetailesActivityNew.class)
                .putExtra("bookingID", 1001);
        BookingDetailesActivityNew details = Robolectric.buildActivity(BookingDetailesActivityNew.class, intent)
                .setup().get();
        idle();
        MainApplication.isConnected = true;
        details.findViewById(R.id.add_contact).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_first_name)).setText("Robin");
        ((EditText) dialog.findViewById(R.id.et_last_name)).setText("Tenant");
        ((EditText) dialog.findViewById(R.id.et_email_1)).setText("robin@tenant.example");
        RecyclerView numbers = dialog.findViewById(R.id.rcl_numbers);
        EditText number = numbers.getChildAt(0).findViewById(R.id.et_number);
        number.requestFocus();
        number.setText("0444 555 666");
        MainApplication.isConnected = true;
        dialog.findViewById(R.id.tv_save).performClick();
        idle();
        JsonObject added = null;
        for (JsonElement e : Json.array(service.store().find("customers", "customer_id", 21), "contacts")) {
            if ("Robin".equals(Json.str(e.getAsJsonObject(), "first_name"))) {
                added = e.getAsJsonObject();
            }
        }
        assertNotNull(added);
        assertEquals("0444 555 666", Json.str(added, "mobile1"));

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ContactBookingDetailsActivity.class)
                .putExtra("booking_id", 1001).putExtra("customer_id", 21)
                .putExtra("customer_contact_id", Json.integer(added, "customer_contact_id"));
        ContactBookingDetailsActivity contact = Robolectric.buildActivity(ContactBookingDetailsActivity.class, open)
                .setup().get();
        idle();
        contact.findViewById(R.id.tv_edit).performClick();
        Intent next = shadowOf(contact).getNextStartedActivity();
        assertEquals(EditContactBookingDetailsActivity.class.getName(), next.getComponent().getClassName());
        EditContactBookingDetailsActivity edit = Robolectric.buildActivity(EditContactBookingDetailsActivity.class, next)
                .setup().get();
        idle();
        ((EditText) edit.findViewById(R.id.et_last_name)).setText("Landlord");
        MainApplication.isConnected = true;
        edit.findViewById(R.id.tv_save).performClick();
        idle();
        assertEquals("Landlord", Json.str(added, "last_name"));
        assertEquals("robin@tenant.example", Json.str(added, "email1"));
    }
}
