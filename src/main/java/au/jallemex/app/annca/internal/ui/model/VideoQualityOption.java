/*
 * Pairs a media quality value with a label built once in the constructor, so it can be listed
 * wherever a CharSequence is taken and the chosen entry read back through getMediaQuality.
 */
package au.jallemex.app.annca.internal.ui.model;

import android.media.CamcorderProfile;

import java.util.Locale;

/**
 * One video quality as a list label: the frame size and, when known, about how long a recording
 * of it can be, e.g. "1280 x 720 (~ 2:30 min)".
 */
public class VideoQualityOption implements CharSequence {

    private final int mediaQuality;
    private final String title;

    public VideoQualityOption(int mediaQuality, CamcorderProfile camcorderProfile, double videoDuration) {
        this.mediaQuality = mediaQuality;
        StringBuilder label = new StringBuilder();
        // Without a profile the size part is "-".
        if (camcorderProfile != null) {
            label.append(camcorderProfile.videoFrameWidth).append(" x ").append(camcorderProfile.videoFrameHeight);
        } else {
            label.append("-");
        }
        // A duration of zero or less, which CameraHelper.calculateApproximateVideoDuration gives
        // without a profile or a size limit, leaves out the time part.
        if (videoDuration > 0) {
            // Rounded to whole seconds, then split into minutes and two-digit seconds: 150.4
            // becomes 150, shown as "2:30", and 59.6 becomes 60, shown as "1:00".
            long seconds = Math.round(videoDuration);
            label.append(String.format(Locale.US, " (~ %d:%02d min)", seconds / 60, seconds % 60));
        }
        title = label.toString();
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
