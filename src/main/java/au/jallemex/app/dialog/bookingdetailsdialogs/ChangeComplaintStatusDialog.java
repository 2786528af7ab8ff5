/*
 * A dialog that moves a complaint to its next status, in one of two modes chosen by the addVisit
 * flag. In note mode the user types a discussion note and the status change is posted. In visit
 * mode the user picks a date, a start and end time (or a part of the day) and one of their own
 * services, and a scheduled visit is posted with the status change. startCalendar and endCalendar
 * are the shared state: the pickers and the part-of-day spinner change them, setTimeAtCustomer
 * displays them, and addVisit sends them. Both requests run on a new thread; their results return
 * to the UI through MainApplication.sLastActivity, then the host is told through callback and the
 * dialog is dismissed.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.bookingDetails.AddEditScheduledVisitResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.PartOfDay;
import au.jallemex.app.interfaces.ComplaintCallBack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.FormBody;

import static au.jallemex.app.Utils.MsgWrapper.dismissRingProgress;
import static au.jallemex.app.Utils.MsgWrapper.showRingProgress;
import static au.jallemex.app.Utils.Utils.getTimeFormat;
import static au.jallemex.app.Utils.Utils.hideMyKeyboard;
import static au.jallemex.app.Utils.Utils.sdfDateProfile;
import static au.jallemex.app.Utils.Utils.sdfTime24hours;

public class ChangeComplaintStatusDialog extends DialogFragment {
    private String showMsg;
    private String discussion;
    private Complaint complaint;
    private TextView tvTitle;
    private TextView tvQuestion;
    private ProgressBar pb_loading;
    private TextView tvSubmit;
    private Booking booking1;
    /**
     * Set while the start instant is not strictly before the end instant. The submit click checks
     * it together with dateErrorFlag, so when one picker re-enables the button, an error recorded
     * by the other picker still blocks the request.
     */
    private boolean endTimeErrorFlag;
    private ArrayAdapter<BookingService> spServicesAdapter;
    private Spinner spServices;
    /**
     * Set while the picked date is today or earlier; see the date picker's comparison in
     * onCreateDialog.
     */
    private boolean dateErrorFlag;
    private boolean addVisit = false;
    /**
     * Filled only by setData with the logged-in contractor's services that are not for products;
     * it backs the services spinner in visit mode and may be empty.
     */
    List<BookingService> serviceList;
    /**
     * Assigned in onAttach only when the host implements ComplaintCallBack; otherwise it stays
     * null.
     */
    public ComplaintCallBack callback;
    /**
     * Both calendars are created with the fragment, so they start at the moment of construction;
     * every later edit changes their fields in place, and they are the only source of the dates
     * shown and sent.
     */
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar endCalendar = Calendar.getInstance();
    private ArrayAdapter<PartOfDay> partOfDayArrayAdapter;
    private Spinner spPartOfDay;
    private TextView tv_your_timezone;
    private ViewGroup ll_local_time_for_customer;
    private TextView tv_time_at_customer;

    /**
     * Builds the fragment and passes the complaint and mode through setData, which must run before
     * onCreateDialog because that method reads booking1, serviceList and addVisit. Both are kept in
     * the arguments too, so a dialog the system recreates passes them to setData again in onCreate.
     */
    public static DialogFragment newInstance(Complaint complaint, boolean addVisit) {
        ChangeComplaintStatusDialog fragment = new ChangeComplaintStatusDialog();
        Bundle args = new Bundle();
        args.putSerializable("complaint", complaint);
        args.putBoolean("addVisit", addVisit);
        fragment.setArguments(args);
        fragment.setData(complaint, addVisit);
        return fragment;
    }

    /**
     * Stores the complaint and mode, takes the booking from the complaint, and rebuilds
     * serviceList from it. With no booking or no booking services, the list is left empty rather
     * than null.
     */
    public void setData(Complaint complaint, boolean addVisit) {
        this.complaint = complaint;
        this.addVisit = addVisit;
        booking1 = complaint.getBooking();
        serviceList = new ArrayList<>();
        if (booking1 != null && booking1.getBookingService() != null) {
            for (BookingService service :
                    booking1.getBookingService()) {
                // Keeps a service only if its contractor id equals the logged-in user's id and it
                // is not a products line. For example, of three services assigned to contractors
                // 5, 7 and 5 where the third is for products, user 5 keeps only the first.
                if (service.getContractor_id() == MainApplication.getLoginUser().getUser_id() && !service.isFor_products()) {
                    serviceList.add(service);
                }
            }
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (complaint == null && getArguments() != null)
            setData((Complaint) getArguments().getSerializable("complaint"), getArguments().getBoolean("addVisit"));
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog itself is built in onCreateDialog; here its window is only set to keep the
        // soft keyboard hidden and to get a transparent background, so the layout's own rounded or
        // padded background shows through.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflates one layout for both modes and wires every listener, then creates and shows a
        // plain Dialog on MainApplication.sLastActivity with the view as content, full width and
        // wrapped height.
        View view = View.inflate(getActivity(), R.layout.dialog_complaint_resolved, null);
        tvSubmit = view.findViewById(R.id.tv_save);
        tvTitle = view.findViewById(R.id.tv_title);
        spServices = view.findViewById(R.id.sp_services);
        tvQuestion = view.findViewById(R.id.tv_question);
        final EditText et_note = view.findViewById(R.id.et_note);
        final TextView tvCancel = view.findViewById(R.id.tv_cancel);
        pb_loading = view.findViewById(R.id.pb_loading);
        ViewGroup llDate = view.findViewById(R.id.dialog_complaint_resolved_llDate);
        final ViewGroup ll_spinner_start_time = view.findViewById(R.id.dialog_complaint_resolved_llTime);
        ViewGroup llServices = view.findViewById(R.id.dialog_complaint_services);
        final TextView tv_date = view.findViewById(R.id.dialog_complaint_resolved_tvDate);
        final TextView tv_start_time = view.findViewById(R.id.dialog_complaint_resolved_tvTimeFrom);
        final TextView tv_end_time = view.findViewById(R.id.dialog_complaint_resolved_tvTimeTo);
        final SwitchCompat switchNoSpecifiedTime = view.findViewById(R.id.switchNoSpecifiedTime);
        final ViewGroup llPartOfDay = view.findViewById(R.id.llPartOfDay);
        final ViewGroup llNoSpecifiedTime = view.findViewById(R.id.ll_no_specified_time);
        spPartOfDay = view.findViewById(R.id.spPartOfDay);
        tv_your_timezone = view.findViewById(R.id.tv_your_timezone);
        ll_local_time_for_customer = view.findViewById(R.id.ll_local_time_for_customer);
        tv_time_at_customer = view.findViewById(R.id.tv_time_at_customer);
        // The default end is three hours after the start. A dialog opened at 10:15 shows 10:15 to
        // 13:15; one opened at 22:00 gets an end of 01:00 on the next day, because Calendar.add
        // rolls the date.
        endCalendar.add(Calendar.HOUR_OF_DAY, 3);
        tv_date.setText(sdfDateProfile.format(startCalendar.getTime()));
        tv_start_time.setText(getTimeFormat().format(startCalendar.getTime()));
        tv_end_time.setText(getTimeFormat().format(endCalendar.getTime()));

        // Visit mode shows the date, time and service rows and hides the question and note. The
        // service spinner shows serviceList, whose items are rendered in the R.id.tv_title text
        // view of the item layout.
        if (addVisit) {
            llDate.setVisibility(View.VISIBLE);
            ll_spinner_start_time.setVisibility(View.VISIBLE);
            tvTitle.setText(R.string.convert_to_in_progress);
            tvQuestion.setVisibility(View.GONE);
            et_note.setVisibility(View.GONE);
            llServices.setVisibility(View.VISIBLE);
            spServicesAdapter = new ArrayAdapter<BookingService>(MainApplication.sLastActivity, R.layout.multiple_visit_service_spinner_item, R.id.tv_title, serviceList);
            spServicesAdapter.setDropDownViewResource(R.layout.multiple_visit_service_spinner_dropdown);
            spServices.setAdapter(spServicesAdapter);

            setTimeAtCustomer();
        } else  {
            // Note mode only focuses the note field with the keyboard; the date and time rows keep
            // their layout visibility.
            Utils.showMyKeyboard(et_note);
        }
        // Only colours the submit text as enabled; whether the button is clickable is decided by
        // the listeners below.
        setBookingColorEnableDisable(tvSubmit, true);
        llDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        boolean endOnLaterDay = endCalendar.get(Calendar.DAY_OF_MONTH) != startCalendar.get(Calendar.DAY_OF_MONTH);
                        startCalendar.set(Calendar.YEAR, year);
                        startCalendar.set(Calendar.MONTH, monthOfYear);
                        startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        endCalendar.set(Calendar.YEAR, year);
                        endCalendar.set(Calendar.MONTH, monthOfYear);
                        endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        if (endOnLaterDay)
                            endCalendar.add(Calendar.DAY_OF_MONTH, 1);

                        Calendar c = Calendar.getInstance();
                        c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        c.set(Calendar.MILLISECOND, 0);

                        Calendar cToday = Calendar.getInstance();
                        cToday.set(Calendar.HOUR_OF_DAY, 0);
                        cToday.set(Calendar.MINUTE, 0);
                        cToday.set(Calendar.SECOND, 0);
                        cToday.set(Calendar.MILLISECOND, 0);

                        // A date passes only if its midnight is strictly after today's midnight,
                        // so today itself is rejected. If today is the 5th, picking the 5th gives
                        // equal times, a compareTo result of 0, and the past-date error; picking
                        // the 6th passes.
                        if (c.getTime().compareTo(cToday.getTime()) > 0) {
                            dateErrorFlag = false;
                            tv_date.setError(null);
                            tvSubmit.setEnabled(true);
                            setBookingColorEnableDisable(tvSubmit, true);
                        } else {
                            tv_date.setError(getResources().getString(R.string.can_not_be_past_date));
                            dateErrorFlag = true;
                            tvSubmit.setEnabled(false);
                            setBookingColorEnableDisable(tvSubmit, false);
                        }

                        // The label is written whether or not the date passed, so an invalid date
                        // stays visible next to its error.
                        tv_date.setText(Utils.getDateFormat(false).format(startCalendar.getTime()));
                        // Refreshes the customer-zone preview because the instant has changed.
                        setTimeAtCustomer();
                    }

                }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        tv_start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
                        startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        startCalendar.set(Calendar.MINUTE, minutes);
                        startCalendar.set(Calendar.SECOND, 0);
                        startCalendar.set(Calendar.MILLISECOND, 0);
                        // Compares full instants, date included. With an end of 13:15 on the same
                        // day, picking 14:00 fails and picking 12:00 passes; a valid pick also
                        // clears any error on the end label.
                        if (startCalendar.getTimeInMillis() < endCalendar.getTimeInMillis()) {
                            tv_start_time.setText(getTimeFormat().format(startCalendar.getTime()));
                            tv_start_time.setError(null);
                            tv_end_time.setError(null);
                            endTimeErrorFlag = false;
                            tvSubmit.setEnabled(true);
                            setBookingColorEnableDisable(tvSubmit, true);
                        } else {
                            tv_start_time.setText(getTimeFormat().format(startCalendar.getTime()));
                            tv_start_time.setError(getResources().getString(R.string.invalid_date));
                            endTimeErrorFlag = true;
                            tvSubmit.setEnabled(false);
                            setBookingColorEnableDisable(tvSubmit, false);
                        }
                        setTimeAtCustomer();
                    }
                }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), false).show();

            }
        });
        tv_end_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
                        endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        endCalendar.set(Calendar.MINUTE, minutes);
                        endCalendar.set(Calendar.SECOND, 0);
                        endCalendar.set(Calendar.MILLISECOND, 0);
                        // an end time later than the start time belongs to the start day
                        if (hourOfDay > startCalendar.get(Calendar.HOUR_OF_DAY) ||
                                (hourOfDay == startCalendar.get(Calendar.HOUR_OF_DAY) && minutes > startCalendar.get(Calendar.MINUTE))) {
                            // The start's year, month and day are copied. When the picked time is
                            // not later than the start's clock time,
                            // the end keeps its current date. For example, with a start of 22:00
                            // and an end that rolled to 01:00 the next day, picking 23:30 moves
                            // the end back to the start's day (valid), while picking 00:30 keeps
                            // the next day (also valid).
                            endCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
                        }
                        if (startCalendar.getTimeInMillis() < endCalendar.getTimeInMillis()) {
                            tv_end_time.setText(getTimeFormat().format(endCalendar.getTime()));
                            tv_end_time.setError(null);
                            tv_start_time.setError(null);
                            endTimeErrorFlag = false;
                            tvSubmit.setEnabled(true);
                            setBookingColorEnableDisable(tvSubmit, true);
                        } else {
                            tv_end_time.setText(getTimeFormat().format(endCalendar.getTime()));
                            tv_end_time.setError(getResources().getString(R.string.invalid_date));
                            endTimeErrorFlag = true;
                            tvSubmit.setEnabled(false);
                            setBookingColorEnableDisable(tvSubmit, false);
                        }
                        setTimeAtCustomer();
                    }
                }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), false).show();

            }
        });

        switchNoSpecifiedTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching to "no specified time" hides the time row and fills the part-of-day
                // spinner anew each time. Switching back does not restore earlier times; the
                // calendars keep whatever the spinner last set.
                if (isChecked) {
                    ll_spinner_start_time.setVisibility(View.GONE);
                    llPartOfDay.setVisibility(View.VISIBLE);
                    setPartOfDaySpinner();
                } else {
                    ll_spinner_start_time.setVisibility(View.VISIBLE);
                    llPartOfDay.setVisibility(View.GONE);
                }
            }
        });

        et_note.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty note disables submit and greys its text; any text, even spaces, enables
                // it. The watcher is attached in both modes, but in visit mode the note field is
                // hidden.
                if (s.toString().equalsIgnoreCase("")) {
                    tvSubmit.setEnabled(false);
                    tvSubmit.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_d6));
                } else {
                    tvSubmit.setEnabled(true);
                    tvSubmit.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333));
                }
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMyKeyboard(view);
                // Uses dismissAllowingStateLoss so that cancelling cannot throw when the host's
                // state has already been saved.
                ChangeComplaintStatusDialog.this.dismissAllowingStateLoss();
            }
        });


        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent while either error flag is set; the keyboard is hidden whatever
                // the outcome.
                if (!endTimeErrorFlag && !dateErrorFlag) {
                    if (MainApplication.isConnected) {
                        String status = "";
                        // Maps the complaint's current status, ignoring case, to the requested
                        // one: "new" becomes IN PROGRESS, "awaiting approval" becomes REOPENED,
                        // and any other value becomes AWAITING APPROVAL.
                        if (complaint.getNew_complaint_status().equalsIgnoreCase("new"))
                            status = "IN PROGRESS";
                        else {
                            if (complaint.getNew_complaint_status().equalsIgnoreCase("awaiting approval"))
                                status = "REOPENED";
                            else
                                status = "AWAITING APPROVAL";
                        }
                        if (addVisit) {
                            // In visit mode the discussion is a fixed string resource instead of
                            // user text, and the service id and clone number come from the
                            // spinner's current item.
                            discussion = getString(R.string.complaint_converted_to_in_progress);
                            BookingService selectedSpinnerItem = (BookingService) spServices.getSelectedItem();
                            if (selectedSpinnerItem != null) {
                                int serviceId = selectedSpinnerItem.getServiceID();
                                int clone = selectedSpinnerItem.getClone();
                                addVisit(status, discussion, serviceId, clone);
                            }
                        } else {
                            discussion = et_note.getText().toString();
                            changeStatus(status, discussion);
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }

                }
                hideMyKeyboard(v);
            }

            // Posts complaint_id, complaint_status and discussion on a worker thread. The request
            // call blocks that thread until it returns.
            private void changeStatus(String status, String discussion) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final FormBody.Builder builder = new FormBody.Builder();
                        showRingProgress(pb_loading, tvSubmit);
                        builder.add("complaint_id", complaint.getId() + "")
                                .add("complaint_status", status)
                                .add("discussion", discussion);
                        final MsgResponse msgResponse = RequestWrapper.changeComplaintStatus(builder);
                        if (msgResponse != null) {
                            if (msgResponse.getType() != null) {
                                switch (msgResponse.getType()) {
                                    case success:
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The returned complaint, when present, gets the
                                                    // dialog's booking attached before it is stored
                                                    // locally; the callback receives it even when it is
                                                    // null.
                                                    showMsg = msgResponse.getMsg();
                                                    Complaint complaint = msgResponse.getComplaint();
                                                    if (complaint != null) {
                                                        complaint.setBooking(booking1);
                                                        complaint.createOrupdate();
                                                    }
                                                    MsgWrapper.MsgshowSuccessDialog(msgResponse.getMsg());
                                                    callback.RefreshComplaint(complaint);
                                                    dismissRingProgress(pb_loading, tvSubmit);
                                                }
                                            });
                                        }
                                        break;
                                    // An error response shows its message in an error dialog. A
                                    // null response or a null type shows nothing.
                                    case error:
                                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), msgResponse.getMsg());
                                        dismissRingProgress(pb_loading, tvSubmit);

                                        break;
                                }
                            }

                        }
                        // Reached on every path, so the dialog closes after success, error or no
                        // response.
                        ChangeComplaintStatusDialog.this.dismissAllowingStateLoss();
                    }
                });

                t.start();
            }

            // Sends the visit with the status change on a worker thread, using the start and end
            // instants of the two calendars and the chosen service and clone.
            private void addVisit(String status, String discussion, int selectedServiceId, int clone) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MsgWrapper.showRingProgress(pb_loading, tvSubmit);
                        // By default the dates and times are formatted by the shared Utils
                        // formatters, whose zone the shown code does not set.
                        String start_date = Utils.sdfDateToSend.format(startCalendar.getTime());
                        String start_time = Utils.sdfTimeSecToSend.format(startCalendar.getTime());
                        String end_date = Utils.sdfDateToSend.format(endCalendar.getTime());
                        String end_time = Utils.sdfTimeSecToSend.format(endCalendar.getTime());
                        Log.i("sssssssss", "addVisit: start_date " + start_date + "      " + start_time);
                        Log.i("sssssssss", "addVisit: start_date " + end_date + "      " + end_time);
                        // For virtual bookings the same instants are reformatted in the booking's
                        // time zone. For example, a start of 10:00 on a device at UTC+10 is sent
                        // as 08:00 for a booking in a UTC+8 zone, with the date adjusted when the
                        // shift crosses midnight. The shared Local formatters keep this zone after
                        // the call.
                        if (booking1.getBusiness_type() != null && booking1.getBusiness_type() == Booking.BusinessType.virtual) {
                            Utils.sdfDateToSendLocal.setTimeZone(TimeZone.getTimeZone(booking1.getTimezone()));
                            Utils.sdfTimeSecToSendLocal.setTimeZone(TimeZone.getTimeZone(booking1.getTimezone()));

                            start_date = Utils.sdfDateToSendLocal.format(startCalendar.getTime());
                            start_time = Utils.sdfTimeSecToSendLocal.format(startCalendar.getTime());
                            end_date = Utils.sdfDateToSendLocal.format(endCalendar.getTime());
                            end_time = Utils.sdfTimeSecToSendLocal.format(endCalendar.getTime());
                            Log.i("sssssssss", "addVisit:converted start_date " + start_date + "      " + start_time);
                            Log.i("sssssssss", "addVisit:converted end_date " + end_date + "      " + end_time);
                        }
                        final FormBody.Builder builder = new FormBody.Builder();
                        builder.add("complaint_id", complaint.getId() + "");
                        builder.add("complaint_status", status);
                        builder.add("discussion", discussion);
                        builder.add("booking_id", "" + booking1.getId());
                        builder.add("start_date", start_date);
                        builder.add("start_time", start_time);
                        builder.add("end_date", end_date);
                        builder.add("end_time", end_time);
                        // The booking's zone id is sent in every case, alongside times that are in
                        // device-zone terms for non-virtual bookings.
                        builder.add("timezone", booking1.getTimezone());
                        builder.add("service_id", String.valueOf(selectedServiceId));
                        builder.add("clone", String.valueOf(clone));
                        // Blocks the worker thread; the response is handled on the UI thread only
                        // if an activity is still recorded in MainApplication.sLastActivity.
                        final AddEditScheduledVisitResponse addScheduledVisitResponse = RequestWrapper.addScheduleForComplaint(builder);
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Results are acted on only for a non-null, authorized
                                        // response; otherwise nothing is shown, but the dialog is
                                        // still dismissed below.
                                        if (addScheduledVisitResponse != null && addScheduledVisitResponse.isAuthrezed()) {
                                            switch (addScheduledVisitResponse.getType()) {
                                                case success:
                                                    Complaint complaint = addScheduledVisitResponse.getComplaint();
                                                    // When the response includes bookings, the first one
                                                    // becomes the complaint's booking and all of them
                                                    // are saved locally; otherwise the complaint is
                                                    // passed on as returned.
                                                    if (addScheduledVisitResponse.getBooking() != null && addScheduledVisitResponse.getBooking().getBookings() != null && !addScheduledVisitResponse.getBooking().getBookings().isEmpty()) {
                                                        complaint.setBooking(addScheduledVisitResponse.getBooking().getBookings().get(0));
                                                        Booking.saveBookings(addScheduledVisitResponse.getBooking().getBookings());
                                                    }
                                                    MsgWrapper.MsgshowSuccessDialog(addScheduledVisitResponse.getMsg());
                                                    callback.RefreshComplaint(complaint);
                                                    break;
                                                case error:
                                                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), addScheduledVisitResponse.getMsg());

                                                    break;
                                            }

                                        }
                                        // Any exception thrown while handling the response, for
                                        // example from the callback or a missing type, skips this
                                        // dismiss and is reported to Crashlytics instead.
                                        ChangeComplaintStatusDialog.this.dismissAllowingStateLoss();
                                    } catch (Exception e) {

                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();

                                    }

                                }
                            });
                        }
                        // Runs on the worker thread right after the UI work is posted, not after
                        // it finishes, and also runs when no activity was available.
                        MsgWrapper.dismissRingProgress(pb_loading, tvSubmit);

                    }
                });
                t.start();
            }
        });

        // The dialog cannot be closed by touching outside it; only cancel, submit or the back key
        // close it.
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        dialog.setCanceledOnTouchOutside(false);

        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        return dialog;
    }

    /**
     * For virtual bookings, shows the device's zone id and, under it, the chosen slot as seen in
     * the booking's zone, using the logged-in user's own date and time patterns. For other
     * bookings, both rows are hidden.
     */
    private void setTimeAtCustomer() {
        if (booking1.getBusiness_type() != null && booking1.getBusiness_type() == Booking.BusinessType.virtual) {
            ll_local_time_for_customer.setVisibility(View.VISIBLE);
            tv_your_timezone.setVisibility(View.VISIBLE);
            tv_your_timezone.setText(getString(R.string.time_zone_title) + " (" + TimeZone.getDefault().getID() + ")");
            TimeZone booking_time_zone = TimeZone.getTimeZone(booking1.getTimezone());
            StringBuilder booking_time = new StringBuilder();
            SimpleDateFormat sdfDateFormat = new SimpleDateFormat(MainApplication.loginUser.getDate_format(), Locale.US);
            SimpleDateFormat sdfTimeFormat = new SimpleDateFormat(MainApplication.loginUser.getTime_format(), Locale.US);
            sdfDateFormat.setTimeZone(booking_time_zone);
            sdfTimeFormat.setTimeZone(booking_time_zone);
            String start_date = sdfDateFormat.format(startCalendar.getTime());
            String start_time = sdfTimeFormat.format(startCalendar.getTime());
            String end_time = sdfTimeFormat.format(endCalendar.getTime());
            // The booking-zone date is added on its own line only when it differs from the date
            // MainApplication.sdfDateFormat gives for the same instant. For example, 08:00 on the
            // 6th at UTC+10 is 22:00 on the 5th at UTC, so the 5th is shown above "22:00 - 01:00
            // (zone id)"; 14:00 on the 6th stays on the 6th and gets no date line.
            if (!start_date.equalsIgnoreCase(MainApplication.sdfDateFormat.format(startCalendar.getTime())))
                booking_time.append(start_date).append("\n");
            booking_time.append(start_time)
                    .append(" - ").append(end_time).append(" ").append("(").append(booking_time_zone.getID()).append(")");
            tv_time_at_customer.setText(booking_time);
        } else {
            tv_your_timezone.setVisibility(View.GONE);
            ll_local_time_for_customer.setVisibility(View.GONE);
        }

    }

    /**
     * Builds a fixed list of nine named ranges that, taken together, cover the whole day without
     * gaps: from 00:00 to 00:59, then 01:00 to 03:59 and so on up to 23:59. A new adapter is
     * attached on every call.
     */
    private void setPartOfDaySpinner() {
        final List<PartOfDay> partOfDays = new ArrayList<>();
        PartOfDay item = new PartOfDay();
        item.setPart("Early morning/ wee hours");
        item.setBegin("01:00");
        item.setEnd("03:59");
        partOfDays.add(item);
        item = new PartOfDay();
        item.setPart("Dawn");
        item.setBegin("04:00");
        item.setEnd("05:59");
        partOfDays.add(item);
        item = new PartOfDay();
        item.setPart("Morning");
        item.setBegin("06:00");
        item.setEnd("08:59");
        partOfDays.add(item);
        item = new PartOfDay();
        item.setPart("Mid-morning");
        item.setBegin("09:00");
        item.setEnd("11:59");
        partOfDays.add(item);
        item = new PartOfDay();
        item.setPart("Noon");
        item.setBegin("12:00");
        item.setEnd("13:59");
        partOfDays.add(item);
        item = new PartOfDay();
        item.setPart("Afternoon");
        item.setBegin("14:00");
        item.setEnd("15:59");
        partOfDays.add(item);
        item = new PartOfDay();
        item.setPart("Evening");
        item.setBegin("16:00");
        item.setEnd("20:59");
        partOfDays.add(item);
        item = new PartOfDay();
        item.setPart("Night");
        item.setBegin("21:00");
        item.setEnd("23:59");
        partOfDays.add(item);
        item = new PartOfDay();
        item.setPart("Mid-night");
        item.setBegin("00:00");
        item.setEnd("00:59");
        partOfDays.add(item);
        // The overrides only delegate to ArrayAdapter, so each item is drawn with its toString in
        // the tv_title view.
        partOfDayArrayAdapter = new ArrayAdapter<PartOfDay>(MainApplication.sLastActivity, R.layout.multiple_visit_service_spinner_item, R.id.tv_title, partOfDays) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public int getCount() {
                return super.getCount();
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        partOfDayArrayAdapter.setDropDownViewResource(R.layout.multiple_visit_service_spinner_item);
        spPartOfDay.setAdapter(partOfDayArrayAdapter);

        spPartOfDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    PartOfDay partOfDay = partOfDays.get(position);
                    Log.i("sssssss", "onItemSelected: " + partOfDay.getPart());
                    if (partOfDay.getBegin() != null) {
                        // The 24-hour parser gives a Date on its own base day; only its hour and
                        // minute are read back through a Calendar, so that day never reaches the
                        // booking calendars. A malformed value throws ParseException, which skips
                        // the rest of the update.
                        Date date = sdfTime24hours.parse(partOfDay.getBegin());
                        Calendar begin_time = Calendar.getInstance();
                        if (date != null) {
                            begin_time.setTime(date);
                            startCalendar.set(Calendar.HOUR_OF_DAY, begin_time.get(Calendar.HOUR_OF_DAY));
                            startCalendar.set(Calendar.MINUTE, begin_time.get(Calendar.MINUTE));
                            Log.i("ssssssssss", "startCalendar onItemSelected: Hour: " + startCalendar.get(Calendar.HOUR_OF_DAY) + "    Minute: " + startCalendar.get(Calendar.MINUTE));
                        }
                    }
                    if (partOfDay.getEnd() != null) {
                        Date date1 = sdfTime24hours.parse(partOfDay.getEnd());
                        Calendar end_time = Calendar.getInstance();
                        if (date1 != null) {
                            end_time.setTime(date1);
                            endCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
                            endCalendar.set(Calendar.HOUR_OF_DAY, end_time.get(Calendar.HOUR_OF_DAY));
                            endCalendar.set(Calendar.MINUTE, end_time.get(Calendar.MINUTE));
                            Log.i("ssssssssss", "endCalendar onItemSelected: Hour: " + endCalendar.get(Calendar.HOUR_OF_DAY) + "    Minute: " + endCalendar.get(Calendar.MINUTE));
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Colours the given text with the booking's status colour, fully opaque when enabled and with
     * alpha 50 out of 255 when disabled. Any exception, such as an unknown status, leaves the
     * colour unchanged; the view's enabled state is never touched here.
     */
    private void setBookingColorEnableDisable(TextView tv, boolean enable) {
        try {
            int statusColor = AllowedBookingStatus.getColorByStatus(booking1.getStatus());
            if (!enable)
                tv.setTextColor(ColorUtils.setAlphaComponent(statusColor, 50));
            else
                tv.setTextColor(statusColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both onAttach variants store the host as callback when it implements ComplaintCallBack; if
     * the framework calls both, they assign the same object.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            if (activity instanceof ComplaintCallBack) {
                callback = (ComplaintCallBack) activity;
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reports any exception to Crashlytics rather than letting attachment fail, leaving callback
     * unset in that case.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            if (context instanceof ComplaintCallBack) {
                callback = (ComplaintCallBack) context;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


}
