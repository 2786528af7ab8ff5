/*
 * Shows a mixed list in which String entries become section headers and Complaint entries become
 * clickable rows. getItemViewType chooses the kind by the runtime type of each entry,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the entry back to
 * the same type. A complaint row shows its type name, booking number, complaint number, status
 * with a colour, and creation date. Tapping a row opens the complaint details screen with the
 * complaint id.
 */
package au.jallemex.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ComplaintDetailsNewActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.ComplaintType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ComplaintRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int VIEW_TOP = 0, VIEW_ITEM = 1;
    private Activity activity;
    /**
     * The empty initial list is replaced by the constructor argument.
     */
    private List<Serializable> dataSet = new ArrayList<>();

    public ComplaintRecyclerViewAdapter(Activity activity, List<Serializable> dataSet) {
        this.activity = activity;
        this.dataSet = dataSet;
    }

    @Override
    public int getItemViewType(int position) {
        Serializable obj = dataSet.get(position);
        // Any entry that is not a String counts as an item and is cast to Complaint when bound, so
        // the list must hold only Strings and Complaints.
        if (obj instanceof String) {
            return VIEW_TOP;
        } else {
            return VIEW_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_TOP) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_header_cpmplaint_item, parent, false);
            holder = new TopViewHolder(v);
        } else {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_complaint_item, parent, false);
            holder = new DetailsViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TOP) {
            ((TopViewHolder) holder).tvStatus.setText((String) dataSet.get(position));
        } else if (getItemViewType(position) == VIEW_ITEM) {
            Complaint complaint = (Complaint) dataSet.get(position);
            // Only the first matching complaint type supplies the label; a null or empty result
            // shows blank text.
            List<ComplaintType> complaint_types = ComplaintType.getComplaintType(complaint.getComplaint_type_id());
            // Looks up the status by its name and the type "complaint"; it is used for colour only
            // in the non-closed branch.
            AllowedBookingStatus status= MainApplication.getAllowedBookingStatusByNameAndType(complaint.getNew_complaint_status(), "complaint");
            if (complaint_types != null && !complaint_types.isEmpty()) {
                ((DetailsViewHolder) holder).tvSatisfactory.setText(complaint_types.get(0).getName());
            } else {
                ((DetailsViewHolder) holder).tvSatisfactory.setText("");
            }

            ((DetailsViewHolder) holder).tvBookingNum.setText(complaint.getBooking().getBooking_num());
            ((DetailsViewHolder) holder).tvComplaintNum.setText(complaint.getComplaint_num());
            // A "closed" status, in any case, gets the closed_capital text and a fixed gray for
            // both the text and the side bar; any other status is capitalized word by word.
            if (complaint.getNew_complaint_status().equalsIgnoreCase("closed")) {
                ((DetailsViewHolder) holder).tvStatus.setText(activity.getString(R.string.closed_capital));
                ((DetailsViewHolder) holder).tvStatus.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999));
                ((DetailsViewHolder) holder).viewSide.setBackgroundColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999));
            } else {
                ((DetailsViewHolder) holder).tvStatus.setText(Utils.capitalizeEachWord(complaint.getNew_complaint_status()));
                // If no matching status is found, this bind does not set the colours.
                if (status != null) {
                    ((DetailsViewHolder) holder).tvStatus.setTextColor(Color.parseColor(status.getColor()));
                    ((DetailsViewHolder) holder).viewSide.setBackgroundColor(Color.parseColor(status.getColor()));
                }
            }
            ((DetailsViewHolder) holder).tvDate.setText(Utils.sdfDateFormat.format(complaint.getCreated()));
            // Copies the id into a final local so the listener opens the complaint from this bind.
            final int complaint_id = complaint.getId();
            ((DetailsViewHolder) holder).ll_complaint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, ComplaintDetailsNewActivity.class);
                    intent.putExtra("complaintID", complaint_id);
                    activity.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    private class TopViewHolder extends RecyclerView.ViewHolder {
        private TextView tvStatus;

        private TopViewHolder(View v) {
            super(v);
            tvStatus = v.findViewById(R.id.tv_status);
        }
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        ViewGroup ll_complaint;
        private TextView tvDate, tvComplaintNum, tvStatus, tvBookingNum, tvSatisfactory;
        View viewSide;

        private DetailsViewHolder(View v) {
            super(v);
            ll_complaint = v.findViewById(R.id.ll_complaint);
            tvDate = v.findViewById(R.id.tv_complaint_created_time);
            tvComplaintNum = v.findViewById(R.id.tv_complaint_num);
            tvStatus = v.findViewById(R.id.tv_complaint_status);
            tvBookingNum = v.findViewById(R.id.tv_booking_num);
            tvSatisfactory = v.findViewById(R.id.tv_satisfactory);
            viewSide = v.findViewById(R.id.list_item_viewSide);
        }
    }

}
