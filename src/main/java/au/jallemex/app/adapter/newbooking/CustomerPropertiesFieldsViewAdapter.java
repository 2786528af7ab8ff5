/*
 * Binds each customer property field to a row that shows the field name as a title and a display
 * value below it. List fields show the text of the option whose id equals the stored value.
 * Checkbox fields store a bracketed, comma-separated list of option ids, and the texts of the
 * matching options are joined. Other types show the stored value as it is. A null or empty value
 * shows the "no" string followed by the field name, with the string taken from the DialogFragment.
 * Rows are inflated through MainApplication.sLastActivity.
 */
package au.jallemex.app.adapter.newbooking;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFields;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomerPropertiesFieldsViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    DialogFragment activity;
    /**
     * Field list held by reference and read on every bind, so getItemCount and onBindViewHolder
     * see any later change to this list.
     */
    private ArrayList<CustomerPropertiesFields> fields;
    private int TEXT = 1, NUMBER = 2, DATE = 3, LIST = 4, CHECKBOX = 5;

    public CustomerPropertiesFieldsViewAdapter(boolean isListMode, ArrayList<CustomerPropertiesFields> fields, DialogFragment activity) {
        this.fields = fields;
        this.activity = activity;
        if (isListMode) {
            MainApplication.getLoginUser().getDate_format();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.properties_fields_view, parent, false);
        return new TextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every position uses the same TextViewHolder, because onCreateViewHolder ignores
        // viewType.
        CustomerPropertiesFields data = fields.get(position);
        TextViewHolder textViewHolder = (TextViewHolder) holder;
        textViewHolder.tv_title.setText(data.getProperty_field_name());
        if (data.getTypeText() != null && data.getTypeText() == CustomerPropertiesFields.TypeText.list) {
            ArrayList<CustomerPropertiesFieldsOptions> options = data.getOptions();
            if (data.getValue() != null && !data.getValue().equalsIgnoreCase("")) {
                // If no option id matches, the value is shown as an empty string.
                textViewHolder.txtValue.setText("");
                for (CustomerPropertiesFieldsOptions field : options) {
                    // The option id is turned into a string and compared to the stored value,
                    // ignoring case. If several options match, the last match sets the text.
                    if (String.valueOf(field.getProperty_field_value_id()).equalsIgnoreCase(data.getValue())) {
                        textViewHolder.txtValue.setText(field.getValue());
                    }
                }
            } else {
                String str = activity.getString(R.string.no) + " " + data.getProperty_field_name();
                textViewHolder.txtValue.setText(str);
            }
        } else if (data.getTypeText() != null && data.getTypeText() == CustomerPropertiesFields.TypeText.checkbox) {
            if (data.getValue() != null && !data.getValue().equalsIgnoreCase("")) {
                // Example: value "[3,7]" becomes "3,7" and then {"3","7"}. With options 3 "Red", 5
                // "Blue" and 7 "Green", the row shows "Red, Green". The pieces are compared as
                // they stand, without trimming.
                String checkvalue = data.getValue().replace("[", "").replace("]", "");
                String checkvalues[] = checkvalue.split(",");
                List<String> checkvalueList = new ArrayList<>(Arrays.asList(checkvalues));
                ArrayList<CustomerPropertiesFieldsOptions> options = data.getOptions();
                StringBuilder stringBuilder = new StringBuilder();
                // The joined text follows the order of the options list, not the order of ids in
                // the stored value.
                for (int i = 0; i < options.size(); i++) {
                    CustomerPropertiesFieldsOptions field = options.get(i);
                    if (checkvalueList.contains(String.valueOf(field.getProperty_field_value_id()))) {
                        // separate selected values with a comma
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append(", ");
                        }
                        stringBuilder.append(field.getValue());
                    }
                }
                // When no id matches, the builder is empty and the row shows nothing.
                textViewHolder.txtValue.setText(stringBuilder);
            } else {
                String str = activity.getString(R.string.no) + " " + data.getProperty_field_name();
                textViewHolder.txtValue.setText(str);
            }
        } else {
            // Covers every type other than list and checkbox, including a null type.
            if (data.getValue() != null && !data.getValue().equalsIgnoreCase("")) {
                textViewHolder.txtValue.setText(data.getValue());
            } else {
                String str = activity.getString(R.string.no) + " " + data.getProperty_field_name();
                textViewHolder.txtValue.setText(str);
            }
        }
    }

    @Override
    public int getItemCount() {
        return fields.size();
    }

    private class TextViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title, txtValue;

        private TextViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            txtValue = itemView.findViewById(R.id.txtValue);
        }
    }
}
