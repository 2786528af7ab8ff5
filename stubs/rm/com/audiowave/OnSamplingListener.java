// Stand-in for rm.com.audiowave.OnSamplingListener (audiowave-progressbar, not served by any registry).
package rm.com.audiowave;

public interface OnSamplingListener {

    void onComplete();
}
