/*
 * Lists the services chosen for a new booking, numbered from 1, with Edit and Remove actions on
 * each row. The price shows only when the logged-in user allows billing info and the service is
 * not free. Edit sends the service as a Parcelable to the quote screen, started for result from
 * MainApplication.sLastActivity. Remove asks for confirmation, deletes the item from the list the
 * fragment passed in, and rebinds the rows after it. When the host is MakeBookingActivity, Remove
 * also asks that activity to recompute its total and the fragment to check the list size.
 */
package au.jallemex.app.adapter.newbooking;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.ActivityBridge;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.fragment.newbooking.ConfirmServicesFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class ConfirmServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list reference from the constructor is kept, not copied, so removals here change the
     * caller's list as well.
     */
    private ArrayList<NewBookingServices> mDataSet;
    private ConfirmServicesFragment fragment;

    public ConfirmServiceAdapter(ArrayList<NewBookingServices> data, ConfirmServicesFragment fragment) {
        this.mDataSet = data;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_confirm_service_item, parent, false);
        return new CustomerConfirmServiceItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final CustomerConfirmServiceItemHolder itemHolder = (CustomerConfirmServiceItemHolder) holder;
        itemHolder.tv_service_name.setText(mDataSet.get(position).getServiceName());
        // The shown number is position + 1, so it is only correct after the later rows are rebound
        // following a removal.
        itemHolder.tv_num.setText(String.valueOf(position + 1));
        // The details line is always hidden for these rows.
        itemHolder.tv_service_details.setVisibility(View.GONE);

        // With no logged-in user, or with billing info turned off, the price is blanked. Blanking
        // it in every such case also clears text left by a recycled holder.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            if (!mDataSet.get(position).getIs_free()) {
                // The currency symbol is HTML-decoded and concatenated with the subtotal formatted
                // by Utils.precision4.
                String string = (Utils.fromHtml(fragment.getCurrency_symbol()) + Utils.precision4.format(mDataSet.get(position).getSubTotal()));
                itemHolder.tv_price.setText(string);
            } else {
                itemHolder.tv_price.setText("");
            }
        } else {
            itemHolder.tv_price.setText("");
        }

        itemHolder.tv_edit.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StringFormatInvalid")
            @Override
            public void onClick(final View v) {
                // The button is disabled before starting the screen so a quick second tap does not
                // start it twice.
                itemHolder.tv_edit.setEnabled(false);
                Intent intent = new Intent(v.getContext(), GetQuoteActivity.class);
                Bundle bundle = new Bundle();
                // The cast needs NewBookingServices to implement Parcelable; otherwise it throws
                // ClassCastException. serviceIndex lets the result be matched to this row.
                bundle.putParcelable("bookingService", (Parcelable) mDataSet.get(position));
                bundle.putInt("serviceIndex", position);
                bundle.putInt("isAddEdit", 1);
                new ActivityBridge(v.getContext()).putData(bundle, intent);
                // The result comes back to the onActivityResult of the activity held in
                // MainApplication.sLastActivity, with request code 100.
                MainApplication.sLastActivity.startActivityForResult(intent, 100);
                Utils.enableClick(itemHolder.tv_edit);
            }
        });
        itemHolder.tv_remove.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StringFormatInvalid")
            @Override
            public void onClick(final View v) {
                itemHolder.tv_remove.setEnabled(false);
                Spanned title = null;
                // The confirmation message uses the same billing rule as the price. The price is
                // added inside the bold part only when billing info is shown.
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                    title = Utils.fromHtml(MainApplication.sLastActivity.getString(R.string.remove_msg)
                            + " <b>" + mDataSet.get(position).getServiceName() + " "
                            + Utils.fromHtml(fragment.getCurrency_symbol()) + Utils.precision4.format(mDataSet.get(position).getSubTotal()) + "?</b>");
                } else {
                    title = Utils.fromHtml(MainApplication.sLastActivity.getString(R.string.remove_msg)
                            + " <b>" + mDataSet.get(position).getServiceName() + "?</b>");
                }
                // The listener is set on what the dialog helper returns. It runs the removal and
                // then dismisses the dialog.
                MsgWrapper.showAlertDialog(title, MainApplication.sLastActivity.getString(R.string.remove), MainApplication.sLastActivity.getString(R.string.cancel), v.getContext()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View p1) {
                        itemHolder.tv_remove.setEnabled(false);
                        // Example with 4 rows, removing position 1: the list drops to 3.
                        // notifyItemRemoved animates the row away. notifyItemRangeChanged then
                        // rebinds from position 1, so the remaining rows show 2 and 3 and the new
                        // last row hides its divider.
                        mDataSet.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, mDataSet.size());

                        // The total and the list-size check run only when the fragment is attached
                        // to a MakeBookingActivity. Under any other host the item is removed with
                        // no follow-up.
                        if (fragment != null) {
                            if (fragment.getActivity() != null) {
                                if (fragment.getActivity() instanceof MakeBookingActivity) {
                                    ((MakeBookingActivity) fragment.getActivity()).refreshTotal();
                                    fragment.checkListSize();
                                }
                            }
                        }
                        itemHolder.tv_remove.setEnabled(true);
                        MsgWrapper.dismissDialog();
                    }
                });
                Utils.enableClick(itemHolder.tv_remove);
            }
        });
        // The divider is hidden on the last row; every other row shows it.
        if (position == getItemCount() - 1) {
            itemHolder.divider.setVisibility(View.GONE);
        } else {
            itemHolder.divider.setVisibility(View.VISIBLE);
        }
    }

    private String estDuration(double duration) {
        StringBuilder sb = new StringBuilder();
        try {
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
            String[] value = new DecimalFormat("#0.00", decimalFormatSymbols).format(duration).split("\\.");
            if (value[1] != null && value[1].length() > 0) {
                // Fractional hours converted to minutes
                String pre0 = Utils.round2(Integer.parseInt(value[1]) * 0.6).toString();
                String[] minarr = pre0.split("\\.");
                if (Integer.parseInt(value[0]) == 0) {
                    sb.append(Utils.twoDigitString(Integer.parseInt(value[0])));
                } else {
                    sb.append(Integer.parseInt(value[0]));
                }
                if ((minarr[0] != null && minarr[0].length() > 0) && (!minarr[0].equalsIgnoreCase("0"))) {
                    sb.append(":");
                    sb.append(Utils.twoDigitString(Integer.parseInt(minarr[0])));
                }
                if (Integer.parseInt(value[0]) == 0) {
                    sb.append(fragment.getString(R.string.utils_min));
                } else {
                    sb.append(fragment.getString(R.string.utils_h));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return sb.toString();
    }


    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Static holder that looks up each row view once when the layout is inflated.
     */
    private static class CustomerConfirmServiceItemHolder extends RecyclerView.ViewHolder {

        TextView tv_edit;
        TextView tv_remove;
        TextView tv_num;
        TextView tv_service_name;
        TextView tv_service_details;
        TextView tv_area;
        TextView tv_price;
        View divider;

        private CustomerConfirmServiceItemHolder(View itemView) {
            super(itemView);
            tv_edit = (TextView) itemView.findViewById(R.id.tv_edit);
            tv_remove = (TextView) itemView.findViewById(R.id.tv_remove);
            tv_num = (TextView) itemView.findViewById(R.id.tv_num);
            tv_service_name = (TextView) itemView.findViewById(R.id.tv_service_name);
            tv_service_details = (TextView) itemView.findViewById(R.id.tv_service_details);
            tv_area = (TextView) itemView.findViewById(R.id.tv_area);
            tv_price = (TextView) itemView.findViewById(R.id.tv_price);
            divider = (View) itemView.findViewById(R.id.divider);
        }
    }
}
