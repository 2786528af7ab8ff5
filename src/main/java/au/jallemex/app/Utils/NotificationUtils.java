/*
 * Builds and posts the app's booking reminder notifications, cancels them again, and formats a
 * booking date as a relative day label. Every send method follows the same path. It cancels
 * whatever is shown under its id, builds a tap PendingIntent to the dashboard or booking-details
 * screen, gets the shared channel id from createNotificationChannel, and then posts through
 * NotificationManager. The stop methods cancel by id through the application context. For the
 * previous-day and accept/decline alarms they also reset stored flags in SharedPreferenceConstant.
 * The bulk stop methods walk the stored AssignBookingNotification rows and broadcast a stop
 * request for each one.
 */
package au.jallemex.app.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import au.jallemex.app.R;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.RemindMeLaterDialogActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AssignBookingNotification;
import au.jallemex.app.receiver.LeaveNowAlarmReceiver;
import au.jallemex.app.service.LockScreenService;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NotificationUtils {

    /**
     * Posts the previous-day confirmation reminder for a booking, with a remind-me-later action
     * and a view action. The expanded body repeats the title on its first line, followed by the
     * confirmation text.
     */
    public static void sendPrevDayNotification(Context context, final int bookingId,
                                               final int alarmId) {

        int notificationId = alarmId;
        // Zero and -1 both fall back to one fixed id. Two calls that lack an alarm id therefore
        // share a single slot, and the later notification replaces the earlier one.
        if (notificationId == -1 || notificationId == 0) {
            notificationId = 33923;
        }

        // Cancels any notification already shown under this id before reposting, and passes false
        // through as resetAlarm to SharedPreferenceConstant.resetPrevDayAlarmFlags.
        stopPrevDayAlarmNotifications(notificationId, false);


        String contentTitle = MainApplication.getContext().getResources().getString(R.string.confirm_bookings_notification_title) + " " + MainApplication.getContext().getResources().getString(R.string.tomorrow);
        String contentString = contentTitle + "\n" + MainApplication.getContext().getResources().getString(R.string.confirm_bookings_notification_content);

        Intent dismissIntent = new Intent(context, RemindMeLaterDialogActivity.class);
        dismissIntent.putExtra("alarm_id_booking_id", bookingId);

        Intent detailesIntent = new Intent(context, ContractorDashBoardNew.class);

        // NEW_TASK is required to start an activity from a non-activity context such as a
        // receiver. CLEAR_TASK makes the dashboard the root of a fresh task.
        detailesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        detailesIntent.putExtra("alarm_id_booking_id", bookingId);
        detailesIntent.putExtra("from_prev_alarm_screen", true);
        // The dashboard reads these extras. Type 4 with showReminderMe true separates this path
        // from the cancellation warning, which sends the same type with showReminderMe false.
        detailesIntent.putExtra("type", 4);
        detailesIntent.putExtra("showReminderMe", true);


        // Both PendingIntents use the same request code but target different activities, so the
        // system keeps them apart. PendingIntent matching ignores extras, so FLAG_UPDATE_CURRENT
        // overwrites the extras of any earlier dashboard PendingIntent with this request code,
        // including one made by sendCancelWarningPrevDayNotification.
        PendingIntent detailesPendingIntent = PendingIntent.getActivity(context, notificationId, detailesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent dismissPendingIntent = PendingIntent.getActivity(context, notificationId, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(MainApplication.getContext().getResources(),
                R.mipmap.ic_launcher);

        String NOTIFICATION_CHANNEL_ID = createNotificationChannel(context);

        // Ongoing stops the user from swiping the notification away. Auto-cancel removes it only
        // when the content is tapped, so tapping the remind-me-later button leaves it shown until
        // something cancels it by id.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(icon)
                .setContentTitle(contentTitle)
                .setContentText(contentString)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(detailesPendingIntent)
                .addAction(0, MainApplication.getContext().getResources().getString(R.string.remind_me_later), dismissPendingIntent)
                .addAction(0, MainApplication.getContext().getResources().getString(R.string.view), detailesPendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{1000, 1000})
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentString));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // If the system service is unavailable, nothing is posted and no error is raised.
            notificationManager.notify(notificationId, notificationBuilder.build());

        }
    }

    /**
     * Posts a cancellation warning for a booking. It is shaped like the previous-day reminder, but
     * has a single view action and no remind-me-later option.
     */
    public static void sendCancelWarningPrevDayNotification(Context context, final int bookingId,
                                                            final int alarmId) {

        int notificationId = alarmId;
        if (notificationId == -1 || notificationId == 0) {
            notificationId = 33923;
        }

        // Same cancel-then-repost step as the previous-day reminder, but here resetAlarm is true.
        stopPrevDayAlarmNotifications(notificationId, true);


        String contentTitle = MainApplication.getContext().getResources().getString(R.string.cancellation_warning);
        String contentString = MainApplication.getContext().getResources().getString(R.string.cancellation_warning_content);

        Intent detailesIntent = new Intent(context, ContractorDashBoardNew.class);

        detailesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        detailesIntent.putExtra("alarm_id_booking_id", bookingId);
        detailesIntent.putExtra("from_prev_alarm_screen", true);
        detailesIntent.putExtra("type", 4);
        detailesIntent.putExtra("showReminderMe", false);


        PendingIntent detailesPendingIntent = PendingIntent.getActivity(context, notificationId, detailesIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(MainApplication.getContext().getResources(),
                R.mipmap.ic_launcher);

        String NOTIFICATION_CHANNEL_ID = createNotificationChannel(context);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(icon)
                .setContentTitle(contentTitle)
                .setContentText(contentString)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(detailesPendingIntent)
                .addAction(0, MainApplication.getContext().getResources().getString(R.string.view), detailesPendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{1000, 1000})
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentString));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notificationBuilder.build());

        }
    }

    /**
     * Posts the arrived-at-job prompt with text supplied by the caller. Tapping it opens the
     * booking details with alarm_case set to arrived.
     */
    public static void sendArrivedBookingNotification(Context context, int bookingId, String contentText) {

        // The notification id and the PendingIntent request code are both the booking id. This
        // prompt therefore shares one slot with the start, finish, awaiting-update and
        // accept/decline notifications of the same booking, and it replaces whichever of them is
        // shown.
        stopNotifications(bookingId);

        String contentTitle = MainApplication.getContext().getString(R.string.arrived_to_job);

        Intent detailesIntent = new Intent(context, BookingDetailesActivityNew.class);
        detailesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        detailesIntent.putExtra("bookingID", bookingId);
        detailesIntent.putExtra("isNewBooking", true);
        detailesIntent.putExtra("alarm_case", "arrived");
        // The start, finish and awaiting-update notifications build an intent to the same activity
        // with the same request code. FLAG_UPDATE_CURRENT swaps the extras of that one shared
        // PendingIntent, so the alarm_case extra set here is dropped whenever one of those is
        // posted later for the booking.
        PendingIntent detailesPendingIntent = PendingIntent.getActivity(context, bookingId, detailesIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(MainApplication.getContext().getResources(),
                R.mipmap.ic_launcher);

        String NOTIFICATION_CHANNEL_ID = createNotificationChannel(context);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(detailesPendingIntent)
                .addAction(0, MainApplication.getContext().getResources().getString(R.string.view), detailesPendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{1000, 1000})
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(bookingId, notificationBuilder.build());

        }

    }

    /**
     * Posts the job-finish reminder for a booking under the generic reminder title. Unlike the
     * arrived prompt, its tap intent carries no alarm_case extra.
     */
    public static void sendJobFinishBookingNotification(Context context, int bookingId, String contentText) {

        stopNotifications(bookingId);

        String contentTitle = MainApplication.getContext().getString(R.string.reminder);

        Intent detailesIntent = new Intent(context, BookingDetailesActivityNew.class);
        detailesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        detailesIntent.putExtra("bookingID", bookingId);
        detailesIntent.putExtra("isNewBooking", true);
        PendingIntent detailesPendingIntent = PendingIntent.getActivity(context, bookingId, detailesIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(MainApplication.getContext().getResources(),
                R.mipmap.ic_launcher);

        String NOTIFICATION_CHANNEL_ID = createNotificationChannel(context);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(detailesPendingIntent)
                .addAction(0, MainApplication.getContext().getResources().getString(R.string.view), detailesPendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{1000, 1000})
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(bookingId, notificationBuilder.build());

        }

    }

    /**
     * Asks whether to start the job and opens the booking details on tap. The prior notification
     * is cleared through stopStartJobNotifications, which cancels by id in the same way as
     * stopNotifications.
     */
    public static void sendJobStartBookingNotification(Context context, int bookingId, String contentText) {

        stopStartJobNotifications(bookingId);

        String contentTitle = MainApplication.getContext().getString(R.string.would_you_like_to_start_the_job);

        Intent detailesIntent = new Intent(context, BookingDetailesActivityNew.class);
        detailesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        detailesIntent.putExtra("bookingID", bookingId);
        detailesIntent.putExtra("isNewBooking", true);
        PendingIntent detailesPendingIntent = PendingIntent.getActivity(context, bookingId, detailesIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(MainApplication.getContext().getResources(),
                R.mipmap.ic_launcher);

        String NOTIFICATION_CHANNEL_ID = createNotificationChannel(context);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(detailesPendingIntent)
                .addAction(0, MainApplication.getContext().getResources().getString(R.string.view), detailesPendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{1000, 1000})
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(bookingId, notificationBuilder.build());

        }
    }

    /**
     * The awaiting-update reminder differs from the job-finish reminder only in which stop method
     * clears the slot first. Both clear the same booking-id notification.
     */
    public static void sendAwaitingUpdateBookingNotification(Context context, int bookingId, String contentText) {

        stopAwaitingUpdateBookingNotifications(bookingId);

        String contentTitle = MainApplication.getContext().getString(R.string.reminder);

        Intent detailesIntent = new Intent(context, BookingDetailesActivityNew.class);
        detailesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        detailesIntent.putExtra("bookingID", bookingId);
        detailesIntent.putExtra("isNewBooking", true);
        PendingIntent detailesPendingIntent = PendingIntent.getActivity(context, bookingId, detailesIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(MainApplication.getContext().getResources(),
                R.mipmap.ic_launcher);

        String NOTIFICATION_CHANNEL_ID = createNotificationChannel(context);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(detailesPendingIntent)
                .addAction(0, MainApplication.getContext().getResources().getString(R.string.view), detailesPendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{1000, 1000})
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(bookingId, notificationBuilder.build());

        }
    }

    /**
     * Posts the pending booking request notice, which opens the dashboard with type 5. Its
     * accept_decline-prefixed extra keys keep its data apart from the previous-day extras.
     */
    public static void sendAcceptDeclineNotification(Context context, int bookingId) {
        // Clears the existing notification and calls
        // SharedPreferenceConstant.resetAcceptDeclineAlarmFlags with resetAlarm false before
        // reposting.
        stopAcceptDeclineAlarmNotifications(bookingId, false);

        SharedPreferences prefs = context.getSharedPreferences("accept_decline_alarm", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.apply();

        String contentTitle = MainApplication.getContext().getString(R.string.you_have_booking_requests_pending);
        String contentString = MainApplication.getContext().getString(R.string.please_confirm_or_decline_this_booking);

        Intent detailesIntent = new Intent(context, ContractorDashBoardNew.class);

        detailesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        detailesIntent.putExtra("accept_decline_alarm_id_booking_id", bookingId);
        detailesIntent.putExtra("accept_decline_alarm_from_prev_alarm_screen", true);
        detailesIntent.putExtra("type", 5);
        detailesIntent.putExtra("showReminderMe", false);


        PendingIntent detailesPendingIntent = PendingIntent.getActivity(context, bookingId, detailesIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(MainApplication.getContext().getResources(),
                R.mipmap.ic_launcher);

        String NOTIFICATION_CHANNEL_ID = createNotificationChannel(context);

        // Auto-cancel is off here, and ongoing is set, so neither a tap nor a swipe removes this
        // notice. Only a cancel by this booking id, or cancelAll, clears it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(icon)
                .setContentTitle(contentTitle)
                .setContentText(contentString)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(detailesPendingIntent)
                .addAction(0, MainApplication.getContext().getResources().getString(R.string.view), detailesPendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{1000, 1000})
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentString));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(bookingId, notificationBuilder.build());

        }
    }

    /**
     * Stops the lock-screen service and records whether this stop also ended the leave-now alarm.
     * When isAlarmStop is true, it first cancels the alarm held in LeaveNowAlarmReceiver's static
     * fields, if both are set, and zeros the saved arrive-now values.
     */
    public static void stopLockScreen(boolean isAlarmStop) {
        try {
            if (isAlarmStop) {
                // The inner try lets a failure while cancelling the alarm still fall through to
                // recording the stop flag and stopping the service.
                try {
                    if (LeaveNowAlarmReceiver.alarmMgr != null && LeaveNowAlarmReceiver.pendingIntent != null) {
                        LeaveNowAlarmReceiver.alarmMgr.cancel(LeaveNowAlarmReceiver.pendingIntent);
                    }
                    SharedPreferenceConstant.setSharedPreferenceLockScreenArriveNow(MainApplication.getContext(), 0, 0, 0, 0L);
                    Log.i("LockScreenService", "NotificationUtils alarms stopped");
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
            // Stores 1 when the alarm was stopped and 0 otherwise. The service is stopped in both
            // cases, and stopping a service that is not running does nothing.
            SharedPreferenceConstant.setSharedPreferenceLockScreenArriveNowIsStop(MainApplication.getContext(), isAlarmStop ? 1 : 0);

            Intent myService = new Intent(MainApplication.getContext(), LockScreenService.class);
            MainApplication.getContext().stopService(myService);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels the previous-day notification under this id, then resets the previous-day flags
     * using resetAlarm. Cancelling an id with nothing shown does nothing, so the flags are reset
     * either way.
     */
    public static void stopPrevDayAlarmNotifications(int alarmId, boolean resetAlarm) {

        try {
            NotificationManager notificationManager = (NotificationManager) MainApplication.getContext().getSystemService(MainApplication.getContext().NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(alarmId);
            }
            SharedPreferenceConstant.resetPrevDayAlarmFlags(resetAlarm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accept/decline counterpart of stopPrevDayAlarmNotifications. It cancels by id, then resets
     * the accept/decline flags using resetAlarm.
     */
    public static void stopAcceptDeclineAlarmNotifications(int alarmId, boolean resetAlarm) {
        try {
            NotificationManager notificationManager = (NotificationManager) MainApplication.getContext().getSystemService(MainApplication.getContext().NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(alarmId);
            }
            SharedPreferenceConstant.resetAcceptDeclineAlarmFlags(resetAlarm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels by id only and leaves stored flags untouched. Any exception is printed and
     * swallowed, as in the other stop methods.
     */
    public static void stopAwaitingUpdateBookingNotifications(int alarmId) {
        try {
            NotificationManager notificationManager = (NotificationManager) MainApplication.getContext().getSystemService(MainApplication.getContext().NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(alarmId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopStartJobNotifications(int alarmId) {
        try {
            NotificationManager notificationManager = (NotificationManager) MainApplication.getContext().getSystemService(MainApplication.getContext().NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(alarmId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generic cancel by id, used before the arrived and job-finish notifications are reposted.
     */
    public static void stopNotifications(int alarmId) {

        try {
            NotificationManager notificationManager = (NotificationManager) MainApplication.getContext().getSystemService(MainApplication.getContext().NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(alarmId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private. For each stored AssignBookingNotification it broadcasts a stop request
     * carrying is_stop and the booking id, with the action read from a string resource. It then
     * cancels the notification under that booking id and resets the previous-day flags with
     * resetAlarm true.
     */
    static void stopPrevDayNotificationAlarm() {

        try {
            List<AssignBookingNotification> list = AssignBookingNotification.getAllAssignBookingsNotification();
            // A null list skips the loop. Because the try wraps the whole loop, an exception on
            // one row stops the remaining rows from being processed.
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    int bookingId = list.get(i).getBooking_id();
                    Intent intent = new Intent(MainApplication.getContext().getResources().getString(R.string.previous_day_job_notification_action));
                    intent.putExtra("is_stop", true);
                    intent.putExtra("alarm_id_booking_id", bookingId);
                    MainApplication.getContext().sendBroadcast(intent);

                    stopPrevDayAlarmNotifications(bookingId, true);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Accept/decline version of stopPrevDayNotificationAlarm. It uses the accept_decline action
     * string and extra keys, and resets the accept/decline flags for each row.
     */
    static void stopAcceptDeclineNotificationAlarm() {

        try {
            List<AssignBookingNotification> list = AssignBookingNotification.getAllAssignBookingsNotification();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    int bookingId = list.get(i).getBooking_id();
                    Intent intent = new Intent(MainApplication.getContext().getResources().getString(R.string.accept_decline_notification_action));
                    intent.putExtra("accept_decline_is_stop", true);
                    intent.putExtra("accept_decline_alarm_id_booking_id", bookingId);
                    MainApplication.getContext().sendBroadcast(intent);

                    stopAcceptDeclineAlarmNotifications(bookingId, true);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes every notification this app has posted, whatever its id.
     */
    static void stopAllNotifications() {
        try {
            NotificationManager notificationManager = (NotificationManager) MainApplication.getContext().getSystemService(MainApplication.getContext().NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a date string into "today", "tomorrow", "next" plus a weekday, or a formatted date,
     * relative to the current time.
     */
    public static String getDateDayDisplay(String dateOfPrintBarCode) {

        try {
            // Empty and "0" are returned untouched. A null argument throws here, is caught below,
            // and null is returned.
            if (dateOfPrintBarCode.equalsIgnoreCase("") || dateOfPrintBarCode.equalsIgnoreCase("0")) {
                return dateOfPrintBarCode;
            }

            // If parsing fails, control lands in the catch and the original string is returned.
            Date dateOfPrintBarCodeDate = Utils.sdfDateCalenderFormat.parse(dateOfPrintBarCode);

            Calendar nowDay = Calendar.getInstance();

            Calendar nextDay = Calendar.getInstance();
            nextDay.add(Calendar.DAY_OF_MONTH, 1);

            Calendar weekDay = Calendar.getInstance();
            weekDay.add(Calendar.DAY_OF_MONTH, 7);

            // Today and tomorrow are matched by comparing sdfDate strings rather than timestamps,
            // so any two instants that this format prints the same way count as the same day.
            String dateOfPrintBarCodeString = Utils.sdfDate.format(dateOfPrintBarCodeDate);
            String todayString = Utils.sdfDate.format(nowDay.getTime());
            String tomorrowString = Utils.sdfDate.format(nextDay.getTime());

            if (dateOfPrintBarCodeString.equalsIgnoreCase(todayString)) {
                return MainApplication.getContext().getResources().getString(R.string.today).toLowerCase();
            } else if (dateOfPrintBarCodeString.equalsIgnoreCase(tomorrowString)) {
                return MainApplication.getContext().getResources().getString(R.string.tomorrow).toLowerCase();
            } else if (dateOfPrintBarCodeDate.getTime() > nowDay.getTimeInMillis()) {

                // The upper bound is now plus seven days, to the millisecond. For example, run on
                // Monday at 10:00, a date parsed as next Monday at 09:00 falls before that bound
                // and gets "next" plus its day name, while next Monday at 11:00 gets the plain
                // date.
                if (weekDay.getTime().compareTo(dateOfPrintBarCodeDate) > 0) {
                    return MainApplication.getContext().getResources().getString(R.string.next).toLowerCase() + " " + Utils.sdfDayDisplay.format(dateOfPrintBarCodeDate);
                } else {
                    return Utils.sdfDate.format(dateOfPrintBarCodeDate);
                }
            } else {
                // Dates before now that are not today fall through to the plain formatted date.
                return Utils.sdfDate.format(dateOfPrintBarCodeDate);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dateOfPrintBarCode;
    }

    /**
     * Returns the one channel id used by every send method. From Android O on, it creates a
     * high-importance channel the first time it is called. Creation is skipped once the channel
     * exists, so later edits to the name or importance here never reach an existing channel. Below
     * O no channel is made, and NotificationCompat ignores the id.
     */
    public static String createNotificationChannel(Context context) {
        String NOTIFICATION_CHANNEL_ID = "tile_cleaners_other_notification_channel_id";
        String NOTIFICATION_CHANNEL_NAME = MainApplication.getContext().getResources().getString(R.string.app_name) + " Notifications";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {

                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
                if (notificationChannel == null) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

            }
        }
        return NOTIFICATION_CHANNEL_ID;
    }
}
