package au.jallemex.app.activity.newbooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.fragment.newbooking.CompleteBookingFragment;
import au.jallemex.app.fragment.newbooking.CustomerAvailabilityFragment;
import au.jallemex.app.fragment.newbooking.CustomerBookingOverviewFragment;
import au.jallemex.app.fragment.newbooking.CustomerInstructionsFragment;
import au.jallemex.app.fragment.newbooking.FormsFragment;
import server.WebService;

/** C24, first step: a logged-in contractor searches the company's customers for a new booking. */
@RunWith(RobolectricTestRunner.class)
public class SearchOrCreateCustomerActivityTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        Utils.resetCompleteBookingWithCustomer();
        TestWebService.logInContractor(EMAIL, PASSWORD);
    }

    @After
    public void tearDown() {
        Utils.resetCompleteBookingWithCustomer();
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = firstEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the query in the list's search row and submits it; the list as it then stands. */
    private static RecyclerView search(SearchOrCreateCustomerActivity activity, String text) throws Exception {
        idle();
        RecyclerView list = activity.findViewById(R.id.rv_customers);
        EditText query = firstEditText(list.getChildAt(0).findViewById(R.id.floating_search_view));
        assertNotNull(query);
        query.setText(text);
        // The app's internet probes (one per application the JVM has created) post their answers to
        // the main looper; one made while no server was up (before this test's, between tests)
        // clears MainApplication.isConnected. Those answers have landed now; the server is up.
        MainApplication.isConnected = true;
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        return list;
    }

    @Test
    public void aSearchedCustomerIsListed() throws Exception {
        SearchOrCreateCustomerActivity activity = Robolectric.buildActivity(SearchOrCreateCustomerActivity.class).setup().get();
        RecyclerView list = search(activity, "chris");

        assertEquals(2, list.getAdapter().getItemCount());
        List<String> shown = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("Chris Customer"));
        assertTrue(shown.toString(), shown.contains("Australia, NSW, Sydney 2000"));
        assertTrue(shown.toString(), !shown.contains("Dana Shopkeeper"));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_customers).getVisibility());
    }

    @Test
    public void aSearchWithNoMatchOffersToCreateTheCustomer() throws Exception {
        SearchOrCreateCustomerActivity activity = Robolectric.buildActivity(SearchOrCreateCustomerActivity.class).setup().get();
        RecyclerView list = search(activity, "nobody-by-this-name");

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_customers).getVisibility());
        TestWebService.tapInView(activity.findViewById(R.id.tv_add_customers));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateCustomerActivity.class.getName(), next.getComponent().getClassName());
    }

    /** C24: with no match the contractor creates the customer (the type left as it starts), with a state and a city, and books for them. */
    @Test
    public void aNewCustomerWithStateAndCityIsSavedAndBookedFor() throws Exception {
        SearchOrCreateCustomerActivity search = Robolectric.buildActivity(SearchOrCreateCustomerActivity.class).setup().get();
        search(search, "Nora Newcomer");
        TestWebService.tapInView(search.findViewById(R.id.tv_add_customers));
        CreateCustomerActivity create = Robolectric.buildActivity(CreateCustomerActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        idle();
        ((EditText) create.findViewById(R.id.customer_activity_create_account_etFirstName)).setText("Nora");
        ((EditText) create.findViewById(R.id.customer_activity_create_account_etLastName)).setText("Newcomer");
        ((EditText) create.findViewById(R.id.customer_activity_create_account_etEmail)).setText("nora@newcomer.example");
        // The states of the user's country are offered; New South Wales, then its city from the picker.
        Spinner states = create.findViewById(R.id.spr_states);
        assertTrue(states.getCount() > 0);
        for (int i = 0; i < states.getCount(); i++) {
            if ("NSW".equals(states.getItemAtPosition(i).toString())) {
                states.setSelection(i);
            }
        }
        idle();
        // The city lies below the fold: scrolled to, as a finger would.
        ((NestedScrollView) create.findViewById(R.id.sv_create_customer)).scrollTo(0, create.findViewById(R.id.rl_city).getTop());
        TestWebService.tap(create.findViewById(R.id.tv_city));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment cities = (DialogFragment) create.getSupportFragmentManager().findFragmentByTag("SelectCityDialog");
        MainApplication.isConnected = true;
        ((EditText) cities.getDialog().findViewById(R.id.ed_city)).setText("Syd");
        idle();
        TestWebService.tapInView(TestWebService.rowWithText(cities.getDialog().getWindow().getDecorView(), "Sydney"));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) create.findViewById(R.id.ed_street_number)).setText("9");
        ((EditText) create.findViewById(R.id.ed_street_name)).setText("Pitt Street");
        int customers = service.store().table("customers").size();
        MainApplication.isConnected = true;
        TestWebService.tap(create.findViewById(R.id.tvSave));
        idle();
        assertEquals(customers + 1, service.store().table("customers").size());
        JsonObject saved = service.store().table("customers").get(customers).getAsJsonObject();
        assertEquals("NSW", saved.get("state").getAsString());
        assertEquals(1, saved.get("city_id").getAsInt());
        assertEquals("Residential", saved.get("customer_type").getAsString());
        assertEquals("nora@newcomer.example", saved.get("email1").getAsString());

        MakeBookingActivity booking = overview(create);
        // Nora is her own one contact: no second contact shows.
        assertEquals("[]", TestWebService.shown(booking.getWindow().getDecorView(), R.id.tv_s_contacts).toString());
        int before = service.store().table("bookings").size();
        MainApplication.isConnected = true;
        TestWebService.tapInView(booking.findViewById(R.id.tv_confirm));
        idle();
        assertEquals(before + 1, service.store().table("bookings").size());
        assertEquals(saved.get("customer_id").getAsInt(), service.store().table("bookings").get(before).getAsJsonObject().get("customer_id").getAsInt());
        // Booked in the first free hour of Sam's working week (Monday to Friday, from 08:00).
        java.time.LocalDateTime start = java.time.LocalDateTime.parse(service.store().table("bookings").get(before).getAsJsonObject()
                .get("booking_start").getAsString().replace(' ', 'T'));
        assertTrue(start.toString(), start.getDayOfWeek().getValue() <= 5 && start.getHour() >= 8);
    }

    /** A new customer's time zone is picked from its list; a list turned while open closes rather than dropping the pick. */
    @Test
    public void aNewCustomersTimeZoneIsPickedAndATurnedListCloses() throws Exception {
        SearchOrCreateCustomerActivity search = Robolectric.buildActivity(SearchOrCreateCustomerActivity.class).setup().get();
        search(search, "Nora Newcomer");
        TestWebService.tapInView(search.findViewById(R.id.tv_add_customers));
        ActivityController<CreateCustomerActivity> controller = Robolectric.buildActivity(CreateCustomerActivity.class, shadowOf(search).getNextStartedActivity()).setup();
        idle();
        CreateCustomerActivity create = controller.get();
        create.findViewById(R.id.tv_timezone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment zones = (DialogFragment) create.getSupportFragmentManager().findFragmentByTag("TimezoneDialog");
        ((EditText) zones.getDialog().findViewById(R.id.ed_searchable_list_search)).setText("Australia/Perth");
        idle();
        TestWebService.tapInView(TestWebService.rowWithText(zones.getDialog().getWindow().getDecorView(), "Australia/Perth  (GMT+08:00)"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Australia/Perth", ((TextView) create.findViewById(R.id.tv_timezone)).getText().toString());
        // Turned with the list open: it closes, so no pick is made into nothing.
        create.findViewById(R.id.tv_timezone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        create = controller.recreate().get();
        idle();
        assertNull(create.getSupportFragmentManager().findFragmentByTag("TimezoneDialog"));
    }

    /** A long press on a customer offers to edit or delete them, and starts no booking for them. */
    @Test
    public void aLongPressOnACustomerOffersEditOrDeleteOnly() throws Exception {
        ActivityController<SearchOrCreateCustomerActivity> controller = Robolectric.buildActivity(SearchOrCreateCustomerActivity.class).setup();
        SearchOrCreateCustomerActivity search = controller.get();
        RecyclerView list = search(search, "chris");
        MainApplication.isConnected = true;
        TestWebService.hold(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_item_customer), 1);
        idle();
        assertNotNull(search.getSupportFragmentManager().findFragmentByTag("EditDeleteCustomerDialog"));
        assertEquals(null, shadowOf(search).getNextStartedActivity());
        // Turned with the choice open: it closes, as its list callback is gone.
        search = controller.recreate().get();
        idle();
        assertNull(search.getSupportFragmentManager().findFragmentByTag("EditDeleteCustomerDialog"));
    }

    /** On a carpet clean's quote the contractor picks the "%" discount type (its values name no dependents): it is kept. */
    @Test
    public void aDiscountTypePickedOnTheQuoteIsKept() throws Exception {
        pickThePercentDiscountType();
    }

    /** As above, the discount type being one of the company's new attributes. */
    @Test
    public void aNewDiscountTypePickedOnTheQuoteIsKept() throws Exception {
        service.store().find("services", "service_id", 3).getAsJsonArray("attributes").get(2).getAsJsonObject().addProperty("is_new", true);
        pickThePercentDiscountType();
    }

    private static void pickThePercentDiscountType() throws Exception {
        Intent open = new Intent().putExtra("service", MainApplication.gson.fromJson("{service_id: 3, contractor_service_name: 'Carpet steam clean', images: [], videos: []}",
                au.jallemex.app.api.respone.ServiceCategoryObject.class));
        ServiceDetailsActivity details = Robolectric.buildActivity(ServiceDetailsActivity.class, open).setup().get();
        idle();
        MainApplication.isConnected = true;
        TestWebService.tapInView(details.findViewById(R.id.tv_get_quote));
        idle();
        GetQuoteActivity quote = Robolectric.buildActivity(GetQuoteActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        idle();
        for (int page = 0; page < 2; page++) {
            MainApplication.isConnected = true;
            TestWebService.tapInView(quote.findViewById(R.id.fb_next));
            idle();
        }
        quote.view_pager.computeScroll();
        TestWebService.tapInView(TestWebService.rowWithText(quote.getWindow().getDecorView(), "%"));
        idle();
        assertEquals(1902, quote.serviceAttributeHashMap.get(9).getContractorAttributeListValue().iterator().next().getAttribute_value_id());
    }

    /** Picks Chris from the search (the list row as the click left it). */
    private static SearchOrCreateCustomerActivity pickChris() throws Exception {
        SearchOrCreateCustomerActivity search = Robolectric.buildActivity(SearchOrCreateCustomerActivity.class).setup().get();
        RecyclerView list = search(search, "chris");
        MainApplication.isConnected = true;
        TestWebService.tapInView(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_item_customer));
        return search;
    }

    /** From the picked customer: category, a 40 m2 carpet clean, its quote, each booking step up to the overview. */
    private static MakeBookingActivity overview(android.app.Activity search) throws Exception {
        return overview(search, "40", false, false);
    }

    /**
     * As above, the carpet's area given, the estimate's Min price switched on if minimum, and with photo,
     * a photo taken with the app's camera on the instructions step.
     */
    private static MakeBookingActivity overview(android.app.Activity search, String squareMetres, boolean minimum, boolean photo) throws Exception {
        return overview(search, squareMetres, minimum, photo, false);
    }

    /** As above; with uploadFailsFirst, the photo's first upload (the first Next on its step) fails. */
    private static MakeBookingActivity overview(android.app.Activity search, String squareMetres, boolean minimum, boolean photo, boolean uploadFailsFirst) throws Exception {
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(AllCategoriesActivity.class.getName(), next.getComponent().getClassName());

        AllCategoriesActivity categories = Robolectric.buildActivity(AllCategoriesActivity.class, next).setup().get();
        idle();
        assertEquals(categories.getString(R.string.Back), String.valueOf(categories.findViewById(R.id.iv_back).getContentDescription()));
        next = shadowOf(categories).getNextStartedActivity();
        assertEquals(AllServicesActivity.class.getName(), next.getComponent().getClassName());

        MainApplication.isConnected = true;
        AllServicesActivity services = Robolectric.buildActivity(AllServicesActivity.class, next).setup().get();
        idle();
        // Back and Search beside the address, each with its word.
        assertEquals("[iv_back, tv_search]", TestWebService.shown(services.getWindow().getDecorView(), R.id.iv_back, R.id.tv_search).toString());
        assertEquals(services.getString(R.string.Back), String.valueOf(services.findViewById(R.id.iv_back).getContentDescription()));
        assertEquals(services.getString(R.string.label_search), String.valueOf(services.findViewById(R.id.tv_search).getContentDescription()));
        // Typed in the service search, a service's name is suggested; a finger on it opens that service.
        TestWebService.tapInView(services.findViewById(R.id.tv_search));
        EditText query = firstEditText(services.findViewById(R.id.floating_search_view));
        TestWebService.tap(query);
        query.setText("steam");
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> suggested = new ArrayList<>();
        services.findViewById(R.id.floating_search_view).findViewsWithText(suggested, "Carpet steam clean", View.FIND_VIEWS_WITH_TEXT);
        // Carpet steam clean, priced area*4.5.
        TestWebService.tap(suggested.get(0));
        idle();
        next = shadowOf(services).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ServiceDetailsActivity.class.getName(), next.getComponent().getClassName());

        ServiceDetailsActivity details = Robolectric.buildActivity(ServiceDetailsActivity.class, next).setup().get();
        idle();
        MainApplication.isConnected = true;
        TestWebService.tapInView(details.findViewById(R.id.tv_get_quote));
        idle();
        next = shadowOf(details).getNextStartedActivity();
        assertEquals(GetQuoteActivity.class.getName(), next.getComponent().getClassName());

        GetQuoteActivity quote = Robolectric.buildActivity(GetQuoteActivity.class, next).setup().get();
        idle();
        // No price is being worked out yet: no spinner (the page bar shows how far along the pages are).
        assertEquals("[]", TestWebService.spinners(quote.getWindow().getDecorView()).toString());
        View attributes = quote.findViewById(R.id.lv_new_attribute);
        EditText area = firstEditText(attributes);
        MainApplication.isConnected = true;
        area.requestFocus();
        area.setText(squareMetres);
        area.clearFocus();
        idle();
        // On past the Discount and Discount type pages (a field worker's, their defaults kept) to the estimate.
        for (int page = 0; page < 3; page++) {
            MainApplication.isConnected = true;
            TestWebService.tapInView(quote.findViewById(R.id.fb_next));
            idle();
        }
        if (minimum) {
            MainApplication.isConnected = true;
            TestWebService.tapInView(quote.findViewById(R.id.sw_min_price));
            idle();
        }
        // The estimate's row shows no Subtotal word: this quote has no subtotal figure.
        assertEquals("[rl_quote_price]", TestWebService.shown(quote.getWindow().getDecorView(), R.id.rl_quote_price, R.id.tv_quote_sub_total_label).toString());
        TestWebService.tapInView(quote.findViewById(R.id.tv_book_now));
        next = shadowOf(quote).getNextStartedActivity();
        assertEquals(MakeBookingActivity.class.getName(), next.getComponent().getClassName());

        MainApplication.isConnected = true;
        MakeBookingActivity booking = Robolectric.buildActivity(MakeBookingActivity.class, next).setup().get();
        idle();
        // Services, forms (answer the required question), availability (take the first free
        // slot), location, instructions, then the overview's confirm.
        for (int step = 0; step < 6 && !(booking.adapter.getFragment(booking.position) instanceof CustomerBookingOverviewFragment); step++) {
            // The page's slide ends as the next frame would.
            booking.view_pager.computeScroll();
            RecyclerView options = booking.findViewById(R.id.lv_dropdown);
            if (booking.adapter.getFragment(booking.position) instanceof FormsFragment) {
                TestWebService.tapInView(options.findViewHolderForAdapterPosition(0).itemView);
            }
            RecyclerView hours = booking.findViewById(R.id.rv_hours);
            if (booking.adapter.getFragment(booking.position) instanceof CustomerAvailabilityFragment) {
                // The free hours come from the server, which answers later on a busy machine.
                for (int i = 0; i < 40 && hours.findViewHolderForAdapterPosition(0) == null; i++) {
                    idle();
                }
                TestWebService.tapInView(hours.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_min_00));
                // No start offered runs the two-hour carpet clean past 5 pm, when Sam's working days end at the latest.
                java.time.LocalTime last = au.jallemex.customer.activity.MakeBookingActivityTest.lastOfferedTime(booking);
                assertTrue(last.toString(), !last.plusHours(2).isAfter(java.time.LocalTime.of(17, 0)));
            }
            if (photo && booking.adapter.getFragment(booking.position) instanceof CustomerInstructionsFragment) {
                // The photo shows in the step's grid and in its full view, where its details are given.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                MainApplication.isConnected = true;
                View instructions = booking.adapter.getFragment(booking.position).getView();
                TestWebService.tapInView(instructions.findViewById(R.id.rl_upload_photos));
                TestWebService.takePhoto(booking, shadowOf(booking).getNextStartedActivity());
                ViewGroup photos = instructions.findViewById(R.id.gv_photos);
                TestWebService.assertDrawsAPhoto(photos, R.id.iv_photo);
                TestWebService.tapInView(photos.getChildAt(0).findViewById(R.id.iv_photo));
                Intent full = shadowOf(booking).getNextStartedActivity();
                FullImageNewBookingActivity viewer = Robolectric.buildActivity(FullImageNewBookingActivity.class, full).setup().get();
                TestWebService.assertDrawsAPhoto((ImageView) viewer.findViewById(R.id.activity_full_image_ivImage));
                // No service named: no line to tap for the comment.
                assertEquals("[]", TestWebService.shown(viewer.getWindow().getDecorView(), R.id.activity_full_image_tvImageComment).toString());
                TestWebService.tapInView(viewer.findViewById(R.id.activity_full_image_taMenu));
                ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.manu_actionbar_full_image_btnAddDetails, 0);
                shadowOf(Looper.getMainLooper()).idle();
                TestWebService.tapInView(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_full_image_details_tvSave));
                shadowOf(booking).receiveResult(full, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
                idle();
                if (uploadFailsFirst) {
                    // The first Next's upload fails and the step stays; the next Next sends the photo.
                    TestWebService.withUploadsFailing(() -> {
                        MainApplication.isConnected = true;
                        TestWebService.tapInView(booking.findViewById(R.id.fb_next));
                        idle();
                        return null;
                    });
                    assertTrue(booking.adapter.getFragment(booking.position) instanceof CustomerInstructionsFragment);
                    MainApplication.isConnected = true;
                    TestWebService.tapInView(booking.findViewById(R.id.fb_next));
                    idle();
                    assertTrue(booking.adapter.getFragment(booking.position) instanceof CustomerBookingOverviewFragment);
                    continue;
                }
            }
            MainApplication.isConnected = true;
            TestWebService.tapInView(booking.findViewById(R.id.fb_next));
            idle();
        }
        booking.view_pager.computeScroll();
        if (photo) {
            // The overview shows it among the instructions.
            TestWebService.assertDrawsAPhoto(booking.adapter.getFragment(booking.position).getView().findViewById(R.id.rl_instructions_image), R.id.iv_images);
        }
        return booking;
    }

    @Test
    public void aPickedCustomerIsBookedForAPricedService() throws Exception {
        // After the login's full sync, as HelloActivity runs it.
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        Intent dashboard = null;
        for (int i = 0; i < 40 && dashboard == null; i++) {
            idle();
            dashboard = shadowOf(hello).getNextStartedActivity();
        }
        assertNotNull(dashboard);
        // The sync stored the company's has_properties (get-flags): picking the customer first offers
        // their properties; go on without one.
        assertTrue(MainApplication.getLoginUser().isHas_properties());
        SearchOrCreateCustomerActivity search = pickChris();
        idle();
        TestWebService.tapInView(ShadowDialog.getLatestDialog().findViewById(R.id.tv_done));
        MakeBookingActivity booking = overview(search, "40", false, true);
        // The company's prices include GST: the quote's $180.00 holds its tax, a tenth of the price before tax.
        assertEquals("$16.36", ((TextView) booking.findViewById(R.id.tv_gst)).getText().toString());
        assertEquals("$180.00", ((TextView) booking.findViewById(R.id.tv_estimate_total)).getText().toString());
        // Not a package: no package total row; no instructions headings with nothing under them.
        assertEquals("[]", TestWebService.shown(booking.getWindow().getDecorView(), R.id.rl_package_details,
                R.id.tv_instructions_choices, R.id.tv_instructions_selected, R.id.tv_instructions_comment).toString());
        int before = service.store().table("bookings").size();
        MainApplication.isConnected = true;
        TestWebService.tapInView(booking.findViewById(R.id.tv_confirm));
        idle();
        assertEquals(before + 1, service.store().table("bookings").size());
        JsonObject stored = service.store().table("bookings").get(before).getAsJsonObject();
        // Its confirmation e-mailed from the last page: the address's dialog closes once it is sent.
        TestWebService.tapInView(booking.findViewById(R.id.tv_send_another_email));
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.ed_current_email)).setText("chris@example.com");
        TestWebService.tapInView(email.findViewById(R.id.tv_save));
        for (int i = 0; i < 10 && email.isShowing(); i++) {
            idle();
        }
        assertFalse(email.isShowing());
        JsonArray outbox = service.store().table("outbox");
        assertEquals("chris@example.com", outbox.get(outbox.size() - 1).getAsJsonObject().get("to").getAsString());
        // The booking made costs what was quoted: its Billing tab's balance.
        TestWebService.tapInView(booking.findViewById(R.id.btn_go_to_my_booking));
        BookingDetailesActivityNew details = Robolectric.buildActivity(BookingDetailesActivityNew.class, shadowOf(booking).getNextStartedActivity()).setup().get();
        idle();
        ((TabLayout) details.findViewById(R.id.tabs)).getTabAt(3).select();
        idle();
        ((ViewPager) details.findViewById(R.id.pager)).computeScroll();
        assertEquals("$180.00", ((TextView) details.findViewById(R.id.tv_balance_due)).getText().toString());
        assertEquals(21, stored.get("customer_id").getAsInt());
        assertEquals(11, stored.get("contractor_id").getAsInt());
        JsonObject line = stored.getAsJsonArray("services").get(0).getAsJsonObject();
        assertEquals(3, line.get("service_id").getAsInt());
        // 40 m2 at 4.5 a m2, as the price rule area*4.5 gives it.
        assertEquals(180.0, line.get("total").getAsDouble(), 0.001);
        assertTrue(booking.adapter.getFragment(booking.position) instanceof CompleteBookingFragment);
    }

    /** A photo whose upload failed on Next is sent on the next Next, and the booking goes on to the overview. */
    @Test
    public void aPhotoWhoseUploadFailedIsSentOnTheNextTry() throws Exception {
        SearchOrCreateCustomerActivity search = pickChris();
        idle();
        // The failed try, the one after it and the photo on the overview, as overview checks them.
        overview(search, "40", false, true, true);
    }

    /** C24: a 12 m2 carpet clean ($54.00) with the company's minimum price switched on: the overview's service line reads the $120.00 charged. */
    @Test
    public void theOverviewsServiceLineReadsTheMinimumPrice() throws Exception {
        SearchOrCreateCustomerActivity search = pickChris();
        idle();
        MakeBookingActivity booking = overview(search, "12", true, false);
        RecyclerView lines = booking.findViewById(R.id.rv_services);
        assertEquals("$120.00", ((TextView) lines.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_price)).getText().toString());
        assertEquals("$120.00", ((TextView) booking.findViewById(R.id.tv_sub_total)).getText().toString());
    }

    /** C24: of four quotes, the second and the fourth left unfinished, Proceed takes only those two off the booking. */
    @Test
    public void proceedLeavesOutOnlyTheUnfinishedQuotes() throws Exception {
        SearchOrCreateCustomerActivity search = pickChris();
        idle();
        AllCategoriesActivity categories = Robolectric.buildActivity(AllCategoriesActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        idle();
        for (int id = 101; id <= 104; id++) {
            NewBookingServices line = new NewBookingServices();
            line.setServiceID(id);
            Utils.newBookingServicesList.add(line);
        }
        Utils.UnfinishedQuote.put(102, 1);
        Utils.UnfinishedQuote.put(104, 3);
        MainApplication.isConnected = true;
        AllServicesActivity services = Robolectric.buildActivity(AllServicesActivity.class, shadowOf(categories).getNextStartedActivity()).setup().get();
        idle();
        TestWebService.tapInView(services.findViewById(R.id.tv_proceed));
        List<Integer> kept = new ArrayList<>();
        for (NewBookingServices line : Utils.newBookingServicesList) {
            kept.add(line.getServiceID());
        }
        assertEquals("[101, 103]", kept.toString());
    }

    /** C14: on the new booking's overview the contractor picks the customer's saved home; the booking made carries it. */
    @Test
    public void aPropertyPickedOnTheOverviewIsStoredOnTheNewBooking() throws Exception {
        // The company's has_properties flag, as HelloActivity.saveFlags stores it from get-flags.
        User user = MainApplication.getLoginUser();
        user.setHas_properties(true);
        MainApplication.userDao.update(user);
        SearchOrCreateCustomerActivity search = pickChris();
        idle();
        // Picking the customer first offers its properties; go on without one.
        TestWebService.tapInView(ShadowDialog.getLatestDialog().findViewById(R.id.tv_done));
        MakeBookingActivity booking = overview(search);

        MainApplication.isConnected = true;
        TestWebService.tapInView(booking.findViewById(R.id.tv_properities_edit));
        idle();
        Dialog properties = ShadowDialog.getLatestDialog();
        RecyclerView rows = properties.findViewById(R.id.rv_properties);
        TestWebService.tapInView(rows.getChildAt(0).findViewById(R.id.tv_properties_selected));
        idle();
        Dialog fields = ShadowDialog.getLatestDialog();
        RecyclerView values = fields.findViewById(R.id.rv_customer_properties_fields);
        TestWebService.tapInView(values.getChildAt(0).findViewById(R.id.ll_property_field));
        TestWebService.tapInView(fields.findViewById(R.id.tv_done_selected));
        idle();
        TestWebService.tapInView(properties.findViewById(R.id.tv_done));
        idle();
        List<String> shown = new ArrayList<>();
        texts(booking.findViewById(R.id.rv_properities), shown);
        assertTrue(shown.toString(), shown.contains("Market Street apartment"));

        int before = service.store().table("bookings").size();
        MainApplication.isConnected = true;
        TestWebService.tapInView(booking.findViewById(R.id.tv_confirm));
        idle();
        assertEquals(before + 1, service.store().table("bookings").size());
        JsonObject stored = service.store().table("bookings").get(before).getAsJsonObject();
        assertEquals(1, stored.getAsJsonArray("selected_properties").get(0).getAsJsonObject().get("customer_property_id").getAsInt());
    }

    /** A long press on one of the customer's properties opens its editor and leaves its tick as it was. */
    @Test
    public void aLongPressOnAPropertyOpensItsEditorWithoutTickingIt() throws Exception {
        User user = MainApplication.getLoginUser();
        user.setHas_properties(true);
        MainApplication.userDao.update(user);
        pickChris();
        idle();
        TestWebService.tap(TestWebService.rowWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Tap to select"));
        idle();
        Dialog properties = ShadowDialog.getLatestDialog();
        View row = TestWebService.rowWithText(properties.getWindow().getDecorView(), "Market Street apartment");
        assertNotNull(row);
        boolean ticked = ((CheckBox) row.findViewById(R.id.cb_property_field)).isChecked();
        // A finger held on the middle of the row past the long-press time, then lifted.
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float x = at[0] + row.getWidth() / 2f;
        float y = at[1] + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        row.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(MainApplication.sLastActivity.getSupportFragmentManager().findFragmentByTag("EditPropertiesDialog"));
        assertEquals(ticked, ((CheckBox) row.findViewById(R.id.cb_property_field)).isChecked());
    }

    /** A required property the customer has none of holds the new booking at the customer's properties. */
    @Test
    public void aRequiredPropertyLeftEmptyHoldsTheNewBooking() throws Exception {
        User user = MainApplication.getLoginUser();
        user.setHas_properties(true);
        MainApplication.userDao.update(user);
        service.store().table("properties").get(0).getAsJsonObject().addProperty("mandatory", true);
        service.store().table("customer_properties").remove(0);
        SearchOrCreateCustomerActivity search = pickChris();
        idle();
        Dialog properties = ShadowDialog.getLatestDialog();
        properties.findViewById(R.id.tv_done).performClick();
        // The message stays up for four seconds: it is read as soon as it shows.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 40 && !shown.contains("Please fill required Home"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown.clear();
            texts(properties.findViewById(R.id.crl_error), shown);
        }
        assertTrue(shown.toString(), shown.contains("Please fill required Home"));
        idle();
        assertTrue(properties.isShowing());
        assertEquals(null, shadowOf(search).getNextStartedActivity());
    }
}
