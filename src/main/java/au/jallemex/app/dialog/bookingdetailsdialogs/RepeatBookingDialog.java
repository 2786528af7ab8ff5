/*
 * Runs a two-step dialog that turns one existing booking into repeated bookings. In the first step
 * the user picks a start date and either a single repeat or a multiple repeat with an interval, a
 * frequency type, optional weekdays, and an end date or a count. The dialog posts these to the
 * server to get a list of start and end dates. In the second step those dates are shown and can be
 * deleted one by one; confirming posts the remaining dates, then opens the repeated-bookings
 * screen. The text on the action and cancel buttons records which step is current, and the booking
 * and dates live in fields shared by both steps.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.BookingsRepeatedActivity;
import au.jallemex.app.adapter.RepeatBookingStartEndBookingDateAdapter;
import au.jallemex.app.adapter.bookingdetails.DaysOfWeekAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.RepeatedBookingDatesResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.interfaces.OnDeleteCallBack;
import au.jallemex.customer.entities.WeekDays;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.FormBody;

import org.json.JSONArray;

/**
 * The dialog moves from step one to step two only through createRepeatedBookings and moves back
 * through backGetDaysStep, so the visible layout and the button texts always change together.
 */
public class RepeatBookingDialog extends DialogFragment {
    //UI
    private Spinner spinnerRepeat;
    private EditText edRepeatEvery, ed_times;
    private Button btn_repeat_once, btn_multiple_repeat;
    private TextView dateError, toDateError, selectRepeatOptionError, repeatEveryError
            , tv_date, tv_to_date, tv_cancel, tv_repeat;
    private RecyclerView rv_weeks, rv_repeated_booking_dates;
    private ViewGroup ll_repeat_once, ll_multiple_repeat
            , ll_first_step_select_data, ll_second_step_confirm_dates;
    private ProgressBar pb_loading;
    private TextView tv_error_time, tv_error_select_days, tv_repeated_date, tv_local_time_for_customer;

    /**
     * Frequency type sent as booking_frequency_type: 1 day, 2 week, 3 month, 4 years, 5 bi-weekly.
     * It stays 0 until the spinner picks a real option, and selecting the placeholder leaves the
     * last value in place.
     */
    private int selectedDayIndex;
    //calender
    private Calendar dateStartCalendar = Calendar.getInstance();
    /**
     * End date for a multiple repeat; typing a count in ed_times resets it to the start date, and
     * the two are used as alternatives.
     */
    private Calendar toDateStartCalendar = Calendar.getInstance();

    //weekdays
    private ArrayList<WeekDays> weekDays = new ArrayList<>();
    /**
     * Order matters: the spinner listener shows the weekday grid for positions 1 and 2 (week and
     * bi-weekly), and the last entry is the placeholder that validation treats as no choice.
     */
    private ArrayList<String> repeatOptions = new ArrayList<>();
    /**
     * Holds ed_times text in multiple mode and an empty string for a single repeat; it is sent as
     * count_bookings.
     */
    private String count_bookings;
    /**
     * Backend weekday names the user ticked, rebuilt in full on every checkbox change; an empty
     * array prints as "[]", which validation checks for.
     */
    private JSONArray jsonArraySelectedDays = new JSONArray();

    //list of repeated start and end dates for second step
    private ArrayList<Date> customized_start;
    /**
     * Parallel to customized_start: index i of each list is the start and end of the same proposed
     * booking, so both must always be changed at the same index.
     */
    private ArrayList<Date> customized_end;

    //adapter
    private RepeatBookingStartEndBookingDateAdapter repeatBookingStartEndBookingDateAdapter;

    //data
    private Booking booking;
    Context context;

    /**
     * The booking must reach the dialog through this factory, because the date pickers and both
     * requests read it from the field. The booking is kept in the arguments too, so a dialog the
     * system recreates sets it again, with its host activity as the context.
     */
    public static DialogFragment getInstance(Context context, Booking booking) {
        RepeatBookingDialog repeatBookingDialog = new RepeatBookingDialog();
        Bundle args = new Bundle();
        args.putSerializable("booking", booking);
        repeatBookingDialog.setArguments(args);
        repeatBookingDialog.setData(context, booking);
        return repeatBookingDialog;
    }

