/*
 * Shows the user's bookings in three tabs (upcoming, pending, past) of a ViewPager linked to a
 * TabLayout, each tab a BookingListFragment told its list through a "status" argument. onCreate
 * binds the views, and afterViews wires the back and search controls and links the tabs to the
 * pager. The pager's adapter is built in onResume, not onCreate, so every return to the screen
 * recreates the three fragments and reselects the tab last stored in position. onResume also shows
 * a banner while the GetDataByCount service is running.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.BottomBarBookingAdapter;
import au.jallemex.app.fragment.BookingListFragment;
import au.jallemex.app.interfaces.DialogActionBookingList;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.view.BottomNavigation;

import com.google.android.material.tabs.TabLayout;
import com.joanzapata.iconify.widget.IconTextView;

public class BottomBarBookingActivity extends BaseActivity implements DialogActionBookingList {


    private final int NAVIGATE_MENU_ON_BOARDING_TYPE = 1;
    Toolbar toolBar;


    public TabLayout tlBookingStatus;


    ViewPager vpBookingStatus;

    BottomNavigation bottomActionBar;

    TextView tvBack;

    IconTextView taSearch;

    LinearLayout llDataNotSynced;


    IconTextView ta_back;


    /**
     * Index of the last selected tab. The page-change listener writes it, and setupDateViewPager
     * reads it to restore that tab after rebuilding. It starts at 0, so the first visit opens the
     * upcoming tab.
     */
    private int position;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_bar_booking);


        toolBar = (Toolbar) findViewById(R.id.acticity_bottom_bar_booking_toolBar);

        tlBookingStatus = (TabLayout) findViewById(R.id.acticity_bottom_bar_booking_tlBookingStatus);

        vpBookingStatus = (ViewPager) findViewById(R.id.acticity_bottom_bar_booking_vpBookingStatus);


        bottomActionBar = (BottomNavigation) findViewById(R.id.bottom_nav);

        tvBack = (TextView) findViewById(R.id.tv_back);

        taSearch = (IconTextView) findViewById(R.id.ta_search);

        llDataNotSynced = (LinearLayout) findViewById(R.id.ll_data_not_synced);


        ta_back = (IconTextView) findViewById(R.id.ta_back);
        setSupportActionBar(toolBar);



        Utils.setHardwareAcceleratedON(getWindow());



        afterViews();
    }

    public void afterViews() {

        tvBack.setText(R.string.bookings);


        // A limit of three pages on each side is more than the two neighbours any tab can have, so
        // all three fragments stay alive while the user swipes.
        vpBookingStatus.setOffscreenPageLimit(3);

        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), HomesActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });

        taSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SearchActivity.class);
                startActivity(intent);
            }
        });


        // The pager has no adapter yet at this point. TabLayout's setupWithViewPager keeps
        // listening for adapter changes, so the tab titles appear when onResume sets the adapter.
        tlBookingStatus.setupWithViewPager(vpBookingStatus);
    }

    /**
     * Builds a fresh adapter on each call. The order of addFragment fixes the tab indexes: 0 is
     * upcoming, 1 is pending and 2 is past. Each fragment's "status" string is the key that
     * chooses its list.
     */
    private void setupDateViewPager(ViewPager viewPager) {
        BottomBarBookingAdapter adapter = new BottomBarBookingAdapter(getSupportFragmentManager());

        BookingListFragment upcomingFragments = new BookingListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("status", "upcoming");
        upcomingFragments.setArguments(bundle);

        BookingListFragment pendingFragment = new BookingListFragment();
        Bundle pendingBundle = new Bundle();
        pendingBundle.putString("status", "pending");
        pendingFragment.setArguments(pendingBundle);

        BookingListFragment pastFragment = new BookingListFragment();
        Bundle pastBundle = new Bundle();
        pastBundle.putString("status", "past");
        pastFragment.setArguments(pastBundle);


        adapter.addFragment(upcomingFragments, getString(R.string.bottom_bar_booking_status_upcoming));
        adapter.addFragment(pendingFragment, getString(R.string.bottom_bar_booking_status_pending));
        adapter.addFragment(pastFragment, getString(R.string.bottom_bar_booking_status_past));

        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int viewpageposition) {
                // Remembers the tab the user lands on so the next onResume can restore it.
                position = viewpageposition;

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Restores the saved tab. For example, a user who leaves while on past (2) and comes back
        // gets a rebuilt adapter with item 2 selected.
        viewPager.setCurrentItem(position);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The banner stays visible only while the sync service is running, and onResume checks it
        // on each return.
        if (Utils.isMyServiceRunning(GetDataByCount.class)) {
            llDataNotSynced.setVisibility(View.VISIBLE);

        } else {
            llDataNotSynced.setVisibility(View.GONE);
        }


        bottomActionBar.setSelectedItem();

        if (vpBookingStatus != null) {
            // Rebuilding the adapter here means every resume creates new fragments, so each tab's
            // list is created again.
            setupDateViewPager(vpBookingStatus);
        }


    }


    @Override
    public void okLister(int id) {


    }

}
