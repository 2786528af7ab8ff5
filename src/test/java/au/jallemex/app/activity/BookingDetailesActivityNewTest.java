package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.Utils.DashCalUtils;
import au.jallemex.app.Utils.Utils;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import server.Json;
import server.WebService;

/** C11, C12: a logged-in contractor opens a booking, sees its details and changes its status. */
@RunWith(RobolectricTestRunner.class)
public class BookingDetailesActivityNewTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    private WebService service;
    private BookingDetailesActivityNew details;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        TestWebService.logInContractor(EMAIL, PASSWORD);
    }

    private BookingDetailesActivityNew open(int bookingId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetailesActivityNew.class)
                .putExtra("bookingID", bookingId);
        BookingDetailesActivityNew activity = Robolectric.buildActivity(BookingDetailesActivityNew.class, intent)
                .setup().get();
        idle();
        return activity;
    }

    /**
     * MainApplication's reachability probe asks a fixed outside host, which a test can't reach;
     * the flag it sets is set here as it would be on a device that is online.
     */
    private static void online() {
        MainApplication.isConnected = true;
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

    @Test
    public void theJobTabShowsTheCustomer() throws Exception {
        TestWebService.syncBooking(1001);
        BookingDetailesActivityNew activity = open(1001);
        List<String> shown = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains("Chris Customer")));
        assertEquals("Job", ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).getText().toString());
        // Its service reads its name, then apart from it its badge: accepted.
        assertTrue(shown.toString(), shown.contains("Regular home clean Accepted"));
        // Its service as booked: 3 rooms, 2 bathrooms.
        assertEquals(shown.toString(), "2", shown.get(shown.indexOf("Bathrooms") + 1));
        // Its services are accepted: the new request's Accept/Decline group is hidden, and with it its actions.
        assertFalse(shown.toString(), shown.contains(activity.getString(R.string.accept)));
        // Nor is it a request from the assignment method (C5): that Accept/Decline is hidden too.
        assertFalse(activity.findViewById(R.id.ll_accept_reject_from_assignment_method).isShown());
        // Loaded, and nothing is being sent: no spinner shows on any tab.
        assertEquals(new ArrayList<String>(), TestWebService.spinners(activity.getWindow().getDecorView()));
    }

    /** A booking with three addresses: a tap on each one's marker shows that address over the map. */
    @Test
    public void aMarkerTapShowsItsAddress() throws Exception {
        JsonObject booking = service.store().find("bookings", "original_booking_id", 1001);
        com.google.gson.JsonArray addresses = new com.google.gson.JsonArray();
        String[][] places = {{"Market Street", "Sydney", "-33.8705", "151.2049"}, {"Harris Street", "Ultimo", "-33.8830", "151.2000"}, {"Argyle Street", "Millers Point", "-33.8591", "151.2045"}};
        for (int i = 0; i < places.length; i++) {
            JsonObject address = Json.obj("booking_address", (i + 5) + " " + places[i][0] + ", " + places[i][1] + " NSW 2000", "street_number", String.valueOf(i + 5),
                    "street_address", places[i][0], "suburb", places[i][1], "state", "NSW", "postcode", "2000", "city_id", 1,
                    "lat", places[i][2], "lon", places[i][3], "booking_address_id", 7001 + i, "marker_label", "");
            addresses.add(address);
        }
        booking.add("booking_address_array", addresses);
        TestWebService.syncBooking(1001);
        BookingDetailesActivityNew activity = open(1001);
        TextView header = activity.findViewById(R.id.tv_booking_address_onMap);
        assertEquals(3, TestWebService.map(activity).markers.size());
        for (com.google.android.gms.maps.model.Marker marker : new ArrayList<>(TestWebService.map(activity).markers)) {
            TestWebService.map(activity).tap(marker);
            idle();
            String suburb = marker.getTitle().substring(marker.getTitle().indexOf(", ") + 2, marker.getTitle().indexOf(" NSW"));
            assertTrue(marker.getTitle() + " shows " + header.getText(), header.getText().toString().contains(suburb + " 2000"));
        }
    }

    @Test
    public void changingTheStatusIsStoredOnTheServer() throws Exception {
        // The question forms, as the sign-in's sync stores them.
        HelloActivity.saveUpdateBookingQuestion();
        TestWebService.syncBooking(1001);
        changeStatusToOnHold(open(1001));
        assertEquals("On Hold", Json.str(service.store().find("bookings", "original_booking_id", 1001), "status"));
        JsonObject stored = service.store().table("update_booking_answers").get(0).getAsJsonObject().getAsJsonArray("answers").get(0).getAsJsonObject();
        assertEquals(2, Json.integer(stored, "question_id"));
        assertEquals("Back next week", Utils.decodeRequestObjects(Json.str(stored, "answer")));
    }

    /** From the booking's menu, On Hold chosen with its reason and the change form's question answered, then confirmed. */
    public static void changeStatusToOnHold(BookingDetailesActivityNew activity) throws InterruptedException {
        online();
        shadowOf(activity).clickMenuItem(R.id.btn_change_status);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ListView list = dialog.findViewById(R.id.lv_status);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equalsIgnoreCase("On Hold")) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        shadowOf(list).performItemClick(position);
        idle();
        EditText why = dialog.findViewById(R.id.et_why);
        why.setText("Customer away");
        // C12: the update question asked with the status, answered.
        RecyclerView questions = dialog.findViewById(R.id.rvQuestion);
        EditText answer = questions.getChildAt(0).findViewById(R.id.et_value_long);
        answer.requestFocus();
        answer.setText("Back next week");
        answer.clearFocus();
        online();
        dialog.findViewById(R.id.tv_confirm).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The booking screen shows the answer as typed.
        List<String> shown = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("Back next week"));
    }

    /** The job tab's properties: the customer's saved homes, from its header's "add". */
    private Dialog customerProperties() throws Exception {
        // The company's has_properties flag, as HelloActivity.saveFlags stores it from get-flags.
        User user = MainApplication.getLoginUser();
        user.setHas_properties(true);
        MainApplication.userDao.update(user);
        TestWebService.syncBooking(1001);
        // The app's first reachability probe may have gone out before the server was up: let it land.
        idle();
        online();
        details = open(1001);
        RecyclerView properties = details.findViewById(R.id.rv_properties);
        online();
        // The header's link says what it does.
        TextView add = properties.getChildAt(0).findViewById(R.id.tv_add_properties_name);
        assertEquals("Add property", add.getText().toString());
        TestWebService.tapInView(add);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** C14: from the job tab's properties, the contractor picks the customer's saved home for the booking. */
    @Test
    public void choosingACustomerPropertyIsStoredOnTheBooking() throws Exception {
        Dialog dialog = customerProperties();
        RecyclerView values = dialog.findViewById(R.id.rv_customer_properties_fields);
        values.getChildAt(0).findViewById(R.id.ll_property_field).performClick();
        online();
        dialog.findViewById(R.id.tv_done_selected).performClick();
        idle();
        JsonObject booking = service.store().find("bookings", "original_booking_id", 1001);
        assertEquals(1, Json.integer(Json.array(booking, "selected_properties").get(0).getAsJsonObject(), "customer_property_id"));
        // The job tab lists it; a finger on it shows its fields, then Edit opens them under "Edit" and its name,
        // each field's row as tall as its words: all three show on the screen.
        online();
        TestWebService.tapInView(TestWebService.rowWithText(details.findViewById(R.id.rv_properties), "Market Street apartment"));
        idle();
        Dialog view = ShadowDialog.getLatestDialog();
        assertTrue(TestWebService.onScreen(view.getWindow().getDecorView(), "Pets"));
        online();
        TestWebService.tap(view.findViewById(R.id.tv_edit));
        idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Edit Market Street apartment", ((TextView) edit.findViewById(R.id.tv_toolbar_title)).getText().toString());
        assertTrue(TestWebService.onScreen(edit.getWindow().getDecorView(), "Pets"));
    }

    /** A new home for the customer is saved with its name and listed; without its name (a required field) it is refused. */
    @Test
    public void aNewPropertyNeedsItsRequiredName() throws Exception {
        Dialog list = customerProperties();
        TestWebService.tap(list.findViewById(R.id.tv_add_property_field));
        idle();
        Dialog add = ShadowDialog.getLatestDialog();
        // Each field's row is as tall as its words: all three show on the screen.
        assertTrue(TestWebService.onScreen(add.getWindow().getDecorView(), "Pets"));
        // Without its name it stays open and is not stored.
        online();
        TestWebService.tap(add.findViewById(R.id.tv_save));
        idle();
        assertEquals(1, service.store().table("customer_properties").size());
        assertTrue(add.isShowing());
        // The name typed into its field, tapped first as a finger does, then saved with one tap.
        EditText name = ((RecyclerView) add.findViewById(R.id.rv_properties_fields)).getChildAt(0).findViewById(R.id.et_text);
        TestWebService.tap(name);
        name.setText("Beach house");
        online();
        TestWebService.tap(add.findViewById(R.id.tv_save));
        idle();
        assertEquals(2, service.store().table("customer_properties").size());
        assertFalse(add.isShowing());
        RecyclerView values = list.findViewById(R.id.rv_customer_properties_fields);
        assertEquals(2, values.getAdapter().getItemCount());
    }

    /**
     * The company's two reject questions answered by finger on a phone's screen: "Too far away" ticked,
     * Next, the second typed into its box, then Submit; each control shows on the screen.
     */
    public static void answerRejectQuestions(Dialog dialog, String why) {
        View root = dialog.getWindow().getDecorView();
        ViewGroup questions = dialog.findViewById(R.id.llRejectedQuestions);
        assertEquals("Question 1 of 2", ((TextView) dialog.findViewById(R.id.QuestionNumber)).getText().toString());
        // Its reasons show as tick boxes, with no text box, nor the box for "other" (no reason here is other).
        assertEquals(new ArrayList<String>(), TestWebService.shown(questions.getChildAt(0), R.id.editRejectedComment));
        assertEquals(new ArrayList<String>(), TestWebService.shown(root, R.id.llRejectedOthers));
        ArrayList<View> option = new ArrayList<>();
        root.findViewsWithText(option, "Too far away", View.FIND_VIEWS_WITH_TEXT);
        TestWebService.tap(option.get(0));
        TestWebService.tap(dialog.findViewById(R.id.txtNext));
        assertEquals("Question 2 of 2", ((TextView) dialog.findViewById(R.id.QuestionNumber)).getText().toString());
        assertEquals(new ArrayList<String>(), TestWebService.shown(questions.getChildAt(1), R.id.switchAnswer));
        // Its box takes the question's id (2).
        EditText answer = questions.getChildAt(1).findViewById(2);
        TestWebService.tap(answer);
        answer.setText(why);
        assertEquals(java.util.Arrays.asList("txtPrevious", "txtNext", "submitBotton"),
                TestWebService.shown(root, R.id.txtPrevious, R.id.txtNext, R.id.submitBotton));
        MainApplication.isConnected = true;
        TestWebService.tap(dialog.findViewById(R.id.submitBotton));
    }

    /** C5: a job request (the assignment method's), opened from its dashboard card, is declined with the answers to the company's reject questions. */
    @Test
    public void aJobRequestIsDeclinedWithTheAnswers() throws Exception {
        service.store().find("bookings", "original_booking_id", 1003).addProperty("job_request", true);
        // This company gives nine reasons to choose from: with the second question under them, the
        // questions fill a phone's screen.
        com.google.gson.JsonArray reasons = Json.array(service.store().table("reject_questions").get(0).getAsJsonObject(), "options");
        for (String reason : new String[]{"Unwell", "Vehicle trouble", "Family matter", "Weather", "Equipment missing", "Outside my hours"}) {
            reasons.add(Json.obj("id", reasons.size() + 1, "question_id", 1, "option", reason));
        }
        // The sign-in's sync stores the reject questions and the bookings, then opens the dashboard.
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 120 && next == null; i++) {
            TestWebService.waitForWork(1);
            next = shadowOf(hello).getNextStartedActivity();
        }
        ActivityController<ContractorDashBoardNew> dashboard = Robolectric.buildActivity(ContractorDashBoardNew.class, next).setup();
        idle();
        // Tomorrow's card of B-1003 offers Decline and Accept; a tap on it opens the booking.
        String tomorrow = String.format(java.util.Locale.US, "%02d", DashCalUtils.getNow().plusDays(1).getDayOfMonth());
        ContractorDashBoardNewTest.find(dashboard.get().getWindow().getDecorView(), R.id.mon_txt, tomorrow).performClick();
        idle();
        List<String> shown = new ArrayList<>();
        texts(dashboard.get().findViewById(R.id.vp_booking_list), shown);
        assertTrue(shown.toString(), shown.contains("Accept"));
        ContractorDashBoardNewTest.card((ViewGroup) dashboard.get().findViewById(R.id.vp_booking_list), "Chris Customer").performClick();
        dashboard.pause().stop();
        Intent details = shadowOf(dashboard.get()).getNextStartedActivity();
        while (!BookingDetailesActivityNew.class.getName().equals(details.getComponent().getClassName())) {
            details = shadowOf(dashboard.get()).getNextStartedActivity();
        }
        BookingDetailesActivityNew activity = Robolectric.buildActivity(BookingDetailesActivityNew.class, details).setup().get();
        idle();
        shown.clear();
        texts(activity.findViewById(R.id.ll_accept_reject_from_assignment_method), shown);
        assertEquals("[Decline, Accept]", shown.toString());
        online();
        TestWebService.tapInView(activity.findViewById(R.id.tv_decline_from_assignment_method));
        TestWebService.tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        idle();
        Dialog questions = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RejectedQuestions")).getDialog();
        answerRejectQuestions(questions, "Van is in for repairs");
        idle();
        assertEquals("rejected", Json.str(service.store().find("bookings", "original_booking_id", 1003), "accept_status"));
        JsonObject answers = service.store().table("reject_answers").get(0).getAsJsonObject();
        assertEquals(2, answers.getAsJsonArray("answers").size());
        assertEquals("Van is in for repairs", Utils.decodeRequestObjects(Json.str(answers.getAsJsonArray("answers").get(1).getAsJsonObject(), "answer")));
        // No longer Sam's, it leaves: its screen closes, and tomorrow on the dashboard no card offers it.
        assertTrue(activity.isFinishing());
        dashboard.restart().start().resume();
        idle();
        shown.clear();
        texts(dashboard.get().findViewById(R.id.vp_booking_list), shown);
        assertFalse(shown.toString(), shown.contains("Accept"));
    }
}
