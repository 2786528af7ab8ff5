/*
 * Sets or cancels booking reminder alarms from locally stored bookings and visits, shows an
 * accept/decline dialog, and starts or stops a location tracking service. Each static prepare
 * method reads one list of Booking or BookingMultipleDays rows. For each entry it either sets an
 * alarm on the matching receiver or stops that receiver's alarm and notification, keyed by booking
 * id. The only state these methods share is in the "accept_decline_alarm" shared preferences.
 * Every method catches all exceptions and prints the stack trace, so a failed query or alarm call
 * never reaches the caller.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.dialog.dashboard.AcceptDeclineServicesAlarmDialog;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.receiver.AcceptDeclineServicesAlarmReceiver;
import au.jallemex.app.receiver.ArrivedJobAlarmReceiver;
import au.jallemex.app.receiver.AwaitingUpdateBookingAlarmReceiver;
import au.jallemex.app.receiver.FinishJobAlarmReceiver;
import au.jallemex.app.receiver.StartJobAlarmReceiver;
import au.jallemex.app.service.TrackingServiceNew;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.List;

public class ContractorDashBoardNew extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, AddNextScheduleVisitCallBack {

    /**
     * Set to true just before the accept/decline dialog is built, and never reset in this class.
     */
    private boolean isAlarmShow = false;


    /**
     * The alarm is active only while a user is logged in, has the accept/reject alarm enabled, and
     * does not have services always accepted. With a stored count of zero it arms one alarm, or
     * stops the saved one if nothing is pending. With a nonzero count it stops the saved alarm
     * only when pending bookings exist, and does nothing when the list is empty.
     */
    public static void prepareAcceptDeclineAlarm() {
        try {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isActivate_accept_reject_alarm() &&
                    !MainApplication.getLoginUser().isService_always_accepted()) {
                // Mode 0 is MODE_PRIVATE.
                SharedPreferences settings = MainApplication.getContext().getSharedPreferences("accept_decline_alarm", 0);
                // The count defaults to 0 when it was never written, so the first run takes the
                // alarm-setting branch.
                int alarm_count = settings.getInt("accept_decline_alarm_count", 0);

                Log.i("AcceptDeclineAlarm", "prepareAcceptDeclineAlarm count : " + alarm_count);
                List<Booking> acceptDeclineBookings = Booking.getAcceptDeclineBookings();
                if (alarm_count == 0) {
                    if (acceptDeclineBookings != null && acceptDeclineBookings.size() > 0) {
                        // Only the first pending booking gets an alarm
                        for (Booking accept_decline : acceptDeclineBookings) {
                            Log.i("AcceptDeclineAlarm", "prepareAcceptDeclineAlarm: setAlarm");
                            // Because of the break, this loop only ever uses element 0 of the
                            // list.
                            new AcceptDeclineServicesAlarmReceiver().setAlarm(MainApplication.getContext(), AcceptDeclineServicesAlarmReceiver.INIT_PERIOD, accept_decline.getId());
                            break;
                        }
                    } else {
                        Log.i("AcceptDeclineAlarm", "acceptDeclineBookings is empty ");
                        // The saved booking id defaults to 0 when none was stored, and that id is
                        // still passed to stopAlarmAndNotification.
                        int bookingId = settings.getInt("accept_decline_alarm_id_booking_id", 0);
                        AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), bookingId, false);
                    }
                } else {
                    Log.i("AcceptDeclineAlarm", "acceptDeclineBookings is opened ");
                    if (acceptDeclineBookings != null && !acceptDeclineBookings.isEmpty()) {
                        int bookingId = settings.getInt("accept_decline_alarm_id_booking_id", 0);
                        AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), bookingId, false);
                    }
                }
            } else {
                // Reached when no user is logged in, the alarm flag is off, or services are always
                // accepted, so any previously saved alarm is cancelled.
                Log.i("AcceptDeclineAlarm", "AcceptDeclineAlarm flag is off from settings ");
                SharedPreferences settings = MainApplication.getContext().getSharedPreferences("accept_decline_alarm", 0);
                int bookingId = settings.getInt("accept_decline_alarm_id_booking_id", 0);
                AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), bookingId, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each booking awaiting update gets its own alarm unless it has an actionable visit today.
     * Bookings that have such a visit are skipped without being stopped. For example, three
     * bookings where one has a visit today yield two alarms.
     */
    public static void prepareAwaitingUpdateBookingAlarm() {
        try {
            List<Booking> bookingList = Booking.getBookingsAwaitingUpdate();
            if (bookingList != null && !bookingList.isEmpty()) {
                for (Booking accept_decline : bookingList) {
                    // Only bookings without an actionable visit today get the alarm
                    if (BookingMultipleDays.getTodayDatesWithAction(accept_decline.getId()).isEmpty()) {
                        // Logs the size of the whole list, not the number of alarms actually set.
                        Log.i(AwaitingUpdateBookingAlarmReceiver.class.getName(), "prepareAwaitingUpdateBookingAlarm: setAlarm dashboard " + bookingList.size());
                        new AwaitingUpdateBookingAlarmReceiver().setAlarm(MainApplication.getContext(), AcceptDeclineServicesAlarmReceiver.INIT_PERIOD, accept_decline.getId());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A visit gets a start-job alarm only if its booking exists, has business_address equal to 0,
     * and has a status accepted by canRunTodayProcess. Otherwise that booking's alarm is stopped.
     * Visits with a null booking are skipped entirely.
     */
    public static void prepareStartJobAlarm() {
        try {
            List<BookingMultipleDays> arriveJobBookings = BookingMultipleDays.getStartJobVisits();
            if (arriveJobBookings != null && !arriveJobBookings.isEmpty()) {
                for (BookingMultipleDays booking : arriveJobBookings) {
                    if (booking.getBooking() != null && booking.getBooking().getBusiness_address() == 0 &&
                            BookingStatus.canRunTodayProcess(booking.getBooking().getStatus())) {
                        Log.i(StartJobAlarmReceiver.class.getName(), "prepareStartJobAlarm: setAlarm dashboard " + arriveJobBookings.size());
                        // Passes the visit itself along with the booking id, so the receiver gets
                        // visit-level data.
                        new StartJobAlarmReceiver().setAlarm(MainApplication.getContext(), AcceptDeclineServicesAlarmReceiver.INIT_PERIOD, booking.getBooking().getId(), booking);
                    } else {
                        if (booking.getBooking() != null) {
                            StartJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), booking.getBooking().getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Works like prepareStartJobAlarm for past visits that still need finishing, but without the
     * business_address check.
     */
    public static void prepareFinishJobAlarm() {
        try {
            List<BookingMultipleDays> finishJobVisits = BookingMultipleDays.getPastVisitsNeededFinishJob();
            if (finishJobVisits != null && !finishJobVisits.isEmpty()) {
                for (BookingMultipleDays bookingMultipleDays : finishJobVisits) {
                    Log.i(FinishJobAlarmReceiver.class.getName(), "prepareFinishJobAlarm: setAlarm dashboard " + finishJobVisits.size());
                    if (bookingMultipleDays.getBooking() != null && BookingStatus.canRunTodayProcess(bookingMultipleDays.getBooking().getStatus())) {
                        // The false and 0 arguments are passed unchanged to the receiver's
                        // setAlarm.
                        new FinishJobAlarmReceiver().setAlarm(MainApplication.getContext(), false, 0, bookingMultipleDays.getBooking().getId(), bookingMultipleDays);
                    } else {
                        if (bookingMultipleDays.getBooking() != null) {
                            FinishJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), bookingMultipleDays.getBooking().getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works like prepareFinishJobAlarm, but for visits returned by getVisitsNeededArrived and with
     * the ArrivedJobAlarmReceiver.
     */
    public static void prepareArrivedJobAlarm() {
        try {
            List<BookingMultipleDays> finishJobVisits = BookingMultipleDays.getVisitsNeededArrived();
            if (finishJobVisits != null && !finishJobVisits.isEmpty()) {
                for (BookingMultipleDays bookingMultipleDays : finishJobVisits) {
                    Log.i(ArrivedJobAlarmReceiver.class.getName(), "prepareArrivedJobAlarm: setAlarm dashboard " + finishJobVisits.size());
                    if (bookingMultipleDays.getBooking() != null && BookingStatus.canRunTodayProcess(bookingMultipleDays.getBooking().getStatus())) {
                        new ArrivedJobAlarmReceiver().setAlarm(MainApplication.getContext(), 0, bookingMultipleDays.getBooking().getId(), bookingMultipleDays);
                    } else {
                        if (bookingMultipleDays.getBooking() != null) {
                            ArrivedJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), bookingMultipleDays.getBooking().getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Applies the same user gate as prepareAcceptDeclineAlarm. If any bookings are pending, it
     * shows the accept/decline dialog on this activity instead of arming an alarm.
     */
    private void forceAcceptAndDeclineServices() {
        try {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isActivate_accept_reject_alarm() &&
                    !MainApplication.getLoginUser().isService_always_accepted()) {
                List<Booking> bookingList = Booking.getAcceptDeclineBookings();
                if (bookingList != null && !bookingList.isEmpty()) {
                    try {
                        // Set before construction, so the flag stays true even if building or
                        // showing the dialog throws.
                        isAlarmShow = true;
                        AcceptDeclineServicesAlarmDialog acceptDeclineServicesAlarmDialog = AcceptDeclineServicesAlarmDialog.newInstance(this, 0, false);
                        // Inside this class the instanceof test always holds. The isFinishing
                        // check keeps the fragment from being shown on an activity that is
                        // closing.
                        if (this instanceof ContractorDashBoardNew) // this is target dashboard
                            if (!isFinishing())
                                acceptDeclineServicesAlarmDialog.show(getSupportFragmentManager(), "AcceptDeclineServicesAlarmDialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Only failures while building or showing the dialog are reported to
                        // Crashlytics. Failures in the outer gate or query are only printed.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Starts the tracking service when at least one visit today has an action, the service is not
     * already running, and the user has the today process enabled. When no such visit exists, it
     * stops the service. If getLoginUser returns null, the call throws, the outer catch handles
     * it, and nothing starts.
     */
    private void shouldRunTrackingServiceNew() {
        try {
            List<BookingMultipleDays> bookingAddressesIds = BookingMultipleDays.getTodayDatesWithAction();
            if (bookingAddressesIds != null && !bookingAddressesIds.isEmpty()) {
                // The running check comes first, so isActivate_today_process is only read when the
                // service is not running.
                if (Utils.isMyServiceRunning(TrackingServiceNew.class) == false && MainApplication.getLoginUser().isActivate_today_process()) {
                    // The service is started through MainApplication.sLastActivity rather than
                    // this activity.
                    MainApplication.sLastActivity.startService(new Intent(MainApplication.sLastActivity, TrackingServiceNew.class));
                } else {
                    Log.i("ContractorDashBoard", " there is a tracking service running already  ");
                }
            } else {
                // Android's stopService returns false when the service is not running, so this
                // line is harmless when no tracking service exists.
                stopService(new Intent(this, TrackingServiceNew.class));
                Log.i("ContractorDashBoard", " no today bookings with today process active");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This AddNextScheduleVisitCallBack hook does nothing here.
     */
    @Override
    public void refreshSchedule(Booking booking) {

    }

    /**
     * Handles action bar clicks. Only the view with id txtSearchActivity opens SearchActivity, and
     * every other click is ignored.
     */
    private class ActionBarListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.txtSearchActivity) {
                startActivity(new Intent(ContractorDashBoardNew.this, SearchActivity.class));
            }
        }
    }


}
