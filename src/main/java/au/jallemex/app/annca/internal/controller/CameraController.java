package au.jallemex.app.annca.internal.controller;

import au.jallemex.app.annca.internal.manager.CameraManager;

/**
 * Drives one camera API for the camera screen: opens the camera while the screen is resumed,
 * shows its preview through the CameraView and takes the photo.
 */
public interface CameraController<CameraId> {

    void onResume();

    void onPause();

    void takePhoto();

    CameraId getCurrentCameraId();

    CameraManager getCameraManager();
}
