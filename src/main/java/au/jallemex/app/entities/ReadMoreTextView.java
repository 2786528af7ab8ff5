package au.jallemex.app.entities;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shows a long text cut short with a "Read more" label, and the whole text with a
 * "Read less" label once that is tapped. The labels are drawn in the colour set with
 * setColorClickableText; they work when the view has a touch listener or movement method that
 * clicks spans, such as LinkMovementMethodOverride.
 */
public class ReadMoreTextView extends AppCompatTextView {

    private static final int TRIM_LENGTH = 240;
    private static final String ELLIPSIZE = "... ";
    private static final String READ_MORE = "Read more";
    private static final String READ_LESS = " Read less";

    private CharSequence fullText;
    private BufferType bufferType;
    private boolean readMore = true;
    private int colorClickableText = Color.BLUE;

    public ReadMoreTextView(Context context) {
        super(context);
    }

    public ReadMoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadMoreTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColorClickableText(int colorClickableText) {
        this.colorClickableText = colorClickableText;
        if (fullText != null) {
            showText();
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        fullText = text;
        bufferType = type;
        readMore = true;
        showText();
    }

    private void showText() {
        super.setText(getDisplayableText(), bufferType);
    }

    private CharSequence getDisplayableText() {
        if (fullText == null || fullText.length() <= TRIM_LENGTH) {
            return fullText;
        }
        SpannableStringBuilder builder;
        if (readMore) {
            builder = new SpannableStringBuilder(fullText, 0, TRIM_LENGTH).append(ELLIPSIZE);
            appendLabel(builder, READ_MORE);
        } else {
            builder = new SpannableStringBuilder(fullText);
            appendLabel(builder, READ_LESS);
        }
        return builder;
    }

    private void appendLabel(SpannableStringBuilder builder, String label) {
        int start = builder.length();
        builder.append(label);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                readMore = !readMore;
                showText();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(colorClickableText);
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
