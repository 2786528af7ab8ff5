// Stand-in for com.readystatesoftware.viewbadger.BadgeView (android-viewbadger, not served by any registry): a
// small rounded label laid over a corner of its target view.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    public static final int POSITION_TOP_RIGHT = 2;

    private final GradientDrawable background = new GradientDrawable();
    private int badgePosition = POSITION_TOP_RIGHT;

    public BadgeView(Context context) {
        this(context, (AttributeSet) null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Puts the target in a FrameLayout (in the target's place and with its layout) and lays the
     * badge, hidden, over it.
     */
    public BadgeView(Context context, View target) {
        super(context);
        init();
        ViewParent parent = target.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            int index = group.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            group.removeView(target);
            FrameLayout container = new FrameLayout(context);
            group.addView(container, index, params);
            container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            applyPosition();
        }
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        background.setCornerRadius(8 * density);
        // The default here is opaque red, while the library's default badge colour is a partly
        // transparent red.
        background.setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        int pad = Math.round(4 * density);
        setPadding(pad, 0, pad, 0);
        setVisibility(View.GONE);
    }

    /**
     * 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 centre.
     */
    public void setBadgePosition(int position) {
        badgePosition = position;
        applyPosition();
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void applyPosition() {
        if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        switch (badgePosition) {
            case 1:
                lp.gravity = Gravity.TOP | Gravity.START;
                break;
            case 3:
                lp.gravity = Gravity.BOTTOM | Gravity.START;
                break;
            case 4:
                lp.gravity = Gravity.BOTTOM | Gravity.END;
                break;
            case 5:
                lp.gravity = Gravity.CENTER;
                break;
            default:
                lp.gravity = Gravity.TOP | Gravity.END;
                break;
        }
        // Only the gravity is set, so the badge sits flush against the corner, while the library
        // also gives the badge a horizontal and a vertical margin, 5dp each by default.
        setLayoutParams(lp);
    }
}
