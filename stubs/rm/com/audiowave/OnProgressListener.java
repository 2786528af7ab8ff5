// Stand-in for rm.com.audiowave.OnProgressListener (audiowave-progressbar, not served by any registry).
package rm.com.audiowave;

public interface OnProgressListener {

    void onStartTracking(float progress);

    void onStopTracking(float progress);

    void onProgressChanged(float progress, boolean fromUser);
}
