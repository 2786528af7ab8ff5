/*
 * Fills the time zone dialog's searchable list with a title and a products adapter, and hands the
 * product the user picks on to the caller before closing.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.adapter.SearchProductsAdapter;
import au.jallemex.app.db.table.ServicesProducts;
import au.jallemex.app.dialog.TimezoneDialog;
import au.jallemex.app.interfaces.OnSelectProducts;

import java.util.ArrayList;
import java.util.List;

/**
 * Searchable list of a service's products, in the time zone dialog's searchable list. Typing
 * filters by product name; the picked product goes to onSelectProducts and the dialog closes.
 */
public class SearchProductsDialog extends TimezoneDialog implements OnSelectProducts {

    /**
     * Starts empty, so the adapter still gets a list if setData is never called.
     */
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
    protected int title() {
        return R.string.please_select_product;
    }

    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> listAdapter() {
        // The dialog passes itself as the adapter's listener, so a pick comes back through
        // onSelectProducts below.
        return new SearchProductsAdapter(this, serviceProducts);
    }

    @Override
    public void onSelectProducts(ServicesProducts servicesProducts) {
        // With no listener the pick is dropped, but the dialog still closes.
        if (onSelectProducts != null) {
            onSelectProducts.onSelectProducts(servicesProducts);
        }
        // Closing with state loss allowed does not throw if the host's state was already saved.
        dismissAllowingStateLoss();
    }
}
