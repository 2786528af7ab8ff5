/*
 * Draws a row of weekday names above a ViewPager whose pages each show one Sunday-to-Saturday
 * week. Utils.weekPositionFromFirstDateOfWeek turns a date into a page number, and weekStart turns
 * a page number back into a Sunday, counting in whole weeks from today's page. Each WeekView reads
 * the static Config.selectionDate when it draws, so a change of selection only needs the live
 * pages invalidated. A tap goes from WeekView to onDayClick, and a page change goes through
 * onPageSelected; both notify listeners set by the setters, which may be null. Creating a calendar
 * resets the shared selection to today.
 */
package au.jallemex.customer.calender;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.interfaces.SelectedTimeCallback;
import au.jallemex.customer.calender.common.Config;
import au.jallemex.customer.calender.common.Utils;
import dk.waxing.app.R;

import org.joda.time.DateTime;

import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Locale;

/**
 * A one-week strip of days, Sunday to Saturday, that pages sideways week by week. A tapped day
 * becomes Config.selectionDate and is reported to the WeekListener; paging reports the first day
 * of the week now shown to the WeekListener and the SelectedTimeCallback.
 */
public class WeekCalendar extends LinearLayout {

    /**
     * In this class, onDateSelected comes from taps and onCalendarScroll comes from paging.
     */
    public interface WeekListener {
        void onDateSelected(DateTime dateTime);

        void onCalendarScroll(DateTime dateTime);

        void onChangeViewPager(Config.ViewPagerType viewPagerType);
    }

    private static final int DAYS_IN_WEEK = 7;
    /**
     * Sets the page count: pages run from week 0 to the week that holds this day.
     */
    private static final DateTime LAST_DAY = new DateTime(2100, 12, 31, 0, 0, 0);

    private final ViewPager pager;
    private final DateTime todayWeekStart;
    private final int todayWeekPosition;
    private WeekListener weekListener;
    private SelectedTimeCallback selectedTimeCallback;

    public WeekCalendar(Context context) {
        this(context, null);
    }

    public WeekCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        DateTime today = new DateTime().withTimeAtStartOfDay();
        Config.selectionDate = today;
        // Joda numbers Monday 1 to Sunday 7, so % 7 gives the days since Sunday; a Wednesday (3)
        // steps back 3 days to its Sunday, and a Sunday (7) steps back 0.
        todayWeekStart = today.minusDays(today.getDayOfWeek() % DAYS_IN_WEEK);
        todayWeekPosition = Utils.weekPositionFromFirstDateOfWeek(today);

        LinearLayout names = new LinearLayout(context);
        names.setOrientation(HORIZONTAL);
        // The array is indexed by Calendar day constants in the default locale, so index 0 is
        // unused.
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            TextView name = new TextView(context);
            // DateFormatSymbols puts Sunday at index 1.
            name.setText(weekdays[i + 1]);
            name.setGravity(Gravity.CENTER);
            name.setTextColor(ContextCompat.getColor(context, R.color.color_gray_999));
            // Zero width with weight 1 makes seven equal columns, matching WeekView's cell width
            // of width / 7.
            names.addView(name, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        addView(names, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        pager = new ViewPager(context);
        // A view id lets the pager save and restore its state with the view hierarchy.
        pager.setId(View.generateViewId());
        pager.setAdapter(new WeekPagerAdapter());
        // The opening week is set before the listener is added, so it is not reported as a scroll.
        pager.setCurrentItem(todayWeekPosition, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The week's Sunday is what both listeners receive.
                DateTime firstDay = weekStart(position);
                if (weekListener != null) {
                    weekListener.onCalendarScroll(firstDay);
                }
                if (selectedTimeCallback != null) {
                    selectedTimeCallback.setDateToPicker(firstDay);
                }
            }
        });
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public void setWeekListener(WeekListener weekListener) {
        this.weekListener = weekListener;
    }

    public void setOnShareClickedListener(SelectedTimeCallback selectedTimeCallback) {
        this.selectedTimeCallback = selectedTimeCallback;
    }

