// Stand-in for com.tomergoldst.tooltips.ToolTipsManager (tooltips; the served 1.0.6 lacks
// Builder.setTextAppearance): adds a tooltip's text to its root view, placed above and centred on the anchor,
// and removes it again.
package com.tomergoldst.tooltips;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ToolTipsManager {

    private final Map<View, TextView> shown = new HashMap<>();

    public ToolTipsManager() {
    }

    /**
     * Shows the tooltip (replacing one already shown for the same anchor) and returns its view.
     */
    public View show(ToolTip toolTip) {
        findAndDismiss(toolTip.anchorView);
        final TextView tipView = new TextView(toolTip.context);
        if (toolTip.textAppearance != 0) {
            tipView.setTextAppearance(toolTip.textAppearance);
        }
        tipView.setText(toolTip.message);
        tipView.setGravity(toolTip.gravity);
        float density = toolTip.context.getResources().getDisplayMetrics().density;
        int pad = Math.round(8 * density);
        tipView.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(toolTip.backgroundColor);
        background.setCornerRadius(6 * density);
        tipView.setBackground(background);
        tipView.setVisibility(View.INVISIBLE);
        toolTip.rootView.addView(tipView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shown.put(toolTip.anchorView, tipView);
        final View anchor = toolTip.anchorView;
        final ViewGroup root = toolTip.rootView;
        tipView.post(new Runnable() {
            @Override
            public void run() {
                int[] anchorPos = new int[2];
                int[] rootPos = new int[2];
                anchor.getLocationInWindow(anchorPos);
                root.getLocationInWindow(rootPos);
                float x = anchorPos[0] - rootPos[0] + (anchor.getWidth() - tipView.getWidth()) / 2f;
                float y = anchorPos[1] - rootPos[1] - tipView.getHeight();
                tipView.setX(Math.max(0f, Math.min(x, root.getWidth() - tipView.getWidth())));
                tipView.setY(Math.max(0f, y));
                tipView.setVisibility(View.VISIBLE);
            }
        });
        return tipView;
    }

    /**
     * Removes the tooltip shown for the anchor; false when there is none.
     */
    public boolean findAndDismiss(View anchorView) {
        TextView tipView = shown.remove(anchorView);
        if (tipView == null) {
            return false;
        }
        if (tipView.getParent() instanceof ViewGroup) {
            ((ViewGroup) tipView.getParent()).removeView(tipView);
        }
        return true;
    }
}
