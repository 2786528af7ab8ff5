package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import au.jallemex.app.TestWebService;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;
import au.jallemex.app.api.respone.ServiceCategoryObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.adapter.CustomerMakeBookingViewPagerAdapter;
import au.jallemex.customer.fragment.CompleteBookingFragment;
import au.jallemex.customer.fragment.CustomerAvailabilityFragment;
import au.jallemex.customer.fragment.CustomerBookingOverviewFragment;
import au.jallemex.customer.fragment.CustomerInstructionsFragment;
import au.jallemex.customer.fragment.CustomerPaymentMethodsFragment;
import au.jallemex.customer.fragment.FormsFragment;
import au.jallemex.customer.fragment.paymentgatewaysmethods.AddPaymentMethodWePayFragment;
import au.jallemex.customer.utils.CustomerUtils;
import dk.waxing.app.R;
import okhttp3.FormBody;
import server.Json;
import server.WebService;

/** U6: a customer books the quoted service through the booking steps; the booking shows in the customer's list. */
@RunWith(RobolectricTestRunner.class)
public class MakeBookingActivityTest {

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

    /** The quote of a service, opened from its details. */
    private static GetQuoteActivity quote(String service) throws Exception {
        Intent details = new Intent().putExtra("service", new Gson().fromJson(service, ServiceCategoryObject.class));
        ServiceDetailsActivity detailsActivity = Robolectric.buildActivity(ServiceDetailsActivity.class, details).setup().get();
        waitForWork();
        MainApplication.isConnected = true;
        TestWebService.tap(detailsActivity.findViewById(R.id.tv_get_quote));
        waitForWork();
        GetQuoteActivity quote = Robolectric.buildActivity(GetQuoteActivity.class, shadowOf(detailsActivity).getNextStartedActivity()).setup().get();
        waitForWork();
        return quote;
    }

    /** The quote booked now. */
    private static MakeBookingActivity bookNow(GetQuoteActivity quote) throws Exception {
        MainApplication.isConnected = true;
        TestWebService.tap(quote.findViewById(R.id.tv_book_now));
        waitForWork();
        Intent next = shadowOf(quote).getNextStartedActivity();
        assertNotNull(next);
        MakeBookingActivity booking = Robolectric.buildActivity(MakeBookingActivity.class, next).setup().get();
        waitForWork();
        return booking;
    }

    /** The booking of the quoted home clean, opened from the quote. */
    private MakeBookingActivity openTheQuotedBooking() throws Exception {
        GetQuoteActivity quote = quote("{service_id: 1, contractor_service_name: 'Regular home clean', images: [], videos: []}");
        // Two rooms (Next shows once the page is answered), the bathroom as given, to the estimate; booked now.
        TestWebService.tap(TestWebService.rowWithText(quote.getWindow().getDecorView(), "2"));
        waitForWork();
        TestWebService.tap(quote.findViewById(R.id.fb_next));
        waitForWork();
        TestWebService.tap(quote.findViewById(R.id.fb_next));
        waitForWork();
        return bookNow(quote);
    }

    /** The booking of the quoted home clean at its first free time. */
    private MakeBookingActivity bookAtTheNextFreeTime() throws Exception {
        // The home clean's two and a half hours and an hour for its two rooms.
        return bookAtTheNextFreeTime(openTheQuotedBooking(), "3:30h");
    }

