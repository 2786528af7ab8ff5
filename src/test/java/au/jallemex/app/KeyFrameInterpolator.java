package au.jallemex.app;

import android.graphics.Interpolator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's key-frame interpolator for every run (src/test/resources/robolectric.properties),
 * which fades a scroll bar out: values run straight from one key frame to the next and stop at the
 * last. Robolectric's never reaches the end, so a shown scroll view redraws without end.
 */
@Implements(Interpolator.class)
public class KeyFrameInterpolator {

    private int[] times = new int[0];
    private float[][] values = new float[0][];

    @Implementation
    protected void __constructor__(int valueCount, int frameCount) {
        reset(valueCount, frameCount);
    }

    @Implementation
    protected void reset(int valueCount, int frameCount) {
        times = new int[frameCount];
        values = new float[frameCount][valueCount];
    }

    @Implementation
    protected void setKeyFrame(int index, int msec, float[] frameValues, float[] blend) {
        times[index] = msec;
        System.arraycopy(frameValues, 0, values[index], 0, values[index].length);
    }

    @Implementation
    protected Interpolator.Result timeToValues(int msec, float[] out) {
        int last = times.length - 1;
        if (last < 0) {
            return Interpolator.Result.NORMAL;
        }
        if (msec <= times[0] || msec >= times[last]) {
            boolean start = msec <= times[0];
            System.arraycopy(values[start ? 0 : last], 0, out, 0, out.length);
            return start ? Interpolator.Result.FREEZE_START : Interpolator.Result.FREEZE_END;
        }
        int i = 0;
        while (msec >= times[i + 1]) {
            i++;
        }
        float part = (msec - times[i]) / (float) (times[i + 1] - times[i]);
        for (int v = 0; v < out.length; v++) {
            out[v] = values[i][v] + (values[i + 1][v] - values[i][v]) * part;
        }
        return Interpolator.Result.NORMAL;
    }
}
