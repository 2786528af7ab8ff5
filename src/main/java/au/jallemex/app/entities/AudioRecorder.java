package au.jallemex.app.entities;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.view.recordAudio.RecordVisualizerView;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice message with MediaRecorder (AAC in an MPEG-4 file, named {time}.mp3 as the
 * upload expects) and, while recording, adds the loudness of every 100 ms to the visualizer's
 * amplitude list so the record panel can draw it.
 */
public class AudioRecorder {
    private final String TAG = "AudioRecorder";
    public static final int REPEAT_INTERVAL = 100;
    private static final String AUDIO_RECORDER_FILE_EXT_MP3 = ".mp3";

    private MediaRecorder recorder = null;
    private String recordingName;
    private boolean isRecording = false;
    private RecordVisualizerView visualizer;
    private Handler handler;

    public AudioRecorder(RecordVisualizerView visualizer) {
        this.visualizer = visualizer;
        handler = new Handler(Looper.getMainLooper());
    }

    public RecordVisualizerView getVisualizer() {
        return visualizer;
    }

    public String getRecordingName() {
        return recordingName;
    }

    private Runnable updateVisualizer = new Runnable() {
        @Override
        public void run() {
            if (isRecording && recorder != null) {
                int amplitude = recorder.getMaxAmplitude();
                if (visualizer != null) {
                    visualizer.addAmplitude(amplitude);
                }
                handler.postDelayed(this, REPEAT_INTERVAL);
            }
        }
    };

    /**
     * Starts a new recording in a new file. When the recorder cannot start, the error is only
     * logged and nothing is recorded.
     */
    public void startRecording(Activity activity) {
        recordingName = getFilename(activity);
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordingName);
            recorder.prepare();
            recorder.start();
            isRecording = true;
            handler.post(updateVisualizer);
        } catch (IOException | RuntimeException e) {
            Log.i(TAG, "Audio Recording Error: " + e.getMessage());
            releaseRecorder();
        }
    }

    public void stopRecording() {
        handler.removeCallbacks(updateVisualizer);
        if (recorder != null) {
            if (isRecording) {
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    // stop() right after start() finds no data and throws; the file is then empty.
                    Log.i(TAG, "Audio Recording Stop Error: " + e.getMessage());
                }
            }
            releaseRecorder();
        }
    }

    private void releaseRecorder() {
        isRecording = false;
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Android 10 and above keep the file in the app's own Documents/Audio folder, older versions in
     * the app's audio send folder on shared storage.
     */
    private String getFilename(Activity activity) {
        File directory;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Context applicationContext = activity.getApplicationContext();
            directory = new File(applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Audio");
        } else {
            String path = Environment.getExternalStorageDirectory().getPath();
            directory = new File(new File(new File(path, Utils.APP_FOLDER), Utils.AUDIO_FOLDER), Utils.AUDIO_SEND_FOLDER);
        }
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return new File(directory, System.currentTimeMillis() + AUDIO_RECORDER_FILE_EXT_MP3).getAbsolutePath();
    }

    /**
     * Returns 0 when the file has no duration metadata.
     */
    public int getAudioLength(String audioPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(audioPath);
            String milliSeconds = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int milliSecond = 0;
            if (milliSeconds != null) {
                milliSecond = Integer.parseInt(milliSeconds);
            }
            return milliSecond;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.i(TAG, "Retriever Release Error: " + e.getMessage());
            }
        }
    }

    public void deleteRecording() {
        deleteRecording(recordingName);
    }

    public void deleteRecording(String recordingName) {
        if (recordingName != null) {
            File file = new File(recordingName);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
