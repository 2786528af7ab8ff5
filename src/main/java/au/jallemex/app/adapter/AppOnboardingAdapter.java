/*
 * Pages a list of image input streams in a ViewPager, one page per stream. The page count is the
 * list size. instantiateItem inflates a page and sets its bitmap, decoding the stream on first
 * use. destroyItem only removes the view, and the cached bitmap stays for when the page is
 * rebuilt.
 */
package au.jallemex.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import au.jallemex.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Pages one onboarding image per asset stream. A stream can be read only once, so each page's
 * bitmap is decoded the first time the page is built and kept for later rebuilds.
 */
public class AppOnboardingAdapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<InputStream> onBoardingImages;
    /**
     * Keyed by page position. Bitmaps stay here for the adapter's lifetime and are never released.
     */
    private SparseArray<Bitmap> decodedImages = new SparseArray<>();

    public AppOnboardingAdapter(Context context, ArrayList<InputStream> onBoardingImages) {
        mContext = context;
        this.onBoardingImages = onBoardingImages;
    }

    @Override
    public int getCount() {
        return onBoardingImages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.customer_on_boarding_pager_item, container, false);
        try {
            ImageView imageView = view.findViewById(R.id.img_pager_item);
            Bitmap bitmap = decodedImages.get(position);
            if (bitmap == null) {
                InputStream inputStream = onBoardingImages.get(position);
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                decodedImages.put(position, bitmap);
            }
            imageView.setImageBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key object returned by instantiateItem, so identity is
        // enough.
        return view == object;
    }
}
