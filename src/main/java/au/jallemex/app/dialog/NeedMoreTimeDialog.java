/*
 * Shows a dialog that lets a contractor push back the end time of a booking visit and sends the
 * new end to the server or stores it locally. onCreate parses the start and end strings given
 * through getInstance/setData into calendars and keeps a copy of the original end as the earliest
 * allowed value. onCreateDialog builds the view and wires a date picker that chains into a time
 * picker; the time picker checks each choice and either enables submit or puts the original end
 * back. Submit either runs changeBookingTime on a worker thread, or, when offline, saves the
 * change on the local visit row; both paths rebuild the finish-job alarm and then call the
 * GeneralCallback.
 */
package au.jallemex.app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.bookingDetails.AddEditScheduledVisitResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.receiver.FinishJobAlarmReceiver;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.FormBody;

import static au.jallemex.app.Utils.MsgWrapper.MsgServerErrors;
import static au.jallemex.app.Utils.MsgWrapper.MsgshowErrorDialog;
import static au.jallemex.app.Utils.MsgWrapper.dismissRingProgress;
import static au.jallemex.app.Utils.MsgWrapper.showRingProgress;
import static au.jallemex.app.Utils.Utils.fromHtml;
import static au.jallemex.app.Utils.Utils.hideMyKeyboard;
import static au.jallemex.app.Utils.Utils.sdfDayDateTime;
import static au.jallemex.app.activity.ContractorDashBoardNew.prepareFinishJobAlarm;
import static au.jallemex.app.app.MainApplication.isConnected;
import static au.jallemex.app.app.MainApplication.sLastActivity;

/**
 * The start and end values arrive through setData before the fragment is created, and onCreate
 * depends on them. utilEndDate is the end the user is editing, and utilEndDateBase keeps the end
 * the dialog was opened with. The two calendars are only touched on the UI thread, apart from
 * reads in the request thread.
 */
public class NeedMoreTimeDialog extends DialogFragment {
    Booking booking;
    /**
     * Static, so it is shared by every instance; it holds the text of the last error message the
     * server returned.
     */
    public static String message = "";
    private Calendar utilStartDate;
    private Calendar utilEndDate, utilEndDateBase;
    private TextView tvTime, tv_date, tv_end_time, tv_time_at_customer, tv_your_timezone;
    private TextView tvOkThing, tvCancelThing;
    private ProgressBar pb_load;
    private int visitID;
    private int bookingID;
    private BookingMultipleDays bookingMultipleDays;
    private AddNextScheduleVisitCallBack listener;
    private String startDate, endDate;
    private boolean is_base;
    private GeneralCallback generalCallback;
    private ViewGroup ll_spinner_date, ll_spinner_end_time, ll_local_time_for_customer;
    /**
     * Millisecond copy of the original end, taken in onCreate; the time picker rejects any new end
     * earlier than this.
     */
    private long endTimeBase = 0;

    /**
     * Factory that creates the fragment and fills its fields directly through setData, so nothing
     * is placed in the fragment's arguments bundle.
     */
    public static NeedMoreTimeDialog getInstance(int bookingID, int visitID, String startDate, String endDate,
            boolean is_base, GeneralCallback generalCallback) {
        NeedMoreTimeDialog needMoreTimeDialog = new NeedMoreTimeDialog();
        needMoreTimeDialog.setData(bookingID, visitID, startDate, endDate, is_base, generalCallback);
        return needMoreTimeDialog;
    }

