/*
 * Builds the pages of a ViewPager that shows a service's videos first and then its images, all
 * from one list of strings. The first videoListSize entries are put into a YouTube embed iframe
 * and shown in a WebView; the remaining entries are image paths loaded with Picasso. Tapping any
 * page opens DialogViewImage with the whole list, the tapped position and videoListSize. An empty
 * or null list still yields one page, which holds the default service drawable.
 */
package au.jallemex.customer.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.customer.activity.ServiceDetailsActivity;
import au.jallemex.customer.dialog.DialogViewImage;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.List;

public class ServiceDetailsImageAdapter extends PagerAdapter {
    private ServiceDetailsActivity mActivity;
    public List<String> videosAndImages;
    /**
     * The number of leading entries in videosAndImages that are videos; positions below it get the
     * video layout.
     */
    int videoListSize;

    public ServiceDetailsImageAdapter(ServiceDetailsActivity mActivity, List<String> videosAndImages, int videoListSize) {
        this.mActivity  = mActivity;
        this.videosAndImages = videosAndImages;
        this.videoListSize = videoListSize;
    }

    @Override
    public int getCount() {
        // For example, a list of 3 entries gives 3 pages and null gives 1.
        return videosAndImages != null && !videosAndImages.isEmpty() ? videosAndImages.size() : 1;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Pages are keyed by their root view, which instantiateItem returns.
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        ImageView imageView;
        View view;
        // With videoListSize 2 and five entries, pages 0 and 1 are videos and pages 2 to 4 are
        // images.
        if (position < videoListSize) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.pager_item_video, container, false);
            // On a video page, view2 receives the taps that open the full-screen viewer.
            View view2 = view.findViewById(R.id.view);
            WebView videoWebView = view.findViewById(R.id.videoWebView);

            // JavaScript and a WebChromeClient are enabled for the embedded player, and the page
            // sets zero body margins so the iframe fills the WebView.
            videoWebView.getSettings().setJavaScriptEnabled(true);
            videoWebView.setWebChromeClient(new WebChromeClient());
            String url = "<html><body> <body style=\"margin: 0; padding: 0\"><iframe width=\"100%\" height=\"100%\" style=\"border:none\" style=\"outline:none\" src=\"https://www.youtube.com/embed/" + videosAndImages.get(position) + "\" frameBorder=\"0\" allowfullscreen></iframe></body></html>";
            videoWebView.loadData(url, "text/html", "utf-8");
            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The list is copied into a new ArrayList because
                        // Bundle.putStringArrayList takes an ArrayList; a null list gives an empty
                        // one.
                        ArrayList<String> fullSizeImages = new ArrayList<>();
                        if (videosAndImages != null) {
                            fullSizeImages.addAll(videosAndImages);
                        } else {
                            fullSizeImages.addAll(new ArrayList<String>());
                        }
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("fullSizeImages", fullSizeImages);
                        bundle.putInt("position", position);
                        bundle.putInt("videoListSize", videoListSize);
                        // This bundle matches the one built on image pages, so the viewer opens in
                        // the same way from either kind of page.
                        bundle.putInt("URL_TYPE", 0);

                        DialogViewImage viewImage = new DialogViewImage();
                        viewImage.setArguments(bundle);
                        viewImage.show(mActivity.getSupportFragmentManager(), "images");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

        } else{
            view = LayoutInflater.from(mActivity).inflate(R.layout.pager_item, container, false);
            imageView = view.findViewById(R.id.img_pager_item);
            // A null or empty list means the single placeholder page, so only the default
            // drawable loads there.
            if (videosAndImages != null && !videosAndImages.isEmpty()) {
                // Picasso's resize takes the width first, so index 1 is passed as the width and
                // index 0 as the height.
                int[] imageSize = Utils.heightWidthImageForDetails(mActivity);
                // Whitespace in the path is replaced by %20, so "a b.jpg" becomes "a%20b.jpg".
                String fullImageURL = Utils.getLink(RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE, videosAndImages.get(position)).replaceAll("\\s", "%20");
                // The default drawable shows while the image loads and if the load fails;
                // centerCrop fills the resized bounds.
                Picasso.get().load(fullImageURL).
                        placeholder(R.drawable.ic_services).
                        error(R.drawable.ic_services).
                        resize(imageSize[1], imageSize[0]).centerCrop().into(imageView);
            } else {
                Picasso.get().load(R.drawable.ic_services).placeholder(R.drawable.ic_services).
                        error(R.drawable.ic_services).into(imageView);
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ArrayList<String> fullSizeImages = new ArrayList<>();
                        if (videosAndImages != null) {
                            fullSizeImages.addAll(videosAndImages);
                        } else {
                            fullSizeImages.addAll(new ArrayList<String>());
                        }

                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("fullSizeImages", fullSizeImages);
                        bundle.putInt("position", position);
                        bundle.putInt("videoListSize", videoListSize);
                        bundle.putInt("URL_TYPE", 0);

                        DialogViewImage viewImage = new DialogViewImage();
                        viewImage.setArguments(bundle);
                        viewImage.show(mActivity.getSupportFragmentManager(), "images");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }
            });
        }

        // The view is both added to the container and returned, which is what lets
        // isViewFromObject match it.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast requires both page layouts to have a RelativeLayout root; any other root would
        // throw a ClassCastException when a page is removed.
        container.removeView((RelativeLayout) object);
    }
}
