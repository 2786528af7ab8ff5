/*
 * Shows the image bytes in a zoomable PhotoView under a crop overlay, rotated by the given angle,
 * and saves the cropped area as a JPEG in shared storage. The argument bundle carries the bytes,
 * the rotation, the ImageParameters and the isLibrary flag. onViewCreated reads these, wires the
 * buttons and then calls init to decode and display the image. On Done, library picks return the
 * saved URI through the host activity's returnPhotoUri. Captured photos return the saved location
 * in the "result" extra with result code 888. The reset button and a failed save finish the
 * activity without setting a result here.
 */
package au.jallemex.customer.cropimage;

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

import androidx.fragment.app.Fragment;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.camera.ImageParameters;
import au.jallemex.app.camera.ImageUtility;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
import au.jallemex.app.imagezoomcrop.cropoverlay.CropOverlayView;
import au.jallemex.app.imagezoomcrop.cropoverlay.edge.Edge;
import au.jallemex.app.imagezoomcrop.photoview.IGetImageBounds;
import au.jallemex.app.imagezoomcrop.photoview.PhotoView;

import dk.waxing.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomerCropImageFragment extends Fragment {
    public static final String TAG = CustomerCropImageFragment.class.getSimpleName();

    public static final String BITMAP_KEY = "bitmap_byte_array";
    public static final String ROTATION_KEY = "rotation";
    public static final String IMAGE_INFO = "image_info";

    PhotoView mImageView;
    CropOverlayView mCropOverlayView;
    View mMoveResizeText;
    TextCustomeAwesome mBtnReset;
    TextCustomeAwesome btnDone;
    ImageView iv_end;

    /**
     * Decides which way saveUploadCroppedImage returns the saved location. It stays false unless
     * the arguments carry true.
     */
    boolean isLibrary=false;

    public CustomerCropImageFragment() {
        // Required empty public constructor
    }


    /**
     * This overload stores no "isLibrary" value, so the fragment takes the captured-photo result
     * path.
     */
    public static CustomerCropImageFragment newInstance(byte[] bytes, int rotation, ImageParameters imageParameters) {
        CustomerCropImageFragment fragment = new CustomerCropImageFragment();
        final Bundle args = new Bundle();
        args.putByteArray(BITMAP_KEY, bytes);
        args.putInt(ROTATION_KEY, rotation);
        args.putParcelable(IMAGE_INFO, imageParameters);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves the arguments null, so onViewCreated returns before wiring any views.
     */
    public static Fragment newInstance() {
        return new CustomerCropImageFragment();
    }

    public static Fragment newInstance(boolean isLibrary, byte[] bytes, int rotation, ImageParameters imageParameters) {
        CustomerCropImageFragment fragment = new CustomerCropImageFragment();
        final Bundle args = new Bundle();
        args.putByteArray(BITMAP_KEY, bytes);
        args.putInt(ROTATION_KEY, rotation);
        args.putParcelable(IMAGE_INFO, imageParameters);
        args.putBoolean("isLibrary", isLibrary);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_crop_image, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            // getBoolean returns false when the key is absent.
            isLibrary = getArguments().getBoolean("isLibrary");
        }
        // The no-argument newInstance overload leaves the arguments null; the screen then stays
        // empty, as it does without image parameters.
        if (getArguments() == null) {
            return;
        }

        int rotation = getArguments().getInt(ROTATION_KEY);
        byte[] imageBitmap = getArguments().getByteArray(BITMAP_KEY);

        // The parameters are only checked for presence here. Without them the views stay unwired
        // and no image is shown.
        final ImageParameters imageInfo = getArguments().getParcelable(IMAGE_INFO);
        if (imageInfo == null) {
            return;
        }

        mImageView = view.findViewById(R.id.iv_photo);
        mCropOverlayView = view.findViewById(R.id.crop_overlay);

        btnDone = view.findViewById(R.id.btn_done);
        mBtnReset = view.findViewById(R.id.btn_reset);
        mMoveResizeText = view.findViewById(R.id.tv_move_resize_txt);
        iv_end =  view.findViewById(R.id.iv_end);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveUploadCroppedImage();
            }
        });
        mBtnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        // PhotoView gets the image bounds from the crop overlay through this listener.
        mImageView.setImageBoundsListener(new IGetImageBounds() {
            @Override
            public Rect getImageBounds() {
                return mCropOverlayView.getImageBounds();
            }
        });

        // init runs last because it needs mImageView and mMoveResizeText, which are looked up
        // above.
        init(rotation, imageBitmap);
    }

    private void init(int rotation, byte[] imageBitmap) {

        Bitmap bitmap = ImageUtility.decodeSampledBitmapFromByte(MainApplication.sLastActivity, imageBitmap);

        // Rotate image
        switch (rotation) {
            case 90:
                Bitmap rotateBitmap = rotateImage(bitmap, 90);
                bitmap.recycle();
                bitmap = rotateBitmap;
                break;
            case 180:
                Bitmap rotateBitmap180 = rotateImage(bitmap, 180);
                bitmap.recycle();
                bitmap = rotateBitmap180;
                break;
            case 270:
                Bitmap rotateBitmap270 = rotateImage(bitmap, 270);
                bitmap.recycle();
                bitmap = rotateBitmap270;
                break;
        }

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

        // The fit scale becomes the minimum and the starting scale, and medium and maximum are two
        // and three times it. For example, a fit scale of 0.5 gives a medium of 1.0 and a maximum
        // of 1.5.
        float scale = mImageView.setMinimumScaleToFit(drawable);
        mImageView.setMaximumScale(scale * 3);
        mImageView.setMediumScale(scale * 2);
        mImageView.setScale(scale);
        mImageView.setImageDrawable(drawable);

        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMoveResizeText.getLayoutParams();
        // Places the hint text 150 px below the overlay's bottom edge. For example, a bottom
        // coordinate of 820.4 rounds to 820, giving a top margin of 970.
        layoutParams.setMargins(0, Math.round(Edge.BOTTOM.getCoordinate()) + 150, 0, 0);
        mMoveResizeText.setLayoutParams(layoutParams);
    }

    private void saveUploadCroppedImage() {

        // The cropped bitmap replaces the PhotoView on screen in iv_end, and that same drawable's
        // bitmap is what gets saved.
        Bitmap cropped = mImageView.getCroppedImage();
        mImageView.setVisibility(View.GONE);
        iv_end.setVisibility(View.VISIBLE);
        iv_end.setImageBitmap(cropped);


        String myPath = saveImageFile(((BitmapDrawable) iv_end.getDrawable()).getBitmap(),
                getActivity()
        );
        // An empty path means saving failed. The activity then finishes without this method
        // setting a result.
        if (myPath.isEmpty()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }


        // For library picks the string is parsed as a URI. It is a content URI on Q and later and
        // a plain file path before Q.
        if(isLibrary)
        {
            Uri uri=Uri.parse(myPath);
            if(getActivity()!=null && getActivity() instanceof CustomerCropImageActivity)
            {
                ((CustomerCropImageActivity)getActivity()).returnPhotoUri(uri);
            }
        }else {
            Intent output = new Intent();
            output.putExtra("result", myPath);

            if (getActivity() != null) {

                // 888 is a custom result code, and the caller reads the saved location from the
                // "result" extra.
                getActivity().setResult(888, output);
                getActivity().finish();
            }
        }
    }

    /**
     * Saves the bitmap and returns its location: a content URI string on Q and later, or an
     * absolute file path before Q. It returns "" if saving fails or throws.
     */
    public String saveImageFile(Bitmap bitmap,Context context) {

        String myPath = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                OutputStream fos = null;
                // The image goes under Pictures/<app folder name>/Images, and its display name is
                // the current time down to the second.
                String relativeLocation = Environment.DIRECTORY_PICTURES + File.separator + context.getString(R.string.folder_app_name)+
                        File.separator +"Images";
                String displayName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date()  );
                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName + ".jpg");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
                // IS_PENDING is set to 1 at insert time, so the entry is held back until the bytes
                // are written. The update below clears it to publish the entry.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                // If the insert returns null, nothing is written and "" is returned.
                if (imageUri != null) {
                    fos = resolver.openOutputStream(imageUri);

                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }

                    contentValues.put(MediaStore.Images.Media.IS_PENDING, false);
                    resolver.update(imageUri, contentValues, null, null);
                    
                    // The path is set only after writing and the update have finished. Any
                    // exception before this point leaves it as "".
                    myPath=imageUri.toString();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Before Q the file is written directly to external storage, as JPEG to match its .jpg
            // name, and the stream is closed.
            myPath = getFilename();
            try {
                FileOutputStream out = new FileOutputStream(myPath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                myPath = "";
            }
        }
        return myPath;
    }


    /**
     * Builds a unique-by-millisecond .jpg path under <external storage>/<app folder name>/Images
     * and creates the folder if it is missing. The file itself is not created here.
     */
    private String getFilename() {
        File file = new File(Environment.getExternalStorageDirectory().getPath(), getString(R.string.folder_app_name)+"/Images");
        if (!file.exists()) {
            file.mkdirs();
        }
        String uriSting = (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
        return uriSting;
    }

    /**
     * Returns a new bitmap rotated by d degrees, and the source bitmap is left unchanged.
     * createBitmap sizes the result to fit the rotation, so 90 degrees turns a 400x300 bitmap into
     * 300x400.
     */
    private Bitmap rotateImage(Bitmap b, float d) {
        Matrix m = new Matrix();
        m.postRotate(d);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }
}
