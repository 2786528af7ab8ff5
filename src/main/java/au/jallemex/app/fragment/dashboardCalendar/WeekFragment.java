/*
 * Shows one page of a horizontally paged calendar strip. Each page holds up to seven day cells,
 * and the number shown comes from the hosting dashboard activity's calUtils. onCreateView inflates
 * the cells and hides unused ones. onActivityCreated works out the page's dates from today plus an
 * offset based on the page position, then marks booked days with a dot and styles the selected day
 * and today. Tapping a day writes the choice to both RWeekCalendar and calUtils and then restyles
 * the row. onResume, mDateSelectedBackground and ChangeSelector repaint the cells later from the
 * same shared calUtils state.
 */
package au.jallemex.app.fragment.dashboardCalendar;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.DashCalUtils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingDashboard;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.LocalDateTime;

public class WeekFragment extends Fragment {

    ContractorDashBoardNew activity;

    /**
     * Static, so one value is shared by every instance; newInstance overwrites it, and the
     * position of the most recently created page wins.
     */
    static int tag;

    TextView mondayTv, tuesdayTv, wednesdayTv, thursdayTv, fridayTv, saturdayTv, sundayTV;

    RelativeLayout sunContainer, monContainer, tueContainer, wenContainer, thrContainer, friContainer, satContainer;

    View sunDot, monDot, tueDot, wenDot, thrDot, friDot, satDot;

    /**
     * The dots, text views and containers arrays are filled by prepareDays in the same cell order,
     * so index i refers to the same cell in all three.
     */
    View[] dots;

    /**
     * Starts as the page's first date and is then used as a cursor that onActivityCreated advances
     * by one day per cell.
     */
    LocalDateTime startDate;

    LocalDateTime mSelectedDate;

    TextView[] textViewArray;

    /**
     * Page index read from the arguments; page dates begin slidePosition times daysCount days
     * after today.
     */
    int slidePosition = 0;

    RelativeLayout[] daysContainers;

    /**
     * Per-cell booking flag set in onActivityCreated and reused by the restyling methods, which do
     * not query bookings again.
     */
    Boolean[] haveBookings;

    LocalDateTime mCurrentDate;

    /**
     * The date behind each visible cell, appended in cell order by onActivityCreated; click
     * handlers read it by cell index.
     */
    ArrayList<LocalDateTime> dateInWeekArray;

    {
        // Runs once per instance, before any lifecycle callback, so the booking flags start false
        // and the date list starts empty.
        haveBookings = new Boolean[]{false, false, false, false, false, false, false};
        dateInWeekArray = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast throws ClassCastException if the host is any other activity; calUtils on this
        // activity supplies the day count and the selected date.
        activity = (ContractorDashBoardNew) getActivity();
        View view = inflater.inflate(R.layout.weekcell, container, false);

        sunContainer = view.findViewById(R.id.sunContainer);
        monContainer = view.findViewById(R.id.monContainer);
        tueContainer = view.findViewById(R.id.tueContainer);
        wenContainer = view.findViewById(R.id.wenContainer);
        thrContainer = view.findViewById(R.id.thrContainer);
        friContainer = view.findViewById(R.id.friContainer);
        satContainer = view.findViewById(R.id.satContainer);

        sundayTV = view.findViewById(R.id.sun_txt);
        mondayTv = view.findViewById(R.id.mon_txt);
        tuesdayTv = view.findViewById(R.id.tue_txt);
        wednesdayTv = view.findViewById(R.id.wen_txt);
        thursdayTv = view.findViewById(R.id.thr_txt);
        fridayTv = view.findViewById(R.id.fri_txt);
        saturdayTv = view.findViewById(R.id.sat_txt);

        sunDot = view.findViewById(R.id.sun_dot);
        monDot = view.findViewById(R.id.mon_dot);
        tueDot = view.findViewById(R.id.tue_dot);
        wenDot = view.findViewById(R.id.wen_dot);
        thrDot = view.findViewById(R.id.thr_dot);
        friDot = view.findViewById(R.id.fri_dot);
        satDot = view.findViewById(R.id.sat_dot);

        // Must run after all the findViewById calls, because it copies the bound views into the
        // index arrays.
        prepareDays();
        if (activity != null) {
            Log.i("activity.calUtils", "" + activity.calUtils.getDaysCount());
            // Hides cells from index daysCount up to 6. For example, a count of 5 hides cells 5
            // and 6; a count of 0 or less hides nothing; a count of 7 or more leaves every cell
            // visible.
            if (activity.calUtils.getDaysCount() > 0) {
                for (int i = activity.calUtils.getDaysCount(); i < 7; i++) {
                    daysContainers[i].setVisibility(View.GONE);
                }
            }
        }
        return view;
    }

