/*
 * Drives the camera2 API on the main thread and a background HandlerThread. onResume starts that
 * thread, picks a camera and the picture and preview sizes, makes the ImageReader and TextureView,
 * then opens the device asynchronously. The preview session starts in startPreview once both the
 * opened device, which is stored on the main thread, and the available texture exist, whichever
 * arrives last. takePhoto sends one still request into the ImageReader; its listener writes the
 * JPEG on the background thread and posts onPhotoTaken to the main thread. onPause closes the
 * session, device and reader and quits the thread, and a device opened for a thread that has since
 * been replaced is closed on arrival.
 */
package au.jallemex.app.annca.internal.controller.impl;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.annca.internal.configuration.ConfigurationProvider;
import au.jallemex.app.annca.internal.controller.CameraController;
import au.jallemex.app.annca.internal.controller.view.CameraView;
import au.jallemex.app.annca.internal.manager.CameraManager;
import au.jallemex.app.annca.internal.utils.CameraHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Camera controller on the camera2 API. The camera is open only while the screen is resumed; the
 * preview is drawn on a TextureView and the still JPEG comes through an ImageReader, is written to
 * a file and handed to the CameraView on the main thread.
 */
public class Camera2Controller implements CameraController<String>, TextureView.SurfaceTextureListener {

