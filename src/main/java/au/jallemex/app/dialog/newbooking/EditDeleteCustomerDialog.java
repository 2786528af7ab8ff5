/*
 * Shows a two-item list in which index 0 edits and index 1 deletes. Delete opens a second
 * confirming dialog, checks for a connection when the user confirms, and runs the request on a
 * background thread. The answer is posted to the activity's UI thread, where a non-null,
 * authorized success response goes to onSuccessDeleted with the position and message. Any other
 * response goes to onErrorDeleted with the server's message, a null response with the generic
 * error string, and an exception thrown by the request only gets logged and reported.
 */
package au.jallemex.app.dialog.newbooking;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.CreateCustomerActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.OnDeleteCustomer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Edit or delete one customer of the customer search. Edit opens the customer screen in edit mode
 * for a result with EDIT_CUSTOMER_DIALOG_REQUEST; delete asks again, then removes the customer on
 * the server and reports the list position back through OnDeleteCustomer. The activity and
 * callback are set only through newInstance, so a dialog the system recreates without them closes
 * at once.
 */
public class EditDeleteCustomerDialog extends DialogFragment {

    /**
     * Set on the edit screen's launch so the activity can tell this result apart when it comes
     * back.
     */
    public static final int EDIT_CUSTOMER_DIALOG_REQUEST = 239;

    private Activity activity;
    private int customer_id;
    private int position;
    private OnDeleteCustomer onDeleteCustomer;

    public static DialogFragment newInstance(Activity activity, int customer_id, int position, OnDeleteCustomer onDeleteCustomer) {
        EditDeleteCustomerDialog dialog = new EditDeleteCustomerDialog();
        dialog.setData(activity, customer_id, position, onDeleteCustomer);
        return dialog;
    }

    public void setData(Activity activity, int customer_id, int position, OnDeleteCustomer onDeleteCustomer) {
        this.activity = activity;
        this.customer_id = customer_id;
        this.position = position;
        this.onDeleteCustomer = onDeleteCustomer;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A saved state with no activity means the system rebuilt the dialog without setData, so
        // it closes and returns the base dialog so that a dialog is still returned.
        if (savedInstanceState != null && activity == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        // The order must match the click handler: index 0 edits, the other deletes.
        CharSequence[] actions = new CharSequence[]{getString(R.string.edit_customer), getString(R.string.delete)};
        return new AlertDialog.Builder(activity)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        if (which == 0) {
                            // The edit screen reads the edit flag and the customer id from these
                            // extras.
                            Intent intent = new Intent(activity, CreateCustomerActivity.class);
                            intent.putExtra("isEdit", true);
                            intent.putExtra("customer_id", customer_id);
                            // Started from the activity, not the fragment, so the result goes to
                            // the activity.
                            activity.startActivityForResult(intent, EDIT_CUSTOMER_DIALOG_REQUEST);
                        } else {
                            confirmDelete();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void confirmDelete() {
        // Shown directly with show() on the activity, not as a fragment, so it is not rebuilt
        // after recreation.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_customer_question)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Connectivity is checked when the user confirms, not when the first list
                        // opens.
                        if (MainApplication.isConnected) {
                            deleteCustomer();
                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void deleteCustomer() {
        // The network request runs off the main thread; the dialog keeps no handle to the thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final MsgTypeResponse response = RequestWrapper.deleteCustomer(customer_id);
                    // Results go back through the activity's UI thread, so the callbacks run on
                    // the main thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With no callback, the result is dropped.
                            if (onDeleteCustomer == null)
                                return;
                            // Success needs all three: a response, an authorized session and a
                            // success message type.
                            if (response != null && response.isAuthrezed() && response.getType() == Utils.MessageType.success) {
                                onDeleteCustomer.onSuccessDeleted(position, response.getMsg());
                            } else if (response != null) {
                                onDeleteCustomer.onErrorDeleted(response.getMsg());
                            } else {
                                onDeleteCustomer.onErrorDeleted(activity.getString(R.string.Error));
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failed request calls neither callback, so the caller gets no answer at
                    // all.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
    }
}