    /**
     * Builds the three parallel arrays in order, sun at index 0 to sat at index 6. The order
     * matters because later code addresses cells only by index.
     */
    private void prepareDays() {
        try {
            textViewArray = new TextView[7];
            dots = new View[7];
            daysContainers = new RelativeLayout[7];

            daysContainers[0] = sunContainer;
            daysContainers[1] = monContainer;
            daysContainers[2] = tueContainer;
            daysContainers[3] = wenContainer;
            daysContainers[4] = thrContainer;
            daysContainers[5] = friContainer;
            daysContainers[6] = satContainer;

            textViewArray[0] = sundayTV;
            textViewArray[1] = mondayTv;
            textViewArray[2] = tuesdayTv;
            textViewArray[3] = wednesdayTv;
            textViewArray[4] = thursdayTv;
            textViewArray[5] = fridayTv;
            textViewArray[6] = saturdayTv;

            dots[0] = sunDot;
            dots[1] = monDot;
            dots[2] = tueDot;
            dots[3] = wenDot;
            dots[4] = thrDot;
            dots[5] = friDot;
            dots[6] = satDot;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        startDate = DashCalUtils.getNow();

        mCurrentDate = DashCalUtils.getNow();

        if (getArguments() != null) {
            slidePosition = getArguments().getInt(RWeekCalendar.POSITIONKEY);
        }

        // Example: page 2 with 7 days gives an offset of 14, so the first cell is today plus 14
        // days. Page 0 and any negative product both clamp to an offset of 0.
        int pos = slidePosition * activity.calUtils.getDaysCount();
        if (slidePosition == 0 || pos < 0) {
            pos = 0;
        }

        startDate = startDate.plusDays(pos);

        // May be null when nothing has been picked yet; that case takes the simpler branch below
        // with no selected styling.
        mSelectedDate = activity.calUtils.getDashSelectedDate();

        LocalDateTime todayDate = DashCalUtils.getNow();

        // Each pass styles one cell for the date in startDate, records that date, then moves on
        // one day, so dateInWeekArray ends up holding daysCount consecutive dates.
        for (int i = 0; i < activity.calUtils.getDaysCount(); i++) {

            if (mSelectedDate != null) {

                // Bookings are looked up per day only when a selected date exists; otherwise the
                // haveBookings flags keep their earlier values.
                if (BookingDashboard.getBookingCount(startDate.toDate()) > 0L) {
                    dots[i].setVisibility(View.VISIBLE);
                    haveBookings[i] = true;
                } else {
                    dots[i].setVisibility(View.GONE);
                    haveBookings[i] = false;
                }

                // Days are compared by day-of-year plus year so that the time part of the
                // LocalDateTime values is ignored. Precedence is selected first (filled circle,
                // dot hidden), then today (ring, dot only if booked), then plain grey.
                if (mSelectedDate.getDayOfYear() == startDate.getDayOfYear() && mSelectedDate.getYear() == startDate.getYear()) {
                    textViewArray[i].setBackgroundResource(R.drawable.bg_circle_calendar);
                    textViewArray[i].setTextColor(Color.WHITE);
                    dots[i].setVisibility(View.GONE);
                } else if (todayDate.getDayOfYear() == startDate.getDayOfYear() && todayDate.getYear() == startDate.getYear()) {
                    textViewArray[i].setBackgroundResource(R.drawable.bg_circle_border);
                    textViewArray[i].setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                    dots[i].setVisibility(View.GONE);
                    if (haveBookings[i]) {
                        dots[i].setVisibility(View.VISIBLE);
                    } else {
                        dots[i].setVisibility(View.GONE);
                    }
                } else {
                    textViewArray[i].setBackgroundColor(Color.TRANSPARENT);
                    textViewArray[i].setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333));
                    if (haveBookings[i]) {
                        dots[i].setVisibility(View.VISIBLE);
                    } else {
                        dots[i].setVisibility(View.GONE);
                    }
                }
            } else {
                // Same today-or-plain styling as above, but without a selected cell.
                if (todayDate.getDayOfYear() == startDate.getDayOfYear() && todayDate.getYear() == startDate.getYear()) {
                    textViewArray[i].setBackgroundResource(R.drawable.bg_circle_border);
                    textViewArray[i].setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                    dots[i].setVisibility(View.GONE);
                    if (haveBookings[i]) {
                        dots[i].setVisibility(View.VISIBLE);
                    } else {
                        dots[i].setVisibility(View.GONE);
                    }
                } else {
                    textViewArray[i].setBackgroundColor(Color.TRANSPARENT);
                    textViewArray[i].setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333));
                    if (haveBookings[i]) {
                        dots[i].setVisibility(View.VISIBLE);
                    } else {
                        dots[i].setVisibility(View.GONE);
                    }
                }
            }

            dateInWeekArray.add(startDate);
            startDate = startDate.plusDays(1);
        }

        for (int i = 0; i < activity.calUtils.getDaysCount(); i++) {
            // Locale.US keeps the digits ASCII whatever the device locale, and %02d zero-pads the
            // day, so the 5th shows as "05".
            textViewArray[i].setText(String.format(Locale.US, "%02d", (dateInWeekArray.get(i).getDayOfMonth())));
        }

        sundayTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click handlers all follow one order: store the date first, then paint the
                // tapped cell, then repaint the whole row with that index as the selection.
                mSelectedDateInfo(0);
                sundayTV.setBackgroundResource(R.drawable.bg_circle_calendar);
                sundayTV.setTextColor(Color.WHITE);
                mDateSelectedBackground(0);
                sunDot.setVisibility(View.GONE);
            }
        });

        mondayTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedDateInfo(1);
                mondayTv.setBackgroundResource(R.drawable.bg_circle_calendar);
                mondayTv.setTextColor(Color.WHITE);
                mDateSelectedBackground(1);
                monDot.setVisibility(View.GONE);
            }
        });

        tuesdayTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedDateInfo(2);
                tuesdayTv.setBackgroundResource(R.drawable.bg_circle_calendar);
                tuesdayTv.setTextColor(Color.WHITE);
                mDateSelectedBackground(2);
                tueDot.setVisibility(View.GONE);
            }
        });

        wednesdayTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedDateInfo(3);
                wednesdayTv.setBackgroundResource(R.drawable.bg_circle_calendar);
                wednesdayTv.setTextColor(Color.WHITE);
                mDateSelectedBackground(3);
                wenDot.setVisibility(View.GONE);
            }
        });

        thursdayTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedDateInfo(4);
                thursdayTv.setBackgroundResource(R.drawable.bg_circle_calendar);
                thursdayTv.setTextColor(Color.WHITE);
                mDateSelectedBackground(4);
                thrDot.setVisibility(View.GONE);
            }
        });

        fridayTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedDateInfo(5);
                fridayTv.setBackgroundResource(R.drawable.bg_circle_calendar);
                fridayTv.setTextColor(Color.WHITE);
                mDateSelectedBackground(5);
                friDot.setVisibility(View.GONE);
            }
        });

        saturdayTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedDateInfo(6);
                saturdayTv.setBackgroundResource(R.drawable.bg_circle_calendar);
                saturdayTv.setTextColor(Color.WHITE);
                mDateSelectedBackground(6);
                satDot.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the highlights only on the pages directly next to the page that holds the
        // selected date. Example: if the selection is on page 3, pages 2 and 4 are repainted with
        // -1, which matches no cell.
        if (activity != null && (activity.calUtils.getPageOfSelectedDateIndex() + 1 == slidePosition || activity.calUtils.getPageOfSelectedDateIndex() - 1 == slidePosition)) {
            mDateSelectedBackground(-1);
        }
    }

    /**
     * Stores the position and s1 in the arguments Bundle, so onActivityCreated can read the
     * position back after the fragment is recreated.
     */
    public static WeekFragment newInstance(int position, String s1, int s2, int s3) {
        tag = position;
        WeekFragment f = new WeekFragment();
        Bundle bdl = new Bundle();
        bdl.putInt(RWeekCalendar.POSITIONKEY, position);
        bdl.putString(RWeekCalendar.DATE_SELECTOR_BACKGROUND, s1);

        f.setArguments(bdl);
        return f;
    }

    /**
     * Saves the tapped date in three places (RWeekCalendar, this fragment and calUtils) and
     * records this page as the one holding the selection, which is what onResume checks against.
     * The cell index must be within dateInWeekArray.
     */
    public void mSelectedDateInfo(int index) {
        RWeekCalendar.getInstance().setSelectedDate(dateInWeekArray.get(index));
        mSelectedDate = dateInWeekArray.get(index);
        activity.calUtils.setDashSelectedDate(mSelectedDate);
        activity.calUtils.setPageOfSelectedDateIndex(slidePosition);
    }

    /**
     * Repaints each visible cell; the cell at selectedIndex gets the selected style. The dates are
     * recomputed from today rather than read from dateInWeekArray, so they line up only if
     * calUtils still gives the same day count.
     */
    public void mDateSelectedBackground(int selectedIndex) {
        LocalDateTime mDateTime = DashCalUtils.getNow();
        mDateTime = mDateTime.plusDays(slidePosition * activity.calUtils.getDaysCount());
        LocalDateTime todayDate = DashCalUtils.getNow();
        // Covers calls made before onCreateView has run for this instance.
        if (textViewArray == null) {
            prepareDays();
        }
        for (int i = 0; i < activity.calUtils.getDaysCount(); i++) {
            try {
                // A failure on one cell is logged and reported to Crashlytics, and the loop then
                // carries on with the next cell.
                if (selectedIndex == i) {
                    textViewArray[i].setBackgroundResource(R.drawable.bg_circle_calendar);
                    textViewArray[i].setTextColor(Color.WHITE);
                    dots[i].setVisibility(View.GONE);
                } else {

                    // The today ring is kept for unselected cells. Booked cells get their dot back
                    // here; this branch does not hide dots on cells without bookings.
                    if (todayDate.getDayOfYear() == mDateTime.getDayOfYear() && todayDate.getYear() == mDateTime.getYear()) {
                        textViewArray[i].setBackgroundResource(R.drawable.bg_circle_border);
                        textViewArray[i].setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                        dots[i].setVisibility(View.GONE);
                        if (haveBookings[i]) {
                            dots[i].setVisibility(View.VISIBLE);
                        }
                    } else {
                        textViewArray[i].setBackgroundColor(Color.TRANSPARENT);
                        textViewArray[i].setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333));
                        if (haveBookings[i]) {
                            dots[i].setVisibility(View.VISIBLE);
                        }
                    }
                }
                mDateTime = mDateTime.plusDays(1);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Highlights the cell whose date falls on the same calendar day as mDateTime. The caller
     * passes daysCount, and it must not be more than 7 or the arrays run out of bounds.
     */
    public void ChangeSelector(LocalDateTime mDateTime, int daysCount) {
        LocalDateTime dayDate = DashCalUtils.getNow().plusDays(slidePosition * daysCount);
        LocalDateTime todayDate = DashCalUtils.getNow();
        if (textViewArray == null) {
            prepareDays();
        }
        for (int i = 0; i < daysCount; i++) {
            try {
                // Same precedence as in onActivityCreated: matching date, then today, then plain.
                if (mDateTime.getDayOfYear() == dayDate.getDayOfYear() && mDateTime.getYear() == dayDate.getYear()) {
                    textViewArray[i].setBackgroundResource(R.drawable.bg_circle_calendar);
                    textViewArray[i].setTextColor(Color.WHITE);
                    dots[i].setVisibility(View.GONE);
                } else if (todayDate.getDayOfYear() == dayDate.getDayOfYear() && todayDate.getYear() == dayDate.getYear()) {
                    textViewArray[i].setBackgroundResource(R.drawable.bg_circle_border);
                    textViewArray[i].setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                    dots[i].setVisibility(View.GONE);
                    if (haveBookings[i]) {
                        dots[i].setVisibility(View.VISIBLE);
                    } else {
                        dots[i].setVisibility(View.GONE);
                    }
                } else {
                    textViewArray[i].setBackgroundColor(Color.TRANSPARENT);
                    textViewArray[i].setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333));
                    if (haveBookings[i]) {
                        dots[i].setVisibility(View.VISIBLE);
                    } else {
                        dots[i].setVisibility(View.GONE);
                    }
                }
                // The day only moves forward if the cell finished without an exception, since the
                // exception is caught and ignored.
                dayDate = dayDate.plusDays(1);
            } catch (Exception e) {
            }
        }
    }
}
