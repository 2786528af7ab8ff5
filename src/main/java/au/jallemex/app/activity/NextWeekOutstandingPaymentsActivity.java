/*
 * Shows a summary of the outstanding payments handed over in the launching intent: a pay period
 * from today to seven days ahead, the total owed to the contractor, the number of booking
 * payments, and one list row per booking payment. All work happens once in onCreate. Any failure
 * while filling the views is printed and reported to Crashlytics, so the screen opens with
 * whatever was set before the failure.
 */
package au.jallemex.app.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.OutstandingPaymentsRecyclerViewAdapter;
import au.jallemex.app.api.respone.ContractorOutStandingPayments;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.Calendar;

public class NextWeekOutstandingPaymentsActivity extends BaseActivity {
    /**
     * Read from the intent extra "outStandingNextWeekPayments". If the extra is absent this is
     * null, and the first use inside the try block throws before any text is set.
     */
    ContractorOutStandingPayments outStandingNextWeekPayments;
    Toolbar toolbar;
    IconTextView itvBack;
    TextView tvTotalValue, tvTotalValueDate, tvCount;
    RecyclerView rvPayments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_next_week_outstanding_payments);
        Utils.setHardwareAcceleratedON(getWindow());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_gray_999));
        }
        outStandingNextWeekPayments = getIntent().getParcelableExtra("outStandingNextWeekPayments");
        itvBack = findViewById(R.id.fragment_next_week_payments_itvBack);
        tvCount = findViewById(R.id.fragment_next_week_payments_tvCount);
        tvTotalValue = findViewById(R.id.fragment_next_week_payments_tvTotalValue);
        tvTotalValueDate = findViewById(R.id.fragment_next_week_payments_tvTotalValueDate);
        rvPayments = findViewById(R.id.fragment_next_week_payments_rvPayments);

        toolbar = (Toolbar) findViewById(R.id.fragment_next_week_payments_toolbar);
        setSupportActionBar(toolbar);
        itvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen and returns to whichever activity launched it.
                finish();
            }
        });

        // Every view update below sits in this one try, so a null payload or a formatting error
        // leaves the labels and list empty instead of crashing the activity.
        try {
            Calendar c = Calendar.getInstance();
            // Calendar rolls months and years over, e.g. adding 7 days to 28 March gives 4 April.
            c.add(Calendar.DATE, 7);
            // The start of the range uses a fresh Calendar for today with the day-month format.
            // The end uses the profile date format on the date seven days ahead.
            String totalValueDate = getString(R.string.pay_period) + " " + Utils.sdfDayMonth.format(Calendar.getInstance().getTime()) + " - " + Utils.sdfDateProfile.format(c.getTime());
            // Currency symbol from Utils.setCurrency followed by the total formatted through
            // Utils.precision.
            String totalValue = Utils.setCurrency().toString() + Utils.precision.format(outStandingNextWeekPayments.getTotal_payment_to_contractor());
            String count = outStandingNextWeekPayments.getBookings_payments().size() + "";
            tvTotalValueDate.setText(totalValueDate);
            tvTotalValue.setText(totalValue);
            tvCount.setText(count);
            // Draws the overdue-coloured oval behind the count badge.
            Utils.setOval(ContextCompat.getColor(this, R.color.invoice_overdue), tvCount, this);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            rvPayments.setLayoutManager(layoutManager);
            // Turns off nested scrolling for the list, so it does not take part in nested scroll
            // gestures with its parent.
            rvPayments.setNestedScrollingEnabled(false);
            OutstandingPaymentsRecyclerViewAdapter adapter = new OutstandingPaymentsRecyclerViewAdapter(outStandingNextWeekPayments.getBookings_payments(), this);
            rvPayments.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
