/*
 * Collects a period of unavailability from the user and hands the new Unavailable entry to the
 * host through OnAddUnavailableListener. The user sets a start and end date and time or ticks all
 * day, presses Next, enters a title and presses OK. setUnavailableDialog must be called before the
 * fragment's onCreate, because first creation seeds both calendars from that date; after a
 * configuration change, onCreate reads the same fields back from the bundle written by
 * onSaveInstanceState. The pickers in onCreateDialog edit startCalendar and endCalendar in place
 * and check the range again after each change. OK either posts the entry from a worker thread or,
 * when offline, passes it on at once as unsynced.
 */
package au.jallemex.app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetUnavailableResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.interfaces.OnAddUnavailableListener;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.Date;

public class UnavailableDialog extends DialogFragment {

    /**
     * Assigned in onAttach by casting the host. It stays null when the host does not implement the
     * listener, because the ClassCastException is caught there.
     */
    private OnAddUnavailableListener mListener;

    AlertDialog dialog;

    private EditText etTitle;
    private TextView tvNext;
    private TextView tvError;
    TextView tvOk;
    private TextView tvCancel;
    private TextView tvWrongTime;
    private CheckBox cbAllDay;
    private ProgressBar pb_loading;

    private LinearLayout btnPickUnavailableStartDate;
    private LinearLayout btnPickUnavailableEndDate;
    private LinearLayout btnPickUnavailableStartTime;
    private LinearLayout btnPickUnavailableEndTime;
    private LinearLayout llTimeDate;

    private LinearLayout llPostcodeName;


    private TextView btnPickUnavailableStartDateText;
    private TextView btnPickUnavailableEndDateText;
    private TextView btnPickUnavailableStartTimeText;
    private TextView btnPickUnavailableEndTimeText;

    private TextInputLayout til_postcode;

    /**
     * The working range. Pickers change only some fields of these calendars, so date edits and
     * time edits combine, and OK sends exactly what they hold when pressed.
     */
    private Calendar startCalendar;
    private Calendar endCalendar;

    /**
     * Times saved when all day is checked and put back when it is unchecked. They are also written
     * to the saved state, so they must never be null.
     */
    private Date tempStartDate;
    private Date tempEndDate;

    /**
     * Both hold the day passed to setUnavailableDialog. currentDate is the day the all-day option
     * pins the range to, whatever dates were picked.
     */
    private Date date;
    private Date currentDate;

