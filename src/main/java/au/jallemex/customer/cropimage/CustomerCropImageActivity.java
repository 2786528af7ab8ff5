/*
 * Opens an image chosen from the library or just captured and hands it to the crop screen. The
 * intent's "uri" extra is read as a URI string when "isLibrary" is true, and as a plain file path
 * otherwise. The image's width and height are read without decoding pixels, its whole content is
 * read into a byte array, and its EXIF rotation is looked up. All of these go to
 * CustomerCropImageFragment, which later calls returnPhotoUri for library picks. Any I/O failure
 * ends the activity with RESULT_CANCELED.
 */
package au.jallemex.customer.cropimage;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.camera.CameraFragment;
import au.jallemex.app.camera.ImageParameters;
import au.jallemex.customer.activity.CustomerBaseActivity;

import dk.waxing.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CustomerCropImageActivity extends CustomerBaseActivity {

    public final String TAG = CustomerCropImageActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies before any view is created.
        setTheme(R.style.squarecamera__CameraFullScreenTheme);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.customer_activity_crop_avatar);

        // A missing extra defaults to false, so the "uri" extra is then treated as a file path.
        boolean isLibrary = getIntent().getBooleanExtra("isLibrary", false);
        Uri imagePath = null;
        String real_path = null;
        // A library pick supplies a URI string. A captured photo supplies a plain path.
        if (isLibrary) {
            imagePath = Uri.parse(getIntent().getStringExtra("uri"));
            real_path = CameraFragment.getRealPathFromUri(this, imagePath);
        } else {
            imagePath = Uri.fromFile(new File(getIntent().getStringExtra("uri")));
            real_path = getIntent().getStringExtra("uri");
        }
        Log.i(TAG, "onCreate: " + imagePath);

        try {
            ImageParameters imageInfo = new ImageParameters();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the decode calls below only fill outWidth and outHeight
            // and allocate no bitmap.
            options.inJustDecodeBounds = true;
            // On Q and later the bounds are read from the URI through the content resolver.
            // Earlier versions read them from the resolved file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (imagePath != null) {
                    InputStream imageStream = getContentResolver().openInputStream(imagePath);
                    try {
                        BitmapFactory.decodeStream(imageStream, null, options);
                    } finally {
                        if (imageStream != null) {
                            imageStream.close();
                        }
                    }
                }
            } else {
                if (real_path != null) {
                    BitmapFactory.decodeFile(new File(real_path).getAbsolutePath(), options);
                }
            }
            final int mCoverHeight = options.outHeight;
            final int mCoverWidth = options.outWidth;
            imageInfo.mCoverHeight = mCoverHeight;
            imageInfo.mCoverWidth = mCoverWidth;

            // The whole image is copied into memory in 1024-byte chunks because the fragment takes
            // the bytes as an argument, not a location.
            InputStream inputStream = getContentResolver().openInputStream(imagePath);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            try {
                if (inputStream != null) {
                    while ((len = inputStream.read(buffer)) != -1) {
                        byteBuffer.write(buffer, 0, len);
                    }
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            byte[] bytes = byteBuffer.toByteArray();

            // The orientation lookup uses the URI on Q and later and the file path before Q,
            // matching the bounds read above.
            int rotation = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                rotation = Utils.getOrientationFromExif(CustomerCropImageActivity.this, imagePath);
            } else {
                rotation = Utils.getOrientationFromExif(Uri.parse("file:///" + real_path).getPath());
            }
            // A result of -1 is mapped to 0, which the fragment treats as no rotation.
            if (rotation == -1) {
                rotation = 0;
            }

            // The fragment is added only on first creation, so after recreation the restored
            // fragment stays and no second copy is stacked.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_customer_cropimage,
                                CustomerCropImageFragment.newInstance(isLibrary, bytes, rotation, imageInfo.createCopy()), CustomerCropImageFragment.TAG)
                        .commit();
            }
        } catch (FileNotFoundException e) {
            // A missing file and any other I/O error both end the screen with RESULT_CANCELED.
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Stores the cropped image's URI as RESULT_OK data. When this activity is embedded in a parent
     * activity, the result is set on the parent instead, and then this activity finishes.
     */
    public void returnPhotoUri(Uri uri) {
        Intent data = new Intent();
        data.setData(uri);
        if (null == this.getParent()) {
            setResult(RESULT_OK, data);
        } else {
            getParent().setResult(RESULT_OK, data);
        }
        finish();
    }


    /**
     * Pops the fragment back stack only. It sets no result and does not finish the activity.
     */
    public void onCancel(View view) {
        getSupportFragmentManager().popBackStack();
    }
}
