/*
 * Drives the customer app under Robolectric against a local test web service: setup logs a
 * customer in and prepares a booking address, and the helpers walk a quoted home clean from the
 * service details to the quote, then through the booking pages to the overview. The overview
 * helper turns on up-front payment both in the app's shared preferences and in the server's
 * settings before booking. The tests confirm the booking and read the server's stored booking, its
 * invoice payments and the error dialog. Static app state, such as the login user, the last
 * activity, the shared new booking and the returning-customer flag, is reset around each test
 * because it outlives a single test.
 */
package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.TestWebService;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ServiceCategoryObject;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.utils.CustomerUtils;
import dk.waxing.app.R;
import okhttp3.FormBody;
import server.Json;
import server.WebService;

/** U6: a company that takes payment up front charges the customer's card when the booking is confirmed. */
@RunWith(RobolectricTestRunner.class)
public class PayUpfrontTest {

    /**
     * Started fresh in setUp; its store holds the settings, bookings and gateway switches that the
     * tests change and read back.
     */
    private WebService service;

    @Before
    public void setUp() throws Exception {
        // Must start before the login request below, which is sent to this server.
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        MainApplication.sLastActivity = null;
        // Logs in by calling the request wrapper directly rather than through the screen;
        // setPreferenceData then saves the response where the later screens read the customer's
        // details.
        FormBody.Builder body = new FormBody.Builder().add("password", "Chris12345").add("email", "chris.customer@sparkle.example");
        CustomerLoginResponse login = MainApplication.gson.fromJson(RequestWrapper.loginCustomer(body), CustomerLoginResponse.class);
        LoginActivity.setPreferenceData(Robolectric.buildActivity(LoginActivity.class).setup().get(), login);
        // The new booking is static and shared, so it is cleared first and then given a chosen
        // address in city 1 (Sydney NSW 2000); the booking pages then treat the address as already
        // set.
        CustomerUtils.resetBooking();
        CustomerUtils.newBooking.setAddressSelected(true);
        CustomerUtils.newBooking.setBookingCityId(1);
        CustomerUtils.newBooking.setBookingState("NSW");
        CustomerUtils.newBooking.setBookingSubUrb("Sydney");
        CustomerUtils.newBooking.setBookingPostCode("2000");
    }

    @After
    public void tearDown() {
        CustomerUtils.resetBooking();
        AllServicesActivity.isShownReturningOrNewCustomerDialog = false;
        // Removes the two keys that overview() commits, so a test that doesn't take payment up
        // front won't see them.
        RuntimeEnvironment.getApplication().getSharedPreferences("CUSTOMER_SETTING", 0).edit().remove("view_payment_form").remove("gateway_payment_id").commit();
    }

    /**
     * Each of the eight rounds sleeps 250 ms of real time so that background requests can return,
     * then runs the main looper 500 ms ahead for their callbacks, giving about 2 s of real time
     * and 4 s of looper time in all.
     */
    private static void waitForWork() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static void next(MakeBookingActivity booking) throws InterruptedException {
        // Forced online before each click rather than left to the app's connectivity check.
        MainApplication.isConnected = true;
        booking.findViewById(R.id.fb_next).performClick();
        waitForWork();
    }

    /** The quoted home clean booked up to the overview, the company taking payment up front. */
    private MakeBookingActivity overview() throws Exception {
        // As AllCategoriesActivity leaves the company's flags: the payment form is shown, Stripe takes cards.
        RuntimeEnvironment.getApplication().getSharedPreferences("CUSTOMER_SETTING", 0).edit()
                .putBoolean("view_payment_form", true).putInt("gateway_payment_id", 5).commit();
        // The server-side half of the up-front switch; the preference flags above are the app-side
        // half.
        service.store().section("settings").addProperty("take_payment_upfront", true);
        GetQuoteActivity quote = openQuote();
        MainApplication.isConnected = true;
        TestWebService.tap(quote.findViewById(R.id.tv_book_now));
        waitForWork();
        // The booking screen is built from the intent the quote screen started, so it carries the
        // quote on to the booking.
        MakeBookingActivity booking = Robolectric.buildActivity(MakeBookingActivity.class, shadowOf(quote).getNextStartedActivity()).setup().get();
        waitForWork();
        next(booking);
        MainApplication.isConnected = true;
        booking.findViewById(R.id.tv_next_available).performClick();
        waitForWork();
        // The first time offered on that day, whatever the hour.
        MakeBookingActivityTest.firstOfferedTime(booking.getWindow().getDecorView()).performClick();
        waitForWork();
        // The address, the contacts and the saved cards as given, to the overview.
        for (int i = 0; i < 4; i++) {
            next(booking);
        }
        return booking;
    }

