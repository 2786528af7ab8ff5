/*
 * Shows a customer's saved payment methods as selectable rows and lets the user make one of them
 * the default. Each row shows a card label with the last four masked digits, a brand icon picked
 * from the card type, and a tick on the current default. Rows whose payment type differs from the
 * gateway id stored in the CUSTOMER_SETTING preferences are greyed and disabled. Depending on the
 * mode flags, a tap either reports the id straight to the hosting Activity or sends a set-default
 * request from a background thread through checkDefaultPayment. That method shows a busy view
 * while the request runs and reports back on success.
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
import au.jallemex.customer.interfaces.SetDefaultPayment;

import dk.waxing.app.R;

import java.util.ArrayList;

public class DefaultPaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<CustomerPaymentMethod> mDataSet;
    /**
     * customer_id and business_profile_id go into the set-default request, and
     * default_payment_method_id decides which row shows the tick.
     */
    private int default_payment_method_id, customer_id, business_profile_id;
    /**
     * On a tap, isAddBusinessProfile is checked before isEditBusinessProfile, so when both are
     * true the add behaviour wins.
     */
    private boolean isEditBusinessProfile = false;
    Activity context;
    /**
     * Payment type used by the app's gateway, read once from preferences in the constructor; it is
     * 0 when the key is absent.
     */
    private int gateway_payment_id;
    private boolean isAddBusinessProfile = false;
    /**
     * The hosting Activity cast to SetDefaultPayment; it receives the id of the method the user
     * picked.
     */
    private SetDefaultPayment listener;


    public DefaultPaymentAdapter(Activity context, ArrayList<CustomerPaymentMethod> myDataSet, int default_payment_method_id, int customer_id, boolean isEditBusinessProfile, boolean isAddBusinessProfile, int business_profile_id) {
        mDataSet = myDataSet;
        this.context = context;
        this.default_payment_method_id = default_payment_method_id;
        this.customer_id = customer_id;
        this.isEditBusinessProfile = isEditBusinessProfile;
        this.isAddBusinessProfile = isAddBusinessProfile;
        this.business_profile_id = business_profile_id;

        // The Activity must implement SetDefaultPayment; otherwise construction fails with a
        // ClassCastException carrying a clearer message.
        try {
            listener = (SetDefaultPayment) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement AdapterCallback.");
        }

        gateway_payment_id = context.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).getInt("gateway_payment_id", 0);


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
            if (customerPaymentMethod.getMasked_card() != null) {
                // A longer mask shows only its last four characters after "***": for example,
                // title "Visa" with mask "xxxxxxxxxxxx4242" gives "Visa***4242". A mask of four or
                // fewer characters is appended whole, and a null mask shows the title alone.
                if (customerPaymentMethod.getMasked_card().length() > 4) {
                    String s = customerPaymentMethod.getCard_title() + "***" + customerPaymentMethod.getMasked_card().substring(customerPaymentMethod.getMasked_card().length() - 4);
                    itemHolder.tvCardNum.setText(s);
                } else {
                    String s = customerPaymentMethod.getCard_title() + customerPaymentMethod.getMasked_card();
                    itemHolder.tvCardNum.setText(s);
                }
            } else {
                String s = customerPaymentMethod.getCard_title();
                itemHolder.tvCardNum.setText(s);
            }
            // The brand icon is picked by a case-insensitive match on the card type; an empty or
            // unknown type falls back to the generic payment icon, and every branch makes the
            // image visible.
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


            // Both branches set the enabled state, clickability and background because view
            // holders are recycled, and a row must not keep the look of the method bound before
            // it.
            if (customerPaymentMethod.getPayment_type_id() != gateway_payment_id) {
                itemHolder.rlPaymentMethodItem.setEnabled(false);
                itemHolder.rlPaymentMethodItem.setClickable(false);
                itemHolder.rlPaymentMethodItem.setBackgroundColor(ContextCompat.getColor(context, R.color.color_gray_ddd));
            } else {
                itemHolder.rlPaymentMethodItem.setEnabled(true);
                itemHolder.rlPaymentMethodItem.setClickable(true);
                itemHolder.rlPaymentMethodItem.setBackgroundColor(ContextCompat.getColor(context, R.color.color_fafafa));
            }

            // The tick needs both the default id and the gateway payment type to match, so a
            // default that belongs to another gateway shows no tick.
            if (default_payment_method_id == customerPaymentMethod.getId() &&
                    customerPaymentMethod.getPayment_type_id() == gateway_payment_id)
                // Selected
            {
                itemHolder.iv_select_payment.setVisibility(View.VISIBLE);
            } else {
                itemHolder.iv_select_payment.setVisibility(View.INVISIBLE);

            }

            itemHolder.rlPaymentMethodItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Add mode sends no request and only tells the Activity. Edit mode sends the
                    // request with business_profile_id, and any other mode sends -1 as the profile
                    // id.
                    if (isAddBusinessProfile) {

                        listener.onSetDefaultPayment(customerPaymentMethod.getId());


                    } else if (isEditBusinessProfile) {

                        // The row is disabled before the request so further taps are ignored until
                        // checkDefaultPayment turns it back on.
                        itemHolder.rlPaymentMethodItem.setEnabled(false);
                        checkDefaultPayment(itemHolder.rlPaymentMethodItem, itemHolder.ll_select, customerPaymentMethod.getId(), business_profile_id);
                    } else {

                        itemHolder.rlPaymentMethodItem.setEnabled(false);
                        checkDefaultPayment(itemHolder.rlPaymentMethodItem, itemHolder.ll_select, customerPaymentMethod.getId(), -1);
                    }


                }
            });

        }
    }

    /**
     * Runs the set-default request off the UI thread and posts three updates to the UI thread in
     * order. First ll_select is shown. Next, only for a non-null authorised response, a snackbar
     * shows the server message, the Activity is told the id and the row is re-enabled. Finally the
     * row is re-enabled and ll_select is hidden. A null or unauthorised response therefore
     * restores the row without any message.
     */
    private void checkDefaultPayment(final RelativeLayout view, final ViewGroup ll_select, final int id, final int business_profile_id) {
        new Thread(new Runnable() {
            public void run() {
                if (context != null)
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (ll_select != null)
                                    ll_select.setVisibility(View.VISIBLE);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }
                        }
                    });
                // The request is made on this background thread; every view change around it goes
                // through runOnUiThread, because views may only be touched on the UI thread.
                MsgTypeResponse setDefaultPaymentMethod = RequestWrapper.setDefaultPaymentMethod(customer_id, id, business_profile_id);
                if (setDefaultPaymentMethod != null) {
                    if (setDefaultPaymentMethod.isAuthrezed()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MsgWrapper.showSnackBar(view, setDefaultPaymentMethod.getMsg());
                                listener.onSetDefaultPayment(id);
                                view.setEnabled(true);
                            }
                        });
                    }
                }

                // This post runs whether or not the response was authorised, so the row is
                // re-enabled and the busy view is hidden either way.
                if (context != null)
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (view != null)
                                    view.setEnabled(true);
                                if (ll_select != null)
                                    ll_select.setVisibility(View.GONE);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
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
     * Holds one row's views; ll_select is the view that is shown while that row's request is in
     * flight.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvCardNum;
        ImageView imgCard;
        RelativeLayout rlPaymentMethodItem;
        ViewGroup ll_select;
        ImageView iv_select_payment;

        private ItemViewHolder(View itemView) {
            super(itemView);
            tvCardNum = (TextView) itemView.findViewById(R.id.tv_card_num);
            imgCard = (ImageView) itemView.findViewById(R.id.iv_img_card);
            iv_select_payment = (ImageView) itemView.findViewById(R.id.iv_select_payment);
            rlPaymentMethodItem = (RelativeLayout) itemView.findViewById(R.id.rl_payment_method);
            ll_select = (ViewGroup) itemView.findViewById(R.id.ll_select);
        }
    }
}