    /**
     * Must run before onCreate on first creation, which passes date to Calendar.setTime.
     */
    public void setUnavailableDialog(Date date) {
        this.date = date;
        this.currentDate = date;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both calendars use the device's default time zone and locale, and every value saved or
        // restored is in that zone.
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();

        // First creation proposes 08:00 to 12:00 on the given day. For example, a date of Tuesday
        // 15:30:20 gives a start of Tuesday 08:00:20 and an end of Tuesday 12:00:20. Only the hour
        // and minute are set, so seconds and milliseconds carry over from date.
        if (savedInstanceState == null) {
            startCalendar.setTime(date);
            startCalendar.set(Calendar.HOUR_OF_DAY, 8);
            startCalendar.set(Calendar.MINUTE, 0);

            endCalendar.setTime(date);
            endCalendar.set(Calendar.HOUR_OF_DAY, 12);
            endCalendar.set(Calendar.MINUTE, 00);

            // Seeded here so that onSaveInstanceState has values to store even if all day is never
            // toggled.
            tempStartDate = startCalendar.getTime();
            tempEndDate = endCalendar.getTime();
        } else {
            // Restore path. The keys must match those in onSaveInstanceState, and a missing key
            // reads back as 0, the start of the epoch.
            startCalendar.setTimeInMillis(savedInstanceState.getLong("startTimeStamp"));
            endCalendar.setTimeInMillis(savedInstanceState.getLong("endTimeStamp"));

            // Each Date is rebuilt from its stored milliseconds, so the restored values are the
            // same instants that were saved.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(savedInstanceState.getLong("date"));
            date = cal.getTime();

            cal = Calendar.getInstance();
            cal.setTimeInMillis(savedInstanceState.getLong("currentDate"));
            currentDate = cal.getTime();

            cal = Calendar.getInstance();
            cal.setTimeInMillis(savedInstanceState.getLong("tempStartDate"));
            tempStartDate = cal.getTime();

            cal = Calendar.getInstance();
            cal.setTimeInMillis(savedInstanceState.getLong("tempEndDate"));
            tempEndDate = cal.getTime();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog opens, and makes the window background
        // transparent so the default dialog background is not drawn behind the content.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The content is not returned here. It is set on the Dialog built in onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent, so the window's setLayout call further down decides the size.
        @SuppressLint("InflateParams") View view = View.inflate(getActivity(), R.layout.unavailable_dialog_layout, null);

        etTitle = view.findViewById(R.id.etUnavailableTitle);
        til_postcode = view.findViewById(R.id.til_postcode);
        tvOk = view.findViewById(R.id.tvOk);
        tvCancel = view.findViewById(R.id.tvCancel);

        btnPickUnavailableStartDate = view.findViewById(R.id.pickUnavailableStartDate);
        btnPickUnavailableStartDateText = view.findViewById(R.id.pickUnavailableStartDateText);
        // After a restore these labels show the saved calendars, not the 08:00 and 12:00 defaults.
        btnPickUnavailableStartDateText.setText(Utils.sdfDateView.format(startCalendar.getTime()));

        btnPickUnavailableEndDate = view.findViewById(R.id.pickUnavailableEndDate);
        btnPickUnavailableEndDateText = view.findViewById(R.id.pickUnavailableEndDateText);
        btnPickUnavailableEndDateText.setText(Utils.sdfDateView.format(endCalendar.getTime()));

        btnPickUnavailableStartTime = view.findViewById(R.id.pickUnavailableStartTime);
        btnPickUnavailableStartTimeText = view.findViewById(R.id.pickUnavailableStartTimeText);
        btnPickUnavailableStartTimeText.setText(Utils.sdfTime24hours.format(startCalendar.getTime()));

        btnPickUnavailableEndTime = view.findViewById(R.id.pickUnavailableEndTime);
        btnPickUnavailableEndTimeText = view.findViewById(R.id.pickUnavailableEndTimeText);
        btnPickUnavailableEndTimeText.setText(Utils.sdfTime24hours.format(endCalendar.getTime()));

        tvWrongTime = view.findViewById(R.id.tvWrongTime);
        tvError = view.findViewById(R.id.erroricon);
        cbAllDay = view.findViewById(R.id.cbAllDay);
        llTimeDate = view.findViewById(R.id.ll_time_date);
        llPostcodeName = view.findViewById(R.id.ll_postcode_name);
        tvNext = view.findViewById(R.id.tv_next);
        pb_loading = view.findViewById(R.id.pb_loading);
        // Moves from the date and time page to the title page and swaps Next for OK. The range
        // checks below disable Next while the start is after the end, so OK cannot be reached from
        // an invalid range.
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    llTimeDate.setVisibility(View.GONE);
                    llPostcodeName.setVisibility(View.VISIBLE);
                    tvNext.setVisibility(View.GONE);
                    tvOk.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
        // Checking all day stores the current start and end in the temp fields, then pins the
        // range to 00:00 to 23:59 on currentDate and hides the time pickers. Unchecking restores
        // the stored times. For example, Mon 09:00 to Wed 17:00 with currentDate on Tue becomes
        // Tue 00:00 to Tue 23:59, and unchecking returns to Mon 09:00 to Wed 17:00.
        cbAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (isChecked) {
                        tempStartDate = startCalendar.getTime();
                        startCalendar.setTime(currentDate);
                        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        startCalendar.set(Calendar.MINUTE, 0);

                        tempEndDate = endCalendar.getTime();
                        endCalendar.setTime(currentDate);
                        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
                        endCalendar.set(Calendar.MINUTE, 59);

                        btnPickUnavailableStartDateText.setText(Utils.sdfDateView.format(startCalendar.getTime()));
                        btnPickUnavailableEndDateText.setText(Utils.sdfDateView.format(endCalendar.getTime()));
                        // The date pickers are disabled while all day is on, so the pinned day
                        // cannot be edited.
                        btnPickUnavailableStartDate.setEnabled(false);
                        btnPickUnavailableEndDate.setEnabled(false);

                        btnPickUnavailableStartTime.setVisibility(View.GONE);
                        btnPickUnavailableEndTime.setVisibility(View.GONE);

                        // A range from 00:00 to 23:59 on the same day always passes the check, so
                        // any earlier error is cleared and Next is enabled again.
                        tvWrongTime.setText("");
                        tvError.setVisibility(View.GONE);
                        tvNext.setEnabled(true);
                        tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                    } else {
                        // The time labels are rewritten because the times were not visible while
                        // all day was on.
                        startCalendar.setTime(tempStartDate);
                        endCalendar.setTime(tempEndDate);
                        btnPickUnavailableStartDateText.setText(Utils.sdfDateView.format(startCalendar.getTime()));
                        btnPickUnavailableEndDateText.setText(Utils.sdfDateView.format(endCalendar.getTime()));
                        btnPickUnavailableStartTimeText.setText(Utils.sdfTime24hours.format(startCalendar.getTime()));
                        btnPickUnavailableEndTimeText.setText(Utils.sdfTime24hours.format(endCalendar.getTime()));
                        btnPickUnavailableStartDate.setEnabled(true);
                        btnPickUnavailableEndDate.setEnabled(true);

                        btnPickUnavailableStartTime.setVisibility(View.VISIBLE);
                        btnPickUnavailableEndTime.setVisibility(View.VISIBLE);

                        // The restored range can be invalid if it was invalid before checking.
                        // There is no else branch because checking already cleared the error
                        // state.
                        if (startCalendar.compareTo(endCalendar) > 0) {
                            tvWrongTime.setVisibility(View.VISIBLE);
                            tvError.setVisibility(View.VISIBLE);
                            tvWrongTime.setText(getResources().getString(R.string.invalid));
                            tvNext.setEnabled(false);
                            tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_be));
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        // Built with the date startCalendar holds while this dialog is built. Later changes to
        // startCalendar, such as all day, do not move the picker.
        @SuppressLint("SetTextI18n") final DatePickerDialog startDatePickerDialog = new DatePickerDialog(
                getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        try {
                            // set(year, month, day) keeps the hour and minute already on the
                            // calendar. The picker's month is zero-based, as Calendar expects, so
                            // the values are used as given.
                            startCalendar.set(year, monthOfYear, dayOfMonth);

                            btnPickUnavailableStartDateText.setText(Utils.sdfDateView.format(startCalendar.getTime()));

                            // The error state is cleared first and set again only if the range
                            // fails. compareTo compares full instants, so 10:00 to 09:00 on the
                            // same day fails while 09:00 to 09:00 passes, because compareTo
                            // returns 0.
                            tvError.setVisibility(View.GONE);
                            tvWrongTime.setText("");
                            tvNext.setEnabled(true);
                            tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));

                            if (startCalendar.compareTo(endCalendar) > 0) {
                                tvWrongTime.setVisibility(View.VISIBLE);
                                tvError.setVisibility(View.VISIBLE);
                                tvWrongTime.setText(getResources().getString(R.string.invalid));
                                tvNext.setEnabled(false);
                                tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_be));
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
                startCalendar.get(Calendar.DAY_OF_MONTH));

        btnPickUnavailableStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startDatePickerDialog.show();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }

        });

        // Mirrors the start date picker, but sets both the error and no-error states explicitly in
        // its two branches.
        @SuppressLint("SetTextI18n") final DatePickerDialog endDatePickerDialog = new DatePickerDialog(
                getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        try {
                            // Keeps the end's hour and minute. Moving the end date before the
                            // start date fails the check even when the end time is later in the
                            // day.
                            endCalendar.set(year, monthOfYear, dayOfMonth);

                            btnPickUnavailableEndDateText.setText(Utils.sdfDateView.format(endCalendar.getTime()));

                            if (startCalendar.compareTo(endCalendar) > 0) {
                                tvWrongTime.setVisibility(View.VISIBLE);
                                tvError.setVisibility(View.VISIBLE);
                                tvWrongTime.setText(getResources().getString(R.string.invalid));
                                tvNext.setEnabled(false);
                                tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_be));
                            } else {
                                tvWrongTime.setVisibility(View.GONE);
                                tvError.setVisibility(View.GONE);
                                tvWrongTime.setText("");
                                tvNext.setEnabled(true);
                                tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH),
                endCalendar.get(Calendar.DAY_OF_MONTH));
        btnPickUnavailableEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    endDatePickerDialog.show();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        // Opens in 24-hour mode because the last argument is true, matching the sdfTime24hours
        // labels.
        final TimePickerDialog startTimePickerDialog = new TimePickerDialog(
                getActivity(),
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, final int hour, final int minutes) {
                        try {
                            // Only the hour and minute change; the date stays. For example, with
                            // start 14 Mar 21:00 and end 14 Mar 22:00, picking a start of 23:00
                            // fails the check.
                            startCalendar.set(Calendar.HOUR_OF_DAY, hour);
                            startCalendar.set(Calendar.MINUTE, minutes);

                            btnPickUnavailableStartTimeText.setText(Utils.sdfTime24hours.format(startCalendar.getTime()));
                            tvWrongTime.setText("");
                            tvWrongTime.setVisibility(View.GONE);
                            tvError.setVisibility(View.GONE);
                            tvNext.setEnabled(true);
                            tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));

                            if (startCalendar.compareTo(endCalendar) > 0) {
                                tvWrongTime.setVisibility(View.VISIBLE);
                                tvError.setVisibility(View.VISIBLE);
                                tvWrongTime.setText(getResources().getString(R.string.invalid));
                                tvNext.setEnabled(false);
                                tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_be));
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE),
                true);
        btnPickUnavailableStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startTimePickerDialog.show();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        // Mirrors the start time picker for endCalendar, with the range check run after the end
        // changes.
        final TimePickerDialog endTimePickerDialog = new TimePickerDialog(
                getActivity(),
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, final int hour, final int minutes) {

                        try {
                            // With the end on the same day as the start, an end time earlier than
                            // the start time disables Next. An end on a later day passes at any
                            // time.
                            endCalendar.set(Calendar.HOUR_OF_DAY, hour);
                            endCalendar.set(Calendar.MINUTE, minutes);

                            btnPickUnavailableEndTimeText.setText(Utils.sdfTime24hours.format(endCalendar.getTime()));

                            if (startCalendar.compareTo(endCalendar) > 0) {
                                tvWrongTime.setVisibility(View.VISIBLE);
                                tvError.setVisibility(View.VISIBLE);
                                tvWrongTime.setText(getResources().getString(R.string.invalid));
                                tvNext.setEnabled(false);
                                tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_be));
                            } else {
                                tvWrongTime.setVisibility(View.GONE);
                                tvError.setVisibility(View.GONE);
                                tvWrongTime.setText("");
                                tvNext.setEnabled(true);
                                tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE),
                true);
        btnPickUnavailableEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    endTimePickerDialog.show();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Built from the title text and the calendars' current instants. The title is not
                // checked, so an empty title is sent as it is.
                final Unavailable unavailable = new Unavailable();
                unavailable.setTitle(etTitle.getText().toString());
                unavailable.setStartDate(startCalendar.getTime());
                unavailable.setEndDate(endCalendar.getTime());

                // The shared connectivity flag chooses the path: a server save on a worker thread,
                // or a local-only entry.
                if (MainApplication.isConnected) {
                    // Online: save on the server, then store locally as synced
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MsgWrapper.showRingProgress(pb_loading, tvOk);
                                // Blocking network call, which is why this branch runs on its own
                                // thread rather than the UI thread.
                                GetUnavailableResponse getUnavailableResponse = RequestWrapper.postSaveUnavailable(unavailable);
                                // A null response, an unauthorised response, or isSuccess other
                                // than 1 adds nothing. The dialog then stays open with an error so
                                // the entry is kept and can be saved again.
                                boolean saved = false;
                                if (getUnavailableResponse != null && getUnavailableResponse.getAuthrezed()) {
                                    if (getUnavailableResponse.getIsSuccess() == 1) {
                                        saved = true;

                                        // From here on the entry used is the one the server
                                        // returned, not the local object built above, and it is
                                        // flagged as synced and online before anyone sees it.
                                        final Unavailable un = getUnavailableResponse.getUnavailable();
                                        un.setIsSynced(1);
                                        un.setIsOnline(1);

                                        // The offline branch applies the same helper to its local
                                        // entry, so both paths pass through it before the listener
                                        // is called.
                                        Unavailable.getDifferenceDateAndUpdateUnavailable(un);

                                        // The listener is called on the UI thread through the last
                                        // recorded activity. If none is recorded, the listener is
                                        // skipped but the dialog still closes.
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {

                                                        if (mListener != null)
                                                            mListener.addUnavailable(un);

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                                // Reached on both success and failure of the request, so the
                                // progress indicator is always dismissed, unless an exception is
                                // thrown first. The dialog closes only after a successful save.
                                MsgWrapper.dismissRingProgress(pb_loading, tvOk);
                                if (saved) {
                                    dismissAllowingStateLoss();
                                } else {
                                    MsgWrapper.MsgServerErrors();
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                    });
                    t.start();
                } else {
                    // Offline: no request is made. The entry is flagged as unsynced and offline,
                    // handed to the listener and the dialog closes straight away.
                    try {

                        unavailable.setIsSynced(0);
                        unavailable.setIsOnline(0);

                        Unavailable.getDifferenceDateAndUpdateUnavailable(unavailable);
                        mListener.addUnavailable(unavailable);
                        dismissAllowingStateLoss();

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }
        });

        // Cancel closes the dialog without calling the listener, so nothing is added.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        // A plain Dialog carries the inflated view. Touches outside do not close it, so the
        // entered range is kept.
        Dialog dialog = new Dialog(getActivity());
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            // requestFeature must run before content is set on the window, so the no-title request
            // comes before setContentView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setContentView(view);
        // Full width and content height, applied after the content view is set.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    /**
     * The androidx onAttach(Context) calls this overload when the host is an activity, so both
     * overloads can run and assign the same listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnAddUnavailableListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            mListener = (OnAddUnavailableListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("startTimeStamp", startCalendar.getTimeInMillis());
        outState.putLong("endTimeStamp", endCalendar.getTimeInMillis());

        // One Calendar is reused for each conversion. Each setTime replaces its whole value, so no
        // field leaks from one key to the next.
        Calendar cal = Calendar.getInstance();

        cal.setTime(date);
        outState.putLong("date", cal.getTimeInMillis());

        cal.setTime(currentDate);
        outState.putLong("currentDate", cal.getTimeInMillis());

        cal.setTime(tempStartDate);
        outState.putLong("tempStartDate", cal.getTimeInMillis());

        cal.setTime(tempEndDate);
        outState.putLong("tempEndDate", cal.getTimeInMillis());
    }
}
