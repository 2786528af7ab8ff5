/*
 * For each complaint, the adapter fills the shared complaint row with type name, booking number,
 * complaint number, status text and colour, and created date. It then sets a click that starts
 * ComplaintDetailsNewActivity with the complaint's id. There is no view holder, so the row's views
 * are looked up again on every getView call, whether or not the view is recycled.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ComplaintDetailsNewActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.ComplaintType;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

/**
 * The complaints of one booking, in the same row as the complaints list; a tap opens the
 * complaint's details.
 */
public class BookingDetailsComplaintListAdapter extends BaseAdapter {

    /**
     * Kept as the caller's list; count, items and rows all read it directly.
     */
    private List<Complaint> complaints;

    public BookingDetailsComplaintListAdapter(List<Complaint> complaints) {
        this.complaints = complaints;
    }

    @Override
    public int getCount() {
        return complaints.size();
    }

    @Override
    public Object getItem(int position) {
        return complaints.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered, using the last activity as
            // context.
            convertView = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_complaint_item, parent, false);
        }
        ViewGroup ll_complaint = convertView.findViewById(R.id.ll_complaint);
        TextView tvDate = convertView.findViewById(R.id.tv_complaint_created_time);
        TextView tvComplaintNum = convertView.findViewById(R.id.tv_complaint_num);
        TextView tvStatus = convertView.findViewById(R.id.tv_complaint_status);
        TextView tvBookingNum = convertView.findViewById(R.id.tv_booking_num);
        TextView tvSatisfactory = convertView.findViewById(R.id.tv_satisfactory);
        View viewSide = convertView.findViewById(R.id.list_item_viewSide);

        // Any exception while binding is logged and reported to Crashlytics, and the row is still
        // returned with whatever was set before the failure.
        try {
            final Complaint complaint = complaints.get(position);
            // The type is looked up by id; the first match's name is shown, and empty text when
            // none is found.
            List<ComplaintType> complaintTypes = ComplaintType.getComplaintType(complaint.getComplaint_type_id());
            if (complaintTypes != null && !complaintTypes.isEmpty()) {
                tvSatisfactory.setText(complaintTypes.get(0).getName());
            } else {
                tvSatisfactory.setText("");
            }
            if (complaint.getBooking() != null) {
                tvBookingNum.setText(complaint.getBooking().getBooking_num());
            }
            tvComplaintNum.setText(complaint.getComplaint_num());
            // Closed, in any letter case, gets a fixed label and grey for both the status text and
            // the side bar.
            if (complaint.getNew_complaint_status().equalsIgnoreCase("closed")) {
                tvStatus.setText(MainApplication.sLastActivity.getString(R.string.closed_capital));
                tvStatus.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999));
                viewSide.setBackgroundColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999));
            } else {
                // Other statuses are shown with each word capitalised, and their colour comes from
                // the allowed status with that name and type "complaint". With no match or no
                // colour, the row keeps whatever colour it already had.
                tvStatus.setText(Utils.capitalizeEachWord(complaint.getNew_complaint_status()));
                AllowedBookingStatus status = MainApplication.getAllowedBookingStatusByNameAndType(complaint.getNew_complaint_status(), "complaint");
                if (status != null && status.getColor() != null) {
                    tvStatus.setTextColor(Color.parseColor(status.getColor()));
                    viewSide.setBackgroundColor(Color.parseColor(status.getColor()));
                }
            }
            // The date is formatted with the shared date format in Utils.
            tvDate.setText(Utils.sdfDateFormat.format(complaint.getCreated()));
            final int complaintId = complaint.getId();
            ll_complaint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The details screen is started from the last activity, with the id under the
                    // extra "complaintID".
                    Intent intent = new Intent(MainApplication.sLastActivity, ComplaintDetailsNewActivity.class);
                    intent.putExtra("complaintID", complaintId);
                    MainApplication.sLastActivity.startActivity(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return convertView;
    }
}
