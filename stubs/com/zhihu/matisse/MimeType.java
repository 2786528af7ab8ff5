// Stand-in for com.zhihu.matisse.MimeType (Matisse, not served by any registry).
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

/**
 * Image types only; real Matisse also lists video.
 */
public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/x-ms-bmp"),
    WEBP("image/webp");

    final String mimeTypeName;

    MimeType(String mimeTypeName) {
        this.mimeTypeName = mimeTypeName;
    }

    public static Set<MimeType> ofImage() {
        return EnumSet.of(JPEG, PNG, GIF, BMP, WEBP);
    }
}
