package au.jallemex.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.service.LockScreenService;

import java.util.Calendar;

/**
 * Fires at the time the user should leave for the next visit and starts LockScreenService, which
 * shows the full-screen leave-now alarm. The alarm manager and pending intent are kept static so
 * NotificationUtils.stopLockScreen can cancel the armed alarm.
 */
public class LeaveNowAlarmReceiver extends BroadcastReceiver {
    static final String TAG = LeaveNowAlarmReceiver.class.getName();
    public static AlarmManager alarmMgr;
    public static PendingIntent pendingIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive LeaveNow");
        int booking_id = intent.getIntExtra("booking_id", -1);
        int visit_id = intent.getIntExtra("visit_id", 0);
        int is_base = intent.getIntExtra("is_base", 1);
        long alarm_time = intent.getLongExtra("alarm_time", Calendar.getInstance().getTimeInMillis());
        try {
            // The alarm is dropped when the user logged out or turned the leave-now alarm off
            // after it was armed.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isActivate_leave_now_alarm()
                    && MainApplication.getLoginUser().isActivate_today_process()) {
                Intent service = new Intent(context, LockScreenService.class);
                service.putExtra("booking_id", booking_id);
                service.putExtra("visit_id", visit_id);
                service.putExtra("is_base", is_base);
                service.putExtra("alarm_time", alarm_time);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(service);
                } else {
                    context.startService(service);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms the alarm at alarmTime for one visit. visitId is the visit's id, or the booking id for a
     * base visit (LockScreenService looks a base visit up by booking id alone). With saveVisit the
     * visit is stored as the one handled, so the dashboard does not arm it again.
     */
    public void setAlarm(Context context, int bookingId, int visitId, int isBase, long alarmTime, Calendar startTime, boolean saveVisit) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, LeaveNowAlarmReceiver.class);
        intent.putExtra("booking_id", bookingId);
        intent.putExtra("visit_id", visitId);
        intent.putExtra("is_base", isBase);
        intent.putExtra("alarm_time", alarmTime);
        // One leave-now alarm at a time: the fixed request code makes a new visit replace the
        // alarm of the previous one.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (saveVisit) {
            SharedPreferenceConstant.setSharedPreferenceLockScreenArriveNow(context, bookingId, visitId, isBase, alarmTime);
            SharedPreferenceConstant.setSharedPreferenceLockScreenArriveNowIsStop(context, 0);
        }
        if (alarmMgr != null) {
            if (Build.VERSION.SDK_INT < 19) {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), pendingIntent);
            } else {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), pendingIntent);
            }
        }
        Log.i(TAG, "setAlarm LeaveNow booking_id " + bookingId + " visit_id " + visitId + " at " + startTime.getTime());
    }
}
