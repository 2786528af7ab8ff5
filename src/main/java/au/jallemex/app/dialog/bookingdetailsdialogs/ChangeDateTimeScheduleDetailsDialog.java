/*
 * Shows a dialog that lets the user move one scheduled visit of a booking to a new date, start
 * time and end time, then sends the change to the server. setData loads the booking, and
 * onCreateDialog builds the view and calls setVisitData, which copies the visit's current start
 * and end into startCalendar and endCalendar; every picker then edits those two calendars in
 * place. The date and time pickers keep two error flags and the submit button's enabled state in
 * step, and each change refreshes the customer-local time line shown for virtual bookings. On
 * submit, editVisit formats the two calendars on a background thread and posts them with the visit
 * ids. Back on the UI thread it saves any returned bookings, notifies the host activity through
 * AddNextScheduleVisitCallBack and closes the dialog.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.bookingDetails.AddEditScheduledVisitResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.PartOfDay;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.FormBody;

import org.json.JSONArray;

/**
 * The refreshed booking only reaches the screen and local storage when the hosting activity
 * implements AddNextScheduleVisitCallBack.
 */
public class ChangeDateTimeScheduleDetailsDialog extends DialogFragment {

    /**
     * Ids passed to newInstance; together with is_base they select the visit record that
     * setVisitData loads.
     */
    private int booking_multiple_days_id,booking_id;
    private TextView tv_date, tv_start_time, tv_end_time,tv_time_at_customer,tvSubmit,tv_error,tv_service_title,tv_your_timezone;
    private ViewGroup ll_local_time_for_customer;
    private Spinner spPartOfDay;
    private ArrayAdapter<PartOfDay> partOfDayArrayAdapter;
    private ViewGroup ll_service_title;
    private Spinner sp_service_title;

    /**
     * dateErrorFlag is true while the chosen date is before today, and endTimeErrorFlag while the
     * start is not before the end; the submit handler refuses to send while either is set.
     */
    private boolean dateErrorFlag, endTimeErrorFlag;
    /**
     * Hold the visit's start and end as edited in the dialog. The date picker writes the same
     * year, month and day into both, while each time picker changes only its own hour and minute,
     * so the two normally differ only in time of day.
     */
    private Calendar startCalendar = Calendar.getInstance(), endCalendar = Calendar.getInstance();
    /**
     * The visit being edited, set by setVisitData; editVisit reads its service id, visit ids,
     * clone, visited and base values from it.
     */
    private BookingMultipleDays bookingMultipleDays;
    private Booking booking;

    /**
     * Host activity to notify after a successful save; null when the activity does not implement
     * the interface.
     */
    private AddNextScheduleVisitCallBack listener;
    /**
     * Services on the booking that are assigned to the logged-in contractor and not marked for
     * products; rebuilt on each setVisitData call.
     */
    List<BookingService> serviceList =new ArrayList<BookingService>();
    private ProgressBar pb_loading;
    /**
     * Passed through to BookingMultipleDays.getByID to choose which visit record is loaded.
     */
    private boolean is_base;


    //create new instance of this dialog
    public static ChangeDateTimeScheduleDetailsDialog newInstance(int booking_multiple_days_id,boolean is_base,int booking_id) {
        // The ids are kept in fields through setData and also in the fragment's arguments Bundle,
        // so a recreated dialog can restore them.
        ChangeDateTimeScheduleDetailsDialog changeDateTimeScheduleDetailsDialog = new ChangeDateTimeScheduleDetailsDialog();
        changeDateTimeScheduleDetailsDialog.setData(booking_multiple_days_id,is_base,booking_id);
        Bundle args = new Bundle();
        args.putInt("booking_multiple_days_id", booking_multiple_days_id);
        args.putBoolean("is_base", is_base);
        args.putInt("booking_id", booking_id);
        changeDateTimeScheduleDetailsDialog.setArguments(args);
        return changeDateTimeScheduleDetailsDialog;
    }

