/*
 * Pairs a media quality value with a label built once in the constructor; being a CharSequence, it
 * can go straight into a dialog's item list, and the chosen item is cast back to read its quality.
 */
package au.jallemex.app.annca.internal.ui.model;

import android.util.Size;

import java.util.Locale;

/**
 * One photo quality as a list label: the picture size, e.g. "4032 x 3024 (12.2 MP)".
 */
public class PhotoQualityOption implements CharSequence {

    private final int mediaQuality;
    private final String title;

    public PhotoQualityOption(int mediaQuality, Size size) {
        this.mediaQuality = mediaQuality;
        // No size, as when the camera is not open, gives the label "-".
        if (size == null) {
            title = "-";
        } else {
            // Locale.US keeps the decimal point a dot; e.g. 1920 x 1080 is 2,073,600 pixels, shown
            // as "1920 x 1080 (2.1 MP)".
            title = String.format(Locale.US, "%d x %d (%.1f MP)", size.getWidth(), size.getHeight(),
                    size.getWidth() * (double) size.getHeight() / 1000000.0);
        }
    }

    public int getMediaQuality() {
        return mediaQuality;
    }

    @Override
    public int length() {
        return title.length();
    }

    @Override
    public char charAt(int index) {
        return title.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return title.subSequence(start, end);
    }

    @Override
    public String toString() {
        return title;
    }
}
