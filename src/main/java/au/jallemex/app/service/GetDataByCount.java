/*
 * A foreground IntentService that first downloads the reference data sets not yet marked synced
 * and then pages through the user's bookings. onCreate builds the notification and goes into the
 * foreground only when the "COUNT" preferences hold a pending page other than "0". onHandleIntent
 * runs each unsynced lookup save and then, if a page is pending and a user is logged in, calls
 * getBookingsInBackground repeatedly until it sets IS_LAST_REQUEST or IS_DESTROY. Before each
 * request the page number is written to preferences so that a later start can resume from it, and
 * it is reset to "0" when the server reports the last page. onDestroy raises the stop flags and
 * sends queued offline data.
 */
package au.jallemex.app.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.MainActivityNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.customer.activity.LoginActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class GetDataByCount extends IntentService {
    /**
     * Page number as a decimal string. It is static, so it is shared by every instance and
     * overwritten by each incoming intent's extra.
     */
    public static String count = "2";
    private static final String TAG = "GetDataByCount";
    /**
     * Loop exit flags, set by getBookingsInBackground on the worker thread and by onDestroy when
     * the service is stopped.
     */
    boolean IS_LAST_REQUEST = false;
    boolean IS_DESTROY = false;

    public GetDataByCount() {
        // Passes an empty worker-thread name to IntentService.
        super("");
    }


    /**
     * API 26 and later need a channel for notifications; an existing channel is reused, so its
     * name and importance are set only the first time.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String channelId = "tile_cleaners_downloading_notification_channel_id";
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationChannel existingChannel =
                    notificationManager.getNotificationChannel(channelId);
            if (existingChannel == null) {
                NotificationChannel channel = new NotificationChannel(
                        channelId, "Downloading Your Data",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setLightColor(Color.BLUE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(channel);
            }
        }
        return channelId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String channelId;
        // Before API 26 the channel id is passed to the builder but not used to group
        // notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        } else {
            channelId = "tile_cleaners_channel_id";
        }

        PendingIntent contentIntent;
        // Chooses what tapping the notification opens: builds with the package name checked here
        // open MainActivityNew, all others open LoginActivity.
        if (getPackageName().trim().equals("au.octopuspro.app")) {
            Intent notificationIntent = new Intent(this, MainActivityNew.class);
            contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
        } else {
            Intent notificationIntent = new Intent(this, LoginActivity.class);
            contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
        }

        Bitmap iconBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);


        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(iconBitmap)
                .setContentTitle(this.getResources().getString(R.string.app_name))
                .setContentText(getString(R.string.getDataByCount_downloading))
                .setContentIntent(contentIntent)
                .build();

        // "0" is the marker for no booking download pending; the same rule is used in
        // NetworkChangeReceiver and onHandleIntent.
        String count = MainApplication.getContext().getSharedPreferences("COUNT", MODE_PRIVATE)
                .getString("count", "0");

        // With nothing pending, the service stops itself without entering the foreground;
        // otherwise it shows the notification with id 1 as a foreground notification.
        if (count.equals("0")) {
            stopForeground(true);
            stopSelf();
        } else {
            startForeground(1, notification);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app's chosen locale, so getString here returns text in
        // that language.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // Lowers the worker thread's priority, since these downloads run alongside the UI.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
            count = intent.getStringExtra("count");
            String savedCount = MainApplication.getContext().getSharedPreferences("COUNT", MODE_PRIVATE)
                    .getString("count", "0");
            // A saved "0" becomes null, which skips the booking loop below; the page actually
            // requested comes from the intent extra, not from this value.
            if (savedCount.equals("0")) {
                savedCount = null;
            }
            // Points the application-wide context at this service for the calls below.
            MainApplication.sContext = this;
            // Each flag in "SYNCED" guards one data set: a false or missing flag causes that set
            // to be downloaded and saved during this run.
            SharedPreferences sharedPreferences = MainApplication.sContext.getSharedPreferences("SYNCED", MODE_PRIVATE);
            boolean is_contractor_services_synced = sharedPreferences.getBoolean("contractor_services", false);
            boolean is_booking_status_synced = sharedPreferences.getBoolean("booking-status", false);
            boolean is_questions_synced = sharedPreferences.getBoolean("update-booking-questions", false);
            boolean is_all_property_type_synced = sharedPreferences.getBoolean("all-property-type", false);
            boolean is_payments_types_synced = sharedPreferences.getBoolean("payment-type", false);
            boolean is_complaint_type_synced = sharedPreferences.getBoolean("complaint-types", false);
            boolean is_all_reject_questions_synced = sharedPreferences.getBoolean("all-reject-questions", false);
            boolean is_image_tags_synced = sharedPreferences.getBoolean("image-tags", false);
            boolean isWeatherForecastSynced = sharedPreferences.getBoolean("WeatherForecast", false);
            boolean isUnavailableSynced = sharedPreferences.getBoolean("Unavailable", false);
            boolean is_notification_synced = sharedPreferences.getBoolean("Notification", false);
            sharedPreferences.getBoolean("ContractorDiscussion", false);
            boolean is_service_availability_data_synced = sharedPreferences.getBoolean("ServiceAvailabilityData", false);
            boolean is_cities_apply_tax_synced = sharedPreferences.getBoolean("CitiesApplyTax", false);


            // Runs on every start, whatever the sync flags say.
            HelloActivity.saveFlags();
            if (!is_booking_status_synced) {
                HelloActivity.saveBookingStatus();
            }
            if (!is_cities_apply_tax_synced) {
                HelloActivity.saveCitiesApplyTax();
            }

            if (!is_questions_synced) {
                HelloActivity.saveUpdateBookingQuestion();
            }
            if (!is_all_property_type_synced) {
                HelloActivity.saveAllPropertyType();
            }
            if (!is_payments_types_synced) {
                HelloActivity.savePaymentsTypes();
            }
            if (!is_complaint_type_synced) {
                HelloActivity.saveComplaintType();
            }
            if (!is_all_reject_questions_synced) {
                HelloActivity.saveRejectQuestions();
            }

            if (!is_contractor_services_synced) {
                HelloActivity.saveContractorServices();
            }
            // Image tags load on their own thread, so this method does not wait for them; they run
            // alongside the remaining saves and the booking loop.
            if (!is_image_tags_synced) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // a potentially  time consuming task

                        RequestWrapper.saveImageTags();
                    }
                }).start();

            }
            if (!is_notification_synced) {
                HelloActivity.saveNotification();
            }
            if (!isUnavailableSynced) {
                HelloActivity.saveUnavailable();
            }
            if (!isWeatherForecastSynced) {
                HelloActivity.saveWeatherForecast();
            }

            if (!is_service_availability_data_synced) {
                HelloActivity.saveServiceAvailabilityData();
            }

            // Bookings are fetched only when a page is pending and a user is logged in; otherwise
            // the service finishes after the reference data.
            if (savedCount != null) {
                if (MainApplication.getLoginUser() != null) {
                    // Each iteration fetches one page; only the flags end the loop, whether set by
                    // getBookingsInBackground or by onDestroy.
                    while (true) {
                        if (IS_LAST_REQUEST || IS_DESTROY) {
                            break;
                        } else {
                            getBookingsInBackground();
                        }
                    }
                }
            }
            // Removes the notification once the work finishes; IntentService stops itself when
            // this method returns.
            stopForeground(true);
        } catch (Exception e) {
            // Any failure ends this run after being reported to Crashlytics, leaving the saved
            // page for a later restart.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Fetches the page in `count`, saves its bookings and allowed statuses, and then either moves
     * `count` to the next page or sets the stop flags; every failure path also sets the flags and
     * stops the service.
     */
    public void getBookingsInBackground() {
        if (MainApplication.isConnected) {

            SharedPreferences.Editor editor;
            try {
                // The page number is saved before the response is parsed, so a restart after a
                // crash requests this same page again.
                String result = RequestWrapper.getBookingsByCount(String.valueOf(count));
                editor = (MainApplication.getContext().getSharedPreferences("COUNT", MODE_PRIVATE)).edit();
                editor.putString("count", count);
                editor.apply();

                // A null parse result, as with an empty body, is treated like a failure and stops
                // the service.
                GetAllBookingResponse getAllBookingResponse = MainApplication.gson.fromJson(result, GetAllBookingResponse.class);
                if (getAllBookingResponse != null) {
                    if (getAllBookingResponse.getAuthrezed()) {

                        GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = getAllBookingResponse.getResultAllBookingObject();
                        if (resultAllBookingObject != null) {
                            ArrayList<Booking> all_bookings_list = resultAllBookingObject.getBookings();
                            // Bookings are saved locally first, and the sync report is posted only
                            // for a non-empty page.
                            if (all_bookings_list != null && all_bookings_list.size() > 0) {
                                Booking.saveBookings(all_bookings_list);
                                Log.d(TAG, "" + RequestWrapper.postUpdateSync(all_bookings_list));
                            }
                            if (resultAllBookingObject.getAllowedBookingStatus() != null && !resultAllBookingObject.getAllowedBookingStatus().isEmpty()) {
                                AllowedBookingStatus.saveAllowBookingStatus(resultAllBookingObject.getAllowedBookingStatus());
                            }
                            editor.putBoolean("last_request", getAllBookingResponse.getIs_last_request());
                            editor.apply();
                            // On the last page, setting count to "0" keeps onCreate and
                            // NetworkChangeReceiver from starting another download, and the
                            // accept/decline alarm is prepared from the newly saved bookings.
                            if (getAllBookingResponse.getIs_last_request()) {
                                editor.putString("count", "0");
                                editor.apply();
                                            IS_LAST_REQUEST = true;
                            IS_DESTROY = true;
                                ContractorDashBoardNew.prepareAcceptDeclineAlarm();
                                stopForeground(true);
                            } else {
                                // For example, "2" becomes "3"; the new value reaches preferences
                                // only when the next call writes it before its request.
                                count = String.valueOf(Integer.parseInt(count) + 1);
                                IS_LAST_REQUEST = false;
                            }
                        } else {
                            IS_LAST_REQUEST = true;
                            IS_DESTROY = true;
                            stopForeground(true);
                            stopSelf();
                        }
                    } else {
                        // An unauthorised response stops paging, leaving the last saved page
                        // number in preferences.
                        IS_LAST_REQUEST = true;
            IS_DESTROY = true;
                        stopForeground(true);
                        stopSelf();
                    }


                } else {
                            IS_LAST_REQUEST = true;
            IS_DESTROY = true;
                    stopForeground(true);
                    stopSelf();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                // Writes the failure to the debug log using localised resource strings.
                Log.d(getResources().getString(R.string.Error), getResources().getString(R.string.try_again_later));
                e.printStackTrace();
                        IS_LAST_REQUEST = true;
            IS_DESTROY = true;
                stopForeground(true);
                stopSelf();
            }

        } else {
                    // With no connection no request is tried; the saved page number stays, so
                    // NetworkChangeReceiver can restart from it when the connection returns.
                    IS_LAST_REQUEST = true;
            IS_DESTROY = true;
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Raising both flags makes a running booking loop exit at its next check when the service is
     * stopped from outside, for example by NetworkChangeReceiver when the device goes offline.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        IS_LAST_REQUEST = true;
        IS_DESTROY = true;
        stopForeground(true);
        stopSelf();
        // Sends queued offline data every time the service is destroyed, whether it finished or
        // was stopped.
        new SendOfflineAsyncTask().execute();
    }

}
