package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import au.jallemex.app.TestWebService;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import dk.waxing.app.R;
import server.WebService;

/** U3: a guest opens one booking by its number and the contact on it. */
@RunWith(RobolectricTestRunner.class)
public class LoginWithBookingNumberTest {

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void guestOpensTheBookingByItsNumber() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login_with_booking_number).performClick();
        Intent byNumber = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginWithBookingNumber.class.getName(), byNumber.getComponent().getClassName());

        LoginWithBookingNumber activity = Robolectric.buildActivity(LoginWithBookingNumber.class, byNumber).setup().get();
        ((EditText) activity.findViewById(R.id.ed_phone_num)).setText("chris.customer@sparkle.example");
        ((EditText) activity.findViewById(R.id.ed_booking_num)).setText("B-1007");
        MainApplication.isConnected = true;
        activity.findViewById(R.id.btn_login).performClick();
        settle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MenuItemsAsBookingActivity.class.getName(), next.getComponent().getClassName());
        MenuItemsAsBookingActivity booking = Robolectric.buildActivity(MenuItemsAsBookingActivity.class, next).setup().get();
        settle();
        List<String> shown = new ArrayList<>();
        texts(booking.findViewById(R.id.rv_visit_list), shown);
        // The booking's one visit, with its time and price.
        assertTrue(shown.toString(), shown.contains("B-1007"));
        assertTrue(shown.toString(), shown.contains("09:00"));
        assertTrue(shown.toString(), shown.contains("$155.00"));
    }
}
