// Stand-in for com.zhihu.matisse.engine.ImageEngine (Matisse, not served by any registry): how the picker has
// its thumbnails and full images loaded.
package com.zhihu.matisse.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {

    /**
     * Loads the image at uri into imageView as a square thumbnail of resize pixels.
     */
    void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);

    /**
     * Loads the image at uri into imageView, scaled to fit resizeX by resizeY pixels.
     */
    void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);
}
