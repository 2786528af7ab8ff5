/*
 * Shows a "running late" prompt for one booking visit day and records the arrival time the user
 * picks, either online or offline. The time picker starts at an estimated arrival time. When
 * isGranted is true that time comes from a car route duration fetched on a worker thread;
 * otherwise it is now plus 30 minutes, and the refresh label repeats the same choice. Confirming
 * while connected sends a job status to the server, and only after that succeeds does it post the
 * contractor location to the customer and update the local Booking and BookingMultipleDays rows.
 * Confirming offline stores a pending status row and an SMS job row locally. setData must run
 * before onCreateDialog, and all view work from worker threads is posted through
 * MainApplication.sLastActivity.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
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
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.SmsJobStatus;
import au.jallemex.app.service.GPSTracker;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class RunningLateBookingDetailsDialog extends DialogFragment {

    private TextView tv_confirm;
    private TextView tv_cancel;
    private TimePicker timePicker;
    private ViewGroup rlProgressBarGetDirection;
    private ScrollView scrollView;
    private TextView tv_error;

    private Booking booking;
    private BookingMultipleDays visitDay;
    private ProgressBar progressBar2;




    /**
     * When true, the estimated time comes from a route lookup from the device position to the
     * booking's coordinates; when false, it is always now plus 30 minutes.
     */
    private boolean isGranted;
    private int bookingID;
    private int visitDayID;
    private boolean is_base;
    /**
     * Replaced by checkGPS on the UI thread; both confirm paths read its latitude and longitude at
     * the moment they run.
     */
    private GPSTracker gps;
    /**
     * Status written to the local rows after confirming; onCreateDialog resets it to 2 or 6 from
     * the visit day, so this default only holds before the dialog is built.
     */
    private int jobStatus = 6;
    /**
     * Change flag sent to the server and to the offline row: 0 when the visit day's status is
     * already 2, otherwise 1.
     */
    private int changeJobStatusToRunningLate = 1;

    public RunningLateBookingDetailsDialog() {
    }

    /**
     * Factory that passes the arguments through setData and keeps them in a Bundle for recreation.
     */
    public static DialogFragment getInstance(int bookingID, boolean is_base,int visitDayID, boolean isGranted) {
        RunningLateBookingDetailsDialog fragment = new RunningLateBookingDetailsDialog();
        fragment.setData(bookingID, is_base,visitDayID, isGranted);
        // The same four values go into the arguments so that onCreate can call setData again after
        // the system recreates the fragment and the fields set here are lost.
        Bundle args = new Bundle();
        args.putInt("bookingID", bookingID);
        args.putBoolean("is_base", is_base);
        args.putInt("visitDayID", visitDayID);
        args.putBoolean("isGranted", isGranted);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads the booking and its visit day from the local tables by ID. onCreateDialog reads
     * visitDay directly, so the IDs are expected to name stored rows.
     */
    public void setData( int bookingID, boolean is_base,int visitDayID, boolean isGranted) {
        this.bookingID = bookingID;
        this.visitDayID = visitDayID;
        this.is_base = is_base;
        this.isGranted = isGranted;

        // The tracker is built against the last activity held by MainApplication rather than this
        // fragment's activity, which lets this run before the fragment is attached.
        gps = new GPSTracker(MainApplication.sLastActivity);
        booking = Booking.getByID(bookingID);
        visitDay = BookingMultipleDays.getByID(visitDayID,is_base,bookingID);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog opens and clears the window background,
        // so only the inflated layout's own background is drawn.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A null visitDay marks a fragment recreated without getInstance's setData call, so the
        // saved arguments are replayed. A fresh instance already has visitDay and skips a second
        // database load.
        if (visitDay == null && args != null) {
            setData(args.getInt("bookingID"), args.getBoolean("is_base"), args.getInt("visitDayID"), args.getBoolean("isGranted"));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());


        final View view = getActivity().getLayoutInflater().inflate(R.layout.leave_now_layout, null);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        TextView tv_refresh = (TextView) view.findViewById(R.id.tv_refresh);
        tv_confirm =  view.findViewById(R.id.tv_confirm);
        tv_cancel =  view.findViewById(R.id.tv_cancel);
        progressBar2 =  view.findViewById(R.id.progressBar2);
        scrollView =  view.findViewById(R.id.leave_now_layout_scrollView);
        rlProgressBarGetDirection =  view.findViewById(R.id.rlProgressBarGetDirection);
        TextView tv_title =  view.findViewById(R.id.tv_title);
        TextView tv_msg =  view.findViewById(R.id.tv_msg);
        tv_error = (TextView) view.findViewById(R.id.tv_error);



        // Starts in the idle state, with the confirm label shown and its spinner hidden; both
        // confirm paths swap these two.
        progressBar2.setVisibility(View.GONE);
        tv_confirm.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.Running_late);
        tv_msg.setText(R.string.running_late_message);

        // A visit day already at status 2 keeps status 2 locally and sends 0 as the change flag;
        // any other status moves to 6 with flag 1.
        if(visitDay.getScheduled_visit_job_status() == 2){
            jobStatus = 2;
            changeJobStatusToRunningLate = 0;
        }else{
            jobStatus = 6;
            changeJobStatusToRunningLate = 1;
        }

        // Tints both action labels with the colour for the booking's status; if the colour lookup
        // fails, the error is printed and the default colours stay.
        if(booking != null){
            try{
                int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());

                tv_confirm.setTextColor(color);
                tv_refresh.setTextColor(color);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Fills the picker before the dialog shows. The route lookup keeps the loading panel up
        // until its worker thread answers or falls back.
        if(isGranted) {
            getDistanceAndDurationFromGoogle();
        }else{
            add30MinToCurrentTime();
        }

        tv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isGranted) {
                    getDistanceAndDurationFromGoogle();
                }else{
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

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Builds today's date with the picked hour and minute, leaving seconds and
                // milliseconds at their current values, and shows the error text unless that time
                // is strictly later than now. Example: at 14:10:30, picking 14:10 gives 14:10:30,
                // which is not later, so the error shows. Picking 00:20 is also treated as today
                // and shows the error, while sendContractorLocation rolls that same pick to
                // tomorrow.
                Calendar calendar = Calendar.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    calendar.set(Calendar.HOUR_OF_DAY, view.getHour());
                    calendar.set(Calendar.MINUTE, view.getMinute());

                } else {
                    //noinspection deprecation
                    calendar.set(Calendar.HOUR_OF_DAY, view.getCurrentHour());
                    calendar.set(Calendar.MINUTE, view.getCurrentMinute());
                }
                if(Calendar.getInstance().before(calendar)) {
                    tv_error.setVisibility(View.GONE);
                }else{
                    tv_error.setVisibility(View.VISIBLE);
                }
            }
        });

        // The error text does not block confirming; both paths use whatever the picker holds.
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApplication.isConnected) {
                    // Cancel stays disabled while the request is in flight; each result handler in
                    // sendContractorLocation enables it again.
                    tv_cancel.setEnabled(false);
                    sendContractorLocation();
                } else {
                    // Offline: the pending server update is stored first, and this call also reads
                    // the picker. Then the local rows get the new status with the current time and
                    // GPS position.
                    saveOfflineTodayScheduledVisitJobStatus();
                    Calendar calendar = Calendar.getInstance();
                    // For the base visit day, the Booking object also takes the status and time
                    // and is written by updateBooking below. For other days only the visit day row
                    // changes, though updateBooking still runs.
                    if(visitDay.is_base()){
                        booking.setScheduled_visit_job_status(jobStatus);
                        booking.setJob_status_time(calendar.getTime());

                        visitDay.setJob_status_time(calendar.getTime());
                        visitDay.setScheduled_visit_job_status(jobStatus);
                        visitDay.setVisit_latitude(gps.getLatitude());
                        visitDay.setVisit_longitude(gps.getLongitude());
                        BookingMultipleDays.createOrupdateDate(visitDay);
                    }else{
                        visitDay.setScheduled_visit_job_status(jobStatus);
                        visitDay.setJob_status_time(calendar.getTime());

                        visitDay.setVisit_latitude(gps.getLatitude());
                        visitDay.setVisit_longitude(gps.getLongitude());
                        BookingMultipleDays.createOrupdateDate(visitDay);
                    }


                    booking.updateBooking();
                    // calendar is reused here. After its current time has been stored above, it
                    // becomes today at the picked hour and minute, with no next-day rollover, and
                    // is saved as the time of a "running late" SMS job.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                        calendar.set(Calendar.MINUTE, timePicker.getMinute());

                    } else {
                        //noinspection deprecation
                        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                        calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                    }


                    SmsJobStatus.saveSmsJobStatus(booking.getId(),calendar.getTime(), "running late", visitDay.is_base(),visitDay.getId());
                    // The no-connection notice appears only when the last activity is the booking
                    // details screen, whose viewPager anchors the Snackbar.
                    if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew) {
                        Snackbar.make(((BookingDetailesActivityNew)MainApplication.sLastActivity).viewPager, MainApplication.sLastActivity.getString(R.string.No_Internet_Connection), Snackbar.LENGTH_LONG).show();
                    }

                    dismissAllowingStateLoss();
                }
            }
        });


        // On a window, requestFeature has to come before setContentView, so the no-title request
        // is made ahead of the content. The width then fills the screen and the height wraps the
        // layout.
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    /**
     * Shows the loading panel, then on a worker thread asks RequestWrapper for a car route from
     * the device position to the booking's coordinates and sets the picker to now plus the first
     * leg's duration. No connection, no routes or no legs each fall back to add30MinToCurrentTime,
     * which also swaps the panels back. The network call and response checks run off the UI
     * thread, and every view change is posted to MainApplication.sLastActivity.
     */
    private void getDistanceAndDurationFromGoogle() {
        rlProgressBarGetDirection.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (MainApplication.isConnected) {
                    // checkGPS posts its work and returns at once, so these coordinates come from
                    // the gps field as it was when called, not from the tracker it is about to
                    // create.
                    GPSTracker tracker = checkGPS();
                    LocationResponse endLocation = RequestWrapper.getDistanceAndDurationFromGoogle(tracker.getLatitude(), tracker.getLongitude(),  booking.getLat(), booking.getLon(),BookingAttendancee.CAR_MODE_STRING);
                    // The loading panel is hidden as soon as any response arrives, before the
                    // routes are checked.
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            rlProgressBarGetDirection.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                        }
                    });
                    if (endLocation != null && endLocation.getRoutes() != null && !endLocation.getRoutes().isEmpty()) {
                        // Only the first route and its first leg are used.
                        final RoutesResponse routesResponse = (RoutesResponse) endLocation.getRoutes().get(0);
                        List<LegsResponse> legs = routesResponse.getLegs();
                        if(legs != null && !legs.isEmpty()){
                            final LegsResponse legsResponse = legs.get(0);
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // duration is in seconds, rounded up to whole minutes
                                    int minutes = (int) Math.ceil(legsResponse.getDuration().getValue() / 60.0);
                                    // Example: a duration of 125 seconds gives 2.08, which rounds
                                    // up to 3 minutes, so a lookup at 09:58 sets 10:01. A result
                                    // past midnight simply wraps the picker's hour.
                                    Calendar currentTime = Calendar.getInstance();
                                    currentTime.add(Calendar.MINUTE,minutes);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                        timePicker.setHour(currentTime.get(Calendar.HOUR_OF_DAY));
                                        timePicker.setMinute(currentTime.get(Calendar.MINUTE));
                                    } else {
                                        timePicker.setCurrentHour(currentTime.get(Calendar.HOUR_OF_DAY));
                                        timePicker.setCurrentMinute(currentTime.get(Calendar.MINUTE));
                                    }

                                }
                            });
                        }else{
                            add30MinToCurrentTime();
                        }





                    } else {
                        add30MinToCurrentTime();
                    }
                } else {
                    add30MinToCurrentTime();
                }
            }
        });
        thread.start();
    }

    /**
     * Creates a new tracker on the UI thread and calls enablingGPS on it when it cannot get a
     * location. The return does not wait for that runnable, so the caller gets the current gps
     * field, which stays the tracker from setData or an earlier call until the posted runnable has
     * run.
     */
    private GPSTracker checkGPS() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gps = new GPSTracker(MainApplication.sLastActivity);
                if (!gps.canGetLocation()) {
                    gps.enablingGPS();
                }
            }
        });


        return gps;

    }

    /**
     * Sets the picker to now plus 30 minutes and shows the form instead of the loading panel. The
     * work is posted to the UI thread, so worker threads and click handlers can both call it.
     * Example: at 23:45 the picker shows 00:15, with the hour wrapping past midnight.
     */
    private void add30MinToCurrentTime() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                scrollView.setVisibility(View.VISIBLE);
                rlProgressBarGetDirection.setVisibility(View.GONE);
                Calendar currentTime = Calendar.getInstance();
                currentTime.add(Calendar.MINUTE, 30);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    timePicker.setHour(currentTime.get(Calendar.HOUR_OF_DAY));
                    timePicker.setMinute(currentTime.get(Calendar.MINUTE));
                } else {
                    timePicker.setCurrentHour(currentTime.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(currentTime.get(Calendar.MINUTE));
                }
            }
        });
    }

    /**
     * Stores a local status row carrying the fixed status 6, the visit day and booking IDs, the
     * current time and GPS position, and the picked time formatted with Utils.sdfTime12Hours. Here
     * the picked time is taken as today, with no next-day rollover. The spinner shown here is not
     * reset, because the caller dismisses the dialog right after.
     */
    private void saveOfflineTodayScheduledVisitJobStatus() {
        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);

        String estimatedTime;
        Calendar calendar = Calendar.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            calendar.set(Calendar.MINUTE, timePicker.getMinute());

        } else {
            //noinspection deprecation
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }
        estimatedTime = Utils.sdfTime12Hours.format(calendar.getTime());

        // The status argument is 6 in every case, while changeJobStatusToRunningLate carries the 0
        // or 1 chosen in onCreateDialog.
        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(6, visitDay.is_base(), visitDay.getId(),booking.getId(), Calendar.getInstance().getTime(), gps.getLatitude(), gps.getLongitude(), null, estimatedTime, changeJobStatusToRunningLate);
    }

    /**
     * Reads the picked time on the UI thread, then on a worker thread sends the job status and,
     * only after success, the customer notification, updating local rows before the result is
     * posted to the screen. Rollover example: at 23:50, picking 00:20 gives today at 00:20, which
     * is before now, so one day is added and the estimate becomes 00:20 tomorrow. Picking 23:55
     * stays today.
     */
    private void sendContractorLocation() {
        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);

        String smsMessage = "running late";

        String estimatedTime;
        Calendar calendar = Calendar.getInstance();
        // now is a copy taken before the picked hour and minute are applied, so the comparison
        // below is against the moment of confirming.
        Calendar now = (Calendar) calendar.clone();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            calendar.set(Calendar.MINUTE, timePicker.getMinute());

        } else {
            //noinspection deprecation
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }
        if (calendar.before(now)) {
            calendar.add(Calendar.DATE, 1);
        }
        estimatedTime = Utils.sdfTime12Hours.format(calendar.getTime());

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // estimatedTime and calendar are taken on the UI thread before the thread starts,
                // so changing the picker after confirm does not change what is sent.
                // This reads gps as it stands when the worker thread runs. The status argument is
                // the fixed 6, while jobStatus is applied to the local rows only after success.
                final MsgTypeResponse msgTypeResponse = RequestWrapper.getTodayScheduledVisitJobStatus(6, visitDay.is_base(),visitDay.getId(),booking.getId(), Utils.sdfDateTimeToSend.format(Calendar.getInstance().getTime()), gps.getLatitude(), gps.getLongitude(), new JSONArray(), null, estimatedTime, changeJobStatusToRunningLate, "");

                // A null response or null type is handled like a server error: the form is
                // restored and the dialog stays open for another try.
                if ( msgTypeResponse != null && msgTypeResponse.getType() != null  ) {
                    switch (msgTypeResponse.getType()) {
                        case success:
                            // The customer is told only once the status update has succeeded.
                            final MsgResponse msgResponse = RequestWrapper.postContractorLocationToCustomer(booking.getId(), smsMessage, estimatedTime, 0, visitDay.is_base(),visitDay.getId());
                            // The base visit day also updates the parent booking's status, status
                            // time and estimated arrival; every visit day updates its own row. The
                            // status time stored is the picked arrival time in calendar, not the
                            // time of sending.
                            if(visitDay.is_base()){
                                Booking.updateTodayScheduledVisitJobStatus(jobStatus, visitDay.getBooking().getId(), calendar.getTime());
                                Booking.updateTodayScheduledVisitEstimateTimeArrival(visitDay.getBooking().getId(), estimatedTime);
                                BookingMultipleDays.updateTodayScheduledVisitJobStatus(jobStatus, visitDay.getId(), calendar.getTime(),bookingID,visitDay.is_base());
                                BookingMultipleDays.updateTodayScheduledVisitEstimateTimeToArrive(visitDay.getId(), estimatedTime,visitDay.getBooking().getId(),visitDay.is_base());
                            }else{
                                BookingMultipleDays.updateTodayScheduledVisitJobStatus(jobStatus, visitDay.getId(), calendar.getTime(),bookingID,visitDay.is_base());
                                BookingMultipleDays.updateTodayScheduledVisitEstimateTimeToArrive(visitDay.getId(), estimatedTime,visitDay.getBooking().getId(),visitDay.is_base());
                            }

                            // With no current activity, nothing on screen changes and the spinner
                            // remains.
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            progressBar2.setVisibility(View.GONE);
                                            tv_confirm.setVisibility(View.VISIBLE);
                                            tv_cancel.setEnabled(true);
                                            // The notify reply decides the message. "success"
                                            // shows a confirmation, "error" only logs, any other
                                            // reply carrying SMS text offers the SMS composer, and
                                            // all other replies show a failure notice. In each
                                            // case the local status is already saved and the
                                            // dialog then closes.
                                            if (msgResponse != null && msgResponse.getMsg() != null) {
                                                if (msgResponse.getMsg().equalsIgnoreCase("success")) {
                                                    Snackbar.make(((BookingDetailesActivityNew) getActivity()).viewPager, MainApplication.sLastActivity.getString(R.string.customer_successfully_notified), Snackbar.LENGTH_LONG).show();
                                                }else if (msgResponse.getMsg().equalsIgnoreCase("error")) {
                                                    Log.i("sms","updated, no need for sms end time passed");
                                                } else if (msgResponse.getSms() != null) {

                                                    // The alert is built on the current activity rather
                                                    // than this fragment, so it stays on screen after
                                                    // the dismiss below.
                                                    showNotifyCustomerDialog(msgResponse.getSms(),msgResponse.getMobile1_formatted());
                                                } else {
                                                    Snackbar.make(((BookingDetailesActivityNew) getActivity()).viewPager, MainApplication.sLastActivity.getString(R.string.failed_notify_customer), Snackbar.LENGTH_LONG).show();
                                                }

                                            } else {
                                                Snackbar.make(((BookingDetailesActivityNew) getActivity()).viewPager, MainApplication.sLastActivity.getString(R.string.failed_notify_customer), Snackbar.LENGTH_LONG).show();

                                            }

                                            dismissAllowingStateLoss();

                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }


                                    }
                                });
                            }



                            break;
                        // The server refused the update: no local rows change, and the user can
                        // confirm again.
                        case error:
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            progressBar2.setVisibility(View.GONE);
                                            tv_confirm.setVisibility(View.VISIBLE);
                                            tv_cancel.setEnabled(true);
                                            Snackbar.make(((BookingDetailesActivityNew) getActivity()).viewPager, MainApplication.sLastActivity.getString(R.string.please_try_again_later), Snackbar.LENGTH_LONG).show();
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }

                            break;
                    }
                } else {
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    progressBar2.setVisibility(View.GONE);
                                    tv_confirm.setVisibility(View.VISIBLE);
                                    tv_cancel.setEnabled(true);
                                    Snackbar.make(((BookingDetailesActivityNew) getActivity()).viewPager, MainApplication.sLastActivity.getString(R.string.please_try_again_later), Snackbar.LENGTH_LONG).show();

                                }catch (Exception e){
                                    e.printStackTrace();
                                }


                            }
                        });

                    }
                }


            }
        });
        thread.start();
    }


    /**
     * Offers to open the device's SMS app addressed to phoneNumber, with msg as the body; nothing
     * is sent unless the user sends it from there. The alert is posted through sLastActivity and
     * uses this fragment's getString, so it is shown while the fragment is still attached.
     */
    private void showNotifyCustomerDialog(final String msg,final String phoneNumber){


        if(MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(getString(R.string.notify_customer_sms))
                                .setMessage(getString(R.string.notify_customer_sms_msg))
                                .setPositiveButton(getString(R.string.send_capital),new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        try {
                                            // A smsto: URI with the number opens a composer for
                                            // that recipient, and sms_body pre-fills the text.
                                            // Failures such as having no SMS app are printed and
                                            // recorded in Crashlytics.
                                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
                                            sendIntent.putExtra("sms_body", msg);
                                            MainApplication.sLastActivity.startActivity(sendIntent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);

                                        }


                                    }
                                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);

                    }
                }
            });
        }

    }


}
