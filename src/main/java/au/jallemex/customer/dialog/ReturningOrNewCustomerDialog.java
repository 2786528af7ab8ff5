/*
 * Offers three ways forward from a quote: log in, create an account, or check out as a guest. The
 * log-in and account choices merge the host's pending attributes through checkUnfinished, write
 * the shared booking list to preferences and open the matching screen. The guest choice trims
 * CustomerUtils.newBookingServicesList by the positions held in CustomerUtils.UnfinishedQuote. It
 * then posts the estimate on a worker thread and, on success, opens MakeBookingActivity. That
 * thread changes the dialog's views only through runnables posted to
 * MainApplication.sLastActivity, and isAddEdit and isBokNow are kept across recreation in the
 * saved state bundle.
 */
package au.jallemex.customer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.newbooking.NewBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.AllServicesActivity;
import au.jallemex.customer.activity.CreateAccountActivity;
import au.jallemex.customer.activity.GetQuoteActivity;
import au.jallemex.customer.activity.LoginActivity;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static au.jallemex.app.app.MainApplication.isConnected;
import static au.jallemex.app.app.MainApplication.sLastActivity;

public class ReturningOrNewCustomerDialog extends DialogFragment {
    /**
     * Views from customer_dialog_returning, bound in onCreateDialog; the guest text and its
     * progress bar swap visibility while the estimate request runs.
     */
    private TextView tv_check_out_guest, tv_create_account, tv_login;
    ProgressBar pb_load_check_out_as_guest;
    /**
     * Passed to GetQuoteActivity.saveEstimate and forwarded as the isAddEdit extra to
     * MakeBookingActivity.
     */
    private int isAddEdit;
    /**
     * When true, a successful guest checkout also finishes the hosting activity through
     * finishActivity.
     */
    private boolean isBokNow;
    /**
     * Host activity set in onAttach; it stays null unless the host is an AppCompatActivity, and
     * then checkUnfinished does nothing.
     */
    AppCompatActivity context;

    /**
     * The flags are set on fields rather than as fragment arguments; onSaveInstanceState and
     * onCreate carry them across a recreation.
     */
    public static ReturningOrNewCustomerDialog newInstance(int isAddEdit, boolean isBokNow) {
        ReturningOrNewCustomerDialog dialog = new ReturningOrNewCustomerDialog();
        dialog.setEditFlag(isAddEdit, isBokNow);
        return dialog;
    }

    public void setEditFlag(int isAddEdit, boolean isBokNow) {
        this.isAddEdit = isAddEdit;
        this.isBokNow = isBokNow;
    }

    public ReturningOrNewCustomerDialog() {
    }

