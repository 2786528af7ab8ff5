/*
 * Shows the contractor's earnings report: a horizontal bar chart of invoice quotes per day or per
 * month for a chosen week, month or year, plus summary cards for outstanding and future payments.
 * onCreate binds the views, starts the weekly period build and the two payment fetches, and then
 * configures the chart. Period lists are built on worker threads and cached per kind. They fill
 * the spinner, whose selection queries invoices and pushes bar entries through setChartEmptyData
 * or setChartData. Zoom and double-tap gestures swap the bars for a HorizontalLineChart overlay
 * drawn from bar positions. Tapping a bar twice opens EarningsActivity for that bucket.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ContractorOutStandingPayments;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.view.BottomNavigation;
import au.jallemex.app.view.HorizontalLineChart;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Acts as the bar chart's value-selection listener while the chart is in bar mode; line mode swaps
 * in a listener that does nothing.
 */
public class ReportsActivity extends BaseActivity implements OnChartValueSelectedListener {
    BottomNavigation bottomActionBar;
    Button btn_monthly_payment_segment;
    Button btn_weekly_payment_segment;
    Button btn_yearly_payment_segment;
    /**
     * Filled from the worker thread in getOutStandingPayments and stays null until a response
     * arrives; the outstanding card does nothing while it is null.
     */
    ContractorOutStandingPayments contractorOutStandingPayments;
    CardView cv_outstanding_payments;
    /**
     * Entry under the most recent single tap, recorded by onChartSingleTapped; the tap-toggle
     * logic passes this, not the selected entry, to onValueClickedAction.
     */
    Entry entry;
    protected HorizontalLineChart hLineChart;
    /**
     * Highlight under the most recent single tap; onNothingSelected uses it to find which stored
     * highlight to toggle, because that callback receives none.
     */
    Highlight highlight;
    /**
     * Scratch list that every setHBarChart*Data call overwrites with the latest invoice query.
     */
    List<Invoice> invoices;
    /**
     * Set true on every outcome of the outstanding fetch (success, unauthorised, exception,
     * offline); the outstanding card only navigates once it is true.
     */
    boolean isRequestFinish;
    ViewGroup ll_chart_total_price;
    protected HorizontalBarChart mChart;
    /**
     * Period buckets for the current year's months, built once and reused while non-empty; spinner
     * positions index straight into it.
     */
    List<PayStatementsObj> monthlyList;
    /**
     * Holds this activity so openChartBar and the chart-data setters can restore it after
     * openLinerChart installs a listener that ignores taps.
     */
    OnChartValueSelectedListener onChartValueSelectedListener;
    ProgressBar pb_future_earnings_amount;
    ProgressBar pb_future_earnings_numbers;
    ProgressBar pb_out_standing;
    ProgressBar progress_bar;
    private ViewGroup rlChartsContainer;
    ScrollView sc_earnings;
    Spinner sp_period;
    TextView tv_future_earnings_amount;
    TextView tv_future_earnings_numbers;
    TextView tv_out_standing_count;
    TextView tv_out_standing_total;
    TextView tv_total;
    TextView tv_upcoming_bookings;
    /**
     * Week buckets, newest first, so index 0 is the week containing today and matches the "This
     * Week" spinner label.
     */
    List<PayStatementsObj> weeklyList;
    /**
     * Year buckets from the current year down to 2010, in the same order as the yearly spinner
     * labels.
     */
    List<PayStatementsObj> yearlyList;
    /**
     * Bar entries for the selected period, reversed after building so that yVals1.get(k) is the
     * entry whose x index is k; onValueClickedAction depends on that lookup.
     */
    ArrayList<BarEntry> yVals1 = new ArrayList<>();
    /**
     * Reversed copy of the bucket labels, handed to BarData so label k sits beside the bar with x
     * index k.
     */
    ArrayList<String> tempxVals = new ArrayList<>();
    /**
     * Separate list with the same order as yVals1 after its reversal; it becomes the chart data
     * set's entries, so yVals1 stays free of chart-side changes.
     */
    ArrayList<BarEntry> tempyVals = new ArrayList<>();
    ArrayList<String> xVals = new ArrayList<>();
    /**
     * One Calendar per bucket in chronological order; a bar with x index k maps to element size -
     * 1 - k.
     */
    ArrayList<Calendar> weeklyMonthlyYearlyXVals = new ArrayList<>();
    /**
     * Pixel points (bar right edge, bar centre) that openLinerChart hands to the line overlay.
     */
    ArrayList<Point> dataSet = new ArrayList<>();
    ArrayList<Highlight> highlights = new ArrayList<>();
    /**
     * Parallel to highlights: false after the first tap on a bar, true once the second tap has
     * fired the drill-down.
     */
    ArrayList<Boolean> isHighlighSelected = new ArrayList<>();
    /**
     * String form of each bar's value, in x-index order, for the line overlay.
     */
    ArrayList<String> values = new ArrayList<>();

    /**
     * Value-label colour per x index; entries are transparent except for highlighted bars, which
     * are set to black so their value text shows.
     */
    ArrayList<Integer> colors = new ArrayList<>();
    /**
     * X scale seen at the previous scale gesture event; comparing it with the current scale tells
     * whether the user is pinching in or out.
     */
    float prevScaleX = 0;
    /**
     * X index of the last single tap, recorded by onChartSingleTapped.
     */
    int selectedIndex = -1;

