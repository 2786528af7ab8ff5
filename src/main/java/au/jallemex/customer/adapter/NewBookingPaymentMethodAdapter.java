/*
 * Shows the customer's saved payment cards as rows labelled with the credit card string followed
 * by "***" and the last four characters of the masked card number. The list holds Serializable
 * items of two response types that carry the masked number under different getter names; both are
 * handled the same way. Entries that are null or of any other type are not bound.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.api.respone.customer.CustomerAddBillingInfoDataResponse;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethod;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;

public class NewBookingPaymentMethodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * A mixed list: only CustomerAddBillingInfoDataResponse and CustomerPaymentMethod entries are
     * drawn.
     */
    private ArrayList<Serializable> mDataSet;


    //Constructor
    public NewBookingPaymentMethodAdapter(ArrayList<Serializable> mDataSet, Context context) {

        this.mDataSet = mDataSet;
        this.context = context;
    }


    // Method for creating the ViewHolder used by this Adapter
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_item_new_booking_payment_method, parent, false);
        RecyclerView.ViewHolder viewHolder = new ItemViewHolder(view);
        return viewHolder;
    }

    // Method for binding a payment method to its row
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (mDataSet.get(position) != null) {

            // The two branches differ only in the getter used for the masked number, getMaskedCard
            // in this one and getMasked_card in the next.
            if (mDataSet.get(position) instanceof CustomerAddBillingInfoDataResponse) {

                final CustomerAddBillingInfoDataResponse customerAddBillingInfoDataResponse = (CustomerAddBillingInfoDataResponse) mDataSet.get(position);
                final ItemViewHolder itemHolder = (ItemViewHolder) holder;
                String strCard = "";
                try {
                    // Keeps the last four characters; a null or empty value gives "", so the label
                    // ends in "***". For "XXXX1234" the result is "1234". A value shorter than
                    // four characters makes substring throw, the exception is printed, and strCard
                    // stays "".
                    strCard = customerAddBillingInfoDataResponse.getMaskedCard() == null || customerAddBillingInfoDataResponse.getMaskedCard().isEmpty() ?
                            "" : customerAddBillingInfoDataResponse.getMaskedCard()
                            .substring(customerAddBillingInfoDataResponse.getMaskedCard().length() - 4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String strAddLabel = context.getString(R.string.creditcard)+" ***" + strCard;
                itemHolder.tvCardNum.setText(strAddLabel);

                itemHolder.rlPaymentMethodItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

            } else if (mDataSet.get(position) instanceof CustomerPaymentMethod) {

                final CustomerPaymentMethod customerPaymentMethodsResponse = (CustomerPaymentMethod) mDataSet.get(position);
                final ItemViewHolder itemHolder = (ItemViewHolder) holder;
                String strCard = "";
                try {
                    // Same rule as above: null or empty gives "", and a value shorter than four
                    // characters throws, leaving "" after the exception is printed.
                    strCard = customerPaymentMethodsResponse.getMasked_card() == null || customerPaymentMethodsResponse.getMasked_card().isEmpty() ?
                            "" : customerPaymentMethodsResponse.getMasked_card()
                            .substring(customerPaymentMethodsResponse.getMasked_card().length() - 4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String strAddLabel = context.getString(R.string.creditcard)+" ***" + strCard;
                itemHolder.tvCardNum.setText(strAddLabel);

                itemHolder.rlPaymentMethodItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

            }

        }

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    //View Holder class for Items
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shows the built label, for example the credit card string followed by " ***1234".
         */
        TextView tvCardNum;
        RelativeLayout rlPaymentMethodItem;

        private ItemViewHolder(View itemView) {
            super(itemView);
            tvCardNum = itemView.findViewById(R.id.tv_card_num);
            rlPaymentMethodItem = itemView.findViewById(R.id.rl_payment_method);
        }
    }
}
