package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.receiver.AcceptDeclineServicesAlarmReceiver;
import au.jallemex.app.receiver.AwaitingUpdateBookingAlarmReceiver;
import au.jallemex.app.receiver.LeaveNowAlarmReceiver;
import au.jallemex.app.receiver.PreviousDayJobAlarmReceiver;
import au.jallemex.app.receiver.StartJobAlarmReceiver;
import au.jallemex.app.service.LockScreenService;
import au.jallemex.app.service.SendOfflineAsyncTask;
import server.WebService;

/** The contractor's alarms: what they schedule, what they show when they fire, and the answers. */
@RunWith(RobolectricTestRunner.class)
public class ContractorAlarmsTest {

    private WebService service;
    private Context app;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        app = RuntimeEnvironment.getApplication();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        app.getSharedPreferences("prev_day_alarm", Context.MODE_PRIVATE).edit().clear().commit();
        app.getSharedPreferences("lock_screen_arrive_now", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @After
    public void tearDown() {
        ShadowView.setUseRealViewAnimations(false);
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** Signs the contractor in as LoginActivity does and lets HelloActivity's sync fill the tables. */
    private Intent logInAndSync() throws Exception {
        TestWebService.logInContractor("sam.fieldworker@sparkle.example", "Sam12345");
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 120 && next == null; i++) {
            idle(1);
            next = shadowOf(hello).getNextStartedActivity();
        }
        assertNotNull(next);
        return next;
    }

    /** The alarm the app scheduled for the given receiver. */
    private ShadowAlarmManager.ScheduledAlarm alarm(Class<? extends BroadcastReceiver> receiver) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation == null) {
                continue;
            }
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    /** The intent of the alarm the app scheduled for the given receiver. */
    private Intent scheduled(Class<? extends BroadcastReceiver> receiver) {
        return shadowOf(alarm(receiver).operation).getSavedIntent();
    }

