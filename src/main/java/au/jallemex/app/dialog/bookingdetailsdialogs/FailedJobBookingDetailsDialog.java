/*
 * Asks whether a failed job should carry a call-out fee and reports the answer to the host
 * activity. The dialog reuses the job-in-progress layout, hiding its address row and relabelling
 * the title, message and two buttons. "No" reports a fee of 0. "Yes" reports the logged-in user's
 * call-out fee. Both buttons then dismiss the dialog. The answer reaches the host only when the
 * activity or context passed to onAttach implements callOutFeeCallBack; otherwise both buttons
 * simply close the dialog.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.interfaces.callOutFeeCallBack;

public class FailedJobBookingDetailsDialog extends DialogFragment {

    /**
     * Set in onAttach only when the host implements the callback; it stays null otherwise, and the
     * buttons then only dismiss.
     */
    private callOutFeeCallBack listener;

    public static DialogFragment getInstance() {
        return new FailedJobBookingDetailsDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        // Both onAttach overloads assign the same field, so the listener is set whichever one the
        // framework calls.
        super.onAttach(activity);
        if (activity instanceof callOutFeeCallBack) {
            listener = (callOutFeeCallBack) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof callOutFeeCallBack) {
            listener = (callOutFeeCallBack) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the soft keyboard and clears the window background so only the inflated layout's
        // own drawing shows.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public FailedJobBookingDetailsDialog() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog and its view are built from MainApplication.sLastActivity rather than
        // getActivity(), and the view is inflated without a parent because setContentView attaches
        // it below.
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        View view = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.job_in_progress_layout, null);
        TextView tv_navigate = (TextView) view.findViewById(R.id.tv_navigate);

        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);

        LinearLayout ll_address = (LinearLayout) view.findViewById(R.id.ll_address);
        // The shared layout carries an address row that has no meaning for this question, so it is
        // removed from the layout entirely.
        ll_address.setVisibility(View.GONE);

        tv_title.setText(R.string.job_failed);
        tv_msg.setText(R.string.charge_call_out_fee);
        tv_cancel.setText(R.string.no);
        tv_navigate.setText(R.string.yes);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // A fee of 0 tells the host that no call-out fee is charged.
                    listener.setCallOutFee(0);
                }
                dismissAllowingStateLoss();
            }
        });

        try {
            // Tints the "Yes" button with the colour mapped to the failed status; if the lookup
            // throws, the button keeps its layout colour and the dialog still opens.
            tv_navigate.setTextColor(AllowedBookingStatus.getColorByStatus(MainApplication.getContext().getResources().getString(R.string.status_tabs_failed)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        tv_navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The cast to int drops any fraction, so a fee of 49.99 would be reported as
                    // 49.
                    listener.setCallOutFee((int) MainApplication.getLoginUser().getCallOutFee());
                }
                dismissAllowingStateLoss();
            }
        });
        // Tapping outside closes the dialog without calling the listener, so the host then gets no
        // fee value at all.
        dialog.setCanceledOnTouchOutside(true);
        // requestFeature must run before any content is set on the window, which is why it comes
        // ahead of setContentView.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);

        dialog.getWindow().setContentView(view);
        // Applied after the content so the dialog spans the screen width while its height follows
        // the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }
}
