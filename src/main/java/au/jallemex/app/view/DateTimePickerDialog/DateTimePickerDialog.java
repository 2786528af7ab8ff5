/*
 * Shows a dialog that holds a date picker and a time picker, fills them from a stored Date and
 * reports the user's choice to a listener. A Date given through setSelected is only stored until
 * onCreate has found the pickers and created the Calendar; onCreate then sets isAttached and
 * pushes the stored value onto the screen. After that, each setSelected call updates the pickers
 * right away. When OK is pressed, the listener gets the chosen values twice: once as separate
 * fields and once as a Date built from them, with seconds set to zero.
 */
package au.jallemex.app.view.DateTimePickerDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import au.jallemex.app.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimePickerDialog extends Dialog {

    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Defaults to the moment the dialog object is created, so the pickers show the current date
     * and time if setSelected is never called.
     */
    private Date selectedDate = new Date();
    private boolean is24HourView;
    /**
     * Stays null until onCreate runs, which is why setDateOnScreen checks isAttached before using
     * it.
     */
    private Calendar calendar;
    /**
     * Set only in onCreate, after the pickers and calendar exist; it lets setSelected be called
     * before the dialog is shown.
     */
    private boolean isAttached;
    private OnDateTimeSetListener onDateTimeSetListener;

    public DateTimePickerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public DateTimePickerDialog(Context context) {
        super(context);
    }

    protected DateTimePickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_time_layout);
        datePicker = (DatePicker) findViewById(R.id.date_picker);
        timePicker = (TimePicker) findViewById(R.id.time_picker);
        final Button btnOk = (Button) findViewById(R.id.btn_ok);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() runs any cancel listener given to the constructor; dismiss() then
                // closes the dialog.
                cancel();
                dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDateTimeSetListener != null) {
                    // From API level 23 the time picker uses getHour/getMinute; older levels use
                    // getCurrentHour/getCurrentMinute, which return the same values.
                    if(Build.VERSION.SDK_INT >= 23){
                        onDateTimeSetListener.onDateTimeSet(DateTimePickerDialog.this, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute(), timePicker.is24HourView());
                        // The month from DatePicker is 0-based, as GregorianCalendar expects, so
                        // it is passed unchanged (March is 2).
                        GregorianCalendar gregorianCalendar = new GregorianCalendar(datePicker.getYear(),
                                datePicker.getMonth(),
                                datePicker.getDayOfMonth(),
                                timePicker.getHour(),
                                timePicker.getMinute(), 0);
                        onDateTimeSetListener.onDateTimeSet(DateTimePickerDialog.this, gregorianCalendar.getTime(), timePicker.is24HourView());
                    }
                    else{
                        onDateTimeSetListener.onDateTimeSet(DateTimePickerDialog.this, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute(), timePicker.is24HourView());
                        GregorianCalendar gregorianCalendar = new GregorianCalendar(datePicker.getYear(),
                                datePicker.getMonth(),
                                datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(),
                                timePicker.getCurrentMinute(), 0);
                        onDateTimeSetListener.onDateTimeSet(DateTimePickerDialog.this, gregorianCalendar.getTime(), timePicker.is24HourView());
                    }
                }
                // The dialog closes even when no listener is set, so the choice is then dropped.
                dismiss();
            }
        });

        calendar = Calendar.getInstance();

        isAttached = true;

        setDateOnScreen();
    }

    public void setSelected(Date selectedDate, boolean is24HourView) {
        this.selectedDate      = selectedDate == null ? new Date() : selectedDate;
        this.is24HourView      = is24HourView;

        setDateOnScreen();
    }
    public void setSelected(int year, int month, int date, int hour, int minute, boolean is24HourView) {
        // This Date constructor counts the year from 1900 and the month from 0, so 14:30 on 5
        // March 2024 is passed as (124, 2, 5, 14, 30).
        this.selectedDate      = new Date(year, month, date, hour, minute);
        this.is24HourView      = is24HourView;

        setDateOnScreen();
    }
    /**
     * Copies selectedDate into the pickers through the Calendar. It does nothing until onCreate
     * has run, so values stored earlier are applied on that first call.
     */
    private void setDateOnScreen() {
        if (!isAttached) return;
        if (selectedDate == null) return;
        calendar.setTime(selectedDate);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if(Build.VERSION.SDK_INT >= 23){
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
        } else {
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }
        // The 24-hour mode is applied last, after the hour is set; the hour is always given as
        // HOUR_OF_DAY (0–23) whichever mode is shown.
        timePicker.setIs24HourView(is24HourView);
    }

    public void setOnDateTimeSetListener(OnDateTimeSetListener onDateTimeSetListener) {
        this.onDateTimeSetListener = onDateTimeSetListener;
    }
}
