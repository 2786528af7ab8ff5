/*
 * Loads the logged-in user's invoices for a time range from the launching intent and shows them as
 * a total and a two-group expandable list. onCreate does everything in one pass: it sets the title
 * and date, fills the invoices and bookings fields, then prepareListData turns those fields into
 * row strings keyed by header. After that the adapter is attached, all groups are expanded and the
 * list is sized. The child click handler maps a tapped row back to its object by position in those
 * same fields, so row order must match list order.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.EarningsExpandableListAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Invoice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The earnings of one bar of the reports chart: the invoices created between the "first_day" and
 * "last_day" extras (epoch milliseconds, failed bookings left out), their total, and two
 * expandable groups, bookings (group 0) and invoices (group 1), that open the booking or invoice.
 * The "type" extra (daily, weekly, monthly, yearly) picks the title. Laid out like the pay
 * statement earnings screen.
 */
public class EarningsActivity extends BaseActivity {
    ExpandableListView ex_earnings;
    TextView tvTitle, tvBack, tvDate, tvTotalInvoices;
    Toolbar my_toolbar;
    ViewGroup pb_ex_earnings;
    ScrollView sc_earnings;
    List<String> listDataHeader = new ArrayList<String>();
    HashMap<String, List<String>> listDataChild = new HashMap<String, List<String>>();
    /**
     * Row positions in each group equal indexes into these lists. bookings can be shorter than
     * invoices: an invoice with no booking, or whose booking getByID cannot find, adds nothing to
     * bookings.
     */
    private final List<Invoice> invoices = new ArrayList<>();
    private final List<Booking> bookings = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_statements_earnings);
        my_toolbar = findViewById(R.id.my_toolbar);
        tvTotalInvoices = findViewById(R.id.tv_total_invoices);
        tvDate = findViewById(R.id.tv_date);
        sc_earnings = findViewById(R.id.sc_earnings);
        ex_earnings = findViewById(R.id.ex_earnings);
        pb_ex_earnings = findViewById(R.id.pb_ex_earnings);
        tvBack = findViewById(R.id.tv_back);
        tvTitle = findViewById(R.id.tv_title);

        setSupportActionBar(my_toolbar);
        Utils.setHardwareAcceleratedON(getWindow());
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Missing extras default to 0, the epoch start, so the range then begins or ends there.
        long firstDay = getIntent().getLongExtra("first_day", 0);
        long lastDay = getIntent().getLongExtra("last_day", 0);
        String type = getIntent().getStringExtra("type");
        // A missing type and any unrecognised value both fall to the default branch below and get
        // the daily title.
        if (type == null) {
            type = "daily";
        }
        switch (type) {
            case "yearly":
                tvTitle.setText(getString(R.string.yearly_earnings));
                break;
            case "monthly":
                tvTitle.setText(getString(R.string.monthly_earnings));
                break;
            case "weekly":
                tvTitle.setText(getString(R.string.weekly_earnings));
                break;
            default:
                tvTitle.setText(getString(R.string.daily_earnings));
                break;
        }

        // A single day shows that day; a longer bucket shows "start - end".
        if (Utils.sdfDay.format(new Date(firstDay)).equals(Utils.sdfDay.format(new Date(lastDay)))) {
            tvDate.setText(Utils.sdfDateProfile.format(new Date(firstDay)));
        } else {
            tvDate.setText(Utils.sdfDay.format(new Date(firstDay)) + " - " + Utils.sdfDateProfile.format(new Date(lastDay)));
        }

        // The total is the sum of the invoices' booking quotes, as the chart bar is.
        double total = 0;
        List<Invoice> found = Invoice.getAllInvoices(MainApplication.getLoginUser(), firstDay, lastDay);
        // A null result is treated like no invoices, so the total stays 0 and both groups are
        // empty.
        if (found != null) {
            for (Invoice invoice : found) {
                invoices.add(invoice);
                if (invoice.getBooking() != null) {
                    total += invoice.getBooking().getQoute();
                    // The booking is fetched again by the invoice's booking id and added only if
                    // found. For example, with three invoices where the second has no booking,
                    // bookings holds two entries and booking row 1 belongs to invoice 2.
                    Booking booking = Booking.getByID(invoice.getBooking().getId());
                    if (booking != null) {
                        bookings.add(booking);
                    }
                }
            }
        }
        tvTotalInvoices.setText(Utils.setCurrency() + Utils.precision.format(total));

        // Must run after the loading loop because it reads invoices and bookings; the adapter
        // built next reads the lists it fills.
        prepareListData();
        ExpandableListAdapter listAdapter = new EarningsExpandableListAdapter(this, listDataHeader, listDataChild);
        ex_earnings.setAdapter(listAdapter);
        ex_earnings.setGroupIndicator(null);
        // Every group is expanded before setListViewHeight, which counts children only of expanded
        // groups.
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            ex_earnings.expandGroup(i);
        }
        setListViewHeight(ex_earnings);
        ex_earnings.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // Returning true consumes group clicks, so groups cannot collapse and the fixed
                // height computed above stays correct.
                return true;
            }
        });
        ex_earnings.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // Group 0 indexes bookings and group 1 indexes invoices, in the header order set
                // by prepareListData.
                switch (groupPosition) {
                    case 0:
                        Intent bookingIntent = new Intent(EarningsActivity.this, BookingDetailesActivityNew.class);
                        bookingIntent.putExtra("bookingID", bookings.get(childPosition).getId());
                        startActivity(bookingIntent);
                        break;
                    case 1:
                        Invoice invoice = invoices.get(childPosition);
                        // Only an invoice whose merged id is 0 opens its details; any other value
                        // shows a snackbar instead.
                        if (invoice.getMerged_invoice_id() == 0) {
                            Intent intent = new Intent(EarningsActivity.this, InvoicesDetailesActivity.class);
                            intent.putExtra("invoiceID", invoice.getId());
                            startActivity(intent);
                        } else {
                            MsgWrapper.showSnackBar(view, getString(R.string.part_of_merged_invoce));
                        }
                        break;
                }
                // Returning false leaves the click unconsumed, so the list's default child click
                // handling still runs.
                return false;
            }
        });
        // Posting runs the scroll after the pending layout, so the view returns to the top once
        // the enlarged list height has been applied.
        sc_earnings.post(new Runnable() {
            @Override
            public void run() {
                sc_earnings.smoothScrollTo(0, 0);
            }
        });
    }

    /**
     * The header strings are also the keys into listDataChild; their order fixes the group
     * numbers used by the child click handler.
     */
    private void prepareListData() {
        listDataHeader.add("Bookings");
        listDataHeader.add("Invoices");
        List<String> bookingRows = new ArrayList<String>();
        List<String> invoiceRows = new ArrayList<String>();
        for (Booking booking : bookings) {
            bookingRows.add(booking.getBooking_num() + " (" + Utils.capitalizeEachWord(booking.getStatus() + "") + ")");
        }
        for (Invoice invoice : invoices) {
            // Underscores are removed from the type's text before capitalising, e.g. "A_B" becomes
            // "AB"; a null type gives an empty status.
            String status = invoice.getInvoice_type() != null ? invoice.getInvoice_type().toString().replace("_", "") : "";
            // An invoice without a booking shows 0, matching the total, which skips such invoices.
            double amount = invoice.getBooking() != null ? invoice.getBooking().getQoute() : 0;
            invoiceRows.add(invoice.getInvoice_number() + " (" + Utils.capitalizeEachWord(status) + ")" + Utils.setCurrency() + Utils.precision.format(amount));
        }
        listDataChild.put(listDataHeader.get(0), bookingRows);
        listDataChild.put(listDataHeader.get(1), invoiceRows);
    }

    /**
     * The list sits inside a ScrollView, so its height is set to fit every group header and the
     * children of expanded groups.
     */
    private void setListViewHeight(ExpandableListView listView) {
        ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            // measure(0, 0) passes UNSPECIFIED specs in both directions, so each header and child
            // reports its natural height.
            View groupItem = listAdapter.getGroupView(i, true, null, listView);
            groupItem.measure(0, 0);
            totalHeight += groupItem.getMeasuredHeight();
            if (listView.isGroupExpanded(i)) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null, listView);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }
            }
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers are counted once between each pair of groups; with two groups and a 1-pixel
        // divider this adds 1 to the summed row heights.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1)) + 48;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
