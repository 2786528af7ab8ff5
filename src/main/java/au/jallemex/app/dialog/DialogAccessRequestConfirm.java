/*
 * Asks the user to confirm an access request for a booking and sends it when Yes is tapped. The
 * message is refund-specific when is_refund is 1. onCreate loads the booking by id only so the Yes
 * button can take the color of the booking's status. Yes runs RequestWrapper.RequestEditAccess on
 * a background thread, shows a success or error dialog from the response, and closes. No closes
 * without sending anything.
 */
package au.jallemex.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.EditPaymentResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DialogAccessRequestConfirm extends DialogFragment {

    /**
     * Read from the arguments. Both stay 0 when there are none.
     */
    private int booking_id;
    private int is_refund;
    TextView tvOk;
    Booking booking;
    private ProgressBar pbSend;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            booking_id = getArguments().getInt("booking_id");
            is_refund = getArguments().getInt("is_refund");
            // Used only for the button color. Any exception during the color lookup is caught and
            // leaves the default color.
            booking = Booking.getByID(booking_id);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View v = View.inflate(getActivity(), R.layout.general_confirm_dialog, null);
        TextView Title = v.findViewById(R.id.Title);
        TextView subTitle = v.findViewById(R.id.subTitle);
        tvOk = v.findViewById(R.id.Yes);
        pbSend = v.findViewById(R.id.progressBar3);
        TextView tvNo = v.findViewById(R.id.No);

        Title.setText(getResources().getString(R.string.access_request));
        // Only the value 1 selects the refund text. Any other value, including a missing 0, uses
        // the general body.
        if (is_refund == 1) {
            subTitle.setText(getResources().getString(R.string.dont_have_permission_refund));
        } else {
            subTitle.setText(getResources().getString(R.string.access_request_body));
        }

        Dialog DialogEdit = new Dialog(MainApplication.sLastActivity);
        // Outside taps do not close it, so it closes only through Yes, No or the request
        // finishing.
        DialogEdit.setCanceledOnTouchOutside(false);
        if(DialogEdit.getWindow()!=null)
            DialogEdit.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        DialogEdit.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout ll_main = v.findViewById(R.id.generalconfirmDialog);

        // Any touch down or up on the layout hides the keyboard. Returning false lets the touch
        // still reach the buttons.
        ll_main.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == event.getAction()) {
                    Utils.hideMyKeyboard(v);
                }
                return false;
            }
        });

        try {
            int cl = AllowedBookingStatus.getColorByStatus(booking.getStatus());

            tvOk.setTextColor(cl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tvOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The request runs off the main thread. Yes is disabled here first; later progress
                // ring and button state changes go through helpers, and this file's
                // changeSubmitButtonState posts to the UI thread.
                tvOk.setEnabled(false);
                new Thread(new Runnable() {
                    public void run() {
                        // Connectivity is checked at tap time, inside the worker thread.
                        if (MainApplication.isConnected) {
                            MsgWrapper.showRingProgress(pbSend, tvOk);
                            changeSubmitButtonState(false);
                            EditPaymentResponse _templist = RequestWrapper.RequestEditAccess(booking_id);
                            // A null response or a null type shows no message. The ring is still
                            // dismissed and the dialog still closes.
                            if (_templist != null && _templist.getType() != null) {
                                switch (_templist.getType()) {
                                    case success:
                                        try {
                                            // The success dialog uses the server message plus the
                                            // request_sent text. An exception from this call is
                                            // caught so the dialog still closes.
                                            MsgWrapper.MsgshowSuccessDialog(_templist.getMsg(), getResources().getString(R.string.request_sent));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case error:
                                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error), _templist.getMsg());
                                        break;
                                    default:
                                        break;
                                }
                            }

                            MsgWrapper.dismissRingProgress(pbSend, tvOk);
                            changeSubmitButtonState(true);
                            // Closes after any response, whether success, error or none.
                            DialogEdit.dismiss();
                        } else {
                            // When offline, a message is shown, Yes is re-enabled and the dialog
                            // stays open for a retry.
                            MsgWrapper.MsgNoInternetConnection();
                            changeSubmitButtonState(true);
                        }
                    }
                }).start();
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogEdit.dismiss();
            }
        });

        DialogEdit.getWindow().setContentView(v);
        DialogEdit.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogEdit.show();
        return DialogEdit;
    }

    /**
     * Posts the enabled state to the last activity's UI thread. With no last activity nothing
     * changes, and any exception is recorded to Crashlytics.
     */
    private void changeSubmitButtonState(final boolean isEnable) {
        try {
            if(MainApplication.sLastActivity!=null)
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvOk.setEnabled(isEnable);
                    }
                });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
    }
}
