/*
 * Supplies ViewPager pages for the onboarding screens, one per image resource id in the array
 * given to the constructor. Each page inflates a layout, loads its image through Picasso and adds
 * itself to the container. The inflated view also serves as the page's key object.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

public class CustomerOnboardingAdapter extends PagerAdapter{

    private Context mContext;
    Integer[] customerOnBoardingImages;

    public CustomerOnboardingAdapter(Context context, Integer[] customerOnBoardingImages) {
        mContext = context;
        this.customerOnBoardingImages = customerOnBoardingImages;
    }

    @Override
    public int getCount() {
        return customerOnBoardingImages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view  = LayoutInflater.from(mContext).inflate(R.layout.customer_on_boarding_pager_item, container, false);
        try {
            ImageView imageView = view.findViewById(R.id.img_pager_item);
            // If loading or adding fails, the exception is printed and the view is still returned.
            Picasso.get().load(customerOnBoardingImages[position]).into(imageView);
            container.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Expects the root of customer_on_boarding_pager_item to be a RelativeLayout, since the
        // page object is cast to one here.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Compares by identity because instantiateItem returns the page view itself as the key.
        return view == object;
    }
}
