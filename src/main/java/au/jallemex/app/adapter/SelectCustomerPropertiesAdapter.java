/*
 * Lists a customer's properties, one row per property, with the property name and a summary of its
 * chosen values. The summary joins the names of the checked values with commas; when there are
 * none it shows a light grey "tap to select" prompt instead. Tapping the summary opens
 * SelectCustomerPropertiesFieldsDialog for that property through the last activity's fragment
 * manager. It passes along the customer id, the parent SelectCustomerPropertiesDialog and the
 * contractor flag, and a fixed tag keeps a second copy of the dialog from being shown.
 */
package au.jallemex.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.SelectCustomerPropertiesDialog;
import au.jallemex.app.dialog.SelectCustomerPropertiesFieldsDialog;

import java.util.ArrayList;

public class SelectCustomerPropertiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<CustomerProperities> customerProperities;
    /**
     * Passed to the fields dialog so it knows which customer the values belong to.
     */
    private int customer_id;
    private SelectCustomerPropertiesDialog selectCustomerPropertiesDialog;
    private boolean is_edit_user_role;
    /**
     * Forwarded unchanged to the fields dialog.
     */
    private boolean isFromContractor;

    public SelectCustomerPropertiesAdapter(boolean isFromContractor, ArrayList<CustomerProperities> customerProperities
            , int customer_id, SelectCustomerPropertiesDialog selectCustomerPropertiesDialog) {
        this.customerProperities = customerProperities;
        this.customer_id = customer_id;
        this.selectCustomerPropertiesDialog = selectCustomerPropertiesDialog;
        this.isFromContractor = isFromContractor;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_select_customer_properties, parent, false);
        return new DetailsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int dataIndex) {
        // Captured at bind time; the click listener below reads the property at this position when
        // tapped.
        int pos = h.getAbsoluteAdapterPosition();
        DetailsViewHolder holder = (DetailsViewHolder) h;
        holder.tv_properties.setText(customerProperities.get(pos).getProperty_name());

        // Stays null when the property has no values list or an empty one, which sends the row to
        // the prompt branch below.
        StringBuilder stringBuilder = null;
        if (customerProperities.get(pos).getValues() != null && !customerProperities.get(pos).getValues().isEmpty()) {
            stringBuilder = new StringBuilder();
            // Appends only checked values, adding ", " before every name but the first. For
            // example, with A checked, B unchecked and C checked the text is "A, C".
            for (int i = 0; i < customerProperities.get(pos).getValues().size(); i++) {
                if (customerProperities.get(pos).getValues().get(i).isChecked()) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(", ");
                    }
                    stringBuilder.append(customerProperities.get(pos).getValues().get(i).getCustomer_property_name());
                }
            }
        }

        // An empty builder means values exist but none is checked, so the prompt is shown just as
        // when there are no values.
        if (stringBuilder != null && !stringBuilder.toString().equalsIgnoreCase("")) {
            holder.tv_properties_selected.setText(stringBuilder.toString());
            // Dark grey marks real selections; the prompt branch uses a lighter grey.
            holder.tv_properties_selected.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333));
        } else {
            holder.tv_properties_selected.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_aaa));
            holder.tv_properties_selected.setText(MainApplication.sLastActivity.getString(R.string.tap_to_select));
        }

        holder.tv_properties_selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The dialog instance is built on every tap, before the checks below decide
                    // whether to show it.
                    SelectCustomerPropertiesFieldsDialog selectCustomerPropertiesFieldsDialog = SelectCustomerPropertiesFieldsDialog.newInstance(isFromContractor
                            , false, 0, customer_id, new ArrayList<>(), customerProperities.get(pos), selectCustomerPropertiesDialog, null);

                    // With no known activity, or one that is finishing, the tap does nothing.
                    if (MainApplication.sLastActivity != null && !MainApplication.sLastActivity.isFinishing()) {
                        FragmentManager fm = MainApplication.sLastActivity.getSupportFragmentManager();
                        Fragment fragmentTag = fm.findFragmentByTag("SelectCustomerPropertiesFieldsDialog");

                        // A dialog with this tag already attached means one is open, so repeated
                        // taps do not stack copies.
                        if (fragmentTag != null && fragmentTag.isAdded()) {
                            return;
                        }

                        if (fragmentTag == null && !selectCustomerPropertiesFieldsDialog.isAdded() && !selectCustomerPropertiesFieldsDialog.isVisible()) {
                            // Runs any queued fragment transactions before showing, so the new
                            // dialog is added after them.
                            fm.executePendingTransactions();
                            selectCustomerPropertiesFieldsDialog.show(fm, "SelectCustomerPropertiesFieldsDialog");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return customerProperities.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_properties, tv_properties_selected;

        private DetailsViewHolder(View v) {
            super(v);
            tv_properties = v.findViewById(R.id.tv_properties);
            tv_properties_selected = v.findViewById(R.id.tv_properties_selected);
        }
    }
}
