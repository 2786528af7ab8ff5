/*
 * Builds a plain dialog around the searchable list layout, with a title, a search box, a list and
 * a no-data label. The inner adapter starts from every option and rebuilds its shown list on each
 * change to the search text, and the no-data label follows its count. The current option is found
 * by its property field value id and drawn bold. The options, title, current option and callback
 * come only from setData, so they are not kept in arguments.
 */
package au.jallemex.app.dialog.newbooking;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Searchable list of the options of one list property field, titled with the field's name. The
 * option chosen so far is shown in bold; picking an option passes it to OnSelectValue and closes
 * the dialog.
 */
public class CustomerPropertySearchableListDialog extends DialogFragment {

    /**
     * Starts empty so that a null list from setData still leaves a list, which shows the no-data
     * label.
     */
    private List<CustomerPropertiesFieldsOptions> options = new ArrayList<>();
    private String title;
    private CustomerPropertiesFieldsOptions currentOption;
    private OnSelectValue onSelectValue;

    /**
     * Gets the option the user picked, just before the dialog closes.
     */
    public interface OnSelectValue {
        void onSelectValue(CustomerPropertiesFieldsOptions option);
    }

    public static CustomerPropertySearchableListDialog newInstance(List<CustomerPropertiesFieldsOptions> options, String title, CustomerPropertiesFieldsOptions currentOption, OnSelectValue onSelectValue) {
        CustomerPropertySearchableListDialog dialog = new CustomerPropertySearchableListDialog();
        dialog.setData(options, title, currentOption, onSelectValue);
        return dialog;
    }

    public void setData(List<CustomerPropertiesFieldsOptions> options, String title, CustomerPropertiesFieldsOptions currentOption, OnSelectValue onSelectValue) {
        // A null list is ignored and the empty default is kept.
        if (options != null)
            this.options = options;
        this.title = title;
        this.currentOption = currentOption;
        this.onSelectValue = onSelectValue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() already returns the dialog built in onCreateDialog here; the keyboard starts
        // hidden and the window background is cleared so only the layout's own background shows.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = View.inflate(getActivity(), R.layout.dialog_searchable_list, null);
        TextView tv_title = dialogView.findViewById(R.id.tv_searchable_list_title);
        EditText ed_search = dialogView.findViewById(R.id.ed_searchable_list_search);
        RecyclerView rv_list = dialogView.findViewById(R.id.rv_searchable_list);
        final TextView tv_no_data = dialogView.findViewById(R.id.tv_no_data);

        tv_title.setText(title);
        // The adapter copies the options when it is built, so a later setData would not change
        // what is shown.
        final OptionsAdapter optionsAdapter = new OptionsAdapter();
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_list.setAdapter(optionsAdapter);
        // The first check uses the full list; after each edit the adapter's filtered count is
        // used.
        tv_no_data.setVisibility(options.isEmpty() ? View.VISIBLE : View.GONE);

        ed_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit; empty text matches each option with a value, since every
                // string contains the empty string.
                optionsAdapter.filter(editable.toString());
                tv_no_data.setVisibility(optionsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });

        // The dialog is built on the application's last activity, not on getActivity().
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            // The title feature has to be removed before content is set on the window, or Android
            // throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setContentView(dialogView);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // Full width, height wrapping the list.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Shows the options whose value contains the search text, ignoring case.
     */
    private class OptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Holds the options on screen; at first it includes those with a null value, which drop
         * out after the first filter.
         */
        private List<CustomerPropertiesFieldsOptions> shownOptions = new ArrayList<>(options);

        private void filter(String text) {
            shownOptions = new ArrayList<>();
            for (CustomerPropertiesFieldsOptions option : options) {
                // Case is ignored on both sides: searching "ab" keeps "Lab" and "ABC" but not
                // "Bath"; options with a null value are skipped.
                if (option.getValue() != null && option.getValue().toLowerCase().contains(text.toLowerCase())) {
                    shownOptions.add(option);
                }
            }
            // The whole list is redrawn, since the shown list is replaced, not edited item by
            // item.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_customer_property_searchable_list, parent, false);
            return new OptionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            OptionViewHolder optionViewHolder = (OptionViewHolder) holder;
            final CustomerPropertiesFieldsOptions option = shownOptions.get(position);
            optionViewHolder.tv_property_field.setText(option.getValue());
            // Matched by property field value id rather than by object, so an equal option from
            // another list still shows bold.
            boolean isCurrent = currentOption != null && currentOption.getProperty_field_value_id() == option.getProperty_field_value_id();
            // The typeface is set in both cases because rows are reused, and a reused bold row
            // would otherwise stay bold.
            optionViewHolder.tv_property_field.setTypeface(null, isCurrent ? Typeface.BOLD : Typeface.NORMAL);
            optionViewHolder.ll_property_field.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyboard is hidden before the callback runs and the dialog closes.
                    Utils.hideMyKeyboard(view);
                    if (onSelectValue != null) {
                        onSelectValue.onSelectValue(option);
                    }
                    dismissAllowingStateLoss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return shownOptions.size();
        }

        /**
         * Holds the row's text and the layout that takes the click, found once when the row is
         * created.
         */
        private class OptionViewHolder extends RecyclerView.ViewHolder {
            TextView tv_property_field;
            ViewGroup ll_property_field;

            private OptionViewHolder(View v) {
                super(v);
                tv_property_field = v.findViewById(R.id.tv_property_field);
                ll_property_field = v.findViewById(R.id.ll_property_field);
            }
        }
    }
}
