/*
 * Builds the home menu as an expandable list whose group headers depend on the signed-in user's
 * permissions, and whose Bookings and Invoices groups list status labels that open filtered
 * screens. onCreate sets up views, header rows and click handlers. onResume reads count flags from
 * shared preferences, may start a counting service, and rebuilds headers, child lists and a fresh
 * adapter through RefreshExpandableList. Pull-to-refresh syncs data on a background thread and
 * then rebuilds the list on the UI thread. Expanded groups are remembered in onPause and
 * re-expanded after each rebuild, and the scroll position is saved with the instance state and
 * reapplied at the end of onResume.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.SearchOrCreateCustomerActivity;
import au.jallemex.app.adapter.ParentExpandableListAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.service.SendOfflineAsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class HomesActivity extends BaseActivity {
    public ExpandableListView expListView;
    /**
     * Child labels for the Bookings and Invoices groups. Click handlers index these lists by child
     * position. Both are cleared and refilled in place on each rebuild rather than replaced.
     */
    ArrayList<String> arr, arrInvoice;
    ParentExpandableListAdapter listAdapter;
    /**
     * Header labels and their icon strings are parallel lists: the icon at index i belongs to
     * header i, so every add or remove must touch both lists at the same index.
     */
    List<String> listDataHeader;
    List<String> listDataHeaderIcons;
    /**
     * Child rows keyed by header label; prepareListData only fills entries for Profile, Bookings
     * and, with billing access, Invoices.
     */
    HashMap<String, List<String>> listDataChild;
    SwipeRefreshLayout mPullRefreshExpandableListView;
    /**
     * Label arrays read from resources. On each rebuild the status, accept-status and all-bookings
     * labels are joined into arr, and invoice is reloaded by prepareWhatWillBeShown.
     */
    String[] statusTabs, acceptStatusList, allBooking, profile, invoice;
    /**
     * Expanded flag per group index, captured in onPause and replayed after each setAdapter,
     * because a freshly set adapter starts with its groups collapsed.
     */
    boolean[] groupExpandedArray;
    /**
     * Loaded from the COUNT preferences in onResume. When true, statuses with a zero count are
     * hidden and getCounts skips fetching.
     */
    boolean last_request;
    TextView back;
    Toolbar my_toolbar;
    /**
     * Assigned in setCustomerActionBar, which onCreate calls before any rebuild reaches
     * changeLastUpdateTime.
     */
    TextView tvLastUpdate;
    /**
     * Bundle keys for the list's saved view state, its first visible position and that row's top
     * offset.
     */
    private final String LIST_STATE_KEY = "listState";

    private Parcelable mListState = null;
    private int mListPosition;

    private final String LIST_POSITION_KEY = "listPosition";

    /**
     * Pixel offset of the first visible row from the list's top, passed to setSelectionFromTop so
     * scrolling resumes part-way into a row rather than snapped to its edge.
     */
    private int mItemPosition = 0;

    private final String ITEM_POSITION_KEY = "itemPosition";

    public HomesActivity() {
        this.arr = new ArrayList<>();
        this.arrInvoice = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView so it applies to the views
        // being inflated; API 21 and up get the translucent home theme.
        if (Build.VERSION.SDK_INT >= 21) {
            setTheme(R.style.Home_Translucent);
        } else {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homes);

        mPullRefreshExpandableListView = (SwipeRefreshLayout) findViewById(R.id.lvExp);
        expListView = (ExpandableListView) findViewById(R.id.expListView);
        back = (TextView) findViewById(R.id.back);
        my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        // Headers are built here so listDataHeader is non-null before any click; onResume rebuilds
        // them again through RefreshExpandableList.
        prepareWhatWillBeShown();

        // These arrays are only read in RefreshExpandableList, which first runs from onResume
        // after onCreate has finished.
        statusTabs = getResources().getStringArray(R.array.status_tabs);
        acceptStatusList = getResources().getStringArray(R.array.Accept_status_list);
        allBooking = getResources().getStringArray(R.array.AllBookinglist);
        profile = getResources().getStringArray(R.array.profile_tabs);

        Window window = getWindow();
        if (window != null) {
            // Clearing translucent status and asking the window to draw system bar backgrounds
            // lets setStatusBarColor take effect on API 21 and up.
            if (Build.VERSION.SDK_INT >= 19) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            if (Build.VERSION.SDK_INT >= 21) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            if (Build.VERSION.SDK_INT >= 21) {
                window.setStatusBarColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_status_bar));
            }
        }

        setCustomerActionBar();
        back.setText(getString(R.string.menu));
        // SendOfflineAsyncTask runs once per creation of this screen and only when MainApplication
        // reports a connection, not on every resume.
        if (MainApplication.isConnected) {
            new SendOfflineAsyncTask().execute();
        }
        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshExpandableListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {


            @Override
            public void onRefresh() {
                // When online, updatedData stops the spinner itself after syncing. When offline,
                // MsgWrapper is called and the spinner is stopped at once so it does not stay
                // visible.
                try {
                    if (MainApplication.isConnected) {
                        updatedData();
                    } else {
                        MsgWrapper.MsgBookingIsEditedOffline();
                        dismissPullToRefresh();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
        mPullRefreshExpandableListView.setColorSchemeColors(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Headers are matched by label text rather than position because their positions
                // shift with the user's permissions.
                String name = listDataHeader.get(groupPosition);
                String isBookingInvoiceEstimate = "";
                Intent i = null;
                if (name.equalsIgnoreCase(getString(R.string.home_tabs_profile))) {
                    openProfile(0);
                } else if (name.equalsIgnoreCase(getString(R.string.home_tabs_bookings))) {
                    // getCounts checks that the group is still collapsed, which it is here because
                    // the list toggles expansion only after this handler returns false, so counts
                    // are fetched only on opening.
                    getCounts("booking", parent, groupPosition);
                } else if (name.equalsIgnoreCase(getString(R.string.home_tabs_invoices))) {
                    getCounts("invoice", parent, groupPosition);
                } else if (name.equalsIgnoreCase(getString(R.string.home_tabs_add_new_booking))) {
                    // All three add-new headers open the same search-or-create screen; they differ
                    // only in the isBookingInvoiceEstimate extra, which is booking, invoice or
                    // estimate.
                    i = new Intent(HomesActivity.this, SearchOrCreateCustomerActivity.class);
                    isBookingInvoiceEstimate = "booking";
                    i.putExtra("isBookingInvoiceEstimate", isBookingInvoiceEstimate);
                    startActivity(i);
                } else if (name.equalsIgnoreCase(getString(R.string.home_tabs_add_new_invoice))) {
                    i = new Intent(HomesActivity.this, SearchOrCreateCustomerActivity.class);
                    isBookingInvoiceEstimate = "invoice";
                    i.putExtra("isBookingInvoiceEstimate", isBookingInvoiceEstimate);
                    startActivity(i);
                } else if (name.equalsIgnoreCase(getString(R.string.home_tabs_add_new_estimate))) {
                    i = new Intent(HomesActivity.this, SearchOrCreateCustomerActivity.class);
                    isBookingInvoiceEstimate = "estimate";
                    i.putExtra("isBookingInvoiceEstimate", isBookingInvoiceEstimate);
                    startActivity(i);
                } else if (name.equalsIgnoreCase(getString(R.string.home_tabs_estimates))) {
                    i = new Intent(HomesActivity.this, EstimatesActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if (name.equalsIgnoreCase(getString(R.string.hometabs_complaints))) {
                    i = new Intent(HomesActivity.this, ComplaintsActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if (name.equalsIgnoreCase(getString(R.string.hometabs_reports))) {
                    i = new Intent(HomesActivity.this, ReportsActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                // Returning false leaves expand and collapse to the list, so groups toggle as
                // usual after this handler.
                return false;
            }

        });
        // Listview child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The Invoices header index is looked up on each click because it moves with
                // permissions. For example, with billing shown and add-booking and add-estimate
                // allowed, the order is Profile, Bookings, Add booking, Estimates, Add estimate,
                // Invoices, so the index is 5; it is 4 without add-booking. With billing hidden it
                // is -1 and never matches.
                int position = listDataHeader.indexOf(getString(R.string.home_tabs_invoices));
                // Groups 0 and 1 are always Profile and Bookings, since prepareWhatWillBeShown
                // adds them first and only removes rows after them.
                if (groupPosition == 0) {
                    openProfile(childPosition);
                } else if (groupPosition == 1) {
                    openBookingStatus(childPosition);
                } else if (groupPosition == position) {
                    openInvoice(childPosition);
                }
                return false;
            }
        });
    }

    /**
     * Refreshes counts for the booking or invoice group only when that group is about to expand,
     * the device is connected and last_request is false. HelloActivity.saveBookingStatusCounts
     * runs on a new thread, and the adapter is told to redraw on the UI thread once it returns.
     * Failures are printed and the list is left as it was.
     */
    private void getCounts(String type, ExpandableListView parent, int groupPosition) {
        if (!last_request && MainApplication.isConnected &&
                !parent.isGroupExpanded(groupPosition)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HelloActivity.saveBookingStatusCounts(type);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /*
     * Preparing the list headers and their icons
     */
    private void prepareWhatWillBeShown() {
        // Both lists are recreated on each call, so repeated rebuilds never duplicate rows.
        try {
            listDataHeader = new ArrayList<>();
            listDataHeaderIcons = new ArrayList<>();

            // Reloaded here so that invoice is set before prepareListData and openInvoice read it.
            invoice = getResources().getStringArray(R.array.Invoice);

            listDataHeader.add(getString(R.string.home_tabs_profile));
            listDataHeader.add(getString(R.string.home_tabs_bookings));
            listDataHeader.add(getString(R.string.home_tabs_add_new_booking));

            listDataHeaderIcons.add(getString(R.string.fa_file_text_o));
            listDataHeaderIcons.add(getString(R.string.fa_file_text_o));
            listDataHeaderIcons.add(getString(R.string.fa_plus_square_o));

            // The add-booking row is dropped only when a user exists and lacks that permission;
            // with a null login user the row stays.
            if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isAllow_fieldworker_add_booking()) {
                int position = listDataHeader.indexOf(getString(R.string.home_tabs_add_new_booking));
                // The index is taken before the header is removed, so it still points at the
                // matching icon.
                listDataHeaderIcons.remove(position);
                listDataHeader.remove(getString(R.string.home_tabs_add_new_booking));
            }


            // Billing access appends six headers with six icons in the same order; without it,
            // only Complaints is appended.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                listDataHeader.add(getString(R.string.home_tabs_estimates));
                listDataHeader.add(getString(R.string.home_tabs_add_new_estimate));
                listDataHeader.add(getString(R.string.home_tabs_invoices));
                listDataHeader.add(getString(R.string.home_tabs_add_new_invoice));
                listDataHeader.add(getString(R.string.hometabs_complaints));
                listDataHeader.add(getString(R.string.hometabs_reports));

                listDataHeaderIcons.add(getString(R.string.fa_tag));
                listDataHeaderIcons.add(getString(R.string.fa_plus_square_o));
                listDataHeaderIcons.add(getString(R.string.fa_usd));
                listDataHeaderIcons.add(getString(R.string.fa_plus_square_o));
                listDataHeaderIcons.add(getString(R.string.fa_meh_o));
                listDataHeaderIcons.add(getString(R.string.fa_bar_chart));

                if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isAllow_fieldworker_add_estimate()) {
                    int postion = listDataHeader.indexOf(getString(R.string.home_tabs_add_new_estimate));
                    // Icons are removed by index because the plus icon string is shared by several
                    // rows. With all rows present, the icons read file, file, plus, tag, plus,
                    // usd, plus, meh, bar, and Add new estimate sits at index 4. Removing the plus
                    // icon by value would take the one at index 2, which belongs to Add new
                    // booking, and misalign every later row.
                    listDataHeaderIcons.remove(postion);
                    listDataHeader.remove(getString(R.string.home_tabs_add_new_estimate));
                }
                if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isAllow_fieldworker_add_invoice()) {
                    // After an estimate removal, the Add new invoice row has shifted down one
                    // place, which is why its index is looked up again here.
                    int postion = listDataHeader.indexOf(getString(R.string.home_tabs_add_new_invoice));
                    listDataHeaderIcons.remove(postion);
                    listDataHeader.remove(getString(R.string.home_tabs_add_new_invoice));
                }
            } else {
                listDataHeader.add(getString(R.string.hometabs_complaints));
                listDataHeaderIcons.add(getString(R.string.fa_meh_o));
            }
        } catch (Exception e) {
            // On failure, whatever rows were already added stay in the lists.
            e.printStackTrace();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // super runs first so the activity's own state is saved; the list state and scroll
        // position are then added under this class's keys.
        super.onSaveInstanceState(state);

        try {
            // Save ListView state and list/item positions
            mListState = expListView.onSaveInstanceState();
            state.putParcelable(LIST_STATE_KEY, mListState);

            mListPosition = expListView.getFirstVisiblePosition();
            state.putInt(LIST_POSITION_KEY, mListPosition);

            // Only the first visible child's top offset is needed, so getChildAt(0) is used. It is
            // null when the list shows no rows, and the offset then stays 0.
            int itemPosition = 0;
            View itemView = expListView.getChildAt(itemPosition);
            if (itemView != null) {
                itemPosition = itemView.getTop();
            }
            mItemPosition = itemPosition;
            state.putInt(ITEM_POSITION_KEY, mItemPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Android calls this after onStart and before onResume, so these fields are set by the
        // time onResume reapplies the scroll position.
        super.onRestoreInstanceState(state);

        // Retrieve ListView state

        mListState = state.getParcelable(LIST_STATE_KEY);
        mListPosition = state.getInt(LIST_POSITION_KEY);
        mItemPosition = state.getInt(ITEM_POSITION_KEY);
    }

    /**
     * The argument is a child position in the Bookings group, used as an index into arr as
     * filtered by the last rebuild. Booking requests, rejected, awaiting approval and all bookings
     * each open BookingActivity with their own extra. Any other label is treated as a booking
     * status and passed both as shown and in the English form from Utils.getEnglishStatus.
     */
    protected void openBookingStatus(int groupPosition) {
        try {
            String selectedList = arr.get(groupPosition);
            if (selectedList.equalsIgnoreCase(getString(R.string.statustabs_bookingrequests))) {
                Intent i = new Intent(HomesActivity.this, BookingActivity.class);
                i.putExtra("bookingAcceptStatus", Booking.AcceptStatus.unknown);
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else if (selectedList.equalsIgnoreCase(getString(R.string.accept_status_list_rejected))) {
                Intent i = new Intent(HomesActivity.this, BookingActivity.class);
                i.putExtra("bookingAcceptStatus", Booking.AcceptStatus.rejected);
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            } else if (selectedList.equalsIgnoreCase(getString(R.string.awaitingApprovalString))) {
                Intent i = new Intent(HomesActivity.this, BookingActivity.class);
                i.putExtra("Awaiting_Approval", selectedList);
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            } else if (selectedList.equalsIgnoreCase(getString(R.string.AllBooking))) {
                Intent i = new Intent(HomesActivity.this, BookingActivity.class);
                i.putExtra("allBookings", getString(R.string.allBookingsString));
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
                Intent i = new Intent(HomesActivity.this, BookingActivity.class);
                i.putExtra("bookingStatus", String.valueOf(selectedList));
                i.putExtra("englishBookingStatus", Utils.getEnglishStatus(selectedList));
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the position; Profile clicks open no screen here.
     */
    protected void openProfile(int childPosition) {
        Log.i("childPosition", "childPosition " + childPosition);
    }

    /**
     * Maps the tapped invoice label to its screen. The invoice status labels open InvoicesActivity
     * with that label as invoiceType. New payments opens PaymentActivity and payments received
     * opens AllPaymentsActivity. New refunds and refunds both open RefundActivity, with different
     * refundType values.
     */
    protected void openInvoice(int groupPosition) {
        try {
            String selectedList = arrInvoice.get(groupPosition);
            int position = arrInvoice.indexOf(selectedList);
            if (position <= invoice.length) {
                if (selectedList.equalsIgnoreCase(getString(R.string.Invoice_AllInvoice))) {
                    Intent i = new Intent(HomesActivity.this, InvoicesActivity.class);
                    i.putExtra("invoiceType", getString(R.string.Invoice_AllInvoice));
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if (selectedList.equalsIgnoreCase(getString(R.string.Invoice_Open))) {
                    Invoice.getCountStatus(getString(R.string.countOfOpen));
                    Intent i = new Intent(HomesActivity.this, InvoicesActivity.class);
                    i.putExtra("invoiceType", getString(R.string.Invoice_Open));
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if (selectedList.equalsIgnoreCase(getString(R.string.Invoice_Unpaid))) {
                    Invoice.getCountStatus(getString(R.string.countOfUnpaid));
                    Intent i = new Intent(HomesActivity.this, InvoicesActivity.class);
                    i.putExtra("invoiceType", getString(R.string.Invoice_Unpaid));
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if (selectedList.equalsIgnoreCase(getString(R.string.Invoice_Overdue))) {
                    Invoice.getCountStatus(getString(R.string.countOfOverdue));
                    Intent i = new Intent(HomesActivity.this, InvoicesActivity.class);
                    i.putExtra("invoiceType", getString(R.string.Invoice_Overdue));
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if (selectedList.equalsIgnoreCase(getString(R.string.Invoice_Closed))) {
                    Intent i = new Intent(HomesActivity.this, InvoicesActivity.class);
                    i.putExtra("invoiceType", getString(R.string.Invoice_Closed));
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                } else if (selectedList.equalsIgnoreCase(getString(R.string.Invoice_Void))) {
                    Intent i = new Intent(HomesActivity.this, InvoicesActivity.class);
                    i.putExtra("invoiceType", getString(R.string.Invoice_Void));
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if (selectedList.equalsIgnoreCase(getString(R.string.Invoice_New_Payments))) {
                    Invoice.getCountStatus(getString(R.string.countUnapprovedPayments));
                    Intent i = new Intent(HomesActivity.this, PaymentActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                } else if (selectedList.equalsIgnoreCase(getString(R.string.Invoice_New_Refunds))) {
                    Invoice.getCountStatus(getString(R.string.countNewRefunds));
                    Intent i = new Intent(HomesActivity.this, RefundActivity.class);
                    i.putExtra("refundType", 0);
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if (selectedList.equalsIgnoreCase(getString(R.string.Invoice_Payments_Received))) {
                    Intent i = new Intent(HomesActivity.this, AllPaymentsActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if (selectedList.equalsIgnoreCase(getString(R.string.Invoice_Refunds))) {
                    Intent i = new Intent(HomesActivity.this, RefundActivity.class);
                    i.putExtra("refundType", 2);
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Refresh the Expandable List
    private void RefreshExpandableList() {

        // Without a logged-in user the screen closes instead of rebuilding.
        try {
            if (MainApplication.getLoginUser() == null) {
                finish();
                return;
            }

            // Headers are rebuilt first because prepareListData keys the children by header label
            // and reads positions 0 and 1.
            prepareWhatWillBeShown();

            // arr is refilled in place from the three resource arrays, in order: status tabs,
            // accept statuses, then all bookings.
            arr.clear();
            arr.addAll(Arrays.asList(statusTabs));
            arr.addAll(Arrays.asList(acceptStatusList));
            arr.addAll(Arrays.asList(allBooking));

            // Statuses with a zero count are hidden only when last_request is set; otherwise every
            // label is listed.
            if (last_request) {
                // Hide statuses that have no bookings
                for (int j = 0; j < arr.size(); j++) {
                    if (arr.get(j).equalsIgnoreCase(getString(R.string.statustabs_bookingrequests))) {
                        // Each kind of label is counted under its own key. Booking requests use
                        // the new-requests key, awaiting update uses its English status, awaiting
                        // approval and rejected use fixed untranslated keys, and the rest use the
                        // upper-cased English status. All Bookings is never hidden.
                        if (Booking.getTotalStatus(getString(R.string.countNewRequests), true)
                                .equals("0")) {
                            arr.remove(j);
                            j--;
                        }
                    } else if (arr.get(j).equalsIgnoreCase(getString(R.string.status_tabs_awaiting_update))) {
                        String englishStatus = Booking.getTotalStatus(Utils.getEnglishStatus(getString(R.string.status_tabs_awaiting_update)), true);
                        if (englishStatus.equals("0")) {
                            arr.remove(j);
                            j--;
                        }
                    } else if (arr.get(j).equalsIgnoreCase(getString(R.string.awaitingApprovalString))) {
                        String awaitingApproval = Booking.getTotalStatus(getString(R.string.untranslatable_awaiting_approval), true);
                        if (awaitingApproval.equals("0")) {
                            arr.remove(j);
                            j--;
                        }
                    } else if (arr.get(j).equalsIgnoreCase(getString(R.string.accept_status_list_rejected))) {
                        String englishStatus = Booking.getTotalStatus(getString(R.string.untranslatable_accept_status_list_rejected), true);

                        if (englishStatus.equals("0")) {
                            arr.remove(j);
                            j--;
                        }
                    } else if (!arr.get(j).equalsIgnoreCase(getString(R.string.AllBooking))) {
                        String englishStatus = Booking.getTotalStatus(Utils.getEnglishStatus(arr.get(j)).toUpperCase(), true);
                        // Only this branch checks for a null count; a null leaves the label shown.
                        if (englishStatus != null && englishStatus.equals("0")) {
                            arr.remove(j);
                            j--;
                        }
                    }
                }
            }
            prepareListData();
            // The adapter is swapped on the UI thread of MainApplication.sLastActivity, which
            // onResume sets to this screen. On that thread, runOnUiThread runs the block at once.
            // If the field is null, the new data is built but not shown.
            if (MainApplication.sLastActivity != null)
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // A new adapter is built on every rebuild, which resets expansion, so
                            // the saved groupExpandedArray is replayed right after setAdapter.
                            listAdapter = new ParentExpandableListAdapter(HomesActivity.this, listDataHeader, listDataChild, listDataHeaderIcons);

                            // setting list adapter
                            expListView.setAdapter(listAdapter);

                            if (groupExpandedArray != null)
                                for (int i = 0; i < groupExpandedArray.length; i++) {
                                    if (groupExpandedArray[i]) {
                                        expListView.expandGroup(i);
                                    }
                                }

                            // A null indicator hides the default expand arrow on group rows.
                            expListView.setGroupIndicator(null);
                            changeLastUpdateTime();
                            listAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Preparing the list data
     */
    private void prepareListData() {
        try {
            // Adding child data
            listDataChild = new HashMap<>();

            // Profile gets an empty child list. Bookings gets a copy of arr, so refilling arr on
            // the next rebuild does not change rows the current adapter holds.
            ArrayList<String> array = new ArrayList<>();

            ArrayList<String> array1 = new ArrayList<>(arr);

            listDataChild.put(listDataHeader.get(0), array); // Profile
            listDataChild.put(listDataHeader.get(1), array1); // Booking

            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {

                // arrInvoice itself, not a copy, goes into the map, so openInvoice reads the same
                // list the adapter shows.
                arrInvoice.clear();
                arrInvoice.addAll(Arrays.asList(invoice));

                int indexOfInvoice = listDataHeader.indexOf(getString(R.string.home_tabs_invoices));
                if (indexOfInvoice != -1)
                    listDataChild.put(listDataHeader.get(indexOfInvoice), arrInvoice);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //*Get booking's and customer's updated data from the service
    public void updatedData() {
        // Runs Utils.getSyncData off the UI thread. Whether it succeeds or throws, the spinner is
        // stopped and the list is rebuilt on the UI thread afterwards; a thrown exception is only
        // recorded to Crashlytics.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Utils.getSyncData();
                } catch (JsonSyntaxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    dismissPullToRefresh();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    dismissPullToRefresh();
                }

                dismissPullToRefresh();
                // The rebuild changes lists shared with the adapter, so it runs on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RefreshExpandableList();
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Reruns the resume steps: reloads the COUNT preferences, possibly starts the counting
     * service, rebuilds the list and reapplies the scroll position.
     */
    public void onRefresh() {
        onResume();
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();

            // Remember which groups are expanded
            if (listAdapter != null) {

                // One flag per current group, indexed like the headers. A rebuild that changes the
                // header order applies the flags to whichever rows now sit at those indexes.
                int count = listAdapter.getGroupCount();
                groupExpandedArray = new boolean[count];
                for (int i = 0; i < count; i++) {
                    groupExpandedArray[i] = expListView.isGroupExpanded(i);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before RefreshExpandableList, which posts its UI work through this reference.
        MainApplication.sLastActivity = HomesActivity.this;
        // last_request defaults to false and count to "0", and a count of "0" keeps the service
        // below from starting.
        SharedPreferences settings = getSharedPreferences("COUNT", 0);
        last_request = settings.getBoolean("last_request", false);
        String count_booking_request = settings.getString("count", "0"); //0 is the default value.
        if (MainApplication.isConnected) {

            // The counting service starts only when the device is connected, the service is not
            // already running, last_request is false and the stored count is nonzero. It receives
            // that count as its count extra.
            if (!Utils.isMyServiceRunning(GetDataByCount.class) && !last_request && !count_booking_request.equalsIgnoreCase("0")) {
                Intent getCount = new Intent(getApplicationContext(), GetDataByCount.class);
                getCount.putExtra("count", count_booking_request);
                startService(getCount);
            }
        }
        // The rebuild comes before the scroll restore so setSelectionFromTop acts on the new
        // adapter's rows.
        RefreshExpandableList();
        // Retrieve list state and list/item positions
        ExpandableListView listView = expListView;
        if (mListState != null) {
            listView.onRestoreInstanceState(mListState);
        }
        // On a fresh start mListPosition and mItemPosition are 0, which scrolls the list to the
        // top.
        listView.setSelectionFromTop(mListPosition, mItemPosition);
    }

    /**
     * Uses the toolbar as the action bar, wires the back icon and captures the last-update label
     * for changeLastUpdateTime.
     */
    private void setCustomerActionBar() {
        setSupportActionBar(my_toolbar);
        IconTextView tvBack = findViewById(R.id.tv_back);
        tvLastUpdate = findViewById(R.id.tv_last_update);

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen with the slide-out exit animation, matching onBackPressed.
                finish();
                overridePendingTransition(0, R.anim.slide_out_menu);
            }
        });
    }

    /**
     * On any error the failure is recorded and the label is emptied rather than left showing an
     * old time.
     */
    private void changeLastUpdateTime() {
        try {
            tvLastUpdate.setText(Utils.changeLastUpdateTime());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            tvLastUpdate.setText("");
        }
    }

    /**
     * Posts to the UI thread so background threads, such as the one in updatedData, can stop the
     * spinner.
     */
    public void dismissPullToRefresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPullRefreshExpandableListView.setRefreshing(false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed, replacing the default exit animation with the
        // slide-out menu animation.
        overridePendingTransition(0, R.anim.slide_out_menu);
    }
}