    @Test
    public void theBookingIsPaidUpfrontWithTheDefaultCard() throws Exception {
        // Only this test tells the gateway to approve; the declined-card test leaves this switch
        // unset.
        service.store().section("card_gateway").addProperty("approve", true);
        MakeBookingActivity booking = overview();
        // Read before confirming, because the confirmed booking is looked up by
        // original_booking_id, which holds this quote's id.
        int quoteId = Integer.parseInt(CustomerUtils.newBooking.getEstimate_id());
        MainApplication.isConnected = true;
        booking.findViewById(R.id.tv_confirm).performClick();
        waitForWork();

        JsonObject stored = service.store().find("bookings", "original_booking_id", quoteId);
        assertEquals("booking", Json.str(stored, "convert_status"));
        JsonArray payments = stored.getAsJsonObject("invoice").getAsJsonArray("payments");
        assertEquals(1, payments.size());
        JsonObject payment = payments.get(0).getAsJsonObject();
        assertEquals(1, Json.integer(payment, "payment_method_id"));
        // The single charge must equal the quote plus its GST to within a cent; for example, a
        // quote of 100 with a GST of 10 must charge 110.
        assertEquals(Json.number(stored, "qoute") + Json.number(stored, "gst"), Json.number(payment, "amount"), 0.01);
    }

    @Test
    public void aDeclinedCardIsToldToTheCustomer() throws Exception {
        MakeBookingActivity booking = overview();
        int quoteId = Integer.parseInt(CustomerUtils.newBooking.getEstimate_id());
        MainApplication.isConnected = true;
        TestWebService.tap(booking.findViewById(R.id.tv_confirm));
        waitForWork();
        // A declined card leaves the quote as an estimate instead of turning it into a booking.
        assertEquals("estimate", Json.str(service.store().find("bookings", "original_booking_id", quoteId), "convert_status"));
        DialogFragment error = (DialogFragment) booking.getSupportFragmentManager().findFragmentByTag("MsgshowErrorDialog");
        TextView message = error.getDialog().findViewById(android.R.id.message);
        // The dialog's own text is passed as the failure message, so a failed assertion shows what
        // was actually said.
        assertTrue(message.getText().toString(), message.getText().toString().contains("declined"));
    }

    /** The quoted home clean, as given, up to booking it. */
    private static GetQuoteActivity openQuote() throws InterruptedException {
        // Gson's fromJson accepts this lenient JSON, with its unquoted keys and single-quoted
        // string.
        Intent details = new Intent().putExtra("service", new Gson().fromJson("{service_id: 1, contractor_service_name: 'Regular home clean', images: [], videos: []}", ServiceCategoryObject.class));
        ServiceDetailsActivity detailsActivity = Robolectric.buildActivity(ServiceDetailsActivity.class, details).setup().get();
        waitForWork();
        MainApplication.isConnected = true;
        TestWebService.tap(detailsActivity.findViewById(R.id.tv_get_quote));
        waitForWork();
        GetQuoteActivity quote = Robolectric.buildActivity(GetQuoteActivity.class, shadowOf(detailsActivity).getNextStartedActivity()).setup().get();
        waitForWork();
        // One room (Next shows once the page is answered), the bathroom as given, to the estimate.
        TestWebService.tap(TestWebService.rowWithText(quote.getWindow().getDecorView(), "1"));
        waitForWork();
        TestWebService.tap(quote.findViewById(R.id.fb_next));
        waitForWork();
        TestWebService.tap(quote.findViewById(R.id.fb_next));
        waitForWork();
        return quote;
    }

    @Test
    public void aGuestIsAskedWhetherReturningOrNewBeforeBooking() throws Exception {
        // Goes straight to the quote without overview(), so up-front payment stays off in this
        // test.
        GetQuoteActivity quote = openQuote();
        // Not logged in as an account: asked once, before booking; "log in" opens the log-in screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("CUSTOMER_SETTING", 0).edit()
                .putBoolean("LOGIN_AS_ACCOUNT", false).commit();
        AllServicesActivity.isShownReturningOrNewCustomerDialog = false;
        // The address as picking it on the map leaves it: none saved yet.
        CustomerUtils.newBooking.setAddressID(0);
        // Set so that the returning-or-new dialog has this quote screen to attach to.
        MainApplication.sLastActivity = quote;
        quote.findViewById(R.id.tv_book_now).performClick();
        waitForWork();
        DialogFragment choice = (DialogFragment) quote.getSupportFragmentManager().findFragmentByTag("ReturningOrNew");
        assertNotNull(choice);
        choice.getDialog().findViewById(R.id.tv_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(quote).getNextStartedActivity().getComponent().getClassName());
    }
}
