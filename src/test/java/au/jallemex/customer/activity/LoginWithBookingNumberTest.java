/*
 * These Robolectric tests walk a guest through opening one booking with its number and a contact
 * on it, against the server that TestWebService.start() brings up fresh for each test. logIn goes
 * from LoginActivity to LoginWithBookingNumber and submits the pair, and openBooking checks that
 * MenuItemsAsBookingActivity comes next and builds it. After each tap, settle pumps the main
 * looper so replies are handled before the assertions. The tests then read the texts of views, the
 * intents the activities start, and the dialogs found by fragment tag.
 */
package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import au.jallemex.app.TestWebService;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import dk.waxing.app.R;
import server.WebService;

/** U3: a guest opens one booking by its number and the contact on it; a wrong pair is refused; leaving offers an account. */
@RunWith(RobolectricTestRunner.class)
public class LoginWithBookingNumberTest {

    /**
     * The running server for this test; its store is edited directly to shape the customer record
     * before the booking opens.
     */
    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        // The saved user and the current login user are both cleared, so no earlier test's login
        // carries into this one.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
    }

    /**
     * Ten rounds of a real 250 ms sleep, each followed by advancing the main looper 500 ms. The
     * sleep lets work off the main thread finish and post back, and the idle then runs what was
     * posted, including delays up to 500 ms.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Collects texts depth-first with each parent before its children, so the list keeps screen
     * order; the leaving-dialog test compares that exact order.
     */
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

    /**
     * The booking screen is reached through LoginActivity's own button, so its intent is the one
     * the app builds; the class name check fails early if the tap starts anything else.
     */
    private static LoginWithBookingNumber logIn(String contact, String number) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestWebService.tapInView(login.findViewById(R.id.btn_login_with_booking_number));
        Intent byNumber = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginWithBookingNumber.class.getName(), byNumber.getComponent().getClassName());

        LoginWithBookingNumber activity = Robolectric.buildActivity(LoginWithBookingNumber.class, byNumber).setup().get();
        // Nothing is being sent yet: no spinner by Log in.
        assertEquals("[]", TestWebService.spinners(activity.getWindow().getDecorView()).toString());
        ((EditText) activity.findViewById(R.id.ed_phone_num)).setText(contact);
        ((EditText) activity.findViewById(R.id.ed_booking_num)).setText(number);
        // Set just before the tap, as before every request in these tests.
        MainApplication.isConnected = true;
        TestWebService.tapInView(activity.findViewById(R.id.btn_login));
        // Settling before returning means callers can read the started activity or the field error
        // at once.
        settle();
        return activity;
    }

    private static ActivityController<MenuItemsAsBookingActivity> openBooking() throws InterruptedException {
        // This contact and number match; the customer behind them has id 21, as the later extras
        // and URL checks expect.
        LoginWithBookingNumber activity = logIn("chris.customer@sparkle.example", "B-1007");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MenuItemsAsBookingActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MenuItemsAsBookingActivity> booking = Robolectric.buildActivity(MenuItemsAsBookingActivity.class, next).setup();
        // A second settle lets the booking screen's own loading finish before its views are read.
        settle();
        return booking;
    }

    @Test
    public void guestOpensTheBookingByItsNumber() throws Exception {
        MenuItemsAsBookingActivity booking = openBooking().get();
        List<String> shown = new ArrayList<>();
        texts(booking.findViewById(R.id.rv_visit_list), shown);
        // The booking's one visit, with its time and price (its GST inside).
        assertTrue(shown.toString(), shown.contains("B-1007"));
        assertTrue(shown.toString(), shown.contains("09:00"));
        assertTrue(shown.toString(), shown.contains("$155.00"));
        // The price in the visit list must be preceded by the total label, not just be present
        // somewhere.
        assertEquals(booking.getString(R.string.label_total), TestWebService.wordsBefore(booking.findViewById(R.id.rv_visit_list).findViewById(R.id.tv_price)));
        // A live booking: nothing says it was deleted.
        assertFalse(booking.findViewById(R.id.ll_booking_deleted).isShown());
        // No avatar yet: the drawer's avatar spot, the way into the avatar sheet, shows the add-avatar picture.
        ImageView avatar = booking.findViewById(R.id.iv_avatar);
        // A missing drawable maps to 0, so the assertion reports a mismatch instead of throwing on
        // null; otherwise the resource the drawable came from is compared.
        assertEquals(R.drawable.ic_add_profile_avatar, avatar.getDrawable() == null ? 0 : shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aContactNotOnTheBookingIsRefused() throws Exception {
        LoginWithBookingNumber activity = logIn("someone.else@sparkle.example", "B-1007");
        // A refused pair starts no activity and leaves the refusal as the booking-number field's
        // error.
        assertNull(shadowOf(activity).getNextStartedActivity());
        TextInputLayout field = activity.findViewById(R.id.tin_booking_number);
        assertEquals(activity.getString(R.string.log_in_details_dont_match), String.valueOf(field.getError()));
        // Login stays off while either field is empty.
        ((EditText) activity.findViewById(R.id.ed_booking_num)).setText("");
        // Clearing just one field is enough to disable Log in.
        assertFalse(activity.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void leavingTheGuestBookingOffersToCreateAnAccount() throws Exception {
        MenuItemsAsBookingActivity booking = openBooking().get();
        booking.onBackPressed();
        // Idling runs the pending fragment transaction, so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment leaving = (DialogFragment) booking.getSupportFragmentManager().findFragmentByTag("LeavingBooking");
        assertNotNull(leaving);
        // Each button says what it does.
        List<String> shown = new ArrayList<>();
        texts(leaving.getDialog().getWindow().getDecorView(), shown);
        // The whole list must match: the message, then logout, then create account, with no other
        // text in the dialog.
        assertEquals(Arrays.asList(booking.getString(R.string.leaving_booking_msg), booking.getString(R.string.label_logout),
                booking.getString(R.string.label_create_account)), shown);
        // The submit view is the create-account action, as the started intent below confirms.
        TestWebService.tap(leaving.getDialog().findViewById(R.id.tv_submit));
        Intent account = shadowOf(booking).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), account.getComponent().getClassName());
        // The intent carries where the sign-up started and the guest's customer id, and the
        // booking screen finishes behind it.
        assertEquals("Booking", account.getStringExtra("SignUpLocation"));
        assertEquals(21, account.getIntExtra("customerID", 0));
        assertTrue(booking.isFinishing());
    }

    @Test
    public void aGuestSigningUpToWorkLeavesTheBooking() throws Exception {
        MenuItemsAsBookingActivity booking = openBooking().get();
        booking.findViewById(R.id.rl_switch_account).performClick();
        Intent signUp = shadowOf(booking).getNextStartedActivity();
        assertEquals(au.jallemex.app.activity.SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        // The sign-up URL must end with the guest's customer id as its last query parameter.
        assertTrue(signUp.getStringExtra("url"), signUp.getStringExtra("url").endsWith("&customer_id=21"));
        assertTrue(booking.isFinishing());
    }

    /** The guest, whose account has an avatar, takes a photo from the drawer's avatar: cropped, it shows there at once in its place. */
    @Test
    public void aPhotoTakenFromTheDrawersAvatarShowsThere() throws Exception {
        // The previous avatar: a white photo the server serves, its link on the customer.
        File previous = TestWebService.previousAvatar();
        // The avatar link is added before openBooking, so the booking loads a customer that
        // already has an avatar.
        service.store().find("customers", "customer_id", 21).addProperty("customer_avatar", RequestWrapper.FILE_PATH + "files/" + previous.getName());
        ActivityController<MenuItemsAsBookingActivity> screen = openBooking();
        MenuItemsAsBookingActivity booking = screen.get();
        // Permissions are granted before the camera path is reached.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The toolbar's menu button opens the drawer; its avatar opens the avatar's sheet.
        ViewGroup toolbar = booking.findViewById(R.id.my_toolbar);
        // Every ImageButton in the toolbar is tapped; the menu button among them opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                TestWebService.tap(toolbar.getChildAt(i));
            }
        }
        settle();
        ImageView avatar = booking.findViewById(R.id.iv_avatar);
        View switchAccount = booking.findViewById(R.id.rl_switch_account), makeBooking = booking.findViewById(R.id.btn_make_booking);
        // The rows' positions before the photo, kept to prove the layout does not shift
        // afterwards.
        String rowsBelow = switchAccount.getTop() + "-" + makeBooking.getBottom();
        MainApplication.isConnected = true;
        TestWebService.tap(avatar);
        settle();
        // The avatar sheet is found by its tag after the avatar tap has settled.
        DialogFragment sheet = (DialogFragment) booking.getSupportFragmentManager().findFragmentByTag("UpdateCustomerAvatarDialog");
        TestWebService.tapInView(sheet.getDialog().findViewById(R.id.ll_takePhoto));
        // The camera intent the sheet started is answered with a taken photo.
        TestWebService.takePhoto(booking, shadowOf(booking).getNextStartedActivity());
        settle();
        // Cropped, the photo comes back to the booking, which resumes: the drawer shows the photo taken (black), as yet not uploaded.
        TestWebService.cropTheTakenPhoto(screen);
        // Resuming the booking screen is what lets the cropped result show in the drawer's avatar.
        screen.resume();
        TestWebService.assertDrawsAPhoto(avatar);
        // The avatar keeps its fixed size (80dp, 240 px); Switch account, Create account and Make booking stay where they stood.
        assertEquals("240x240 " + rowsBelow, avatar.getWidth() + "x" + avatar.getHeight() + " " + switchAccount.getTop() + "-" + makeBooking.getBottom());
    }
}
