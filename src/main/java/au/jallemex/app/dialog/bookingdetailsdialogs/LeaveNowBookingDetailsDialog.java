/*
 * Lets the user pick an arrival time for a booking visit, then marks that visit "on the way" (job
 * status 2), notifies the customer and hands over to a navigation dialog. The picker is pre-filled
 * either with now plus the driving time from a directions request or with now plus 30 minutes,
 * depending on isGranted. Confirm checks location permission, then location services, then
 * connectivity. Online, sendContractorLocation posts the notification and status from a worker
 * thread and updates the local rows only on a success reply. Offline or on failure,
 * leaveNowOfflineErrorAction stores the status locally. The booking, visitDay, gps, isGranted and
 * callback fields must be set through setData before the dialog is shown; all UI work is posted
 * through MainApplication.sLastActivity.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.NotificationUtils;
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
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.receiver.ArrivedJobAlarmReceiver;
import au.jallemex.app.service.GPSTracker;
import au.jallemex.app.service.TrackingServiceNew;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.nlopez.smartlocation.SmartLocation;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class LeaveNowBookingDetailsDialog extends DialogFragment {
    /**
     * Shown by the time-changed listener when the picked time is not later than now. It is only a
     * hint and does not block confirm.
     */
    private TextView tv_error;
    /**
     * Loading panel that replaces scrollView while the directions request runs;
     * add30MinToCurrentTime and the directions thread swap them back.
     */
    private ViewGroup rlProgressBarGetDirection;
    private TextView tv_cancel;
    private TextView tv_confirm;
    private TimePicker timePicker;
    /**
     * Built in setData, replaced by checkGPS, and read for latitude and longitude by every status
     * save and request below.
     */
    private GPSTracker gps;
    /**
     * Chooses the directions pre-fill over the fixed 30 minutes, and gates startSendLocation; an
     * online confirm forces it to true.
     */
    private boolean isGranted;
    private Booking booking;
    private BookingMultipleDays visitDay;
    /**
     * Swapped with tv_confirm while a confirm is being processed, so the button cannot be pressed
     * twice.
     */
    private ProgressBar progressBar2;
    private ScrollView scrollView;
    /**
     * Told onSuccess after an online success or after a local save; may be null, and any exception
     * it throws is caught and printed.
     */
    private GeneralCallback generalCallback;

    /**
     * Hands state over through setData and not through arguments, so a fragment re-created by the
     * system has null booking, visitDay and callback, and closes at once.
     */
    public static DialogFragment getInstance(Booking booking, BookingMultipleDays visitDay, boolean isGranted, GeneralCallback generalCallback) {
        LeaveNowBookingDetailsDialog f = new LeaveNowBookingDetailsDialog();
        f.setData(booking, visitDay, isGranted, generalCallback);
        return f;
    }

    /**
     * Runs from getInstance before the fragment is attached, so the tracker is built against
     * sLastActivity rather than a fragment context.
     */
    public void setData(Booking booking, BookingMultipleDays visitDay, boolean isGranted, GeneralCallback generalCallback) {
        this.booking = booking;
        this.visitDay = visitDay;
        this.generalCallback=generalCallback;
        this.isGranted = isGranted;
        gps = new GPSTracker(MainApplication.sLastActivity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * getDialog() here is the Dialog built by onCreateDialog; the transparent window background
     * leaves only the inflated layout's own background visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onCreateDialog must still return a Dialog, so a fragment without a booking gets a plain
        // one and is dismissed straight away.
        if (booking == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        // The dialog and its inflater use sLastActivity rather than getActivity(), matching the
        // rest of the class.
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        View root = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.leave_now_layout,
                null);
        timePicker = (TimePicker) root.findViewById(R.id.timePicker);
        TextView tv_refresh = (TextView) root.findViewById(R.id.tv_refresh);
        tv_confirm = (TextView) root.findViewById(R.id.tv_confirm);
        tv_cancel = (TextView) root.findViewById(R.id.tv_cancel);
        progressBar2 = (ProgressBar) root.findViewById(R.id.progressBar2);
        scrollView = (ScrollView) root.findViewById(R.id.leave_now_layout_scrollView);
        rlProgressBarGetDirection = root.findViewById(R.id.rlProgressBarGetDirection);
        tv_error = root.findViewById(R.id.tv_error);
        progressBar2.setVisibility(View.GONE);
        tv_confirm.setVisibility(View.VISIBLE);
        if (booking != null) {
            // Any failure in the status colour lookup is printed and leaves the buttons in their
            // layout colours.
            try {
                int bookingColor = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                tv_confirm.setTextColor(bookingColor);
                tv_refresh.setTextColor(bookingColor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Initial pre-fill; the refresh button below repeats exactly this choice.
        if (isGranted) {
            getDistanceAndDurationFromGoogle();
        } else {
            add30MinToCurrentTime();
        }
        tv_refresh.setOnClickListener(new View.OnClickListener() {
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
                dismiss();
            }
        });
        // Builds today's date with the picked hour and minute; seconds keep the current clock
        // value, and now is read a moment later. Example: at 14:05:30, picking 14:05 shows the
        // error because now is a few milliseconds later. Picking 13:00 also shows it, even though
        // confirm would roll that time to tomorrow.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Calendar timeToLeave = Calendar.getInstance();
                // TimePicker.getHour and getMinute exist only from API 23; older devices use the
                // deprecated getCurrentHour and getCurrentMinute.
                if (Build.VERSION.SDK_INT >= 23) {
                    timeToLeave.set(Calendar.HOUR_OF_DAY, view.getHour());
                    timeToLeave.set(Calendar.MINUTE, view.getMinute());
                } else {
                    timeToLeave.set(Calendar.HOUR_OF_DAY, view.getCurrentHour());
                    timeToLeave.set(Calendar.MINUTE, view.getCurrentMinute());
                }
                Calendar now = Calendar.getInstance();
                if (now.before(timeToLeave)) {
                    tv_error.setVisibility(View.GONE);
                } else {
                    tv_error.setVisibility(View.VISIBLE);
                }
            }
        });
        // Checks run in a fixed order, and each failing check only starts its remedy. The user has
        // to tap confirm again once permission is given or location services are on.
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CheckAndRequestPermission.hasLocationPermission()) {
                    CheckAndRequestPermission.requestLocationPermissionLeaveNow(getActivity());
                } else if (!SmartLocation.with(tv_confirm.getContext()).location().state().locationServicesEnabled()) {
                    if (gps == null) {
                        gps = new GPSTracker(tv_confirm.getContext());
                    }
                    gps.enablingGPS();
                } else {
                    if (MainApplication.isConnected) {
                        // Forced to true so startSendLocation starts tracking even when the
                        // pre-fill ran without permission.
                        isGranted = true;
                        // Cancel is turned back on only in the success branch; the error and
                        // no-reply branches dismiss the dialog instead.
                        tv_cancel.setEnabled(false);
                        sendContractorLocation();
                    } else {
                        leaveNowOfflineErrorAction(true);
                    }
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);

        // Window.requestFeature must be called before setContentView, or Android throws.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(root);
        // Full width, with height following the content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * fromSendContractorLocation is true when confirm found no connection and false when the
     * server call failed. Only true also sets the arrival alarm, queues the SMS job and shows the
     * no-internet snackbar.
     */
    private void leaveNowOfflineErrorAction(boolean fromSendContractorLocation) {
        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);
        // The picked time on today's date, or on the next day when that is already past, as in
        // sendContractorLocation. Seconds and milliseconds keep the current clock values.
        Calendar timeToArrive = Calendar.getInstance();
        Calendar now = (Calendar) timeToArrive.clone();
        if (Build.VERSION.SDK_INT >= 23) {
            timeToArrive.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            timeToArrive.set(Calendar.MINUTE, timePicker.getMinute());
        } else {
            timeToArrive.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            timeToArrive.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }
        // Example: at 23:50, picking 00:20 gives a time before now, so it becomes 00:20 on the
        // next day.
        if (timeToArrive.before(now)) {
            timeToArrive.add(Calendar.DATE, 1);
        }
        // A base visit also copies the status and time onto the Booking itself. Both branches then
        // save the visit day with the current GPS coordinates.
        if (visitDay.is_base()) {
            visitDay.setScheduled_visit_job_status(2);
            booking.setScheduled_visit_job_status(2);
            booking.setJob_status_time(timeToArrive.getTime());
            visitDay.setJob_status_time(timeToArrive.getTime());
            visitDay.setVisit_latitude(gps.getLatitude());
            visitDay.setVisit_longitude(gps.getLongitude());
            BookingMultipleDays.createOrupdateDate(visitDay);
        } else {
            visitDay.setScheduled_visit_job_status(2);
            visitDay.setJob_status_time(timeToArrive.getTime());
            visitDay.setVisit_latitude(gps.getLatitude());
            visitDay.setVisit_longitude(gps.getLongitude());
            BookingMultipleDays.createOrupdateDate(visitDay);
        }
        // Starts tracking only when isGranted is set.
        startSendLocation();
        // The status change is queued for later upload. With no connection an SMS job and the
        // arrival alarm are queued too.
        String timeToArriveString = Utils.sdfTime12Hours.format(timeToArrive.getTime());
        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(2,
                visitDay.is_base(), visitDay.getId(), booking.getId(), Calendar.getInstance().getTime(),
                gps.getLatitude(), gps.getLongitude(), null, timeToArriveString, 1);
        // Called for both kinds of visit, though only the base branch changed booking fields
        // above.
        booking.updateBooking();
        if (fromSendContractorLocation) {
            ArrivedJobAlarmReceiver r = new ArrivedJobAlarmReceiver();
            r.setAlarm(MainApplication.getContext(), 0, booking.getId(), visitDay);
            SmsJobStatus.saveSmsJobStatus(booking.getId(), timeToArrive.getTime(), "on the way", visitDay.is_base(), visitDay.getId());
            if (getActivity() instanceof BookingDetailesActivityNew) {
                Snackbar.make(((BookingDetailesActivityNew) getActivity()).viewPager, MainApplication.sLastActivity.getString(R.string.No_Internet_Connection), Snackbar.LENGTH_LONG).show();
            }
        }
        // A null activity, or a show() rejected after the host saved its state, is caught and
        // printed. Only the navigate dialog is skipped, and the callback and dismissal below still
        // run.
        try {
            if (booking != null) {
                DialogFragment dialogFragment = NavigateBookingDetailsDialog.getInstance(booking);
                dialogFragment.show(getActivity().getSupportFragmentManager(), "leaveNow");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if(generalCallback!=null){
                generalCallback.onSuccess();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The dialog closes on every path through this method, whether or not the navigate dialog
        // could be shown.
        dismissAllowingStateLoss();

    }

    /**
     * The network call runs on its own thread, and every view change is posted back to the UI
     * thread. The form is restored as soon as any reply or null arrives, before the result is
     * looked at.
     */
    private void getDistanceAndDurationFromGoogle() {
        rlProgressBarGetDirection.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // checkGPS posts the creation of a new tracker and returns the gps field as it is
                // at that moment. The replacement built on the UI thread is what later reads of
                // the field see.
                GPSTracker gps = checkGPS();
                final LocationResponse response = RequestWrapper.getDistanceAndDurationFromGoogle(gps.getLatitude(), gps.getLongitude(),
                        booking.getLat(), booking.getLon(), BookingAttendancee.CAR_MODE_STRING);
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rlProgressBarGetDirection.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                    }
                });
                // A null response, no routes, or a first route with no legs all fall back to the
                // 30-minute pre-fill. That method posts to the UI thread itself, so it can be
                // called from this worker.
                if (response != null && response.getRoutes() != null) {
                    if (!response.getRoutes().isEmpty()) {
                        List<LegsResponse> lstDirections = ((RoutesResponse) response.getRoutes().get(0)).getLegs();
                        if (lstDirections != null && !lstDirections.isEmpty()) {
                            final LegsResponse legsResponse = lstDirections.get(0);
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The leg duration is in seconds and is rounded up to whole
                                    // minutes. Example: 1250 s is 20.83, so 21 minutes; at 09:50
                                    // the picker shows 10:11.
                                    int travelMins = (int) Math.ceil(legsResponse.getDuration().getValue() / 60D);
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.add(Calendar.MINUTE, travelMins);
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                                        timePicker.setMinute(calendar.get(Calendar.MINUTE));
                                    } else {
                                        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                                        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                                    }

                                }
                            });
                        } else {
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
        th.start();

    }

    /**
     * The tracker is built on the UI thread; when it reports no location, enablingGPS is called on
     * it.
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
     * Also restores the form and hides the loading panel, so it can end the directions loading
     * state. Example: at 23:45 the picker shows 00:15; only hour and minute are kept, and confirm
     * then rolls that time to the next day.
     */
    private void add30MinToCurrentTime() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollView.setVisibility(View.VISIBLE);
                rlProgressBarGetDirection.setVisibility(View.GONE);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, 30);
                if (Build.VERSION.SDK_INT >= 23) {
                    timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                    timePicker.setMinute(calendar.get(Calendar.MINUTE));
                } else {
                    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                }
            }
        });

    }

    /**
     * Local-only save of the status-2 record with the picked arrival time. It sets the same fields
     * as leaveNowOfflineErrorAction.
     */
    private void saveOfflineTodayScheduledVisitJobStatus() {
        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);
        // No next-day roll is applied here, so a picked time earlier than now stays on today's
        // date.
        Calendar timeToArrive = Calendar.getInstance();
        if (Build.VERSION.SDK_INT >= 23) {
            timeToArrive.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            timeToArrive.set(Calendar.MINUTE, timePicker.getMinute());
        } else {
            timeToArrive.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            timeToArrive.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }
        String timeToArriveString = Utils.sdfTime12Hours.format(timeToArrive.getTime());
        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(2,
                visitDay.is_base(), visitDay.getId(), booking.getId(), Calendar.getInstance().getTime(),
                gps.getLatitude(), gps.getLongitude(), null, timeToArriveString, 1);
    }

    /**
     * The picked time is read and rolled forward on the UI thread before the worker starts,
     * because the views must be read there. The worker makes two calls in sequence: the customer
     * notification, then the status post.
     */
    private void sendContractorLocation() {
        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);
        Calendar timeToArrive = Calendar.getInstance();
        Calendar now = (Calendar) timeToArrive.clone();
        if (Build.VERSION.SDK_INT >= 23) {
            timeToArrive.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            timeToArrive.set(Calendar.MINUTE, timePicker.getMinute());
        } else {
            timeToArrive.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            timeToArrive.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }
        if (timeToArrive.before(now)) {
            timeToArrive.add(Calendar.DATE, 1);
        }
        String timeToArriveString = Utils.sdfTime12Hours.format(timeToArrive.getTime());
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // The reply is kept for the UI step below; it does not affect whether the status
                // is stored.
                MsgResponse msgResponse = RequestWrapper.postContractorLocationToCustomer
                        (booking.getId(),
                                "on the way",
                                timeToArriveString, 0, visitDay.is_base(), visitDay.getId());

                // Status 2 is posted with the current time in the send format, the current GPS
                // position, an empty JSON array and the 12-hour arrival string.
                MsgTypeResponse response = RequestWrapper.getTodayScheduledVisitJobStatus(2,
                        visitDay.is_base(), visitDay.getId(), booking.getId(), Utils.sdfDateTimeToSend.format(Calendar.getInstance().getTime()),
                        gps.getLatitude(), gps.getLongitude(), new JSONArray(), null, timeToArriveString, 1, "");
                // No reply or no type sends the status to the local queue through
                // leaveNowOfflineErrorAction(false), without the SMS job or alarm.
                if (response != null && response.getType() != null) {
                    switch (response.getType()) {
                        case success:
                            // A base visit updates both the Booking row and the visit-day row; any
                            // other visit updates only its visit-day row.
                            if (visitDay.is_base()) {
                                Booking.updateTodayScheduledVisitJobStatus(2,
                                        visitDay.getBooking().getId(), timeToArrive.getTime());
                                Booking.updateTodayScheduledVisitEstimateTimeArrival(visitDay.getBooking().getId(),
                                        timeToArriveString);
                                BookingMultipleDays.updateTodayScheduledVisitJobStatus(2,
                                        visitDay.getId(), timeToArrive.getTime(), booking.getId(), visitDay.is_base());
                                BookingMultipleDays.updateTodayScheduledVisitEstimateTimeToArrive(visitDay.getId(),
                                        timeToArriveString, booking.getId(), visitDay.is_base());
                            } else {
                                BookingMultipleDays.updateTodayScheduledVisitJobStatus(2,
                                        visitDay.getId(), timeToArrive.getTime(), booking.getId(), visitDay.is_base());
                                BookingMultipleDays.updateTodayScheduledVisitEstimateTimeToArrive(visitDay.getId(),
                                        timeToArriveString, booking.getId(), visitDay.is_base());
                            }
                            // Tracking and the arrival alarm are started from this worker thread,
                            // before the UI is updated.
                            startSendLocation();
                            ArrivedJobAlarmReceiver r = new ArrivedJobAlarmReceiver();
                            r.setAlarm(MainApplication.getContext(), 0, booking.getId(), visitDay);

                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            progressBar2.setVisibility(View.GONE);
                                            tv_confirm.setVisibility(View.VISIBLE);
                                            tv_cancel.setEnabled(true);
                                            try {
                                                if(generalCallback!=null){
                                                    generalCallback.onSuccess();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // The notification reply decides the follow-up,
                                            // compared case-insensitively. "success" shows the
                                            // navigate dialog and a success snackbar. "error" only
                                            // logs, with no navigate dialog. Any other text with
                                            // SMS content offers to send it by hand; anything
                                            // else, or no reply, shows the navigate dialog with a
                                            // failure snackbar.
                                            if (msgResponse != null && msgResponse.getMsg() != null) {
                                                if (msgResponse.getMsg().equalsIgnoreCase("success")) {
                                                    showNavigateDialog();
                                                    if (getActivity() instanceof BookingDetailesActivityNew) {
                                                        Snackbar.make(((BookingDetailesActivityNew) getActivity()).viewPager, MainApplication.sLastActivity.getString(R.string.customer_successfully_notified), Snackbar.LENGTH_LONG).show();

                                                    }
                                                } else if (msgResponse.getMsg().equalsIgnoreCase("error")) {
                                                    Log.i("sms", "updated, no need for sms end time passed");
                                                } else {
                                                    if (msgResponse.getSms() != null) {
                                                        showNotifyCustomerDialog(msgResponse.getSms(), msgResponse.getMobile1_formatted());
                                                    } else {
                                                        showNavigateDialog();
                                                        if (getActivity() instanceof BookingDetailesActivityNew) {
                                                            Snackbar.make(((BookingDetailesActivityNew) getActivity()).viewPager, MainApplication.sLastActivity.getString(R.string.failed_notify_customer), Snackbar.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            } else {
                                                showNavigateDialog();
                                                if (getActivity() instanceof BookingDetailesActivityNew) {
                                                    Snackbar.make(((BookingDetailesActivityNew) getActivity()).viewPager, MainApplication.sLastActivity.getString(R.string.failed_notify_customer), Snackbar.LENGTH_LONG).show();
                                                }
                                            }
                                            // State-loss dismissal is used because the host may
                                            // already have saved its state when the reply
                                            // arrives.
                                            dismissAllowingStateLoss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }
                            break;
                        // A server error also stores the status locally, with
                        // fromSendContractorLocation false, and then asks the user to try again
                        // later.
                        case error:
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            leaveNowOfflineErrorAction(false);
                                            if (getActivity() instanceof BookingDetailesActivityNew) {
                                                Snackbar.make(((BookingDetailesActivityNew) getActivity()).viewPager, MainApplication.getContext().getResources().getString(R.string.please_try_again_later), Snackbar.LENGTH_LONG).show();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }
                            break;
                        // Any other reply type changes nothing here, so the progress state stays
                        // as it is.
                        default:
                            break;
                    }
                } else {
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    leaveNowOfflineErrorAction(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });
                    }
                }
            }
        });
        th.start();


    }

    /**
     * Uses sLastActivity's fragment manager and never getActivity(), so it does not depend on this
     * fragment still being attached. The SMS alert's buttons call it after the dialog has been
     * dismissed.
     */
    private void showNavigateDialog() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (booking != null) {
                            DialogFragment dialogFragment = NavigateBookingDetailsDialog.getInstance(booking);
                            dialogFragment.show(MainApplication.sLastActivity.getSupportFragmentManager(), "leaveNow");
                            NotificationUtils.stopLockScreen(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    /**
     * Both buttons end in the navigate dialog. runOnUiThread runs the block at once when called on
     * the UI thread, so the getString calls resolve before the caller dismisses this fragment.
     */
    private void showNotifyCustomerDialog(final String msg, final String phoneNumber) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog alert = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(getString(R.string.notify_customer_sms))
                                .setMessage(getString(R.string.notify_customer_sms_msg))
                                .setPositiveButton(getString(R.string.send_capital), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            // Opens the messaging app addressed to the number with
                                            // the body pre-filled. If no app handles it, the
                                            // exception is caught and the navigate dialog is not
                                            // shown.
                                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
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
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        showNavigateDialog();
                                    }
                                }).create();

                        alert.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    /**
     * Runs only when isGranted is set. The running-service check keeps repeated confirms from
     * starting a second TrackingServiceNew. An exception from startService, such as Android's
     * restriction on starting services from the background, is caught and printed.
     */
    private void startSendLocation() {
        if (isGranted) {
            try {
                if (!Utils.isMyServiceRunning(TrackingServiceNew.class)) {
                    Intent trackingServiceNew = new Intent(MainApplication.sLastActivity, TrackingServiceNew.class);
                    MainApplication.sLastActivity.startService(trackingServiceNew);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
