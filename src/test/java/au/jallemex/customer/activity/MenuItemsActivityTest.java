/*
 * Drives the customer's bookings hub under Robolectric against a local test web service. setUp
 * starts the service and clears any stored user. It then logs the customer in through the real
 * login request, stores the answer as the login screen would, and waits for the app's reachability
 * check before forcing the connected flag on. Each test opens the hub on its bookings fragment,
 * lets requests land with settle, and reads what a user would see by collecting visible text with
 * texts. The tests change rows in the service's store, then check the screens, or the store after
 * a user action.
 */
package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.TestWebService;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;
import dk.waxing.app.R;
import server.Json;
import server.WebService;

/** The customer's hub: the bookings of a customer logged in as an account. */
@RunWith(RobolectricTestRunner.class)
public class MenuItemsActivityTest {

    /**
     * Test web service started afresh for each test; its store holds the seeded bookings that the
     * tests read and edit in place.
     */
    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        // Both the database user and the in-memory login user are cleared, so the login below is
        // the only session a test starts with.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        // A device has an id; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        // Logged in as LoginActivity leaves it after login-customer.
        FormBody.Builder body = new FormBody.Builder();
        body.add("password", "Chris12345");
        body.add("email", "chris.customer@sparkle.example");
        // The login request runs synchronously here and its JSON is parsed with the app's own Gson
        // instance, so a refused login shows as getAuthrezed false.
        CustomerLoginResponse login = MainApplication.gson.fromJson(RequestWrapper.loginCustomer(body), CustomerLoginResponse.class);
        assertTrue(login.getAuthrezed());
        // setPreferenceData needs an activity, so a fully set-up LoginActivity supplies it, and
        // the login response goes into the app's preferences as after a real login.
        LoginActivity.setPreferenceData(Robolectric.buildActivity(LoginActivity.class).setup().get(), login);
        // The reachability probe asks a host outside; once it has answered (offline), the
        // replacement on this machine is the internet.
        for (int i = 0; i < 20 && !MainApplication.detectorInitialized; i++) {
            // Up to 20 rounds of 250 ms real sleep (about 5 s), each followed by running the main
            // looper's queued tasks, because the probe answers on another thread and its result is
            // applied only when the looper runs.
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more round after the flag is set lets callbacks posted by the detector run before
        // the connected flag is overwritten below.
        Thread.sleep(250);
        shadowOf(Looper.getMainLooper()).idle();
        // Set last, after the detector's callbacks have run, so the hub's requests go to the test
        // service.
        MainApplication.isConnected = true;
    }

