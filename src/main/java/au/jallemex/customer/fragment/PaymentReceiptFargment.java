/*
 * Shows the details of one payment taken from the hosting PaymentDetailsActivity: the booking, the
 * amount with the tip included, the method, the card, the date and the reference. The currency
 * symbol, date pattern and customer id come from the CUSTOMER_SETTING preferences. If the host is
 * not PaymentDetailsActivity or its payment is not a CustomerPayment, payment is null and the
 * views keep their layout text. The invoice and email buttons are still wired in that case.
 */
package au.jallemex.customer.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import au.jallemex.app.api.respone.customer.CustomerPayment;
import au.jallemex.customer.activity.CustomerEmailReceiptActivity;
import au.jallemex.customer.activity.PaymentDetailsActivity;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The receipt of one payment held by PaymentDetailsActivity: booking, amount with tip, how and
 * when it was paid and its reference. From here the customer opens the booking's invoice or emails
 * the receipt.
 */
public class PaymentReceiptFargment extends Fragment {

    View viewLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewLayout = inflater.inflate(R.layout.customer_fragment_payment_receipt, container, false);
        return viewLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tv_booking_num = view.findViewById(R.id.tv_booking_num);
        TextView tv_booking_status = view.findViewById(R.id.tv_booking_status);
        TextView tv_booking_address = view.findViewById(R.id.tv_booking_address);
        TextView tv_invoice_num = view.findViewById(R.id.tv_invoice_num);
        TextView tv_paid_amount = view.findViewById(R.id.tv_paid_amount);
        TextView tv_tip_amount = view.findViewById(R.id.tv_tip_amount);
        TextView tv_payment_type = view.findViewById(R.id.tv_payment_type);
        TextView tv_card = view.findViewById(R.id.tv_card);
        TextView tv_received_date = view.findViewById(R.id.tv_received_date);
        TextView tv_reference = view.findViewById(R.id.tv_reference);
        final TextView tv_view_invoice = view.findViewById(R.id.tv_view_invoice);
        final TextView tv_email_receipt = view.findViewById(R.id.tv_email_receipt);

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        String dateFormatStr = sharedPreferences.getString("date_format", "");
        String currency_symbol = sharedPreferences.getString("currency_symbol", "");
        // -1 when the setting is missing; it is passed on to the email-receipt screen.
        final int customer_id = sharedPreferences.getInt("customer_id", -1);

        final CustomerPayment payment;
        String colorStatus = null;
        // Both checks are needed: the host must be PaymentDetailsActivity and its payment must be
        // a CustomerPayment, or nothing is filled in.
        if (getActivity() instanceof PaymentDetailsActivity && ((PaymentDetailsActivity) getActivity()).payment instanceof CustomerPayment) {
            payment = (CustomerPayment) ((PaymentDetailsActivity) getActivity()).payment;
            colorStatus = ((PaymentDetailsActivity) getActivity()).colorStatus;
        } else {
            payment = null;
        }

        if (payment != null) {
            try {
                // Uses the pattern from the settings with US locale symbols, in the device's time
                // zone.
                SimpleDateFormat sdfDateFormat = new SimpleDateFormat(dateFormatStr, Locale.US);
                sdfDateFormat.setTimeZone(TimeZone.getDefault());

                tv_booking_num.setText(payment.getBooking_num());
                tv_booking_status.setText(payment.getBooking_status());
                tv_booking_address.setText(payment.getBooking_address());
                tv_invoice_num.setText(payment.getInvoice_num());
                // The amount shown is what was paid with the tip included, as on the payments
                // list; the tip line is shown only when there was a tip.
                tv_paid_amount.setText(CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(payment.getPaid_amount() + payment.getTip_amount()));
                if (payment.getTip_amount() > 0) {
                    tv_tip_amount.setVisibility(View.VISIBLE);
                    // Example: a paid amount of 50 with a tip of 5 shows as 55 on the amount line
                    // and 5 on the tip line, each formatted through CustomerUtils.precision.
                    tv_tip_amount.setText(getString(R.string.receipt_tip_included, CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(payment.getTip_amount())));
                } else {
                    tv_tip_amount.setVisibility(View.GONE);
                }
                tv_payment_type.setText(payment.getPayment_type());
                // The card line is hidden when the payment has no masked card.
                if (payment.getMasked_card() != null && !payment.getMasked_card().trim().isEmpty()) {
                    tv_card.setVisibility(View.VISIBLE);
                    tv_card.setText(payment.getMasked_card());
                } else {
                    tv_card.setVisibility(View.GONE);
                }
                // Without a received date, the layout's own text stays in place.
                if (payment.getReceived_date() != null)
                    tv_received_date.setText(sdfDateFormat.format(payment.getReceived_date()));
                tv_reference.setText(payment.getReference());
                // Comes last in the try, so an unparseable colour throws only after every other
                // field is filled and loses only the colour.
                if (colorStatus != null && !colorStatus.isEmpty())
                    tv_booking_status.setTextColor(Color.parseColor(colorStatus));
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        tv_view_invoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Disabled so that a double tap cannot open the invoice twice. The cast below
                    // throws under any other host, and the catch records it.
                    tv_view_invoice.setEnabled(false);
                    ((PaymentDetailsActivity) getActivity()).openInvoiceFragment();
                    CustomerUtils.enableClick(tv_view_invoice);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        tv_email_receipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    tv_email_receipt.setEnabled(false);
                    Intent intent = new Intent(getActivity(), CustomerEmailReceiptActivity.class);
                    // Without a payment, the email screen receives only the customer id.
                    if (payment != null) {
                        intent.putExtra("invoice_id", payment.getInvoice_id());
                        intent.putExtra("invoice_num", payment.getInvoice_num());
                    }
                    intent.putExtra("customer_id", customer_id);
                    startActivity(intent);
                    CustomerUtils.enableClick(tv_email_receipt);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }
}
