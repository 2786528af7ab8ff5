package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import au.jallemex.app.TestWebService;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;
import au.jallemex.app.api.respone.ServiceCategoryObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.utils.CustomerUtils;
import dk.waxing.app.R;
import okhttp3.FormBody;
import server.Json;
import server.WebService;

/** U5: a customer asks for a quote on a service from its details; the price follows the chosen attributes and the quote is saved as an estimate. */
@RunWith(RobolectricTestRunner.class)
public class GetQuoteActivityTest {

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        MainApplication.sLastActivity = null;
        // Logged in as LoginActivity leaves it after login-customer.
        FormBody.Builder body = new FormBody.Builder().add("password", "Chris12345").add("email", "chris.customer@sparkle.example");
        CustomerLoginResponse login = MainApplication.gson.fromJson(RequestWrapper.loginCustomer(body), CustomerLoginResponse.class);
        LoginActivity.setPreferenceData(Robolectric.buildActivity(LoginActivity.class).setup().get(), login);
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
    }

    private static void waitForWork() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The quote screen of the home clean, opened from the service's details as a customer does. */
    private GetQuoteActivity openQuote() throws Exception {
        return openQuote("{service_id: 1, contractor_service_name: 'Regular home clean', images: [], videos: []}");
    }

    private GetQuoteActivity openQuote(String service) throws Exception {
        Intent details = new Intent().putExtra("service", new Gson().fromJson(service, ServiceCategoryObject.class));
        ServiceDetailsActivity detailsActivity = Robolectric.buildActivity(ServiceDetailsActivity.class, details).setup().get();
        waitForWork();
        MainApplication.isConnected = true;
        TestWebService.tap(detailsActivity.findViewById(R.id.tv_get_quote));
        waitForWork();
        Intent next = shadowOf(detailsActivity).getNextStartedActivity();
        assertNotNull(next);

        GetQuoteActivity quote = Robolectric.buildActivity(GetQuoteActivity.class, next).setup().get();
        waitForWork();
        return quote;
    }

    @Test
    public void theQuoteFollowsTheChosenRoomsAndIsSavedAsAnEstimate() throws Exception {
        GetQuoteActivity quote = openQuote();
        // No spinner: the page bar shows how far along the pages are.
        assertEquals("[]", TestWebService.spinners(quote.getWindow().getDecorView()).toString());
        View row = TestWebService.rowWithText(quote.getWindow().getDecorView(), "2");
        assertNotNull(row);
        MainApplication.isConnected = true;
        TestWebService.tap(row);
        waitForWork();
        assertEquals("$95.00", ((TextView) quote.findViewById(R.id.tv_price)).getText().toString());
        assertEquals(quote.getString(R.string.Price), TestWebService.wordsBefore(quote.tv_price));
        // Next, then Previous on the next page, each an arrow that says what it does.
        assertNotNull(quote.fb_next.getDrawable());
        assertEquals(quote.getString(R.string.next), String.valueOf(quote.fb_next.getContentDescription()));

        // Past the bathrooms page (one, as given) to the estimate.
        TestWebService.tap(quote.findViewById(R.id.fb_next));
        waitForWork();
        assertEquals("[fb_prev]", TestWebService.shown(quote.getWindow().getDecorView(), R.id.fb_prev).toString());
        assertNotNull(quote.fb_prev.getDrawable());
        assertEquals(quote.getString(R.string.label_previous), String.valueOf(quote.fb_prev.getContentDescription()));
        TestWebService.tap(quote.findViewById(R.id.fb_next));
        waitForWork();
        // The estimate's total at its top and after the tax, each under its word.
        TextView total = quote.findViewById(R.id.tv_estimate_total);
        assertEquals("$95.00", total.getText().toString());
        assertEquals(quote.getString(R.string.label_total), TestWebService.wordsBefore(total));
        View top = ((ViewGroup) quote.findViewById(R.id.rv_selection)).getChildAt(0).findViewById(R.id.tv_total);
        assertEquals(quote.getString(R.string.label_total), TestWebService.wordsBefore(top));
        // Beside it the subtotal and the GST that the price holds.
        assertEquals("$95.00", quote.tv_sub_total.getText().toString());
        assertEquals(quote.getString(R.string.label_sub_total_label), TestWebService.wordsBefore(quote.tv_sub_total));
        assertEquals("$8.64", quote.tv_GST.getText().toString());
        // None of the field worker's controls: the Min price switch and the tax drop-down.
        assertEquals("[]", TestWebService.shown(quote.getWindow().getDecorView(), R.id.sw_min_price, R.id.spr_tax).toString());
        // The rooms edited from the estimate, a third one: the price and then the estimate follow; it is saved for
        // later. Each page tapped once its slide has finished (its scroll, as the next frame would).
        quote.view_pager.computeScroll();
        TestWebService.tap(TestWebService.rowWithText(quote.getWindow().getDecorView(), "Edit"));
        waitForWork();
        quote.view_pager.computeScroll();
        MainApplication.isConnected = true;
        TestWebService.tap(TestWebService.rowWithText(quote.getWindow().getDecorView(), "3"));
        waitForWork();
        assertEquals("$130.00", ((TextView) quote.findViewById(R.id.tv_price)).getText().toString());
        assertEquals("[tv_price]", TestWebService.shown(quote.getWindow().getDecorView(), R.id.tv_price).toString());
        TestWebService.tap(quote.findViewById(R.id.fb_next));
        waitForWork();
        TestWebService.tap(quote.findViewById(R.id.fb_next));
        waitForWork();
        assertEquals("$130.00", ((TextView) quote.findViewById(R.id.tv_estimate_total)).getText().toString());
        assertEquals("$130.00", quote.tv_sub_total.getText().toString());
        assertEquals("$11.82", quote.tv_GST.getText().toString());
        MainApplication.isConnected = true;
        TestWebService.tap(quote.findViewById(R.id.tv_save));
        waitForWork();
        JsonObject saved = null;
        for (JsonElement e : service.store().table("bookings")) {
            if (Json.flag(e.getAsJsonObject(), "_draft") && Json.integer(e.getAsJsonObject(), "customer_id") == 21) {
                saved = e.getAsJsonObject();
            }
        }
        assertNotNull(saved);
        JsonObject line = Json.array(saved, "services").get(0).getAsJsonObject();
        assertEquals(1, Json.integer(line, "service_id"));
        assertEquals(130, Json.number(line, "total"), 0.001);
        assertEquals(11.82, Json.number(line, "service_tax"), 0.001);
    }

    @Test
    public void aQuoteBelowTheServicesMinimumCostsTheMinimum() throws Exception {
        GetQuoteActivity quote = openQuote();
        View row = TestWebService.rowWithText(quote.getWindow().getDecorView(), "1");
        MainApplication.isConnected = true;
        TestWebService.tap(row);
        waitForWork();
        // One room and one bathroom come to 60; the home clean costs at least 90.
        assertEquals("$90.00", ((TextView) quote.findViewById(R.id.tv_price)).getText().toString());
        assertEquals(90, quote.bookingService.getSubTotal(), 0.001);
    }

    @Test
    public void aTypedAreaPricesTheQuote() throws Exception {
        GetQuoteActivity quote = openQuote("{service_id: 3, contractor_service_name: 'Carpet steam clean', images: [], videos: []}");
        TestWebService.rowWithText(quote.getWindow().getDecorView(), "");
        EditText area = quote.findViewById(R.id.et_value);
        area.requestFocus();
        area.setText("40");
        // Typed, then on to the estimate with the keyboard still up.
        MainApplication.isConnected = true;
        TestWebService.tap(quote.findViewById(R.id.fb_next));
        waitForWork();
        // 40 m2 at 4.50 a square metre.
        assertEquals("$180.00", ((TextView) quote.findViewById(R.id.tv_estimate_total)).getText().toString());
        assertEquals("$180.00", quote.tv_sub_total.getText().toString());
        assertEquals("$16.36", quote.tv_GST.getText().toString());
    }

    @Test
    public void savingTwiceSendsEachAttributeOnce() throws Exception {
        GetQuoteActivity quote = openQuote();
        MainApplication.isConnected = true;
        TestWebService.tap(TestWebService.rowWithText(quote.getWindow().getDecorView(), "2"));
        waitForWork();
        TestWebService.tap(quote.findViewById(R.id.fb_next));
        waitForWork();
        TestWebService.tap(quote.findViewById(R.id.fb_next));
        waitForWork();
        TestWebService.tap(quote.findViewById(R.id.tv_save));
        waitForWork();
        int sent = quote.bookingService.getServiceAttributeList().size();
        TestWebService.tap(quote.findViewById(R.id.tv_save));
        waitForWork();
        assertEquals(sent, quote.bookingService.getServiceAttributeList().size());
    }
}
