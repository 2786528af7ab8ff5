package au.jallemex.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.db.table.BookingContractorPayment;

import java.util.ArrayList;
import java.util.List;

/**
 * The breakdown of the field worker's share of one booking ("booking_id", "share_amount"): each
 * payment made to him for it with its contractor invoice status, the total paid and what is still
 * owed. The payments are the ones the job page stored from booking-contractor-payment.
 */
public class BreakDownPaymentsActivity extends BaseActivity {

    protected int booking_id;
    protected double share_amount;
    TextView tv_back, tv_share_amount, tv_total_paid, tv_balance, tv_no_payments;
    ListView lv_payments;
    protected ProgressBar pb_payments;
    final List<String> rows = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_break_down_payments);
        tv_back = findViewById(R.id.tv_back);
        tv_share_amount = findViewById(R.id.tv_share_amount);
        tv_total_paid = findViewById(R.id.tv_total_paid);
        tv_balance = findViewById(R.id.tv_balance);
        tv_no_payments = findViewById(R.id.tv_no_payments);
        lv_payments = findViewById(R.id.lv_payments);
        pb_payments = findViewById(R.id.pb_payments);

        booking_id = getIntent().getIntExtra("booking_id", 0);
        share_amount = getIntent().getDoubleExtra("share_amount", 0);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        lv_payments.setAdapter(adapter);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        showPayments(BookingContractorPayment.getBookingContractorPayment(booking_id));
    }

    /**
     * One row per payment: the amount and its invoice status. A null list shows no payments.
     */
    protected void showPayments(List<BookingContractorPayment> payments) {
        double total_paid = 0;
        rows.clear();
        if (payments != null) {
            for (BookingContractorPayment payment : payments) {
                total_paid += payment.getAmount_paid();
                String status = payment.getContractor_invoice_status() != null ? Utils.capitalizeEachWord(payment.getContractor_invoice_status()) : "";
                rows.add(Utils.setCurrency() + Utils.precision.format(payment.getAmount_paid()) + "  " + status);
            }
        }
        adapter.notifyDataSetChanged();
        tv_no_payments.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        tv_share_amount.setText(Utils.setCurrency() + Utils.precision.format(share_amount));
        tv_total_paid.setText(Utils.setCurrency() + Utils.precision.format(total_paid));
        tv_balance.setText(Utils.setCurrency() + Utils.precision.format(share_amount - total_paid));
    }
}
