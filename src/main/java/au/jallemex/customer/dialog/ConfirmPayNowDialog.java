/*
 * Shows a confirmation dialog that settles a booking's outstanding balance. The customer can use a
 * saved payment method or be handed off to a gateway-specific payment activity. getInstance must
 * run first, because setBookingService loads the booking, the saved payment methods and the
 * company settings that onCreateDialog reads when it builds the views. The customer can add a tip,
 * enter a promo code that is checked on a worker thread, and must agree to the terms. The confirm
 * button then posts a pay-now form on a background thread. While that request runs, isSave blocks
 * dismissal. Adapter callbacks and activity results replace the selected default payment method
 * and rebuild the list.
 */
package au.jallemex.customer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.AddCustomerBillingResponse;
import au.jallemex.app.api.respone.customer.CheckReferralCodeValidityResponse;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethod;
import au.jallemex.app.api.respone.customer.CustomerPaymentMethodsResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.CompanyTipValues;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.dialog.AddTipsDialog;
import au.jallemex.customer.activity.PaymentDetailsActivity;
import au.jallemex.customer.activity.TodayBookingDetailsActivity;
import au.jallemex.customer.activity.customerpaymentgateways.CustomerPayInvoiceAuthorizedNetActivity;
import au.jallemex.customer.activity.customerpaymentgateways.CustomerPayInvoiceEWAYActivity;
import au.jallemex.customer.activity.customerpaymentgateways.CustomerPayInvoiceSquareWebViewActivity;
import au.jallemex.customer.activity.customerpaymentgateways.CustomerPayInvoiceStripeActivity;
import au.jallemex.customer.activity.customerpaymentgateways.CustomerPayInvoiceWePayActivity;
import au.jallemex.customer.activity.customerpaymentgateways.CustomerPayInvoiceWebViewActivity;
import au.jallemex.customer.adapter.DefaultPaymentPayNowAdapter;
import au.jallemex.customer.interfaces.OpenAddPaymentMethods;
import au.jallemex.customer.response.CustomerPayNowResponse;
import au.jallemex.customer.response.CustomerTermsAndConditionsResponse;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;

import okhttp3.FormBody;

/**
 * Implements OpenAddPaymentMethods so the payment-method adapter and add-method dialog, which
 * receive this instance, can ask it to open the payment-details screen.
 */
public class ConfirmPayNowDialog extends DialogFragment implements OpenAddPaymentMethods {
    private ProgressBar pb_submit, pb_promo_code, pb_payment_terms;
    private Activity activity = null;
    private View view;
    private TextView tv_confirm, tv_amount, tv_promo, tv_old_balance_due, tv_balance_due, tv_terms;
    private Booking booking;
    private String currency_symbol;
    private RecyclerView rc_payment_method;
    private DefaultPaymentPayNowAdapter defaultPaymentAdapter;
    private ArrayList<CustomerPaymentMethod> customerPaymentMethodList;
    private CustomerPaymentMethod defaultPaymentMethod;
    /**
     * Becomes true once a default method is known, either passed in or later chosen through
     * onSetDefaultPayment. sendPayNowRequest refuses to submit while it is false.
     */
    private boolean isDefaultFound = false;
    /**
     * Tracks whether the saved-methods list is expanded; toggled by tapping the selected method
     * row.
     */
    private boolean isOpen = false;
    private int customer_id;
    private EditText ed_promo_code;
    private String accessToken;
    /**
     * Read from company settings; when false the whole tip row is hidden and no tip fields are
     * ever sent.
     */
    boolean allow_customers_tip;

    /**
     * Holds the code that customerPayNow sends. A successful check replaces it with the checked
     * text, and a failed check or exception resets it to an empty string.
     */
    private String promoCode;
    /**
     * Discount amount returned by the last successful promo check. It is shown in
     * setPriceWithPromo and passed to gateway activities.
     */
    private double promo_discount;
    private LinearLayout ll_promo, ll_add_promo_code;
    ViewGroup ll_add_payment_method;
    private ViewGroup rl_balance_due, rl_old_balance_due, ll_payment_amount;
    /**
     * Set by checkPromoCode and cleared when the promo entry drops below eight characters. The
     * confirm button requires it whenever promoCode is non-empty.
     */
    private boolean isValidPromo = false;
    private String publicAPIKey, loginAPIKey;
    /**
     * True while customerPayNow is in flight. The back arrow and back key then show a wait message
     * instead of dismissing. The request's finally block always clears it.
     */
    boolean isSave = false;
    String tip_message;
    /**
     * A value of 1 turns on the promo text watcher; any other value leaves promo entry inactive.
     */
    int isPromCodeEnable = 0;
    /**
     * Selects the payment gateway. 0 means the company has none configured. The confirm button
     * only proceeds when the default method's payment_type_id equals this value.
     */
    private int paymentGateWayId;
    CheckBox checkbox_agree_payment;
    /**
     * Mirrors the terms checkbox; the confirm button does nothing but warn until it is true.
     */
    boolean termsAgreed = false;
    /**
     * Tip chosen in AddTipsDialog. While it is null, customerPayNow adds no tip fields to the
     * request.
     */
    CompanyTipValues mCompany_tip_value;
    /**
     * balance_due is set in setAmount as quote minus paid amount and feeds both the tip dialog and
     * the tip label.
     */
    double mTip_tax_rate_value = 0, balance_due;
    private TextInputLayout til_promo_code;

