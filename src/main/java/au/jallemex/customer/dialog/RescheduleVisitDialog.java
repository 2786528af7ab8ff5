/*
 * Lets the customer pick a new date and start time for a booking visit, then sends the change to
 * the server or hands the times back to the caller. newInstance stores the booking, times and
 * callback before onCreate builds calendars and formatters from saved settings. Picking a date, or
 * asking for the next available one, starts a background request whose unavailable periods become
 * quarter-hour slots grouped by hour in a horizontal list; tapping a slot reaches onTimeSelected,
 * which rebuilds start and end. The calendars, selectedDate and slots are written from both the UI
 * thread and these background threads.
 */
package au.jallemex.customer.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.newbooking.GetUnavailablesForDate;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.entities.AvailablePeriod;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.SelectedTimeCallback;
import au.jallemex.customer.adapter.HoursAvailabilityNewAdapter;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

import org.joda.time.DateTime;

public class RescheduleVisitDialog extends DialogFragment implements SelectedTimeCallback {
    private TextView tv_date;
    private TextView tv_cancel;
    private TextView tv_ok;
    /**
     * Static, so it holds the last server message from changeBookingTime across every instance of
     * this dialog.
     */
    public static String message = "";
    /**
     * The chosen day; onTimeSelected keeps its date and replaces only the hour and minute with the
     * picked slot.
     */
    Date selectedDate;
    /**
     * Total estimated job length in hours, summed from the services; onTimeSelected multiplies it
     * by 60 for the end time, and both availability requests send it.
     */
    Double jobTimeInterval;
    SimpleDateFormat sdfDateFormat, sdfDateTimeFormat, sdfTimeFormat;
    private ProgressBar pb_load, pb_get_data;
    private TextView tv_no_hours_availability;
    private TextView tv_next_available;
    private RecyclerView rv_hours;
    private LinearLayout ll_spinner_date;
    /**
     * Latest start the package allows; checkExpiry compares the proposed start against it and
     * shows it in the error text.
     */
    Calendar package_expiry_date;
    /**
     * Slot strings in "H:mm" form with no leading zero on the hour, for example "9:15";
     * getAvailableHours rebuilds it on each response and sortSloats empties it group by group.
     */
    ArrayList<String> slots = new ArrayList<>();
    private String access_token;
    /**
     * Zero means the booking has no server id yet; checkExpiry, the OK button, the request builder
     * and the duration sum all branch on this.
     */
    private int bookingID;
    private int customerID;
    /**
     * Sent as multipleDay_id only when is_base is false.
     */
    private int id_bookingDate;
    private TextView tv_est_duration, tv_est_time, tv_title;
    /**
     * Not used here except to be passed back unchanged through onEdit.
     */
    private int index;
    Booking booking;
    private Date startDate, endDate;
    /**
     * The proposed visit; the end is kept at the start plus the job length, and these are the
     * times sent to the server or given to onEdit.
     */
    private Calendar utilStartDate, utilEndDate;
    private RescheduleCallBack callBack;
    /**
     * Minutes added to the start after a date change or a server-chosen date; onTimeSelected
     * instead derives the end from jobTimeInterval.
     */
    private int total_mins;
    private boolean is_base;

    public static RescheduleVisitDialog newInstance(int index, Booking booking, Date startDate, Date endDate, int multipleDay_id, int total_mins, boolean is_base, RescheduleCallBack callBack) {

        RescheduleVisitDialog frag = new RescheduleVisitDialog();
        // setData runs at once so the fields are filled before the framework calls onCreate, which
        // reads startDate and endDate.
        frag.setData(index, booking, startDate, endDate, multipleDay_id, total_mins, is_base, callBack);
        return frag;
    }

    /**
     * Must be called before onCreate, since onCreate calls setTime on startDate and endDate.
     */
    public void setData(int index, Booking booking, Date startDate, Date endDate, int id_bookingDate, int total_mins, boolean is_base, RescheduleCallBack onItemClicked) {
        this.index = index;
        this.booking = booking;
        this.startDate = startDate;
        this.endDate = endDate;
        this.id_bookingDate = id_bookingDate;
        this.total_mins = total_mins;
        this.is_base = is_base;
        this.callBack = onItemClicked;
    }

    public interface RescheduleCallBack {

        /**
         * Called for a booking with no id when OK is pressed, with the chosen start, end and the
         * index given to newInstance; nothing is sent to the server in that case.
         */
        void onEdit(Date startDate, Date endDate, int index);

