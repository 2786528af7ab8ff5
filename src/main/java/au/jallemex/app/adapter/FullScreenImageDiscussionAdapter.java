/*
 * A ViewPager adapter that shows one zoomable image per page for a list of image strings, which
 * are either short paths joined to the photo prefix or full URLs, as chosen by the URL type passed
 * in. Each page is inflated with its spinner shown and its image hidden until Picasso reports a
 * result, and then the image fades in. A tap on an image is passed to the owning dialog's
 * setImageTap when that dialog is one of two known dialog types. If the first load fails, the raw
 * entry is loaded again, either as given or as a file path. destroyItem recycles bitmaps found as
 * backgrounds in the container's children and then removes the page view.
 */
package au.jallemex.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.DialogViewImage;
import au.jallemex.customer.dialog.DialogViewImageDiscussion;

import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Class handling view swipe of full screen image of discussion
 */
public class FullScreenImageDiscussionAdapter extends PagerAdapter {

    private Activity activity;
    private List<String> images;
    /**
     * The dialog that receives image taps; it may be null, in which case taps do nothing.
     */
    private DialogFragment dialogViewImage;

    /**
     * Prefix joined to each entry by Utils.getLink, used only when URL_TYPE is SHORT_URL.
     */
    private String prefexUrl = RequestWrapper.PHOTO_PATH;
    private int FUll_URL = 1;
    private int SHORT_URL = 0;
    /**
     * Compared with SHORT_URL (0) and FUll_URL (1) in instantiateItem; any other value skips both
     * branches, so imageUrl keeps its initial value.
     */
    private int URL_TYPE;

    /**
     * Constructor
     *
     * @param activity
     * @param dialogViewImage
     * @param images
     * @param url_type
     */
    public FullScreenImageDiscussionAdapter(Activity activity, DialogFragment dialogViewImage, List<String> images, int url_type) {
        this.activity = activity;
        // The caller's list reference is stored, not copied, so getCount and every position lookup
        // read that same list.
        this.images = images;
        this.dialogViewImage = dialogViewImage;
        this.URL_TYPE = url_type;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page view as its key, so plain identity links a
        // view to its page.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // If the activity returns no inflater, the application context's inflater is used with the
        // same layout.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = null;
        if (inflater != null) {
            viewLayout = inflater.inflate(R.layout.view_image_discussion, container, false);
        } else {
            LayoutInflater inflater1 = LayoutInflater.from(MainApplication.getContext());
            viewLayout = inflater1.inflate(R.layout.view_image_discussion, container, false);
        }


        final TouchImageView imgDisplay =  viewLayout.findViewById(R.id.iv_display);
        final ProgressBar pb = (ProgressBar) viewLayout.findViewById(R.id.pb_loading_image);
        // Start state for every page: the spinner is visible and the image is hidden until a
        // Picasso callback swaps them.
        imgDisplay.setVisibility(View.GONE);
        pb.setVisibility(View.VISIBLE);
        imgDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A dialog of any other type, or a null dialog, ignores the tap.
                if (dialogViewImage != null && dialogViewImage instanceof DialogViewImage) {
                    ((DialogViewImage) dialogViewImage).setImageTap();
                } else if (dialogViewImage != null && dialogViewImage instanceof DialogViewImageDiscussion) {
                    ((DialogViewImageDiscussion) dialogViewImage).setImageTap();
                }
            }
        });
        String imageUrl = "";
        // Example: with SHORT_URL and entry "a.jpg", the URL is Utils.getLink(prefexUrl, "a.jpg");
        // with FUll_URL the entry is used unchanged.
        if(URL_TYPE == SHORT_URL){
            imageUrl = Utils.getLink(prefexUrl, images.get(position));
        }else if(URL_TYPE == FUll_URL){
            imageUrl = images.get(position);
        }
        // Only this first successful load plays the fade-in; the retries in onError show the image
        // without animation.
        Picasso.get().load(imageUrl).into(imgDisplay,new Callback() {
            @Override
            public void onSuccess() {
                pb.setVisibility(View.GONE);
                imgDisplay.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                imgDisplay.setAnimation(animation);
                animation.start();
            }

            @Override
            public void onError(Exception e) {
                // An entry with a scheme is loaded again as given, without a callback, so the
                // spinner is hidden before the result is known. A file path (the camera's photo)
                // is retried as a file and the image revealed only if that load succeeds.
                if (images.get(position).contains("://")) {
                    pb.setVisibility(View.GONE);
                    imgDisplay.setVisibility(View.VISIBLE);
                    Picasso.get().load(images.get(position)).into(imgDisplay);
                } else {
                    Picasso.get().load("file://" + images.get(position)).into(imgDisplay, new Callback() {
                        @Override
                        public void onSuccess() {
                            pb.setVisibility(View.GONE);
                            imgDisplay.setVisibility(View.VISIBLE);
                        }

                        // If the file load also fails, the spinner stays visible and the image
                        // stays hidden.
                        @Override
                        public void onError(Exception e) {

                        }
                    });
                }
            }
        });
        container.addView(viewLayout);
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Every child currently in the container is visited, not just the page being destroyed,
        // and any BitmapDrawable background found is recycled.
        for (int i = 0; i < container.getChildCount(); i++) {
            View unbindView = (View) container.getChildAt(i);
            if (unbindView != null) {
                ImageView imageView = unbindView.findViewById(R.id.iv_display);
                Drawable drawable = imageView.getBackground();
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    bitmapDrawable.getBitmap().recycle();
                }
            }
        }
        // Assumes the page's root view is a LinearLayout; any other root type makes this cast
        // throw.
        container.removeView((LinearLayout) object);
    }
}
