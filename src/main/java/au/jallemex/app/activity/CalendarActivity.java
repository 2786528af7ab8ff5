/*
 * Shows a horizontally scrolling calendar whose selected day drives a list of that day's bookings
 * and unavailable periods, and lets the user refresh, search, open the menu and add, edit or
 * delete unavailable periods. onCreate finds the views and reads the optional start time, then
 * afterViews wires the calendar listener, the list and the buttons, and either selects the
 * requested day or loads today's list. Each day's load runs on a worker thread that refills
 * selectedDayBookingUnavailable and then builds a new adapter on the UI thread. Add, update and
 * delete callbacks keep that list and the Controller lists in start-date order and refresh the
 * adapter and calendar marks. Background sync threads reach the UI through
 * MainApplication.sLastActivity, which onResume sets, and the vertical-swipe handler in
 * dispatchTouchEvent opens or closes the calendar's app bar.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.CalendarBookingsListAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.controller.Controller;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.horizontalexpcalendar.HorizontalExpCalendar;
import au.jallemex.app.horizontalexpcalendar.common.Config;
import au.jallemex.app.interfaces.BookingUnavailable;
import au.jallemex.app.interfaces.OnAddUnavailableListener;
import au.jallemex.app.interfaces.OnUpdateUnavailableListener;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.view.BottomNavigation;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class CalendarActivity extends BaseActivity implements OnAddUnavailableListener, OnUpdateUnavailableListener{

    HorizontalExpCalendar widget;
    /**
     * Day whose list is shown; set before every load and compared, as a midnight-normalised day,
     * against new unavailable periods in addUnavailable.
     */
    private Date selectedDate;
    /**
     * Rows for the selected day, shared by the loading thread, the adapter and the add, update and
     * delete callbacks; it is cleared and refilled in place, so the adapter keeps the same list
     * object.
     */
    List<BookingUnavailable> selectedDayBookingUnavailable = new ArrayList<>();
    TextView tvBack;
    Toolbar myToolbar;
    BottomNavigation bottomBar;
    View separator;
    private final int NAVIGATE_MENU_ON_BOARDING_TYPE = 1;
    RecyclerView rv_list_booking;
    ProgressBar pbLoading;
    /**
     * Assigned only in getBookingAndAvilableList's UI step, so it is set once the first day has
     * finished loading.
     */
    CalendarBookingsListAdapter mAdapter;
    /**
     * True only while the app bar is fully collapsed (see onOffsetChanged); while false the list
     * scroll listener pins the list back to its first row.
     */
    public static boolean shouldScroll;
    ProgressBar pb_refresh;
    TextView taRefresh;
    /**
     * Epoch milliseconds from the "specificTime" extra; 0 means no day was requested and today is
     * shown.
     */
    long specificTime;
    LinearLayoutManager linearLayoutManager;
    /**
     * Touch-down and touch-up coordinates used by dispatchTouchEvent to tell a vertical swipe from
     * a horizontal one.
     */
    float x1,x2;
    float y1, y2;

    LinearLayout textViewDataNotSynced;

    /**
     * Y of the last lift that closed or did not change the app bar; starting at 10000 lets the
     * first collapse check (motionYPrev >= lift Y) pass for any lift point below 10000 px.
     */
    private float motionYPrev = 10000;
    /**
     * The swipe logic's own record of whether it last expanded or collapsed the bar; it is not
     * read back from the AppBarLayout.
     */
    private boolean isExpanded = true;
    /**
     * Stays true until the first collapse, which keeps the expand branch of dispatchTouchEvent
     * from running before anything has been collapsed.
     */
    private boolean isFirstTime = true;
    /**
     * Passed to the calendar listener and to the Controller day query so both filter billing data
     * the same way.
     */
    private boolean isShowBillingInfo = true;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_new);
        widget = (HorizontalExpCalendar) findViewById(R.id.activity_calendar_new_calendar);
        tvBack = (TextView) findViewById(R.id.tv_back);
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        bottomBar = (BottomNavigation) findViewById(R.id.bottom_nav);
        separator = findViewById(R.id.activity_calendar_new_separator);
        pb_refresh = (ProgressBar) findViewById(R.id.pb_refresh);
        taRefresh = (TextView) findViewById(R.id.ta_refresh);
        // The list and its loading spinner live inside the calendar widget's own layout, so they
        // are looked up on the widget, not on the activity.
        rv_list_booking = widget.findViewById(R.id.rv_list_booking);
        pbLoading = widget.findViewById(R.id.pb_loading);
        textViewDataNotSynced = (LinearLayout) findViewById(R.id.ll_data_not_synced);
        // A missing extra yields 0, which afterViews treats as "show today".
        if(getIntent() != null)
            specificTime = getIntent().getLongExtra("specificTime", 0);
        // Only ever copies a true value from the logged-in user; otherwise the field keeps its
        // default of true.
        if(MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()){
            isShowBillingInfo = MainApplication.getLoginUser().isShow_billing_info_for_fieldworker();
        }
        // Must run after the views above are found, since afterViews uses every one of them.
        afterViews();

    }
    public void afterViews(){
        setSupportActionBar(myToolbar);
        Utils.setHardwareAcceleratedON(getWindow());
        tvBack.setText(R.string.calender);

        // Starts the background unavailable-period sync before the rest of the UI is wired; its UI
        // step reaches this screen only through sLastActivity.
        syncUnavailable();
        initCollapsingToolbar();

        linearLayoutManager =new LinearLayoutManager(CalendarActivity.this);
        rv_list_booking.setLayoutManager(linearLayoutManager);
        rv_list_booking.setHasFixedSize(true);
        // With the bar not fully collapsed, any list scroll is undone by jumping back to row 0, so
        // the list only scrolls once the calendar header is fully collapsed.
        rv_list_booking.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(!shouldScroll){
                    rv_list_booking.getLayoutManager().scrollToPosition(0);
                }
            }
        });
        widget.setHorizontalExpCalListener(isShowBillingInfo,new HorizontalExpCalendar.HorizontalExpCalListener() {
            @Override
            public void onCalendarScroll(DateTime dateTime) {
                Integer zero = 0;
                au.jallemex.app.hirondelle.date4j.DateTime changeDate = new au.jallemex.app.hirondelle.date4j.DateTime(Integer.valueOf(dateTime.getYear()), Integer.valueOf(dateTime.getMonthOfYear()), Integer.valueOf(dateTime.getDayOfMonth()), zero, zero, zero, zero);
                widget.renderCustomMarks(changeDate);
            }

            @Override
            public void onDateSelected(DateTime dateSelected) {
                // Keeps the chosen day before loading, because the load's UI step hands
                // selectedDate to the new adapter and addUnavailable compares against it.
                selectedDate = dateSelected.toDate();
                getBookingAndAvilableList(dateSelected.toDate());
            }

            @Override
            public void onChangeViewPager(Config.ViewPagerType type) {

            }
        });

        TextView tvMenu = findViewById(R.id.tv_menu);
        IconTextView tvSearch = findViewById(R.id.ta_search);

        taRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh spinner shown here is dismissed by updateCalendar's UI step on both
                // success and failure.
                MsgWrapper.showRingProgress(pb_refresh, taRefresh);
                updateCalendar();
            }
        });

        tvMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    Intent intent = new Intent(view.getContext(), HomesActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }
                catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), SearchActivity.class);
                startActivity(intent);
            }
        });

        // With a requested time, the day is only handed to the widget and stored in selectedDate;
        // unlike the else branch, no list load is started directly from here.
        if(specificTime != 0 ){
            Calendar selectedCal = Calendar.getInstance();

            selectedCal.setTimeInMillis(specificTime);
            selectedDate = selectedCal.getTime();
            // Calendar.MONTH counts from 0 while Joda counts from 1, hence the +1; a time in March
            // gives MONTH 2 and Joda month 3, at midnight of that day.
            DateTime dateToBeSelected = new DateTime(selectedCal.get(Calendar.YEAR), selectedCal.get(Calendar.MONTH) + 1, selectedCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0);
            widget.setDateSelected(dateToBeSelected);
        }
        else {
            selectedDate = new Date();
            getBookingAndAvilableList(selectedDate);
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Background sync threads use this reference to find which activity's UI thread to post
        // to.
        MainApplication.sLastActivity = this;
        bottomBar.setSelectedItem();
        //Show the not-synced notice while the sync service is running
        if(Utils.isMyServiceRunning(GetDataByCount.class)){
            textViewDataNotSynced.setVisibility(View.VISIBLE);
        }
        else{
            textViewDataNotSynced.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button closes the screen, and the item is still passed on to the superclass.
        if (item.getItemId()==android.R.id.home){
            finish();
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Reaches the calendar's AppBarLayout by position: widget child 0, its child 1 as the
     * CoordinatorLayout, and that layout's child 0; the instanceof checks skip the setup when the
     * first two levels differ, and any other mismatch is caught below.
     */
    private void initCollapsingToolbar() {
        try{
            if(widget.getChildAt(0) instanceof ViewGroup && ((ViewGroup) widget.getChildAt(0)).getChildAt(1)instanceof CoordinatorLayout){
                ViewGroup layout = (ViewGroup) widget.getChildAt(0);
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout)layout.getChildAt(1);
                AppBarLayout appBarLayout = (AppBarLayout) coordinatorLayout.getChildAt(0);
                appBarLayout.setExpanded(true);
                appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    boolean isShow = false;
                    int scrollRange = -1;
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        // Offset equal to the total scroll range in magnitude means fully
                        // collapsed; for a 300 px range, an offset of -300 sets shouldScroll true
                        // and -150 sets it false.
                        shouldScroll = appBarLayout.getTotalScrollRange() == Math.abs(verticalOffset);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                //Initialize the size of the scroll
                                if (scrollRange == -1) {
                                    scrollRange = appBarLayout.getTotalScrollRange();
                                }
                                //Check if the view is collapsed
                                if (Math.abs(verticalOffset) >= Math.abs(scrollRange / 2)) {
                                    isShow = true;
                                } else if(isShow) {
                                    isShow = false;
                                }
                            }
                        });
                    }
                });
            }
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            x1 = event.getX();
            y1 = event.getY();
        }
        else if(event.getAction() == MotionEvent.ACTION_UP){
            int scrollState = 0;       //0 = No need to open/close the expandable layout. 1 = Collapse, 2 = Expand
            x2 = event.getX();
            y2 = event.getY();
            float diffX = x2 - x1;
            float diffY = y2 - y1;
            // Treats the gesture as vertical when it moved under 40 px sideways and over 20 px
            // vertically, or over 20 px vertically with diffY above diffX; down at (100,500) and
            // up at (110,300) gives diffX 10, diffY -200 and takes this branch.
            if (Math.abs(diffX) < 40 && Math.abs(diffY) > 20 ||Math.abs(diffY) > 20 && diffY > diffX){             //Allow only the swipe up / down
                if(widget.getChildAt(0) instanceof ViewGroup && ((ViewGroup) widget.getChildAt(0)).getChildAt(1)instanceof CoordinatorLayout) {
                    ViewGroup layout = (ViewGroup) widget.getChildAt(0);
                    CoordinatorLayout coordinatorLayout = (CoordinatorLayout) layout.getChildAt(1);
                    AppBarLayout appBarLayout = (AppBarLayout) coordinatorLayout.getChildAt(0);
                    // Re-enables the app bar that a horizontal swipe turned off in the else branch
                    // below.
                    appBarLayout.setEnabled(true);

                    // Share of the bar already scrolled away; an app bar at y -75 with a 150 px
                    // range gives 0.5.
                    float yDiff = Math.abs(appBarLayout.getY()) / (float) appBarLayout.getTotalScrollRange();
                    // Collapse step: runs when the lift is at or above the previous lift point,
                    // the header is believed expanded and the list's first row is fully visible;
                    // the bar is set expanded only if it has moved less than 0.1 percent of its
                    // range, otherwise collapsed.
                    if(motionYPrev >= event.getY() && isExpanded && linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0){
                        isExpanded = false;
                        boolean isExpand = yDiff <= 0.001f;
                        appBarLayout.setExpanded(isExpand,true);
                        isFirstTime = false;
                        scrollState = 1;
                    }else if (!isFirstTime && !isExpanded && linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                        isExpanded = true;
                        boolean isExpand = yDiff > 0.01F;
                        appBarLayout.setExpanded(isExpand,true);
                        scrollState = 2;
                    }
                    if(scrollState != 0) {
                        switch (scrollState) {
                            case 1:
                                // After a collapse the lift point becomes the reference, so the
                                // next collapse needs a lift at or above it.
                                motionYPrev = event.getY();
                                break;
                            case 2:
                                // After an expand the reference is reset to the sentinel, so the
                                // next vertical swipe can collapse again wherever it ends.
                                motionYPrev = 10000;
                                break;
                        }
                    }else{
                        motionYPrev = event.getY();
                    }
                }
            }else {
                if(widget.getChildAt(0) instanceof ViewGroup && ((ViewGroup) widget.getChildAt(0)).getChildAt(1)instanceof CoordinatorLayout) {
                    ViewGroup layout = (ViewGroup) widget.getChildAt(0);
                    CoordinatorLayout coordinatorLayout = (CoordinatorLayout) layout.getChildAt(1);
                    AppBarLayout appBarLayout = (AppBarLayout) coordinatorLayout.getChildAt(0);
                    appBarLayout.setEnabled(false);
                }
                widget.setEnabled(false);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public void syncUnavailable(){
        // Runs on its own thread because HelloActivity.saveUnavailable is invoked from it; it does
        // nothing when MainApplication.isConnected is false.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(MainApplication.isConnected){
                        HelloActivity.saveUnavailable();
                        // Marks and the day are redrawn only if the last resumed activity is a calendar
                        // screen, and on that activity's UI thread.
                        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof CalendarActivity) {
                            (MainApplication.sLastActivity).runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try{
                                        Integer zero = 0;
                                        Integer one = 1;
                                        // Marks are drawn from the first day of the month in
                                        // Config.selectionDate, at midnight; a selection of 17 May
                                        // 2024 redraws from 1 May 2024.
                                        au.jallemex.app.hirondelle.date4j.DateTime changeDate = new au.jallemex.app.hirondelle.date4j.DateTime(Integer.valueOf(Config.selectionDate.getYear()), Integer.valueOf(Config.selectionDate.getMonthOfYear()), one, zero, zero, zero, zero);
                                        if (widget != null) {
                                            widget.renderCustomMarks(changeDate);
                                            // The day's list may have been read while the sync rewrote the periods.
                                            getBookingAndAvilableList(selectedDate);
                                        }
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
                catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void updateCalendar(){
        // Utils.syncCalendar runs off the UI thread; the refresh spinner started by the button
        // click is stopped in both the success and the failure paths.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Utils.syncCalendar();
                    if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof CalendarActivity) {
                        (MainApplication.sLastActivity).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    MsgWrapper.dismissRingProgress(pb_refresh, taRefresh);
                                    Integer zero = 0;
                                    Integer one = 1;
                                    // As in syncUnavailable, redraws marks from the first of the
                                    // currently selected month.
                                    au.jallemex.app.hirondelle.date4j.DateTime changeDate = new au.jallemex.app.hirondelle.date4j.DateTime(Integer.valueOf(Config.selectionDate.getYear()), Integer.valueOf(Config.selectionDate.getMonthOfYear()), one, zero, zero, zero, zero);
                                    widget.renderCustomMarks(changeDate);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof CalendarActivity) {
                        (MainApplication.sLastActivity).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // On a failed sync the user sees the server-error message
                                    // before the spinner is removed.
                                    MsgWrapper.MsgWrongFromServer();
                                    MsgWrapper.dismissRingProgress(pb_refresh, taRefresh);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void addUnavailable(Unavailable unavailable) {
        try{
            insertAscending(unavailable,Controller.getBookingsAndUnavailables());
            // Both dates are cut to midnight so compareTo tests only the day; a period starting at
            // 15:30 on the selected day compares equal to it.
            Calendar unavailableStartDate = Calendar.getInstance();
            unavailableStartDate.setTime(unavailable.getStartDate());
            unavailableStartDate.set(Calendar.HOUR_OF_DAY,0);
            unavailableStartDate.set(Calendar.MINUTE,0);
            unavailableStartDate.set(Calendar.SECOND,0);
            unavailableStartDate.set(Calendar.MILLISECOND,0);

            Calendar selectedDateCal = Calendar.getInstance();
            selectedDateCal.setTime(selectedDate);
            selectedDateCal.set(Calendar.HOUR_OF_DAY,0);
            selectedDateCal.set(Calendar.MINUTE,0);
            selectedDateCal.set(Calendar.SECOND,0);
            selectedDateCal.set(Calendar.MILLISECOND,0);
            if(selectedDateCal.compareTo(unavailableStartDate) == 0){
                insertAscending(unavailable,selectedDayBookingUnavailable);
                mAdapter.notifyDataSetChanged();
                // Printing and reparsing with the dd-MMM-yyyy pattern in English keeps only the
                // day, so the loop below steps over whole days.
                final LocalDate fromDate = LocalDate.parse(DateTimeFormat.forPattern("dd-MMM-yyyy").withLocale(java.util.Locale.ENGLISH).print(unavailable.getStartDate().getTime()), DateTimeFormat.forPattern("dd-MMM-yyyy").withLocale(Locale.ENGLISH));
                final LocalDate toDate = LocalDate.parse(DateTimeFormat.forPattern("dd-MMM-yyyy").withLocale(java.util.Locale.ENGLISH).print(unavailable.getEndDate().getTime()), DateTimeFormat.forPattern("dd-MMM-yyyy").withLocale(Locale.ENGLISH));
                // Inclusive range: a period from 3 March 22:00 to 5 March 01:00 adds marks on 3, 4
                // and 5 March.
                for (LocalDate date = fromDate; !date.isAfter(toDate); date = date.plusDays(1)) {
                    if(widget != null)
                        widget.addMarks(date.toDate());
                }
            }
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }
    /**
     * Keeps a list ordered by start date by inserting before the first entry whose start is at or
     * after the new one, so equal starts put the new entry first and an empty list, or a later
     * start than all, appends at the end; starts 09:00 and 11:00 with a new 10:00 insert at index
     * 1.
     */
    public void insertAscending(Unavailable newUnavailable,List<BookingUnavailable> listToAdd){
        for (int i=0; i<listToAdd.size(); i++)
        {
            if (listToAdd.get(i).getStartDateBU().compareTo(newUnavailable.getStartDate())>=0)
            {
                listToAdd.add(i,newUnavailable);
                return;
            }
        }
        listToAdd.add(newUnavailable);
    }

    @Override
    public synchronized void updateUnavailable(Unavailable selectedUnavailable) {
        //Remove the old entry from the lists, add the selected unavailable again
        //and render the custom marks.
        try{
            // Removes the first entry with the same ids from each of the three lists; a list
            // without a match is left as it is. A period the server just returned has no local id.
            for(int i=0;i<Controller.allBookingsAndUnavailables().size();i++){
                if((Controller.allBookingsAndUnavailables().get(i) instanceof Unavailable)
                        && Objects.equals(((Unavailable)Controller.allBookingsAndUnavailables().get(i)).getUnavailableEventId(), selectedUnavailable.getUnavailableEventId())
                        && Objects.equals(((Unavailable)Controller.allBookingsAndUnavailables().get(i)).getUnavailable_event_id(), selectedUnavailable.getUnavailable_event_id()))
                {
                    Controller.allBookingsAndUnavailables().remove(Controller.allBookingsAndUnavailables().get(i));
                    break;
                }
            }
            for(int i=0; i<selectedDayBookingUnavailable.size(); i++){
                if((selectedDayBookingUnavailable.get(i) instanceof Unavailable) && Objects.equals(((Unavailable)(selectedDayBookingUnavailable.get(i))).getUnavailableEventId(), selectedUnavailable.getUnavailableEventId())
                        && Objects.equals(((Unavailable)(selectedDayBookingUnavailable.get(i))).getUnavailable_event_id(), selectedUnavailable.getUnavailable_event_id())){
                    selectedDayBookingUnavailable.remove(selectedDayBookingUnavailable.get(i));
                    break;
                }
            }
            for(int i=0;i<Controller.getBookingsAndUnavailables().size();i++){
                if((Controller.getBookingsAndUnavailables().get(i) instanceof  Unavailable)
                        && Objects.equals(((Unavailable)Controller.getBookingsAndUnavailables().get(i)).getUnavailableEventId(), selectedUnavailable.getUnavailableEventId())
                        && Objects.equals(((Unavailable)Controller.getBookingsAndUnavailables().get(i)).getUnavailable_event_id(), selectedUnavailable.getUnavailable_event_id()))
                {
                    Controller.getBookingsAndUnavailables().remove(Controller.getBookingsAndUnavailables().get(i));
                    break;
                }
            }
            // The edited period is placed back in start-date order in the shown day's list and in
            // Controller.getBookingsAndUnavailables, which also sorts it by its possibly changed
            // start time.
            insertAscending(selectedUnavailable,selectedDayBookingUnavailable);
            insertAscending(selectedUnavailable,Controller.getBookingsAndUnavailables());
            mAdapter.notifyDataSetChanged();
            Integer zero = 0;
            Integer one = 1;
            // Redraws marks from the first of the selected month so days the edit added or left
            // are shown correctly.
            au.jallemex.app.hirondelle.date4j.DateTime changeDate = new au.jallemex.app.hirondelle.date4j.DateTime(Integer.valueOf(Config.selectionDate.getYear()), Integer.valueOf(Config.selectionDate.getMonthOfYear()), one, zero, zero, zero, zero);
            widget.renderCustomMarks(changeDate);
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void deleteUnavailable(Unavailable deletedUnavailable) {
        try{
            for(int i=0;i<Controller.allBookingsAndUnavailables().size();i++){
                if(Controller.allBookingsAndUnavailables().get(i) instanceof Unavailable){
                    Unavailable currentUnavailable = (Unavailable)Controller.allBookingsAndUnavailables().get(i);
                    Integer currentId = currentUnavailable.getUnavailableEventId();
                    Integer deletedId = deletedUnavailable.getUnavailableEventId();
                    // Local ids are compared, or the server's event ids when the list entry has no local id.
                    if(currentUnavailable.getUnavailableEventId() == null){
                        currentId = currentUnavailable.getUnavailable_event_id();
                        deletedId = deletedUnavailable.getUnavailable_event_id();
                    }
                    if(currentId.equals(deletedId)){
                        Controller.allBookingsAndUnavailables().remove(Controller.allBookingsAndUnavailables().get(i));
                        break;
                    }
                }
            }
            for(int i=0; i<selectedDayBookingUnavailable.size(); i++){
                if(selectedDayBookingUnavailable.get(i) instanceof Unavailable){
                    Unavailable currentUnavailable = (Unavailable)selectedDayBookingUnavailable.get(i);
                    Integer currentId = currentUnavailable.getUnavailableEventId();
                    Integer deletedId = deletedUnavailable.getUnavailableEventId();
                    if(currentUnavailable.getUnavailableEventId() == null){
                        currentId = currentUnavailable.getUnavailable_event_id();
                        deletedId = deletedUnavailable.getUnavailable_event_id();
                    }
                    if(currentId.equals(deletedId)){
                        selectedDayBookingUnavailable.remove(selectedDayBookingUnavailable.get(i));
                        break;
                    }
                }
            }
            for(int i=0;i<Controller.getBookingsAndUnavailables().size();i++){
                if(Controller.getBookingsAndUnavailables().get(i) instanceof Unavailable){
                    Unavailable currentUnavailable = (Unavailable)Controller.getBookingsAndUnavailables().get(i);
                    Integer currentId = currentUnavailable.getUnavailableEventId();
                    Integer deletedId = deletedUnavailable.getUnavailableEventId();
                    if(currentUnavailable.getUnavailableEventId() == null){
                        currentId = currentUnavailable.getUnavailable_event_id();
                        deletedId = deletedUnavailable.getUnavailable_event_id();
                    }
                    if(currentId.equals(deletedId)){
                        Controller.getBookingsAndUnavailables().remove(Controller.getBookingsAndUnavailables().get(i));
                        break;
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
            // Only the start day's mark is removed here.
            this.widget.removeMarks(deletedUnavailable.getStartDate());
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
    /**
     * Shows the spinner and a fresh view pool on the UI thread, fetches the day's rows on a worker
     * thread, then builds a new adapter back on the UI thread.
     */
    private void getBookingAndAvilableList(Date date){
        try{
            pbLoading.setVisibility(View.VISIBLE);
            // A new recycled view pool stops rows kept from the previous day's adapter being
            // reused for the new one.
            rv_list_booking.setRecycledViewPool(new RecyclerView.RecycledViewPool());
            rv_list_booking.invalidate();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The Controller query is given the day and the billing flag, so rows shown
                    // match the user's billing setting.
                    List<BookingUnavailable> bookingAndUnavailable = Controller.allBookingsAndUnavailables(date,isShowBillingInfo);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // The shared list is refilled in place, so references already held by the
                                // other callbacks stay valid; on the UI thread, as the shown adapter reads it.
                                selectedDayBookingUnavailable.clear();
                                selectedDayBookingUnavailable.addAll(bookingAndUnavailable);
                                pbLoading.setVisibility(View.GONE);
                                // The view cache is sized to the row count so every row of the day
                                // stays built; a day with 7 rows caches 7 views.
                                rv_list_booking.setItemViewCacheSize(selectedDayBookingUnavailable.size());
                                // A new adapter is made for each load with the current
                                // selectedDate, and notifyDataSetChanged then draws it.
                                mAdapter = new CalendarBookingsListAdapter(CalendarActivity.this, selectedDayBookingUnavailable,selectedDate);
                                rv_list_booking.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();
                            }
                            catch (Exception e){
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }
}
