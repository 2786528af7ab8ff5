package au.jallemex.app.annca.internal.controller.view;

import android.app.Activity;
import android.view.View;

import java.io.File;

/**
 * The screen a camera controller reports to.
 */
public interface CameraView {

    Activity getActivity();

    /**
     * Shows the controller's preview surface.
     */
    void updateCameraPreview(View preview);

    /**
     * The photo has been written to the file.
     */
    void onPhotoTaken(File photo);

    /**
     * The camera could not be opened or the picture could not be taken.
     */
    void onCameraError();
}
