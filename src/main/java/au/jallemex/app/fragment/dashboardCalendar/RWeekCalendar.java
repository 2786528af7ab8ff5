/*
 * Shows a paged strip of days on the contractor dashboard, next to an area that opens a date
 * picker. After the container is laid out, a posted task measures its width to choose how many day
 * cells fit on a page (1 to 6). It stores that count and the page count in the host activity's
 * calUtils, builds the WeekFragment pager and resets the selected and start dates to now.
 * Selecting a page, picking a date or calling setSelected updates the month label, the pager
 * position and the CalenderListener. The listener must be set before the posted task runs. The
 * last created or resumed instance is kept in a static field for getInstance.
 */
package au.jallemex.app.fragment.dashboardCalendar;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.DashCalUtils;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.CalenderListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

import org.joda.time.Days;
import org.joda.time.LocalDateTime;

public class RWeekCalendar extends Fragment {
    public static String POSITIONKEY = "pos";
    public static String DATE_SELECTOR_BACKGROUND = "bg:select:date";
    public ViewPager pager;
    TextView monthView;
    Context context;
    View shadowView;
    LocalDateTime selectedDate;
    LocalDateTime mStartDate;
    CalenderAdaptor mAdaptor;
    DatePickerDialog datePickerDialog;

    /**
     * Styling passed unchanged to every WeekFragment page.
     */
    String selectorDateIndicatorValue = "bg_red";
    int currentDateIndicatorValue = Color.BLACK;
    int primaryTextColor = Color.WHITE;
    CalenderListener calenderListener;
    SwipeRefreshLayout mPullRefreshScrollView;

    /**
     * Last fragment that ran onCreate or onResume; null until one has.
     */
    private static RWeekCalendar mInstance;

    ContractorDashBoardNew activity;
    RelativeLayout rlCalPicker;
    RelativeLayout rlCalendarViewContainer;

