/*
 * Lets a customer pick a day and start time for a booking, choose repeat or service-package
 * recurrence, and send the result to the server. setData binds the views and restores any start
 * already stored on CustomerUtils.newBooking or CustomerUtils.booking. Choosing a day in
 * WeekCalendar runs requestAvailableHoursNew on a worker thread, and getAvailableHours turns the
 * returned unavailable periods into free quarter-hour slots that sortSloats groups by hour for
 * HoursAvailabilityNewAdapter. Tapping a slot calls onTimeSelected, which fills date_start_time
 * and date_end_time; onNextClick copies them onto the shared booking objects and then calls
 * saveBookingDataByCustomer, createRepeatedBookings or createPackagesBookings.
 */
package au.jallemex.customer.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.adapter.bookingdetails.DaysOfWeekAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.RepeatedBookingDatesResponse;
import au.jallemex.app.api.respone.newbooking.GetUnavailablesForDate;
import au.jallemex.app.api.respone.newbooking.NewBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.entities.AvailablePeriod;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.interfaces.SelectedTimeCallback;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.adapter.HoursAvailabilityNewAdapter;
import au.jallemex.customer.calender.WeekCalendar;
import au.jallemex.customer.calender.common.Config;
import au.jallemex.customer.calender.common.Utils;
import au.jallemex.customer.dialog.RepeatedBookingsStartEndDatesConfirmation;
import au.jallemex.customer.entities.WeekDays;
import au.jallemex.customer.interfaces.IOnNextClickListener;
import au.jallemex.customer.interfaces.IOnPrevClickListener;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

public class CustomerAvailabilityFragment extends Fragment implements SelectedTimeCallback, IOnNextClickListener, IOnPrevClickListener {
    private final String TAG = "CustomerAvailabilityFragment";
    private View view;
    TextView tv_month_of_year;
    TextView tv_est_time;
    TextView tv_est_duration;
    /**
     * Kept in a field so that its own onDateSet callback can dismiss it after moving the calendar.
     */
    DatePickerDialog datePickerDialog;
    ViewGroup rl_select_date;
    RecyclerView rv_hours;
    /**
     * Replaced with a new HoursAvailabilityNewAdapter whenever a day's free periods arrive or
     * decide later is switched on. Its slot taps come back to this fragment through
     * onTimeSelected.
     */
    HoursAvailabilityNewAdapter adapter;
    WeekCalendar weekCalendar;
    /**
     * The three formatters are built only in setDateTimeFormat from the CUSTOMER_SETTING
     * preferences. A fragment must therefore come from newInstance, or they stay null and every
     * date label that uses them throws inside its catch block.
     */
    private SimpleDateFormat sdfDateTimeFormat;
    private SimpleDateFormat sdfDateFormat;
    private SimpleDateFormat sdfTimeFormat;
    /**
     * Total estimated hours of the chosen services, from getSumOfEstimatedHours. The end time is
     * the start plus (int)(jobTimeInterval * 60) minutes, so 1.5 hours adds 90 minutes.
     */
    double jobTimeInterval;
    /**
     * The chosen start, or null before any pick. When a new day is chosen it is cleared with
     * Calendar.clear(), after which YEAR reads 1970; the checks on 1970 elsewhere treat that as
     * "no time chosen".
     */
    Calendar date_start_time;
    /**
     * The chosen start plus the job length in minutes; set together with date_start_time in
     * onTimeSelected, in the decide-later handler and in createPackagesBookings.
     */
    Calendar date_end_time;
    private ProgressBar pb_get_data;
    TextView tv_no_hours_availability;
    TextView tv_next_available;
    ViewGroup ll_progress;
    /**
     * Gates whether onTimeSelected shows the activity's Next arrow. setData turns it off while
     * restoring the start of a new booking and sets it back to true right after the call.
     */
    private boolean isShowArrow = true;
    private Button btn_dont_repeat, btn_repeat_once, btn_multiple_repeat;
    /**
     * True while the save thread in saveBookingDataByCustomer runs; onNextClick shows a "please
     * wait" snackbar instead of saving again while it is set.
     */
    public boolean isSaving = false;
    private TextView tv_to_date, toDateError, tv_to_date_label;
    private TextView tv_error_time, tv_or;
    /**
     * End date for repeated bookings. The to-date picker sets its day, and typing a count in
     * ed_times resets it to the start day; only its date fields are changed, so the time of day
     * stays at whatever Calendar.getInstance gave when the fragment was built.
     */
    private Calendar toDateStartCalendarForRepeat = Calendar.getInstance();
    /**
     * Day-of-week models behind both day grids. prepareDayOfWeekList reassigns it, and the package
     * code marks entries selected from the package's day IDs.
     */
    private ArrayList<WeekDays> weekDays = new ArrayList<>();
    /**
     * Entries for both frequency spinners in a fixed order filled by prepareDurationList. The last
     * entry is a hint that the spinner adapters hide by returning one less than the real count.
     */
    private ArrayList<String> repeatOptions = new ArrayList<>();
    private Spinner spinnerRepeat;
    /**
     * Backend names of the ticked days, sent as selected_days. It is reset to an empty array
     * whenever a spinner choice changes and rebuilt only when a day checkbox changes.
     */
    private JSONArray jsonArraySelectedDays = new JSONArray();
    private TextView selectRepeatOptionError, tv_error_select_days;
    private RecyclerView rv_weeks;
    DaysOfWeekAdapter daysOfWeekAdapter;
    private EditText edRepeatEvery, ed_times;
    private TextView repeatEveryError, tv_recure_every;
    private LinearLayout ll_multiple_repeat;
    private LinearLayout ll_times, ll_recure_every, ll_spinner_to_date;
    /**
     * Frequency type code derived from the chosen spinner label: day 1, week 2, month 3, years 4,
     * bi-weekly 5. It stays -1 until a label is picked and is sent as booking_frequency_type.
     */
    private int selectedDayIndex = -1;
    /**
     * Day whose availability is shown. onTimeSelected takes the date part of the start from it,
     * and requestNextAvailableDay sends it so the server searches after this day.
     */
    private Date selectedDate;
    private LinearLayout ll_repeat_bookings;
    private String count_bookings;
    /**
     * Read from the "multiple_bookings" preference; together with allowRecurring it decides
     * whether the repeat section is offered and which save path onNextClick takes.
     */
    boolean isMultipleBookings = false;
    /**
     * Reset to true in setData and cleared by getSumOfEstimatedHours as soon as one selected
     * service does not allow recurring.
     */
    boolean allowRecurring = true;
    /**
     * Free "H:MM" labels of the last day whose availability was computed. The arrow checks after a
     * request look up the stored start time in this list.
     */
    ArrayList<String> slots = new ArrayList<>();
    /**
     * True when CustomerUtils.newBooking carries a service package. It switches the screen between
     * the package settings and the plain availability and repeat layout.
     */
    boolean service_package = false;
    ViewGroup ll_package_header, ll_availability_header, ll_service_package_settings, rl_first_booking_date;
    ViewGroup ll_service_package_recur_every;
    private EditText ed_service_package_recur_every;
    private TextView tv_error_service_package_recur_every, tv_error_service_package_recur_every_duration;
    private Spinner sp_service_package_recur_every_duration;
    RecyclerView rv_service_package_weeks;
    private TextView tv_error_service_package_select_days;
    private TextView tv_service_package_numbers, tv_service_package_recur_every_selected, tv_service_package_expire;
    private TextView tv_first_booking_date, tv_tv_service_package_expire_after;
    private Button btn_decide_later;

    /**
     * Builds the fragment and sets up its date and time formatters from the given context before
     * any view exists, since setData and the request callbacks format dates with them.
     */
    public static CustomerAvailabilityFragment newInstance(Context context) {
        CustomerAvailabilityFragment fragment = new CustomerAvailabilityFragment();
        fragment.setDateTimeFormat(context);
        return fragment;
    }

    /**
     * Reads the date and time patterns and the multiple-bookings flag from the "CUSTOMER_SETTING"
     * preferences. The date formatter uses English and the time formatters use US locale, and the
     * date-time formatter joins both patterns with a space.
     */
    private void setDateTimeFormat(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("CUSTOMER_SETTING", 0);
        String dateFormat = preferences.getString("date_format", "");
        String timeFormat = preferences.getString("time_format", "");
        isMultipleBookings = preferences.getBoolean("multiple_bookings", false);
        sdfDateFormat = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        sdfTimeFormat = new SimpleDateFormat(timeFormat, Locale.US);
        sdfDateTimeFormat = new SimpleDateFormat(dateFormat + " " + timeFormat, Locale.US);
        MainApplication.setDefaultTimeZone();
    }