    /**
     * On a recreation the no-argument constructor leaves both flags at 0 and false, so they are
     * read back from the bundle, with the current field values as the fallback when a key is
     * missing.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            isAddEdit = savedInstanceState.getInt("isAddEdit", isAddEdit);
            isBokNow = savedInstanceState.getBoolean("isBokNow", isBokNow);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("isAddEdit", isAddEdit);
        outState.putBoolean("isBokNow", isBokNow);
    }

    /**
     * Only styles the window of the dialog built in onCreateDialog: the keyboard stays hidden and
     * the window background is made transparent so the layout's own background shows. The content
     * comes from onCreateDialog, so the inherited view is returned unchanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) // The virtual keyboard is hidden until the user touches one of the view fields
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //noinspection ConstantConditions
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the dialog on MainApplication.sLastActivity rather than on getActivity(), binds the
     * three choices and sizes the window to full width and content height. Touches outside the
     * dialog do not close it.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final View view = View.inflate(getActivity(), R.layout.customer_dialog_returning, null);
        tv_check_out_guest = (TextView) view.findViewById(R.id.tv_check_out_guest);
        tv_create_account = (TextView) view.findViewById(R.id.tv_create_account);
        tv_login = (TextView) view.findViewById(R.id.tv_login);
        pb_load_check_out_as_guest = (ProgressBar) view.findViewById(R.id.pb_load_check_out_as_guest);
        final Dialog dialog = new Dialog(MainApplication.sLastActivity);
        dialog.setCanceledOnTouchOutside(false);

        // The host's pending attributes are merged first, then the booking list is written to
        // preferences and the shared flag is raised before LoginActivity opens; the guest path
        // clears this saved quote once an estimate is created.
        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                checkUnfinished();
                CustomerSharedPreferenceConstant.saveTempUnFinishedQuote(MainApplication.sLastActivity, CustomerUtils.newBookingServicesList);
                AllServicesActivity.isShownReturningOrNewCustomerDialog = true;
                intent = new Intent(MainApplication.sLastActivity, LoginActivity.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        // Same sequence as the login choice, ending at CreateAccountActivity.
        tv_create_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                checkUnfinished();
                CustomerSharedPreferenceConstant.saveTempUnFinishedQuote(MainApplication.sLastActivity, CustomerUtils.newBookingServicesList);
                AllServicesActivity.isShownReturningOrNewCustomerDialog = true;
                intent = new Intent(MainApplication.sLastActivity, CreateAccountActivity.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        tv_check_out_guest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AllServicesActivity.isShownReturningOrNewCustomerDialog = true;
                try {
                    checkUnfinished();
                    List<Integer> values = new ArrayList<>();
                    // Raw entries: getValue() is an Object cast to int, so a value that is not an
                    // Integer throws before any removal, the catch below records it, and the map
                    // is left uncleared with no request sent.
                    for (Map.Entry m : CustomerUtils.UnfinishedQuote.entrySet()) {
                        System.out.println(m.getKey() + " = " + m.getValue());

                        values.add((int) m.getValue());
                    }
                    // Each value is read as a position in newBookingServicesList and only
                    // positions below the current size are removed. They are removed from the
                    // highest down, so a removal does not shift the positions still to come.
                    Collections.sort(values, Collections.reverseOrder());
                    // For example, with positions 1 and 3 and a list of size 3, the sorted order
                    // is 3, 1: 3 is skipped as out of range and only position 1 is removed.
                    for (int value : values) {
                        if (value < CustomerUtils.newBookingServicesList.size()) {
                            CustomerUtils.newBookingServicesList.remove(value);
                        }
                    }
                    // Cleared only after the removals, so the same positions are not applied again
                    // on a later checkout.
                    CustomerUtils.UnfinishedQuote.clear();
                    // The network call runs off the UI thread; the dialog's own view changes from
                    // inside it go through showProgress, dismissProgress or runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // isConnected is read once per tap; when it is false only the
                                // no-connection message is shown and no request is made.
                                if (isConnected) {
                                    showProgress(tv_check_out_guest, pb_load_check_out_as_guest);
                                    NewBookingResponse newBookingResponse = RequestWrapper.createEstimateByCustomer(GetQuoteActivity.saveEstimate(isAddEdit));
                                    if (newBookingResponse != null && newBookingResponse.getType() != null) {
                                        switch (newBookingResponse.getType()) {
                                            case success:
                                                // The returned booking id is stored as the estimate
                                                // id; the token and customer id are copied only when
                                                // the token is non-empty, while the customer id is
                                                // saved to preferences in every success case.
                                                CustomerUtils.newBooking.setEstimate_id(newBookingResponse.getBooking_id());
                                                if (newBookingResponse.getAccessToken() != null
                                                        && !newBookingResponse.getAccessToken().equalsIgnoreCase("")) {
                                                    CustomerUtils.newBooking.setAccessToken(newBookingResponse.getAccessToken());
                                                    CustomerUtils.newBooking.setCustomer_id(newBookingResponse.getCustomer_id());
                                                }
                                                CustomerSharedPreferenceConstant.setSharedPreferenceCustomerId(MainApplication.sLastActivity, newBookingResponse.getCustomer_id());
                                                if (sLastActivity != null) {
                                                    // Starting MakeBookingActivity and dismissing happen
                                                    // on the UI thread; dismissAllowingStateLoss is used
                                                    // because this reply can arrive after the host has
                                                    // saved its state, when a plain dismiss would throw.
                                                    sLastActivity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            CustomerSharedPreferenceConstant.clearTempUnFinishedQuote(MainApplication.sLastActivity);
                                                            Intent intent = new Intent(MainApplication.sLastActivity, MakeBookingActivity.class);
                                                            intent.putExtra("isAddEdit", isAddEdit);
                                                            startActivity(intent);
                                                            ReturningOrNewCustomerDialog.this.dismissAllowingStateLoss();
                                                            if (isBokNow)
                                                                finishActivity();
                                                        }
                                                    });
                                                }
                                                break;
                                            case error:
                                                MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), "" + newBookingResponse.getMessage());
                                                dismissProgress(tv_check_out_guest, pb_load_check_out_as_guest);
                                                break;
                                        }
                                    } else {
                                        // A null response, or one without a type, gets the generic
                                        // server message; after the switch or this branch the
                                        // guest text and bar are restored.
                                        MsgWrapper.MsgWrongFromServer();
                                    }

                                    dismissProgress(tv_check_out_guest, pb_load_check_out_as_guest);

                                } else MsgWrapper.MsgNoInternetConnection();
                            } catch (Exception e) {
                                // Failures on the worker thread are only printed, unlike the outer
                                // catch, which also records them to Crashlytics.
                                e.printStackTrace();
                            }
                        }
                    }).start();

                } catch (Exception e) {
                    // Covers the synchronous part of the guest tap: checkUnfinished, the casts and
                    // the removals.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
        // requestFeature must come before setContentView, as Android rejects feature requests once
        // content is set.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Both onAttach overloads keep the host only when it is an AppCompatActivity; the Activity
     * form is the older framework callback.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity)
            this.context = (AppCompatActivity) context;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AppCompatActivity)
            this.context = (AppCompatActivity) activity;
    }

    /*finishes the hosting activity (or its parent's result) with RESULT_OK*/
    public void finishActivity() {
        // Relies on context set in onAttach. The result intent carries no extras, only RESULT_OK,
        // and finish() closes the host even when the result went to its parent.
        Intent returnIntent = new Intent();
        if (context.getParent() == null) {
            context.setResult(Activity.RESULT_OK, returnIntent);
        } else {
            context.getParent().setResult(Activity.RESULT_OK, returnIntent);
        }
        context.finish();
    }

