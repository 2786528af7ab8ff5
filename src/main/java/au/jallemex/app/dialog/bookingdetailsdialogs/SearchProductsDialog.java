package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Dialog;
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
import au.jallemex.app.adapter.SearchProductsAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ServicesProducts;
import au.jallemex.app.interfaces.OnSelectProducts;

import java.util.ArrayList;
import java.util.List;

/**
 * Searchable list of a service's products. Typing filters by product name; the picked product
 * goes to onSelectProducts and the dialog closes.
 */
public class SearchProductsDialog extends DialogFragment implements OnSelectProducts {

    private List<ServicesProducts> serviceProducts = new ArrayList<>();
    private OnSelectProducts onSelectProducts;

    public static SearchProductsDialog newInstance(List<ServicesProducts> serviceProducts, OnSelectProducts onSelectProducts) {
        SearchProductsDialog searchProductsDialog = new SearchProductsDialog();
        searchProductsDialog.setData(serviceProducts, onSelectProducts);
        return searchProductsDialog;
    }

    public void setData(List<ServicesProducts> serviceProducts, OnSelectProducts onSelectProducts) {
        this.serviceProducts = serviceProducts;
        this.onSelectProducts = onSelectProducts;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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

        tv_title.setText(R.string.please_select_product);

        final SearchProductsAdapter searchProductsAdapter = new SearchProductsAdapter(this, serviceProducts);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_list.setAdapter(searchProductsAdapter);
        tv_no_data.setVisibility(serviceProducts.isEmpty() ? View.VISIBLE : View.GONE);

        searchProductsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                tv_no_data.setVisibility(searchProductsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });

        ed_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                searchProductsAdapter.getFilter().filter(editable.toString());
            }
        });

        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setContentView(dialogView);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Override
    public void onSelectProducts(ServicesProducts servicesProducts) {
        if (onSelectProducts != null) {
            onSelectProducts.onSelectProducts(servicesProducts);
        }
        dismissAllowingStateLoss();
    }
}
