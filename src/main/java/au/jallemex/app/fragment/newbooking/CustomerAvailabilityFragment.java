/*
 * Booking step where the customer picks a day and a start time: busy periods for a day are fetched
 * from the server, turned into free quarter-hour start times grouped by hour, and the chosen slot
 * is kept as a start and end Calendar. setData binds the views and restores any time already held
 * in the shared Utils.newBooking or in an existing Utils.booking. Day taps on the week calendar, a
 * refresh and the next-available link each start one of three request methods. Each request runs
 * on its own thread, stores the reply in the shared Utils.unavailablesForDate and hands its
 * periods to getAvailableHours, which posts the result to the UI thread. A slot tap fills
 * date_start_time and date_end_time, where the end adds the services' total estimated hours, and a
 * Calendar cleared to year 1970 stands for no chosen time. The host MakeBookingActivity asks
 * onNextClick and onPrevClick before moving on, and these write the chosen times back into the
 * shared booking objects.
 */
package au.jallemex.app.fragment.newbooking;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.adapter.newbooking.HoursAvailabilityNewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.newbooking.GetUnavailablesForDate;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.dialog.TimezoneDialog;
import au.jallemex.app.entities.AvailablePeriod;
import au.jallemex.app.entities.NewBooking;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.IOnNextClickListener;
import au.jallemex.app.interfaces.IOnPrevClickListener;
import au.jallemex.app.interfaces.SelectedTimeCallback;
import au.jallemex.customer.calender.WeekCalendar;
import au.jallemex.customer.calender.common.Config;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The same object is registered as listener with the week calendar and the hours adapter, and as
 * the next and previous handler of MakeBookingActivity, so those callbacks drive its state.
 */
public class CustomerAvailabilityFragment extends Fragment implements SelectedTimeCallback, IOnNextClickListener, IOnPrevClickListener {
    private final String TAG = CustomerAvailabilityFragment.class.getSimpleName();
    TextView tv_month_of_year;
    TextView tv_est_time;
    TextView tv_no_hours_availability;
    TextView tv_est_duration, tv_next_available, tv_timezone;
    RecyclerView rv_hours;
    /**
     * Kept in a field so the date-set callback can dismiss the dialog it belongs to.
     */
    DatePickerDialog datePickerDialog;
    WeekCalendar weekCalendar;
    ViewGroup rl_select_date;
    ViewGroup rl_timezone;
    /**
     * Root view inflated in onCreateView; setData looks every widget up through it, and
     * onNextClick anchors its Snackbar on it.
     */
    private View view;
    /**
     * Total estimated hours of the services in Utils.newBookingServicesList, filled by setData.
     * onTimeSelected turns it into the slot length, and it is compared with saved service totals
     * to decide whether an old time still fits.
     */
    double jobTimeInterval;
    /**
     * Built from the logged-in user's formats in setDateTimeFormat; they stay null unless the
     * fragment was made through newInstance.
     */
    private SimpleDateFormat sdfDateFormat;
    private SimpleDateFormat sdfTimeFormat;
    private ProgressBar pb_get_data;
    /**
     * Day the hour list is shown for. It is sent with requestAvailableHours and
     * requestNextAvailableDay, replaced by the server's available date after a nearest or next
     * search, and supplies the date part of date_start_time.
     */
    private Date selectedDate;
    /**
     * When false, onTimeSelected fills in the time text but leaves the next arrow alone; setData
     * turns it off only around its own call that restores a new booking's saved time.
     */
    private boolean isShowArrow = true;
    /**
     * Free start times for the selected day as "H:MM" strings, with no leading zero on the hour
     * (for example "9:15", "13:00"). It is replaced by getAvailableHours once the day's free
     * times are worked out.
     */
    ArrayList<String> slots = new ArrayList<>();
    /**
     * Start and end of the chosen slot, set by onTimeSelected. After Calendar.clear(),
     * get(Calendar.YEAR) returns 1970, so a null start or one cleared this way means no time is
     * chosen, and onNextClick then refuses to advance.
     */
    Calendar date_start_time;
    Calendar date_end_time;


    /**
     * Use this factory rather than the constructor: it sets up the date and time formats that
     * setData, onTimeSelected and the request callbacks format with.
     */
    public static CustomerAvailabilityFragment newInstance(Context context) {
        CustomerAvailabilityFragment fragment = new CustomerAvailabilityFragment();
        fragment.setDateTimeFormat(context);
        return fragment;
    }

    private void setDateTimeFormat(Context context) {
        // The pattern strings come from the logged-in user's settings; dates use English month and
        // day names and times use US symbols, whatever the device locale.
        String date_format = MainApplication.getLoginUser().getDate_format();
        String time_format = MainApplication.getLoginUser().getTime_format();
        sdfDateFormat = new SimpleDateFormat(date_format, Locale.ENGLISH);
        sdfTimeFormat = new SimpleDateFormat(time_format, Locale.US);

        MainApplication.setDefaultTimeZone();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.customer_activity_availability, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passing false restores any saved time but does not start a fetch for a fresh booking;
        // refresh() passes true for that.
        setData(false);
    }

