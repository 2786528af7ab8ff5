package au.jallemex.app.activity.bookingDetails;

import static au.jallemex.app.activity.bookingDetails.ContactBookingDetailsActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingMultipleDaysNotMergedWithMainDate;
import au.jallemex.app.db.table.User;
import server.Json;
import server.WebService;

/** C13: the contractor changes the quantity of a service (one with a chosen list attribute) on a booking, applies the price the server works out, and asks for access to a locked booking. */
@RunWith(RobolectricTestRunner.class)
public class EditServiceActivityTest {

    private WebService service;

    @Before
    public void setUp() throws Exception {
        // A device selects a spinner's item at layout, after onCreate has built the screen;
        // Robolectric's spinner would call the listener at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        ContactBookingDetailsActivityTest.logIn("sam.fieldworker@sparkle.example", "Sam12345", false);
        HelloActivity.saveContractorServices();
        TestWebService.syncBooking(1001);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** B-1001's service opened for editing. */
    private static EditServiceActivity editService() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditServiceActivity.class)
                .putExtra("bookingID", 1001).putExtra("bookingServiceID", 5001);
        EditServiceActivity activity = Robolectric.buildActivity(EditServiceActivity.class, intent)
                .setup().get();
        idle();
        return activity;
    }

    /** B-1001's details on the billing tab. */
    static BookingDetailesActivityNew billingTab() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetailesActivityNew.class)
                .putExtra("bookingID", 1001);
        BookingDetailesActivityNew details = Robolectric.buildActivity(BookingDetailesActivityNew.class, intent)
                .setup().get();
        idle();
        // A finger on the Billing tab; the pager slides to it over the frames drawn meanwhile.
        TestWebService.tap(((com.google.android.material.tabs.TabLayout) details.findViewById(R.id.tabs)).getTabAt(3).view);
        for (int i = 0; i < 20; i++) {
            ((ViewPager) details.findViewById(R.id.pager)).computeScroll();
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        idle();
        return details;
    }

    @Test
    public void theChangedQuantityIsSaved() throws Exception {
        EditServiceActivity activity = editService();
        // Nothing is wrong and nothing is saving yet: no error or progress shows.
        for (int id : new int[]{R.id.tv_error_description, R.id.tv_extra_charge_error, R.id.tv_total_service_error, R.id.tv_quantity_error,
                R.id.tv_unit_price_error, R.id.tv_discount_error, R.id.pb_save, R.id.pb_delete, R.id.pb_calculate}) {
            assertFalse(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        }
        // Calculate with nothing changed: the server's answer matches the screen, so no price is offered, nor an error.
        assertNull(calculate(activity));
        assertNull(activity.findViewById(com.google.android.material.R.id.snackbar_text));
        ((EditText) activity.findViewById(R.id.et_quantity_value)).setText("6");
        MainApplication.isConnected = true;
        activity.findViewById(R.id.tv_save).performClick();
        idle();
        JsonObject line = Json.array(service.store().find("bookings", "original_booking_id", 1001), "services")
                .get(0).getAsJsonObject();
        assertEquals("6", Json.str(line, "quantity"));
        // The seed's 10% tax and the technician's name come back as they were.
        assertEquals(10, Json.number(line, "tax_value"), 0);
        assertEquals("Sam Fieldworker", Json.str(line, "technician"));
    }

    @Test
    public void theDiscountIsSaved() throws Exception {
        // The seed company shows billing to field workers.
        MainApplication.getLoginUser().setShow_billing_info_for_fieldworker(true);
        BookingDetailesActivityNew details = billingTab();
        MainApplication.isConnected = true;
        // Scrolled to on the billing tab and tapped, as a finger would.
        TestWebService.tapInView(details.findViewById(R.id.tv_add_discount));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_discount_tvAmount)).setText("15.50");
        MainApplication.isConnected = true;
        TestWebService.tap(dialog.findViewById(R.id.tv_save));
        idle();
        assertEquals(15.5, Json.number(service.store().find("bookings", "original_booking_id", 1001), "total_discount"), 0);
        // The billing tab's totals show it, below the subtotal (each service row has a discount line of its own).
        View subTotal = details.findViewById(R.id.tv_sub_total);
        ViewGroup totals = (ViewGroup) subTotal.getParent();
        View discount = totals.getChildAt(totals.indexOfChild(subTotal) + 1);
        assertEquals(View.VISIBLE, discount.getVisibility());
        assertEquals("$15.50", ((TextView) discount.findViewById(R.id.tv_discount)).getText().toString());
        assertEquals("$139.50", ((TextView) details.findViewById(R.id.tv_balance_due)).getText().toString());
    }

    /** The discount dialog open when the booking is recreated (a rotation) still saves the discount. */
    @Test
    public void aDiscountDialogOpenOverARotationStillSaves() throws Exception {
        MainApplication.getLoginUser().setShow_billing_info_for_fieldworker(true);
        BookingDetailesActivityNew details = billingTab();
        TestWebService.tapInView(details.findViewById(R.id.tv_add_discount));
        idle();
        details.recreate();
        idle();
        Dialog dialog = ((DialogFragment) ((BookingDetailesActivityNew) MainApplication.sLastActivity).getSupportFragmentManager()
                .findFragmentByTag("discountDialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.dialog_discount_tvAmount)).setText("15.50");
        MainApplication.isConnected = true;
        TestWebService.tap(dialog.findViewById(R.id.tv_save));
        idle();
        assertEquals(15.5, Json.number(service.store().find("bookings", "original_booking_id", 1001), "total_discount"), 0);
    }

    /** A booking with a first-time offer: the billing tab's offer line reads its amount. */
    @Test
    public void theFirstTimeOfferShowsItsAmount() throws Exception {
        service.store().find("bookings", "original_booking_id", 1001).addProperty("first_time_offer", 10);
        TestWebService.syncBooking(1001);
        MainApplication.getLoginUser().setShow_billing_info_for_fieldworker(true);
        BookingDetailesActivityNew details = billingTab();
        assertEquals(View.VISIBLE, details.findViewById(R.id.ll_first_offer).getVisibility());
        assertEquals("$10.00", ((TextView) details.findViewById(R.id.tv_first_time_offer)).getText().toString());
    }

    /** Two of the catalogue's product added to the service (a user who may add custom products sees that choice first). */
    private static void addTwoOfTheCataloguesProduct(EditServiceActivity activity) throws InterruptedException {
        TestWebService.tapInView(activity.findViewById(R.id.tv_add_product));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The product chooser, no product chosen yet, says what it is for.
        assertEquals("Please select product", String.valueOf(((TextView) dialog.findViewById(R.id.tv_product_selected)).getHint()));
        TestWebService.tap(dialog.findViewById(R.id.tv_product_selected));
        idle();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestWebService.tap(TestWebService.rowWithText(root, "Eco floor cleaner"));
        idle();
        ((EditText) dialog.findViewById(R.id.et_quantity)).setText("2");
        TestWebService.tap(dialog.findViewById(R.id.tv_save));
        idle();
    }

    @Test
    public void theAddedProductIsSaved() throws Exception {
        EditServiceActivity activity = editService();
        addTwoOfTheCataloguesProduct(activity);
        MainApplication.isConnected = true;
        activity.findViewById(R.id.tv_save).performClick();
        idle();
        JsonObject product = Json.array(Json.array(service.store().find("bookings", "original_booking_id", 1001), "services")
                .get(0).getAsJsonObject(), "service_products").get(0).getAsJsonObject();
        assertEquals(7, Json.integer(product, "product_id"));
        assertEquals(2, Json.number(product, "ltr"), 0);
        assertEquals(25, Json.number(product, "sub_total"), 0);
        // The Billing tab's row names it, as the catalogue does.
        MainApplication.getLoginUser().setShow_billing_info_for_fieldworker(true);
        BookingDetailesActivityNew details = billingTab();
        assertEquals("Eco floor cleaner", ((TextView) details.findViewById(R.id.tv_product_name)).getText().toString());
        // The catalogue offers its one product still.
        EditServiceActivity again = editService();
        TestWebService.tapInView(again.findViewById(R.id.tv_add_product));
        idle();
        TestWebService.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_product_selected));
        idle();
        assertEquals(1, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv_searchable_list)).getAdapter().getItemCount());
    }

    @Test
    public void anAddedCustomProductIsSaved() throws Exception {
        // The seed company shows billing to field workers: they may add a product of their own.
        MainApplication.getLoginUser().setShow_billing_info_for_fieldworker(true);
        EditServiceActivity activity = editService();
        TestWebService.tapInView(activity.findViewById(R.id.tv_add_product));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestWebService.tap(dialog.findViewById(R.id.tv_product_selected));
        idle();
        TestWebService.tap(TestWebService.rowWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Custom product"));
        idle();
        assertTrue(dialog.findViewById(R.id.et_custom_cost).isShown());
        ((EditText) dialog.findViewById(R.id.et_custom_description)).setText("Oven degreaser");
        ((EditText) dialog.findViewById(R.id.et_custom_cost)).setText("30");
        TestWebService.tap(dialog.findViewById(R.id.tv_save));
        idle();
        MainApplication.isConnected = true;
        activity.findViewById(R.id.tv_save).performClick();
        idle();
        JsonObject product = Json.array(Json.array(service.store().find("bookings", "original_booking_id", 1001), "services")
                .get(0).getAsJsonObject(), "service_products").get(0).getAsJsonObject();
        assertEquals(30, Json.number(product, "sub_total"), 0);
        BookingDetailesActivityNew details = billingTab();
        assertEquals("Oven degreaser", ((TextView) details.findViewById(R.id.tv_product_name)).getText().toString());
    }

    /** Two of the catalogue's product (25) with 50 off in percent, the product's first discount type: half the line is saved. */
    @Test
    public void aProductDiscountInPercentIsSaved() throws Exception {
        MainApplication.getLoginUser().setShow_billing_info_for_fieldworker(true);
        EditServiceActivity activity = editService();
        TestWebService.tapInView(activity.findViewById(R.id.tv_add_product));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestWebService.tap(dialog.findViewById(R.id.tv_product_selected));
        idle();
        TestWebService.tap(TestWebService.rowWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Eco floor cleaner"));
        idle();
        ((EditText) dialog.findViewById(R.id.et_quantity)).setText("2");
        ((EditText) dialog.findViewById(R.id.et_discount)).setText("50");
        // Half of 25 is no more than the line: no hint that the discount is too large.
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_discount_hint).getVisibility());
        TestWebService.tap(dialog.findViewById(R.id.tv_save));
        idle();
        MainApplication.isConnected = true;
        activity.findViewById(R.id.tv_save).performClick();
        idle();
        JsonObject product = Json.array(Json.array(service.store().find("bookings", "original_booking_id", 1001), "services")
                .get(0).getAsJsonObject(), "service_products").get(0).getAsJsonObject();
        assertEquals(12.5, Json.number(product, "sub_total"), 0);
    }

    @Test
    public void theRecommendedPriceIsApplied() throws Exception {
        // The Regular home clean without its third attribute, Discount (service_discount), as a company may set it up.
        service.store().find("services", "service_id", 1).getAsJsonArray("attributes").remove(2);
        MainApplication.contractorAttributeDao.deleteBuilder().delete();
        HelloActivity.saveContractorServices();
        TestWebService.syncBooking(1001);
        // Opened from the Billing tab's service row, as the contractor does.
        MainApplication.getLoginUser().setShow_billing_info_for_fieldworker(true);
        BookingDetailesActivityNew details = billingTab();
        for (androidx.fragment.app.Fragment tab : details.getSupportFragmentManager().getFragments()) {
            if (tab instanceof au.jallemex.app.fragment.bookingdetials.BillingFragment) {
                TestWebService.tapInView(tab.getView().findViewById(R.id.rv_services).findViewById(R.id.tv_edit));
            }
        }
        idle();
        EditServiceActivity activity = Robolectric.buildActivity(EditServiceActivity.class,
                org.robolectric.Shadows.shadowOf(details).getNextStartedActivity()).setup().get();
        idle();
        // No service_discount attribute: no line discount to type.
        assertEquals("[]", TestWebService.shown(activity.getWindow().getDecorView(), R.id.ll_discount).toString());
        addTwoOfTheCataloguesProduct(activity);
        RecyclerView attributes = activity.findViewById(R.id.rv_dynamic_attributes);
        EditText bathrooms = attributes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.et_value);
        // The seed's price rule rooms*35+bathrooms*25: 3 rooms and now 3 bathrooms.
        applyWorkedOutPrice(activity, bathrooms, "3");
        // Its 5 rooms kept: 36 a room.
        assertEquals("36", ((EditText) activity.findViewById(R.id.et_unit_price_value)).getText().toString());
        MainApplication.isConnected = true;
        TestWebService.tap(activity.findViewById(R.id.tv_save));
        idle();
        JsonObject line = Json.array(service.store().find("bookings", "original_booking_id", 1001), "services")
                .get(0).getAsJsonObject();
        assertEquals("5", Json.str(line, "quantity"));
        assertEquals("36", Json.str(line, "unit_price"));
        // With the two products, 25.
        assertEquals(205, Json.number(line, "total"), 0);
        // Bathrooms (attribute 2) as typed.
        assertEquals("3", Json.str(Json.array(line, "attributes").get(1).getAsJsonObject(), "value_id"));
    }

    /** A finger on Calculate: the price dialog it opens, null when none opens. */
    private static DialogFragment calculate(EditServiceActivity activity) throws InterruptedException {
        MainApplication.isConnected = true;
        TestWebService.tapInView(activity.findViewById(R.id.tv_calculate_button));
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("newUnitPrice");
    }

    /** A finger on the field, then the keyboard's digits and a finger on Calculate: the dialog of the price worked out. */
    private static Dialog workOutPrice(EditServiceActivity activity, EditText field, String value) throws InterruptedException {
        TestWebService.tapInView(field);
        field.setText(value);
        idle();
        return calculate(activity).getDialog();
    }

    /** The price worked out for the value typed, applied (Yes). */
    private static void applyWorkedOutPrice(EditServiceActivity activity, EditText field, String value) throws InterruptedException {
        TestWebService.tap(workOutPrice(activity, field, value).findViewById(R.id.Yes));
        idle();
    }

    /** B-1002's Carpet steam clean, its area changed and the price worked out applied: the discount types stay to choose from. */
    @Test
    public void thePriceAppliedToTheCarpetCleanKeepsItsDiscountType() throws Exception {
        TestWebService.syncBooking(1002);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditServiceActivity.class)
                .putExtra("bookingID", 1002).putExtra("bookingServiceID", 5002);
        EditServiceActivity activity = Robolectric.buildActivity(EditServiceActivity.class, intent).setup().get();
        idle();
        EditText area = ((RecyclerView) activity.findViewById(R.id.rv_dynamic_attributes)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.et_value);
        applyWorkedOutPrice(activity, area, "50");
        View type = ((android.widget.Spinner) activity.findViewById(R.id.sp_discount_type)).getSelectedView();
        assertEquals("$", type == null ? null : ((TextView) type.findViewById(R.id.tv_title)).getText().toString());
    }

    /** A carpet clean on B-1001, 55 m2 with 10 % off saved, changed to 60 m2: the price worked out keeps the tenth off, 270 less 27. */
    @Test
    public void thePriceWorkedOutKeepsTheLineDiscount() throws Exception {
        JsonObject carpet = Json.array(service.store().find("bookings", "original_booking_id", 1002), "services").get(0).getAsJsonObject().deepCopy();
        carpet.addProperty("original_contractor_service_booking_id", 5003);
        carpet.addProperty("quantity", "55");
        carpet.addProperty("total", 222.75);
        carpet.add("attributes", com.google.gson.JsonParser.parseString(
                "[{\"attribute_id\": 4, \"value_id\": \"55\"}, {\"attribute_id\": 11, \"value_id\": \"10\"}, {\"attribute_id\": 9, \"value_id\": \"1902\"}]"));
        Json.array(service.store().find("bookings", "original_booking_id", 1001), "services").add(carpet);
        TestWebService.syncBooking(1001);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditServiceActivity.class)
                .putExtra("bookingID", 1001).putExtra("bookingServiceID", 5003);
        EditServiceActivity activity = Robolectric.buildActivity(EditServiceActivity.class, intent).setup().get();
        idle();
        EditText area = ((RecyclerView) activity.findViewById(R.id.rv_dynamic_attributes)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.et_value);
        Dialog dialog = workOutPrice(activity, area, "60");
        // The discount worked out is the one sent: no other is recommended.
        assertFalse(((TextView) dialog.findViewById(R.id.subTitle)).getText().toString().contains(activity.getString(R.string.recommended_discount)));
        TestWebService.tap(dialog.findViewById(R.id.Yes));
        idle();
        assertEquals("10", ((EditText) activity.findViewById(R.id.et_discount_value)).getText().toString());
        assertEquals("%", ((TextView) ((android.widget.Spinner) activity.findViewById(R.id.sp_discount_type)).getSelectedView().findViewById(R.id.tv_title)).getText().toString());
        assertEquals("243", ((EditText) activity.findViewById(R.id.ed_amount_service)).getText().toString());
    }

    /** B-1001's Regular home clean ($155): a line discount of 10 in percent, the second discount type, takes a tenth off. */
    @Test
    public void aLineDiscountInPercentTakesThatShareOff() throws Exception {
        EditServiceActivity activity = editService();
        assertTrue(activity.findViewById(R.id.ll_discount).isShown());
        android.widget.Spinner types = activity.findViewById(R.id.sp_discount_type);
        types.setSelection(1);
        idle();
        EditText discount = activity.findViewById(R.id.et_discount_value);
        TestWebService.tapInView(discount);
        discount.setText("10");
        idle();
        assertEquals("139.5", ((EditText) activity.findViewById(R.id.ed_amount_service)).getText().toString());
        assertEquals("%", ((TextView) types.getSelectedView().findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void editingALockedBookingAsksForAccess() throws Exception {
        // The company makes field workers ask for access, and the office has locked B-1001.
        User user = MainApplication.getLoginUser();
        user.setRequest_access_in_app(true);
        user.setShow_billing_info_for_fieldworker(true);
        MainApplication.userDao.update(user);
        service.store().find("bookings", "original_booking_id", 1001).addProperty("is_editable", false);
        TestWebService.syncBooking(1001);
        BookingDetailesActivityNew details = billingTab();
        MainApplication.isConnected = true;
        ((ListView) details.findViewById(R.id.rv_services)).getAdapter().getView(0, null, null)
                .findViewById(R.id.tv_edit).performClick();
        idle();
        TextView yes = ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("AccessRequestConfirm"))
                .getDialog().findViewById(R.id.Yes);
        assertEquals(details.getString(R.string.yes), yes.getText().toString());
        TestWebService.tap(yes);
        idle();
        assertTrue(service.store().find("bookings", "original_booking_id", 1001).has("_edit_access_requested"));
    }

    /** How many visits of the booking the phone keeps, one service each. */
    private static int visits(int bookingId) throws java.sql.SQLException {
        int count = 0;
        for (BookingMultipleDaysNotMergedWithMainDate visit : MainApplication.multipleDaysNotMergedWithMainDateIntegerDao.queryForAll()) {
            if (visit.getBooking() != null && visit.getBooking().getId() == bookingId) {
                count++;
            }
        }
        return count;
    }

    /** A service taken off B-1001 offline takes its visits with it, not those of B-1005, which books the same service. */
    @Test
    public void aServiceRemovedOfflineLeavesTheVisitsOfAnotherBooking() throws Exception {
        // B-1001 books a second service, so that the first may go.
        JsonObject second = Json.array(service.store().find("bookings", "original_booking_id", 1001), "services").get(0).getAsJsonObject().deepCopy();
        second.addProperty("original_contractor_service_booking_id", 5099);
        second.addProperty("service_id", 3);
        Json.array(service.store().find("bookings", "original_booking_id", 1001), "services").add(second);
        TestWebService.syncBooking(1001);
        TestWebService.syncBooking(1005);
        int before = visits(1005);
        assertTrue(before > 0);
        EditServiceActivity activity = editService();
        TestWebService.tapInView(activity.findViewById(R.id.tv_delete));
        MainApplication.isConnected = false;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The notice that the change waits for the network, closed.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(0, visits(1001));
        assertEquals(before, visits(1005));
    }
}
