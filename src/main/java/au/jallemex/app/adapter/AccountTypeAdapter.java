/*
 * Shows a list of account-type strings as tappable rows, each labelled with the login_as string
 * followed by the type. Tapping a row reports the chosen type to the OnSelectAccount listener and
 * then dismisses the dialog passed in. The is_reset_password flag, fixed at construction, picks
 * which listener method receives the choice, and only the reset-password path also forwards the
 * stored email. Rows are inflated from MainApplication.sLastActivity, so that activity must be set
 * before the list is laid out.
 */
package au.jallemex.app.adapter;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.OnSelectAccount;

import java.util.List;

public class AccountTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private List<String> account_type;
    private OnSelectAccount listener;
    Dialog dialog;
    private boolean is_reset_password;
    private String email_reset_password;


    public AccountTypeAdapter(List<String> account_type, OnSelectAccount listener, Dialog dialog, boolean is_reset_password, String email_reset_password) {
        this.account_type = account_type;
        this.listener = listener;
        this.dialog = dialog;
        this.is_reset_password = is_reset_password;
        this.email_reset_password = email_reset_password;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.item_account_type_adapter, parent, false);
        return new DetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position is read once at bind time and captured by the click listener below. Each
        // rebind installs a new listener, so a recycled row reports the item it currently shows.
        final int item = holder.getAdapterPosition();
        DetailsViewHolder detailsHolder = (DetailsViewHolder) holder;
        final String selectedAccount = account_type.get(item);
        detailsHolder.tv_account_type.setText(MainApplication.getContext().getString(R.string.login_as) + " " + selectedAccount);


        detailsHolder.ll_account_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!is_reset_password) {
                    listener.selectAccount(account_type.get(item));
                } else {
                    listener.selectAccountForResetPassword(account_type.get(item), email_reset_password);
                }

                // The dialog is dismissed after the listener call, so the listener runs while the
                // dialog is still showing.
                dialog.dismiss();

            }
        });

    }

    @Override
    public int getItemCount() {
        return account_type.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_account_type;
        private LinearLayout ll_account_type;

        private DetailsViewHolder(View view) {
            super(view);

            tv_account_type = view.findViewById(R.id.tv_account_type);
            ll_account_type = view.findViewById(R.id.ll_account_type);

        }
    }
}
