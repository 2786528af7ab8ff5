// Stand-in for android.support.v4.view.ViewCompat (support library), which the pre-AndroidX
// iconify 2.2.2 AAR calls from IconTextView; the AndroidX build maps it onto
// androidx.core.view.ViewCompat, which these members pass on to.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static boolean isAttachedToWindow(View view) {
        return androidx.core.view.ViewCompat.isAttachedToWindow(view);
    }

    public static void postOnAnimation(View view, Runnable action) {
        androidx.core.view.ViewCompat.postOnAnimation(view, action);
    }
}