        /**
         * Called after the server accepts the time change, just before the dialog closes.
         */
        void onRefresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copying the dates into calendars lets the date picker and slot choice change day and
        // time fields without touching the caller's Date objects.
        utilStartDate = Calendar.getInstance();
        utilEndDate = Calendar.getInstance();
        utilStartDate.setTime(startDate);
        utilEndDate.setTime(endDate);
        // Needs MainApplication.sLastActivity to be set; the access token read here is later sent
        // with the time change.
        SharedPreferences settings = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        access_token = settings.getString("access_code", "");
        String strDateFormat = settings.getString("date_format", "");
        String strTimeFormat = settings.getString("time_format", "");
        // Called before the formatters are built, so they use the app's default time zone.
        MainApplication.setDefaultTimeZone();
        // Date text uses Locale.ENGLISH and time text Locale.US; the patterns come from the saved
        // settings.
        sdfDateFormat = new SimpleDateFormat(strDateFormat, Locale.ENGLISH);
        sdfTimeFormat = new SimpleDateFormat(strTimeFormat, Locale.US);
        sdfDateTimeFormat = new SimpleDateFormat(strDateFormat + " " + strTimeFormat, Locale.US);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            // The soft keyboard stays hidden when the dialog opens.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // A transparent window background lets the inflated layout's own background show.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built by hand here rather than by the superclass; the views are found on
        // the inflated layout before it is set as the window content.
        View view = View.inflate(getActivity(), R.layout.dialog_reschedule_visit, null);
        ll_spinner_date = view.findViewById(R.id.ll_spinner_date);
        tv_date = view.findViewById(R.id.tv_date);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_ok = view.findViewById(R.id.tv_submit);
        pb_load = view.findViewById(R.id.pb_load);
        pb_get_data = view.findViewById(R.id.pb_get_data);
        tv_no_hours_availability = view.findViewById(R.id.tv_no_hours_availability);
        tv_next_available = view.findViewById(R.id.tv_next_available);
        rv_hours = (RecyclerView) view.findViewById(R.id.rv_hours);
        tv_est_time = view.findViewById(R.id.tv_est_time);
        tv_est_duration = view.findViewById(R.id.tv_est_duration);
        tv_title = view.findViewById(R.id.tv_title);
        final Dialog dialog = new Dialog(getActivity());
        // Touches outside the window don't close the dialog, so the cancel and OK buttons are the
        // way out.
        dialog.setCanceledOnTouchOutside(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rv_hours.setHasFixedSize(true);
        rv_hours.setLayoutManager(linearLayoutManager);
        if (booking != null) {
            bookingID = booking.getId();
            customerID = booking.getCustomer().getId();
            // Only a booking whose status matches the to-schedule text gets the schedule title;
            // any other keeps the layout's title.
            if (booking.getStatus() != null && booking.getStatus().equalsIgnoreCase(getString(R.string.untranslatable_statustabs_to_schedule))) {
                tv_title.setText(getString(R.string.schedule_booking));
            }
        }
        tv_date.setText(sdfDateFormat.format(utilStartDate.getTime()));
        // Order matters: jobTimeInterval and selectedDate must be set before onTimeSelected, which
        // multiplies the first and takes its day from the second.
        jobTimeInterval = getSumOfEstimatedHours();
        setEstimateTime(jobTimeInterval);
        selectedDate = utilStartDate.getTime();
        // The initial start is formatted as a 12-hour time and parsed back by onTimeSelected with
        // pattern hh:mm a, so the label shows the start and the computed end.
        onTimeSelected(CustomerUtils.sdfTime12Hours.format(utilStartDate.getTime()));
        package_expiry_date = Calendar.getInstance();
        // A saved booking with a nonzero expiry expires that many days after it was created, for
        // example created at 10:20 with expiry 30 gives 30 days later at 10:20; otherwise the new
        // booking's package date is used, and with neither the limit stays at the current time.
        if (booking != null && booking.getExpiry() != null && booking.getExpiry() != 0) {
            package_expiry_date.setTime(booking.getCreated());
            package_expiry_date.add(Calendar.DAY_OF_MONTH, booking.getExpiry());
        } else if (CustomerUtils.newBooking.getPackage_expiry_date() != null) {
            package_expiry_date.setTime(CustomerUtils.newBooking.getPackage_expiry_date());
        }
        // Seconds and milliseconds are zeroed so the limit compares on whole minutes.
        package_expiry_date.set(Calendar.SECOND, 0);
        package_expiry_date.set(Calendar.MILLISECOND, 0);
        ll_spinner_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(
                            getActivity(),
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker datepicker, int year,
                                                      int month, int day) {
                                    // The change is applied only while the picker view is still
                                    // shown.
                                    if (datepicker.isShown()) {
                                        // Only year, month and day change; the hour and minute of
                                        // the current start are kept, and the end moves to start
                                        // plus total_mins.
                                        utilStartDate.set(Calendar.YEAR, year);
                                        utilStartDate.set(Calendar.MONTH, month);
                                        utilStartDate.set(Calendar.DAY_OF_MONTH, day);
                                        utilEndDate.setTime(utilStartDate.getTime());
                                        utilEndDate.add(Calendar.MINUTE, total_mins);
                                        selectedDate = utilStartDate.getTime();
                                        // Until a slot is picked the label shows the new date
                                        // followed by a dash with no times.
                                        String time = sdfDateFormat.format(selectedDate) + "\n - ";
                                        tv_est_time.setText(time);
                                        tv_date.setText(sdfDateFormat.format(utilStartDate.getTime()));
                                        // Availability is fetched only when the new start is not
                                        // past the package expiry; otherwise checkExpiry shows the
                                        // limit and the list is left as it was.
                                        if (checkExpiry()) {
                                            getUnavailablesForDate(false);
                                        }
                                    }
                                }
                            },
                            utilStartDate.get(Calendar.YEAR),
                            utilStartDate.get(Calendar.MONTH),
                            utilStartDate.get(Calendar.DAY_OF_MONTH)
                    );
                    // One second before now, so today can be picked but earlier days cannot.
                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    datePickerDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any press or release on the dialog body hides the keyboard; returning false lets
                // the touch still reach the child views.
                if (event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == event.getAction()) {
                    CustomerUtils.hideMyKeyboard(v);
                }
                return false;
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkExpiry()) {
                    // A saved booking is changed on the server; a booking with no id just closes
                    // the dialog and returns the times through onEdit.
                    if (bookingID != 0) {
                        if (MainApplication.isConnected) {
                            // The OK button shows progress and cancel is disabled until
                            // changeBookingTime re-enables it.
                            MsgWrapper.showRingProgress(pb_load, tv_ok);
                            tv_cancel.setEnabled(false);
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
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
        tv_next_available.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkExpiry()) {
                    if (MainApplication.isConnected) {
                        // Asks the server for the nearest available date from selectedDate on; the
                        // result replaces the shown date.
                        getUnavailablesForDate(true);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            }
        });
        if (dialog.getWindow() != null) {
            // requestFeature has to come before setContentView, as Android rejects it once content
            // is added.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // Full width, height sized to the content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    private void setEstimateTime(double timerequired) {
        StringBuilder jobTimeString = new StringBuilder();
        // The integer part before the dot is hours; the digits after it are read as a whole number
        // and scaled by 0.6 into minutes.
        String timestring[] = CustomerUtils.precision5.format(timerequired).split("\\.");
        if (timestring[1] != null && timestring[1].length() > 0) {
            // With two fraction digits this gives minutes, for example "1.50" becomes 50 × 0.6 =
            // 30, shown as 1:30 with the hours suffix, and "0.75" becomes 45, shown as the
            // two-digit zero hour, ":45" and the minutes suffix.
            double digit2 = .6 * (Integer.parseInt(timestring[1]));
            String digit3[] = CustomerUtils.round2(digit2).toString().split("\\.");
            if (Integer.parseInt(timestring[0]) == 0) {
                jobTimeString.append(CustomerUtils.twoDigitString(Integer.parseInt(timestring[0])));
            } else {
                jobTimeString.append(Integer.parseInt(timestring[0]));
            }
            // A minute part that rounds to 0 is left out, so only the hours and the suffix are
            // shown.
            if (digit3[0] != null && digit3[0].length() > 0 && !digit3[0].equalsIgnoreCase("0")) {
                jobTimeString.append(":");
                jobTimeString.append(CustomerUtils.twoDigitString(Integer.parseInt(digit3[0])));
            }
            // The suffix is the minutes text when there are no whole hours and the hours text
            // otherwise.
            if (Integer.parseInt(timestring[0]) == 0) {
                jobTimeString.append(getString(R.string.utils_min));
            } else {
                jobTimeString.append(getString(R.string.utils_h));
            }
        }
        tv_est_duration.setText(jobTimeString.toString());
    }

    private boolean checkExpiry() {
        boolean isValid = true;
        // A saved booking is limited only when it has a nonzero expiry; a new one only when its
        // package has an expiry date.
        if (bookingID != 0) {
            if (booking.getExpiry() != null && booking.getExpiry() != 0) {
                // A start exactly at the limit passes; only a start strictly after it fails.
                if (utilStartDate.getTime().after(package_expiry_date.getTime())) {
                    isValid = false;
                }
            }
        } else {
            if (CustomerUtils.newBooking.getPackage_expiry_date() != null) {
                if (utilStartDate.getTime().after(CustomerUtils.newBooking.getPackage_expiry_date())) {
                    isValid = false;
                }
            }
        }
        if (!isValid) {
            // On failure the user sees the limit date, and the caller must not go on.
            MsgWrapper.MsgShowValidationDialog(getString(R.string.expiry_error_message, sdfDateFormat.format(package_expiry_date.getTime())));
        }
        return isValid;
    }

    private void getUnavailablesForDate(boolean isNextAvailable) {
        // The request runs on its own thread; every view change is posted back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Hides the list and the no-hours text and shows the loading
                                // spinner while the request runs.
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
                List<Integer> serviceTypeID = new ArrayList<>();
                String postcode = null;
                String state = null;
                String suburb = null;
                int city_id = 0;
                // Service ids and location come from the saved booking when it has an id,
                // otherwise from the new booking being built in CustomerUtils.
                if (bookingID != 0) {
                    postcode = booking.getPostcode();
                    state = booking.getState();
                    suburb = booking.getSuburb();
                    city_id = booking.getCityID();
                    if (booking.getBookingService() != null && !booking.getBookingService().isEmpty()) {
                        List<BookingService> bookingServices = new ArrayList<BookingService>(booking.getBookingService());
                        for (int i = 0; i < bookingServices.size(); i++) {
                            serviceTypeID.add(bookingServices.get(i).getServiceID());
                        }
                    }
                } else {
                    for (int i = 0; i < CustomerUtils.newBookingServicesList.size(); i++) {
                        serviceTypeID.add(CustomerUtils.newBookingServicesList.get(i).getServiceID());
                    }
                    postcode = CustomerUtils.newBooking.getBookingPostCode();
                    state = CustomerUtils.newBooking.getBookingState();
                    suburb = CustomerUtils.newBooking.getBookingSubUrb();
                    city_id = CustomerUtils.newBooking.getBookingCityId();
                }
                GetUnavailablesForDate getUnavailablesForDate = null;
                // false asks for the unavailable periods on selectedDate; true asks for the
                // nearest date with room for the job.
                if (!isNextAvailable) {
                    getUnavailablesForDate = RequestWrapper.getUnavailablesForDate(serviceTypeID, postcode, selectedDate, state, suburb, city_id, jobTimeInterval);
                } else {
                    getUnavailablesForDate = RequestWrapper.getUnavailablesForDateNextNearest(serviceTypeID, postcode, jobTimeInterval, selectedDate, state, suburb, city_id);
                }
                if (getUnavailablesForDate != null) {
                    List<GetUnavailablesForDate.ResultObject> resultUnavailablesPeriods = getUnavailablesForDate.getUnavailablePeriods();
                    if (getUnavailablesForDate.getAvailableDate() != null) {
                        // selectedDate is replaced on this thread; the start takes the whole
                        // returned date and time, and the end becomes start plus total_mins.
                        selectedDate = getUnavailablesForDate.getAvailableDate();
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String time = sdfDateFormat.format(selectedDate) + "\n - ";
                                tv_est_time.setText(time);
                                utilStartDate.setTime(selectedDate);
                                utilEndDate.setTime(utilStartDate.getTime());
                                utilEndDate.add(Calendar.MINUTE, total_mins);
                                tv_date.setText(sdfDateFormat.format(selectedDate));
                            }
                        });
                    }
                    if (getUnavailablesForDate.getType() != null) {
                        switch (getUnavailablesForDate.getType()) {
                            // A success result builds the slots on this background thread; an
                            // error shows the no-hours message with the next-available button.
                            case success:
                                getAvailableHours(resultUnavailablesPeriods);
                                break;
                            case error:
                                showUnAvailableTime();
                                break;
                        }
                    }
                }
            }
        }).start();
    }

    private void getAvailableHours(List<GetUnavailablesForDate.ResultObject> resultObjectList) {
        try {
            // Cleared first so repeated requests don't stack slots from an earlier day.
            slots.clear();
            // Every quarter hour of the day, e.g. "9:00", "9:15", "9:30", "9:45"
            for (int i = 0; i < 24; i++) {
                String datetext = String.valueOf(i);
                slots.add(datetext + ":00");
                for (int k = 0; k < 3; k++) {
                    if (k == 0) {
                        slots.add(datetext + ":15");
                    } else if (k == 1) {
                        slots.add(datetext + ":30");
                    } else {
                        slots.add(datetext + ":45");
                    }
                }
            }
            final ArrayList<String> remove_available_interval = new ArrayList<>();
            for (int j = 0; j < resultObjectList.size(); j++) {
                String starttime = resultObjectList.get(j).getStartTime();
                String endtime = resultObjectList.get(j).getEndTime();
                // Server times are split on ':' and parsed as numbers, so "09:40" gives hour 9,
                // matching the unpadded slot text "9:30".
                int starthour = Integer.parseInt(starttime.split(":")[0]);
                int startmin = Integer.parseInt(starttime.split(":")[1]);
                int endhour = Integer.parseInt(endtime.split(":")[0]);
                int endmin = Integer.parseInt(endtime.split(":")[1]);

                // In the start hour every quarter whose span reaches the start minute is removed;
                // for a start at 10:20, 10:00 stays and 10:15, 10:30 and 10:45 go.
                if (startmin < 15) {
                    String data = starthour + ":00";
                    slots.remove(data);
                }
                if (startmin < 30) {
                    String data = starthour + ":15";
                    slots.remove(data);
                }
                if (startmin < 45) {
                    String data = starthour + ":30";
                    slots.remove(data);
                }
                if (startmin < 60) {
                    String data = starthour + ":45";
                    slots.remove(data);
                }
                // When the period starts and ends in the same hour, the start checks above already
                // cover every quarter these checks remove.
                if (starthour == endhour) {
                    if (endmin < 30) {
                        String data = endhour + ":15";
                        slots.remove(data);
                    }
                    if (endmin < 45) {
                        String data = endhour + ":30";
                        slots.remove(data);
                    }
                    if (endmin < 60) {
                        String data = endhour + ":45";
                        slots.remove(data);
                    }
                } else {
                    // In the end hour every quarter that starts before the end minute is removed;
                    // for a period 9:40 to 11:20, 11:00 and 11:15 go and 11:30 stays.
                    if (endmin > 0) {
                        String data = endhour + ":00";
                        slots.remove(data);
                    }
                    if (endmin > 15) {
                        String data = endhour + ":15";
                        slots.remove(data);
                    }
                    if (endmin > 30) {
                        String data = endhour + ":30";
                        slots.remove(data);
                    }
                    if (endmin > 45) {
                        String data = endhour + ":45";
                        slots.remove(data);
                    }
                }
                // Whole hours between the start and end hour are unavailable
                starthour++;
                // Matching on the hour and colon keeps "1:" from matching "11:00"; hours in
                // between are gathered and removed after the loop, so slots is not changed while
                // it is being read.
                while (starthour < endhour) {
                    for (int k = 0; k < slots.size(); k++) {
                        String date = slots.get(k);
                        if (date.startsWith(starthour + ":")) {
                            remove_available_interval.add(date);
                        }
                    }
                    starthour++;
                }
            }
            slots.removeAll(remove_available_interval);

            final ArrayList<AvailablePeriod> mAvailablePeriods = new ArrayList<>();
            // Each call takes one hour's group out of slots; a null return means a slot failed to
            // parse, and stopping then keeps the loop from spinning on a list that no longer
            // shrinks.
            while (!slots.isEmpty()) {
                AvailablePeriod availablePeriod = sortSloats(slots);
                if (availablePeriod == null) {
                    break;
                }
                mAvailablePeriods.add(availablePeriod);
            }
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissAvailableProgress();
                    if (mAvailablePeriods != null && !mAvailablePeriods.isEmpty()) {
                        // This dialog is passed as the adapter's SelectedTimeCallback, so a tapped
                        // slot reaches onTimeSelected.
                        HoursAvailabilityNewAdapter hoursAvailabilityNewAdapter = new HoursAvailabilityNewAdapter(mAvailablePeriods, MainApplication.sLastActivity);
                        hoursAvailabilityNewAdapter.setOnShareClickedListener(RescheduleVisitDialog.this);
                        rv_hours.setAdapter(hoursAvailabilityNewAdapter);
                    } else {
                        // An empty result, for example when every quarter of the day was removed,
                        // shows the no-hours message instead.
                        showUnAvailableTime();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Takes the leading slots of the same hour out of "slots" and returns them as one period
    private AvailablePeriod sortSloats(ArrayList<String> sloats) {
        // Works on a copy so it can remove entries from the field slots while looping; slots taken
        // are re-formatted by sdfTime24Hours and setStart is called on every pass, so the start
        // ends up as the last slot taken.
        try {
            ArrayList<String> slot_availbles_interval = new ArrayList<>();
            AvailablePeriod availablePeriod = new AvailablePeriod();
            ArrayList<String> remove_sloats = new ArrayList<>();
            remove_sloats.addAll(sloats);
            if (remove_sloats != null && !remove_sloats.isEmpty()) {
                for (int i = 0; i < remove_sloats.size(); i++) {
                    Date startDate, endDate;
                    startDate = CustomerUtils.sdfTime24Hours.parse(remove_sloats.get(i));
                    Calendar startCal = Calendar.getInstance();
                    startCal.setTime(startDate);
                    // A group ends at the last slot before the hour changes, so slots of one hour
                    // stay together even with gaps: from [9:00, 9:45, 11:30] the first call takes
                    // 9:00 and 9:45.
                    if ((remove_sloats.size() > i + 1)) {
                        endDate = CustomerUtils.sdfTime24Hours.parse(remove_sloats.get(i + 1));
                        Calendar endCal = Calendar.getInstance();
                        endCal.setTime(endDate);
                        int start = startCal.get(Calendar.HOUR_OF_DAY);
                        int end = endCal.get(Calendar.HOUR_OF_DAY);
                        String timee = CustomerUtils.sdfTime24Hours.format(startCal.getTime());
                        availablePeriod.setStart(timee);
                        slot_availbles_interval.add(timee);
                        slots.remove(remove_sloats.get(i));
                        if (start != end) {
                            break;
                        }
                    } else {
                        String timee = CustomerUtils.sdfTime24Hours.format(startCal.getTime());
                        availablePeriod.setStart(timee);
                        slot_availbles_interval.add(timee);
                        slots.remove(remove_sloats.get(i));
                        break;
                    }
                }
                availablePeriod.setSloats(slot_availbles_interval);
                return availablePeriod;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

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

    private void dismissAvailableProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Shows the slot list and hides the spinner and the no-hours text.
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

    private void showUnAvailableTime() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Shows the no-hours text and the next-available button, hiding the list and
                    // spinner.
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

    private double getSumOfEstimatedHours() {
        double jobTime = 0;
        try {
            // Sums estimate hours of the saved booking's services, or of the new booking's
            // services when there is no id; for example 1.5 and 0.75 give 2.25, and no services
            // give 0.
            if (bookingID != 0) {
                if (booking.getBookingService() != null && !booking.getBookingService().isEmpty()) {
                    List<BookingService> bookingServices = new ArrayList<BookingService>(booking.getBookingService());
                    for (int i = 0; i < bookingServices.size(); i++) {
                        jobTime = jobTime + bookingServices.get(i).getEstimate_hours();
                    }
                }
            } else {
                if (CustomerUtils.newBookingServicesList != null) {
                    for (NewBookingServices services : CustomerUtils.newBookingServicesList) {
                        jobTime = jobTime + services.getEstimate_hours();
                    }
                }
            }
        } catch (Exception e) {
            // An exception is recorded and the sum so far is returned.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return jobTime;
    }

    @Override
    public void setDateToPicker(DateTime time) {
    }

    @Override
    public void onTimeSelected(String mSelectedTime) {
        try {
            // Converts the 12-hour text to 24-hour and parses it again, so only its hour and
            // minute are used; for example "02:30 PM" becomes 14:30.
            SimpleDateFormat inTimeFormat = new SimpleDateFormat("hh:mm a");
            Date inDate = inTimeFormat.parse(mSelectedTime);
            SimpleDateFormat outTimeFormat = new SimpleDateFormat("HH:mm");
            String timeOut = outTimeFormat.format(inDate);
            Date startDate = CustomerUtils.sdfTime24Hours.parse(timeOut);
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startDate);
            // New calendar instances replace the old ones, taking the day from selectedDate with
            // seconds zeroed.
            utilStartDate = Calendar.getInstance();
            utilStartDate.setTime(selectedDate);
            utilStartDate.set(Calendar.HOUR_OF_DAY, startCal.get(Calendar.HOUR_OF_DAY));
            utilStartDate.set(Calendar.MINUTE, startCal.get(Calendar.MINUTE));
            utilStartDate.set(Calendar.SECOND, 0);
            utilStartDate.set(Calendar.MILLISECOND, 0);
            // The cast truncates: 2.25 hours gives 135 minutes, so a 14:30 start ends at 16:45,
            // while 1.333 hours gives 79 minutes.
            int intMinInterval = (int) (jobTimeInterval * 60);
            utilEndDate = Calendar.getInstance();
            utilEndDate.setTime(utilStartDate.getTime());
            utilEndDate.set(Calendar.SECOND, 0);
            utilEndDate.set(Calendar.MILLISECOND, 0);
            utilEndDate.add(Calendar.MINUTE, intMinInterval);
            String startTime = sdfTimeFormat.format(utilStartDate.getTime());
            String endTime = sdfTimeFormat.format(utilEndDate.getTime());
            // The label shows the date on one line and the start and end times below it.
            String time = sdfDateFormat.format(utilStartDate.getTime()) + "\n" + startTime + " - " + endTime;
            tv_est_time.setText(time);
        } catch (Exception e) {
            // A parse failure leaves the previous start, end and label unchanged.
            e.printStackTrace();
        }
    }

    public void changeBookingTime() {
        // The form post runs on a background thread and sends the current start and end in the
        // format CustomerUtils sends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("booking_id", "" + bookingID);
                    builder.add("customer_id", "" + customerID);
                    builder.add("access_token", "" + access_token);
                    builder.add("booking_start", "" + CustomerUtils.sdfDateTimeToSend.format(utilStartDate.getTime()));
                    builder.add("booking_end", "" + CustomerUtils.sdfDateTimeToSend.format(utilEndDate.getTime()));
                    builder.add("return_merged_visits", "" + 1);
                    builder.add("os", "android");
                    builder.add("s3", "1");
                    builder.add("new_number_format", "1");
                    // The base visit is changed without multipleDay_id; any other visit names
                    // itself with id_bookingDate.
                    if (!is_base) {
                        builder.add("multipleDay_id", "" + id_bookingDate);
                    }
                    final MsgProfileResponse confirmBookingByCustomer = RequestWrapper.getChangeBookingTime(builder.build());
                    // A null or unauthorised response shows the generic server error message.
                    if (confirmBookingByCustomer != null && confirmBookingByCustomer.getAuthrezed()) {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // On success the message is shown, the caller refreshes
                                        // and the dialog closes; on error the OK button is
                                        // restored, the message is shown and cancel is enabled
                                        // again.
                                        switch (confirmBookingByCustomer.getType()) {
                                            case success:
                                                try {
                                                    message = "" + confirmBookingByCustomer.getMsg();
                                                    MsgWrapper.MsgShowValidationDialog(message);
                                                    if (callBack != null) {
                                                        callBack.onRefresh();
                                                    }
                                                    dismissAllowingStateLoss();
                                                } catch (Exception exp) {
                                                    exp.printStackTrace();
                                                }
                                                break;
                                            case error:
                                                try {
                                                    MsgWrapper.dismissRingProgress(pb_load, tv_ok);
                                                    message = "" + confirmBookingByCustomer.getMsg();
                                                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error), message);
                                                    tv_cancel.setEnabled(true);
                                                } catch (Exception exp) {
                                                    exp.printStackTrace();
                                                }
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
                    // After each completed request, whatever its result, the OK progress is
                    // cleared and cancel is enabled again.
                    MsgWrapper.dismissRingProgress(pb_load, tv_ok);
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_cancel.setEnabled(true);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // After an exception cancel is still re-enabled so the dialog can be closed.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_cancel.setEnabled(true);
                            }
                        });
                    }
                }
            }
        }).start();
    }

}
