/*
 * Runs a foreground location-tracking service for as long as today has booking visits that need
 * action. onStartCommand restores the logged-in user and checks today's visits. If any visit
 * qualifies, it schedules a single-thread timer that calls checkPermissionAndSendLocation once per
 * configured interval. That call moves to the main looper, where getAndSendLocation takes one fix,
 * builds tracking data for each visit, uploads it with the coordinates on a worker thread, and
 * then has LocationDetectorAutoCheckOutCheckIn compare the fix with each booking site to write
 * automatic attendance records. The timer, the last fix and the application context are fields
 * shared by these steps, and stopService tears everything down whenever a check fails.
 */
package au.jallemex.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.SplashScreenActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.User;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingServiceNew extends Service {

    /**
     * Single-thread scheduler that drives the periodic location runs. Null means nothing is
     * scheduled; onStartCommand relies on that to avoid scheduling a second timer, and stopService
     * relies on it to know whether anything needs shutting down.
     */
    ScheduledExecutorService timerService;
    /**
     * Most recent fix, written by isDifferentThanLastLocation before the auto check-in pass and
     * the return notification read it; it stays null until the first fix arrives.
     */
    Location lastKnownLocation;
    /**
     * Application context stored by onStartCommand; both booking notification methods read their
     * strings through it, so they depend on onStartCommand having run first.
     */
    Context context;

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context with the locale chosen through LocaleManager, so resources looked
        // up through this service's own context follow the app language.
        super.attachBaseContext(LocaleManager.setLocale(context));
    }

    /**
     * Builds the persistent tracking notification and promotes the service to the foreground with
     * it, so the platform keeps the started service running; tapping the notification opens the
     * splash screen.
     */
    private void runAsForeground() {
        String channelID;
        // From Android O a notification must belong to a channel, so one is created first; on
        // older versions the app name string is only passed through and the channel id is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channelID = createNotificationChannel();
        } else {
            channelID = MainApplication.getContext().getResources().getString(R.string.app_name);
        }

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

        Intent notificationIntent = new Intent(this, SplashScreenActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and
        // just refresh its intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, channelID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(icon)
                .setContentTitle(MainApplication.getContext().getResources().getString(R.string.app_name))
                .setContentText(MainApplication.getContext().getResources().getString(R.string.tracking_contractor_location_Service))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(MainApplication.getContext().getResources().getString(R.string.tracking_contractor_location_Service)))
                .setContentIntent(pendingIntent)
                .build();

        // Masking with 28 one-bits keeps only the low bits of the clock, so the cast to int is
        // never negative; for example 0x123456789 becomes 0x3456789. A later call normally gets a
        // different id because the clock has moved on.
        int notificationId = (int) (System.currentTimeMillis() & 0xFFFFFFFL);
        startForeground(notificationId, notification);

    }

    /**
     * Creates the channel used by every notification in this service, with the app name string as
     * its id. The platform accepts a repeat creation with an existing id, which is why each
     * notification method can call this freely.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String channelId = MainApplication.getContext().getResources().getString(R.string.app_name);
        String channelName = "Tracking Background Service";
        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLightColor(Color.BLUE);
        // Private lockscreen visibility hides the notification's content on a secure lock screen.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, so the channel is registered only when a manager
        // exists; the id is returned in both cases.
        if (manager != null) {
            manager.createNotificationChannel(notificationChannel);
        }
        return channelId;
    }

    /**
     * Decides on each start whether tracking should run. Every path returns
     * START_REDELIVER_INTENT, so if the process is killed the platform restarts the service with
     * the last intent and these checks run again.
     */
    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // Reloads the stored user into MainApplication, because a restarted process has no
        // logged-in user for the interval settings and the later null checks. A failure is
        // reported to Crashlytics and the method carries on.
        try {
            User user = User.getUserDataBase();
            if (user != null) {
                MainApplication.setLoginUser(user);
            }
            this.context = getApplicationContext();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        // If no visit needs action today, the whole service shuts down instead of staying idle.
        List<BookingMultipleDays> bookingMultipleDaysList = BookingMultipleDays.getTodayDatesWithAction();
        if (bookingMultipleDaysList == null || bookingMultipleDaysList.isEmpty()) {
            stopService();
            return START_REDELIVER_INTENT;
        } else {
            boolean isVirtualOrOfficeBooking = false;
            // Looks for at least one visit whose booking has business address 0 and a business
            // type other than virtual. The first match is enough, so the loop breaks there, and
            // visits without a booking are passed over.
            for (BookingMultipleDays bookingMultipleDay : bookingMultipleDaysList) {
                if (bookingMultipleDay.getBooking() != null) {
                    Booking booking = bookingMultipleDay.getBooking();
                    if (booking.getBusiness_address() == 0 && booking.getBusiness_type() != Booking.BusinessType.virtual) {
                        isVirtualOrOfficeBooking = true;
                        break;
                    }
                }
            }
            // When no visit matches, the method returns without scheduling a timer or going
            // foreground.
            if (!isVirtualOrOfficeBooking) {
                return START_REDELIVER_INTENT;
            } else {
                // Records in shared preferences that tracking is on; stopService writes false to
                // the same flag.
                SharedPreferenceConstant.setSharedPreferenceStartTracking(this, true);
                // 60 stays as the interval when the user's setting is missing or is not a whole
                // number; text such as "abc" makes parseInt throw and leaves 60.
                int interval = 60;
                try {
                    interval = Integer.parseInt(MainApplication.getLoginUser().getSend_fieldworker_location_every());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The null check stops repeated start commands from stacking timers; an existing
                // timer keeps its original period even if the user's setting has changed since.
                if (timerService == null) {
                    timerService = Executors.newSingleThreadScheduledExecutor();
                    // An initial delay of 0 makes the first location run happen at once, and the
                    // period is the interval converted to seconds using the user's time unit. On a
                    // single thread, a run that overruns delays the next one rather than
                    // overlapping it.
                    timerService.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            // request and send the location once per configured interval
                            checkPermissionAndSendLocation();
                        }
                    }, 0, Utils.convertToSeconds(interval, MainApplication.getLoginUser().getSend_fieldworker_location_time_unit()),
                            TimeUnit.SECONDS);
                }
                // Foreground promotion happens after scheduling, and on every start that
                // qualifies, including starts where the timer already existed.
                runAsForeground();
                return START_REDELIVER_INTENT;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calling the shared cleanup here means a destroy started by the system also cancels the
        // timer and clears the preference flag.
        stopService();
    }

    /**
     * Shutdown path used by every failure branch: it cancels the timer, marks tracking off,
     * removes the foreground notification and asks the platform to stop the service. On a repeated
     * call timerService is already null, so only the flag, foreground and stop steps run again.
     */
    public void stopService() {
        if (timerService != null) {
            // shutdown lets a run already in progress finish but starts no further periodic runs;
            // clearing the field lets a later onStartCommand schedule a fresh timer.
            timerService.shutdown();
            timerService = null;
        }
        SharedPreferenceConstant.setSharedPreferenceStartTracking(this, false);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Runs on the timer thread once per period. A missing user stops the service at once;
     * otherwise the permission check and the location request are posted to the main thread
     * instead of running on the timer thread.
     */
    private void checkPermissionAndSendLocation() {
        Log.i("onLocationChanged", "checkGPS");
        if (MainApplication.getLoginUser() == null) {
            stopService();
        } else {
            Handler mainHandler = new Handler(MainApplication.getContext().getMainLooper());
            mainHandler.post(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void run() {
                    try {
                        // Runtime location permission exists only from Android M, so older
                        // versions go straight to the fix. On M and later, a revoked permission
                        // ends tracking entirely rather than skipping one run.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (CheckAndRequestPermission.hasLocationPermission()) {
                                getAndSendLocation();
                            } else {
                                stopService();
                            }
                        } else {
                            getAndSendLocation();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Takes one location fix and turns it into an upload followed by an auto check-in pass. It
     * posts to the main looper again, so when called from checkPermissionAndSendLocation the work
     * runs in a later main-thread message. If location services are off, or no provider is
     * available, the service stops instead of retrying next period.
     */
    public void getAndSendLocation() {
        Handler mainHandler = new Handler(MainApplication.getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SmartLocation.with(TrackingServiceNew.this).location().state().locationServicesEnabled()) {
                    if (SmartLocation.with(TrackingServiceNew.this).location().state().isAnyProviderAvailable()) {
                        // oneFix requests a single update, so each call leads to at most one run
                        // of the listener below.
                        SmartLocation.with(TrackingServiceNew.this).location()
                                .oneFix()
                                .start(new OnLocationUpdatedListener() {
                                    @Override
                                    public void onLocationUpdated(final Location location) {
                                        try {
                                            Date date;
                                            // Formatting now with the date-only format and parsing
                                            // it back gives the start of today, so the comparisons
                                            // below ignore the time of day.
                                            String currentDate = Utils.dateWithoutTime.format(new Date());
                                            date = Utils.dateWithoutTime.parse(currentDate);
                                            JSONArray jsonArrayTrackingData = new JSONArray();
                                            // The visit list is reloaded for each fix, so visits
                                            // that no longer need action drop out; when none
                                            // remain the service stops.
                                            List<BookingMultipleDays> jobs = BookingMultipleDays.getTodayDatesWithAction();
                                            if (jobs == null || jobs.isEmpty()) {
                                                stopService();
                                            } else {
                                                for (BookingMultipleDays b : jobs) {
                                                    if (date != null) {
                                                        try {
                                                            // A visit is skipped when it has no booking or when
                                                            // its end date, also cut to a day, is before today.
                                                            // For example, on day 5 a visit ending on day 4 is
                                                            // skipped, while one ending on day 5 still counts
                                                            // because after() is false for equal days.
                                                            if (b.getBooking() == null || date.after(Utils.dateWithoutTime.parse(Utils.dateWithoutTime.format(b.getDateEnd())))) {
                                                                continue;
                                                            }
                                                            JSONObject bookingData = new JSONObject();
                                                            bookingData.put("booking_id", b.getBooking().getId());
                                                            // Base entries are reported with visit_id "0" and
                                                            // other entries with their own id, both as strings,
                                                            // and is_base "1" or "0" tells them apart.
                                                            if (b.is_base()) {
                                                                bookingData.put("is_base", "1");
                                                                bookingData.put("visit_id", "0");
                                                            } else {
                                                                bookingData.put("is_base", "0");
                                                                bookingData.put("visit_id", b.getId() + "");
                                                            }
                                                            jsonArrayTrackingData.put(bookingData);
                                                        } catch (JSONException ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                }
                                                // Because of &&, the location check runs only when
                                                // at least one visit produced data. That check
                                                // stores the fix in lastKnownLocation, which the
                                                // auto check-in pass called next reads, so these two
                                                // calls must stay in this order. With no data the
                                                // service stops.
                                                if (jsonArrayTrackingData.length() > 0 && isDifferentThanLastLocation(location)) {
                                                    sendLocationToServer(location, jsonArrayTrackingData);
                                                    LocationDetectorAutoCheckOutCheckIn();
                                                } else {
                                                    stopService();
                                                }
                                            }
                                        } catch (ParseException ex) {
                                            // A parse failure on today's date abandons this fix
                                            // and leaves the service running.
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                    } else {
                        stopService();
                    }
                } else {
                    stopService();
                }
            }
        });
    }

    /**
     * Uploads the fix and the tracking array on a new thread, so the network call stays off the
     * main thread. When MainApplication reports no connection, the fix is neither sent nor stored,
     * so it is lost. Coordinates go as their decimal string forms.
     */
    public void sendLocationToServer(final Location location, final JSONArray jsonArrayTrackingData) {
        if (MainApplication.isConnected) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RequestWrapper.sendContractorLocation(new FormBody.Builder()
                                .add("lat", location.getLatitude() + "")
                                .add("lon", location.getLongitude() + "")
                                .add("tracking_data", jsonArrayTrackingData.toString()));
                    } catch (Exception ex) {
                        // Upload failures are reported to Crashlytics and otherwise dropped; there
                        // is no retry.
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Stores the fix as lastKnownLocation and always returns true, so every fix with tracking data
     * is sent; no comparison with the previous fix happens here.
     */
    private boolean isDifferentThanLastLocation(Location location) {
        boolean result = true;
        lastKnownLocation = location;
        Log.i("TrackingServiceNew", "lastKnownLocation lat = " + lastKnownLocation.getLatitude() + " lon = " + lastKnownLocation.getLongitude());
        return result;
    }

    /**
     * Runs only for a user with auto check-in and check-out activated. On the main thread it walks
     * today's visits and measures the distance from lastKnownLocation to each booking's
     * coordinates. Using 500, in whatever unit getDistance returns, as the site radius, it writes
     * new attendance records: a check-out when a status-4 visit is left, a check-in when a
     * status-4 visit that was auto checked out is entered again, and a check-in without
     * notification when a visit of any other status is first approached.
     */
    private void LocationDetectorAutoCheckOutCheckIn() {
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isActivate_auto_checkin_checkout()) {
            Handler mainHandler = new Handler(MainApplication.getContext().getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<BookingMultipleDays> jobs = BookingMultipleDays.getTodayDatesWithAction();
                        if (jobs != null && !jobs.isEmpty()) {
                            for (BookingMultipleDays bookingMultipleDays : jobs) {
                                Booking booking = bookingMultipleDays.getBooking();
                                // Looks up the stored attendance for this visit by visit id, base
                                // flag and booking id; when there is none, a new empty record is
                                // used so the flag reads below still have an object.
                                BookingAttendancee bookingAttendance = booking != null
                                        ? BookingAttendancee.getByVisitID(bookingMultipleDays.getId(),
                                        bookingMultipleDays.is_base(), booking.getId())
                                        : null;
                                if (bookingAttendance == null) {
                                    bookingAttendance = new BookingAttendancee();
                                }
                                if (booking != null) {
                                    double bookingLat = booking.getLat();
                                    double lon = booking.getLon();
                                    boolean is_auto_checked_in_without_confirmation = bookingAttendance.isLocal_auto_checked_in_without_confirmations();
                                    // Distance between the latest fix and the booking's own
                                    // coordinates.
                                    double distance = BookingAttendancee.getDistance(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(),
                                            bookingLat, lon);
                                    // Status 4 visits go through the leave-and-return cycle;
                                    // visits of any other status only ever get the first check-in.
                                    if (bookingMultipleDays.getScheduled_visit_job_status() == 4) {
                                        boolean checked_out = bookingAttendance.isLocal_auto_checked_out();
                                        // Worked case: at distance 620 with no auto check-out flag
                                        // on the found record, a check-out is written; at 620 with
                                        // that flag already set, nothing is written.
                                        if (distance >= 500 && !checked_out) {
                                            // auto check out
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTimeZone(TimeZone.getDefault());
                                            Date now = cal.getTime();

                                            // The check-out record carries the visit keys, the
                                            // fix, the distance and the auto flag, and it sets
                                            // local_auto_checked_out to true on itself.
                                            BookingAttendancee attendanceNew = new BookingAttendancee();
                                            attendanceNew.setBooking(booking.getId());
                                            attendanceNew.setUser(MainApplication.getLoginUser().getUser_id());
                                            attendanceNew.setCheckCase(BookingAttendancee.CHECK_OUT);
                                            attendanceNew.setCheck_out_time(now);
                                            attendanceNew.setCheck_out_lat(lastKnownLocation.getLatitude());
                                            attendanceNew.setCheck_out_lon(lastKnownLocation.getLongitude());
                                            attendanceNew.setCheck_out_distance(distance);
                                            attendanceNew.setNotes("auto check out");
                                            attendanceNew.setIs_auto_checkin_checkout(1);
                                            attendanceNew.setIs_base(bookingMultipleDays.is_base());
                                            attendanceNew.setVisit_id(bookingMultipleDays.getId());
                                            attendanceNew.setLocal_auto_checked_out(true);

                                            // When online, the record is marked synced and posted
                                            // on a worker thread; when offline it is saved
                                            // unsynced. In both cases save runs here on the main
                                            // thread, and the notification follows.
                                            if (MainApplication.isConnected) {
                                                attendanceNew.setIs_synced(1);
                                                Thread thread = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        String checkOutTimeFormatted = Utils.sdfDateTimeToSend.format(attendanceNew.getCheck_out_time());
                                                        RequestWrapper.postCheckOut(attendanceNew, checkOutTimeFormatted);
                                                    }
                                                });
                                                thread.start();
                                            } else {
                                                attendanceNew.setIs_synced(0);
                                            }
                                            attendanceNew.save();
                                            // Tells the user they left the site; tapping the
                                            // notification opens the booking details.
                                            sendNotification(booking);
                                        } else {
                                            // Worked case: when the found record has the auto
                                            // check-out flag, a fix at distance 120 writes a
                                            // check-in with both auto flags set and
                                            // local_auto_checked_out cleared on the new record; at
                                            // 120 without that flag this branch writes nothing.
                                            if (distance < 500 && checked_out) {
                                                // auto check in without confirmations
                                                Calendar cal = Calendar.getInstance();
                                                cal.setTimeZone(TimeZone.getDefault());
                                                Date now = cal.getTime();

                                                BookingAttendancee attendanceNew = new BookingAttendancee();
                                                attendanceNew.setBooking(booking.getId());
                                                attendanceNew.setUser(MainApplication.getLoginUser().getUser_id());
                                                attendanceNew.setCheckCase(BookingAttendancee.CHECK_IN);
                                                attendanceNew.setCheck_in_time(now);
                                                attendanceNew.setCheck_in_lat(lastKnownLocation.getLatitude());
                                                attendanceNew.setCheck_in_lon(lastKnownLocation.getLongitude());
                                                attendanceNew.setCheck_in_distance(distance);
                                                attendanceNew.setNotes("auto check in without confirmations");
                                                attendanceNew.setIs_auto_checkin_checkout(1);
                                                attendanceNew.setIs_auto_checkin_without_confirmation(1);
                                                attendanceNew.setIs_base(bookingMultipleDays.is_base());
                                                attendanceNew.setVisit_id(bookingMultipleDays.getId());
                                                attendanceNew.setLocal_auto_checked_out(false);
                                                attendanceNew.setLocal_auto_checked_in_without_confirmations(true);

                                                if (MainApplication.isConnected) {
                                                    // is_synced is set before the thread starts, so
                                                    // save() on the main thread always stores 1.
                                                    attendanceNew.setIs_synced(1);
                                                    Thread thread = new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            String checkInTimeFormatted = Utils.sdfDateTimeToSend.format(attendanceNew.getCheck_in_time());
                                                            RequestWrapper.postCheckIn(attendanceNew, checkInTimeFormatted);
                                                        }
                                                    });
                                                    thread.start();
                                                } else {
                                                    attendanceNew.setIs_synced(0);
                                                }
                                                attendanceNew.save();
                                                // Unlike the check-in for other statuses, this one
                                                // also posts a notification carrying the fix, the
                                                // distance and the visit keys to the details screen.
                                                sendNotificationForAutoCheckInWithConfirmation(booking, distance, bookingMultipleDays.getId(), bookingMultipleDays.is_base());
                                            }
                                        }

                                    } else {
                                        // For visits of any other status, the first fix closer
                                        // than 500 writes a check-in unless the found record
                                        // already has the without-confirmation flag; this check-in
                                        // posts no notification.
                                        if (distance < 500 && !is_auto_checked_in_without_confirmation) {
                                            // auto check in without confirmations
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTimeZone(TimeZone.getDefault());
                                            Date now = cal.getTime();
                                            BookingAttendancee attendanceNew = new BookingAttendancee();
                                            attendanceNew.setBooking(booking.getId());
                                            attendanceNew.setUser(MainApplication.getLoginUser().getUser_id());
                                            attendanceNew.setCheckCase(BookingAttendancee.CHECK_IN);
                                            attendanceNew.setCheck_in_time(now);
                                            attendanceNew.setCheck_in_lat(lastKnownLocation.getLatitude());
                                            attendanceNew.setCheck_in_lon(lastKnownLocation.getLongitude());
                                            attendanceNew.setCheck_in_distance(distance);
                                            attendanceNew.setNotes("auto check in without confirmations");
                                            attendanceNew.setIs_auto_checkin_checkout(1);
                                            attendanceNew.setIs_auto_checkin_without_confirmation(1);
                                            attendanceNew.setIs_base(bookingMultipleDays.is_base());
                                            attendanceNew.setVisit_id(bookingMultipleDays.getId());
                                            attendanceNew.setLocal_auto_checked_in_without_confirmations(true);
                                            if (MainApplication.isConnected) {
                                                attendanceNew.setIs_synced(1);
                                                Thread thread = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        String checkInTimeFormatted = Utils.sdfDateTimeToSend.format(attendanceNew.getCheck_in_time());
                                                        RequestWrapper.postCheckIn(attendanceNew, checkInTimeFormatted);
                                                    }
                                                });
                                                thread.start();
                                            } else {
                                                attendanceNew.setIs_synced(0);
                                            }
                                            attendanceNew.save();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception abandons the remaining visits in this pass and is only
                        // printed.
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Posts the auto check-out notification for a booking. Its strings come through the context
     * field, so onStartCommand must already have stored it. The id is the booking id plus the
     * service id, so 10 and 3 give 13, and a later check-out for the same booking replaces the
     * earlier notification.
     */
    private void sendNotification(Booking booking) {
        String CHANNEL_ID;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = createNotificationChannel();
        } else {
            CHANNEL_ID = MainApplication.getContext().getResources().getString(R.string.app_name);
        }
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        // The message joins the left-site text, the booking number, the "at" text and the booking
        // address with spaces.
        String checkOutMessage = context.getString(R.string.locationDetectorService_left_booking_site)
                + " " + booking.getBooking_num() + " " +
                context.getString(R.string.at) + " " + booking.getBooking_address();

        mBuilder.setContentTitle(context.getString(R.string.locationDetectorService_checked_out));
        mBuilder.setContentText(checkOutMessage);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(checkOutMessage));
        mBuilder.setLargeIcon(icon);

        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setTicker(getResources().getString(R.string.app_name));
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // With auto cancel off, the notification stays in the tray after it is tapped.
        mBuilder.setAutoCancel(false);

        Intent notificationIntent = new Intent(this, BookingDetailesActivityNew.class);
        notificationIntent.putExtra("bookingIDFromLocationDetector", booking.getId());
        // The notification id doubles as the request code, so each booking's notification keeps
        // its own PendingIntent and extras.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), booking.getId() + booking.getServiceId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        if (mNotificationManager != null) {
            mNotificationManager.notify(booking.getId() + booking.getServiceId(), mBuilder.build());
        }
    }

    /**
     * Posts the notification for a return to a site after an auto check-out. Both its id and its
     * request code are the booking id plus the contractor id. FLAG_UPDATE_CURRENT replaces the
     * extras on an existing PendingIntent with the same code, so the newest return's values reach
     * the details screen.
     */
    private void sendNotificationForAutoCheckInWithConfirmation(Booking booking, double distance, int visit_id, boolean is_base) {
        String CHANNEL_ID;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = createNotificationChannel();
        } else {
            CHANNEL_ID = MainApplication.getContext().getResources().getString(R.string.app_name);
        }
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        // Epoch milliseconds of this moment, passed as an extra; the same instant is formatted
        // into the message text.
        long dateFromLocationDetector = cal.getTimeInMillis();
        String checkInMessage = context.getString(R.string.locationDetectorService_return_booking_site)
                + " " + booking.getBooking_num() + " (" + booking.getBooking_address() + ") " +
                context.getString(R.string.at) + " " + Utils.getTimeFormat().format(cal.getTime())
                + " " + context.getString(R.string.locationDetectorService_check_in_again);

        mBuilder.setContentTitle(context.getString(R.string.check_ins));

        mBuilder.setContentText(checkInMessage);
        mBuilder.setLargeIcon(icon);

        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setTicker(getResources().getString(R.string.app_name));
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(checkInMessage));
        mBuilder.setAutoCancel(false);

        Intent notificationIntent = new Intent(this, BookingDetailesActivityNew.class);
        notificationIntent.putExtra("bookingIDFromLocationDetector", booking.getId());
        notificationIntent.putExtra("dateFromLocationDetector", dateFromLocationDetector);
        // lastKnownLocation is already set here, because this method is reached only from the auto
        // check-in pass, which has read it.
        notificationIntent.putExtra("lat", lastKnownLocation.getLatitude());
        notificationIntent.putExtra("lon", lastKnownLocation.getLongitude());
        notificationIntent.putExtra("distance", distance);
        notificationIntent.putExtra("visit_id", visit_id);
        notificationIntent.putExtra("is_base", is_base);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), booking.getId() + booking.getContractor_id(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        if (mNotificationManager != null) {
            mNotificationManager.notify(booking.getId() + booking.getContractor_id(), mBuilder.build());
        }
    }

    /**
     * The service is only started, never bound; returning null refuses any bind request.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
