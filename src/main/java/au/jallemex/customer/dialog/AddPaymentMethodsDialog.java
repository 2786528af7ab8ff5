/*
 * Bottom sheet that clicks its own credit-card row as soon as its view is built, so the host
 * activity receives openPaymentMethods(1) and the sheet dismisses itself; the PayPal row is
 * hidden. The listener comes only from the host, cast to OpenAddPaymentMethods in onAttach, which
 * runs before onCreateView.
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

public class AddPaymentMethodsDialog extends BottomSheetDialogFragment {
    View view;

    /**
     * Never set from outside; only the onAttach overrides assign it.
     */
    OpenAddPaymentMethods mListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (getDialog().getWindow() != null){
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        }

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.customer_dialog_add_payment_methods, container, false);

        LinearLayout ll_add_credit_card,ll_add_payPal;

        ll_add_credit_card=(LinearLayout)view.findViewById(R.id.ll_add_credit_card);
        ll_add_payPal=(LinearLayout)view.findViewById(R.id.ll_add_payPal);

            // Leaves only the credit-card row visible.
            ll_add_payPal.setVisibility(View.GONE);

        ll_add_credit_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1: add a new card
                mListener.openPaymentMethods(1);
                AddPaymentMethodsDialog.this.dismissAllowingStateLoss();
            }
        });

        // Fires the handler while the view is created, before the user can choose.
        ll_add_credit_card.performClick();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface only prints a stack trace here, leaving
            // mListener unchanged.
            mListener = (OpenAddPaymentMethods) context;
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Same cast for the Activity overload of the attach callback.
            mListener = (OpenAddPaymentMethods) activity;
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

}
