// Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem (AHBottomNavigation; the served 2.2.0 is
// built on the pre-AndroidX support library): a tab's title, icon and colour.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class AHBottomNavigationItem {

    private String title = "";
    private int titleRes;
    private int drawableRes;
    /**
     * 0 while no colour is set: the tab then uses the bar's inactive colour.
     */
    private int color;
    private int colorRes;

    public AHBottomNavigationItem(String title, int drawableRes) {
        this.title = title;
        this.drawableRes = drawableRes;
    }

    public AHBottomNavigationItem(int titleRes, int drawableRes, int colorRes) {
        this.titleRes = titleRes;
        this.drawableRes = drawableRes;
        this.colorRes = colorRes;
    }

    public void setColor(int color) {
        this.color = color;
        colorRes = 0;
    }

    String getTitle(Context context) {
        return titleRes != 0 ? context.getString(titleRes) : title;
    }

    Drawable getDrawable(Context context) {
        return drawableRes != 0 ? ContextCompat.getDrawable(context, drawableRes) : null;
    }

    int getColor(Context context) {
        return colorRes != 0 ? ContextCompat.getColor(context, colorRes) : color;
    }
}
