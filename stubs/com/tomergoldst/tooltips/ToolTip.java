// Stand-in for com.tomergoldst.tooltips.ToolTip (tooltips; the served 1.0.6 lacks Builder.setTextAppearance):
// what to show, next to which anchor view, inside which root view.
package com.tomergoldst.tooltips;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public class ToolTip {

    /**
     * Only the above position and centre alignment exist in this stub; the library also has below,
     * left and right positions and left and right alignment.
     */
    public static final int POSITION_ABOVE = 0;

    public static final int ALIGN_CENTER = 0;

    public static final int GRAVITY_CENTER = Gravity.CENTER;

    final Context context;
    final View anchorView;
    final ViewGroup rootView;
    final String message;
    final int position;
    final int align;
    final int backgroundColor;
    final int gravity;
    final int textAppearance;

    private ToolTip(Builder builder) {
        context = builder.context;
        anchorView = builder.anchorView;
        rootView = builder.rootView;
        message = builder.message;
        position = builder.position;
        align = builder.align;
        backgroundColor = builder.backgroundColor;
        gravity = builder.gravity;
        textAppearance = builder.textAppearance;
    }

    public static class Builder {

        private final Context context;
        private final View anchorView;
        private final ViewGroup rootView;
        private final String message;
        private final int position;
        private int align = ALIGN_CENTER;
        private int backgroundColor = Color.DKGRAY;
        private int gravity = Gravity.START;
        private int textAppearance;

        public Builder(Context context, View anchorView, ViewGroup rootView, String message, int position) {
            this.context = context;
            this.anchorView = anchorView;
            this.rootView = rootView;
            this.message = message;
            this.position = position;
        }

        public Builder setAlign(int align) {
            this.align = align;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setTextAppearance(int textAppearance) {
            this.textAppearance = textAppearance;
            return this;
        }

        public ToolTip build() {
            return new ToolTip(this);
        }
    }
}
