package au.jallemex.app.view.DateTimePickerDialog;

import java.util.Date;

/**
 * Receives the day and time chosen in a DateTimePickerDialog, once as fields (month zero-based,
 * as in Calendar) and once as a Date.
 */
public interface OnDateTimeSetListener {

    void onDateTimeSet(DateTimePickerDialog dialog, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, boolean is24HourView);

    void onDateTimeSet(DateTimePickerDialog dialog, Date date, boolean is24HourView);
}
