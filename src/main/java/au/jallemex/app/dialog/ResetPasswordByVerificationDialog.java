/*
 * Runs a three-step password reset inside one dialog: email, then verification code, then new
 * password entered twice. The Save button works out the current step from which input group is
 * visible, and each step's success hides that group and shows the next one. Each server call runs
 * on a new background thread, shows a ring progress in place of Save, and posts view changes back
 * through activity.runOnUiThread. The customer_id returned by the first step is stored in a field
 * and sent with the code check and the password change. A successful password change dismisses the
 * dialog.
 */
package au.jallemex.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ResetPasswordByVerificationDialog extends DialogFragment {

    /**
     * Used from the worker threads to post view updates; it comes from getInstance or, when that
     * left it null, from the host in onCreate.
     */
    Activity activity;
    TextView tv_save,tv_message;
    ProgressBar pb_loading;
    TextInputLayout tin_current_email,tin_verification_code;
    EditText ed_verification_code;
    TextView tv_error;
    String email;
    /**
     * Holds 0 until the email step succeeds; it is written on one worker thread and read by the
     * threads of the later steps.
     */
    int customer_id;

    ViewGroup ll_new_password;
    EditText ed_new_password,ed_confirm_new_password;

    /**
     * The email and activity are kept in fields, not arguments, so both are null after the
     * fragment is recreated; onCreate then takes the activity from the host. The background
     * callbacks rely on the activity.
     */
    public static DialogFragment getInstance(String email, Activity activity) {
        ResetPasswordByVerificationDialog frag = new ResetPasswordByVerificationDialog();
        frag.setData(email,activity);
        return frag;
    }
    public void setData(String email, Activity activity) {
        this.email = email;
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    /**
     * Fills in the activity from the host when getInstance did not supply one, for example after
     * recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity == null) {
            activity = getActivity();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The views bound here are kept in fields because the Save handler and the worker threads
        // all change them.
        View view = View.inflate(getActivity(), R.layout.dialog_reset_password, null);
        tin_current_email = view.findViewById(R.id.tin_current_email);
        final EditText ed_current_email = view.findViewById(R.id.ed_current_email);
        tv_save = view.findViewById(R.id.tv_save);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_message = view.findViewById(R.id.tv_message);
        pb_loading = view.findViewById(R.id.pb_loading);
        tin_verification_code =view.findViewById(R.id.tin_verification_code);
        ed_verification_code =view.findViewById(R.id.ed_verification_code);

        ll_new_password =view.findViewById(R.id.ll_new_password);
        ll_new_password =view.findViewById(R.id.ll_new_password);
        ed_new_password =view.findViewById(R.id.ed_new_password);
        ed_confirm_new_password =view.findViewById(R.id.ed_confirm_new_password);
        tv_error =view.findViewById(R.id.tv_error);

        // Pre-fills the email field only when an email was passed in; otherwise the user types it.
        if (email!=null){
            ed_current_email.setText(email);
        }
        // dismissAllowingStateLoss does not throw if the host has already saved its state, which a
        // plain dismiss would.
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerUtils.hideMyKeyboard(v);
                dismissAllowingStateLoss();
            }
        });

        // The checks run in a fixed order: email group, then code group, then new-password group.
        // The first visible one decides the request, and the layout's starting visibility decides
        // the first step.
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    tv_error.setVisibility(View.GONE);
                    if (tin_current_email.getVisibility() == View.VISIBLE) {
                        String email = ed_current_email.getText().toString();
                        // The trimmed check also rejects blank input, so "   " shows
                        // email_is_empty rather than reaching the format check.
                        if (email != null && !email.equalsIgnoreCase("") && !email.trim().equalsIgnoreCase("")) {
                            if (CustomerUtils.isValidEmail(email)) {
                                CustomerUtils.hideMyKeyboard(v);
                                resetPasswordByVerification(email);
                            } else {
                                tv_error.setVisibility(View.VISIBLE);
                                tv_error.setText(getString(R.string.invalid_email_address));
                            }
                        }else{
                            tv_error.setVisibility(View.VISIBLE);
                            tv_error.setText(getString(R.string.email_is_empty));
                        }
                    } else if (tin_verification_code.getVisibility() == View.VISIBLE) {
                        String verification_code = ed_verification_code.getText().toString();
                        // The code is sent without any local check, even when empty; only the
                        // server's answer decides whether the step moves on.
                        checkVerification(verification_code);
                    } else if (ll_new_password.getVisibility() == View.VISIBLE) {
                        String password = ed_new_password.getText().toString();
                        String confirm = ed_confirm_new_password.getText().toString();
                        // The comparison is exact and case-sensitive, so "Abc" and "abc" count as
                        // a mismatch; two empty fields count as matching and are sent.
                        if (password.equals(confirm)) {
                            changePassword(password);
                        }else{
                            tv_error.setVisibility(View.VISIBLE);
                            tv_error.setText(getString(R.string.password_dont_match));
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }});

        // A tap outside does not close this dialog, so the user leaves the steps only through
        // Cancel or a successful password change.
        Dialog fragDialog = new Dialog(getActivity());
        fragDialog.setCanceledOnTouchOutside(false);
        if (fragDialog.getWindow() != null)
            fragDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        fragDialog.getWindow().setContentView(view);
        // Full width, with the height following the content as groups are shown and hidden.
        fragDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return fragDialog;
    }


    /**
     * Step one. When online, a worker thread sends the email; on success it stores customer_id and
     * switches to the code step. On error it shows the server message. A null response or type
     * only stops the progress.
     */
    private void resetPasswordByVerification(final String email){
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                public void run() {
                    LoginResponse response=null;
                    try{
                        MsgWrapper.showRingProgress(pb_loading,tv_save);
                        if((response =RequestWrapper.resetPasswordByVerification(email) )!=null && response.getType() != null) {
                            // Both branches stop the progress, but success does so before posting
                            // the step change and error does so after posting the message.
                            switch (response.getType()) {
                                case success:
                                    MsgWrapper.dismissRingProgress(pb_loading,tv_save);
                                    customer_id = response.getCustomer_id();
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // The prompt changes to the verification-code text,
                                            // the code field appears and the email group is
                                            // hidden, so the next Save goes to checkVerification.
                                            tv_message.setText(getString(R.string.enter_verification_code));
                                            tin_verification_code.setVisibility(View.VISIBLE);
                                            tin_current_email.setVisibility(View.GONE);
                                        }
                                    });
                                    break;
                                case error:
                                    final LoginResponse finalResponse = response;
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            tv_error.setVisibility(View.VISIBLE);
                                            tv_error.setText(finalResponse.getMsg());
                                        }
                                    });
                                    MsgWrapper.dismissRingProgress(pb_loading,tv_save);
                                    break;
                            }
                        }else{
                            MsgWrapper.dismissRingProgress(pb_loading,tv_save);
                        }

                    }catch (Exception e){
                        MsgWrapper.dismissRingProgress(pb_loading,tv_save);
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        }else{
            // Offline, no thread is started and only the no-connection message is shown.
            MsgWrapper.MsgNoInternetConnection();
        }
    }


    /**
     * Step two. Sends the code with the stored customer_id. The response nests its type and
     * message inside getResult(), so all three levels are null-checked before the switch.
     */
    private void checkVerification(final String verification_code){
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                public void run() {
                    MsgTypeResponse response=null;
                    try{
                        MsgWrapper.showRingProgress(pb_loading,tv_save);
                        if((response = RequestWrapper.checkVerificationCode(verification_code,customer_id) )!=null
                                && response.getResult() != null&& response.getResult().getType() != null) {
                            switch (response.getResult().getType()) {
                                case success:
                                    MsgWrapper.dismissRingProgress(pb_loading,tv_save);
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // Shows the new-password group and hides the prompt
                                            // and code field, so the next Save goes to
                                            // changePassword; Save is relabelled confirm.
                                            ll_new_password.setVisibility(View.VISIBLE);
                                            tv_message.setVisibility(View.GONE);
                                            tin_verification_code.setVisibility(View.GONE);
                                            tv_save.setText(getString(R.string.confirm));
                                        }
                                    });
                                    break;
                                case error:
                                    final MsgTypeResponse finalResponse = response;
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            tv_error.setVisibility(View.VISIBLE);
                                            // The error text comes from the nested result, not
                                            // from the outer response.
                                            tv_error.setText(finalResponse.getResult().getMsg());
                                        }
                                    });
                                    MsgWrapper.dismissRingProgress(pb_loading,tv_save);
                                    break;
                            }
                        }else{
                            MsgWrapper.dismissRingProgress(pb_loading,tv_save);
                        }

                    }catch (Exception e){
                        MsgWrapper.dismissRingProgress(pb_loading,tv_save);
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        }else{
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Step three. Sends the new password with customer_id. Success closes the dialog; error keeps
     * it open on this step with the server message shown.
     */
    private void changePassword(final String new_password){
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                public void run() {
                    LoginResponse response=null;
                    try{
                        MsgWrapper.showRingProgress(pb_loading,tv_save);
                        if((response = RequestWrapper.changePassword(new_password,customer_id) )!=null && response.getType() != null) {
                            switch (response.getType()) {
                                case success:
                                    MsgWrapper.dismissRingProgress(pb_loading,tv_save);
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // Dismissal is posted through the activity because
                                            // this code runs on the worker thread.
                                            dismissAllowingStateLoss();
                                        }});
                                    break;
                                case error:
                                    MsgWrapper.dismissRingProgress(pb_loading,tv_save);
                                    final LoginResponse finalResponse = response;
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            tv_error.setVisibility(View.VISIBLE);
                                            tv_error.setText(finalResponse.getMsg());
                                        }
                                    });
                                    break;
                            }
                        }else{
                            MsgWrapper.dismissRingProgress(pb_loading,tv_save);
                        }

                    }catch (Exception e){
                        MsgWrapper.dismissRingProgress(pb_loading,tv_save);
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        }else{
            MsgWrapper.MsgNoInternetConnection();
        }
    }

}
