package au.jallemex.app.activity.bookingDetails;

import static au.jallemex.app.activity.bookingDetails.ContactBookingDetailsActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.SendSMSActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.User;
import server.WebService;

/** The rules under C14 and C16: what a text and an added job address need, and a refused text. */
@RunWith(RobolectricTestRunner.class)
public class ContactAndAddressRulesTest {

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        ContactBookingDetailsActivityTest.logIn("sam.fieldworker@sparkle.example", "Sam12345", true);
        Booking.saveBookings(RequestWrapper.getDataByID(Utils.DiscussionType.booking, 1001)
                .getResultAllBookingObject().getBookings());
    }

    private SendSMSActivity textTo(String number, String message) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendSMSActivity.class)
                .putExtra("booking_id", 1001).putExtra("customer_id", 21).putExtra("customer_contact_id", -1)
                .putExtra("customer_Name", "Chris Customer").putExtra("mobileNumber", number);
        SendSMSActivity sms = Robolectric.buildActivity(SendSMSActivity.class, intent).setup().get();
        ((EditText) sms.findViewById(R.id.ed_msg)).setText(message);
        MainApplication.isConnected = true;
        sms.findViewById(R.id.tv_done).performClick();
        idle();
        return sms;
    }

    @Test
    public void aTextNeedsAMessage() throws Exception {
        SendSMSActivity sms = textTo("+61 411 111 111", "");
        assertNotNull(((EditText) sms.findViewById(R.id.ed_msg)).getError());
        assertEquals(0, service.store().table("sms_outbox").size());
    }

    @Test
    public void aTextTheServerRefusesGoesToTheDeviceSmsApp() throws Exception {
        SendSMSActivity sms = textTo("not a number", "On my way");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Intent.ACTION_SENDTO, next.getAction());
        assertEquals(0, service.store().table("sms_outbox").size());
    }

    @Test
    public void anAddedJobAddressNeedsAStateAndACity() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddEditBookingAddressActivity.class)
                .putExtra("booking_id", 1001).putExtra("isJobAddress", true)
                .putExtra("isAdd", true).putExtra("position", -1);
        AddEditBookingAddressActivity activity = Robolectric.buildActivity(AddEditBookingAddressActivity.class, intent)
                .setup().get();
        idle();
        ((EditText) activity.findViewById(R.id.et_street_name)).setText("Pitt Street");
        MainApplication.isConnected = true;
        activity.findViewById(R.id.tv_save).performClick();
        idle();
        TextView cityError = activity.findViewById(R.id.tv_city_error);
        assertEquals(View.VISIBLE, cityError.getVisibility());
        assertEquals(1, Booking.getByID(1001).getAddresses().size());
    }
}
