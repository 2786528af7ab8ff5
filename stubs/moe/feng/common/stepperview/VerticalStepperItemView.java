// Stand-in for moe.feng.common.stepperview.VerticalStepperItemView (MaterialStepperView, not served by any
// registry): one step of a vertical stepper, a numbered circle over the step's own child views, which show only
// while the step is the selected one.
package moe.feng.common.stepperview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VerticalStepperItemView extends LinearLayout {

    /**
     * States: 0 normal (not reached yet), 1 selected (the current step), 2 done.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_SELECTED = 1;
    private static final int STATE_DONE = 2;

    private int state = STATE_NORMAL;
    private int index = 1;
    private VerticalStepperItemView nextItem;
    private final TextView pointView;
    private final LinearLayout contentLayout;
    private final GradientDrawable pointBackground = new GradientDrawable();
    private final int activeColor;

    public VerticalStepperItemView(Context context) {
        this(context, null);
    }

    public VerticalStepperItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalStepperItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        TypedValue value = new TypedValue();
        activeColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true) && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? value.data : Color.rgb(0x3F, 0x51, 0xB5);
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(24 * density);
        pointBackground.setShape(GradientDrawable.OVAL);
        pointView = new TextView(context);
        pointView.setGravity(Gravity.CENTER);
        pointView.setTextColor(Color.WHITE);
        pointView.setBackground(pointBackground);
        LayoutParams lp = new LayoutParams(size, size);
        lp.bottomMargin = Math.round(8 * density);
        addView(pointView, lp);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(VERTICAL);
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        updateViews();
    }

    /**
     * Links the items in order: numbers them from 1 and lets nextStep move on to the following
     * item.
     */
    public static void bindSteppers(VerticalStepperItemView... items) {
        for (int i = 0; i < items.length; i++) {
            items[i].index = i + 1;
            items[i].nextItem = i < items.length - 1 ? items[i + 1] : null;
            items[i].updateViews();
        }
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        updateViews();
    }

    /**
     * Marks this step done and selects the next one; false when there is no next step.
     */
    public boolean nextStep() {
        if (nextItem == null) {
            return false;
        }
        setState(STATE_DONE);
        nextItem.setState(STATE_SELECTED);
        return true;
    }

    /**
     * Moves the step's own child views (from the layout) under the circle, into the part that
     * shows only while the step is selected.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        while (getChildCount() > 2) {
            View child = getChildAt(2);
            removeViewAt(2);
            contentLayout.addView(child);
        }
    }

    private void updateViews() {
        pointView.setText(state == STATE_DONE ? "\u2713" : String.valueOf(index));
        pointBackground.setColor(state == STATE_NORMAL ? Color.rgb(0xBD, 0xBD, 0xBD) : activeColor);
        contentLayout.setVisibility(state == STATE_SELECTED ? VISIBLE : GONE);
    }
}
