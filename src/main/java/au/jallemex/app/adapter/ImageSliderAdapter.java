/*
 * Supplies one page per Image to a ViewPager, building each page view in instantiateItem and
 * returning that view as the page's key. isViewFromObject compares a view with that key by
 * identity, and destroyItem removes it from the container. Each page loads its picture with
 * Picasso, hides the progress view once the load ends either way, and opens DialogViewImage on
 * tap.
 */
package au.jallemex.app.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.dialog.DialogViewImage;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Slides through a booking's photos, one thumbnail per page; a tap opens the full-size viewer at
 * that photo. The list is held by reference, so a refill shows after notifyDataSetChanged.
 */
public class ImageSliderAdapter extends PagerAdapter {

    private Context context;
    private List<Image> images;

    public ImageSliderAdapter(Context context, List<Image> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt after a refill, so removed photos do not stay on screen.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.grid_item_booking_details, container, false);
        ImageView imageView = view.findViewById(R.id.img);
        final ViewGroup pb_loading_image = view.findViewById(R.id.pb_loading_image);
        Image image = images.get(position);

        String link;
        // Local images load from their path, used as given from Android Q on and prefixed with the
        // file scheme below it; server images load their thumbnail under PHOTO_PATH.
        if (image.getIslocal()) {
            link = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? image.getImagePath() : "file://" + image.getImagePath();
        } else {
            link = Utils.getLink(RequestWrapper.PHOTO_PATH, image.getThumbnailPath());
        }
        // The progress view is shown each time a page is built and is hidden in both callbacks, so
        // a failed load does not leave it visible.
        pb_loading_image.setVisibility(View.VISIBLE);
        Picasso.get().load(link)
                .placeholder(R.drawable.default_photo)
                .error(R.drawable.default_photo)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        pb_loading_image.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        pb_loading_image.setVisibility(View.GONE);
                    }
                });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog gets the tapped position, that image's full path and the whole
                    // list; the list is read at tap time, so it reflects any refill since the page
                    // was built.
                    DialogViewImage.newInstanceOFDialogViewImage(position, images.get(position).getImagePath(), images, null).show(MainApplication.sLastActivity.getSupportFragmentManager(), "imageView");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
