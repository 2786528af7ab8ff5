/*
 * The host builds two parallel lists: properties holds the items and viewTypes holds, at each
 * position, whether that item is a CustomerProperities or a CustomerProperitiesValues. The view
 * type chooses the layout and holder, and binding casts the item by holder class, so the two lists
 * must agree at every position. Both kinds of row check connectivity when tapped, then open a
 * dialog whose success callbacks call refreshProperties, which asks whichever host screen was
 * given to reload.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.bookingDetails.ContactBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.EditContactBookingDetailsActivity;
import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.api.respone.CustomerProperitiesValues;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.dialog.newbooking.AddPropertiesDialog;
import au.jallemex.app.dialog.newbooking.EditPropertiesDialog;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A customer's properties on the contact screens: each property row (its add button opens the add
 * dialog) is followed by its value rows (a tap opens the value for editing). Exactly one of the two
 * host screens is given; after a save that screen reloads the properties.
 */
public class CustomerPropertiesEditContactBookingDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Values stored in viewTypes: this one marks a property row.
     */
    public static final int VIEW_MAIN_PROPERTIES = 0;
    /**
     * Marks a value row; onCreateViewHolder treats any other value as a property row.
     */
    public static final int VIEW_DATA_PROPERTIES = 1;

    /**
     * Declared as Serializable so one list can hold both item types; each position's type must
     * match viewTypes.
     */
    private ArrayList<Serializable> properties;
    /**
     * Must be as long as properties; the item count comes from this list.
     */
    private ArrayList<Integer> viewTypes;
    /**
     * Passed to both dialogs as the customer whose properties are added or edited.
     */
    private int customer_id;
    private EditContactBookingDetailsActivity editContactBookingDetailsActivity;
    private ContactBookingDetailsActivity contactBookingDetailsActivity;

    public CustomerPropertiesEditContactBookingDetailsAdapter(ArrayList<Serializable> properties, ArrayList<Integer> viewTypes, int customer_id, EditContactBookingDetailsActivity editContactBookingDetailsActivity, ContactBookingDetailsActivity contactBookingDetailsActivity) {
        this.properties = properties;
        this.viewTypes = viewTypes;
        this.customer_id = customer_id;
        this.editContactBookingDetailsActivity = editContactBookingDetailsActivity;
        this.contactBookingDetailsActivity = contactBookingDetailsActivity;
    }

    /**
     * Prefers the edit screen when both are set; used to inflate rows and to get the fragment
     * manager for the dialogs.
     */
    private AppCompatActivity getActivity() {
        return editContactBookingDetailsActivity != null ? editContactBookingDetailsActivity : contactBookingDetailsActivity;
    }

    /**
     * Each host reloads through its own method; with neither host set this does nothing.
     */
    private void refreshProperties() {
        if (editContactBookingDetailsActivity != null) {
            editContactBookingDetailsActivity.refreshCustomerProperties();
        } else if (contactBookingDetailsActivity != null) {
            contactBookingDetailsActivity.setCustomerPropertiesAndCustomField();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only VIEW_DATA_PROPERTIES gets the value layout.
        if (viewType == VIEW_DATA_PROPERTIES) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.customer_row_data_properties, parent, false);
            return new DataPropertiesViewHolder(view);
        } else {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.customer_row_main_properties, parent, false);
            return new MainPropertiesViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class, which onCreateViewHolder chose from the same position's
        // view type.
        if (holder instanceof MainPropertiesViewHolder) {
            final CustomerProperities customerProperities = (CustomerProperities) properties.get(position);
            MainPropertiesViewHolder mainPropertiesViewHolder = (MainPropertiesViewHolder) holder;
            mainPropertiesViewHolder.tv_properties_name.setText(customerProperities.getProperty_name());
            mainPropertiesViewHolder.ll_add_properties.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The global connectivity flag is read at tap time; when offline the user gets
                    // a message and no dialog opens.
                    if (!MainApplication.isConnected) {
                        MsgWrapper.MsgNoInternetConnection();
                        return;
                    }
                    try {
                        // Both success callbacks reload the host's properties; a failure changes
                        // nothing.
                        AddPropertiesDialog.getInstance(true, customerProperities.getProperty_id(), customerProperities.getProperty_name(), customer_id, null, new GeneralCallback() {
                            @Override
                            public void onSuccess() {
                                refreshProperties();
                            }

                            @Override
                            public void onSuccess(int id) {
                                refreshProperties();
                            }

                            @Override
                            public void onFailed() {

                            }
                        }).show(getActivity().getSupportFragmentManager(), "AddPropertiesDialog");
                    } catch (Exception e) {
                        // A failure to create or show the dialog is logged and reported to
                        // Crashlytics, and the row stays as it was.
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        } else {
            final CustomerProperitiesValues value = (CustomerProperitiesValues) properties.get(position);
            DataPropertiesViewHolder dataPropertiesViewHolder = (DataPropertiesViewHolder) holder;
            // A value row shows the value's name; the dialog receives its own id, its property id
            // and the customer.
            dataPropertiesViewHolder.tv_properties_data.setText(value.getCustomer_property_name());
            dataPropertiesViewHolder.ll_customer_properties.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MainApplication.isConnected) {
                        MsgWrapper.MsgNoInternetConnection();
                        return;
                    }
                    try {
                        // Position -1 makes the edit dialog report a save through onSuccess.
                        EditPropertiesDialog.getInstance(true, value.getCustomer_property_id(), value.getCustomer_property_name(), customer_id, value.getProperty_id(), -1, null, new OnSaveCustomerProperties() {
                            // Both save callbacks reload the host; the booking-details edit
                            // callback is left empty here.
                            @Override
                            public void onSuccess() {
                                refreshProperties();
                            }

                            @Override
                            public void onSuccessFromBooking(Booking booking) {
                                refreshProperties();
                            }

                            @Override
                            public void onEditFromBookingDetails(int customer_property_id, String customer_property_name, int property_id, int pos) {

                            }
                        }).show(getActivity().getSupportFragmentManager(), "EditPropertiesDialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from viewTypes, so properties must hold at least as many items.
        return viewTypes.size();
    }

    private class MainPropertiesViewHolder extends RecyclerView.ViewHolder {
        TextView tv_properties_name;
        ViewGroup ll_add_properties;

        private MainPropertiesViewHolder(View view) {
            super(view);
            tv_properties_name = view.findViewById(R.id.tv_properties_name);
            ll_add_properties = view.findViewById(R.id.ll_add_properties);
        }
    }

    private class DataPropertiesViewHolder extends RecyclerView.ViewHolder {
        TextView tv_properties_data;
        ViewGroup ll_customer_properties;

        private DataPropertiesViewHolder(View view) {
            super(view);
            tv_properties_data = view.findViewById(R.id.tv_properties_data);
            ll_customer_properties = view.findViewById(R.id.ll_customer_properties);
        }
    }
}
