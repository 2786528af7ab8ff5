/*
 * Builds the calendar entirely in code: a header with the month title and weekday names sits over
 * a CoordinatorLayout whose AppBarLayout holds a ViewPager of MonthView pages, with the list below
 * it. The selected day lives in the static Config.selectionDate, so every page and any other code
 * read the same value; selectDay is the only place here that changes it after construction.
 * Collapsing the app bar updates collapsedBy, which shifts each page so the selected row stays
 * visible, and full collapse flips viewPagerType to WEEK for the listener. Marks are one set of
 * days for all months, filled per month from Controller and read by every page when it draws.
 */
package au.jallemex.app.horizontalexpcalendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.controller.Controller;
import au.jallemex.app.horizontalexpcalendar.common.Config;

import com.google.android.material.appbar.AppBarLayout;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.Months;

import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * A month calendar that collapses to the week of the selected day as the list under it scrolls up,
 * with the list (R.id.rv_list_booking) and its spinner (R.id.pb_loading) under it. Child 0 holds
 * the title and, as its child 1, a CoordinatorLayout whose child 0 is the AppBarLayout with the
 * month pages. Months page sideways; days with bookings or unavailable periods carry a dot.
 */
public class HorizontalExpCalendar extends RelativeLayout {

    /**
     * onCalendarScroll gets the first of the month after a page change, onDateSelected gets the
     * selected day at midnight, and onChangeViewPager fires only when the collapse state crosses
     * between MONTH and WEEK.
     */
    public interface HorizontalExpCalListener {
        void onCalendarScroll(DateTime dateTime);

        void onDateSelected(DateTime dateTime);

        void onChangeViewPager(Config.ViewPagerType viewPagerType);
    }

    /**
     * Six rows of seven give 42 cells, which fits every month: a 31-day month starting on a
     * Saturday needs 6 leading cells plus 31, that is 37 cells over 6 rows.
     */
    private static final int ROWS = 6;
    private static final int DAYS_IN_WEEK = 7;
    /**
     * Page 0 is January 1970; with LAST_MONTH the pager has 130 * 12 + 11 + 1 = 1572 pages.
     */
    private static final LocalDate FIRST_MONTH = new LocalDate(1970, 1, 1);
    private static final LocalDate LAST_MONTH = new LocalDate(2100, 12, 1);

    private final TextView title;
    private final ViewPager monthPager;
    private final int rowHeight;
    /**
     * Days are held as LocalDate, so two marks on the same calendar day are one entry whatever
     * their time; marks of any month can sit here together.
     */
    private final Set<LocalDate> marks = new HashSet<>();

    private HorizontalExpCalListener listener;
    private boolean allDays;
    private Config.ViewPagerType viewPagerType = Config.ViewPagerType.MONTH;
    /**
     * Pixels the app bar has scrolled up, 0 when fully expanded.
     */
    private int collapsedBy = 0;

    public HorizontalExpCalendar(Context context) {
        this(context, null);
    }

