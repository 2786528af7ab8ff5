/*
 * getInstance stores the company list directly on the instance, and onAttach picks up the host as
 * the listener. onCreateDialog turns the list into item labels in the same order. A tap maps the
 * tapped index back to its company, closes the dialog and then calls the listener on a new thread.
 */
package au.jallemex.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.interfaces.OnSelectedCompany;

import java.util.ArrayList;

/**
 * Lists the companies a login belongs to. Picking one hands its id and the user's role there to
 * the host's OnSelectedCompany, on a worker thread because the host logs in from it.
 */
public class DialogSelectCompany extends DialogFragment {

    /**
     * The list starts empty, so a dialog built without setData shows no items.
     */
    private ArrayList<LoginResponse.CompanyResult> companyResults = new ArrayList<>();
    private OnSelectedCompany listener;

    public static DialogSelectCompany getInstance(ArrayList<LoginResponse.CompanyResult> companyResults) {
        DialogSelectCompany dialogSelectCompany = new DialogSelectCompany();
        dialogSelectCompany.setData(companyResults);
        return dialogSelectCompany;
    }

    /**
     * The list passed in is kept by reference; it is not copied.
     */
    public void setData(ArrayList<LoginResponse.CompanyResult> companyResults) {
        this.companyResults = companyResults;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSelectedCompany) {
            listener = (OnSelectedCompany) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnSelectedCompany) {
            listener = (OnSelectedCompany) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each company result is a CharSequence of the company name, so the list shows the names.
        CharSequence[] companies = companyResults.toArray(new CharSequence[0]);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_company)
                .setItems(companies, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // which is the tapped row's index. toArray keeps the list order, so the
                        // same index finds the matching company.
                        final LoginResponse.CompanyResult companyResult = companyResults.get(which);
                        dialogInterface.dismiss();
                        // Without a listener, a pick only closes the dialog.
                        if (listener != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSelectedCompany(companyResult.getCompany_id(), companyResult.getRole_name());
                                }
                            }).start();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
