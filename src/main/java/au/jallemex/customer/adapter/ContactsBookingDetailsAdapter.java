/*
 * Lists a booking's contacts, one text block per row, and hides the divider under the last row.
 * Each block has the first and last name on one line, then each non-blank mobile number (formatted
 * by CustomerUtils), then each non-empty email address, each on its own line. Any exception while
 * building a row is reported to Crashlytics instead of being thrown.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;

public class ContactsBookingDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private ArrayList<CustomerContact> mDataSet;
  /**
   * Used to inflate rows instead of the parent's context.
   */
  private Context context;

  public ContactsBookingDetailsAdapter(ArrayList<CustomerContact> myDataSet, Context c) {
    this.mDataSet = myDataSet;
    this.context = c;
  }

  @NonNull @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int ViewType) {
    View view = LayoutInflater.from(context)
        .inflate(R.layout.customer_item_booking_details_contact, parent, false);

    return new BookingDetailsContactItemHolder(view);
  }

  @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    final BookingDetailsContactItemHolder itemHolder = (BookingDetailsContactItemHolder) holder;
    CustomerContact contact = mDataSet.get(position);
    // If anything here throws, the row keeps the text and divider state it last had, which for a
    // recycled holder belongs to another contact.
    try {
      StringBuilder contact_str = new StringBuilder();
      // A null first or last name is added as an empty string, so the text "null" is never shown.
      contact_str.append( contact.getFirst_name() != null ? contact.getFirst_name() : "");
      contact_str.append( " ");
      contact_str.append( contact.getLast_name() != null ? contact.getLast_name() : "");
      // A mobile made only of spaces is skipped because it is trimmed before the test; emails are
      // skipped only when exactly empty.
      if (contact.getMobile1() != null && !contact.getMobile1().trim().equalsIgnoreCase("")) {
        final String p1 = CustomerUtils.fixViewMobilePhoneNumberString(contact.getMobile1());
        contact_str.append( "\n");
        contact_str.append( p1);
      }
      if (contact.getMobile2() != null && !contact.getMobile2().trim().equalsIgnoreCase("")) {
        final String p2 = CustomerUtils.fixViewMobilePhoneNumberString(contact.getMobile2());
        contact_str.append( "\n");
        contact_str.append( p2);
      }
      if (contact.getMobile3() != null && !contact.getMobile3().trim().equalsIgnoreCase("")) {
        final String p3 = CustomerUtils.fixViewMobilePhoneNumberString(contact.getMobile3());
        contact_str.append( "\n");
        contact_str.append( p3);
      }
      if (contact.getEmail1() != null && !contact.getEmail1().equalsIgnoreCase("")) {
        contact_str.append( "\n");
        contact_str.append( contact.getEmail1());
      }
      if (contact.getEmail2() != null && !contact.getEmail2().equalsIgnoreCase("")) {
        contact_str.append( "\n");
        contact_str.append( contact.getEmail2());
      }
      if (contact.getEmail3() != null && !contact.getEmail3().equalsIgnoreCase("")) {
        contact_str.append( "\n");
        contact_str.append( contact.getEmail3());
      }

      itemHolder.tv_contact.setText(contact_str.toString());
      // Only the last row hides its divider, so no line is drawn below the list.
      if (position == mDataSet.size() - 1) {
        itemHolder.divider.setVisibility(View.GONE);
      } else {
        itemHolder.divider.setVisibility(View.VISIBLE);
      }
    } catch( Exception e ) {
      e.printStackTrace();
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  @Override public int getItemCount() {
    return mDataSet.size();
  }

  /**
   * Holds the single text view that shows the whole contact block, and the divider.
   */
  private class BookingDetailsContactItemHolder extends RecyclerView.ViewHolder {
    TextView tv_contact;
    View divider;

    private BookingDetailsContactItemHolder(View itemView) {
      super(itemView);
      tv_contact = (TextView) itemView.findViewById(R.id.tv_contacts);
      divider = itemView.findViewById(R.id.divider);
    }
  }
}
