/*
 * Shows a customer's custom fields on a profile as name and value pairs. A field's values are
 * joined one per line, and blank values are dropped. Checkbox fields show "Yes" for "1" and "No"
 * for any other non-blank value. A field with nothing to show is hidden unless showEmptyFields was
 * set through the three-argument constructor.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.db.table.CustomerCustomField;
import au.jallemex.app.db.table.CustomerCustomFieldValues;

import dk.waxing.app.R;

import java.util.ArrayList;

public class ProfileCustomerCustomFieldAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	private ArrayList<CustomerCustomField> customFields;
	Activity activity;
	/**
	 * False when the two-argument constructor is used, so empty fields are hidden by default.
	 */
	private boolean showEmptyFields;

	public ProfileCustomerCustomFieldAdapter(ArrayList<CustomerCustomField> customFields, Activity activity) {
		this.customFields = customFields;
		this.activity = activity;
	}

	/**
	 * With showEmptyFields a field without a value still shows its name, with "-" as the value.
	 */
	public ProfileCustomerCustomFieldAdapter(ArrayList<CustomerCustomField> customFields, Activity activity, boolean showEmptyFields) {
		this(customFields, activity);
		this.showEmptyFields = showEmptyFields;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(activity).inflate(R.layout.customer_profile_custom_field, parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		// Reads the holder's adapter position rather than the position argument; the two agree
		// during a normal bind.
		int pos = holder.getAdapterPosition();

		final ItemViewHolder itemHolder = (ItemViewHolder) holder;
		CustomerCustomField customerCustomField = customFields.get(pos);
		StringBuilder value = new StringBuilder();
		if (customerCustomField.getCustomerCustomFieldValues() != null){
			// Copies the values into an ArrayList so they can be read by index whatever collection
			// type the getter returns.
			ArrayList<CustomerCustomFieldValues> customerCustomFieldValuesArrayList = new ArrayList<>(customerCustomField.getCustomerCustomFieldValues());
			if (!customerCustomFieldValuesArrayList.isEmpty()) {
				for (int i = 0; i < customerCustomFieldValuesArrayList.size(); i++) {
					CustomerCustomFieldValues customerCustomFieldValues = customerCustomFieldValuesArrayList.get(i);
					// Null or whitespace-only values are skipped completely and add no line.
					if (customerCustomFieldValues.getValue() != null && !customerCustomFieldValues.getValue().trim().equalsIgnoreCase("")){
						String addValue;
						switch (customerCustomField.getViewTypeContractor()){
							case checkbox:
								// For a checkbox field with values "1", "0" and " ", the shown
								// text is "Yes", a newline, then "No"; the blank value is dropped.
								if (customerCustomFieldValues.getValue().equalsIgnoreCase("1")){
									addValue = "Yes";
								}else {
									addValue = "No";
								}
								break;
							default:
								addValue = customerCustomFieldValues.getValue();
								break;
						}
						// Values go on separate lines, with a newline only between the values
						// that are shown.
						if (value.length() > 0){
							value.append("\n");
						}
						value.append(addValue);
					}
				}
			}
		}
		// Every branch sets both views' visibility because holders are reused across fields.
		if (!value.toString().trim().equalsIgnoreCase("")) {
			itemHolder.tv_name.setVisibility(View.VISIBLE);
			itemHolder.tv_value.setVisibility(View.VISIBLE);
			itemHolder.tv_name.setText(customerCustomField.getAttribute_name());
			itemHolder.tv_value.setText(value.toString());
		}else if (showEmptyFields) {
			itemHolder.tv_name.setVisibility(View.VISIBLE);
			itemHolder.tv_value.setVisibility(View.VISIBLE);
			itemHolder.tv_name.setText(customerCustomField.getAttribute_name());
			itemHolder.tv_value.setText("-");
		}else {
			// The hidden field still counts in getItemCount; only its two text views are gone, and
			// the row view itself stays.
			itemHolder.tv_name.setVisibility(View.GONE);
			itemHolder.tv_value.setVisibility(View.GONE);
		}

	}

	@Override
	public int getItemCount() {
		return customFields.size();
	}



	@Override
	public long getItemId(int position) {
		// Ids equal positions, so an id marks a slot in the list rather than a particular field.
		return position;
	}

	private class ItemViewHolder extends RecyclerView.ViewHolder {
		TextView tv_name, tv_value;

		private ItemViewHolder(View itemView) {
			super(itemView);

			tv_name = (TextView)itemView.findViewById(R.id.tv_name);
			tv_value = (TextView)itemView.findViewById(R.id.tv_value);
		}
	}
}
