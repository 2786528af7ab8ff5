/*
 * Feeds a ViewPager with full-screen pages built from one list of strings. The first videoListSize
 * entries become WebView pages that embed a video by id, and the rest become zoomable images
 * loaded by Picasso. instantiateItem inflates a page, attaches it and returns the page view itself
 * as its key; isViewFromObject matches that key by identity and destroyItem removes it. Tapping an
 * image forwards to the owning dialog when it is a DialogViewImage. The URL_TYPE passed in decides
 * whether image entries are joined to the site prefix or loaded as given.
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.dialog.DialogViewImage;

import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.ArrayList;

public class FullScreenImageAdapter extends PagerAdapter {

    private Activity activity;
    private ArrayList<String> _imagePaths;
    private DialogFragment dialogFragment;
    /**
     * Compared against SHORT_URL (0) and FUll_URL (1). Any other value leaves the image link as an
     * empty string before the whitespace replacement.
     */
    private int URL_TYPE;
    private int SHORT_URL = 0;
    private int FUll_URL = 1;
    /**
     * Number of leading entries in _imagePaths that are video ids. Positions below it get a video
     * page and the remaining positions get image pages.
     */
    int videoListSize = 0;
    /**
     * Base that short image paths are joined to through Utils.getLink when URL_TYPE is SHORT_URL.
     */
    private String prefexUrl = RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE;

    public FullScreenImageAdapter(Activity activity, DialogFragment dialogFragment,
                                  ArrayList<String> imagePaths, int URL_TYPE, int videoListSize) {
        this.activity = activity;
        this._imagePaths = imagePaths;
        this.dialogFragment = dialogFragment;
        this.URL_TYPE = URL_TYPE;
        this.videoListSize = videoListSize;
    }

    @Override
    public int getCount() {
        // A null or empty list still reports one page. The image branch handles that page by
        // loading a bundled drawable instead of a path.
        if (this._imagePaths == null || this._imagePaths.isEmpty()) {
            return 1;
        }
        return this._imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own root view, which is exactly what instantiateItem returns.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflates through the last activity held by MainApplication, not through the activity
        // field passed to the constructor.
        LayoutInflater inflater = (LayoutInflater) MainApplication.sLastActivity.getLayoutInflater();
        View viewLayout;
        // Example: with videoListSize 2 and five entries, positions 0 and 1 get video pages and
        // positions 2 to 4 get image pages.
        if (position < videoListSize) {
            viewLayout = inflater.inflate(R.layout.pager_item_video_full, container, false);

            WebView video = (WebView) viewLayout.findViewById(R.id.videoWebView);
            // The embedded player needs JavaScript. The empty WebChromeClient subclass installs a
            // chrome client with default behaviour.
            video.getSettings().setJavaScriptEnabled(true);
            video.setWebChromeClient(new WebChromeClient() {

            });
            // The entry at this position is used as the video id and appended to the embed path of
            // a borderless, full-size iframe.
            String html = "<html><body> <body style=\"margin: 0; padding: 0\">" +
                    "<iframe width=\"100%\" height=\"100%\" style=\"border:none\" style=\"outline:none\"" +
                    " src=" + "\"https://www.youtube.com/embed/" + _imagePaths.get(position) + "\"" +
                    " frameBorder=\"0\" allowfullscreen></iframe></body></html>";

            video.loadData(html, "text/html", "utf-8");
        } else {
            viewLayout = inflater.inflate(R.layout.view_image_profile_dialog, container,
                    false);

            TouchImageView imgDisplay = viewLayout.findViewById(R.id.iv_display);
            final ProgressBar pb = viewLayout.findViewById(R.id.pb_loading_image);
            // The image stays hidden behind the progress bar until Picasso reports success. When a
            // remote image fails, the error drawable is shown in place of the bar.
            imgDisplay.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);

            imgDisplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialogFragment instanceof DialogViewImage) {
                        ((DialogViewImage) dialogFragment).setImageTap();
                    }
                }
            });

            // Final copy of the image view that the Picasso callbacks below refer to.
            final TouchImageView finalImgDisplay = imgDisplay;
            if (_imagePaths != null && !_imagePaths.isEmpty()) {
                String link = "";
                // Example: with URL_TYPE 0 the entry is passed to Utils.getLink together with
                // prefexUrl. With URL_TYPE 1 it is loaded unchanged.
                if (URL_TYPE == SHORT_URL) {
                    link = Utils.getLink(prefexUrl, _imagePaths.get(position));
                } else if (URL_TYPE == FUll_URL) {
                    link = _imagePaths.get(position);
                }
                // Each whitespace character becomes %20 so that names with spaces still form a
                // loadable URL. For example, 'my photo.jpg' becomes 'my%20photo.jpg'.
                link = link.replaceAll("\\s", "%20");
                // The default photo shows while loading and on failure. Either callback then swaps
                // the progress bar for the image view.
                Picasso.get()
                        .load(link)
                        .placeholder(R.drawable.default_photo)
                        .error(R.drawable.default_photo)
                        .into(imgDisplay, new Callback() {
                            @Override
                            public void onSuccess() {
                                pb.setVisibility(View.GONE);
                                finalImgDisplay.setVisibility(View.VISIBLE);
                                // The fade-in runs only after a successful load, not on error.
                                Animation myFadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                                finalImgDisplay.setAnimation(myFadeInAnimation);
                                myFadeInAnimation.start();
                            }

                            @Override
                            public void onError(Exception e) {
                                pb.setVisibility(View.GONE);
                                finalImgDisplay.setVisibility(View.VISIBLE);
                            }
                        });
            } else {
                // With no paths, a bundled drawable is loaded instead. Its empty onError leaves
                // the progress bar showing and the image hidden if that load fails.
                Picasso.get().load(R.drawable.ic_services)
                        .placeholder(R.drawable.default_photo)
                        .error(R.drawable.default_photo)
                        .into(imgDisplay, new Callback() {
                            @Override
                            public void onSuccess() {
                                pb.setVisibility(View.GONE);
                                finalImgDisplay.setVisibility(View.VISIBLE);
                                Animation myFadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                                finalImgDisplay.setAnimation(myFadeInAnimation);
                                myFadeInAnimation.start();
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
            }
        }
        // The page has to be in the container before it is returned, because the pager only keeps
        // the returned object as its key.
        container.addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Video pages are removed without any bitmap handling.
        if (position < videoListSize) {
            container.removeView((LinearLayout) object);
        } else {
            // For an image page, every child still in the container is scanned, not only the page
            // being destroyed. Any BitmapDrawable set as the background of a child's iv_display
            // has its bitmap recycled. An exception on one child is printed and the loop goes on
            // with the next.
            for (int i = 0; i < container.getChildCount(); i++) {
                try {
                    View view = container.getChildAt(i);
                    if (view != null) {
                        TouchImageView imageView = view.findViewById(R.id.iv_display);
                        if (imageView != null) {
                            Drawable drawable = imageView.getBackground();
                            if (drawable instanceof BitmapDrawable) {
                                ((BitmapDrawable) drawable).getBitmap().recycle();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The cast expects the root of each page layout to be a LinearLayout.
            container.removeView((LinearLayout) object);
        }
    }
}
