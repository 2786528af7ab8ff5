/*
 * Lists one category's services in a RecyclerView and opens ServiceDetailsActivity for a tapped
 * service. Each row shows the name, an optional HTML description, the first image if there is one,
 * and a badge counting booking entries for that service in this category. The count reads the
 * shared Utils.newBookingServicesList and Utils.UnfinishedQuote. It also writes categoryId into
 * matching entries whose category was 0, so binding a row changes that shared list.
 */
package au.jallemex.app.adapter.newbooking;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.AllServicesActivity;
import au.jallemex.app.activity.newbooking.ServiceDetailsActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ServiceCategoryObject;
import au.jallemex.app.app.MainApplication;

import com.squareup.picasso.Picasso;

import java.util.List;

public class AllServicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private List<ServiceCategoryObject> mDataSet;
    private Activity activity;
    /**
     * Category of every listed service; it is sent with the details launch and used to match
     * booking entries to this category.
     */
    private int categoryId;


    public AllServicesAdapter(List<ServiceCategoryObject> mDataSet, Activity activity, int categoryId) {
        this.mDataSet = mDataSet;
        this.activity = activity;
        this.categoryId = categoryId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View photoView = LayoutInflater.from(MainApplication.sLastActivity).inflate(
                R.layout.customer_row_item_services, parent, false);

        return new ServiceViewHolder(photoView);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ServiceCategoryObject contractorServices = mDataSet.get(position);

        final ServiceViewHolder mHolder = (ServiceViewHolder) holder;


        mHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((ServiceViewHolder) holder).view.setEnabled(false);

                    Intent intent = new Intent(MainApplication.sLastActivity, ServiceDetailsActivity.class);
                    intent.putExtra("category_id", categoryId);
                    intent.putExtra("service", contractorServices);
                    // If sLastActivity is not an AllServicesActivity, this cast throws and the
                    // catch prints it. Nothing opens, and because enableClick is skipped, the row
                    // stays disabled.
                    intent.putExtra("isAddEdit", ((AllServicesActivity) MainApplication.sLastActivity).isAddEdit);
                    MainApplication.sLastActivity.startActivity(intent);
                    Utils.enableClick(((ServiceViewHolder) holder).view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mHolder.tv_service_name.setText(contractorServices.getContractor_service_name());

        // When there is no description, the text is cleared and the view hidden, so a reused row
        // shows no stale description.
        if (contractorServices.getDescription() != null) {
            mHolder.tv_service_details.setText(Utils.fromHtml(contractorServices.getDescription()));
            mHolder.tv_service_details.setVisibility(View.VISIBLE);
        } else {
            mHolder.tv_service_details.setText("");
            mHolder.tv_service_details.setVisibility(View.GONE);
        }
        if (contractorServices.getImages() != null && !contractorServices.getImages().isEmpty()) {
            int[] widthHeight = Utils.heightWidthImage(activity);
            // Only the first image is shown; its link is built from the API's protocol and site
            // prefix.
            String imageUrl = Utils.getLink(RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE, contractorServices.getImages().get(0));
            // Whitespace is percent-encoded so Picasso receives a valid URL, e.g. "tile floor.jpg"
            // becomes "tile%20floor.jpg".
            imageUrl = imageUrl.replaceAll("\\s", "%20");
            // Picasso's resize takes width then height, so index 1 is the target width and index 0
            // the target height; centerCrop fills that box.
            Picasso.get().load(imageUrl).resize(widthHeight[1], widthHeight[0]).centerCrop().placeholder(R.drawable.ic_services).into(mHolder.iv_image);
            mHolder.iv_image.setVisibility(View.VISIBLE);
        } else {
            mHolder.iv_image.setVisibility(View.GONE);
        }
        // Counts booking entries for this row's service that belong to this category, leaving out
        // the one UnfinishedQuote marks as unfinished.
        int qoute_number = 0;
        for (int i = 0; i < Utils.newBookingServicesList.size(); i++) {
            // An entry with category 0 has no category yet and matches any category; otherwise its
            // category must equal this adapter's.
            boolean isCategorySame = Utils.newBookingServicesList.get(i).getCategoryID()
                    == 0
                    ? true
                    : (  categoryId == Utils.newBookingServicesList.get(i).getCategoryID());
                    if ((Utils.newBookingServicesList
                            .get(i).getServiceID() == contractorServices.getService_id()) && isCategorySame)
                    {
                        // A matching entry without a category is assigned this one during binding,
                        // so later rows and screens see it as belonging here.
                        Utils.newBookingServicesList
                                .get(i).
                                        setCategoryID(categoryId);
                        // to calculate number of incomplete quotes of one type of services
                        Integer integer = Utils.UnfinishedQuote
                                .get(contractorServices.getService_id());
                        // UnfinishedQuote maps a service id to a list index. Example: matches at
                        // indexes 2 and 5 with the service mapped to 5 give a count of 1; with no
                        // mapping they give 2.
                        if (integer == null || integer !=i)
                        qoute_number++;
                    }
                }
        // The badge is hidden at zero and shows the count as plain text otherwise.
        if (qoute_number == 0)
            mHolder.tv_quote_number.setVisibility(View.GONE);
        else {
            String text = qoute_number + "";
            mHolder.tv_quote_number.setVisibility(View.VISIBLE);
            mHolder.tv_quote_number.setText(text);
        }

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }


    private class ServiceViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView iv_image;
        TextView tv_service_name;
        TextView tv_service_details;
        TextView tv_quote_number;


        private ServiceViewHolder(final View itemView) {
            super(itemView);
            view = itemView;
            iv_image = (ImageView) itemView.findViewById(R.id.iv_image);

            tv_service_name = (TextView) itemView.findViewById(R.id.tv_service_name);
            tv_service_details = (TextView) itemView.findViewById(R.id.tv_service_details);
            tv_quote_number = (TextView) itemView.findViewById(R.id.tv_quote_number);


        }
    }

}
