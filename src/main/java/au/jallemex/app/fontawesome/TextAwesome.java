package au.jallemex.app.fontawesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView for the icon glyphs set in its text. No icon font file is bundled, so it draws with
 * the default typeface.
 */
public class TextAwesome extends AppCompatTextView {

    public TextAwesome(Context context) {
        this(context, null);
    }

    public TextAwesome(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextAwesome(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(Typeface.DEFAULT);
    }
}
