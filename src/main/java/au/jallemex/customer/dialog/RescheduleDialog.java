/*
 * Lets a customer move one booking to a new date and start time while keeping its length fixed at
 * total_mins minutes, showing the resulting from/to range as it changes. The two calendars
 * utilStartDate and utilEndDate are the state shared by the pickers, the labels and the request:
 * each picker edits the start, and the end is then recomputed as start plus total_mins. On submit,
 * a booking with a nonzero bookingID is sent to the server by changeBookingTime on a background
 * thread, with the result handled back on the UI thread; a booking with ID 0 only hands the new
 * range to the callback's onEdit together with its index. setData must run before onCreate, which
 * turns the dates into calendars and loads the token and the formats from preferences.
 */
package au.jallemex.customer.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.FormBody;

public class RescheduleDialog extends DialogFragment {


    /**
     * Static, so it holds the last server error text shown by any instance of this dialog.
     */
    public static String message = "";

    private TextView tvOkThing, tv_time, tvCancelThing, tv_start_time, tv_end_time, tv_date;
    private ProgressBar pb_load;
    private LinearLayout ll_spinner_date, ll_spinner_start_time;
    /**
     * May be null; every use checks for null first.
     */
    private RescheduleCallBack callBack;
    private int index;
    /**
     * bookingID 0 means the booking is only edited locally; total_mins is the booking length in
     * minutes and fixes the end time; id_bookingDate is sent only for a day that is not the base
     * one.
     */
    private int bookingID, id_bookingDate, customerID, total_mins;
    private Date startDate, endDate;
    private String access_token;
    private boolean is_base;

    /**
     * Working copies that the pickers change; startDate and endDate keep the values passed in.
     */
    private Calendar utilStartDate, utilEndDate;

    SimpleDateFormat sdfDateFormat;
    SimpleDateFormat sdfTimeFormat;
    SimpleDateFormat sdfDateTimeFormat;

    /**
     * onEdit returns the new range and list position for a booking not yet saved; onRefresh runs
     * after the server accepts a change.
     */
    public interface RescheduleCallBack {
        void onEdit(Date start, Date end, int pos);

        void onRefresh();
    }

    /**
     * Arguments are kept in fields, not a Bundle. onSaveInstanceState keeps them for a recreated
     * fragment, but the callback is not kept.
     */
    public static RescheduleDialog newInstance(int index, int bookingID, int customerID, Date start, Date end, int id_bookingDate, int total_mins, boolean is_base, RescheduleCallBack callBack) {
        RescheduleDialog rescheduleDialog = new RescheduleDialog();
        rescheduleDialog.setData(index, bookingID, customerID, start, end, id_bookingDate, total_mins, is_base, callBack);
        return rescheduleDialog;
    }