    /**
     * Stores the context used for toasts and the booking to repeat; call it before the dialog is
     * shown.
     */
    public void setData(Context context, Booking booking) {
        this.context = context;
        this.booking = booking;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the keyboard hidden when the dialog opens and makes the window background
        // transparent so only the inflated layout's own background shows.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (booking == null && getArguments() != null)
            setData(getActivity(), (Booking) getArguments().getSerializable("booking"));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Builds the dialog and inflates its layout with the last active activity rather than the
        // fragment's own context.
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        View view = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.repeat_booking_dialog, null);
        // Adds the frequency labels in the order the spinner listener and validation depend on,
        // with the placeholder last.
        repeatOptions.add(getString(R.string.repeat_day));
        repeatOptions.add(getString(R.string.repeat_week));
        //add bi_weekly
        repeatOptions.add(getString(R.string.bi_weekly));
        repeatOptions.add(getString(R.string.repeat_month));
        repeatOptions.add(getString(R.string.years));
        repeatOptions.add(getString(R.string.select_one));

        tv_repeat = view.findViewById(R.id.tv_repeat);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_to_date = view.findViewById(R.id.tv_to_date);
        tv_date = view.findViewById(R.id.tv_date);
        edRepeatEvery = view.findViewById(R.id.edRepeatEvery);
        ed_times = view.findViewById(R.id.ed_times);
        spinnerRepeat = view.findViewById(R.id.spinnerRepeat);
        selectRepeatOptionError = view.findViewById(R.id.selectRepeatOptionError);
        toDateError = view.findViewById(R.id.toDateError);
        repeatEveryError = view.findViewById(R.id.repeatEveryError);
        tv_error_select_days = view.findViewById(R.id.tv_error_select_days);
        tv_error_time = view.findViewById(R.id.tv_error_time);
        dateError = view.findViewById(R.id.dateError);
        pb_loading = view.findViewById(R.id.pb_loading);
        rv_weeks = view.findViewById(R.id.rv_weeks);
        ll_repeat_once = view.findViewById(R.id.ll_repeat_once);
        ll_multiple_repeat = view.findViewById(R.id.ll_multiple_repeat);

        btn_repeat_once = view.findViewById(R.id.btn_repeat_once);
        btn_multiple_repeat = view.findViewById(R.id.btn_multiple_repeat);
        LinearLayout ll_spinner_date = view.findViewById(R.id.ll_spinner_date);
        LinearLayout ll_spinner_to_date = view.findViewById(R.id.ll_spinner_to_date);

        ll_first_step_select_data = view.findViewById(R.id.ll_first_step_select_data);
        ll_second_step_confirm_dates = view.findViewById(R.id.ll_second_step_confirm_dates);
        rv_repeated_booking_dates = view.findViewById(R.id.rv_repeated_booking_dates);
        tv_repeated_date = view.findViewById(R.id.tv_repeated_date);
        tv_local_time_for_customer = view.findViewById(R.id.tv_local_time_for_customer);
        // The action button starts as the create-bookings text, which marks step one for its click
        // handler.
        tv_repeat.setText(getString(R.string.create_bookings));
        //spinner
        prepareSpinner();