    /**
     * Hides the action and shows its bar on the UI thread of sLastActivity, because it is called
     * from the worker thread; if sLastActivity is null nothing changes.
     */
    private void showProgress(final TextView action, final ProgressBar progressBar) {
        if (sLastActivity != null) {
            sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        action.setVisibility(GONE);
                        progressBar.setVisibility(VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reverse of showProgress: the action comes back and the bar hides. Errors in the posted
     * runnable are only printed.
     */
    private void dismissProgress(final TextView action, final ProgressBar progressBar) {
        if (sLastActivity != null) {
            sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        action.setVisibility(VISIBLE);
                        progressBar.setVisibility(GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Acts only when the host is GetQuoteActivity: appends attributesForSaving to
     * attributesListFinal, sets that list and showInEstimateAttributeIds on the host's
     * bookingService, then calls the host's own checkUnfinished.
     */
    private void checkUnfinished() {
        if (context != null && context instanceof GetQuoteActivity) {
            ((GetQuoteActivity) context).attributesListFinal.addAll(((GetQuoteActivity) context).attributesForSaving);
            ((GetQuoteActivity) context).bookingService.setServiceAttributeList(((GetQuoteActivity) context).attributesListFinal);
            ((GetQuoteActivity) context).bookingService.setShowInEstimateAttributeIds(((GetQuoteActivity) context).showInEstimateAttributeIds);
            ((GetQuoteActivity) context).checkUnfinished();
        }
    }
}
