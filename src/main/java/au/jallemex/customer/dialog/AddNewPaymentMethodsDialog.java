/*
 * Bottom sheet that clicks its own credit-card row once its view is built, so the listener
 * receives openPaymentMethods(1) and the sheet dismisses without user input; the PayPal and Apple
 * Pay rows are hidden. The listener comes from newInstance, or else from the host cast in
 * onAttach. setmListener also sets isFromConfirmDialog, which stops onAttach from replacing a
 * passed listener, so it must be called before the fragment is attached.
 */
package au.jallemex.customer.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.interfaces.OpenAddPaymentMethods;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import dk.waxing.app.R;

public class AddNewPaymentMethodsDialog extends BottomSheetDialogFragment {

    View view;
    /**
     * True once setmListener runs, even if it was given null, so the host is then never used as
     * the listener.
     */
    boolean isFromConfirmDialog = false;
    OpenAddPaymentMethods mListener;
    public void setmListener(OpenAddPaymentMethods mListener) {
        this.mListener = mListener;
        isFromConfirmDialog = true;
    }

    public static AddNewPaymentMethodsDialog newInstance(OpenAddPaymentMethods listener) {
        AddNewPaymentMethodsDialog addNewPaymentMethodsDialog = new AddNewPaymentMethodsDialog();
        addNewPaymentMethodsDialog.setmListener(listener);
        return addNewPaymentMethodsDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (getDialog().getWindow() != null){
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.customer_add_payment_method_popup_layout, container, false);
        LinearLayout ll_add_credit_card,ll_add_payPal,ll_add_apple_pay;
        ll_add_credit_card=(LinearLayout)view.findViewById(R.id.ll_add_credit_card);
        ll_add_payPal=(LinearLayout)view.findViewById(R.id.ll_add_payPal);
        ll_add_apple_pay=(LinearLayout)view.findViewById(R.id.ll_add_apple_pay);
            // Only the credit-card row stays visible.
            ll_add_payPal.setVisibility(View.GONE);
            ll_add_apple_pay.setVisibility(View.GONE);
        ll_add_credit_card.setOnClickListener(new View.OnClickListener() {
            @Override
        public void onClick(View v) {
            // With no listener the click only dismisses the sheet.
            if (mListener != null) {
                // 1: add a new card
                mListener.openPaymentMethods(1);
            }
                    AddNewPaymentMethodsDialog.this.dismissAllowingStateLoss();
                }
            });

        // Runs the click handler during onCreateView, so the add-card request and the dismissal
        // happen as the sheet opens.
        ll_add_credit_card.performClick();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement OpenAddPaymentMethods the cast throws, the stack
            // trace is printed and mListener stays null.
            if (!isFromConfirmDialog) {
                mListener = (OpenAddPaymentMethods) context;
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Same rule for the Activity overload of the attach callback.
            if (!isFromConfirmDialog) {
                mListener = (OpenAddPaymentMethods) activity;
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }
}
