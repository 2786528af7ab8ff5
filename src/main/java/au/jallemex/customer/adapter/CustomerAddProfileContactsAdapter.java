/*
 * Shows an editable list of ContactDetail entries and writes edits straight back into the list the
 * caller passed in. Each bind sets the row's text, hint, icon and input type from its entry, and
 * installs listeners that save the field text into the entry when the field loses focus and store
 * the picker's code while the country-code section is open. A delete control appears on the
 * focused row, except when it is the only MOBILE or only EMAIL entry, and removes the entry from
 * the shared list. A keyboard listener, registered once, clears focus when the keyboard closes,
 * which in turn fires the focus listener's save. The count methods scan the list on each call.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.db.ContactDetail;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rilixtech.widget.countrycodepicker.Country;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import dk.waxing.app.R;

import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class CustomerAddProfileContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor stores this reference as is, so deletions and the value and country-code
     * updates made here land in the caller's list.
     */
    private List<ContactDetail> contacts;
    private Context context;
    /**
     * In EMAIL rows, an entry whose value equals this string, ignoring case, is shown in a
     * disabled field.
     */
    private String email1;
    /**
     * Set on the first bind so the keyboard listener is installed once per adapter rather than on
     * every bind.
     */
    private boolean keyboardListenerRegistered;

    public CustomerAddProfileContactsAdapter(Context context, List<ContactDetail> contacts, String email1) {
        this.contacts = contacts;
        this.context = context;
        this.email1 = email1;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_item_contacts, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ItemHolder itemHolder = (ItemHolder) holder;
        // Every listener below captures this index and uses it to reach the entry, so the index
        // must be refreshed whenever rows shift; the delete handler does this by rebinding the
        // rows after the removed one.
        final int finalPosition = holder.getAdapterPosition();

        // Null and empty values both set "" so a recycled holder never shows the previous row's
        // text.
        if (contacts.get(finalPosition).getValue() != null && contacts.get(finalPosition).getValue().length() > 0) {
            itemHolder.til_contact.setText(contacts.get(finalPosition).getValue());
        } else {
            itemHolder.til_contact.setText("");
        }

        // A non-empty stored code opens the picker section. The old listener is detached before
        // the country is set, so setting it from stored data cannot reach a listener from an
        // earlier bind that writes to another entry.
        if (contacts.get(finalPosition).getCountry_code() != null && !contacts.get(finalPosition).getCountry_code().equalsIgnoreCase("")) {
            itemHolder.ccp_customer_mobile.setOnCountryChangeListener(null);
            itemHolder.ccp_customer_mobile.setCountryForPhoneCode(CustomerUtils.trimPlus(contacts.get(finalPosition).getCountry_code()));
            itemHolder.ccp_customer_mobile.registerPhoneNumberTextView(itemHolder.til_contact);
            itemHolder.rl_contact_ccp.setVisibility(View.VISIBLE);
            itemHolder.tv_add_country_code.setText(context.getText(R.string.hide_country_code));

        } else {
            itemHolder.rl_contact_ccp.setVisibility(View.GONE);
            itemHolder.tv_add_country_code.setText(context.getText(R.string.add_country_code));

        }

        switch (contacts.get(finalPosition).getType()) {

            case MOBILE:
                itemHolder.til_contact.setHint(context.getString(R.string.mobile));
                itemHolder.ivIcon.setImageDrawable(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R
                        .drawable.ic_phone_iphone_gray_24dp, null));
                itemHolder.til_contact.setInputType(InputType.TYPE_CLASS_NUMBER);
                itemHolder.tv_add_country_code.setVisibility(View.VISIBLE);
                itemHolder.til_contact.setEnabled(true);
                // The section's visibility was just set from the stored code. With a code, later
                // picker changes are saved as the integer code in string form, for example 61
                // becomes "61". Without one, the code is reset to "", which also turns a null into
                // "".
                if (itemHolder.rl_contact_ccp.getVisibility() == View.VISIBLE) {
                    itemHolder.ccp_customer_mobile.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
                        @Override
                        public void onCountrySelected(Country selectedCountry) {
                            contacts.get(finalPosition).setCountry_code("" + itemHolder.ccp_customer_mobile.getSelectedCountryCodeAsInt());
                        }
                    });

                } else {
                    contacts.get(finalPosition).setCountry_code("");
                }

                break;
            case PHONE:
                itemHolder.til_contact.setHint(context.getString(R.string.phone));
                itemHolder.ivIcon.setImageDrawable(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R
                        .drawable.ic_phone_gray_24dp, null));
                itemHolder.til_contact.setInputType(InputType.TYPE_CLASS_NUMBER);
                itemHolder.tv_add_country_code.setVisibility(View.VISIBLE);
                // Enabled explicitly because a recycled holder may come from a disabled EMAIL row.
                itemHolder.til_contact.setEnabled(true);
                if (itemHolder.rl_contact_ccp.getVisibility() == View.VISIBLE) {
                    itemHolder.ccp_customer_mobile.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
                        @Override
                        public void onCountrySelected(Country selectedCountry) {
                            contacts.get(finalPosition).setCountry_code("" + itemHolder.ccp_customer_mobile.getSelectedCountryCodeAsInt());
                        }
                    });
                } else {
                    contacts.get(finalPosition).setCountry_code("");
                }
                break;

            // Email entries never keep a country code, and their toggle is hidden so one cannot be
            // added.
            case EMAIL:
                itemHolder.til_contact.setHint(context.getString(R.string.email));
                itemHolder.ivIcon.setImageDrawable(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R
                        .drawable.ic_email_gray_24dp, null));
                itemHolder.til_contact.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                itemHolder.tv_add_country_code.setVisibility(View.GONE);
                contacts.get(finalPosition).setCountry_code("");
                // Only the entry matching email1 is locked. Every other email row is re-enabled,
                // since holders are reused.
                if (email1.equalsIgnoreCase(contacts.get(finalPosition).getValue())){
                    itemHolder.til_contact.setEnabled(false);
                }else{
                    itemHolder.til_contact.setEnabled(true);
                }

                break;
        }

        itemHolder.til_contact.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                            @Override
                                                            public void onFocusChange(View v, boolean hasFocus) {
                                                                // Branch order matters. A focused MOBILE or EMAIL
                                                                // row hides delete when its type count is 1. Any
                                                                // other focused row, such as PHONE, shows it. Losing
                                                                // focus always hides it.
                                                                if (hasFocus && (contacts.get(finalPosition).getType() == ContactDetail
                                                                        .Type.MOBILE)) {
                                                                    if (getMobileCount() == 1) {
                                                                        itemHolder.tv_delete_contact.setVisibility(View.GONE);

                                                                    } else {
                                                                        itemHolder.tv_delete_contact.setVisibility(View.VISIBLE);
                                                                    }
                                                                } else if (hasFocus && (contacts.get(finalPosition).getType() ==
                                                                        ContactDetail.Type.EMAIL)) {
                                                                    if (getEmailCount() == 1) {
                                                                        itemHolder.tv_delete_contact.setVisibility(View.GONE);

                                                                    } else {
                                                                        itemHolder.tv_delete_contact.setVisibility(View.VISIBLE);
                                                                    }
                                                                } else if (hasFocus && (contacts.size() > finalPosition)) {
                                                                    itemHolder.tv_delete_contact.setVisibility(View.VISIBLE);
                                                                } else {
                                                                    itemHolder.tv_delete_contact.setVisibility(View.GONE);
                                                                }
                                                                // Text reaches the entry only here, on focus loss,
                                                                // so anything that must save pending input has to
                                                                // clear focus first, as the delete and keyboard
                                                                // handlers do.
                                                                if (!hasFocus) {
                                                                    contacts.get(finalPosition).setValue(itemHolder.til_contact.getText()
                                                                            .toString());
                                                                }
                                                            }
                                                        }
        );

        itemHolder.tv_add_country_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current state is read from the label text. If it reads hide_country_code,
                // the picker closes and the code is cleared. Otherwise the picker opens, its
                // current selection is saved at once so a code is stored even if the user never
                // changes it, and a listener is attached for later changes.
                if (itemHolder.tv_add_country_code.getText().toString().equalsIgnoreCase(context.getString(R.string
                        .hide_country_code))) {
                    itemHolder.rl_contact_ccp.setVisibility(View.GONE);
                    itemHolder.tv_add_country_code.setText(context.getText(R.string.add_country_code));
                    contacts.get(finalPosition).setCountry_code("");
                } else {
                    itemHolder.rl_contact_ccp.setVisibility(View.VISIBLE);
                    itemHolder.tv_add_country_code.setText(context.getText(R.string.hide_country_code));
                    contacts.get(finalPosition).setCountry_code("" + itemHolder.ccp_customer_mobile
                            .getSelectedCountryCodeAsInt());
                    itemHolder.ccp_customer_mobile.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
                        @Override
                        public void onCountrySelected(Country selectedCountry) {
                            contacts.get(finalPosition).setCountry_code("" + itemHolder.ccp_customer_mobile
                                    .getSelectedCountryCodeAsInt());
                        }
                    });
                }

            }
        });

        itemHolder.tv_delete_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing focus on the content view clears the focused field inside it. That
                // field's focus listener then saves its text into the entry before the entry is
                // removed.
                View currentView = MainApplication.sLastActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                currentView.clearFocus();
                currentView.setFocusable(true);
                currentView.setFocusableInTouchMode(true);
                contacts.remove(finalPosition);
                notifyItemRemoved(finalPosition);
                // Rebinds the rows from the removed index on so their listeners capture their new
                // positions. For example, removing index 1 of four leaves three entries, and the
                // former index 2 rebinds as 1.
                notifyItemRangeChanged(finalPosition, contacts.size());
                Utils.hideMyKeyboard(view);
            }
        });

        // This is registered once per adapter, against whichever activity is current; closing
        // the keyboard clears focus, which also saves the focused row's text through its focus
        // listener.
        if (!keyboardListenerRegistered) {
            keyboardListenerRegistered = true;
            // Bound to whichever activity MainApplication.sLastActivity holds at the first bind.
            // Later binds do not move it.
            KeyboardVisibilityEvent.setEventListener(MainApplication.sLastActivity, new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    if (!isOpen) {
                        View currentView = MainApplication.sLastActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                        currentView.clearFocus();
                        currentView.setFocusable(true);
                        currentView.setFocusableInTouchMode(true);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The row count tracks the shared list, so removals through the delete button shrink it
        // immediately.
        return contacts.size();
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        TextInputEditText til_contact;
        AppCompatImageView ivIcon;
        TextView tv_delete_contact;
        TextInputLayout til_customer_contact;
        CountryCodePicker ccp_customer_mobile;
        RelativeLayout rl_contact_ccp;
        TextView tv_add_country_code;

        /**
         * til_contact holds the ed_contact view, which is the field whose text, hint, input type
         * and focus are used throughout.
         */
        private ItemHolder(View itemView) {
            super(itemView);
            til_contact = itemView.findViewById(R.id.ed_contact);
            ivIcon = itemView.findViewById(R.id.ivIcon);
            tv_delete_contact = itemView.findViewById(R.id.tv_delete_contact);
            til_customer_contact = itemView.findViewById(R.id.til_customer_contact);
            ccp_customer_mobile = itemView.findViewById(R.id.ccp_customer_mobile);
            rl_contact_ccp = itemView.findViewById(R.id.rl_contact_ccp);
            tv_add_country_code = itemView.findViewById(R.id.tv_add_country_code);
        }
    }

    /**
     * Scans the whole list on each call. The focus listener hides delete when this returns 1.
     */
    public int getMobileCount() {
        int mobileCount = 0;
        for (int i = 0; i < contacts.size(); i++) {
            switch (contacts.get(i).getType()) {

                case MOBILE:
                    mobileCount++;
                    break;
            }
        }
        return mobileCount;
    }

    /**
     * Counts PHONE entries with the same full scan.
     */
    public int getPhoneCount() {
        int phoneCount = 0;
        for (int i = 0; i < contacts.size(); i++) {
            switch (contacts.get(i).getType()) {

                case PHONE:
                    phoneCount++;
                    break;
            }
        }
        return phoneCount;
    }

    /**
     * Counts EMAIL entries. The focus listener treats a result of 1 like the single-mobile case.
     */
    public int getEmailCount() {
        int emailCount = 0;
        for (int i = 0; i < contacts.size(); i++) {
            switch (contacts.get(i).getType()) {

                case EMAIL:
                    emailCount++;
                    break;
            }
        }
        return emailCount;
    }

    /**
     * The id is the index, so when an entry above is removed, a given entry's id changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
