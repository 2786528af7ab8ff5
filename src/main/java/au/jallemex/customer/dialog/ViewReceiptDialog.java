/*
 * Shows a bottom sheet listing the payments recorded on a booking's invoice. getInstance keeps the
 * booking, currency symbol and date format in fields and in the arguments. onCreateView fills the
 * fields from the arguments if they are empty. It then passes the payments, the symbol and the
 * format to PaymentReceiptAdapter in a vertical RecyclerView.
 */
package au.jallemex.customer.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.customer.adapter.PaymentReceiptAdapter;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;

public class ViewReceiptDialog extends BottomSheetDialogFragment{

    /**
     * These fields are set through getInstance, which keeps them in the arguments too, so a sheet
     * the system recreates sets them again in onCreateView.
     */
    private Booking booking;
    private String currency_symbol;
    private String date_format;

    /**
     * Only assigns the fields. A sheet set up through this method alone has no arguments to
     * restore from after recreation.
     */
    public void setBookingService(Booking booking, String currency_symbol, String date_format) {
        this.booking = booking;
        this.currency_symbol = currency_symbol;
        this.date_format = date_format;

    }

    public static ViewReceiptDialog getInstance(Booking booking, String currency_symbol, String date_format) {
        ViewReceiptDialog fragment = new ViewReceiptDialog();
        Bundle args = new Bundle();
        args.putSerializable("booking", booking);
        args.putString("currency_symbol", currency_symbol);
        args.putString("date_format", date_format);
        fragment.setArguments(args);
        fragment.setBookingService(booking, currency_symbol, date_format);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // After recreation the fields start null, so the booking and both strings are read back
        // from the arguments; the stored Serializable is cast to Booking.
        if (booking == null && getArguments() != null)
            setBookingService((Booking) getArguments().getSerializable("booking"), getArguments().getString("currency_symbol"), getArguments().getString("date_format"));
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0)); //transparent bottom radius
        LayoutInflater layoutInflater = MainApplication.sLastActivity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.customer_payment_receipt, container, false);
        RecyclerView rv_payments = view.findViewById( R.id.rv_payments);
        rv_payments.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) );
        // A booking with no invoice, or an invoice without payments, gives an empty list, so the
        // sheet shows no rows instead of failing.
        ArrayList<Serializable> paymentList = new ArrayList<>();
        if(booking.getInvoices() != null && booking.getInvoices().getPayments()!= null){
            paymentList.addAll( booking.getInvoices().getPayments() );
        }
        rv_payments.setAdapter( new PaymentReceiptAdapter( paymentList, currency_symbol, date_format) );
        return view;
    }


}
