/*
 * Lets the user change the end time of one day of a booking and add a note when the time differs
 * from the stored one. onCreate reads the booking id, the day record id and is_base from the
 * arguments. afterViews, run from onCreateView, loads both records, puts the stored end time on
 * the time picker and wires the listeners. Only the hour and minute can change; the date is always
 * taken from the day record's end date. The reset link, the time listener and the note links share
 * the note views and selectedDate, and the host reads the results back through saveEndTime and
 * saveNote.
 */
package au.jallemex.app.fragment.bookingdetials.startJob;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddEditNoteDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

public class EstimateTimeBookingDetailsFragment extends Fragment {

    Context context;
    /**
     * Panel shown only while the picked time differs from the stored end time.
     */
    public LinearLayout ll_changed_time;
    Booking booking;
    BookingMultipleDays bookingMultipleDays;
    /**
     * Once afterViews runs, holds the stored end date with seconds and milliseconds cleared, so it
     * compares at minute precision; before that it holds the time the fragment was created.
     */
    Calendar selectedDate = Calendar.getInstance();
    TextView tv_reset;
    TextView tv_add_note;
    TextView tv_remove_note;
    LinearLayout ll_note;
    TextView tv_note;
    TimePicker tp_end_job;

    int booking_id;
    int booking_multi_id;
    /**
     * Note passed in through setNote. It is shown only if set before afterViews runs, and a reset
     * or a return to the stored time clears it.
     */
    String note;
    private boolean is_base;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the ids stay 0 and is_base stays false.
        if (getArguments() != null) {
            try {
                booking_id = getArguments().getInt("booking_id");
                booking_multi_id = getArguments().getInt("booking_multi_id");
                is_base = getArguments().getBoolean("is_base");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_job_start_estimate_time, container, false);

        tp_end_job = (TimePicker) view.findViewById(R.id.tp_end_job);
        ll_changed_time = (LinearLayout) view.findViewById(R.id.ll_changed_time);
        tv_reset = (TextView) view.findViewById(R.id.tv_reset);
        tv_add_note = (TextView) view.findViewById(R.id.tv_add_note);
        tv_remove_note = (TextView) view.findViewById(R.id.tv_remove_note);
        ll_note = (LinearLayout) view.findViewById(R.id.ll_note);
        tv_note = (TextView) view.findViewById(R.id.tv_note);
        // Runs only after every view is bound, because afterViews uses all of them.
        afterViews();
        // Return the fragment view/layout
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public void afterViews() {
        // A null booking skips loading the day record and setting the picker, but the listeners
        // below are still attached.
        booking = Booking.getByID(booking_id);
        try {
            if (booking != null) {
                bookingMultipleDays = BookingMultipleDays.getByID(booking_multi_id, is_base, booking_id);
                // Example: a stored end of 14:30:45.123 gives selectedDate 14:30:00.000 on the
                // same day.
                selectedDate.setTime(bookingMultipleDays.getDateEnd());
                selectedDate.set(Calendar.MILLISECOND, 0);
                selectedDate.set(Calendar.SECOND, 0);

                // The picker is set here before the time listener is attached, so this first
                // update does not run onTimeChanged.
                Calendar c = Calendar.getInstance();
                c.setTime(bookingMultipleDays.getDateEnd());
                //set the initial date on picker according selected date
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // setHour and setMinute exist only from API 23; older versions use
                    // setCurrentHour and setCurrentMinute instead.
                    tp_end_job.setMinute(c.get(Calendar.MINUTE));
                    tp_end_job.setHour(c.get(Calendar.HOUR_OF_DAY));
                } else {
                    tp_end_job.setCurrentMinute(c.get(Calendar.MINUTE));
                    tp_end_job.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                }
            }

            // Reset puts the picker and selectedDate back to the stored end time and clears any
            // note. The time listener is attached by then, so the picker setters here can also
            // fire onTimeChanged, which hides the changed-time panel once both values match again.
            tv_reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(bookingMultipleDays.getDateEnd());
                    //set the initial date on picker according selected date
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tp_end_job.setMinute(c.get(Calendar.MINUTE));
                        tp_end_job.setHour(c.get(Calendar.HOUR_OF_DAY));
                    } else {
                        tp_end_job.setCurrentMinute(c.get(Calendar.MINUTE));
                        tp_end_job.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                    }
                    selectedDate.setTime(bookingMultipleDays.getDateEnd());
                    selectedDate.set(Calendar.MILLISECOND, 0);
                    selectedDate.set(Calendar.SECOND, 0);
                    note = "";
                    tv_remove_note.setVisibility(View.GONE);
                    ll_note.setVisibility(View.GONE);
                    tv_add_note.setVisibility(View.VISIBLE);
                    tv_note.setText("");
                }
            });
            // The fragment starts with the panel hidden and the picker shown, since nothing has
            // changed yet.
            ll_changed_time.setVisibility(View.GONE);
            tp_end_job.setVisibility(View.VISIBLE);

            // Gives the note views to the dialog and shows it through the last active activity's
            // fragment manager. A failure is logged and reported to Crashlytics instead of being
            // thrown.
            tv_add_note.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AddEditNoteDialog.getInstance(booking, tv_add_note, tv_remove_note, tv_note, ll_note)
                                .show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddNote");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

            // Hides the note and empties its text, so saveNote then returns an empty string.
            tv_remove_note.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tv_remove_note.setVisibility(View.GONE);
                    ll_note.setVisibility(View.GONE);
                    tv_add_note.setVisibility(View.VISIBLE);
                    tv_note.setText("");
                }
            });

            // Opens the dialog with the current note text, under the EditNote tag.
            ll_note.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AddEditNoteDialog.getInstance(booking, tv_note.getText().toString(), tv_add_note, tv_remove_note, tv_note, ll_note)
                                .show(MainApplication.sLastActivity.getSupportFragmentManager(), "EditNote");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

            tp_end_job.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker timePicker, int hour, int minute) {

                    // A new Calendar replaces selectedDate here, so a Calendar returned earlier by
                    // saveEndTime no longer follows the picker. Example: a stored end of 14:30 and
                    // a pick of 16:05 gives 16:05 on the stored date.
                    selectedDate = Calendar.getInstance();
                    selectedDate.setTime(bookingMultipleDays.getDateEnd());
                    selectedDate.set(Calendar.HOUR_OF_DAY, hour);
                    selectedDate.set(Calendar.MINUTE, minute);
                    selectedDate.set(Calendar.MILLISECOND, 0);
                    selectedDate.set(Calendar.SECOND, 0);

                    // tempCal is the stored end time cleared the same way as selectedDate, so
                    // equality means the user picked the original time again.
                    Calendar tempCal = Calendar.getInstance();
                    tempCal.setTime(bookingMultipleDays.getDateEnd());
                    tempCal.set(Calendar.MILLISECOND, 0);
                    tempCal.set(Calendar.SECOND, 0);

                    // At the stored time, reset turns gray, the panel hides and any note is
                    // dropped. Otherwise reset takes the booking status colour and the panel is
                    // shown.
                    if (selectedDate.equals(tempCal)) {
                        tv_reset.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999));
                        ll_changed_time.setVisibility(View.GONE);
                        note = "";
                        tv_remove_note.setVisibility(View.GONE);
                        ll_note.setVisibility(View.GONE);
                        tv_add_note.setVisibility(View.VISIBLE);
                        tv_note.setText("");
                    } else {
                        tv_reset.setTextColor(AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : ""));
                        ll_changed_time.setVisibility(View.VISIBLE);
                    }
                }
            });

            // The note links take the booking status colour, or the colour for an empty status
            // when no booking was found.
            setColors();

            // Shows a note set through setNote before the view existed. A null or empty note
            // leaves the add-note link showing.
            if (note != null && !note.equalsIgnoreCase("")) {
                tv_add_note.setVisibility(View.GONE);
                tv_remove_note.setVisibility(View.VISIBLE);
                ll_note.setVisibility(View.VISIBLE);
                tv_note.setText(note);
            }
        } catch (Exception e) {
            // Any exception above stops the rest of the setup, so later listeners stay unattached.
            // The exception is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Returns the note text on screen, or an empty string before the view is created.
     */
    public String saveNote() {
        if (tv_note != null)
            return tv_note.getText().toString();
        else
            return "";
    }

    /**
     * Returns the field itself, not a copy.
     */
    public Calendar saveEndTime() {
        return selectedDate;
    }

    private void setColors() {
        int textColor = AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : "");

        tv_add_note.setTextColor(textColor);
        tv_remove_note.setTextColor(textColor);
    }

    public void setNote(String note) {
        this.note = note;
    }
}
