/*
 * Shows a centred confirm dialog that sends a preset message to a customer's mobile about a
 * booking. Its data comes through setData and is saved and restored with the instance state, so it
 * survives re-creation. Send uses the server's SMS endpoint when the user account uses Twilio;
 * otherwise it opens the device SMS app, and only if the customer's number may be shown. If a
 * server send is refused, it also falls back to the SMS app. The send runs on a worker thread,
 * which posts the dismissal back to the UI thread.
 */
package au.jallemex.app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.app.MainApplication;

import okhttp3.FormBody;

public class SmsToCustomerFromDiscussion extends DialogFragment {

    int booking_id;
    int customer_id;
    String mobile;
    String msg;

    ProgressBar pb_send;
    TextView tv_send;

    public static SmsToCustomerFromDiscussion newInstance(int booking_id, int customer_id, String mobile, String msg) {
        SmsToCustomerFromDiscussion smsToCustomerFromDiscussion = new SmsToCustomerFromDiscussion();
        smsToCustomerFromDiscussion.setData(booking_id, customer_id, mobile, msg);
        return smsToCustomerFromDiscussion;
    }

    /**
     * These keys must match the ones onCreateDialog reads back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("booking_id", booking_id);
        outState.putInt("customer_id", customer_id);
        outState.putString("mobile", mobile);
        outState.putString("msg", msg);
    }

    public void setData(int booking_id, int customer_id, String mobile, String msg) {
        this.booking_id = booking_id;
        this.customer_id = customer_id;
        this.mobile = mobile;
        this.msg = msg;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // On re-creation, the fields are restored from the saved state instead of relying on
        // setData.
        if (savedInstanceState != null) {
            setData(savedInstanceState.getInt("booking_id"), savedInstanceState.getInt("customer_id"),
                    savedInstanceState.getString("mobile"), savedInstanceState.getString("msg"));
        }
        View view = View.inflate(getActivity(), R.layout.dialog_sms_to_customer_from_discussion, null);

        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_send = view.findViewById(R.id.tv_send);
        pb_send = view.findViewById(R.id.pb_send);

        final Dialog builder = new Dialog(getActivity());
        builder.setCanceledOnTouchOutside(false);
        // requestFeature has to be called before setContentView further down, or the window
        // throws.
        if (builder.getWindow() != null) {
            builder.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        builder.getWindow().setGravity(Gravity.CENTER);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        try {
            // With Twilio explicitly off and the number hidden, neither send path can work, so the
            // dialog closes at once.
            if (MainApplication.getLoginUser().is_use_twilio_account() != null && MainApplication.getLoginUser().is_use_twilio_account() == false) {
                if (MainApplication.getLoginUser().isShow_customer_number() == false) {
                    dismissAllowingStateLoss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        tv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null Twilio flag is treated like false, so the device SMS app is used.
                if (MainApplication.getLoginUser().is_use_twilio_account() != null && MainApplication.getLoginUser().is_use_twilio_account() == true) {
                    sendSMS();
                } else {
                    sendUsingRegularSMS(msg, mobile);
                }
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });

        builder.getWindow().setContentView(view);
        builder.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        builder.show();
        return builder;
    }

    private void sendSMS() {
        Thread myThread = new Thread(new Runnable() {// create thread
            @Override
            public void run() {
                try {
                    // With no connection, nothing happens: no message is shown and the dialog
                    // stays open.
                    if (MainApplication.isConnected) {
                        MsgWrapper.showRingProgress(pb_send, tv_send);
                        FormBody.Builder entity = new FormBody.Builder();

                        entity.add("booking_id", "" + booking_id);
                        entity.add("customer_id", "" + customer_id);
                        entity.add("to_mobile", mobile);
                        entity.add("msg", msg);

                        MsgResponse msgResponse = RequestWrapper.sendSMSToCustomer(entity);
                        // A null response or null authorization shows nothing, but the progress is
                        // still hidden and the dialog still closes.
                        if (msgResponse != null && msgResponse.getAuthrezed() != null) {
                            if (msgResponse.isSuccess()) {
                                MsgWrapper.showSnackBar(tv_send, msgResponse.getMsg());
                            } else {
                                // A refused send falls back to the device SMS app, which itself
                                // depends on the number being visible.
                                sendUsingRegularSMS(msg, mobile);
                            }
                        }

                        MsgWrapper.dismissRingProgress(pb_send, tv_send);

                        // Dismissal has to run on the UI thread, because this runs on the worker
                        // thread.
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SmsToCustomerFromDiscussion.this.dismissAllowingStateLoss();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception hides the progress and shows a generic retry message; the
                    // dialog stays open.
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(pb_send, tv_send);
                    MsgWrapper.showSnackBar(tv_send, "Could not send the SMS. Please try again.");
                }
            }
        });
        myThread.start();  // start thread
    }

    private void sendUsingRegularSMS(String msg, String mobile) {
        // Runs on the UI thread because it may be called from the send worker thread.
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When the number is hidden, no app is opened and this method does not close
                    // the dialog.
                    if (MainApplication.getLoginUser().isShow_customer_number()) {
                        // ACTION_SENDTO with an smsto: URI opens an SMS app addressed to the
                        // mobile, with the message pre-filled through the sms_body extra.
                        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile));
                        smsIntent.putExtra("sms_body", msg);
                        MainApplication.sLastActivity.startActivity(smsIntent);
                        SmsToCustomerFromDiscussion.this.dismissAllowingStateLoss();
                    }
                }
            });
        }
    }
}
