package au.jallemex.app.fontawesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView for the app's custom icon glyphs set in its text. No icon font file is bundled, so it
 * draws with the default typeface.
 */
public class TextCustomeAwesome extends AppCompatTextView {

    public TextCustomeAwesome(Context context) {
        this(context, null);
    }

    public TextCustomeAwesome(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextCustomeAwesome(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(Typeface.DEFAULT);
    }
}
