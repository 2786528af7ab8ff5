/*
 * Shows a list of service products as tappable text rows and narrows it with a case-insensitive
 * text filter. Binding reads from the currently displayed list, while each filter run scans the
 * full list kept from construction and swaps in a new list of matches. A tap hides the keyboard
 * and hands the row's product to the OnSelectProducts callback.
 */
package au.jallemex.app.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ServicesProducts;
import au.jallemex.app.interfaces.OnSelectProducts;

import java.util.ArrayList;
import java.util.List;

public class SearchProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * The list currently shown; publishResults replaces it with each new filtered list.
     */
    private List<ServicesProducts> serviceProducts;
    /**
     * Starts as the same list as serviceProducts. It is never reassigned, so each query is matched
     * against the full set and clearing the query brings every product back.
     */
    private List<ServicesProducts> originalData;
    private OnSelectProducts onSelectProducts;

    public SearchProductsAdapter(OnSelectProducts onSelectProducts, List<ServicesProducts> serviceProducts) {
        this.serviceProducts = serviceProducts;
        this.originalData = serviceProducts;
        this.onSelectProducts = onSelectProducts;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the last known activity as the context; the row layout supplies the
        // tv_city text view.
        View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.item_select_city, parent, false);
        return new DetailsViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a given id can refer to a different product after filtering.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int dataIndex) {
        DetailsViewHolder holder = (DetailsViewHolder) h;
        // Looks the product up by the holder's adapter position rather than by the dataIndex
        // argument.
        final ServicesProducts product = serviceProducts.get(holder.getAdapterPosition());

        // Only the first row of whatever list is showing gets the bold font, so after filtering
        // the top match is bold. Both fonts are loaded from assets on every bind.
        if (dataIndex == 0) {
            Typeface font = Typeface.createFromAsset(MainApplication.sLastActivity.getAssets(), "fonts/Roboto-Bold.ttf");
            holder.text.setTypeface(font);
        } else {
            Typeface font = Typeface.createFromAsset(MainApplication.sLastActivity.getAssets(), "fonts/Roboto-Regular.ttf");
            holder.text.setTypeface(font);
        }
        holder.text.setText(product.getProduct());

        // A fresh listener is set on every bind, so a recycled row always reports the product it
        // currently shows.
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideMyKeyboard(view);
                if (onSelectProducts != null) {
                    onSelectProducts.onSelectProducts(product);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return serviceProducts.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private ItemFilter mFilter = new ItemFilter();

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Matching is a lower-cased substring test, so "pip" matches "Pipe Repair", and an
            // empty query matches every product.
            String filterString = charSequence.toString().toLowerCase();
            FilterResults results = new FilterResults();
            final List<ServicesProducts> list = originalData;
            int count = list.size();
            // Sized to the full count because at most every item can match.
            final ArrayList<ServicesProducts> nlist = new ArrayList<ServicesProducts>(count);
            String filterableString;
            for (int i = 0; i < count; i++) {
                filterableString = list.get(i).getProduct();
                final ServicesProducts obj = list.get(i);
                if (filterableString.toLowerCase().contains(filterString)) {
                    nlist.add(obj);
                }
            }

            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Filter calls this on the UI thread after performFiltering. The field is reassigned
            // rather than changed in place, which keeps originalData whole, and every row is then
            // redrawn.
            serviceProducts = (ArrayList<ServicesProducts>) filterResults.values;
            notifyDataSetChanged();
        }
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        private DetailsViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.tv_city);
        }
    }
}