    /**
     * Only stores the values; the calendars and formatters are built later in onCreate, so this
     * must run before the fragment is created.
     */
    public void setData(int index, int bookingID, int customerID, Date start, Date end, int id_bookingDate, int total_mins, boolean is_base, RescheduleCallBack callBack) {
        this.index = index;
        this.bookingID = bookingID;
        this.customerID = customerID;
        startDate = start;
        endDate = end;
        this.id_bookingDate = id_bookingDate;
        this.total_mins = total_mins;
        this.is_base = is_base;
        this.callBack = callBack;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment recreated by the system never had setData called, so startDate is still null
        // and the values come from the saved bundle; with neither source, startDate stays null and
        // Calendar.setTime fails below.
        if (startDate == null && savedInstanceState != null) {
            index = savedInstanceState.getInt("index");
            bookingID = savedInstanceState.getInt("bookingID");
            customerID = savedInstanceState.getInt("customerID");
            id_bookingDate = savedInstanceState.getInt("id_bookingDate");
            total_mins = savedInstanceState.getInt("total_mins");
            is_base = savedInstanceState.getBoolean("is_base");
            // The saved longs are the calendars' times, so a date or time picked before recreation
            // is kept.
            startDate = new Date(savedInstanceState.getLong("start"));
            endDate = new Date(savedInstanceState.getLong("end"));
        }

        // Called before the calendars and formatters are built, so they use the app's default
        // time zone.
        MainApplication.setDefaultTimeZone();
        utilStartDate = Calendar.getInstance();
        utilEndDate = Calendar.getInstance();
        utilStartDate.setTime(startDate);
        utilEndDate.setTime(endDate);

        SharedPreferences settings = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        // The access token sent with the change request is read from the "access_code" key.
        this.access_token = settings.getString("access_code", "");
        String date_format = settings.getString("date_format", "");
        String time_format = settings.getString("time_format", "");
        sdfDateFormat = new SimpleDateFormat(date_format, Locale.ENGLISH);
        sdfTimeFormat = new SimpleDateFormat(time_format, Locale.US);
        // Date and time patterns joined by a space, used for the from/to range text.
        sdfDateTimeFormat = new SimpleDateFormat(date_format + " " + time_format, Locale.US);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("index", index);
        outState.putInt("bookingID", bookingID);
        outState.putInt("customerID", customerID);
        outState.putInt("id_bookingDate", id_bookingDate);
        outState.putInt("total_mins", total_mins);
        outState.putBoolean("is_base", is_base);
        // Saves the working calendars rather than the original dates, so edits in progress survive
        // recreation.
        outState.putLong("start", utilStartDate.getTimeInMillis());
        outState.putLong("end", utilEndDate.getTimeInMillis());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the keyboard and clears the window background; the content is placed in the dialog
        // window in onCreateDialog.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog;

        View view = View.inflate(getActivity(), R.layout.customer_dialog_reschedule, null);

        ll_spinner_date = (LinearLayout) view.findViewById(R.id.ll_spinner_date);
        ll_spinner_start_time = (LinearLayout) view.findViewById(R.id.ll_spinner_start_time);

        tv_end_time = (TextView) view.findViewById(R.id.tv_end_time);
        tv_start_time = (TextView) view.findViewById(R.id.tv_start_time);
        tv_date = (TextView) view.findViewById(R.id.tv_date);

        tvCancelThing = (TextView) view.findViewById(R.id.tv_cancel);
        tvOkThing = (TextView) view.findViewById(R.id.tv_submit);
        tv_time = (TextView) view.findViewById(R.id.tv_time);
        pb_load = (ProgressBar) view.findViewById(R.id.pb_load);

        ScrollView scrollConfirm = (ScrollView) view.findViewById(R.id.scrollConfirm);
        // Hides the keyboard on each press and release inside the scroll view; returning false
        // leaves the event to the view so scrolling still works.
        scrollConfirm.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    CustomerUtils.hideMyKeyboard(v);
                }
                return false;
            }
        });

        dialog = new Dialog(getActivity());
        // Touches outside the dialog do not close it; only Cancel or a completed submit do.
        dialog.setCanceledOnTouchOutside(false);
        tv_date.setText(sdfDateFormat.format(utilStartDate.getTime()));
        ll_spinner_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                            new DatePickerDialog.OnDateSetListener() {
                                public void onDateSet(DatePicker view, int year, int month,
                                                      int day) {
                                    // The change is applied only while the picker view is showing.
                                    // Setting year, month and day keeps the hour and minute, and
                                    // the end is rebuilt from the new start; for example a 10:00
                                    // start with total_mins 90 gives an 11:30 end on the newly
                                    // chosen day.
                                    if (view.isShown()) {
                                        utilStartDate.set(Calendar.YEAR, year);
                                        utilStartDate.set(Calendar.MONTH, month);
                                        utilStartDate.set(Calendar.DAY_OF_MONTH, day);

                                        utilEndDate.setTime(utilStartDate.getTime());
                                        utilEndDate.add(Calendar.MINUTE, total_mins);

                                        // The end's clock time is unchanged by a date change, so
                                        // only the date label and the range text are redrawn.
                                        tv_date.setText(sdfDateFormat.format(utilStartDate.getTime()));

                                        Spanned spanned = CustomerUtils.fromHtml("<font color='#999999' size='10px'>" + MainApplication.sLastActivity.getString(R.string.froms) + " </font>" +
                                                "<font color='#666666' >" + sdfDateTimeFormat.format(utilStartDate.getTime()) + "</font>" +
                                                "<br/><font color='#999999' size='10px'>" + MainApplication.sLastActivity.getString(R.string.tos) + "</font>" +
                                                "<font color='#666666' >" + sdfDateTimeFormat.format(utilEndDate.getTime()) + "</font>");
                                        tv_time.setText(spanned);
                                    }
                                }
                            }, utilStartDate.get(Calendar.YEAR), utilStartDate.get(Calendar.MONTH),
                            utilStartDate.get(Calendar.DAY_OF_MONTH));
                    // Days before today cannot be picked; subtracting one second keeps today
                    // itself selectable.
                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    datePickerDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        tv_start_time.setText(sdfTimeFormat.format(utilStartDate.getTime()));
        ll_spinner_start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hour, int min) {
                                    if (view.isShown()) {
                                        // Sets the start's hour and minute and rebuilds the end;
                                        // for example 23:30 with total_mins 60 gives 00:30 on the
                                        // next day, which the range text shows with its full date.
                                        utilStartDate.set(Calendar.HOUR_OF_DAY, hour);
                                        utilStartDate.set(Calendar.MINUTE, min);
                                        utilEndDate.setTime(utilStartDate.getTime());
                                        utilEndDate.add(Calendar.MINUTE, total_mins);
                                        tv_start_time.setText(sdfTimeFormat.format(utilStartDate.getTime()));
                                        tv_end_time.setText(sdfTimeFormat.format(utilEndDate.getTime()));
                                        Spanned spanned = CustomerUtils.fromHtml("<font color='#999999' size='10px'>" + MainApplication.sLastActivity.getString(R.string.froms) + " </font>" +
                                                "<font color='#666666' >" + sdfDateTimeFormat.format(utilStartDate.getTime()) + "</font>" +
                                                "<br/><font color='#999999' size='10px'>" + MainApplication.sLastActivity.getString(R.string.tos) + " </font>" +
                                                "<font color='#666666' >" + sdfDateTimeFormat.format(utilEndDate.getTime()) + "</font>");
                                        tv_time.setText(spanned);
                                        tv_date.setText(sdfDateFormat.format(utilStartDate.getTime()));
                                    }
                                }
                            }, utilStartDate.get(Calendar.HOUR_OF_DAY),
                            utilStartDate.get(Calendar.MINUTE), false);
                    timePickerDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        // First render of the labels from the calendars, before any picker is used.
        tv_end_time.setText(sdfTimeFormat.format(utilEndDate.getTime()));

        Spanned spanned = CustomerUtils.fromHtml("<font color='#999999' size='10px'>" + MainApplication.sLastActivity.getString(R.string.froms) + " </font>" +
                "<font color='#666666' >" + sdfDateTimeFormat.format(utilStartDate.getTime()) + "</font>" +
                "<br/><font color='#999999' size='10px'>" + MainApplication.sLastActivity.getString(R.string.tos) + " </font>" +
                "<font color='#666666' >" + sdfDateTimeFormat.format(utilEndDate.getTime()) + "</font>");
        tv_time.setText(spanned);

        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == event.getAction()) {
                    CustomerUtils.hideMyKeyboard(v);
                }
                return false;
            }
        });


        tvOkThing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A nonzero ID goes to the server only when online: a progress ring replaces the
                // submit button and Cancel is disabled until the response arrives; an ID of 0
                // closes the dialog and passes the new range and index to onEdit.
                if (bookingID != 0) {
                    if (MainApplication.isConnected) {
                        MsgWrapper.showRingProgress(pb_load, tvOkThing);
                        tvCancelThing.setEnabled(false);
                        changeBookingTime();
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } else {
                    dismissAllowingStateLoss();
                    if (callBack != null) {
                        callBack.onEdit(utilStartDate.getTime(), utilEndDate.getTime(), index);
                    }
                }

            }
        });
        tvCancelThing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });


        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);


        return dialog;
    }

    //region change booking time API
    public void changeBookingTime() {
        // The request runs on a new thread, and every view change is posted back through
        // MainApplication.sLastActivity.runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("booking_id", "" + bookingID);
                    formBuilder.add("customer_id", "" + customerID);
                    formBuilder.add("access_token", "" + access_token);
                    // Start and end are sent in the CustomerUtils.sdfDateTimeToSend format, with
                    // fixed flag fields added after them.
                    formBuilder.add("booking_start", CustomerUtils.sdfDateTimeToSend.format(utilStartDate.getTime()));
                    formBuilder.add("booking_end", CustomerUtils.sdfDateTimeToSend.format(utilEndDate.getTime()));
                    formBuilder.add("return_merged_visits", "1");
                    formBuilder.add("os", "android")
                            .add("s3", "1")
                            .add("new_number_format", "1");

                    // A base booking is identified by booking_id alone; any other day also sends
                    // its own id as multipleDay_id.
                    if (!is_base) {
                        formBuilder.add("multipleDay_id", "" + id_bookingDate);
                    }

                    final MsgProfileResponse confirmBookingByCustomer = RequestWrapper.getChangeBookingTime(formBuilder.build());
                    // A null or unauthorized response shows a generic server error; an authorized
                    // one is handled on the UI thread by its type.
                    if (confirmBookingByCustomer != null && confirmBookingByCustomer.getAuthrezed()) {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // On error the dialog stays open with the message and
                                        // Cancel enabled again so the user can retry or leave; on
                                        // success onRefresh runs before the dialog closes; any
                                        // other type does neither.
                                        switch (confirmBookingByCustomer.getType()) {
                                            case error:
                                                MsgWrapper.dismissRingProgress(pb_load, tvOkThing);
                                                message = "" + confirmBookingByCustomer.getMsg();
                                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error), message);
                                                tvCancelThing.setEnabled(true);
                                                break;
                                            case success:
                                                if (callBack != null) {
                                                    callBack.onRefresh();
                                                }
                                                dismissAllowingStateLoss();
                                                break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });

                        }
                    } else {
                        MsgWrapper.MsgServerErrors();
                    }
                    // Runs after either branch, so the progress ring is cleared and Cancel is
                    // re-enabled whatever the response was.
                    MsgWrapper.dismissRingProgress(pb_load, tvOkThing);
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvCancelThing.setEnabled(true);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure in building, sending or reading the request is recorded to
                    // Crashlytics and Cancel is enabled again so the dialog can still be closed.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvCancelThing.setEnabled(true);
                            }
                        });
                    }
                }
            }
        }).start();
    }
    //endregion

}
