/*
 * Shows the confirmation screen after a booking is made, taking the booking number from
 * MakeBookingActivity.bokNo and the contact email from CustomerUtils.newBooking. Both are static
 * state shared with other screens. setData fills the views and attaches the actions: sending the
 * confirmation to an address typed in a dialog, opening the FAQ, starting another booking, or
 * leaving for the customer's bookings. setData runs from onViewCreated and again from refresh,
 * which first resets the completed booking. While resumed inside MakeBookingActivity, the fragment
 * hides that activity's next and previous arrows.
 */
package au.jallemex.customer.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.AllCategoriesActivity;
import au.jallemex.customer.activity.FAQActivity;
import au.jallemex.customer.activity.LoginWithBookingNumber;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.activity.SearchAddressOnMapActivity;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

public class CompleteBookingFragment extends Fragment {

    /**
     * Root view set in onCreateView. setData looks up its views through it, and the snackbars of
     * the email dialog use it as their anchor.
     */
    View viewLayout;
    String email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewLayout = inflater.inflate(R.layout.customer_fragment_complete_booking, container, false);
        return viewLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setData depends on viewLayout, which onCreateView has already set by the time this runs.
        setData();
    }

    /**
     * Every call looks the views up again and replaces their listeners, so calling it a second
     * time rebuilds the screen from the current static state instead of adding handlers twice.
     */
    private void setData() {

        // Booking Number
        final TextView tv_booking_num = (TextView) viewLayout.findViewById(R.id.tv_booking_num);

        // Confirmation Email
        final TextView tv_email = viewLayout.findViewById(R.id.tv_email);

        // Send to another email
        final TextView tv_send_another_email = viewLayout.findViewById(R.id.tv_send_another_email);

        // Read FAQ
        final TextView tv_readFAQ = (TextView) viewLayout.findViewById(R.id.tv_readFAQ);

        // Go to my booking
        final TextView btn_go_to_my_booking = (TextView) viewLayout.findViewById(R.id.btn_go_to_my_booking);

        // Make another booking
        final TextView btn_make_another_booking = (TextView) viewLayout.findViewById(R.id.btn_make_another_booking);

        // Booking Confirmation
        final TextView tv_booking_confirmation = (TextView) viewLayout.findViewById(R.id.tv_booking_confirmation);

        tv_booking_num.setText(MakeBookingActivity.bokNo);

        // An email counts only when its trimmed text is not empty, so "   " is treated as no
        // email. With an email, the address and the confirmation line are shown and the link
        // offers to send to another address. Without one, both are hidden and the link offers to
        // send a confirmation email.
        if (CustomerUtils.newBooking.getEmail1() != null && !CustomerUtils.newBooking.getEmail1().trim().isEmpty()) {
            tv_email.setVisibility(View.VISIBLE);
            tv_booking_confirmation.setVisibility(View.VISIBLE);
            tv_send_another_email.setText(getString(R.string.send_to_another_email));
            tv_email.setText(CustomerUtils.newBooking.getEmail1());
        } else {
            tv_email.setVisibility(View.GONE);
            tv_booking_confirmation.setVisibility(View.GONE);
            tv_send_another_email.setText(getString(R.string.send_confirmation_email));
        }

        tv_send_another_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBookingConfirmationAsEmail();
            }
        });

        tv_readFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent faq =
                        new Intent(MainApplication.sLastActivity, FAQActivity.class);
                // The FAQ screen receives the customer id from CustomerUtils.response, not from
                // the new booking.
                faq.putExtra("customer_id", CustomerUtils.response.getCustomerId());
                startActivity(faq);
            }
        });
        btn_make_another_booking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeAnotherBooking();
            }
        });
        btn_go_to_my_booking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                try {
                    // The email is read before the reset call, so the value passed to the login
                    // screen comes from the booking as it stood before that call.
                    final String user_email = CustomerUtils.newBooking.getEmail1();

                    // Reset the completed booking
                    CustomerUtils.resetCompleteBookingWithCustomer();

                    // Check sharedpreference
                    if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.getContext())) {
                        Intent customerProfileIntent = new Intent(getActivity(), MenuItemsActivity.class);
                        customerProfileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(customerProfileIntent);
                    } else {
                        intent = new Intent(getActivity(), LoginWithBookingNumber.class);
                        // Above API 23 the back stack is cleared through NEW_TASK and CLEAR_TASK
                        // on the intent. At API 23 and below the flags are not set, and
                        // finishAffinity on the last activity is called after the new screen has
                        // been started.
                        if (Build.VERSION.SDK_INT > 23) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }
                        intent.putExtra("bokNo", MakeBookingActivity.bokNo);
                        intent.putExtra("email", user_email);
                        if (getActivity() != null) {
                            getActivity().startActivity(intent);
                        }
                        if (Build.VERSION.SDK_INT <= 23) {
                            MainApplication.sLastActivity.finishAffinity();
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    /**
     * Needs a connection and a street that is not null and differs from the enter_location
     * placeholder text. A street still showing that placeholder opens the unknown-place dialog.
     * Offline, only the no-connection message appears.
     */
    public void makeAnotherBooking() {
        if (MainApplication.isConnected) {
            if (MakeBookingActivity.street != null && !MakeBookingActivity.street.equalsIgnoreCase(getString(R.string.enter_location))) {

                // The booking's start time is set to 0 before the categories screen opens, and
                // isAddEdit 0 goes with the intent.
                CustomerUtils.newBooking.setStartTime(0L);

                Intent intent = new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class);
                intent.putExtra("isAddEdit", 0);
                startActivity(intent);

            } else {
                // Unknown place
                showUnknownPlaceDialog();
            }
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * The dialog is built on the UI thread of MainApplication.sLastActivity and cannot be
     * cancelled, so the user must pick a button. Dismiss finishes that activity. View area opens
     * the map search when online and shows the offline-payments message otherwise.
     */
    private void showUnknownPlaceDialog() {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                        builder.setTitle(MainApplication.sLastActivity.getString(R.string.apologies));
                        builder.setMessage(MainApplication.sLastActivity.getString(R.string.apologies_msg));
                        builder.setPositiveButton(MainApplication.sLastActivity.getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MainApplication.sLastActivity.finish();
                            }
                        });
                        builder.setNegativeButton(MainApplication.sLastActivity.getResources().getString(R.string.view_area), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (MainApplication.isConnected) {
                                    final Intent intent = new Intent(MainApplication.sLastActivity, SearchAddressOnMapActivity.class);
                                    intent.putExtra("isAddEdit", 0);
                                    startActivity(intent);

                                } else {
                                    MsgWrapper.MsgInternetIsOfflinePayments();
                                }
                            }
                        });
                        // display the alert dialog
                        builder.setCancelable(false);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Reuses the reset-password dialog layout with a new title. Save checks the address, disables
     * and greys itself while sending, and sends from a worker thread. An error from the server, no
     * response or an exception all make Save active again.
     */
    private void sendBookingConfirmationAsEmail() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            @SuppressLint("InflateParams") View v = View.inflate(getActivity(), R.layout.customer_dialog_reset_password, null);
            final TextInputLayout tin_current_email = v.findViewById(R.id.tin_current_email);
            final EditText ed_current_email = v.findViewById(R.id.ed_current_email);
            final TextView tv_save = v.findViewById(R.id.tv_save);
            TextView tv_cancel = v.findViewById(R.id.tv_cancel);
            TextView tv_title = v.findViewById(R.id.tv_title);
            final ProgressBar pb_loading = v.findViewById(R.id.pb_loading);

            // The view is given to the already created dialog before show is called at the end of
            // this method.
            final AlertDialog dialog = builder.create();
            dialog.setView(v);
            tv_title.setText(MainApplication.sLastActivity.getString(R.string.booking_confirmation_as_email));

            if (email != null) {
                ed_current_email.setText(email);
            }

            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerUtils.hideMyKeyboard(v);
                    dialog.dismiss();
                }
            });

            tv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The blank check uses the trimmed text, while validation and sending use the
                    // text as typed. An empty field shows email_is_empty, and a non-empty invalid
                    // one shows invalid_email_address.
                    if (!ed_current_email.getText().toString().trim().equalsIgnoreCase("")) {
                        if (CustomerUtils.isValidEmail(ed_current_email.getText().toString())) {
                            tin_current_email.setError(null);
                            tin_current_email.setErrorEnabled(false);
                            tv_save.setEnabled(false);
                            tv_save.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_d6));
                            final String current_email = ed_current_email.getText().toString();
                            if (MainApplication.isConnected) {
                                // The request runs off the main thread. Views are touched from it
                                // only through MsgWrapper calls and runOnUiThread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            MsgWrapper.showRingProgress(pb_loading, tv_save);
                                            // The confirmation is requested for
                                            // MakeBookingActivity.booking_id, sent to the address
                                            // typed in the dialog.
                                            MsgTypeResponse msgTypeResponse = RequestWrapper.sendBookingConfirmationAsEmail(MakeBookingActivity.booking_id, current_email);
                                            if (msgTypeResponse != null) {
                                                // Success is recognised only by this exact server
                                                // message, compared case-insensitively, and closes
                                                // the dialog. Any other message re-enables the save
                                                // button and shows that message.
                                                if (msgTypeResponse.getMsg().equalsIgnoreCase("Sent Successfully")) {
                                                    MsgWrapper.showSnackBar(viewLayout, msgTypeResponse.getMsg());
                                                    dialog.dismiss();
                                                } else {
                                                    MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                                    // Re-enabling Save and showing the server's message
                                                    // run on the UI thread because this code is on the
                                                    // worker thread.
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
                                                // With no response, the progress indicator is
                                                // hidden and Save enabled again. The dialog stays
                                                // open.
                                                MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                                enableSaveButton(tv_save);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                            MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                            enableSaveButton(tv_save);
                                        }
                                    }
                                }).start();
                            } else {
                                MsgWrapper.MsgNoInternetConnection();
                            }
                            // The keyboard is hidden once a valid address has been taken, whether
                            // or not a connection was there.
                            CustomerUtils.hideMyKeyboard(v);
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
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Posted to the UI thread because its callers run on the worker thread. It brings back
     * colorPrimary in place of the grey set when Save was pressed.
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
     * Resets the completed booking through CustomerUtils, then rebuilds the views from the updated
     * static state. It needs onCreateView to have run, since setData reads viewLayout.
     */
    public void refresh() {
        CustomerUtils.resetCompleteBooking();
        setData();
    }

    @Override
    public void onResume() {
        // The arrows are hidden each time the fragment resumes, so they stay hidden when the user
        // comes back to this screen from another one.
        if (getActivity() != null && getActivity() instanceof MakeBookingActivity) {
            ((MakeBookingActivity) getActivity()).hideNextArrow();
            ((MakeBookingActivity) getActivity()).hidePrevArrow();
        }
        super.onResume();
    }
}
