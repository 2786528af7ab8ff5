package au.jallemex.app.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Bound and started by the call screens while a call is shown only by its ongoing notification.
 * When the user swipes the app away the call dies with the process, so the notification and the
 * saved in-call state are cleared here instead of being left behind.
 */
public class TwilioKillNotificationsService extends Service {
    private static final String TAG = "TwilioKillNotifications";
    /**
     * The id both call screens post their ongoing-call notification under (CALL_NOTIFY_ID).
     */
    private static final int CALL_NOTIFY_ID = 10;

    public class KillBinder extends Binder {
        public final Context service;

        public KillBinder(Context service) {
            this.service = service;
        }
    }

    private final IBinder mBinder = new KillBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved");
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(CALL_NOTIFY_ID);
            }
            SharedPreferences.Editor editor = getSharedPreferences("TwilioCallPreferences", Context.MODE_PRIVATE).edit();
            editor.putBoolean("in_calling", false);
            editor.putBoolean("connected", false);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}
