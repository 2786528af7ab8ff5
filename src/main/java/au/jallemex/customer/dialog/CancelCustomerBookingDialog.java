/*
 * Shows a dialog where a customer cancels a booking by giving a reason. The booking id, customer
 * id and access token come from the fragment arguments. onCreateDialog builds the dialog from a
 * layout and checks that a reason was typed on submit. cancelCustomerBooking then posts a form on
 * a worker thread and shows the server's answer on the UI thread through
 * MainApplication.sLastActivity. On success the host activity, if it implements CancelCallBack, is
 * told to refresh and the dialog closes.
 */
package au.jallemex.customer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.ConfirmCustomerBookingResponse;
import au.jallemex.app.app.MainApplication;

import com.google.android.material.textfield.TextInputLayout;

import dk.waxing.app.R;

import okhttp3.FormBody;

public class CancelCustomerBookingDialog extends DialogFragment {
    private EditText etWhy;
    private TextView tvCancelThing,tvOkThing;
    private ProgressBar pb_load;
    /**
     * bookingID and customerID stay 0, and access_token stays null, when the fragment was created
     * without arguments.
     */
    private int bookingID;
    private int customerID;
    private String access_token;
    private TextInputLayout tin_why;

    /**
     * The host activity implements this. refreshCancel is called only after the server answers
     * with a success type.
     */
    public static interface CancelCallBack{
        void refreshCancel();
    }

    private CancelCallBack cancelCallBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bookingID = getArguments().getInt("booking_id");
            customerID = getArguments().getInt("customer_id");
            access_token = getArguments().getString("access_token");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the keyboard closed when the dialog first appears. The transparent window
        // background leaves only the inflated layout's own background visible.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The visible content is set on the dialog's window in onCreateDialog, not returned from
        // here.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final View view = View.inflate(getActivity(), R.layout.customer_dialog_cancel_booking,null);
        etWhy=view.findViewById(R.id.et_why);
        tvCancelThing=view.findViewById(R.id.tv_cancel);
        tvOkThing=view.findViewById(R.id.tv_submit);
        pb_load=view.findViewById(R.id.pb_load);
        tin_why=view.findViewById(R.id.tin_why);

        ScrollView ScrollConfirm=view.findViewById(R.id.scrollConfirm);

        // Returns false so the scroll view still gets the event and scrolls. The keyboard is
        // hidden on both press and release.
        ScrollConfirm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_UP)
                {
                    Utils.hideMyKeyboard(view);
                }
                return false;
            }
        });

        final Dialog dialog = new Dialog(getActivity());
        // A touch outside does not close the dialog, so the Cancel button is the way out while it
        // is open.
        dialog.setCanceledOnTouchOutside(false);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == event.getAction()) {
                    Utils.hideMyKeyboard(view);
                }

                return false;
            }
        });
        tvOkThing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApplication.isConnected) {
                    // With no reason typed, the error appears on the input layout and no request
                    // is sent.
                    if(etWhy.getText().toString().equalsIgnoreCase(""))
                    {
                        tin_why.setError(MainApplication.sLastActivity.getString(R.string.please_enter_comment));
                    }
                    else {
                        // The spinner replaces the submit button and Cancel is disabled while the
                        // request runs. Both are restored by cancelCustomerBooking.
                        MsgWrapper.showRingProgress(pb_load, tvOkThing);
                        tvCancelThing.setEnabled(false);
                        cancelCustomerBooking();
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
        tvCancelThing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // requestFeature has to run before setContentView, which is why the title is removed
        // first.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // The dialog spans the full screen width and only as much height as its content needs.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    public void cancelCustomerBooking()
    {
        // The network call runs on a new thread so it does not block the UI thread. Only the UI
        // changes are posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The server receives the typed reason, both ids as decimal strings, the token,
                // and the fixed os and s3 fields.
                final ConfirmCustomerBookingResponse cancleBookingByCustomer = RequestWrapper
                        .getCancelBookingByCustomer(new FormBody.Builder()
                                .add("why",etWhy.getText().toString())
                                .add("booking_id",bookingID + "")
                                .add("customer_id",customerID + "")
                                .add("access_token",access_token)
                                .add("os","android")
                                .add("s3","1")
                                .build());


                // A null response or a missing activity skips the result dialogs. The spinner and
                // Cancel button are still restored below.
                if (cancleBookingByCustomer!=null && MainApplication.sLastActivity!=null)
                {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Only the error and success types are handled. Any other type shows
                            // nothing, and the dialog stays open.
                            switch (cancleBookingByCustomer.getType()) {
                                case error:
                                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error), cancleBookingByCustomer.getMsg());
                                    tvCancelThing.setEnabled(true);

                                    break;
                                case success:
                                    tvCancelThing.setEnabled(true);

                                    MsgWrapper.MsgshowSuccessDialog(cancleBookingByCustomer.getMsg(),MainApplication.sLastActivity.getString(R.string.done_));

                                    if (cancelCallBack != null)
                                        cancelCallBack.refreshCancel();

                                    // dismissAllowingStateLoss closes the dialog without throwing
                                    // if the activity has already saved its state.
                                    CancelCustomerBookingDialog.this.dismissAllowingStateLoss();
                                    break;

                            }
                        }
                    });
                }
                // Runs on every path after the request, whatever the response was.
                MsgWrapper.dismissRingProgress(pb_load, tvOkThing);

                // Cancel is enabled again whenever an activity is present, including after a null
                // response.
                if (MainApplication.sLastActivity!=null)
                {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvCancelThing.setEnabled(true);
                        }
                    });
                }

            }
        }).start();

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The callback is set only when the attaching context implements CancelCallBack. Otherwise
        // success just closes the dialog.
        if(context instanceof CancelCallBack)
        {
            cancelCallBack = (CancelCallBack) context;
        }
    }

    /**
     * This older Activity overload sets the same field, so either attach path connects the
     * callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


        if(activity instanceof CancelCallBack)
        {
            cancelCallBack = (CancelCallBack) activity;
        }
    }
}
