/*
 * Implements the Matisse photo picker's image engine so its grid and preview load through the
 * shared Picasso instance.
 */
package au.jallemex.app.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.zhihu.matisse.engine.ImageEngine;

/**
 * Lets the photo picker load its thumbnails and previews with Picasso.
 */
public class MyPicassoEngine implements ImageEngine {

    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // Thumbnails are cropped to a square of resize pixels per side so each grid cell is
        // filled.
        Picasso.get().load(uri).placeholder(placeholder)
                .resize(resize, resize)
                .centerCrop()
                .into(imageView);
    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // Previews keep the whole image inside resizeX by resizeY and load at high priority, ahead
        // of normal-priority requests.
        Picasso.get().load(uri).resize(resizeX, resizeY).priority(Picasso.Priority.HIGH)
                .centerInside().into(imageView);
    }

}
