/*
 * Shows a customer's saved payment methods as rows that read a credit-card label followed by the
 * last four characters of the masked card number.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.api.respone.customer.CustomerPaymentMethod;

import dk.waxing.app.R;

import java.util.ArrayList;

public class BookingDetailsPaymentMethodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<CustomerPaymentMethod> mDataSet;
    /**
     * Used only to read the creditcard string resource when binding.
     */
    Context context;

    public BookingDetailsPaymentMethodAdapter(ArrayList<CustomerPaymentMethod> mDataSet, Context context) {
        this.mDataSet = mDataSet;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_item_new_booking_payment_method,parent,false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final CustomerPaymentMethod customerPaymentMethod = mDataSet.get(position);

        final ItemViewHolder itemHolder = (ItemViewHolder) holder;

        // cardNumber stays empty for a null or empty masked card; otherwise it keeps the last four
        // characters, so "************4242" gives "4242".
        String cardNumber = "";
        try {
            if (customerPaymentMethod.getMasked_card() == null || customerPaymentMethod.getMasked_card().isEmpty())  cardNumber = "";
            else cardNumber = customerPaymentMethod.getMasked_card().substring(customerPaymentMethod.getMasked_card().length() - 4);
        } catch (Exception e) {
            // A masked card shorter than four characters makes substring throw; the exception is
            // printed and the suffix stays empty.
            e.printStackTrace();
        }

        // The row text is the localized creditcard string, " ***" and the suffix, for example
        // "<creditcard> ***4242", or just "<creditcard> ***" when no suffix was found.
        String finalCardNumber = this.context.getString(R.string.creditcard)+" ***"+cardNumber;
        itemHolder.tvCardNum.setText(finalCardNumber);

        itemHolder.rlPaymentMethodItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {


        TextView tvCardNum;
        RelativeLayout rlPaymentMethodItem;


        private ItemViewHolder(View itemView) {
            super(itemView);

            tvCardNum = (TextView) itemView.findViewById(R.id.tv_card_num);
            rlPaymentMethodItem = (RelativeLayout) itemView.findViewById(R.id.rl_payment_method);
        }
    }


}
