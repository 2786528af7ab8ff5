/*
 * Scales ViewPager pages equally on both axes by their distance from the centre, from full size at
 * position 0 down to 75% at one page away and beyond.
 */
package au.jallemex.customer.customeviewpager.transformer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class UltraScaleTransformer  implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {

        float ratio = Math.max(0, 1 - Math.abs(position));
        // Position 0.4 gives 0.75 + 0.6 * 0.25 = 0.9; pages past -1 or past 1 stay at 0.75.
        float scale = MIN_SCALE + ratio * (1 - MIN_SCALE);

        if (position < 0) {
            view.setScaleX(scale);
            view.setScaleY(scale);
        } else if (position == 0) {
            // The formula also gives 1 here, so this branch matches the others.
            view.setScaleX(1);
            view.setScaleY(1);
        } else {
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }
}
