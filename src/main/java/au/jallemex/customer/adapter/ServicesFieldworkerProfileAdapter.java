/*
 * Supplies RecyclerView rows for a list whose integers are never read: only the list's size
 * decides how many rows appear, and every row binds the same fixed image URL, service name and
 * service details text. Rows are inflated from MainApplication.sLastActivity rather than from the
 * parent view's context, so that activity must already be set when the list first lays out.
 */
package au.jallemex.customer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.utils.CustomerUtils;

import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.ArrayList;

public class ServicesFieldworkerProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Only size() is read, so the row count follows the list, while the integer values have no
     * effect on what a row shows.
     */
    ArrayList<Integer> numbers;
    public ServicesFieldworkerProfileAdapter(ArrayList<Integer> numbers){
        this.numbers=numbers;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView =LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.item_services_fieldworker_profile_adapter,viewGroup,false);
        return new DetailsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        DetailsViewHolder holder=(DetailsViewHolder)viewHolder;
        // Picasso's resize takes width first, so hw[1] is used as the target width and hw[0] as
        // the target height.
        int hw[]=CustomerUtils.heightWidthImage(MainApplication.sLastActivity);
        // Picasso's centerCrop only works after resize, so the resize step above is required. The
        // placeholder drawable is shown until the download finishes.
        Picasso.get().load("https://files.example/uploads/attachment_files/2016/11/13/default_image_731_large_jpg").resize(hw[1],hw[0]).centerCrop().placeholder(R.drawable.ic_services).into(holder.iv_image);
        holder.tv_service_name.setText("Tile & Grout Cleaning");
        holder.tv_service_details.setText("Cleaning shower tile & grout, clean & seal shower tiles & grout, shower grout colour sealing, shower regrouting, silicone replacement");
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder{
        View view;
        ImageView iv_image;
        TextView tv_service_name,tv_service_details;
        private DetailsViewHolder(View itemView) {
            super(itemView);
            view=itemView;
            iv_image=view.findViewById(R.id.iv_image);
            tv_service_name=view.findViewById(R.id.tv_service_name);
            tv_service_details=view.findViewById(R.id.tv_service_details);

        }
    }
}