    /**
     * Must run before onCreate, because onCreate reads startDate, endDate, bookingID, visitID and
     * is_base to load the booking rows and parse the times.
     */
    public void setData(int bookingID, int visitID, String startDate, String endDate, boolean is_base,
            GeneralCallback generalCallback) {
        this.bookingID = bookingID;
        this.visitID = visitID;
        this.startDate = startDate;
        this.endDate = endDate;
        this.is_base = is_base;
        this.generalCallback = generalCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three calendars start at the current time and stay there if parsing fails or if the
        // dates are missing.
        utilStartDate = Calendar.getInstance();
        utilEndDate = Calendar.getInstance();
        utilEndDateBase = Calendar.getInstance();
        try {
            booking = Booking.getByID(bookingID);
            // Loads the visit row matching visitID, is_base and bookingID; changeBookingTime and
            // the offline submit path both read and change this row.
            bookingMultipleDays = BookingMultipleDays.getByID(visitID, is_base, bookingID);
            Date d1 = null;
            Date d2 = null;
            // The start and end strings must both be present and non-empty; if either is missing
            // the dialog closes itself with dismissAllowingStateLoss, which also works after the
            // host has saved its state.
            if (startDate != null && !startDate.equalsIgnoreCase("") && endDate != null
                    && !endDate.equalsIgnoreCase("")) {
                // Both strings are parsed with the same 12-hour date-time formatter. A
                // ParseException skips every step after it, including setting endTimeBase.
                d1 = Utils.sdfDateTime12hours.parse(startDate);
                utilStartDate.setTime(d1);
                d2 = Utils.sdfDateTime12hours.parse(endDate);
                utilEndDate.setTime(d2);
                // The parsed end goes into both calendars, so the editable end and the fixed lower
                // bound start out equal.
                utilEndDateBase.setTime(d2);

            } else {
                dismissAllowingStateLoss();
            }
            // Reached in both branches, so with missing dates endTimeBase becomes the time
            // onCreate ran.
            endTimeBase = utilEndDateBase.getTimeInMillis();
        } catch (ParseException e) {
            FirebaseCrashlytics.getInstance()
                    .recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keep the soft keyboard hidden
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // Clears the default window background so only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.need_more_time_dialog, null);
        ll_spinner_date = view.findViewById(R.id.ll_spinner_date);
        ll_spinner_end_time = view.findViewById(R.id.ll_spinner_end_time);
        tv_end_time = view.findViewById(R.id.tv_end_time);
        tv_date = view.findViewById(R.id.tv_date);
        tvCancelThing = view.findViewById(R.id.tv_cancel);
        tvOkThing = view.findViewById(R.id.tv_submit);
        // Submit stays off until the time picker accepts an end time, and it goes off again
        // whenever onCancelOrFail restores the original end.
        tvOkThing.setEnabled(false);
        tvTime = view.findViewById(R.id.tv_time);
        pb_load = view.findViewById(R.id.pb_load);

        ll_local_time_for_customer = view.findViewById(R.id.ll_local_time_for_customer);
        tv_time_at_customer = view.findViewById(R.id.tv_time_at_customer);
        tv_your_timezone = view.findViewById(R.id.tv_your_timezone);

        ScrollView scrollView = view.findViewById(R.id.scrollConfirm);
        // Hides the soft keyboard on every press and release inside the scroll area. Returning
        // false leaves the event unconsumed, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    hideMyKeyboard(v);
                }
                return false;
            }
        });

        Dialog dialog = new Dialog(getActivity());
        // Touching outside does not close the dialog; cancel, or a finished submit, is the way
        // out.
        dialog.setCanceledOnTouchOutside(false);

        // Called here so the customer-time row matches the parsed times before the view is shown.
        setTimeAtCustomer();

        ll_spinner_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DatePickerDialog dialog1 = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // The new date is applied only while the picker is on screen. Hours
                            // and minutes are kept from the current utilEndDate.
                            if (view.isShown()) {
                                utilEndDate.set(Calendar.YEAR, year);
                                utilEndDate.set(Calendar.MONTH, monthOfYear);
                                utilEndDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                Spanned html = fromHtml("<font color='#999999' size='10px'>" + sLastActivity.getString(R.string.froms) + " </font><font color='#666666' >" + sdfDayDateTime.format(utilStartDate.getTime()) + "</font><br/><font color='#999999' size='10px'>" + sLastActivity.getString(R.string.tos) + "</font><font color='#666666' >" + sdfDayDateTime.format(utilEndDate.getTime()) + "</font>");
                                tv_date.setText(Utils.getDateFormat(false).format(utilEndDate.getTime()));
                                tvTime.setText(html);
                                setTimeAtCustomer();
                                // Opens the time picker straight after a date is picked. The date
                                // change is never checked on its own; the time picker's check
                                // covers the combined value.
                                ll_spinner_end_time.performClick();
                            }
                        }
                    }, utilEndDate.get(Calendar.YEAR), utilEndDate.get(Calendar.MONTH), utilEndDate.get(Calendar.DAY_OF_MONTH));

                    // The picker allows only the original end day and the next day. For example,
                    // with an original end of Tue 3:00 PM the minimum is Tue 2:59:59 PM and the
                    // maximum is Wed 2:59:59 PM, so Tuesday and Wednesday can be picked.
                    dialog1.getDatePicker().setMinDate(utilEndDateBase.getTimeInMillis() - 1000);
                    dialog1.getDatePicker().setMaxDate(
                            utilEndDateBase.getTimeInMillis() + (24 * 60 * 60 * 1000) - 1000);
                    dialog1.show();

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance()
                            .recordException(e);
                }
            }
        });
        ll_spinner_end_time.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    TimePickerDialog dialog1 = new TimePickerDialog(getActivity(),
                            new TimePickerDialog.OnTimeSetListener() {

                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    if (view.isShown()) {
                                        utilEndDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        utilEndDate.set(Calendar.MINUTE, minute);
                                        // Measures how far the new end is from the current time,
                                        // in milliseconds.
                                        long duration = utilEndDate.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
                                        // A valid end is not in the past and not before the
                                        // original end. Any failure sends every field back to the
                                        // original end through onCancelOrFail.
                                        if (duration >= 0 && utilEndDate.getTimeInMillis() >= endTimeBase) {
                                            // 8 * 60 * 60 * 1000 is 28,800,000 ms. If it is now
                                            // 2:00 PM, an end of 9:30 PM (7.5 hours) is accepted
                                            // and an end of 10:30 PM (8.5 hours) is rejected.
                                            if (duration <= 8 * 60 * 60 * 1000) {//checking if end time is not more than 8 hours from now

                                                // Submit is enabled only on this path, once both
                                                // limits are met.
                                                tvOkThing.setEnabled(true);
                                                Spanned html = fromHtml("<font color='#999999' size='10px'>" + sLastActivity.getString(R.string.froms) + " </font><font color='#666666' >" + sdfDayDateTime.format(utilStartDate.getTime()) + "</font><br/><font color='#999999' size='10px'>" + sLastActivity.getString(R.string.tos) + " </font><font color='#666666' >" + sdfDayDateTime.format(utilEndDate.getTime()) + "</font>");
                                                // Refreshes all three text views and the
                                                // customer-time row so they show the accepted end.
                                                tv_end_time.setText(Utils.sdfTime12Hours.format(utilEndDate.getTime()));
                                                tvTime.setText(html);
                                                tv_date.setText(Utils.getDateFormat(false).format(utilEndDate.getTime()));
                                                setTimeAtCustomer();
                                            } else {
                                                onCancelOrFail();
                                                MsgshowErrorDialog(sLastActivity.getResources().getString(R.string.validation_error), getString(R.string.can_not_be_more_than_8hours));
                                            }
                                        } else {
                                            onCancelOrFail();
                                            MsgshowErrorDialog(sLastActivity.getResources().getString(R.string.validation_error), getString(R.string.can_not_be_less_than_original));
                                        }

                                    }
                                }
                            }, utilEndDate.get(Calendar.HOUR_OF_DAY), utilEndDate.get(Calendar.MINUTE), false);
                    // Cancelling the time picker also throws away a date picked just before it,
                    // because onCancelOrFail resets the full calendar to the original end.
                    dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onCancelOrFail();
                        }
                    });
                    dialog1.show();

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance()
                            .recordException(e);
                }
            }
        });
        // The first display shows the original end, since utilEndDate still equals utilEndDateBase
        // at this point.
        tv_end_time.setText(Utils.sdfTime12Hours.format(utilEndDate.getTime()));
        tv_date.setText(Utils.getDateFormat(false).format(utilEndDate.getTime()));
        Spanned html = fromHtml("<font color='#999999' size='10px'>" + sLastActivity.getString(R.string.froms) + " </font><font color='#666666' >" + sdfDayDateTime.format(utilStartDate.getTime()) + "</font><br/><font color='#999999' size='10px'>" + sLastActivity.getString(R.string.tos) + " </font><font color='#666666' >" + sdfDayDateTime.format(utilEndDate.getTime()) + "</font>");
        tvTime.setText(html);
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The value 1 is MotionEvent.ACTION_UP, so this matches the scroll-view listener.
                // Returning false lets child views still receive the touch.
                if (MotionEvent.ACTION_DOWN == event.getAction() || 1 == event.getAction()) {
                    hideMyKeyboard(v);
                }
                return false;
            }
        });
        tvOkThing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Online path: shows the progress ring in place of submit and locks cancel until
                // the worker thread finishes.
                if (isConnected) {
                    showRingProgress(pb_load, tvOkThing);
                    tvCancelThing.setEnabled(false);
                    changeBookingTime();
                } else {
                    // Offline path: writes the new end only to the local visit row and marks it as
                    // added offline. No server request is made here.
                    bookingMultipleDays.setDateEnd(utilEndDate.getTime());
                    bookingMultipleDays.setIs_added_offline(true);
                    if (listener != null) {
                        // The true flag is passed along with the changed visit row and the booking
                        // to the host's refreshSchedule.
                        listener.refreshSchedule(bookingMultipleDays, booking, true);
                    }
                    // The old finish-job alarm and notification for this booking are cleared
                    // before a new alarm is set from the updated end, and the dashboard's alarm
                    // setup then runs.
                    FinishJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), bookingID);
                    new FinishJobAlarmReceiver().setAlarm(MainApplication.getContext(),
                            true, 0, bookingID, bookingMultipleDays);
                    prepareFinishJobAlarm();
                    try {
                        // The alert uses sLastActivity as its context rather than this fragment's
                        // activity. This fragment is closed and the callback is called only after
                        // the user taps OK.
                        new android.app.AlertDialog.Builder(sLastActivity)
                                .setTitle(sLastActivity.getString(R.string.Offline_mode_title))
                                .setMessage(sLastActivity.getString(R.string.Offline_mode_booking))

                                .setPositiveButton(sLastActivity.getString(R.string.ok_), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        NeedMoreTimeDialog.this.dismiss();
                                        if (generalCallback != null) {
                                            generalCallback.onSuccess(bookingID);
                                        }
                                    }
                                }).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance()
                                .recordException(e);
                    }
                }
            }
        });
        // Cancel only closes the dialog, so changes to the end time are never saved.
        tvCancelThing.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if (dialog.getWindow() != null) {
            // requestFeature must come before setContentView on the window, so the title is
            // removed first.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // Fills the screen width and sizes the height to the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    /**
     * Puts the editable end back to the original end and updates every field that shows it; submit
     * goes off again until a valid time is picked.
     */
    private void onCancelOrFail() {
        tvOkThing.setEnabled(false);
        utilEndDate.setTime(utilEndDateBase.getTime());
        tv_date.setText(Utils.getDateFormat(false).format(utilEndDate.getTime()));
        tv_end_time.setText(Utils.sdfTime12Hours.format(utilEndDate.getTime()));
        Spanned html = fromHtml("<font color='#999999' size='10px'>" + sLastActivity.getString(R.string.froms) + " </font><font color='#666666' >" + sdfDayDateTime.format(utilStartDate.getTime()) + "</font><br/><font color='#999999' size='10px'>" + sLastActivity.getString(R.string.tos) + " </font><font color='#666666' >" + sdfDayDateTime.format(utilEndDate.getTime()) + "</font>");
        tvTime.setText(html);
    }

    /**
     * Older attach callback that takes an Activity. Like the Context overload below, it sets the
     * listener only when the host implements AddNextScheduleVisitCallBack; otherwise listener
     * stays null and listener calls are skipped.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AddNextScheduleVisitCallBack) {
            listener = (AddNextScheduleVisitCallBack) activity;
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof AddNextScheduleVisitCallBack) {
            listener = (AddNextScheduleVisitCallBack) context;
        }
    }

    /**
     * Sends the new visit times to the server on a new thread, then runs every view update through
     * sLastActivity.runOnUiThread. Both the success and the error branch re-enable the buttons.
     */
    private void changeBookingTime() {
        Thread thread = new Thread(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                try {
                    // A zero booking id, a missing visit row or a zero service id sends nothing,
                    // reports a server error and restores the progress ring and buttons.
                    if (bookingID != 0 && bookingMultipleDays != null && bookingMultipleDays.getService_id() != 0) {
                        // By default the times are formatted with the Utils send formatters, and
                        // the booking's timezone field is sent beside them.
                        String date_start = Utils.sdfDateToSend.format(utilStartDate.getTime());
                        String time_start = Utils.sdfTimeSecToSend.format(utilStartDate.getTime());
                        String end_date = Utils.sdfDateToSend.format(utilEndDate.getTime());
                        String end_time = Utils.sdfTimeSecToSend.format(utilEndDate.getTime());
                        Log.i("sssssssss", "addVisit: start_date " + date_start + "      " + time_start);
                        Log.i("sssssssss", "addVisit: start_date " + end_date + "      " + end_time);

                        if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
                            //virtual bookings are sent in the booking's own timezone
                            Utils.sdfDateToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                            Utils.sdfTimeSecToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                            date_start = Utils.sdfDateToSendLocal.format(utilStartDate.getTime());
                            time_start = Utils.sdfTimeSecToSendLocal.format(utilStartDate.getTime());
                            end_date = Utils.sdfDateToSendLocal.format(utilEndDate.getTime());
                            end_time = Utils.sdfTimeSecToSendLocal.format(utilEndDate.getTime());
                            Log.i("sssssssss", "addVisit:converted start_date " + date_start + "      " + time_start);
                            Log.i("sssssssss", "addVisit:converted end_date " + end_date + "      " + end_time);
                        }
                        FormBody.Builder params = new FormBody.Builder();
                        params.add("booking_id", bookingID + "");
                        params.add("start_date", date_start);
                        params.add("start_time", time_start);
                        params.add("end_date", end_date);
                        params.add("end_time", end_time);
                        params.add("timezone", booking.getTimezone());
                        params.add("is_visited", bookingMultipleDays.getIs_visited() + "");
                        params.add("service_id", bookingMultipleDays.getService_id() + "");
                        params.add("clone", bookingMultipleDays.getClone() + "");
                        params.add("notify_case", "extend_visit_time");

                        // A base visit is identified by booking only. Any other visit also sends
                        // its own row id as visit_id.
                        if (bookingMultipleDays.is_base()) {
                            params.add("is_base", "1");
                        } else {
                            params.add("is_base", "0");
                            params.add("visit_id", bookingMultipleDays.getId() + "");
                        }
                        // Runs the request on this worker thread. A null or unauthorized response
                        // goes to the generic server-error message.
                        AddEditScheduledVisitResponse response = RequestWrapper.editScheduledVisit(params);
                        if (response != null && response.isAuthrezed()) {
                            if (sLastActivity != null) {
                                sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Status types other than success and error are
                                            // ignored, which leaves the dialog open.
                                            switch (response.getType()) {
                                                case success:
                                                    // Updates the in-memory visit with the accepted end.
                                                    // Returned bookings are saved, and the host is
                                                    // refreshed, only when the list is non-empty and a
                                                    // listener is attached; just the first booking is
                                                    // passed on.
                                                    bookingMultipleDays.setDateEnd(utilEndDate.getTime());
                                                    if (response.getBooking() != null && response.getBooking().getBookings() != null && !response.getBooking().getBookings().isEmpty()
                                                            && listener != null) {
                                                        Booking.saveBookings(response.getBooking().getBookings());
                                                        listener.refreshSchedule(response.getBooking().getBookings().get(0));
                                                    }
                                                    // Rebuilds the finish-job alarm from the updated
                                                    // visit the same way the offline path does, then
                                                    // closes the dialog and tells the caller which
                                                    // booking changed.
                                                    FinishJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), bookingID);
                                                    new FinishJobAlarmReceiver().setAlarm(MainApplication.getContext(), true, 0, bookingID, bookingMultipleDays);
                                                    prepareFinishJobAlarm();
                                                    tvCancelThing.setEnabled(true);
                                                    tvOkThing.setEnabled(true);
                                                    dismiss();
                                                    if (generalCallback != null) {
                                                        generalCallback.onSuccess(bookingID);
                                                    }
                                                    break;
                                                case error:
                                                    dismissRingProgress(pb_load, tvOkThing);
                                                    // Saves the server message in the static field and
                                                    // shows it. The dialog stays open so the user can
                                                    // try another time.
                                                    message = response.getMsg() + "";
                                                    MsgshowErrorDialog(sLastActivity.getResources().getString(R.string.Error), message);
                                                    tvCancelThing.setEnabled(true);
                                                    tvOkThing.setEnabled(true);
                                                    break;
                                                default:
                                                    break;
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance()
                                                    .recordException(e);
                                        }
                                    }
                                });
                            }

                        } else {
                            MsgServerErrors();
                        }
                        // Runs after any response. The re-enable below is posted from this thread
                        // after the response handler, so it runs after that handler's success or
                        // error steps.
                        dismissRingProgress(pb_load, tvOkThing);
                        if (sLastActivity != null) {
                            sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tvCancelThing.setEnabled(true);
                                    tvOkThing.setEnabled(true);
                                }
                            });
                        }
                    } else {
                        // Reached when there is no booking id, no visit row or a zero service id;
                        // no request is sent in that case.
                        MsgServerErrors();
                        dismissRingProgress(pb_load, tvOkThing);
                        if (sLastActivity != null) {
                            sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tvCancelThing.setEnabled(true);
                                    tvOkThing.setEnabled(true);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance()
                            .recordException(e);
                    // On an exception only the buttons are re-enabled; the progress ring is not
                    // cleared on this path.
                    if (sLastActivity != null) {
                        sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvCancelThing.setEnabled(true);
                                tvOkThing.setEnabled(true);
                            }
                        });
                    }
                }

            }
        });
        thread.start();
    }

    /**
     * Only virtual bookings show the customer-time row. It names the device zone and gives the
     * start-to-end range in the booking's zone, using the logged-in user's date and time patterns.
     */
    private void setTimeAtCustomer() {

        if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
            ll_local_time_for_customer.setVisibility(View.VISIBLE);
            tv_your_timezone.setVisibility(View.VISIBLE);
            tv_your_timezone.setText(getString(R.string.time_zone_title) + " (" + TimeZone.getDefault().getID() + ")");
            TimeZone timeZone = TimeZone.getTimeZone(booking.getTimezone());
            StringBuilder stringBuilder = new StringBuilder();
            SimpleDateFormat sdfDateLocal = new SimpleDateFormat(MainApplication.loginUser.getDate_format(), Locale.US);
            SimpleDateFormat sdfTimeLocal = new SimpleDateFormat(MainApplication.loginUser.getTime_format(), Locale.US);
            sdfDateLocal.setTimeZone(timeZone);
            sdfTimeLocal.setTimeZone(timeZone);
            String stringDateLocal = sdfDateLocal.format(utilStartDate.getTime());
            String stringTimeLocal = sdfTimeLocal.format(utilStartDate.getTime());
            // The end uses only the time pattern, so an end on another day shows no date of its
            // own.
            String stringTimeLocalTo = sdfTimeLocal.format(utilEndDate.getTime());
            // The booking-zone date is added above the times only when its text differs from the
            // start date in the app's default format. For example, a start of 01:00 on the 5th on
            // the device that falls on the 4th in the booking zone adds the date line.
            if (!stringDateLocal.equalsIgnoreCase(MainApplication.sdfDateFormat.format(utilStartDate.getTime()))) {
                // for different date
                stringBuilder.append(stringDateLocal).append("\n");
            }
            stringBuilder.append(stringTimeLocal).append(" - ").append(stringTimeLocalTo)
                    .append(" ").append("(").append(timeZone.getID()).append(")");
            tv_time_at_customer.setText(stringBuilder);
        } else {
            // Bookings that are not virtual hide both the customer-time row and the device-zone
            // label.
            tv_your_timezone.setVisibility(View.GONE);
            ll_local_time_for_customer.setVisibility(View.GONE);
        }
    }
}
