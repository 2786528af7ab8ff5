/*
 * Takes a call invite through ringing to an answer, a refusal or a cancel. onStartCommand routes
 * each action. A ring puts the service in the foreground with a notification whose buttons start
 * this same service again with ACTION_ACCEPT or ACTION_REJECT. activeCallInvite and
 * activeCallNotificationId carry the invite between those starts. Accept, reject and cancel each
 * leave the foreground, remove the notification and forget the stored invite.
 */
package au.jallemex.app.twilio.twilionew;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.twilio.ClientActivity;
import au.jallemex.office.activity.TwilioCallsFromAdminActivity;

import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;

/**
 * Receives the call invites that MyFirebaseMessagingService hands over and shows them: a
 * foreground notification with accept and decline actions, plus the call screen when the app is
 * in front. An office session (a stored last_url_visited) answers in TwilioCallsFromAdminActivity,
 * everyone else in ClientActivity. The call screens send ACTION_STOP_FOREGROUND once the invite is
 * taken or refused.
 */
public class IncomingCallNotificationService extends Service {

    private static final String TAG = IncomingCallNotificationService.class.getSimpleName();
    private static final String CHANNEL_ID = "tile_cleaners_incoming_twilio_call_notification_channel_id";

    /**
     * The invite being shown. A cancel carries no notification id, so it is matched to this one.
     */
    private CallInvite activeCallInvite;
    /**
     * Zero until the first invite. It is the fallback when an intent has no id, and the id a
     * cancel clears.
     */
    private int activeCallNotificationId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing. Every path returns
        // START_NOT_STICKY, so the system does not recreate the service after killing it.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        Log.i(TAG, "action = " + action);
        CallInvite callInvite = intent.getParcelableExtra("INCOMING_CALL_INVITE");
        // With no id extra the stored id is used, so the intent acts on the invite being shown.
        int notificationId = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", activeCallNotificationId);
        switch (action) {
            case "ACTION_INCOMING_CALL":
                handleIncomingCall(callInvite, notificationId);
                break;
            case "ACTION_ACCEPT":
                accept(callInvite, notificationId);
                break;
            case "ACTION_REJECT":
                reject(callInvite, notificationId);
                break;
            case "ACTION_CANCEL_CALL":
                handleCancelledCall(intent);
                break;
            case "ACTION_STOP_FOREGROUND":
                endForeground();
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleIncomingCall(CallInvite callInvite, int notificationId) {
        if (callInvite == null) {
            return;
        }
        activeCallInvite = callInvite;
        activeCallNotificationId = notificationId;
        // startForeground both posts the notification under notificationId and keeps the service
        // running while the call rings. Only endForeground takes it out again.
        startForeground(notificationId, createNotification(callInvite, notificationId));
        // In front, the call screen opens at once and rings; in the background the notification
        // alone announces the call until the user taps it or one of its actions.
        if (isAppVisible()) {
            // The same intent goes out as a local broadcast for a call screen already open, and as
            // an activity start.
            Intent intent = createCallScreenIntent("ACTION_INCOMING_CALL", callInvite, notificationId, true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            startActivity(intent);
        }
    }

    private void accept(CallInvite callInvite, int notificationId) {
        // The ringing notification is removed before the call screen opens. With no invite in the
        // intent, the stored one is used. The screen is told whether the app is in front at this
        // moment.
        endForeground();
        cancelNotification(notificationId);
        if (callInvite == null) {
            callInvite = activeCallInvite;
        }
        Intent intent = createCallScreenIntent("ACTION_ACCEPT", callInvite, notificationId, isAppVisible());
        startActivity(intent);
        activeCallInvite = null;
    }

    private void reject(CallInvite callInvite, int notificationId) {
        endForeground();
        cancelNotification(notificationId);
        if (callInvite == null) {
            callInvite = activeCallInvite;
        }
        if (callInvite != null) {
            // With no invite in the intent or stored, only the notification is removed.
            callInvite.reject(getApplicationContext());
        }
        activeCallInvite = null;
    }

    /**
     * The caller hung up before the call was answered: the notification goes and an open call
     * screen is told, so it stops ringing and closes.
     */
    private void handleCancelledCall(Intent cancelIntent) {
        endForeground();
        // The stored id is used because a cancel intent carries none. The cancelled invite extra
        // is passed on as received, even if it is null.
        cancelNotification(activeCallNotificationId);
        Intent intent = new Intent("ACTION_CANCEL_CALL");
        intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", activeCallNotificationId);
        CancelledCallInvite cancelledCallInvite = cancelIntent.getParcelableExtra("CANCELLED_CALL_INVITE");
        intent.putExtra("CANCELLED_CALL_INVITE", cancelledCallInvite);
        intent.putExtra("app_visible", isAppVisible());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        activeCallInvite = null;
    }

    private Notification createNotification(CallInvite callInvite, int notificationId) {
        String channelId = CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel. On earlier versions the channel id is
            // ignored.
            channelId = createNotificationChannel();
        }
        String callerName = Utils.handlingIncomingCallName(callInvite.getFrom());

        Intent screenIntent = createCallScreenIntent("ACTION_INCOMING_CALL_NOTIFICATION", callInvite, notificationId, false);
        // The notification id as request code gives each invite its own tap intent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id rings again.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, screenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent acceptIntent = new Intent(getApplicationContext(), IncomingCallNotificationService.class);
        acceptIntent.setAction("ACTION_ACCEPT");
        acceptIntent.putExtra("INCOMING_CALL_INVITE", callInvite);
        acceptIntent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
        // Accept and decline share request code 0 but differ in action, so they stay two distinct
        // pending intents. Each new ring writes its invite and id into both.
        PendingIntent piAccept = PendingIntent.getService(getApplicationContext(), 0, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent rejectIntent = new Intent(getApplicationContext(), IncomingCallNotificationService.class);
        rejectIntent.setAction("ACTION_REJECT");
        rejectIntent.putExtra("INCOMING_CALL_INVITE", callInvite);
        rejectIntent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
        PendingIntent piReject = PendingIntent.getService(getApplicationContext(), 0, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // One pending intent serves as both tap action and full-screen intent, which can open the
        // call screen over the lock screen. setOngoing keeps the notification from being swiped
        // away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_call_icon_green)
                .setContentTitle(getString(R.string.incoming_call))
                .setContentText(callerName)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .addAction(R.drawable.ic_end_call_icon, getString(R.string.decline), piReject)
                .addAction(R.drawable.ic_call_icon_green, getString(R.string.accept), piAccept);
        return builder.build();
    }

    /**
     * The call screen intent carries the invite, its notification id and whether the app was in
     * front (app_visible), which the screens use to decide where to go after the call.
     */
    private Intent createCallScreenIntent(String action, CallInvite callInvite, int notificationId, boolean appVisible) {
        // The target is read from preferences each time an intent is built. The ring and the
        // answer can therefore open different screens if the office session changes in between.
        Intent intent = new Intent(this, isOfficeUser() ? TwilioCallsFromAdminActivity.class : ClientActivity.class);
        intent.setAction(action);
        intent.putExtra("INCOMING_CALL_INVITE", callInvite);
        intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
        intent.putExtra("app_visible", appVisible);
        // NEW_TASK is needed to start an activity from a service. SINGLE_TOP hands the intent to a
        // screen already on top instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private boolean isOfficeUser() {
        SharedPreferences preferences = getSharedPreferences("office_user_preference", MODE_PRIVATE);
        String last_url_visited = preferences.getString("last_url_visited", "");
        // Any non-blank last_url_visited counts as office. A missing, empty or whitespace-only
        // value does not.
        return last_url_visited != null && !last_url_visited.trim().equalsIgnoreCase("");
    }

    private void endForeground() {
        // true also removes the notification posted by startForeground.
        stopForeground(true);
    }

    private void cancelNotification(int notificationId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    private String createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created once. An existing channel is left as it is, because an app cannot
        // change a channel's importance after creating it.
        if (notificationManager != null && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name) + " " + getString(R.string.incoming_call), NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
        return CHANNEL_ID;
    }

    /**
     * @return true if the app is visible i.e. in the foreground
     */
    private boolean isAppVisible() {
        // STARTED or later means at least one activity of the process has started and not stopped.
        return ProcessLifecycleOwner
                .get()
                .getLifecycle()
                .getCurrentState()
                .isAtLeast(Lifecycle.State.STARTED);
    }
}
