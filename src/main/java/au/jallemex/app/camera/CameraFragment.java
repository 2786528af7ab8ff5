/*
 * onResume opens the rear camera and adds a fresh SurfaceView, and the preview starts only once
 * that surface is created; onPause releases the camera again. The shutter checks
 * mIsSafeToTakePhoto, captures, and hands the JPEG bytes, the rotation read at the tap and a copy
 * of mImageParameters to EditSavePhotoFragment through the back stack. Each resume rebuilds the
 * gallery strip from the newest MediaStore images. A failure to open the camera goes to
 * CameraActivity through returnError.
 */
package au.jallemex.app.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.annca.internal.utils.CameraHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera of CameraActivity: a live preview from the rear camera, a strip of the latest gallery
 * photos and a shutter button. The photo taken opens EditSavePhotoFragment in its place, which
 * saves it and hands it to CameraActivity.
 */
@SuppressWarnings("deprecation")
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {

    public static final String TAG = "CameraFragment";

    /**
     * Upper bound on photos in the gallery strip; loadGallery stops reading rows once it has this
     * many.
     */
    private static final int GALLERY_SIZE = 30;

    private Camera mCamera;
    private int mCameraId;
    private SurfaceHolder mSurfaceHolder;
    private FrameLayout mPreviewContainer;
    private RecyclerView mGalleryView;
    /**
     * Shared across shots and filled at capture time; each handoff sends a copy, so a later
     * capture doesn't alter one already passed on.
     */
    private final ImageParameters mImageParameters = new ImageParameters();
    /**
     * False while no camera is open or a capture is in flight, so repeated taps can't start a
     * second takePicture before the first callback runs.
     */
    private boolean mIsSafeToTakePhoto = false;

    public static Fragment newInstance() {
        return new CameraFragment();
    }

    /**
     * The file path behind a gallery Uri: the path of a file Uri, or the MediaStore DATA column of
     * a content Uri; null when there is none.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        if (contentUri == null) {
            return null;
        }
        // A Uri parsed from a bare path, as loadGallery builds them, has no scheme and takes this
        // branch, returning the path unchanged.
        if ("file".equals(contentUri.getScheme()) || contentUri.getScheme() == null) {
            return contentUri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            // Only the first row is read; an empty result, a null cursor or a query failure falls
            // through to null.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                return cursor.getString(columnIndex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);

        // The preview container fills the root; openCamera puts a new SurfaceView into it each
        // time the camera opens.
        mPreviewContainer = new FrameLayout(context);
        root.addView(mPreviewContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.VERTICAL);

        mGalleryView = new RecyclerView(context);
        mGalleryView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        bottom.addView(mGalleryView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageButton capture = new ImageButton(context);
        capture.setImageResource(android.R.drawable.ic_menu_camera);
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        LinearLayout.LayoutParams captureParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        captureParams.gravity = Gravity.CENTER_HORIZONTAL;
        bottom.addView(capture, captureParams);

        // Added after the preview so it draws above it, anchored to the bottom edge.
        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopened on each resume because onPause releases the camera; the gallery is reloaded
        // too, so photos added meanwhile appear.
        openCamera();
        loadGallery();
    }

    @Override
    public void onPause() {
        // Released before super.onPause so the device camera is freed while the fragment is not in
        // the foreground; the capture flag is cleared with it.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        // The preview starts here rather than in openCamera, since setPreviewDisplay needs a
        // surface that exists.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // The camera stays open after its surface goes; only onPause releases it.
            mCamera.stopPreview();
        }
        mSurfaceHolder = null;
    }

    private void openCamera() {
        // Falls back to id 0 when no camera faces back.
        mCameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraId = i;
                break;
            }
        }
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
            mCamera = null;
            ((CameraActivity) getActivity()).returnError();
            return;
        }
        // The preview rotation is computed after mCameraId is set, since getPhotoRotation reads
        // that id.
        mCamera.setDisplayOrientation(getPhotoRotation(true));
        mIsSafeToTakePhoto = true;

        // A new SurfaceView per open replaces any previous one; its surfaceCreated callback then
        // starts the preview.
        SurfaceView preview = new SurfaceView(getActivity());
        preview.getHolder().addCallback(this);
        mPreviewContainer.removeAllViews();
        mPreviewContainer.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void startPreview() {
        // Returns without effect if the camera was released or the surface is gone.
        if (mCamera == null || mSurfaceHolder == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mIsSafeToTakePhoto = false;
    }

    private void takePicture() {
        if (mCamera == null || !mIsSafeToTakePhoto) {
            return;
        }
        // Cleared before capture and set back in the callback, so one shot completes before the
        // next can start.
        mIsSafeToTakePhoto = false;
        // Orientation and rotation are read at the moment of the tap, not when the picture
        // arrives.
        mImageParameters.mIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        final int rotation = getPhotoRotation(false);
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The cover size is the preview container's size when the picture arrives, as
                // handed to the edit screen.
                mImageParameters.mCoverWidth = mPreviewContainer.getWidth();
                mImageParameters.mCoverHeight = mPreviewContainer.getHeight();
                // Replacing the activity's container with a back stack entry lets Back return to
                // this fragment, which reopens the camera in onResume.
                getParentFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container,
                                EditSavePhotoFragment.newInstance(data, rotation, mImageParameters.createCopy()),
                                EditSavePhotoFragment.TAG)
                        .addToBackStack(null)
                        .commit();
                mIsSafeToTakePhoto = true;
            }
        });
    }

    /**
     * Degrees the camera image is turned from the screen: for the preview display when forPreview,
     * else for the saved photo.
     */
    private int getPhotoRotation(boolean forPreview) {
        // Used when mCameraId is out of range: a back camera with a 90-degree sensor.
        int sensorOrientation = 90;
        boolean front = false;
        if (mCameraId < Camera.getNumberOfCameras()) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);
            sensorOrientation = info.orientation;
            front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        int degrees = CameraHelper.getDisplayRotationDegrees(getActivity());
        if (front) {
            // Example, front sensor 270 and display 0: preview (360 - 270) % 360 = 90, photo 270 %
            // 360 = 270.
            return forPreview ? (360 - (sensorOrientation + degrees) % 360) % 360 : (sensorOrientation + degrees) % 360;
        }
        // Example, back sensor 90 with the display turned 90: (90 - 90 + 360) % 360 = 0, so no
        // turn; with the display at 0 the result is 90.
        return forPreview ? (sensorOrientation - degrees + 360) % 360 : (sensorOrientation - degrees + 360) % 360;
    }

    private void loadGallery() {
        List<Uri> photos = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Rows come newest first by DATE_ADDED; rows with no path or a missing file are
                // skipped and don't count toward the limit.
                while (cursor.moveToNext() && photos.size() < GALLERY_SIZE) {
                    String path = cursor.getString(dataColumn);
                    if (path != null && new File(path).exists()) {
                        photos.add(Uri.parse(path));
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The adapter receives the photo rotation for the current camera and display.
        mGalleryView.setAdapter(new GalleryRecyclerViewAdapter(photos, getActivity(), getParentFragmentManager(),
                getPhotoRotation(false), false, false));
        // An empty gallery, including one left by a failed query, hides the strip.
        mGalleryView.setVisibility(photos.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