    /**
     * Selects the day and reports it to the WeekListener; the shown week stays as it is.
     */
    public void onDayClick(DateTime dateTime) {
        // The selection is stored at midnight, while the listener gets the date exactly as passed.
        Config.selectionDate = dateTime.withTimeAtStartOfDay();
        // Only pages already built need a redraw; new pages read Config.selectionDate when they
        // draw.
        refreshPages();
        if (weekListener != null) {
            weekListener.onDateSelected(dateTime);
        }
    }

    /**
     * Selects the day and shows its week, without reporting it.
     */
    public void setSelectedDate(Date date) {
        Config.selectionDate = new DateTime(date).withTimeAtStartOfDay();
        // When this moves to another week, onPageSelected still fires and reports the new week's
        // Sunday through onCalendarScroll.
        pager.setCurrentItem(Utils.weekPositionFromFirstDateOfWeek(Config.selectionDate), false);
        refreshPages();
    }

    /**
     * Shows the week at the page given by Utils.weekPositionFromFirstDateOfWeek.
     */
    public void setWeekViewPagerPosition(int position, boolean smoothScroll) {
        // When the page changes, the listener below reports the new week just as it does for a
        // swipe.
        pager.setCurrentItem(position, smoothScroll);
    }

    private DateTime weekStart(int position) {
        // For example, position todayWeekPosition + 1 gives the Sunday after today's week's
        // Sunday.
        return todayWeekStart.plusWeeks(position - todayWeekPosition);
    }

    private void refreshPages() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager's children are the WeekViews it currently keeps built, meaning the shown
            // page and its neighbours.
            pager.getChildAt(i).invalidate();
        }
    }

    private class WeekPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The count adds 1 because positions start at 0 and the week holding LAST_DAY must be
            // included.
            return Utils.weekPositionFromFirstDateOfWeek(LAST_DAY) + 1;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page is a fresh view, and that view is also its own key, which isViewFromObject
            // checks by identity.
            WeekView view = new WeekView(container.getContext(), weekStart(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    /**
     * The seven days of one week: the selected day in a filled circle, today in a ring.
     */
    private class WeekView extends View {

        private final DateTime firstDay;
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int primaryColor;
        private final int textColor;

        WeekView(Context context, DateTime firstDay) {
            super(context);
            this.firstDay = firstDay;
            primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
            textColor = ContextCompat.getColor(context, R.color.color_gray_333);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
            circlePaint.setColor(primaryColor);
            circlePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cellWidth = getWidth() / (float) DAYS_IN_WEEK;
            float centerY = getHeight() / 2f;
            // For example, a 700-wide, 96-high view gives 100-wide cells and a radius of min(100,
            // 96) / 2 × 0.8 = 38.4.
            float radius = Math.min(cellWidth, getHeight()) / 2f * 0.8f;
            DateTime today = new DateTime().withTimeAtStartOfDay();
            for (int i = 0; i < DAYS_IN_WEEK; i++) {
                DateTime day = firstDay.plusDays(i);
                float centerX = cellWidth * i + cellWidth / 2f;
                // The selection is tested first, so a selected today gets the filled circle and no
                // ring.
                if (day.toLocalDate().equals(Config.selectionDate.toLocalDate())) {
                    circlePaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(centerX, centerY, radius, circlePaint);
                    textPaint.setColor(0xFFFFFFFF);
                } else if (day.toLocalDate().equals(today.toLocalDate())) {
                    circlePaint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(centerX, centerY, radius, circlePaint);
                    textPaint.setColor(primaryColor);
                } else {
                    textPaint.setColor(textColor);
                }
                // The ascent is negative and the descent positive, so this baseline centres the
                // digits vertically on centerY.
                float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
                // Locale.US keeps ASCII digits, and the format pads to two, so the 5th is drawn as
                // "05".
                canvas.drawText(String.format(Locale.US, "%02d", day.getDayOfMonth()), centerX, baseline, textPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Claiming DOWN is what lets UP arrive here; if the pager takes over a swipe, this
            // view gets CANCEL instead and no day is picked.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
                // For example, with width 700 a tap at x = 250 gives cell 2, the Tuesday, while x
                // = 700 gives 7 and is clamped to 6.
                int index = (int) (event.getX() / (getWidth() / (float) DAYS_IN_WEEK));
                index = Math.max(0, Math.min(index, DAYS_IN_WEEK - 1));
                onDayClick(firstDay.plusDays(index));
                return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
