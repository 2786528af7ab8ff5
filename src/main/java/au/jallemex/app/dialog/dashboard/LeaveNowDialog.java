/*
 * Shows a dialog where a contractor picks the time they expect to reach a booking, then records
 * that they are leaving for it. When the dialog opens, the time picker is filled in one of two
 * ways: when isGranted is true, from a route duration fetched on a background thread; otherwise,
 * from the current time plus 30 minutes. Confirming checks location permission, location services
 * and connectivity in that order. When online, sendContractorLocation sends the customer notice
 * and the status 2 update from a worker thread; when offline, or when that update fails,
 * leaveNowOfflineErrorAction writes status 2 to the local tables instead. Most outcomes then set
 * the arrival alarm, notify the callback, open NavigateDialog and dismiss; setData must run before
 * the dialog is built, because every path reads what it stores.
 */
package au.jallemex.app.dialog.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.Location.LegsResponse;
import au.jallemex.app.api.respone.Location.LocationResponse;
import au.jallemex.app.api.respone.Location.RoutesResponse;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.SmsJobStatus;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.receiver.ArrivedJobAlarmReceiver;
import au.jallemex.app.service.GPSTracker;
import au.jallemex.app.service.TrackingServiceNew;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.nlopez.smartlocation.SmartLocation;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;

/**
 * Inputs live in plain fields set by setData rather than in fragment arguments, so a fragment
 * recreated by the system starts with them null; a null booking then makes onCreateDialog dismiss.
 */
public class LeaveNowDialog extends DialogFragment {
    /**
     * Source of the chosen arrival hour and minute; both time-filling paths write it, and confirm,
     * the local write and the SMS job read it.
     */
    private TimePicker timePicker;
    /**
     * tv_error is only toggled by the time listener when the picked time is not after now; confirm
     * does not look at it.
     */
    private TextView tv_confirm, tv_cancel, tv_error;
    /**
     * progressBar2 and tv_confirm swap visibility while a leave-now write is in progress.
     */
    private ProgressBar progressBar2;
    /**
     * Loading overlay shown, with scrollView hidden, while the route duration is fetched.
     */
    private ViewGroup rlProgressBarGetDirection;
    /**
     * Every confirm path reads getBooking and getBookingMultipleDays from this; when either is
     * null, those paths dismiss with a generic error.
     */
    private BookingDashboard bookingDashboard;
    /**
     * Gets onSuccess after status 2 is written, either locally or by the server; may be null.
     */
    private GeneralCallback generalCallback;
    /**
     * This holds the dashboard passed to setData for this dialog instance only.
     */
    private ContractorDashBoardNew contractorDashBoardNew;

    private ScrollView scrollView;
    /**
     * Replaced on each route fetch by checkGPS; its latitude and longitude go into every status
     * write.
     */
    private GPSTracker gps;
    /**
     * Picks route lookup over the fixed 30 minute default, and gates startSendLocation; confirm
     * sets it true once permission and location checks pass.
     */
    private boolean isGranted;


    /**
     * Creates the dialog and hands over its inputs through setData before the caller shows it.
     */
    public static DialogFragment getInstance(ContractorDashBoardNew cdbn, BookingDashboard bookingDashboard, boolean isGranted, GeneralCallback generalCallback) {
        LeaveNowDialog div = new LeaveNowDialog();
        div.setData(cdbn, bookingDashboard, isGranted, generalCallback);
        return div;
    }

