package au.jallemex.app.imagezoomcrop.photoview;

import android.graphics.Rect;

/**
 * Tells the zoomable image view the area the image has to keep covering, such as the crop window.
 */
public interface IGetImageBounds {
    Rect getImageBounds();
}
