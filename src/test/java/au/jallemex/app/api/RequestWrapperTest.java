/*
 * Tests the app's request wrapper end to end against a local test web service, run under
 * Robolectric so the Android settings and application context exist. Before each test, setUp
 * starts the service, fixes the device id and clears the signed-in user kept in static application
 * state. Contractor tests sign in through the test service before calling booking or payment
 * endpoints, and then read the results back through the same booking lists the screens use. The
 * last two tests point the wrapper at throwaway loopback servers to check how failed calls come
 * back and what goes into error reports.
 */
package au.jallemex.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.TestWebService;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.api.respone.AddPaymentResponse;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;
import au.jallemex.app.api.respone.customer.CustomerSignUpResponse;
import au.jallemex.app.api.respone.newbooking.NewBookingResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;
import au.jallemex.customer.utils.CustomerUtils;
import okhttp3.FormBody;
import server.WebService;

/** The web-service calls the login, booking, payment and quote screens make, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RequestWrapperTest {

    /**
     * Seeded fieldworker account that the contractor tests sign in with.
     */
    private static final String SAM = "sam.fieldworker@sparkle.example";
    private static final String SAM_PASSWORD = "Sam12345";

    /**
     * Started again before every test; the first test reads its stored company section to check
     * the company returned on login.
     */
    private WebService service;
    private String udId;

    /**
     * MainApplication's login user and connection flag are static, so they are reset before every
     * test to stop one test's sign-in leaking into the next.
     */
    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric has no real device id, so a fixed one is stored and read back; udId then
        // matches whatever the wrapper itself reads from the same setting.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        udId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        MainApplication.isConnected = true;
    }

    /** As LoginActivity.loginBrandAppWithUserRole asks. */
    private LoginResponse login(String email, String password) {
        // The company id constant is a string and is parsed here, so a non-numeric value would
        // throw NumberFormatException before any request is sent.
        return RequestWrapper.getLogin(email, password, udId, Integer.parseInt(Constants.COMPANY_ID), "Fieldworker");
    }

    /**
     * Searches the returned booking list by id and gives null when nothing matches. The call
     * itself must have been authorised, so a failed request stops at the asserts instead of
     * looking like a missing booking.
     */
    private static Booking find(GetAllBookingResponse response, int bookingId) {
        assertNotNull(response);
        assertTrue(response.getAuthrezed());
        for (Booking booking : response.getResultAllBookingObject().getBookings()) {
            if (booking.getId() == bookingId) {
                return booking;
            }
        }
        return null;
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneSignsIn() {
        // A refused login is still a parsed, non-null response with the authorised flag false,
        // which is not the same as the null a transport failure gives.
        LoginResponse refused = login(SAM, "wrong-password");
        assertNotNull(refused);
        assertFalse(refused.getAuthrezed());

        LoginResponse signedIn = login(SAM, SAM_PASSWORD);
        assertTrue(signedIn.getAuthrezed());
        assertEquals("fieldworker", signedIn.getUser_role());
        assertEquals(11, signedIn.getResultObject().getUser_id());
        assertFalse(signedIn.getResultObject().getAccess_token().isEmpty());
        // The company id comes from the service's own store rather than a literal, so the check
        // holds whatever the seeded company id is.
        assertEquals(service.store().section("company").get("company_id").getAsInt(), signedIn.getResultObject().getCompany().getCompany_id());
        assertNotNull(signedIn.getResultObject().getCompany().getCompany_name());
        assertNotNull(signedIn.getResultObject().getCurrency());
    }

    @Test
    public void anAcceptedBookingComesBackAccepted() throws Exception {
        TestWebService.logInContractor(SAM, SAM_PASSWORD);
        // Checking that booking 1003 is a new request first is what makes the later null from
        // new-requests mean it moved, not that it was never there.
        assertNotNull(find(RequestWrapper.getDataByType("new-requests"), 1003));

        // One service entry marked accepted and not rejected, tied to its contractor-service
        // booking id.
        JSONArray services = new JSONArray().put(new JSONObject().put("service_id", 2)
                .put("original_contractor_service_booking_id", 5003).put("is_rejected", 0).put("is_accepted", 1));
        AcceptStatusResponse accepted = RequestWrapper.getAcceptBooking(services, 1003);
        assertTrue(accepted.getAuthrezed());

        // After acceptance the booking must leave new-requests and turn up in upcoming with
        // accepted status; if it were missing from upcoming, find would return null and the next
        // line would throw.
        assertNull(find(RequestWrapper.getDataByType("new-requests"), 1003));
        assertEquals(Booking.AcceptStatus.accepted, find(RequestWrapper.getDataByType("upcoming"), 1003).getAccept_status());
    }

    @Test
    public void anAddedPaymentShowsOnTheInvoice() throws Exception {
        TestWebService.logInContractor(SAM, SAM_PASSWORD);
        // Fields are sent as the payment form posts them; received_date goes through the app's own
        // send format, so the server parses it as it would a real entry.
        FormBody.Builder post = new FormBody.Builder()
                .add("received_date", Utils.sdfDateToSend.format(new Date()))
                .add("bank_charges", "0")
                .add("amount", "20.0")
                .add("description", "Second part")
                .add("reference", "R-77")
                .add("amount_withheld", "0")
                .add("withholding_tax", "0")
                .add("is_acknowledgment", "0")
                .add("payment_type_id", "1")
                .add("booking_id", "1004");
        AddPaymentResponse added = RequestWrapper.postAddPayment(post);
        assertEquals(Utils.MessageType.success, added.getResultObject().getType());

        Booking booking = find(RequestWrapper.getDataByType("all-payments"), 1004);
        boolean shown = false;
        for (Payments payment : booking.getInvoices().getPayments()) {
            // Every payment is checked instead of only the first, because the invoice may already
            // hold earlier payments. The comparison is exact, which works because 20.0 is sent as
            // text and parses to the same double.
            shown |= payment.getAmount() == 20.0;
        }
        assertTrue(shown);
    }

    @Test
    public void aCustomerSignsUpThenLogsIn() {
        FormBody.Builder signUp = new FormBody.Builder()
                .add("first_name", "Nina")
                .add("last_name", "New")
                .add("password", "Nina12345")
                .add("email", "nina.new@sparkle.example")
                .add("mobile1", CustomerUtils.saveMobileNumber("61", "412345678"));
        // The mobile number is built with the app's helper from a country code and a local number,
        // as the sign-up screen stores it.
        CustomerSignUpResponse created = RequestWrapper.signUpCustomer(signUp);
        assertEquals(Utils.MessageType.success, created.getType());

        FormBody.Builder body = new FormBody.Builder()
                .add("password", "Nina12345")
                .add("email", "nina.new@sparkle.example");
        // loginCustomer hands back the raw response text, so it is parsed here with the app's
        // shared Gson into the customer login type.
        CustomerLoginResponse loggedIn = MainApplication.gson.fromJson(RequestWrapper.loginCustomer(body), CustomerLoginResponse.class);
        assertTrue(loggedIn.getAuthrezed());
        assertTrue(loggedIn.getResultObject().getCustomer_id() > 0);
        assertFalse(loggedIn.getResultObject().getAccess_token().isEmpty());
    }

    @Test
    public void aCustomersBookingReachesTheContractor() throws Exception {
        FormBody.Builder body = new FormBody.Builder()
                .add("password", "Chris12345")
                .add("email", "chris.customer@sparkle.example");
        CustomerLoginResponse customer = MainApplication.gson.fromJson(RequestWrapper.loginCustomer(body), CustomerLoginResponse.class);

        // Whole hours since the epoch plus 72, turned back into seconds: a start on an hour
        // boundary three days ahead. For example, 3,600,000,500 ms gives 1000 hours, then 1072,
        // then 3,859,200 seconds.
        long start = (System.currentTimeMillis() / 3600000L + 72) * 3600L;
        JSONObject attribute = new JSONObject().put("attribute_id", "4").put("value_id", "30").put("cost", "");
        JSONObject carpets = new JSONObject().put("service_id", "3").put("is_free", "false").put("quantity", "1")
                .put("service_rate", "0").put("unit_price", "135").put("min_price", "120").put("service_time", "2")
                .put("clone", 0).put("attributes", new JSONArray().put(attribute));
        // The customer id comes from the login above. booking_end is two hours after start, the
        // same as the service's service_time of 2.
        JSONObject booking = new JSONObject()
                .put("customer_id", "" + customer.getResultObject().getCustomer_id())
                .put("company_id", Constants.COMPANY_ID)
                .put("description", "Lounge carpet")
                .put("free_parking", "1")
                .put("booking_start", "" + start)
                .put("booking_end", "" + (start + 2 * 3600))
                .putOpt("services", new JSONArray().put(carpets));
        // The booking travels as JSON text inside a form field, with an empty image list.
        FormBody.Builder builder = new FormBody.Builder()
                .add("booking_images", new JSONArray().toString())
                .add("booking_object", booking.toString())
                .add("user_ip", CustomerUtils.getUDID(MainApplication.getContext()))
                .add("is_free", "false");
        NewBookingResponse added = RequestWrapper.sendNewBookingData(builder);
        assertEquals(Utils.MessageType.success, added.getType());

        // The contractor signs in only after the customer's booking is made, and the returned
        // booking id string is parsed to find the booking among the contractor's new requests.
        TestWebService.logInContractor(SAM, SAM_PASSWORD);
        assertNotNull(find(RequestWrapper.getDataByType("new-requests"), Integer.parseInt(added.getBooking_id())));
    }

    /** As the customer's AttributeEstimateFragment asks: service 1 is priced rooms*35+bathrooms*25. */
    private double price(String roomsValueId, String bathrooms) throws Exception {
        // Two attributes: the rooms choice by value id and the bathrooms value as given.
        JSONArray attributes = new JSONArray()
                .put(new JSONObject().put("attribute_id", "1").put("value_id", roomsValueId))
                .put(new JSONObject().put("attribute_id", "2").put("value_id", bathrooms));
        // An empty booking_id and new_booking_from_customer set to 1 price a booking that does not
        // exist yet. The attributes are sent as the array's JSON text.
        FormBody.Builder parameters = new FormBody.Builder()
                .add("booking_id", "")
                .add("service_id", "1")
                .add("clone", "0")
                .add("rate_id", "0")
                .add("quantity", "1")
                .add("unit_price", "0.0")
                .add("consider_min_price", "1")
                .add("is_unit_price_changed", "0")
                .add("is_extra_charge_changed", "0")
                .add("is_discount_changed", "0")
                .add("is_discount_type_changed", "0")
                .add("tax_rate_id", "")
                .add("tax_value", "")
                .add("city_id", "1")
                .add("state", "NSW")
                .add("suburb", "Sydney")
                .add("postcode", "2000")
                .add("attributes", "" + attributes)
                .add("new_booking_from_customer", "1");
        CustomerAttributesPricesResponse response = RequestWrapper.countServiceAndAttributesPrices(parameters);
        assertTrue(response.isAuthrezed());
        return response.getResult().getTotal();
    }

    @Test
    public void thePriceFollowsTheChosenAttributes() throws Exception {
        assertEquals(2 * 35 + 25, price("1002", "1"), 0.001);
        assertEquals(4 * 35 + 2 * 25, price("1004", "2"), 0.001);
    }

    @Test
    public void aServerErrorOrAnEmptyBodyGivesNull() throws Exception {
        TestWebService.logInContractor(SAM, SAM_PASSWORD);
        // Port 0 lets the system pick a free loopback port. The handler answers every path with
        // status 500, and the -1 length means no body at all.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // The contractor signed in against the working service first, so the nulls that follow
        // come from the failing server and not from a missing sign-in.
        TestWebService.point("localhost:" + failing.getAddress().getPort());
        try {
            assertNull(login(SAM, SAM_PASSWORD));
            assertNull(RequestWrapper.getDataByType("upcoming"));
        } finally {
            failing.stop(0);
        }
        // Nothing listens there now.
        assertNull(login(SAM, SAM_PASSWORD));
        // After stop the same address refuses connections, and both calls are expected to give
        // null here as well.
        assertNull(RequestWrapper.getDataByType("upcoming"));
    }

    @Test
    public void aLoginsErrorReportLeavesThePasswordOut() throws Exception {
        // The server handler runs on its own thread, so reports cross over through a blocking
        // queue.
        LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<>();
        HttpServer html = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets a 502 HTML page, error-report posts included. Bodies sent to
        // send-error-email are URL-decoded twice before they are queued.
        html.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().endsWith("send-error-email")) {
                reports.add(java.net.URLDecoder.decode(java.net.URLDecoder.decode(body, "UTF-8"), "UTF-8"));
            }
            byte[] page = "<html><body>Bad gateway</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        html.start();
        TestWebService.point("localhost:" + html.getAddress().getPort());
        try {
            login(SAM, SAM_PASSWORD);
            RequestWrapper.multipleRolesInSameCompany(SAM, SAM_PASSWORD, udId, Integer.parseInt(Constants.COMPANY_ID));
            RequestWrapper.multipleRolesInSameCompanyWithCustomer(SAM, SAM_PASSWORD, udId, Integer.parseInt(Constants.COMPANY_ID));
            RequestWrapper.getCheckUserInMultiCompanies(SAM, SAM_PASSWORD, udId);
            RequestWrapper.loginCustomer(new FormBody.Builder().add("password", SAM_PASSWORD).add("email", SAM));
            RequestWrapper.signUpCustomer(new FormBody.Builder().add("password", SAM_PASSWORD).add("email", SAM));
            // Six reports are expected, one for each call above. If one doesn't arrive within 30
            // seconds, poll returns null and contains throws, which fails the test. Each report
            // must name the account email but never contain its password.
            for (int i = 0; i < 6; i++) {
                String report = reports.poll(30, TimeUnit.SECONDS);
                assertTrue(report.contains(SAM));
                assertFalse(report.contains(SAM_PASSWORD));
            }
        } finally {
            html.stop(0);
        }
    }
}
