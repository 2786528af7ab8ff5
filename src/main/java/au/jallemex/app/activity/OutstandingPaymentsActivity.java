/*
 * Shows a contractor's outstanding payments, or future earnings when the "isFuture" extra is true,
 * from a ContractorOutStandingPayments object passed in the launching intent. onCreate binds the
 * views, shows a shimmer placeholder, copies the bookings into a local list and writes the header
 * total and count; sortArray then orders that list by the spinner choice and installs a fresh
 * adapter. In outstanding mode a worker thread fetches next week's payments, and the
 * isRequestFinish flag gates the row that opens them in NextWeekOutstandingPaymentsActivity.
 * Tapping the payment terms label fetches the terms on another thread and shows them in a dialog
 * or hands a link to the browser. Most UI updates from worker threads are posted through the
 * activity held in MainApplication.sLastActivity.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.OutstandingPaymentsRecyclerViewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingsOutStandingPayments;
import au.jallemex.app.api.respone.ContractorOutStandingPayments;
import au.jallemex.app.api.respone.PaymentTerms;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.PaymentTermsDialog;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class OutstandingPaymentsActivity extends BaseActivity {

    int check = 0;
    /**
     * Payload from the launching intent; its bookings seed outStandingPayments and its total and
     * booking count fill the header.
     */
    ContractorOutStandingPayments contractorOutStandingPayments;
    /**
     * Written by the worker thread in getNextWeekPayments and read by the next-week row click,
     * which passes it on only once isRequestFinish is true.
     */
    ContractorOutStandingPayments outStandingNextWeekPayments;
    /**
     * Spinner labels from R.array.arraySortTypeOutStanding; a label's position is the sortBy code
     * used by sortArray.
     */
    String[] sortByList;
    /**
     * Scroll state recorded in onPause: index is the first visible adapter position and top its
     * pixel offset inside the list padding; -1 means no pause has happened yet.
     */
    int index = -1, top = -1;
    private OutstandingPaymentsRecyclerViewAdapter adapter;
    private LinearLayoutManager llm;
    Toolbar toolbar;
    IconTextView itvBack;
    TextView tvTitle, tvCount, tvTotalValue, tvNextWeekValue, tvNextWeekCount, tvNextWeekTotal, tvPaymentTerms;

    Spinner spSort;
    RecyclerView rvPayments;
    ProgressBar pbLoading, pbPaymentTerms, pb_out_standing_next_week;
    /**
     * True shows the future earnings title and hides the next-week section; false shows the
     * outstanding title and starts the next-week fetch.
     */
    boolean isFuture;
    /**
     * Working copy that sortArray sorts in place and hands to each new adapter, so the adapter
     * always shows the current order.
     */
    private ArrayList<BookingsOutStandingPayments> outStandingPayments = new ArrayList<>();
    ViewGroup rlNextWeek;
    /**
     * Stays false until the next-week request reaches an outcome; while false, tapping the
     * next-week row only shows a wait message.
     */
    boolean isRequestFinish;
    ViewGroup ll_out_standing;
    ShimmerFrameLayout shv_outstanding;
    ViewGroup ll_loading_placeholders_outstanding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outstanding_payments);
        Utils.setHardwareAcceleratedON(this.getWindow());
        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar color.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.setStatusBarColor(this.getResources().getColor(R.color.color_gray_999));
        }
        toolbar = (Toolbar) findViewById(R.id.fragment_outstanding_payments_toolbar);
        itvBack = (IconTextView) findViewById(R.id.fragment_outstanding_payments_itvBack);
        tvTitle = (TextView) findViewById(R.id.fragment_outstanding_payments_tvTitle);
        tvCount = (TextView) findViewById(R.id.fragment_outstanding_payments_tvCount);
        tvTotalValue = (TextView) findViewById(R.id.fragment_outstanding_payments_tvTotalValue);
        rlNextWeek = (ViewGroup) findViewById(R.id.fragment_outstanding_payments_rlNextWeek);
        ll_out_standing = (ViewGroup) findViewById(R.id.ll_out_standing);
        tvNextWeekValue = (TextView) findViewById(R.id.fragment_outstanding_payments_tvNextWeekValue);
        tvNextWeekCount = (TextView) findViewById(R.id.fragment_outstanding_payments_tvNextWeekCount);
        tvNextWeekTotal = (TextView) findViewById(R.id.fragment_outstanding_payments_tvNextWeekTotal);
        pb_out_standing_next_week = (ProgressBar) findViewById(R.id.pb_out_standing_next_week);
        tvPaymentTerms = (TextView) findViewById(R.id.fragment_outstanding_payments_tvPaymentTerms);
        spSort = (Spinner) findViewById(R.id.fragment_outstanding_payments_spSort);
        rvPayments = (RecyclerView) findViewById(R.id.fragment_outstanding_payments_rvPayments);
        pbPaymentTerms = (ProgressBar) findViewById(R.id.fragment_outstanding_payments_pbPaymentTerms);
        shv_outstanding = (ShimmerFrameLayout) findViewById(R.id.shv_outstanding);
        ll_loading_placeholders_outstanding = (ViewGroup) findViewById(R.id.ll_loading_placeholders_outstanding);
        pbLoading = (ProgressBar) findViewById(R.id.fragment_outstanding_payments_pbLoading);
        setSupportActionBar(toolbar);
        // Placeholders appear before any data is bound; sortArray hides them again once the list
        // is sorted.
        showShimmerView();
        llm = new LinearLayoutManager(this);
        rvPayments.setLayoutManager(llm);
        // With nested scrolling off, the RecyclerView does not pass its scroll deltas to a
        // nested-scrolling parent.
        rvPayments.setNestedScrollingEnabled(false);
        isFuture = getIntent().getBooleanExtra("isFuture", false);
        // getParcelableExtra gives null when the extra is absent; the copy into
        // outStandingPayments is skipped in that case.
        contractorOutStandingPayments = getIntent().getParcelableExtra("contractorOutStandingPayments");
        if (contractorOutStandingPayments != null) {
            outStandingPayments.addAll(contractorOutStandingPayments.getBookings_payments());
        }
        itvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Header total is the currency symbol from Utils.setCurrency followed by the total
        // formatted with Utils.precision; the count is the number of bookings, so three bookings
        // show "3".
        final String strTotalPayment = Utils.setCurrency().toString() + Utils.precision.format(contractorOutStandingPayments.getTotal_payment_to_contractor());
        final String strPaymentCount = contractorOutStandingPayments.getBookings_payments().size() + "";
        tvTotalValue.setText(strTotalPayment);
        tvCount.setText(strPaymentCount);
        // The count is drawn on an oval in the overdue invoice color.
        Utils.setOval(ContextCompat.getColor(this, R.color.invoice_overdue), tvCount, this);


        if (!isFuture) {
            ll_out_standing.setVisibility(View.VISIBLE);
            tvTitle.setText(getString(R.string.outstanding_payments));
            // The fetch is started before the row listener is attached; it runs on its own thread,
            // so onCreate continues at once.
            getNextWeekPayments();
            // The range ends seven days from today; Calendar.add carries into the next month or
            // year, so the 28th of a 30-day month gives the 5th of the following month.
            Calendar todayPlus7 = Calendar.getInstance();
            todayPlus7.add(Calendar.DATE, 7);
            String bottomTitle = Utils.sdfDayMonth.format(Calendar.getInstance().getTime()) + " - " + Utils.sdfDateProfile.format(todayPlus7.getTime());
            tvNextWeekValue.setText(bottomTitle);
            rlNextWeek.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the next-week screen before the request has finished would pass an
                    // unset object, so the click shows a wait message until the flag is true.
                    if (isRequestFinish) {
                        Intent i = new Intent(OutstandingPaymentsActivity.this, NextWeekOutstandingPaymentsActivity.class);
                        // The cast to Parcelable selects the putExtra overload that parcels the
                        // object into the intent.
                        i.putExtra("outStandingNextWeekPayments", (Parcelable) outStandingNextWeekPayments);
                        startActivity(i);
                    } else {
                        isRequestFinishView();
                    }

                }
            });
        } else {
            tvTitle.setText(getString(R.string.future_earnings));
            ll_out_standing.setVisibility(View.GONE);
        }

        sortByList = getResources().getStringArray(R.array.arraySortTypeOutStanding);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sortByList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSort.setAdapter(dataAdapter);
        // The initial selection is made before the listener is attached, so only later user
        // choices reach it.
        spSort.setSelection(0, true);
        spSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is passed straight through as the sort code.
                sortArray(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Sorting here fills the list at startup without depending on whether the spinner reports
        // its initial selection to the listener.
        sortArray(0);
        tvPaymentTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPaymentTerms();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        check = 0;
    }


    /**
     * Hides the list and starts the shimmer over the placeholder rows; posting through
     * runOnUiThread lets it be called from any thread, and view errors are logged and sent to
     * Crashlytics.
     */
    private void showShimmerView() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        rvPayments.setVisibility(View.GONE);
                        shv_outstanding.startShimmerAnimation();
                        ll_loading_placeholders_outstanding.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Swaps the placeholder rows for the real list; it is posted through the activity in
     * MainApplication.sLastActivity, so nothing changes if that is null.
     */
    private void hideShimmerView() {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        shv_outstanding.useDefaults();
                        ll_loading_placeholders_outstanding.setVisibility(View.GONE);
                        rvPayments.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }
            });
        }
    }

    /**
     * Shows the wait snackbar anchored on the toolbar; the flag is checked again on the UI thread,
     * so a request that finished after the tap shows no message.
     */
    private void isRequestFinishView() {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The request may have completed between the tap and this post.
                    if (!isRequestFinish) {
                        Snackbar.make(toolbar, getString(R.string.please_wait),
                                Snackbar.LENGTH_SHORT).show();
                    }

                }
            });
        }
    }

    /**
     * Hides the next-week count and value and shows the small progress bar while the request runs;
     * dismissNextWeekProgress reverses exactly these three views.
     */
    private void showNextWeekProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tvNextWeekCount.setVisibility(View.GONE);
                        tvNextWeekValue.setVisibility(View.GONE);
                        pb_out_standing_next_week.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                }
            });
        }
    }

    private void dismissNextWeekProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tvNextWeekCount.setVisibility(View.VISIBLE);
                        tvNextWeekValue.setVisibility(View.VISIBLE);
                        pb_out_standing_next_week.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                }
            });
        }
    }

    /**
     * Loads next week's payments on a new thread when the app reports a connection, then posts the
     * UI update; every outcome path below sets isRequestFinish to true, but the success path does
     * so only inside the posted runnable.
     */
    private void getNextWeekPayments() {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Called from the worker thread; the visibility changes are posted to the
                        // UI thread inside showNextWeekProgress.
                        showNextWeekProgress();
                        outStandingNextWeekPayments = RequestWrapper.getContractorOutStandingNextWeekPayments();
                        // A null reply, or one whose isAuthrezed is false, goes to the else
                        // branch, which hides the count, the total and the progress bar.
                        if (outStandingNextWeekPayments != null && outStandingNextWeekPayments.isAuthrezed()) {
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            dismissNextWeekProgress();
                                            // Setting the flag on the UI thread, after the data
                                            // field is written, means a click handled after this
                                            // point sees the loaded object.
                                            isRequestFinish = true;
                                            // The count badge is set only when there is at least
                                            // one booking; with an empty list the count keeps its
                                            // layout text, while the total below is still written.
                                            if (!outStandingNextWeekPayments.getBookings_payments().isEmpty()) {
                                                final String strPaymentCount = outStandingNextWeekPayments.getBookings_payments().size() + "";
                                                tvNextWeekCount.setText(strPaymentCount);
                                                if (MainApplication.sLastActivity != null) {
                                                    Utils.setOval(ContextCompat.getColor(MainApplication.sLastActivity, R.color.invoice_overdue), tvNextWeekCount, MainApplication.sLastActivity);
                                                }
                                            }
                                            // Same format as the header total, using next week's
                                            // total.
                                            final String strTotalPayment = Utils.setCurrency().toString() + Utils.precision.format(outStandingNextWeekPayments.getTotal_payment_to_contractor());
                                            tvNextWeekTotal.setText(strTotalPayment);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }
                        } else {
                            // The flag is set even on failure so the row stops showing the wait
                            // message; it then opens the next-week screen with whatever this field
                            // holds.
                            isRequestFinish = true;
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            tvNextWeekCount.setVisibility(View.GONE);
                                            tvNextWeekTotal.setVisibility(View.GONE);
                                            pb_out_standing_next_week.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from the request ends in the same hidden state as an
                        // unauthorized reply and still releases the flag.
                        isRequestFinish = true;
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        tvNextWeekCount.setVisibility(View.GONE);
                                        tvNextWeekTotal.setVisibility(View.GONE);
                                        pb_out_standing_next_week.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        e.printStackTrace();

                    }
                }
            }).start();
        } else {
            // Offline, no thread is started: the flag is released at once and the user is told the
            // connection is down.
            isRequestFinish = true;
            MsgWrapper.MsgInternetIsOffline();
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tvNextWeekCount.setVisibility(View.GONE);
                            tvNextWeekTotal.setVisibility(View.GONE);
                            pb_out_standing_next_week.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

    }

    /**
     * Fetches the payment terms on a new thread each time the label is tapped; the ring progress
     * replaces the label until a reply, an error or the offline check dismisses it.
     */
    private void getPaymentTerms() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MainApplication.isConnected) {
                    try {
                        MsgWrapper.showRingProgress(pbPaymentTerms, tvPaymentTerms);
                        // The request uses the access token of the user returned by
                        // MainApplication.getLoginUser.
                        final PaymentTerms paymentTerms = RequestWrapper.getPaymentTerms(MainApplication.getLoginUser().getAccess_token());
                        if (paymentTerms != null) {
                            // Progress is dismissed before branching, so a reply of an unknown
                            // type just restores the label with nothing shown.
                            MsgWrapper.dismissRingProgress(pbPaymentTerms, tvPaymentTerms);
                            // The type is trimmed before comparing, so " text " matches; a null
                            // type matches neither branch.
                            if (paymentTerms.getPaymentTermsType() != null && paymentTerms.getPaymentTermsType().trim().equals("text")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The dialog is shown through the fragment manager of
                                            // the activity in MainApplication.sLastActivity under
                                            // the tag "PAYMENTTERMS"; a failure is logged and sent
                                            // to Crashlytics.
                                            PaymentTermsDialog.getInstance(paymentTerms).show(MainApplication.sLastActivity.getSupportFragmentManager(), "PAYMENTTERMS");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            } else if (paymentTerms.getPaymentTermsType() != null && paymentTerms.getPaymentTermsType().trim().equals("file")) {
                                // For the "file" type the terms string is parsed as a URI and
                                // opened with ACTION_VIEW, which lets another app such as a
                                // browser display it.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentTerms.getPaymentTerms()));
                                startActivity(browserIntent);
                            }
                        } else {
                            MsgWrapper.dismissRingProgress(pbPaymentTerms, tvPaymentTerms);
                        }
                    } catch (Exception e) {
                        // Any failure in the request or dialog setup is reported to Crashlytics,
                        // the label is restored and a generic server error message is shown.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                        MsgWrapper.dismissRingProgress(pbPaymentTerms, tvPaymentTerms);
                        MsgWrapper.MsgServerErrors();
                    }
                } else {
                    // Offline, the request is skipped and a no-connection message is shown.
                    MsgWrapper.dismissRingProgress(pbPaymentTerms, tvPaymentTerms);
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        }).start();
    }

    /**
     * Sorts outStandingPayments in place by the spinner code, then hides the placeholders and
     * installs a new adapter over the sorted list.
     */
    private void sortArray(final int sortBy) {
        // Collections.sort is stable, so bookings with equal keys keep the order left by the
        // previous sort.
        Collections.sort(outStandingPayments, new Comparator<BookingsOutStandingPayments>() {
            @Override
            public int compare(BookingsOutStandingPayments lhs, BookingsOutStandingPayments rhs) {
                // Codes 0 and 1 order by contractor share, 2 and 3 by total paid; any other code
                // falls back to code 0. For example, shares 50, 120 and 80 give 120, 80, 50 with
                // code 0 and 50, 80, 120 with code 1.
                switch (sortBy) {
                    case 0:
                        // Contractor share, high to low
                        if (lhs.getContractor_share() > rhs.getContractor_share()) return -1;
                        if (lhs.getContractor_share() < rhs.getContractor_share()) return 1;
                        return 0;
                    case 1:
                        // Contractor share, low to high
                        if (lhs.getContractor_share() < rhs.getContractor_share()) return -1;
                        if (lhs.getContractor_share() > rhs.getContractor_share()) return 1;
                        return 0;
                    case 2:
                        // Total paid, high to low
                        if (lhs.getTotal_paid() > rhs.getTotal_paid()) return -1;
                        if (lhs.getTotal_paid() < rhs.getTotal_paid()) return 1;
                        return 0;
                    case 3:
                        // Total paid, low to high
                        if (lhs.getTotal_paid() < rhs.getTotal_paid()) return -1;
                        if (lhs.getTotal_paid() > rhs.getTotal_paid()) return 1;
                        return 0;
                    default:
                        // Contractor share, high to low
                        if (lhs.getContractor_share() > rhs.getContractor_share()) return -1;
                        if (lhs.getContractor_share() < rhs.getContractor_share()) return 1;
                        return 0;
                }
            }
        });
        // Placeholders are hidden before the adapter is set, so the first sort at startup also
        // ends the loading state.
        hideShimmerView();
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A new adapter is built over the same list each time, so the RecyclerView
                        // rebinds every row in the new order.
                        adapter = new OutstandingPaymentsRecyclerViewAdapter(outStandingPayments, OutstandingPaymentsActivity.this);
                        rvPayments.setAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the first visible position and the offset of the first attached child so the
        // scroll state can be reused later.
        index = llm.findFirstVisibleItemPosition();
        View v = rvPayments.getChildAt(0);
        // The offset is measured inside the top padding: a child at top 40 with padding 16 gives
        // 24; with no attached child it is 0.
        top = (v == null) ? 0 : (v.getTop() - rvPayments.getPaddingTop());
    }
}
