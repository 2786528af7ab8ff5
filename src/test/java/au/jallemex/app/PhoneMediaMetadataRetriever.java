package au.jallemex.app;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The device's media metadata for every run (src/test/resources/robolectric.properties): a WAV file's
 * duration, as PhoneMediaPlayer reads it from the file; Robolectric's knows none a test hasn't given it.
 */
@Implements(MediaMetadataRetriever.class)
public class PhoneMediaMetadataRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        int length = PhoneMediaPlayer.lengthOf(path);
        if (length >= 0) {
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(length));
        }
        super.setDataSource(path);
    }
}
