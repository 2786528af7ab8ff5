package au.jallemex.app;

import android.webkit.MimeTypeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMimeTypeMap;

/**
 * The device's MIME type map for every run (src/test/resources/robolectric.properties): a phone's
 * media store takes "image/jpg" pictures as .jpg (the avatar crop and the customer's signature
 * save so); Robolectric's map knows only "image/jpeg", so its media store refuses them.
 */
@Implements(MimeTypeMap.class)
public class PhoneMimeTypeMap extends ShadowMimeTypeMap {

    @Implementation
    @Override
    protected String getExtensionFromMimeType(String mimeType) {
        return "image/jpg".equals(mimeType) ? "jpg" : super.getExtensionFromMimeType(mimeType);
    }
}