    public void setData(int booking_multiple_days_id,boolean is_base,int booking_id) {
        this.booking_id = booking_id;
        this.is_base=is_base;
        this.booking_multiple_days_id = booking_multiple_days_id;
        // The booking is looked up once, when the data is set and before any view exists.
        booking = Booking.getByID(booking_id);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && getArguments() != null) {
            setData(getArguments().getInt("booking_multiple_days_id"), getArguments().getBoolean("is_base"), getArguments().getInt("booking_id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // keep the soft keyboard hidden when the dialog opens
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // View
        View view = View.inflate(getActivity(), R.layout.dialog_change_date_time_schedule, null);

        tvSubmit = (TextView) view.findViewById(R.id.tv_submit);
        pb_loading = (ProgressBar) view.findViewById(R.id.pb_loading);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);

        LinearLayout ll_spinner_date = (LinearLayout) view.findViewById(R.id.ll_spinner_date);
        LinearLayout ll_spinner_start_time = (LinearLayout) view.findViewById(R.id.ll_spinner_start_time);
        LinearLayout ll_spinner_end_time = (LinearLayout) view.findViewById(R.id.ll_spinner_end_time);

        ll_service_title =  view.findViewById(R.id.ll_service_title);
        // The service selector row and spinner start hidden, and nothing in this dialog shows them
        // again.
        ll_service_title.setVisibility(View.GONE);

        tv_date = (TextView) view.findViewById(R.id.tv_date);
        tv_start_time = (TextView) view.findViewById(R.id.tv_start_time);
        tv_end_time = (TextView) view.findViewById(R.id.tv_end_time);
        tv_service_title=  view.findViewById(R.id.tv_service_title);
        sp_service_title =  view.findViewById(R.id.sp_service_title);
        sp_service_title.setVisibility(View.GONE);
        tv_error = (TextView) view.findViewById(R.id.tv_error);

        SwitchCompat switchNoSpecifiedTime = view.findViewById(R.id.switchNoSpecifiedTime);
        ViewGroup llFromToTime = view.findViewById(R.id.llFromToTime);
        ViewGroup llPartOfDay = view.findViewById(R.id.llPartOfDay);
        spPartOfDay = view.findViewById(R.id.spPartOfDay);

        tv_time_at_customer=view.findViewById(R.id.tv_time_at_customer);
        ll_local_time_for_customer=view.findViewById(R.id.ll_local_time_for_customer);
        tv_your_timezone=view.findViewById(R.id.tv_your_timezone);

        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_msg = view.findViewById(R.id.tv_msg);

        try {
            // Loads the visit and fills the calendars and labels before any listener is attached,
            // so every picker opens on the visit's current values. An exception anywhere in this
            // block is caught below, which skips attaching the picker and submit listeners that
            // follow; cancel is still attached there.
            setVisitData(BookingMultipleDays.getByID(booking_multiple_days_id,is_base,booking_id));

            // For a booking still in the to-schedule status, the title and message switch to the
            // scheduling wording; the status is compared case-insensitively with the
            // untranslatable string resource.
            if (booking != null && booking.getStatus() != null && booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {
                tv_title.setText(getString(R.string.schedule_booking));
                tv_msg.setText(getString(R.string.msg_for_scheduled_visits));
            }

            // on start date spinner clicked listener
            ll_spinner_date.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            // The picked date goes into both calendars, so start and end stay on
                            // the same day while their hours and minutes are kept.
                            startCalendar.set(Calendar.YEAR, year);
                            startCalendar.set(Calendar.MONTH, month);
                            startCalendar.set(Calendar.DATE, dayOfMonth);

                            endCalendar.set(Calendar.YEAR, year);
                            endCalendar.set(Calendar.MONTH, month);
                            endCalendar.set(Calendar.DATE, dayOfMonth);

                            // check to prevent selecting past date
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(year, month, dayOfMonth,0,0,0);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);

                            Calendar currentCalendar = Calendar.getInstance();
                            currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
                            currentCalendar.set(Calendar.MINUTE, 0);
                            currentCalendar.set(Calendar.SECOND, 0);
                            currentCalendar.set(Calendar.MILLISECOND, 0);

                            if (calendar.getTime().compareTo(currentCalendar.getTime()) >= 0) {
                                dateErrorFlag = false;
                                tv_date.setError(null);
                                // Passing the date check re-enables submit even if
                                // endTimeErrorFlag is still set; the submit handler checks both
                                // flags, so an invalid time still blocks sending.
                                tvSubmit.setEnabled(true);
                                setBookingColorEnableDisable(tvSubmit, true);
                            } else {
                                tv_date.setError(getResources().getString(R.string.can_not_be_past_date));
                                dateErrorFlag = true;
                                tvSubmit.setEnabled(false);
                                setBookingColorEnableDisable(tvSubmit, false);

                            }
                            tv_date.setText(Utils.getDateFormat(false).format(startCalendar.getTime()));
                            setTimeAtCustomer();

                        }
                    }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DATE));
                    // The picker itself blocks days before today by setting its minimum to one
                    // second before the current time; the check above still runs on whatever it
                    // returns.
                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    datePickerDialog.show();
                }
            });

            // on from start_time spinner clicked listener
            ll_spinner_start_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Seconds and milliseconds are cleared, so comparisons and the sent
                            // time use whole minutes.
                            startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            startCalendar.set(Calendar.MINUTE, minute);
                            startCalendar.set(Calendar.SECOND, 0);
                            startCalendar.set(Calendar.MILLISECOND, 0);
                            // The start must be strictly earlier than the end on the shared date.
                            // For example, with an end of 13:00, choosing 14:00 or 13:00 sets the
                            // error and disables submit, while 12:30 clears the errors on both
                            // time labels.
                            if (startCalendar.getTimeInMillis() < endCalendar.getTimeInMillis()) {

                                tv_start_time.setText(Utils.getTimeFormat().format(startCalendar.getTime()));
                                tv_start_time.setError(null);
                                tv_end_time.setError(null);
                                endTimeErrorFlag = false;
                                tvSubmit.setEnabled(true);
                                setBookingColorEnableDisable(tvSubmit, true);
                            } else {
                                // The chosen time is shown even when invalid, so the user sees
                                // which value raised the error.
                                tv_start_time.setText(Utils.getTimeFormat().format(startCalendar.getTime()));
                                tv_start_time.setError(getResources().getString(R.string.invalid_date));
                                endTimeErrorFlag = true;
                                tvSubmit.setEnabled(false);
                                setBookingColorEnableDisable(tvSubmit, false);
                            }

                            // The customer-local line is refreshed in both outcomes.
                            setTimeAtCustomer();


                        }
                    }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), false).show();
                }
            });

            // on from end_time spinner clicked listener
            ll_spinner_end_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Mirrors the start picker; endTimeErrorFlag is shared, so correcting
                            // either time clears an error raised by the other.
                            endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            endCalendar.set(Calendar.MINUTE, minute);
                            endCalendar.set(Calendar.SECOND, 0);
                            endCalendar.set(Calendar.MILLISECOND, 0);
                            if (startCalendar.getTimeInMillis() < endCalendar.getTimeInMillis()) {

                                tv_end_time.setText(Utils.getTimeFormat().format(endCalendar.getTime()));
                                tv_end_time.setError(null);
                                tv_start_time.setError(null);
                                endTimeErrorFlag = false;
                                tvSubmit.setEnabled(true);
                                setBookingColorEnableDisable(tvSubmit, true);
                            } else {
                                tv_end_time.setText(Utils.getTimeFormat().format(endCalendar.getTime()));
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



            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes without sending, and the edited calendars are discarded with the
                    // dialog.
                    dismissAllowingStateLoss();
                }
            });


            tvSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sending requires that neither error flag is set and that
                    // MainApplication.isConnected is true; with a flag set the tap does nothing,
                    // and offline it shows the no-connection message.
                    if (!endTimeErrorFlag && !dateErrorFlag) {
                        if(MainApplication.isConnected){
                            editVisit();
                        }else {
                            MsgWrapper.MsgNoInternetConnection();
                        }


                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissAllowingStateLoss();
                }
            });
        }

        // create our new dialog
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        // Touches outside do not close it, so only cancel or a finished request dismisses it.
        dialog.setCanceledOnTouchOutside(false);

        // remove the title bar
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        try {

            // The submit text takes the colour tied to the booking's status; any failure, such as
            // a missing booking, leaves the default colour.
            int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
            tvSubmit.setTextColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.show();

        return dialog;
    }

    private void setTimeAtCustomer() {
        // Only virtual bookings show the customer-local time; for any other business type both the
        // local-time line and the device time-zone label are hidden.
        if (booking.getBusiness_type() != null&& booking.getBusiness_type()== Booking.BusinessType.virtual) {
            ll_local_time_for_customer.setVisibility(View.VISIBLE);
            tv_your_timezone.setVisibility(View.VISIBLE);
            // Labels the device's own zone by its ID, since the pickers work in device time.
            tv_your_timezone.setText(getString(R.string.time_zone_title)+" ("+TimeZone.getDefault().getID()+")");
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown
            // booking zone is shown as GMT.
            TimeZone tz = TimeZone.getTimeZone(booking.getTimezone());
            StringBuilder stringBuilder=new StringBuilder();
            // Uses the logged-in user's date and time patterns with the US locale, shifted to the
            // customer's zone.
            SimpleDateFormat sdfDate=new SimpleDateFormat(MainApplication.loginUser.getDate_format(),Locale.US);
            SimpleDateFormat sdfTime=new SimpleDateFormat(MainApplication.loginUser.getTime_format(),Locale.US);
            sdfDate.setTimeZone(tz);
            sdfTime.setTimeZone(tz);
            String startDate=sdfDate.format(startCalendar.getTime());
            String startTime=sdfTime.format(startCalendar.getTime());
            String endTime=sdfTime.format(endCalendar.getTime());
            // The customer's date is added on its own line only when it differs from the date as
            // MainApplication.sdfDateFormat renders it. For example, a 23:00 start in the device
            // zone can fall on the next day in a zone a few hours ahead, and that date then
            // appears above the times.
            if (!startDate.equalsIgnoreCase(MainApplication.sdfDateFormat.format(startCalendar.getTime()))){
                stringBuilder.append(startDate).append("\n");
            }
            // The line reads start time, a dash, end time and the zone ID in brackets; the end
            // date is never shown.
            stringBuilder.append(startTime).append(" - ").append(endTime).append(" ").append("("+tz.getID()+")");
            tv_time_at_customer.setText(stringBuilder);

        }else {
            ll_local_time_for_customer.setVisibility(View.GONE);
            tv_your_timezone.setVisibility(View.GONE);
        }
    }

     /**
      * Fills spPartOfDay with nine fixed parts of the day, each with 24-hour HH:mm begin and end
      * times. Together they cover every minute of the day without gaps, with Mid-night (00:00 to
      * 00:59) listed last.
      */
     private void setPartOfDaySpinner() {
         final ArrayList<PartOfDay> partOfDays = new ArrayList<>();
         PartOfDay partOfDay;

         partOfDay = new PartOfDay();
         partOfDay.setPart("Early morning/ wee hours");
         partOfDay.setBegin("01:00");
         partOfDay.setEnd("03:59");
         partOfDays.add(partOfDay);

         partOfDay = new PartOfDay();
         partOfDay.setPart("Dawn");
         partOfDay.setBegin("04:00");
         partOfDay.setEnd("05:59");
         partOfDays.add(partOfDay);

         partOfDay = new PartOfDay();
         partOfDay.setPart("Morning");
         partOfDay.setBegin("06:00");
         partOfDay.setEnd("08:59");
         partOfDays.add(partOfDay);

         partOfDay = new PartOfDay();
         partOfDay.setPart("Mid-morning");
         partOfDay.setBegin("09:00");
         partOfDay.setEnd("11:59");
         partOfDays.add(partOfDay);

         partOfDay = new PartOfDay();
         partOfDay.setPart("Noon");
         partOfDay.setBegin("12:00");
         partOfDay.setEnd("13:59");
         partOfDays.add(partOfDay);

         partOfDay = new PartOfDay();
         partOfDay.setPart("Afternoon");
         partOfDay.setBegin("14:00");
         partOfDay.setEnd("15:59");
         partOfDays.add(partOfDay);

         partOfDay = new PartOfDay();
         partOfDay.setPart("Evening");
         partOfDay.setBegin("16:00");
         partOfDay.setEnd("20:59");
         partOfDays.add(partOfDay);

         partOfDay = new PartOfDay();
         partOfDay.setPart("Night");
         partOfDay.setBegin("21:00");
         partOfDay.setEnd("23:59");
         partOfDays.add(partOfDay);

         partOfDay = new PartOfDay();
         partOfDay.setPart("Mid-night");
         partOfDay.setBegin("00:00");
         partOfDay.setEnd("00:59");
         partOfDays.add(partOfDay);

        // ArrayAdapter writes each item's toString() into R.id.tv_title of the item layout; the
        // overrides here only call the superclass.
        partOfDayArrayAdapter = new ArrayAdapter<PartOfDay>(MainApplication.sLastActivity, R.layout.multiple_visit_service_spinner_item, R.id.tv_title, partOfDays) {
             @Override
             public View getView(int position, View convertView, ViewGroup parent) {
                 View view = super.getView(position, convertView, parent);
                 return view;
             }

             @Override
             public int getCount() {
                 return super.getCount();
             }

             @Override
             public View getDropDownView(int position, View convertView, ViewGroup parent) {
                 View view = super.getDropDownView(position, convertView, parent);
                 return view;
             }
         };
         partOfDayArrayAdapter.setDropDownViewResource(R.layout.multiple_visit_service_spinner_item);
         spPartOfDay.setAdapter(partOfDayArrayAdapter);

         spPartOfDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
             @Override
             public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                 try {
                     // The position indexes the same list the adapter was built from, so both must
                     // keep the same order.
                     PartOfDay selectedItem = partOfDays.get(i);
                     Log.i("sssssss", "onItemSelected: "+selectedItem.getPart());

                    if ( selectedItem.getBegin()!=null){
                        // Parses the begin time with Utils.sdfTime24hours and copies only its hour
                        // and minute onto startCalendar, keeping the date. For example, choosing
                        // Noon moves the start to 12:00 and the end to 13:59.
                        Date date= Utils.sdfTime24hours.parse(selectedItem.getBegin());
                        Calendar calendar =Calendar.getInstance();
                        if (date!=null){
                            calendar.setTime(date);
                            startCalendar.set(Calendar.HOUR_OF_DAY,calendar.get(Calendar.HOUR_OF_DAY));
                            startCalendar.set(Calendar.MINUTE,calendar.get(Calendar.MINUTE));
                            Log.i("ssssssssss", "startCalendar onItemSelected: "+"Hour: "+startCalendar.get(Calendar.HOUR_OF_DAY)+"    Minute: "+startCalendar.get(Calendar.MINUTE));


                        }
                    }
                     if ( selectedItem.getEnd()!=null){
                         Date date= Utils.sdfTime24hours.parse(selectedItem.getEnd());
                         Calendar calendar =Calendar.getInstance();

                         if (date!=null){
                             calendar.setTime(date);
                             // This path sets neither error flag nor the time labels, and leaves
                             // seconds as they were.
                             endCalendar.set(Calendar.HOUR_OF_DAY,calendar.get(Calendar.HOUR_OF_DAY));
                             endCalendar.set(Calendar.MINUTE,calendar.get(Calendar.MINUTE));
                             Log.i("ssssssssss", "endCalendar onItemSelected: "+"Hour: "+endCalendar.get(Calendar.HOUR_OF_DAY)+"    Minute: "+endCalendar.get(Calendar.MINUTE));

                         }
                     }

                 } catch (ParseException e) {
                     e.printStackTrace();
                 }


                 }

             @Override
             public void onNothingSelected(AdapterView<?> adapterView) {

             }
         });
    }


    /**
     * Copies the visit's start and end into the calendars and labels, then rebuilds serviceList;
     * bookingMultipleDays must not be null, because its dates are read directly.
     */
    private void setVisitData(BookingMultipleDays bookingMultipleDays) {


        this.bookingMultipleDays = bookingMultipleDays;

        startCalendar.setTime(bookingMultipleDays.getDateStart());
        endCalendar.setTime(bookingMultipleDays.getDateEnd());

        tv_date.setText(Utils.getDateFormat(false).format(bookingMultipleDays.getDateStart()));
        tv_start_time.setText(Utils.getTimeFormat().format(bookingMultipleDays.getDateStart()));
        tv_end_time.setText(Utils.getTimeFormat().format(bookingMultipleDays.getDateEnd()));
        // Runs after the calendars are set, so the customer-local line matches the loaded visit.
        setTimeAtCustomer();
        serviceList.clear();
        if (booking!=null){
            if (booking.getBookingService() != null && !booking.getBookingService().isEmpty()) {
                for(BookingService service: booking.getBookingService()){
                    // Keeps a service only when its contractor id equals the logged-in user's id
                    // and it is not for products.
                    if (service.getContractor_id()== MainApplication.getLoginUser().getUser_id()&& !service.isFor_products()){
                        serviceList.add(service);
                    }
                }
            }
        }


    }


    // choose listener from activity
    @Override
    public void onAttach(Activity activity) {
        // Both onAttach overloads take the host as listener only when it implements
        // AddNextScheduleVisitCallBack.
        super.onAttach(activity);
        if (activity instanceof AddNextScheduleVisitCallBack) {
            listener = (AddNextScheduleVisitCallBack) activity;
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AddNextScheduleVisitCallBack) {
            listener = (AddNextScheduleVisitCallBack) context;
        }

    }

    /**
     * Greys out submit by keeping the status colour but setting its alpha to 50 out of 255, about
     * one fifth opacity. Any exception, such as one from a null booking, is printed and leaves the
     * colour unchanged.
     */
    private void setBookingColorEnableDisable(TextView tvSubmit, boolean enabled) {
        try {

            int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
            if (!enabled){
                tvSubmit.setTextColor(ColorUtils.setAlphaComponent(color,50));
            }else {
                tvSubmit.setTextColor(color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Runs the request on a new thread and returns to the UI thread through
     * MainApplication.sLastActivity for the result; without that activity nothing is shown or
     * dismissed afterward.
     */
    private void editVisit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Requires a loaded booking with a non-zero id and a visit with a non-zero
                    // service id; otherwise the server-error message is shown and nothing is sent.
                    if (booking != null && booking.getId() != 0 && bookingMultipleDays != null && bookingMultipleDays.getService_id() != 0) {
                            MsgWrapper.showRingProgress(pb_loading, tvSubmit);
                            // temp_end_calendar is the same object as endCalendar, not a copy, so
                            // the day added below also changes the dialog's end.
                            Calendar temp_end_calendar = endCalendar;

                            FormBody.Builder body = new FormBody.Builder();
                            String start_date, start_time, end_date, end_time;

                            // an end hour before the start hour on the same day means the visit ends on the next day
                            if (temp_end_calendar.get(Calendar.HOUR_OF_DAY) < startCalendar.get(Calendar.HOUR_OF_DAY) && endCalendar.get(Calendar.DATE) == startCalendar.get(Calendar.DATE)) {
                                temp_end_calendar.add(Calendar.DATE,1);
                            }

                            List<String> temp_ids;

                            // The comma-separated original visit ids become a JSON array of
                            // strings, so 12,15 is sent as ["12","15"].
                            temp_ids = new ArrayList<String>(Arrays.asList(bookingMultipleDays.getOriginal_visit_ids_string().split(",")));

                            JSONArray jsonArray = new JSONArray();
                            if (bookingMultipleDays != null) {
                                for (int i = 0; i < temp_ids.size(); i++) {
                                    jsonArray.put(temp_ids.get(i));
                                }
                            }


                            // By default the dates and times are written with the device-zone send
                            // formats.
                            start_date = Utils.sdfDateToSend.format(startCalendar.getTime());
                            start_time = Utils.sdfTimeSecToSend.format(startCalendar.getTime());
                            end_date = Utils.sdfDateToSend.format(temp_end_calendar.getTime());
                            end_time = Utils.sdfTimeSecToSend.format(temp_end_calendar.getTime());
                            Log.i("sssssssss", "addVisit: start_date "+start_date+"      "+start_time);
                            Log.i("sssssssss", "addVisit: end_date "+end_date+"      "+ end_time);
                            // For virtual bookings the same instants are formatted again in the
                            // booking's zone, replacing the values above. The zone set on these
                            // shared Utils formatters stays on them after this call.
                            if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
                                Utils.sdfDateToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                                Utils.sdfTimeSecToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                                start_date = Utils.sdfDateToSendLocal.format(startCalendar.getTime());
                                start_time = Utils.sdfTimeSecToSendLocal.format(startCalendar.getTime());
                                end_date = Utils.sdfDateToSendLocal.format(temp_end_calendar.getTime());
                                end_time = Utils.sdfTimeSecToSendLocal.format(temp_end_calendar.getTime());
                                Log.i("sssssssss", "addVisit:converted start_date "+start_date+"      "+start_time);
                                Log.i("sssssssss", "addVisit:converted end_date "+end_date+"      "+ end_time);
                            }
                            body.add("booking_id", "" + booking.getId());
                            body.add("start_date", start_date);
                            body.add("start_time", start_time);
                            body.add("end_date", end_date);
                            body.add("end_time", end_time);
                            // An empty string is sent when the booking has no timezone.
                            body.add("timezone", booking.getTimezone() != null ? booking.getTimezone() : "");
                            body.add("is_visited", bookingMultipleDays.getIs_visited() + "");
                            body.add("service_id", bookingMultipleDays.getService_id() + "");
                            body.add("break_down_ids", jsonArray.toString());
                            body.add("clone", bookingMultipleDays.getClone() + "");
                            // A base visit is identified by is_base 1 alone; any other visit also
                            // sends its own id as visit_id.
                            if (bookingMultipleDays.is_base()) {
                                body.add("is_base", "1");
                            } else {

                                body.add("is_base", "0");
                                body.add("visit_id", bookingMultipleDays.getId() + "");
                            }
                            // Blocking network call made off the UI thread; a null response skips
                            // both message branches and goes straight to closing the dialog.
                            AddEditScheduledVisitResponse addScheduledVisitResponse = RequestWrapper.editScheduledVisit(body);
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (addScheduledVisitResponse != null && addScheduledVisitResponse.isAuthrezed()) {
                                            switch (addScheduledVisitResponse.getType()) {
                                                case success:

                                                    // Only a non-empty booking list is saved, and only
                                                    // when a listener exists; the first booking in the
                                                    // list is passed on to refresh the schedule.
                                                    if (addScheduledVisitResponse.getBooking() != null && addScheduledVisitResponse.getBooking().getBookings() != null && !addScheduledVisitResponse.getBooking().getBookings().isEmpty()) {
                                                        if (listener != null) {
                                                            Booking.saveBookings(addScheduledVisitResponse.getBooking().getBookings());
                                                            listener.refreshSchedule(addScheduledVisitResponse.getBooking().getBookings().get(0));
                                                        }
                                                    }
                                                    break;
                                                case error:
                                                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), addScheduledVisitResponse.getMsg());
                                                    break;
                                            }

                                        } else if (addScheduledVisitResponse != null && !addScheduledVisitResponse.isAuthrezed()) {
                                            // Unauthorised responses also show the server's
                                            // message.
                                            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), addScheduledVisitResponse.getMsg());

                                        }


                                        // Progress and the dialog are closed after every response,
                                        // whether it succeeded or not.
                                        MsgWrapper.dismissRingProgress(pb_loading, tvSubmit);
                                        dismissAllowingStateLoss();
                                    }
                                });
                            }
                    } else {
                        // Shown when the booking or visit is missing or has a zero id.
                        MsgWrapper.MsgWrongFromServer();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }).start();


    }

}
