/*
 * Shows a swipeable pager that holds embedded video pages and then zoomable image pages. The first
 * videoListSize positions become WebView pages, which load an iframe whose YouTube embed address
 * ends with the string at that position in imagePaths. Every later position becomes a
 * TouchImageView page that Picasso loads from a link built from the site base and that path. A
 * spinner shows until Picasso's callback swaps it for the image. Each page's root view is both
 * added to the container and returned as the page key, and destroyItem removes that same view.
 */
package au.jallemex.app.adapter.newbooking;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.newbooking.DialogViewImage;

import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FullScreenImageAdapter extends PagerAdapter {

    private Activity activity;
    private ArrayList<String> imagePaths;
    private DialogFragment dialogFragment;
    /**
     * Number of leading positions drawn as video pages; instantiateItem and destroyItem both
     * compare the position against it to pick the page type.
     */
    int videoListSize;

    public FullScreenImageAdapter(Activity activity, DialogFragment dialogFragment, ArrayList<String> imagePaths, int videoListSize) {
        this.activity = activity;
        this.imagePaths = imagePaths;
        this.dialogFragment = dialogFragment;
        this.videoListSize = videoListSize;
    }

    @Override
    public int getCount() {
        // With a null or empty list the count is still 1, so the pager shows a single page, which
        // the image branch fills with the bundled ic_services drawable.
        if (imagePaths != null && !imagePaths.isEmpty())
            return imagePaths.size();

        return 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page keys are the views themselves, because instantiateItem returns the inflated
        // itemView.
        return view == object;
    }


    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView;
        // Views are inflated from the static MainApplication.sLastActivity, not from the activity
        // passed to the constructor, which is used only to load the fade-in animation.
        LayoutInflater inflater = MainApplication.sLastActivity.getLayoutInflater();

        if (position < videoListSize) {
            itemView = inflater.inflate(R.layout.pager_item_video_full, container,
                    false);

            WebView webView = (WebView) itemView.findViewById(R.id.videoWebView);
            // JavaScript is enabled because the embedded player page is script driven; the empty
            // WebChromeClient subclass keeps the default chrome behaviour.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient() {
            });


            // The iframe fills the WebView at 100% width and height, with body margins set to
            // zero. For example, the string "abc" gives the src ".../embed/abc".
            String iframe = "<html><body> <body style=\"margin: 0; padding: 0\"><iframe width=\"100%\" height=\"100%\" style=\"border:none\" style=\"outline:none\" src=\"https://www.youtube.com/embed/" + imagePaths.get(position) + "\" frameBorder=\"0\" allowfullscreen></iframe></body></html>";

            webView.loadData(iframe, "text/html", "utf-8");

        } else {

            itemView = inflater.inflate(R.layout.view_image_profile_dialog, container, false);
            final TouchImageView imgDisplay = itemView.findViewById(R.id.iv_display);
            final ProgressBar progressBar = itemView.findViewById(R.id.pb_loading_image);

            // The image stays hidden and the spinner stays visible until one of the Picasso
            // callbacks below runs.
            imgDisplay.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            imgDisplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap is passed on only when the hosting dialog is a DialogViewImage; with a
                    // null or other dialog it does nothing.
                    if (dialogFragment != null)
                        if (dialogFragment instanceof DialogViewImage) {
                            ((DialogViewImage) dialogFragment).setImageTap();
                        }
                }
            });


            if (imagePaths != null && !imagePaths.isEmpty()) {
                // Each whitespace character in the built link is replaced on its own, so "my
                // photo.jpg" becomes "my%20photo.jpg" and two spaces become "%20%20".
                String url = Utils.getLink(RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE, imagePaths.get(position));
                url = url.replaceAll("\\s", "%20");

                // The placeholder and the error image are both default_photo, so a failed load
                // still leaves a visible picture.
                Picasso.get().load(url).placeholder(R.drawable.default_photo).error(R.drawable.default_photo).into(imgDisplay, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                        imgDisplay.setVisibility(View.VISIBLE);
                        // On success the spinner is hidden and the image fades in.
                        Animation a = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                        imgDisplay.setAnimation(a);
                        a.start();

                    }

                    // On failure the error drawable is set and shown in place of the spinner.
                    @Override
                    public void onError(Exception e) {
                        progressBar.setVisibility(View.GONE);
                        imgDisplay.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // Empty-list case: the bundled ic_services drawable is loaded instead of a remote
                // link. Its onError does nothing, so after a failure the spinner stays visible and
                // the image stays hidden.
                Picasso.get().load(R.drawable.ic_services).placeholder(R.drawable.default_photo).error(R.drawable.default_photo).into(imgDisplay, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                        imgDisplay.setVisibility(View.VISIBLE);
                        Animation a = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                        imgDisplay.setAnimation(a);
                        a.start();

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            }
        }

        // The page must be attached to the container here, since the pager itself does not add the
        // returned view.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // A video page's root is cast to LinearLayout and removed directly.
        if (position < videoListSize)
            container.removeView((LinearLayout) object);
        else {
            // Image branch: every child of the container is scanned, not only the page being
            // destroyed. Any iv_display whose background is a BitmapDrawable has that bitmap
            // recycled. Each child is wrapped in its own try, so one failure is printed and the
            // loop goes on to the next child.
            for (int i = 0; i < container.getChildCount(); i++) {
                try {
                    View v = container.getChildAt(i);

                    if (v != null) {
                        TouchImageView imgDisplay = (TouchImageView) v
                                .findViewById(R.id.iv_display);
                        if (imgDisplay != null) {
                            Drawable d = imgDisplay.getBackground();

                            if (d != null && d instanceof BitmapDrawable) {
                                Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                                bitmap.recycle();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The destroyed page is removed only after the scan.
            container.removeView((LinearLayout) object);
        }
    }
}
