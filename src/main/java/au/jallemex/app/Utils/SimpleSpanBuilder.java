/*
 * Collects text in one SpannableStringBuilder. Each append call marks only the range it just added
 * with its spans. build hands back that same builder, not a copy.
 */
package au.jallemex.app.Utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Builds styled text piece by piece: each appended piece gets its own spans.
 */
public class SimpleSpanBuilder {

    private final SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

    public SimpleSpanBuilder append(CharSequence text, Object... spans) {
        int start = stringBuilder.length();
        stringBuilder.append(text);
        for (Object span : spans) {
            // EXCLUSIVE_EXCLUSIVE keeps text appended later from falling inside this piece's
            // spans.
            stringBuilder.setSpan(span, start, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public SpannableStringBuilder build() {
        return stringBuilder;
    }
}
