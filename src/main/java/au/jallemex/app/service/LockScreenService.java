/*
 * Shows a full-screen alarm overlay above the lock screen telling a contractor it is time to leave
 * for a booking visit, plays the alarm sound, and sends the contractor's button choice to
 * ContractorDashBoardNew. onStartCommand saves the booking, visit and base identifiers through
 * SharedPreferenceConstant and registers a screen receiver. showDialog then reads the identifiers
 * back from preferences, looks up the BookingDashboard, and either builds the overlay or, when the
 * visit counts as late, reports that on a background thread and stops. The overlay, countdown,
 * media player and identifiers are fields, several of them static, shared by showDialog,
 * hideDialog, Stop and the receiver. A one-second timer removes the overlay and stops the service
 * after 90 ticks; screen-off and unlock broadcasts hide the overlay, and screen-on shows it again.
 */
package au.jallemex.app.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.Location.LegsResponse;
import au.jallemex.app.api.respone.Location.LocationResponse;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.SmsJobStatus;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.nlopez.smartlocation.SmartLocation;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Started, not bound. Because its state is static, a later instance inherits the timer, task,
 * player and identifiers left by an earlier one.
 */
public class LockScreenService extends Service {

    /**
     * Used as the log tag and also set as the overlay view's tag.
     */
    private static final String TAG = "LockScreenService";
    /**
     * The inflated overlay. showDialog sets it and hideDialog nulls it after removal, so null
     * means nothing is attached.
     */
    View mView;
    WindowManager mWindowManager;
    Animation mAnimation;
    /**
     * True from showDialog until hideDialog or Stop. The screen-on handler checks it so it does
     * not add a second overlay.
     */
    static boolean isShown;
    /**
     * Static so that one countdown exists across service instances. stopTimer cancels and nulls
     * both, which lets showDialog build fresh ones, since a cancelled Timer cannot be scheduled
     * again.
     */
    static Timer timer;
    static TimerTask task;
    /**
     * Counts one-second ticks. It is changed only on the main looper through the posted runnable,
     * and reset to 0 each time showDialog attaches the overlay.
     */
    int sec;

