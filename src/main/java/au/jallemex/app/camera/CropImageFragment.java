/*
 * Shows an image for cropping and saves the cropped area as a JPEG. The arguments carry the image
 * bytes, an EXIF rotation, an ImageParameters value and a library flag. onViewCreated reads them,
 * wires the buttons and lets the zoomable PhotoView take its crop bounds from the overlay; init
 * then decodes, rotates and scales the image. The Done button crops and saves, through the
 * MediaStore from Android Q on or to external storage before Q. The saved location is returned
 * either through CropImageActivity.returnPhotoUri or as a "result" extra with result code 888.
 */
package au.jallemex.app.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
import au.jallemex.app.imagezoomcrop.cropoverlay.CropOverlayView;
import au.jallemex.app.imagezoomcrop.cropoverlay.edge.Edge;
import au.jallemex.app.imagezoomcrop.photoview.IGetImageBounds;
import au.jallemex.app.imagezoomcrop.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CropImageFragment extends Fragment {

    public static final String TAG = "CropImageFragment";
    public static final String BITMAP_KEY = "bitmap_byte_array";
    public static final String IMAGE_INFO = "image_info";
    public static final String ROTATION_KEY = "rotation";
    TextCustomeAwesome btnDone;
    TextCustomeAwesome mBtnReset;
    PhotoView mImageView;
    CropOverlayView mCropOverlayView;
    ImageView iv_end;
    View mMoveResizeText;
    /**
     * Read from the arguments; false when the fragment was built by an overload without the flag,
     * which selects the result-code return path.
     */
    boolean isLibrary = false;

    /**
     * Leaves "isLibrary" unset, so saving ends through the result-code path.
     */
    public static CropImageFragment newInstance(byte[] bitmapByteArray, int currentRotation, ImageParameters params) {
        CropImageFragment fragment = new CropImageFragment();
        Bundle args = new Bundle();
        args.putByteArray(BITMAP_KEY, bitmapByteArray);
        args.putInt(ROTATION_KEY, currentRotation);
        args.putParcelable(IMAGE_INFO, params);
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment newInstance() {
        return new CropImageFragment();
    }

    public static Fragment newInstance(boolean isLibrary, byte[] bitmapByteArray, int currentRotation, ImageParameters params) {
        Fragment fragment = new CropImageFragment();
        Bundle args = new Bundle();
        args.putByteArray(BITMAP_KEY, bitmapByteArray);
        args.putInt(ROTATION_KEY, currentRotation);
        args.putParcelable(IMAGE_INFO, params);
        args.putBoolean("isLibrary", isLibrary);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crop_image, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The no-argument newInstance() leaves the arguments null; the view then stays unbound.
        if (getArguments() == null)
            return;
        isLibrary = getArguments().getBoolean("isLibrary");
        int currentRotation = getArguments().getInt(ROTATION_KEY);
        byte[] mByteArray = getArguments().getByteArray(BITMAP_KEY);
        ImageParameters mParams = getArguments().getParcelable(IMAGE_INFO);

        // Without image parameters the views are never bound and the buttons get no listeners.
        if (null == mParams)
            return;

        mImageView = view.findViewById(R.id.iv_photo);
        mCropOverlayView = view.findViewById(R.id.crop_overlay);
        btnDone = view.findViewById(R.id.btn_done);
        mBtnReset = view.findViewById(R.id.btn_reset);
        mMoveResizeText = view.findViewById(R.id.tv_move_resize_txt);
        iv_end = view.findViewById(R.id.iv_end);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUploadCroppedImage();
            }
        });

        // Ends the host activity without setting a result here, so the caller sees RESULT_CANCELED
        // unless a result was set earlier.
        mBtnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getActivity().finish();
            }
        });

        // Lets the PhotoView read the current crop rectangle from the overlay whenever it asks for
        // it.
        mImageView.setImageBoundsListener(new IGetImageBounds() {
            @Override
            public Rect getImageBounds() {
                return mCropOverlayView.getImageBounds();
            }
        });

        init(currentRotation, mByteArray);
    }

    private void init(int rotation, byte[] byteArray) {
        Bitmap mCurrentBitmap = ImageUtility.decodeSampledBitmapFromByte(getActivity(), byteArray);

        Bitmap rotatedBitmap;
        // Only 90, 180 and 270 rotate the bitmap; 0 and any other value keep it as decoded.
        switch (rotation) {
            case 90:
                rotatedBitmap = rotateImage(mCurrentBitmap, 90);
                // The unrotated bitmap is recycled as soon as the rotated copy exists, since only
                // the copy is displayed.
                mCurrentBitmap.recycle();
                mCurrentBitmap = rotatedBitmap;
                break;
            case 180:
                rotatedBitmap = rotateImage(mCurrentBitmap, 180);
                mCurrentBitmap.recycle();
                mCurrentBitmap = rotatedBitmap;
                break;
            case 270:
                rotatedBitmap = rotateImage(mCurrentBitmap, 270);
                mCurrentBitmap.recycle();
                mCurrentBitmap = rotatedBitmap;
                break;
        }

        BitmapDrawable drawable = new BitmapDrawable(getResources(), mCurrentBitmap);

        // Scale limits are derived from the scale that fits the image to the view
        final float fitToScreenScale = mImageView.setMinimumScaleToFit(drawable);
        // Example: if the image fits the view at scale 0.5, the medium zoom is 1.0 and the maximum
        // 1.5, and the image starts at 0.5.
        mImageView.setMaximumScale(3.0f * fitToScreenScale);
        mImageView.setMediumScale(2.0f * fitToScreenScale);
        mImageView.setScale(fitToScreenScale);
        mImageView.setImageDrawable(drawable);

        // Layout the move/resize text
        RelativeLayout.LayoutParams paramsText = (RelativeLayout.LayoutParams) mMoveResizeText.getLayoutParams();
        int moveResizeTextMargin = 150; // in pixels
        // Places the hint 150 pixels below the crop overlay's bottom edge; a bottom edge at 900.4
        // gives a top margin of 900 + 150 = 1050.
        int moveResizeTextMarginTop = Math.round(Edge.BOTTOM.getCoordinate()) + moveResizeTextMargin;
        paramsText.setMargins(0, moveResizeTextMarginTop, 0, 0);
        mMoveResizeText.setLayoutParams(paramsText);

    }

    private void saveUploadCroppedImage() {
        // The cropped bitmap replaces the zoomable view on screen, and the bitmap that gets saved
        // is taken back from iv_end's drawable.
        Bitmap mCroppedBitmap = mImageView.getCroppedImage();

        mImageView.setVisibility(View.GONE);
        iv_end.setVisibility(View.VISIBLE);
        iv_end.setImageBitmap(mCroppedBitmap);

        String path = saveImageFile(((BitmapDrawable) iv_end.getDrawable()).getBitmap(), getActivity());
        // An empty path means saving failed; the activity then finishes without a result.
        if (path.isEmpty()) {
            getActivity().finish();
            return;
        }
        // The cast requires the host to be CropImageActivity whenever the library flag is set.
        if (isLibrary) {
            Uri mCroppedUri = Uri.parse(path);
            ((CropImageActivity) getActivity()).returnPhotoUri(mCroppedUri);
        } else {
            Intent progiframentiRet = new Intent();
            progiframentiRet.putExtra("result", path);
            // Non-library crops report the saved location under "result" with result code 888
            // instead of RESULT_OK, so the caller has to check for that code.
            getActivity().setResult(888, progiframentiRet);
            getActivity().finish();
        }
    }

    /**
     * Returns a MediaStore content Uri string from Q on and a file path before Q; it returns "" if
     * saving fails.
     */
    public String saveImageFile(Bitmap bitmap, Context context) {

        String mPath = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // The image goes to Pictures/<app folder name>/Images in shared storage, named by
                // the current time to the second.
                String relativeLocation = Environment.DIRECTORY_PICTURES + File.separator + context.getString(R.string.folder_app_name) + File.separator + "Images";
                String mediaFileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());

                ContentResolver contentResolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, mediaFileName + ".jpg");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
                // IS_PENDING keeps the new entry hidden from other apps while its bytes are
                // written.
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                // If the insert returns null, nothing is written and the method returns an empty
                // string; an exception anywhere on this path also leaves it empty.
                if (imageUri != null) {
                    OutputStream fos = contentResolver.openOutputStream(imageUri);
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                    // Pending is cleared only after the stream is closed, so the image is
                    // published complete.
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, false);
                    contentResolver.update(imageUri, contentValues, null, null);
                    mPath = imageUri.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Before Q the bitmap is written straight to a file path on external storage, and that
            // path is what gets returned.
            mPath = getFilename();
            FileOutputStream fos;

            try {
                fos = new FileOutputStream(mPath);
                // The pre-Q path writes JPEG data into a file named ".jpg" and closes the stream.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();


            } catch (IOException e) {
                e.printStackTrace();
                // A failed write resets the path, so the caller sees the failure as an empty
                // string.
                mPath = "";
            }
        }

        return mPath;
    }

    /**
     * Builds <external storage>/<app folder name>/Images/<current millis>.jpg, creating the
     * folders when they are absent; a clock value of 12345 gives .../Images/12345.jpg.
     */
    private String getFilename() {
        String file_path = Environment.getExternalStorageDirectory().getPath();
        File dir = new File(file_path, MainApplication.sLastActivity.getString(R.string.folder_app_name));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file_Image_folder = new File(dir.getPath(), "Images");
        if (!file_Image_folder.exists()) {
            file_Image_folder.mkdirs();
        }

        return file_Image_folder.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Returns a new bitmap turned by the given degrees with filtering; for 90 and 270 its width
     * and height are swapped relative to the source.
     */
    private Bitmap rotateImage(Bitmap src, float degree) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);

        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
                matrix, true);
    }

}
