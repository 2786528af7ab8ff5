/*
 * Paints the source through a clamped shader into a same-sized ARGB_8888 bitmap, filling only a
 * rounded rectangle. Pixels outside it, including the margin band, stay transparent. The source is
 * recycled once it has been drawn.
 */
package au.jallemex.app.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/**
 * Draws the loaded image with rounded corners of the given radius, inset by the given margin
 * (both in pixels).
 */
public class RoundedTransformation implements Transformation {

    private final int radius;
    private final int margin;

    public RoundedTransformation(final int radius, final int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(final Bitmap source) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The rectangle is shrunk by margin on every side: a 100x80 source with margin 5 fills
        // 5..95 across and 5..75 down, with corners of the given radius.
        canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin),
                radius, radius, paint);

        // output is a freshly created bitmap, so the source is freed only after it has been drawn
        // into output.
        if (source != output) {
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        // Both values go into the key, so Picasso caches each radius and margin pair separately.
        return "rounded(radius=" + radius + ", margin=" + margin + ")";
    }
}