    /**
     * Identifiers of the visit being alarmed. They are static and overwritten by every
     * onStartCommand and showDialog, and read later by the button listeners and the lateness
     * thread.
     */
    static int booking_id;
    static int visit_id;
    static int is_base;
    /**
     * Built by showDialog and read by showNotification, so showNotification must run after it is
     * set. For a virtual booking it keeps whatever value an earlier call left, or null.
     */
    String address;
    final int INTERVAL_SECONDS = 90;
    /**
     * Used both as the foreground notification id and as the PendingIntent request code.
     */
    final int NOTIFICATION_ID = 232323;
    long alarm_time;
    /**
     * Static so that stopSound and playSound release the same player even after a new service
     * instance has started.
     */
    private static MediaPlayer mMediaPlayer;

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Wraps the base context with LocaleManager.setLocale before anything else uses it, so
     * resources read through this service come from the wrapped context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    /**
     * With a null intent, as when the system restarts the service, nothing is saved or shown and
     * only the default return value is passed back.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LockScreenService", "onStartCommand");
        if (intent != null) {
            // The intent defaults are booking -1, visit 0, base 1 and alarm time now. showDialog
            // later reads preferences instead, and its own default for booking_id is 0.
            booking_id = intent.getIntExtra("booking_id", -1);
            visit_id = intent.getIntExtra("visit_id", 0);
            is_base = intent.getIntExtra("is_base", 1);
            alarm_time = intent.getLongExtra("alarm_time", new java.util.Date().getTime());
            // Persists the identifiers. showDialog then reads them from the lock_screen_arrive_now
            // preferences, so both sides must use the same store and keys.
            SharedPreferenceConstant.setSharedPreferenceLockScreenArriveNow(this, booking_id, visit_id, is_base, alarm_time);
            // Registered before the overlay so that screen on, off and unlock events are seen
            // while it is up. Screen on and off broadcasts reach only receivers registered at
            // runtime.
            registerOverlayReceiver();
            showDialog();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds and attaches the overlay. It stops the service instead when no dashboard entry
     * matches, when the visit already counts as late, or when any step throws.
     */
    private void showDialog() {
        try {
            Log.i("LockScreenService", "showDialog");
            // Removes an overlay left by a previous call so that repeated starts never stack two
            // views.
            hideDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isShown = true;
        try {
            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            mView = View.inflate(getApplicationContext(), R.layout.fragment_lock_screen, null);
            mView.setTag(TAG);
            TextView tv_address = mView.findViewById(R.id.tv_address);
            TextView tv_time = mView.findViewById(R.id.tv_time);
            TextView tv_nextBokNum = mView.findViewById(R.id.nextBokNum);
            TextView tv_leave_now = mView.findViewById(R.id.tv_leave_now);
            TextView tv_running_late = mView.findViewById(R.id.tv_running_late);
            TextView tv_no_longer_attending = mView.findViewById(R.id.tv_no_longer_attending);
            // Mode 0 is MODE_PRIVATE.
            SharedPreferences settings = getSharedPreferences("lock_screen_arrive_now", 0);
            booking_id = settings.getInt("booking_id", 0);
            visit_id = settings.getInt("visit_id", 0);
            is_base = settings.getInt("is_base", 1);
            alarm_time = settings.getLong("alarm_time", new Date().getTime());
            Date nowTime = new Date();
            // A null result means no matching visit, which leads to the else branch that stops the
            // service.
            BookingDashboard bookingDashboard = BookingDashboard.getBookingDashboardByBookingVisitId(booking_id, visit_id, is_base);
            if (bookingDashboard != null) {
                // Utils.sdfTime24hours is shared, so this also sets the time zone for every other
                // user of that formatter.
                Utils.sdfTime24hours.setTimeZone(TimeZone.getDefault());
                // Appends the booking number to the label text the layout already holds.
                tv_nextBokNum.setText(tv_nextBokNum.getText() + "  " + bookingDashboard.getBooking().getBooking_num());
                tv_time.setText(Utils.sdfTime24hours.format(bookingDashboard.getStart_date()));
                StringBuilder addressStr = new StringBuilder();
                // Virtual bookings show no address, and the address field is then left unchanged.
                if (bookingDashboard.getBooking().getBusiness_type() != null && bookingDashboard.getBooking().getBusiness_type() == Booking.BusinessType.virtual) {
                    tv_address.setVisibility(View.GONE);
                } else {
                    tv_address.setVisibility(View.VISIBLE);
                    // Each part is added only when it is non-null and not blank, with its own
                    // separator. For example unit 3, number 12, street King St, suburb Newtown,
                    // postcode 2042 and state NSW give "3, 12 King St \nNewtown 2042 NSW ".
                    if (bookingDashboard.getBooking().getUnit_lot_number() != null && !bookingDashboard.getBooking().getUnit_lot_number().trim().equalsIgnoreCase("")) {
                        addressStr.append(bookingDashboard.getBooking().getUnit_lot_number());
                        addressStr.append(", ");
                    }
                    if (bookingDashboard.getBooking().getStreet_number() != null && !bookingDashboard.getBooking().getStreet_number().trim().equalsIgnoreCase("")) {
                        addressStr.append(bookingDashboard.getBooking().getStreet_number());
                        addressStr.append(" ");
                    }
                    if (bookingDashboard.getBooking().getStreet_address() != null && !bookingDashboard.getBooking().getStreet_address().trim().equalsIgnoreCase("")) {
                        addressStr.append(bookingDashboard.getBooking().getStreet_address());
                        addressStr.append(" \n");
                    }
                    if (bookingDashboard.getBooking().getSuburb() != null && !bookingDashboard.getBooking().getSuburb().trim().equalsIgnoreCase("")) {
                        addressStr.append(bookingDashboard.getBooking().getSuburb());
                        addressStr.append(" ");
                    }
                    if (bookingDashboard.getBooking().getPostcode() != null && !bookingDashboard.getBooking().getPostcode().trim().equalsIgnoreCase("")) {
                        addressStr.append(bookingDashboard.getBooking().getPostcode());
                        addressStr.append(" ");
                    }
                    if (bookingDashboard.getBooking().getState() != null && !bookingDashboard.getBooking().getState().trim().equalsIgnoreCase("")) {
                        addressStr.append(bookingDashboard.getBooking().getState());
                        addressStr.append(" ");
                    }
                    // The assembled parts sit between the base_on_your_location and
                    // to_arrive_on_time strings, which are read through MainApplication's context
                    // rather than this service's.
                    address = MainApplication.getContext().getResources().getString(R.string.base_on_your_location) + addressStr.toString() + MainApplication.getContext().getResources().getString(R.string.to_arrive_on_time);
                    tv_address.setText(address);
                }
                // Posts the foreground notification before the lateness check, so it is posted
                // even on the early-return path.
                showNotification();
                // Converts the duration to milliseconds by multiplying by 1000, using one hour
                // when the duration is zero or less. For example 3600 gives 3,600,000 ms; 75% of
                // that is 2,700,000 ms, so the visit counts as late once now is less than 45
                // minutes before its start.
                long realBookingDurationInMillis = (long) (bookingDashboard.getBooking().getBooking_duration() > 0 ? bookingDashboard.getBooking().getBooking_duration() * 1000 : 3600000);
                long safeAttendanceDurationMillis = (long) (realBookingDurationInMillis * .75);
                // The start time comes from the visit's BookingMultipleDays, not from the
                // dashboard start date shown in tv_time.
                long startDateLong = bookingDashboard.getBookingMultipleDays().getDateStart().getTime();
                long lateEndDateLong = startDateLong - safeAttendanceDurationMillis;
                // Late path: no overlay or sound. The admin is told on a background thread because
                // the calls below go over the network.
                if (nowTime.getTime() > lateEndDateLong) {
                    Log.i("LockScreenService", "notify the admin so they can assign job to others or take an action");
                    if (MainApplication.getLoginUser() != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (MainApplication.isConnected) {
                                        // Skipped when admins were already notified. The flag is a
                                        // String compared with "1", and a null flag throws into
                                        // the outer catch.
                                        if (!bookingDashboard.getBookingMultipleDays().isNotify_admins().equalsIgnoreCase("1")) {
                                            int tempVisitId = visit_id;
                                            // Base visits are sent with visit id 0.
                                            boolean isBase =  is_base == 1;
                                            if (isBase) {
                                                tempVisitId = 0;
                                            }
                                            // The response is checked only after the status update
                                            // below, so the notify flag is set from this answer
                                            // even if that update fails.
                                            MsgResponse msgResponse = RequestWrapper.notifyAdminContractorLateForJob(MainApplication.getLoginUser().getAccess_token(), booking_id, tempVisitId, is_base);
                                            try {
                                                // Without a last known location fix, the status is
                                                // sent with 0.0, 0.0.
                                                Location location = SmartLocation.with(MainApplication.getContext()).location().getLastLocation();
                                                double latitude = 0.0, longitude = 0.0;
                                                if (location != null) {
                                                    latitude = location.getLatitude();
                                                    longitude = location.getLongitude();
                                                }
                                                JSONArray jsonArray = new JSONArray();
                                                String estimate_time_text = Utils.sdfTime12Hours.format(nowTime.getTime());
                                                // Reports job status 6 with the current time as the
                                                // estimated arrival text. The local records are
                                                // updated only when the server answers success.
                                                MsgTypeResponse msgTypeResponse = RequestWrapper.getTodayScheduledVisitJobStatus(6, isBase, tempVisitId, booking_id, Utils.sdfDateTimeToSend.format(java.util.Calendar.getInstance().getTime()), latitude, longitude, jsonArray, null, estimate_time_text, 1, "");
                                                if (msgTypeResponse != null && msgTypeResponse.getType() != null && msgTypeResponse.getType() == Utils.MessageType.success) {
                                                    // Base visits update both the Booking row and its
                                                    // BookingMultipleDays row. Other visits update only
                                                    // the BookingMultipleDays row.
                                                    if (bookingDashboard.getBookingMultipleDays().is_base()) {
                                                        Booking.updateTodayScheduledVisitJobStatus(6, bookingDashboard.getBookingMultipleDays().getBooking().getId(), nowTime);
                                                        Booking.updateTodayScheduledVisitEstimateTimeArrival(bookingDashboard.getBookingMultipleDays().getBooking().getId(), estimate_time_text);
                                                        BookingMultipleDays.updateTodayScheduledVisitJobStatus(6, bookingDashboard.getBookingMultipleDays().getId(), nowTime, bookingDashboard.getBookingMultipleDays().getBooking().getId(), bookingDashboard.getBookingMultipleDays().is_base());
                                                        BookingMultipleDays.updateTodayScheduledVisitEstimateTimeToArrive(bookingDashboard.getBookingMultipleDays().getId(), estimate_time_text, bookingDashboard.getBooking().getId(), bookingDashboard.getBookingMultipleDays().is_base());
                                                    } else {
                                                        BookingMultipleDays.updateTodayScheduledVisitJobStatus(6, bookingDashboard.getBookingMultipleDays().getId(), nowTime, bookingDashboard.getBookingMultipleDays().getBooking().getId(), bookingDashboard.getBookingMultipleDays().is_base());
                                                        BookingMultipleDays.updateTodayScheduledVisitEstimateTimeToArrive(bookingDashboard.getBookingMultipleDays().getId(), estimate_time_text, bookingDashboard.getBooking().getId(), bookingDashboard.getBookingMultipleDays().is_base());
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Only a success answer marks and stores
                                            // notify_admins, so after any other answer a later
                                            // late alarm tries again.
                                            if (msgResponse != null && msgResponse.getType() != null) {
                                                switch (msgResponse.getType()) {
                                                    case success:
                                                        bookingDashboard.getBookingMultipleDays().setNotify_admins("1");
                                                        // Stored with visit_id and the boolean form of
                                                        // is_base, not with tempVisitId.
                                                        BookingMultipleDays.updateIsNotifyAdminForVisit(booking_id, visit_id, isBase);
                                                        break;
                                                }
                                            }
                                        }
                                    } else {
                                        // Offline path: the status is saved locally with
                                        // GPSTracker coordinates, and the models are marked as
                                        // notified so the online branch later skips this visit.
                                        GPSTracker gpsTracker = new GPSTracker(MainApplication.getContext());
                                        java.util.Calendar cal = java.util.Calendar.getInstance();
                                        String estimate_time_text = Utils.sdfTime12Hours.format(cal.getTime());
                                        // Saves status 6 with the current time so it can be sent
                                        // later.
                                        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(6, bookingDashboard.getBookingMultipleDays().is_base(), bookingDashboard.getBookingMultipleDays().getId(), bookingDashboard.getBooking().getId(), java.util.Calendar.getInstance().getTime(), gpsTracker.getLatitude(), gpsTracker.getLongitude(), null, estimate_time_text, 1);
                                        if (bookingDashboard.getBookingMultipleDays().is_base()) {
                                            bookingDashboard.getBooking().setScheduled_visit_job_status(6);
                                            bookingDashboard.getBooking().setJob_status_time(cal.getTime());
                                            bookingDashboard.getBookingMultipleDays().setJob_status_time(cal.getTime());
                                            bookingDashboard.getBookingMultipleDays().setScheduled_visit_job_status(6);
                                            bookingDashboard.getBookingMultipleDays().setVisit_latitude(gpsTracker.getLatitude());
                                            bookingDashboard.getBookingMultipleDays().setVisit_longitude(gpsTracker.getLongitude());
                                            // Marked as notified even though no admin call was
                                            // made here.
                                            bookingDashboard.getBookingMultipleDays().setNotify_admins("1");
                                            BookingMultipleDays.createOrupdateDate(bookingDashboard.getBookingMultipleDays());
                                        } else {
                                            bookingDashboard.getBookingMultipleDays().setScheduled_visit_job_status(6);
                                            bookingDashboard.getBookingMultipleDays().setJob_status_time(cal.getTime());
                                            bookingDashboard.getBookingMultipleDays().setVisit_latitude(gpsTracker.getLatitude());
                                            bookingDashboard.getBookingMultipleDays().setVisit_longitude(gpsTracker.getLongitude());
                                            bookingDashboard.getBookingMultipleDays().setNotify_admins("1");
                                            BookingMultipleDays.createOrupdateDate(bookingDashboard.getBookingMultipleDays());
                                        }
                                        bookingDashboard.getBooking().updateBooking();
                                        // Records a "running late" SMS entry for the booking and
                                        // the visit.
                                        SmsJobStatus.saveSmsJobStatus(bookingDashboard.getBooking().getId(), cal.getTime(), "running late", bookingDashboard.getBookingMultipleDays().is_base(), bookingDashboard.getBookingMultipleDays().getId());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    // Calls NotificationUtils.stopLockScreen with true. The return skips the
                    // listeners, the sound and the overlay.
                    NotificationUtils.stopLockScreen(true);
                    return;
                }
                // The three buttons differ only in the type extra: 1 for leave now, 2 for running
                // late, 3 for no longer attending. ContractorDashBoardNew receives it with the
                // visit identifiers and from_alarm_screen.
                tv_leave_now.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Stop runs first so the sound and countdown end before the dashboard
                        // opens.
                        LockScreenService.this.Stop();
                        Intent i = new Intent(LockScreenService.this, ContractorDashBoardNew.class);
                        i.putExtra("type", 1);
                        i.putExtra("booking_id", booking_id);
                        i.putExtra("visit_id", visit_id);
                        i.putExtra("is_base", is_base);
                        i.putExtra("from_alarm_screen", true);
                        // NEW_TASK is required to start an activity from a service context.
                        // CLEAR_TASK replaces any existing task of the app with the dashboard.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getApplicationContext().startActivity(i);
                        LockScreenService.this.hideDialog();
                        // Passes false here, unlike the true used on the late and failure paths.
                        NotificationUtils.stopLockScreen(false);
                    }
                });
                tv_running_late.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        LockScreenService.this.Stop();
                        Intent i = new Intent(LockScreenService.this, ContractorDashBoardNew.class);
                        i.putExtra("type", 2);
                        i.putExtra("booking_id", booking_id);
                        i.putExtra("visit_id", visit_id);
                        i.putExtra("is_base", is_base);
                        i.putExtra("from_alarm_screen", true);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getApplicationContext().startActivity(i);
                        LockScreenService.this.hideDialog();
                        NotificationUtils.stopLockScreen(false);
                    }
                });
                tv_no_longer_attending.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        LockScreenService.this.Stop();
                        Intent i = new Intent(LockScreenService.this, ContractorDashBoardNew.class);
                        i.putExtra("type", 3);
                        i.putExtra("booking_id", booking_id);
                        i.putExtra("visit_id", visit_id);
                        i.putExtra("is_base", is_base);
                        i.putExtra("from_alarm_screen", true);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getApplicationContext().startActivity(i);
                        LockScreenService.this.hideDialog();
                        NotificationUtils.stopLockScreen(false);
                    }
                });
                // Sound starts before the view is attached. An IOException is only logged; other
                // exceptions reach the catch below and stop the service.
                playSound(this, getAlarmUri());
                final int LAYOUT_FLAG;
                final WindowManager.LayoutParams params;
                // From Android O an app overlay must use TYPE_APPLICATION_OVERLAY. Older releases
                // use TYPE_TOAST with the constructor that also takes x and y offsets, both 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            LAYOUT_FLAG,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            PixelFormat.RGBA_8888);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_TOAST;
                    params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            0,
                            0,
                            LAYOUT_FLAG,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            PixelFormat.RGBA_8888);
                } else {
                    // Before KitKat, FLAG_TRANSLUCENT_STATUS is left out because that flag does
                    // not exist there.
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_TOAST;
                    params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            0,
                            0,
                            LAYOUT_FLAG,
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            PixelFormat.RGBA_8888);
                }
                // Centres the full-size overlay on screen.
                params.gravity = Gravity.CENTER;
                mView.setVisibility(View.VISIBLE);
                mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.activity_open_enter);
                mView.startAnimation(mAnimation);
                // Attaching the view is what makes the overlay visible. If the window cannot be
                // added this throws, and the catch that stops the service runs.
                mWindowManager.addView(mView, params);
                // Dismiss the overlay and stop the service after 90 seconds
                sec = 0;
                // Timer and task are created only when null. A repeated showDialog keeps the
                // running countdown but resets sec to 0, which extends it.
                if (timer == null) {
                    timer = new Timer();
                }
                if (task == null) {
                    task = new TimerTask() {
                        @Override
                        public void run() {
                            // Each tick is posted to the main looper, so sec and the view change
                            // only on the main thread.
                            new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    sec++;
                                    // The first run has delay 0 and the period is 1000 ms, so sec
                                    // reaches 90 about 89 seconds after the overlay appears.
                                    if (sec == 90) {
                                        // Stop cancels this very task and nulls the static timer
                                        // fields before the overlay is removed and the service
                                        // ends.
                                        LockScreenService.this.Stop();
                                        LockScreenService.this.hideDialog();
                                        stopForeground(true);
                                        stopSelf();
                                    }
                                }
                            });
                        }
                    };
                    // At a fixed rate, ticks missed while the device sleeps run in a quick burst,
                    // so the 90 ticks can end sooner in wall time.
                    timer.scheduleAtFixedRate(task, 0, 1000);
                }
            } else {
                // No dashboard entry matches the stored identifiers: the receiver, overlay, sound
                // and timer are torn down and the service ends.
                NotificationUtils.stopLockScreen(true);
                unregisterOverlayReceiver();
                stopForeground(true);
                stopSelf();
            }
        } catch (Exception e) {
            // Any failure while building the overlay ends the service the same way.
            e.printStackTrace();
            NotificationUtils.stopLockScreen(true);
            unregisterOverlayReceiver();
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Clears isShown first. Removing the view and then nulling it makes a second call do nothing,
     * and a removal error is only printed.
     */
    private void hideDialog() {
        isShown = false;
        try {
            if (mView != null && mWindowManager != null) {
                mWindowManager.removeView(mView);
                mView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes this a foreground service with an ongoing notification that shows the address text;
     * tapping it opens ContractorDashBoardNew. Failures go to Crashlytics and the service carries
     * on.
     */
    private void showNotification() {
        try {
            PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID,
                    new Intent(this, ContractorDashBoardNew.class), 0);
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_notification);
            // NotificationCompat uses the channel id on Android O and later.
            String channelId = NotificationUtils.createNotificationChannel(this);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
            mBuilder.setContentTitle(getString(R.string.app_name))
                    .setContentText(address)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(icon)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setGroup("Alarm")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(address))
                    .setOngoing(true);
            startForeground(NOTIFICATION_ID, mBuilder.build());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Handles screen broadcasts while registered. Screen on shows the overlay again, which
     * restarts sound and countdown. Screen off and unlock silence it and remove the overlay, while
     * the service and receiver stay alive.
     */
    private BroadcastReceiver overlayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "[onReceive]" + action);
            Log.i("LockScreenService", "BroadcastReceiver");
            // Null or empty actions are ignored.
            if (action == null || action.equalsIgnoreCase("")) return;

            switch (action) {
                case Intent.ACTION_SCREEN_ON: {
                    // isShown stops a screen-on from rebuilding an overlay that is still attached.
                    // After screen off or unlock it is false, so the alarm shows again.
                    if (!isShown) {
                        showDialog();
                    }
                    Log.i("LockScreenService", "ACTION_SCREEN_ON");
                    break;
                }
                case Intent.ACTION_SCREEN_OFF:
                    // Stop ends the sound and timer. The service keeps running, so the next
                    // screen-on shows the alarm again.
                    LockScreenService.this.Stop();
                    hideDialog();
                    Log.i("LockScreenService", "ACTION_SCREEN_OFF");
                    break;
                // USER_PRESENT arrives after the keyguard is unlocked, and the overlay is dropped
                // the same way.
                case Intent.ACTION_USER_PRESENT:
                    LockScreenService.this.Stop();
                    hideDialog();
                    Log.i("LockScreenService", "ACTION_USER_PRESENT");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Unregisters the receiver, which also stops sound and timer and removes the overlay, before
     * the framework destroys the service.
     */
    @Override
    public void onDestroy() {
        Log.i("LockScreenService", "onDestroy");
        unregisterOverlayReceiver();
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    /**
     * Called on each start command and from the travel-time check. Registration errors are only
     * printed.
     */
    private void registerOverlayReceiver() {
        try {
            Log.i("LockScreenService", "registerOverlayReceiver");
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(overlayReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop and hideDialog run before unregistering, so the alarm still ends when the receiver was
     * not registered and unregisterReceiver throws IllegalArgumentException.
     */
    private void unregisterOverlayReceiver() {
        try {
            Stop();
            hideDialog();
            unregisterReceiver(overlayReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The task is cancelled before the timer, and both are nulled so the next showDialog builds a
     * new pair.
     */
    private void stopTimer() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Releasing frees the native player. Nulling it makes later calls skip it.
     */
    private void stopSound() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The new player is prepared and started only when the alarm stream volume is above zero. At
     * zero it keeps its data source but never plays.
     */
    private void playSound(Context context, Uri alert) {
        // An earlier player is stopped if it is still playing, and always released.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                // prepare is synchronous and blocks the calling thread until the source is ready.
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (IOException e) {
            // Only IOException is handled here. The overlay then stays up without sound.
            Log.e(TAG, "playSound", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Falls back from the default alarm sound to the notification sound, then to the ringtone. It
     * returns null when none of them is set.
     */
    private Uri getAlarmUri() {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        return alert;
    }

    /**
     * Clears isShown and stops sound and countdown in separate try blocks, so one failure does not
     * skip the other. The overlay itself stays until hideDialog runs.
     */
    private void Stop() {
        isShown = false;
        try {
            stopSound();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            stopTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a background thread, asks the directions service for the car travel time from the last
     * known location to the booking. It then either shows the alarm now or hands rescheduling back
     * to ContractorDashBoardNew, and runs only when the stored real travel time is not zero.
     */
    private void getDistanceAndDurationFromGoogle() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the same stored identifiers as showDialog and overwrites the static
                // copies.
                SharedPreferences settings = getSharedPreferences("lock_screen_arrive_now", 0);
                booking_id = settings.getInt("booking_id", 0);
                visit_id = settings.getInt("visit_id", 0);
                is_base = settings.getInt("is_base", 1);
                BookingDashboard bookingDashboard = BookingDashboard.getBookingDashboardByBookingVisitId(booking_id, visit_id, is_base);
                if (bookingDashboard != null) {
                    if (bookingDashboard.getBooking().getRealTravelTime() != 0) {
                        Utils.sdfTime24hours.setTimeZone(TimeZone.getDefault());
                        Location location = SmartLocation.with(MainApplication.getContext()).location().getLastLocation();
                        double latitude = 0.0, longitude = 0.0;
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                        // The origin is 0.0, 0.0 when there is no last location fix, and the car
                        // mode string selects driving.
                        LocationResponse locationDetails = RequestWrapper.getDistanceAndDurationFromGoogle(latitude,
                                longitude, bookingDashboard.getBooking().getLat(), bookingDashboard.getBooking().getLon(), BookingAttendancee.CAR_MODE_STRING);
                        // A null, route-less or leg-less response falls back to showing the alarm.
                        if (locationDetails != null && locationDetails.getRoutes() != null) {
                            if (!locationDetails.getRoutes().isEmpty()) {
                                List<LegsResponse> legs = locationDetails.getRoutes().get(0).getLegs();
                                if (legs != null && !legs.isEmpty()) {
                                    //real_travel_time in minutes
                                    int real_travel_time = (int) Math.ceil((double) ((double) legs.get(0).getDuration().getValue() / 60.0));
                                    // The new travel time is stored on the Booking before the
                                    // comparison.
                                    Booking.updateRealTravelTime(bookingDashboard.getBooking().getId(), real_travel_time);
                                    Calendar nowTimeInUTC = java.util.Calendar.getInstance();
                                    nowTimeInUTC.setTimeZone(TimeZone.getDefault());
                                    nowTimeInUTC.add(java.util.Calendar.MINUTE, real_travel_time);
                                    Date startDate = bookingDashboard.getBookingMultipleDays().getDateStart();
                                    long startDateLong = startDate.getTime();
                                    // The threshold subtracts real_travel_time and 600000 from the
                                    // visit start in milliseconds. It is compared with the current
                                    // time plus real_travel_time minutes.
                                    long longBeforeStartForSafeAttendance = startDateLong - real_travel_time - 600000; // 10 minutes margin
                                    long now_time = nowTimeInUTC.getTimeInMillis();
                                    // At or past the threshold the alarm is shown. Otherwise it is
                                    // stopped and ContractorDashBoardNew.prepareLeaveNowAlarms is
                                    // asked to set the alarms again.
                                    if (longBeforeStartForSafeAttendance <= now_time) {
                                        Log.i("LockScreenService", "run the alarm");
                                        registerOverlayReceiver();
                                        showDialog();
                                    } else {
                                        Log.i("LockScreenService", "stop the alarm and run it again with the new real travel time");
                                        LockScreenService.this.Stop();
                                        NotificationUtils.stopLockScreen(true);
                                        ContractorDashBoardNew.prepareLeaveNowAlarms();
                                    }
                                } else {
                                    Log.i("LockScreenService", "run the alarm");
                                    registerOverlayReceiver();
                                    showDialog();
                                }
                            } else {
                                Log.i("LockScreenService", "run the alarm");
                                registerOverlayReceiver();
                                showDialog();
                            }
                        } else {
                            Log.i("LockScreenService", "run the alarm");
                            registerOverlayReceiver();
                            showDialog();
                        }
                    }
                }
            }
        }).start();
    }
}
