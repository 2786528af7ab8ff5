/*
 * Lays out a CropOverlayView at given sizes and reads the crop rectangle it computes. It also
 * checks that the static Edge positions agree with that rectangle's width.
 */
package au.jallemex.app.imagezoomcrop.cropoverlay;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.imagezoomcrop.cropoverlay.edge.Edge;

/** The crop window: a centred square inside the margin, never past the view nor under the smallest size. */
@RunWith(RobolectricTestRunner.class)
public class CropOverlayViewTest {

    private static Rect laidOut(int width, int height) {
        Context context = RuntimeEnvironment.getApplication();
        CropOverlayView overlay = new CropOverlayView(context);
        overlay.layout(0, 0, width, height);
        return overlay.getImageBounds();
    }

    @Test
    public void windowIsACentredSquareInsideTheMargin() {
        // The margin is 24 density-independent pixels, converted to pixels with the test device's
        // density and rounded.
        int margin = Math.round(24 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
        Rect window = laidOut(600, 1000);
        assertEquals(600 - 2 * margin, window.width());
        assertEquals(window.width(), window.height());
        assertEquals(margin, window.left);
        assertEquals(600 - margin, window.right);
        // A view 600 wide gives a square of 600 - 2 * margin, centred vertically at 1000 / 2 =
        // 500.
        assertEquals(500, window.centerY());
        assertEquals(window.width(), Math.round(Edge.getWidth()));
    }

    @Test
    public void windowKeepsItsSmallestSizeWithinTheView() {
        Rect small = laidOut(60, 80);
        // In a 60 by 80 view the square stays at 40 pixels and is centred: left (60 - 40) / 2 = 10
        // and top (80 - 40) / 2 = 20.
        assertEquals(40, small.width());
        assertEquals(40, small.height());
        assertEquals(10, small.left);
        assertEquals(20, small.top);

        Rect tiny = laidOut(30, 30);
        // When the view is smaller than that size, the window fills the whole view.
        assertEquals(new Rect(0, 0, 30, 30), tiny);
    }
}
