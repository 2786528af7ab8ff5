/*
 * Lists a customer's payment methods for a dialog and lets the user switch the default before
 * paying. Binding greys and disables rows whose payment type differs from the gateway id in the
 * CUSTOMER_SETTING preferences, ticks the default among the remaining rows, and shows a masked
 * card label and a brand icon. A tap on an enabled row sends the set-default request on a
 * background thread through checkDefaultPayment. On an authorised response, the
 * ConfirmPayNowDialog receives the whole chosen CustomerPaymentMethod rather than just its id.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethod;
import au.jallemex.customer.dialog.ConfirmPayNowDialog;

import dk.waxing.app.R;

import java.util.ArrayList;

/**
 * Use for Pay Now popup
 */
public class DefaultPaymentPayNowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<CustomerPaymentMethod> mDataSet;
    /**
     * profile_id is the business profile id from the constructor and goes into every request;
     * default_payment_method_id picks the row that shows the tick.
     */
    private int default_payment_method_id, customer_id, profile_id;
    private Activity context;
    /**
     * Payment type of the configured gateway, read once from preferences; it is 0 when the key is
     * unset.
     */
    private int gateway_payment_id;
    /**
     * Dialog that gets the selected payment method after a successful request; it is passed in
     * directly rather than cast from the Activity.
     */
    private ConfirmPayNowDialog listener;

    public DefaultPaymentPayNowAdapter(Activity context, ConfirmPayNowDialog listener, ArrayList<CustomerPaymentMethod> dataSet, int default_payment_method_id, int customer_id, int business_profile_id) {
        mDataSet = dataSet;
        this.context = context;
        this.default_payment_method_id = default_payment_method_id;
        this.customer_id = customer_id;
        this.listener = listener;
        gateway_payment_id = context.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).getInt("gateway_payment_id", 0);
        profile_id = business_profile_id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.customer_item_default_payment, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(mDataSet.get(position) == null)) {
            final CustomerPaymentMethod customerPaymentMethod = mDataSet.get(position);
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;


            // Methods not matching the gateway are disabled and never show the selection tick.
            if (customerPaymentMethod.getPayment_type_id() != gateway_payment_id) {
                itemHolder.iv_select_payment.setVisibility(View.INVISIBLE);
                itemHolder.rlPaymentMethodItem.setEnabled(false);
                itemHolder.rlPaymentMethodItem.setClickable(false);
                itemHolder.rlPaymentMethodItem.setBackgroundColor(ContextCompat.getColor(context, R.color.color_gray_ddd));
            } else {
                // This branch restores the enabled state, clickability and background because a
                // recycled holder may still show a previous disabled row.
                itemHolder.rlPaymentMethodItem.setEnabled(true);
                itemHolder.rlPaymentMethodItem.setClickable(true);
                itemHolder.rlPaymentMethodItem.setBackgroundColor(ContextCompat.getColor(context, R.color.color_fafafa));

                if (default_payment_method_id == customerPaymentMethod.getId())
                // Selected
                {
                    itemHolder.iv_select_payment.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.iv_select_payment.setVisibility(View.INVISIBLE);

                }
            }

            // A null or empty mask shows only the card title. With a longer mask, only its last
            // four characters follow "***": for example, "Visa" and "xxxxxxxxxxxx4242" give
            // "Visa***4242".
            if (customerPaymentMethod.getMasked_card() != null && !customerPaymentMethod.getMasked_card().equalsIgnoreCase("")) {
                String s;
                if (customerPaymentMethod.getMasked_card().length() > 4) {
                    s = customerPaymentMethod.getCard_title() + "***" + customerPaymentMethod.getMasked_card().substring(customerPaymentMethod.getMasked_card().length() - 4);

                } else {
                    // A substring taken at the string's own length is always empty, so a mask of
                    // one to four characters adds nothing and the row shows the title alone.
                    s = customerPaymentMethod.getCard_title() + customerPaymentMethod.getMasked_card().substring(customerPaymentMethod.getMasked_card().length());

                }
                itemHolder.tvCardNum.setText(s);
            } else {
                String s = customerPaymentMethod.getCard_title();
                itemHolder.tvCardNum.setText(s);
            }

            // A null card type shows the generic payment icon.
            if (customerPaymentMethod.getCard_type() != null) {
                // The brand is matched case-insensitively; an empty or unrecognised card type gets
                // the generic payment icon.
                if (customerPaymentMethod.getCard_type().equalsIgnoreCase("")) {
                    itemHolder.imgCard.setVisibility(View.VISIBLE);
                    itemHolder.imgCard.setImageResource(R.drawable.ic_payment);
                } else if (customerPaymentMethod.getCard_type().equalsIgnoreCase("visa"))
                // Then Visa
                {
                    itemHolder.imgCard.setVisibility(View.VISIBLE);
                    itemHolder.imgCard.setImageResource(R.drawable.ic_payment_visa);
                } else if (customerPaymentMethod.getCard_type().equalsIgnoreCase("mastercard")) {
                    itemHolder.imgCard.setVisibility(View.VISIBLE);
                    itemHolder.imgCard.setImageResource(R.drawable.ic_payment_mastercard);
                } else if (customerPaymentMethod.getCard_type().equalsIgnoreCase("japanese_credit_bureau")) {
                    itemHolder.imgCard.setVisibility(View.VISIBLE);
                    itemHolder.imgCard.setImageResource(R.drawable.cc_jcb);
                } else if (customerPaymentMethod.getCard_type().equalsIgnoreCase("american_express")) {
                    itemHolder.imgCard.setVisibility(View.VISIBLE);
                    itemHolder.imgCard.setImageResource(R.drawable.ic_payment_amex);
                } else if (customerPaymentMethod.getCard_type().equalsIgnoreCase("diners_club")) {
                    itemHolder.imgCard.setVisibility(View.VISIBLE);
                    itemHolder.imgCard.setImageResource(R.drawable.ic_payment_diners);
                } else {
                    itemHolder.imgCard.setVisibility(View.VISIBLE);
                    itemHolder.imgCard.setImageResource(R.drawable.ic_payment);
                }
            } else {
                itemHolder.imgCard.setVisibility(View.VISIBLE);
                itemHolder.imgCard.setImageResource(R.drawable.ic_payment);
            }

            itemHolder.rlPaymentMethodItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The row is disabled right away so further taps are ignored until the last
                    // post in checkDefaultPayment enables it again.
                    itemHolder.rlPaymentMethodItem.setEnabled(false);
                    checkDefaultPayment(itemHolder.rlPaymentMethodItem, itemHolder.ll_select, customerPaymentMethod.getId(), profile_id, customerPaymentMethod);
                }
            });
        }
    }


    /**
     * Shows ll_select, sends the request from a new thread, and posts the results back to the UI
     * thread in order. For a non-null authorised response, it shows a snackbar with the server
     * message and hands the full payment method to the dialog. Then it re-enables the row and
     * hides ll_select. Unlike the success post in DefaultPaymentAdapter, this success post does
     * not re-enable the row itself; only the final post does.
     */
    private void checkDefaultPayment(final RelativeLayout view, final ViewGroup ll_select, final int id, int business_profile_id, CustomerPaymentMethod customerPaymentMethod) {
        new Thread(new Runnable() {
            public void run() {
                if (context != null)
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (ll_select != null)
                                    ll_select.setVisibility(View.VISIBLE);

                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    });
                // The request is made on this thread, away from the UI thread. Posts from here to
                // runOnUiThread are queued and run on the UI thread in the order they were made.
                MsgTypeResponse setDefaultPaymentMethod = RequestWrapper.setDefaultPaymentMethod(customer_id, id, business_profile_id);
                if (setDefaultPaymentMethod != null) {
                    if (setDefaultPaymentMethod.isAuthrezed()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MsgWrapper.showSnackBar(view, setDefaultPaymentMethod.getMsg());
                                listener.onSetDefaultPayment(customerPaymentMethod);
                            }
                        });
                    }
                }

                // This post runs whether or not the response was authorised, so a failed or
                // refused request still restores the row and hides the busy view.
                if (context != null)
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (view != null)
                                    view.setEnabled(true);
                                if (ll_select != null)
                                    ll_select.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Holds one row's views so binding does not look them up again; ll_select is shown only while
     * that row's request is running.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvCardNum;
        ImageView imgCard, iv_select_payment;
        RelativeLayout rlPaymentMethodItem;
        ViewGroup ll_select;

        private ItemViewHolder(View itemView) {
            super(itemView);
            tvCardNum = (TextView) itemView.findViewById(R.id.tv_card_num);
            iv_select_payment = (ImageView) itemView.findViewById(R.id.iv_select_payment);
            imgCard = (ImageView) itemView.findViewById(R.id.iv_img_card);
            rlPaymentMethodItem = (RelativeLayout) itemView.findViewById(R.id.rl_payment_method);
            ll_select = (ViewGroup) itemView.findViewById(R.id.ll_select);
        }
    }
}
