/*
 * Repeats a reminder while bookings wait to be accepted or declined. Each firing of onReceive
 * either stops at once when the stop extra is true, or saves the booking id through
 * SharedPreferenceConstant and checks the logged-in user and Booking.getAcceptDeclineBookings.
 * With a user and a non-empty list, it sends the notification and calls setAlarm so it fires again
 * DEFAULT_REMIND_PERIOD minutes later. Otherwise, stopAlarmAndNotification clears the
 * notification, cancels the alarm and calls ContractorDashBoardNew.prepareAcceptDeclineAlarm. The
 * reminder keeps going only because each firing schedules the next one.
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
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;

import java.util.Calendar;
import java.util.List;

public class AcceptDeclineServicesAlarmReceiver extends BroadcastReceiver {
    static final String TAG = AcceptDeclineServicesAlarmReceiver.class.getName();
    public static int INIT_PERIOD = 1;
    /**
     * Minutes between reminders; onReceive passes it to setAlarm, so a firing at 10:00 schedules
     * the next one for 10:05.
     */
    public int DEFAULT_REMIND_PERIOD = 5;


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive ");
        // These defaults apply if reading the extras fails: no stop and booking id -1, so the code
        // goes down the reminder path.
        boolean is_stop = false;
        int alarm_id_booking_id = -1;
        try {
            is_stop = intent.getBooleanExtra("accept_decline_is_stop", false);
            alarm_id_booking_id = intent.getIntExtra("accept_decline_alarm_id_booking_id", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The stop request skips the database and login checks entirely and goes straight to
        // cancelling.
        if (is_stop) {
            Log.i(TAG, "onReceive: is_stop"+is_stop);
            stopAlarmAndNotification(context, alarm_id_booking_id, true);
        } else {
            try {
                // The booking id is saved before any lookup, so it is recorded even if a later
                // step throws.
                SharedPreferenceConstant.setSharedPreferenceAcceptDeclineAlarm(context, alarm_id_booking_id);
                Log.i(TAG, "onReceive " + alarm_id_booking_id);
                List<Booking> list = Booking.getAcceptDeclineBookings();

                SharedPreferences shared_prefs = MainApplication.getContext().getSharedPreferences("accept_decline_alarm", Context.MODE_PRIVATE);
                // Reads the same extra as alarm_id_booking_id above, so both hold the same value.
                int booking_id = intent.getIntExtra("accept_decline_alarm_id_booking_id", -1);

                Log.i(TAG, "onReceive booking_id alarm_id " + booking_id + " count = " + shared_prefs.getInt("accept_decline_alarm_count", 0));

                if (MainApplication.getLoginUser() != null) {

                    // Only whether the list is empty matters here; the notification and the next
                    // alarm use the booking id from the intent, not an entry of the list.
                    if (list != null && list.size() > 0) {
                        Log.i(TAG, "onReceive show booking_id " + list.size());
                        NotificationUtils.sendAcceptDeclineNotification(context, booking_id);
                        setAlarm(MainApplication.getContext(), DEFAULT_REMIND_PERIOD, booking_id);
                    } else {  // no bookings are waiting for accept or decline
                        // so we need to cancel the alarm and notification
                        stopAlarmAndNotification(context, booking_id, true);

                    }
                } else {
                    // if we are here thats mean that the user has logged out
                    // so we need to cancel the alarm and notification
                    stopAlarmAndNotification(context,  booking_id, true);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Schedules one firing timeUntilFirstRemind minutes from now; repeats come only from onReceive
     * calling this again. Below API 19 set is exact, while later versions need setExact to avoid
     * batching.
     */
    public void setAlarm(Context context, int timeUntilFirstRemind, int booking_id) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(MainApplication.getContext().getResources().getString(R.string.accept_decline_notification_action));
        intent.putExtra("accept_decline_alarm_id_booking_id", booking_id);
        intent.setClass(context, AcceptDeclineServicesAlarmReceiver.class);
        // Saves the booking id here as well, so it is stored whenever an alarm is armed, not only
        // when one fires.
        SharedPreferenceConstant.setSharedPreferenceAcceptDeclineAlarm(context, booking_id);

        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.MINUTE, timeUntilFirstRemind);

        // Request code is always 0 here, and stopAlarm uses the same code and target class, so
        // its cancel matches this alarm whatever the booking_id.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (am != null) {
            if (Build.VERSION.SDK_INT < 19) {
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
            }
        }

        Log.i(TAG, "setAlarm ");
    }

    /**
     * Clears the notification first and then cancels the alarm; isStop is passed through to
     * stopAlarm unchanged.
     */
    public static void stopAlarmAndNotification(Context context, int booking_id, boolean isStop) {
        NotificationUtils.stopAcceptDeclineAlarmNotifications(booking_id, true);

        stopAlarm(context, booking_id, isStop);

        Log.i(TAG, "stopAlarmAndNotification alarm_id_booking_id " + booking_id + " isStop stop ");
    }

    public static void stopAlarm(Context context, int booking_id, boolean isStop) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Log.i(TAG, "stopAlarm manager " + manager + " alarm_id_booking_id " + booking_id + " isStop" + " stop ");

            Intent intent = new Intent(MainApplication.getContext().getResources().getString(R.string.accept_decline_notification_action));
            intent.setClass(context, AcceptDeclineServicesAlarmReceiver.class);
            // Matching uses the action, target class and request code, not the extras, so any
            // intent with these finds the alarm to cancel.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (manager != null) {
                manager.cancel(pending);
            }
            // Only when isStop is true does cancelling also call
            // ContractorDashBoardNew.prepareAcceptDeclineAlarm; every call in this class passes
            // true.
            if (isStop) {
                ContractorDashBoardNew.prepareAcceptDeclineAlarm();

            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so onReceive returns normally even if
            // cancelling fails.
            e.printStackTrace();
        }
    }
}
