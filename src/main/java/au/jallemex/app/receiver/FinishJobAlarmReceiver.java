/*
 * Reminds the user every few minutes to finish a visit that is still running. Each firing reloads
 * the visit from the visit_id, is_base and booking id extras, then the booking. A message is sent
 * and the alarm re-armed only while the user is logged in with today's process active, the visit
 * is in the started state and not yet finished, and the booking status passes canRunTodayProcess.
 * Unlike the arrival reminder, there is no location or end-time check, so the chain continues
 * until one of these conditions fails. setAlarm can also target the visit's end time when
 * is_take_time_now is true; onReceive passes false.
 */
package au.jallemex.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import au.jallemex.app.R;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingStatus;

import java.util.Calendar;

public class FinishJobAlarmReceiver extends BroadcastReceiver {
    static final String TAG = FinishJobAlarmReceiver.class.getName();
    /**
     * Minutes until the next reminder when onReceive re-arms; a firing at 11:20 schedules the next
     * one for 11:25.
     */
    public int DEFAULT_REMIND_PERIOD = 5;


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive ");
        // A missing extra gives -1 or false; if the visit lookup then returns null, the alarm is
        // stopped.
        int alarm_id_booking_id = intent.getIntExtra("finish_job_alarm_booking_id", -1);
        int visit_id = intent.getIntExtra("visit_id", -1);
        boolean is_base = intent.getBooleanExtra("is_base", false);
        try {
            BookingMultipleDays bookingMultipleDays = BookingMultipleDays.getByID(visit_id, is_base, alarm_id_booking_id);
            // A null visit leaves nothing to remind about, so the else branch cancels the
            // notification and the alarm.
            if (bookingMultipleDays != null) {
                // status 4 is started; visited states 1, 4 and 3 end the reminder
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isActivate_today_process()
                        && bookingMultipleDays.getScheduled_visit_job_status() == 4
                        && bookingMultipleDays.getIs_visited() != 1
                        && bookingMultipleDays.getIs_visited() != 4
                        && bookingMultipleDays.getIs_visited() != 3
                ) {

                    // The booking is loaded separately from the visit for its number and address,
                    // and its status must still allow the today process.
                    Booking booking = Booking.getByID(alarm_id_booking_id);
                    if (booking != null && BookingStatus.canRunTodayProcess(booking.getStatus())) {


                        // The text is built part by part: the still-in-job text, the number, the
                        // address parts, an optional started time, then the please-update text.
                        StringBuilder builder = new StringBuilder();
                        builder.append(context.getString(R.string.still_in_job));
                        builder.append(" ");
                        builder.append(booking.getBooking_num());
                        builder.append(", ");
                        // Each address part is added only when it is non-null and not blank. The
                        // unit is followed by ", ", while the street number, street, suburb and
                        // postcode are each followed by a space. With only a suburb S set, the
                        // address reads "S " before the next comma.
                        if (booking.getUnit_lot_number() != null && !booking.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                            builder.append(booking.getUnit_lot_number());
                            builder.append(", ");
                        }
                        if (booking.getStreet_number() != null && !booking.getStreet_number().trim().equalsIgnoreCase("")) {
                            builder.append(booking.getStreet_number());
                            builder.append(" ");
                        }

                        if (booking.getStreet_address() != null && !booking.getStreet_address().trim().equalsIgnoreCase("")) {
                            builder.append(booking.getStreet_address());
                            builder.append(" ");
                        }

                        if (booking.getSuburb() != null && !booking.getSuburb().trim().equalsIgnoreCase("")) {
                            builder.append(booking.getSuburb());
                            builder.append(" ");
                        }

                        if (booking.getPostcode() != null && !booking.getPostcode().trim().equalsIgnoreCase("")) {
                            builder.append(booking.getPostcode());
                            builder.append(" ");
                        }

                        if (booking.getState() != null && !booking.getState().trim().equalsIgnoreCase("")) {
                            builder.append(booking.getState());
                        }


                        // This comma is always appended, whether or not any address part was
                        // written.
                        builder.append(", ");

                        // The started part is added only when the visit has a start time,
                        // formatted with Utils.getDateTimeFormat and followed by ", ".
                        if (bookingMultipleDays.getJob_start_time() != null && !bookingMultipleDays.getJob_start_time().toString().equalsIgnoreCase("")) {
                            builder.append(context.getString(R.string.started_));
                            builder.append(" ");
                            builder.append(Utils.getDateTimeFormat().format(bookingMultipleDays.getJob_start_time()));
                            builder.append(", ");
                        }
                        builder.append(context.getString(R.string.please_update_immediately));
                        NotificationUtils.sendJobFinishBookingNotification(context, alarm_id_booking_id, builder.toString());
                        // Passing false makes the next firing DEFAULT_REMIND_PERIOD minutes from
                        // now rather than at the visit's end time.
                        setAlarm(MainApplication.getContext(), false, DEFAULT_REMIND_PERIOD, alarm_id_booking_id, bookingMultipleDays);
                    } else {
                        stopAlarmAndNotification(context, alarm_id_booking_id);
                    }

                } else {
                    stopAlarmAndNotification(context, alarm_id_booking_id);
                }
            } else {
                stopAlarmAndNotification(context, alarm_id_booking_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The extras carry the booking id, visit id and is_base so the next onReceive reloads the same
     * visit. The booking_id request code with FLAG_UPDATE_CURRENT replaces any pending finish
     * alarm for that booking.
     */
    public void setAlarm(Context context, boolean is_take_time_now, int timeUntilFirstRemind, int booking_id, BookingMultipleDays bookingMultipleDays) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(MainApplication.getContext().getResources().getString(R.string.finish_job_notification_action));
        intent.putExtra("finish_job_alarm_booking_id", booking_id);
        intent.putExtra("visit_id", bookingMultipleDays.getId());
        intent.putExtra("is_base", bookingMultipleDays.is_base());
        intent.setClass(context, FinishJobAlarmReceiver.class);
        Calendar cal = null;
        // When is_take_time_now is true, the trigger is the visit's getDateEnd; AlarmManager fires
        // a trigger time already in the past right away. When it is false, the trigger is now plus
        // timeUntilFirstRemind minutes.
        if (is_take_time_now) {
            cal = Calendar.getInstance();
            cal.setTime(bookingMultipleDays.getDateEnd());
        } else {
            cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, timeUntilFirstRemind);
        }
        PendingIntent pending = PendingIntent.getBroadcast(context, booking_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (am != null) {
            if (Build.VERSION.SDK_INT < 19) {
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
            }
        }

        Log.i(TAG, "setAlarm FinishAlarm");
    }

    /**
     * Static so other classes can end a booking's finish reminder without an instance; it clears
     * the notification before cancelling the alarm.
     */
    public static void stopAlarmAndNotification(Context context, int booking_id) {
        NotificationUtils.stopNotifications(booking_id);
        stopAlarm(context, booking_id);
        Log.i(TAG, "stopFinishAlarmAndNotification alarm_id_visit_id " + booking_id + " isStop stop ");
    }

    public static void stopAlarm(Context context, int booking_id) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Log.i(TAG, "stopFinishAlarm manager alarm_id_visit_id " + booking_id + " isStop stop ");
            Intent intent = new Intent(MainApplication.getContext().getResources().getString(R.string.finish_job_notification_action));
            intent.setClass(context, FinishJobAlarmReceiver.class);
            // The intent has no extras, but the action, target class and booking_id request code
            // match setAlarm's, so the cancel finds that booking's finish alarm and leaves other
            // receivers' alarms alone.
            PendingIntent pending = PendingIntent.getBroadcast(context, booking_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (manager != null) {
                manager.cancel(pending);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
