/*
 * Renders a customer's saved payment cards as RecyclerView rows. The rows come from one list that
 * mixes CustomerPaymentMethod and CustomerAddBillingInfoDataResponse entries. Each row shows the
 * card title with the last four characters of the masked number and a brand icon. Its background
 * is white or gray, set by comparing the card's payment type id with a gateway id that the
 * constructor reads once from preferences. The host Context decides the row style: under
 * MakeBookingActivity it shows an arrow and a selection mark driven by the static
 * CustomerUtils.newBooking, otherwise it shows the expiry date. Tapping a row opens
 * PaymentDetailsActivity with the card's fields as extras.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.api.respone.customer.CustomerAddBillingInfoDataResponse;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethod;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.activity.PaymentDetailsActivity;
import au.jallemex.customer.activity.PaymentMethodsActivity;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Uses the generic ViewHolder type because every row is inflated into ItemViewHolder;
 * onBindViewHolder casts the holder back and picks the content from the runtime class of each list
 * entry and the class of the host context.
 */
public class PaymentMethodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Entries are CustomerPaymentMethod or CustomerAddBillingInfoDataResponse, and any non-null
     * entry that is not the former is cast to the latter when bound. The caller's own list
     * reference is stored, so additions there show up once the caller notifies the adapter.
     */
    private ArrayList<Serializable> mDataSet;
    /**
     * The host screen. Its runtime class (MakeBookingActivity, PaymentMethodsActivity or another)
     * selects the row mode and how the details screen is launched, and it also resolves the
     * colors.
     */
    Context context;
    /**
     * Payment type id read once at construction. Rows whose payment_type_id equals it get a white
     * background and all others gray; later preference changes are not seen by an existing
     * adapter.
     */
    private int gateway_payment_id;

    /**
     * Stores the list and host, then fixes the gateway id for the adapter's lifetime, so the
     * context must already be usable for reading shared preferences.
     */
    public PaymentMethodAdapter(ArrayList<Serializable> mDataSet, Context context) {
        this.mDataSet = mDataSet;
        this.context = context;

        // Reads from the private CUSTOMER_SETTING preference file.
        SharedPreferences prefs = context.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);

        // Defaults to 0 when the key is absent, so in that case only methods with payment type id
        // 0 get the white background.
        gateway_payment_id = prefs.getInt("gateway_payment_id", 0);
    }

    /**
     * Every view type gets the same layout. attachToRoot is false because the RecyclerView adds
     * the row itself, while parent still supplies the layout params.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.customer_item_payment_method, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Dispatches on entry class and host. A CustomerPaymentMethod under MakeBookingActivity gets a
     * booking row, and any other CustomerPaymentMethod gets a list row. Billing-info entries are
     * split the same way inline. Each path sets text, icon, tint and a click listener on the
     * recycled holder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // A null entry is skipped and no view of the holder is updated for that position.
        if (mDataSet.get(position) != null) {

            // Booking-row binding for a CustomerPaymentMethod. The class check further down then
            // routes the same entry through onBindItemMethodFromMakeBooking, which applies the
            // same settings and returns.
            if(context instanceof MakeBookingActivity) { // from make booking

                // Only saved methods are handled in this block; billing entries under a booking
                // host are bound in the else branch below.
                if(mDataSet.get(position) instanceof CustomerPaymentMethod) {

                    CustomerPaymentMethod customerPaymentMethod = (CustomerPaymentMethod) mDataSet.get(position);
                    ItemViewHolder itemHolder = (ItemViewHolder) holder;
                    // Booking rows hide the expiry text and show the arrow in its place.
                    itemHolder.tvDate.setVisibility(View.GONE);
                    itemHolder.tv_arrow.setVisibility(View.VISIBLE);

                    // last4 starts empty, so a null or empty masked card gives a label with
                    // nothing after the asterisks.
                    String last4 = "";
                    try {
                        if (customerPaymentMethod.getMasked_card() != null && !customerPaymentMethod.getMasked_card().isEmpty()) {
                            // Takes the final four characters; e.g. a masked card ending in 4242
                            // gives 4242. A value shorter than four characters makes the start
                            // index negative, so substring throws, the catch logs it and last4
                            // stays empty.
                            last4 = customerPaymentMethod.getMasked_card().substring(customerPaymentMethod.getMasked_card().length() - 4);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // E.g. title Visa and last4 4242 give Visa***4242; a null title is
                    // concatenated as the text null.
                    String tempCardNum = customerPaymentMethod.getCard_title() + "***" + last4;

                    itemHolder.tvCardNum.setText(tempCardNum);
                    // A null card type skips the icon code entirely. Any non-null type is matched
                    // without regard to case, so VISA and visa pick the same drawable.
                    if (customerPaymentMethod.getCard_type() != null) {
                        // equalsIgnoreCase against the empty string matches only an empty type,
                        // which gets the generic payment icon.
                        if (customerPaymentMethod.getCard_type().equalsIgnoreCase("")) {
                            itemHolder.imgCard.setVisibility(View.VISIBLE);
                            itemHolder.imgCard.setImageResource(R.drawable.ic_payment);
                        } else if (customerPaymentMethod.getCard_type().equalsIgnoreCase("visa")) {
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
                        }
                        else {
                            // Unrecognised brands share the generic icon with the empty type, so
                            // every non-null card type ends with a visible icon.
                            itemHolder.imgCard.setVisibility(View.VISIBLE);
                            itemHolder.imgCard.setImageResource(R.drawable.ic_payment);
                        }
                    }

                    // Equal ids mean the card belongs to the stored gateway payment type and get
                    // white; any other id, including when the stored id defaulted to 0, gets gray.
                    if (customerPaymentMethod.getPayment_type_id() != gateway_payment_id)
                        itemHolder.rlPaymentMethodItem.setBackgroundColor(ContextCompat.getColor(context, R.color.color_gray_ddd));
                    else
                        itemHolder.rlPaymentMethodItem.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white));

                    // newBooking is shared static state. A non-zero selected id means a method was
                    // chosen for this booking, and only the row with that id shows the mark; e.g.
                    // a selected id of 15 marks the row whose id is 15 and hides the mark on all
                    // others. Zero means nothing is chosen yet.
                    if (CustomerUtils.newBooking.getSelected_payment_method_id() != 0) {
                        if (customerPaymentMethod.getId() == CustomerUtils.newBooking.getSelected_payment_method_id()) {
                            itemHolder.iv_select_payment.setVisibility(View.VISIBLE);
                        } else {
                            itemHolder.iv_select_payment.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // With nothing chosen, the method flagged as default carries the mark; if
                        // several entries are flagged, each of them shows it.
                        if(customerPaymentMethod.isIs_default()) {
                            itemHolder.iv_select_payment.setVisibility(View.VISIBLE);
                        } else {
                            itemHolder.iv_select_payment.setVisibility(View.INVISIBLE);
                        }
                    }

                    // The listener captures this entry and holder. Rebinding a recycled holder
                    // replaces the listener, so a tap opens the entry currently shown.
                    itemHolder.rlPaymentMethodItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A disabled view ignores further taps while the launch is being
                            // requested; the row is then passed to CustomerUtils.enableClick once
                            // the launch call returns.
                            itemHolder.rlPaymentMethodItem.setEnabled(false);

                            Intent intent = new Intent(context, PaymentDetailsActivity.class);

                            // Passes the card's fields as extras under these keys, with methodId
                            // carrying the entry id and payment_type_id its type; fragmentType is
                            // 2 on every launch path in this adapter.
                            intent.putExtra("fragmentType", 2);
                            intent.putExtra("expiryMonth", customerPaymentMethod.getExpiry_month());
                            intent.putExtra("expiryYear", customerPaymentMethod.getExpiry_year());
                            intent.putExtra("maskedCard", customerPaymentMethod.getMasked_card());
                            intent.putExtra("cardTitle", customerPaymentMethod.getCard_title());
                            intent.putExtra("business_name", customerPaymentMethod.getBusiness_name());
                            intent.putExtra("cardHolder", customerPaymentMethod.getCard_holder());
                            intent.putExtra("cardType", customerPaymentMethod.getCard_type());
                            intent.putExtra("methodId", customerPaymentMethod.getId());
                            intent.putExtra("payment_type_id", customerPaymentMethod.getPayment_type_id());

                            // from_make_booking is added only for a MakeBookingActivity host; for
                            // other hosts the extra is absent rather than false.
                            if (context instanceof MakeBookingActivity)
                                intent.putExtra("from_make_booking", true);

                            // Launching through the host activity with request code 2 sends the
                            // details screen's result back to that activity.
                            if (context instanceof PaymentMethodsActivity)
                                ((PaymentMethodsActivity) context).startActivityForResult(intent, 2);
                            else if (context instanceof MakeBookingActivity)
                                ((MakeBookingActivity) context).startActivityForResult(intent, 2);

                            // Runs right after the launch request; starting an activity is
                            // asynchronous, so this executes before the details screen appears.
                            CustomerUtils.enableClick(itemHolder.rlPaymentMethodItem);
                        }
                    });
                }
            }

            // List-row path for CustomerPaymentMethod; every other non-null entry falls to the
            // else branch as billing info.
            if (mDataSet.get(position) instanceof CustomerPaymentMethod) {

                // Booking hosts delegate to the helper and return, so the list-row binding below
                // never overrides the arrow and selection layout.
                if(context instanceof MakeBookingActivity) { onBindItemMethodFromMakeBooking(holder, position); return; }

                CustomerPaymentMethod customerPaymentMethod = (CustomerPaymentMethod) mDataSet.get(position);
                ItemViewHolder itemHolder = (ItemViewHolder) holder;

                // Joins month and year with a slash exactly as the getters return them; e.g. 7 and
                // 2027 give 7/2027.
                String tempExpiryDate = customerPaymentMethod.getExpiry_month() + "/" +
                        customerPaymentMethod.getExpiry_year();
                itemHolder.tvDate.setText(tempExpiryDate);
                itemHolder.tvDate.setVisibility(View.VISIBLE);
                // List rows show the expiry date and hide the arrow; the selection mark is not
                // touched on this path.
                itemHolder.tv_arrow.setVisibility(View.GONE);

                String last4 = "";
                try {
                    if (customerPaymentMethod.getMasked_card() != null && !customerPaymentMethod.getMasked_card().isEmpty()) {
                        // Same last-four extraction as the booking rows, with values shorter than
                        // four characters leaving last4 empty.
                        last4 = customerPaymentMethod.getMasked_card().substring(customerPaymentMethod.getMasked_card().length() - 4);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                String tempCardNum = customerPaymentMethod.getCard_title() + "***" + last4;

                itemHolder.tvCardNum.setText(tempCardNum);

                if (customerPaymentMethod.getPayment_type_id() != gateway_payment_id)
                    itemHolder.rlPaymentMethodItem.setBackgroundColor(ContextCompat.getColor(context, R.color.color_gray_ddd));
                else
                    itemHolder.rlPaymentMethodItem.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white));

                // Hiding the icon first means a null card type shows no icon on this path, while
                // any non-null type shows one.
                itemHolder.imgCard.setVisibility(View.GONE);
                if (customerPaymentMethod.getCard_type() != null) {
                    if (customerPaymentMethod.getCard_type().equalsIgnoreCase("")) {
                        itemHolder.imgCard.setVisibility(View.VISIBLE);
                        itemHolder.imgCard.setImageResource(R.drawable.ic_payment);
                    } else if (customerPaymentMethod.getCard_type().equalsIgnoreCase("visa")) {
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
                }

                // Uses the same extras as the booking rows. from_make_booking is never added here
                // because booking hosts returned earlier.
                itemHolder.rlPaymentMethodItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemHolder.rlPaymentMethodItem.setEnabled(false);

                        Intent intent = new Intent(context, PaymentDetailsActivity.class);

                        intent.putExtra("fragmentType", 2);
                        intent.putExtra("expiryMonth", customerPaymentMethod.getExpiry_month());
                        intent.putExtra("expiryYear", customerPaymentMethod.getExpiry_year());
                        intent.putExtra("maskedCard", customerPaymentMethod.getMasked_card());
                        intent.putExtra("cardTitle", customerPaymentMethod.getCard_title());
                        intent.putExtra("business_name", customerPaymentMethod.getBusiness_name());
                        intent.putExtra("cardHolder", customerPaymentMethod.getCard_holder());
                        intent.putExtra("cardType", customerPaymentMethod.getCard_type());
                        intent.putExtra("methodId", customerPaymentMethod.getId());
                        intent.putExtra("payment_type_id", customerPaymentMethod.getPayment_type_id());

                        if (context instanceof MakeBookingActivity)
                            intent.putExtra("from_make_booking", true);

                        // Starts the details screen for result code 2 when the host is
                        // PaymentMethodsActivity.
                        if (context instanceof PaymentMethodsActivity)
                            ((PaymentMethodsActivity) context).startActivityForResult(intent, 2);
                        else if (context instanceof MakeBookingActivity)
                            ((MakeBookingActivity) context).startActivityForResult(intent, 2);

                        // Runs after the launch call, for the same row that was disabled above.
                        CustomerUtils.enableClick(itemHolder.rlPaymentMethodItem);
                    }
                });
            } else {
                // Any non-null entry that is not a CustomerPaymentMethod is treated as billing
                // info, and an entry of yet another class throws ClassCastException here.
                CustomerAddBillingInfoDataResponse customerAddBillingInfoDataResponse = (CustomerAddBillingInfoDataResponse)
                        mDataSet.get(position);

                ItemViewHolder itemHolder = (ItemViewHolder) holder;

                // Billing entries get their tint before the host check, so booking and list modes
                // share the same gateway comparison.
                if (customerAddBillingInfoDataResponse.getPayment_type_id() != gateway_payment_id)
                    itemHolder.rlPaymentMethodItem.setBackgroundColor(ContextCompat.getColor(context, R.color.color_gray_ddd));
                else
                    itemHolder.rlPaymentMethodItem.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white));

                // Booking-mode row for a billing entry, built inline with the same look as
                // onBindItemMethodFromMakeBooking.
                if(context instanceof MakeBookingActivity) { // from make booking

                    // As with saved methods, booking rows swap the expiry text for the arrow.
                    itemHolder.tvDate.setVisibility(View.GONE);
                    itemHolder.tv_arrow.setVisibility(View.VISIBLE);

                    String last4 = "";
                    try {
                        if (customerAddBillingInfoDataResponse.getMaskedCard() != null && !customerAddBillingInfoDataResponse.getMaskedCard().isEmpty()) {
                            last4 = customerAddBillingInfoDataResponse.getMaskedCard().substring(customerAddBillingInfoDataResponse.getMaskedCard().length() - 4);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    String tempCardNum = customerAddBillingInfoDataResponse.getCardTitle() + "***" + last4;

                    itemHolder.tvCardNum.setText(tempCardNum);
                    if (customerAddBillingInfoDataResponse.getCardType() != null) {
                        if (customerAddBillingInfoDataResponse.getCardType().equalsIgnoreCase("")) {
                            itemHolder.imgCard.setVisibility(View.VISIBLE);
                            itemHolder.imgCard.setImageResource(R.drawable.ic_payment);
                        } else if (customerAddBillingInfoDataResponse.getCardType().equalsIgnoreCase("visa")) {
                            itemHolder.imgCard.setVisibility(View.VISIBLE);
                            itemHolder.imgCard.setImageResource(R.drawable.ic_payment_visa);
                        } else if (customerAddBillingInfoDataResponse.getCardType().equalsIgnoreCase("mastercard")) {
                            itemHolder.imgCard.setVisibility(View.VISIBLE);
                            itemHolder.imgCard.setImageResource(R.drawable.ic_payment_mastercard);
                        } else if (customerAddBillingInfoDataResponse.getCardType().equalsIgnoreCase("japanese_credit_bureau")) {
                            itemHolder.imgCard.setVisibility(View.VISIBLE);
                            itemHolder.imgCard.setImageResource(R.drawable.cc_jcb);
                        } else if (customerAddBillingInfoDataResponse.getCardType().equalsIgnoreCase("american_express")) {
                            itemHolder.imgCard.setVisibility(View.VISIBLE);
                            itemHolder.imgCard.setImageResource(R.drawable.ic_payment_amex);
                        } else if (customerAddBillingInfoDataResponse.getCardType().equalsIgnoreCase("diners_club")) {
                            itemHolder.imgCard.setVisibility(View.VISIBLE);
                            itemHolder.imgCard.setImageResource(R.drawable.ic_payment_diners);
                        }
                        else {
                            itemHolder.imgCard.setVisibility(View.VISIBLE);
                            itemHolder.imgCard.setImageResource(R.drawable.ic_payment);
                        }
                    }

                    // Same selection rule as for saved methods but with no default fallback: when
                    // no id is selected, the mark stays hidden.
                    if (CustomerUtils.newBooking.getSelected_payment_method_id() != 0) {
                        if (customerAddBillingInfoDataResponse.getId() == CustomerUtils.newBooking.getSelected_payment_method_id()) {
                            itemHolder.iv_select_payment.setVisibility(View.VISIBLE);
                        } else {
                            itemHolder.iv_select_payment.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        itemHolder.iv_select_payment.setVisibility(View.INVISIBLE);
                    }

                    // Uses the billing entry's getters, whose names differ from
                    // CustomerPaymentMethod's but fill the same extra keys.
                    itemHolder.rlPaymentMethodItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            itemHolder.rlPaymentMethodItem.setEnabled(false);
                            Intent intent = new Intent(context, PaymentDetailsActivity.class);

                            intent.putExtra("fragmentType", 2);
                            intent.putExtra("expiryMonth", customerAddBillingInfoDataResponse.getExpiryMonth());
                            intent.putExtra("expiryYear", customerAddBillingInfoDataResponse.getExpiryYear());
                            intent.putExtra("maskedCard", customerAddBillingInfoDataResponse.getMaskedCard());
                            intent.putExtra("cardTitle", customerAddBillingInfoDataResponse.getCardTitle());
                            intent.putExtra("business_name", customerAddBillingInfoDataResponse.getBusiness_name());
                            intent.putExtra("cardHolder", customerAddBillingInfoDataResponse.getCardHolder());
                            intent.putExtra("cardType", customerAddBillingInfoDataResponse.getCardType());
                            intent.putExtra("methodId", customerAddBillingInfoDataResponse.getId());
                            intent.putExtra("payment_type_id", customerAddBillingInfoDataResponse.getPayment_type_id());

                            // The host is MakeBookingActivity in this branch, so from_make_booking
                            // is set.
                            if (context instanceof MakeBookingActivity)
                                intent.putExtra("from_make_booking", true);

                            // The MakeBookingActivity test then starts the details screen for
                            // result code 2.
                            if (context instanceof PaymentMethodsActivity)
                                ((PaymentMethodsActivity) context).startActivityForResult(intent, 2);
                            else if (context instanceof MakeBookingActivity)
                                ((MakeBookingActivity) context).startActivityForResult(intent, 2);

                            CustomerUtils.enableClick(itemHolder.rlPaymentMethodItem);
                        }
                    });

                } else {

                    // List-mode billing row: expiry shown, arrow hidden.
                    itemHolder.tv_arrow.setVisibility(View.GONE);
                    itemHolder.tvDate.setVisibility(View.VISIBLE);

                    // Built the same way as the saved-method expiry text; e.g. 12 and 2026 give
                    // 12/2026.
                    String tempExpiryDate = customerAddBillingInfoDataResponse.getExpiryMonth() + "/" +
                            customerAddBillingInfoDataResponse.getExpiryYear();

                    String last4 = "";
                    try {
                        if (customerAddBillingInfoDataResponse.getMaskedCard() != null && !customerAddBillingInfoDataResponse.getMaskedCard().isEmpty()) {
                            last4 = customerAddBillingInfoDataResponse.getMaskedCard().substring(customerAddBillingInfoDataResponse.getMaskedCard().length() - 4);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    String tempCardNum = customerAddBillingInfoDataResponse.getCardTitle() + "***" + last4;

                    itemHolder.tvDate.setText(tempExpiryDate);
                    itemHolder.tvCardNum.setText(tempCardNum);

                    // Same brand-to-drawable mapping as the other paths: empty and unknown types
                    // get the generic icon.
                    if (customerAddBillingInfoDataResponse.getCardType() != null) {
                        if (customerAddBillingInfoDataResponse.getCardType().equalsIgnoreCase("")) {
                            itemHolder.imgCard.setVisibility(View.VISIBLE);
                            itemHolder.imgCard.setImageResource(R.drawable.ic_payment);
                        } else if (customerAddBillingInfoDataResponse.getCardType().equalsIgnoreCase("visa")) {
                            itemHolder.imgCard.setVisibility(View.VISIBLE);
                            itemHolder.imgCard.setImageResource(R.drawable.ic_payment_visa);
                        } else if (customerAddBillingInfoDataResponse.getCardType().equalsIgnoreCase("mastercard")) {
                            itemHolder.imgCard.setVisibility(View.VISIBLE);
                            itemHolder.imgCard.setImageResource(R.drawable.ic_payment_mastercard);
                        } else if (customerAddBillingInfoDataResponse.getCardType().equalsIgnoreCase("japanese_credit_bureau")) {
                            itemHolder.imgCard.setVisibility(View.VISIBLE);
                            itemHolder.imgCard.setImageResource(R.drawable.cc_jcb);
                        } else if (customerAddBillingInfoDataResponse.getCardType().equalsIgnoreCase("american_express")) {
                            itemHolder.imgCard.setVisibility(View.VISIBLE);
                            itemHolder.imgCard.setImageResource(R.drawable.ic_payment_amex);

                        } else if (customerAddBillingInfoDataResponse.getCardType().equalsIgnoreCase("diners_club")) {
                            itemHolder.imgCard.setVisibility(View.VISIBLE);
                            itemHolder.imgCard.setImageResource(R.drawable.ic_payment_diners);

                        }
                        else {
                            itemHolder.imgCard.setVisibility(View.VISIBLE);
                            itemHolder.imgCard.setImageResource(R.drawable.ic_payment);
                        }
                    }

                    // Same extras as the booking-mode billing row; from_make_booking is never set
                    // here because this branch only runs for non-booking hosts.
                    itemHolder.rlPaymentMethodItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            itemHolder.rlPaymentMethodItem.setEnabled(false);
                            Intent intent = new Intent(context, PaymentDetailsActivity.class);

                            intent.putExtra("fragmentType", 2);
                            intent.putExtra("expiryMonth", customerAddBillingInfoDataResponse.getExpiryMonth());
                            intent.putExtra("expiryYear", customerAddBillingInfoDataResponse.getExpiryYear());
                            intent.putExtra("maskedCard", customerAddBillingInfoDataResponse.getMaskedCard());
                            intent.putExtra("cardTitle", customerAddBillingInfoDataResponse.getCardTitle());
                            intent.putExtra("business_name", customerAddBillingInfoDataResponse.getBusiness_name());
                            intent.putExtra("cardHolder", customerAddBillingInfoDataResponse.getCardHolder());
                            intent.putExtra("cardType", customerAddBillingInfoDataResponse.getCardType());
                            intent.putExtra("methodId", customerAddBillingInfoDataResponse.getId());
                            intent.putExtra("payment_type_id", customerAddBillingInfoDataResponse.getPayment_type_id());

                            if (context instanceof MakeBookingActivity)
                                intent.putExtra("from_make_booking", true);

                            // The one launch that falls back to a plain startActivity. Any host
                            // other than PaymentMethodsActivity still opens the details screen,
                            // but no result comes back to it.
                            if (context instanceof PaymentMethodsActivity)
                                ((PaymentMethodsActivity) context).startActivityForResult(intent, 2);
                            else
                                context.startActivity(intent);

                            // The row is passed to CustomerUtils.enableClick after either launch
                            // variant.
                            CustomerUtils.enableClick(itemHolder.rlPaymentMethodItem);
                        }
                    });
                }

            }
        }
    }

    /**
     * Booking-mode binding for a CustomerPaymentMethod. It hides the expiry, shows the arrow, and
     * sets the last-four text, brand icon, gateway tint and selection mark, then wires the details
     * launch. An entry of any other class binds nothing.
     */
    private void onBindItemMethodFromMakeBooking(RecyclerView.ViewHolder holder, int position) {

        if(mDataSet.get(position) instanceof CustomerPaymentMethod) {

            CustomerPaymentMethod customerPaymentMethod = (CustomerPaymentMethod) mDataSet.get(position);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // Both visibilities are set on every bind, so a reused holder always shows the arrow
            // in place of the date.
            itemHolder.tvDate.setVisibility(View.GONE);
            itemHolder.tv_arrow.setVisibility(View.VISIBLE);

            String last4 = "";
            try {
                if (customerPaymentMethod.getMasked_card() != null && !customerPaymentMethod.getMasked_card().isEmpty()) {
                    last4 = customerPaymentMethod.getMasked_card().substring(customerPaymentMethod.getMasked_card().length() - 4);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            String tempCardNum = customerPaymentMethod.getCard_title() + "***" + last4;

            itemHolder.tvCardNum.setText(tempCardNum);
            if (customerPaymentMethod.getCard_type() != null) {
                if (customerPaymentMethod.getCard_type().equalsIgnoreCase("")) {
                    itemHolder.imgCard.setVisibility(View.VISIBLE);
                    itemHolder.imgCard.setImageResource(R.drawable.ic_payment);
                } else if (customerPaymentMethod.getCard_type().equalsIgnoreCase("visa")) {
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
                }
                else {
                    itemHolder.imgCard.setVisibility(View.VISIBLE);
                    itemHolder.imgCard.setImageResource(R.drawable.ic_payment);
                }
            }

            // The tint is set after the icon here; the order does not matter because they touch
            // different views.
            if (customerPaymentMethod.getPayment_type_id() != gateway_payment_id)
                itemHolder.rlPaymentMethodItem.setBackgroundColor(ContextCompat.getColor(context, R.color.color_gray_ddd));
            else
                itemHolder.rlPaymentMethodItem.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white));

            // The booking's chosen id decides when it is non-zero; otherwise the default flag
            // decides, as in the inline booking path.
            if (CustomerUtils.newBooking.getSelected_payment_method_id() != 0) {
                if (customerPaymentMethod.getId() == CustomerUtils.newBooking.getSelected_payment_method_id()) {
                    itemHolder.iv_select_payment.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.iv_select_payment.setVisibility(View.INVISIBLE);
                }
            } else {
                if(customerPaymentMethod.isIs_default()) {
                    itemHolder.iv_select_payment.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.iv_select_payment.setVisibility(View.INVISIBLE);
                }
            }

            // The row is disabled, the details screen is launched with the card extras plus
            // from_make_booking, and then the row goes to CustomerUtils.enableClick.
            itemHolder.rlPaymentMethodItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemHolder.rlPaymentMethodItem.setEnabled(false);

                    Intent intent = new Intent(context, PaymentDetailsActivity.class);

                    intent.putExtra("fragmentType", 2);
                    intent.putExtra("expiryMonth", customerPaymentMethod.getExpiry_month());
                    intent.putExtra("expiryYear", customerPaymentMethod.getExpiry_year());
                    intent.putExtra("maskedCard", customerPaymentMethod.getMasked_card());
                    intent.putExtra("cardTitle", customerPaymentMethod.getCard_title());
                    intent.putExtra("business_name", customerPaymentMethod.getBusiness_name());
                    intent.putExtra("cardHolder", customerPaymentMethod.getCard_holder());
                    intent.putExtra("cardType", customerPaymentMethod.getCard_type());
                    intent.putExtra("methodId", customerPaymentMethod.getId());
                    intent.putExtra("payment_type_id", customerPaymentMethod.getPayment_type_id());

                    if (context instanceof MakeBookingActivity)
                        intent.putExtra("from_make_booking", true);

                    // This helper is only called with a MakeBookingActivity host, so the second
                    // test is the one that starts the screen for result code 2.
                    if (context instanceof PaymentMethodsActivity)
                        ((PaymentMethodsActivity) context).startActivityForResult(intent, 2);
                    else if (context instanceof MakeBookingActivity)
                        ((MakeBookingActivity) context).startActivityForResult(intent, 2);

                    CustomerUtils.enableClick(itemHolder.rlPaymentMethodItem);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts null entries too; each one takes a row position that onBindViewHolder leaves
        // unbound.
        return mDataSet.size();
    }

    /**
     * Caches the six child views of customer_item_payment_method so binding does not repeat the
     * lookups; the fields have no modifiers and are read directly by the adapter and its click
     * listeners.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvDate;
        TextView tvCardNum;
        ImageView imgCard;
        RelativeLayout rlPaymentMethodItem;
        TextView tv_arrow;
        ImageView iv_select_payment;

        /**
         * The constructor is private, so holders are created only inside this adapter, from
         * onCreateViewHolder.
         */
        private ItemViewHolder(View view) {
            super(view);

            // The casts assume the view classes used in the layout; a mismatch throws
            // ClassCastException when the holder is created.
            tvDate = (TextView) view.findViewById(R.id.tv_date);
            tvCardNum = (TextView) view.findViewById(R.id.tv_card_num);
            imgCard = (ImageView) view.findViewById(R.id.iv_img_card);
            // rl_payment_method is the tappable row container that also carries the gateway tint.
            rlPaymentMethodItem = (RelativeLayout) view.findViewById(R.id.rl_payment_method);
            tv_arrow = (TextView) view.findViewById(R.id.tv_arrow);
            iv_select_payment = (ImageView) view.findViewById(R.id.iv_select_payment);
        }
    }

}
