/*
 * Shows the leaving-booking layout as a centred dialog with a submit action and a cancel action,
 * and touching outside does not close it. Submit asks the host, when it is a
 * MenuItemsAsBookingActivity, to run onCreateAccountClick, then closes the dialog and finishes the
 * host activity. Cancel closes the dialog and calls CustomerUtils.checkLogout(true).
 */
package au.jallemex.customer.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.MenuItemsAsBookingActivity;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

public class LeavingBookingDialog extends DialogFragment {



    /**
     * The cancel label from the layout, assigned in onCreateDialog.
     */
    private TextView tvCancelThing;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment builds the dialog before this runs, so getDialog() returns the one from
        // onCreateDialog; the inherited onCreateView adds no view, leaving the window content set
        // there.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        @SuppressLint("InflateParams") final View view = View.inflate(getActivity(), R.layout.customer_dialog_leaving_booking, null);

        tvCancelThing = view.findViewById(R.id.tv_cancel);
        TextView tvSubmit = view.findViewById(R.id.tv_submit);

        final Dialog dialog = new Dialog(MainApplication.sLastActivity);
        // Outside touches are ignored, so the user must pick one of the two actions.
        dialog.setCanceledOnTouchOutside(false);




        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any other host skips the create-account call but is still finished below.
                if (getActivity() != null && getActivity() instanceof MenuItemsAsBookingActivity) {
                    ((MenuItemsAsBookingActivity) getActivity()).onCreateAccountClick();
                }
                // The Dialog object is dismissed directly rather than through the fragment's
                // dismiss methods.
                dialog.dismiss();

                // The host is finished after the create-account call has returned, whatever the
                // host's type.
                if (getActivity() != null) {
                    getActivity().finish();
                }



            }

        });


        tvCancelThing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The logout check runs only from cancel, never from submit, and it runs after the
                // dialog is dismissed.
                CustomerUtils.checkLogout(true);
            }
        });


        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        return dialog;
    }
}
