package au.jallemex.app.imagezoomcrop.photoview;

import android.graphics.Rect;

/**
 * Tells a PhotoView the area, in its own pixels, that the image must always cover: the crop
 * window.
 */
public interface IGetImageBounds {

    Rect getImageBounds();
}
