/*
 * Shows the last screen of the booking flow. It reads the booking number and ids from static
 * fields on MakeBookingActivity and the email from the shared Utils.newBooking, so that state must
 * still be set when the view is created. setData fills the views and wires up three actions: open
 * the new booking's details, start another booking at customer search, or send the confirmation by
 * email. The email is sent through a dialog whose request runs on a worker thread. Above API 23
 * the next activity clears the task through intent flags; on 23 and below the last activity's
 * affinity is finished instead.
 */
package au.jallemex.app.fragment.newbooking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.activity.newbooking.SearchOrCreateCustomerActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CompleteBookingFragment extends Fragment {

    /**
     * Prefills the dialog's email field when it is non-null. No method in this class assigns it,
     * so otherwise the field starts empty.
     */
    String email;
    /**
     * Root view kept from onCreateView. setData and the snackbars find views through it, so
     * setData must not run before onCreateView.
     */
    View viewLayout;

    public CompleteBookingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        viewLayout = inflater.inflate(R.layout.customer_fragment_complete_booking, container, false);

        return viewLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setData runs here rather than in onCreate because it needs the views inflated in
        // onCreateView.
        setData();
    }

    private void setData() {
        TextView tvBookingNum = viewLayout.findViewById(R.id.tv_booking_num);
        TextView tvEmail = viewLayout.findViewById(R.id.tv_email);
        TextView tvSendAnotherEmail = viewLayout.findViewById(R.id.tv_send_another_email);
        TextView tvReadFaq = viewLayout.findViewById(R.id.tv_readFAQ);
        TextView btnGoToMyBooking = viewLayout.findViewById(R.id.btn_go_to_my_booking);
        TextView btnMakeAnotherBooking = viewLayout.findViewById(R.id.btn_make_another_booking);
        TextView tvBookingConfirmation = viewLayout.findViewById(R.id.tv_booking_confirmation);
        TextView tvQuestionTitle = viewLayout.findViewById(R.id.tv_question_title);
        tvQuestionTitle.setVisibility(View.GONE);
        tvReadFaq.setVisibility(View.GONE);
        // The booking number is a static field on MakeBookingActivity, not a fragment argument, so
        // it shows whatever the host last stored.
        tvBookingNum.setText(MakeBookingActivity.bokNo);

        // A non-null, non-blank email1 shows the address and the confirmation text, and the link
        // offers to send to another address. A null or whitespace-only value hides both, and the
        // link offers to send the confirmation instead.
        if (Utils.newBooking.getEmail1() != null && !Utils.newBooking.getEmail1().trim().isEmpty()) {
            tvEmail.setVisibility(View.VISIBLE);
            tvBookingConfirmation.setVisibility(View.VISIBLE);
            tvSendAnotherEmail.setText(getString(R.string.send_to_another_email));
            tvEmail.setText(Utils.newBooking.getEmail1());
        } else {
            tvEmail.setVisibility(View.GONE);
            tvBookingConfirmation.setVisibility(View.GONE);
            tvSendAnotherEmail.setText(getString(R.string.send_confirmation_email));
        }

        tvSendAnotherEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBookingConfirmationAsEmail();
            }
        });

        try {
            // Lower-cases the label, swaps "booking" for the mode value, and lets setAllCaps
            // restore capitals. For example, "Make another booking" with the value "invoice"
            // becomes "make another invoice", shown as "MAKE ANOTHER INVOICE". If replace throws,
            // for example on a null value, setText is skipped and the original label stays.
            btnMakeAnotherBooking.setText(btnMakeAnotherBooking.getText().toString().toLowerCase().replace("booking", Utils.newBooking.getIsBookingInvoiceEstimate()));
            btnMakeAnotherBooking.setAllCaps(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        btnMakeAnotherBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeAnotherBooking();

            }
        });

        btnGoToMyBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The reset runs before the intent is built. booking_id is read afterwards
                    // from MakeBookingActivity's static field.
                    Utils.resetCompleteBookingWithCustomer();
                    Intent intent = new Intent(getActivity(), BookingDetailesActivityNew.class);

                    // Either this flag pair or the finishAffinity call at 122 removes the booking
                    // screens, so Back from the details screen cannot return into the finished
                    // flow.
                    if (Build.VERSION.SDK_INT > 23) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    // booking_id is a String. parseInt throws on a null or non-numeric value; the
                    // catch below logs it to Crashlytics, and no navigation happens.
                    intent.putExtra("bookingID", Integer.parseInt(MakeBookingActivity.booking_id));

                    intent.putExtra("isNewBooking", true);

                    if (getActivity() != null) {
                        getActivity().startActivity(intent);
                    }
                    if (Build.VERSION.SDK_INT <= 23) {
                        MainApplication.sLastActivity.finishAffinity();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Passes the booking, invoice or estimate mode on, so the new flow starts in the same mode.
     * The task is cleared the same way as in the go-to-booking handler. Unlike that handler, this
     * method has no reset call and no try/catch.
     */
    public void makeAnotherBooking() {
        Intent intent = new Intent(getActivity(), SearchOrCreateCustomerActivity.class);
        intent.putExtra("isBookingInvoiceEstimate", Utils.newBooking.getIsBookingInvoiceEstimate());
        if (Build.VERSION.SDK_INT > 23) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        if (getActivity() != null) {
            getActivity().startActivity(intent);
        }
        if (Build.VERSION.SDK_INT <= 23) {

            MainApplication.sLastActivity.finishAffinity();
        }
    }

    /**
     * Reuses the reset-password dialog layout under a confirmation title. Save checks the input:
     * blank shows "email is empty", a malformed address shows "invalid email", and a valid one
     * disables and greys Save before sending. Any exception while building the dialog is logged,
     * and no dialog appears.
     */
    private void sendBookingConfirmationAsEmail() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = View.inflate(getActivity(), R.layout.customer_dialog_reset_password, null);
            TextInputLayout tin_current_email = view.findViewById(R.id.tin_current_email);
            final EditText ed_current_email = view.findViewById(R.id.ed_current_email);
            final TextView tv_save = view.findViewById(R.id.tv_save);
            TextView tv_cancel = view.findViewById(R.id.tv_cancel);
            final TextView tv_title = view.findViewById(R.id.tv_title);
            final ProgressBar pb_loading = view.findViewById(R.id.pb_loading);
            final AlertDialog dialog = builder.create();
            dialog.setView(view);

            tv_title.setText(MainApplication.sLastActivity.getString(R.string.booking_confirmation_as_email));

            if (email != null)
                ed_current_email.setText(email);

            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.hideMyKeyboard(v);
                    dialog.dismiss();
                }
            });
            tv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The blank check trims the input, but the validity check at 184 and the
                    // address sent at 189 use the untrimmed text.
                    if (!ed_current_email.getText().toString().trim().equalsIgnoreCase("")) {
                        if (Utils.isValidEmail(ed_current_email.getText().toString())) {
                            tin_current_email.setError(null);
                            tin_current_email.setErrorEnabled(false);
                            tv_save.setEnabled(false);
                            tv_save.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_d6));
                            final String current_email = ed_current_email.getText().toString();
                            // When connectivity is false, only the no-internet message is shown,
                            // and no request starts.
                            if (MainApplication.isConnected) {
                                // The request runs off the main thread. Any view change from here
                                // goes through runOnUiThread, enableSaveButton or the MsgWrapper
                                // helpers.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            MsgWrapper.showRingProgress(pb_loading, tv_save);
                                            final MsgTypeResponse msgTypeResponse = RequestWrapper.sendBookingConfirmationAsEmail(MakeBookingActivity.booking_id, current_email);

                                            if (msgTypeResponse != null) {
                                                // Success is recognised only by the message text
                                                // "Sent Successfully", compared ignoring case, and
                                                // closes the dialog. Any other message is shown and
                                                // Save is re-enabled, so the user can retry with the
                                                // dialog still open. A null message throws and is
                                                // handled by the catch below.
                                                if (msgTypeResponse.getMsg().equalsIgnoreCase("Sent Successfully")) {
                                                    MsgWrapper.showSnackBar(viewLayout, msgTypeResponse.getMsg());
                                                    dialog.dismiss();
                                                } else {
                                                    MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            tv_save.setEnabled(true);
                                                            tv_save.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                                                            MsgWrapper.showSnackBar(viewLayout, msgTypeResponse.getMsg());
                                                        }
                                                    });
                                                }
                                            } else {
                                                // A null response stops the spinner and re-enables
                                                // Save, and the dialog stays open.
                                                MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                                enableSaveButton(tv_save);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                            enableSaveButton(tv_save);
                                        }
                                    }
                                }).start();
                            } else MsgWrapper.MsgNoInternetConnection();
                            // The keyboard is hidden whether or not a request was started.
                            Utils.hideMyKeyboard(v);

                        } else {
                            tin_current_email.setErrorEnabled(true);
                            tin_current_email.setError(MainApplication.sLastActivity.getString(R.string.invalid_email_address));
                        }
                    } else {
                        tin_current_email.setError(MainApplication.sLastActivity.getString(R.string.email_is_empty));
                        tin_current_email.setErrorEnabled(true);
                    }
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Restores Save's enabled state and primary colour on the UI thread, because its callers run
     * on the worker thread.
     */
    private void enableSaveButton(final TextView tvSave) {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvSave.setEnabled(true);
                tvSave.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Resets the shared booking state, then rebuilds the screen from it. This requires viewLayout,
     * so call it only after onCreateView.
     */
    public void refresh() {
        Utils.resetCompleteBooking();
        this.setData();
    }

    @Override
    public void onResume() {

        // Both arrows are hidden because this is the final step and there is nowhere to navigate
        // to.
        if (getActivity() != null && getActivity() instanceof MakeBookingActivity) {
            ((MakeBookingActivity) getActivity()).hideNextArrow();
            ((MakeBookingActivity) getActivity()).hidePrevArrow();
        }

        super.onResume();
    }
}