    /** The booking at its first free time, for the hours it takes. */
    private static MakeBookingActivity bookAtTheNextFreeTime(MakeBookingActivity booking, String hours) throws Exception {
        // The services as quoted (no "no services", spinner or fixed "Area" on them) and their total, then a time.
        assertEquals("[]", TestWebService.shown(booking.getWindow().getDecorView(), R.id.customer_fragment_confirm_services_tvNoServices, R.id.pb_remove,
                R.id.tv_area).toString());
        assertEquals(booking.getString(R.string.label_total), TestWebService.wordsBefore(booking.tv_total));
        // Back, Next, then Previous on the next page, each an arrow that says what it does.
        assertEquals(booking.getString(R.string.Back), String.valueOf(booking.findViewById(R.id.img_back).getContentDescription()));
        assertNotNull(((android.widget.ImageView) booking.findViewById(R.id.fb_next)).getDrawable());
        assertEquals(booking.getString(R.string.next), String.valueOf(booking.findViewById(R.id.fb_next).getContentDescription()));
        TestWebService.tap(booking.findViewById(R.id.fb_next));
        waitForWork();
        assertNotNull(((android.widget.ImageView) booking.findViewById(R.id.fb_prev)).getDrawable());
        assertEquals(booking.getString(R.string.label_previous), String.valueOf(booking.findViewById(R.id.fb_prev).getContentDescription()));
        assertEquals(hours, ((TextView) booking.findViewById(R.id.tv_est_duration)).getText().toString().trim());
        // Today's hours may have passed: the next day someone is free.
        MainApplication.isConnected = true;
        // The page's slide ends as the next frame would.
        ((ViewPager) booking.findViewById(R.id.view_pager)).computeScroll();
        TestWebService.tap(booking.findViewById(R.id.tv_next_available));
        waitForWork();
        // The first time offered on that day, whatever the hour.
        TestWebService.tapInView(firstOfferedTime(booking.getWindow().getDecorView()));
        waitForWork();
        // No start offered runs the job past 5 pm, when Sam's working days end at the latest.
        String[] taken = hours.replace("h", "").split(":");
        java.time.LocalTime last = lastOfferedTime(booking);
        assertTrue(last.toString(), !last.plusHours(Long.parseLong(taken[0])).plusMinutes(taken.length > 1 ? Long.parseLong(taken[1]) : 0)
                .isAfter(java.time.LocalTime.of(17, 0)));
        return booking;
    }

