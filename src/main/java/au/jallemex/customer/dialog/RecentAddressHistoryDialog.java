/*
 * Shows the stored recent place searches as a vertical list in a full-screen dialog. getInstance
 * stores the add/edit mode and place type through setData. onCreateDialog builds the header, wires
 * both back controls to close the dialog and calls getHistoryList. getHistoryList loads every
 * CustomerPlaceHistory row and hands the rows, the mode, the place type and this fragment to a
 * NewServiceAddressAdapter. Touching outside also closes the dialog.
 */
package au.jallemex.customer.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.adapter.NewServiceAddressAdapter;
import au.jallemex.customer.db.CustomerPlaceHistory;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

import java.util.List;

public class RecentAddressHistoryDialog extends DialogFragment {
    /**
     * Assigned in onCreateDialog; getHistoryList depends on it being set first.
     */
    RecyclerView rv_recent_history;
    /**
     * Set only through setData, so these are null after the system recreates the dialog.
     */
    String postalCode, place_type;
    /**
     * Passed unchanged to the adapter.
     */
    int isAddEdit;

    public RecentAddressHistoryDialog() {

    }

    public static DialogFragment getInstance(String postalCode, int isAddEdit, String place_type) {
        RecentAddressHistoryDialog fragment = new RecentAddressHistoryDialog();
        fragment.setData(postalCode, isAddEdit, place_type);
        return fragment;
    }

    public void setData(String postalCode, int isAddEdit, String place_type) {
        this.postalCode = postalCode;
        this.isAddEdit = isAddEdit;
        this.place_type = place_type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is already the dialog from onCreateDialog, which DialogFragment creates
        // before this runs.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        @SuppressLint("InflateParams") final View root = View.inflate(getActivity(), R.layout.customer_activity_all_place_history, null);

        rv_recent_history = root.findViewById(R.id.rv_recent_history);
        IconTextView ta_back = root.findViewById(R.id.ta_back);
        TextView tv_back = root.findViewById(R.id.tv_back);
        IconTextView ta_search = root.findViewById(R.id.ta_search);
        // The search icon in the shared layout is hidden, and the header text is replaced with the
        // recent-searches title.
        ta_search.setVisibility(View.GONE);

        tv_back.setText(R.string.recent_searches);
        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MainApplication.sLastActivity, LinearLayoutManager.VERTICAL, false);
        // Tells the list that its own size does not change with the adapter contents, so item
        // changes need no full relayout.
        rv_recent_history.setHasFixedSize(true);
        rv_recent_history.setLayoutManager(linearLayoutManager);
        // Must follow the layout manager setup; the history is loaded synchronously before the
        // dialog is returned.
        getHistoryList();

        // Tapping the header text closes the dialog in the same way as the back icon.
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        dialog.setCanceledOnTouchOutside(true);
        // requestFeature must come before setContentView below, because Android rejects feature
        // requests once content is set.
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(root);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Reads all place history rows at call time. On any exception it prints the error, reports it
     * to Crashlytics and leaves the list without an adapter, so no rows are shown.
     */
    private void getHistoryList() {
        try {
            List<CustomerPlaceHistory> customerPlaceHistories = CustomerPlaceHistory.getAllCustomerPlaceHistory();
            // The first argument is null and this fragment is passed last, which gives the adapter
            // a reference to the dialog.
            NewServiceAddressAdapter newServiceAddressAdapter = new NewServiceAddressAdapter(null, customerPlaceHistories, MainApplication.sLastActivity, isAddEdit, place_type, this);
            rv_recent_history.setAdapter(newServiceAddressAdapter);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


}