    /**
     * Inflates the layout and keeps the root in the view field, which setData uses to find its
     * widgets and the snackbars use as their anchor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.customer_activity_availability, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passes false, so the first showing does not ask the server for the nearest free day;
        // refresh passes true.
        setData(false);
    }

    /**
     * Binds all widgets, restores a stored start if there is one, and wires the calendar, date
     * row, next-available link and the activity's Next and Prev buttons. With requestNearest true
     * and nothing stored, it asks the server for the nearest free day. Any exception is caught,
     * logged and recorded, leaving the rest of the setup undone.
     */
    private void setData(boolean requestNearest) {
        try {
            tv_month_of_year = view.findViewById(R.id.tv_month_of_year);
            tv_est_time = view.findViewById(R.id.tv_est_time);
            tv_est_duration = view.findViewById(R.id.tv_est_duration);
            rl_select_date = view.findViewById(R.id.rl_select_date);
            rv_hours = view.findViewById(R.id.rv_hours);
            weekCalendar = view.findViewById(R.id.activity_weekcalendar);
            pb_get_data = view.findViewById(R.id.pb_get_data);
            tv_no_hours_availability = view.findViewById(R.id.tv_no_hours_availability);
            tv_next_available = view.findViewById(R.id.tv_next_available);
            ll_progress = view.findViewById(R.id.ll_progress);
            btn_dont_repeat = view.findViewById(R.id.btn_dont_repeat);
            btn_repeat_once = view.findViewById(R.id.btn_repeat_once);
            btn_multiple_repeat = view.findViewById(R.id.btn_multiple_repeat);
            tv_to_date = view.findViewById(R.id.tv_to_date);
            tv_to_date_label = view.findViewById(R.id.tv_to_date_label);
            tv_or = view.findViewById(R.id.tv_or);
            tv_recure_every = view.findViewById(R.id.tv_recure_every);
            selectRepeatOptionError = view.findViewById(R.id.selectRepeatOptionError);
            ed_times = view.findViewById(R.id.ed_times);
            ll_spinner_to_date = view.findViewById(R.id.ll_spinner_to_date);
            edRepeatEvery = view.findViewById(R.id.edRepeatEvery);
            ll_multiple_repeat = view.findViewById(R.id.ll_multiple_repeat);
            ll_times = view.findViewById(R.id.ll_times);
            ll_recure_every = view.findViewById(R.id.ll_recure_every);
            spinnerRepeat = view.findViewById(R.id.spinnerRepeat);
            rv_weeks = view.findViewById(R.id.rv_weeks);
            ll_repeat_bookings = view.findViewById(R.id.ll_repeat_bookings);
            repeatEveryError = view.findViewById(R.id.repeatEveryError);
            toDateError = view.findViewById(R.id.toDateError);
            tv_error_time = view.findViewById(R.id.tv_error_time);
            tv_error_select_days = view.findViewById(R.id.tv_error_select_days);
            ll_availability_header = view.findViewById(R.id.ll_availability_header);
            ll_package_header = view.findViewById(R.id.ll_package_header);
            tv_service_package_numbers = view.findViewById(R.id.tv_service_package_numbers);
            rl_first_booking_date = view.findViewById(R.id.rl_first_booking_date);
            tv_first_booking_date = view.findViewById(R.id.tv_first_booking_date);
            btn_decide_later = view.findViewById(R.id.btn_decide_later);
            ll_service_package_settings = view.findViewById(R.id.ll_service_package_settings);
            ll_service_package_recur_every = view.findViewById(R.id.ll_service_package_recur_every);
            ed_service_package_recur_every = view.findViewById(R.id.ed_service_package_recur_every);
            sp_service_package_recur_every_duration = view.findViewById(R.id.sp_service_package_recur_every_duration);
            tv_error_service_package_recur_every = view.findViewById(R.id.tv_error_service_package_recur_every);
            tv_error_service_package_recur_every_duration = view.findViewById(R.id.tv_error_service_package_recur_every_duration);
            rv_service_package_weeks = view.findViewById(R.id.rv_service_package_weeks);
            tv_error_service_package_select_days = view.findViewById(R.id.tv_error_service_package_select_days);
            tv_service_package_recur_every_selected = view.findViewById(R.id.tv_service_package_recur_every_selected);
            tv_service_package_expire = view.findViewById(R.id.tv_service_package_expire);
            tv_tv_service_package_expire_after = view.findViewById(R.id.tv_tv_service_package_expire_after);
            // When isAddEdit is 0 the time label starts as "-" and the Next arrow is hidden.
            if (MakeBookingActivity.isAddEdit == 0) {
                tv_est_time.setText("-");
                // The arrow is changed only when the activity reports this fragment as its current
                // page, so a fragment kept alive off screen does not change the arrow for another
                // page. The same guard appears before every arrow call below.
                if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                    ((MakeBookingActivity) getActivity()).hideNextArrow();
                }
            }
            if (CustomerUtils.newBooking.getServicePackage() != null) {
                service_package = true;
            } else {
                service_package = false;
            }
            // Package mode shows the package header and settings and hides the availability header
            // and repeat block; prepareServicePackage then fills the package widgets.
            if(service_package){
                ll_package_header.setVisibility(View.VISIBLE);
                ll_service_package_settings.setVisibility(View.VISIBLE);
                ll_availability_header.setVisibility(View.GONE);
                ll_repeat_bookings.setVisibility(View.GONE);
                prepareServicePackage();
            }else{
                ll_package_header.setVisibility(View.GONE);
                ll_service_package_settings.setVisibility(View.GONE);
                ll_availability_header.setVisibility(View.VISIBLE);
                ll_repeat_bookings.setVisibility(View.VISIBLE);
            }
            // Underlines the whole text of the next-available link by spanning from 0 to its
            // length.
            SpannableString content = new SpannableString(tv_next_available.getText().toString());
            content.setSpan(new UnderlineSpan(), 0, tv_next_available.getText().toString().length(), 0);
            tv_next_available.setText(content);
            // Lets the week calendar report the shown month back through setDateToPicker.
            weekCalendar.setOnShareClickedListener(this);
            try {
                // When decide later is set on the booking, all of the restore and duration logic
                // is skipped and only the listeners below are set up.
                if (!CustomerUtils.newBooking.isDecide_later()) {
                    tv_month_of_year.setText(CustomerUtils.sdfDateFullMonthYear.format(new Date()));
                    // allowRecurring is reset first because getSumOfEstimatedHours can only clear
                    // it, so the flag reflects the services chosen now.
                    allowRecurring = true;
                    jobTimeInterval = getSumOfEstimatedHours();
                    // Editing an existing booking: its start and end are used, or, when the visit
                    // id is not -2, the dates of the BookingMultipleDays entry with that id.
                    if (CustomerUtils.booking != null && CustomerUtils.booking.getBooking_start() != null) {
                        long time_start_fixed = CustomerUtils.booking.getBooking_start().getTime();
                        long time_end_fixed = CustomerUtils.booking.getBooking_end().getTime();
                        if (CustomerUtils.newBooking.getVisit_id() != -2) {
                            for (BookingMultipleDays bookingMultipleDays : CustomerUtils.booking.getBookingMultipleDays()) {
                                if (bookingMultipleDays.getId() == CustomerUtils.newBooking.getVisit_id()) {
                                    time_start_fixed = bookingMultipleDays.getDateStart().getTime();
                                    time_end_fixed = bookingMultipleDays.getDateEnd().getTime();
                                    break;
                                }
                            }
                        }
                        // Copying the times into newBooking makes the restore branch below see a
                        // start greater than 0.
                        CustomerUtils.newBooking.setStartTime(time_start_fixed);
                        CustomerUtils.newBooking.setEndTime(time_end_fixed);
                        // Sums the hours of the services already on the existing booking; a
                        // failure leaves the partial sum and is recorded.
                        double booking_hours = 0;
                        try {
                            if (CustomerUtils.booking != null && CustomerUtils.booking.getBookingService() != null) {
                                for (BookingService bookingService : CustomerUtils.booking.getBookingService()) {
                                    booking_hours += bookingService.getEstimate_hours();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                        // If the chosen services now need more time than the booking held, the
                        // stored slot cannot fit the job: the time label and arrow are hidden. For
                        // example, 3 hours needed against 2 booked hides them, while 2 against 2
                        // shows them.
                        if (jobTimeInterval > booking_hours) {
                            tv_est_time.setVisibility(View.GONE);
                            if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                ((MakeBookingActivity) getActivity()).hideNextArrow();
                            }
                        } else {
                            tv_est_time.setVisibility(View.VISIBLE);
                            if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                ((MakeBookingActivity) getActivity()).showNextArrow();
                            }
                        }
                    }
                    // Restores a stored start: it is rendered as a 12-hour time string because
                    // onTimeSelected parses its input with the "hh:mm a" pattern, and the calendar
                    // is moved to its day.
                    if (CustomerUtils.newBooking != null && CustomerUtils.newBooking.getStartTime() > 0) {
                        String time = CustomerUtils.sdfTime12Hours.format(CustomerUtils.newBooking.getStartTime());
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date(CustomerUtils.newBooking.getStartTime()));
                        if (CustomerUtils.booking != null && CustomerUtils.booking.getBooking_start() != null) {
                            if (CustomerUtils.newBooking.getVisit_id() != -2) {
                                for (BookingMultipleDays bookingMultipleDays : CustomerUtils.booking.getBookingMultipleDays()) {
                                    if (bookingMultipleDays.getId() == CustomerUtils.newBooking.getVisit_id()) {
                                        time = CustomerUtils.sdfTime12Hours.format(bookingMultipleDays.getDateStart());
                                        calendar.setTime(bookingMultipleDays.getDateStart());
                                        break;
                                    }
                                }
                            }
                        }
                        // selectedDate must be set before onTimeSelected runs, because the start
                        // is built from its date part plus the parsed hour and minute.
                        selectedDate = calendar.getTime();
                        // Selects the day in the week calendar and moves the week pager to the
                        // page holding it, without animation.
                        weekCalendar.onDayClick(new DateTime(selectedDate));
                        weekCalendar.setWeekViewPagerPosition(Utils.weekPositionFromFirstDateOfWeek(new DateTime(selectedDate)), false);
                        // For an existing booking the arrow may be shown by onTimeSelected; for a
                        // new one it is suppressed there and decided by the checks that follow.
                        if (CustomerUtils.booking != null && CustomerUtils.booking.getBooking_start() != null) {
                            isShowArrow = true;
                        } else {
                            isShowArrow = false;
                        }
                        onTimeSelected(time);
                        isShowArrow = true;
                        // For a new booking the arrow appears only when the stored services' hours
                        // cover the current job length and a start is set that is not the cleared
                        // 1970 value.
                        if (CustomerUtils.booking == null || CustomerUtils.booking.getBooking_start() == null) {
                            if (CustomerUtils.newBooking.getNewBookingServices() != null && CustomerUtils.newBooking.getNewBookingServices().size() > 0 && jobTimeInterval > getSumOfEstimatedHoursFromNewBooking()) {
                                tv_est_time.setVisibility(View.GONE);
                                if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                    ((MakeBookingActivity) getActivity()).hideNextArrow();
                                }
                            } else {
                                tv_est_time.setVisibility(View.VISIBLE);
                                if (date_start_time != null && date_start_time.get(Calendar.YEAR) != 1970) {
                                    if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                        ((MakeBookingActivity) getActivity()).showNextArrow();
                                    }
                                }
                            }
                        }
                    } else {
                        // No stored start: the nearest free day is requested only on refresh and
                        // never in package mode.
                        if (requestNearest && !service_package) {
                            requestNearestAvailableDay();
                        }
                    }
                    // Formats the job length as hours and minutes. The formatted string is split
                    // on its decimal point; the fraction digits times 0.6, rounded, give minutes.
                    // For a string "1.50" the parts are "1" and "50", and 50 * 0.6 = 30.0 gives
                    // "30", so the label reads "1:30" plus the hour suffix.
                    double est_time = getSumOfEstimatedHours();
                    StringBuilder estimate_time = new StringBuilder();
                    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                    // parts[1] is read without a length check, so the formatted value is expected
                    // to contain a decimal point.
                    String strSubParts = CustomerUtils.precision5.format(est_time);
                    String[] parts = strSubParts.split("\\.");
                    String hour = parts[1];
                    if (hour != null && hour.length() > 0) {
                        Double hourTime = CustomerUtils.round2((Integer.parseInt(parts[1]) * 0.6));
                        String[] str = hourTime.toString().split("\\.");
                        String min = str[0];
                        // With zero whole hours the number is padded by twoDigitString and the
                        // minutes suffix is used, so "0.50" becomes "00:30" with the minutes text.
                        if (Integer.parseInt(parts[0]) == 0) {
                            estimate_time.append(CustomerUtils.twoDigitString(Integer.parseInt(parts[0])));
                        } else {
                            estimate_time.append(Integer.parseInt(parts[0]));
                        }
                        // Minutes are appended only when they are not "0", so a string "2.00"
                        // gives just "2" with the hour suffix.
                        if (min != null && min.length() > 0 && !min.equalsIgnoreCase("0")) {
                            estimate_time.append(":");
                            estimate_time.append(CustomerUtils.twoDigitString(Integer.parseInt(min)));
                        }
                        if (Integer.parseInt(parts[0]) == 0) {
                            estimate_time.append(getString(R.string.utils_min));
                        } else {
                            estimate_time.append(getString(R.string.utils_h));
                        }
                    }
                    tv_est_duration.setText(estimate_time.toString());
                    // With no day chosen yet, today is shown with an empty time range and the
                    // arrow is hidden until a slot is picked.
                    if (selectedDate == null) {
                        selectedDate = new Date();
                        tv_month_of_year.setText(CustomerUtils.sdfDateFullMonthYear.format(selectedDate));
                        String start = sdfDateFormat.format(selectedDate) + "\n" + " - ";
                        tv_est_time.setText(start);
                        if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                            ((MakeBookingActivity) getActivity()).hideNextArrow();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Hour periods scroll horizontally in one row.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rv_hours.setHasFixedSize(true);
            rv_hours.setLayoutManager(linearLayoutManager);
            // Each newly chosen day clears the picked start, so Next refuses until a slot of that
            // day is picked, then fetches that day's availability if the device is online.
            weekCalendar.setWeekListener(new WeekCalendar.WeekListener() {
                @Override
                public void onDateSelected(DateTime dateTime) {
                    try {
                        selectedDate = dateTime.toDate();
                        tv_month_of_year.setText(CustomerUtils.sdfDateFullMonthYear.format(selectedDate));
                        String finalStart = sdfDateFormat.format(selectedDate) + "\n" + " - ";
                        tv_est_time.setText(finalStart);
                        tv_est_time.setVisibility(View.VISIBLE);
                        if (date_start_time != null) {
                            date_start_time.clear();
                        }
                        if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                            ((MakeBookingActivity) getActivity()).hideNextArrow();
                        }
                        if (MainApplication.isConnected) {
                            requestAvailableHoursNew();
                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                        if (service_package) {
                            // In package mode the first-booking label also follows the chosen day,
                            // formatted as short month and year.
                            DateTimeFormatter formatter = DateTimeFormat.forPattern("MMM yyyy");
                            tv_first_booking_date.setText(formatter.print(dateTime));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onCalendarScroll(DateTime dateTime) {

                }

                @Override
                public void onChangeViewPager(Config.ViewPagerType viewPagerType) {

                }
            });
            // Tapping the date row opens the full date picker as an alternative to swiping weeks.
            rl_select_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker();
                }
            });
            // Registers with the last activity so that its Next and Prev buttons call onNextClick
            // and onPrevClick on this fragment.
            if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnNextClickListener(this);
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnPrevClickListener(this);
            }
            // Asks the server for the next free day after selectedDate, or shows the no-connection
            // message when offline.
            tv_next_available.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MainApplication.isConnected) {
                        requestNextAvailableDay();
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
            // The repeat section is offered only when the setting allows multiple bookings, every
            // chosen service allows recurring, and the booking is not a package.
            if (isMultipleBookings && allowRecurring && !service_package) {
                ll_repeat_bookings.setVisibility(View.VISIBLE);
                prepareRepeatBooking();
            } else {
                ll_repeat_bookings.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Opens a date picker on Config.selectionDate. A chosen date becomes a midnight Joda DateTime,
     * the week pager jumps to its week, the dialog closes and the day is clicked in the week
     * calendar. Errors are recorded to Crashlytics.
     */
    public void showDatePicker() {
        try {
            DateTime today = Config.selectionDate;
            datePickerDialog = new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // DatePicker months count from 0 and Joda months from 1, so the month is
                    // incremented first; picking March gives 2 here and 3 in the DateTime.
                    DateTime dateTime = new DateTime(year, ++monthOfYear, dayOfMonth, 0, 0, 0);
                    weekCalendar.setWeekViewPagerPosition(Utils.weekPositionFromFirstDateOfWeek(dateTime), false);
                    datePickerDialog.dismiss();
                    weekCalendar.onDayClick(dateTime);

                    DateTimeFormatter formatter = DateTimeFormat.forPattern("MMM yyyy");
                    // The first-booking label is updated even outside package mode, where it is
                    // hidden.
                    tv_first_booking_date.setText(formatter.print(dateTime));
                }
            }, today.getYear(), today.getMonthOfYear() - 1, today.getDayOfMonth());

            // The picker's range runs from one second before now, so today stays selectable, to
            // one year ahead less five days.
            Calendar calMin = Calendar.getInstance();
            calMin.add(Calendar.YEAR, -1);
            calMin.add(Calendar.DATE, 6);
            Calendar calMax = Calendar.getInstance();
            calMax.add(Calendar.YEAR, 1);
            calMax.add(Calendar.DATE, -5);
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
            datePickerDialog.getDatePicker().setMaxDate(calMax.getTimeInMillis());
            datePickerDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Called from worker threads, so the change is posted to the UI thread through the last
     * activity: the empty message and hour list hide and the loading spinner shows. Nothing
     * happens when there is no last activity.
     */
    private void showAvailableProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tv_no_hours_availability.setVisibility(View.GONE);
                        rv_hours.setVisibility(View.GONE);
                        pb_get_data.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            });
        }
    }

    /**
     * Posted to the UI thread like its counterpart; shows the hour list again and hides the
     * spinner and the empty message.
     */
    private void dismissAvailableProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tv_no_hours_availability.setVisibility(View.GONE);
                        rv_hours.setVisibility(View.VISIBLE);
                        pb_get_data.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            });
        }
    }

    /**
     * Shows the "no hours" message with the next-available link and hides the list and spinner,
     * posted to the UI thread of the last activity.
     */
    private void showUnAvailableTime() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pb_get_data.setVisibility(View.GONE);
                    rv_hours.setVisibility(View.GONE);
                    tv_no_hours_availability.setVisibility(View.VISIBLE);
                    tv_next_available.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    /**
     * Builds the day's 96 quarter-hour labels, 24 hours of four slots written "H:MM" with no
     * leading zero on the hour, such as "9:15" or "14:00". It removes those covered by the
     * unavailable periods, keeps the rest in the slots field, groups them per hour and shows them.
     * isSetDate is true when the server chose the day, so the calendar and labels move to that
     * day.
     */
    private void getAvailableHours(List<GetUnavailablesForDate.ResultObject> unavailablePeriods, boolean isSetDate) {
        try {
            ArrayList<String> slots = new ArrayList<>();
            for (int y = 0; y < 24; y++) {
                String strYear = String.valueOf(y);
                slots.add(strYear + ":00");
                for (int i = 0; i < 3; i++) {
                    if (i == 0) {
                        slots.add(strYear + ":15");
                    } else if (i == 1) {
                        slots.add(strYear + ":30");
                    } else {
                        slots.add(strYear + ":45");
                    }
                }
            }
            // Drop the quarter-hour slots covered by each unavailable period
            ArrayList<String> remove = new ArrayList<>();
            int startHour;
            for (int i = 0; i < unavailablePeriods.size(); i++) {
                // Start and end times are split on ":" and only the first two parts are read, so
                // "10:20" and "10:20:00" give the same hour 10 and minute 20.
                String starttime = unavailablePeriods.get(i).getStartTime();
                String endtime = unavailablePeriods.get(i).getEndTime();
                startHour = Integer.parseInt((starttime.split(":"))[0]);
                int startMin = Integer.parseInt((starttime.split(":"))[1]);
                int endHour = Integer.parseInt((endtime.split(":"))[0]);
                int endMin = Integer.parseInt((endtime.split(":"))[1]);
                // Removes the slots in the start hour from the period's start quarter onward, or
                // only up to the end quarter when the period ends in the same hour. For example, a
                // start of 10:20 ending in a later hour drops 10:15, 10:30 and 10:45 and keeps 10:00.
                if (startMin < 15 && (startHour != endHour || endMin > 0)) {
                    String remove_ = startHour + ":00";
                    slots.remove(remove_);
                }
                if (startMin < 30 && (startHour != endHour || endMin > 15)) {
                    String remove_ = startHour + ":15";
                    slots.remove(remove_);
                }
                if (startMin < 45 && (startHour != endHour || endMin > 30)) {
                    String remove_ = startHour + ":30";
                    slots.remove(remove_);
                }
                if (startMin < 60 && (startHour != endHour || endMin > 45)) {
                    String remove_ = startHour + ":45";
                    slots.remove(remove_);
                }
                // When the period ends in a later hour, the slots of the end hour before the end
                // minute are removed; the test is strict, so a period ending at 13:20 removes
                // 13:00 and 13:15 and keeps 13:30. A period ending at 13:00 removes nothing from
                // hour 13.
                if (startHour != endHour) {
                    if (endMin > 0) {
                        String remove_ = endHour + ":00";
                        slots.remove(remove_);
                    }
                    if (endMin > 15) {
                        String remove_ = endHour + ":15";
                        slots.remove(remove_);
                    }
                    if (endMin > 30) {
                        String remove_ = endHour + ":30";
                        slots.remove(remove_);
                    }
                    if (endMin > 45) {
                        String remove_ = endHour + ":45";
                        slots.remove(remove_);
                    }
                }
                // Every hour strictly between start and end hours loses all four of its slots. For
                // 10:00 to 12:00, hour 10 is removed above and hour 11 here, so 12:00 stays free.
                // Labels are gathered in a separate list and removed after the loop rather than
                // while slots is being walked.
                startHour++;
                while (startHour < endHour) {
                    for (int j = 0; j < slots.size(); j++) {
                        String check = slots.get(j);
                        String searchValue = startHour + ":";
                        if (check.startsWith(searchValue)) {
                            remove.add(check);
                        }
                    }
                    startHour++;
                }
            }
            slots.removeAll(remove);
            // The free labels are copied into the field before sortSloats drains the local list
            // below.
            this.slots = new ArrayList<>(slots);
            final ArrayList<AvailablePeriod> mAvailablePeriods = new ArrayList<>();
            // sortSloats removes the slots it takes from the list, so the loop ends when the list
            // is empty; a null result, after a parse failure, stops it early.
            while (!slots.isEmpty()) {
                AvailablePeriod availablePeriods = sortSloats(slots);
                if (availablePeriods == null) {
                    break;
                }
                mAvailablePeriods.add(availablePeriods);
            }
            // dismissAvailableProgress posts its own UI task, so it runs after this one has set
            // the new adapter.
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dismissAvailableProgress();
                        if (mAvailablePeriods != null && !mAvailablePeriods.isEmpty()) {
                            List<AvailablePeriod> availablePeriods = mAvailablePeriods;
                            adapter = new HoursAvailabilityNewAdapter(mAvailablePeriods, MainApplication.sLastActivity);
                            adapter.setOnShareClickedListener(CustomerAvailabilityFragment.this);
                            rv_hours.setAdapter(adapter);
                            // When the server picked the day, the selection moves to that day, the
                            // picked start is cleared, the arrow is hidden and the next-available
                            // link stays visible.
                            if (isSetDate) {
                                selectedDate = CustomerUtils.unavailablesForDate.getAvailableDate();
                                weekCalendar.setSelectedDate(selectedDate);
                                tv_month_of_year.setText(CustomerUtils.sdfDateFullMonthYear.format(selectedDate));
                                String start = sdfDateFormat.format(selectedDate) + "\n" + " - ";
                                tv_est_time.setText(start);
                                tv_est_time.setVisibility(View.VISIBLE);
                                if (date_start_time != null) {
                                    date_start_time.clear();
                                }
                                if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                    ((MakeBookingActivity) getActivity()).hideNextArrow();
                                }
                                tv_next_available.setVisibility(View.VISIBLE);
                            }
                        } else {
                            showUnAvailableTime();
                        }
                    } catch (
                            Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Collects the service IDs of CustomerUtils.newBookingServicesList in order; all three
     * availability requests send them.
     */
    private List<Integer> getServiceIds() {
        List<Integer> idList = new ArrayList<>();
        for (int i = 0; i < CustomerUtils.newBookingServicesList.size(); i++) {
            idList.add(CustomerUtils.newBookingServicesList.get(i).getServiceID());
        }
        return idList;
    }

    /**
     * Fetches the unavailable periods for selectedDate (today if none) on a new thread, then
     * rebuilds the slots and decides whether the Next arrow may show. A null response or type
     * shows the server error message and restores the list.
     */
    private void requestAvailableHoursNew() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    showAvailableProgress();
                    if (selectedDate == null) {
                        selectedDate = new Date();
                    }
                    CustomerUtils.unavailablesForDate = RequestWrapper.getUnavailablesForDate(getServiceIds(), CustomerUtils.newBooking.getBookingPostCode(), selectedDate, CustomerUtils.newBooking.getBookingState(), CustomerUtils.newBooking.getBookingSubUrb(), CustomerUtils.newBooking.getBookingCityId(), getSumOfEstimatedHours());
                    if (CustomerUtils.unavailablesForDate != null && CustomerUtils.unavailablesForDate.getType() != null) {
                        List<GetUnavailablesForDate.ResultObject> unavailablePeriods = CustomerUtils.unavailablesForDate.getUnavailablePeriods();
                        switch (CustomerUtils.unavailablesForDate.getType()) {
                            case success:
                                getAvailableHours(unavailablePeriods, false);
                                // A stored start exists, so the arrow depends on it. booking_hours
                                // stays -1 when there is no existing booking, which makes every
                                // comparison with jobTimeInterval below fail.
                                if (CustomerUtils.newBooking.getStartTime() > 0 && getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Calendar calendar = Calendar.getInstance();
                                                calendar.setTime(new Date(CustomerUtils.newBooking.getStartTime()));
                                                double booking_hours = -1;
                                                try {
                                                    if (CustomerUtils.booking != null && CustomerUtils.booking.getBookingService() != null) {
                                                        booking_hours = 0;
                                                        for (BookingService bookingService : CustomerUtils.booking.getBookingService()) {
                                                            booking_hours += bookingService.getEstimate_hours();
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                                }
                                                // An existing booking whose services add up to
                                                // exactly the current job length shows both duration
                                                // and time labels.
                                                if (getActivity() != null && booking_hours >= 0 && booking_hours == jobTimeInterval) {
                                                    if (getActivity() != null) {
                                                        tv_est_duration.setVisibility(View.VISIBLE);
                                                        tv_est_time.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                                Log.i("dfff", (double) calendar.get(Calendar.HOUR_OF_DAY) + "");
                                                Log.i(TAG, "run: " + sdfDateFormat.format(selectedDate) + "*****" + sdfDateFormat.format(calendar.getTime()));
                                                // On the day of an existing, same-length booking the
                                                // arrow is shown without looking at the free slots,
                                                // since the booking's own time is the one occupying
                                                // them. Otherwise the stored start is looked up in
                                                // slots using the hour without padding and minutes
                                                // padded to two digits: 14:30 gives "14:30" and 9:05
                                                // gives "9:05", which is not a quarter-hour label
                                                // and fails.
                                                if (CustomerUtils.booking != null && CustomerUtils.booking.getBooking_start() != null && booking_hours >= 0 && booking_hours == jobTimeInterval && sdfDateFormat.format(selectedDate).equals(sdfDateFormat.format(calendar.getTime()))) {
                                                    tv_est_time.setVisibility(View.VISIBLE);
                                                    if (getActivity() != null) {
                                                        if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                                            ((MakeBookingActivity) getActivity()).showNextArrow();
                                                        }
                                                    }
                                                } else {
                                                    // The arrow shows when the stored start is one
                                                    // of the day's free "H:MM" slots.
                                                    if (sdfDateFormat.format(selectedDate).equals(sdfDateFormat.format(calendar.getTime())) && slots.contains(calendar.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE)))) {
                                                        tv_est_time.setVisibility(View.VISIBLE);
                                                        if (getActivity() != null) {
                                                            if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                                                ((MakeBookingActivity) getActivity()).showNextArrow();
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    // No stored start: the arrow stays hidden while no time is
                                    // picked or it was cleared, otherwise the picked range is
                                    // written out again and the arrow is shown.
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (date_start_time == null || date_start_time.get(Calendar.YEAR) == 1970) {
                                                    if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                                        ((MakeBookingActivity) getActivity()).hideNextArrow();
                                                    }
                                                } else {
                                                    tv_est_duration.setVisibility(View.VISIBLE);
                                                    tv_est_time.setVisibility(View.VISIBLE);
                                                    String time_start = sdfTimeFormat.format(date_start_time.getTime());
                                                    String time_end = sdfTimeFormat.format(date_end_time.getTime());
                                                    String start = sdfDateFormat.format(date_start_time.getTime()) + "\n" + time_start + " - " + time_end;
                                                    tv_est_time.setText(start);
                                                    if (getActivity() != null) {
                                                        if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                                            ((MakeBookingActivity) getActivity()).showNextArrow();
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                break;
                            case error:
                                showUnAvailableTime();
                                break;
                        }
                    } else {
                        MsgWrapper.MsgWrongFromServer();
                        dismissAvailableProgress();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
    }

    // Takes the leading slots of one hour from the list and returns them as one period
    private AvailablePeriod sortSloats(final ArrayList<String> unsortSloates) {
        // Walks a copy of the list in order, so removing from the caller's list does not disturb
        // the walk. Slots are taken until the next slot falls in a different hour, or the last
        // slot is reached. Grouping is by hour only: with 9:15 removed, "9:00" and "9:45" still
        // form one period. An empty list or a slot that fails to parse with sdfTime24Hours gives
        // null.
        try {
            ArrayList<String> sloats = new ArrayList<>();
            AvailablePeriod availablePeriods = new AvailablePeriod();
            ArrayList<String> unsortSloates_ = new ArrayList<>();
            unsortSloates_.addAll(unsortSloates);
            if (!unsortSloates_.isEmpty()) {
                for (int i = 0; i < unsortSloates_.size(); i++) {
                    String sloateTime = unsortSloates_.get(i);
                    Date sloatDate = CustomerUtils.sdfTime24Hours.parse(sloateTime);
                    Calendar calendarSloate = Calendar.getInstance();
                    calendarSloate.setTime(sloatDate);
                    if (unsortSloates_.size() > (i + 1)) {
                        String sloateNextTime = unsortSloates_.get(i + 1);
                        Date sloateNextDate = CustomerUtils.sdfTime24Hours.parse(sloateNextTime);
                        Calendar calendarSloateNext = Calendar.getInstance();
                        calendarSloateNext.setTime(sloateNextDate);
                        int oldHour = calendarSloate.get(Calendar.HOUR_OF_DAY);
                        int newHour = calendarSloateNext.get(Calendar.HOUR_OF_DAY);
                        final String start = CustomerUtils.sdfTime24Hours.format(calendarSloate.getTime());
                        availablePeriods.setStart(start);
                        sloats.add(start);
                        // This removes from the caller's list, not from the copy being walked, so
                        // the caller's list shrinks with each call.
                        unsortSloates.remove(unsortSloates_.get(i));
                        if (oldHour != newHour) {
                            availablePeriods.setSloats(sloats);
                            return availablePeriods;
                        }
                    } else {
                        final String start = CustomerUtils.sdfTime24Hours.format(calendarSloate.getTime());
                        availablePeriods.setStart(start);
                        sloats.add(start);
                        unsortSloates.remove(unsortSloates_.get(i));
                        availablePeriods.setSloats(sloats);
                        return availablePeriods;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the server for the nearest free day for the chosen services and place on a new thread.
     * selectedDate becomes the returned date, or today if none came back, and a success rebuilds
     * the slots with isSetDate true so the calendar jumps to that day.
     */
    private void requestNearestAvailableDay() {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showAvailableProgress();
                        CustomerUtils.unavailablesForDate = RequestWrapper.getUnavailablesForDateNearest(getServiceIds(), CustomerUtils.newBooking.getBookingPostCode(), getSumOfEstimatedHours(), CustomerUtils.newBooking.getBookingState(), CustomerUtils.newBooking.getBookingSubUrb(), CustomerUtils.newBooking.getBookingCityId());
                        if (CustomerUtils.unavailablesForDate != null) {
                            // The response counts only if it has unavailable periods or an
                            // available date; otherwise the "no hours" message is shown.
                            if (!CustomerUtils.unavailablesForDate.getUnavailablePeriods().isEmpty() || CustomerUtils.unavailablesForDate.getAvailableDate() != null) {
                                if (CustomerUtils.unavailablesForDate.getAvailableDate() != null) {
                                    selectedDate = CustomerUtils.unavailablesForDate.getAvailableDate();
                                } else {
                                    selectedDate = new Date();
                                }
                                List<GetUnavailablesForDate.ResultObject> unavailablePeriods = CustomerUtils.unavailablesForDate.getUnavailablePeriods();
                                if (CustomerUtils.unavailablesForDate.getType() != null) {
                                    switch (CustomerUtils.unavailablesForDate.getType()) {
                                        case success:
                                            getAvailableHours(unavailablePeriods, true);
                                            break;
                                        case error:
                                            showUnAvailableTime();
                                            break;
                                    }
                                }
                            } else {
                                showUnAvailableTime();
                            }
                        } else {
                            MsgWrapper.MsgWrongFromServer();
                            dismissAvailableProgress();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            thread.start();
        } catch (Exception ex) {
            // Reached only if creating or starting the thread fails; failures inside the request
            // are caught within run.
            MsgWrapper.MsgWrongFromServer();
            dismissAvailableProgress();
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Like requestNearestAvailableDay but sends the current selectedDate so the server searches
     * for a free day after it. selectedDate is replaced by the returned date even when that is
     * null.
     */
    private void requestNextAvailableDay() {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    showAvailableProgress();
                    CustomerUtils.unavailablesForDate = RequestWrapper.getUnavailablesForDateNextNearest(getServiceIds(), CustomerUtils.newBooking.getBookingPostCode(), getSumOfEstimatedHours(), selectedDate, CustomerUtils.newBooking.getBookingState(), CustomerUtils.newBooking.getBookingSubUrb(), CustomerUtils.newBooking.getBookingCityId());
                    if (CustomerUtils.unavailablesForDate != null) {
                        if (!CustomerUtils.unavailablesForDate.getUnavailablePeriods().isEmpty() || CustomerUtils.unavailablesForDate.getAvailableDate() != null) {
                            selectedDate = CustomerUtils.unavailablesForDate.getAvailableDate();
                            List<GetUnavailablesForDate.ResultObject> unavailablePeriods = CustomerUtils.unavailablesForDate.getUnavailablePeriods();
                            if (CustomerUtils.unavailablesForDate.getType() != null) {
                                switch (CustomerUtils.unavailablesForDate.getType()) {
                                    case success:
                                        getAvailableHours(unavailablePeriods, true);
                                        // A stored start exists: on the UI thread the arrow is
                                        // decided as in requestAvailableHoursNew, returning early
                                        // if the server gave no date.
                                        if (CustomerUtils.newBooking.getStartTime() > 0 && getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Calendar calendar = Calendar.getInstance();
                                                    calendar.setTime(new Date(CustomerUtils.newBooking.getStartTime()));
                                                    double booking_hours = -1;
                                                    try {
                                                        if (CustomerUtils.booking != null && CustomerUtils.booking.getBookingService() != null) {
                                                            booking_hours = 0;
                                                            for (BookingService bookingService : CustomerUtils.booking.getBookingService()) {
                                                                booking_hours += bookingService.getEstimate_hours();
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                                    }
                                                    if (getActivity() != null && booking_hours >= 0 && booking_hours == jobTimeInterval) {
                                                        if (getActivity() != null) {
                                                            tv_est_duration.setVisibility(View.VISIBLE);
                                                            tv_est_time.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                    selectedDate = CustomerUtils.unavailablesForDate.getAvailableDate();
                                                    if (selectedDate == null) {
                                                        return;
                                                    }
                                                    Log.i("dfff", (double) calendar.get(Calendar.HOUR_OF_DAY) + "");
                                                    Log.i(TAG, "run: " + sdfDateFormat.format(selectedDate) + "*****" + sdfDateFormat.format(calendar.getTime()));
                                                    if (CustomerUtils.booking != null && CustomerUtils.booking.getBooking_start() != null && booking_hours >= 0 && booking_hours == jobTimeInterval && sdfDateFormat.format(selectedDate).equals(sdfDateFormat.format(calendar.getTime()))) {
                                                        tv_est_time.setVisibility(View.VISIBLE);
                                                        if (getActivity() != null) {
                                                            if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                                                ((MakeBookingActivity) getActivity()).showNextArrow();
                                                            }
                                                        }
                                                    } else {
                                                        if (sdfDateFormat.format(selectedDate).equals(sdfDateFormat.format(calendar.getTime())) && slots.contains(calendar.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE)))) {
                                                            tv_est_time.setVisibility(View.VISIBLE);
                                                            if (getActivity() != null) {
                                                                if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                                                    ((MakeBookingActivity) getActivity()).showNextArrow();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            // No stored start: the arrow is hidden while nothing
                                            // is picked or the pick was cleared, otherwise the
                                            // picked range is written out and the arrow is shown.
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (date_start_time == null || date_start_time.get(Calendar.YEAR) == 1970) {
                                                        if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                                            ((MakeBookingActivity) getActivity()).hideNextArrow();
                                                        }
                                                    } else {
                                                        tv_est_duration.setVisibility(View.VISIBLE);
                                                        tv_est_time.setVisibility(View.VISIBLE);
                                                        String time_start = sdfTimeFormat.format(date_start_time.getTime());
                                                        String time_end = sdfTimeFormat.format(date_end_time.getTime());
                                                        String start = sdfDateFormat.format(date_start_time.getTime()) + "\n" + time_start + " - " + time_end;
                                                        tv_est_time.setText(start);
                                                        if (getActivity() != null) {
                                                            if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                                                ((MakeBookingActivity) getActivity()).showNextArrow();
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    case error:
                                        showUnAvailableTime();
                                        break;
                                }
                            }
                        } else {
                            showUnAvailableTime();
                        }
                    } else {
                        MsgWrapper.MsgWrongFromServer();
                        dismissAvailableProgress();
                    }
                }
            });
            thread.start();
        } catch (Exception ex) {
            MsgWrapper.MsgWrongFromServer();
            dismissAvailableProgress();
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Sums the estimated hours of the services stored on newBooking, which onNextClick sets,
     * unlike getSumOfEstimatedHours, which reads the live service list. A null list gives 0; an
     * exception returns the partial sum and is recorded.
     */
    private double getSumOfEstimatedHoursFromNewBooking() {
        double booking_hours = 0;
        try {
            if (CustomerUtils.newBooking.getNewBookingServices() != null) {
                for (NewBookingServices bookingService : CustomerUtils.newBooking.getNewBookingServices()) {
                    booking_hours += bookingService.getEstimate_hours();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return booking_hours;
    }

    /**
     * Sums the estimated hours of CustomerUtils.newBookingServicesList, 0 when it is null. As a
     * side effect it clears allowRecurring when any service disallows recurring; it never sets the
     * flag back to true.
     */
    private double getSumOfEstimatedHours() {
        double booking_hours = 0;
        try {
            if (CustomerUtils.newBookingServicesList != null) {
                for (NewBookingServices bookingService : CustomerUtils.newBookingServicesList) {
                    booking_hours += bookingService.getEstimate_hours();
                    if (!bookingService.isAllow_recurring()) {
                        allowRecurring = false;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return booking_hours;
    }

    /**
     * Turns a slot's 12-hour text into the picked range. "02:30 PM" parses with "hh:mm a", becomes
     * "14:30", and is parsed again with sdfTime24Hours to read hour 14 and minute 30, which are
     * put on selectedDate's day with seconds cleared. A job of 1.75 hours then ends 105 minutes
     * later at 16:15.
     */
    @Override
    public void onTimeSelected(String StartDate) {
        try {
            // These formatters take the default locale, so the AM/PM markers in the input must
            // match that locale's.
            SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
            SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
            Date _24HourDt = _12HourSDF.parse(StartDate);
            String time = _24HourSDF.format(_24HourDt);
            Date date = CustomerUtils.sdfTime24Hours.parse(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            date_start_time = Calendar.getInstance();
            date_start_time.setTime(selectedDate);
            date_start_time.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
            date_start_time.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
            date_start_time.set(Calendar.SECOND, 0);
            date_start_time.set(Calendar.MILLISECOND, 0);
            double hours = this.jobTimeInterval;
            // The cast truncates, so 0.33 hours gives 19.8 and then 19 minutes.
            int minutes = (int) (hours * 60);
            date_end_time = Calendar.getInstance();
            date_end_time.setTime(date_start_time.getTime());
            date_end_time.set(Calendar.SECOND, 0);
            date_end_time.set(Calendar.MILLISECOND, 0);
            date_end_time.add(Calendar.MINUTE, minutes);
            String time_start = sdfTimeFormat.format(date_start_time.getTime());
            String time_end = sdfTimeFormat.format(date_end_time.getTime());
            String start = sdfDateFormat.format(date_start_time.getTime()) + "\n" + time_start + " - " + time_end;
            tv_est_time.setText(start);
            tv_month_of_year.setText(CustomerUtils.sdfDateFullMonthYear.format(date_start_time.getTime()));
            // The arrow shows only for a real pick and when isShowArrow allows it; setData turns
            // that off while restoring a new booking.
            if (date_start_time != null && date_end_time != null && date_start_time.get(Calendar.YEAR) != 1970 && isShowArrow) {
                tv_est_time.setVisibility(View.VISIBLE);
                if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                    ((MakeBookingActivity) getActivity()).showNextArrow();
                }
            }
            // In package mode picking a time ends decide later: the button is marked selected so
            // the click takes the branch that sets decide later to false and deselects it.
            if(service_package) {
                btn_decide_later.setSelected(true);
                btn_decide_later.performClick();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts a count of hundredths of an hour to whole minutes by multiplying by 0.6 and
     * dropping the fraction: "50" gives 30.0 and then "30", "5" gives 3.0 and then "3".
     */
    private String convertNumberToMin(String number) {
        String min = String.valueOf(Integer.parseInt(number) * 0.6);
        String[] str = min.split("\\.");
        min = str[0];
        return min;
    }

    /**
     * Called by the week calendar through the listener set in setData; shows the given day's short
     * month and year.
     */
    @Override
    public void setDateToPicker(DateTime tempSelectedDate) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("MMM yyyy");
        tv_month_of_year.setText(formatter.print(tempSelectedDate));
    }

    /**
     * Shows the full progress overlay used while saving or creating repeats, posted to the UI
     * thread of the last activity; nothing happens when there is none.
     */
    private void showProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_progress != null) {
                            ll_progress.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Hides the progress overlay on the UI thread; it may run more than once for one request,
     * which leaves it hidden.
     */
    private void dismissProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_progress != null) {
                            ll_progress.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * When isAddEdit is 2 or 3, nothing is posted and the pager moves straight to the
     * CustomerLocationFragment page. Otherwise the estimate id, free flag and picked start and end
     * are posted with opcode 1 on a new thread; success value 1 moves the pager and 0 shows the
     * server error. It returns false on both paths.
     */
    private boolean saveBookingDataByCustomer() {
        if (MakeBookingActivity.isAddEdit == 2 || MakeBookingActivity.isAddEdit == 3) {
            if (getActivity() != null && getActivity() instanceof MakeBookingActivity) {
                ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("CustomerLocationFragment"));
            }
            return false;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                isSaving = true;
                showProgress();
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("opcode", "1");
                builder.add("is_free", CustomerUtils.newBooking.isFree() + "");
                builder.add("booking_id", CustomerUtils.newBooking.getEstimate_id());
                // Both times must be set before this point; onNextClick checks that and the
                // package and repeat paths run only after it.
                builder.add("booking_start", CustomerUtils.sdfDateTimeToSend.format(date_start_time.getTime()));
                builder.add("booking_end", CustomerUtils.sdfDateTimeToSend.format(date_end_time.getTime()));
                NewBookingResponse newBookingResponse = RequestWrapper.saveBookingDataByCustomer(builder);
                if (newBookingResponse != null) {
                    switch (newBookingResponse.getSuccess()) {
                        case 0:
                            isSaving = false;
                            MsgWrapper.MsgWrongFromServer();
                            break;
                        case 1:
                            isSaving = false;
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (getActivity() != null && getActivity() instanceof MakeBookingActivity) {
                                                ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("CustomerLocationFragment"));
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } else {
                    MsgWrapper.MsgWrongFromServer();
                }
                // isSaving and the overlay are reset after the switch, so they end cleared on
                // every outcome, including success values other than 0 or 1.
                isSaving = false;
                dismissProgress();
            }
        });
        thread.start();
        return false;
    }

    /**
     * Copies the live service list onto newBooking, then requires a picked start that is not the
     * cleared 1970 value. The times are written to newBooking and to the existing booking or the
     * visit being edited, then one of the save paths runs. Every path returns false; on success
     * the save code moves the pager itself.
     */
    @Override
    public boolean onNextClick() {
        ArrayList<NewBookingServices> newBookingServices = new ArrayList<>();
        if (CustomerUtils.newBookingServicesList != null) {
            newBookingServices.addAll(CustomerUtils.newBookingServicesList);
        }
        CustomerUtils.newBooking.setNewBookingServices(newBookingServices);
        if (date_start_time != null && date_end_time != null && date_start_time.get(Calendar.YEAR) != 1970) {
            long startTime = date_start_time.getTimeInMillis();
            long endTime = date_end_time.getTimeInMillis();
            CustomerUtils.newBooking.setStartTime(startTime);
            CustomerUtils.newBooking.setEndTime(endTime);
            if (CustomerUtils.booking != null && CustomerUtils.booking.getBooking_start() != null) {
                if (CustomerUtils.newBooking.getVisit_id() != -2) {
                    // The visit list is copied, the matching entry gets the new times and the list
                    // is set back on the booking; with visit id -2 the booking's own start and end
                    // are updated instead.
                    ArrayList<BookingMultipleDays> multipleDays = new ArrayList<>(CustomerUtils.booking.getBookingMultipleDays());
                    for (int i = 0; i < multipleDays.size(); i++) {
                        BookingMultipleDays bookingMultipleDays = multipleDays.get(i);
                        if (bookingMultipleDays.getId() == CustomerUtils.newBooking.getVisit_id()) {
                            bookingMultipleDays.setDateStart(new Date(startTime));
                            bookingMultipleDays.setDateEnd(new Date(endTime));
                            multipleDays.set(i, bookingMultipleDays);
                            CustomerUtils.booking.setBookingMultipleDays(multipleDays);
                            break;
                        }
                    }
                } else {
                    CustomerUtils.booking.setBooking_start(new Date(startTime));
                    CustomerUtils.booking.setBooking_end(new Date(endTime));
                }
            }
            // The booking objects are already updated when a save in progress makes this return
            // early.
            if (isSaving) {
                Snackbar.make(view, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
                return false;
            }
            if (service_package) {
                return createPackagesBookings();
            } else {
                // When repeats are offered, "don't repeat" saves a single booking with an empty
                // repeat list and the other two choices go through createRepeatedBookings; without
                // repeats a single booking is saved.
                if (isMultipleBookings && allowRecurring) {
                    if (btn_dont_repeat.isSelected()) {
                        CustomerUtils.newBooking.setRepeatedDates(new JSONArray(new ArrayList<String>()));
                        return saveBookingDataByCustomer();
                    } else {
                        return createRepeatedBookings();
                    }
                } else {
                    CustomerUtils.newBooking.setRepeatedDates(new JSONArray(new ArrayList<String>()));
                    return saveBookingDataByCustomer();
                }
            }
        } else {
            Snackbar.make(view, MainApplication.sLastActivity.getString(R.string.customerAvailabilityFragment_select_available_time), Snackbar.LENGTH_SHORT).show();
        }
        return false;
    }

    @Override
    public boolean onPrevClick() {
        // Keeps the current pick on the shared booking when going back. A calendar that was
        // cleared (the 1970 marker) is not stored.
        if (date_start_time != null && date_end_time != null && date_start_time.get(Calendar.YEAR) != 1970) {
            long startTime = date_start_time.getTimeInMillis();
            long endTime = date_end_time.getTimeInMillis();
            CustomerUtils.newBooking.setStartTime(startTime);
            CustomerUtils.newBooking.setEndTime(endTime);
            // For a visit the method returns as soon as the matching entry is updated; every path
            // returns true, so going back is never blocked here.
            if (CustomerUtils.booking != null && CustomerUtils.booking.getBooking_start() != null) {
                if (CustomerUtils.newBooking.getVisit_id() != -2) {
                    ArrayList<BookingMultipleDays> multipleDays = new ArrayList<>(CustomerUtils.booking.getBookingMultipleDays());
                    for (int i = 0; i < multipleDays.size(); i++) {
                        BookingMultipleDays bookingMultipleDays = multipleDays.get(i);
                        if (bookingMultipleDays.getId() == CustomerUtils.newBooking.getVisit_id()) {
                            bookingMultipleDays.setDateStart(new Date(startTime));
                            bookingMultipleDays.setDateEnd(new Date(endTime));
                            multipleDays.set(i, bookingMultipleDays);
                            CustomerUtils.booking.setBookingMultipleDays(multipleDays);
                            return true;
                        }
                    }
                } else {
                    CustomerUtils.booking.setBooking_start(new Date(startTime));
                    CustomerUtils.booking.setBooking_end(new Date(endTime));
                }
            }
        }
        return true;
    }


    /**
     * Hides the arrow and runs setData again with requestNearest true, which rebinds widgets,
     * reapplies the stored state and, if no start is stored, asks for the nearest free day.
     */
    public void refresh() {
        if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
            ((MakeBookingActivity) getActivity()).hideNextArrow();
        }
        setData(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
            ((MakeBookingActivity) getActivity()).isNextButtonVisible();
        }
    }

    /**
     * Fills the frequency list and spinner, then wires the three segment buttons, the to-date
     * picker and the count field. It ends by selecting "don't repeat" through performClick, which
     * also clears the repeated dates and hides the multiple-repeat panel.
     */
    private void prepareRepeatBooking() {
        prepareDurationList();
        prepareRepeatOptionsSpinner();
        btn_dont_repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerUtils.newBooking.setRepeatedDates(new JSONArray(new ArrayList<String>()));
                resetSegmentView(btn_dont_repeat);
                ll_multiple_repeat.setVisibility(View.GONE);
            }
        });
        // Repeat once shows only the date field, labelled as the repeated date;
        // createRepeatedBookings then uses that date as both start and end date.
        btn_repeat_once.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSegmentView(btn_repeat_once);
                tv_to_date_label.setText(R.string.repeated_date);
                ll_multiple_repeat.setVisibility(View.VISIBLE);
                tv_or.setVisibility(View.GONE);
                ll_times.setVisibility(View.GONE);
                tv_recure_every.setVisibility(View.GONE);
                ll_recure_every.setVisibility(View.GONE);
                rv_weeks.setVisibility(View.GONE);
            }
        });
        btn_multiple_repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSegmentView(btn_multiple_repeat);
                tv_to_date_label.setText(R.string.to_date);
                // The spinner is rebuilt on each press, so its selection goes back to the hidden
                // hint entry.
                prepareRepeatOptionsSpinner();
                ll_multiple_repeat.setVisibility(View.VISIBLE);
                tv_or.setVisibility(View.VISIBLE);
                ll_times.setVisibility(View.VISIBLE);
                tv_recure_every.setVisibility(View.VISIBLE);
                ll_recure_every.setVisibility(View.VISIBLE);
            }
        });
        // The to-date and the count in ed_times are alternatives: picking a date empties the
        // count, and typing a count empties the date.
        ll_spinner_to_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dateDialog = new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        toDateStartCalendarForRepeat.set(Calendar.YEAR, year);
                        toDateStartCalendarForRepeat.set(Calendar.MONTH, monthOfYear);
                        toDateStartCalendarForRepeat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        tv_to_date.setText(sdfDateFormat.format(toDateStartCalendarForRepeat.getTime()));
                        // Emptying the count triggers its watcher with length 0, which changes
                        // nothing, so the new to-date is kept.
                        ed_times.setText("");
                    }
                }, toDateStartCalendarForRepeat.get(Calendar.YEAR), toDateStartCalendarForRepeat.get(Calendar.MONTH), toDateStartCalendarForRepeat.get(Calendar.DAY_OF_MONTH));
                dateDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                dateDialog.show();
            }
        });
        ed_times.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A typed count clears the to-date and sets the to-date calendar to the start's
                // day, so the later start-before-end check does not fire on an old date.
                if (s.length() >= 1) {
                    tv_to_date.setText("");
                    if (date_start_time != null) {
                        toDateStartCalendarForRepeat.set(Calendar.YEAR, date_start_time.get(Calendar.YEAR));
                        toDateStartCalendarForRepeat.set(Calendar.MONTH, date_start_time.get(Calendar.MONTH));
                        toDateStartCalendarForRepeat.set(Calendar.DAY_OF_MONTH, date_start_time.get(Calendar.DAY_OF_MONTH));
                    }
                }
            }
        });
        btn_dont_repeat.setSelected(true);
        btn_dont_repeat.performClick();
    }

    /**
     * Fills the package widgets: booking count, expiry date, frequency text or editable frequency
     * controls, the day grid and the decide-later toggle. The saved package values decide which
     * controls show. Expiry is today plus the package's expiry days with seconds cleared: 30 gives
     * a date 30 days from now, stored on newBooking for the check in createPackagesBookings.
     */
    private void prepareServicePackage(){
        if(service_package){
            if(CustomerUtils.newBooking.getServicePackage().getNumber() != 0){
                int number = CustomerUtils.newBooking.getServicePackage().getNumber();
                String bookings = getString(R.string.bookings_);
                tv_service_package_numbers.setText(number + " " + bookings);
            }
            if(CustomerUtils.newBooking.getServicePackage().getExpiry() != 0){
                tv_tv_service_package_expire_after.setVisibility(View.VISIBLE);
                tv_service_package_expire.setVisibility(View.VISIBLE);
                Calendar global = Calendar.getInstance();
                global.add(Calendar.DATE, CustomerUtils.newBooking.getServicePackage().getExpiry());
                global.set(Calendar.SECOND, 0);
                global.set(Calendar.MILLISECOND, 0);
                CustomerUtils.newBooking.setPackage_expiry_date(global.getTime());
                String expire = sdfDateFormat.format(global.getTime());
                tv_service_package_expire.setText(expire);
            }else{
                tv_tv_service_package_expire_after.setVisibility(View.GONE);
                tv_service_package_expire.setVisibility(View.GONE);
            }
            prepareDurationList();
            prepareDayOfWeekList();
            if(CustomerUtils.newBooking.getServicePackage().getFrequency() != 0){
                // With a fixed frequency, isShowRecurEvery decides between editable controls with
                // the decide-later button and a read-only summary line.
                if(CustomerUtils.newBooking.isShowRecurEvery()){
                    btn_decide_later.setVisibility(View.VISIBLE);
                    tv_service_package_recur_every_selected.setVisibility(View.GONE);
                    ll_service_package_recur_every.setVisibility(View.VISIBLE);
                    rv_service_package_weeks.setVisibility(View.VISIBLE);
                    prepareFrequencyDurationSpinner();
                }else{
                    btn_decide_later.setVisibility(View.GONE);
                    tv_service_package_recur_every_selected.setVisibility(View.VISIBLE);
                    ll_service_package_recur_every.setVisibility(View.GONE);
                }
                // Builds the summary: "recurs every", the number only when above 1, then the
                // duration name. Frequency 3 gives "recurs every 3 " plus the name, while 1 gives
                // just "recurs every " plus the name.
                StringBuilder frequencyText = new StringBuilder();
                frequencyText.append(getString(R.string.recurs_every)).append(" ");
                if(CustomerUtils.newBooking.getServicePackage().getFrequency() > 1){
                    frequencyText.append(CustomerUtils.newBooking.getServicePackage().getFrequency()).append(" ");
                }
                frequencyText.append(CustomerUtils.getFrequencyDurationName(CustomerUtils.newBooking.getServicePackage().getFrequency_duration(),CustomerUtils.newBooking.getServicePackage().getFrequency(),getContext()));
                // Durations 2 and 5 are the ones that map to the week and bi-weekly spinner
                // entries. They list the package's days when it has some, otherwise they show the
                // day grid for the customer to tick.
                if(CustomerUtils.newBooking.getServicePackage().getFrequency_duration() == 2 || CustomerUtils.newBooking.getServicePackage().getFrequency_duration() == 5){
                    if(CustomerUtils.newBooking.getServicePackage().getSelected_days() != null && !CustomerUtils.newBooking.getServicePackage().getSelected_days().isEmpty()){
                        rv_service_package_weeks.setVisibility(View.GONE);
                        frequencyText.append(" ").append(getString(R.string.on)).append(" ").append(CustomerUtils.getDaysById(CustomerUtils.newBooking.getServicePackage().getSelected_days(),weekDays));
                        setSelectedDaysToWeekDays();
                    }else{
                        rv_service_package_weeks.setVisibility(View.VISIBLE);
                        prepareServicePackageWeeksList();
                    }
                }
                tv_service_package_recur_every_selected.setText(frequencyText.toString());
            }else{
                btn_decide_later.setVisibility(View.VISIBLE);
                tv_service_package_recur_every_selected.setVisibility(View.GONE);
                ll_service_package_recur_every.setVisibility(View.VISIBLE);
                rv_service_package_weeks.setVisibility(View.VISIBLE);
                prepareFrequencyDurationSpinner();
                // With no fixed frequency the typed value is parsed into the package's frequency
                // on every change.
                ed_service_package_recur_every.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }
                    @Override
                    public void afterTextChanged(Editable s) {
                        CustomerUtils.newBooking.getServicePackage().setFrequency(au.jallemex.app.Utils.Utils.ParseInteger(s.toString()));
                    }
                });
            }
            // Toggles decide later. Turning it on clears the hour list and labels, sets the range
            // to now through now plus the job minutes, selects today and shows Next. Turning it
            // off only clears the flag and the button style.
            btn_decide_later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!btn_decide_later.isSelected()){
                        CustomerUtils.newBooking.setDecide_later(true);
                        btn_decide_later.setSelected(true);
                        btn_decide_later.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.text_enable_white));
                        btn_decide_later.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.bgbutton));
                        tv_first_booking_date.setText(getString(R.string.select_day));
                        tv_est_time.setText("-");
                        if (adapter != null) {
                            ArrayList<AvailablePeriod> availablePeriods = new ArrayList<>();
                            adapter = new HoursAvailabilityNewAdapter(availablePeriods, getActivity());
                            adapter.setOnShareClickedListener(CustomerAvailabilityFragment.this);
                            rv_hours.setAdapter(adapter);
                        }
                        date_start_time = Calendar.getInstance();
                        date_start_time.setTime(new Date());
                        date_start_time.set(Calendar.SECOND, 0);
                        date_start_time.set(Calendar.MILLISECOND, 0);
                        date_end_time = Calendar.getInstance();
                        date_end_time.setTime(new Date());
                        double hours = jobTimeInterval;
                        int minutes = (int) (hours * 60);
                        date_end_time.add(Calendar.MINUTE, minutes);
                        date_end_time.set(Calendar.SECOND, 0);
                        date_end_time.set(Calendar.MILLISECOND, 0);
                        weekCalendar.setSelectedDate(Calendar.getInstance().getTime());
                        if((MakeBookingActivity) getActivity() != null){
                            ((MakeBookingActivity) getActivity()).showNextButton();
                        }
                    }else{
                        CustomerUtils.newBooking.setDecide_later(false);
                        btn_decide_later.setSelected(false);
                        btn_decide_later.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                        btn_decide_later.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_black_transparent_border));
                    }
                }
            });
            // Marking the button unselected first makes the click take the "turn on" branch, so a
            // stored decide-later choice is re-applied.
            if(CustomerUtils.newBooking.isDecide_later()){
                btn_decide_later.setSelected(false);
                btn_decide_later.performClick();
            }
            if (btn_decide_later.getVisibility() == View.VISIBLE && btn_decide_later.isSelected()) {
                if((MakeBookingActivity) getActivity() != null){
                    ((MakeBookingActivity) getActivity()).showNextButton();
                }
            }
            // Choosing a first booking date marks the button selected so the click turns decide
            // later off, then opens the date picker.
            tv_first_booking_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_decide_later.setSelected(true);
                    btn_decide_later.performClick();
                    showDatePicker();
                }
            });
        }
    }

    /**
     * Maps day IDs to backend names through weekDays in the order given; IDs without a match are
     * skipped, and an empty weekDays gives an empty array.
     */
    private JSONArray getDaysSelectedDays(ArrayList<Integer> selected_days){
        JSONArray selectedDays = new JSONArray();
        for (int i = 0;i < selected_days.size();i++){
            if(weekDays != null && !weekDays.isEmpty()){
                for (int j = 0;j < weekDays.size();j++){
                    if(selected_days.get(i).intValue() == weekDays.get(j).getId()){
                        selectedDays.put(weekDays.get(j).getBackend_name());
                        break;
                    }
                }
            }
        }
        return selectedDays;
    }

    /**
     * Maps a frequency duration code to its position in the prepareDurationList order: 1 day to 0,
     * 2 week to 1, 5 bi-weekly to 2, 3 month to 3, 4 years to 4, and any other code to -1.
     */
    private int getRecurEveryDurationIndex(){
        if(CustomerUtils.newBooking.getServicePackage().getFrequency_duration() == 1){
            return 0;
        }else if(CustomerUtils.newBooking.getServicePackage().getFrequency_duration() == 2){
            return 1;
        }else if(CustomerUtils.newBooking.getServicePackage().getFrequency_duration() == 5){
            return 2;
        }else if(CustomerUtils.newBooking.getServicePackage().getFrequency_duration() == 3){
            return 3;
        }else if(CustomerUtils.newBooking.getServicePackage().getFrequency_duration() == 4){
            return 4;
        }
        return -1;
    }

    /**
     * Sets up the package frequency spinner with the hint entry hidden and the package's current
     * duration preselected. Choosing a label stores its code on the package; day, month and years
     * clear the selected days, while positions 1 and 2, week and bi-weekly, show the day grid.
     */
    private void prepareFrequencyDurationSpinner() {
        try {
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(MainApplication.sLastActivity, R.layout.spinner_item_week_days, R.id.tv_week_day, repeatOptions) {
                @Override
                public View getView(int position, View convertView,  ViewGroup parent) {
                    final View v = super.getView(position, convertView, parent);
                    if (position == getCount()) {
                        ((TextView)v.findViewById(R.id.tv_week_day)).setText("");
                        ((TextView)v.findViewById(R.id.tv_week_day)).setHint(getItem(getCount())); //"Hint to be displayed"

                    }

                    return v;
                }

                @Override
                public int getCount() {
                    return super.getCount() - 1; // you dont display last item. It is used as hint.
                }
            };
            sp_service_package_recur_every_duration.setAdapter(spinnerArrayAdapter);
            sp_service_package_recur_every_duration.setSelection(getRecurEveryDurationIndex());
            sp_service_package_recur_every_duration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The ticked-day array is emptied on every selection and rebuilt only when a
                    // day checkbox changes, even though the grid's ticks are restored from the
                    // package's day IDs.
                    jsonArraySelectedDays = new JSONArray();
                    if (tv_error_service_package_recur_every_duration.getVisibility() == View.VISIBLE) {
                        tv_error_service_package_recur_every_duration.setVisibility(View.GONE);
                    }
                    if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.repeat_day))) {
                        selectedDayIndex = 1;
                        jsonArraySelectedDays = new JSONArray();
                        CustomerUtils.newBooking.getServicePackage().setSelected_days(new ArrayList<>());
                    } else if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.repeat_week))) {
                        selectedDayIndex = 2;
                    } else if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.repeat_month))) {
                        selectedDayIndex = 3;
                        jsonArraySelectedDays = new JSONArray();
                        CustomerUtils.newBooking.getServicePackage().setSelected_days(new ArrayList<>());
                    } else if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.years))) {
                        selectedDayIndex = 4;
                        jsonArraySelectedDays = new JSONArray();
                        CustomerUtils.newBooking.getServicePackage().setSelected_days(new ArrayList<>());
                    } else if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.bi_weekly))) {
                        selectedDayIndex = 5;
                    }
                    // The code stored here is what checkValidationPackages and the fixed-frequency
                    // path read back as the package's duration.
                    CustomerUtils.newBooking.getServicePackage().setFrequency_duration(selectedDayIndex);
                    if (position == 1 || position == 2)/*repeat week bi-weekly*/ {
                        rv_service_package_weeks.setVisibility(View.VISIBLE);
                        prepareServicePackageWeeksList();
                    } else {
                        rv_service_package_weeks.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks as selected each weekDays entry whose id is among the package's selected days; entries
     * are never unmarked here, so earlier ticks remain.
     */
    private void setSelectedDaysToWeekDays(){
        if(CustomerUtils.newBooking.getServicePackage().getSelected_days() != null && !CustomerUtils.newBooking.getServicePackage().getSelected_days().isEmpty()){
            for (int i = 0;i < CustomerUtils.newBooking.getServicePackage().getSelected_days().size();i++){
                if(weekDays != null && !weekDays.isEmpty()){
                    for (int j = 0;j < weekDays.size();j++){
                        if(CustomerUtils.newBooking.getServicePackage().getSelected_days().get(i).intValue() == weekDays.get(j).getId()){
                            weekDays.get(j).setSelected(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the package day grid in four columns with the package's days ticked. Each change
     * rebuilds both the backend-name array for sending and the ID list stored on the package.
     */
    private void prepareServicePackageWeeksList() {
        setSelectedDaysToWeekDays();
        rv_service_package_weeks.setNestedScrollingEnabled(false);
        rv_service_package_weeks.setLayoutManager(new GridLayoutManager(MainApplication.sLastActivity, 4));
        daysOfWeekAdapter = new DaysOfWeekAdapter(weekDays, MainApplication.sLastActivity, new DaysOfWeekAdapter.CheckBoxSelected() {
            @Override
            public void isSelected(ArrayList<WeekDays> weekDays) {
                ArrayList<Integer> selected_days = new ArrayList<>();
                jsonArraySelectedDays = new JSONArray();
                for (int i = 0; i < weekDays.size(); i++) {
                    if (weekDays.get(i).isSelected()) {
                        jsonArraySelectedDays.put(weekDays.get(i).getBackend_name());
                        selected_days.add(weekDays.get(i).getId());
                    }
                }
                CustomerUtils.newBooking.getServicePackage().setSelected_days(selected_days);
            }
        });
        rv_service_package_weeks.setAdapter(daysOfWeekAdapter);
    }

    /**
     * The order matters: getRecurEveryDurationIndex and the position checks for week and bi-weekly
     * rely on it. The final "select one" entry serves as the spinners' hint and as the unselected
     * marker that checkValidation compares against.
     */
    private void prepareDurationList(){
        repeatOptions.clear();
        repeatOptions.add(getString(R.string.repeat_day));
        repeatOptions.add(getString(R.string.repeat_week));
        repeatOptions.add(getString(R.string.bi_weekly));
        repeatOptions.add(getString(R.string.repeat_month));
        repeatOptions.add(getString(R.string.years));
        repeatOptions.add(getString(R.string.select_one));
    }

    /**
     * weekDays is reassigned to the list CustomerUtils returns, so ticks set before this call are
     * not carried over.
     */
    private void prepareDayOfWeekList() {
        weekDays.clear();
        weekDays = CustomerUtils.prepareDayOfWeekList(MainApplication.sLastActivity);
    }

    /**
     * Unstyles and deselects all three repeat buttons, then selects and styles the given one; the
     * selected flag is what onNextClick and createRepeatedBookings read to know the mode.
     */
    private void resetSegmentView(Button set) {
        btn_dont_repeat.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
        btn_repeat_once.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
        btn_multiple_repeat.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
        btn_dont_repeat.setSelected(false);
        btn_repeat_once.setSelected(false);
        btn_multiple_repeat.setSelected(false);
        btn_dont_repeat.setBackgroundColor(Color.TRANSPARENT);
        btn_repeat_once.setBackgroundColor(Color.TRANSPARENT);
        btn_multiple_repeat.setBackgroundColor(Color.TRANSPARENT);
        set.setSelected(true);
        set.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.text_enable_white));
        set.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.bgbutton));
    }

    /**
     * Sets up the repeat spinner starting on the hidden hint entry. A chosen label becomes its
     * frequency code; week and bi-weekly, positions 1 and 2, show a fresh day grid, other choices
     * hide it.
     */
    private void prepareRepeatOptionsSpinner() {
        try {
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(MainApplication.sLastActivity, R.layout.spinner_item_week_days, R.id.tv_week_day, repeatOptions) {
                @Override
                public View getView(int position, View convertView,  ViewGroup parent) {
                    final View v = super.getView(position, convertView, parent);
                    if (position == getCount()) {
                        ((TextView)v.findViewById(R.id.tv_week_day)).setText("");
                        ((TextView)v.findViewById(R.id.tv_week_day)).setHint(getItem(getCount())); //"Hint to be displayed"

                    }

                    return v;
                }

                @Override
                public int getCount() {
                    return super.getCount() - 1; // you dont display last item. It is used as hint.
                }
            };
            spinnerRepeat.setAdapter(spinnerArrayAdapter);
            spinnerRepeat.setSelection(repeatOptions.size() - 1);
            spinnerRepeat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    jsonArraySelectedDays = new JSONArray();
                    if (selectRepeatOptionError.getVisibility() == View.VISIBLE) {
                        selectRepeatOptionError.setVisibility(View.GONE);
                    }
                    if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.repeat_day))) {
                        selectedDayIndex = 1;
                    } else if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.repeat_week))) {
                        selectedDayIndex = 2;
                    } else if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.repeat_month))) {
                        selectedDayIndex = 3;
                    } else if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.years))) {
                        selectedDayIndex = 4;
                    } else if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.bi_weekly))) {
                        selectedDayIndex = 5;
                    }
                    if (position == 1 || position == 2)/*repeat week bi-weekly*/ {
                        rv_weeks.setVisibility(View.VISIBLE);
                        prepareWeeksList();
                    } else {
                        rv_weeks.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a new day list each time, so ticks from an earlier choice are dropped. The grid has
     * three columns and only the backend names of ticked days are kept.
     */
    private void prepareWeeksList() {
        prepareDayOfWeekList();
        rv_weeks.setNestedScrollingEnabled(false);
        rv_weeks.setLayoutManager(new GridLayoutManager(MainApplication.sLastActivity, 3));
        daysOfWeekAdapter = new DaysOfWeekAdapter(weekDays, MainApplication.sLastActivity, new DaysOfWeekAdapter.CheckBoxSelected() {
            @Override
            public void isSelected(ArrayList<WeekDays> weekDays) {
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
     * Replaces the package start and end date arrays with the given dates formatted by
     * sdfDateTimeToSend; a null or empty list leaves that array empty.
     */
    private void saveScheduledDates(ArrayList<Date> customized_start,ArrayList<Date> customized_end){
        try{
            CustomerUtils.newBooking.setPackage_start_dates(new JSONArray(new ArrayList<>()));
            if(customized_start != null && !customized_start.isEmpty()){
                for (int i = 0;i < customized_start.size(); i++){
                    CustomerUtils.newBooking.getPackage_start_dates().put(CustomerUtils.sdfDateTimeToSend.format(customized_start.get(i)));
                }
            }
            CustomerUtils.newBooking.setPackage_end_dates(new JSONArray(new ArrayList<>()));
            if(customized_end != null && !customized_end.isEmpty()){
                for (int i = 0;i < customized_end.size(); i++){
                    CustomerUtils.newBooking.getPackage_end_dates().put(CustomerUtils.sdfDateTimeToSend.format(customized_end.get(i)));
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Validates the package settings, then asks the server for the series of booking dates on a
     * new thread. With decide later the dates are stored and the booking saved at once. Otherwise
     * the series is rejected if its last start falls after the package expiry, or else shown for
     * confirmation before saving. It returns false.
     */
    private boolean createPackagesBookings(){
        if (checkValidationPackages()) {
            showProgress();
            String access_code = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", 0).getString("access_code", "");
            FormBody.Builder builder = new FormBody.Builder();
            String count_bookings = CustomerUtils.newBooking.getServicePackage().getNumber() + "";
            String booking_frequency = "";
            // The frequency comes from the package when the read-only summary is shown, else from
            // the text field, where an empty value or "0" becomes 1.
            if(tv_service_package_recur_every_selected.getVisibility() == View.VISIBLE){
                booking_frequency = CustomerUtils.newBooking.getServicePackage().getFrequency() + "";
            }else{
                booking_frequency = ed_service_package_recur_every.getText().toString();
                if(booking_frequency.trim().equalsIgnoreCase("") || booking_frequency.trim().equalsIgnoreCase("0")){
                    CustomerUtils.newBooking.getServicePackage().setFrequency(1);
                    booking_frequency = "1";
                }
            }
            String booking_frequency_type = "";
            if(ll_service_package_recur_every.getVisibility() == View.VISIBLE){
                booking_frequency_type = selectedDayIndex + "";
                // An unchosen duration, -1, also sets the package's duration to 1.
                if(selectedDayIndex == -1){
                    CustomerUtils.newBooking.getServicePackage().setFrequency_duration(1);
                }
            }else{
                booking_frequency_type = CustomerUtils.newBooking.getServicePackage().getFrequency_duration() + "";
            }
            JSONArray selected_days = null;
            // The ticked-day array is used while the grid is visible; otherwise the package's
            // stored day IDs are converted to backend names.
            if(rv_service_package_weeks.getVisibility() == View.VISIBLE){
                selected_days = jsonArraySelectedDays;
            }else{
                selected_days = getDaysSelectedDays(CustomerUtils.newBooking.getServicePackage().getSelected_days());
            }
            String startDate = "";
            String endDate = "";
            String start = "";
            String end = "";
            // With decide later the series starts now and ends after the job length; otherwise the
            // picked start and end are used. Date and time are formatted separately and sent
            // joined with a space.
            if(btn_decide_later.isSelected()){
                date_start_time = Calendar.getInstance();
                date_end_time = Calendar.getInstance();
                double hours = jobTimeInterval;
                int minutes = (int) (hours * 60);
                date_end_time.setTime(date_start_time.getTime());
                date_end_time.add(Calendar.MINUTE, minutes);
                date_end_time.set(Calendar.SECOND, 0);
                date_end_time.set(Calendar.MILLISECOND, 0);
                startDate = CustomerUtils.sdfDateToSend.format(date_start_time.getTime());
                endDate = CustomerUtils.sdfDateToSend.format(date_end_time.getTime());
                start = CustomerUtils.sdfTimeSecToSend.format(date_start_time.getTime());
                end = CustomerUtils.sdfTimeSecToSend.format(date_end_time.getTime());
                CustomerUtils.newBooking.setDecide_later(true);
            }else{
                CustomerUtils.newBooking.setDecide_later(false);
                startDate = CustomerUtils.sdfDateToSend.format(date_start_time.getTime());
                endDate = CustomerUtils.sdfDateToSend.format(date_end_time.getTime());
                start = CustomerUtils.sdfTimeSecToSend.format(date_start_time.getTime());
                end = CustomerUtils.sdfTimeSecToSend.format(date_end_time.getTime());
            }
            builder.add("repeat_booking", "1");
            builder.add("access_token", access_code == null ? "" : access_code);
            builder.add("booking_id", CustomerUtils.newBooking.getEstimate_id() + "");
            builder.add("customized_start",  startDate + " " + start);
            builder.add("customized_end", endDate + " " + end);
            builder.add("booking_frequency", booking_frequency);
            builder.add("booking_frequency_type", booking_frequency_type);
            builder.add("count_bookings", count_bookings);
            builder.add("selected_days", selected_days + "");
            builder.add("user_role", "customer");
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    RepeatedBookingDatesResponse response = RequestWrapper.getRepeatedBookingDates(builder);
                    if (response != null && response.getType() != null) {
                        switch (response.getType()) {
                            case success:
                                if(response.getCustomized_start() != null && response.getCustomized_end() != null){
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if(btn_decide_later.isSelected()){
                                                        saveScheduledDates(response.getCustomized_start(),response.getCustomized_end());
                                                        saveBookingDataByCustomer();
                                                        dismissProgress();
                                                    }else{
                                                        // For example, with expiry 30 days and six weekly
                                                        // bookings from today the last start is 35 days out,
                                                        // past the expiry, so a validation message shows
                                                        // instead of the confirmation.
                                                        if(CustomerUtils.newBooking.getPackage_expiry_date() != null && response.getCustomized_start().get(response.getCustomized_start().size() - 1).after(CustomerUtils.newBooking.getPackage_expiry_date())){
                                                            dismissProgress();
                                                            MsgWrapper.MsgShowValidationDialog(getString(R.string.frequenc_and_expiry_error_message));
                                                        }else{
                                                            RepeatedBookingsStartEndDatesConfirmation.getInstance(response.getCustomized_start(), response.getCustomized_end(), 0, new GeneralCallback() {
                                                                @Override
                                                                public void onSuccess() {
                                                                    dismissProgress();
                                                                    saveBookingDataByCustomer();
                                                                }
                                                                @Override
                                                                public void onSuccess(int requestId) {

                                                                }
                                                                @Override
                                                                public void onFailed() {

                                                                }
                                                            }).show(((MainApplication.sLastActivity).getSupportFragmentManager()), "RepeatedBookingsStartEndDatesConfirmation");
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                                }
                                            }
                                        });
                                    }
                                }
                                break;
                            case error:
                                dismissProgress();
                                MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), response.getMsg());
                                break;
                        }
                    } else {
                        dismissProgress();
                        MsgWrapper.MsgWrongFromServer();
                    }
                    // The overlay is hidden again after the switch, while a shown confirmation
                    // dialog waits for the customer.
                    dismissProgress();
                }
            });
            thread.start();
        }
        return false;
    }

    /**
     * Validates the repeat inputs, sends them to get the list of repeated dates on a new thread,
     * and shows them in a confirmation dialog whose confirm action saves the booking. It returns
     * false.
     */
    private boolean createRepeatedBookings() {
        if (checkValidation()) {
            showProgress();
            FormBody.Builder builder = new FormBody.Builder();
            String end_date = "", startDate = "";
            // Repeat once sends the to-date as both start and end date with an empty count and
            // repeat_booking 0. Multiple repeat sends the picked day as start, the to-date as end,
            // the typed count and repeat_booking 1.
            if (btn_repeat_once.isSelected()) {
                end_date = CustomerUtils.sdfDateToSend.format(toDateStartCalendarForRepeat.getTime());
                startDate = CustomerUtils.sdfDateToSend.format(toDateStartCalendarForRepeat.getTime());
                count_bookings = "";
                builder.add("repeat_booking", "0");
            } else if (btn_multiple_repeat.isSelected()) {
                end_date = CustomerUtils.sdfDateToSend.format(toDateStartCalendarForRepeat.getTime());
                startDate = CustomerUtils.sdfDateToSend.format(date_start_time.getTime());
                count_bookings = ed_times.getText().toString();
                builder.add("repeat_booking", "1");
            }
            String access_code = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", 0).getString("access_code", "");
            // Both customized values carry the picked start and end time of day; only their date
            // parts differ per mode.
            String start = CustomerUtils.sdfTimeSecToSend.format(date_start_time.getTime());
            String end = CustomerUtils.sdfTimeSecToSend.format(date_end_time.getTime());
            builder.add("access_token", access_code == null ? "" : access_code);
            builder.add("booking_id", CustomerUtils.newBooking.getEstimate_id() + "");
            builder.add("customized_start",  startDate + " " + start);
            builder.add("customized_end", end_date + " " + end);
            builder.add("booking_frequency", edRepeatEvery.getText().toString());
            builder.add("booking_frequency_type", selectedDayIndex + "");
            builder.add("count_bookings", count_bookings + "");
            builder.add("selected_days", jsonArraySelectedDays + "");
            builder.add("user_role", "customer");
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    RepeatedBookingDatesResponse response = RequestWrapper.getRepeatedBookingDates(builder);
                    if (response != null && response.getType() != null) {
                        switch (response.getType()) {
                            case success:
                                if(response.getCustomized_start() != null && response.getCustomized_end() != null){
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    RepeatedBookingsStartEndDatesConfirmation.getInstance(response.getCustomized_start(), response.getCustomized_end(), 1, new GeneralCallback() {
                                                        @Override
                                                        public void onSuccess() {
                                                            dismissProgress();
                                                            saveBookingDataByCustomer();
                                                        }
                                                        @Override
                                                        public void onSuccess(int requestId) {

                                                        }
                                                        @Override
                                                        public void onFailed() {

                                                        }
                                                    }).show(((MainApplication.sLastActivity).getSupportFragmentManager()), "RepeatedBookingsStartEndDatesConfirmation");
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                                }
                                            }
                                        });
                                    }
                                }
                                break;
                            case error:
                                dismissProgress();
                                MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), response.getMsg());
                                break;
                        }
                    }
                    // Runs after every response, including a null one, which shows no message
                    // here.
                    dismissProgress();
                }
            });
            thread.start();
        }
        return false;
    }

    /**
     * Checks the package inputs. It needs a recur-every number when the editable row shows week or
     * bi-weekly, at least one ticked day when the grid is shown for durations 2 or 5, and a first
     * booking on one of the ticked days. The last two checks return as soon as they fail.
     */
    private boolean checkValidationPackages() {
        boolean isValid = true;
        if(ll_service_package_recur_every.getVisibility() == View.VISIBLE && (sp_service_package_recur_every_duration.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.repeat_week)) || sp_service_package_recur_every_duration.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bi_weekly)))) {
            if (ed_service_package_recur_every.getText().toString().equalsIgnoreCase("") || ed_service_package_recur_every.getText().toString().equalsIgnoreCase("0")) {
                isValid = false;
                tv_error_service_package_recur_every.setVisibility(View.VISIBLE);
                MsgWrapper.showSnackBar(view, getString(R.string.enter_recur_every));
            } else {
                tv_error_service_package_recur_every.setVisibility(View.GONE);
            }
        }
        if(rv_service_package_weeks.getVisibility() == View.VISIBLE){
            if (CustomerUtils.newBooking.getServicePackage().getFrequency_duration() == 2 || CustomerUtils.newBooking.getServicePackage().getFrequency_duration() == 5) {
                if (jsonArraySelectedDays.toString().equalsIgnoreCase("[]")) {
                    isValid = false;
                    tv_error_service_package_select_days.setVisibility(View.VISIBLE);
                    MsgWrapper.showSnackBar(view, getString(R.string.please_select_a_day_of_the_week_for_the_booking));
                    return isValid;
                } else {
                    tv_error_service_package_select_days.setVisibility(View.GONE);
                }
            }
        }
        if (CustomerUtils.newBooking.getServicePackage().getFrequency_duration() == 2 || CustomerUtils.newBooking.getServicePackage().getFrequency_duration() == 5) {
            // "%ta" gives the short weekday name in the default locale, such as "Mon", compared
            // without case against each day's backend name; the start is rejected if that day is
            // not ticked.
            String shortDay = String.format("%ta", date_start_time);
            for (int i = 0; i < weekDays.size(); i++) {
                if (shortDay.equalsIgnoreCase(weekDays.get(i).getBackend_name()) && !weekDays.get(i).isSelected()) {
                    isValid = false;
                    MsgWrapper.showSnackBar(view, getString(R.string.please_change_the_first_booking_date));
                    return isValid;
                }
            }
        }
        return isValid;
    }

    /**
     * Checks that a start is picked and, in multiple-repeat mode, that a to-date or a count is
     * given, along with the recur-every number, a real spinner choice, a to-date not before the
     * start and ticked days for week or bi-weekly. Each failing check shows its own error before
     * the result is returned.
     */
    private boolean checkValidation() {
        boolean isValid = true;
        if (!(date_start_time != null && date_end_time != null && date_start_time.get(Calendar.YEAR) != 1970)) {
            isValid = false;
            MsgWrapper.showSnackBar(view, getString(R.string.customerAvailabilityFragment_select_available_time));
        }
        if (btn_multiple_repeat.isSelected()) {
            // The to-date error shows only when both the count and the to-date are empty; either
            // one alone is enough.
            if (ed_times.getText().toString().trim().equalsIgnoreCase("")) {
                if (tv_to_date.getText().toString().equalsIgnoreCase("")) {
                    toDateError.setVisibility(View.VISIBLE);
                    isValid = false;
                } else {
                    toDateError.setVisibility(View.GONE);
                }
            } else {
                toDateError.setVisibility(View.GONE);
            }
            if (tv_to_date.getText().toString().trim().equalsIgnoreCase("")) {
                if (ed_times.getText().toString().trim().equalsIgnoreCase("")) {
                    tv_error_time.setVisibility(View.VISIBLE);
                    isValid = false;
                } else {
                    tv_error_time.setVisibility(View.GONE);
                }
            } else {
                tv_error_time.setVisibility(View.GONE);
            }
            if (edRepeatEvery.getText().toString().equalsIgnoreCase("")) {
                repeatEveryError.setVisibility(View.VISIBLE);
                isValid = false;
            } else {
                repeatEveryError.setVisibility(View.GONE);
            }
            // The last position is the hidden "select one" hint, which means no frequency has been
            // chosen.
            if (spinnerRepeat.getSelectedItemPosition() == repeatOptions.size() - 1) {
                selectRepeatOptionError.setVisibility(View.VISIBLE);
                isValid = false;
            } else {
                selectRepeatOptionError.setVisibility(View.GONE);
            }
            // Applies only when a to-date has been picked; the message text is replaced with the
            // start-before-end wording.
            if ((date_start_time.getTime().compareTo(toDateStartCalendarForRepeat.getTime()) > 0) && (!tv_to_date.getText().toString().equalsIgnoreCase(""))) {
                toDateError.setText(getString(R.string.start_less_end));
                toDateError.setVisibility(View.VISIBLE);
                isValid = false;
            }
            if (spinnerRepeat.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.repeat_week)) || spinnerRepeat.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bi_weekly))) {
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

    @Override
    public void onNextClick(MakeBookingActivity activity) {
    }

    @Override
    public void onPrevClick(MakeBookingActivity activity) {
    }
}