    /**
     * Creates the first GPSTracker from the given dashboard activity, which confirm, the local
     * write and the status request all read.
     */
    public void setData(ContractorDashBoardNew _c, BookingDashboard bookingDashboard, boolean isGranted, GeneralCallback generalCallback) {
        contractorDashBoardNew = _c;
        this.bookingDashboard = bookingDashboard;
        this.generalCallback = generalCallback;
        this.isGranted = isGranted;
        gps = new GPSTracker(contractorDashBoardNew);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog window appears.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The content is set on the Dialog window in onCreateDialog, so the fragment itself
        // returns the default view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog is built and given the inflated layout as its window content further
        // down.
        final Dialog dialog = new Dialog(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.leave_now_layout, null);


        timePicker = view.findViewById(R.id.timePicker);
        TextView tvRefresh = view.findViewById(R.id.tv_refresh);
        tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        progressBar2 = view.findViewById(R.id.progressBar2);
        rlProgressBarGetDirection = view.findViewById(R.id.rlProgressBarGetDirection);
        scrollView = view.findViewById(R.id.leave_now_layout_scrollView);

        tv_error = view.findViewById(R.id.tv_error);

        try {

            // dismissAllowingStateLoss is used because this runs during creation; the rest of the
            // method still wires up the views.
            if (bookingDashboard == null || bookingDashboard.getBooking() == null) {
                /**
                 * When bookingDashboard is null
                 * */
                dismissAllowingStateLoss();
            } else {

                // Confirm and refresh text take the colour tied to the booking's current status.
                int color_status = AllowedBookingStatus.getColorByStatus(bookingDashboard.getBooking().getStatus());
                tv_confirm.setTextColor(color_status);
                tvRefresh.setTextColor(color_status);
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        // The dialog starts with confirm visible and its spinner hidden.
        progressBar2.setVisibility(View.GONE);
        tv_confirm.setVisibility(View.VISIBLE);

        // Fills the picker right away: with the route duration when isGranted is true, and with
        // now plus 30 minutes otherwise.
        if (isGranted) {
            getDistanceAndDurationFromGoogle();
        } else {
            add30MinToCurrentTime();
        }

        // Refresh repeats the same choice, so a new GPS fix or a new default replaces the shown
        // time.
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGranted) {
                    getDistanceAndDurationFromGoogle();
                } else {
                    add30MinToCurrentTime();
                }
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });


