/*
 * Receives Firebase Cloud Messaging pushes and token refreshes for three kinds of user: a
 * logged-in user loaded from the local database, an office user recognised by a saved last visited
 * URL, and a customer flagged as logged in as an account. Each non-empty data payload is first
 * offered to the Twilio Voice SDK, whose call invites and cancellations are forwarded to
 * IncomingCallNotificationService. The payload is then routed by user kind to one of three
 * notification builders. For a logged-in user, some message types also delete a local booking or
 * record an agreement change before the notification is posted. All builders share the static
 * NOTIFICATION_ID counter, and new tokens are posted to the matching registration endpoint on a
 * background thread.
 */
package au.jallemex.app.service.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.EstimatesDetailesActivity;
import au.jallemex.app.activity.InvoicesDetailesActivity;
import au.jallemex.app.activity.NotificationActivity;
import au.jallemex.app.activity.PaymentDetailsActivity;
import au.jallemex.app.activity.PushNotificationToSpecificViewActivity;
import au.jallemex.app.activity.RefundDetailsActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.User;
import au.jallemex.app.twilio.twilionew.IncomingCallNotificationService;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.office.activity.OfficeUserActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.MessageListener;
import com.twilio.voice.Voice;

import java.util.Calendar;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMessageService";

    /**
     * Next ID, used both for the posted notification and as its PendingIntent request code. Each
     * builder increments it after posting, so the first three notifications get 4, 5 and 6 and
     * none replaces an earlier one within the same process. Being static, it is shared by every
     * builder in this class and starts again at 4 when the process restarts.
     */
    public static int NOTIFICATION_ID = 4;

    /**
     * Message types that make onMessageReceived delete the local booking named by booking_id. They
     * are compared with equalsIgnoreCase, so letter case in the payload does not matter.
     */
    public static String BOOKING_DELETED = "booking deleted";
    public static String BOOKING_DELETED_FOREVER = "booking deleted forever";

    /**
     * Handled together with the two deletion types above: the local booking is removed, and a
     * matching open detail screen is closed.
     */
    public static String BOOKING_MOVED_TO_OTHER = "booking moved to another contractor";

    final String PREVIOUS_DAY_ALARM = "previous day alarm";
    final String CANCEL_PREVIOUS_DAY_ALARM = "cancel alarm";
    final String REJECTED_BOOKING_FROM_OTHER_DEVICE_PREVIOUS_DAY_ALARM = "contractor rejected booking from another device";
    /**
     * When this type arrives for a logged-in user, a flag and a time stamp are written to the
     * contractor_agreement_change preferences file.
     */
    final String CONTRACTOR_AGREEMENT_CHANGE = "contractor agreement change";
    /**
     * Together with REPEATED_BOOKINGS_ASSIGNED_TO_CONTRACTOR and CONFIRM_ATTENDANCE, this type
     * makes sendNotification open NotificationActivity even when a booking_id is present.
     */
    public static final String JOB_ASSIGNMENT_WITH_REPEAT_BOOKINGS = "job assignment with repeat bookings";
    public static final String ASSIGNMENT_METHOD_ALARM = "assignment method alarm";
    public static final String REPEATED_BOOKINGS_ASSIGNED_TO_CONTRACTOR = "repeated bookings assigned to contractor";
    public static final String BOOKING_ASSIGNED_TO_CONTRACTOR = "booking assigned to contractor";
    public static final String CONFIRM_ATTENDANCE = "confirm attendance";
    public static final String INFORM_OFFICE_USERS_BOOKING_ASSIGNED_TO_CONTRACTOR = "inform office users booking assigned to contractor";


    /**
     * Passes Twilio Voice payloads to the Voice SDK, then shows a notification for the
     * logged in contractor, office user or customer.
     *
     * @param remoteMessage the received FCM message
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Reloading the stored user lets the routing below, which checks
        // MainApplication.getLoginUser, see it even when nothing has set it in this process. When
        // no user is stored, the previous value is left unchanged.
        User user = User.getUserDataBase();
        if (user != null) {
            MainApplication.setLoginUser(user);
        }


        Log.d(TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "getNotification: found");
        }

        if (remoteMessage.getData() != null) {
            Log.d(TAG, "data : " + remoteMessage.getData());

            // An empty data map skips the Voice SDK. The app routing below still runs for any
            // non-null map, but finds no text and posts nothing.
            if (remoteMessage.getData().size() > 0) {
                // If the payload is a valid Twilio Voice message, the SDK handles it and returns true
                boolean valid = Voice.handleMessage(this, remoteMessage.getData(), new MessageListener() {

                    /*
                     * The current time is used as the notification ID of the incoming call.
                     */
                    @Override
                    public void onCallInvite(final CallInvite callInvite) {
                        // The cast keeps only the low 32 bits of the millisecond clock, so the ID
                        // may be negative and repeats roughly every 49.7 days (2^32 ms).
                        final int notificationId = (int) System.currentTimeMillis();
                        handleInvite(callInvite, notificationId);
                    }

                    @Override
                    public void onCancelledCallInvite(final CancelledCallInvite cancelledCallInvite,
                                                      CallException callException) {
                        handleCanceledCallInvite(cancelledCallInvite);
                    }
                });

                // An invalid Voice payload is only logged. The app-specific handling below runs
                // whether or not the SDK accepted the message.
                if (!valid) {
                    Log.e(TAG, "The message was not a valid Twilio Voice SDK payload: "
                            + remoteMessage.getData());
                }
            }


            // A stored login user takes the booking path here. Otherwise the office-user or
            // customer path below is chosen from saved preferences.
            if (MainApplication.getLoginUser() != null) {

                // type selects the side effects below and, inside sendNotification, which screen
                // the notification opens.
                String type = remoteMessage.getData().get("type");
                if (type != null) {

                    // Any failure in the type-specific side effects, such as a non-numeric
                    // booking_id, is caught here, so the log line and the notification below still
                    // follow.
                    try {
                        if (type.equalsIgnoreCase(CONTRACTOR_AGREEMENT_CHANGE)) {
                            try {
                                // apply writes the flag and the time string asynchronously. The
                                // time is formatted with Utils.sdfDateTime24hoursWithSecond from
                                // the moment the message arrives.
                                SharedPreferences sharedPreferences = getSharedPreferences("contractor_agreement_change", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("is_contractor_agreement_changed", true);
                                Calendar cal = Calendar.getInstance();

                                Log.i("Timeeeeeee", "" + cal.getTime() + "    " + Utils.sdfDateTime24hoursWithSecond.format(cal.getTime()));

                                editor.putString("contractor_agreement_changed_time", Utils.sdfDateTime24hoursWithSecond.format(cal.getTime()));
                                editor.apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (type.equalsIgnoreCase(BOOKING_DELETED) || type.equalsIgnoreCase(BOOKING_DELETED_FOREVER) ||
                                type.equalsIgnoreCase(BOOKING_MOVED_TO_OTHER)) {

                            String booking_id = remoteMessage.getData().get("booking_id");
                            if (booking_id != null) {
                                // parseInt throws NumberFormatException for a non-numeric ID,
                                // which skips the deletion and lands in the outer catch.
                                int bookingID = Integer.parseInt(booking_id);

                                Booking.DeleteBookingByID(bookingID);

                                // The last shown activity is closed only if it is one of the five
                                // detail screens and the booking ID it saved in preferences equals
                                // the removed booking. For example, deleting booking 42 finishes
                                // an InvoicesDetailesActivity that saved 42 but leaves one that
                                // saved 17 open.
                                if (MainApplication.sLastActivity != null &&
                                        (MainApplication.sLastActivity instanceof BookingDetailesActivityNew ||
                                                MainApplication.sLastActivity instanceof InvoicesDetailesActivity ||
                                                MainApplication.sLastActivity instanceof EstimatesDetailesActivity ||
                                                MainApplication.sLastActivity instanceof PaymentDetailsActivity ||
                                                MainApplication.sLastActivity instanceof RefundDetailsActivity) &&
                                        SharedPreferenceConstant.getSharedPreferenceLastBookingDetailsActivityNewBookingID(MainApplication.sLastActivity) == bookingID &&
                                        MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.finish();
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "type " + type + " booking_id " + remoteMessage.getData().get("booking_id") + " visit_id " + remoteMessage.getData().get("visit_id") + " is_base " + remoteMessage.getData().get("is_base"));


                    // The text comes from the msg key, falling back to message. With neither key
                    // present, no notification is posted, but the sync call below still runs.
                    String message = remoteMessage.getData().get("msg");
                    if (message == null) {
                        message = remoteMessage.getData().get("message");
                    }
                    // A booking_id is forwarded only from this branch, where type is known to be
                    // non-null, and sendNotification relies on that before comparing type.
                    if (remoteMessage.getData().get("booking_id") != null) {
                        Log.i(TAG, "onMessageReceived: getData found booking id");
                        if (message != null) {
                            sendNotification(message, remoteMessage.getData().get("booking_id"), type);
                        }
                    } else {
                        Log.i(TAG, "onMessageReceived: getData not found booking id");
                        if (message != null) {
                            sendNotification(message, null, type);
                        }
                    }

                } else {
                    // Without a type, the notification never carries a booking ID and so always
                    // opens NotificationActivity.
                    String message = remoteMessage.getData().get("msg");
                    if (message != null) {
                        sendNotification(message, null, null);
                    } else {
                        message = remoteMessage.getData().get("message");
                        if (message != null) {
                            sendNotification(message, null, null);
                        }
                    }
                }

                try {
                    // Runs after every message for a logged-in user, whatever its type. Exceptions
                    // are swallowed, so a sync failure cannot stop the service.
                    Utils.getSyncDataForGSMNotification(getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                // An empty or missing last_url_visited means no office user. The customer account
                // flag is checked next, and if it is also unset the message is dropped without a
                // notification.
                SharedPreferences preferences = getSharedPreferences("office_user_preference", MODE_PRIVATE);
                String last_url_visited = preferences.getString("last_url_visited", "");

                if (last_url_visited == null || last_url_visited.trim().equalsIgnoreCase("")) {
                    if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(this)) {

                        String message = remoteMessage.getData().get("msg");
                        if (message != null) {
                            sendCustomerNotification(message);
                        } else {
                            message = remoteMessage.getData().get("message");
                            if (message != null) {
                                sendCustomerNotification(message);
                            }
                        }


                    }
                } else {
                    // Same msg-then-message fallback as the other paths. The link is passed along
                    // with either.
                    String message = remoteMessage.getData().get("msg");
                    // The link may be null. sendOfficeUserNotification appends it to a base path,
                    // treating a null link as empty.
                    String office_user_link = remoteMessage.getData().get("office_user_link");

                    if (message != null) {
                        sendOfficeUserNotification(message, office_user_link);

                    } else {
                        message = remoteMessage.getData().get("message");
                        if (message != null) {
                            sendOfficeUserNotification(message, office_user_link);
                        }
                    }
                }


            }


        }


    }

    /**
     * Builds and posts a notification that opens OfficeUserActivity at RequestWrapper.FILE_PATH
     * plus the pushed link. A null link opens FILE_PATH itself.
     */
    private void sendOfficeUserNotification(String message, String link) {

        Spanned s;

        message = Utils.decodeRequestObjects(message);
        // These steps rewrite CSS colours on b and span into font color tags for Html.fromHtml.
        // For example, <b style="color:#d00;">Late</b> becomes <b><font
        // color="#d00">Late</font></b>. The <b style step must run before the generic
        // style="color: step, which would otherwise consume its prefix.
        message = message.replace("<b style=\"color:", "<b><font color=\"");
        message = message.replace("</b>", "</font></b>");
        message = message.replace("<span", "<font").replace("</span>", "</font>");
        message = message.replace("style=\"color:", "color=\"");
        // Removes every semicolon in the message, which drops the one ending each colour value;
        // semicolons in the visible text are removed as well.
        message = message.replace(";", "");

        // The flags overload of Html.fromHtml exists only from API 24. Older devices use the
        // two-argument form with the same image getter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            s = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY, new ImageGetter(), null);
        } else {
            s = Html.fromHtml(message, new ImageGetter(), null);
        }


        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);


        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent;
        intent = new Intent(this, OfficeUserActivity.class);
        String office_user_link = RequestWrapper.FILE_PATH + (link != null ? link : "");
        intent.putExtra("url", office_user_link);
        intent.putExtra("fromNotification", true);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same request code before
        // creating this one. Because the code is the increasing NOTIFICATION_ID, earlier
        // notifications keep their own intents and links.
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // On Android 8 and later, the settings of the returned channel decide the sound, vibration
        // and lights, not the builder calls below.
        String channelId = NotificationUtils.createNotificationChannel(MyFirebaseMessagingService.this);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(s))
                .setLargeIcon(icon)
                .setContentText(s);

        mBuilder.setContentIntent(contentIntent);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(defaultSoundUri);
        // The pattern is a 1000 ms delay followed by 1000 ms of vibration.
        mBuilder.setVibrate(new long[]{1000, 1000});

        mBuilder.setAutoCancel(true);
        mBuilder.setChannelId(channelId);

        // The LED blinks 500 ms on and 500 ms off in the primary colour, and the same colour is
        // used as the notification's accent colour.
        mBuilder.setLights(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary), 500, 500);
        mBuilder.setColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
        if (mNotificationManager != null) {
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }

        // Incremented even if no NotificationManager was available, so the next notification gets
        // a fresh ID.
        NOTIFICATION_ID++;


    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param message FCM message body received.
     */
    private void sendNotification(String message, String bookingID, String type) {

        // Without a login user, nothing is posted and NOTIFICATION_ID is left unchanged.
        if (MainApplication.getLoginUser() != null) {
            Spanned s;

            // Same HTML rewriting as in sendOfficeUserNotification, where a worked example is
            // given.
            message = Utils.decodeRequestObjects(message);
            message = message.replace("<b style=\"color:", "<b><font color=\"");
            message = message.replace("</b>", "</font></b>");
            message = message.replace("<span", "<font").replace("</span>", "</font>");
            message = message.replace("style=\"color:", "color=\"");
            message = message.replace(";", "");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                s = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY, new ImageGetter(), null);
            } else {
                s = Html.fromHtml(message, new ImageGetter(), null);
            }


            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);


            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent intent;

            // A booking ID opens PushNotificationToSpecificViewActivity for that booking, except
            // for the three repeat or attendance types. Those types, like messages with no booking
            // ID, open NotificationActivity. Example: "booking assigned to contractor" with
            // booking_id 42 opens the specific view, while "confirm attendance" with 42 opens the
            // list. type must not be null whenever bookingID is set.
            if (bookingID != null && (! type.equalsIgnoreCase(JOB_ASSIGNMENT_WITH_REPEAT_BOOKINGS)) &&
                    (!type.equalsIgnoreCase(REPEATED_BOOKINGS_ASSIGNED_TO_CONTRACTOR)) &&
                    (!type.equalsIgnoreCase(CONFIRM_ATTENDANCE))){
                intent = new Intent(this, PushNotificationToSpecificViewActivity.class);
                intent.putExtra("bookingID", bookingID);
                intent.putExtra("type", type);
            } else {
                intent = new Intent(this, NotificationActivity.class);
                intent.putExtra("comeFromNotification", true);
            }

            // If the target activity is already in the task, CLEAR_TOP removes the activities
            // above it. SINGLE_TOP then delivers this intent to the existing instance through
            // onNewIntent instead of creating a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code and notification ID share NOTIFICATION_ID, so each notification's
            // booking extras stay attached to its own PendingIntent.
            PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            String channelId = NotificationUtils.createNotificationChannel(MyFirebaseMessagingService.this);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(s))
                    .setLargeIcon(icon)
                    .setContentText(s);

            mBuilder.setContentIntent(contentIntent);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(defaultSoundUri);
            mBuilder.setVibrate(new long[]{1000, 1000});

            mBuilder.setAutoCancel(true);
            mBuilder.setChannelId(channelId);

            mBuilder.setLights(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary), 500, 500);
            mBuilder.setColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
            if (mNotificationManager != null) {
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }

            NOTIFICATION_ID++;

        }
    }

    /**
     * Posts a notification for a customer account that opens MenuItemsActivity with fragmentType
     * 5. Unlike the other builders, any exception here is caught and only printed.
     */
    private void sendCustomerNotification(String message) {

        try {
            Spanned s;

            // Same HTML rewriting as the other two builders.
            message = Utils.decodeRequestObjects(message);
            message = message.replace("<b style=\"color:", "<b><font color=\"");
            message = message.replace("</b>", "</font></b>");
            message = message.replace("<span", "<font").replace("</span>", "</font>");
            message = message.replace("style=\"color:", "color=\"");
            message = message.replace(";", "");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                s = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY, new ImageGetter(), null);
            } else {
                s = Html.fromHtml(message, new ImageGetter(), null);
            }


            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);


            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, MenuItemsActivity.class);
            intent.putExtra("fragmentType", 5);
            PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            String channelId = NotificationUtils.createNotificationChannel(MyFirebaseMessagingService.this);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(s))
                    .setLargeIcon(icon)
                    .setContentText(s);

            mBuilder.setContentIntent(contentIntent);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(defaultSoundUri);
            mBuilder.setVibrate(new long[]{1000, 1000});

            mBuilder.setAutoCancel(true);
            mBuilder.setChannelId(channelId);

            mBuilder.setLights(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary), 500, 500);
            mBuilder.setColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
            if (mNotificationManager != null) {
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }

            NOTIFICATION_ID++;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The registration runs on a new thread, which reloads the stored user, posts the token to the
     * endpoint for that user kind, saves it, and then broadcasts ACTION_FCM_TOKEN to receivers in
     * this app through LocalBroadcastManager.
     */
    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);
        final String TAG = "FirebaseMessageService";
        Log.i(TAG, "Notification token = " + token);

        Thread sign = new Thread(new Runnable() {
            @Override
            public void run() {

                // Same user reload as in onMessageReceived, so the branch below reflects the user
                // stored in the database.
                User user = User.getUserDataBase();
                if (user != null) {
                    MainApplication.setLoginUser(user);
                }

                SharedPreferences preferences = MyFirebaseMessagingService.this.getSharedPreferences("office_user_preference", MODE_PRIVATE);

                String last_url_visited = preferences.getString("last_url_visited", "");


                // A logged-in user's token is stored together with that user's access token; the
                // other branches store the token alone.
                if (MainApplication.getLoginUser() != null) {
                    RequestWrapper.postGcmRegistrationID(token);
                    SharedPreferenceConstant.setSharedPreferenceRegistrationIDAndAcessToken(MainApplication.getLoginUser().getAccess_token(), token);


                } else {

                    // With no saved office URL, the token goes to the customer endpoint only if
                    // the customer account flag is set, but it is saved locally either way.
                    if (last_url_visited == null || last_url_visited.trim().equalsIgnoreCase("")) {

                        if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.getContext())) {
                            RequestWrapper.postGcmRegistrationIDCustomer(token);
                        }

                        SharedPreferenceConstant.setSharedPreferenceFCMRegistrationID(token);

                    } else {
                        // Office user

                        RequestWrapper.postGcmRegistrationIDOfficeUser(token);

                        SharedPreferenceConstant.setSharedPreferenceFCMRegistrationID(token);

                    }

                }

                // Sent in every branch, after the register and save calls have returned.
                Intent intent = new Intent("ACTION_FCM_TOKEN");
                LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(intent);


            }
        });
        sign.start();

    }

    /**
     * Passes the invite to IncomingCallNotificationService with action ACTION_INCOMING_CALL, and
     * the same notificationId travels with it under INCOMING_CALL_NOTIFICATION_ID.
     */
    private void handleInvite(CallInvite callInvite, int notificationId) {
        Intent intent = new Intent(this, IncomingCallNotificationService.class);
        intent.setAction("ACTION_INCOMING_CALL");
        intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
        intent.putExtra("INCOMING_CALL_INVITE", callInvite);

        startService(intent);
    }

    /**
     * Sends the cancellation to the same service with action ACTION_CANCEL_CALL. Only the
     * CancelledCallInvite is passed, with no notification ID.
     */
    private void handleCanceledCallInvite(CancelledCallInvite cancelledCallInvite) {

        Intent intent = new Intent(this, IncomingCallNotificationService.class);
        intent.setAction("ACTION_CANCEL_CALL");
        intent.putExtra("CANCELLED_CALL_INVITE", cancelledCallInvite);

        startService(intent);
    }

    /**
     * Resolves img tags for Html.fromHtml by treating each src as a drawable resource ID written
     * in decimal and loading it through the application context.
     */
    private class ImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            try {
                // Bounds give the drawable its intrinsic size. A drawable with empty bounds would
                // take no space in the rendered text.
                drawable = ContextCompat.getDrawable(MainApplication.getContext(), Integer.parseInt(source));
                if (drawable != null)
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }   catch (Resources.NotFoundException notFoundException) {
                FirebaseCrashlytics.getInstance().recordException(notFoundException);
                notFoundException.printStackTrace();

            }  catch (NumberFormatException exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
                exception.printStackTrace();
            }
            return drawable;
        }
    }

}
