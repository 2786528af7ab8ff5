/*
 * Lists account-type strings in a dialog, where an AccountTypeAdapter handles the user's choice.
 * newInstance stores the list, the reset-password flag and the email in fields. onAttach records
 * the host as an OnSelectAccount listener when it implements that interface. onCreateDialog then
 * builds a Dialog around a RecyclerView and hands the adapter the list, the listener, the dialog
 * itself and the reset-password values. Because the adapter reads these fields when it is built,
 * setData and attachment have to happen before onCreateDialog.
 */
package au.jallemex.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.adapter.AccountTypeAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.OnSelectAccount;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

public class MultipleRolesInSameCompanyDialog extends DialogFragment {


    /**
     * Passed unchanged to the adapter, which shows its entries.
     */
    private List<String> account_type;
    private AccountTypeAdapter accountTypeAdapter;
    private RecyclerView rv_type;
    Dialog dialog;
    private LinearLayoutManager llm;
    private boolean is_reset_password;
    private String email_reset_password;
    /**
     * Stays null when the host does not implement OnSelectAccount, and the adapter then receives
     * null.
     */
    private OnSelectAccount listener;

    /**
     * Created in the constructor so that onCreateDialog can give it to the RecyclerView.
     */
    public MultipleRolesInSameCompanyDialog() {
        llm = new LinearLayoutManager(getActivity());
    }

    public static MultipleRolesInSameCompanyDialog newInstance(List<String> account_type, boolean is_reset_password, String email_reset_password) {

        MultipleRolesInSameCompanyDialog f = new MultipleRolesInSameCompanyDialog();
        f.setData(account_type, is_reset_password, email_reset_password);
        return f;
    }

    public void setData(List<String> account_type, boolean is_reset_password, String email_reset_password) {
        this.account_type = account_type;
        this.is_reset_password = is_reset_password;
        this.email_reset_password = email_reset_password;
    }

    /**
     * Both onAttach overloads run the same check, so the listener is set whichever one the
     * framework calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The instanceof check skips a host without the interface instead of failing. Any
            // exception is reported to Crashlytics and printed.
            if (activity instanceof OnSelectAccount) {
                listener = (OnSelectAccount) activity;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof OnSelectAccount) {
                listener = (OnSelectAccount) context;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Clears the window background, so only the content view draws.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The content is set on the dialog window in onCreateDialog, not returned from here.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_multiple_roles_in_same_company, null);
        // The Dialog uses the application's last recorded activity as its context, not this
        // fragment's host.
        dialog = new Dialog(MainApplication.sLastActivity);
        rv_type = view.findViewById(R.id.rv_account_type);
        rv_type.setLayoutManager(llm);
        // The dialog is passed in with the listener and reset-password values, so the adapter
        // decides what a selection does.
        accountTypeAdapter = new AccountTypeAdapter(account_type, listener, dialog, is_reset_password, email_reset_password);
        rv_type.setAdapter(accountTypeAdapter);
        dialog.setCanceledOnTouchOutside(true);
        // requestFeature has to come before setContentView. Calling it after the content is set
        // throws, so this order matters.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setContentView(view);
        // The dialog is full width and its height wraps the list.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

}