    /**
     * Counterpart of isRequestFinish for the future-earnings fetch; both must be true before
     * isRequestFinishView stops showing its wait message.
     */
    boolean isRequestFinishFutureEarnings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);
        // Turns on hardware acceleration for this window through Utils before any chart drawing
        // happens.
        Utils.setHardwareAcceleratedON(getWindow());
        this.ll_chart_total_price = (ViewGroup) findViewById(R.id.ll_chart_total_price);
        CardView cv_pay_statements_reports = (CardView) findViewById(R.id.cv_pay_statements_reports);
        CardView cv_payments_list_reports = (CardView) findViewById(R.id.cv_payments_list_reports);
        CardView cv_refunds_list_reports = (CardView) findViewById(R.id.cv_refunds_list_reports);
        this.cv_outstanding_payments = (CardView) findViewById(R.id.cv_outstanding_payments);
        this.btn_weekly_payment_segment = (Button) findViewById(R.id.btn_weekly_payment_segment);
        this.btn_monthly_payment_segment = (Button) findViewById(R.id.btn_monthly_payment_segment);
        this.btn_yearly_payment_segment = (Button) findViewById(R.id.btn_yearly_payment_segment);
        this.tv_total = (TextView) findViewById(R.id.tv_total);
        this.sp_period = (Spinner) findViewById(R.id.sp_period);
        this.progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
        this.mChart = (HorizontalBarChart) findViewById(R.id.chart1);
        this.hLineChart = (HorizontalLineChart) findViewById(R.id.activity_reports_hLineChart);
        this.rlChartsContainer = (ViewGroup) findViewById(R.id.activity_reports_rlChartsContainer);
        this.bottomActionBar = (BottomNavigation) findViewById(R.id.bottom_nav);
        this.sc_earnings = (ScrollView) findViewById(R.id.sc_earnings);
        this.tv_out_standing_count = (TextView) findViewById(R.id.tv_out_standing_count);
        this.tv_out_standing_total = (TextView) findViewById(R.id.tv_out_standing_total);
        this.tv_upcoming_bookings = (TextView) findViewById(R.id.tv_upcoming_bookings);
        this.pb_out_standing = (ProgressBar) findViewById(R.id.pb_out_standing);
        this.tv_future_earnings_amount = (TextView) findViewById(R.id.tv_future_earnings_amount);
        this.tv_future_earnings_numbers = (TextView) findViewById(R.id.tv_future_earnings_numbers);
        this.pb_future_earnings_amount = (ProgressBar) findViewById(R.id.pb_future_earnings_amount);
        this.pb_future_earnings_numbers = (ProgressBar) findViewById(R.id.pb_future_earnings_numbers);
        ((TextView) findViewById(R.id.tv_menu)).setOnClickListener(new View.OnClickListener() {
            // Opens HomesActivity with a slide animation; this activity is not finished, so it
            // stays on the back stack.
            public void onClick(final View v) {
                v.getContext().startActivity(new Intent(v.getContext(), HomesActivity.class));
                ReportsActivity.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });
        // The weekly build runs first and marks the weekly button selected itself, so drill-downs
        // work before any segment button is tapped. Its results are posted to the UI thread and
        // only run after onCreate returns, which lets the chart settings applied at the end of
        // onCreate take effect before data arrives.
        prepareWeeklyData();
        getOutStandingPayments();
        getFutureEarnings();
        // Each segment button restyles the three buttons, rebuilds that period kind and forces bar
        // mode by showing the bar chart and hiding the line overlay.
        this.btn_weekly_payment_segment.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ReportsActivity.this.resetSegmentView(ReportsActivity.this.btn_weekly_payment_segment);
                ReportsActivity.this.prepareWeeklyData();
                ReportsActivity.this.mChart.setVisibility(View.VISIBLE);
                ReportsActivity.this.hLineChart.setVisibility(View.GONE);
            }
        });
        this.cv_outstanding_payments.setOnClickListener(new View.OnClickListener() {
            // Navigation needs a live connection, a response object and a finished request. If a
            // response exists but isRequestFinish is still false, a short wait message is shown. A
            // null response ignores the tap silently.
            public void onClick(View v) {
                if (MainApplication.isConnected) {
                    if (ReportsActivity.this.contractorOutStandingPayments != null) {
                        if (ReportsActivity.this.isRequestFinish) {
                            Intent intent = new Intent(ReportsActivity.this, OutstandingPaymentsActivity.class);
                            // The response is passed as a Parcelable extra, so its type must
                            // implement Parcelable or this cast throws.
                            intent.putExtra("contractorOutStandingPayments", (Parcelable) ReportsActivity.this.contractorOutStandingPayments);
                            ReportsActivity.this.startActivity(intent);
                            return;
                        }
                        ReportsActivity.this.isRequestFinishView();
                        return;
                    }
                    return;
                }
                MsgWrapper.MsgNoInternetConnection();
            }
        });
        this.btn_monthly_payment_segment.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ReportsActivity.this.resetSegmentView(ReportsActivity.this.btn_monthly_payment_segment);
                ReportsActivity.this.prepareMonthlyData();
                ReportsActivity.this.mChart.setVisibility(View.VISIBLE);
                ReportsActivity.this.hLineChart.setVisibility(View.GONE);

            }
        });
        this.btn_yearly_payment_segment.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ReportsActivity.this.resetSegmentView(ReportsActivity.this.btn_yearly_payment_segment);
                ReportsActivity.this.prepareYearlyData();
                ReportsActivity.this.mChart.setVisibility(View.VISIBLE);
                ReportsActivity.this.hLineChart.setVisibility(View.GONE);
            }
        });
        cv_pay_statements_reports.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pay statements require a connection, checked at tap time through the shared
                // MainApplication.isConnected flag; the payments and refunds cards below open
                // without that check.
                if (MainApplication.isConnected) {
                    ReportsActivity.this.startActivity(new Intent(ReportsActivity.this, PayStatements.class));
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
        cv_payments_list_reports.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ReportsActivity.this, AllPaymentsActivity.class);
                ReportsActivity.this.startActivity(intent);
            }
        });
        cv_refunds_list_reports.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ReportsActivity.this, RefundActivity.class);
                // refundType 2 tells RefundActivity which refund listing to show; the value is
                // only meaningful to that activity.
                intent.putExtra("refundType", 2);
                ReportsActivity.this.startActivity(intent);
            }
        });
        // Kept in a field so bar mode can reinstall this listener after line mode replaces it.
        this.onChartValueSelectedListener = this;
        // Applies axis, zoom and gesture settings once; later data loads only replace entries and
        // keep these settings.
        prepareHorizontalBarChartSettings();

    }

    /**
     * Posts a short Snackbar (-1 is Snackbar.LENGTH_SHORT) when either fetch is still running.
     * Both flags are checked regardless of which card was tapped.
     */
    private void isRequestFinishView() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!ReportsActivity.this.isRequestFinish || !ReportsActivity.this.isRequestFinishFutureEarnings) {
                    Snackbar.make(ReportsActivity.this.cv_outstanding_payments, ReportsActivity.this.getString(R.string.please_wait), -1).show();
                }
            }
        });
    }

    /**
     * Swaps the outstanding count and total for a spinner; safe to call from the worker thread
     * because it posts to the UI thread.
     */
    private void showOutStandingProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ReportsActivity.this.tv_out_standing_count.setVisibility(View.GONE);
                    ReportsActivity.this.tv_out_standing_total.setVisibility(View.GONE);
                    ReportsActivity.this.pb_out_standing.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reverses showOutStandingProgress. It is posted as its own runnable, so it runs after the
     * runnable that called it.
     */
    private void dismissOutStandingProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ReportsActivity.this.tv_out_standing_count.setVisibility(View.VISIBLE);
                    ReportsActivity.this.tv_out_standing_total.setVisibility(View.VISIBLE);
                    ReportsActivity.this.pb_out_standing.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches future payments on a worker thread and shows their count and contractor share. The
     * progress views are shown first and restored on every path. When offline, the flag is set at
     * once and the normal views come back without a request.
     */
    private void getFutureEarnings() {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Progress must be shown from the UI thread because this runnable runs on
                        // the worker thread.
                        ReportsActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    ReportsActivity.this.tv_future_earnings_amount.setVisibility(View.GONE);
                                    ReportsActivity.this.tv_future_earnings_numbers.setVisibility(View.GONE);
                                    ReportsActivity.this.pb_future_earnings_amount.setVisibility(View.VISIBLE);
                                    ReportsActivity.this.pb_future_earnings_numbers.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Blocking network call; it runs here so the UI thread is not blocked. The
                        // result is kept in a local final, not in the
                        // contractorOutStandingPayments field, so the outstanding card keeps its
                        // own data.
                        final ContractorOutStandingPayments contractorOutStandingPayments = RequestWrapper.getContractorOutStandingFuturePayments();
                        ReportsActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // The click listener is installed even when the response is
                                    // null or unauthorised; in those cases taps do nothing because
                                    // of the null check inside.
                                    ReportsActivity.this.tv_upcoming_bookings.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            if (MainApplication.isConnected) {
                                                if (contractorOutStandingPayments != null) {
                                                    if (ReportsActivity.this.isRequestFinishFutureEarnings) {
                                                        Intent intent = new Intent(ReportsActivity.this, OutstandingPaymentsActivity.class);
                                                        intent.putExtra("contractorOutStandingPayments", (Parcelable) contractorOutStandingPayments);
                                                        // isFuture marks this launch as the future-earnings
                                                        // list, as opposed to the outstanding list opened
                                                        // from the other card.
                                                        intent.putExtra("isFuture", true);
                                                        ReportsActivity.this.startActivity(intent);
                                                        return;
                                                    }
                                                    ReportsActivity.this.isRequestFinishView();
                                                    return;
                                                }
                                                return;
                                            }
                                            MsgWrapper.MsgNoInternetConnection();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });


                        // A missing or unauthorised response only restores the text views, leaving
                        // whatever text they already had; no amounts are written.
                        if (contractorOutStandingPayments == null || !contractorOutStandingPayments.isAuthrezed()) {
                            ReportsActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        ReportsActivity.this.tv_future_earnings_amount.setVisibility(View.VISIBLE);
                                        ReportsActivity.this.tv_future_earnings_numbers.setVisibility(View.VISIBLE);
                                        ReportsActivity.this.pb_future_earnings_amount.setVisibility(View.GONE);
                                        ReportsActivity.this.pb_future_earnings_numbers.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            ReportsActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        ReportsActivity.this.tv_future_earnings_amount.setVisibility(View.VISIBLE);
                                        ReportsActivity.this.tv_future_earnings_numbers.setVisibility(View.VISIBLE);
                                        ReportsActivity.this.pb_future_earnings_amount.setVisibility(View.GONE);
                                        ReportsActivity.this.pb_future_earnings_numbers.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The count is written only when there are bookings; with
                                    // none, the count view keeps its previous text.
                                    if (!contractorOutStandingPayments.getBookings_payments().isEmpty()) {
                                        String size = contractorOutStandingPayments.getBookings_payments().size() + "";
                                        ReportsActivity.this.tv_future_earnings_numbers.setText(size);
                                        Utils.setOval(ContextCompat.getColor(ReportsActivity.this, R.color.invoice_overdue), ReportsActivity.this.tv_future_earnings_numbers, ReportsActivity.this);
                                    }
                                    // Formats as currency prefix from Utils.setCurrency followed
                                    // by the contractor share through Utils.precision.
                                    String finalAmount = Utils.setCurrency() + Utils.precision.format(contractorOutStandingPayments.getContractor_share());
                                    ReportsActivity.this.tv_future_earnings_amount.setText(finalAmount);


                                }
                            });
                        }
                        // Set after the UI runnables are posted rather than after they run, so the
                        // flag can turn true a moment before the amount text appears.
                        ReportsActivity.this.isRequestFinishFutureEarnings = true;
                    } catch (Exception e2) {
                        // Any exception from the request or from posting ends the wait state: the
                        // flag is set and the progress spinners are replaced by the text views.
                        ReportsActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    ReportsActivity.this.isRequestFinishFutureEarnings = true;
                                    ReportsActivity.this.tv_future_earnings_amount.setVisibility(View.VISIBLE);
                                    ReportsActivity.this.tv_future_earnings_numbers.setVisibility(View.VISIBLE);
                                    ReportsActivity.this.pb_future_earnings_amount.setVisibility(View.GONE);
                                    ReportsActivity.this.pb_future_earnings_numbers.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        e2.printStackTrace();
                    }
                }
            }).start();
            return;
        }
        // Offline: nothing is fetched, the request counts as finished, and the views return to
        // their normal state.
        this.isRequestFinishFutureEarnings = true;
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ReportsActivity.this.tv_future_earnings_amount.setVisibility(View.VISIBLE);
                    ReportsActivity.this.tv_future_earnings_numbers.setVisibility(View.VISIBLE);
                    ReportsActivity.this.pb_future_earnings_amount.setVisibility(View.GONE);
                    ReportsActivity.this.pb_future_earnings_numbers.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches outstanding payments on a worker thread into the shared field and shows their count
     * and total. Unlike the future-earnings fetch, failure and unauthorised responses hide the
     * count, total and spinner altogether.
     */
    private void getOutStandingPayments() {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        ReportsActivity.this.showOutStandingProgress();
                        // The field is assigned on the worker thread before isRequestFinish is set
                        // on the UI thread, so a tap in between hits the wait message branch.
                        ReportsActivity.this.contractorOutStandingPayments = RequestWrapper.getContractorOutStandingPayments();
                        // Missing or unauthorised data hides the whole outstanding block, and the
                        // request is marked finished so the card stops asking the user to wait.
                        if (ReportsActivity.this.contractorOutStandingPayments == null || !ReportsActivity.this.contractorOutStandingPayments.isAuthrezed()) {
                            ReportsActivity.this.isRequestFinish = true;
                            ReportsActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        ReportsActivity.this.tv_out_standing_count.setVisibility(View.GONE);
                                        ReportsActivity.this.tv_out_standing_total.setVisibility(View.GONE);
                                        ReportsActivity.this.pb_out_standing.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            return;
                        }
                        ReportsActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                ReportsActivity.this.dismissOutStandingProgress();
                                ReportsActivity.this.isRequestFinish = true;
                                // A zero-size bookings list leaves the count view with its
                                // previous text and without the oval background.
                                if (!ReportsActivity.this.contractorOutStandingPayments.getBookings_payments().isEmpty()) {
                                    String size = ReportsActivity.this.contractorOutStandingPayments.getBookings_payments().size() + "";
                                    ReportsActivity.this.tv_out_standing_count.setText(size);
                                    Utils.setOval(ContextCompat.getColor(ReportsActivity.this, R.color.invoice_overdue), ReportsActivity.this.tv_out_standing_count, ReportsActivity.this);
                                }
                                // Total shown is the currency prefix plus Utils.precision
                                // formatting of the total payment owed to the contractor.
                                String finalAmount = Utils.setCurrency() + Utils.precision.format(ReportsActivity.this.contractorOutStandingPayments.getTotal_payment_to_contractor());
                                ReportsActivity.this.tv_out_standing_total.setText(finalAmount);
                            }
                        });
                    } catch (Exception e2) {
                        // Failure still sets the finished flag, so the card falls back to the
                        // null-response branch instead of waiting forever.
                        ReportsActivity.this.isRequestFinish = true;
                        ReportsActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    ReportsActivity.this.tv_out_standing_count.setVisibility(View.GONE);
                                    ReportsActivity.this.tv_out_standing_total.setVisibility(View.GONE);
                                    ReportsActivity.this.pb_out_standing.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        e2.printStackTrace();
                    }
                }
            }).start();
            return;
        }
        // Offline: nothing is fetched and the block is hidden; the field stays null.
        this.isRequestFinish = true;
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ReportsActivity.this.tv_out_standing_count.setVisibility(View.GONE);
                    ReportsActivity.this.tv_out_standing_total.setVisibility(View.GONE);
                    ReportsActivity.this.pb_out_standing.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the selected state, text colour and background of all three segment buttons, then
     * marks only the given one. The selected flag is what onValueClickedAction reads to choose
     * yearly, monthly or weekly drill-down, so this must run before the chart is rebuilt.
     */
    private void resetSegmentView(Button selectedBtn) {
        this.btn_weekly_payment_segment.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
        this.btn_monthly_payment_segment.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
        this.btn_yearly_payment_segment.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
        this.btn_weekly_payment_segment.setSelected(false);
        this.btn_monthly_payment_segment.setSelected(false);
        this.btn_yearly_payment_segment.setSelected(false);
        this.btn_weekly_payment_segment.setBackgroundColor(Color.TRANSPARENT);
        this.btn_monthly_payment_segment.setBackgroundColor(Color.TRANSPARENT);
        this.btn_yearly_payment_segment.setBackgroundColor(Color.TRANSPARENT);
        selectedBtn.setSelected(true);
        selectedBtn.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.text_enable_white));
        selectedBtn.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.bgbutton));
    }

    /**
     * Builds one bucket per calendar year from the current year back to 2010, each with its quote
     * total from local invoices, then fills the spinner. Picking a year draws twelve monthly bars.
     * The list is cached, so later visits skip the database work. For example, a current year of
     * 2024 yields fifteen entries, "2024" to "2010".
     */
    private void prepareYearlyData() {
        this.progress_bar.setVisibility(View.VISIBLE);
        this.ll_chart_total_price.setVisibility(View.GONE);
        // Clearing the chart first means the old period's bars vanish while the new list is being
        // built.
        this.mChart.clear();
        new Thread(new Runnable() {
            public void run() {
                try {
                    final ArrayList<String> xVals = new ArrayList<>();
                    // Field 1 is Calendar.YEAR; labels are built newest first so spinner position
                    // 0 is the current year.
                    int year = Calendar.getInstance().get(1);
                    for (int i = year; i >= 2010; i--) {
                        xVals.add(Integer.toString(i));
                    }
                    // Buckets are computed only on the first yearly visit; afterwards the cached
                    // totals are reused and only the spinner is rebuilt.
                    if (ReportsActivity.this.yearlyList == null || ReportsActivity.this.yearlyList.isEmpty()) {
                        Calendar firstMonth = Calendar.getInstance();
                        Calendar lastMonth = Calendar.getInstance();
                        lastMonth.set(2010, 0, 1, 0, 0, 0);

                        ReportsActivity.this.yearlyList = new ArrayList();
                        for (int i2 = 0; i2 < xVals.size(); i2++) {
                            int year2 = year - i2;
                            firstMonth.set(year2, 0, 1, 0, 0, 0);
                            // Sets January with the year's day count as the day of month; the
                            // lenient Calendar rolls it over to the last day. For 2023, January
                            // 365 becomes 31 December 2023 at 23:59:59, and for 2024 January 366
                            // becomes 31 December 2024.
                            lastMonth.set(year2, 0, new DateTime(firstMonth.getTimeInMillis()).dayOfYear().getMaximumValue(), 23, 59, 59);
                            PayStatementsObj payStatementsObj = new PayStatementsObj();
                            payStatementsObj.setFirstDays(firstMonth.getTime());
                            payStatementsObj.setLastDays(lastMonth.getTime());
                            // One database query per year, run on this worker thread; the total is
                            // the sum of booking quotes returned by calculateQuote.
                            payStatementsObj.setTotal(ReportsActivity.this.calculateQuote(payStatementsObj.getFirstDays(), payStatementsObj.getLastDays()));
                            ReportsActivity.this.yearlyList.add(payStatementsObj);
                        }
                    }
                    // The UI is updated through the application's last activity. When that
                    // reference is null, nothing is posted and the progress bar stays visible.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(MainApplication.sLastActivity, android.R.layout.simple_spinner_item, xVals);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    ReportsActivity.this.sp_period.setAdapter(adapter);
                                    // Yearly buckets and labels were built in the same descending
                                    // order, so the spinner position indexes yearlyList directly.
                                    ReportsActivity.this.sp_period.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                            String finalAmount = Utils.setCurrency() + Utils.precision.format(ReportsActivity.this.yearlyList.get(position).getTotal());
                                            ReportsActivity.this.tv_total.setText(finalAmount);
                                            Calendar calStart = Calendar.getInstance();
                                            calStart.setTime(ReportsActivity.this.yearlyList.get(position).getFirstDays());
                                            // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and
                                            // MILLISECOND; zeroing them gives midnight on 1
                                            // January.
                                            calStart.set(11, 0);
                                            calStart.set(12, 0);
                                            calStart.set(13, 0);
                                            calStart.set(14, 0);
                                            DateTime datetime = new DateTime(calStart.getTimeInMillis());
                                            final Calendar calEnd = Calendar.getInstance();
                                            calEnd.setTimeInMillis(calStart.getTimeInMillis());
                                            // Adds the year's day count minus one (field 5 is
                                            // DAY_OF_MONTH). 1 January 2024 plus 365 days lands on
                                            // 31 December 2024, then the time is set to 23:59:59.
                                            calEnd.add(5, datetime.dayOfYear().getMaximumValue() - 1);
                                            calEnd.set(11, 23);
                                            calEnd.set(12, 59);
                                            calEnd.set(13, 59);
                                            // Runs on the UI thread and queries the invoices for
                                            // the whole year to build twelve monthly bars.
                                            ReportsActivity.this.setHBarChartYearlyData(calStart, calEnd);
                                            // The total label is re-bound on every selection so
                                            // tapping it opens earnings for the currently chosen
                                            // year.
                                            ReportsActivity.this.tv_total.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(ReportsActivity.this, EarningsActivity.class);
                                                    intent.putExtra("first_day", calStart.getTimeInMillis());
                                                    intent.putExtra("last_day", calEnd.getTimeInMillis());
                                                    intent.putExtra("type", "yearly");
                                                    ReportsActivity.this.startActivity(intent);
                                                }
                                            });
                                        }

                                        public void onNothingSelected(AdapterView<?> adapterView) {
                                        }
                                    });
                                    // Forces the first year to be selected; the listener then
                                    // draws its bars, while the total below is written at once so
                                    // it does not wait for that callback.
                                    ReportsActivity.this.sp_period.setSelection(0);
                                    String finalAmount = Utils.setCurrency() + Utils.precision.format(ReportsActivity.this.yearlyList.get(0).getTotal());
                                    ReportsActivity.this.tv_total.setText(finalAmount);
                                    ReportsActivity.this.progress_bar.setVisibility(View.GONE);
                                    ReportsActivity.this.ll_chart_total_price.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ReportsActivity.this.progress_bar.setVisibility(View.GONE);
                                    ReportsActivity.this.ll_chart_total_price.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (ReportsActivity.this.progress_bar != null) {
                                    ReportsActivity.this.progress_bar.setVisibility(View.GONE);
                                }
                                if (ReportsActivity.this.ll_chart_total_price != null) {
                                    ReportsActivity.this.ll_chart_total_price.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Builds one bucket per element of the default-locale month array for the current year only,
     * then fills the spinner with that same array so positions line up. Picking a month draws one
     * bar per day. Buckets are cached like the yearly ones.
     */
    private void prepareMonthlyData() {
        this.progress_bar.setVisibility(View.VISIBLE);
        this.ll_chart_total_price.setVisibility(View.GONE);
        this.mChart.clear();
        new Thread(new Runnable() {
            public void run() {
                try {
                    String[] months = new DateFormatSymbols().getMonths();
                    if (ReportsActivity.this.monthlyList == null || ReportsActivity.this.monthlyList.isEmpty()) {
                        Calendar firstMonth = Calendar.getInstance();
                        Calendar lastMonth = Calendar.getInstance();
                        ReportsActivity.this.monthlyList = new ArrayList();
                        // Only the current year is used; earlier years' months are not offered in
                        // monthly mode.
                        int year = Calendar.getInstance().get(1);
                        for (int i = 0; i < months.length; i++) {
                            firstMonth.set(year, i, 1, 0, 0, 0);
                            // The month's length comes from Joda's dayOfMonth maximum for the
                            // first day; for February 2024 this gives 29, so the bucket ends on 29
                            // February at 23:59:59.
                            lastMonth.set(year, i, new DateTime(firstMonth.getTimeInMillis()).dayOfMonth().getMaximumValue(), 23, 59, 59);
                            PayStatementsObj payStatementsObj = new PayStatementsObj();
                            payStatementsObj.setFirstDays(firstMonth.getTime());
                            payStatementsObj.setLastDays(lastMonth.getTime());
                            // One database query per month, on this worker thread.
                            payStatementsObj.setTotal(ReportsActivity.this.calculateQuote(payStatementsObj.getFirstDays(), payStatementsObj.getLastDays()));
                            ReportsActivity.this.monthlyList.add(payStatementsObj);
                        }
                    }
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(MainApplication.sLastActivity, android.R.layout.simple_spinner_item, months);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    ReportsActivity.this.sp_period.setAdapter(adapter);
                                    ReportsActivity.this.sp_period.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                            String finalAmount = Utils.setCurrency() + Utils.precision.format(ReportsActivity.this.monthlyList.get(position).getTotal());
                                            ReportsActivity.this.tv_total.setText(finalAmount);
                                            Calendar calStart = Calendar.getInstance();
                                            calStart.setTime(ReportsActivity.this.monthlyList.get(position).getFirstDays());
                                            calStart.set(11, 0);
                                            calStart.set(12, 0);
                                            calStart.set(13, 0);
                                            calStart.set(14, 0);
                                            DateTime dateTime = new DateTime(calStart.getTimeInMillis());
                                            // Day count of the selected month, e.g. 30 for April;
                                            // it sets how many daily bars are drawn.
                                            int totalDays = dateTime.dayOfMonth().getMaximumValue();

                                            final Calendar calEnd = Calendar.getInstance();
                                            calEnd.setTimeInMillis(calStart.getTimeInMillis());
                                            // Field 5 is DAY_OF_MONTH; setting it to the month's
                                            // maximum gives the last day, e.g. 30 April, followed
                                            // by 23:59:59.
                                            calEnd.set(5, dateTime.dayOfMonth().getMaximumValue());

                                            calEnd.set(11, 23);
                                            calEnd.set(12, 59);
                                            calEnd.set(13, 59);

                                            // Runs on the UI thread and queries that month's
                                            // invoices to build one bar per day.
                                            ReportsActivity.this.setHBarChartMonthlyData(calStart, calEnd, totalDays);
                                            ReportsActivity.this.tv_total.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(ReportsActivity.this, EarningsActivity.class);
                                                    intent.putExtra("first_day", calStart.getTimeInMillis());
                                                    intent.putExtra("last_day", calEnd.getTimeInMillis());
                                                    intent.putExtra("type", "monthly");
                                                    ReportsActivity.this.startActivity(intent);
                                                }
                                            });
                                        }

                                        public void onNothingSelected(AdapterView<?> adapterView) {
                                        }
                                    });
                                    // Selects the first month; the total label is also written
                                    // directly so it shows before the selection callback fires.
                                    ReportsActivity.this.sp_period.setSelection(0);
                                    String finalAmount = Utils.setCurrency() + Utils.precision.format(ReportsActivity.this.monthlyList.get(0).getTotal());
                                    ReportsActivity.this.tv_total.setText(finalAmount);

                                    ReportsActivity.this.ll_chart_total_price.setVisibility(View.VISIBLE);
                                    ReportsActivity.this.progress_bar.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (ReportsActivity.this.ll_chart_total_price != null) {
                                        ReportsActivity.this.ll_chart_total_price.setVisibility(View.VISIBLE);
                                    }
                                    if (ReportsActivity.this.progress_bar != null) {
                                        ReportsActivity.this.progress_bar.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (ReportsActivity.this.ll_chart_total_price != null) {
                                    ReportsActivity.this.ll_chart_total_price.setVisibility(View.VISIBLE);
                                }
                                if (ReportsActivity.this.progress_bar != null) {
                                    ReportsActivity.this.progress_bar.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Builds week buckets (Sunday to Saturday) covering the past year up to today, newest first,
     * then fills the spinner. Picking a week draws seven daily bars. Unlike the other period
     * builders, this sets the weekly button selected itself, which is why onCreate can call it
     * without resetSegmentView.
     */
    private void prepareWeeklyData() {
        this.ll_chart_total_price.setVisibility(View.GONE);
        this.progress_bar.setVisibility(View.VISIBLE);
        this.btn_weekly_payment_segment.setSelected(true);
        this.mChart.clear();

        new Thread(new Runnable() {
            public void run() {
                synchronized (ReportsActivity.this) {
                // Weeks are computed only on the first visit; later visits reuse the cached list
                // and totals.
                if (ReportsActivity.this.weeklyList == null || ReportsActivity.this.weeklyList.isEmpty()) {
                    Calendar firstDay = Calendar.getInstance();
                    // Starts exactly one year back, keeping today's month, day and time of day
                    // (field 1 is YEAR).
                    firstDay.set(1, Calendar.getInstance().get(1) - 1);
                    Calendar instance = Calendar.getInstance();
                    instance.setTime(new Date());
                    ReportsActivity.this.weeklyList = new ArrayList();
                    while (firstDay.getTimeInMillis() <= instance.getTimeInMillis()) {
                        // Field 7 is DAY_OF_WEEK and 1 is Calendar.SUNDAY, so only Sundays begin a
                        // bucket.
                        if (firstDay.get(7) == 1) {
                            System.out.println("First : " + firstDay.getTime() + "-------");
                            PayStatementsObj payStatementsObj = new PayStatementsObj();
                            // The stored start keeps the walk's current time of day; the spinner
                            // handler re-zeroes it before use.
                            payStatementsObj.setFirstDays(firstDay.getTime());

                            final Calendar cal7 = Calendar.getInstance();
                            cal7.setTime(firstDay.getTime());
                            cal7.set(11, 0);
                            cal7.set(12, 0);
                            cal7.set(13, 0);
                            cal7.set(14, 0);

                            final Calendar endCal7 = Calendar.getInstance();
                            endCal7.setTime(cal7.getTime());
                            // Field 6 is DAY_OF_YEAR; adding 6 days to a Sunday gives the
                            // following Saturday, e.g. Sunday 7 January to Saturday 13 January,
                            // ending at 23:59:59.999.
                            endCal7.add(6, 6);

                            endCal7.set(11, 23);
                            endCal7.set(12, 59);
                            endCal7.set(13, 59);
                            endCal7.set(14, 999);
                            payStatementsObj.setLastDays(endCal7.getTime());
                            // The total uses the midnight-to-end-of-Saturday range, not the stored
                            // start with its time of day.
                            payStatementsObj.setTotal(ReportsActivity.this.calculateQuote(cal7.getTime(), endCal7.getTime()));
                            ReportsActivity.this.weeklyList.add(payStatementsObj);

                            // Re-sorted newest first after each addition, so the week containing
                            // today always ends up at index 0.
                            Collections.sort(ReportsActivity.this.weeklyList, new Comparator<PayStatementsObj>() {
                                public int compare(PayStatementsObj lhs, PayStatementsObj rhs) {
                                    return rhs.getFirstDays().compareTo(lhs.getFirstDays());
                                }
                            });
                        }
                        // Advances one day (field 5 is DAY_OF_MONTH); the loop stops after passing
                        // the current moment.
                        firstDay.add(5, 1);
                    }
                }
                }

                final ArrayList<String> xVals = new ArrayList();
                int i = 0;
                while (i < ReportsActivity.this.weeklyList.size()) {
                    // Each label is the start and end dates formatted with Utils.sdfDayMonth and
                    // joined by " - ".
                    xVals.add(i, Utils.sdfDayMonth.format(ReportsActivity.this.weeklyList.get(i).getFirstDays()) + " - " + Utils.sdfDayMonth.format(ReportsActivity.this.weeklyList.get(i).getLastDays()));
                    i++;
                }
                // Index 0 is the newest week, so its date range is replaced with a fixed label. A
                // year-long walk always contains Sundays, so index 0 exists.
                xVals.remove(0);
                xVals.add(0, "This Week");
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(ReportsActivity.this, android.R.layout.simple_spinner_item, xVals);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            ReportsActivity.this.sp_period.setAdapter(adapter);
                            ReportsActivity.this.sp_period.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                // Spinner position maps straight to weeklyList because the labels
                                // were built from it in the same order.
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                    String finalAmount = Utils.setCurrency() + Utils.precision.format(ReportsActivity.this.weeklyList.get(position).getTotal());
                                    ReportsActivity.this.tv_total.setText(finalAmount);

                                    Calendar calStart = Calendar.getInstance();
                                    calStart.setTime(ReportsActivity.this.weeklyList.get(position).getFirstDays());
                                    calStart.set(11, 0);
                                    calStart.set(12, 0);
                                    calStart.set(13, 0);
                                    calStart.set(14, 0);

                                    final Calendar calEnd = Calendar.getInstance();
                                    calEnd.setTimeInMillis(calStart.getTimeInMillis());
                                    // Six days after Sunday midnight is Saturday; the end time is
                                    // 23:59:59 with zero milliseconds because calStart's
                                    // milliseconds were zeroed.
                                    calEnd.add(5, 6);
                                    calEnd.set(11, 23);
                                    calEnd.set(12, 59);
                                    calEnd.set(13, 59);

                                    // Runs on the UI thread and queries that week's invoices for
                                    // seven daily bars.
                                    ReportsActivity.this.setHBarChartWeeklyData(calStart, calEnd);
                                    ReportsActivity.this.tv_total.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            Intent intent = new Intent(ReportsActivity.this, EarningsActivity.class);
                                            intent.putExtra("first_day", calStart.getTimeInMillis());
                                            intent.putExtra("last_day", calEnd.getTimeInMillis());
                                            intent.putExtra("type", "weekly");
                                            ReportsActivity.this.startActivity(intent);
                                        }
                                    });
                                }

                                public void onNothingSelected(AdapterView<?> adapterView) {
                                }
                            });
                            // Selects "This Week"; its total is shown directly, and the selection
                            // callback then draws its bars.
                            ReportsActivity.this.sp_period.setSelection(0);
                            String finalAmount = Utils.setCurrency() + Utils.precision.format(ReportsActivity.this.weeklyList.get(0).getTotal());
                            ReportsActivity.this.tv_total.setText(finalAmount);

                            ReportsActivity.this.progress_bar.setVisibility(View.GONE);
                            ReportsActivity.this.ll_chart_total_price.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sums booking quotes of every invoice in the range, failed ones included, skipping invoices
     * without a booking. Any exception is reported to Crashlytics and the partial sum so far is
     * returned, which is 0.0 if the query itself failed.
     */
    private double calculateQuote(Date firstDays, Date lastDays) {
        double total = 0.0d;
        try {
            // Loads this range's invoices into a local list.
            List<Invoice> invoices = Invoice.getAllInvoicesIncludingFailed(MainApplication.getLoginUser(), firstDays, lastDays);
            double fieldValue = 0.0d;
            for (Invoice x : invoices) {
                if (x.getBooking() != null) {
                    total += (double) x.getBooking().getQoute();
                    if (x.getBooking().getQoute() > fieldValue) {
                        fieldValue = x.getBooking().getQoute();
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return total;
    }

    private void prepareHorizontalBarChartSettings() {
        this.mChart.setDrawBarShadow(false);
        this.mChart.setDescription("");
        // The chart library draws value labels only while fewer than 60 entries are visible.
        this.mChart.setMaxVisibleValueCount(60);
        this.mChart.setDrawGridBackground(false);
        this.mChart.setScaleEnabled(true);
        this.mChart.setOnChartValueSelectedListener(this);
        this.mChart.setPinchZoom(false);
        this.mChart.setDoubleTapToZoomEnabled(true);
        // Only horizontal scaling is allowed.
        this.mChart.setScaleYEnabled(false);
        this.mChart.getViewPortHandler().setMaximumScaleY(1.0f);
        // Caps X zoom at 1.07, the same factor that bar mode zooms to. Bar mode therefore sits at
        // full zoom, and pinching out toward 1.0 is what triggers the line overlay.
        this.mChart.getViewPortHandler().setMaximumScaleX(1.07f);

        this.mChart.setOnChartGestureListener(new OnChartGestureListener() {
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            public void onChartLongPressed(MotionEvent me) {
            }

            // Double tap toggles between bar mode and the line overlay, based on whether the
            // overlay is currently visible.
            public void onChartDoubleTapped(MotionEvent me) {
                if (ReportsActivity.this.hLineChart.getVisibility() == View.VISIBLE) {
                    ReportsActivity.this.openChartBar();
                } else {
                    ReportsActivity.this.openLinerChart();
                }
            }

            public void onChartSingleTapped(MotionEvent me) {
                // Stores the touched highlight and entry for the selection callbacks; those
                // callbacks rely on these fields, not on their own arguments, to drive drill-down.
                ReportsActivity.this.highlight = ReportsActivity.this.mChart.getHighlightByTouchPoint(me.getX(), me.getY());
                ReportsActivity.this.entry = ReportsActivity.this.mChart.getEntryByTouchPoint(me.getX(), me.getY());
                ReportsActivity.this.selectedIndex = ReportsActivity.this.highlight.getXIndex();

            }

            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                Log.i("onChartGestureStart", "isFullyZoomedOutX() " + ReportsActivity.this.mChart.getViewPortHandler().isFullyZoomedOutX() + " getScaleY "+ReportsActivity.this.mChart.getViewPortHandler().getScaleX()+" scaleX "+scaleX);
                // Worked example: in bar mode at 1.07, a pinch out to 1.01 gives 1.01 < 1.02 and
                // 1.07 > 1.01, so the overlay opens. From 1.0, a pinch in to 1.05 gives 1.05 > 1.0
                // and 1.0 < 1.05, so bar mode returns. The second branch has no visibility check,
                // so it re-runs on each enlarging event.
                float scaleX2 = ReportsActivity.this.mChart.getViewPortHandler().getScaleX();
                // Zooming out switches to the line chart, zooming in back to the bar chart
                if (((scaleX2 < 1.02d && ReportsActivity.this.prevScaleX > scaleX2) || ReportsActivity.this.mChart.getViewPortHandler().isFullyZoomedOut())
                        && ReportsActivity.this.hLineChart.getVisibility() != View.VISIBLE) {
                    ReportsActivity.this.openLinerChart();
                } else if (scaleX2 > 1.0f && ReportsActivity.this.prevScaleX < scaleX2) {
                    ReportsActivity.this.openChartBar();
                }
                // Updated on every scale event so each comparison uses the immediately previous
                // scale.
                ReportsActivity.this.prevScaleX = scaleX2;
            }

            public void onChartTranslate(MotionEvent me, float dX, float dY) {
            }
        });

        // Category axis: labels only, with no grid or axis line, starting from index 0.
        XAxis xl = this.mChart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setDrawGridLines(false);
        xl.setSpaceBetweenLabels(2);
        xl.setDrawAxisLine(false);
        xl.setAxisMinValue(0.0f);
        YAxis yAxis = this.mChart.getAxisLeft();
        yAxis.setLabelCount(6, false);
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxis.setSpaceTop(10.0f);
        // The value axis starts at 1, with 10% headroom above the tallest bar and six labels.
        yAxis.setAxisMinValue(1.0f);
        yAxis.setDrawAxisLine(false);
        this.mChart.getAxisRight().setEnabled(false);
        this.mChart.getLegend().setEnabled(false);
    }

    /**
     * Returns to bar mode: zooms back to the 1.07 cap, reinstalls this activity as the selection
     * listener, hides the overlay, restores the semi-transparent bar colour (alpha 160) and the
     * opaque highlight, and clears every highlight. It requires chart data to exist.
     */
    public void openChartBar() {
        this.mChart.zoom(1.07f, 1.0f, 0.0f, 0.0f);
        this.mChart.setOnChartValueSelectedListener(this.onChartValueSelectedListener);
        this.hLineChart.setVisibility(View.GONE);
        ((BarDataSet) ((BarData) this.mChart.getData()).getDataSets().get(0)).setColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary), 160);
        ((BarDataSet) ((BarData) this.mChart.getData()).getDataSets().get(0)).setHighLightColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
        ((BarDataSet) ((BarData) this.mChart.getData()).getDataSets().get(0)).setHighLightAlpha(255);
        ((IBarDataSet) ((BarData) this.mChart.getData()).getDataSets().get(0)).setValueTextColor(Color.TRANSPARENT);
        // The highlight and flag lists are replaced, so the next tap on any bar counts as a first tap.
        this.highlights = new ArrayList();
        this.isHighlighSelected = new ArrayList();
        this.mChart.highlightValues(new Highlight[0]);
    }

    /**
     * Switches to line mode. Bars are made invisible, and for each bar the pixel point at its
     * right edge and vertical centre is measured. Those points, with the values and the bucket
     * calendars, are handed to the HorizontalLineChart overlay, which is then shown on top. It
     * requires chart data to exist.
     */
    public void openLinerChart() {
        this.mChart.zoom(1.0f, 1.0f, 0.0f, 0.0f);
        // This is the View's own scale property, separate from the chart viewport zoom applied
        // above.
        this.mChart.setScaleX(1.0f);
        // Taps under the overlay must not toggle highlights or start drill-downs, so selection
        // callbacks are replaced with no-ops.
        this.mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            public void onValueSelected(final Entry e, final int dataSetIndex, final Highlight h) {
            }

            public void onNothingSelected() {
            }
        });
        this.dataSet = new ArrayList();
        this.values = new ArrayList();
        ((BarDataSet) ((BarData) this.mChart.getData()).getDataSets().get(0)).setColor(Color.TRANSPARENT);
        ((BarDataSet) ((BarData) this.mChart.getData()).getDataSets().get(0)).setHighLightColor(Color.TRANSPARENT);
        ((BarDataSet) ((BarData) this.mChart.getData()).getDataSets().get(0)).setHighLightAlpha(0);
        ((IBarDataSet) ((BarData) this.mChart.getData()).getDataSets().get(0)).setValueTextColor(Color.TRANSPARENT);
        ((IBarDataSet) ((BarData) this.mChart.getData()).getDataSets().get(0)).setValueTextColor(Color.TRANSPARENT);
        // Redraws at once so the now-transparent bars disappear before the overlay is placed.
        this.mChart.notifyDataSetChanged();
        this.mChart.invalidate();
        // Resets value-label colours to one transparent entry per bar, clearing any black labels
        // from earlier highlights.
        this.colors = new ArrayList();
        for (int i = 0; i < ((IBarDataSet) this.mChart.getBarData().getDataSets().get(0)).getEntryCount(); i++) {
            this.colors.add(Integer.valueOf(Color.TRANSPARENT));
        }
        for (int i2 = 0; i2 < ((IBarDataSet) this.mChart.getBarData().getDataSets().get(0)).getEntryCount(); i2++) {
            float x = this.mChart.getBarBounds(((IBarDataSet) this.mChart.getBarData().getDataSets().get(0)).getEntryForXIndex(i2)).right;
            float y = this.mChart.getBarBounds(((IBarDataSet) this.mChart.getBarData().getDataSets().get(0)).getEntryForXIndex(i2)).centerY();
            // A zero or tiny bar would end at the chart edge; clamping to the axis offset plus
            // label width keeps its point just right of the label column.
            if (x < this.mChart.getXAxis().getXOffset() + this.mChart.getXAxis().mLabelWidth) {
                x = this.mChart.getXAxis().getXOffset() + this.mChart.getXAxis().mLabelWidth;
            }
            this.dataSet.add(new Point((int) x, (int) y));
            // Values are read by position while bounds are read by x index; entries are stored in
            // x-index order, so both refer to the same bar.
            this.values.add(String.valueOf(((IBarDataSet) this.mChart.getBarData().getDataSets().get(0)).getEntryForIndex(i2).getVal()));
            Log.i("mChart", "" + ((IBarDataSet) this.mChart.getBarData().getDataSets().get(0)).getEntryForIndex(i2).getVal());
        }
        this.hLineChart.setVisibility(View.VISIBLE);
        this.hLineChart.setDataSet(this.dataSet, this.values, this.weeklyMonthlyYearlyXVals);
        this.hLineChart.invalidate();
    }

    /**
     * Sizes the chart, overlay and container to 900 pixels, then builds seven daily bars from the
     * week's invoices. Entries get x indexes counting down from 6, so after reversal index 0 is
     * the last day. The chart's existing data set is reused when one exists.
     */
    private void setHBarChartWeeklyData(Calendar calStart, Calendar calEnd) {
        ViewGroup.LayoutParams layoutParams = this.mChart.getLayoutParams();
        layoutParams.height = 900;
        this.mChart.setLayoutParams(layoutParams);
        this.mChart.setVisibility(View.VISIBLE);
        android.view.ViewGroup.LayoutParams layoutParams1 = this.hLineChart.getLayoutParams();
        layoutParams1.height = 900;
        this.hLineChart.setLayoutParams(layoutParams1);
        this.hLineChart.setVisibility(View.GONE);
        android.view.ViewGroup.LayoutParams layoutParams2 = this.rlChartsContainer.getLayoutParams();
        layoutParams2.height = 900;
        this.rlChartsContainer.setLayoutParams(layoutParams2);

        this.yVals1 = new ArrayList();
        this.xVals = new ArrayList();
        // Runs on the UI thread and replaces the shared invoices field with this week's invoices.
        this.invoices = Invoice.getAllInvoicesIncludingFailed(MainApplication.getLoginUser(), calStart.getTime(), calEnd.getTime());
        this.weeklyMonthlyYearlyXVals = new ArrayList();
        this.colors = new ArrayList();
        int i = 0;
        while (i < 7) {
            float totalPerDay = 0.0f;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(calStart.getTimeInMillis());
            // Each day starts at midnight, i days after the week's start (field 5 is
            // DAY_OF_MONTH).
            cal.set(11, 0);
            cal.set(12, 0);
            cal.set(13, 0);
            cal.set(14, 0);
            cal.add(5, i);
            if (this.invoices != null) {
                for (Invoice invoice : this.invoices) {
                    try {
                        // An invoice belongs to a day when its creation time and the day format to
                        // the same string under Utils.sdfDate; an invoice that throws here, such
                        // as one without a booking, is skipped.
                        if (Utils.sdfDate.format(invoice.getCreated()).equalsIgnoreCase(Utils.sdfDate.format(cal.getTime()))) {
                            totalPerDay += (float) invoice.getBooking().getQoute();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Label is the short weekday name in US English (field 7 DAY_OF_WEEK, style 1 SHORT),
            // e.g. "Sun".
            this.xVals.add(cal.getDisplayName(7, 1, Locale.US));
            // Sunday (i = 0) gets x index 6 and Saturday (i = 6) gets 0, so after the reversals
            // below, label index 0 is "Sat" and sits with the Saturday bar.
            this.yVals1.add(new BarEntry(totalPerDay, 6 - i));
            this.colors.add(Integer.valueOf(Color.TRANSPARENT));
            // Kept chronological, so x index k maps back to element 6 - k in onValueClickedAction.
            this.weeklyMonthlyYearlyXVals.add(cal);
            i++;
        }
        this.tempxVals = new ArrayList(this.xVals);
        // Copies are taken before yVals1 is reversed; each list is then reversed on its own, so
        // the chart data and yVals1 end up in the same x-index order as separate lists.
        this.tempyVals = new ArrayList(this.yVals1);

        Collections.reverse(this.tempxVals);
        Collections.reverse(this.yVals1);
        Collections.reverse(this.tempyVals);
        // With no data yet, a new data set is created; otherwise the existing set's entries and
        // labels are replaced so chart settings persist.
        if (this.mChart.getData() == null || ((BarData) this.mChart.getData()).getDataSetCount() <= 0) {
            setChartEmptyData();
        } else {
            setChartData();
        }
    }

    /**
     * Same as the weekly builder, but with one bar per day of the month and a height of 3600
     * pixels. Day 1 gets x index monthTotalDays - 1 and the last day gets 0; for April, day 1 gets
     * 29 and day 30 gets 0.
     */
    private void setHBarChartMonthlyData(Calendar calStart, Calendar calEnd, int monthTotalDays) {
        ViewGroup.LayoutParams layoutParams = this.mChart.getLayoutParams();
        layoutParams.height = 3600;
        this.mChart.setLayoutParams(layoutParams);
        this.mChart.setVisibility(View.VISIBLE);
        android.view.ViewGroup.LayoutParams layoutParams1 = this.hLineChart.getLayoutParams();
        layoutParams1.height = 3600;
        this.hLineChart.setLayoutParams(layoutParams1);
        this.hLineChart.setVisibility(View.GONE);
        android.view.ViewGroup.LayoutParams layoutParams2 = this.rlChartsContainer.getLayoutParams();
        layoutParams2.height = 3600;
        this.rlChartsContainer.setLayoutParams(layoutParams2);

        this.yVals1 = new ArrayList();
        this.xVals = new ArrayList();
        this.invoices = Invoice.getAllInvoicesIncludingFailed(MainApplication.getLoginUser(), calStart.getTime(), calEnd.getTime());
        this.weeklyMonthlyYearlyXVals = new ArrayList();
        this.colors = new ArrayList();
        for (int i = 1; i <= monthTotalDays; i++) {
            float totalPerDay = 0.0f;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(calStart.getTimeInMillis());
            cal.set(11, 0);
            cal.set(12, 0);
            cal.set(13, 0);
            cal.set(14, 0);
            // Day i is i - 1 days after the month's first midnight, so i = 1 is the first itself.
            cal.add(5, i - 1);
            if (this.invoices != null) {
                for (Invoice invoice : this.invoices) {
                    // Matches invoices to the day by comparing Utils.sdfDate strings, as in the
                    // weekly builder, but without a per-invoice exception guard here.
                    if (invoice.getBooking() != null && Utils.sdfDate.format(invoice.getCreated()).equalsIgnoreCase(Utils.sdfDate.format(cal.getTime()))) {
                        totalPerDay += (float) invoice.getBooking().getQoute();
                    }
                }
            }
            // Label is the day number formatted with Utils.decimalFormatTwoDigit.
            this.xVals.add(Utils.decimalFormatTwoDigit.format(i));
            this.yVals1.add(new BarEntry(totalPerDay, monthTotalDays - i));
            this.colors.add(Integer.valueOf(Color.TRANSPARENT));
            this.weeklyMonthlyYearlyXVals.add(cal);
        }
        this.tempxVals = new ArrayList(this.xVals);
        this.tempyVals = new ArrayList(this.yVals1);
        Collections.reverse(this.tempxVals);
        Collections.reverse(this.yVals1);

        Collections.reverse(this.tempyVals);
        if (this.mChart.getData() == null || ((BarData) this.mChart.getData()).getDataSetCount() <= 0) {
            setChartEmptyData();
        } else {
            setChartData();
        }
    }

    /**
     * Builds twelve monthly bars starting from calStart, sized at 1500 pixels. January gets x
     * index 11 and December gets 0, so after reversal index 0 is December.
     */
    private void setHBarChartYearlyData(Calendar calStart, Calendar calEnd) {
        ViewGroup.LayoutParams layoutParams = this.mChart.getLayoutParams();
        layoutParams.height = 1500;
        this.mChart.setLayoutParams(layoutParams);
        this.mChart.setVisibility(View.VISIBLE);
        android.view.ViewGroup.LayoutParams layoutParams1 = this.hLineChart.getLayoutParams();
        layoutParams1.height = 1500;
        this.hLineChart.setLayoutParams(layoutParams1);
        this.hLineChart.setVisibility(View.GONE);
        android.view.ViewGroup.LayoutParams layoutParams2 = this.rlChartsContainer.getLayoutParams();
        layoutParams2.height = 1500;
        this.rlChartsContainer.setLayoutParams(layoutParams2);

        this.yVals1 = new ArrayList();
        this.xVals = new ArrayList();
        this.invoices = Invoice.getAllInvoicesIncludingFailed(MainApplication.getLoginUser(), calStart.getTime(), calEnd.getTime());
        this.weeklyMonthlyYearlyXVals = new ArrayList();
        this.colors = new ArrayList();
        for (int i = 0; i < 12; i++) {
            float totalPerDay = 0.0f;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(calStart.getTimeInMillis());
            cal.set(11, 0);
            cal.set(12, 0);
            cal.set(13, 0);
            cal.set(14, 0);
            // Field 2 is MONTH; each bucket is the start of the year moved forward i months.
            cal.add(2, i);

            try {
                if (this.invoices != null) {
                    for (Invoice x : this.invoices) {
                        // An invoice counts toward a month when its creation time and the month
                        // format to the same string under Utils.sdfDateMonthYear; invoices without
                        // a booking are skipped. An exception stops summing for this month only.
                        if (x.getBooking() != null && Utils.sdfDateMonthYear.format(x.getCreated()).equalsIgnoreCase(Utils.sdfDateMonthYear.format(cal.getTime()))) {
                            totalPerDay += (float) x.getBooking().getQoute();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Short month name in US English (field 2 MONTH, style 1 SHORT), e.g. "Jan".
            this.xVals.add(cal.getDisplayName(2, 1, Locale.US));
            this.yVals1.add(new BarEntry(totalPerDay, 11 - i));
            this.colors.add(Integer.valueOf(Color.TRANSPARENT));
            this.weeklyMonthlyYearlyXVals.add(cal);
        }
        this.tempxVals = new ArrayList(this.xVals);
        this.tempyVals = new ArrayList(this.yVals1);

        Collections.reverse(this.tempxVals);
        Collections.reverse(this.yVals1);

        Collections.reverse(this.tempyVals);
        if (this.mChart.getData() == null || ((BarData) this.mChart.getData()).getDataSetCount() <= 0) {
            setChartEmptyData();
        } else {
            setChartData();
        }
    }

    /**
     * First-time chart setup: wraps the reversed entries and labels into a new BarData, with
     * semi-transparent bars (alpha 160) and value text hidden until a bar is highlighted. It then
     * animates for 2000 ms, zooms to the 1.07 cap and scrolls to x index 0.
     */
    private void setChartEmptyData() {
        BarDataSet set = new BarDataSet(this.tempyVals, "");
        set.setColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary), 160);
        set.setHighLightColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
        // Value labels start transparent; onValueSelected reveals a label by setting its entry in
        // the colors list to black.
        set.setValueTextColor(Color.TRANSPARENT);
        set.setHighLightAlpha(255);
        set.setDrawValues(true);
        this.mChart.setOnChartValueSelectedListener(this.onChartValueSelectedListener);
        ArrayList<IBarDataSet> dataSets = new ArrayList();
        dataSets.add(set);
        BarData data = new BarData(this.tempxVals, dataSets);
        data.setValueTextSize(10.0f);
        data.setHighlightEnabled(true);
        this.mChart.setData(data);
        this.mChart.setDrawValueAboveBar(true);
        this.mChart.animateXY(2000, 2000);
        // Zooming to the 1.07 cap puts the chart in bar mode, so a later pinch out can detect the
        // drop below 1.02.
        this.mChart.zoom(1.07f, 1.0f, 500.0f, 500.0f);
        this.mChart.setScaleY(1.0f);
        this.mChart.centerViewTo(0.0f, 0.0f, YAxis.AxisDependency.LEFT);
        this.mChart.invalidate();
    }

    /**
     * Reuses the existing data set: restores bar-mode colours and the selection listener (the
     * overlay may have cleared both), swaps in the new entries and labels, and recalculates before
     * redrawing.
     */
    private void setChartData() {
        BarDataSet set1 = (BarDataSet) ((BarData) this.mChart.getData()).getDataSetByIndex(0);
        this.mChart.setDrawValueAboveBar(true);
        set1.setDrawValues(true);
        set1.setColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary), 160);
        set1.setHighLightColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
        set1.setValueTextColor(Color.TRANSPARENT);
        set1.setHighLightAlpha(255);
        this.mChart.setOnChartValueSelectedListener(this.onChartValueSelectedListener);
        set1.setYVals(this.tempyVals);
        ((BarData) this.mChart.getData()).setXVals(this.tempxVals);
        this.highlights = new ArrayList();
        this.isHighlighSelected = new ArrayList();
        this.mChart.highlightValues(new Highlight[0]);
        this.mChart.setDrawValueAboveBar(true);
        this.mChart.animateXY(2000, 2000);
        this.mChart.zoom(1.07f, 1.0f, 500.0f, 500.0f);
        this.mChart.setScaleY(1.0f);
        this.mChart.centerViewTo(0.0f, 0.0f, YAxis.AxisDependency.LEFT);
        ((BarData) this.mChart.getData()).notifyDataChanged();
        this.mChart.notifyDataSetChanged();
        this.mChart.invalidate();
    }

    /**
     * Tap toggle per bar. The first tap adds the highlight with flag false and turns that bar's
     * value label black. The second tap on a highlighted bar fires the drill-down and sets the
     * flag true. A third tap turns the label transparent and removes the highlight. All current
     * highlights are then re-applied so several bars can stay marked.
     */
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        if (e != null) {
            boolean isAlreadyExist = false;
            int i = 0;
            while (i < this.highlights.size()) {
                if (this.highlights.get(i).equalTo(h)) {
                    isAlreadyExist = true;
                    // An index beyond the flag list is treated as already fired, so the highlight
                    // is dropped, not drilled into.
                    if (i >= this.isHighlighSelected.size() || this.isHighlighSelected.get(i).booleanValue()) {
                        // The guard keeps colors.set within the range of the colors list.
                        if (!(i >= this.highlights.size() || this.highlights.get(i).getXIndex() >= this.colors.size())) {
                            this.colors.set(((Highlight) this.highlights.get(i)).getXIndex(), Integer.valueOf(Color.TRANSPARENT));
                            this.highlights.remove(i);
                            this.isHighlighSelected.remove(i);
                        }
                    } else {
                        // Drill-down uses the entry stored by the single-tap handler, not e.
                        onValueClickedAction(this.entry);
                        this.isHighlighSelected.set(i, Boolean.valueOf(true));
                    }
                    Highlight[] h2 = new Highlight[this.highlights.size()];
                    this.mChart.highlightValues((Highlight[]) this.highlights.toArray(h2));
                    break;
                } else {
                    i++;
                }
            }
            if (!isAlreadyExist) {
                this.highlights.add(h);
                this.isHighlighSelected.add(Boolean.valueOf(false));
                Highlight[] h22 = new Highlight[this.highlights.size()];
                this.mChart.highlightValues((Highlight[]) this.highlights.toArray(h22));
                // Colours are only set for indexes the list covers; other bars get highlighted
                // without a visible value label.
                if (h.getXIndex() < this.colors.size()) {
                    this.colors.set(h.getXIndex(), Integer.valueOf(Color.BLACK));
                }
                ((IBarDataSet) ((BarData) this.mChart.getData()).getDataSets().get(0)).setValueTextColors(this.colors);
            }
        }
    }

    /**
     * Applies the same three-step toggle as onValueSelected. No highlight is passed here, so the
     * bar is found by matching the one stored by onChartSingleTapped.
     */
    public void onNothingSelected() {
        int i = 0;
        while (i < this.highlights.size()) {
            if (this.highlights.get(i).equalTo(this.highlight)) {
                if (this.isHighlighSelected.get(i).booleanValue()) {
                    if (!(i >= this.highlights.size() || this.highlights.get(i).getXIndex() >= this.colors.size())) {
                        this.colors.set(((Highlight) this.highlights.get(i)).getXIndex(), Integer.valueOf(Color.TRANSPARENT));
                        this.highlights.remove(i);
                        this.isHighlighSelected.remove(i);
                    }
                } else {
                    onValueClickedAction(this.entry);
                    this.isHighlighSelected.set(i, Boolean.valueOf(true));
                }
                Highlight[] h = new Highlight[this.highlights.size()];
                this.mChart.highlightValues((Highlight[]) this.highlights.toArray(h));
                break;
            }
            i++;
        }
    }

    /**
     * Opens EarningsActivity for the tapped bucket, only when the entry is in range and its bar
     * value is above zero. A yearly bar opens that month ("monthly"); monthly and weekly bars open
     * that day ("daily"). The bucket calendar is found at size - 1 - x index; for a yearly chart,
     * x index 11 gives element 0, January.
     */
    private void onValueClickedAction(Entry e) {
        if (e != null && e.getXIndex() < this.yVals1.size() && ((BarEntry) this.yVals1.get(e.getXIndex())).getVal() > 0.0f) {
            Intent intent;
            if (this.btn_yearly_payment_segment.isSelected()) {
                // This calendar is taken from the list without cloning, so setting its day below
                // changes the stored bucket as well.
                Calendar firstDay = (Calendar) this.weeklyMonthlyYearlyXVals.get((this.weeklyMonthlyYearlyXVals.size() - 1) - e.getXIndex());
                // Field 5 is DAY_OF_MONTH; moving to its actual minimum and maximum gives the
                // month's first and last days.
                firstDay.set(5, firstDay.getActualMinimum(5));
                Date firstDayDate = firstDay.getTime();
                firstDay.set(5, firstDay.getActualMaximum(5));
                Date lastDayDate = firstDay.getTime();
                intent = new Intent(this, EarningsActivity.class);
                Calendar firstCalendar = Calendar.getInstance();
                firstCalendar.setTime(firstDayDate);
                firstCalendar.add(11, 0);
                firstCalendar.add(12, 0);
                firstCalendar.add(13, 0);
                Calendar secondCalendar = Calendar.getInstance();
                secondCalendar.setTime(lastDayDate);
                // The last day is at midnight, so adding 23 hours, 59 minutes and 59 seconds gives
                // its end, e.g. 31 January 23:59:59.
                secondCalendar.add(11, 23);
                secondCalendar.add(12, 59);
                secondCalendar.add(13, 59);
                intent.putExtra("first_day", firstCalendar.getTimeInMillis());
                intent.putExtra("last_day", secondCalendar.getTimeInMillis());
                intent.putExtra("type", "monthly");
                startActivity(intent);
            } else if (this.btn_monthly_payment_segment.isSelected()) {
                // Cloned, so the stored daily calendar is left untouched; it is already at
                // midnight, so adding zero fields keeps that start.
                Calendar firstCalendar = (Calendar) ((Calendar) this.weeklyMonthlyYearlyXVals.get((this.weeklyMonthlyYearlyXVals.size() - 1) - e.getXIndex())).clone();
                firstCalendar.add(11, 0);
                firstCalendar.add(12, 0);
                firstCalendar.add(13, 0);
                firstCalendar.add(14, 0);
                Date firstDayDate = firstCalendar.getTime();
                Calendar secondCalendar = (Calendar) firstCalendar.clone();
                // Same day's end at 23:59:59, reached by adding to the midnight clone.
                secondCalendar.add(11, 23);
                secondCalendar.add(12, 59);
                secondCalendar.add(13, 59);
                Date lastDayDate = secondCalendar.getTime();
                intent = new Intent(this, EarningsActivity.class);
                intent.putExtra("first_day", firstDayDate.getTime());
                intent.putExtra("last_day", lastDayDate.getTime());
                intent.putExtra("type", "daily");
                startActivity(intent);
            } else if (this.btn_weekly_payment_segment.isSelected()) {
                // Weekly buckets are days at midnight as well, and both calendars are clones, so
                // the stored element is not changed.
                Calendar firstDay = (Calendar) this.weeklyMonthlyYearlyXVals.get((this.weeklyMonthlyYearlyXVals.size() - 1) - e.getXIndex());
                Calendar firstCalendar = (Calendar) firstDay.clone();
                firstCalendar.add(11, 0);
                firstCalendar.add(12, 0);
                firstCalendar.add(13, 0);
                firstCalendar.add(14, 0);
                Date firstDayDate = firstCalendar.getTime();
                Calendar secondCalendar = (Calendar) firstDay.clone();
                secondCalendar.add(11, 23);
                secondCalendar.add(12, 59);
                secondCalendar.add(13, 59);
                Date lastDayDate = secondCalendar.getTime();
                intent = new Intent(this, EarningsActivity.class);
                intent.putExtra("first_day", firstDayDate.getTime());
                intent.putExtra("last_day", lastDayDate.getTime());
                intent.putExtra("type", "daily");
                startActivity(intent);
            }
        }
    }

    protected void onResume() {
        super.onResume();
        // Re-syncs the bottom navigation selection each time the screen returns to the foreground.
        this.bottomActionBar.setSelectedItem();
    }

    /**
     * One period bucket: start and end dates plus the quote total calculated from them; the
     * spinner handlers read the total and start, and recompute their own end.
     */
    private class PayStatementsObj {
        Date firstDays;
        Date lastDays;
        /**
         * Sum of booking quotes in the bucket from calculateQuote; 0.0 when there are no invoices
         * or the query failed.
         */
        double total;

        private Date getFirstDays() {
            return this.firstDays;
        }

        private void setFirstDays(Date firstDays) {
            this.firstDays = firstDays;
        }

        private Date getLastDays() {
            return this.lastDays;
        }

        private void setLastDays(Date lastDays) {
            this.lastDays = lastDays;
        }

        public double getTotal() {
            return this.total;
        }

        public void setTotal(double total) {
            this.total = total;
        }
    }
}
