/*
 * Prepares an image chosen by the caller for cropping. It reads the "uri" extra, measures the
 * image, loads its bytes into memory and reads its EXIF rotation, then hands all of these to
 * CropImageFragment marked as a library pick. The fragment later calls returnPhotoUri with the
 * cropped image's Uri, which sets RESULT_OK with that Uri as data and finishes. If the image
 * cannot be opened or read, the activity finishes with RESULT_CANCELED instead.
 */
package au.jallemex.app.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends BaseActivity {

    public static final String TAG = "CropImageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.squarecamera__CameraFullScreenTheme);
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_crop_image);

        Uri mSelectedImageUri;
        String mSelectedImagePath;
        ImageParameters imgParams;
        // From Android Q on, the extra holds a content Uri string; before Q it holds a file path,
        // which is wrapped as a file Uri so the content resolver can open it in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mSelectedImagePath = getIntent().getStringExtra("uri");
            mSelectedImageUri = Uri.parse(mSelectedImagePath);
        } else {
            File file = new File(getIntent().getStringExtra("uri"));
            mSelectedImageUri = Uri.fromFile(file);
            mSelectedImagePath = getIntent().getStringExtra("uri");
        }
        try {
            imgParams = new ImageParameters();

            // Image width and Height
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are decoded, so no pixel memory is allocated; if decoding fails,
            // outWidth and outHeight are -1 and are stored as the cover size unchanged.
            options.inJustDecodeBounds = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (mSelectedImageUri != null) {
                    InputStream boundsStream = getContentResolver().openInputStream(mSelectedImageUri);
                    try {
                        BitmapFactory.decodeStream(boundsStream, null, options);
                    } finally {
                        if (boundsStream != null) {
                            boundsStream.close();
                        }
                    }
                }
            } else {
                if (mSelectedImagePath != null)
                    BitmapFactory.decodeFile(new File(mSelectedImagePath).getAbsolutePath(), options);
            }

            int mImageHeight = options.outHeight;
            int mImageWidth = options.outWidth;

            imgParams.mCoverHeight = mImageHeight;
            imgParams.mCoverWidth = mImageWidth;

            // The whole image is copied into a byte array in 1024-byte chunks, because the
            // fragment receives the image as bytes in its arguments; a null stream leaves the
            // array empty.
            InputStream stream = getContentResolver().openInputStream(mSelectedImageUri);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int buf;
            byte[] buffer = new byte[1024];

            try {
                if (stream != null) {
                    while ((buf = stream.read(buffer)) != -1) {
                        baos.write(buffer, 0, buf);
                    }
                }
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }

            byte[] data = baos.toByteArray();
            int rotation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Utils.getOrientationFromExif(CropImageActivity.this, mSelectedImageUri) :
                    Utils.getOrientationFromExif(Uri.parse("file:///" + mSelectedImagePath).getPath());
            // -1 stands for no orientation found and is mapped to 0, which the fragment handles as
            // no rotation.
            rotation = -1 == rotation ? 0 : rotation;

            // Only on first creation; after recreation the restored fragment already holds its
            // arguments.
            if (null == savedInstanceState) {
                // Passing true makes the fragment return its result through returnPhotoUri rather
                // than through the result code it uses for non-library crops.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_cropimage, CropImageFragment.newInstance(true, data, rotation, imgParams.createCopy()), CropImageFragment.TAG)
                        .commit();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            setResult(Activity.RESULT_CANCELED);
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    public void returnPhotoUri(Uri uri) {
        Intent data = new Intent();
        data.setData(uri);
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, data);
        } else {
            getParent().setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    public void onCancel(View view) {
        getSupportFragmentManager().popBackStack();
    }

}
