/*
 * Lists complaints in a RecyclerView: those for one booking when a nonzero "bookingID" extra is
 * passed, otherwise all open and closed complaints grouped under section headings. Each onResume
 * shows the shimmer placeholders and calls getData, which queries the database on a new background
 * thread. It then switches between the list and the empty-state panel and, on the UI thread,
 * builds a flat list of heading strings and Complaint objects for the adapter. Finally it restores
 * the scroll position that onPause saved. All UI work after a load is posted through
 * MainApplication.sLastActivity, so it is skipped when that is null.
 */
package au.jallemex.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.ComplaintRecyclerViewAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.interfaces.ActionbarListener;
import au.jallemex.app.view.BottomNavigation;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ComplaintsActivity extends BaseActivity {
    public String TAG= ComplaintsActivity.class.getName();
    RecyclerView listComplaint;
    TextView textViewDataNotFound,tvBack;
    ShimmerFrameLayout mShimmerViewContainer;
    LinearLayout ll_loading_placeholders,llDataNotFound,llLoadingData;
    private ComplaintRecyclerViewAdapter mAdapter;
    /**
     * Both stay null until the first load. In booking mode only openComplaint is filled and
     * closeComplaint is never assigned, so at most one section appears, under the open-complaints
     * heading.
     */
    List<Complaint> openComplaint=null,closeComplaint=null;
    /**
     * index and top at -1 mean no scroll position has been saved yet. bookingID 0 selects the
     * all-complaints mode.
     */
    int index=-1,top=-1,bookingID=0;
    /**
     * Refreshed from Complaint.getComplaintsCount() on every load, in both modes.
     */
    long complaintTotalCount=0;
    Toolbar myToolbar;
    BottomNavigation bottomActionBar;
    /**
     * Shared by onPause, which reads the first visible position, and getData, which scrolls back
     * to it, so the list must keep using this same manager.
     */
    LinearLayoutManager llm=new LinearLayoutManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_complaints);

        if (getIntent()!=null){
            // A missing extra yields 0, which means all complaints rather than one booking.
            bookingID=getIntent().getIntExtra("bookingID",0);
        }

        listComplaint = (RecyclerView) findViewById(R.id.list_complaints);
        textViewDataNotFound = (TextView) findViewById(R.id.textViewDataNotfound);
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders=findViewById(R.id.ll_loading_placeholders);
        tvBack = findViewById(R.id.tv_back);
        llDataNotFound = (LinearLayout) findViewById(R.id.llDataNotfound);
        llLoadingData = (LinearLayout) findViewById(R.id.ll_loading_data);
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        bottomActionBar=findViewById(R.id.bottom_nav);


        setSupportActionBar(myToolbar);
        Utils.setHardwareAcceleratedON(getWindow());

        // Must run after the findViewById calls above, because afterView uses listComplaint and
        // tvBack.
        afterView();
    }


    /**
     * Attaches the shared layout manager, sets the title text, and routes the back and search
     * views to one ActionbarListener. Each view is null-checked, so a layout without them still
     * works.
     */
    public void afterView(){
        listComplaint.setLayoutManager(llm);
        tvBack.setText(R.string.hometabs_complaints);
        ActionbarListener listener=new ActionbarListener();
        TextView back = (TextView)findViewById(R.id.ta_back);
        IconTextView search = (IconTextView)findViewById(R.id.ta_search);

        if(back!=null){
            back.setOnClickListener(listener);
        }
        if(search!=null){
            search.setOnClickListener(listener);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button closes the screen; the event is still passed on to super.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Remember the scroll position so it can be restored on the next load
        index=llm.findFirstVisibleItemPosition();
        View v = listComplaint.getChildAt(0);
        // The pixel offset of the first row inside the padding. For example, a child top of 20
        // with padding 8 gives 12, which scrollToPositionWithOffset later reapplies.
        top = (v == null) ? 0 : (v.getTop() - listComplaint.getPaddingTop());
    }

    /**
     * Shows an OK-only dialog built on MainApplication.sLastActivity, not necessarily this
     * activity. Exceptions are printed and reported to Crashlytics, and nothing is shown when that
     * activity is null.
     */
    public void showMessage(String msg){

        if(MainApplication.sLastActivity!=null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                        builder.setMessage(msg);
                        builder.setCancelable(true);
                        builder.setIconAttribute(android.R.attr.alertDialogIcon);
                        builder.setPositiveButton(getString(R.string.ok_),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        //Create and show AlertDialog
                        builder.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    /**
     * Shows the empty-state panel in place of the list and ends the loading placeholders.
     * Exceptions are only printed.
     */
    public void dataNotFound(){
        if (MainApplication.sLastActivity!=null){
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        llDataNotFound.setVisibility(View.VISIBLE);
                        listComplaint.setVisibility(View.GONE);

                        //Check if bookingID is other than 0
                        if (bookingID!=0){
                            String msg = getString(R.string.no_complaint_found_for_booking);
                            // Booking lookup runs on the UI thread; its number is appended after
                            // the localized prefix.
                            Booking b=Booking.getByID(bookingID);
                            msg+=b.getBooking_num();
                            textViewDataNotFound.setText(msg);
                        }else
                            textViewDataNotFound.setText(R.string.no_complaints);

                        mShimmerViewContainer.useDefaults();
                        ll_loading_placeholders.setVisibility(View.GONE);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Counterpart of dataFound: shows the list, hides the empty panel, and ends the placeholders.
     */
    public void dataFound(){
        if (MainApplication.sLastActivity!=null){
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        llDataNotFound.setVisibility(View.GONE);
                        listComplaint.setVisibility(View.VISIBLE);
                        mShimmerViewContainer.useDefaults();
                        ll_loading_placeholders.setVisibility(View.GONE);

                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Starts a fresh thread on each call, so every onResume triggers a full reload.
     */
    public void getData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{

                    // Fills the two lists synchronously on this thread and already posts the
                    // dataFound or dataNotFound visibility change.
                    getComplaintsFromDatabase();

                    // The adapter is replaced only when some complaint exists. Otherwise the
                    // previous adapter stays, hidden behind the empty panel.
                    if ((openComplaint !=null && !openComplaint.isEmpty()) || (closeComplaint !=null &&!closeComplaint.isEmpty())){

                        if (MainApplication.sLastActivity!=null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        // Headings are Strings and rows are Complaint objects,
                                        // both held as Serializable. For example, 2 open and 1
                                        // closed complaint give five entries: open heading, c1,
                                        // c2, closed heading, c3.
                                        List<Serializable> allObjects = new ArrayList<>();

                                        if (openComplaint !=null && !openComplaint.isEmpty()){

                                            allObjects.add(getString(R.string.open_complaints).toString());
                                            allObjects.addAll(openComplaint);
                                        }

                                        if (closeComplaint !=null && !closeComplaint.isEmpty()){
                                            allObjects.add(getString(R.string.closed_complaints).toString());
                                            allObjects.addAll(closeComplaint);
                                        }

                                        // set up the RecyclerView
                                        mAdapter = new ComplaintRecyclerViewAdapter(ComplaintsActivity.this, allObjects);
                                        // A new adapter on every load discards the previous list
                                        // contents and scroll state.
                                        listComplaint.setAdapter(mAdapter);

                                    }catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }
                    }

                    //Restore the previous scroll position when loading again
                    if (index!=-1&&MainApplication.sLastActivity!=null){
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (llm!=null){
                                    llm.scrollToPositionWithOffset(index,top);

                                }
                            }
                        });
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Runs on getData's background thread. It sets the shared lists and posts the matching
     * visibility update; booking mode reads only booking-specific complaints.
     */
    private void getComplaintsFromDatabase(){
        if (bookingID!=0){
            openComplaint =Complaint.getAllBookingComplaints(MainApplication.getLoginUser(),bookingID);
            complaintTotalCount=Complaint.getComplaintsCount();
            if (openComplaint !=null&&openComplaint.size()!=0){
                dataFound();
            }else
                dataNotFound();
        }else {
            openComplaint = Complaint.getOpenComplaint();
            closeComplaint = Complaint.getCloseComplaint();
            complaintTotalCount = Complaint.getComplaintsCount();

            if ((openComplaint != null && !openComplaint.isEmpty()) || (closeComplaint != null && !closeComplaint.isEmpty())){
                dataFound();
            }else
                dataNotFound();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //set shimmer effect showing
        mShimmerViewContainer.startShimmerAnimation();
        ll_loading_placeholders.setVisibility(View.VISIBLE);

        getData();
        bottomActionBar.setSelectedItem();
    }

}