    /**
     * Must be called before the dialog is created; getInstance does this. The booking must be
     * non-null and have a customer, because the customer id is read outside the try block.
     */
    public void setBookingService(Activity activity, Booking booking, CustomerPaymentMethod paymentMethod,
                                  ArrayList<CustomerPaymentMethod> customerPaymentMethodList,
                                  String promoCode) {
        this.booking = booking;
        this.defaultPaymentMethod = paymentMethod;
        if (paymentMethod != null) {
            isDefaultFound = true;
        }
        this.customer_id = booking.getCustomer().getId();
        this.activity = activity;
        this.customerPaymentMethodList = customerPaymentMethodList;
        this.promoCode = promoCode;
        try {
            // Settings come from the CUSTOMER_SETTING preferences. Missing keys fall back to
            // gateway id 3, promo disabled (0) and tips disallowed. If reading fails, the stack
            // trace is printed and the remaining fields keep their defaults.
            SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            accessToken = sharedPreferences.getString("access_code", "");
            this.currency_symbol = sharedPreferences.getString("currency_symbol", "");
            this.publicAPIKey = sharedPreferences.getString("publicAPIKey", "");
            this.paymentGateWayId = sharedPreferences.getInt("gateway_payment_id", 3);
            this.loginAPIKey = sharedPreferences.getString("ApiLoginId", "");
            this.isPromCodeEnable = sharedPreferences.getInt("is_promo_code_enable", 0);
            this.allow_customers_tip = sharedPreferences.getBoolean("allow_customers_tip", false);
            // The tip message is loaded only when tips are allowed, so it stays null otherwise;
            // the view code checks for null before using it.
            if (allow_customers_tip) {
                this.tip_message = sharedPreferences.getString("tip_message", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Factory that builds the fragment and injects its data through setBookingService rather than
     * through fragment arguments.
     */
    public static ConfirmPayNowDialog getInstance(Booking booking,
                                                  CustomerPaymentMethod customerPaymentMethod, Activity activity,
                                                  ArrayList<CustomerPaymentMethod> customerPaymentMethodList,
                                                  String promoCode) {
        ConfirmPayNowDialog confirmPayNowDialog = new ConfirmPayNowDialog();
        confirmPayNowDialog.setBookingService(activity, booking, customerPaymentMethod, customerPaymentMethodList, promoCode);
        return confirmPayNowDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Resizes the window for the soft keyboard so the promo field stays reachable, and keeps
        // the keyboard hidden on open. The transparent background leaves only the inflated
        // layout's own background visible.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflated without a parent and kept in a field, because snackbars from background
        // callbacks and onActivityResult anchor to this view.
        view = View.inflate(getActivity(), R.layout.customer_payment_confirm_dialog, null);
        ImageView imv_back = view.findViewById(R.id.imv_back);
        ProgressBar pb_loading = view.findViewById(R.id.pb_loading);
        LinearLayout ll_payment_details = view.findViewById(R.id.ll_payment_details);
        TextView tv_currency = view.findViewById(R.id.tv_currency_activity_take_payment);
        tv_amount = view.findViewById(R.id.tv_amount);
        TextView tv_invoice_num = view.findViewById(R.id.tv_invoice_num);
        ImageView iv_img_card = view.findViewById(R.id.iv_img_card);
        TextView tv_card_num = view.findViewById(R.id.tv_card_num);
        ViewGroup rl_payment_method = view.findViewById(R.id.rl_payment_method);
        ViewGroup rl_add_payment_methods = view.findViewById(R.id.rl_add_payment_methods);

        ViewGroup rl_other_payment = view.findViewById(R.id.rl_other_payment);
        til_promo_code = view.findViewById(R.id.til_promo_code);

        ed_promo_code = view.findViewById(R.id.ed_promo_code);
        ll_promo = view.findViewById(R.id.ll_promo);
        ll_add_promo_code = view.findViewById(R.id.ll_add_promo_code);
        tv_promo = view.findViewById(R.id.tv_promo);
        tv_old_balance_due = view.findViewById(R.id.tv_old_balance_due);
        tv_balance_due = view.findViewById(R.id.tv_balance_due);
        rl_balance_due = view.findViewById(R.id.rl_balance_due);
        rl_old_balance_due = view.findViewById(R.id.rl_old_balance_due);
        ll_add_payment_method = view.findViewById(R.id.ll_add_payment_method);
        tv_confirm = view.findViewById(R.id.tv_confirm);
        pb_submit = view.findViewById(R.id.pb_submit);
        pb_promo_code = view.findViewById(R.id.pb_promo_code);
        pb_payment_terms = view.findViewById(R.id.pb_payment_terms);
        tv_terms = view.findViewById(R.id.tv_terms);
        checkbox_agree_payment = view.findViewById(R.id.checkbox_agree_payment);

        TextView tv_add_tip = view.findViewById(R.id.tv_add_tip);
        TextView tv_tip_message = view.findViewById(R.id.tv_tip_message);
        ViewGroup ll_add_tip = view.findViewById(R.id.ll_add_tip);

        ll_payment_amount = view.findViewById(R.id.ll_payment_amount);
        // Builds "agree to <app name>" followed by the terms label, which gets its own colour so
        // it reads as the tappable part.
        String tandC = getString(R.string.i_agree_payment) + " " + getString(R.string.app_name) + " ";
        String loginText = getString(R.string.terms_and_conditions);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        SpannableString tryString = new SpannableString(loginText);
        // The colour span covers the terms string from index 0 to its length.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is inserted at its edges.
        tryString.setSpan(new ForegroundColorSpan(-15356177), 0, loginText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(tandC);
        builder.append(tryString);

        tv_terms.setText(builder, TextView.BufferType.SPANNABLE);

        // The tip row appears only when the company allows tips. The optional message shows only
        // when it is non-null and non-empty.
        if (allow_customers_tip) {
            ll_add_tip.setVisibility(View.VISIBLE);
            if (tip_message != null && !tip_message.equalsIgnoreCase("")) {
                tv_tip_message.setText(tip_message);
            }
            tv_add_tip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens the tip picker on the last active activity and passes the current
                        // balance_due. The result comes back through onSuccess.
                        AddTipsDialog.getInstance(MainApplication.sLastActivity, "customer",balance_due,
                                new AddTipsDialog.onSaveTip() {
                                    @Override
                                    public void onSuccess(CompanyTipValues companyTipValues, double tax_rate) {
                                        try {
                                            // A non-null tip is stored with its tax rate and
                                            // replaces the prompt with an amount label. A null
                                            // result is treated as the tip being removed.
                                            if (companyTipValues != null) {
                                                mCompany_tip_value = companyTipValues;
                                                mTip_tax_rate_value = tax_rate;

                                                tv_tip_message.setVisibility(View.GONE);

                                                // fromHtml turns the stored currency symbol into
                                                // plain text before it is placed inside the new HTML
                                                // label.
                                                String set_payment_amount = CustomerUtils.fromHtml(currency_symbol).toString();
                                                String amount_with_tip;
                                                // With nothing left to pay, the label shows only the
                                                // tip. Otherwise it shows "+ tip" and a bold total.
                                                // For example, a balance of 100 and a tip of 10
                                                // gives "+ <symbol>10 tip" above "<symbol>110
                                                // payment including tip", with the number formatting
                                                // coming from CustomerUtils.precision.
                                                if(balance_due <= 0)
                                                    amount_with_tip = set_payment_amount + CustomerUtils.precision.format(mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " " + getString(R.string.tap_to_edit);
                                                else
                                                    amount_with_tip = "+ " + set_payment_amount + CustomerUtils.precision.format(mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " " + getString(R.string.tap_to_edit) + "<br>"
                                                            + "<b>" + set_payment_amount + CustomerUtils.precision.format(balance_due + mCompany_tip_value.getTip_amount()) + " " + getString(R.string.payment_including_tip) + "</b>";
                                                tv_add_tip.setText(CustomerUtils.fromHtml(amount_with_tip));
                                            } else {
                                                // When the tip is removed, the tax rate resets to 0,
                                                // the tip message is restored if one exists, and the
                                                // label returns to the optional prompt.
                                                mCompany_tip_value = null;
                                                mTip_tax_rate_value = 0;
                                                if (tip_message != null && !tip_message.equalsIgnoreCase("")) {
                                                    tv_tip_message.setVisibility(View.VISIBLE);
                                                    tv_tip_message.setText(tip_message);
                                                }
                                                tv_add_tip.setText(getString(R.string.add_tip_optional));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddTipsDialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        } else
            ll_add_tip.setVisibility(View.GONE);
        // Disabled on tap to block repeated taps while the add-method dialog opens. Offline, it is
        // re-enabled at once and a no-connection message is shown.
        rl_add_payment_methods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_add_payment_methods.setEnabled(false);
                if (MainApplication.isConnected) {
                    // Gateway id 0 means no gateway is configured, so an error is shown instead of
                    // the add-method dialog. Either way, the button is handed to
                    // CustomerUtils.enableClick afterwards.
                    if (paymentGateWayId != 0) {
                        try {
                            AddNewPaymentMethodsDialog.newInstance(ConfirmPayNowDialog.this).show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddNewPaymentMethodsDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.company_did_not_have_eway_account));
                    }
                    CustomerUtils.enableClick(rl_add_payment_methods);
                } else {
                    rl_add_payment_methods.setEnabled(true);
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        // Routes to the gateway activity for paymentGateWayId. Ids 3, 5, 6 and 8 each have their
        // own activity, and any other non-zero id uses the generic web view. Id 0 only shows an
        // error, leaves intent null, and still runs the transition and dismisses.
        rl_other_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = null;
                    if (paymentGateWayId == 0) {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.company_did_not_have_eway_account));
                    } else if (paymentGateWayId == 3) {
                        intent = new Intent(MainApplication.sLastActivity, CustomerPayInvoiceEWAYActivity.class);
                    } else if (paymentGateWayId == 5) {
                        intent = new Intent(MainApplication.sLastActivity, CustomerPayInvoiceStripeActivity.class);
                    } else if (paymentGateWayId == 7) {
                        intent = new Intent(MainApplication.sLastActivity, CustomerPayInvoiceSquareWebViewActivity.class);
                        // The Square web view and the generic web view receive the booking id
                        // explicitly. Every gateway also receives the full booking below.
                        intent.putExtra("booking_id", booking.getId());
                    } else if (paymentGateWayId == 6) {
                        intent = new Intent(MainApplication.sLastActivity, CustomerPayInvoiceWePayActivity.class);
                    } else if (paymentGateWayId == 8) {
                        intent = new Intent(MainApplication.sLastActivity, CustomerPayInvoiceAuthorizedNetActivity.class);
                        // Only the gateway with id 8 also needs the stored login API key.
                        intent.putExtra("loginAPIKey", loginAPIKey);
                    } else {
                        intent = new Intent(MainApplication.sLastActivity, CustomerPayInvoiceWebViewActivity.class);
                        intent.putExtra("booking_id", booking.getId());
                    }
                    if (intent != null) {
                        intent.putExtra("publicAPIKey", publicAPIKey);
                        // Sends the discount from the last successful check, but the promo text is
                        // read straight from the input field, whatever it currently holds.
                        intent.putExtra("promo_discount", promo_discount);
                        intent.putExtra("promo_code", ed_promo_code.getText().toString());
                        intent.putExtra("booking", (Parcelable) booking);
                        // Started from the last active activity with request code 101, so the
                        // result goes to that activity, not to this dialog, which is dismissed
                        // immediately.
                        MainApplication.sLastActivity.startActivityForResult(intent, 101);
                    }
                    MainApplication.sLastActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        rc_payment_method = view.findViewById(R.id.rc_payment_method);
        rc_payment_method.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // With a known default, the list starts collapsed (isOpen is false on first build) and the
        // adapter marks the default id. Without one, the list is shown and 0 is passed as the
        // selected id so the customer must pick one.
        if (isDefaultFound) {
            if (!isOpen)
                rc_payment_method.setVisibility(View.GONE);
            else
                rc_payment_method.setVisibility(View.VISIBLE);
            defaultPaymentAdapter = new DefaultPaymentPayNowAdapter(MainApplication.sLastActivity, this, customerPaymentMethodList,
                    defaultPaymentMethod.getId(), customer_id, booking.getBusinessProfileId());
        } else {
            rc_payment_method.setVisibility(View.VISIBLE);
            defaultPaymentAdapter = new DefaultPaymentPayNowAdapter(MainApplication.sLastActivity, this, customerPaymentMethodList,
                    0, customer_id, booking.getBusinessProfileId());
        }
        rc_payment_method.setAdapter(defaultPaymentAdapter);

        // Tapping the selected-method row expands or collapses the list of saved methods.
        rl_payment_method.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpen) {
                    rc_payment_method.setVisibility(View.GONE);
                    isOpen = false;
                } else {
                    isOpen = true;
                    rc_payment_method.setVisibility(View.VISIBLE);
                }
            }
        });
        pb_loading.setVisibility(View.GONE);
        ll_payment_details.setVisibility(View.VISIBLE);

        // Picks the card icon by comparing card type without regard to case. An empty or
        // unrecognised type hides the icon. The whole row is hidden when there is no default
        // method.
        if (defaultPaymentMethod != null) {
            if (defaultPaymentMethod.getCard_type().equalsIgnoreCase("")) {
                iv_img_card.setVisibility(View.GONE);
            } else if (defaultPaymentMethod.getCard_type().equalsIgnoreCase("visa")) {
                iv_img_card.setVisibility(View.VISIBLE);
                iv_img_card.setImageResource(R.drawable.ic_payment_visa);
            } else if (defaultPaymentMethod.getCard_type().equalsIgnoreCase("mastercard")) {
                iv_img_card.setVisibility(View.VISIBLE);
                iv_img_card.setImageResource(R.drawable.ic_payment_mastercard);
            } else if (defaultPaymentMethod.getCard_type().equalsIgnoreCase("japanese_credit_bureau")) {
                iv_img_card.setVisibility(View.VISIBLE);
                iv_img_card.setImageResource(R.drawable.cc_jcb);
            } else if (defaultPaymentMethod.getCard_type().equalsIgnoreCase("american_express")) {
                iv_img_card.setVisibility(View.VISIBLE);
                iv_img_card.setImageResource(R.drawable.ic_payment_amex);
            } else if (defaultPaymentMethod.getCard_type().equalsIgnoreCase("diners_club")) {
                iv_img_card.setVisibility(View.VISIBLE);
                iv_img_card.setImageResource(R.drawable.ic_payment_diners);
            } else {
                iv_img_card.setVisibility(View.GONE);
            }
            tv_card_num.setText(MainApplication.sLastActivity.getString(R.string.payment_method_credit_card) + " " + defaultPaymentMethod.getMasked_card());
            rl_payment_method.setVisibility(View.VISIBLE);
        } else {
            rl_payment_method.setVisibility(View.GONE);
        }

        tv_currency.setText(CustomerUtils.fromHtml(currency_symbol));
        // The booking must carry an invoice here, or reading the invoice number throws.
        tv_invoice_num.setText(MainApplication.sLastActivity.getString(R.string.customer_invoice) + "  #" + booking.getInvoices().getInvoice_number());
        // setAmount runs first so balance_due is ready for the tip dialog. setPromoCode installs
        // its watcher before pre-filling the field, so a pre-filled code of eight or more
        // characters is validated immediately.
        setAmount();
        setPromoCode();

        // Checks run in order: terms agreed, then a default method whose payment_type_id matches
        // the gateway, then, if a promo code is set, that it was validated. For example, a default
        // card of type 5 under gateway 3 only shows the select-default message.
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (termsAgreed) {
                    if (defaultPaymentMethod != null && defaultPaymentMethod.getPayment_type_id() == paymentGateWayId) {
                        // This reads the promoCode field, not the input text. A failed check
                        // empties the field, so payment can go ahead without a discount.
                        if (promoCode != null && !promoCode.equalsIgnoreCase("")) {
                            if (isValidPromo) {
                                sendPayNowRequest();
                            } else {
                                til_promo_code.setError(MainApplication.sLastActivity.getString(R.string.invalid_promo_code));
                                MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.invalid_promo_code));
                            }
                        } else {
                            sendPayNowRequest();
                        }
                    } else {
                        MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.select_your_default_payment_method_first));
                    }
                } else {
                    Snackbar.make(tv_confirm, getString(R.string.i_agree_payment_validation),
                            Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // The flag only records the checkbox state; the confirm button reads it.
        checkbox_agree_payment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                termsAgreed = isChecked;
            }
        });

        // Tapping the terms text fetches the terms on a worker thread and shows them in their own
        // dialog.
        tv_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTermsAndConditions();
            }
        });

        // The back arrow is blocked while a payment is being submitted.
        imv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSave)
                    Snackbar.make(imv_back, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
                else
                    dismissAllowingStateLoss();
            }
        });

        // The dialog is built on the last active activity rather than getActivity.
        final Dialog dialog = new Dialog(MainApplication.sLastActivity);
        // Returns true for every key, so the dialog's default back handling never runs. Back
        // dismisses only through this branch, and only when no payment is in flight.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (isSave)
                        Snackbar.make(imv_back, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
                    else
                        dialog.dismiss();
                }
                return true;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        // requestFeature must be called before setContentView, which is why the title is removed
        // first.
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setContentView(view);
        // Full width with content height, and the custom DialogAnimation style for entry and exit.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        return dialog;
    }

    /**
     * Checks again that a default method exists, since the confirm button validates
     * defaultPaymentMethod but the submit relies on isDefaultFound. The confirm button is swapped
     * for a ring progress until the request finishes.
     */
    private void sendPayNowRequest() {
        if (isDefaultFound) {
            MsgWrapper.showRingProgress(pb_submit, tv_confirm);
            customerPayNow();
        }
        else
            MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.select_your_default_payment_method_first));
    }

    /**
     * Adds amount plus tip for every payment on the invoice that is not approved. A missing
     * invoice or payment list gives 0. For example, unapproved 50+5 and approved 20 gives 55.
     */
    private double getTotalOfUnapprovedPayments() {
        Invoice invoice = booking.getInvoices();
        double total_of_unapproved_payments = 0;
        if (invoice != null) {
            if (booking.getInvoices().getPayments() != null) {
                for (Payments payments : booking.getInvoices().getPayments()) {
                    if (!payments.getIs_approved())
                        total_of_unapproved_payments += payments.getAmount() + payments.getTip_amount();
                }
            }
        }
        return total_of_unapproved_payments;
    }

    /**
     * Runs the blocking network call on a new thread. isSave is set first so dismissal stays
     * blocked until the finally block clears it and restores the confirm button.
     */
    private void customerPayNow() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isSave = true;
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("access_token", "" + accessToken);
                    formBuilder.add("booking_id", "" + booking.getId());
                    formBuilder.add("customer_id", "" + customer_id);
                    formBuilder.add("user_role", "customer");
                    // Fixed flags sent with every pay-now request, together with the access token,
                    // booking, customer and role above.
                    formBuilder.add("os", "android").
                            add("s3", "1")
                            .add("new_number_format", "1");
                    formBuilder.add("return_merged_visits", "1");
                    if (promoCode != null && !promoCode.equalsIgnoreCase(""))
                        formBuilder.add("promo_code", "" + promoCode);
                    // Tip fields are sent only when a tip was chosen. A tip of 10 with type T is
                    // sent as "10.0 T", and a missing or empty type sends "0" instead.
                    if (mCompany_tip_value != null) {
                        if (mCompany_tip_value.getTip_type() != null && !mCompany_tip_value.getTip_type().equalsIgnoreCase(""))
                            formBuilder.add("company_tips_setting", mCompany_tip_value.getTip_amount() + " " + mCompany_tip_value.getTip_type());
                        else
                            formBuilder.add("company_tips_setting", "0");

                        formBuilder.add("tip_tax_rate", "" + mTip_tax_rate_value);
                        formBuilder.add("tip_amount", "" + mCompany_tip_value.getTip_amount());
                    }

                    // RequestWrapper.customerPayNow blocks this worker thread. A null response or
                    // null type skips the switch and just clears isSave.
                    CustomerPayNowResponse response = RequestWrapper.customerPayNow(formBuilder);
                    if (response != null && response.getType() != null) {
                        switch (response.getType()) {
                            case success:
                                // On success, the code that was used is passed to
                                // setSharedPreferenceNotValidPromoCode. The first booking in the
                                // result is pushed back to the host screen only when that host is
                                // TodayBookingDetailsActivity.
                                CustomerSharedPreferenceConstant.setSharedPreferenceNotValidPromoCode(MainApplication.getContext(), promoCode);
                                Booking tmp_booking = response.getResult().getResult().get(0);

                                if (activity != null && activity instanceof TodayBookingDetailsActivity)
                                    ((TodayBookingDetailsActivity) activity).updatBooking(tmp_booking);

                                isSave = false;
                                dismissAllowingStateLoss();
                                break;
                            // On error, the server message, if there is one, is shown and the
                            // dialog stays open so the customer can retry.
                            case error:
                                if (response.getMsg() != null)
                                    MsgWrapper.showSnackBar(view, response.getMsg());
                                isSave = false;
                                break;
                        }
                    }
                    isSave = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    isSave = false;
                } finally {
                    isSave = false;
                    MsgWrapper.dismissRingProgress(pb_submit, tv_confirm);
                }
            }
        }).start();
    }

    /**
     * Adapter callback when the customer picks a method. It records the new default and rebuilds
     * the adapter so the new id shows as selected.
     */
    public void onSetDefaultPayment(CustomerPaymentMethod customerPaymentMethod) {
        isDefaultFound = true;
        defaultPaymentMethod = customerPaymentMethod;
        defaultPaymentAdapter = new DefaultPaymentPayNowAdapter(MainApplication.sLastActivity, this, customerPaymentMethodList, this.defaultPaymentMethod.getId(), customer_id, booking.getBusinessProfileId());
        rc_payment_method.setAdapter(defaultPaymentAdapter);
    }

    /**
     * Branches on resultCode, not requestCode. Code 1 carries an AddCustomerBillingResponse under
     * "billing_response", code 3 reloads all methods from the server, and any other code is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.i("isDefaultFound", "resultCode " + resultCode + " " + requestCode);
        switch (resultCode) {
            case 1:
                try {
                    AddCustomerBillingResponse result = (AddCustomerBillingResponse) data.getSerializableExtra("billing_response");
                    if (result != null) {
                        String msg = result.getMsg();
                        Snackbar.make(view, msg, Snackbar.LENGTH_SHORT).show();
                        // Copies the new card's fields into a payment-method row and appends it to
                        // the shared list. The current default stays selected, or 0 if there is
                        // none.
                        CustomerPaymentMethod row = new CustomerPaymentMethod();
                        row.setCard_holder(result.getResult().getCardHolder());
                        row.setCard_title(result.getResult().getCardTitle());
                        row.setCard_type(result.getResult().getCardType());
                        row.setExpiry_month(result.getResult().getExpiryMonth());
                        row.setExpiry_year(result.getResult().getExpiryYear());
                        row.setMasked_card(result.getResult().getMaskedCard());
                        row.setIsDeleted(result.getResult().getIsDeleted());
                        row.setId(result.getResult().getId());
                        row.setPayment_type_id(result.getResult().getPayment_type_id());
                        customerPaymentMethodList.add(row);

                        if (isDefaultFound)
                            defaultPaymentAdapter = new DefaultPaymentPayNowAdapter(MainApplication.sLastActivity, this, customerPaymentMethodList, defaultPaymentMethod.getId(), customer_id, booking.getBusinessProfileId());
                        else
                            defaultPaymentAdapter = new DefaultPaymentPayNowAdapter(MainApplication.sLastActivity, this, customerPaymentMethodList, 0, customer_id, booking.getBusinessProfileId());
                        rc_payment_method.setAdapter(defaultPaymentAdapter);
                        rc_payment_method.setVisibility(View.VISIBLE);
                        rc_payment_method.invalidate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            case 3:
                Log.i("isDefaultFound", "resultCode " + resultCode + " " + requestCode);
                setPaymentMethod();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches the customer's payment methods on a worker thread, then hands them to
     * checkDefaultPaymentMethod, which updates the views on the UI thread.
     */
    private void setPaymentMethod() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CustomerPaymentMethodsResponse customerPaymentMethodsResponse = RequestWrapper.getCustomerPaymentMethods(accessToken, booking.getCustomer().getId(), booking.getBusinessProfileId());
                checkDefaultPaymentMethod(customerPaymentMethodsResponse);
            }
        }).start();
    }

    /**
     * Skipped when there is no last activity. The list is replaced only when the response holds at
     * least one method; otherwise the current list stays.
     */
    private void checkDefaultPaymentMethod(final CustomerPaymentMethodsResponse customerPaymentMethodsResponse) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (customerPaymentMethodsResponse != null && customerPaymentMethodsResponse.getCustomer_payment_methods() != null && !customerPaymentMethodsResponse.getCustomer_payment_methods().isEmpty()) {
                            int default_payment_id = customerPaymentMethodsResponse.getDefault_payment_method_id();
                            // The shared list is cleared and refilled in place, keeping only
                            // methods not marked deleted. The adapter then selects the server's
                            // default id.
                            customerPaymentMethodList.clear();

                            for (int i = 0; i < customerPaymentMethodsResponse.getCustomer_payment_methods().size(); i++) {
                                if (!customerPaymentMethodsResponse.getCustomer_payment_methods().get(i).getIsDeleted())
                                    customerPaymentMethodList.add(customerPaymentMethodsResponse.getCustomer_payment_methods().get(i));
                            }
                            defaultPaymentAdapter = new DefaultPaymentPayNowAdapter(MainApplication.sLastActivity, ConfirmPayNowDialog.this, customerPaymentMethodList, default_payment_id, customer_id, booking.getBusinessProfileId());
                            rc_payment_method.setAdapter(defaultPaymentAdapter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    /**
     * Opens the payment-details screen in mode 4 from the last active activity with request code
     * 201.
     */
    @Override
    public void openPaymentMethods(int requestcode) {
        Intent intent = new Intent(getActivity(), PaymentDetailsActivity.class);
        intent.putExtra("fragmentType", 4);
        MainApplication.sLastActivity.startActivityForResult(intent, 201);
    }

    /**
     * The balance is quote minus paid amount. For example, quote 120 and paid 20 shows 100. Quote
     * 100 and paid 100 gives 0, which hides the amount row.
     */
    private void setAmount() {
        balance_due = booking.getQoute() - booking.getPaid_amount();
        String payment_due = "" + CustomerUtils.precision5.format(balance_due);
        tv_amount.setText(payment_due);
        if(balance_due <= 0)
            ll_payment_amount.setVisibility(View.GONE);
    }

    /**
     * A booking that already has a referral code hides every promo view. Promo entry is only wired
     * when isPromCodeEnable is 1.
     */
    private void setPromoCode() {
        try {
            if (booking.getReferral_code() != null && !booking.getReferral_code().equalsIgnoreCase("")) {
                til_promo_code.setVisibility(View.GONE);
                ll_promo.setVisibility(View.GONE);
                rl_old_balance_due.setVisibility(View.GONE);
                rl_balance_due.setVisibility(View.GONE);
            } else {
                if (isPromCodeEnable == 1) {
                    til_promo_code.setVisibility(View.GONE);
                    ed_promo_code.setEnabled(true);
                    ed_promo_code.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // An empty entry or one under eight characters clears the error and
                            // hides the discounted totals. From eight characters on, every edit
                            // starts a new online check, so typing a ninth character checks again.
                            if (s.toString().equals("") || s.toString().length() < 8) {
                                ConfirmPayNowDialog.this.promoCode = "";
                                isValidPromo = false;
                                til_promo_code.setErrorEnabled(false);
                                ll_promo.setVisibility(View.GONE);
                                rl_old_balance_due.setVisibility(View.GONE);
                                rl_balance_due.setVisibility(View.GONE);
                            } else {
                                if (MainApplication.isConnected) {
                                    checkPromoCode(booking.getQoute(), s.toString(), booking.getCustomer().getId());
                                }
                            }
                            if (s.toString().equals("")) {
                                til_promo_code.setErrorEnabled(false);
                            }
                        }
                    });
                    // A promo code passed in takes priority over the stored one. setText fires the
                    // watcher above, which starts validation.
                    if (promoCode != null && !promoCode.equalsIgnoreCase("")) {
                        ed_promo_code.setText(promoCode);
                    } else {
                        setPromoCodeFromSharedPreference();
                    }
                } else {
                    til_promo_code.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Fills the field with the stored promo code only when it is non-empty. Any failure is
     * recorded to Crashlytics.
     */
    private void setPromoCodeFromSharedPreference() {
        try {
            String sharedPromoCode = CustomerSharedPreferenceConstant.getSharedPreferencePromoCode(MainApplication.getContext());
            if (!sharedPromoCode.equalsIgnoreCase("")) {
                ed_promo_code.setText(sharedPromoCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Validates the code against the booking's full quote. Success stores the discount and code
     * and shows the discounted totals. Error records the code, shows the server message and
     * empties promoCode. A null or unauthorised response changes nothing. The spinner is always
     * hidden in finally.
     */
    private void checkPromoCode(final double amount, final String promoCode, final int customer_id) {
        showPromoProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final CheckReferralCodeValidityResponse checkReferralCodeValidityResponse = RequestWrapper.CheckReferralCodeValidity(customer_id, promoCode, amount);
                    if (checkReferralCodeValidityResponse != null && checkReferralCodeValidityResponse.getAuthrezed() && checkReferralCodeValidityResponse.getType() != null) {
                        switch (checkReferralCodeValidityResponse.getType()) {
                            case success:
                                isValidPromo = true;
                                promo_discount = checkReferralCodeValidityResponse.getReferral_code_discount();
                                // The field takes the code that was checked, which can differ from
                                // what the customer has typed since.
                                ConfirmPayNowDialog.this.promoCode = promoCode;
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setPriceWithPromo();
                                        }
                                    });
                                }
                                break;
                            case error:
                                isValidPromo = false;
                                CustomerSharedPreferenceConstant.setSharedPreferenceNotValidPromoCode(MainApplication.getContext(), promoCode);
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The trailing space is added to the server message
                                            // before it is shown as the input error.
                                            til_promo_code.setError(checkReferralCodeValidityResponse.getMsg() + " ");
                                        }
                                    });
                                }
                                ConfirmPayNowDialog.this.promoCode = "";
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ConfirmPayNowDialog.this.promoCode = "";
                    isValidPromo = false;
                } finally {
                    dismissPromoProgress();
                }
            }
        }).start();
    }

    /**
     * Recomputes the balance from the booking rather than balance_due and shows old, discount and
     * new totals. For example, a balance of 100 with a discount of 15 shows 100, 15 and 85.
     */
    private void setPriceWithPromo() {
        til_promo_code.setErrorEnabled(false);
        ll_promo.setVisibility(View.GONE);
        rl_balance_due.setVisibility(View.VISIBLE);
        rl_old_balance_due.setVisibility(View.VISIBLE);
        double total = (booking.getQoute() - booking.getPaid_amount());
        String set_promo = "" + CustomerUtils.precision5.format(promo_discount);
        String dummy2 = "" + CustomerUtils.precision5.format(total);
        String dummy3 = "" + CustomerUtils.precision5.format((total - promo_discount));
        tv_promo.setText(set_promo);
        tv_old_balance_due.setText(dummy2);
        tv_balance_due.setText(dummy3);
    }

    /**
     * Called from the caller's thread and posts to the UI thread. Does nothing when there is no
     * last activity, and view errors are only printed.
     */
    private void showPromoProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_promo_code.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Mirrors showPromoProgress; it runs from checkPromoCode's finally block on the worker thread.
     */
    private void dismissPromoProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_promo_code.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Offline, it only hides the terms spinner. Online, it fetches the terms for the booking's
     * customer and opens PaymentTermsAndConditionDialog only when the result is non-blank. Every
     * non-exception path hides the spinner first.
     */
    private void getTermsAndConditions() {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showProgress();
                        CustomerTermsAndConditionsResponse customerTermsAndConditionsResponse = RequestWrapper.getTermsAndConditions(booking.getCustomer().getId());
                        if (customerTermsAndConditionsResponse != null && customerTermsAndConditionsResponse.getAuthrezed()) {
                            if (!customerTermsAndConditionsResponse.getResult().trim().equalsIgnoreCase("")) {
                                dismissProgress();
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                PaymentTermsAndConditionDialog.getInstance(customerTermsAndConditionsResponse)
                                                        .show(MainApplication.sLastActivity.getSupportFragmentManager(), "PAYMENTTERMS");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });
                                }
                            } else {
                                dismissProgress();
                            }
                        } else {
                            dismissProgress();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        } else {
            dismissProgress();
        }
    }

    /**
     * Posts to the UI thread through MainApplication.sLastActivity, which must be non-null
     * because, unlike the promo helpers, there is no check.
     */
    public void showProgress() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_payment_terms.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the terms spinner on the UI thread and has the same non-null requirement on
     * MainApplication.sLastActivity.
     */
    public void dismissProgress() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_payment_terms.setVisibility(View.GONE);
            }
        });
    }
}