        btn_repeat_once.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single repeat: only the date row is shown, the count and weekday selection are
                // cleared, and the spinner returns to its placeholder, so the request is built
                // from the start date alone.
                resetSegmentView(btn_repeat_once);
                ll_repeat_once.setVisibility(View.VISIBLE);
                ll_multiple_repeat.setVisibility(View.GONE);
                tv_repeated_date.setText(getString(R.string.repeated_date));
                count_bookings = "";
                jsonArraySelectedDays = new JSONArray();
                spinnerRepeat.setSelection(repeatOptions.size() - 1);
            }
        });

        btn_multiple_repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Multiple repeat: the date row is relabelled as a from-date and the extra fields
                // appear; selecting this button is what createRepeatedBookings and checkValidation
                // test.
                resetSegmentView(btn_multiple_repeat);
                ll_repeat_once.setVisibility(View.VISIBLE);
                ll_multiple_repeat.setVisibility(View.VISIBLE);
                tv_repeated_date.setText(getString(R.string.from_date));
            }
        });
        //set date
        ll_spinner_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        dateStartCalendar.set(Calendar.YEAR, year);
                        dateStartCalendar.set(Calendar.MONTH, month);
                        dateStartCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        tv_date.setText(Utils.getDateFormat(false).format(dateStartCalendar.getTime()));
                    }
                }, dateStartCalendar.get(Calendar.YEAR), dateStartCalendar.get(Calendar.MONTH), dateStartCalendar.get(Calendar.DAY_OF_MONTH));
                // The earliest allowed date is one day after the booking's own start, so a repeat
                // can't land on or before the original; for a start of 10 March at 14:00, 11 March
                // at 14:00 is the lower bound.
                Calendar tomorrow = Calendar.getInstance();
                tomorrow.setTime(booking.getBooking_start());
                tomorrow.add(Calendar.DATE, 1);
                datePickerDialog.getDatePicker().setMinDate(tomorrow.getTimeInMillis());
                datePickerDialog.show();
            }
        });
        //set to date
        ll_spinner_to_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        toDateStartCalendar.set(Calendar.YEAR, year);
                        toDateStartCalendar.set(Calendar.MONTH, month);
                        toDateStartCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        tv_to_date.setText(Utils.getDateFormat(false).format(toDateStartCalendar.getTime()));
                        // Picking an end date empties the count, since the count and the end date
                        // are alternatives; the emptied text has length 0, so the ed_times watcher
                        // leaves this new end date alone.
                        ed_times.setText("");
                    }
                }, toDateStartCalendar.get(Calendar.YEAR), toDateStartCalendar.get(Calendar.MONTH), toDateStartCalendar.get(Calendar.DAY_OF_MONTH));
                Calendar tomorrow = Calendar.getInstance();
                tomorrow.setTime(booking.getBooking_start());
                tomorrow.add(Calendar.DATE, 1);
                datePickerDialog.getDatePicker().setMinDate(tomorrow.getTimeInMillis());
                datePickerDialog.show();
            }
        });
        //btn to repeat
        tv_repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection nothing is sent. Otherwise the button text decides the step:
                // the create text validates and fetches the proposed dates, and the confirm text
                // posts the kept dates.
                if (MainApplication.isConnected) {
                    if (tv_repeat.getText().toString().equalsIgnoreCase(getString(R.string.create_bookings))) {
                        //step to get repeated days only
                        if (checkValidation()) {
                            //Hide keyboard on done Click
                            Utils.hideMyKeyboard(tv_repeat);
                            createRepeatedBookings();
                        }
                    } else if (tv_repeat.getText().toString().equalsIgnoreCase(getString(R.string.Confirm))) {
                        //get data that user has no problem with then send to server
                        //hide user keyboard to give user chance to submit job without being interrupted from keyboard even if he clicks any where
                        Utils.hideMyKeyboard(tv_repeat);
                        confirmDays();
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        //listener
        ed_times.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any typed count clears the end-date label and moves toDateStartCalendar back
                // onto the start date, so an earlier end-date pick can't fail the start-before-end
                // check or be sent with the count.
                if (editable.length() >= 1) {
                    //to responsible for unchecking toDate spinner for radio button logic
                    tv_to_date.setText("");
                    toDateStartCalendar.set(Calendar.YEAR, dateStartCalendar.get(Calendar.YEAR));
                    toDateStartCalendar.set(Calendar.MONTH, dateStartCalendar.get(Calendar.MONTH));
                    toDateStartCalendar.set(Calendar.DAY_OF_MONTH, dateStartCalendar.get(Calendar.DAY_OF_MONTH));
                }
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In step two the cancel button reads Back and returns to step one, keeping what
                // was entered there; in step one it closes the dialog.
                if (tv_cancel.getText().toString().equalsIgnoreCase(getString(R.string.Back))) {
                    backGetDaysStep();
                } else {
                    dismiss();
                }
            }
        });

        //dialog config
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null){
            // requestFeature has to run before content is set on the window, which is why it comes
            // before setContentView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    /**
     * Restores step one by putting back the create and cancel texts and swapping the two step
     * layouts. It is posted to the UI thread because it can also be reached from the delete
     * callback.
     */
    private void backGetDaysStep() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_repeat.setText(getString(R.string.create_bookings));
                    tv_cancel.setText(getString(R.string.cancel));
                    ll_first_step_select_data.setVisibility(View.VISIBLE);
                    ll_second_step_confirm_dates.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Clears the selected state, text colour and background of both segment buttons, then marks
     * only the given one, so exactly one mode is selected afterwards. Until either button is
     * tapped neither is selected, and requests are built as a single repeat.
     */
    private void resetSegmentView(Button btn) {
        btn_repeat_once.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
        btn_multiple_repeat.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
        btn_repeat_once.setSelected(false);
        btn_multiple_repeat.setSelected(false);
        btn_repeat_once.setBackgroundColor(Color.TRANSPARENT);
        btn_multiple_repeat.setBackgroundColor(Color.TRANSPARENT);

        btn.setSelected(true);
        btn.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.text_enable_white));
        btn.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.bgbutton));
    }

    private void createRepeatedBookings() {
        MsgWrapper.showRingProgress(pb_loading, tv_repeat);
        final FormBody.Builder body = new FormBody.Builder();
        // Times come from the original booking and the date from the picked start, so each repeat
        // keeps the original start and end time of day.
        String booking_start_time = Utils.sdfTimeSecToSend.format(booking.getBooking_start());
        String booking_end_time = Utils.sdfTimeSecToSend.format(booking.getBooking_end());
        String booking_date = Utils.sdfDateFormat.format(dateStartCalendar.getTime());
        String toDate;

        //timezone formatters
        if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
            // For virtual bookings these shared formatters are switched to the booking's timezone
            // and the values are formatted again. The timezone stays set on the formatters, and
            // confirmDays later formats with sdfDateToSendLocal.
            Utils.sdfTimeSecToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
            Utils.sdfDateFormatLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
            booking_start_time = Utils.sdfTimeSecToSendLocal.format(booking.getBooking_start());
            booking_end_time = Utils.sdfTimeSecToSendLocal.format(booking.getBooking_end());
            booking_date = Utils.sdfDateFormatLocal.format(dateStartCalendar.getTime());
        }
        body.add("access_token", MainApplication.getLoginUser().getAccess_token());
        body.add("booking_id", booking.getId() + "");
        //check if one_time_booking then end date is same of start
        if (btn_multiple_repeat.isSelected()) {
            //multiple bookings selected
            toDate = Utils.sdfDateToSend.format(toDateStartCalendar.getTime());

            //by timezone
            if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
                Utils.sdfDateToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                toDate = Utils.sdfDateToSendLocal.format(toDateStartCalendar.getTime());
            }

            // In multiple mode the count is taken as typed; an empty count means the end date
            // bounds the repeats.
            count_bookings = ed_times.getText().toString();
            body.add("repeat_booking", "1");
        } else {
            //when to date == start date because you will repeat one time
            toDate = Utils.sdfDateToSend.format(dateStartCalendar.getTime());

            //by timezone
            if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
                Utils.sdfDateToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                toDate = Utils.sdfDateToSendLocal.format(dateStartCalendar.getTime());
            }

            // A single repeat sends an empty count and uses the start date as the end date, so the
            // range covers one day.
            count_bookings = "";
            body.add("repeat_booking", "0");
        }

        // Each value joins a date with a time; for example a start date of 11 March, an end date
        // of 25 March and a booking from 09:00 to 11:00 give 11 March with 09:00 and 25 March with
        // 11:00 in the formats Utils defines.
        body.add("customized_start", booking_date + " " + booking_start_time);
        body.add("customized_end", toDate + " " + booking_end_time);
        body.add("booking_frequency", edRepeatEvery.getText().toString());
        // The server receives the numeric code chosen in the spinner listener, not the label text.
        body.add("booking_frequency_type", selectedDayIndex + "");
        body.add("count_bookings", count_bookings);
        body.add("selected_days", jsonArraySelectedDays + "");

        // The network call runs off the main thread; UI updates after it are posted back to the
        // last activity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RepeatedBookingDatesResponse repeatedBookingDatesResponse = RequestWrapper.getRepeatedBookingDates(body);
                // A null response or a response with no type only removes the progress indicator.
                if (repeatedBookingDatesResponse != null && repeatedBookingDatesResponse.getType() != null) {
                    switch (repeatedBookingDatesResponse.getType()) {
                        case success:
                            //get response succeeded then show confirm step view
                            if (repeatedBookingDatesResponse.getCustomized_start() != null &&
                                    repeatedBookingDatesResponse.getCustomized_end() != null) {
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                MsgWrapper.dismissRingProgress(pb_loading, tv_repeat);
                                                // Switching both button texts moves the dialog to
                                                // step two for the next click on each button.
                                                tv_repeat.setText(MainApplication.sLastActivity.getString(R.string.Confirm));
                                                tv_cancel.setText(MainApplication.sLastActivity.getString(R.string.Back));
                                                ll_first_step_select_data.setVisibility(View.GONE);
                                                ll_second_step_confirm_dates.setVisibility(View.VISIBLE);
                                                //check if booking business_type is virtual
                                                if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
                                                    //show view order time by customer timezone
                                                    tv_local_time_for_customer.setVisibility(View.VISIBLE);
                                                    StringBuilder builder = new StringBuilder();
                                                    builder.append(getString(R.string.local_time_for_customer));
                                                    builder.append(" ");
                                                    builder.append("(");
                                                    builder.append(booking.getTimezone());
                                                    builder.append(")");
                                                    tv_local_time_for_customer.setText(builder);
                                                }

                                                //fill dates
                                                customized_start = new ArrayList<>(repeatedBookingDatesResponse.getCustomized_start());
                                                // The server lists are copied into new lists, so
                                                // deletions below don't touch the response object.
                                                customized_end = new ArrayList<>(repeatedBookingDatesResponse.getCustomized_end());

                                                //display dates
                                                LinearLayoutManager layoutManager = new LinearLayoutManager(MainApplication.sLastActivity);
                                                rv_repeated_booking_dates.setLayoutManager(layoutManager);
                                                DividerItemDecoration dividerItemDecoration =
                                                        new DividerItemDecoration(MainApplication.sLastActivity, layoutManager.getOrientation());
                                                if (rv_repeated_booking_dates.getItemDecorationCount() == 0) {
                                                    rv_repeated_booking_dates.addItemDecoration(dividerItemDecoration);
                                                }
                                                rv_repeated_booking_dates.setNestedScrollingEnabled(false);
                                                // Each row shows one start and end pair; the
                                                // callback passes the row position to delete.
                                                repeatBookingStartEndBookingDateAdapter = new RepeatBookingStartEndBookingDateAdapter(customized_start, customized_end, 1, new OnDeleteCallBack() {
                                                    @Override
                                                    public void onDelete(int position) {
                                                        // Both lists drop the same index to stay paired;
                                                        // when the last pair is removed the dialog goes back
                                                        // to step one, since there is nothing left to
                                                        // confirm.
                                                        customized_start.remove(position);
                                                        customized_end.remove(position);
                                                        repeatBookingStartEndBookingDateAdapter.notifyDataSetChanged();
                                                        //if list is or became empty
                                                        if (customized_start.isEmpty()) {
                                                            backGetDaysStep();
                                                        }
                                                    }
                                                });
                                                rv_repeated_booking_dates.setAdapter(repeatBookingStartEndBookingDateAdapter);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            } else {
                                MsgWrapper.dismissRingProgress(pb_loading, tv_repeat);
                            }
                            break;
                        case error:
                            // On an error response the spinner is hidden, the action button comes
                            // back, and the server message is shown.
                            MsgWrapper.dismissRingProgress(pb_loading, tv_repeat);
                            MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), repeatedBookingDatesResponse.getMsg());
                            break;
                        default:
                            break;
                    }
                } else {
                    MsgWrapper.dismissRingProgress(pb_loading, tv_repeat);
                }
            }
        }).start();
    }

    /**
     * Sends the dates still in the two lists after any deletions in step two. On success it closes
     * the dialog and opens the repeated-bookings screen; on failure it shows the server message.
     */
    private void confirmDays() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MsgWrapper.showRingProgress(pb_loading, tv_repeat);
                //send start dates
                JSONArray jsonArrayStartDates = new JSONArray();
                if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
                    Utils.sdfDateToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                } else {
                    Utils.sdfDateToSendLocal.setTimeZone(Utils.sdfDateToSend.getTimeZone());
                }
                if (customized_start != null && !customized_start.isEmpty()) {
                    for (int i = 0; i < customized_start.size(); i++) {
                        // Dates are formatted with sdfDateToSendLocal, set above to the booking
                        // timezone for a virtual booking and to the plain send timezone otherwise.
                        jsonArrayStartDates.put(Utils.sdfDateToSendLocal.format(customized_start.get(i)));
                    }
                }
                //send end dates
                JSONArray jsonArrayEndDates = new JSONArray();
                if (customized_end != null && !customized_end.isEmpty()) {
                    for (int i = 0; i < customized_end.size(); i++) {
                        jsonArrayEndDates.put(Utils.sdfDateToSendLocal.format(customized_end.get(i)));
                    }
                }
                FormBody.Builder body = new FormBody.Builder();
                body.add("access_token", MainApplication.getLoginUser().getAccess_token());
                body.add("booking_id", booking.getId() + "");
                body.add("customized_start", jsonArrayStartDates + "");
                body.add("customized_end", jsonArrayEndDates + "");

                // The start and end arrays are sent as JSON text in two form fields, matched by
                // index.
                MsgResponse confirmRepeatedBookingDateResponse = RequestWrapper.confirmRepeatedBookingDates(body);
                if (confirmRepeatedBookingDateResponse != null && confirmRepeatedBookingDateResponse.getType() != null) {
                    switch (confirmRepeatedBookingDateResponse.getType()) {
                        case success:
                            // The dialog is dismissed before the new screen is opened, and the
                            // screen receives the original booking id as its parent.
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, confirmRepeatedBookingDateResponse.getMsg(), Toast.LENGTH_LONG).show();
                                    dismiss();
                                    MsgWrapper.dismissRingProgress(pb_loading, tv_repeat);
                                    Intent intent = new Intent(MainApplication.sLastActivity, BookingsRepeatedActivity.class);
                                    // parent_id tells the next screen which booking was repeated,
                                    // and isFromRepeatAction marks how it was opened.
                                    intent.putExtra("parent_id", booking.getId());
                                    intent.putExtra("isFromRepeatAction", true);
                                    MainApplication.sLastActivity.startActivity(intent);
                                }
                            });
                            break;
                        case error:
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, confirmRepeatedBookingDateResponse.getMsg(), Toast.LENGTH_LONG).show();
                                    MsgWrapper.dismissRingProgress(pb_loading, tv_repeat);
                                }
                            });
                            break;
                        default:
                            break;
                    }
                } else {
                    // When there is no usable response the progress indicator is still removed, so
                    // the action button doesn't stay hidden.
                    MsgWrapper.dismissRingProgress(pb_loading, tv_repeat);
                }
            }
        }).start();
    }

    /**
     * The adapter reports one item fewer than repeatOptions, so the trailing placeholder stays out
     * of the dropdown while setSelection can still point at it as the initial no-choice state.
     */
    private void prepareSpinner() {
        ArrayAdapter<String> typeAdapter;
        typeAdapter = new ArrayAdapter<String>(MainApplication.sLastActivity, R.layout.spinner_item_week_days, R.id.tv_week_day, repeatOptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                if (position == getCount()) {
                    ((TextView) v.findViewById(R.id.tv_week_day)).setText("");
                    ((TextView) v.findViewById(R.id.tv_week_day)).setHint(getItem(getCount()));
                }
                return v;
            }

            @Override
            public int getCount() {
                // Leaves the last option, the placeholder, out of the count the spinner uses for
                // its list.
                return super.getCount() - 1;
            }
        };
        spinnerRepeat.setAdapter(typeAdapter);
        // Starts on the placeholder so validation flags the frequency as required until the user
        // picks one.
        spinnerRepeat.setSelection(repeatOptions.size() - 1);
        spinnerRepeat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                //dissmiss error if shown
                if (selectRepeatOptionError.getVisibility() == View.VISIBLE) {
                    selectRepeatOptionError.setVisibility(View.GONE);
                }
                // The label of the chosen item is matched against each localized string to set the
                // frequency code; the placeholder matches none, so the code is left unchanged.
                if (adapterView.getItemAtPosition(position).toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.repeat_day))) {
                    selectedDayIndex = 1;
                } else if (adapterView.getItemAtPosition(position).toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.repeat_week))) {
                    selectedDayIndex = 2;
                } else if (adapterView.getItemAtPosition(position).toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.repeat_month))) {
                    selectedDayIndex = 3;
                } else if (adapterView.getItemAtPosition(position).toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.years))) {
                    selectedDayIndex = 4;
                } else if (adapterView.getItemAtPosition(position).toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.bi_weekly))) {
                    selectedDayIndex = 5;
                }
                // Positions 1 and 2 are week and bi-weekly in repeatOptions, the only frequencies
                // that use weekdays, so only they show and rebuild the weekday grid.
                if (position == 1 || position == 2) {
                    rv_weeks.setVisibility(View.VISIBLE);
                    prepareWeeksList();
                } else {
                    rv_weeks.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    /**
     * Rebuilds the seven weekdays from Monday to Sunday and binds a fresh adapter each time a
     * weekly frequency is picked; clearing the list first stops the days from piling up.
     */
    private void prepareWeeksList() {
        weekDays.clear();
        //monday
        WeekDays monday = new WeekDays();
        monday.setDisplay_name(getString(R.string.monday));
        // The backend name, not the display name, is what goes into selected_days.
        monday.setBackend_name("mon");
        weekDays.add(monday);
        //tuesday
        WeekDays tuesday = new WeekDays();
        tuesday.setDisplay_name(getString(R.string.tuesday));
        tuesday.setBackend_name("tue");
        weekDays.add(tuesday);
        //wednesday
        WeekDays wednesday = new WeekDays();
        wednesday.setDisplay_name(getString(R.string.wednesday));
        wednesday.setBackend_name("wed");
        weekDays.add(wednesday);
        //thursday
        WeekDays thursday = new WeekDays();
        thursday.setDisplay_name(getString(R.string.thursday));
        thursday.setBackend_name("thu");
        weekDays.add(thursday);
        //friday
        WeekDays friday = new WeekDays();
        friday.setDisplay_name(getString(R.string.friday));
        friday.setBackend_name("fri");
        weekDays.add(friday);
        //saturday
        WeekDays saturday = new WeekDays();
        saturday.setDisplay_name(getString(R.string.saturday));
        saturday.setBackend_name("sat");
        weekDays.add(saturday);
        //Sunday
        WeekDays sunday = new WeekDays();
        sunday.setDisplay_name(getString(R.string.sunday));
        sunday.setBackend_name("sun");
        weekDays.add(sunday);

        rv_weeks.setNestedScrollingEnabled(false);
        // Three columns lay the seven days out in three rows.
        rv_weeks.setLayoutManager(new GridLayoutManager(MainApplication.sLastActivity, 3));
        DaysOfWeekAdapter daysOfWeekAdapter = new DaysOfWeekAdapter(weekDays, MainApplication.sLastActivity, new DaysOfWeekAdapter.CheckBoxSelected() {
            @Override
            public void isSelected(ArrayList<WeekDays> weekDays) {
                // The adapter hands back the whole list on each change, so the array is rebuilt
                // from scratch and keeps only the days whose isSelected is true, in
                // Monday-to-Sunday order.
                jsonArraySelectedDays = new JSONArray();
                for (int i = 0; i < weekDays.size(); i++) {
                    if (weekDays.get(i).isSelected()) {
                        jsonArraySelectedDays.put(weekDays.get(i).getBackend_name());
                    }
                }
            }
        });
        rv_weeks.setAdapter(daysOfWeekAdapter);
    }

    /**
     * Every check runs, even after one fails, so all the relevant error labels show at once. A
     * single repeat only needs a start date; multiple mode adds the checks below.
     */
    private boolean checkValidation() {
        boolean isValid = true;
        if (tv_date.getText().toString().equalsIgnoreCase(""))//required
        {
            isValid = false;
            dateError.setText(getString(R.string.required));
            dateError.setVisibility(View.VISIBLE);
        } else {
            dateError.setVisibility(View.GONE);
        }

        if (btn_multiple_repeat.isSelected()) {

            // The count and the end date are alternatives: when both are empty, both the end-date
            // error and the count error appear, and filling either one hides both.
            if (ed_times.getText().toString().trim().equalsIgnoreCase(""))//empty times
            {
                if (tv_to_date.getText().toString().equalsIgnoreCase("")) {
                    isValid = false;
                    toDateError.setVisibility(View.VISIBLE);
                } else {
                    toDateError.setVisibility(View.GONE);
                }
            } else {
                toDateError.setVisibility(View.GONE);
            }

            //check tv_todate empty
            if (tv_to_date.getText().toString().trim().equalsIgnoreCase("")) //empty to_date
            {
                // When the end date is empty, a count is required.
                if (ed_times.getText().toString().trim().equalsIgnoreCase("")) {
                    isValid = false;
                    tv_error_time.setVisibility(View.VISIBLE);
                } else {
                    tv_error_time.setVisibility(View.GONE);
                }
            } else {
                tv_error_time.setVisibility(View.GONE);
            }

            if (edRepeatEvery.getText().toString().equalsIgnoreCase(""))//required
            {
                isValid = false;
                repeatEveryError.setVisibility(View.VISIBLE);
            } else {
                repeatEveryError.setVisibility(View.GONE);
            }

            // The placeholder sits at the last index, so a selection there means no frequency was
            // chosen.
            if (spinnerRepeat.getSelectedItemPosition() == repeatOptions.size() - 1)//select one
            {
                isValid = false;
                selectRepeatOptionError.setVisibility(View.VISIBLE);
            } else {
                selectRepeatOptionError.setVisibility(View.GONE);
            }

            // Start after end counts only when an end date was actually picked; once a count is
            // typed, the end calendar equals the start and the label is empty, so this check
            // passes.
            if (dateStartCalendar.getTime().compareTo(toDateStartCalendar.getTime()) > 0) {
                if (!tv_to_date.getText().toString().equalsIgnoreCase("")) {
                    isValid = false;
                    dateError.setText(getString(R.string.start_less_end));
                    dateError.setVisibility(View.VISIBLE);
                }
            }

            if (spinnerRepeat.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.repeat_week))
                || spinnerRepeat.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bi_weekly))) {
                // Week and bi-weekly need at least one ticked day; an empty JSON array prints as
                // "[]".
                if (jsonArraySelectedDays.toString().equalsIgnoreCase("[]")) {
                    isValid = false;
                    tv_error_select_days.setVisibility(View.VISIBLE);
                } else {
                    tv_error_select_days.setVisibility(View.GONE);
                }
            }
        }

        return isValid;
    }

    //check if user is not exceeding the max 50 booking
    private boolean check50RepeatedBookingMaxReached() {
        // Estimates how many bookings the range makes and allows it when the rounded-up result is
        // 50 or fewer.
        boolean isAllow = false;
        Calendar tempCalStart = Calendar.getInstance();
        Calendar tempCalEnd = Calendar.getInstance();
        //prepare data by setting time 00:00:00.000 to start calendar
        tempCalStart.setTimeInMillis(dateStartCalendar.getTimeInMillis());
        // The start is moved to midnight and the end to the last millisecond of its day, so both
        // whole days count; 1 March to 31 March gives just under 31 days.
        tempCalStart.set(Calendar.HOUR_OF_DAY, 0);
        tempCalStart.set(Calendar.MINUTE, 0);
        tempCalStart.set(Calendar.SECOND, 0);
        tempCalStart.set(Calendar.MILLISECOND, 0);
        //prepare data by setting time 23:59:59.999 to end calendar
        tempCalEnd.setTimeInMillis(toDateStartCalendar.getTimeInMillis());
        tempCalEnd.set(Calendar.HOUR_OF_DAY, 23);
        tempCalEnd.set(Calendar.MINUTE, 59);
        tempCalEnd.set(Calendar.SECOND, 59);
        tempCalEnd.set(Calendar.MILLISECOND, 999);

        //get total days between start and end dayes
        long diff = tempCalEnd.getTimeInMillis()
                - tempCalStart.getTimeInMillis();
        // Calculate difference in days
        float diffDays = (float) diff / (24 * 60 * 60 * 1000);
        // The day span is divided by 1 for code 0, by 7 for code 1 and by 30 for code 2, and is
        // left as days for any other code. With code 1, 31 days give about 4.43.
        switch (selectedDayIndex) {
            case 0://day
                diffDays /= 1;
                break;
            case 1://week
                diffDays /= 7;
                break;
            case 2://month
                diffDays /= 30;
                break;
            default:
                break;
        }
        // The interval divides the result again, so 4.43 with an interval of 2 gives about 2.21. A
        // non-numeric interval throws, is caught, and leaves the value undivided.
        try {
            //i need interval only
            if (!edRepeatEvery.getText().toString().equalsIgnoreCase("")) {
                diffDays /= Integer.parseInt(edRepeatEvery.getText().toString());
            }
            Log.i("RepeatBookingDialog", "RepeatBookingDialog number of repeated booking = " + Math.ceil(diffDays));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rounding up counts a part period as a booking, so 2.21 becomes 3, which is within the
        // limit of 50.
        if (((int) Math.ceil(diffDays)) <= 50) {
            isAllow = true;
        }
        return isAllow;
    }
}
