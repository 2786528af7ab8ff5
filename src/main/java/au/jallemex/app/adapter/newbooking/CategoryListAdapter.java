/*
 * Shows the category list on the all-categories screen and opens the services screen when a row is
 * tapped. Each row loads the category's compressed image with Picasso, then fills in its name and
 * description. Before opening the services screen, the tap handler appends the "all services"
 * category to a copy of the list. It then passes that copy, the tapped category's id and its row
 * position, along with two flags read from the hosting activity.
 */
package au.jallemex.app.adapter.newbooking;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.AllCategoriesActivity;
import au.jallemex.app.activity.newbooking.AllServicesActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.db.table.ContractorServicesCategories;
import au.jallemex.customer.utils.CustomerUtils;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CategoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows in display order, one per category. A row's index here becomes the selectedPosition
     * extra.
     */
    private ArrayList<ContractorServicesCategories> categoriesList;
    private AllCategoriesActivity allCategoriesActivity;
    /**
     * Extra category added only to the list sent to the services screen. It is never shown as a
     * row in this adapter.
     */
    private ContractorServicesCategories all_services_category;

    public CategoryListAdapter(ArrayList<ContractorServicesCategories> categoriesList, ContractorServicesCategories allServicesCategory, AllCategoriesActivity allCategoriesActivity) {
        this.categoriesList = categoriesList;
        this.allCategoriesActivity = allCategoriesActivity;
        this.all_services_category = allServicesCategory;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_item_category_details, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // A null entry skips all binding for that row.
        if (categoriesList.get(position) != null) {

            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            @NonNull final ContractorServicesCategories mdel = categoriesList.get(position);
            // An image is requested only when a compressed image name exists. Otherwise the row
            // keeps whatever its image view already shows.
            if (mdel.getCategory_image_compressed() != null && !mdel.getCategory_image_compressed().isEmpty()) {
                // Whitespace in the built link is replaced with %20 so the file name can be used
                // as a URL.
                String link = Utils.getLink(RequestWrapper.FILE_PATH, mdel.getCategory_image_compressed()).replaceAll("\\s", "%20");
                int[] imageSpecs = CustomerUtils.heightWidthImage(allCategoriesActivity);
                // Picasso's resize takes width then height, so index 1 of the returned array is
                // used as the width and index 0 as the height. The service icon shows while the
                // image loads and if the load fails.
                Picasso.get().load(link).resize(imageSpecs[1], imageSpecs[0]).centerCrop()
                        .placeholder(R.drawable.ic_services).error(R.drawable.ic_services).into(itemViewHolder.iv_category_image, new Callback() {
                            @Override
                            public void onSuccess() {
                                // The image view is made visible and faded in only after Picasso
                                // has delivered the bitmap.
                                itemViewHolder.iv_category_image.setVisibility(View.VISIBLE);
                                Animation animation = AnimationUtils.loadAnimation(allCategoriesActivity, R.anim.fade_in);
                                itemViewHolder.iv_category_image.setAnimation(animation);
                                animation.start();
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
            }

            // Visibility is set in both branches because holders are recycled. A row that once had
            // a name would otherwise stay visible for an empty one.
            if (!mdel.getCategory_name().isEmpty()) {
                itemViewHolder.tv_category_name.setVisibility(View.VISIBLE);
                itemViewHolder.tv_category_name.setText(mdel.getCategory_name());
            } else {
                itemViewHolder.tv_category_name.setVisibility(View.GONE);
            }

            // Same rule for the description: an empty description collapses its view with GONE, so
            // it takes no space.
            if (!mdel.getDescription().isEmpty()) {
                itemViewHolder.tv_category_description.setVisibility(View.VISIBLE);
                itemViewHolder.tv_category_description.setText(mdel.getDescription());
            } else {
                itemViewHolder.tv_category_description.setVisibility(View.GONE);
            }

            itemViewHolder.ll_category_item_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The "all services" entry is appended to a copy before opening the services
                    // screen, so the adapter's own list and count stay as shown.
                    ArrayList<ContractorServicesCategories> categoriesList = new ArrayList<>(CategoryListAdapter.this.categoriesList);
                    // contains relies on the category's equals. If the list already holds the "all
                    // services" entry, it is not added a second time.
                    if (!categoriesList.contains(all_services_category)) {
                        categoriesList.add(all_services_category);
                    }
                    Intent intent = new Intent(allCategoriesActivity, AllServicesActivity.class);
                    intent.putExtra("isBrowseService", allCategoriesActivity.isBrowseService);
                    intent.putExtra("isAddEdit", allCategoriesActivity.isAddEdit);
                    // The copy is put into the intent as the serializable ArrayList, including the
                    // entry appended just above.
                    intent.putExtra("categoryList", categoriesList);
                    // The id and the bound position together tell the services screen which
                    // category was tapped.
                    intent.putExtra("selectedCategoryID", mdel.getCategory_id());
                    intent.putExtra("selectedPosition", position);
                    allCategoriesActivity.startActivity(intent);
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return categoriesList.size();
    }

    /**
     * Caches the row's views once per inflated layout, so binding does not repeat findViewById.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView iv_category_image;
        TextView tv_category_name, tv_category_description;
        ConstraintLayout ll_category_item_container;

        private ItemViewHolder(View view) {
            super(view);
            iv_category_image = (ImageView) view.findViewById(R.id.iv_category_image);
            tv_category_name = (TextView) view.findViewById(R.id.tv_category_name);
            tv_category_description = (TextView) view.findViewById(R.id.tv_category_description);
            ll_category_item_container = view.findViewById(R.id.ll_category_item_container);
        }
    }
}
