/*
 * Checks the circle crop on a 300 by 200 blue image with 50-pixel green bands at each side,
 * exactly (300 - 200) / 2, so the centred square is all blue. The result must be 200 square and
 * blue at the centre and at (2, 100) and (100, 197), which are about 98 and 97 from (100, 100).
 */
package au.jallemex.app.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A profile picture comes out as the centre square of the image, round. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleTransformTest {

    @Test
    public void wideImageBecomesARoundSquare() {
        Bitmap source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        // The outer bands fall outside the centre square.
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 50; x++) {
                source.setPixel(x, y, Color.GREEN);
                source.setPixel(299 - x, y, Color.GREEN);
            }
        }

        Bitmap round = new CircleTransform().transform(source);

        assertEquals(200, round.getWidth());
        assertEquals(200, round.getHeight());
        assertEquals(Color.BLUE, round.getPixel(100, 100));
        assertEquals(Color.BLUE, round.getPixel(2, 100));
        assertEquals(Color.BLUE, round.getPixel(100, 197));
        // Transparent at (0, 0) and (199, 199), about 141 from the centre, and at (25, 25), about
        // 106, all beyond radius 100.
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(0, Color.alpha(round.getPixel(199, 199)));
        assertEquals(0, Color.alpha(round.getPixel(25, 25)));
    }
}
