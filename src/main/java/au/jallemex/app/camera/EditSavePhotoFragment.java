/*
 * newInstance packs the JPEG bytes, a rotation and image parameters into the arguments.
 * onCreateView decodes the bytes down to screen size, turns the bitmap by the rotation and shows
 * it over a row of cancel and save buttons. Save writes mBitmap through ImageUtility.savePicture
 * and reports the file Uri or an error to CameraActivity; cancel passes the click to
 * CameraActivity.onCancel.
 */
package au.jallemex.app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Shows a photo from CameraFragment or its gallery strip, turned upright. Saving writes it to a
 * file and returns it through CameraActivity; cancelling goes back to the camera.
 */
public class EditSavePhotoFragment extends Fragment {

    public static final String TAG = "EditSavePhotoFragment";
    public static final String BITMAP_KEY = "bitmap_byte_array";
    public static final String ROTATION_KEY = "rotation";
    public static final String IMAGE_INFO = "image_info";

    /**
     * The upright bitmap shown and later saved; null when the bytes could not be decoded.
     */
    private Bitmap mBitmap;

    /**
     * The whole JPEG is held in the arguments Bundle, so the fragment can rebuild its view from
     * them after being recreated.
     */
    public static EditSavePhotoFragment newInstance(byte[] bitmapByteArray, int rotation, ImageParameters parameters) {
        EditSavePhotoFragment fragment = new EditSavePhotoFragment();
        Bundle args = new Bundle();
        args.putByteArray(BITMAP_KEY, bitmapByteArray);
        args.putInt(ROTATION_KEY, rotation);
        args.putParcelable(IMAGE_INFO, parameters);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);

        ImageView photo = new ImageView(context);
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        byte[] data = getArguments().getByteArray(BITMAP_KEY);
        int rotation = getArguments().getInt(ROTATION_KEY);
        // Decoding is sampled down to the screen's longer side first, so the rotation works on the
        // smaller bitmap.
        mBitmap = rotate(ImageUtility.decodeSampledBitmapFromByte(context, data), rotation);
        if (mBitmap != null) {
            photo.setImageBitmap(mBitmap);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);

        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CameraActivity) getActivity()).onCancel(v);
            }
        });
        Button save = new Button(context);
        save.setText(android.R.string.ok);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePhoto();
            }
        });
        // Width 0 with weight 1 for each button splits the row into equal halves.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    private void savePhoto() {
        // A null bitmap and a failed write both end in returnError instead of a Uri.
        if (mBitmap == null) {
            ((CameraActivity) getActivity()).returnError();
            return;
        }
        Uri uri = ImageUtility.savePicture(getActivity(), mBitmap);
        if (uri == null) {
            ((CameraActivity) getActivity()).returnError();
            return;
        }
        ((CameraActivity) getActivity()).returnPhotoUri(uri);
    }

    private static Bitmap rotate(Bitmap bitmap, int rotation) {
        // No turn is made for multiples of 360, such as 0 or 360, and the same bitmap comes back.
        if (bitmap == null || rotation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // A 90 or 270 turn swaps width and height, e.g. 1600×1200 becomes 1200×1600; filtering
        // smooths the resampled pixels.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may return its source unchanged, so only a distinct result triggers
        // recycling; otherwise the returned bitmap would be unusable.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
