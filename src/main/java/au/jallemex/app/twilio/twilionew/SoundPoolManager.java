/*
 * Keeps one shared ringer per process, which the first getInstance call builds from the
 * application context. The constructor reads the ring volume, builds a pool with a single stream
 * and starts loading the default ringtone in the background. When the load finishes, the listener
 * closes the opened file and starts playback if a play request came in meanwhile. playRinging and
 * stopRinging switch the loop on and off through the playing and playPending flags. release tears
 * the pool down and clears the shared instance.
 */
package au.jallemex.app.twilio.twilionew;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;

import java.io.IOException;

/**
 * Plays the ringing of a call, on a loop until stopped, through a SoundPool. The sound is the
 * device's default ringtone, played at the ring volume. A playRinging that comes before the sound
 * has loaded starts it as soon as it has.
 */
public class SoundPoolManager {

    /**
     * Shared manager. It is null until the first getInstance and again after release.
     */
    private static SoundPoolManager instance;

    private SoundPool soundPool;
    /**
     * Descriptor opened for the load. It stays open until the pool reports the load done, and
     * closeRingingFile then closes it.
     */
    private AssetFileDescriptor ringingFile;
    private int ringingSoundId;
    private int ringingStreamId;
    private boolean loaded = false;
    private boolean playing = false;
    /**
     * Set when playRinging runs before the load finishes. A later successful play or stopRinging
     * clears it, so a stop before the load ends cancels the delayed start.
     */
    private boolean playPending = false;
    private final float volume;

    private SoundPoolManager(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager, or with a maximum of 0, the volume falls back to 1 (full)
        // instead of dividing by zero.
        int maxVolume = audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) : 0;
        // Ratio of current to maximum ring volume: a level of 5 out of 7 gives about 0.71. play
        // uses it as both the left and the right volume.
        volume = maxVolume > 0 ? audioManager.getStreamVolume(AudioManager.STREAM_RING) / (float) maxVolume : 1f;

        // One stream is enough since only the ringing sound plays here. The ringtone usage and
        // sonification content type describe the sound to the audio system.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // The pool has finished reading the file by now, so the descriptor is closed
                // whether or not decoding succeeded.
                closeRingingFile();
                // Status 0 means success. Any other status leaves loaded false, so playRinging
                // keeps only marking the request as pending.
                loaded = status == 0;
                if (loaded && playPending) {
                    playRinging();
                }
            }
        });

        // Falls back to the generic default-ringtone URI when no actual default is returned.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        if (ringtone == null) {
            ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        try {
            ringingFile = context.getContentResolver().openAssetFileDescriptor(ringtone, "r");
            if (ringingFile != null) {
                // load is asynchronous: the sound id is known at once, but playing it waits until
                // onLoadComplete reports success.
                ringingSoundId = soundPool.load(ringingFile, 1);
            }
        } catch (IOException | RuntimeException e) {
            // After a failure nothing is loaded, so playRinging only ever sets playPending.
            e.printStackTrace();
            closeRingingFile();
        }
    }

    public static SoundPoolManager getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the calling Activity out of the static field. The
            // passed context is used only when it has no application context.
            instance = new SoundPoolManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void playRinging() {
        if (soundPool == null) {
            return;
        }
        if (loaded && !playing) {
            // A loop count of -1 repeats until stopped, and priority 1 with rate 1 plays at normal
            // speed. The stream id is kept for stopRinging.
            ringingStreamId = soundPool.play(ringingSoundId, volume, volume, 1, -1, 1f);
            playing = true;
            playPending = false;
        } else if (!loaded) {
            // Deferred start: onLoadComplete calls playRinging again once the sound is ready. A
            // call while the sound is already playing changes nothing.
            playPending = true;
        }
    }

    public void stopRinging() {
        playPending = false;
        if (playing && soundPool != null) {
            soundPool.stop(ringingStreamId);
            playing = false;
        }
    }

    /**
     * Frees the sound; the next getInstance makes a new manager.
     */
    public void release() {
        stopRinging();
        if (soundPool != null) {
            // Unloads and releases the pool, then nulls it so later playRinging and stopRinging
            // calls return early.
            soundPool.unload(ringingSoundId);
            soundPool.release();
            soundPool = null;
        }
        closeRingingFile();
        loaded = false;
        instance = null;
    }

    private void closeRingingFile() {
        if (ringingFile != null) {
            try {
                ringingFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ringingFile = null;
        }
    }
}
