/*
 * Runs the legacy camera API for the camera screen. onResume picks a camera by facing, opens and
 * configures it, then hands a new SurfaceView to the CameraView; the preview starts in
 * surfaceCreated once that surface exists. takePhoto allows one capture at a time, guarded by
 * takingPicture, and the JPEG callback writes the bytes to the output file before reporting it.
 * onPause stops and releases the camera and resets the surface and capture state, so onResume must
 * run again before the next photo. Failures to open, to start the preview or to write the file are
 * reported through cameraView.onCameraError.
 */
package au.jallemex.app.annca.internal.controller.impl;

import android.hardware.Camera;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.annca.internal.configuration.ConfigurationProvider;
import au.jallemex.app.annca.internal.controller.CameraController;
import au.jallemex.app.annca.internal.controller.view.CameraView;
import au.jallemex.app.annca.internal.manager.CameraManager;
import au.jallemex.app.annca.internal.utils.CameraHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera controller on the android.hardware.Camera API. The camera is open only while the screen
 * is resumed; the JPEG it takes is written to a file that is handed to the CameraView.
 */
@SuppressWarnings("deprecation")
public class Camera1Controller implements CameraController<Integer>, SurfaceHolder.Callback {

    private final CameraView cameraView;
    private final ConfigurationProvider configurationProvider;

    private Camera camera;
    private Integer currentCameraId;
    private SurfaceHolder surfaceHolder;
    private boolean takingPicture;

    /**
     * Returns null while the camera is closed; otherwise it converts the supported picture sizes
     * to android.util.Size for the shared quality helper.
     */
    private final CameraManager cameraManager = new CameraManager() {
        @Override
        public Size getPhotoSizeForQuality(int mediaQuality) {
            if (camera == null) {
                return null;
            }
            List<Size> sizes = new ArrayList<>();
            for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
                sizes.add(new Size(size.width, size.height));
            }
            return CameraHelper.getPictureSizeForQuality(sizes, mediaQuality);
        }
    };

    public Camera1Controller(CameraView cameraView, ConfigurationProvider configurationProvider) {
        this.cameraView = cameraView;
        this.configurationProvider = configurationProvider;
    }

    @Override
    public void onResume() {
        // Chosen again on every resume, so a change of the configured face takes effect on the
        // next resume.
        currentCameraId = findCameraId();
        try {
            // A failed open throws a RuntimeException; the camera is then left null, so takePhoto
            // and startPreview return at once.
            camera = Camera.open(currentCameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
            camera = null;
            cameraView.onCameraError();
            return;
        }
        configureCamera();

        // A fresh SurfaceView on each resume; the preview begins only when its surfaceCreated
        // callback arrives.
        SurfaceView preview = new SurfaceView(cameraView.getActivity());
        preview.getHolder().addCallback(this);
        cameraView.updateCameraPreview(preview);
    }

    @Override
    public void onPause() {
        if (camera != null) {
            // The preview is stopped before release, and the field is nulled so the other methods
            // see the camera as closed.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        surfaceHolder = null;
        // Reset so that a capture cut short by a pause cannot block photos after the next resume.
        takingPicture = false;
    }

    @Override
    public void takePhoto() {
        // Taps are ignored while the camera is closed or an earlier capture is still pending.
        if (camera == null || takingPicture) {
            return;
        }
        takingPicture = true;
        // The shutter and raw callbacks are null; only the JPEG callback is used.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera taken) {
                // Cleared first, so another photo is allowed even if writing this one fails.
                takingPicture = false;
                File photo = CameraHelper.getOutputMediaFile(cameraView.getActivity(), configurationProvider.getOutputPath());
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(photo);
                    // With null data an empty file is still written and reported.
                    if (data != null) {
                        out.write(data);
                    }
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    cameraView.onCameraError();
                    // Returning here skips onPhotoTaken after the error is reported; the finally
                    // block still closes the stream.
                    return;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                cameraView.onPhotoTaken(photo);
            }
        });
    }

    @Override
    public Integer getCurrentCameraId() {
        return currentCameraId;
    }

    @Override
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the holder is kept; a size change does not restart the preview.
        surfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open until onPause; only the preview stops with the surface.
        if (camera != null) {
            camera.stopPreview();
        }
        surfaceHolder = null;
    }

    private void startPreview() {
        // Returns early if the camera is closed or the surface does not exist yet.
        if (camera == null || surfaceHolder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            cameraView.onCameraError();
        }
    }

    /**
     * The first camera facing the configured way, else camera 0.
     */
    private int findCameraId() {
        int facing = configurationProvider.getCameraFace() == AnncaConfiguration.CAMERA_FACE_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        // Falls back to camera 0 when no camera faces the requested way; with no cameras at all,
        // the open of 0 fails and is reported.
        return 0;
    }

    /**
     * Picture size by media quality (the largest when none is set), flash mode, and the preview and
     * JPEG rotation for the current screen rotation.
     */
    private void configureCamera() {
        try {
            Camera.Parameters parameters = camera.getParameters();

            // For example, the default quality of -1 becomes MEDIA_QUALITY_HIGHEST, which picks
            // the largest supported size.
            int quality = configurationProvider.getMediaQuality() > 0
                    ? configurationProvider.getMediaQuality() : AnncaConfiguration.MEDIA_QUALITY_HIGHEST;
            Size pictureSize = cameraManager.getPhotoSizeForQuality(quality);
            if (pictureSize != null) {
                parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
            }

            String flashMode;
            switch (configurationProvider.getFlashMode()) {
                case AnncaConfiguration.FLASH_MODE_ON:
                    flashMode = Camera.Parameters.FLASH_MODE_ON;
                    break;
                case AnncaConfiguration.FLASH_MODE_OFF:
                    flashMode = Camera.Parameters.FLASH_MODE_OFF;
                    break;
                default:
                    flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                    break;
            }
            List<String> flashModes = parameters.getSupportedFlashModes();
            // Flash is set only if the device lists that mode; otherwise the camera keeps its
            // default.
            if (flashModes != null && flashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            }

            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            int sensorOrientation = 0;
            boolean front = false;
            // Guards the info lookup; an id out of range keeps orientation 0 and is treated as
            // back-facing.
            if (currentCameraId < Camera.getNumberOfCameras()) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(currentCameraId, info);
                sensorOrientation = info.orientation;
                front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
            int degrees = CameraHelper.getDisplayRotationDegrees(cameraView.getActivity());
            int displayOrientation;
            // Front cameras are mirrored, so the preview angle is subtracted from 360. With sensor
            // 270 and display 90, the display orientation is (360 − 0) % 360 = 0 and the JPEG
            // rotation is 0. For a back camera with sensor 90 and display 0, both are 90.
            if (front) {
                displayOrientation = (360 - (sensorOrientation + degrees) % 360) % 360;
                parameters.setRotation((sensorOrientation + degrees) % 360);
            } else {
                displayOrientation = (sensorOrientation - degrees + 360) % 360;
                parameters.setRotation((sensorOrientation - degrees + 360) % 360);
            }
            camera.setParameters(parameters);
            camera.setDisplayOrientation(displayOrientation);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
