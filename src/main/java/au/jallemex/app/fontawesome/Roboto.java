/*
 * Shows text in one of several bundled Roboto faces, chosen by an integer attribute in layout XML
 * and loaded from the app's "fonts/" asset folder. The simpler constructors chain into the
 * three-argument one, which reads that integer, maps it to a file name through getFont, and caches
 * each created Typeface in a static map. Later views with the same value reuse the cached face.
 */
package au.jallemex.app.fontawesome;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import au.jallemex.app.R;

import java.util.HashMap;
import java.util.Map;

public class Roboto extends AppCompatTextView {
    /**
     * Integer values the styleable attribute is expected to hold; getFont switches on them.
     */
    public final static int APP_FONT_ROBOTO_BOLD = 0;
    public final static int APP_FONT_ROBOTO_ITALIC = 1;
    public final static int APP_FONT_ROBOTO_MEDIUM = 2;
    public final static int APP_FONT_ROBOTO_MEDIUM_ITALIC = 3;
    public final static int APP_FONT_ROBOTO_REGULAR = 4;

    public final static String APP_FONT_ROBOTO_BOLD_NAME = "Roboto-Bold.ttf";
    public final static String APP_FONT_ROBOTO_ITALIC_NAME = "Roboto-Italic.ttf";
    public final static String APP_FONT_ROBOTO_MEDIUM_NAME = "Roboto-Medium.ttf";
    public final static String APP_FONT_ROBOTO_MEDIUM_ITALIC_NAME = "Roboto-MediumItalic.ttf";
    public final static String APP_FONT_ROBOTO_REGULAR_NAME = "Roboto-Regular.ttf";

    /**
     * Shared by every Roboto instance and keyed by the raw attribute value; created lazily by the
     * first constructor call.
     */
    private static Map<Integer, Typeface> mTypefaces;

    public Roboto(Context context) {
        this(context, null);
    }

    public Roboto(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public Roboto(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(mTypefaces==null)
            mTypefaces = new HashMap<>();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Roboto);
        if (a != null) {
            // Reads the first attribute of the Roboto styleable, defaulting to medium (2) when the
            // layout leaves it unset.
            int fontName = a.getInt(0, APP_FONT_ROBOTO_MEDIUM);
            Typeface typeface;
            // An unknown value such as 9 loads the medium file but is cached under 9, separately
            // from the entry under 2.
            if(mTypefaces.containsKey(fontName))
                typeface = mTypefaces.get(fontName);
            else {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + getFont(fontName));
                mTypefaces.put(fontName,typeface);
            }
            setTypeface(typeface);
            // Returns the TypedArray to the framework; it must not be read after this.
            a.recycle();
        }
    }

    /**
     * Maps a style constant to its asset file name, so any value outside 0–4 gives the medium
     * file.
     */
    public String getFont(int fontStyle){
        String fontName = APP_FONT_ROBOTO_MEDIUM_NAME;
        switch (fontStyle) {
            case APP_FONT_ROBOTO_BOLD:
                fontName = APP_FONT_ROBOTO_BOLD_NAME;
                break;
            case APP_FONT_ROBOTO_ITALIC:
                fontName = APP_FONT_ROBOTO_ITALIC_NAME;
                break;
            case APP_FONT_ROBOTO_REGULAR:
                fontName = APP_FONT_ROBOTO_REGULAR_NAME;
                break;
            case APP_FONT_ROBOTO_MEDIUM_ITALIC:
                fontName = APP_FONT_ROBOTO_MEDIUM_ITALIC_NAME;
                break;
            case APP_FONT_ROBOTO_MEDIUM:
            default:
                fontName = APP_FONT_ROBOTO_MEDIUM_NAME;
                break;
        }
        return fontName;
    }
}
