/*
 * Shows the new-booking photos of a CustomerInstructionsFragment as a grid, with one inflated
 * item_images cell per ImagesNewBooking entry. Each cell loads its picture with Picasso and shows
 * a mark while the photo is neither uploaded nor tied to a service. When tapped, a cell opens
 * FullImageNewBookingActivity for result through the fragment, passing the photo's position, path,
 * URI and descriptive fields.
 */
package au.jallemex.customer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.FullImageNewBookingActivity;
import au.jallemex.customer.db.ImagesNewBooking;
import au.jallemex.customer.fragment.CustomerInstructionsFragment;

import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.io.File;
import java.util.ArrayList;

public class AddPhotoNewBookingGridViewAdapter extends BaseAdapter {
    private CustomerInstructionsFragment mContext;
    private ArrayList<ImagesNewBooking> imagesNewBookings;
    private LayoutInflater inflater;
    /**
     * Request code for the full-image screen. The fragment's onActivityResult receives this code
     * together with that screen's result.
     */
    private final int REQUEST_INSTRUCTION = 123;

    public AddPhotoNewBookingGridViewAdapter(CustomerInstructionsFragment c, ArrayList<ImagesNewBooking> imagesNewBookings) {
        this.imagesNewBookings = imagesNewBookings;
        this.mContext = c;
        // The inflater comes from MainApplication.sLastActivity rather than the fragment, so that
        // field must be set when the adapter is created.
        this.inflater = (LayoutInflater) MainApplication.sLastActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public int getCount() {
        return imagesNewBookings.size();
    }
    public Object getItem(int position) {
        return imagesNewBookings.get(position);
    }
    public long getItemId(int position) {
        return position;
    }

    /**
     * Make a view to hold each thumbnail image.
     *
     * @param position  position of item
     * @param convertView view to recycle
     * @param parent group
     */
    @SuppressLint("ClickableViewAccessibility")
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new cell and holder are made on every call and convertView is replaced, so the holder
        // is never stored or reused. Inflating with a null parent means the layout_ attributes on
        // the root of item_images are not applied.
        final ViewHolder holder = new ViewHolder();
        convertView = inflater.inflate(R.layout.item_images, null);
        holder.iv_photo = convertView.findViewById(R.id.iv_photo);
        holder.iv_mark = convertView.findViewById(R.id.iv_mark);
        // A stored link with a scheme (a picked photo's content link) is handed to Picasso as a
        // string; a file path (the camera's photo) is wrapped in a File.
        if (imagesNewBookings.get(position).getImage_Path().contains("://")) {
            Picasso.get().load(imagesNewBookings.get(position).getImage_Path()).into(holder.iv_photo);
        } else {
            File file = new File(imagesNewBookings.get(position).getImage_Path());
            Picasso.get().load(file).into(holder.iv_photo);
        }

        // The mark hides as soon as either condition holds. A photo shows it only when it is not
        // uploaded and also has no service id.
        if(imagesNewBookings.get(position).is_upload() || imagesNewBookings.get(position).getService_id() != null){
            holder.iv_mark.setVisibility(View.GONE);
        }else{
            holder.iv_mark.setVisibility(View.VISIBLE);
        }

        holder.iv_photo.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    // The Intent is built from the fragment's activity but started through the
                    // fragment, so the result returns to the fragment under REQUEST_INSTRUCTION.
                    Intent intent = new Intent(mContext.getActivity(), FullImageNewBookingActivity.class);
                    intent.putExtra("img_num", position);
                    // Every entry here is a photo, so total_img is the full list size. A 3-photo
                    // list sends 3, and img_num ranges from 0 to 2.
                    intent.putExtra("total_img", imagesNewBookings.size());
                    // Both the stored URI string and the path are passed, so the full-image screen
                    // receives both forms of the same photo.
                    intent.putExtra("img_URI", imagesNewBookings.get(position).getImage_uri().toString());
                    intent.putExtra("img_path", imagesNewBookings.get(position).getImage_Path());
                    intent.putExtra("img_comment", imagesNewBookings.get(position).getComment());
                    intent.putExtra("img_type_name", imagesNewBookings.get(position).getType_name());
                    intent.putExtra("img_service_name", imagesNewBookings.get(position).getServices_name());
                    intent.putExtra("is_upload", imagesNewBookings.get(position).is_upload());
                    mContext.startActivityForResult(intent, REQUEST_INSTRUCTION);
                }
            });


        return convertView;
    }

    public class ViewHolder {
        ImageView iv_photo;
        ImageView iv_mark;
    }
}
