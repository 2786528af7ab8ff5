/*
 * setData prepares everything before the dialog exists: it keeps only the logged-in contractor's
 * non-product services and seeds the start and end calendars. onCreateDialog shows those calendars
 * and lets the pickers change them, redrawing through showDateTime. On submit it checks the times,
 * the services and connectivity before addVisit posts the form on a worker thread. The answer
 * returns to onVisitAdded on the UI thread, which saves the bookings and tells the host activity
 * when it implements AddNextScheduleVisitCallBack. The dialog then closes, or stays open after a
 * server error. startCalendar and endCalendar are the only source of the times shown and sent.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.bookingDetails.AddEditScheduledVisitResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.interfaces.GeneralCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import okhttp3.FormBody;

/**
 * Schedules the next visit of a booking: a date, a start and an end time and, when the contractor
 * has several services on the booking, the service. The visit is sent to add-scheduled-visit; the
 * returned bookings are saved and handed to the host through AddNextScheduleVisitCallBack, and an
 * optional GeneralCallback hears whether a visit was added.
 */
public class AddNextScheduleVisitDialog extends DialogFragment {

    private Booking booking;
    private GeneralCallback generalCallback;
    private AddNextScheduleVisitCallBack listener;
    /**
     * Filled only by setData. An empty list makes submit refuse with the not-allowed message.
     */
    private List<BookingService> serviceList = new ArrayList<>();
    /**
     * Every picker edits these two calendars, and showDateTime redraws the date and both times
     * from them.
     */
    private Calendar startCalendar = Calendar.getInstance(), endCalendar = Calendar.getInstance();
    private TextView tv_date, tv_start_time, tv_end_time, tvSubmit, tv_error;
    private ProgressBar pb_loading;

    public static DialogFragment newInstance(Booking booking) {
        return newInstance(booking, null);
    }

    public static DialogFragment newInstance(Booking booking, GeneralCallback generalCallback) {
        AddNextScheduleVisitDialog dialog = new AddNextScheduleVisitDialog();
        dialog.setData(booking, generalCallback);
        return dialog;
    }

    /**
     * Must run before the dialog is created. It clears the service list first, so a second call
     * replaces the services rather than adding to them.
     */
    public void setData(Booking booking, GeneralCallback generalCallback) {
        this.booking = booking;
        this.generalCallback = generalCallback;
        serviceList.clear();
        if (booking != null && booking.getBookingService() != null && MainApplication.getLoginUser() != null) {
            for (BookingService service : booking.getBookingService()) {
                // A service counts only when its contractor is the logged-in user and it is not
                // for products. For example, a booking with two of the user's services and one
                // products line yields two entries, so the spinner is shown.
                if (service.getContractor_id() == MainApplication.getLoginUser().getUser_id() && !service.isFor_products()) {
                    serviceList.add(service);
                }
            }
        }
        // The visit starts tomorrow at the booking's own start time and lasts as long as the
        // booking; a booking without a duration gets one hour.
        long duration = 60 * 60 * 1000;
        if (booking != null && booking.getBooking_start() != null) {
            startCalendar.setTime(booking.getBooking_start());
            // An end that is missing or not after the start keeps the one-hour default, never a
            // zero or negative length.
            if (booking.getBooking_end() != null && booking.getBooking_end().after(booking.getBooking_start())) {
                duration = booking.getBooking_end().getTime() - booking.getBooking_start().getTime();
            }
        }
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Only the date is replaced, so the booking start's time of day is kept. A booking from
        // 09:00 to 10:30 becomes tomorrow 09:00 to 10:30. Without a booking start the calendar
        // still holds the current time, so the visit starts tomorrow at the current time.
        startCalendar.set(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
        // Clearing seconds and milliseconds puts the start on a whole minute before the end is
        // derived from it.
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + duration);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is the host activity itself. A host that does not implement the interface
        // gets no refreshSchedule call.
        if (context instanceof AddNextScheduleVisitCallBack) {
            listener = (AddNextScheduleVisitCallBack) context;
        }
    }