    public HorizontalExpCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each new calendar resets the shared selection to today, replacing any day chosen before.
        Config.selectionDate = new DateTime().withTimeAtStartOfDay();
        // 44dp in pixels; at density 2.0 this is 88px, so the pager is 528px tall and the title
        // padding is 22px.
        rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTextColor(ContextCompat.getColor(context, R.color.color_gray_333));
        int padding = rowHeight / 4;
        title.setPadding(padding, padding, padding, padding);
        header.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout names = new LinearLayout(context);
        names.setOrientation(LinearLayout.HORIZONTAL);
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        // Names run Sunday to Saturday whatever the locale, matching the Sunday-first columns of
        // MonthView.
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            TextView name = new TextView(context);
            // DateFormatSymbols puts Sunday at index 1.
            name.setText(weekdays[i + 1]);
            name.setGravity(Gravity.CENTER);
            name.setTextColor(ContextCompat.getColor(context, R.color.color_gray_999));
            names.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        header.addView(names, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        CoordinatorLayout coordinatorLayout = new CoordinatorLayout(context);

        AppBarLayout appBarLayout = new AppBarLayout(context);
        appBarLayout.setBackgroundColor(0x00000000);
        monthPager = new ViewPager(context);
        monthPager.setId(View.generateViewId());
        monthPager.setMinimumHeight(rowHeight);
        monthPager.setAdapter(new MonthPagerAdapter());
        // Opens on the page of the selected day's month without animating.
        monthPager.setCurrentItem(monthPosition(Config.selectionDate.toLocalDate()), false);
        monthPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position maps back to a month, e.g. position 12 is January 1971.
                LocalDate month = FIRST_MONTH.plusMonths(position);
                updateTitle(month);
                // The selected day may sit on a different row of the new page, or not be on it, so
                // all attached pages are shifted again.
                updateRowTranslation();
                if (listener != null) {
                    listener.onCalendarScroll(month.toDateTimeAtStartOfDay());
                }
            }
        });
        // The pager is six rows tall; SCROLL with EXIT_UNTIL_COLLAPSED lets it scroll up until
        // only its minimum height, one row, is left, so the scroll range is five rows.
        AppBarLayout.LayoutParams pagerParams = new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight * ROWS);
        pagerParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        appBarLayout.addView(monthPager, pagerParams);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout bar, int verticalOffset) {
                // The offset is zero or negative; with 88px rows a full collapse gives -440, so
                // collapsedBy is 440.
                collapsedBy = -verticalOffset;
                updateRowTranslation();
                // A zero scroll range, as before layout, always counts as MONTH; the listener
                // hears only real changes.
                Config.ViewPagerType type = bar.getTotalScrollRange() > 0 && collapsedBy >= bar.getTotalScrollRange()
                        ? Config.ViewPagerType.WEEK : Config.ViewPagerType.MONTH;
                if (type != viewPagerType) {
                    viewPagerType = type;
                    if (listener != null) {
                        listener.onChangeViewPager(type);
                    }
                }
            }
        });
        coordinatorLayout.addView(appBarLayout, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout listContainer = new FrameLayout(context);
        RecyclerView list = new RecyclerView(context);
        // The screen finds the list and spinner by these resource ids.
        list.setId(R.id.rv_list_booking);
        listContainer.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setId(R.id.pb_loading);
        progressBar.setVisibility(View.GONE);
        listContainer.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        CoordinatorLayout.LayoutParams listParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Lays the list out below the app bar and passes its scrolling on, so scrolling the list
        // up collapses the month.
        listParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        coordinatorLayout.addView(listContainer, listParams);

        content.addView(coordinatorLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Later titles are set in onPageSelected as pages change.
        updateTitle(Config.selectionDate.toLocalDate());
    }

    /**
     * Sets the listener and whether estimates are marked as well as bookings and unavailable
     * periods, then marks the month shown.
     */
    public void setHorizontalExpCalListener(boolean allDays, HorizontalExpCalListener listener) {
        this.allDays = allDays;
        this.listener = listener;
        // The current page becomes the first of its month at midnight in the date4j type
        // renderCustomMarks takes.
        LocalDate month = FIRST_MONTH.plusMonths(monthPager.getCurrentItem());
        renderCustomMarks(new au.jallemex.app.hirondelle.date4j.DateTime(month.getYear(), month.getMonthOfYear(), 1, 0, 0, 0, 0));
    }

    /**
     * Only the month pages take the state: a view's own setEnabled(false) cancels the tap under way
     * in the list below, and the screen turns the calendar off as each tap ends.
     */
    @Override
    public void setEnabled(boolean enabled) {
        monthPager.setEnabled(enabled);
    }

    /**
     * Selects the day, shows its month and reports it to the listener.
     */
    public void setDateSelected(DateTime dateTime) {
        selectDay(dateTime.toLocalDate());
    }

    /**
     * Marks again every day of the month of the given day that has bookings or unavailable
     * periods (and estimates, when all days are asked for).
     */
    public void renderCustomMarks(au.jallemex.app.hirondelle.date4j.DateTime day) {
        // allDays set in setHorizontalExpCalListener decides what Controller returns; a null
        // result counts as no dates.
        List<Date> dates = Controller.allBookingsAndUnavailableDatesByMonth(day, allDays);
        // The month start goes to milliseconds and back to a LocalDate in the same default zone,
        // so the day does not shift.
        LocalDate monthStart = new LocalDate(day.getStartOfMonth().getMilliseconds(TimeZone.getDefault()));
        // Only this month's old marks are dropped; marks of other months stay, and removing
        // through the iterator keeps the loop valid.
        for (Iterator<LocalDate> it = marks.iterator(); it.hasNext(); ) {
            LocalDate mark = it.next();
            if (mark.getYear() == monthStart.getYear() && mark.getMonthOfYear() == monthStart.getMonthOfYear()) {
                it.remove();
            }
        }
        if (dates != null) {
            for (Date date : dates) {
                // Each Date becomes its calendar day in the default zone; repeats collapse in the
                // set, and dates outside the month are kept too.
                marks.add(new LocalDate(date));
            }
        }
        refreshPages();
    }

    public void addMarks(Date date) {
        marks.add(new LocalDate(date));
        refreshPages();
    }

    public void removeMarks(Date date) {
        // Removing a day that was never marked changes nothing but still redraws.
        marks.remove(new LocalDate(date));
        refreshPages();
    }

    private void selectDay(LocalDate day) {
        // Stored at midnight so equality with cell days in LocalDate form holds.
        Config.selectionDate = day.toDateTimeAtStartOfDay();
        int position = monthPosition(day);
        // Only a different month moves the pager; that page change then runs onPageSelected and
        // onCalendarScroll as well.
        if (monthPager.getCurrentItem() != position) {
            monthPager.setCurrentItem(position, true);
        }
        // The old and new selection can be on different pages, and neighbouring pages share days,
        // so every attached page redraws.
        refreshPages();
        updateRowTranslation();
        if (listener != null) {
            listener.onDateSelected(Config.selectionDate);
        }
    }

    private static int monthPosition(LocalDate date) {
        // Counting from the 1st gives whole months: 2024-03-15 becomes 2024-03-01, 54 * 12 + 2 =
        // 650.
        return Months.monthsBetween(FIRST_MONTH, date.withDayOfMonth(1)).getMonths();
    }

    private void updateTitle(LocalDate month) {
        // Gives titles such as "March 2024" in the default locale.
        title.setText(month.toString("MMMM yyyy", Locale.getDefault()));
    }

    private void refreshPages() {
        // Only attached pages are redrawn; pages made later read the current marks and selection
        // when they first draw.
        for (int i = 0; i < monthPager.getChildCount(); i++) {
            monthPager.getChildAt(i).invalidate();
        }
    }

    /**
     * While the calendar collapses, pushes the month down so the selected day's row (the first
     * row in another month) stays in the part still showing.
     */
    private void updateRowTranslation() {
        for (int i = 0; i < monthPager.getChildCount(); i++) {
            View child = monthPager.getChildAt(i);
            if (child instanceof MonthView) {
                int row = ((MonthView) child).rowOf(Config.selectionDate.toLocalDate());
                // Shifts a page down just enough that the selected row starts where the
                // still-showing strip begins. With 88px rows, row 3 and collapsedBy 440 give 440 -
                // 264 = 176; at collapsedBy 100 the result is below 0, so there is no shift yet. A
                // day not on the page counts as row 0.
                child.setTranslationY(Math.max(0, collapsedBy - Math.max(row, 0) * rowHeight));
            }
        }
    }

    private class MonthPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return monthPosition(LAST_MONTH) + 1;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Pages are made on demand and get the same shift as in updateRowTranslation, so a
            // page swiped in while collapsed already shows the selected row; the two formulas must
            // stay in step.
            MonthView view = new MonthView(container.getContext(), FIRST_MONTH.plusMonths(position));
            container.addView(view);
            int row = view.rowOf(Config.selectionDate.toLocalDate());
            view.setTranslationY(Math.max(0, collapsedBy - Math.max(row, 0) * rowHeight));
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The page object returned by instantiateItem is the view itself, so identity decides.
            return view == object;
        }
    }

    /**
     * Six weeks, Sunday to Saturday, from the week of the 1st of the month. Days of other months
     * are dimmed; the selected day is in a filled circle, today in a ring, marked days have a dot.
     */
    private class MonthView extends View {

        private final LocalDate month;
        private final LocalDate firstCell;
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int primaryColor;
        private final int textColor;
        private final int otherMonthColor;

        MonthView(Context context, LocalDate month) {
            super(context);
            this.month = month;
            // Joda counts Monday as 1 and Sunday as 7, so % 7 is the number of days since Sunday.
            this.firstCell = month.minusDays(month.getDayOfWeek() % DAYS_IN_WEEK);
            primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
            textColor = ContextCompat.getColor(context, R.color.color_gray_333);
            otherMonthColor = ContextCompat.getColor(context, R.color.color_gray_999);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
            circlePaint.setColor(primaryColor);
            circlePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()));
            markPaint.setColor(primaryColor);
        }

        /**
         * The row of the day on this page, or -1 when it is not on it.
         */
        int rowOf(LocalDate day) {
            // Counts days from the first cell: 10 gives row 1, and 42 or more, or a negative
            // count, is off this page.
            int days = Days.daysBetween(firstCell, day).getDays();
            if (days < 0 || days >= ROWS * DAYS_IN_WEEK) {
                return -1;
            }
            return days / DAYS_IN_WEEK;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cellWidth = getWidth() / (float) DAYS_IN_WEEK;
            // Radius is 80% of half the smaller of cell width and row height, so circles never
            // touch the next cell.
            float radius = Math.min(cellWidth, rowHeight) / 2f * 0.8f;
            // Today is read at each draw, so the ring moves to the new day on the next redraw
            // after midnight.
            LocalDate today = new LocalDate();
            LocalDate selected = Config.selectionDate.toLocalDate();
            for (int i = 0; i < ROWS * DAYS_IN_WEEK; i++) {
                LocalDate day = firstCell.plusDays(i);
                float centerX = cellWidth * (i % DAYS_IN_WEEK) + cellWidth / 2f;
                float centerY = rowHeight * (i / DAYS_IN_WEEK) + rowHeight / 2f;
                // The selected day takes precedence over today; other days are dimmed when they
                // belong to a neighbouring month.
                if (day.equals(selected)) {
                    circlePaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(centerX, centerY, radius, circlePaint);
                    textPaint.setColor(0xFFFFFFFF);
                } else if (day.equals(today)) {
                    circlePaint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(centerX, centerY, radius, circlePaint);
                    textPaint.setColor(primaryColor);
                } else {
                    textPaint.setColor(day.getMonthOfYear() == month.getMonthOfYear() ? textColor : otherMonthColor);
                }
                // ascent is negative and descent positive, so subtracting half their sum centres
                // the digits on centerY.
                float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
                canvas.drawText(String.valueOf(day.getDayOfMonth()), centerX, baseline, textPaint);
                // The dot would be in the same colour as the filled circle of the selected day, so
                // it is left off there.
                if (marks.contains(day) && !day.equals(selected)) {
                    canvas.drawCircle(centerX, centerY + radius * 0.75f, radius / 8f, markPaint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Claiming ACTION_DOWN is what makes this view receive the matching ACTION_UP.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
                // Column and row are clamped to the grid; with width 700 and 88px rows, a tap at
                // (250, 200) gives column 2, row 2, cell 16. A tap on a dimmed day selects it and
                // moves the pager to its month.
                int column = Math.max(0, Math.min((int) (event.getX() / (getWidth() / (float) DAYS_IN_WEEK)), DAYS_IN_WEEK - 1));
                int row = Math.max(0, Math.min((int) (event.getY() / rowHeight), ROWS - 1));
                selectDay(firstCell.plusDays(row * DAYS_IN_WEEK + column));
                return true;
            }
            // Other actions, such as moves and cancels, go to the default handling of View.
            return super.onTouchEvent(event);
        }
    }
}