    private void setData(boolean isRefresh) {
        try {
            tv_month_of_year = view.findViewById(R.id.tv_month_of_year);
            tv_est_time = view.findViewById(R.id.tv_est_time);
            tv_est_duration = view.findViewById(R.id.tv_est_duration);
            rl_select_date = view.findViewById(R.id.rl_select_date);
            rv_hours = view.findViewById(R.id.rv_hours);
            weekCalendar = view.findViewById(R.id.activity_weekcalendar);
            pb_get_data = view.findViewById(R.id.pb_get_data);

            LinearLayout ll_repeat_bookings = view.findViewById(R.id.ll_repeat_bookings);
            tv_no_hours_availability = view.findViewById(R.id.tv_no_hours_availability);
            tv_next_available = view.findViewById(R.id.tv_next_available);
            rl_timezone = view.findViewById(R.id.rl_timezone);
            tv_timezone = view.findViewById(R.id.tv_timezone);

            // Underlines the next-available link's existing text across its full length.
            SpannableString content = new SpannableString(tv_next_available.getText().toString());
            content.setSpan(new UnderlineSpan(), 0, tv_next_available.getText().toString().length(), 0);
            tv_next_available.setText(content);

            weekCalendar.setOnShareClickedListener(this);
            ll_repeat_bookings.setVisibility(View.GONE);

            // Only virtual work shows a timezone choice. When none is stored yet, the device's
            // default zone id is shown and also written into Utils.newBooking so it goes with the
            // booking.
            if (Utils.newBooking.getWork_type() == NewBooking.WorkType.virtual) {
                rl_timezone.setVisibility(View.VISIBLE);

                if (Utils.newBooking.getTimezone() != null) {
                    tv_timezone.setText(Utils.newBooking.getTimezone());
                } else {
                    tv_timezone.setText(TimeZone.getDefault().getID());
                    Utils.newBooking.setTimezone(TimeZone.getDefault().getID());
                }
            } else {
                rl_timezone.setVisibility(View.GONE);
            }

            tv_month_of_year.setText(Utils.sdfDateFullMonthYear.format(new Date()));

            // Read before the edit checks below, which compare it with the saved booking's own
            // service hours.
            jobTimeInterval = getSumOfEstimatedHours();

            // When isAddEdit is 0 the time label shows "-" and the host's next arrow is hidden;
            // later branches in this method may show it again.
            if (MakeBookingActivity.isAddEdit == 0) {
                tv_est_time.setText("-");
                // The cast assumes the host is MakeBookingActivity; a detached fragment, with
                // getActivity() null, skips the arrow change.
                if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                    ((MakeBookingActivity) getActivity()).hideNextArrow();
                }
            }

            // Editing an existing booking: its saved start and end become the new booking's times.
            // A visit id other than -2 picks the matching entry of getBookingMultipleDays instead;
            // if no entry matches, the booking's own times stay.
            if (Utils.booking != null && Utils.booking.getBooking_start() != null) {
                long start_day_select_from_calendar = Utils.booking.getBooking_start().getTime();
                long end_day_select_from_calendar = Utils.booking.getBooking_end().getTime();

                if (Utils.newBooking.getVisit_id() != -2) {
                    for (BookingMultipleDays bookingMultipleDays : Utils.booking.getBookingMultipleDays()) {
                        if (bookingMultipleDays.getId() == Utils.newBooking.getVisit_id()) {
                            start_day_select_from_calendar = bookingMultipleDays.getDateStart().getTime();
                            end_day_select_from_calendar = bookingMultipleDays.getDateEnd().getTime();
                            break;
                        }
                    }
                }

                Utils.newBooking.setStartTime(start_day_select_from_calendar);
                Utils.newBooking.setEndTime(end_day_select_from_calendar);

                // Hours of the services saved on the booking; a failure while summing is logged
                // and leaves the partial total.
                double timeServices = 0;
                try {
                    if (Utils.booking != null && Utils.booking.getBookingService() != null) {
                        for (BookingService bookingService : Utils.booking.getBookingService()) {
                            timeServices += bookingService.getEstimate_hours();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // If the services now selected need more hours than the saved booking's services,
                // the saved slot may be too short, so its text and the next arrow are hidden.
                // Example: saved services total 2.0 h and the current ones 2.5 h, so the arrow
                // hides; equal or fewer hours show it.
                if (jobTimeInterval > timeServices) {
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

            // A start time already exists, from the edit branch above or from an earlier
            // onNextClick or onPrevClick: that day is selected in the week calendar, its week
            // paged to, and the slot rebuilt through onTimeSelected.
            if (Utils.newBooking != null && Utils.newBooking.getStartTime() > 0) {
                // The saved start is formatted with Utils.sdfTime12Hours and handed to
                // onTimeSelected, which parses it with "hh:mm a", so the two formats must agree or
                // the restore is dropped by that method's catch.
                String daySelectFromCalendar = Utils.sdfTime12Hours.format(Utils.newBooking.getStartTime());
                Calendar calendarDateSelected = Calendar.getInstance();
                calendarDateSelected.setTime(new Date(Utils.newBooking.getStartTime()));

                // For a visit of a multi-day booking, the visit's own start replaces the
                // newBooking start as the restored day and time.
                if (Utils.booking != null && Utils.booking.getBooking_start() != null && Utils.newBooking.getVisit_id() != -2) {
                    for (BookingMultipleDays bookingMultipleDays : Utils.booking.getBookingMultipleDays()) {
                        if (bookingMultipleDays.getId() == Utils.newBooking.getVisit_id()) {
                            daySelectFromCalendar = Utils.sdfTime12Hours.format(bookingMultipleDays.getDateStart());
                            calendarDateSelected.setTime(bookingMultipleDays.getDateStart());
                            break;
                        }
                    }
                }

                selectedDate = calendarDateSelected.getTime();
                // selectedDate must be set before onTimeSelected runs, since that method takes its
                // date part from selectedDate.
                weekCalendar.onDayClick(new DateTime(selectedDate));
                weekCalendar.setWeekViewPagerPosition(au.jallemex.customer.calender.common.Utils.weekPositionFromFirstDateOfWeek(new DateTime(selectedDate)), false);

                // isShowArrow is false only when restoring a new booking, so onTimeSelected leaves
                // the arrow alone and the checks just below decide it instead.
                if (Utils.booking != null && Utils.booking.getBooking_start() != null) {
                    isShowArrow = true;
                } else {
                    isShowArrow = false;
                }

                onTimeSelected(daySelectFromCalendar);

                // Reset so that later slot taps can show the arrow again.
                isShowArrow = true;
                if (Utils.booking == null || Utils.booking.getBooking_start() == null) {
                    // For a new booking the arrow shows only when the selected services' hours do
                    // not exceed the total of Utils.newBooking's own service list, or that list is
                    // empty, and the start year is not the 1970 marker.
                    if (Utils.newBooking.getNewBookingServices() != null && Utils.newBooking.getNewBookingServices().size() > 0 && jobTimeInterval > getSumOfEstimatedHoursFromNewBooking()) {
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
                // No saved start time. Only a refresh fetches here: a day tapped earlier
                // (getDateSelectFromCalendar not -1) is shown and its hours requested, otherwise
                // the server is asked for the nearest day with free time.
                if (isRefresh) {
                    if (Utils.newBooking != null && Utils.newBooking.getDateSelectFromCalendar() != -1) {
                        Date dateSelect = new Date();
                        dateSelect.setTime(Utils.newBooking.getDateSelectFromCalendar());
                        this.selectedDate = dateSelect;
                        weekCalendar.setSelectedDate(dateSelect);
                        tv_month_of_year.setText(Utils.sdfDateFullMonthYear.format(this.selectedDate));
                        requestAvailableHours();
                    } else {
                        requestNearestAvailableDay();
                    }
                }
            }

            // Builds the duration label from total hours. For example 1.5 gives "1.50", 50 × 0.6 =
            // 30 minutes, so the text is 1, then ":" and the padded minutes, then the hours
            // suffix. 0.75 gives hour 0 padded by twoDigitString, 45 minutes and the minutes
            // suffix; 2.0 gives 0 minutes, so the ":" part is left out.
            double estimate_hours = getSumOfEstimatedHours();

            StringBuilder durationTime = new StringBuilder();

            // US symbols give a '.' decimal separator, and "#0.00" always prints two decimals, so
            // the split below always yields two parts whatever the device locale.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
            DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
            String resultHour = df.format(estimate_hours);

            String[] splitHour = resultHour.split("\\.");

            if (splitHour[1] != null && splitHour[1].length() > 0) {
                // The two fraction digits are hundredths of an hour; multiplying by 0.6 turns them
                // into minutes, and only the part before the '.' of the rounded result is used.
                String resultMin = Utils.round2(Integer.parseInt(splitHour[1]) * 0.6).toString();
                String[] splitMin = resultMin.split("\\.");
                //hour
                if (Integer.parseInt(splitHour[0]) == 0) {
                    durationTime.append(Utils.twoDigitString(Integer.parseInt(splitHour[0])));
                } else {
                    durationTime.append(Integer.parseInt(splitHour[0]));
                }

                //min
                if (splitMin[0] != null && splitMin[0].length() > 0 && !splitMin[0].equalsIgnoreCase("0")) {
                    durationTime.append(":");
                    durationTime.append(Utils.twoDigitString(Integer.parseInt(splitMin[0])));
                }

                if (Integer.parseInt(splitHour[0]) == 0) {
                    durationTime.append(getString(R.string.utils_min)); //phut
                } else {
                    durationTime.append(getString(R.string.utils_h)); // gio
                }
            }

            tv_est_duration.setText(durationTime.toString());

            // Nothing was restored: the view falls back to today with an empty time range and a
            // hidden arrow.
            if (selectedDate == null) {
                selectedDate = new Date();
                tv_month_of_year.setText(Utils.sdfDateFullMonthYear.format(selectedDate));
                String daySelectFromCalendar = sdfDateFormat.format(selectedDate)
                        + "\n"
                        + " - ";
                tv_est_time.setText(daySelectFromCalendar);

                if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                    ((MakeBookingActivity) getActivity()).hideNextArrow();
                }
            }

            // Free periods scroll horizontally; an adapter is attached only when a fetch returns
            // free slots.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
            rv_hours.setHasFixedSize(true);
            rv_hours.setLayoutManager(linearLayoutManager);

            weekCalendar.setWeekListener(new WeekCalendar.WeekListener() {
                @Override
                public void onDateSelected(DateTime dateTime) {
                    // A new day drops any chosen time: the range text is blanked, date_start_time
                    // is cleared to its 1970 state and the arrow is hidden before the day's free
                    // hours are fetched.
                    selectedDate = dateTime.toDate();

                    tv_month_of_year.setText(Utils.sdfDateFullMonthYear.format(selectedDate));

                    String daySelectFromCalendar = sdfDateFormat.format(selectedDate)
                            + "\n"
                            + " - ";
                    tv_est_time.setText(daySelectFromCalendar);
                    tv_est_time.setVisibility(View.VISIBLE);

                    if(date_start_time != null)
                    date_start_time.clear();

                    if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                        ((MakeBookingActivity) getActivity()).hideNextArrow();
                    }

                    // Without a connection no request is made and the hour list keeps what it
                    // showed before.
                    if (MainApplication.isConnected) {
                        requestAvailableHours();
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }

                @Override
                public void onCalendarScroll(DateTime dateTime) {

                }

                @Override
                public void onChangeViewPager(Config.ViewPagerType viewPagerType) {

                }
            });

            rl_select_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });

            // If the last activity recorded by MainApplication is a MakeBookingActivity, this
            // fragment becomes its next and previous handler.
            if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnNextClickListener(CustomerAvailabilityFragment.this);
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnPrevClickListener(CustomerAvailabilityFragment.this);
            }

            tv_next_available.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApplication.isConnected) {
                        // Searches forward from the current selectedDate for the next day with
                        // free time.
                        requestNextAvailableDay();
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });

            tv_timezone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimezoneDialog.newInstance(new TimezoneDialog.OnSelectValue() {
                        @Override
                        public void onSelectValue(String value) {
                            // The chosen zone id replaces both the label and the timezone stored
                            // on Utils.newBooking.
                            tv_timezone.setText(value);
                            Utils.newBooking.setTimezone(value);
                        }
                    }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "TimezoneDialog");
                }
            });
        } catch (Exception e) {
            // An exception at any step ends setData and is only logged, so every later step,
            // including listener setup, is skipped.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void showDatePicker() {
        try {
            // The dialog opens on the calendar's current selection. Joda months run 1 to 12 and
            // the picker's 0 to 11, hence the -1 here and the +1 in onDateSet.
            DateTime dateTime = Config.selectionDate;
            datePickerDialog = new DatePickerDialog(MainApplication.sLastActivity,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYearZeroBase,
                                              int dayOfMonth) {
                            // Midnight of the picked day. The week pager moves to that week before
                            // onDayClick selects the day, and then the month label is reset.
                            DateTime dateTime = new DateTime(year, monthOfYearZeroBase + 1, dayOfMonth, 0, 0, 0);
                            weekCalendar.setWeekViewPagerPosition(au.jallemex.customer.calender.common.Utils.weekPositionFromFirstDateOfWeek(dateTime), false);
                            datePickerDialog.dismiss();
                            weekCalendar.onDayClick(dateTime);
                            DateTimeFormatter dtf = DateTimeFormat.forPattern("MMM yyyy");
                            tv_month_of_year.setText(dtf.print(dateTime));
                        }
                    }, dateTime.getYear(), dateTime.getMonthOfYear() - 1, dateTime.getDayOfMonth());

            Calendar minCal = Calendar.getInstance();
            minCal.add(Calendar.YEAR, -1);
            minCal.add(Calendar.DATE, 6);

            Calendar maxCal = Calendar.getInstance();
            maxCal.add(Calendar.YEAR, 1);
            maxCal.add(Calendar.DATE, -5);

            // Only dates from one second before now up to one year ahead less five days can be
            // picked.
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
            datePickerDialog.getDatePicker().setMaxDate(maxCal.getTimeInMillis());

            datePickerDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Turns a day's busy periods into free start times, groups them by hour and shows them. It
     * runs on the request thread and posts only the view work to the UI thread. With isNearest
     * true it also moves the calendar to the available date in Utils.unavailablesForDate, so that
     * field must hold the same reply.
     */
    private void getAvailableHours(final List<GetUnavailablesForDate.ResultObject> unavailablesForDates, final boolean isNearest) {
        try {
            /*09:10-16:15*/
            ArrayList<String> slots = new ArrayList<>();
            // 96 candidate starts, one every quarter hour, written as the unpadded hour plus
            // two-digit minutes: "0:00", "0:15" through "23:45".
            for (int i = 0; i < 24; i++) {
                String hour = String.valueOf(i);
                slots.add(hour + ":00");
                for (int j = 0; j < 3; j++) {
                    if (j == 0) {
                        slots.add(hour + ":15");
                    } else if (j == 1) {
                        slots.add(hour + ":30");
                    } else {
                        slots.add(hour + ":45");
                    }
                }
            }

            // Slots of hours lying wholly inside a period are gathered here and removed only after
            // every period has been processed.
            ArrayList<String> listUnvailableMinute = new ArrayList<>();
            for (int i = 0; i < unavailablesForDates.size(); i++) {
                String start = unavailablesForDates.get(i).getStartTime();
                String end = unavailablesForDates.get(i).getEndTime();
                // Each time is split at ':' into integer hour and minute; a value that does not
                // parse throws, and the catch ends the method without any view update.
                int start_hour = Integer.parseInt(start.split(":")[0]);
                int start_minute = Integer.parseInt(start.split(":")[1]);
                int end_hour = Integer.parseInt(end.split(":")[0]);
                int end_minute = Integer.parseInt(end.split(":")[1]);


                // In the start hour every quarter from the one holding the start onward is
                // removed: a start of 9:10 removes 9:00 to 9:45, 9:20 keeps 9:00, and 9:50 removes
                // only 9:45.
                if (start_minute < 15) {
                    String time = start_hour + ":" + "00";
                    slots.remove(time);
                }

                if (start_minute < 30) {
                    String time = start_hour + ":" + "15";
                    slots.remove(time);
                }

                if (start_minute < 45) {
                    String time = start_hour + ":" + "30";
                    slots.remove(time);
                }

                if (start_minute < 60) {
                    String time = start_hour + ":" + "45";
                    slots.remove(time);
                }

                // Within one hour, when the start minute is not after the end minute, these
                // removals repeat ones the start checks already made, so what ends up removed is
                // the rest of the hour from the start's quarter; 9:20 to 9:40 leaves 9:00 free.
                if (start_hour == end_hour) {
                    if (end_minute < 30) {
                        String time = end_hour + ":" + "15";
                        slots.remove(time);
                    }

                    if (end_minute < 45) {
                        String time = end_hour + ":" + "30";
                        slots.remove(time);
                    }

                    if (end_minute < 60) {
                        String time = end_hour + ":" + "45";
                        slots.remove(time);
                    }

                } else {
                    // In the end hour a quarter is removed only if the period runs past that
                    // quarter's start, so an end of 16:15 removes 16:00 and keeps 16:15, and an
                    // end of 16:00 removes nothing.
                    if (end_minute > 0) {
                        String time = end_hour + ":" + "00";
                        slots.remove(time);
                    }

                    if (end_minute > 15) {
                        String time = end_hour + ":" + "15";
                        slots.remove(time);
                    }

                    if (end_minute > 30) {
                        String time = end_hour + ":" + "30";
                        slots.remove(time);
                    }

                    if (end_minute > 45) {
                        String time = end_hour + ":" + "45";
                        slots.remove(time);
                    }

                    // Hours strictly between start and end are wholly busy. With 09:10-16:15,
                    // 10:00 through 15:45 are collected, leaving 0:00-8:45 and 16:15-23:45 free.
                    // Matching on hour plus ':' keeps hour 1 from catching "11:" slots.
                    for (int j = start_hour + 1; j < end_hour; j++) {
                        for (int k = 0; k < slots.size(); k++) {
                            String time = slots.get(k);
                            if (time.startsWith(j + ":")) {
                                listUnvailableMinute.add(time);
                            }
                        }
                    }
                }
            }

            slots.removeAll(listUnvailableMinute);
            // A copy is kept in the field for the saved-time checks in the request callbacks,
            // because the loop below empties the local list.
            this.slots = new ArrayList<>(slots);

            final ArrayList<AvailablePeriod> mAvailablePeriods = new ArrayList<>();
            // sortSloats removes the slots it consumes from this list, so each pass shrinks it; a
            // null result from a parse failure stops the loop early.
            while (!slots.isEmpty()) {
                AvailablePeriod availablePeriod = sortSloats(slots);
                if (availablePeriod == null)
                    break;

                mAvailablePeriods.add(availablePeriod);
            }


            // View updates are posted to the activity's UI thread because this method runs on the
            // request thread.
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissAvailableProgress();
                    if (mAvailablePeriods != null && !mAvailablePeriods.isEmpty()) {
                        HoursAvailabilityNewAdapter hoursAvailabilityAdapter = new HoursAvailabilityNewAdapter(mAvailablePeriods, (AppCompatActivity) MainApplication.sLastActivity);
                        hoursAvailabilityAdapter.setOnShareClickedListener(CustomerAvailabilityFragment.this);
                        rv_hours.setAdapter(hoursAvailabilityAdapter);

                        // After a nearest or next-day search, the returned day becomes the
                        // selection and any earlier chosen time is cleared, so a slot on that day
                        // has to be picked again.
                        if (isNearest) {
                            selectedDate = Utils.unavailablesForDate.getAvailableDate();
                            weekCalendar.setSelectedDate(selectedDate);
                            tv_month_of_year.setText(Utils.sdfDateFullMonthYear.format(selectedDate));
                            String daySelectFromCalendar = sdfDateFormat.format(selectedDate)
                                    + "\n"
                                    + " - ";
                            tv_est_time.setText(daySelectFromCalendar);
                            tv_est_time.setVisibility(View.VISIBLE);
                            if (date_start_time != null)
                                date_start_time.clear();

                            if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                ((MakeBookingActivity) getActivity()).hideNextArrow();
                            }
                            tv_next_available.setVisibility(View.VISIBLE);
                        }
                    } else {
                        showUnAvailableTime();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the leading run of slots sharing one hour of day, removes them from the caller's list
     * and returns them as one period. Example: free 8:00, 8:15, 8:30, 8:45, 16:15 gives the four 8
     * o'clock slots first, and the next call returns 16:15 alone. Returns null for an empty list
     * or a parse failure.
     */
    private AvailablePeriod sortSloats(ArrayList<String> slots) {
        try {
            ArrayList<String> sloats_in_a_period = new ArrayList<>();
            AvailablePeriod mAvailablePeriod = new AvailablePeriod();
            ArrayList<String> allSloats = new ArrayList<>();

            // Iterates over a copy because entries are removed from the caller's list inside the
            // loop.
            allSloats.addAll(slots);

            if (!allSloats.isEmpty()) {
                for (int i=0; i<allSloats.size(); ++i) {
                    Date time1 = Utils.sdfTime24Hours.parse(allSloats.get(i));
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.setTime(time1);

                    if (allSloats.size() > i + 1) {
                        Date time2 = Utils.sdfTime24Hours.parse(allSloats.get(i + 1));
                        Calendar calendar2 = Calendar.getInstance();
                        calendar2.setTime(time2);

                        int hour1 = calendar1.get(Calendar.HOUR_OF_DAY);
                        int hour2 = calendar2.get(Calendar.HOUR_OF_DAY);

                        String timei = Utils.sdfTime24Hours.format(calendar1.getTime());
                        mAvailablePeriod.setStart(timei);
                        sloats_in_a_period.add(timei);
                        slots.remove(allSloats.get(i));

                        // A change of hour between this slot and the next closes the period; the
                        // next slot stays in the list for the following call.
                        if (hour1 != hour2) {
                            mAvailablePeriod.setSloats(sloats_in_a_period);
                            return mAvailablePeriod;
                        }
                    } else {
                        // The last slot in the list always closes the period.
                        String timei = Utils.sdfTime24Hours.format(calendar1.getTime());
                        mAvailablePeriod.setStart(timei);
                        sloats_in_a_period.add(timei);
                        slots.remove(allSloats.get(i));
                        mAvailablePeriod.setSloats(sloats_in_a_period);
                        return mAvailablePeriod;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Hides the list and the no-hours message and shows the spinner; posted to the UI thread
     * because the request threads call it.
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
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    /**
     * Shows the list and hides the spinner and the no-hours message; the request threads also call
     * it when a reply is missing.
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
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    /**
     * Shows the no-hours message and the next-available link in place of the list and the spinner.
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
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });


    }

    /**
     * Service ids in the order of Utils.newBookingServicesList, sent with each of the three
     * availability requests.
     */
    private List<Integer> getServiceIds() {
        List<Integer> serviceIDs = new ArrayList<>();
        for (int i = 0; i < Utils.newBookingServicesList.size(); i++) {
            serviceIDs.add(Utils.newBookingServicesList.get(i).getServiceID());
        }

        return serviceIDs;
    }

    /**
     * Fetches busy periods for selectedDate, or for today if none is set, on a new thread, since
     * the request call returns its reply directly. The reply is stored in the shared
     * Utils.unavailablesForDate; a null reply shows a server error and removes the spinner.
     */
    private void requestAvailableHours() {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    showAvailableProgress();

                    if (selectedDate == null) {
                        selectedDate = new Date();
                    }

                    // Along with the day, the request carries the work type, the service ids, the
                    // location fields and the total estimated hours.
                    Utils.unavailablesForDate = RequestWrapper.getUnavailablesForDateContractor(Utils.newBooking.getWork_type(), getServiceIds(), Utils.newBooking.getBookingPostCode(), selectedDate, Utils.newBooking.getBookingState(), Utils.newBooking.getBookingSubUrb(), Utils.newBooking.getBookingCityId(), getSumOfEstimatedHours());

                    if (Utils.unavailablesForDate != null) {
                        final List<GetUnavailablesForDate.ResultObject> unavailablesForDates = Utils.unavailablesForDate.getUnavailablePeriods();
                        if (Utils.unavailablesForDate.getType() != null) {
                            switch (Utils.unavailablesForDate.getType()) {
                                case success:
                                    // getAvailableHours must run before the check below, because
                                    // that check reads the slots field it fills.
                                    getAvailableHours(unavailablesForDates, false);
                                    // With a saved start time, the arrow returns only if that time
                                    // still works on this day: either it belongs to an existing
                                    // booking whose saved service hours equal the current total,
                                    // or its start is among the free slots.
                                    if (Utils.newBooking.getStartTime() > 0 && getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Calendar checkdate = Calendar.getInstance();
                                                checkdate.setTime(new Date(Utils.newBooking.getStartTime()));
                                                // -1 marks that there is no saved booking service
                                                // list, so neither equality test below can pass.
                                                double timeServices = -1;
                                                try {
                                                    if (Utils.booking != null && Utils.booking.getBookingService() != null) {
                                                        timeServices = 0;
                                                        for (BookingService bookingService : Utils.booking.getBookingService()) {
                                                            timeServices += bookingService.getEstimate_hours();
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }

                                                if (getActivity() != null && timeServices >= 0 && timeServices == jobTimeInterval) {
                                                    if (getActivity() != null) {
                                                        tv_est_duration.setVisibility(View.VISIBLE);
                                                        tv_est_time.setVisibility(View.VISIBLE);
                                                    }
                                                }

                                                Log.i("dfff", (double) checkdate.get(Calendar.HOUR_OF_DAY) + "");
                                                Log.i(TAG, "run: " + sdfDateFormat.format(selectedDate) + "*****" + sdfDateFormat.format(checkdate.getTime()));
                                                if (Utils.booking != null && Utils.booking.getBooking_start() != null && timeServices >= 0 && timeServices == jobTimeInterval && sdfDateFormat.format(selectedDate).equals(sdfDateFormat.format(checkdate.getTime()))) {
                                                    tv_est_time.setVisibility(View.VISIBLE);
                                                    if (getActivity() != null && getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                                        ((MakeBookingActivity) getActivity()).showNextArrow();
                                                    }
                                                } else if (sdfDateFormat.format(selectedDate).equals(sdfDateFormat.format(checkdate.getTime()))) {
                                                    // The key is built like the slot strings, unpadded
                                                    // hour and two-digit minute, so a saved 9:15 start
                                                    // looks for "9:15".
                                                    if (slots.contains(checkdate.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", checkdate.get(Calendar.MINUTE)))) {
                                                        tv_est_time.setVisibility(View.VISIBLE);
                                                        if (getActivity() != null && getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                                            ((MakeBookingActivity) getActivity()).showNextArrow();
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        // No saved start: if a slot was tapped (start year not
                                        // 1970), the range text is redrawn and the arrow shown;
                                        // otherwise the arrow is hidden.
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (date_start_time != null && date_start_time.get(Calendar.YEAR) != 1970) {
                                                    tv_est_duration.setVisibility(View.VISIBLE);
                                                    tv_est_time.setVisibility(View.VISIBLE);
                                                    String begin_time = sdfTimeFormat.format(date_start_time.getTime());
                                                    String end_time = sdfTimeFormat.format(date_end_time.getTime());

                                                    String daySelectFromCalendar = sdfDateFormat.format(date_start_time.getTime())
                                                            + "\n"
                                                            + begin_time
                                                            + " - " + end_time;
                                                    tv_est_time.setText(daySelectFromCalendar);
                                                    if (getActivity() != null && getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                                            ((MakeBookingActivity) getActivity()).showNextArrow();
                                                    }
                                                } else {
                                                    if (getActivity() != null) {
                                                        if (((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                                            ((MakeBookingActivity) getActivity()).hideNextArrow();
                                                        }
                                                    }
                                                }
                                            }
                                        });

                                    }

                                    break;
                                // A type of error shows the no-hours state; any other type, or
                                // none at all, changes no view.
                                case error:
                                    showUnAvailableTime();

                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        MsgWrapper.MsgWrongFromServer();
                        dismissAvailableProgress();
                    }
                }
            });

            thread.start();
        } catch (Exception e) {
            MsgWrapper.MsgWrongFromServer();
            dismissAvailableProgress();

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Lets the server choose the nearest day with free time; no date is sent. An empty period list
     * with no available date means nothing is free. Otherwise the returned date becomes
     * selectedDate, and getAvailableHours, called with isNearest true, moves the calendar to it.
     */
    private void requestNearestAvailableDay() {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    showAvailableProgress();

                    Utils.unavailablesForDate = RequestWrapper.getUnavailablesForDateNearestContractor(Utils.newBooking.getWork_type(), getServiceIds(), Utils.newBooking.getBookingPostCode(), getSumOfEstimatedHours(), Utils.newBooking.getBookingState(), Utils.newBooking.getBookingSubUrb(), Utils.newBooking.getBookingCityId());

                    if (Utils.unavailablesForDate != null) {

                        if (Utils.unavailablesForDate.getUnavailablePeriods().isEmpty() && Utils.unavailablesForDate.getAvailableDate() == null) {
                            showUnAvailableTime();
                        } else {
                            selectedDate = Utils.unavailablesForDate.getAvailableDate();
                            final List<GetUnavailablesForDate.ResultObject> unavailablesForDates = Utils.unavailablesForDate.getUnavailablePeriods();

                            if (Utils.unavailablesForDate.getType() != null) {
                                switch (Utils.unavailablesForDate.getType()) {
                                    case success:
                                        getAvailableHours(unavailablesForDates, true);

                                        break;
                                    case error:
                                        showUnAvailableTime();

                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                    } else {
                        MsgWrapper.MsgWrongFromServer();
                        dismissAvailableProgress();
                    }
                }
            });

            thread.start();
        } catch (Exception e) {
            MsgWrapper.MsgWrongFromServer();
            dismissAvailableProgress();

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Like requestNearestAvailableDay but searching from the current selectedDate, and after a
     * success it runs the same saved-time check as requestAvailableHours against the newly found
     * day.
     */
    private void requestNextAvailableDay() {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    showAvailableProgress();

                    Utils.unavailablesForDate = RequestWrapper.getUnavailablesForDateNextNearestContractor(Utils.newBooking.getWork_type(), getServiceIds(), Utils.newBooking.getBookingPostCode(), getSumOfEstimatedHours(), selectedDate, Utils.newBooking.getBookingState(), Utils.newBooking.getBookingSubUrb(), Utils.newBooking.getBookingCityId());

                    if (Utils.unavailablesForDate != null) {

                        if (Utils.unavailablesForDate.getUnavailablePeriods().isEmpty() && Utils.unavailablesForDate.getAvailableDate() == null) {
                            showUnAvailableTime();
                        } else {
                            selectedDate = Utils.unavailablesForDate.getAvailableDate();
                            final List<GetUnavailablesForDate.ResultObject> unavailablesForDates = Utils.unavailablesForDate.getUnavailablePeriods();

                            if (Utils.unavailablesForDate.getType() != null) {
                                switch (Utils.unavailablesForDate.getType()) {
                                    case success:
                                        getAvailableHours(unavailablesForDates, true);
                                        if (Utils.newBooking.getStartTime() > 0 && getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Calendar checkdate = Calendar.getInstance();
                                                    checkdate.setTime(new Date(Utils.newBooking.getStartTime()));
                                                    double timeServices = -1;
                                                    try {
                                                        if (Utils.booking != null && Utils.booking.getBookingService() != null) {
                                                            timeServices = 0;
                                                            for (BookingService bookingService : Utils.booking.getBookingService()) {
                                                                timeServices += bookingService.getEstimate_hours();
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }

                                                    if (getActivity() != null && timeServices >= 0 && timeServices == jobTimeInterval) {
                                                        if (getActivity() != null) {
                                                            tv_est_duration.setVisibility(View.VISIBLE);
                                                            tv_est_time.setVisibility(View.VISIBLE);
                                                        }
                                                    }

                                                    // selectedDate is set again from the reply so the
                                                    // day comparison below uses the found day.
                                                    selectedDate = Utils.unavailablesForDate.getAvailableDate();
                                                    Log.i("dfff", (double) checkdate.get(Calendar.HOUR_OF_DAY) + "");
                                                    Log.i(TAG, "run: " + sdfDateFormat.format(selectedDate) + "*****" + sdfDateFormat.format(checkdate.getTime()));
                                                    if (Utils.booking != null && Utils.booking.getBooking_start() != null && timeServices >= 0 && timeServices == jobTimeInterval && sdfDateFormat.format(selectedDate).equals(sdfDateFormat.format(checkdate.getTime()))) {
                                                        tv_est_time.setVisibility(View.VISIBLE);
                                                        if (getActivity() != null && getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                                            ((MakeBookingActivity) getActivity()).showNextArrow();
                                                        }
                                                    } else if (sdfDateFormat.format(selectedDate).equals(sdfDateFormat.format(checkdate.getTime()))) {
                                                        if (slots.contains(checkdate.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", checkdate.get(Calendar.MINUTE)))) {
                                                            tv_est_time.setVisibility(View.VISIBLE);
                                                            if (getActivity() != null && getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                                                ((MakeBookingActivity) getActivity()).showNextArrow();
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (date_start_time != null && date_start_time.get(Calendar.YEAR) != 1970) {
                                                        tv_est_duration.setVisibility(View.VISIBLE);
                                                        tv_est_time.setVisibility(View.VISIBLE);
                                                        String begin_time = sdfTimeFormat.format(date_start_time.getTime());
                                                        String end_time = sdfTimeFormat.format(date_end_time.getTime());

                                                        String daySelectFromCalendar = sdfDateFormat.format(date_start_time.getTime())
                                                                + "\n"
                                                                + begin_time
                                                                + " - " + end_time;
                                                        tv_est_time.setText(daySelectFromCalendar);
                                                        if (getActivity() != null && getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                                                ((MakeBookingActivity) getActivity()).showNextArrow();
                                                        }
                                                    } else if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                                                        ((MakeBookingActivity) getActivity()).hideNextArrow();
                                                    }
                                                }
                                            });
                                        }

                                        break;
                                    case error:
                                        showUnAvailableTime();

                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                    } else {
                        MsgWrapper.MsgWrongFromServer();
                        dismissAvailableProgress();
                    }
                }
            });

            thread.start();
        } catch (Exception e) {
            MsgWrapper.MsgWrongFromServer();
            dismissAvailableProgress();

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Hours of the services held on Utils.newBooking itself, as opposed to
     * Utils.newBookingServicesList, which getSumOfEstimatedHours sums. A null list gives 0, and a
     * failure part-way returns the partial sum.
     */
    private double getSumOfEstimatedHoursFromNewBooking() {
        double sum = 0;
        try {
            if (Utils.newBooking.getNewBookingServices() != null) {
                for (NewBookingServices newBookingServices : Utils.newBooking.getNewBookingServices()) {
                    sum += newBookingServices.getEstimate_hours();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return sum;
    }

    /**
     * Total hours of Utils.newBookingServicesList, used for jobTimeInterval, the duration label
     * and each availability request; a null list gives 0.
     */
    private double getSumOfEstimatedHours() {
        double sum = 0;
        try {
            if (Utils.newBookingServicesList != null) {
                for (NewBookingServices newBookingServices : Utils.newBookingServicesList) {
                    sum += newBookingServices.getEstimate_hours();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return sum;
    }

    /**
     * Builds the chosen slot from a "hh:mm a" time on selectedDate. Example: "09:15 AM" with
     * jobTimeInterval 1.5 gives 90 minutes, so 9:15 to 10:45 on that day. If the input does not
     * parse, date_start_time and date_end_time are left as they were and the error is only
     * printed.
     */
    @Override
    public void onTimeSelected(String hour) {
        try {
            // Both formats use the device's default locale, so the AM/PM marker in the input must
            // match it.
            SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a");
            SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm");
            Date date = displayFormat.parse(hour);
            // The time is rendered as "HH:mm" before Utils.sdfTime24Hours parses it; only its hour
            // and minute are then copied onto selectedDate.
            String outDate = parseFormat.format(date);

            Date time1 = Utils.sdfTime24Hours.parse(outDate);
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(time1);

            date_start_time = Calendar.getInstance();
            date_start_time.setTime(selectedDate);
            date_start_time.set(Calendar.HOUR_OF_DAY, calendar1.get(Calendar.HOUR_OF_DAY));
            date_start_time.set(Calendar.MINUTE, calendar1.get(Calendar.MINUTE));
            date_start_time.set(Calendar.SECOND, 0);
            date_start_time.set(Calendar.MILLISECOND, 0);

            // Minutes are truncated, so 1.33 hours gives 79, not 80. Adding them to the start can
            // roll the end onto the next day.
            int minutes_time = (int) (jobTimeInterval * 60);

            date_end_time = Calendar.getInstance();
            date_end_time.setTime(date_start_time.getTime());
            date_end_time.set(Calendar.SECOND, 0);
            date_end_time.set(Calendar.MILLISECOND, 0);
            date_end_time.add(Calendar.MINUTE, minutes_time);

            String begin_time = sdfTimeFormat.format(date_start_time.getTime());
            String end_time = sdfTimeFormat.format(date_end_time.getTime());

            String daySelectFromCalendar = sdfDateFormat.format(date_start_time.getTime())
                    + "\n"
                    + begin_time
                    + " - " + end_time;
            tv_est_time.setText(daySelectFromCalendar);
            tv_month_of_year.setText(Utils.sdfDateFullMonthYear.format(this.date_start_time.getTime()));

            // The arrow is shown only when isShowArrow allows it; setData turns that off while it
            // restores a new booking's time.
            if (date_start_time != null && date_end_time != null && date_start_time.get(Calendar.YEAR) != 1970 && isShowArrow) {
                tv_est_time.setVisibility(View.VISIBLE);
                if (getActivity() != null && ((MakeBookingActivity) getActivity()).checkIfCurrentFragmentInstanceOfCustomerAvailabilityFragment()) {
                    ((MakeBookingActivity) getActivity()).showNextArrow();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String convertNumberToMin(String valueHour) {
        String resultHour = String.valueOf(Double.valueOf(Integer.parseInt(valueHour) * 0.6));
        String[] splitHour = resultHour.split("\\.");
        return splitHour[0];
    }

    private class UnavailablePeriod {
        double start;
        double end;

        UnavailablePeriod(double start, double end) {
            this.start = start;
            this.end = end;
        }

        public double getStart() {
            return start;
        }

        public void setStart(double start) {
            this.start = start;
        }

        public double getEnd() {
            return end;
        }

        public void setEnd(double end) {
            this.end = end;
        }
    }


    @Override
    public void setDateToPicker(DateTime dateTime) {
        // Updates only the month label, formatted "MMM yyyy" by Joda in the default locale.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("MMM yyyy");
        tv_month_of_year.setText(dtf.print(dateTime));
    }

    /**
     * Refuses to advance, with a Snackbar, until a slot is chosen. Otherwise it stores the chosen
     * start and end on Utils.newBooking and, when editing a booking, on the matching visit (visit
     * id not -2) or on the booking itself, and returns true.
     */
    @Override
    public boolean onNextClick() {
        if (this.date_start_time == null || this.date_end_time == null || this.date_start_time.get(Calendar.YEAR) == 1970) {
            Snackbar.make(view, MainApplication.sLastActivity.getString(R.string.customerAvailabilityFragment_select_available_time), Snackbar.LENGTH_SHORT).show();
            return false;

        }
        long start_day_select_from_calendar = this.date_start_time.getTimeInMillis();
        long end_day_select_from_calendar = this.date_end_time.getTimeInMillis();

        Utils.newBooking.setStartTime(start_day_select_from_calendar);
        Utils.newBooking.setEndTime(end_day_select_from_calendar);

        if (Utils.booking != null && Utils.booking.getBooking_start() != null) {

            if (Utils.newBooking.getVisit_id() != -2) {
                // The visits are copied into a new list, the matching entry's dates replaced and
                // the list set back on the booking; a visit id with no match changes nothing on
                // the booking.
                ArrayList<BookingMultipleDays> bookingMultipleDays = new ArrayList<>(Utils.booking.getBookingMultipleDays());
                for (int i = 0; i < bookingMultipleDays.size(); i++) {
                    if (bookingMultipleDays.get(i).getId() == Utils.newBooking.getVisit_id()) {
                        BookingMultipleDays value = bookingMultipleDays.get(i);
                        value.setDateStart(new Date(start_day_select_from_calendar));
                        value.setDateEnd(new Date(end_day_select_from_calendar));
                        bookingMultipleDays.set(i, value);
                        Utils.booking.setBookingMultipleDays(bookingMultipleDays);
                        break;
                    }
                }
            } else {
                Utils.booking.setBooking_start(new Date(start_day_select_from_calendar));
                Utils.booking.setBooking_end(new Date(end_day_select_from_calendar));
            }
        }


        return true;
    }

    /**
     * Going back is never blocked. A chosen time is still saved so that it is restored when the
     * customer returns. The 1970 marker is not saved.
     */
    @Override
    public boolean onPrevClick() {
        if (this.date_start_time == null || this.date_end_time == null || this.date_start_time.get(Calendar.YEAR) == 1970) {
            return true;
        }

        long start_day_select_from_calendar = this.date_start_time.getTimeInMillis();
        long end_day_select_from_calendar = this.date_end_time.getTimeInMillis();

        Utils.newBooking.setStartTime(start_day_select_from_calendar);
        Utils.newBooking.setEndTime(end_day_select_from_calendar);

        if (Utils.booking != null && Utils.booking.getBooking_start() != null) {
            // Writes go where onNextClick puts them: the matching visit, or with visit id -2 the
            // booking's own start and end.
            if (Utils.newBooking.getVisit_id() != -2) {
                ArrayList<BookingMultipleDays> bookingMultipleDays = new ArrayList<>(Utils.booking.getBookingMultipleDays());
                for (int i = 0; i < bookingMultipleDays.size(); i++) {
                    if (bookingMultipleDays.get(i).getId() == Utils.newBooking.getVisit_id()) {
                        BookingMultipleDays value = bookingMultipleDays.get(i);
                        value.setDateStart(new Date(start_day_select_from_calendar));
                        value.setDateEnd(new Date(end_day_select_from_calendar));
                        bookingMultipleDays.set(i, value);
                        Utils.booking.setBookingMultipleDays(bookingMultipleDays);
                        break;
                    }
                }
            } else {
                Utils.booking.setBooking_start(new Date(start_day_select_from_calendar));
                Utils.booking.setBooking_end(new Date(end_day_select_from_calendar));
            }
        }


        return true;
    }

    /**
     * The activity-taking overloads do nothing here; the boolean versions above hold the logic.
     */
    @Override
    public void onNextClick(MakeBookingActivity activity) {
    }

    @Override
    public void onPrevClick(MakeBookingActivity activity) {
    }

    /**
     * Hides the arrow first, then reruns setData with isRefresh true, which looks up every view
     * again, re-registers the listeners and, with no saved start time, fetches hours for the last
     * tapped day or the nearest free day.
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
}
