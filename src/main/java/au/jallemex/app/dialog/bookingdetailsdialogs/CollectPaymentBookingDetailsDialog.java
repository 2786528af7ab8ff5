/*
 * Shows a yes/no dialog asking whether to invoice the customer for a booking. Answering yes opens
 * InvoicesDetailesActivity for the booking's invoice. The booking id is kept in the fragment
 * arguments, and onCreate reloads the booking from it when the field is empty, so a fragment
 * recreated by the system still finds its booking. An invoice with a nonzero merged invoice id is
 * not opened; a snackbar explains that it belongs to a merged invoice.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import org.jetbrains.annotations.NotNull;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.InvoicesDetailesActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;

public class CollectPaymentBookingDetailsDialog extends DialogFragment {
    private Booking booking;

    /**
     * The id goes into the arguments so it survives recreation. The booking is also loaded right
     * away through setData.
     */
    public static DialogFragment getInstance(int id) {
        DialogFragment dialog = new CollectPaymentBookingDetailsDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);
        dialog.setArguments(args);
        ((CollectPaymentBookingDetailsDialog) dialog).setData(id);
        return dialog;
    }

    public void setData(int id) {
        // The whole booking is reloaded by id from the local table, and its invoice is read later
        // when yes is tapped.
        this.booking = Booking.getByID(id);
    }

    @Override
    public void onAttach(@NonNull @NotNull Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Nullable
    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only after recreation, when the field is empty. For a fresh instance getInstance
        // has already loaded the booking.
        if (booking == null && getArguments() != null)
            setData(getArguments().getInt("id"));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(MainApplication.sLastActivity);
        LayoutInflater inflater = MainApplication.sLastActivity.getLayoutInflater();
        // Reuses the job-in-progress layout, with the address row hidden and the buttons
        // relabelled as no and yes.
        final View view = inflater.inflate(R.layout.job_in_progress_layout, null);
        TextView tv_navigate = view.findViewById(R.id.tv_navigate);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_msg = view.findViewById(R.id.tv_msg);
        LinearLayout ll_address = view.findViewById(R.id.ll_address);
        ll_address.setVisibility(View.GONE);
        tv_title.setText(R.string.collect_payment);
        tv_msg.setText(R.string.invoice_customer);
        tv_cancel.setText(R.string.no);
        tv_navigate.setText(R.string.yes);

        tv_cancel.setOnClickListener(v -> dismissAllowingStateLoss());

        try {
            // Colours the yes button by the booking's status. The catch covers a booking that
            // could not be loaded.
            int colorStatus = AllowedBookingStatus.getColorByStatus(booking.getStatus());
            tv_navigate.setTextColor(colorStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tv_navigate.setOnClickListener(v -> {
            // When the booking or its invoice is missing, tapping yes opens nothing and only
            // dismisses.
            if (booking != null) {
                if (booking.getInvoices() != null) {
                    // A merged invoice id of 0 marks a standalone invoice. For example, an invoice
                    // whose merged id is 12 shows the merged-invoice snackbar instead of opening.
                    if (booking.getInvoices().getMerged_invoice_id()==0) {
                        Intent intent = new Intent(getActivity(), InvoicesDetailesActivity.class);
                        // The activity is started from sLastActivity with the invoice's id under
                        // the "invoiceID" extra.
                        intent.putExtra("invoiceID", booking.getInvoices().getId());
                        MainApplication.sLastActivity.startActivity(intent);
                    } else {
                        MsgWrapper.showSnackBar(MainApplication.sLastActivity.findViewById(android.R.id.content), MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                    }
                }
            }
            // Dismissal happens on every path through the yes handler.
            dismissAllowingStateLoss();
        });


        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        return dialog;
    }
}
