/*
 * Backs the finish-job screen: it collects a finish time from a disabled time picker, an optional
 * note, an on-site client name, and a proposed next visit (date plus start and end times).
 * onCreate reads the status and booking id from the arguments, onCreateView binds the views, and
 * afterViews loads the booking and wires every listener. The shared startCalendar and endCalendar
 * are edited by the pickers, shown in the customer-time label and handed out as live objects by
 * the save getters. A host that calls setNote or setOnBackPress must do so before the view is
 * built, because only afterViews reads them.
 */
package au.jallemex.app.fragment.bookingdetials.finishJob;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddEditNoteDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class FinishTimeBookingDetailsFragment extends Fragment {
    private LinearLayout ll_add_visit;
    private LinearLayout ll_spinner_date;
    private LinearLayout ll_spinner_start_time;
    private LinearLayout ll_spinner_end_time;
    private TextView tv_date;
    private TextView tv_start_time;
    private TextView tv_end_time;
    private TextView tv_time_at_customer;
    private TextView tv_your_timezone;
    private TextView tv_local_time_for_customer;
    private TimePicker tp_end_job;

    private TextView tv_add_note;
    private TextView tv_reset;
    private TextView tv_remove_note;
    private LinearLayout ll_note;
    private TextView tv_note;
    private EditText ed_on_site_client_name;

    private Booking booking;
    private String note;
    /**
     * Compared case-insensitively with the in-process status label to decide whether the add-visit
     * row is shown, and mapped to the accent colour in setColors.
     */
    private String Status;
    private int booking_id;
    private ViewGroup ll_changed_time;
    /**
     * When set, afterViews leaves both calendars as they are instead of seeding them again, so a
     * visit picked earlier survives the view being rebuilt.
     */
    private boolean onBackPress;

    /**
     * Both calendars start at the moment the fragment is constructed; afterViews later moves them
     * to the proposed visit window.
     */
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar endCalendar = Calendar.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, Status stays null and booking_id stays 0, and the booking lookup in
        // afterViews uses id 0.
        if (getArguments() != null) {
            try {
                Status = getArguments().getString("Status");
                booking_id = getArguments().getInt("booking_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_finish_job_finish_time, container, false);
        tp_end_job = view.findViewById(R.id.tp_end_job);
        // Disabled, so the user cannot turn it; saveFinishTime reads whatever it shows, which is
        // its initial value or the time the reset link sets.
        tp_end_job.setEnabled(false);
        ll_changed_time = view.findViewById(R.id.ll_changed_time);
        tv_reset = view.findViewById(R.id.tv_reset);
        tv_add_note = view.findViewById(R.id.tv_add_note);
        tv_remove_note = view.findViewById(R.id.tv_remove_note);
        ll_note = view.findViewById(R.id.ll_note);
        tv_note = view.findViewById(R.id.tv_note);
        ed_on_site_client_name = view.findViewById(R.id.ed_on_site_client_name);
        ll_add_visit = view.findViewById(R.id.ll_add_visit);
        ll_spinner_date = view.findViewById(R.id.ll_spinner_date);
        ll_spinner_start_time = view.findViewById(R.id.ll_spinner_start_time);
        ll_spinner_end_time = view.findViewById(R.id.ll_spinner_end_time);
        tv_date = view.findViewById(R.id.tv_date);
        tv_start_time = view.findViewById(R.id.tv_start_time);
        tv_end_time = view.findViewById(R.id.tv_end_time);
        tv_time_at_customer = view.findViewById(R.id.tv_time_at_customer);
        tv_your_timezone = view.findViewById(R.id.tv_your_timezone);
        tv_local_time_for_customer = view.findViewById(R.id.tv_local_time_for_customer);
        // Runs only after every view is bound, because the listeners, setColors and the note
        // restore all touch these fields.
        afterViews();
        return view;
    }

    public void afterViews() {
        // The loaded booking is shared by the note dialogs, setTimeAtCustomer and
        // checkHaveFutureVisits.
        booking = Booking.getByID(booking_id);


        tv_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset moves the picker to the current local hour and minute; API 23 and later
                // use setHour and setMinute, older versions use the deprecated setter pair.
                Calendar cal = Calendar.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tp_end_job.setMinute(cal.get(Calendar.MINUTE));
                    tp_end_job.setHour(cal.get(Calendar.HOUR_OF_DAY));
                } else {
                    tp_end_job.setCurrentMinute(cal.get(Calendar.MINUTE));
                    tp_end_job.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                }
                // Clears only the stored note field, which is read again on the next afterViews;
                // the note already on screen in tv_note is left as it is.
                note = "";
            }
        });
        ll_changed_time.setVisibility(View.VISIBLE);
        tp_end_job.setVisibility(View.VISIBLE);

        tv_add_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog receives the note views so it can fill tv_note and switch the
                    // add, remove and note views itself, and it is shown through the last
                    // activity's fragment manager.
                    AddEditNoteDialog.getInstance(booking, tv_add_note, tv_remove_note, tv_note, ll_note).show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddNote");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        tv_remove_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This undoes the visibility state that afterViews sets when a note exists;
                // because tv_note is emptied, saveNote then returns "".
                tv_remove_note.setVisibility(View.GONE);
                ll_note.setVisibility(View.GONE);
                tv_add_note.setVisibility(View.VISIBLE);
                tv_note.setText("");
            }
        });

        ll_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Editing passes the text currently shown so the dialog opens pre-filled with
                    // it.
                    AddEditNoteDialog.getInstance(booking, tv_note.getText().toString(), tv_add_note, tv_remove_note, tv_note, ll_note).show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddNote");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        setColors();

        // Seeds the next visit as this time tomorrow, lasting three hours; for example, at 14:20
        // today, start becomes 14:20 tomorrow and end becomes 17:20 tomorrow.
        if (!onBackPress) {
            startCalendar.add(Calendar.DATE, 1);
            endCalendar.setTime(startCalendar.getTime());
            endCalendar.add(Calendar.HOUR_OF_DAY, 3);
        }

        tv_date.setText(Utils.getDateFormat(false).format(startCalendar.getTime()));
        tv_start_time.setText(Utils.getTimeFormat().format(startCalendar.getTime()));
        tv_end_time.setText(Utils.getTimeFormat().format(endCalendar.getTime()));

        setTimeAtCustomer();

        ll_spinner_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DatePickerDialog datePicker = new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Only the start's date fields change and the end keeps its offset
                            // from the start, so the chosen start and end times of day are kept.
                            long visitLength = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
                            startCalendar.set(Calendar.YEAR, year);
                            startCalendar.set(Calendar.MONTH, monthOfYear);
                            startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + visitLength);

                            // Both the chosen day and today are truncated to midnight, so the
                            // strict comparison accepts only tomorrow or later; choosing today
                            // sets the past-date error on tv_date.
                            Calendar select = Calendar.getInstance();
                            select.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            select.set(Calendar.HOUR_OF_DAY, 0);
                            select.set(Calendar.MINUTE, 0);
                            select.set(Calendar.SECOND, 0);
                            select.set(Calendar.MILLISECOND, 0);


                            Calendar today = Calendar.getInstance();
                            today.set(Calendar.HOUR_OF_DAY, 0);
                            today.set(Calendar.MINUTE, 0);
                            today.set(Calendar.SECOND, 0);
                            today.set(Calendar.MILLISECOND, 0);

                            if (select.getTime().compareTo(today.getTime()) > 0) {
                                tv_date.setError(null);
                            } else {
                                tv_date.setError(getResources().getString(R.string.can_not_be_past_date));
                            }
                            // The label is updated even when the error is shown, so the invalid
                            // date stays visible next to its message.
                            tv_date.setText(Utils.getDateFormat(false).format(startCalendar.getTime()));
                            setTimeAtCustomer();
                        }
                    }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));

                    // The minimum date is this moment tomorrow minus one second, which keeps today
                    // and earlier days unselectable in the picker.
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DAY_OF_MONTH, 1);
                    datePicker.getDatePicker().setMinDate(c.getTimeInMillis() - 1000);

                    datePicker.show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e2);
                }
            }
        });


        ll_spinner_start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Seconds and milliseconds are zeroed so the comparison with
                            // endCalendar uses whole minutes only; the full date is compared, not
                            // just the clock time.
                            startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            startCalendar.set(Calendar.MINUTE, minute);
                            startCalendar.set(Calendar.SECOND, 0);
                            startCalendar.set(Calendar.MILLISECOND, 0);
                            // The start must be strictly before the end; with the end at 17:20,
                            // choosing 17:20 or 18:00 puts the error on the start label, while a
                            // valid choice clears the errors on both labels.
                            if (startCalendar.getTimeInMillis() < endCalendar.getTimeInMillis()) {
                                tv_start_time.setText(Utils.getTimeFormat().format(startCalendar.getTime()));
                                tv_start_time.setError(null);
                                tv_end_time.setError(null);
                            } else {
                                tv_start_time.setText(Utils.getTimeFormat().format(startCalendar.getTime()));
                                tv_start_time.setError(getResources().getString(R.string.invalid_date));
                            }
                            setTimeAtCustomer();
                        }
                    }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), false).show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e1);
                }
            }
        });

        ll_spinner_end_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Mirrors the start-time handler: here the end time is set, and an end
                            // at or before the start puts the error on the end label.
                            endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            endCalendar.set(Calendar.MINUTE, minute);
                            endCalendar.set(Calendar.SECOND, 0);
                            endCalendar.set(Calendar.MILLISECOND, 0);

                            if (startCalendar.getTimeInMillis() < endCalendar.getTimeInMillis()) {
                                tv_end_time.setText(Utils.getTimeFormat().format(endCalendar.getTime()));
                                tv_end_time.setError(null);
                                tv_start_time.setError(null);
                            } else {
                                tv_end_time.setText(Utils.getTimeFormat().format(endCalendar.getTime()));
                                tv_end_time.setError(getResources().getString(R.string.invalid_date));
                            }
                            setTimeAtCustomer();
                        }
                    }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), false).show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e1);
                }
            }
        });

        try {
            // The add-visit row is shown only when the job is in process and the booking has no
            // future visits; any exception lands in the catch below and leaves the row as laid
            // out.
            if (!checkHaveFutureVisits() && Status.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.statustabs_inprocess))) {
                ll_add_visit.setVisibility(View.VISIBLE);
            } else {
                ll_add_visit.setVisibility(View.GONE);
            }

            // Restores a note that setNote stored before the view was built, using the same
            // visibility state the note dialog produces.
            if (note != null && !note.equalsIgnoreCase("")) {
                tv_add_note.setVisibility(View.GONE);
                tv_remove_note.setVisibility(View.VISIBLE);
                ll_note.setVisibility(View.VISIBLE);
                tv_note.setText(note);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown only for virtual bookings: both calendars are formatted in the booking's time zone
     * with the logged-in user's date and time patterns, next to the device's own zone id.
     */
    private void setTimeAtCustomer() {
        if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
            tv_time_at_customer.setVisibility(View.VISIBLE);
            tv_your_timezone.setVisibility(View.VISIBLE);
            tv_local_time_for_customer.setVisibility(View.VISIBLE);

            tv_your_timezone.setText(getString(R.string.time_zone_title) + " (" + TimeZone.getDefault().getID() + ")");

            // TimeZone.getTimeZone falls back to GMT when the booking's id is not recognised, so
            // the label still renders.
            TimeZone bookingTimeZone = TimeZone.getTimeZone(booking.getTimezone());
            StringBuilder time = new StringBuilder();

            SimpleDateFormat sdfDate = new SimpleDateFormat(MainApplication.loginUser.getDate_format(), Locale.US);
            SimpleDateFormat sdfTime = new SimpleDateFormat(MainApplication.loginUser.getTime_format(), Locale.US);

            sdfDate.setTimeZone(bookingTimeZone);
            sdfTime.setTimeZone(bookingTimeZone);

            String startTimeDate = sdfDate.format(startCalendar.getTime());
            String tpJobTimeStartStr = sdfTime.format(startCalendar.getTime());
            String tpJobTimeEndStr = sdfTime.format(endCalendar.getTime());


            // Show the customer's date only when it differs from the local date
            if (!startTimeDate.equalsIgnoreCase(MainApplication.sdfDateFormat.format(startCalendar.getTime()))) {
                time.append(startTimeDate).append("\n");
            }
            // Produces, for example, "09:00 - 12:00 (Europe/London)", preceded by the customer's
            // date on its own line when that date differs.
            time.append(tpJobTimeStartStr).append(" - ").append(tpJobTimeEndStr).append(" ").append("(").append(bookingTimeZone.getID()).append(")");
            tv_time_at_customer.setText(time);
        } else {
            // Non-virtual bookings, and bookings with no business type, hide all three
            // customer-time views.
            tv_your_timezone.setVisibility(View.GONE);
            tv_time_at_customer.setVisibility(View.GONE);
            tv_local_time_for_customer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false both when the booking is null and when the lookup throws, so in those cases
     * the add-visit row can still appear for an in-process job.
     */
    private boolean checkHaveFutureVisits() {
        try {
            if (booking != null) {
                return !BookingMultipleDays.getFutureVisitsByDateTime(booking.getId()).isEmpty();
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only stores the value; it reaches the screen only if afterViews runs afterwards.
     */
    public void setNote(String note) {
        try {
            this.note = note;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the note shown on screen, trimmed, rather than the stored note field; returns ""
     * before the view exists.
     */
    public String saveNote() {
        try {
            if (tv_note != null) {
                return tv_note.getText().toString().trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns "" before the view exists; otherwise the entered client name, trimmed.
     */
    public String saveOnSiteClientName() {
        try {
            if (ed_on_site_client_name != null && ed_on_site_client_name.getText() != null) {
                return ed_on_site_client_name.getText().toString().trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the live calendar, not a copy, so later picker changes are visible to a caller that
     * keeps the reference.
     */
    public Calendar saveNewStartTime() {
        return startCalendar;
    }


    public Calendar saveNewEndTime() {
        return endCalendar;
    }

    /**
     * Builds the finish time from today's date and the picker's hour and minute, keeping the
     * current seconds and milliseconds; at 17:02:37 with the picker on 16:45 it yields today at
     * 16:45:37.
     */
    public Calendar saveFinishTime() {
        Calendar job_finishCalendar = Calendar.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            job_finishCalendar.set(Calendar.HOUR_OF_DAY, tp_end_job.getHour());
            job_finishCalendar.set(Calendar.MINUTE, tp_end_job.getMinute());
        } else {
            job_finishCalendar.set(Calendar.HOUR_OF_DAY, tp_end_job.getCurrentHour());
            job_finishCalendar.set(Calendar.MINUTE, tp_end_job.getCurrentMinute());
        }
        return job_finishCalendar;
    }

    /**
     * The null check lets setColors(String) be called before the view exists; the status is then
     * only stored and applied when afterViews calls this.
     */
    private void setColors() {
        int color = AllowedBookingStatus.getColorByStatus(Status);
        if (tv_add_note != null) {
            tv_add_note.setTextColor(color);
            tv_remove_note.setTextColor(color);
        }
    }

    public void setColors(String status) {
        this.Status = status;
        setColors();
    }

    /**
     * Must be called before afterViews runs, for example before the fragment's view is recreated,
     * for the existing visit window to be kept.
     */
    public void setOnBackPress() {
        onBackPress = true;
    }
}
