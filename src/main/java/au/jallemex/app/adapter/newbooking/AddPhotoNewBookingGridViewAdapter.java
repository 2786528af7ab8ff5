/*
 * Shows a new booking's photos in a grid and opens a tapped photo full screen. Each cell loads its
 * image with Picasso from a link or a local file. A mark appears on photos that are not uploaded
 * and not tied to a service. A tap starts FullImageNewBookingActivity through the owning
 * CustomerInstructionsFragment, so the result is delivered to that fragment.
 */
package au.jallemex.app.adapter.newbooking;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import au.jallemex.app.R;
import au.jallemex.app.activity.newbooking.FullImageNewBookingActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.fragment.newbooking.CustomerInstructionsFragment;
import au.jallemex.customer.db.ImagesNewBooking;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AddPhotoNewBookingGridViewAdapter extends BaseAdapter {
    private ArrayList<ImagesNewBooking> imagesNewBookings;
    private LayoutInflater inflater;
    private CustomerInstructionsFragment mContext;
    /**
     * Request code given to startActivityForResult; it is returned to the fragment along with the
     * full-image screen's result.
     */
    private final int REQUEST_INSTRUCTION = 123;

    public AddPhotoNewBookingGridViewAdapter(CustomerInstructionsFragment context, ArrayList<ImagesNewBooking> instructionses) {
        imagesNewBookings = instructionses;
        this.mContext = context;
        // The inflater comes from MainApplication.sLastActivity rather than from the fragment, so
        // that activity must be set before the adapter is built.
        inflater = (LayoutInflater) MainApplication.sLastActivity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return imagesNewBookings.size();
    }

    @Override
    public Object getItem(int position) {
        return imagesNewBookings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are grid positions, so an item's id changes when an item before it is removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();
        // Each call inflates a new cell and replaces the recycled view passed in; the holder is
        // not stored as a tag.
        view = inflater.inflate(R.layout.item_images, null);
        holder.iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
        holder.iv_mark = (ImageView) view.findViewById(R.id.iv_mark);
        // A stored link with a scheme is handed to Picasso as a string; a bare path (the camera's
        // photo) is wrapped in a File so Picasso reads it from disk.
        if (imagesNewBookings.get(position).getImage_Path().contains("://"))
            Picasso.get().load(imagesNewBookings.get(position).getImage_Path()).into(holder.iv_photo);
        else {
            File f = new File(imagesNewBookings.get(position).getImage_Path());
            Picasso.get().load(f).into(holder.iv_photo);
        }

        // The mark shows only for a photo that is neither uploaded nor linked to a service id, for
        // example a new camera photo.
        if (imagesNewBookings.get(position).is_upload() || imagesNewBookings.get(position).getService_id() != null)
            holder.iv_mark.setVisibility(View.GONE);
        else
            holder.iv_mark.setVisibility(View.VISIBLE);
        holder.iv_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If any getter fails, such as a null image URI reaching toString, the exception
                // is printed and no screen opens.
                try {
                    Intent i = new Intent(mContext.getActivity(), FullImageNewBookingActivity.class);
                    // img_num is the zero-based grid position and total_img is the list size at
                    // the moment of the tap.
                    i.putExtra("img_num", position);
                    i.putExtra("total_img", imagesNewBookings.size());
                    i.putExtra("img_URI", imagesNewBookings.get(position).getImage_uri().toString());
                    i.putExtra("img_path", imagesNewBookings.get(position).getImage_Path());
                    i.putExtra("img_comment", imagesNewBookings.get(position).getComment());
                    i.putExtra("img_type_name", imagesNewBookings.get(position).getType_name());
                    i.putExtra("img_service_name", imagesNewBookings.get(position).getServices_name());
                    i.putExtra("is_upload", imagesNewBookings.get(position).is_upload());
                    mContext.startActivityForResult(i, REQUEST_INSTRUCTION);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        return view;
    }

    public class ViewHolder {
        ImageView iv_photo, iv_mark;

    }
}