    /**
     * Started from the menu's Make a booking, which takes the customer's details and contacts into the
     * booking, booked at the next free time, with the address and contacts as given, to the overview.
     */
    private MakeBookingActivity fromTheMenuToTheOverview() throws Exception {
        MainApplication.isConnected = true;
        MenuItemsActivity menu = Robolectric.buildActivity(MenuItemsActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuItemsActivity.class).putExtra("fragmentType", 1)).setup().get();
        waitForWork();
        MainApplication.isConnected = true;
        TestWebService.tap(menu.findViewById(R.id.tv_make_booking));
        waitForWork();
        // The customer's own address, chosen for the booking as NewServiceAddressAdapter leaves it.
        CustomerUtils.newBooking.setAddressSelected(true);
        MakeBookingActivity booking = bookAtTheNextFreeTime();
        for (int i = 0; i < 3; i++) {
            MainApplication.isConnected = true;
            TestWebService.tapInView(booking.findViewById(R.id.fb_next));
            waitForWork();
        }
        return booking;
    }

    @Test
    public void aCustomerWithNoOtherContactIsListedOnce() throws Exception {
        // Chris without Pat, his one other contact, and titled Dr.
        JsonObject chris = service.store().find("customers", "customer_id", 21);
        chris.getAsJsonArray("contacts").remove(1);
        chris.addProperty("title1", "Dr");
        MakeBookingActivity booking = fromTheMenuToTheOverview();
        // The contacts step saved to his profile keeps his title.
        assertEquals("Dr", Json.str(chris, "title1"));
        assertEquals("[tv_primary_contacts]", TestWebService.shown(booking.getWindow().getDecorView(), R.id.tv_primary_contacts,
                R.id.tv_s_contacts, R.id.tv_ss_contacts).toString());
    }

    @Test
    public void theQuotedServiceIsBooked() throws Exception {
        MakeBookingActivity booking = fromTheMenuToTheOverview();
        ViewPager pages = booking.findViewById(R.id.view_pager);
        assertEquals(CustomerBookingOverviewFragment.class, ((CustomerMakeBookingViewPagerAdapter) pages.getAdapter()).getFragment(pages.getCurrentItem()).getClass());
        // No spinner before Confirm, no instructions headings with nothing under them; the note and the service's details say what a tap does.
        View overview = ((CustomerMakeBookingViewPagerAdapter) pages.getAdapter()).getFragment(pages.getCurrentItem()).getView();
        assertEquals("[]", TestWebService.shown(overview, R.id.pb_confirm, R.id.tv_instructions_choices, R.id.tv_instructions_selected, R.id.tv_instructions_comment).toString());
        assertEquals(booking.getString(R.string.leave_a_note), String.valueOf(((TextView) overview.findViewById(R.id.tv_note)).getHint()));
        assertEquals(booking.getString(R.string.show_more), ((TextView) overview.findViewById(R.id.tv_show_more_less)).getText().toString());
        // The company's prices include GST: the quote's $95.00 holds its tax, a tenth of the price before tax.
        assertEquals("$8.64", ((TextView) overview.findViewById(R.id.tv_gst)).getText().toString());
        assertEquals("$95.00", ((TextView) overview.findViewById(R.id.tv_estimate_total)).getText().toString());
        assertEquals(booking.getString(R.string.label_sub_total_label), TestWebService.wordsBefore(overview.findViewById(R.id.tv_sub_total)));
        assertEquals(booking.getString(R.string.label_total), TestWebService.wordsBefore(overview.findViewById(R.id.tv_estimate_total)));
        assertEquals(booking.getString(R.string.include_tax) + "(10.00%)", TestWebService.wordsBefore(overview.findViewById(R.id.tv_gst)));
        // The contacts: Chris, then Pat, his one other contact, and no third.
        assertEquals("Chris Customer\n+61 411 111 111\nchris.customer@sparkle.example", ((TextView) overview.findViewById(R.id.tv_primary_contacts)).getText().toString());
        assertEquals("Pat Customer\n+61 422 222 222\npat.customer@sparkle.example", ((TextView) overview.findViewById(R.id.tv_s_contacts)).getText().toString());
        assertEquals("[tv_s_contacts]", TestWebService.shown(overview, R.id.tv_s_contacts, R.id.tv_ss_contacts).toString());
        int quoteId = Integer.parseInt(CustomerUtils.newBooking.getEstimate_id());
        MainApplication.isConnected = true;
        TestWebService.tapInView(booking.findViewById(R.id.tv_confirm));
        waitForWork();

        assertEquals(CompleteBookingFragment.class, ((CustomerMakeBookingViewPagerAdapter) pages.getAdapter()).getFragment(pages.getCurrentItem()).getClass());
        assertNotNull(TestWebService.rowWithText(booking.getWindow().getDecorView(), booking.getString(R.string.make_another_booking)));
        // Booked: no running total is left to show.
        assertEquals("[]", TestWebService.shown(booking.getWindow().getDecorView(), R.id.tv_total).toString());
        JsonObject stored = service.store().find("bookings", "original_booking_id", quoteId);
        assertEquals("booking", Json.str(stored, "convert_status"));
        assertEquals(21, Json.integer(stored, "customer_id"));
        assertEquals(1, Json.integer(Json.array(stored, "services").get(0).getAsJsonObject(), "service_id"));
        // It shows in the customer's bookings, and the field worker it went to gets it in the sync.
        MainApplication.isConnected = true;
        MenuItemsActivity list = Robolectric.buildActivity(MenuItemsActivity.class).setup().get();
        waitForWork();
        assertNotNull(TestWebService.rowWithText(list.getWindow().getDecorView(), Json.str(stored, "booking_num")));
        // Opened from there, it costs what was quoted.
        TestWebService.tapInView(TestWebService.rowWithText(list.getWindow().getDecorView(), Json.str(stored, "booking_num")));
        Intent opened = shadowOf(list).getNextStartedActivity();
        Activity details = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        waitForWork();
        assertEquals("$95.00", ((TextView) details.findViewById(R.id.tv_estimate_total)).getText().toString());
        assertEquals(details.getString(R.string.label_paid), TestWebService.wordsBefore(details.findViewById(R.id.tv_paid_amount)));
        TestWebService.logInContractor("sam.fieldworker@sparkle.example", "Sam12345");
        assertEquals(1, RequestWrapper.getDataByID(au.jallemex.app.Utils.Utils.DiscussionType.booking, quoteId).getResultAllBookingObject().getBookings().size());
    }

    /** A service charged by the hour (the end of lease clean, $60 an hour) is booked for the hours asked for. */
    @Test
    public void anHourlyServiceIsBookedForTheHoursAskedFor() throws Exception {
        GetQuoteActivity quote = quote("{service_id: 2, contractor_service_name: 'End of lease clean', images: [], videos: []}");
        // One hour more than the five given, on the stepper's plus; its minus and plus read as such and fit a finger.
        TextView less = quote.findViewById(R.id.tv_min);
        TextView more = quote.findViewById(R.id.tv_plus);
        assertEquals(quote.getString(R.string.label_minus), less.getText().toString());
        int finger = Math.round(48 * quote.getResources().getDisplayMetrics().density);
        assertTrue(less.getWidth() + "x" + less.getHeight(), less.getWidth() >= finger && less.getHeight() >= finger);
        assertTrue(more.getWidth() + "x" + more.getHeight(), more.getWidth() >= finger && more.getHeight() >= finger);
        // The hours typed first, the field keeping its focus, then stepped.
        EditText hours = quote.findViewById(R.id.et_value);
        hours.requestFocus();
        hours.setText("5");
        MainApplication.isConnected = true;
        TestWebService.tap(more);
        waitForWork();
        // The quote settles on the new price: nothing more is asked or shown once the answer is in.
        Thread.sleep(1000);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        MainApplication.isConnected = true;
        TestWebService.tap(quote.findViewById(R.id.fb_next));
        waitForWork();
        // Six hours at $60 an hour.
        assertEquals("$360.00", ((TextView) quote.findViewById(R.id.tv_estimate_total)).getText().toString());
        MakeBookingActivity booking = bookAtTheNextFreeTime(bookNow(quote), "6h");
        for (int i = 0; i < 3; i++) {
            MainApplication.isConnected = true;
            TestWebService.tapInView(booking.findViewById(R.id.fb_next));
            waitForWork();
        }
        int quoteId = Integer.parseInt(CustomerUtils.newBooking.getEstimate_id());
        MainApplication.isConnected = true;
        TestWebService.tapInView(booking.findViewById(R.id.tv_confirm));
        waitForWork();

        JsonObject stored = service.store().find("bookings", "original_booking_id", quoteId);
        assertEquals(LocalDateTime.parse(Json.str(stored, "booking_start").replace(' ', 'T')).plusHours(6),
                LocalDateTime.parse(Json.str(stored, "booking_end").replace(' ', 'T')));
    }

    @Test
    public void aReferralCodeFromALinkDiscountsTheBooking() throws Exception {
        // Dana's code, of the length the booking checks (the seed stores none).
        service.store().find("customers", "customer_id", 22).addProperty("referral_code", "DANA2222");
        // The app opened from Dana's link on a fresh install.
        RuntimeEnvironment.getApplication().getSharedPreferences("customer_app_on_boarding", 0).edit().putBoolean("show_customer_app_on_boarding", false).commit();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://admin.fieldservice.example/invite?referralCode=DANA2222"));
        Robolectric.buildActivity(au.jallemex.app.activity.SplashScreenActivity.class, link).setup();
        waitForWork();
        assertEquals(" Your Referral code is DANA2222", ShadowToast.getTextOfLatestToast());
        MakeBookingActivity booking = bookAtTheNextFreeTime();
        for (int i = 0; i < 3; i++) {
            MainApplication.isConnected = true;
            TestWebService.tap(booking.findViewById(R.id.fb_next));
            waitForWork();
        }
        assertEquals("$20.00", ((TextView) booking.findViewById(R.id.tv_promo)).getText().toString());
        int quoteId = Integer.parseInt(CustomerUtils.newBooking.getEstimate_id());
        MainApplication.isConnected = true;
        TestWebService.tap(booking.findViewById(R.id.tv_confirm));
        waitForWork();

        JsonObject stored = service.store().find("bookings", "original_booking_id", quoteId);
        assertEquals("DANA2222", Json.str(stored, "referral_code"));
        assertEquals(20, Json.number(stored, "referral_code_discount"), 0.001);
    }

    @Test
    public void aSecondAddressWithoutACityGetsOneFromTheCityPicker() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("CUSTOMER_SETTING", 0).edit().putBoolean("isEnable_second_address", true).commit();
        // The first address as picked in Australia, so its states are offered for the second.
        CustomerUtils.newBooking.setCountryCode("AU");
        MakeBookingActivity booking = bookAtTheNextFreeTime();
        MainApplication.isConnected = true;
        TestWebService.tapInView(booking.findViewById(R.id.fb_next));
        waitForWork();
        // A second address: its state, then its city from the picker, then the street (the page's slide ended).
        ((ViewPager) booking.findViewById(R.id.view_pager)).computeScroll();
        TestWebService.tapInView(booking.findViewById(R.id.ll_add_more_address));
        waitForWork();
        ((Spinner) booking.findViewById(R.id.spr_booking_state2)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        TestWebService.tapInView(booking.findViewById(R.id.tv_booking_city2));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment cities = (DialogFragment) booking.getSupportFragmentManager().findFragmentByTag("SelectCityDialog");
        assertNotNull(cities);
        MainApplication.isConnected = true;
        ((EditText) cities.getDialog().findViewById(R.id.ed_city)).setText("Parra");
        waitForWork();
        TestWebService.tapInView(TestWebService.rowWithText(cities.getDialog().getWindow().getDecorView(), "Parramatta"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Parramatta", ((TextView) booking.findViewById(R.id.tv_booking_city2)).getText().toString());
        ((EditText) booking.findViewById(R.id.customer_location_tab_et2StrNo)).setText("7");
        ((EditText) booking.findViewById(R.id.customer_location_tab_et2StrName)).setText("Church St");
        ((EditText) booking.findViewById(R.id.customer_location_tab_et2Suburb)).setText("Parramatta");
        ((EditText) booking.findViewById(R.id.customer_location_tab_et2PostCode)).setText("2150");
        for (int i = 0; i < 2; i++) {
            MainApplication.isConnected = true;
            TestWebService.tapInView(booking.findViewById(R.id.fb_next));
            waitForWork();
        }
        int quoteId = Integer.parseInt(CustomerUtils.newBooking.getEstimate_id());
        MainApplication.isConnected = true;
        TestWebService.tapInView(booking.findViewById(R.id.tv_confirm));
        waitForWork();

        JsonObject second = Json.array(service.store().find("bookings", "original_booking_id", quoteId), "booking_address_array").get(1).getAsJsonObject();
        assertEquals(2, Json.integer(second, "city_id"));
        assertEquals("Church St", Json.str(second, "street_address"));
    }

    /** The city picker open when the booking is turned (a rotation) closes, as its choice would go nowhere. */
    @Test
    public void aCityPickerOpenOverARotationCloses() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("CUSTOMER_SETTING", 0).edit().putBoolean("isEnable_second_address", true).commit();
        CustomerUtils.newBooking.setCountryCode("AU");
        MakeBookingActivity booking = bookAtTheNextFreeTime();
        MainApplication.isConnected = true;
        TestWebService.tapInView(booking.findViewById(R.id.fb_next));
        waitForWork();
        ((ViewPager) booking.findViewById(R.id.view_pager)).computeScroll();
        TestWebService.tapInView(booking.findViewById(R.id.ll_add_more_address));
        waitForWork();
        ((Spinner) booking.findViewById(R.id.spr_booking_state2)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        TestWebService.tapInView(booking.findViewById(R.id.tv_booking_city2));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(booking.getSupportFragmentManager().findFragmentByTag("SelectCityDialog"));
        booking.recreate();
        waitForWork();
        assertTrue(MainApplication.sLastActivity != booking);
        assertNull(((MakeBookingActivity) MainApplication.sLastActivity).getSupportFragmentManager().findFragmentByTag("SelectCityDialog"));
    }

    /** A company taking cards by WePay: the booking's card form shows the company's payment message. */
    @Test
    public void theWePayCardFormShowsTheCompanysPaymentMessage() throws Exception {
        // As AllCategoriesActivity leaves the company's settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("CUSTOMER_SETTING", 0).edit()
                .putBoolean("view_payment_form", true).putInt("gateway_payment_id", 6).putString("publicAPIKey", "wepay-client-sparkle")
                .putString("new_payment_methods_page_message", "Your card is kept by WePay.").commit();
        MakeBookingActivity booking = bookAtTheNextFreeTime();
        ViewPager pages = booking.findViewById(R.id.view_pager);
        CustomerMakeBookingViewPagerAdapter adapter = (CustomerMakeBookingViewPagerAdapter) pages.getAdapter();
        // The address and contacts as given, to the payment step; its form for a new card.
        for (int i = 0; i < 3 && !(adapter.getFragment(pages.getCurrentItem()) instanceof CustomerPaymentMethodsFragment); i++) {
            MainApplication.isConnected = true;
            TestWebService.tapInView(booking.findViewById(R.id.fb_next));
            waitForWork();
        }
        CustomerPaymentMethodsFragment payment = (CustomerPaymentMethodsFragment) adapter.getFragment(pages.getCurrentItem());
        booking.openPaymentMethods(1);
        waitForWork();
        Fragment form = payment.paymentMethodsViewPagerAdapter.getFragment(1);
        assertEquals(AddPaymentMethodWePayFragment.class, form.getClass());
        assertEquals("[tv_payment_message]", TestWebService.shown(form.getView(), R.id.tv_payment_message).toString());
        assertEquals("Your card is kept by WePay.", ((TextView) form.getView().findViewById(R.id.tv_payment_message)).getText().toString());

        // Turned (a rotation) on the card form, the booking opens again on its own payment step, which
        // still takes cards by WePay with the company's key and shows the company's message.
        booking.recreate();
        waitForWork();
        MakeBookingActivity turned = (MakeBookingActivity) MainApplication.sLastActivity;
        assertTrue(turned != booking);
        ViewPager turnedPages = turned.findViewById(R.id.view_pager);
        CustomerPaymentMethodsFragment turnedPayment = (CustomerPaymentMethodsFragment) turned.adapter.getFragment(turnedPages.getCurrentItem());
        assertTrue(turnedPayment.isAdded());
        turned.openPaymentMethods(1);
        waitForWork();
        Fragment turnedForm = turnedPayment.paymentMethodsViewPagerAdapter.getFragment(1);
        assertEquals(AddPaymentMethodWePayFragment.class, turnedForm.getClass());
        assertEquals("wepay-client-sparkle", turnedForm.getArguments().getString("publicAPIKey"));
        assertEquals("Your card is kept by WePay.", ((TextView) turnedForm.getView().findViewById(R.id.tv_payment_message)).getText().toString());
    }

    @Test
    public void aRepeatedBookingsDatesAreConfirmedAndBooked() throws Exception {
        // As AllCategoriesActivity leaves the company's flags: it takes multiple bookings.
        RuntimeEnvironment.getApplication().getSharedPreferences("CUSTOMER_SETTING", 0).edit().putBoolean("multiple_bookings", true).commit();
        MakeBookingActivity booking = bookAtTheNextFreeTime();
        // Every day, three times.
        TestWebService.tapInView(booking.findViewById(R.id.btn_multiple_repeat));
        ((Spinner) booking.findViewById(R.id.spinnerRepeat)).setSelection(0);
        ((EditText) booking.findViewById(R.id.edRepeatEvery)).setText("1");
        ((EditText) booking.findViewById(R.id.ed_times)).setText("3");
        MainApplication.isConnected = true;
        TestWebService.tapInView(booking.findViewById(R.id.fb_next));
        waitForWork();
        DialogFragment dates = (DialogFragment) booking.getSupportFragmentManager().findFragmentByTag("RepeatedBookingsStartEndDatesConfirmation");
        assertNotNull(dates);
        assertEquals(3, ((RecyclerView) dates.getDialog().findViewById(R.id.rv_repeated_booking_dates)).getAdapter().getItemCount());
        MainApplication.isConnected = true;
        TestWebService.tapInView(dates.getDialog().findViewById(R.id.tv_repeat));
        waitForWork();
        // Saved at its time, on to the address; it and the contacts as given, to the overview.
        for (int i = 0; i < 2; i++) {
            MainApplication.isConnected = true;
            TestWebService.tapInView(booking.findViewById(R.id.fb_next));
            waitForWork();
        }
        int quoteId = Integer.parseInt(CustomerUtils.newBooking.getEstimate_id());
        MainApplication.isConnected = true;
        TestWebService.tapInView(booking.findViewById(R.id.tv_confirm));
        waitForWork();

        // The booking and its two repeats, a day apart.
        JsonObject first = service.store().find("bookings", "original_booking_id", quoteId);
        assertEquals("booking", Json.str(first, "convert_status"));
        List<String> repeats = new ArrayList<>();
        for (JsonElement e : service.store().table("bookings")) {
            if (Json.integer(e.getAsJsonObject(), "parent_id") == quoteId) {
                repeats.add(Json.str(e.getAsJsonObject(), "booking_start"));
            }
        }
        LocalDate day = LocalDate.parse(Json.str(first, "booking_start").substring(0, 10));
        String time = Json.str(first, "booking_start").substring(10);
        assertEquals(Arrays.asList(day.plusDays(1) + time, day.plusDays(2) + time), repeats);
    }

    @Test
    public void aRepeatWithoutHowOftenOrHowLongIsNotAsked() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("CUSTOMER_SETTING", 0).edit().putBoolean("multiple_bookings", true).commit();
        MakeBookingActivity booking = bookAtTheNextFreeTime();
        TestWebService.tapInView(booking.findViewById(R.id.btn_multiple_repeat));
        MainApplication.isConnected = true;
        TestWebService.tapInView(booking.findViewById(R.id.fb_next));
        waitForWork();
        // Neither a count nor a last day, and no interval: each is marked, nothing is asked.
        for (int id : new int[]{R.id.tv_error_time, R.id.toDateError, R.id.repeatEveryError}) {
            assertEquals(booking.getResources().getResourceEntryName(id), View.VISIBLE, booking.findViewById(id).getVisibility());
        }
        assertNull(booking.getSupportFragmentManager().findFragmentByTag("RepeatedBookingsStartEndDatesConfirmation"));
        ViewPager pages = booking.findViewById(R.id.view_pager);
        assertEquals(CustomerAvailabilityFragment.class, ((CustomerMakeBookingViewPagerAdapter) pages.getAdapter()).getFragment(pages.getCurrentItem()).getClass());
    }

    @Test
    public void aNoteIsBookedThroughTheFormsInstructionsAndPaymentSteps() throws Exception {
        // The customer comes through the categories, which keep the company's booking steps.
        MainApplication.isConnected = true;
        // Chris, titled Dr, whose title the booking has not taken from the menu.
        service.store().find("customers", "customer_id", 21).addProperty("title1", "Dr");
        Robolectric.buildActivity(AllCategoriesActivity.class).setup();
        waitForWork();
        MakeBookingActivity booking = openTheQuotedBooking();
        ViewPager pages = booking.findViewById(R.id.view_pager);
        CustomerMakeBookingViewPagerAdapter adapter = (CustomerMakeBookingViewPagerAdapter) pages.getAdapter();
        List<Class<?>> seen = new ArrayList<>();
        while (!(adapter.getFragment(pages.getCurrentItem()) instanceof CustomerBookingOverviewFragment) && seen.size() < 10) {
            Fragment step = adapter.getFragment(pages.getCurrentItem());
            seen.add(step.getClass());
            if (step instanceof FormsFragment) {
                // The form's one required question, its radio button tapped (the page's slide finished).
                pages.computeScroll();
                TestWebService.tap(TestWebService.rowWithText(booking.getWindow().getDecorView(), "Yes").findViewById(R.id.radio1));
                waitForWork();
            } else if (step instanceof CustomerInstructionsFragment) {
                // A photo from the app's camera, drawn in the grid and full size as its cell is tapped, and its details given.
                pages.computeScroll();
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
                MainApplication.isConnected = true;
                TestWebService.tap(step.getView().findViewById(R.id.rl_upload_photos));
                TestWebService.takePhoto(booking, shadowOf(booking).getNextStartedActivity());
                waitForWork();
                TestWebService.assertDrawsAPhoto(step.getView().findViewById(R.id.gv_photos), R.id.iv_photo);
                TestWebService.tap(((ViewGroup) step.getView().findViewById(R.id.gv_photos)).getChildAt(0).findViewById(R.id.iv_photo));
                Intent full = shadowOf(booking).getNextStartedActivity();
                FullImageNewBookingActivity photo = Robolectric.buildActivity(FullImageNewBookingActivity.class, full).setup().get();
                TestWebService.assertDrawsAPhoto((android.widget.ImageView) photo.findViewById(R.id.activity_full_image_ivImage));
                // No service named: no line to tap for the comment.
                assertEquals("[]", TestWebService.shown(photo.getWindow().getDecorView(), R.id.activity_full_image_tvImageComment).toString());
                TestWebService.tap(photo.findViewById(R.id.activity_full_image_taMenu));
                ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.manu_actionbar_full_image_btnAddDetails, 0);
                shadowOf(Looper.getMainLooper()).idle();
                TestWebService.tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_full_image_details_tvSave));
                shadowOf(booking).receiveResult(full, Activity.RESULT_OK, shadowOf(photo).getResultIntent());
                waitForWork();
            } else if (step instanceof CustomerPaymentMethodsFragment) {
                // The saved cards, fetched as the booking opened: no spinner over them.
                assertEquals("[]", TestWebService.shown(step.getView(), R.id.customer_fragment_payment_method_rlProgress).toString());
            } else if (step instanceof CustomerAvailabilityFragment) {
                pages.computeScroll();
                MainApplication.isConnected = true;
                TestWebService.tapInView(booking.findViewById(R.id.tv_next_available));
                waitForWork();
                // The first time offered on that day, whatever the hour.
                TestWebService.tapInView(firstOfferedTime(booking.getWindow().getDecorView()));
                waitForWork();
            }
            MainApplication.isConnected = true;
            TestWebService.tap(booking.findViewById(R.id.fb_next));
            waitForWork();
        }
        assertTrue(seen.contains(FormsFragment.class));
        assertTrue(seen.contains(CustomerInstructionsFragment.class));
        assertTrue(seen.contains(CustomerPaymentMethodsFragment.class));
        // A note for the cleaner, left on the overview (the page's slide ended).
        pages.computeScroll();
        TestWebService.tapInView(adapter.getFragment(pages.getCurrentItem()).getView().findViewById(R.id.tv_note));
        Dialog note = ShadowDialog.getLatestDialog();
        ((TextView) note.findViewById(R.id.ed_bio)).setText("Key under the mat");
        MainApplication.isConnected = true;
        TestWebService.tapInView(note.findViewById(R.id.tv_save));
        waitForWork();
        int quoteId = Integer.parseInt(CustomerUtils.newBooking.getEstimate_id());
        MainApplication.isConnected = true;
        TestWebService.tap(booking.findViewById(R.id.tv_confirm));
        waitForWork();

        assertEquals(CompleteBookingFragment.class, adapter.getFragment(pages.getCurrentItem()).getClass());
        JsonObject stored = service.store().find("bookings", "original_booking_id", quoteId);
        assertEquals("booking", Json.str(stored, "convert_status"));
        assertEquals("Key under the mat", Json.str(stored, "user_message"));
        assertEquals(1, Json.array(stored, "customer_form_answers").size());
        JsonObject image = service.store().find("images", "booking_id", quoteId);
        assertNotNull(image);
        assertEquals(image.toString(), "1", Json.str(image, "tag"));
        // The contacts step saved to his profile leaves his title.
        assertEquals("Dr", Json.str(service.store().find("customers", "customer_id", 21), "title1"));
    }

    /** The first time slot the availability list offers. */
    static View firstOfferedTime(View root) {
        View hour = ((ViewGroup) root.findViewById(R.id.rv_hours)).getChildAt(0);
        // An hour's first slot may be a quarter past or later (a day that opens at the current time).
        for (int id : new int[]{R.id.tv_min_00, R.id.tv_min_15, R.id.tv_min_30, R.id.tv_min_45}) {
            if (hour.findViewById(id).getVisibility() == View.VISIBLE) {
                return hour.findViewById(id);
            }
        }
        return hour.findViewById(R.id.tv_min_00);
    }

    /** The start the availability list's last hour shows, scrolled to as a finger would. */
    public static java.time.LocalTime lastOfferedTime(Activity booking) throws InterruptedException {
        RecyclerView hours = booking.findViewById(R.id.rv_hours);
        hours.scrollToPosition(hours.getAdapter().getItemCount() - 1);
        waitForWork();
        View last = hours.findViewHolderForAdapterPosition(hours.getAdapter().getItemCount() - 1).itemView;
        TextView shown = last.findViewById(R.id.tv_min_00);
        for (int id : new int[]{R.id.tv_min_15, R.id.tv_min_30, R.id.tv_min_45}) {
            shown = last.findViewById(id).getVisibility() == View.VISIBLE ? last.findViewById(id) : shown;
        }
        return java.time.LocalTime.parse(shown.getText(), java.time.format.DateTimeFormatter.ofPattern("hh:mm a", java.util.Locale.US));
    }
}
