/*
 * Reminds the user to confirm arrival at a scheduled visit until the visit moves on. Each firing
 * reloads the visit from the visit_id, is_base and booking id extras, then the booking. If the
 * user is logged in with today's process active, the visit is in the arrived state and not yet
 * ended, and the booking status passes canRunTodayProcess, it prompts only when the last known
 * location is within 500 of the booking. In that case it always re-arms DEFAULT_REMIND_PERIOD
 * minutes later. Any failed check calls stopAlarmAndNotification and ends the chain. Alarms use
 * the booking id as request code, so each booking runs its own chain.
 */
package au.jallemex.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import au.jallemex.app.R;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingStatus;

import io.nlopez.smartlocation.SmartLocation;

import java.util.Calendar;

public class ArrivedJobAlarmReceiver extends BroadcastReceiver {
    static final String TAG = ArrivedJobAlarmReceiver.class.getName();
    /**
     * Minutes until the next check; a firing at 14:00 schedules the next one for 14:05.
     */
    public int DEFAULT_REMIND_PERIOD = 5;


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive ArrivedJob");
        // A missing extra gives -1 or false; if getByID then returns null, the else branch below
        // ends the reminder.
        int alarm_id_booking_id = intent.getIntExtra("arrived_job_alarm_booking_id", -1);
        int visit_id = intent.getIntExtra("visit_id", -1);
        boolean is_base = intent.getBooleanExtra("is_base", false);
        try {
            BookingMultipleDays bookingMultipleDays = BookingMultipleDays.getByID(visit_id, is_base, alarm_id_booking_id);
            // Besides the status checks, the reminder needs a logged-in user with today's process
            // active and a visit end time still in the future; once the end passes, the next
            // firing stops the chain.
            if (bookingMultipleDays != null) {
                // status 2 is arrived; visited states 1, 4 and 3 end the reminder
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isActivate_today_process()
                        && bookingMultipleDays.getScheduled_visit_job_status() == 2
                        && bookingMultipleDays.getIs_visited() != 1
                        && bookingMultipleDays.getIs_visited() != 4
                        && bookingMultipleDays.getIs_visited() != 3
                        && bookingMultipleDays.getDateEnd().after(Calendar.getInstance().getTime())) {
                    Log.i(TAG, "onReceive Yes arrived and end data not passed");


                    // The booking is loaded separately from the visit because its coordinates,
                    // number and address are needed, and its status must still allow the today
                    // process.
                    Booking booking = Booking.getByID(alarm_id_booking_id);
                    if (booking != null && BookingStatus.canRunTodayProcess(booking.getStatus())) {

                        //check location
                        Location location = SmartLocation.with(context).location().getLastLocation();
                        // With no last known location, no prompt is sent this time, but the alarm
                        // below is still re-armed, so the check is retried in five minutes.
                        if (location != null) {
                            double distance = BookingAttendancee.getDistance(location.getLatitude(),
                                    location.getLongitude(), booking.getLat(), booking.getLon());
                            Log.i(TAG, "distance " + distance);
                            // distance is at most 500 metre
                            if (distance <= 500) {
                                // The message is the prompt text, the booking number, the address
                                // only when it is not blank, then "scheduled for" and the visit
                                // start, for example "<prompt> <number>, <address>, <scheduled
                                // for> <start>".
                                StringBuilder builder = new StringBuilder();
                                builder.append(context.getString(R.string.please_confirm_your_arrival_to));
                                builder.append(" ");
                                builder.append(booking.getBooking_num());
                                String temp = Utils.setAddress(booking, null, null, false);
                                // A blank address is left out together with its comma, so the text
                                // does not show ", ,".
                                if (!temp.trim().equalsIgnoreCase("")) {
                                    builder.append(", ");
                                    builder.append(temp);
                                }
                                builder.append(", ");
                                builder.append(context.getString(R.string.scheduled_for));
                                builder.append(" ");
                                builder.append(Utils.getDateTimeFormat().format(bookingMultipleDays.getDateStart()));

                                NotificationUtils.sendArrivedBookingNotification(context, alarm_id_booking_id, builder.toString());
                            }
                        }
                        // The alarm is re-armed whether or not the device was in range, so a user
                        // who is still too far away keeps being checked every five minutes.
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
            e.printStackTrace();
        }
    }

    /**
     * The visit id and is_base go into the extras so the next onReceive reloads the same visit.
     * Reusing booking_id as the request code with FLAG_UPDATE_CURRENT replaces the pending alarm
     * for that booking instead of adding a second one.
     */
    public void setAlarm(Context context, int timeUntilFirstRemind, int booking_id, BookingMultipleDays bookingMultipleDays) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(MainApplication.getContext().getResources().getString(R.string.arrived_job_notification_action));
        intent.putExtra("arrived_job_alarm_booking_id", booking_id);
        intent.putExtra("visit_id", bookingMultipleDays.getId());
        intent.putExtra("is_base", bookingMultipleDays.is_base());
        intent.setClass(context, ArrivedJobAlarmReceiver.class);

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

        Log.i(TAG, "setAlarm ArrivedJob");
    }

    /**
     * Static so other classes can end a booking's arrival reminder without an instance; it clears
     * the notification, then the alarm.
     */
    public static void stopAlarmAndNotification(Context context, int booking_id) {
        NotificationUtils.stopNotifications(booking_id);
        stopAlarm(context, booking_id);
        Log.i(TAG, "stopArrivedAlarmAndNotification alarm_id_visit_id " + booking_id + " isStop stop ");
    }

    public static void stopAlarm(Context context, int booking_id) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Log.i(TAG, "stopArrivedAlarm manager alarm_id_visit_id " + booking_id + " isStop stop ");
            Intent intent = new Intent(MainApplication.getContext().getResources().getString(R.string.arrived_job_notification_action));
            intent.setClass(context, ArrivedJobAlarmReceiver.class);
            // The request code must equal the booking_id used in setAlarm. The action and target
            // class differ from the finish-job receiver's, so the same booking id does not cancel
            // that alarm.
            PendingIntent pending = PendingIntent.getBroadcast(context, booking_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (manager != null) {
                manager.cancel(pending);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
