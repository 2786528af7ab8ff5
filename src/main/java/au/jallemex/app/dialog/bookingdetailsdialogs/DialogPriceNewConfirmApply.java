/*
 * Asks the user whether to apply a recommended price, taken from a customer price-attributes
 * response, or keep the booking's current price. A factory overload records which service screen
 * opened the dialog, along with the current price, discount, extra charge and the response.
 * onCreateDialog then parses the recommended figures, builds the prompt text and wires two
 * buttons. Each button sends its choice back through that screen's setNewPrice before dismissing,
 * so the factory must run before the dialog is shown.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.AddServiceActivity;
import au.jallemex.app.activity.bookingDetails.EditServiceActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;

public class DialogPriceNewConfirmApply extends DialogFragment {
    private EditServiceActivity editServiceActivity;
    CustomerAttributesPricesResponse response;
    /**
     * The calculate fields hold the recommended figures parsed in onCreateDialog, and the current
     * fields hold the caller's values. The calculate fields stay at 0.0 when the response lacks
     * price attributes.
     */
    private double calculatePrice, calculateDiscount, calculateExtraCharge, currentPrice, currentDiscount, currentExtraCharge;
    private AddServiceActivity addServiceActivity;
    /**
     * Chooses which screen receives the result: 0 for the edit screen, 1 for the add screen, as
     * both click handlers check.
     */
    private int from;

    /**
     * The empty constructor leaves every field at its default; only the newInstance overloads fill
     * them.
     */
    public DialogPriceNewConfirmApply() {
    }

    /**
     * Factory for the edit screen; garage_id is accepted but setDialogInfo does not store it.
     */
    public static DialogFragment newInstance(EditServiceActivity activity, CustomerAttributesPricesResponse response,
                                             double currentPrice, double currentDiscount, double currentExtraCharge,
                                             int garage_id, int from) {
        DialogPriceNewConfirmApply dialog = new DialogPriceNewConfirmApply();
        dialog.setDialogInfo(activity, response, currentPrice, currentDiscount, currentExtraCharge, garage_id, from);
        return dialog;
    }

    /**
     * Leaves addServiceActivity null, so only editServiceActivity can receive the choice, and only
     * when from is 0.
     */
    private void setDialogInfo(EditServiceActivity activity, CustomerAttributesPricesResponse response,
                               double currentPrice, double currentDiscount, double currentExtraCharge, int garage_id, int from) {
        this.editServiceActivity = activity;
        this.from = from;
        this.response = response;
        this.currentPrice = currentPrice;
        this.currentDiscount = currentDiscount;
        this.currentExtraCharge = currentExtraCharge;
    }

    /**
     * Factory for the add screen; the choice reaches it only when from is 1.
     */
    public static DialogFragment newInstance(AddServiceActivity activity, CustomerAttributesPricesResponse response,
                                             double currentPrice, double currentDiscount, double currentExtraCharge,
                                             int garage_id, int from) {
        DialogPriceNewConfirmApply dialog = new DialogPriceNewConfirmApply();
        dialog.setDialogInfo(activity, response, currentPrice, currentDiscount, currentExtraCharge, garage_id, from);
        return dialog;
    }

    private void setDialogInfo(AddServiceActivity activity, CustomerAttributesPricesResponse response,
                               double currentPrice, double currentDiscount, double currentExtraCharge, int garage_id, int from) {
        this.addServiceActivity = activity;
        this.from = from;
        this.response = response;
        this.currentPrice = currentPrice;
        this.currentDiscount = currentDiscount;
        this.currentExtraCharge = currentExtraCharge;
    }


    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Inflated with no parent because the view is installed straight into the dialog window
        // further down.
        View view = View.inflate(getActivity(), R.layout.new_price_confirm_dialog, null);

        TextView subTitle = view.findViewById(R.id.subTitle);
        TextView yes = view.findViewById(R.id.Yes);
        TextView no = view.findViewById(R.id.No);
        String noStr = "";
        String yesStr = "";
        String subTitleStr = "";

        // Each nested step is null-checked. When any step is null, the calculate fields keep 0.0,
        // so the dialog offers a recommended price of zero.
        if (response != null && response.getResult() != null && response.getResult().getPrice_attributes() != null) {
            // Commas are stripped before parsing, so a grouped string such as "1,250.50" becomes
            // 1250.5. A string that is still not numeric makes parseDouble throw
            // NumberFormatException.
            calculatePrice = Double.parseDouble(response.getResult().getPrice_attributes().getPrice().replace(",", ""));
            calculateDiscount = Double.parseDouble(response.getResult().getPrice_attributes().getDiscount().replace(",", ""));
            calculateExtraCharge = Double.parseDouble(response.getResult().getPrice_attributes().getExtra_charge().replace(",", ""));
        }

        // Exact double comparisons decide which recommended parts appear. For example, a current
        // discount of 5.0 and extra charge of 0.0 against recommended values of 10.0 and 0.0 fails
        // this test and takes the discount-only branch. The price is listed in every variant, and
        // the apply_price text ends each one.
        if (calculateDiscount != currentDiscount && calculateExtraCharge != currentExtraCharge) {
            subTitleStr = MainApplication.sLastActivity.getString(R.string.recommended_price) + " (" + Utils.setCurrency() + Utils.precision.format(calculatePrice) + ") " +
                    MainApplication.sLastActivity.getString(R.string.recommended_discount) + " (" + Utils.setCurrency() + Utils.precision.format(calculateDiscount) + ")" +
                    MainApplication.sLastActivity.getString(R.string.recommended_extra_charge) + " (" + Utils.setCurrency() + Utils.precision.format(calculateExtraCharge) + ")" +
                    MainApplication.sLastActivity.getString(R.string.apply_price);
        } else if (calculateDiscount != currentDiscount) {
            subTitleStr = MainApplication.sLastActivity.getString(R.string.recommended_price) + " (" + Utils.setCurrency() + Utils.precision.format(calculatePrice) + ") " +
                    MainApplication.sLastActivity.getString(R.string.recommended_discount) + " (" + Utils.setCurrency() + Utils.precision.format(calculateDiscount) + ")" +
                    MainApplication.sLastActivity.getString(R.string.apply_price);
        } else if (calculateExtraCharge != currentExtraCharge) {
            subTitleStr = MainApplication.sLastActivity.getString(R.string.recommended_price) + " (" + Utils.setCurrency() + Utils.precision.format(calculatePrice) + ") " +
                    MainApplication.sLastActivity.getString(R.string.recommended_extra_charge) + " (" + Utils.setCurrency() + Utils.precision.format(calculateExtraCharge) + ")" +
                    MainApplication.sLastActivity.getString(R.string.apply_price);
        } else {
            // Neither the discount nor the extra charge differs, so only the recommended price is
            // shown.
            subTitleStr = MainApplication.sLastActivity.getString(R.string.recommended_price) + " (" + Utils.setCurrency() + Utils.precision.format(calculatePrice) + ")" +
                    MainApplication.sLastActivity.getString(R.string.apply_price);
        }
        // Each button label shows the amount its click sends: No shows the current price, Yes the
        // recommended one.
        noStr = MainApplication.sLastActivity.getString(R.string.keep_current) + " (" + Utils.setCurrency() + Utils.precision.format(currentPrice) + ")";
        yesStr = MainApplication.sLastActivity.getString(R.string.apply_recommended_price) + " (" + Utils.setCurrency() + Utils.precision.format(calculatePrice) + ")";
        subTitle.setText(subTitleStr);
        yes.setText(yesStr);
        no.setText(noStr);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value of from picks the caller: 0 routes to the edit screen, 1 to the add
                // screen. Any other value, or a missing caller, only dismisses the dialog without reporting a choice.
                if (from == 0 && editServiceActivity != null)
                    editServiceActivity.setNewPrice(String.valueOf(calculatePrice), false, response);
                else if (from == 1 && addServiceActivity != null)
                    addServiceActivity.setNewPrice(String.valueOf(calculatePrice), false, response);

                // dismissAllowingStateLoss lets the dismissal go ahead even after the host has
                // saved its state.
                dismissAllowingStateLoss();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the Yes handler but sends the current price with the flag set to true,
                // marking that the current price is kept.
                if (from == 0 && editServiceActivity != null)
                    editServiceActivity.setNewPrice(String.valueOf(currentPrice), true, response);
                else if (from == 1 && addServiceActivity != null)
                    addServiceActivity.setNewPrice(String.valueOf(currentPrice), true, response);

                dismissAllowingStateLoss();
            }
        });

        // The dialog is built on MainApplication.sLastActivity rather than getActivity(), so its
        // window belongs to whichever activity that static field holds.
        final Dialog dialog = new Dialog(MainApplication.sLastActivity);
        dialog.setCanceledOnTouchOutside(false);
        // requestFeature has to run before setContentView below; Android throws an
        // AndroidRuntimeException if a feature is requested after content is set.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // The window spans the full width and sizes its height to the inflated layout.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The dialog is shown here and also returned for the DialogFragment to manage.
        dialog.show();
        return dialog;
    }
}
