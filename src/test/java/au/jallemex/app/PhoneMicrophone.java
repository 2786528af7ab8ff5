package au.jallemex.app;

import android.media.AudioRecord;

import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The device's microphone (TestWebService.start installs it): a quiet room's silence, handed out at
 * the recording's own rate, so that a read waits until its samples have been heard, as a phone's
 * AudioRecord does; Robolectric's hands out samples as fast as they are read.
 */
public class PhoneMicrophone implements ShadowAudioRecord.AudioRecordSource {

    private final int bytesPerSecond;

    public PhoneMicrophone(AudioRecord record) {
        bytesPerSecond = record.getSampleRate() * record.getFormat().getFrameSizeInBytes();
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        try {
            Thread.sleep(sizeInBytes * 1000L / bytesPerSecond);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
        return sizeInBytes;
    }
}
