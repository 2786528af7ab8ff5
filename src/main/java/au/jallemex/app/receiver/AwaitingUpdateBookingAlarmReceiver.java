/*
 * Sends a reminder every 30 minutes for a booking whose status is "AWAITING UPDATE". A stop extra
 * cancels at once. Otherwise, onReceive needs a logged-in user, a non-empty
 * Booking.getBookingsAwaitingUpdate list, and the booking named by the intent still in that
 * status. Then it builds the message, sends it and calls setAlarm to fire again. Every other
 * outcome goes through stopAlarmAndNotification, which clears the notification and cancels the
 * alarm keyed by the booking id.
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

import java.util.Calendar;
import java.util.List;

public class AwaitingUpdateBookingAlarmReceiver extends BroadcastReceiver {
    static final String TAG = AwaitingUpdateBookingAlarmReceiver.class.getName();
    /**
     * Minutes between reminders; a firing at 09:00 schedules the next one for 09:30.
     */
    public int DEFAULT_REMIND_PERIOD = 30;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive ");
        // A missing stop extra means false, and a missing booking id means -1.
        boolean is_stop = intent.getBooleanExtra("awaiting_update_booking_alarm_is_stop", false);
        int alarm_id_booking_id = intent.getIntExtra("awaiting_update_booking_alarm_booking_id", -1);

        // Stopping does not need the database or the login state, so it runs before those lookups.
        if (is_stop) {
            stopAlarmAndNotification(context, alarm_id_booking_id);
        } else {
            try {
                List<Booking> list = Booking.getBookingsAwaitingUpdate();
                if (MainApplication.getLoginUser() != null) {
                    // The list only has to be non-empty; which booking is reported comes from the
                    // intent's id, not from the list.
                    if (list != null && list.size() > 0) {
                        Log.i(TAG, "onReceive show booking_id " + list.size() +"   _"+alarm_id_booking_id);
                        Booking booking = Booking.getByID(alarm_id_booking_id);
                        StringBuilder builder = new StringBuilder();
                        // The status is compared ignoring case; once the booking leaves "AWAITING
                        // UPDATE", the next firing stops the chain.
                        if (booking != null && booking.getStatus().equalsIgnoreCase("AWAITING UPDATE")) {
                            // The message is the update-required text, the booking number, the
                            // address only when it is not blank, then the please-update text.
                            builder.append(context.getString(R.string.update_required_for_booking));
                            builder.append(" ");
                            builder.append(booking.getBooking_num());
                            String temp = Utils.setAddress(booking, null, null, false);
                            if (!temp.trim().equalsIgnoreCase("")) {
                                builder.append(", ");
                                builder.append(temp);
                            }
                            builder.append(", ");
                            builder.append(context.getString(R.string.please_update_immediately));
                            NotificationUtils.sendAwaitingUpdateBookingNotification(context, alarm_id_booking_id, builder.toString());
                            // Re-arming happens only after the notification is sent, so the chain
                            // keeps going only while the booking still qualifies.
                            setAlarm(MainApplication.getContext(), DEFAULT_REMIND_PERIOD, alarm_id_booking_id);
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
    }

    /**
     * Schedules one firing timeUntilFirstRemind minutes from now, using set below API 19 and
     * setExact after. The booking_id request code with FLAG_UPDATE_CURRENT gives each booking one
     * alarm, which each call replaces.
     */
    public void setAlarm(Context context, int timeUntilFirstRemind, int booking_id) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(MainApplication.getContext().getResources().getString(R.string.awaiting_update_booking_notification_action));
        intent.putExtra("awaiting_update_booking_alarm_booking_id", booking_id);
        intent.setClass(context, AwaitingUpdateBookingAlarmReceiver.class);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, timeUntilFirstRemind);
        PendingIntent pending = PendingIntent.getBroadcast(context, booking_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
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
     * Static so callers can stop a booking's reminder without an instance; it removes the
     * notification before cancelling the alarm.
     */
    public static void stopAlarmAndNotification(Context context, int booking_id) {
        NotificationUtils.stopAwaitingUpdateBookingNotifications(booking_id);
        stopAlarm(context, booking_id);
        Log.i(TAG, "stopAlarmAndNotification alarm_id_booking_id " + booking_id + " isStop stop ");
    }

    public static void stopAlarm(Context context, int booking_id) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Log.i(TAG, "stopAlarm manager alarm_id_booking_id " + booking_id + " isStop stop ");

            Intent intent = new Intent(MainApplication.getContext().getResources().getString(R.string.awaiting_update_booking_notification_action));
            intent.setClass(context, AwaitingUpdateBookingAlarmReceiver.class);
            // Cancelling matches on the action, target class and booking_id request code, so this
            // intent without extras still finds the alarm that setAlarm created.
            PendingIntent pending = PendingIntent.getBroadcast(context, booking_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (manager != null) {
                manager.cancel(pending);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
