package au.jallemex.app.activity.bookingDetails;

import static au.jallemex.app.activity.bookingDetails.ContactBookingDetailsActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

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
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.BookingDetailesActivityNewTest;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import server.Json;
import server.WebService;

/** C15: from a booking's schedule tab, the contractor schedules the next visit. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleVisitTest {

    private WebService service;
    private ActivityController<BookingDetailesActivityNew> details;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        ContactBookingDetailsActivityTest.logIn("sam.fieldworker@sparkle.example", "Sam12345", false);
        TestWebService.syncBooking(1001);
    }

    /** The booking's screen on its schedule tab, the visits laid out. */
    private BookingDetailesActivityNew openSchedule(int bookingId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetailesActivityNew.class)
                .putExtra("bookingID", bookingId);
        details = Robolectric.buildActivity(BookingDetailesActivityNew.class, intent).setup();
        BookingDetailesActivityNew activity = details.get();
        idle();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        // The pager's slide to the schedule tab ends, as a phone draws it, before a finger reaches its rows.
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < 20; i++) {
            pager.computeScroll();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        RecyclerView visits = activity.findViewById(R.id.rv_list_schedule_visit);
        assertTrue(visits.getChildCount() > 0 && visits.getChildAt(0).getHeight() > 0);
        return activity;
    }

    @Test
    public void theNextVisitIsScheduled() throws Exception {
        BookingDetailesActivityNew activity = openSchedule(1001);
        RecyclerView visits = activity.findViewById(R.id.rv_list_schedule_visit);
        View footer = visits.getChildAt(visits.getChildCount() - 1).findViewById(R.id.add_schedule_visit);
        TestWebService.tapInView(footer);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        MainApplication.isConnected = true;
        dialog.findViewById(R.id.tv_submit).performClick();
        idle();
        assertEquals(2, Json.array(service.store().find("bookings", "original_booking_id", 1001), "merged_multiple_days").size());
    }

    @Test
    public void theBookingIsRepeated() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetailesActivityNew.class)
                .putExtra("bookingID", 1001);
        details = Robolectric.buildActivity(BookingDetailesActivityNew.class, intent).setup();
        idle();
        shadowOf(details.get()).clickMenuItem(R.id.btn_repeat_booking);
        idle();
        // Turned with the dialog open, it still repeats the booking.
        BookingDetailesActivityNew activity = details.recreate().get();
        idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("repeatBooking")).getDialog();
        // It opens with Cancel and no date error.
        assertEquals("[tv_cancel]", TestWebService.shown(dialog.getWindow().getDecorView(), R.id.tv_cancel, R.id.dateError, R.id.ll_multiple_repeat).toString());
        // Its date picker says what it picks.
        assertEquals(activity.getString(R.string.repeated_date), ((TextView) dialog.findViewById(R.id.tv_repeated_date)).getText().toString());
        assertEquals(activity.getString(R.string.cancel), ((TextView) dialog.findViewById(R.id.tv_cancel)).getText().toString());
        // Multiple repeat's to-date box says what it picks before a date is picked.
        dialog.findViewById(R.id.btn_multiple_repeat).performClick();
        assertEquals(activity.getString(R.string.to_date), String.valueOf(((TextView) dialog.findViewById(R.id.tv_to_date)).getHint()));
        dialog.findViewById(R.id.btn_repeat_once).performClick();
        dialog.findViewById(R.id.ll_spinner_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 7);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        MainApplication.isConnected = true;
        dialog.findViewById(R.id.tv_repeat).performClick();
        idle();
        MainApplication.isConnected = true;
        dialog.findViewById(R.id.tv_repeat).performClick();
        idle();
        Intent repeated = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookingsRepeatedActivity.class.getName(), repeated.getComponent().getClassName());
        MainApplication.isConnected = true;
        BookingsRepeatedActivity list = Robolectric.buildActivity(BookingsRepeatedActivity.class, repeated).setup().get();
        TestWebService.waitForWork(8);
        RecyclerView bookings = list.findViewById(R.id.rv_bookings);
        assertTrue(bookings.getChildCount() > 0);
        String start = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + " 09:00:00";
        assertEquals(1, service.store().where("bookings", "booking_start", start).size());
        assertEquals(1001, Json.integer(service.store().where("bookings", "booking_start", start).get(0), "parent_id"));
    }

    @Test
    public void aVisitIsMovedToAnotherDay() throws Exception {
        // B-1001's visit is still to come at any hour: the seed's 09:00 to 11:30, tomorrow.
        java.time.LocalDateTime tomorrow = java.time.LocalDate.now(service.store().zone()).plusDays(1).atTime(9, 0);
        TestWebService.moveBooking(1001, tomorrow, tomorrow.plusMinutes(150));
        TestWebService.syncBooking(1001);
        BookingDetailesActivityNew activity = openSchedule(1001);
        RecyclerView visits = activity.findViewById(R.id.rv_list_schedule_visit);
        TestWebService.tapInView(visits.getChildAt(0).findViewById(R.id.row_bookingdetails_schedulevisit));
        idle();
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        actions.getListView().performItemClick(null, 0, 0);
        idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("change_date_time")).getDialog();
        // No error line, and no empty part-of-day picker (nothing here fills it).
        assertEquals("[]", TestWebService.shown(dialog.getWindow().getDecorView(), R.id.tv_error, R.id.llPartOfDay).toString());
        dialog.findViewById(R.id.ll_spinner_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        MainApplication.isConnected = true;
        dialog.findViewById(R.id.tv_submit).performClick();
        idle();
        String start = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + " 09:00:00";
        JsonObject booking = service.store().find("bookings", "original_booking_id", 1001);
        assertEquals(start, Json.str(Json.array(booking, "merged_multiple_days").get(0).getAsJsonObject(), "booking_start"));
        // Not visited yet, it reads as upcoming, not missed.
        visits = activity.findViewById(R.id.rv_list_schedule_visit);
        assertEquals(activity.getString(R.string.upcoming), ((TextView) visits.getChildAt(0).findViewById(R.id.tv_schedule_date_state)).getText().toString());
    }

    @Test
    public void anUpcomingVisitIsDeclined() throws Exception {
        TestWebService.syncBooking(1003);
        // The reject questions, as the sign-in's sync stores them.
        HelloActivity.saveRejectQuestions();
        BookingDetailesActivityNew activity = openSchedule(1003);
        RecyclerView visits = activity.findViewById(R.id.rv_list_schedule_visit);
        TestWebService.tapInView(visits.getChildAt(0).findViewById(R.id.row_bookingdetails_schedulevisit));
        idle();
        // Turned with the visit's actions open, they still decline it.
        activity = details.recreate().get();
        idle();
        MainApplication.isConnected = true;
        ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_decline")).getDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Decline")).getDialog();
        BookingDetailesActivityNewTest.answerRejectQuestions(dialog, "Customer is away");
        idle();
        JsonObject visit = Json.array(service.store().find("bookings", "original_booking_id", 1003), "merged_multiple_days").get(0).getAsJsonObject();
        assertEquals(3, Json.integer(visit, "is_visited"));
        JsonArray answers = Json.array(service.store().table("reject_answers").get(0).getAsJsonObject(), "answers");
        assertEquals("Customer is away", Utils.decodeRequestObjects(Json.str(answers.get(1).getAsJsonObject(), "answer")));
    }

    /** The timeline of the booking's first visit, opened from its row's route icon. */
    private VisitRouteTimelineDetailsActivity openTimeline(int bookingId) throws Exception {
        TestWebService.syncBooking(bookingId);
        BookingDetailesActivityNew activity = openSchedule(bookingId);
        RecyclerView visits = activity.findViewById(R.id.rv_list_schedule_visit);
        // The route button says Route.
        assertEquals(activity.getString(R.string.label_route), String.valueOf(visits.getChildAt(0).findViewById(R.id.iv_route_details).getContentDescription()));
        TestWebService.tap(visits.getChildAt(0).findViewById(R.id.iv_route_details));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertNotNull(open);
        VisitRouteTimelineDetailsActivity timeline = Robolectric.buildActivity(VisitRouteTimelineDetailsActivity.class, open).setup().get();
        idle();
        return timeline;
    }

    @Test
    public void theVisitTimelineShowsTheVisitsSteps() throws Exception {
        // Sam's phone sent three positions on the way, as TrackingServiceNew sends them, at 08:35, 08:45 and 08:55 (between setting off at 08:25 and arriving at 09:00).
        List<LatLng> sent = List.of(new LatLng(-33.8601, 151.1702), new LatLng(-33.8420, 151.1105), new LatLng(-33.8253, 151.0411));
        JsonArray events = Json.array(Json.array(service.store().find("bookings", "original_booking_id", 1004), "merged_multiple_days").get(0).getAsJsonObject(), "_events");
        for (int i = 0; i < sent.size(); i++) {
            RequestWrapper.sendContractorLocation(new FormBody.Builder().add("lat", sent.get(i).latitude + "").add("lon", sent.get(i).longitude + "")
                    .add("tracking_data", "[{\"booking_id\":1004,\"is_base\":\"1\",\"visit_id\":\"0\"}]"));
            service.store().table("contractor_locations").get(i).getAsJsonObject().addProperty("received",
                    service.store().epoch(Json.str(events.get(0).getAsJsonObject(), "time")) + 600 * (i + 1));
        }
        VisitRouteTimelineDetailsActivity timeline = openTimeline(1004);
        assertEquals(View.VISIBLE, timeline.findViewById(R.id.content).getVisibility());
        assertEquals("08:25:00", ((TextView) timeline.findViewById(R.id.tv_on_the_way_time)).getText().toString());
        assertEquals("09:00:00", ((TextView) timeline.findViewById(R.id.tv_arrived_time)).getText().toString());
        // From where Sam set off to where he arrived, in km.
        assertEquals(timeline.getString(R.string.distance_traveled_ontheway_to_job) + " 19.88",
                ((TextView) timeline.findViewById(R.id.tv_travel_distance)).getText().toString());
        // Started and finished where he arrived: no distance on the job.
        assertEquals(timeline.getString(R.string.distance_traveled_start_finish) + " 0.0",
                ((TextView) timeline.findViewById(R.id.tv_distance_on_site)).getText().toString());
        // The route drawn on the map runs in time order: where Sam set off, the positions sent on the way, where he arrived, started and finished.
        LatLng off = new LatLng(-33.8732, 151.2069);
        LatLng site = new LatLng(-33.8150, 151.0034);
        assertEquals(List.of(off, sent.get(0), sent.get(1), sent.get(2), site, site, site), TestWebService.map(timeline).polylines.get(0).getPoints());
    }

    /** B-1005's visit ended (no steps were sent from it): its timeline shows when. */
    @Test
    public void theTimelineOfAFinishedVisitShowsWhenItFinished() throws Exception {
        VisitRouteTimelineDetailsActivity timeline = openTimeline(1005);
        JsonObject visit = Json.array(service.store().find("bookings", "original_booking_id", 1005), "merged_multiple_days").get(0).getAsJsonObject();
        assertEquals(Json.str(visit, "job_end"), ((TextView) timeline.findViewById(R.id.tv_finished_time)).getText().toString());
    }
}