    /**
     * Last position seen by onPageScrolled. Starting at -1 makes the first scroll callback count
     * as a change.
     */
    int mPageLastScreen = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a ContractorDashBoardNew; any other activity type throws
        // ClassCastException here.
        activity = ((ContractorDashBoardNew) getActivity());
        mInstance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.calenderview, container, false);
        pager = (ViewPager) v.findViewById(R.id.vp_pages);
        monthView = (TextView) v.findViewById(R.id.monthTv);
        shadowView = v.findViewById(R.id.view_shadow);
        rlCalPicker = (RelativeLayout) v.findViewById(R.id.rl_cal_picker);
        rlCalendarViewContainer = (RelativeLayout) v.findViewById(R.id.rlCalendarViewContainer);
        // The context comes from the inflated view, not from onAttach.
        context = monthView.getContext();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        shadowView.setVisibility(View.GONE);
        mInstance = this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        shadowView.setVisibility(View.GONE);

        // Posted so it runs after layout, when the container's width is known.
        rlCalendarViewContainer.post(new Runnable() {
            @Override
            public void run() {
                if (RWeekCalendar.this.activity == null) {
                    RWeekCalendar.this.activity = ((ContractorDashBoardNew) getActivity());
                }
                float widthOffset = Utils.dpToPx(127);
                float rightRemainingRequiredOffset = widthOffset;
                // Days per page = (container width - 127dp) / 42dp, truncated. Example: a 400dp
                // container gives 273 / 42 = 6.5, so 6; a 300dp container gives 4.1, so 4.
                int allowedDays = (int) ((rlCalendarViewContainer.getWidth() - rightRemainingRequiredOffset) / Utils.dpToPx(42));

                // A container too narrow for one cell (0 or less) also falls back to 6 days.
                if (allowedDays > 6 || allowedDays <= 0)
                    allowedDays = 6;

                activity.calUtils.setDaysCount(allowedDays);
                // Every allowed count from 1 to 6 divides 360, so the pages always cover exactly
                // 360 days. Example: 4 days per page gives 90 pages.
                activity.calUtils.setPagesCount(360 / activity.calUtils.getDaysCount());

                try {
                    activity = ((ContractorDashBoardNew) getActivity());
                    if (activity != null) {

                        // The adapter reads the page count from calUtils, so it is created only
                        // after the count is set above.
                        mAdaptor = new CalenderAdaptor(getChildFragmentManager());
                        pager.setAdapter(mAdaptor);
                        pager.setCurrentItem(0);
                        mAdaptor.notifyDataSetChanged();
                        shadowView.setVisibility(View.GONE);

                        // Both dates restart at now each time this runs, and page 0 begins at the
                        // start date.
                        activity.calUtils.setDashSelectedDate(DashCalUtils.getNow());
                        activity.calUtils.setDashStartDate(DashCalUtils.getNow());

                        selectedDate = activity.calUtils.getDashSelectedDate();
                        mStartDate = activity.calUtils.getDashStartDate();
                        monthView.setText(Utils.sdfShortMonthYear.format(selectedDate.toDate()));
                        // calenderListener is used without a null check. If it is unset, the
                        // exception lands in the catch below.
                        calenderListener.onSelectDate(mStartDate);


                        ViewGroup.LayoutParams params = pager.getLayoutParams();
                        // Pager width is the days per page times the same 42dp cell used above.
                        // Example: 6 days gives 252dp.
                        params.width = (int) (activity.calUtils.getDaysCount() * Utils.dpToPx(42));
                        pager.setLayoutParams(params);


                        ViewGroup.LayoutParams params2 = rlCalPicker.getLayoutParams();
                        // The picker area takes the rest of the container minus 6dp. Example: 400
                        // - 252 - 6 = 142dp.
                        params2.width = rlCalendarViewContainer.getWidth() - params.width - Math.round(Utils.dpToPx(6));
                        rlCalPicker.setLayoutParams(params2);


                        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                // The shadow shows while scrolling within one position and hides
                                // as soon as the reported position changes.
                                shadowView.setVisibility(View.VISIBLE);
                                if (mPageLastScreen != position) {
                                    mPageLastScreen = position;
                                    shadowView.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onPageSelected(int position) {
                                // Page p starts p * daysCount days after the start date; for
                                // example, page 3 with 6 days starts 18 days later. This updates
                                // only this fragment's selectedDate, not the one in calUtils.
                                int index = (position) * activity.calUtils.getDaysCount();
                                selectedDate = mStartDate.plusDays(index);
                                monthView.setText(Utils.sdfShortMonthYear.format(selectedDate.toDate()));

                                shadowView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                                shadowView.setVisibility(View.GONE);
                                if (state == ViewPager.SCROLL_STATE_IDLE) {
                                    shadowView.setVisibility(View.GONE);
                                }
                                // Pull-to-refresh is allowed only while the pager is idle, so a
                                // sideways swipe is not taken as a refresh.
                                enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
                            }
                        });

                        monthView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showPicker();
                            }
                        });

                        rlCalPicker.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPicker();
                            }
                        });
                    } else {
                        // With no host activity, the last known activity is closed instead.
                        MainApplication.sLastActivity.finish();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

    }

    public void showPicker() {
        try {
            shadowView.setVisibility(View.GONE);
            // The picker opens on the dashboard's selected date. Joda months run 1-12 and
            // DatePickerDialog uses 0-11, hence the -1 here and the +1 in onDateSet. Example: Joda
            // month 3 opens the picker on index 2, March.
            final LocalDateTime dSelectedDate = activity.calUtils.getDashSelectedDate();
            datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    // The picked date starts at midnight.
                    LocalDateTime selected = new LocalDateTime(year, monthOfYear + 1, dayOfMonth, 0, 0, 0);
                    calenderListener.onSelectDate(selected);
                    setDatePage(selected);
                }
            }, dSelectedDate.getYear(), dSelectedDate.getMonthOfYear() - 1,
                    dSelectedDate.getDayOfMonth());

            Calendar c = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            // Example: with 60 pages of 6 days, the limit is today plus 359 days, at the current
            // time of day.
            c2.add(Calendar.DAY_OF_YEAR, activity.calUtils.getPagesCount() * activity.calUtils.getDaysCount() - 1);

            // Only dates from now up to the last day the pages cover can be picked.
            datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());
            datePickerDialog.getDatePicker().setMaxDate(c2.getTimeInMillis());
            datePickerDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    public void setDatePage(LocalDateTime selected) {
        activity.calUtils.setDashSelectedDate(selected);
        // Page = whole days from the start date to the selected date, divided by days per page and
        // truncated. Example: 13 days at 6 per page gives page 2, which covers days 12-17.
        // mStartDate must already be set by the layout task.
        int diffDays = Days.daysBetween(mStartDate.toLocalDate(), selected.toLocalDate()).getDays();
        int temppageCount = (int) (diffDays / activity.calUtils.getDaysCount());
        activity.calUtils.setPageOfSelectedDateIndex(temppageCount);
        pager.setCurrentItem(temppageCount);
        calenderListener.onSelectDate(selected);
        // instantiateItem returns the fragment the adapter already holds for that page, or creates
        // one, so the selector can be moved on the page just shown.
        WeekFragment weekFragment = (WeekFragment) pager.getAdapter().instantiateItem(pager, temppageCount);
        weekFragment.ChangeSelector(selected, activity.calUtils.getDaysCount());
    }

    /**
     * Only notifies the listener; the pager and calUtils are left unchanged.
     */
    public void setSelectedDate(LocalDateTime selectedTime) {
        shadowView.setVisibility(View.GONE);
        calenderListener.onSelectDate(selectedTime);
    }

    /**
     * Before the layout task has set the start date, only the listener is notified; after that the
     * pager also moves to the date's page.
     */
    public void setSelected(LocalDateTime selectedDate) {
        shadowView.setVisibility(View.GONE);
        calenderListener.onSelectDate(selectedDate);
        if (mStartDate != null) {
            setDatePage(selectedDate);
        }
    }

    public void setCalenderListener(CalenderListener calenderListener) {
        this.calenderListener = calenderListener;
    }

    public void setSwipeEnableListener(SwipeRefreshLayout mPullRefreshScrollView) {
        this.mPullRefreshScrollView = mPullRefreshScrollView;
    }

    /**
     * Only the visible page is resumed. Pages off screen stop at STARTED, and their fragments may
     * be destroyed with their state saved.
     */
    private class CalenderAdaptor extends FragmentStatePagerAdapter {
        private CalenderAdaptor(FragmentManager fm) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public WeekFragment getItem(int pos) {
            // Each page gets only its index and the shared colours.
            return WeekFragment.newInstance(pos, selectorDateIndicatorValue, currentDateIndicatorValue, primaryTextColor);
        }

        @Override
        public int getCount() {
            // Taken from calUtils, which the layout task sets before attaching the adapter.
            return activity.calUtils.getPagesCount();
        }
    }

    /**
     * Returns the last recorded instance, which may be null or a fragment no longer on screen.
     */
    public static synchronized RWeekCalendar getInstance() {
        return mInstance;
    }

    /**
     * Does nothing until setSwipeEnableListener has supplied a layout.
     */
    private void enableDisableSwipeRefresh(boolean enable) {
        if (mPullRefreshScrollView != null) {
            mPullRefreshScrollView.setEnabled(enable);
        }
    }
}
