/*
 * Lists service categories as cards showing an image, a name and a description. Images load
 * through Picasso, resized to dimensions from CustomerUtils, and fade in once loaded. Tapping a
 * card opens AllServicesActivity with a copy of the categories that also holds the all-services
 * entry. The intent also carries the tapped category's id and position and two flags read from the
 * host AllCategoriesActivity.
 */
package au.jallemex.customer.adapter;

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

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.db.table.ContractorServicesCategories;
import au.jallemex.customer.activity.AllCategoriesActivity;
import au.jallemex.customer.activity.AllServicesActivity;
import au.jallemex.customer.utils.CustomerUtils;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.ArrayList;

public class CategoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<ContractorServicesCategories> categoriesList;
    /**
     * Supplies the context for images, animations and the next screen, and the two flags passed on
     * the tap.
     */
    private AllCategoriesActivity allCategoriesActivity;
    /**
     * Not shown as a card here; only added to the list sent to the next screen.
     */
    private ContractorServicesCategories all_services_category;

    public CategoryListAdapter(ArrayList<ContractorServicesCategories> categoriesList,
                               ContractorServicesCategories all_services_category,
                               AllCategoriesActivity allCategoriesActivity) {
        this.categoriesList = categoriesList;
        this.allCategoriesActivity = allCategoriesActivity;
        this.all_services_category = all_services_category;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_item_category_details, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // A null entry binds nothing, so its recycled holder keeps the contents of the row it last
        // showed.
        if (categoriesList.get(position) != null) {

            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final ContractorServicesCategories item = categoriesList.get(position);

            // Without a compressed image no request is made, and the image view keeps whatever it
            // last displayed.
            if (item.getCategory_image_compressed() != null && !item.getCategory_image_compressed().isEmpty()) {

                // Whitespace in the link becomes %20, so "a b.jpg" is requested as "a%20b.jpg".
                String image_url = Utils.getLink(RequestWrapper.FILE_PATH, item.getCategory_image_compressed()).replaceAll("\\s", "%20");
                // Index 0 is passed as the height and index 1 as the width, because Picasso's
                // resize takes width first.
                int[] size = CustomerUtils.heightWidthImage(allCategoriesActivity);
                Picasso.get()
                        .load(image_url)
                        .resize(size[1], size[0])
                        .centerCrop()
                        .placeholder(R.drawable.ic_services)
                        .error(R.drawable.ic_services)
                        .into(itemHolder.iv_category_image, new Callback() {
                            // Becomes visible and fades in only on success; on error Picasso shows
                            // the error drawable and this callback does nothing.
                            @Override
                            public void onSuccess() {
                                itemHolder.iv_category_image.setVisibility(View.VISIBLE);
                                Animation animation = AnimationUtils.loadAnimation(allCategoriesActivity, R.anim.fade_in);
                                itemHolder.iv_category_image.setAnimation(animation);
                                animation.start();
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });

            }

            // An empty name or description hides its text view instead of leaving a blank gap.
            if (!item.getCategory_name().isEmpty()) {
                itemHolder.tv_category_name.setVisibility(View.VISIBLE);
                itemHolder.tv_category_name.setText(item.getCategory_name());
            } else
                itemHolder.tv_category_name.setVisibility(View.GONE);

            if (!item.getDescription().isEmpty()) {
                itemHolder.tv_category_description.setVisibility(View.VISIBLE);
                itemHolder.tv_category_description.setText(item.getDescription());
            } else
                itemHolder.tv_category_description.setVisibility(View.GONE);

            itemHolder.ll_category_item_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The entry is added to a copy, so the adapter's list and count stay as shown.
                    ArrayList<ContractorServicesCategories> categoriesList = new ArrayList<>(CategoryListAdapter.this.categoriesList);
                    // contains relies on equals, so the all-services entry is not added twice if
                    // the list already holds it.
                    if (!categoriesList.contains(all_services_category))
                        categoriesList.add(all_services_category);

                    Intent intent = new Intent(allCategoriesActivity, AllServicesActivity.class);

                    intent.putExtra("isBrowseService", allCategoriesActivity.isBrowseService);
                    intent.putExtra("isAddEdit", allCategoriesActivity.isAddEdit);
                    intent.putExtra("categoryList", categoriesList);
                    intent.putExtra("selectedCategoryID", item.getCategory_id());
                    // This is the position captured when the row was bound, matching the index of
                    // the item in the copied list.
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

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_category_image;
        TextView tv_category_name, tv_category_description;
        ConstraintLayout ll_category_item_container;

        private ItemViewHolder(View view) {
            super(view);

            iv_category_image = view.findViewById(R.id.iv_category_image);
            tv_category_name = view.findViewById(R.id.tv_category_name);
            tv_category_description = view.findViewById(R.id.tv_category_description);
            ll_category_item_container = view.findViewById(R.id.ll_category_item_container);
        }
    }
}
