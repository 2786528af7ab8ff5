/*
 * Builds a repeating reminder out of one-shot exact alarms. setAlarm arms a broadcast some minutes
 * ahead. Each time onReceive finds the visit still waiting, it posts the reminder and arms the
 * next one DEFAULT_REMIND_PERIOD minutes later. A failed check cancels both notification and
 * alarm, which ends the chain. Alarms are keyed by booking id, so one chain runs per booking.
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

/**
 * Asks the user every 5 minutes to start the job on a visit in status 3 (arrived), not yet
 * visited and before its end time; it stops once the visit moves on.
 */
public class StartJobAlarmReceiver extends BroadcastReceiver {
    static final String TAG = StartJobAlarmReceiver.class.getName();
    /**
     * Minutes until the next reminder when onReceive re-arms. The field is public and not final,
     * so a change affects only the instance it is made on.
     */
    public int DEFAULT_REMIND_PERIOD = 5;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive StartJob");
        int alarm_id_booking_id = intent.getIntExtra("start_job_alarm_booking_id", -1);
        int visit_id = intent.getIntExtra("visit_id", -1);
        // Missing extras default to -1, -1 and false and are passed to the lookup as they are.
        boolean is_base = intent.getBooleanExtra("is_base", false);
        try {
            BookingMultipleDays bookingMultipleDays = BookingMultipleDays.getByID(visit_id, is_base, alarm_id_booking_id);
            // A null visit ends the reminder. Otherwise every check below must pass, including an
            // end time still ahead: a visit ending at 14:00 and checked at 14:02 stops.
            if (bookingMultipleDays != null) {
                // status 3 is arrived; visited states 1, 4 and 3 end the reminder
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isActivate_today_process()
                        && bookingMultipleDays.getScheduled_visit_job_status() == 3
                        && bookingMultipleDays.getIs_visited() != 1
                        && bookingMultipleDays.getIs_visited() != 4
                        && bookingMultipleDays.getIs_visited() != 3
                        && bookingMultipleDays.getDateEnd().after(Calendar.getInstance().getTime())) {

                    Booking booking = Booking.getByID(alarm_id_booking_id);
                    // The booking's own status is checked too. A visit can still be arrived while
                    // its booking no longer allows the today process, and then the reminder ends.
                    if (booking != null && BookingStatus.canRunTodayProcess(booking.getStatus())) {
                        // Text is the booking number, then the address only when not blank, then
                        // the scheduled_for string and the start. A blank address leaves no empty
                        // comma pair.
                        StringBuilder builder = new StringBuilder();
                        builder.append(booking.getBooking_num());
                        String temp = Utils.setAddress(booking, null, null, false);
                        if (!temp.trim().equalsIgnoreCase("")) {
                            builder.append(", ");
                            builder.append(temp);
                        }
                        builder.append(", ");
                        builder.append(context.getString(R.string.scheduled_for));
                        builder.append(" ");
                        builder.append(Utils.getDateTimeFormat().format(bookingMultipleDays.getDateStart()));
                        NotificationUtils.sendJobStartBookingNotification(context, alarm_id_booking_id, builder.toString());
                        // The next reminder is counted from now, not from when this one was due,
                        // so a late delivery pushes later reminders back.
                        setAlarm(MainApplication.getContext(), DEFAULT_REMIND_PERIOD, alarm_id_booking_id, bookingMultipleDays);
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
            // The exception is logged and swallowed. If it is thrown before the re-arming step, no
            // next reminder is armed.
            e.printStackTrace();
        }
    }

    public void setAlarm(Context context, int timeUntilFirstRemind, int booking_id, BookingMultipleDays bookingMultipleDays) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, StartJobAlarmReceiver.class);
        intent.putExtra("start_job_alarm_booking_id", booking_id);
        intent.putExtra("visit_id", bookingMultipleDays.getId());
        // The visit travels as id plus base flag, the same pair onReceive hands to
        // BookingMultipleDays.getByID.
        intent.putExtra("is_base", bookingMultipleDays.is_base());

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, timeUntilFirstRemind);
        // One start reminder per booking: the request code is the booking id, as in stopAlarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, booking_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (am != null) {
            if (Build.VERSION.SDK_INT < 19) {
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
            }
        }
        Log.i(TAG, "setAlarm StartJob");
    }

    public static void stopAlarmAndNotification(Context context, int booking_id) {
        NotificationUtils.stopStartJobNotifications(booking_id);
        stopAlarm(context, booking_id);
        Log.i(TAG, "stopStartJobAlarmAndNotification alarm_id_booking_id " + booking_id);
    }

    public static void stopAlarm(Context context, int booking_id) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, StartJobAlarmReceiver.class);
            // Only component and request code must match the armed alarm. Extras are not part of
            // the match, so this bare intent cancels the booking's alarm whatever visit it
            // carried.
            PendingIntent pending = PendingIntent.getBroadcast(context, booking_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (manager != null) {
                manager.cancel(pending);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
