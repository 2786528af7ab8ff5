/*
 * Shrinks, tilts and shifts each ViewPager page by its offset from the centre. Scale falls
 * linearly from full size toward half, and rotation about the vertical axis grows to 30 degrees
 * one page away. The page also slides toward the centre by 19% of its width per page of offset,
 * and left and right pages turn in opposite directions.
 */
package au.jallemex.customer.customeviewpager.transformer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class UltraDepthScaleTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_ROTATION = 30f;

    @Override
    public void transformPage(View view, float position) {
        float left;
        float ratio = (1 - Math.abs(position));
        // At position -0.4: ratio 0.6, scale 0.5 + 0.6 * 0.5 = 0.8, rotation 12 degrees.
        float scale = (MIN_SCALE + ratio * (1 - MIN_SCALE));
        float rotation = Math.abs(position) * MAX_ROTATION;

        if (position <= 0f) {
            left = -position;
            view.setTranslationX(view.getWidth() * left * 0.19F);
            view.setPivotY(view.getHeight() * 0.5F);
            view.setPivotX(view.getWidth() * 0.5F);

            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setRotationY(rotation);
        } else if (position <= 1f) {
            // Same as above with the inverse rotation
            left = -position;
            view.setTranslationX(view.getWidth() * left * 0.19F);
            view.setPivotY(view.getHeight() * 0.5F);
            view.setPivotX(view.getWidth() * 0.5F);

            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setRotationY(-rotation);
        }
    }
}
