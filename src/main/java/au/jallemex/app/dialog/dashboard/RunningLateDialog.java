/*
 * Shows a dialog in which a contractor picks an estimated arrival time for a booking visit and
 * reports that they are running late. The picker starts either at now plus the driving time
 * returned by a directions request from the device location to the booking, or at now plus 30
 * minutes. On confirm with a connection, a background thread sends the status update, then
 * notifies the customer, then writes the new status and arrival estimate to the local booking
 * tables. Without a connection, pending records are saved locally instead. setData must run before
 * the dialog is built, and all UI updates from worker threads are posted through
 * MainApplication.sLastActivity.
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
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
import au.jallemex.app.service.GPSTracker;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

/**
 * A DialogFragment that builds its own Dialog window in onCreateDialog. It keeps the booking,
 * permission flag and GPS tracker in plain fields.
 */
public class RunningLateDialog extends DialogFragment {
    /**
     * This holds the dashboard passed to setData for this dialog instance only.
     */
    private ContractorDashBoardNew contractorDashBoardNew;
    /**
     * Job status written to the local booking rows. onCreateDialog sets it to 2 when the visit
     * already has status 2, and to 6 otherwise.
     */
    private int jobStatus = 6;
    /**
     * Flag sent with the status update: 0 when the visit already has status 2, otherwise 1. It is
     * set together with jobStatus.
     */
    private int changeJobStatusToRunningLate = 1;

    /**
     * When true, the picker is filled from a directions lookup; when false, it is filled with now
     * plus 30 minutes.
     */
    private boolean isGranted;

    /**
     * Location source for the coordinates sent or saved on confirm. checkGPS replaces it before
     * each directions lookup.
     */
    private GPSTracker gps;

    private BookingDashboard bookingDashboard;

    private TextView tv_cancel, tv_confirm, tv_error;

    private TimePicker timePicker;

    private ScrollView scrollView;
    /**
     * Loading panel shown in place of scrollView while the directions request is running.
     */
    private ViewGroup rlProgressBarGetDirection;
    /**
     * Spinner that replaces the confirm button while a status update is being sent or saved.
     */
    private ProgressBar progressBar2;

    /**
     * Values are passed through setData rather than a fragment arguments Bundle, so they exist
     * only on the instance this method creates.
     */
    public static DialogFragment getInstance(ContractorDashBoardNew contractorDashBoardNew, BookingDashboard bookingDashboard, boolean isGranted) {
        RunningLateDialog runningLateDialog = new RunningLateDialog();
        runningLateDialog.setData(contractorDashBoardNew, bookingDashboard, isGranted);
        return runningLateDialog;
    }

