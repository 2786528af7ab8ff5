/*
 * Renders a flat list that mixes property headers (MainProperties) and their values
 * (CustomerProperties). A parallel list of Integer codes gives each position's view type, which
 * selects the layout and the binding branch. Tapping a header starts the add screen with the
 * property id and name. Tapping a value starts the edit screen with its ids and current value.
 * Both launch through the profile activity with request code 2000, and when
 * MainApplication.isConnected is false they show only a no-connection message. The two lists must
 * stay index-aligned, or the casts in binding fail.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.CustomerAddPropertiesActivity;
import au.jallemex.customer.activity.CustomerEditPropertiesActivity;
import au.jallemex.customer.activity.CustomerProfileActivity;
import au.jallemex.customer.response.customerproperties.CustomerProperties;
import au.jallemex.customer.response.customerproperties.MainProperties;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomerAllPropertiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Holds MainProperties or CustomerProperties objects. The object at index i must match the
     * type code at the same index in propertiesTypes.
     */
    private ArrayList<Serializable> allProperties;
    /**
     * Its size is the row count, so allProperties needs at least as many entries.
     */
    private ArrayList<Integer> propertiesTypes;
    /**
     * These are plain static ints, not constants, and are compared against the stored type codes.
     */
    public static int VIEW_MAIN_PROPERTIES = 0;
    public static int VIEW_DATA_PROPERTIES = 1;
    Activity activity;

    public CustomerAllPropertiesAdapter(ArrayList<Serializable> allProperties, ArrayList<Integer> propertiesTypes, CustomerProfileActivity activity) {
        this.allProperties = allProperties;
        this.propertiesTypes = propertiesTypes;
        this.activity = activity;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Any code other than 0 or 1 falls back to the header layout, but onBindViewHolder matches
        // neither branch for such a row and leaves it unbound.
        if (viewType == VIEW_MAIN_PROPERTIES) {
            View view = LayoutInflater.from(activity).inflate(R.layout.customer_row_main_properties, parent, false);
            viewHolder = new MainPropertiesViewHolder(view);
        } else if (viewType == VIEW_DATA_PROPERTIES) {
            View view = LayoutInflater.from(activity).inflate(R.layout.customer_row_data_properties, parent, false);
            viewHolder = new DataPropertiesViewHolder(view);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.customer_row_main_properties, parent, false);
            viewHolder = new MainPropertiesViewHolder(view);
        }
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int adapterPosition = holder.getAdapterPosition();
        // Comparing an Integer with an int unboxes it, so this compares values, not references.
        if (propertiesTypes.get(adapterPosition) == VIEW_MAIN_PROPERTIES) {
            MainPropertiesViewHolder mainPropertiesViewHolder = (MainPropertiesViewHolder) holder;
            // The cast holds only while the two lists are aligned. For example, a type of 0 at an
            // index holding a CustomerProperties throws ClassCastException.
            final MainProperties mainProperties = (MainProperties) allProperties.get(adapterPosition);
            mainPropertiesViewHolder.tv_properties_name.setText(mainProperties.getProperty_name());
            mainPropertiesViewHolder.ll_add_properties.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The connectivity flag is read at tap time, not at bind time, so a row bound
                    // offline still works once the connection returns.
                    if (MainApplication.isConnected) {
                        Intent intent = new Intent(activity, CustomerAddPropertiesActivity.class);
                        intent.putExtra("properties_id", mainProperties.getProperty_id());
                        intent.putExtra("property_name", mainProperties.getProperty_name());
                        // Started through the profile activity so the result returns there. The
                        // edit screen uses the same code, 2000.
                        activity.startActivityForResult(intent, 2000);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });

        } else if (propertiesTypes.get(adapterPosition) == VIEW_DATA_PROPERTIES) {
            DataPropertiesViewHolder dataPropertiesViewHolder = (DataPropertiesViewHolder) holder;
            // Despite its name, this variable holds a CustomerProperties value row. Its
            // property_id and customer_property_id both go to the edit screen.
            final CustomerProperties mainProperties = (CustomerProperties) allProperties.get(adapterPosition);
            dataPropertiesViewHolder.tv_properties_data.setText(mainProperties.getValue());
            dataPropertiesViewHolder.ll_customer_properties.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApplication.isConnected) {
                        Intent intent = new Intent(activity, CustomerEditPropertiesActivity.class);
                        intent.putExtra("properties_id", mainProperties.getProperty_id());
                        intent.putExtra("customer_property_id", mainProperties.getCustomer_property_id());
                        intent.putExtra("customer_property_value", mainProperties.getValue());
                        activity.startActivityForResult(intent, 2000);

                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }

                }
            });
        }

    }

    @Override
    public int getItemViewType(int position) {
        // The type code stored at a position decides which holder onCreateViewHolder builds for
        // it.
        return propertiesTypes.get(position);
    }

    @Override
    public int getItemCount() {
        return propertiesTypes.size();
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
