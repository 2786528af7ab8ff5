/*
 * Arms, fires and cancels a one-shot exact wake-up alarm for each booking. setAlarm records the
 * booking and visit and schedules a broadcast with the previous-day action, using the booking id
 * as request code. onReceive then either posts the confirm notification or tears everything down.
 * stopAlarm rebuilds the same action, class and request code to cancel that alarm. onReceive never
 * calls setAlarm, so each armed alarm fires at most once.
 */
package au.jallemex.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import au.jallemex.app.R;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingMultipleDays;

import java.util.Calendar;
import java.util.List;

/**
 * The day before the first accepted visit, asks the user to confirm tomorrow's bookings. The
 * armed booking and visit are kept in "prev_day_alarm", which the dashboard reads so it does not
 * arm the same visit twice.
 */
public class PreviousDayJobAlarmReceiver extends BroadcastReceiver {
    static final String TAG = PreviousDayJobAlarmReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive ");
        // A stop intent skips the login and booking checks and always clears. An intent without
        // the booking id extra passes -1 on as the id.
        boolean is_stop = intent.getBooleanExtra("is_stop", false);
        int alarm_id_booking_id = intent.getIntExtra("alarm_id_booking_id", -1);
        if (is_stop) {
            stopAlarmAndNotification(context, alarm_id_booking_id, true);
        } else {
            try {
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isEnable_previous_day_alarm()) {
                    // The list is read when the alarm fires, so the notification follows the
                    // bookings as they stand then, not as they stood when it was armed.
                    List<BookingMultipleDays> list = BookingMultipleDays.getAcceptedTomorrowFutureBooking(true);
                    if (list != null && !list.isEmpty()) {
                        NotificationUtils.sendPrevDayNotification(context, alarm_id_booking_id, alarm_id_booking_id);
                    } else {
                        // nothing left to confirm for tomorrow
                        stopAlarmAndNotification(context, alarm_id_booking_id, true);
                    }
                } else {
                    // logged out or the alarm was turned off
                    stopAlarmAndNotification(context, alarm_id_booking_id, true);
                }
            } catch (Exception e) {
                // Any exception is logged and swallowed, so the broadcast does not crash the app,
                // and the steps after it are not done.
                e.printStackTrace();
            }
        }
    }

    /**
     * With is_take_time_now the alarm fires at the given calendar time; otherwise
     * timeUntilFirstRemind minutes from now (the remind-me-later path).
     */
    public void setAlarm(Calendar calendar, Context context, boolean is_take_time_now, int timeUntilFirstRemind, int booking_id, int visit_id) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(MainApplication.getContext().getResources().getString(R.string.previous_day_job_notification_action));
        intent.putExtra("alarm_id_booking_id", booking_id);
        intent.putExtra("visit_id", visit_id);
        intent.setClass(context, PreviousDayJobAlarmReceiver.class);

        // Written before arming and overwritten on each call. It holds only the latest armed
        // booking, though alarms for several bookings, each under its own request code, can be
        // pending at once.
        SharedPreferences.Editor editor = context.getSharedPreferences("prev_day_alarm", Context.MODE_PRIVATE).edit();
        editor.putInt("alarm_id_booking_id", booking_id);
        editor.putInt("visit_id", visit_id);
        editor.apply();

        Calendar cal;
        // A null calendar takes the delayed path even when is_take_time_now is set. For example,
        // timeUntilFirstRemind 10 at 20:05 fires at 20:15.
        if (is_take_time_now && calendar != null) {
            cal = calendar;
        } else {
            cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, timeUntilFirstRemind);
        }
        // The booking id keys the alarm. Arming the same booking again replaces its pending alarm,
        // and FLAG_UPDATE_CURRENT swaps in the new extras, while other bookings keep theirs.
        PendingIntent pending = PendingIntent.getBroadcast(context, booking_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (am != null) {
            if (Build.VERSION.SDK_INT < 19) {
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
            }
        }
        Log.i(TAG, "setAlarm PreviousDay booking_id " + booking_id + " at " + cal.getTime());
    }

    /**
     * isStop also forgets the stored alarm, so the dashboard arms the next one.
     */
    public static void stopAlarmAndNotification(Context context, int booking_id, boolean isStop) {
        // isStop goes straight to NotificationUtils, which decides what it clears; this method
        // adds only the alarm cancel.
        NotificationUtils.stopPrevDayAlarmNotifications(booking_id, isStop);
        stopAlarm(context, booking_id);
        Log.i(TAG, "stopAlarmAndNotification alarm_id_booking_id " + booking_id + " isStop " + isStop);
    }

    public static void stopAlarm(Context context, int booking_id) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(MainApplication.getContext().getResources().getString(R.string.previous_day_job_notification_action));
            intent.setClass(context, PreviousDayJobAlarmReceiver.class);
            // Repeats setAlarm's action, class and request code, which is what the alarm manager
            // matches on. Extras are not compared, so none are set.
            PendingIntent pending = PendingIntent.getBroadcast(context, booking_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (manager != null) {
                manager.cancel(pending);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
