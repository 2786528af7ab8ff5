package au.jallemex.app.view.DateTimePickerDialog;

import java.util.Date;

/**
 * Receives the date and time picked in a DateTimePickerDialog, both as separate fields (month
 * zero-based, as in Calendar) and as one Date.
 */
public interface OnDateTimeSetListener {
    void onDateTimeSet(DateTimePickerDialog dialog, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, boolean is24HourView);
    void onDateTimeSet(DateTimePickerDialog dialog, Date date, boolean is24HourView);
}
