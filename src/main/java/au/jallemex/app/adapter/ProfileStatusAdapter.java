/*
 * Shows selectable statuses in a dialog, each as a coloured icon and a name, and reports the one
 * the user picks. The caller supplies the status list, a ChangeStatusListener and the dialog the
 * list sits in. Tapping a row passes that row's StatusItems to the listener and then dismisses the
 * dialog, so the listener runs while the dialog is still open.
 */
package au.jallemex.app.adapter;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.StatusItems;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
import au.jallemex.app.interfaces.ChangeStatusListener;

import java.util.ArrayList;

public class ProfileStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<StatusItems> status;
    private ChangeStatusListener listener;
    /**
     * The adapter never creates or shows this dialog; it only dismisses it after a row is tapped.
     */
    Dialog dialog;
    public ProfileStatusAdapter(ArrayList<StatusItems> status,ChangeStatusListener listener,Dialog dialog) {
        this.status = status;
        this.listener=listener;
        this.dialog=dialog;

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflation uses the activity held in MainApplication.sLastActivity rather than the
        // parent's context.
        View v = LayoutInflater.from(MainApplication.sLastActivity).
                inflate(R.layout.list_item_status, parent, false);
        return new DetailsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int item = holder.getAdapterPosition();
        final DetailsViewHolder tempHolder = (DetailsViewHolder) holder;
        tempHolder.tvStatusIcon.setText(status.get(position).getIcon());
        // getColor holds a colour resource id, which is resolved against the application context.
        tempHolder.tvStatusIcon.setTextColor(ContextCompat.getColor(MainApplication.getContext(),status.get(position).getColor()));
        tempHolder.tvStatusName.setText(status.get(position).getName());
        tempHolder.ll_profile_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row is looked up by the adapter position that was captured when the row was
                // bound.
                StatusItems items=status.get(item);
                listener.changeStatus(items);
                dialog.dismiss();
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Returns the row index itself as the item id.
        return position;
    }

    @Override
    public int getItemCount() {
        return status.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {

        private TextView tvStatusName;
        private TextCustomeAwesome tvStatusIcon;
        private LinearLayout ll_profile_status;

        private DetailsViewHolder(View itemView) {
            super(itemView);
            tvStatusName = itemView.findViewById(R.id.tv_statusname);
            tvStatusIcon = itemView.findViewById(R.id.tv_statusicon);
            ll_profile_status=itemView.findViewById(R.id.ll_profile_status);

        }
    }

}
