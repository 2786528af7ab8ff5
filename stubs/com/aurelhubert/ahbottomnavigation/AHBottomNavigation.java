// Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigation (AHBottomNavigation; the served 2.2.0 is
// built on the pre-AndroidX support library): a row of tabs (icon and title, each with a notification badge);
// selecting a tab tells the listener.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends FrameLayout {

    /**
     * This stub has only two title states; AHBottomNavigation also offers SHOW_WHEN_ACTIVE, which
     * shows a tab's title only while that tab is selected.
     */
    public enum TitleState {
        ALWAYS_SHOW, ALWAYS_HIDE
    }

    public interface OnTabSelectedListener {
        /**
         * Returns false to keep the previous tab selected.
         */
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final LinearLayout row;
    private int currentItem = 0;
    private int accentColor = Color.rgb(0x3F, 0x51, 0xB5);
    private int inactiveColor = Color.GRAY;
    private int notificationBackgroundColor = Color.RED;
    private boolean forceTint = true;
    private TitleState titleState = TitleState.ALWAYS_SHOW;
    private OnTabSelectedListener onTabSelectedListener;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.WHITE);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(56 * context.getResources().getDisplayMetrics().density)));
    }

    public void addItem(AHBottomNavigationItem item) {
        items.add(item);
        notifications.add("");
        rebuild();
    }

    public AHBottomNavigationItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Selects the tab and tells the listener; a position outside the tabs leaves none selected.
     */
    public void setCurrentItem(int position) {
        if (position < 0 || position >= items.size()) {
            currentItem = -1;
            refresh();
            return;
        }
        selectTab(position);
    }

    public void setAccentColor(int color) {
        accentColor = color;
        refresh();
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        refresh();
    }

    public void setDefaultBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setForceTint(boolean forceTint) {
        this.forceTint = forceTint;
        refresh();
    }

    public void setTitleState(TitleState titleState) {
        this.titleState = titleState;
        refresh();
    }

    /**
     * With translucent navigation the bar leaves room below for the system navigation bar.
     */
    public void setTranslucentNavigationEnabled(boolean enabled) {
        int bottom = 0;
        if (enabled) {
            int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            bottom = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
        }
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottom);
    }

    /**
     * Shows the text as a badge on the tab; an empty text removes the badge.
     */
    public void setNotification(String title, int itemPosition) {
        if (itemPosition < 0 || itemPosition >= items.size()) {
            return;
        }
        notifications.set(itemPosition, title == null ? "" : title);
        refresh();
    }

    public void setNotificationBackgroundColor(int color) {
        notificationBackgroundColor = color;
        refresh();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        onTabSelectedListener = listener;
    }

    private void selectTab(int position) {
        int previous = currentItem;
        currentItem = position;
        refresh();
        if (onTabSelectedListener != null && !onTabSelectedListener.onTabSelected(position, previous == position)) {
            currentItem = previous;
        }
        refresh();
    }

    private void rebuild() {
        row.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            FrameLayout cell = new FrameLayout(getContext());
            LinearLayout content = new LinearLayout(getContext());
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            int size = Math.round(24 * density);
            content.addView(new ImageView(getContext()), new LinearLayout.LayoutParams(size, size));
            TextView title = new TextView(getContext());
            title.setTextSize(12);
            title.setGravity(Gravity.CENTER);
            content.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            cell.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            TextView badge = new TextView(getContext());
            badge.setTextSize(10);
            badge.setTextColor(Color.WHITE);
            badge.setGravity(Gravity.CENTER);
            int pad = Math.round(4 * density);
            badge.setPadding(pad, 0, pad, 0);
            LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            badgeParams.topMargin = pad;
            badgeParams.leftMargin = size;
            cell.addView(badge, badgeParams);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(position);
                }
            });
            row.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < items.size() && i < row.getChildCount(); i++) {
            AHBottomNavigationItem item = items.get(i);
            FrameLayout cell = (FrameLayout) row.getChildAt(i);
            LinearLayout content = (LinearLayout) cell.getChildAt(0);
            ImageView icon = (ImageView) content.getChildAt(0);
            TextView title = (TextView) content.getChildAt(1);
            TextView badge = (TextView) cell.getChildAt(1);
            int itemColor = item.getColor(getContext());
            int color = i == currentItem ? accentColor : (itemColor != 0 ? itemColor : inactiveColor);
            Drawable drawable = item.getDrawable(getContext());
            if (drawable != null && forceTint) {
                drawable = DrawableCompat.wrap(drawable.mutate());
                DrawableCompat.setTintList(drawable, ColorStateList.valueOf(color));
            }
            icon.setImageDrawable(drawable);
            title.setText(item.getTitle(getContext()));
            title.setTextColor(color);
            title.setVisibility(titleState == TitleState.ALWAYS_HIDE ? GONE : VISIBLE);
            cell.setSelected(i == currentItem);
            String notification = notifications.get(i);
            badge.setText(notification);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
            background.setColor(notificationBackgroundColor);
            badge.setBackground(background);
            badge.setVisibility(notification.isEmpty() ? GONE : VISIBLE);
        }
    }
}
