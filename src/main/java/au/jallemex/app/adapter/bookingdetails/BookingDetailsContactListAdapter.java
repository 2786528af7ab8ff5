/*
 * Each contact row's text is one multi-line string: the name first, then one line for each
 * non-blank mobile, phone and email, in that order. Each row gets a divider except the last. A tap
 * starts the contact screen with the booking id, the booking's customer id and the contact's id.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.ContactBookingDetailsActivity;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.CustomerContact;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

/**
 * The booking's customer (id -1) and the customer's contacts: each row shows the name and every
 * non-blank mobile, phone and email. A tap opens the contact's screen for this booking; it comes
 * back with request code 2, on which the booking screen redraws its contacts.
 */
public class BookingDetailsContactListAdapter extends BaseAdapter {

    private Activity activity;
    private Booking booking;
    /**
     * Kept as the caller's list; the count and the last-row check both use its size.
     */
    private ArrayList<CustomerContact> customerContacts;

    public BookingDetailsContactListAdapter(Activity activity, Booking booking, ArrayList<CustomerContact> customerContacts) {
        this.activity = activity;
        this.booking = booking;
        this.customerContacts = customerContacts;
    }

    @Override
    public int getCount() {
        return customerContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return customerContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered.
            convertView = LayoutInflater.from(activity).inflate(R.layout.customer_item_booking_details_contact, parent, false);
        }
        TextView tv_contact = convertView.findViewById(R.id.tv_contacts);
        View divider = convertView.findViewById(R.id.divider);
        // A failure while building the text is logged and reported to Crashlytics, and the row is
        // returned as far as it got.
        try {
            final CustomerContact contact = customerContacts.get(position);
            StringBuilder contactText = new StringBuilder();
            // The last name is preceded by a space, so with no first name the text starts with a
            // space, which the final trim removes.
            if (contact.getFirst_name() != null)
                contactText.append(contact.getFirst_name());
            if (contact.getLast_name() != null) {
                contactText.append(" ");
                contactText.append(contact.getLast_name());
            }
            // Three mobiles, then three phones, then three emails; blank ones add no line.
            appendNumber(contactText, contact.getMobile1());
            appendNumber(contactText, contact.getMobile2());
            appendNumber(contactText, contact.getMobile3());
            appendNumber(contactText, contact.getPhone1());
            appendNumber(contactText, contact.getPhone2());
            appendNumber(contactText, contact.getPhone3());
            appendText(contactText, contact.getEmail1());
            appendText(contactText, contact.getEmail2());
            appendText(contactText, contact.getEmail3());
            tv_contact.setText(contactText.toString().trim());

            // With three contacts, positions 0 and 1 show a divider and position 2 does not; the
            // visibility is set on every bind because views are recycled.
            divider.setVisibility(position == customerContacts.size() - 1 ? View.GONE : View.VISIBLE);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ContactBookingDetailsActivity.class);
                    intent.putExtra("booking_id", booking.getId());
                    intent.putExtra("customer_id", booking.getCustomer().getId());
                    intent.putExtra("customer_contact_id", contact.getId());
                    // Request code 2 is the one the booking screen handles to redraw its contacts.
                    activity.startActivityForResult(intent, 2);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return convertView;
    }

    /**
     * Each number goes on its own line after the display formatting in Utils.
     */
    private void appendNumber(StringBuilder contactText, String number) {
        if (number != null && !number.trim().equalsIgnoreCase("")) {
            contactText.append("\n");
            contactText.append(Utils.fixViewMobilePhoneNumberString(number));
        }
    }

    /**
     * Emails go on their own line as given, untrimmed; only the blank check trims.
     */
    private void appendText(StringBuilder contactText, String text) {
        if (text != null && !text.trim().equalsIgnoreCase("")) {
            contactText.append("\n");
            contactText.append(text);
        }
    }
}
