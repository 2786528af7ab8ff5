package au.jallemex.app;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The device's audio service for every run (src/test/resources/robolectric.properties): a device
 * takes "key=value" without a closing ';' (the chat screens send "noise_suppression=auto");
 * Robolectric's audio manager refuses it.
 */
@Implements(AudioManager.class)
public class LenientAudioManager extends ShadowAudioManager {

    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
