/*
 * Edits an existing unavailable period in a dialog fragment. The host passes the record and a date
 * through setUpdateUnavailableDialog before showing it. onCreate seeds two calendars with the
 * record's start and end, and onCreateDialog builds a form whose pickers, all-day box and Next
 * button edit those calendars while checking that the start is not after the end. Pressing OK
 * copies the title, start and end into the record, picks sync flags from its sync state and the
 * connectivity flag, runs the local update and notifies the listener taken from the host in
 * onAttach. The record and calendars go into the instance-state bundle, so a rotation restores the
 * edit in progress.
 */
package au.jallemex.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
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

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.interfaces.OnUpdateUnavailableListener;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.Date;

public class UpdateUnavailableDialog extends DialogFragment {

    /**
     * Working copies of the period's start and end. Every picker and the all-day box edit these,
     * and only the OK handler copies them back into the record, so Cancel leaves picked times out
     * of it.
     */
    private Calendar startCalendar, endCalendar;
    private EditText etTitle;
    /**
     * The four Text views mirror the calendars as a date or a 24-hour time; tvWrongTime and error
     * show the invalid-range message.
     */
    private TextView btnPickUnavailableStartDateText, btnPickUnavailableEndDateText, btnPickUnavailableStartTimeText, btnPickUnavailableEndTimeText, tvWrongTime;
    private LinearLayout btnPickUnavailableStartDate, btnPickUnavailableEndDate, btnPickUnavailableStartTime, btnPickUnavailableEndTime;
    private TextView cancle;
    private TextView ok;
    private TextView tvNext;
    private CheckBox cbAllDay;
    private LinearLayout llTimeDate;
    private LinearLayout llPostcodeName;
    AlertDialog dialog;
    TextInputLayout til_postcode;
    TextView error;
    private Unavailable oldUn;
    /**
     * Record being edited. It must be set through setUpdateUnavailableDialog before the fragment
     * is created, because on a fresh creation onCreate reads its event id and dates.
     */
    private Unavailable unavailable;

    /**
     * Values the calendars are seeded from on a fresh creation; the start comes from the stored
     * row when one exists.
     */
    private  Date oldStartDate,oldEndDate;
    private Date currentDate;
    private ProgressBar pb_loading;

    public UpdateUnavailableDialog() {
    }