    public void setData(ContractorDashBoardNew contractorDashBoardNew, BookingDashboard bookingDashboard, boolean isGranted) {
        this.contractorDashBoardNew = contractorDashBoardNew;
        this.bookingDashboard = bookingDashboard;
        this.isGranted = isGranted;
        // The tracker is created with the dashboard activity as its context, so the dashboard must
        // be non-null here.
        this.gps = new GPSTracker(this.contractorDashBoardNew);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog opens, since the layout's only input is
        // the time picker.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // A transparent window background lets the inflated layout's own background define the
        // dialog's visible shape.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built by hand, and the inflated view becomes its window content further
        // down.
        Dialog dialog = new Dialog(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated with a null parent because it is attached to the dialog window
        // directly, not to a container.
        View view = inflater.inflate(R.layout.leave_now_layout, null);
        timePicker = view.findViewById(R.id.timePicker);
        TextView tv_refresh = view.findViewById(R.id.tv_refresh);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_error = view.findViewById(R.id.tv_error);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_msg = view.findViewById(R.id.tv_msg);
        tv_confirm = view.findViewById(R.id.tv_confirm);
        progressBar2 = view.findViewById(R.id.progressBar2);
        rlProgressBarGetDirection = view.findViewById(R.id.rlProgressBarGetDirection);
        scrollView = view.findViewById(R.id.leave_now_layout_scrollView);

        // Requests dismissal when the booking data is incomplete. The method does not return here,
        // and the try blocks below catch failures from reading these fields.
        if (bookingDashboard == null || bookingDashboard.getBookingMultipleDays() == null || bookingDashboard.getBooking() == null) {
            dismissAllowingStateLoss();
        }

        tv_title.setText(R.string.Running_late);
        tv_msg.setText(R.string.running_late_message);

        // The confirm and refresh labels take the colour assigned to the booking's status. A
        // failed lookup leaves their layout colours unchanged.
        try {
            int color = AllowedBookingStatus.getColorByStatus(bookingDashboard.getBooking().getStatus());
            tv_confirm.setTextColor(color);
            tv_refresh.setTextColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A visit already at status 2 keeps status 2, and the server flag becomes 0. Any other
            // status becomes 6, with the flag set to 1.
            if (bookingDashboard.getBookingMultipleDays().getScheduled_visit_job_status() == 2) {
                jobStatus = 2;
                changeJobStatusToRunningLate = 0;
            } else {
                jobStatus = 6;
                changeJobStatusToRunningLate = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            dismissAllowingStateLoss();
        }

        // Confirm starts visible, and progressBar2 replaces it only while a confirm is being
        // processed.
        progressBar2.setVisibility(View.GONE);
        tv_confirm.setVisibility(View.VISIBLE);

        // Fills the picker as soon as the dialog is built. The refresh label below repeats the
        // same choice on demand.
        if (isGranted) {
            getDistanceAndDurationFromGoogle();
        } else {
            add30MinToCurrentTime();
        }

        tv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        // Shows tv_error whenever the picked time is not later than now on today's date. This
        // listener does not move times to the next day, so a time just after midnight also shows
        // the error.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Only the hour and minute are replaced, so this calendar keeps today's date and
                // the current seconds.
                Calendar calendarSelected = Calendar.getInstance();

                // getHour and getMinute exist from API 23; the deprecated getters are used on
                // older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    calendarSelected.set(Calendar.HOUR_OF_DAY, view.getHour());
                    calendarSelected.set(Calendar.MINUTE, view.getMinute());
                } else {
                    //noinspection deprecation
                    calendarSelected.set(Calendar.HOUR_OF_DAY, view.getCurrentHour());
                    //noinspection deprecation
                    calendarSelected.set(Calendar.MINUTE, view.getCurrentMinute());
                }

                Calendar calendar = Calendar.getInstance();
                // The second calendar is created slightly later, so a picked time in the current
                // minute counts as past. For example, at 09:05:30 picking 09:05 shows the error,
                // while picking 09:06 hides it.
                if (calendar.before(calendarSelected)) {
                    tv_error.setVisibility(View.GONE);
                } else {
                    tv_error.setVisibility(View.VISIBLE);
                }
            }
        });

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // Chooses between the online path, which sends the update now, and the offline
                    // path, which stores records for later.
                    if (MainApplication.isConnected) {
                        // Cancel stays disabled while the request runs. Each result branch of
                        // sendContractorLocation enables it again.
                        tv_cancel.setEnabled(false);
                        if (bookingDashboard != null) {
                            sendContractorLocation();
                        }
                    } else {
                        // Stores the pending status record first. The booking objects below are
                        // then changed to match it.
                        saveOfflineTodayScheduledVisitJobStatus();

                        // At this point the calendar holds the moment of confirming, which is used
                        // as the job status time. It is switched to the picked time only after the
                        // booking rows are written.
                        Calendar selectedCalendar = Calendar.getInstance();

                        // The base visit also carries the status and time on its Booking. Other
                        // visits change only their BookingMultipleDays row.
                        if (bookingDashboard.getBookingMultipleDays().is_base()) {
                            bookingDashboard.getBookingMultipleDays().setScheduled_visit_job_status(jobStatus);
                            bookingDashboard.getBooking().setScheduled_visit_job_status(jobStatus);
                            bookingDashboard.getBookingMultipleDays().setJob_status_time(selectedCalendar.getTime());
                            bookingDashboard.getBooking().setJob_status_time(selectedCalendar.getTime());
                            bookingDashboard.getBookingMultipleDays().setVisit_latitude(gps.getLatitude());
                            bookingDashboard.getBookingMultipleDays().setVisit_longitude(gps.getLongitude());
                            BookingMultipleDays.createOrupdateDate(bookingDashboard.getBookingMultipleDays());
                        } else {
                            bookingDashboard.getBookingMultipleDays().setScheduled_visit_job_status(jobStatus);
                            bookingDashboard.getBookingMultipleDays().setJob_status_time(selectedCalendar.getTime());
                            bookingDashboard.getBookingMultipleDays().setVisit_latitude(gps.getLatitude());
                            bookingDashboard.getBookingMultipleDays().setVisit_longitude(gps.getLongitude());
                            BookingMultipleDays.createOrupdateDate(bookingDashboard.getBookingMultipleDays());
                        }
                        // The booking is saved in both branches, even though only the base branch
                        // changes its fields here.
                        bookingDashboard.getBooking().updateBooking();

                        // Setting the picker's hour and minute now makes the SMS record use the
                        // estimated arrival, on today's date, rather than the confirm moment.
                        selectedCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                        selectedCalendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                        // Queues the running late customer message with the arrival time and visit
                        // ids, so it can be sent once the device is back online.
                        SmsJobStatus.saveSmsJobStatus(bookingDashboard.getBooking().getId(), selectedCalendar.getTime(), "running late", bookingDashboard.getBookingMultipleDays().is_base(), bookingDashboard.getBookingMultipleDays().getId());
                        NotificationUtils.stopLockScreen(true);
                        // The snackbar is anchored to the dashboard's bottom toolbar, which must
                        // still be on screen.
                        Snackbar.make(contractorDashBoardNew.toolbarBottom, MainApplication.sLastActivity.getString(R.string.No_Internet_Connection), Snackbar.LENGTH_LONG).show();

                        dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    // The dashboard is refreshed even when confirming fails, and the exception is
                    // then logged and sent to Crashlytics.
                    refreshTheDashboardView();
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        // Touching outside the dialog closes it, just like the cancel label.
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            // A window feature must be requested before content is set, so this call has to stay
            // ahead of setContentView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // The dialog spans the full screen width, and its height follows the content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        return dialog;
    }

    /**
     * Hides the form behind a loading panel, then asks for the driving route on a worker thread.
     * The network call must stay off the UI thread.
     */
    private void getDistanceAndDurationFromGoogle() {
        rlProgressBarGetDirection.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // checkGPS posts its tracker refresh to the UI thread and returns the gps field
                // without waiting for that refresh to run.
                GPSTracker gps = checkGPS();
                // Requests a driving route from the current coordinates to the booking's stored
                // latitude and longitude.
                LocationResponse response = RequestWrapper.getDistanceAndDurationFromGoogle(gps.getLatitude(), gps.getLongitude(), bookingDashboard.getBooking().getLat(), bookingDashboard.getBooking().getLon(), BookingAttendancee.CAR_MODE_STRING);

                // The form reappears as soon as the request returns, whether or not a usable route
                // came back.
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rlProgressBarGetDirection.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                    }
                });

                // A null response, a null or empty route list, or a first route with no legs each
                // fall back to now plus 30 minutes.
                if (response != null && response.getRoutes() != null) {
                    if (!response.getRoutes().isEmpty()) {
                        // Only the first leg of the first route is used.
                        List<LegsResponse> legsList = ((RoutesResponse) response.getRoutes().get(0)).getLegs();

                        if (legsList != null && !legsList.isEmpty()) {
                            final LegsResponse legsResponse = legsList.get(0);

                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The leg duration is taken as seconds and rounded up to whole
                                    // minutes. For example, 1250 s gives 20.83, which rounds to
                                    // 21, so at 14:50 the picker shows 15:11.
                                    int duration = (int) Math.ceil(legsResponse.getDuration().getValue() / 60.0);
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.add(Calendar.MINUTE, duration);
                                    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                                }
                            });
                        } else {
                            // Falls back to the fixed estimate when the first route has no legs.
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
     * Builds a new tracker on the dashboard's UI thread and asks the user to enable location when
     * the tracker cannot provide one.
     */
    private GPSTracker checkGPS() {
        contractorDashBoardNew.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gps = new GPSTracker(contractorDashBoardNew);
                if (!gps.canGetLocation()) {
                    gps.enablingGPS();
                }
            }
        });
        // Returns the field as it stands when the method returns, which may still be the previous
        // tracker.
        return gps;
    }

    /**
     * Sets the picker to 30 minutes from now. For example, at 23:45 it shows 00:15.
     */
    private void add30MinToCurrentTime() {
        // When no activity is recorded, nothing is posted: the picker keeps its value and the
        // loading panel is not hidden.
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Also restores the form, because this method is the fallback when a
                    // directions lookup fails.
                    scrollView.setVisibility(View.VISIBLE);
                    rlProgressBarGetDirection.setVisibility(View.GONE);
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MINUTE, 30);
                    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                }
            });
        }
    }

    /**
     * Saves the running late status locally with status 6, the confirm time, the current
     * coordinates, the arrival estimate and the flag. These are the same values
     * sendContractorLocation sends to the server.
     */
    private void saveOfflineTodayScheduledVisitJobStatus() {
        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);

        // Unlike sendContractorLocation, no day is added here, so the estimate always keeps
        // today's date.
        Calendar selectedCalendar = Calendar.getInstance();
        selectedCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        selectedCalendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

        // The arrival estimate is stored as text formatted by Utils.sdfTime12Hours.
        String estimateTimeToArrive = Utils.sdfTime12Hours.format(selectedCalendar.getTime());

        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(6, bookingDashboard.getBookingMultipleDays().is_base(), bookingDashboard.getBookingMultipleDays().getId(), bookingDashboard.getBookingMultipleDays().getBooking().getId(),
                Calendar.getInstance().getTime(), gps.getLatitude(), gps.getLongitude(), null, estimateTimeToArrive, changeJobStatusToRunningLate);
    }

    /**
     * Sends the running late status on a worker thread. On success it notifies the customer,
     * updates the local booking tables and dismisses the dialog; on any other result it restores
     * the buttons so the user can retry.
     */
    private void sendContractorLocation() {
        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);

        Calendar selectedCalendar = Calendar.getInstance();
        // now is cloned before the hour and minute are changed, so the comparison below is against
        // the unmodified current moment. For example, at 23:40 picking 00:15 gives today's 00:15,
        // which is earlier, so one day is added.
        Calendar now = (Calendar) selectedCalendar.clone();
        selectedCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        selectedCalendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        // An estimate after midnight is stored on the next day.
        if (selectedCalendar.before(now)) {
            selectedCalendar.add(Calendar.DATE, 1);
        }

        // The formatted estimate is computed once and reused for the status request, the customer
        // notice and the local rows.
        String estimateTimeToArrive = Utils.sdfTime12Hours.format(selectedCalendar.getTime());

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends status 6 with the visit and booking ids, the current time formatted by
                    // sdfDateTimeToSend, the coordinates, an empty JSON array, the arrival
                    // estimate and the flag.
                    final MsgTypeResponse response = RequestWrapper.getTodayScheduledVisitJobStatus(6, bookingDashboard.getBookingMultipleDays().is_base(), bookingDashboard.getBookingMultipleDays().getId(), bookingDashboard.getBookingMultipleDays().getBooking().getId(),
                            Utils.sdfDateTimeToSend.format(Calendar.getInstance().getTime())
                            , gps.getLatitude(), gps.getLongitude(), new JSONArray(), null
                            , estimateTimeToArrive, changeJobStatusToRunningLate, "");
                    // A null response or a null type shows the try again message. Only the error
                    // and success types are handled in the switch.
                    if (response != null && response.getType() != null) {
                        switch (response.getType()) {
                            // On error, the spinner is swapped back for confirm and cancel is
                            // enabled again. The dialog stays open so the user can retry.
                            case error: {
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                progressBar2.setVisibility(View.GONE);
                                                tv_confirm.setVisibility(View.VISIBLE);
                                                tv_cancel.setEnabled(true);
                                                Snackbar.make(contractorDashBoardNew.toolbarBottom, MainApplication.sLastActivity.getString(R.string.please_try_again_later), Snackbar.LENGTH_LONG).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                                // The dashboard refresh is posted after the UI reset and runs
                                // whether or not an activity was available for that reset.
                                refreshTheDashboardView();
                            }
                            break;
                            case success: {
                                // The customer is told only once the status update has succeeded;
                                // the result chooses the message shown.
                                MsgResponse msgResponse = RequestWrapper.postContractorLocationToCustomer(bookingDashboard.getBooking().getId(), "running late", estimateTimeToArrive, 0, bookingDashboard.getBookingMultipleDays().is_base(), bookingDashboard.getBookingMultipleDays().getId());
                                NotificationUtils.stopLockScreen(true);
                                // The base visit writes status, status time and estimate to both
                                // the Booking and the BookingMultipleDays tables; other visits
                                // write only to BookingMultipleDays. The status time is the picked
                                // time, including any next-day shift.
                                if (bookingDashboard.getBookingMultipleDays().is_base()) {
                                    Booking.updateTodayScheduledVisitJobStatus(jobStatus, bookingDashboard.getBookingMultipleDays().getBooking().getId(), selectedCalendar.getTime());
                                    Booking.updateTodayScheduledVisitEstimateTimeArrival(bookingDashboard.getBookingMultipleDays().getBooking().getId(), estimateTimeToArrive);
                                    BookingMultipleDays.updateTodayScheduledVisitJobStatus(jobStatus, bookingDashboard.getBookingMultipleDays().getId(), selectedCalendar.getTime(), bookingDashboard.getBooking().getId(), bookingDashboard.getBookingMultipleDays().is_base());
                                    BookingMultipleDays.updateTodayScheduledVisitEstimateTimeToArrive(bookingDashboard.getBookingMultipleDays().getId(), estimateTimeToArrive, bookingDashboard.getBooking().getId(), bookingDashboard.getBookingMultipleDays().is_base());
                                } else {
                                    BookingMultipleDays.updateTodayScheduledVisitJobStatus(jobStatus, bookingDashboard.getBookingMultipleDays().getId(), selectedCalendar.getTime(), bookingDashboard.getBooking().getId(), bookingDashboard.getBookingMultipleDays().is_base());
                                    BookingMultipleDays.updateTodayScheduledVisitEstimateTimeToArrive(bookingDashboard.getBookingMultipleDays().getId(), estimateTimeToArrive, bookingDashboard.getBooking().getId(), bookingDashboard.getBookingMultipleDays().is_base());
                                }
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                progressBar2.setVisibility(View.GONE);
                                                tv_confirm.setVisibility(View.VISIBLE);
                                                tv_cancel.setEnabled(true);

                                                // Outcomes of the customer notice: "success" shows a
                                                // confirmation, and "error" is only logged. Any
                                                // other message that has SMS text opens a prompt to
                                                // send it manually, and everything else reports a
                                                // failed notice.
                                                if (msgResponse != null && msgResponse.getMsg() != null) {
                                                    if (msgResponse.getMsg().equalsIgnoreCase("success")) {
                                                        Snackbar.make(contractorDashBoardNew.toolbarBottom, MainApplication.sLastActivity.getString(R.string.customer_successfully_notified), Snackbar.LENGTH_LONG).show();
                                                    } else if (msgResponse.getMsg().equalsIgnoreCase("error")) {
                                                        Log.i("sms", "updated, no need for sms end time passed");
                                                    } else if (msgResponse.getSms() != null) {
                                                        showNotifyCustomerDialog(msgResponse.getSms(), msgResponse.getMobile1_formatted());
                                                    } else {
                                                        Snackbar.make(contractorDashBoardNew.toolbarBottom, MainApplication.sLastActivity.getString(R.string.failed_notify_customer), Snackbar.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    Snackbar.make(contractorDashBoardNew.toolbarBottom, MainApplication.sLastActivity.getString(R.string.failed_notify_customer), Snackbar.LENGTH_LONG).show();
                                                }

                                                // The dialog is dismissed only after a successful
                                                // status update; the error branches leave it open.
                                                RunningLateDialog.this.dismissAllowingStateLoss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                // A refresh is requested even when no activity is available to
                                // dismiss the dialog.
                                refreshTheDashboardView();
                            }
                            break;
                        }
                    } else {
                        // Handles a null response, or a response without a type, the same way as
                        // the error case, except that the dashboard is not refreshed.
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progressBar2.setVisibility(View.GONE);
                                        tv_confirm.setVisibility(View.VISIBLE);
                                        tv_cancel.setEnabled(true);
                                        Snackbar.make(contractorDashBoardNew.toolbarBottom, MainApplication.sLastActivity.getString(R.string.please_try_again_later), Snackbar.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    // An exception here is only printed; it is neither reported to Crashlytics nor
                    // shown to the user.
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * Asks the dashboard to reload its selected date on the UI thread. Once the fragment is
     * detached, getActivity returns null, the instanceof test fails and nothing happens.
     */
    private void refreshTheDashboardView() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getActivity() instanceof ContractorDashBoardNew) {
                        ((ContractorDashBoardNew) getActivity()).refreshSelectedDate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Offers to open the device's SMS app with the server-provided text addressed to the
     * customer's number. The user still sends the message from that app.
     */
    private void showNotifyCustomerDialog(final String msg, final String phoneNumber) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The prompt is built on the last recorded activity, but its texts come
                        // from this fragment's getString, which fails once the fragment is
                        // detached; that failure is caught and reported.
                        AlertDialog dialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(getString(R.string.notify_customer_sms))
                                .setMessage(getString(R.string.notify_customer_sms_msg))
                                .setPositiveButton(getString(R.string.send_capital), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // An smsto URI opens a messaging app for that number,
                                            // and the sms_body extra prefills the text. A missing
                                            // handler is caught and reported to Crashlytics.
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
                                }).create();

                        dialog.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }
}
