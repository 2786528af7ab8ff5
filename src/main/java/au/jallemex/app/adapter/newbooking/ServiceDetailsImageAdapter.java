/*
 * Shows a service's videos and images as swipeable pages, one per entry of a shared string list.
 * Entries below videoListSize are video ids drawn as an embedded player in a WebView, and later
 * entries are image paths loaded with Picasso against the site address. Tapping either kind of
 * page opens DialogViewImage with the whole list, the tapped position and videoListSize, so the
 * dialog can split videos from images the same way. A null or empty list still reports one page,
 * which the image branch fills with the default service drawable.
 */
package au.jallemex.app.adapter.newbooking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.ServiceDetailsActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.dialog.newbooking.DialogViewImage;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ServiceDetailsImageAdapter extends PagerAdapter {

    private ServiceDetailsActivity mActivity;
    private List<String> videosAndImages;
    /**
     * Number of leading entries that are video ids: for a list of five with videoListSize 2, pages
     * 0 and 1 are videos and pages 2 to 4 are images, so videos must come first in the list.
     */
    private int videoListSize;

    public ServiceDetailsImageAdapter(ServiceDetailsActivity activity, List<String> path, int videoListSize) {
        mActivity = activity;
        this.videosAndImages = path;
        this.videoListSize = videoListSize;
    }

    @Override
    public int getCount() {
        // Returning 1 rather than 0 keeps one page in the pager when there is nothing to show, so
        // a placeholder is visible instead of a blank pager.
        if (videosAndImages != null && !videosAndImages.isEmpty()) {
            return videosAndImages.size();
        } else {
            return 1;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so a page matches its key only
        // by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view;
        if (position < videoListSize) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.pager_item_video, container, false);
            View playOverlay = view.findViewById(R.id.view);
            WebView wv = (WebView) view.findViewById(R.id.videoWebView);
            // JavaScript is enabled and a chrome client is set so the embedded iframe player can
            // run its scripts in the WebView.
            wv.getSettings().setJavaScriptEnabled(true);
            wv.setWebChromeClient(new WebChromeClient() {});
            // The entry is appended to the embed path as the video id, and the iframe fills the
            // whole page with margins and borders removed.
            String iframe = "<html><body> " +
                    "<body style=\"margin: 0; padding: 0\">" +
                    "<iframe width=\"100%\" height=\"100%\" style=\"border:none\" style=\"outline:none\" src=\"https://www.youtube.com/embed/" + videosAndImages.get(position) + "\" frameBorder=\"0\" " +
                    "allowfullscreen>" +
                    "</iframe>" +
                    "</body></html>";

            wv.loadData(iframe, "text/html", "utf-8");
            playOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ArrayList<String> fullSizeImagesList = new ArrayList<>();

                        if (videosAndImages != null) {
                            fullSizeImagesList.addAll(videosAndImages);
                        } else {
                            fullSizeImagesList.addAll(new ArrayList<String>());
                        }
                        // The dialog gets a new list holding the adapter's entries, so later
                        // changes to the adapter's list do not reach it; a null list becomes an
                        // empty one.
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("fullSizeImages", fullSizeImagesList);
                        bundle.putInt("position", position);
                        bundle.putInt("videoListSize", videoListSize);
                        // URL_TYPE is set only when a video page is tapped; the image tap below
                        // sends the same keys without it.
                        bundle.putInt("URL_TYPE", 0);
                        DialogViewImage dialogViewImage = new DialogViewImage();
                        dialogViewImage.setArguments(bundle);
                        dialogViewImage.show(mActivity.getSupportFragmentManager(), "images");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        } else {
            view = LayoutInflater.from(mActivity).inflate(R.layout.pager_item, container, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.img_pager_item);
            if (videosAndImages != null && !videosAndImages.isEmpty()) {
                // Picasso's resize takes width then height, so d[1] is used as the width and d[0]
                // as the height, and centerCrop fills that box.
                int[] d = Utils.heightWidthImageForDetails(mActivity);
                String imagePath = Utils.getLink(RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE, videosAndImages.get(position));
                // Each whitespace character becomes %20 so the link stays valid, for example my
                // photo.jpg becomes my%20photo.jpg.
                imagePath = imagePath.replaceAll("\\s", "%20");
                Picasso.get().
                        load(imagePath).
                        placeholder(R.drawable.ic_services).
                        error(R.drawable.ic_services).
                        resize(d[1], d[0]).centerCrop().
                        into(imageView);
            } else {
                Picasso.get().
                        load(R.drawable.ic_services).
                        placeholder(R.drawable.ic_services).
                        error(R.drawable.ic_services).
                        into(imageView);
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ArrayList<String> fullSizeImagesList = new ArrayList<>();

                        if (videosAndImages != null) {
                            fullSizeImagesList.addAll(videosAndImages);
                        } else {
                            fullSizeImagesList.addAll(new ArrayList<String>());
                        }
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("fullSizeImages", fullSizeImagesList);
                        bundle.putInt("position", position);
                        bundle.putInt("videoListSize", videoListSize);
                        DialogViewImage dialogViewImage = new DialogViewImage();
                        dialogViewImage.setArguments(bundle);
                        dialogViewImage.show(mActivity.getSupportFragmentManager(), "images");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
        // The view is added to the container and returned as the page's key, which
        // isViewFromObject and destroyItem rely on.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the view added in instantiateItem; the cast assumes both page layouts have a
        // RelativeLayout root.
        container.removeView((RelativeLayout) object);
    }
}
