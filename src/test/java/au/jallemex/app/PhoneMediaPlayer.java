package au.jallemex.app;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's media player for every run (src/test/resources/robolectric.properties): a WAV file on
 * the phone plays for as long as its sound lasts, read from the file itself; Robolectric's player
 * knows no file that a test hasn't described to it.
 */
@Implements(MediaPlayer.class)
public class PhoneMediaPlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        int length = lengthOf(path);
        if (length >= 0) {
            addMediaInfo(DataSource.toDataSource(path), new MediaInfo(length, 0));
        }
        super.setDataSource(path);
    }

    /** A WAV file's length in ms (its sound's bytes, after the 44-byte header, over the header's byte rate); -1 for any other path. */
    static int lengthOf(String path) {
        if (!new File(path).isFile()) {
            return -1;
        }
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            if (file.length() < 44 || file.readInt() != 0x52494646) { // "RIFF"
                return -1;
            }
            file.seek(28);
            return (int) ((file.length() - 44) * 1000 / Integer.reverseBytes(file.readInt()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
