package au.jallemex.app.annca.internal.manager;

import android.util.Size;

/**
 * Sizes the open camera can take pictures in.
 */
public interface CameraManager {

    /**
     * The picture size for one of the AnncaConfiguration media qualities, or null when the camera
     * is not open.
     */
    Size getPhotoSizeForQuality(int mediaQuality);
}
