package au.jallemex.app.entities;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable span drawn in the given colour and not underlined, for "View More"/"View Less"
 * labels; the click itself is left to the subclass.
 */
public abstract class MySpannable extends ClickableSpan {

    private int color;

    public MySpannable(int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
