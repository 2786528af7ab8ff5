/*
 * Picasso calls transform with the decoded bitmap; getRotation reopens the uri, reads the EXIF
 * orientation tag and maps it to 90, 180 or 270 degrees, and transform rotates a copy by that
 * angle. Flipped or transposed orientations, a null stream and any read error give 0, so the image
 * is left as decoded.
 */
package au.jallemex.app.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.squareup.picasso.Transformation;

import java.io.InputStream;

/**
 * Turns a photo upright as its EXIF orientation says, for images Picasso loads from a content uri
 * (Picasso only does this itself for files).
 */
public class ExifTransformation implements Transformation {

    private final Context context;
    private final Uri uri;

    public ExifTransformation(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int degrees = getRotation();
        if (degrees == 0)
            return source;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the rotated pixels; when createBitmap returns a new bitmap the source
        // is recycled, as Picasso requires of a transformation that returns a different bitmap.
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (rotated != source)
            source.recycle();
        return rotated;
    }

    @Override
    public String key() {
        // Including the uri keeps Picasso's cache entries for rotated results apart per image.
        return "exif_" + uri;
    }

    private int getRotation() {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                return 0;
            try {
                ExifInterface exif = new ExifInterface(in);
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
