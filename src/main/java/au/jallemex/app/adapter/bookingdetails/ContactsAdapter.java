/*
 * Edits a list of contact numbers in rows, each with a number field, a type spinner, an optional
 * country code picker and a delete control. Edits are written into the ContactNumber objects of
 * the shared list from listeners: the number when its field loses focus, the type on spinner
 * selection, and the country code when the picker changes or is toggled. Focus loss is also forced
 * when the keyboard closes, through a listener registered once per adapter, and before a row is
 * deleted, so typed text reaches the list. The count methods tally types in that list for the
 * caller.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.EditContactBookingDetailsActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.ContactNumber;

import com.google.android.material.textfield.TextInputEditText;
import com.rilixtech.widget.countrycodepicker.Country;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, edited in place by the row listeners and read by the count methods.
     */
    private List<ContactNumber> allNumbers;
    private Context context;
    /**
     * When true the type spinner also offers fax.
     */
    private boolean isCustomer;
    private int country_selected;
    /**
     * Makes sure the keyboard listener is registered only on the first bind.
     */
    private boolean keyboardListenerRegistered;

    public ContactsAdapter(Context context, List<ContactNumber> allNumbers, boolean isCustomer) {
        this.allNumbers = allNumbers;
        this.context = context;
        this.isCustomer = isCustomer;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_number, parent, false);
        return new ItemHolder(view);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder1, final int position) {
        // Every listener below captures this position and uses it to reach the item it edits.
        final int iPosition = holder1.getAdapterPosition();
        final ItemHolder itemHolder = (ItemHolder) holder1;
        String[] allNumbers_List;
        // Spinner index 0 is mobile, 1 phone and 2 fax; the switch further down and the spinner
        // listener use the same mapping.
        if (isCustomer) {
            allNumbers_List = new String[]{MainApplication.sLastActivity.getString(R.string.mobile), MainApplication.sLastActivity.getString(R.string.phone), MainApplication.sLastActivity.getString(R.string.fax_)};
        } else {
            allNumbers_List = new String[]{MainApplication.sLastActivity.getString(R.string.mobile), MainApplication.sLastActivity.getString(R.string.phone)};
        }
        if (allNumbers.get(iPosition).getNumber() != null && allNumbers.get(iPosition).getNumber().length() > 0)
            itemHolder.etNumber.setText(allNumbers.get(iPosition).getNumber());
        else
            itemHolder.etNumber.setText("");
        // The old picker listener is removed before the code is set in code, so restoring this
        // item's code does not fire a listener left from a row this holder showed before.
        if (allNumbers.get(iPosition).getCountry_code() != null && !allNumbers.get(iPosition).getCountry_code().equalsIgnoreCase("")) {
            itemHolder.ccp.setOnCountryChangeListener(null);
            itemHolder.ccp.setCountryForPhoneCode(Utils.trimPlus(allNumbers.get(iPosition).getCountry_code()));
            itemHolder.rl_contact_ccp.setVisibility(View.VISIBLE);
            itemHolder.tv_add_country_code.setText(context.getText(R.string.hide_country_code));
        } else {
            itemHolder.rl_contact_ccp.setVisibility(View.GONE);
            itemHolder.tv_add_country_code.setText(context.getText(R.string.add_country_code));
        }
        ArrayAdapter<String> spinnerArrayAdapter;
        // The white spinner item layout is used when the current activity is
        // EditContactBookingDetailsActivity, the form layout otherwise.
        if (MainApplication.sLastActivity instanceof EditContactBookingDetailsActivity)
            spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.sp_item_form_white, R.id.tv_item, allNumbers_List);
        else
            spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spr_item_form, R.id.tv_item, allNumbers_List);
        itemHolder.sprNumber.setAdapter(spinnerArrayAdapter);
        // Picker visibility serves as the flag: when hidden, the item's code is cleared to an
        // empty string, which the check above reads as no code.
        if (itemHolder.rl_contact_ccp.getVisibility() == View.VISIBLE) {
            itemHolder.ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
                @Override
                public void onCountrySelected(Country selectedCountry) {
                    // The code is stored as a decimal string without a plus sign, for example 61
                    // becomes "61".
                    allNumbers.get(iPosition).setCountry_code("" + itemHolder.ccp.getSelectedCountryCodeAsInt());
                }
            });
        } else {
            allNumbers.get(iPosition).setCountry_code("");
        }
        // A type outside these three cases leaves the spinner selection unchanged.
        switch (allNumbers.get(iPosition).getType()) {
            case MOBILE:
                itemHolder.sprNumber.setSelection(0);
                break;
            case PHONE:
                itemHolder.sprNumber.setSelection(1);
                break;
            case FAX:
                itemHolder.sprNumber.setSelection(2);
                break;
        }
        // Gaining focus swaps the spinner for the delete control; losing focus restores it and
        // copies the field text into the item.
        itemHolder.etNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    if (hasFocus) {
                        itemHolder.sprNumber.setVisibility(View.GONE);
                        itemHolder.tvDeleteNumber.setVisibility(View.VISIBLE);
                    } else {
                        itemHolder.sprNumber.setVisibility(View.VISIBLE);
                        itemHolder.tvDeleteNumber.setVisibility(View.INVISIBLE);
                        allNumbers.get(iPosition).setNumber(itemHolder.etNumber.getText().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        itemHolder.tv_add_country_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // The toggle direction is chosen by comparing the link text with the hide
                    // string.
                    if (itemHolder.tv_add_country_code.getText().toString().equalsIgnoreCase(context.getString(R.string.hide_country_code))) {
                        itemHolder.rl_contact_ccp.setVisibility(View.GONE);
                        itemHolder.tv_add_country_code.setText(context.getText(R.string.add_country_code));
                        allNumbers.get(iPosition).setCountry_code("");
                    } else {
                        itemHolder.rl_contact_ccp.setVisibility(View.VISIBLE);
                        itemHolder.tv_add_country_code.setText(context.getText(R.string.hide_country_code));
                        // Showing the picker stores its current code at once, so the displayed
                        // country is saved even if the user never changes it.
                        allNumbers.get(iPosition).setCountry_code("" + itemHolder.ccp.getSelectedCountryCodeAsInt());
                        itemHolder.ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
                            @Override
                            public void onCountrySelected(Country selectedCountry) {
                                allNumbers.get(iPosition).setCountry_code("" + itemHolder.ccp.getSelectedCountryCodeAsInt());
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        itemHolder.tvDeleteNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is cleared first so the field's focus-loss handler runs before the row
                // goes; the content root is then made focusable in touch mode so it can hold
                // focus.
                View view = MainApplication.sLastActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                view.clearFocus();
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                // After removal, later rows are marked changed so they rebind and their listeners
                // capture updated positions.
                allNumbers.remove(iPosition);
                notifyItemRemoved(iPosition);
                notifyItemRangeChanged(iPosition, allNumbers.size());
                Utils.hideMyKeyboard(v);
            }
        });

        // The listener is registered once per adapter against the last activity. Whenever the
        // keyboard closes, focus is cleared, which triggers the write-back of the number.
        if (!keyboardListenerRegistered) {
            keyboardListenerRegistered = true;
            // Whenever the keyboard closes, focus is taken off the fields so the focused number is
            // written back.
            KeyboardVisibilityEvent.setEventListener(
                    MainApplication.sLastActivity,
                    new KeyboardVisibilityEventListener() {
                        @Override
                        public void onVisibilityChanged(boolean isOpen) {
                            if (!isOpen) {
                                View view = MainApplication.sLastActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                                view.clearFocus();
                                view.setFocusable(true);
                                view.setFocusableInTouchMode(true);
                            }
                        }
                    });
        }

        // Spinner positions 0 and 1 map to mobile and phone; any other position is stored as fax.
        itemHolder.sprNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    allNumbers.get(iPosition).setType(ContactNumber.Type.MOBILE);
                } else if (position == 1) {
                    allNumbers.get(iPosition).setType(ContactNumber.Type.PHONE);
                } else {
                    allNumbers.get(iPosition).setType(ContactNumber.Type.FAX);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    public int getItemCount() {
        return allNumbers.size();
    }

    /**
     * Counts mobile entries in the list, for example 2 for [MOBILE, PHONE, MOBILE]; the phone and
     * fax counts below work the same way.
     */
    public int getMobileCount() {
        int i = 0;
        for (int j = 0; j < allNumbers.size(); j++) {
            switch (allNumbers.get(j).getType()) {
                case MOBILE:
                    i++;
                    break;
            }
        }
        return i;
    }

    public int getPhoneCount() {
        int i = 0;
        for (int j = 0; j < allNumbers.size(); j++) {
            switch (allNumbers.get(j).getType()) {
                case PHONE:
                    i++;
                    break;
            }
        }
        return i;
    }

    public int getFaxCount() {
        int i = 0;
        for (int j = 0; j < allNumbers.size(); j++) {
            switch (allNumbers.get(j).getType()) {
                case FAX:
                    i++;
                    break;
            }
        }
        return i;
    }

    /**
     * The item id is the position, so it changes when an earlier row is deleted.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds one row's views, looked up once when the row is inflated.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {

        TextView tvDeleteNumber;
        TextInputEditText etNumber;
        Spinner sprNumber;
        CountryCodePicker ccp;
        TextView tv_add_country_code;
        ViewGroup rl_contact_ccp;

        private ItemHolder(View row) {
            super(row);
            tvDeleteNumber = (TextView) row.findViewById(R.id.tv_delete_number);
            etNumber = (TextInputEditText) row.findViewById(R.id.et_number);
            sprNumber = (Spinner) row.findViewById(R.id.spr_number);
            ccp = row.findViewById(R.id.ccp);
            tv_add_country_code = row.findViewById(R.id.tv_add_country_code);
            rl_contact_ccp = row.findViewById(R.id.rl_contact_ccp);

        }
    }
}