    /** The panel a dialog's words are drawn on: its layout's own background, as its window is see-through. */
    private static android.graphics.drawable.Drawable panel(android.app.Dialog dialog) {
        return ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).getBackground();
    }

    private static JsonObject visit(JsonObject booking) {
        JsonElement first = booking.getAsJsonArray("merged_multiple_days").get(0);
        return first.getAsJsonObject();
    }

    /**
     * Tomorrow's B-1003, accepted: the previous day's alarm fires and its notification's "view" opens the
     * dashboard with the confirm-attendance dialog, whose answers read words and which shows no answer yet.
     */
    private android.app.Dialog previousDayDialog() throws Exception {
        JsonObject b1003 = service.store().find("bookings", "original_booking_id", 1003);
        b1003.addProperty("accept_status", "accepted");
        Robolectric.buildActivity(ContractorDashBoardNew.class, logInAndSync()).setup();
        idle(6);
        new PreviousDayJobAlarmReceiver().onReceive(app, scheduled(PreviousDayJobAlarmReceiver.class));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Confirm your bookings for Tomorrow\nPlease check them and confirm that you will attend.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        ContractorDashBoardNew dashboard = Robolectric.buildActivity(ContractorDashBoardNew.class, view).setup().get();
        idle(4);
        DialogFragment dialog = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("AttendingNotAttending");
        assertNotNull(dialog);
        android.app.Dialog shown = dialog.getDialog();
        assertEquals("Attending", ((TextView) shown.findViewById(R.id.tv_attending)).getText().toString());
        assertEquals("Not attending", ((TextView) shown.findViewById(R.id.tv_not_attending)).getText().toString());
        assertEquals(new java.util.ArrayList<String>(), TestWebService.shown(shown.getWindow().getDecorView(), R.id.tv_bookings_attending, R.id.tv_bookings_not_attending));
        // The booking's "$" sits on its figure's line after its word.
        TestWebService.assertMoneyLine(shown.findViewById(R.id.tv_price_symbol), shown.findViewById(R.id.tv_price));
        return shown;
    }

    @Test
    public void previousDayAlarmConfirmsTomorrowsAttendance() throws Exception {
        android.app.Dialog dialog = previousDayDialog();
        MainApplication.isConnected = true;
        TestWebService.tap(dialog.findViewById(R.id.tv_attending));
        idle(6);
        assertTrue(visit(service.store().find("bookings", "original_booking_id", 1003)).get("visit_confirmed").getAsBoolean());
        assertEquals(java.util.Arrays.asList("tv_bookings_attending"), TestWebService.shown(dialog.getWindow().getDecorView(), R.id.tv_bookings_attending, R.id.tv_bookings_not_attending));
        assertEquals("You are attending", ((TextView) dialog.findViewById(R.id.tv_bookings_attending)).getText().toString());
    }

    /** C6: not attending tomorrow, past the cancellation policy, with the answers to the company's reject questions. */
    @Test
    public void previousDayAlarmTellsTheOfficeOfNotAttending() throws Exception {
        android.app.Dialog dialog = previousDayDialog();
        MainApplication.isConnected = true;
        TestWebService.tap(dialog.findViewById(R.id.tv_not_attending));
        idle(4);
        androidx.fragment.app.FragmentManager fragments = ((ContractorDashBoardNew) MainApplication.sLastActivity).getSupportFragmentManager();
        MainApplication.isConnected = true;
        TestWebService.tap(((DialogFragment) fragments.findFragmentByTag("CancellationPolicyDialog")).getDialog().findViewById(R.id.tv_confirm));
        idle(2);
        BookingDetailesActivityNewTest.answerRejectQuestions(((DialogFragment) fragments.findFragmentByTag("Decline")).getDialog(), "Van is in for repairs");
        idle(6);
        assertEquals(3, visit(service.store().find("bookings", "original_booking_id", 1003)).get("is_visited").getAsInt());
        assertEquals(java.util.Arrays.asList("tv_bookings_not_attending"), TestWebService.shown(dialog.getWindow().getDecorView(), R.id.tv_bookings_attending, R.id.tv_bookings_not_attending));
    }

    /** The cancellation policy open when the dashboard is recreated (a rotation) closes instead of confirming nothing. */
    @Test
    public void aCancellationPolicyOpenOverARotationCloses() throws Exception {
        android.app.Dialog dialog = previousDayDialog();
        MainApplication.isConnected = true;
        TestWebService.tap(dialog.findViewById(R.id.tv_not_attending));
        idle(4);
        assertNotNull(((ContractorDashBoardNew) MainApplication.sLastActivity).getSupportFragmentManager().findFragmentByTag("CancellationPolicyDialog"));
        MainApplication.sLastActivity.recreate();
        idle(4);
        assertNull(((ContractorDashBoardNew) MainApplication.sLastActivity).getSupportFragmentManager().findFragmentByTag("CancellationPolicyDialog"));
    }

    /** A booking that carries no service list still gets its card, with no services named. */
    @Test
    public void previousDayAlarmCardOfABookingWithNoServiceListIsDrawn() throws Exception {
        previousDayDialog();
        au.jallemex.app.db.table.BookingMultipleDays visit = au.jallemex.app.db.table.BookingMultipleDays.getNotConfirmedVisitsByBookingId(1003).get(0);
        visit.getBooking().setBookingServices(null);
        au.jallemex.app.adapter.PreviousDayAlarmAdapter cards = new au.jallemex.app.adapter.PreviousDayAlarmAdapter(null, java.util.Collections.singletonList(visit));
        View card = (View) cards.instantiateItem(new android.widget.FrameLayout(MainApplication.sLastActivity), 0);
        assertEquals("", ((TextView) card.findViewById(R.id.tv_services)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.tv_show_more).getVisibility());
    }

    /** Tomorrow's booking deleted by the office meanwhile: the server's refusal shows and the card takes an answer again. */
    @Test
    public void previousDayAlarmCardIsFreedWhenTheServerRefuses() throws Exception {
        android.app.Dialog dialog = previousDayDialog();
        service.store().table("bookings").remove(service.store().find("bookings", "original_booking_id", 1003));
        MainApplication.isConnected = true;
        TestWebService.tap(dialog.findViewById(R.id.tv_attending));
        idle(6);
        assertFalse(dialog.findViewById(R.id.ll_pb_attending).isShown());
        assertTrue(dialog.findViewById(R.id.tv_attending).isShown());
        assertTrue(dialog.findViewById(R.id.tv_not_attending).isEnabled());
    }

    @Test
    public void leaveNowAlarmTellsTheServerTheFieldWorkerIsOnTheWay() throws Exception {
        // A device that lets the app draw its lock-screen overlay and has location on.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The overlay animates in as a window's root, which Robolectric's stand-in animation can't run.
        ShadowView.setUseRealViewAnimations(true);
        // B-1002, still to come, starts two hours from now, after B-1001 (an hour ago); B-1003 waits for the contractor's answer.
        java.time.LocalDateTime start = java.time.LocalDateTime.now(service.store().zone()).plusHours(2);
        TestWebService.moveBooking(1001, start.minusHours(3), start.minusHours(1));
        TestWebService.moveBooking(1002, start, start.plusHours(2));
        Robolectric.buildActivity(ContractorDashBoardNew.class, logInAndSync()).setup();
        idle(6);
        assertEquals(1003, scheduled(AcceptDeclineServicesAlarmReceiver.class).getIntExtra("accept_decline_alarm_id_booking_id", 0));
        // It fires: the contractor is told a booking waits for an answer.
        new AcceptDeclineServicesAlarmReceiver().onReceive(app, scheduled(AcceptDeclineServicesAlarmReceiver.class));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1003));
        assertEquals(1002, scheduled(LeaveNowAlarmReceiver.class).getIntExtra("booking_id", 0));
        // It rings the drive to Dana's shop (23.4 km, about 28 minutes) and 10 minutes more before the start.
        long startMillis = start.withNano(0).atZone(service.store().zone()).toInstant().toEpochMilli();
        assertEquals(38, Math.round((startMillis - alarm(LeaveNowAlarmReceiver.class).getTriggerAtMs()) / 60000.0));
        // Only what the alarm starts: the first login screen of a run has Play services start their Google sign-in service.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        new LeaveNowAlarmReceiver().onReceive(app, scheduled(LeaveNowAlarmReceiver.class));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LockScreenService.class.getName(), started.getComponent().getClassName());
        LockScreenService lock = Robolectric.buildService(LockScreenService.class, started).create().startCommand(0, 1).get();
        idle(2);
        // The overlay's "leave now" opens the dashboard's leave-now dialog for the visit.
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) lock.getSystemService(Context.WINDOW_SERVICE));
        List<?> roots = windows.getViews();
        Object root = roots.get(roots.size() - 1);
        View overlay = root instanceof View ? (View) root : (View) ReflectionHelpers.callInstanceMethod(root, "getView");
        overlay.findViewById(R.id.tv_leave_now).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ContractorDashBoardNew dashboard = Robolectric.buildActivity(ContractorDashBoardNew.class, open).setup().get();
        idle(4);
        DialogFragment dialog = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("LeaveNowDialog");
        assertNotNull(dialog);
        // B-1003 still waits for an answer: the dashboard opening again keeps its reminder.
        assertEquals(1003, scheduled(AcceptDeclineServicesAlarmReceiver.class).getIntExtra("accept_decline_alarm_id_booking_id", 0));
        // It says what it is on its own panel, and the arrival time it offers (later than now) shows no error.
        assertNotNull(panel(dialog.getDialog()));
        assertEquals(app.getString(R.string.label_leave_now), ((TextView) dialog.getDialog().findViewById(R.id.tv_title)).getText().toString());
        assertFalse(dialog.getDialog().findViewById(R.id.tv_error).isShown());
        MainApplication.isConnected = true;
        dialog.getDialog().findViewById(R.id.tv_confirm).performClick();
        idle(6);
        JsonObject booking = service.store().find("bookings", "original_booking_id", open.getIntExtra("booking_id", 0));
        assertEquals(2, visit(booking).get("scheduled_visit_job_status").getAsInt());
        // Then the navigate dialog, on its own panel: its button reads "Navigate", and nothing loads.
        android.app.Dialog navigate = ((DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("leaveNow")).getDialog();
        assertNotNull(panel(navigate));
        assertEquals(app.getString(R.string.label_navigate), ((TextView) navigate.findViewById(R.id.tv_navigate)).getText().toString());
        assertFalse(navigate.findViewById(R.id.progressBar3).isShown());
    }

    /** Fires the receiver's scheduled alarm and opens the booking its notification shows. */
    private BookingDetailesActivityNew fireAndOpen(Class<? extends BroadcastReceiver> receiver, int bookingId) throws Exception {
        ((BroadcastReceiver) receiver.newInstance()).onReceive(app, scheduled(receiver));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent view = shadowOf(shadowOf(notifications).getNotification(bookingId).contentIntent).getSavedIntent();
        BookingDetailesActivityNew details = Robolectric.buildActivity(BookingDetailesActivityNew.class, view).setup().get();
        idle(4);
        return details;
    }

    @Test
    public void startJobAndAwaitingUpdateAlarmsOpenTheirBookings() throws Exception {
        // B-1007's visit has arrived and waits to be started; yesterday's B-1004 awaits an update.
        visit(service.store().find("bookings", "original_booking_id", 1007)).addProperty("scheduled_visit_job_status", 3);
        service.store().find("bookings", "original_booking_id", 1004).addProperty("status", "Awaiting Update");
        Robolectric.buildActivity(ContractorDashBoardNew.class, logInAndSync()).setup();
        idle(6);
        assertEquals("B-1007", ((TextView) fireAndOpen(StartJobAlarmReceiver.class, 1007).findViewById(R.id.tv_bok_num)).getText().toString());
        BookingDetailesActivityNew awaiting = fireAndOpen(AwaitingUpdateBookingAlarmReceiver.class, 1004);
        assertEquals("B-1004", ((TextView) awaiting.findViewById(R.id.tv_bok_num)).getText().toString());
        // Its update goes through with the answers of the change form it shows.
        BookingDetailesActivityNewTest.changeStatusToOnHold(awaiting);
        assertEquals("On Hold", service.store().find("bookings", "original_booking_id", 1004).get("status").getAsString());
    }

    /** The booking's screen, as its list opens it. */
    private BookingDetailesActivityNew details(int bookingId) throws InterruptedException {
        BookingDetailesActivityNew details = Robolectric.buildActivity(BookingDetailesActivityNew.class,
                new Intent(app, BookingDetailesActivityNew.class).putExtra("bookingID", bookingId)).setup().get();
        idle(4);
        return details;
    }

    /** The words a dialog shows, top to bottom ("" for a line that shows no words). */
    private static List<String> words(android.app.Dialog dialog) {
        List<TextView> texts = new java.util.ArrayList<>();
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(java.util.Collections.singleton(dialog.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View view = views.pop();
            if (view instanceof TextView && view.isShown() && view.getHeight() > 0) {
                texts.add((TextView) view);
            }
            for (int i = view instanceof android.view.ViewGroup ? ((android.view.ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
                views.push(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
        List<String> words = new java.util.ArrayList<>();
        texts.stream().sorted(java.util.Comparator.comparingInt(text -> {
            int[] at = new int[2];
            text.getLocationInWindow(at);
            return at[1];
        })).forEach(text -> words.add(text.getText().toString()));
        return words;
    }

    /** The Update needed prompt shown last. */
    private static android.app.Dialog updatePrompt() {
        android.app.Dialog prompt = null;
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            prompt = dialog.isShowing() && dialog.findViewById(R.id.ll_after_visit_started) != null ? dialog : prompt;
        }
        return prompt;
    }

    /** The words of the Update needed prompt, its "date" and "time" as the app fills them for the visit. */
    private static List<String> prompt(android.app.Dialog dialog, String... words) {
        List<String> expected = new java.util.ArrayList<>(java.util.Arrays.asList(words));
        expected.replaceAll(word -> word.equals("date") ? ((TextView) dialog.findViewById(R.id.booking_start_date)).getText().toString()
                : word.equals("time") ? ((TextView) dialog.findViewById(R.id.booking_start_time)).getText().toString() : word);
        return expected;
    }

    @Test
    public void aJobThatCantStartOrRunsLongAsksWhyOrUntilWhenOnItsOwnPanel() throws Exception {
        // Sam has arrived at B-1001 today; yesterday's visit of B-1002 was started and never finished.
        visit(service.store().find("bookings", "original_booking_id", 1001)).addProperty("scheduled_visit_job_status", 3);
        JsonObject visit = visit(service.store().find("bookings", "original_booking_id", 1002));
        visit.addProperty("scheduled_visit_job_status", 4);
        java.time.LocalDateTime start = java.time.LocalDateTime.now(service.store().zone()).minusDays(1);
        visit.addProperty("booking_start", start.format(server.Store.DATE_TIME));
        visit.addProperty("booking_end", start.plusHours(2).format(server.Store.DATE_TIME));
        // Tomorrow's B-1003 is accepted, so no accept reminder shows first.
        JsonObject b1003 = service.store().find("bookings", "original_booking_id", 1003);
        b1003.addProperty("accept_status", "accepted");
        b1003.getAsJsonArray("services").get(0).getAsJsonObject().addProperty("is_accepted", true);
        Robolectric.buildActivity(ContractorDashBoardNew.class, logInAndSync()).setup();
        idle(6);
        // The dashboard asks about B-1002, title first and its answers last; overdue, it can't be dismissed.
        android.app.Dialog asked = updatePrompt();
        assertEquals(prompt(asked, "Update needed - B-1002", "Still in job", "Shop 3, 80 Church Street\nParramatta NSW 2150", "Dana Shopkeeper", "date", "time",
                "Completed my work for this", "Yes still need more time"), words(asked));
        BookingDetailesActivityNew details = details(1001);
        TestWebService.tapInView(details.findViewById(R.id.tv_unable_to_start));
        idle(2);
        assertNotNull(panel(((DialogFragment) details.getSupportFragmentManager().findFragmentByTag(app.getString(R.string.unable_start_job))).getDialog()));
        // B-1002 asks whether more time is needed; the new end time is asked on its own panel.
        details = details(1002);
        asked = updatePrompt();
        assertNotNull(panel(asked));
        assertEquals(prompt(asked, "Update needed", "Still in job", "date", "time", "Completed my work for this", "Yes still need more time"), words(asked));
        TestWebService.tapInView(asked.findViewById(R.id.yes_still_need_more_time));
        idle(2);
        assertNotNull(panel(((DialogFragment) details.getSupportFragmentManager().findFragmentByTag(app.getString(R.string.extend_end_time))).getDialog()));
    }

    /** C7: yesterday's visit of B-1002 was never started: its booking asks whether it went ahead. */
    @Test
    public void aVisitNeverStartedAsksWhetherItWentAhead() throws Exception {
        java.time.LocalDateTime start = java.time.LocalDateTime.now(service.store().zone()).minusDays(1);
        TestWebService.moveBooking(1002, start, start.plusHours(2));
        logInAndSync();
        details(1002);
        android.app.Dialog asked = updatePrompt();
        assertEquals(prompt(asked, "Update needed", "Did this visit go ahead?", "date", "time", "Yes", "No"), words(asked));
    }

    /** C7: yesterday's B-1002 visit was arrived at but never started: "Unable start job" fails that visit. */
    @Test
    public void aVisitArrivedAtButNeverStartedIsFailedFromItsPrompt() throws Exception {
        java.time.LocalDateTime start = java.time.LocalDateTime.now(service.store().zone()).minusDays(1);
        TestWebService.moveBooking(1002, start, start.plusHours(2));
        visit(service.store().find("bookings", "original_booking_id", 1002)).addProperty("scheduled_visit_job_status", 3);
        logInAndSync();
        BookingDetailesActivityNew details = details(1002);
        TestWebService.tapInView(updatePrompt().findViewById(R.id.tv_no));
        idle(2);
        android.app.Dialog why = ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag(app.getString(R.string.unable_start_job))).getDialog();
        ((android.widget.EditText) why.findViewById(R.id.ed_why)).setText("The gate was locked");
        MainApplication.isConnected = true;
        TestWebService.tapInView(why.findViewById(R.id.tv_submit));
        idle(4);
        assertEquals(4, visit(service.store().find("bookings", "original_booking_id", 1002)).get("is_visited").getAsInt());
    }

    /** The page of the dashboard's card pager that shows the given text, or null. */
    private static View card(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = card(group.getChildAt(i), text);
                if (found != null) {
                    return group.getId() == R.id.vp_booking_list ? group.getChildAt(i) : found;
                }
            }
        }
        return null;
    }

    @Test
    public void runningLateFromTheCardTellsTheServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ContractorDashBoardNew dashboard = Robolectric.buildActivity(ContractorDashBoardNew.class, logInAndSync()).setup().get();
        idle(6);
        // The alarms that tell of the day's jobs show over other apps, which the dashboard asks leave for.
        assertEquals("Please allow the app to display over other apps, so your job alarms can show on the screen.",
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Today's B-1001 for Chris Customer has no outcome yet, so its card offers "running late".
        View card = card(dashboard.findViewById(R.id.vp_booking_list), "Chris Customer");
        assertNotNull(card);
        TextView late = card.findViewById(R.id.tv_unable_to_start);
        assertEquals(app.getString(R.string.running_late_s), late.getText().toString());
        late.performClick();
        idle(4);
        DialogFragment dialog = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("runningLate");
        assertNotNull(dialog);
        // The picker holds 30 minutes from now (no route comes back here) as a time on today's date: an arrival
        // past midnight falls before now and shows the error, as the dialog means; one later today shows none.
        Calendar arrival = Calendar.getInstance();
        arrival.add(Calendar.MINUTE, 30);
        assertEquals(arrival.get(Calendar.DATE) != Calendar.getInstance().get(Calendar.DATE), dialog.getDialog().findViewById(R.id.tv_error).isShown());
        MainApplication.isConnected = true;
        dialog.getDialog().findViewById(R.id.tv_confirm).performClick();
        idle(6);
        JsonObject visit = visit(service.store().find("bookings", "original_booking_id", 1001));
        assertEquals(6, visit.get("scheduled_visit_job_status").getAsInt());
        assertTrue(visit.get("estimate_time_to_arrive").getAsString().length() > 0);
    }

    /** "On my way" while the web service is out of reach: the visit shows on the way, and the server learns it at the next sync. */
    @Test
    public void onMyWayTheServerMissedReachesItAtTheNextSync() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        ContractorDashBoardNew dashboard = Robolectric.buildActivity(ContractorDashBoardNew.class, logInAndSync()).setup().get();
        idle(6);
        View card = card(dashboard.findViewById(R.id.vp_booking_list), "Chris Customer");
        assertNotNull(card);
        TestWebService.tapInView(card.findViewById(R.id.tv_on_my_way));
        idle(4);
        DialogFragment dialog = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("leaveNow");
        assertNotNull(dialog);
        String site = RequestWrapper.SITE;
        // Nothing listens on port 1.
        TestWebService.point("localhost:1");
        MainApplication.isConnected = true;
        dialog.getDialog().findViewById(R.id.tv_confirm).performClick();
        idle(6);
        TestWebService.point(site);
        new SendOfflineAsyncTask().execute();
        TestWebService.waitForWork(8);
        assertEquals(2, visit(service.store().find("bookings", "original_booking_id", 1001)).get("scheduled_visit_job_status").getAsInt());
    }

    @Test
    public void notAttendingNeedsAReasonOfEightCharacters() throws Exception {
        ContractorDashBoardNew dashboard = Robolectric.buildActivity(ContractorDashBoardNew.class, logInAndSync()).setup().get();
        idle(6);
        View card = card(dashboard.findViewById(R.id.vp_booking_list), "Chris Customer");
        assertNotNull(card);
        MainApplication.isConnected = true;
        card.findViewById(R.id.tv_no_longer_attending).performClick();
        idle(4);
        DialogFragment dialog = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("TodayProcessNotAttendingDialog");
        assertNotNull(dialog);
        assertNotNull(panel(dialog.getDialog()));
        // Its close shows and says Close.
        assertEquals("[iv_close]", TestWebService.shown(dialog.getDialog().getWindow().getDecorView(), R.id.iv_close).toString());
        assertEquals(dashboard.getString(R.string.close), String.valueOf(dialog.getDialog().findViewById(R.id.iv_close).getContentDescription()));
        // The policy's step asks for no reason yet.
        assertEquals("[rl_confirm]", TestWebService.shown(dialog.getDialog().getWindow().getDecorView(), R.id.rl_confirm, R.id.sv_tell_why).toString());
        // Past the cancellation policy, a reason shorter than 8 characters can't be submitted.
        View submit = dialog.getDialog().findViewById(R.id.rl_confirm);
        submit.performClick();
        android.widget.EditText why = dialog.getDialog().findViewById(R.id.ed_why);
        why.setText("  sick  ");
        assertFalse(submit.isEnabled());
        why.setText("Van broke down");
        assertTrue(submit.isEnabled());
        MainApplication.isConnected = true;
        submit.performClick();
        idle(6);
        JsonObject visit = visit(service.store().find("bookings", "original_booking_id", 1001));
        assertEquals(7, visit.get("scheduled_visit_job_status").getAsInt());
        assertEquals("Van broke down", visit.get("extra_comments").getAsString());
    }
}