    private final CameraView cameraView;
    private final ConfigurationProvider configurationProvider;
    /**
     * Background callbacks reach the CameraView only through this handler, so the view is always
     * called on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private android.hardware.camera2.CameraManager manager;
    private String currentCameraId;
    /**
     * Set in onResume; read by cameraManager, choosePreviewSize and getJpegOrientation.
     */
    private CameraCharacteristics characteristics;
    /**
     * Assigned only on the main thread after onOpened; null means no usable device.
     */
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;
    private TextureView textureView;
    private Size previewSize;
    /**
     * Recreated on each resume and quit on pause; the device, session and reader callbacks all run
     * on its handler.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    private final CameraManager cameraManager = new CameraManager() {
        @Override
        public Size getPhotoSizeForQuality(int mediaQuality) {
            // Null before the first resume, and also when no JPEG sizes are listed, which makes
            // onResume report an error.
            if (characteristics == null) {
                return null;
            }
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null || map.getOutputSizes(ImageFormat.JPEG) == null) {
                return null;
            }
            return CameraHelper.getPictureSizeForQuality(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), mediaQuality);
        }
    };

    public Camera2Controller(CameraView cameraView, ConfigurationProvider configurationProvider) {
        this.cameraView = cameraView;
        this.configurationProvider = configurationProvider;
    }

    @Override
    public void onResume() {
        Activity activity = cameraView.getActivity();
        // Started before any camera call because openCamera, the session and the reader all
        // deliver callbacks through its handler.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        try {
            manager = (android.hardware.camera2.CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            currentCameraId = findCameraId();
            // Null means the device reports no cameras at all.
            if (currentCameraId == null) {
                cameraView.onCameraError();
                return;
            }
            characteristics = manager.getCameraCharacteristics(currentCameraId);

            // For example, the default quality of -1 becomes MEDIA_QUALITY_HIGHEST, which picks
            // the largest JPEG size.
            int quality = configurationProvider.getMediaQuality() > 0
                    ? configurationProvider.getMediaQuality() : AnncaConfiguration.MEDIA_QUALITY_HIGHEST;
            Size pictureSize = cameraManager.getPhotoSizeForQuality(quality);
            if (pictureSize == null) {
                cameraView.onCameraError();
                return;
            }
            previewSize = choosePreviewSize(pictureSize);
            // The reader holds at most one image, so each image must be closed before the next
            // capture can be delivered; the listener closes it in finally.
            imageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);

            textureView = new TextureView(activity);
            textureView.setSurfaceTextureListener(this);
            cameraView.updateCameraPreview(textureView);

            // The preview view is already handed over, so without the permission the screen shows
            // an empty preview and an error while the camera stays closed.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                cameraView.onCameraError();
                return;
            }
            // The open is asynchronous; stateCallback runs on the background thread.
            manager.openCamera(currentCameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            e.printStackTrace();
            cameraView.onCameraError();
        }
    }

    @Override
    public void onPause() {
        // Teardown runs from session to device to reader, then the thread. Nulling the thread also
        // marks any onOpened still waiting in the main queue as stale.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    @Override
    public void takePhoto() {
        // No capture before the session is configured, or after a pause.
        if (cameraDevice == null || captureSession == null || imageReader == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            // Uses the same focus and flash settings as the preview.
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            setFlashMode(builder);
            builder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation());
            // No capture callback is given; the result arrives only through the reader listener.
            captureSession.capture(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            e.printStackTrace();
            cameraView.onCameraError();
        }
    }

    @Override
    public String getCurrentCameraId() {
        return currentCameraId;
    }

    @Override
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        // If the device is not open yet this returns early, and onOpened calls startPreview again.
        startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        // Returning true lets the view release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull final CameraDevice camera) {
            // The looper of the background thread that delivered this open.
            final Looper looper = Looper.myLooper();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the device if onPause ran or a newer resume started another thread
                    // before this post ran. For example, after a pause and a resume,
                    // backgroundThread is a new thread, the loopers differ, and the old device is
                    // closed.
                    if (backgroundThread == null || backgroundThread.getLooper() != looper) {
                        camera.close();
                        return;
                    }
                    cameraDevice = camera;
                    startPreview();
                }
            });
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // A disconnect clears the device without reporting an error.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            postError();
        }
    };

    private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // The output file is obtained before the image is acquired.
            final File photo = CameraHelper.getOutputMediaFile(cameraView.getActivity(), configurationProvider.getOutputPath());
            Image image = reader.acquireNextImage();
            if (image == null) {
                return;
            }
            FileOutputStream out = null;
            try {
                // A JPEG image carries its bytes in a single plane, copied out here in full.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                out = new FileOutputStream(photo);
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                postError();
                return;
            } finally {
                // Closed in every case so the one-image reader can take the next capture.
                image.close();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reported on the main thread only after a successful write.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraView.onPhotoTaken(photo);
                }
            });
        }
    };

    /**
     * Starts the repeating preview once both the camera and the preview surface are ready.
     */
    private void startPreview() {
        // Both onOpened and onSurfaceTextureAvailable call this method, so the preview starts when
        // the second of the two is ready.
        if (cameraDevice == null || textureView == null || !textureView.isAvailable() || imageReader == null) {
            return;
        }
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // Sizes the texture buffer to the chosen preview size so the preview keeps the
            // picture's aspect ratio.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            // The session includes the reader surface, so takePhoto can target it without building
            // a new session.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // If the device closed meanwhile, the session is ignored and
                            // captureSession stays unset.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            try {
                                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                setFlashMode(builder);
                                // The repeating request keeps the preview running until the
                                // session is closed.
                                session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                            } catch (CameraAccessException | RuntimeException e) {
                                e.printStackTrace();
                                postError();
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            postError();
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            e.printStackTrace();
            cameraView.onCameraError();
        }
    }

    private void setFlashMode(CaptureRequest.Builder builder) {
        switch (configurationProvider.getFlashMode()) {
            case AnncaConfiguration.FLASH_MODE_ON:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                break;
            case AnncaConfiguration.FLASH_MODE_OFF:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                // Flash-off keeps auto-exposure on and turns the flash off explicitly.
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            default:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                break;
        }
    }

    /**
     * The first camera facing the configured way, else the first camera; null without cameras.
     */
    private String findCameraId() throws CameraAccessException {
        int facing = configurationProvider.getCameraFace() == AnncaConfiguration.CAMERA_FACE_FRONT
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        String[] ids = manager.getCameraIdList();
        for (String id : ids) {
            Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (lensFacing != null && lensFacing == facing) {
                return id;
            }
        }
        // Falls back to the first camera when none faces the requested way, or returns null when
        // the list is empty.
        return ids.length > 0 ? ids[0] : null;
    }

    /**
     * The largest preview size of the picture's aspect ratio up to 1920x1080, else the smallest
     * size offered.
     */
    private Size choosePreviewSize(Size pictureSize) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] choices = map != null ? map.getOutputSizes(SurfaceTexture.class) : null;
        // Without any listed texture sizes, the preview uses the picture size itself.
        if (choices == null || choices.length == 0) {
            return pictureSize;
        }
        Size best = null;
        Size smallest = choices[0];
        for (Size size : choices) {
            // Areas are computed in long to avoid int overflow.
            if ((long) size.getWidth() * size.getHeight() < (long) smallest.getWidth() * smallest.getHeight()) {
                smallest = size;
            }
            // Compares ratios by cross-multiplying. For a 4000x3000 picture, 1440x1080 matches
            // (1440·3000 = 1080·4000 = 4,320,000), but 1920x1080 does not (5,760,000 ≠ 4,320,000).
            boolean sameRatio = (long) size.getWidth() * pictureSize.getHeight() == (long) size.getHeight() * pictureSize.getWidth();
            if (sameRatio && size.getWidth() <= 1920 && size.getHeight() <= 1080
                    && (best == null || (long) size.getWidth() * size.getHeight() > (long) best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        return best != null ? best : smallest;
    }

    /**
     * The same rotation formula as the legacy controller. For example, a back camera with sensor
     * 90 and display 270 gives (90 − 270 + 360) % 360 = 180.
     */
    private int getJpegOrientation() {
        Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        int sensor = sensorOrientation != null ? sensorOrientation : 0;
        int degrees = CameraHelper.getDisplayRotationDegrees(cameraView.getActivity());
        Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
        if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            return (sensor + degrees) % 360;
        }
        return (sensor - degrees + 360) % 360;
    }

    /**
     * Used from background callbacks, so the error reaches the CameraView on the main thread.
     */
    private void postError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraView.onCameraError();
            }
        });
    }
}