    /**
     * Called by the host before showing. unavailable and oldUn hold the same object reference, so
     * a change made through one is seen through the other.
     */
    public void setUpdateUnavailableDialog(Unavailable unavailable, Date date){
        this.unavailable = unavailable;
        this.oldUn = unavailable;
        this.currentDate = date;


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState.
            unavailable = (Unavailable) savedInstanceState.getSerializable("unavailable");
            startCalendar.setTimeInMillis(savedInstanceState.getLong("startTimeStamp"));
            endCalendar.setTimeInMillis(savedInstanceState.getLong("endTimeStamp"));
            // When the stored row is found, its start overrides the saved start timestamp; the
            // saved end timestamp is kept.
            Unavailable oldUn = Unavailable.getByIdAndIdMain(unavailable.getUnavailable_event_id());
            if(oldUn != null){
                unavailable.setStartDate(oldUn.getStartDate());
                startCalendar.setTimeInMillis(oldUn.getStartDate().getTime());
            }
        } else {
            // Fresh creation: the stored row's start wins over the in-memory start, and the record
            // itself is updated to match.
            Unavailable oldun = Unavailable.getByIdAndIdMain(unavailable.getUnavailable_event_id());
            if(oldun != null){
                oldStartDate = oldun.getStartDate();
                unavailable.setStartDate(oldun.getStartDate());
            }else{
                oldStartDate = unavailable.getStartDate();
            }
            // The end always comes from the record passed in, never from the stored row.
            oldEndDate = unavailable.getEndDate();

            startCalendar.setTime(oldStartDate);
            endCalendar.setTime(oldEndDate);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog opens, even though the title field can
        // take focus.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // Clears the window background so only what the inflated layout draws itself is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the whole form. It inflates the layout, fills labels from the calendars that onCreate
     * has already set, wires every listener and wraps the view in a plain Dialog, so after a
     * rotation the labels show the restored edit.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ////// region Custom dialog
        View view = View.inflate(getActivity(), R.layout.unavailable_dialog_layout, null);

        etTitle = view.findViewById(R.id.etUnavailableTitle);
        // Only the title comes straight from the record; dates and times come from the calendars.
        etTitle.setText(unavailable.getTitle());
        pb_loading = view.findViewById(R.id.pb_loading);
        ok = view.findViewById(R.id.tvOk);
        cancle = view.findViewById(R.id.tvCancel);

        btnPickUnavailableStartDate = view.findViewById(R.id.pickUnavailableStartDate);
        btnPickUnavailableStartDateText = view.findViewById(R.id.pickUnavailableStartDateText);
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

        error = view.findViewById(R.id.erroricon);
        cbAllDay = view.findViewById(R.id.cbAllDay);

        llTimeDate = view.findViewById(R.id.ll_time_date);
        llPostcodeName = view.findViewById(R.id.ll_postcode_name);

        tvNext = view.findViewById(R.id.tv_next);
        // Next hides the date and time panel and shows the second panel and OK. In this code OK is
        // made visible only here, so keeping Next disabled while the range is invalid stops a
        // reversed range from being submitted.
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llTimeDate.setVisibility(View.GONE);
                llPostcodeName.setVisibility(View.VISIBLE);
                tvNext.setVisibility(View.GONE);
                ok.setVisibility(View.VISIBLE);
            }
        });

        cbAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Takes a snapshot of both times before overwriting them, so unchecking can
                // restore them. Example: start 5th 14:30 and end 7th 09:00 become 5th 00:00 and
                // 5th 23:59, because the end is copied from the start's day. Only the hour and
                // minute are set.
                if (isChecked){
                    tempStartDate = startCalendar.getTime();

                    startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    startCalendar.set(Calendar.MINUTE, 0);

                    tempEndDate = endCalendar.getTime();

                    endCalendar.setTime(startCalendar.getTime());
                    endCalendar.set(Calendar.HOUR_OF_DAY, 23);
                    endCalendar.set(Calendar.MINUTE, 59);
                    btnPickUnavailableStartDateText.setText(Utils.sdfDateView.format(startCalendar.getTime()));
                    btnPickUnavailableEndDateText.setText(Utils.sdfDateView.format(endCalendar.getTime()));
                    // In all-day mode the date buttons are disabled and the time buttons hidden,
                    // so the whole-day range cannot be edited until the box is unchecked.
                    btnPickUnavailableStartDate.setEnabled(false);
                    btnPickUnavailableEndDate.setEnabled(false);
                    btnPickUnavailableStartTime.setVisibility(View.GONE);
                    btnPickUnavailableEndTime.setVisibility(View.GONE);
                    // A whole day is always a valid range, so any earlier error is cleared and
                    // Next is enabled again.
                    tvWrongTime.setText("");
                    error.setVisibility(View.GONE);
                    tvNext.setEnabled(true);
                    tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                }else {
                    // Restores the snapshot taken in the checked branch, which is the only place
                    // tempStartDate and tempEndDate are set; the box must have been checked first.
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

                    // The restored range is checked again. Only the invalid case is handled here,
                    // so an error cleared on checking stays cleared when the restored range is
                    // valid.
                    if (startCalendar.compareTo(endCalendar) > 0){
                        tvWrongTime.setVisibility(View.VISIBLE);
                        error.setVisibility(View.VISIBLE);
                        tvWrongTime.setText(getResources().getString(R.string.invalid));
                        tvNext.setEnabled(false);
                        tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_be));
                    }
                }

            }
        });

        // Each picker dialog is built once, with initial values read from the calendars at this
        // point.
        DatePickerDialog startDatePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Calendar.set(year, month, day) changes the date only and keeps the hour and
                // minute already chosen. The month is zero-based in both the picker and Calendar.
                startCalendar.set(year, month, dayOfMonth);
                btnPickUnavailableStartDateText.setText(Utils.sdfDateView.format(startCalendar.getTime()));

                // Clears the error state first and applies it again below only if the new start is
                // after the end.
                error.setVisibility(View.GONE);
                tvWrongTime.setText("");
                tvNext.setEnabled(true);
                tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));

                // compareTo greater than zero means the start is strictly after the end, so equal
                // instants pass. Example: start and end both at 10:00 on the same day is valid,
                // while start 10:00 with end 09:30 disables Next and greys it.
                if (startCalendar.compareTo(endCalendar) > 0){
                    tvWrongTime.setVisibility(View.VISIBLE);
                    error.setVisibility(View.VISIBLE);
                    tvWrongTime.setText(getResources().getString(R.string.invalid));
                    tvNext.setEnabled(false);
                    tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_be));
                }
            }
        }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
        btnPickUnavailableStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDatePickerDialog.show();
            }
        });


        final DatePickerDialog endDatePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Changes only the end's date and keeps its time, then decides the error state in
                // both directions with if and else.
                endCalendar.set(year, month, dayOfMonth);
                btnPickUnavailableEndDateText.setText(Utils.sdfDateView.format(endCalendar.getTime()));
                // validate date

                if (startCalendar.compareTo(endCalendar) > 0) {
                    tvWrongTime.setVisibility(View.VISIBLE);
                    error.setVisibility(View.VISIBLE);
                    tvWrongTime.setText(getResources().getString(R.string.invalid));
                    tvNext.setEnabled(false);
                    tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_be));
                }else {
                    tvWrongTime.setVisibility(View.GONE);
                    error.setVisibility(View.GONE);
                    tvWrongTime.setText("");
                    tvNext.setEnabled(true);
                    tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                }


            }
        }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
        btnPickUnavailableEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDatePickerDialog.show();
            }
        });

        // The last argument true selects 24-hour mode, matching the sdfTime24hours labels.
        final TimePickerDialog startTimePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only the hour and minute change; the start date stays as picked.
                startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startCalendar.set(Calendar.MINUTE, minute);
                btnPickUnavailableStartTimeText.setText(Utils.sdfTime24hours.format(startCalendar.getTime()));

                tvWrongTime.setText("");
                tvWrongTime.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                tvNext.setEnabled(true);
                tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));

                // Applies the same strict start-after-end check as the date pickers after the
                // error state has been cleared.
                if (startCalendar.compareTo(endCalendar) > 0){
                    tvWrongTime.setVisibility(View.VISIBLE);
                    error.setVisibility(View.VISIBLE);
                    tvWrongTime.setText(getResources().getString(R.string.invalid));
                    tvNext.setEnabled(false);
                    tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_be));
                }

            }
        }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), true);

        btnPickUnavailableStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTimePickerDialog.show();
            }
        });

        final TimePickerDialog endTimePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only the end's hour and minute change. Example: start 5th 22:00 and end 5th
                // 21:00 is invalid, while picking end date 6th first makes 21:00 valid.
                endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                endCalendar.set(Calendar.MINUTE, minute);
                btnPickUnavailableEndTimeText.setText(Utils.sdfTime24hours.format(endCalendar.getTime()));
                // validate date
                if (startCalendar.compareTo(endCalendar) > 0) {
                    tvWrongTime.setVisibility(View.VISIBLE);
                    error.setVisibility(View.VISIBLE);
                    tvWrongTime.setText(getResources().getString(R.string.invalid));
                    tvNext.setEnabled(false);
                    tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_be));
                }else {
                    tvWrongTime.setVisibility(View.GONE);
                    error.setVisibility(View.GONE);
                    tvWrongTime.setText("");
                    tvNext.setEnabled(true);
                    tvNext.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                }

            }
        }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), true);
        btnPickUnavailableEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endTimePickerDialog.show();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            private boolean isInternetPresent;

            @Override
            public void onClick(View view) { // Submit
                // The form's title and calendars reach the record only here, at submit time.
                unavailable.setTitle(etTitle.getText().toString());

                unavailable.setStartDate(startCalendar.getTime());
                unavailable.setEndDate(endCalendar.getTime());

                // Connectivity is read from the application-wide flag when OK is clicked.
                isInternetPresent= MainApplication.isConnected ;
                // Synced record. When connected, the update is posted and the record is marked
                // synced and online. When offline, it is marked unsynced and keeps online at 1 if
                // it was already 1, otherwise 0. The local update call runs in every branch after
                // the flags are set.
                if (unavailable.getIsSynced() == 1) {
                    if (isInternetPresent) {
                        // The progress ring is shown before the post and dismissed in the same
                        // click, right after the local update call returns.
                        MsgWrapper.showRingProgress(pb_loading, ok);
                        RequestWrapper.postUpdateUnavailable(unavailable);
                        unavailable.setIsSynced(1);
                        unavailable.setIsOnline(1);
                        Unavailable.getDifferenceDateAndUpdateUnavailable(unavailable);
                        MsgWrapper.dismissRingProgress(pb_loading,ok);
                    } else if (unavailable.getIsOnline() == 1) {
                        unavailable.setIsSynced(0);
                        unavailable.setIsOnline(1);
                        Unavailable.getDifferenceDateAndUpdateUnavailable(unavailable);
                    } else {
                        unavailable.setIsSynced(0);
                        unavailable.setIsOnline(0);
                        Unavailable.getDifferenceDateAndUpdateUnavailable(unavailable);
                    }
                } else {
                    // Record not yet synced. When connected, it is posted and marked synced with
                    // isOnline left as it was. When offline, only the local update runs and the
                    // flags stay unchanged.
                    if (isInternetPresent) {
                        MsgWrapper.showRingProgress(pb_loading, ok);
                        RequestWrapper.postUpdateUnavailable(unavailable);
                        unavailable.setIsSynced(1);
                        Unavailable.getDifferenceDateAndUpdateUnavailable(unavailable);
                        MsgWrapper.dismissRingProgress(pb_loading,ok);
                    } else {
                        Unavailable.getDifferenceDateAndUpdateUnavailable(unavailable);
                    }
                }
                // The listener receives the updated record before the dialog closes; mListener is
                // set in onAttach.
                mListener.updateUnavailable(unavailable);
                // dismissAllowingStateLoss lets the dialog close even after the host has saved its
                // state.
                UpdateUnavailableDialog.this.dismissAllowingStateLoss();
            }
        });

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without copying the title or calendars into the record.
                UpdateUnavailableDialog.this.dismissAllowingStateLoss();
            }
        });
        //endregion
        Dialog d = new Dialog(getActivity());
        // A touch outside the dialog does not close the form.
        d.setCanceledOnTouchOutside(false);
        // requestFeature has to run before content is set on the window, or Android throws;
        // without a title, the inflated layout fills the whole window.
        if (d.getWindow() != null)
            d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        d.getWindow().setGravity(Gravity.CENTER);
        d.getWindow().setContentView(view);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height fitted to the
        // content.
        d.getWindow().setLayout(-1, -2);
        return d;
    }

    /**
     * Snapshot of the calendars taken when the all-day box is checked and restored when it is
     * unchecked. It is not written to the instance-state bundle.
     */
    private Date tempStartDate;
    private Date tempEndDate;

    /**
     * Saves the record and the in-progress calendars under the keys that onCreate reads back. The
     * title typed so far is not stored here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("unavailable", unavailable);
        outState.putLong("startTimeStamp", startCalendar.getTimeInMillis());
        outState.putLong("endTimeStamp", endCalendar.getTimeInMillis());

    }


    /**
     * Host callback that receives the edited record on OK. It stays null when the host does not
     * implement OnUpdateUnavailableListener.
     */
    private OnUpdateUnavailableListener mListener;

    /**
     * Takes the host as listener when it implements the interface; the Activity overload below
     * does the same check, so either path leaves the same value.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnUpdateUnavailableListener)
            mListener = (OnUpdateUnavailableListener) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnUpdateUnavailableListener)
            mListener = (OnUpdateUnavailableListener) activity;
    }

}
