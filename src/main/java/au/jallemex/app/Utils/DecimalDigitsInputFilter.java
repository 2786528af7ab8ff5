/*
 * Builds the text as it would read after the edit and blocks the whole edit when that text breaks
 * the rule.
 */
package au.jallemex.app.Utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets an amount field take at most the given number of digits after the decimal point.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final int digitsAfterZero;

    public DecimalDigitsInputFilter(int digitsAfterZero) {
        this.digitsAfterZero = digitsAfterZero;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        int dot = result.indexOf('.');
        if (dot >= 0) {
            if (result.indexOf('.', dot + 1) >= 0)
                return "";
            // With a limit of 2, "12.53" has 5-2-1=2 digits after the dot and passes, while
            // "12.534" has 3 and the edit is dropped; returning null keeps the edit unchanged.
            if (result.length() - dot - 1 > digitsAfterZero)
                return "";
        }
        return null;
    }
}