    /**
     * The older Activity overload fills the same listener, so either attach path sets it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AddNextScheduleVisitCallBack) {
            listener = (AddNextScheduleVisitCallBack) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_change_date_time_schedule, null);

        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_msg = view.findViewById(R.id.tv_msg);
        tvSubmit = view.findViewById(R.id.tv_submit);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        pb_loading = view.findViewById(R.id.pb_loading);
        tv_error = view.findViewById(R.id.tv_error);
        tv_date = view.findViewById(R.id.tv_date);
        tv_start_time = view.findViewById(R.id.tv_start_time);
        tv_end_time = view.findViewById(R.id.tv_end_time);
        ViewGroup ll_spinner_date = view.findViewById(R.id.ll_spinner_date);
        ViewGroup ll_spinner_start_time = view.findViewById(R.id.ll_spinner_start_time);
        ViewGroup ll_spinner_end_time = view.findViewById(R.id.ll_spinner_end_time);
        ViewGroup ll_service_title = view.findViewById(R.id.ll_service_title);
        final Spinner sp_service_title = view.findViewById(R.id.sp_service_title);

        tv_title.setText(R.string.add_schedule_next_visit);
        tv_msg.setText(R.string.msg_for_scheduled_visits);
        tv_error.setVisibility(View.GONE);
        showDateTime();

        // The service is chosen only when the contractor has more than one on the booking.
        ArrayAdapter<BookingService> servicesAdapter = new ArrayAdapter<>(MainApplication.sLastActivity, R.layout.multiple_visit_service_spinner_item, R.id.tv_title, serviceList);
        servicesAdapter.setDropDownViewResource(R.layout.multiple_visit_service_spinner_dropdown);
        sp_service_title.setAdapter(servicesAdapter);
        // With one service the row is hidden and submit uses that service. With none the row is
        // hidden too, and submit refuses.
        if (serviceList.size() > 1) {
            ll_service_title.setVisibility(View.VISIBLE);
            sp_service_title.setVisibility(View.VISIBLE);
        } else {
            ll_service_title.setVisibility(View.GONE);
        }

        ll_spinner_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The current length is measured before the date moves and then reapplied.
                        // So a 09:00 to 10:30 visit moved to another day stays 90 minutes long,
                        // even when it runs past midnight.
                        long duration = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
                        startCalendar.set(year, month, dayOfMonth);
                        endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + duration);
                        showDateTime();
                    }
                }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DATE));
                // The earliest day offered is today, so no past date can be chosen. Times already
                // gone earlier today can still be picked with the time pickers.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                datePickerDialog.show();
            }
        });

        ll_spinner_start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Changing the start never moves the end. For example, with start 09:00
                        // and end 10:30, setting the start to 11:00 leaves the end before it, and
                        // submit rejects that.
                        startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        startCalendar.set(Calendar.MINUTE, minute);
                        showDateTime();
                    }
                }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), false).show();
            }
        });

        ll_spinner_end_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The end is rebuilt on the start's date before its time is set. Picking
                        // 08:00 for a visit that starts at 09:00 gives an end before the start,
                        // not 08:00 the next morning.
                        endCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
                        endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        endCalendar.set(Calendar.MINUTE, minute);
                        showDateTime();
                    }
                }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), false).show();
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel counts as no visit added, so the callback hears onFailed.
                if (generalCallback != null)
                    generalCallback.onFailed();
                dismissAllowingStateLoss();
            }
        });

        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An end equal to the start is rejected as well as one before it. The error is
                // shown on the end time and cleared by the next showDateTime.
                if (!startCalendar.before(endCalendar)) {
                    tv_end_time.setError(getString(R.string.invalid_date));
                    return;
                }
                if (serviceList.isEmpty()) {
                    tv_error.setVisibility(View.VISIBLE);
                    tv_error.setText(R.string.not_allowed_to_add_visit);
                    return;
                }
                // When offline, the dialog reports onFailed and closes, unlike a server error,
                // which keeps it open.
                if (!MainApplication.isConnected) {
                    MsgWrapper.MsgNoInternetConnection();
                    if (generalCallback != null)
                        generalCallback.onFailed();
                    dismissAllowingStateLoss();
                    return;
                }
                // The spinner is read only when it was shown; otherwise the single service is
                // used.
                BookingService service = serviceList.size() > 1 ? (BookingService) sp_service_title.getSelectedItem() : serviceList.get(0);
                addVisit(service);
            }
        });

        try {
            tvSubmit.setTextColor(AllowedBookingStatus.getColorByStatus(booking.getStatus()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    private void showDateTime() {
        tv_date.setText(Utils.getDateFormat(false).format(startCalendar.getTime()));
        tv_start_time.setText(Utils.getTimeFormat().format(startCalendar.getTime()));
        tv_end_time.setText(Utils.getTimeFormat().format(endCalendar.getTime()));
        tv_end_time.setError(null);
    }

    /**
     * Posts the visit on a worker thread and handles the answer on the UI thread. Virtual bookings
     * send the times in the booking's time zone.
     */
    private void addVisit(final BookingService service) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The progress ring is removed on both paths below, once the request returns
                    // or throws.
                    MsgWrapper.showRingProgress(pb_loading, tvSubmit);
                    String start_date = Utils.sdfDateToSend.format(startCalendar.getTime());
                    String start_time = Utils.sdfTimeSecToSend.format(startCalendar.getTime());
                    String end_date = Utils.sdfDateToSend.format(endCalendar.getTime());
                    String end_time = Utils.sdfTimeSecToSend.format(endCalendar.getTime());
                    // For a virtual booking the same instants are formatted in the booking's time
                    // zone. For example, 09:00 chosen on a device at UTC+10 for a booking at UTC+8
                    // is sent as 07:00.
                    if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
                        // An unrecognised zone ID makes TimeZone fall back to GMT.
                        Utils.sdfDateToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                        Utils.sdfTimeSecToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                        start_date = Utils.sdfDateToSendLocal.format(startCalendar.getTime());
                        start_time = Utils.sdfTimeSecToSendLocal.format(startCalendar.getTime());
                        end_date = Utils.sdfDateToSendLocal.format(endCalendar.getTime());
                        end_time = Utils.sdfTimeSecToSendLocal.format(endCalendar.getTime());
                    }
                    FormBody.Builder body = new FormBody.Builder();
                    body.add("booking_id", "" + booking.getId());
                    body.add("start_date", start_date);
                    body.add("start_time", start_time);
                    body.add("end_date", end_date);
                    body.add("end_time", end_time);
                    // A booking without a time zone sends an empty value; the field is still
                    // included.
                    body.add("timezone", booking.getTimezone() != null ? booking.getTimezone() : "");
                    body.add("service_id", String.valueOf(service.getServiceID()));
                    body.add("clone", String.valueOf(service.getClone()));
                    final AddEditScheduledVisitResponse response = RequestWrapper.addScheduledVisit(body);
                    MsgWrapper.dismissRingProgress(pb_loading, tvSubmit);
                    // The answer is handled on the UI thread of the last recorded activity; with
                    // no such activity, nothing more happens.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onVisitAdded(response);
                            }
                        });
                    }
                } catch (Exception e) {
                    MsgWrapper.dismissRingProgress(pb_loading, tvSubmit);
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An exception is handled like a null answer: onFailed is reported
                                // and the dialog closes.
                                onVisitAdded(null);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread. Success needs an authorised answer of type success. All returned
     * bookings are saved, but only the first goes to refreshSchedule. A success without bookings
     * still reports onSuccess and closes the dialog.
     */
    private void onVisitAdded(AddEditScheduledVisitResponse response) {
        try {
            if (response != null && response.isAuthrezed() && response.getType() == Utils.MessageType.success) {
                if (response.getBooking() != null && response.getBooking().getBookings() != null && !response.getBooking().getBookings().isEmpty()) {
                    Booking.saveBookings(response.getBooking().getBookings());
                    if (listener != null)
                        listener.refreshSchedule(response.getBooking().getBookings().get(0));
                }
                if (generalCallback != null)
                    generalCallback.onSuccess();
                dismissAllowingStateLoss();
            } else if (response != null) {
                // An error keeps the dialog open so the visit can be changed and sent again.
                MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), response.getMsg());
            } else {
                // A null response reports onFailed and closes the dialog.
                if (generalCallback != null)
                    generalCallback.onFailed();
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
