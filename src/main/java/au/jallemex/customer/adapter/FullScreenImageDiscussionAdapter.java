/*
 * Feeds a ViewPager with one full-screen photo page per entry in images. Each photo is loaded by
 * Picasso from the photo path first, then from the entry itself or from a local file if that
 * fails. instantiateItem inflates a page, starts the load, attaches the page and returns the page
 * view as the key that isViewFromObject matches and destroyItem removes. A tap on the photo is
 * forwarded to the owning dialog when it is a DialogViewImageCustomer or a
 * DialogViewImageDiscussion, and is ignored for any other dialog or null.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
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

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.dialog.DialogViewImageCustomer;
import au.jallemex.customer.dialog.DialogViewImageDiscussion;

import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.List;

public class FullScreenImageDiscussionAdapter extends PagerAdapter {

    private Activity activity;
    private List<String> images;
    private DialogFragment dialogViewImage;

    /**
     * Base that each entry is joined to by Utils.getLink for the first load attempt.
     */
    private String prefexUrl = RequestWrapper.PHOTO_PATH;

    public FullScreenImageDiscussionAdapter(Activity activity, DialogFragment dialogViewImage, List<String> images) {
        this.activity = activity;
        this.images = images;
        this.dialogViewImage = dialogViewImage;
    }

    @Override
    public int getCount() {
        // The count follows images directly, with no single-page fallback. An empty list shows no
        // pages, and images must not be null.
        return this.images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // Inflates via MainApplication.sLastActivity rather than the activity field.
        LayoutInflater inflater = (LayoutInflater) MainApplication.sLastActivity.getLayoutInflater();
        View viewLayout = inflater.inflate(R.layout.view_image_discussion, container,
                false);

        final ImageView imgDisplay = viewLayout.findViewById(R.id.iv_display);
        final ProgressBar pb = viewLayout.findViewById(R.id.pb_loading_image);
        // The photo stays hidden behind the progress bar until one of the loads below succeeds.
        imgDisplay.setVisibility(View.GONE);
        pb.setVisibility(View.VISIBLE);

        imgDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogViewImage != null && dialogViewImage instanceof DialogViewImageCustomer) {
                    ((DialogViewImageCustomer) dialogViewImage).setImageTap();
                } else if (dialogViewImage != null && dialogViewImage instanceof DialogViewImageDiscussion) {
                    ((DialogViewImageDiscussion) dialogViewImage).setImageTap();
                }
            }
        });

        // First attempt: the entry resolved against the photo path. The onError branch then picks
        // a fallback based on the entry's form.
        Picasso.get().load(Utils.getLink(prefexUrl, images.get(position)))
                .into(imgDisplay, new Callback() {
                    @Override
                    public void onSuccess() {
                        pb.setVisibility(View.GONE);
                        imgDisplay.setVisibility(View.VISIBLE);
                        Animation myFadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                        imgDisplay.setAnimation(myFadeInAnimation);
                        myFadeInAnimation.start();
                    }

                    @Override
                    public void onError(Exception e) {
                        // Try loading the photo in another way: an entry with a scheme as given,
                        // a path (the camera's photo) as a file
                        if (images.get(position).contains("://")) {
                            pb.setVisibility(View.GONE);
                            imgDisplay.setVisibility(View.VISIBLE);
                            Picasso.get().load(images.get(position)).into(imgDisplay);
                        } else {
                            Picasso.get()
                                    .load("file://" + images.get(position))
                                    .into(imgDisplay, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            pb.setVisibility(View.GONE);
                                            imgDisplay.setVisibility(View.VISIBLE);
                                        }

                                        // If the file load also fails, the progress bar stays
                                        // visible and the photo stays hidden.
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
        // Every child in the container is scanned, not only the page being destroyed, and any
        // BitmapDrawable background on its iv_display has its bitmap recycled. Each child is
        // expected to contain an iv_display view.
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view != null) {
                TouchImageView imageView = view.findViewById(R.id.iv_display);
                Drawable drawable = imageView.getBackground();
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    ((BitmapDrawable) drawable).getBitmap().recycle();
                }
            }
        }
        // The root of each page layout is expected to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }
}
