package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import au.jallemex.app.TestWebService;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorServicesCategories;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.utils.CustomerUtils;
import dk.waxing.app.R;
import server.WebService;

/** U4: a guest browses the company's categories and opens one to see its services. */
@RunWith(RobolectricTestRunner.class)
public class AllCategoriesActivityTest {

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        MainApplication.sLastActivity = null;
        // The app's internet probe asks an outside host, which a test can't reach: the screen is taken to be online.
        MainApplication.isConnected = true;
    }

    private static void waitForWork() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void aGuestPicksASeededCategoryAndReachesItsServices() throws Exception {
        AllCategoriesActivity activity = Robolectric.buildActivity(AllCategoriesActivity.class).setup().get();
        waitForWork();

        RecyclerView list = activity.findViewById(R.id.rv_category_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        View carpetCare = null;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.tv_category_name)).getText().toString();
            names.add(name);
            if (name.equals("Carpet care")) {
                carpetCare = row;
            }
        }
        assertEquals("[Cleaning, Carpet care]", names.toString());
        // The address bar offers where to book, with no spinner by any choice.
        TestWebService.tap(activity.findViewById(R.id.tv_address_bar));
        waitForWork();
        DialogFragment where = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ChangeAddressOptionsDialog");
        assertEquals("[]", TestWebService.shown(where.getDialog().getWindow().getDecorView(), R.id.pb_other_location, R.id.pb_current_location,
                R.id.pb_home_location, R.id.pb_work_location, R.id.pb_loading).toString());
        where.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        TestWebService.tap(carpetCare.findViewById(R.id.tv_category_name));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AllServicesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("selectedCategoryID", 0));
        @SuppressWarnings("unchecked")
        List<ContractorServicesCategories> categories = (List<ContractorServicesCategories>) next.getSerializableExtra("categoryList");
        ContractorServicesCategories chosen = categories.get(next.getIntExtra("selectedPosition", -1));
        assertEquals(2, chosen.getCategory_id());
        // The services screen gets the "all services" entry too; the shown list keeps its two rows.
        assertEquals(3, categories.size());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Carpet steam clean", chosen.getServices().get(0).getContractor_service_name());

        // With the company's service search and first-time offer on, a service typed there is suggested; a finger on
        // it opens the service, whose offer says what it is.
        activity.getSharedPreferences("CUSTOMER_SETTING", 0).edit().putBoolean("show_search_icon_in_service_list", true)
                .putInt("is_first_time_offer_enable", 1).commit();
        ActivityController<AllServicesActivity> servicesScreen = Robolectric.buildActivity(AllServicesActivity.class, next).setup();
        AllServicesActivity services = servicesScreen.get();
        waitForWork();
        TestWebService.tap(services.findViewById(R.id.tv_search));
        ((TextView) services.findViewById(R.id.floating_search_view).findFocus()).setText("steam");
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> suggested = new ArrayList<>();
        services.findViewById(R.id.floating_search_view).findViewsWithText(suggested, "Carpet steam clean", View.FIND_VIEWS_WITH_TEXT);
        TestWebService.tap(suggested.get(0));
        waitForWork();
        next = shadowOf(services).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ServiceDetailsActivity.class.getName(), next.getComponent().getClassName());
        ServiceDetailsActivity details = Robolectric.buildActivity(ServiceDetailsActivity.class, next).setup().get();
        waitForWork();
        assertEquals("-10%", details.tv_first_time_offer_value.getText().toString());
        assertEquals(details.getString(R.string.label_first_time_offer), TestWebService.wordsBefore(details.tv_first_time_offer_value));

        // Turned (a rotation), the services screen shows its own tab pages, the ones it filters and refreshes.
        AllServicesActivity turned = servicesScreen.recreate().get();
        waitForWork();
        Fragment page = turned.tabPagerFragmentAdapterAllService.getItem(turned.viewPager.getCurrentItem());
        assertTrue(page.isAdded());
        assertNotNull(TestWebService.rowWithText(page.getView(), "Carpet steam clean"));
    }

    /** U4: a guest with no address yet picks the current location: the map's "My location" shows where the phone is, with its address. */
    @Test
    public void aGuestsCurrentLocationIsWhereThePhoneIs() throws Exception {
        TestWebService.placePhone(-33.8705, 151.2049);
        AllCategoriesActivity activity = Robolectric.buildActivity(AllCategoriesActivity.class).setup().get();
        waitForWork();
        TestWebService.tap(activity.findViewById(R.id.tv_address_bar));
        waitForWork();
        DialogFragment where = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ChangeAddressOptionsDialog");
        TestWebService.tap(where.getDialog().findViewById(R.id.rl_current_location));
        SearchAddressOnMapActivity map = Robolectric.buildActivity(SearchAddressOnMapActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitForWork();
        TestWebService.tap(map.findViewById(R.id.cv_my_location));
        waitForWork();
        assertEquals(-33.8705, TestWebService.map(map).camera.target.latitude, 1e-6);
        assertEquals(151.2049, TestWebService.map(map).camera.target.longitude, 1e-6);
        assertEquals("5 Market Street, Sydney NSW 2000, Australia", ((TextView) map.findViewById(R.id.tv_main_location)).getText().toString());
    }

    /** U4: a logged-in customer, offered no services for now, opens the areas the company works in. */
    @Test
    public void aCustomerOfferedNothingViewsTheOperationalAreas() throws Exception {
        FormBody.Builder body = new FormBody.Builder().add("password", "Chris12345").add("email", "chris.customer@sparkle.example");
        LoginActivity.setPreferenceData(Robolectric.buildActivity(LoginActivity.class).setup().get(),
                MainApplication.gson.fromJson(RequestWrapper.loginCustomer(body), CustomerLoginResponse.class));
        for (JsonElement e : service.store().table("contractor_services")) {
            e.getAsJsonObject().addProperty("is_disabled", true);
        }
        MainApplication.isConnected = true;
        AllCategoriesActivity activity = Robolectric.buildActivity(AllCategoriesActivity.class).setup().get();
        waitForWork();
        MainApplication.isConnected = true;
        TestWebService.tap(activity.findViewById(R.id.tv_view_area));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewAreasAndRequestActivity.class.getName(), next.getComponent().getClassName());
        ViewAreasAndRequestActivity areas = Robolectric.buildActivity(ViewAreasAndRequestActivity.class, next).setup().get();
        // What the page it loads says (Robolectric's WebView loads nothing itself).
        String url = shadowOf((WebView) areas.findViewById(R.id.wv_view_areas)).getLastLoadedUrl();
        String shown = MainApplication.client.newCall(new okhttp3.Request.Builder().url(url).build()).execute().body().string();
        assertTrue(shown, shown.contains("Operational areas") && shown.contains("Sydney"));
        // Back, here and on the services screen, says Back and leaves; no unused view sits over the address bar.
        assertBackLeaves(activity);
        assertBackLeaves(Robolectric.buildActivity(AllServicesActivity.class).setup().get());
    }

    /** The screen's one Back, the toolbar's, says Back and leaves the screen; the field worker's iv_back doesn't show. */
    private static void assertBackLeaves(Activity screen) {
        ArrayList<View> back = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(back, screen.getString(R.string.Back), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, back.size());
        assertEquals("[]", TestWebService.shown(screen.getWindow().getDecorView(), R.id.iv_back).toString());
        TestWebService.tap(back.get(0));
        assertTrue(screen.isFinishing());
    }

    /** U4: a guest opens the field workers from the drawer and one of them by a tap on its row. */
    @Test
    public void aGuestOpensAFieldworkerFromTheList() throws Exception {
        AllCategoriesActivity activity = Robolectric.buildActivity(AllCategoriesActivity.class).setup().get();
        waitForWork();
        // The drawer swiped open.
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        TestWebService.tap(activity.findViewById(R.id.btn_fieldworkers));
        FieldworkersListActivity list = Robolectric.buildActivity(FieldworkersListActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        View row = TestWebService.rowWithText(list.getWindow().getDecorView(), list.getString(R.string.fieldworker));
        assertNotNull(row);
        TestWebService.tap(row);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertNotNull(details);
        assertEquals(FieldworkerDetailsActivity.class.getName(), details.getComponent().getClassName());
    }

    /** U4: a guest picks one of the company's branches, by a tap on its address, as the booking's address. */
    @Test
    public void aGuestPicksABranchForTheBooking() throws Exception {
        CustomerSelectBusinessAddressActivity branches = Robolectric.buildActivity(CustomerSelectBusinessAddressActivity.class).setup().get();
        waitForWork();
        assertEquals("[]", TestWebService.shown(branches.getWindow().getDecorView(), R.id.progressbar).toString());
        TextView branch = ((RecyclerView) branches.findViewById(R.id.rv_addresses)).getChildAt(0).findViewById(R.id.tv_business_address);
        assertEquals("12 George Street, Sydney NSW 2000", branch.getText().toString());
        TestWebService.tap(branch);
        assertTrue(branches.isFinishing());
        assertTrue(CustomerUtils.newBooking.isAddressSelected());
        assertEquals("George Street", CustomerUtils.newBooking.getBookingStreetName());
    }
}