    /**
     * Alternates real sleep with advancing the paused main looper by 500 ms, 16 times: about 4 s
     * of wall time and 8 s of looper time, so network threads finish and their posted or delayed
     * callbacks run.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 16; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Depth-first walk that appends the text of each visible TextView, buttons and edit fields
     * included since they extend TextView; a view that is not VISIBLE is skipped with all its
     * children, so hidden rows never count.
     */
    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
     * fragmentType 1 makes the hub open on its bookings; setup runs create, start and resume, then
     * settle lets the booking list's request come back and bind.
     */
    private MenuItemsActivity openBookings() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuItemsActivity.class).putExtra("fragmentType", 1);
        MenuItemsActivity activity = Robolectric.buildActivity(MenuItemsActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void upcomingTabShowsTheSeededBooking() throws Exception {
        MenuItemsActivity menu = openBookings();
        // No spinner over the hub.
        assertEquals("[]", TestWebService.shown(menu.getWindow().getDecorView(), R.id.ll_progress).toString());
        List<String> shown = new ArrayList<>();
        texts(menu.findViewById(R.id.list), shown);
        // Newest first: the booking two weeks ahead heads the list; the completed one is past.
        assertTrue(shown.toString(), shown.contains("B-1007"));
        // B-1005 is completed, so its absence checks that the upcoming tab filters bookings and
        // does not merely list them all.
        assertFalse(shown.toString(), shown.contains("B-1005"));
        // A booking's price (its total, tax in) under its word.
        assertEquals(menu.getString(R.string.label_total), TestWebService.wordsBefore(menu.findViewById(R.id.list).findViewById(R.id.tv_price)));
        // The office corrects B-1008's street number: a finger's pull on the list brings it.
        JsonObject moved = service.store().find("bookings", "original_booking_id", 1008);
        moved.addProperty("street_number", "7");
        service.store().touch(moved);
        // Forced on again just before the pull, so the refresh request goes to the test service.
        MainApplication.isConnected = true;
        TestWebService.pull(menu.findViewById(R.id.swipe_booking_layout));
        settle();
        shown.clear();
        texts(menu.findViewById(R.id.list), shown);
        // startsWith, because the address text holds further lines after the street and an exact
        // match would fail.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith("7 Market Street")));
    }

    @Test
    public void sortingByDateOldestFirstListsTheVisitsByDay() throws Exception {
        // Today's B-1001 (over at 11:30, then past) done, whenever this runs.
        service.store().find("bookings", "original_booking_id", 1001).addProperty("status", "Completed");
        View list = openBookings().findViewById(R.id.list);
        Spinner sort = list.findViewById(R.id.sp_sort_list);
        assertTrue(sort.isShown());
        // The option is picked by its label's position in the app's own sort array, so the test
        // follows that array's order rather than a fixed index.
        sort.setSelection(Arrays.asList(list.getResources().getStringArray(R.array.arraySortType)).indexOf("Date (oldest first)"));
        settle();
        List<String> shown = new ArrayList<>();
        texts(list, shown);
        // Only booking numbers remain, so the assertion compares their order alone.
        shown.removeIf(text -> !text.startsWith("B-"));
        // The seed's visits ahead: tomorrow, in two days, in two weeks.
        assertEquals(Arrays.asList("B-1003", "B-1008", "B-1007"), shown);
    }

    @Test
    public void openingTheBookingShowsItsDetails() throws Exception {
        MenuItemsActivity menu = openBookings();
        TestWebService.tap(menu.findViewById(R.id.tv_Bok_num));
        // getNextStartedActivity takes the intent off the shadow's queue; the hub's tap is
        // recorded, not launched, so the test builds the next screen itself.
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(NotTodayBookingDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Built from that intent, so the details screen gets exactly the extras the hub put on it.
        NotTodayBookingDetailsActivity details = Robolectric.buildActivity(NotTodayBookingDetailsActivity.class, next).setup().get();
        settle();
        // No spinners by the service's Edit and Remove.
        assertEquals("[]", TestWebService.shown(details.getWindow().getDecorView(), R.id.pb_edit, R.id.pb_remove).toString());
        List<String> shown = new ArrayList<>();
        texts(details.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("B-1007"));
        // What get-customer-booking brought: the address, the price and the visit's day.
        assertTrue(shown.toString(), shown.contains("5 Market Street\nSydney NSW 2000"));
        assertTrue(shown.toString(), shown.contains("$155.00"));
        assertTrue(shown.toString(), shown.contains("To Do"));
    }

    @Test
    public void anUnfinishedQuoteIsOfferedAgainAndTakenOn() throws Exception {
        // As a guest's quote is left by "log in" in ReturningOrNewCustomerDialog: the home clean at $95.
        ArrayList<NewBookingServices> quote = new ArrayList<>();
        // Gson parses a string leniently, which accepts the unquoted keys and single quotes;
        // subTotal and total of 95 are what the services screen later shows as $95.00.
        quote.add(MainApplication.gson.fromJson("{serviceID: 1, serviceName: 'Regular home clean', tempSize: 1, tempPrice: 95, minPrice: 90, estimate_hours: 2.5, subTotal: 95, total: 95, taxRate: {id: 1, value: 10}}", NewBookingServices.class));
        // The booking in progress is reset before the address is set, so the offer starts from a
        // fresh booking holding only this address.
        CustomerUtils.resetBooking();
        CustomerUtils.setNewBookingAddress("5 Market Street", "", "NSW", "2000", "Market Street", "5", "Sydney", "Australia", "AU", 1, "Sydney", -33.87, 151.2);
        // Stored in the app's preferences; a quote kept there is what makes the hub show
        // UnfinishedQuoteDialog when a booking is started.
        CustomerSharedPreferenceConstant.saveTempUnFinishedQuote(RuntimeEnvironment.getApplication(), quote);

        MenuItemsActivity menu = openBookings();
        menu.findViewById(R.id.tv_make_booking).performClick();
        // Running the looper commits the fragment transaction, so the dialog can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment offer = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("UnfinishedQuoteDialog");
        assertNotNull(offer);
        MainApplication.isConnected = true;
        offer.getDialog().findViewById(R.id.tv_submit).performClick();
        settle();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(AllCategoriesActivity.class.getName(), next.getComponent().getClassName());
        MainApplication.isConnected = true;
        AllCategoriesActivity categories = Robolectric.buildActivity(AllCategoriesActivity.class, next).setup().get();
        settle();
        RecyclerView list = categories.findViewById(R.id.rv_category_list);
        // The first category row opens the services screen, where the saved quote should be
        // waiting.
        list.getChildAt(0).findViewById(R.id.ll_category_item_container).performClick();
        MainApplication.isConnected = true;
        AllServicesActivity services = Robolectric.buildActivity(AllServicesActivity.class, shadowOf(categories).getNextStartedActivity()).setup().get();
        settle();

        // The quote is there to go on with; going on saves it as the customer's quote.
        assertEquals("1", ((TextView) services.findViewById(R.id.tv_quote_number)).getText().toString());
        // One quote line, and its total is the 95 from the saved quote.
        assertEquals("$95.00", ((TextView) services.findViewById(R.id.tv_total_quote)).getText().toString());
        MainApplication.isConnected = true;
        TestWebService.tap(services.findViewById(R.id.rl_proceed_action));
        settle();
        assertEquals(MakeBookingActivity.class.getName(), shadowOf(services).getNextStartedActivity().getComponent().getClassName());
        // The new booking's estimate id comes back as a string and is looked up as the store's
        // original_booking_id.
        JsonObject saved = service.store().find("bookings", "original_booking_id", Integer.parseInt(CustomerUtils.newBooking.getEstimate_id()));
        assertEquals(21, Json.integer(saved, "customer_id"));
        assertEquals(1, Json.integer(Json.array(saved, "services").get(0).getAsJsonObject(), "service_id"));
        // Going on clears the stored quote, so the hub would not offer it a second time.
        assertNull(CustomerSharedPreferenceConstant.getTempUnFinishedQuote(services));
    }
}
