/*
 * Displays a category's services as RecyclerView rows and sends a tapped row either straight to
 * the service details screen or, when the service is already in the shared new-booking list,
 * through a dialog first. Binding fills in the name, the HTML description, the first image (loaded
 * with Picasso) and a count badge. Both the badge and the tap rely on getServiceCount, which scans
 * CustomerUtils.newBookingServicesList and CustomerUtils.UnfinishedQuote. openAddQuote only
 * launches anything when the host activity is an AllServicesActivity; it forwards that activity's
 * isAddEdit value with the service and this adapter's category id.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ServiceCategoryObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.AllServicesActivity;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.activity.ServiceDetailsActivity;
import au.jallemex.customer.utils.CustomerUtils;

import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.List;

public class AllServicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private List<ServiceCategoryObject> mDataSet;
    private Activity activity;
    /**
     * Chooses between the new and the older row layout in onCreateViewHolder; it is fixed for the
     * adapter's lifetime.
     */
    private boolean newServiceViewDisplayType;
    /**
     * Category of the pager page this adapter serves; it is sent to ServiceDetailsActivity and
     * written onto matched booking entries whose category is still 0.
     */
    private int categoryId;

    public AllServicesAdapter(List<ServiceCategoryObject> items, Activity activity, int categoryId, boolean newServiceViewDisplayType) {
        mDataSet = items;
        this.activity = activity;
        this.categoryId = categoryId;
        this.newServiceViewDisplayType = newServiceViewDisplayType;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, so a holder is only reused for
        // the same position; onCreateViewHolder ignores the value and picks a layout from
        // newServiceViewDisplayType alone.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        if(newServiceViewDisplayType) {
            itemView = LayoutInflater.from(MainApplication.sLastActivity)
                    .inflate(R.layout.customer_row_item_new_services, parent, false);
        } else {
            itemView = LayoutInflater.from(MainApplication.sLastActivity)
                    .inflate(R.layout.customer_row_item_services, parent, false);
        }
        return new ServiceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ServiceCategoryObject contractorServices = (ServiceCategoryObject) mDataSet.get(position);

        ServiceViewHolder itemHolder = (ServiceViewHolder) holder;

        itemHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Recounted on each tap, so the choice reflects the shared booking list as it is
                // now, not as it was when the row was bound.
                int serviceCount = getServiceCount(contractorServices);

                if(serviceCount > 0) {

                    //We should give a dialog here.
                    addExistingServiceDialog(contractorServices, (ServiceViewHolder)holder);

                } else {
                    openAddQuote(contractorServices, (ServiceViewHolder)holder);
                }
            }
        });
        itemHolder.tv_service_name.setText(contractorServices.getContractor_service_name());

        // A null description hides the field and clears its text, so a reused holder shows nothing
        // left over from another row.
        if (contractorServices.getDescription() != null) {
            itemHolder.tv_service_details.setText(CustomerUtils.fromHtml(contractorServices.getDescription()));
            itemHolder.tv_service_details.setVisibility(View.VISIBLE);
        }else{
            itemHolder.tv_service_details.setText("");
            itemHolder.tv_service_details.setVisibility(View.GONE);
        }

        //Load Image
        try{
            // Only the first image is used; a missing list, a null entry or an empty string hides
            // the image view instead.
            if(contractorServices.getImages() != null && !contractorServices.getImages().isEmpty()
                    && contractorServices.getImages().get(0) != null
                    && !contractorServices.getImages().get(0).isEmpty()
                    && (!contractorServices.getImages().get(0).equalsIgnoreCase(""))){

                //Get height and width of the image
                int [] imgSize = CustomerUtils.heightWidthImage(activity);

                // The image path is joined to the site base by Utils.getLink, and each whitespace
                // character is replaced by %20, so "a b.png" becomes "a%20b.png".
                String mUrl = Utils.getLink(
                        RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE, contractorServices.getImages().get(0)).replaceAll("\\s"
                        ,"%20");
                // Picasso's resize takes width then height, so imgSize[1] is the width and
                // imgSize[0] the height; centerCrop fills that box and ic_services shows until the
                // download arrives.
                Picasso.get()
                        .load(mUrl)
                        .resize(imgSize[1],imgSize[0])
                        .centerCrop()
                        .placeholder(R.drawable.ic_services)
                        .into(((ServiceViewHolder)holder).iv_image);

                ((ServiceViewHolder)holder).iv_image.setVisibility(View.VISIBLE);

            } else {
                ((ServiceViewHolder)holder).iv_image.setVisibility(View.GONE);
            }
        }catch(Exception e){
            // Any failure while building the URL or starting the load is only printed; the rest of
            // the row still binds.
            e.printStackTrace();
        }


        //Load stacked service quantity
        int serviceCount = getServiceCount(contractorServices);

        // The badge shows how many matching services are already on the booking and is hidden when
        // there are none.
        if(serviceCount == 0) {
            itemHolder.tv_quote_number.setVisibility(View.GONE);
        } else {
            String scount = serviceCount+"";
            itemHolder.tv_quote_number.setVisibility(View.VISIBLE);
            itemHolder.tv_quote_number.setText(scount);
        }
    }


    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Open the add quote activity which asks for the services
     */
    private void openAddQuote(final ServiceCategoryObject service, ServiceViewHolder holder) {

        // Nothing happens unless the host is an AllServicesActivity, since isAddEdit is read from
        // it.
        if(activity != null && activity instanceof AllServicesActivity) {

            // Disabling the row blocks further taps on it while the details screen starts; the row
            // is then passed to CustomerUtils.enableClick.
            holder.view.setEnabled(false);

            int isAddEdit = ((AllServicesActivity)activity).isAddEdit;

            Intent intent = new Intent(activity, ServiceDetailsActivity.class);

            intent.putExtra("service", service);
            intent.putExtra("category_id", categoryId);
            intent.putExtra("isAddEdit", isAddEdit);

            activity.startActivity(intent);

            CustomerUtils.enableClick(holder.view);

        }



    }

    /**
     * Find the number of services related to this service on quote
     * @param service selected service
     * @return number of matching services on the quote
     */
    private int getServiceCount(ServiceCategoryObject service) {

        // An entry matches when its service id equals this service's id and its category is 0 or
        // this adapter's category. Example: service 5 has entries at indexes 0 and 2, and
        // UnfinishedQuote maps 5 to 2; index 2 is skipped as the quote being edited, so the count
        // is 1.
        int services_count = 0;

        for(int x = 0; x < CustomerUtils.newBookingServicesList.size(); x++) {

            //Check if they are adding this service to this section of the pager
            boolean addingToThisCategory = false;
            if(CustomerUtils.newBookingServicesList.get(x).getCategoryID() == 0
                    || categoryId == CustomerUtils.newBookingServicesList.get(x).getCategoryID()) {
                addingToThisCategory = true;
            }

            if((CustomerUtils.newBookingServicesList.get(x).getServiceID() == service.getService_id())
                    && addingToThisCategory) {

                // Side effect: a matched entry that still had category 0 now belongs to this
                // category, so later scans from other categories no longer match it.
                CustomerUtils.newBookingServicesList.get(x).setCategoryID(categoryId);

                //Check that they are not currently editing this quote
                Integer existingIntegerValue = CustomerUtils.UnfinishedQuote.get(service.getService_id());
                if(existingIntegerValue != null) {

                    // The Integer is unboxed here, so this compares index values, not object
                    // identity.
                    if(existingIntegerValue != x) {
                        services_count++;
                    }

                } else {
                    services_count++;
                }
            }
        }

        return services_count;
    }

    private void addExistingServiceDialog(final ServiceCategoryObject contractorService, final ServiceViewHolder holder) {

        try {

            // Tapping outside does not cancel the dialog, so the user has to pick yes or no.
            final Dialog dialog = new Dialog(activity);
            dialog.setCanceledOnTouchOutside(false);
            if (dialog.getWindow() != null){
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.setContentView(R.layout.add_existing_service_dialog);

            TextView tv_yes = (TextView) dialog
                    .findViewById(R.id.tv_yes);
            TextView tv_no = (TextView) dialog
                    .findViewById(R.id.tv_no);



            tv_yes.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Yes adds the service again through the same details-screen path as a
                    // first-time add.
                    openAddQuote(contractorService, holder);


                    dialog.dismiss();

                }
            });
            tv_no.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //Open up new booking activity
                    Intent intent = new Intent(MainApplication.sLastActivity, MakeBookingActivity.class);
                    // No opens MakeBookingActivity with isAddEdit 0 instead of adding another copy
                    // of the service.
                    intent.putExtra("isAddEdit", 0);

                    activity.startActivity(intent);

                    dialog.dismiss();


                }
            });

            if (!dialog.isShowing()) {

                dialog.show();
            }
        } catch (Exception e) {

            e.printStackTrace();
            // If the dialog cannot be built or shown, the tap falls back to opening the details
            // screen directly.
            openAddQuote(contractorService, holder);
        }

    }


    /**
     * Holds the row root, which is also the click target, and the views filled in
     * onBindViewHolder; both layouts are looked up by the same four ids.
     */
    private class ServiceViewHolder extends RecyclerView.ViewHolder {


        View view;

        ImageView iv_image;

        TextView tv_service_name, tv_service_details, tv_quote_number;

        private ServiceViewHolder(View view) {
            super(view);

            this.view = view;

            iv_image = (ImageView) view.findViewById(R.id.iv_image);
            tv_service_name = (TextView) view.findViewById(R.id.tv_service_name);
            tv_service_details = (TextView) view.findViewById(R.id.tv_service_details);
            tv_quote_number = (TextView) view.findViewById(R.id.tv_quote_number);

        }
    }
}