        // Only shows or hides the warning. The picked hour and minute are placed on today's date,
        // so a time after midnight counts as past. For example, at 23:50, picking 00:10 gives
        // today at 00:10, which is before now, so tv_error shows.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                Calendar selectedTimePicker = Calendar.getInstance();
                // getHour and getMinute exist from API 23; older devices use the deprecated
                // getters with the same meaning.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    selectedTimePicker.set(Calendar.HOUR_OF_DAY, view.getHour());
                    selectedTimePicker.set(Calendar.MINUTE, view.getMinute());
                } else {
                    selectedTimePicker.set(Calendar.HOUR_OF_DAY, view.getCurrentHour());
                    selectedTimePicker.set(Calendar.MINUTE, view.getCurrentMinute());
                }

                Calendar currentTime = Calendar.getInstance();

                if (currentTime.before(selectedTimePicker)) {
                    tv_error.setVisibility(View.GONE);
                } else {
                    tv_error.setVisibility(View.VISIBLE);
                }
            }
        });


        // Each failed check returns before anything is written, so the user can tap again after
        // granting permission or turning on location.
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!CheckAndRequestPermission.hasLocationPermission()) {
                        CheckAndRequestPermission.requestLocationPermissionLeaveNow(contractorDashBoardNew);
                        return;
                    }

                    // Location services off: asks the user to enable GPS, creating the tracker
                    // first if none exists.
                    if (!SmartLocation.with(contractorDashBoardNew).location().state().locationServicesEnabled()) {
                        if (gps == null) {
                            gps = new GPSTracker(contractorDashBoardNew);
                        }
                        gps.enablingGPS();
                        return;
                    }


                    // Offline: sets isGranted first so that startSendLocation inside
                    // leaveNowOfflineErrorAction starts tracking, then writes locally with
                    // isBtnClick true, which also queues the SMS job.
                    if (!MainApplication.isConnected) {

                        isGranted = true;
                        leaveNowOfflineErrorAction(true);
                        return;
                    }


                    // Cancel stays disabled until a UI callback in sendContractorLocation turns it
                    // back on; isGranted is set after the worker starts, and the success branch
                    // reads it later.
                    tv_cancel.setEnabled(false);
                    sendContractorLocation();
                    isGranted = true;


                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        });


        // A tap outside the dialog cancels it, just as the cancel button does.
        dialog.setCanceledOnTouchOutside(true);

        // The window rule that requestFeature must come before content is added is why the title
        // is removed before setContentView.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // The dialog spans the full screen width, and its height follows the layout.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);


        return dialog;
    }

    /**
     * Marks the visit as status 2 in the local database without the server. isBtnClick is true for
     * the offline tap. It is false after a failed server call, where the booking row is updated
     * and the scheduled status is queued, but no SMS.
     */
    private void leaveNowOfflineErrorAction(boolean isBtnClick) {

        // Missing booking or day data ends the dialog with the generic server error message and
        // writes nothing.
        if (bookingDashboard == null || bookingDashboard.getBooking() == null || bookingDashboard.getBookingMultipleDays() == null) {
            dismissAllowingStateLoss();
            MsgWrapper.MsgWrongFromServer();
            return;
        }

        // The spinner replaces confirm until the dialog is dismissed at the end.
        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);

        // Starts tracking only when isGranted is true; the offline tap sets it just before calling
        // here.
        startSendLocation();

        // This timestamp becomes the status time; in the isBtnClick branch the same calendar is
        // later changed to the picked time.
        Calendar calendar = Calendar.getInstance();
        // For a base day, the status and time are copied onto the parent booking as well. Other
        // days update only their own row. The visit location is read from gps at this moment.
        if (bookingDashboard.getBookingMultipleDays().is_base()) {


            bookingDashboard.getBookingMultipleDays().setScheduled_visit_job_status(2);
            bookingDashboard.getBooking().setScheduled_visit_job_status(2);

            bookingDashboard.getBookingMultipleDays().setJob_status_time(calendar.getTime());
            bookingDashboard.getBooking().setJob_status_time(calendar.getTime());
            bookingDashboard.getBookingMultipleDays().setVisit_latitude(gps.getLatitude());
            bookingDashboard.getBookingMultipleDays().setVisit_longitude(gps.getLongitude());

            // Saves the day row with its new status, time and coordinates.
            BookingMultipleDays.createOrupdateDate(bookingDashboard.getBookingMultipleDays());

        } else {

            bookingDashboard.getBookingMultipleDays().setScheduled_visit_job_status(2);
            bookingDashboard.getBookingMultipleDays().setJob_status_time(calendar.getTime());
            bookingDashboard.getBookingMultipleDays().setVisit_latitude(gps.getLatitude());
            bookingDashboard.getBookingMultipleDays().setVisit_longitude(gps.getLongitude());

            BookingMultipleDays.createOrupdateDate(bookingDashboard.getBookingMultipleDays());


        }

        // Both branches save the status record and the booking row; only the tap branch also
        // stores an SMS job and shows the offline message.
        if (isBtnClick) {

            // Stores the status 2 record locally, with the picked time as the visit time.
            saveOfflineTodayScheduledVisitJobStatus();

            // Saves the booking row; only a base day changed its fields above.
            bookingDashboard.getBooking().updateBooking();


            // The calendar keeps today's date and seconds, while hour and minute become the picked
            // time; that value is stored with the SMS job.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                calendar.set(Calendar.MINUTE, timePicker.getMinute());

            } else {
                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

            }


            // Stores an "on the way" SMS job for this booking and day, with the picked time.
            SmsJobStatus.saveSmsJobStatus(
                    bookingDashboard.getBooking().getId(),
                    calendar.getTime(),
                    "on the way",
                    bookingDashboard.getBookingMultipleDays().is_base(),
                    bookingDashboard.getBookingMultipleDays().getId());


            // The message is attached to the dashboard's bottom toolbar, so it stays visible after
            // this dialog closes.
            Snackbar.make(contractorDashBoardNew.toolbarBottom, MainApplication.sLastActivity.getString(R.string.No_Internet_Connection), Snackbar.LENGTH_LONG).show();
        } else {
            saveOfflineTodayScheduledVisitJobStatus();
            bookingDashboard.getBooking().updateBooking();
        }


        // Sets the arrival alarm for this booking day, the same call the online success branch
        // makes.
        ArrivedJobAlarmReceiver arrivedJobAlarmReceiver = new ArrivedJobAlarmReceiver();
        arrivedJobAlarmReceiver.setAlarm(MainApplication.getContext(),
                0, bookingDashboard.getBookingMultipleDays().getId(), bookingDashboard.getBookingMultipleDays());

        // Both this path and showNavigateDialog call stopLockScreen(true).
        NotificationUtils.stopLockScreen(true);


        // The callback fires before NavigateDialog is shown and before this dialog closes.
        if (generalCallback != null) {
            generalCallback.onSuccess();
        }

        // NavigateDialog goes through the last activity's fragment manager with the tag "leaveNow"
        // and is skipped if that activity is finishing.
        try {
            DialogFragment navigateDialog = NavigateDialog.getInstance(bookingDashboard);
            if (!MainApplication.sLastActivity.isFinishing()) {
                navigateDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "leaveNow");
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Closes this dialog whether or not NavigateDialog could be shown.
        dismissAllowingStateLoss();
        return;
    }


    /**
     * Starts TrackingServiceNew only when isGranted is true and the service is not already
     * running, so repeat calls do not start it twice. Failures are only printed.
     */
    private void startSendLocation() {
        if (isGranted) {
            try {
                if (!Utils.isMyServiceRunning(TrackingServiceNew.class)) {
                    Intent intent = new Intent(MainApplication.sLastActivity, TrackingServiceNew.class);
                    contractorDashBoardNew.startService(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Shows the loading overlay, then gets a GPS fix on a new thread through checkGPS. It asks
     * RequestWrapper for a car route from there to the booking's coordinates and sets the picker
     * to now plus the first leg's duration. A missing reply, route or leg falls back to
     * add30MinToCurrentTime.
     */
    private void getDistanceAndDurationFromGoogle() {

        rlProgressBarGetDirection.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {


                // Blocks this worker until the UI thread has built a fresh tracker.
                GPSTracker gpsTracker = checkGPS();


                // The request runs on this worker, not on the UI thread.
                LocationResponse googleMapResonse = RequestWrapper.getDistanceAndDurationFromGoogle(
                        gpsTracker.getLatitude(),
                        gpsTracker.getLongitude(),
                        bookingDashboard.getBooking().getLat(),
                        bookingDashboard.getBooking().getLon(),
                        BookingAttendancee.CAR_MODE_STRING);


                // The overlay is hidden as soon as the reply arrives, whatever it holds.
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rlProgressBarGetDirection.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);

                    }
                });


                // Each missing level of the reply falls back to the fixed 30 minute default, so
                // the picker always gets a time.
                if (googleMapResonse == null || googleMapResonse.getRoutes() == null) {
                    add30MinToCurrentTime();
                    return;
                }

                if (googleMapResonse.getRoutes().isEmpty()) {
                    add30MinToCurrentTime();
                    return;
                }

                // Only the first route and its first leg are used.
                RoutesResponse route = (RoutesResponse) googleMapResonse.getRoutes().get(0);
                List<LegsResponse> legs = route.getLegs();

                if (legs == null || legs.isEmpty()) {
                    add30MinToCurrentTime();
                    return;
                }


                final LegsResponse legsResponse = legs.get(0);

                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Rounds up to whole minutes. For example, a value of 1250 gives 20.83,
                        // which rounds up to 21; at 14:50 the picker shows 15:11. Calendar.add
                        // carries over hours and days, but the picker keeps only hour and minute.
                        int minutes = (int) Math.ceil((legsResponse.getDuration().getValue()) / 60.0);
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.MINUTE, minutes);


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                            timePicker.setMinute(calendar.get(Calendar.MINUTE));
                        } else {
                            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                        }
                    }
                });


            }
        }).start();
    }

    /**
     * Builds a new GPSTracker on the UI thread and waits for it on a one-count latch, because the
     * caller is a worker thread. The finally releases the latch even if the constructor or
     * enablingGPS throws. If the wait is interrupted, the flag is restored and whatever gps holds
     * is returned.
     */
    private GPSTracker checkGPS() {
        final CountDownLatch latch = new CountDownLatch(1);
        contractorDashBoardNew.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    gps = new GPSTracker(contractorDashBoardNew);
                    // When no location is available, the user is asked to enable GPS; the tracker
                    // is still returned, and its coordinates are read.
                    if (!gps.canGetLocation()) {
                        gps.enablingGPS();
                    }
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return gps;
    }

    /**
     * It may be called from the UI thread or from the route worker, so it always posts to the UI
     * thread; when sLastActivity is null, it does nothing. For example, at 23:45 the picker shows
     * 00:15.
     */
    private void add30MinToCurrentTime() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scrollView.setVisibility(View.VISIBLE);
                    rlProgressBarGetDirection.setVisibility(View.GONE);
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MINUTE, 30);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                        timePicker.setMinute(calendar.get(Calendar.MINUTE));
                    } else {
                        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                    }
                }
            });


        }
    }


    /**
     * Combines today's date with the picker's hour and minute, formats the result with
     * sdfTime12Hours, and saves status 2 locally. The status time is the current moment, and the
     * location comes from gps.
     */
    private void saveOfflineTodayScheduledVisitJobStatus() {
        Calendar calendar = Calendar.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            calendar.set(Calendar.MINUTE, timePicker.getMinute());

        } else {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }


        String visit_format_time = Utils.sdfTime12Hours.format(calendar.getTime());

        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(2,
                bookingDashboard.getBookingMultipleDays().is_base(),
                bookingDashboard.getBookingMultipleDays().getId(),
                bookingDashboard.getBookingMultipleDays().getBooking().getId(),
                Calendar.getInstance().getTime(),
                gps.getLatitude(),
                gps.getLongitude(),
                null,
                visit_format_time, 1);
    }


    /**
     * Reads the picked time on the UI thread before the worker starts, because views are only read
     * there. The worker then sends two requests in order: first the customer notice, then the
     * status 2 update. Only the second reply decides which branch runs.
     */
    private void sendContractorLocation() {

        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);


        Calendar calendar = Calendar.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            calendar.set(Calendar.MINUTE, timePicker.getMinute());

        } else {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }

        calendar.after(Calendar.getInstance());

        // The formatted time is made final so the worker can use it in both requests.
        final String visit_format_time = Utils.sdfTime12Hours.format(calendar.getTime());


        new Thread(new Runnable() {
            @Override
            public void run() {

                // Missing data ends the dialog with the generic error, as it does in
                // leaveNowOfflineErrorAction.
                if (bookingDashboard == null || bookingDashboard.getBooking() == null || bookingDashboard.getBookingMultipleDays() == null) {
                    dismissAllowingStateLoss();
                    MsgWrapper.MsgWrongFromServer();
                    return;
                }

                // Sends the "on the way" notice with the picked time; its reply is only looked at
                // in the success branch.
                final MsgResponse msgResponse = RequestWrapper.postContractorLocationToCustomer(bookingDashboard.getBooking().getId(), "on the way", visit_format_time, 0, bookingDashboard.getBookingMultipleDays().is_base(), bookingDashboard.getBookingMultipleDays().getId());

                // The status time is the current moment formatted with sdfDateTimeToSend, while
                // the visit time is the picked one.
                final MsgTypeResponse stautsResponse = RequestWrapper.getTodayScheduledVisitJobStatus(
                        2,
                        bookingDashboard.getBookingMultipleDays().is_base(),
                        bookingDashboard.getBookingMultipleDays().getId(),
                        bookingDashboard.getBookingMultipleDays().getBooking().getId(),
                        Utils.sdfDateTimeToSend.format(Calendar.getInstance().getTime()),
                        gps.getLatitude(),
                        gps.getLongitude(),
                        new JSONArray(),
                        null,
                        visit_format_time,
                        1, "");


                // A null reply, or one with no type, goes to the else branch, which writes status
                // 2 locally.
                if (stautsResponse != null && stautsResponse.getType() != null) {
                    switch (stautsResponse.getType()) {
                        // On success the returned bookings are saved, tracking is started, and the
                        // alarm is set on the worker before the UI is updated.
                        case success:


                            Booking.saveBookings(stautsResponse.getBooking().getResult());

                            startSendLocation();

                            ArrivedJobAlarmReceiver arrivedJobAlarmReceiver = new ArrivedJobAlarmReceiver();
                            arrivedJobAlarmReceiver.setAlarm(MainApplication.getContext(),
                                    0, bookingDashboard.getBookingMultipleDays().getId(), bookingDashboard.getBookingMultipleDays());


                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            progressBar2.setVisibility(View.GONE);
                                            tv_confirm.setVisibility(View.VISIBLE);
                                            tv_cancel.setEnabled(true);

                                            // The notice outcome picks the follow-up. A null reply
                                            // shows NavigateDialog with a failure message, and
                                            // "success" shows it with a notified message. "error"
                                            // only logs. Any other reply with an SMS text offers
                                            // to send that SMS; without one, it shows
                                            // NavigateDialog with the failure message.
                                            if (msgResponse == null || msgResponse.getMsg() == null) {
                                                showNavigateDialog();
                                                Snackbar.make(contractorDashBoardNew.toolbarBottom, MainApplication.sLastActivity.getString(R.string.failed_notify_customer), Snackbar.LENGTH_LONG).show();
                                            } else {
                                                if (msgResponse.getMsg().equalsIgnoreCase("success")) {
                                                    showNavigateDialog();
                                                    Snackbar.make(contractorDashBoardNew.toolbarBottom, MainApplication.sLastActivity.getString(R.string.customer_successfully_notified), Snackbar.LENGTH_LONG).show();
                                                } else if (msgResponse.getMsg().equalsIgnoreCase("error")) {
                                                    Log.i("sms", "updated, no need for sms end time passed");
                                                } else {
                                                    if (msgResponse.getSms() != null) {
                                                        showNotifyCustomerDialog(msgResponse.getSms(), msgResponse.getMobile1_formatted());
                                                    } else {
                                                        showNavigateDialog();
                                                        Snackbar.make(contractorDashBoardNew.toolbarBottom, MainApplication.sLastActivity.getString(R.string.failed_notify_customer), Snackbar.LENGTH_LONG).show();
                                                    }
                                                }
                                            }


                                            // The callback and dismissal run for every notice
                                            // outcome, including the one that only logs.
                                            if (generalCallback != null) {
                                                generalCallback.onSuccess();
                                            }
                                            dismissAllowingStateLoss();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }


                            return;
                        // A server error restores the buttons, writes status 2 locally without an
                        // SMS job, and then shows the try-again message.
                        case error:
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            progressBar2.setVisibility(View.GONE);
                                            tv_confirm.setVisibility(View.VISIBLE);
                                            tv_cancel.setEnabled(true);

                                            leaveNowOfflineErrorAction(false);
                                            Snackbar.make(contractorDashBoardNew.toolbarBottom, MainApplication.sLastActivity.getString(R.string.please_try_again_later), Snackbar.LENGTH_LONG).show();


                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                            return;
                        // Any other reply type returns without changing the UI.
                        default:
                            return;
                    }
                } else {

                    // No usable reply: restores the buttons and writes status 2 locally, with no
                    // extra message.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    progressBar2.setVisibility(View.GONE);
                                    tv_confirm.setVisibility(View.VISIBLE);
                                    tv_cancel.setEnabled(true);
                                    leaveNowOfflineErrorAction(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    return;
                }
            }
        }).start();


    }

    /**
     * Posts to the UI thread; when already on it, the task runs at once. Shows NavigateDialog with
     * the tag "leaveNow" unless the activity is finishing, and stops the lock screen either way.
     */
    private void showNavigateDialog() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DialogFragment navigateDialog = NavigateDialog.getInstance(bookingDashboard);
                        if (!MainApplication.sLastActivity.isFinishing()) {
                            navigateDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "leaveNow");
                        }
                        NotificationUtils.stopLockScreen(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }

    }


    /**
     * Asks whether to text the customer. Send opens the messaging app through ACTION_SENDTO,
     * addressed to phoneNumber with msg in sms_body; the user still sends it there. Either button
     * then shows NavigateDialog. The alert is built on the last activity, so it stays open after
     * this dialog is dismissed.
     */
    private void showNotifyCustomerDialog(final String msg, final String phoneNumber) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alert = null;
                    try {
                        alert = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(getString(R.string.notify_customer_sms))
                                .setMessage(getString(R.string.notify_customer_sms_msg))
                                .setPositiveButton(getString(R.string.send_capital), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            // The smsto scheme limits the chooser to messaging
                                            // apps and fills in the recipient.
                                            Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
                                            smsIntent.putExtra("sms_body", msg);
                                            MainApplication.sLastActivity.startActivity(smsIntent);
                                            showNavigateDialog();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }

                                    }

                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        showNavigateDialog();
                                    }
                                })
                                .create();

                        // The alert is only shown if the last activity is not finishing.
                        if (!MainApplication.sLastActivity.isFinishing()) {
                            alert.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }
            });

        }

    }


}
