/*
 * Lets the user type a tip amount, or pick one of the server's suggested tips, and hands the
 * result to the caller's onSaveTip callback. setData reads the access token and currency from the
 * login user or from customer preferences. onCreateDialog builds the window and wires the buttons
 * and text watcher, then starts getCompanyTipValues. That method fetches suggestions and the tax
 * rate on a worker thread and posts them to setTipSuggestion on the UI thread. A picked suggestion
 * and typed text both end up in mCompany_tip_value, and the isSetInitialText flag lets the text
 * watcher tell which one changed the field. Submit checks the tip against paymentAmount before
 * calling back.
 */
package au.jallemex.app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.TipSuggestedAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CompanyTipSettings;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.CompanyTipValues;
import au.jallemex.customer.utils.ColumnQty;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class AddTipsDialog extends DialogFragment {

    /**
     * Host activity, used as the Dialog's context and to post the fetched suggestions back to the
     * UI thread.
     */
    AppCompatActivity activity;
    /**
     * Amount being paid; it caps the tip in validation and is the base for percentage suggestions.
     */
    private double paymentAmount;
    /**
     * Tax rate from the tip settings response; stays 0 if the fetch fails or the dialog is
     * submitted first, and is passed unchanged to onSaveTip.
     */
    private double tip_tax_rate_value;
    // true while the tip field is being filled from a selected suggestion
    boolean isSetInitialText = false;


    private AppCompatEditText ed_tips;
    private RecyclerView rl_tip_suggested;
    private TextView tv_tip_description;

    /**
     * Current tip: either the suggestion object last picked or a new one built from typed text;
     * null until one of those happens, and passed to onSaveTip as it stands.
     */
    private CompanyTipValues mCompany_tip_value;

    private onSaveTip onSaveTip;

    /**
     * Receives the chosen tip and the tax rate when Submit passes validation.
     */
    public interface onSaveTip {
        void onSuccess(CompanyTipValues company_tip_value, double tip_tax_rate_value);
    }

    String access_token;
    String user_role;
    int customer_id = 0;


    private String currency_symbol;

    /**
     * The activity, role, amount and callback are set through setData, not fragment arguments, so
     * they live only in this instance's fields; an instance the system recreates closes at once.
     */
    public static DialogFragment getInstance(AppCompatActivity activity, String user_role, double paymentAmount, onSaveTip onSaveTip) {
        AddTipsDialog addTipsDialog = new AddTipsDialog();
        addTipsDialog.setData(activity, user_role, paymentAmount, onSaveTip);
        return addTipsDialog;
    }

    public void setData(AppCompatActivity activity, String user_role, double paymentAmount, onSaveTip onSaveTip) {
        this.activity = activity;
        this.paymentAmount = paymentAmount;
        this.onSaveTip = onSaveTip;
        this.user_role = user_role;

        // user_role must be non-null. Contractors take the token and currency from the logged-in
        // user, and both stay null if there is none. Any other role reads them and customer_id
        // from the CUSTOMER_SETTING preferences, with empty strings and 0 as defaults.
        if (user_role.equalsIgnoreCase("contractor")) {
            if (MainApplication.getLoginUser() != null) {
                access_token = MainApplication.getLoginUser().getAccess_token();
                currency_symbol = MainApplication.getLoginUser().getCurrency_symbol();
            }
        } else {
            SharedPreferences sharedPref = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            currency_symbol = sharedPref.getString("currency_symbol", "");
            customer_id = sharedPref.getInt("customer_id", 0);
            access_token = sharedPref.getString("access_code", "");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The content view is set on the dialog's window in onCreateDialog; this method only keeps
        // the keyboard hidden on open and clears the window background.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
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
        // setData never ran on this instance, so there is no callback or activity to build with;
        // the base dialog is returned so the framework still gets a Dialog while it dismisses.
        if (onSaveTip == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        final Dialog dialog = new Dialog(activity);
        @SuppressLint("InflateParams")
        View view = View.inflate(getActivity(), R.layout.dialog_add_tips, null);

        ed_tips = view.findViewById(R.id.ed_tips);
        rl_tip_suggested = view.findViewById(R.id.rl_tip_suggested);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_submit = view.findViewById(R.id.tv_submit);

        tv_tip_description = view.findViewById(R.id.tv_tip_description);
        TextView tv_currency = view.findViewById(R.id.tv_currency);

        ed_tips.setHint(Utils.precision5.format(0L));
        tv_currency.setText(Utils.fromHtml(currency_symbol));

        // Grid column count comes from ColumnQty, measured against the suggestion item layout.
        ColumnQty columnQty = new ColumnQty(MainApplication.getContext(), R.layout.item_tip_suggested);
        int mNoOfColumns = columnQty.calculateNoOfColumns();
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), mNoOfColumns);
        rl_tip_suggested.setLayoutManager(mLayoutManager);

        // Default prompt; setTipSuggestion switches it to the longer text only when suggestions
        // arrive.
        tv_tip_description.setText(MainApplication.getContext().getString(R.string.enter_tip_value));

        // Runs after the views are looked up, because setTipSuggestion writes to
        // tv_tip_description and rl_tip_suggested.
        getCompanyTipValues();

        tv_cancel.setOnClickListener(v -> {
            Utils.hideMyKeyboard(v);
            dismissAllowingStateLoss();
        });
        tv_submit.setOnClickListener(v -> {

            Utils.hideMyKeyboard(v);
            // Validation runs only when a tip exists; with nothing typed or picked, the callback
            // gets null. When the tip exceeds paymentAmount, the click is ignored and the dialog
            // stays open with no message.
            if (mCompany_tip_value != null && !validation()) {
                return;
            }
            onSaveTip.onSuccess(mCompany_tip_value, tip_tax_rate_value);
            dismissAllowingStateLoss();

        });
        ed_tips.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Clearing the field leaves mCompany_tip_value as it was. Commas are stripped
                    // before parsing, so "1,250.50" becomes "1250.50"; a parse failure is caught
                    // below and also leaves the tip unchanged.
                    if (!s.toString().equalsIgnoreCase("")) {
                        double tip_amount = Utils.tokenizeNumber(s.toString().replace(",", ""));
                        // A true flag means the text came from a picked suggestion, so its object
                        // is kept and the flag is reset so the next edit counts as typing. Typed
                        // text instead replaces the tip with a fresh object whose tip type is
                        // empty.
                        if (isSetInitialText) {
                            Log.i("sssssss", "afterTextChanged: true select from list");
                            isSetInitialText = false;
                        } else {
                            Log.i("sssssss", "afterTextChanged: false add text from input");
                            mCompany_tip_value = new CompanyTipValues();
                            mCompany_tip_value.setTip_type("");
                        }
                        // Either way, the stored amount becomes the value parsed back from the
                        // field, so a suggestion's computed amount is replaced by its formatted
                        // text.
                        mCompany_tip_value.setTip_amount(tip_amount);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            // requestFeature must come before setContentView below, because Android throws if it
            // is requested after content exists.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Passes when the tip is at most paymentAmount: with a payment of 50, a tip of 50 passes and
     * 50.01 fails.
     */
    private boolean validation() {

        return (!(mCompany_tip_value.getTip_amount() > paymentAmount));
    }

    /**
     * Network call on a plain thread. When offline, on a null or non-success response, or with no
     * result, nothing is posted, so the grid stays empty and the tax rate stays 0.
     */
    private void getCompanyTipValues(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MainApplication.isConnected) {

                    CompanyTipSettings response = RequestWrapper.getCompanyTipValues(access_token, customer_id, user_role);
                    if (response != null) {

                        if (response.getType() == Utils.MessageType.success) {

                            if (response.getResult() != null) {
                                tip_tax_rate_value = response.getResult().getTax_rate_value();
                                setTipSuggestion(response.getResult().getCompany_tip_values());
                            }
                        }
                    }
                }
            }
        }).start();
    }
    private void setTipSuggestion(ArrayList<CompanyTipValues> companyTipValues) {
        // View updates are posted to the activity's UI thread because this is called from the
        // fetch thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (companyTipValues != null && !companyTipValues.isEmpty()) {
                    tv_tip_description.setText(MainApplication.getContext().getString(R.string.enter_tip_value_or_select_one_of_the_suggested_values));

                    TipSuggestedAdapter tipSuggestedAdapter = new TipSuggestedAdapter(companyTipValues,
                            activity,
                            new onChangeSuggestion() {
                                @Override
                                public void onSuccess(CompanyTipValues company_tip_value) {
                                    // The adapter's own object is kept, so setting its amount here
                                    // also changes the amount stored on that suggestion.
                                    mCompany_tip_value = company_tip_value;

                                    // amount_only uses the value as the amount; percent_only takes
                                    // that percent of paymentAmount, so 15 on a payment of 80
                                    // gives 80 * 0.15 = 12.0. Other types keep whatever amount the
                                    // object already has.
                                    if (mCompany_tip_value.getTip_type().equalsIgnoreCase("amount_only")) {
                                        mCompany_tip_value.setTip_amount(company_tip_value.getTip_value());
                                    } else if (mCompany_tip_value.getTip_type().equalsIgnoreCase("percent_only")) {
                                        double p = paymentAmount * (company_tip_value.getTip_value() / 100.0);
                                        mCompany_tip_value.setTip_amount(p);
                                    }
                                    // Set before setText because setText runs afterTextChanged
                                    // straight away; without it the watcher would replace the pick
                                    // with a typed tip of empty type.
                                    isSetInitialText = true;
                                    ed_tips.setText(Utils.precision.format(mCompany_tip_value.getTip_amount()));
                                }
                            });
                    rl_tip_suggested.setAdapter(tipSuggestedAdapter);
                } else {
                    tv_tip_description.setText(MainApplication.getContext().getString(R.string.enter_tip_value));
                }
            }
        });
    }

    /**
     * Handed to TipSuggestedAdapter; the implementation in setTipSuggestion turns the reported
     * suggestion into the current tip and fills the field.
     */
    public interface onChangeSuggestion {
        void onSuccess(CompanyTipValues company_tip_value);
    }
}
