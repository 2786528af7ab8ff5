/*
 * Records 16-bit mono PCM audio at 44100 Hz into a raw temporary file on a background thread, and
 * keeps a rolling window of loudness values that it passes to an AudioWaveView as it goes. When
 * recording ends, it puts a 44-byte WAV header in front of the raw data to make the final file,
 * which is named after the current time. startVoiceRecording must run before stopVoiceRecording:
 * start opens the AudioRecord, sets the volatile isRecording flag and starts the writer thread,
 * while stop clears the flag, joins the thread, releases the recorder, builds the final file and
 * deletes the temp file. Files go to app-specific Documents/Audio on Android 10 and above, and to
 * nested Utils folders under external storage below that.
 */
package au.jallemex.app.entities;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.view.recordAudio.RecordVisualizerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import rm.com.audiowave.AudioWaveView;

public class VoiceRecorder {
    private final String TAG = "VoiceRecorder";
    private MediaRecorder recorder = null;
    /**
     * Index into file_exts; the value 1 selects ".mp3", so finished files are named like
     * {millis}.mp3 even though the bytes written are WAV.
     */
    private int currentFormat = 1;
    private int[] output_formats = {MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.THREE_GPP};
    private String[] file_exts = {AUDIO_RECORDER_FILE_EXT_WAV, AUDIO_RECORDER_FILE_EXT_MP3, AUDIO_RECORDER_FILE_EXT_3GP};
    private String recordingName;
    private static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";
    private static final String AUDIO_RECORDER_FILE_EXT_MP3 = ".mp3";
    private static final String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";
    public static final int REPEAT_INTERVAL = 100;
    private static final int RECORDER_BPP = 16;
    private static final String AUDIO_RECORDER_TEMP_FILE = "record_temp.raw";
    private static final int RECORDER_SAMPLERATE = 44100;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private AudioRecord audioRecorder = null;
    /**
     * Volatile so that the writer thread's loop sees the false written by stopVoiceRecording,
     * which runs on another thread.
     */
    private volatile boolean isRecording = false;
    /**
     * Minimum AudioRecord buffer in bytes for the fixed rate, channel and encoding. It sizes the
     * recorder, each read, the amplitude window arrays and the chunk used when copying the WAV
     * file.
     */
    private int bufferSize = 0;
    /**
     * Width passed to startVoiceRecording; getChunksCount divides it by the chunk step.
     */
    private int waveWidth;

    private Thread recordingThread = null;
    private Handler handler;
    private AudioWaveView audioWaveView;
    /**
     * Needed on Android 10 and above to reach app-specific storage. Only the two-argument
     * constructor sets it, and every path helper uses it on that branch.
     */
    Activity activity;

    public VoiceRecorder() {
        bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
    }

    public VoiceRecorder(AudioWaveView audioWaveView) {
        bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
        handler = new Handler();
        this.audioWaveView = audioWaveView;
    }

    public VoiceRecorder(AudioWaveView audioWaveView, Activity context) {
        bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
        handler = new Handler();
        this.audioWaveView = audioWaveView;
        this.activity = context;

    }

    public String getRecordingName() {
        return recordingName;
    }

    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mediaRecorder, int i, int i1) {
            Log.i(TAG, "Audio Recording Error: " + i + ", " + i1);
        }
    };

    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mediaRecorder, int i, int i1) {
            Log.i(TAG, "Audio Recording Warning: " + i + ", " + i1);
        }
    };

    /**
     * Builds the path of the final recording, creating any missing directories. Each call takes a
     * fresh timestamp, so each call gives a new name.
     */
    private String getFilename(Activity context) {
        String filepath;
        //for Android 10 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Context applicationContext = context.getApplicationContext();
            File directory = new File(applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Audio");
            directory.mkdirs();
            String path = directory.getAbsolutePath();
            // For example, this gives <external files>/Documents/Audio/{millis}.mp3 while
            // currentFormat is 1.
            File file = new File(path + "/" + System.currentTimeMillis() + file_exts[currentFormat]);
            filepath = file.getAbsolutePath();
        } else {
            //for Android 9 and below
            String path = Environment.getExternalStorageDirectory().getPath();
            File fileDirectory = new File(path, Utils.APP_FOLDER);
            if (!fileDirectory.exists()) {
                fileDirectory.mkdirs();
            }

            File audioDirectory = new File(fileDirectory.getPath(), Utils.AUDIO_FOLDER);
            if (!audioDirectory.exists()) {
                audioDirectory.mkdirs();
            }

            File audioSendDirectory = new File(audioDirectory.getPath(), Utils.AUDIO_SEND_FOLDER);
            if (!audioSendDirectory.exists()) {
                audioSendDirectory.mkdirs();
            }

            String audioName = audioSendDirectory.getAbsolutePath() + "/" + System.currentTimeMillis() + file_exts[currentFormat]; //File name {time}.mp3
            filepath = audioName;
        }
        Log.i(TAG, "AudioPath FilePath   " + filepath);

        return (filepath);
    }

    /**
     * Returns the fixed path of record_temp.raw and deletes any leftover copy first, so each
     * recording starts from an empty file.
     */
    private String getTempFilename(Activity context) {
        String filepath;

        //for Android 10 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Context applicationContext = context.getApplicationContext();
            File directory = new File(applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Audio");
            directory.mkdirs();

            File file = new File(directory.getPath(), AUDIO_RECORDER_TEMP_FILE);

            if (file.exists()) {
                file.delete();
            }
            String path = directory.getAbsolutePath();
            path = path + "/" + AUDIO_RECORDER_TEMP_FILE; //File name record_temp.raw
            filepath = path;
        } else {

            //for Android 9 and below
            String path = Environment.getExternalStorageDirectory().getPath();
            File fileDirectory = new File(path, Utils.APP_FOLDER);
            if (!fileDirectory.exists()) {
                fileDirectory.mkdirs();
            }

            File audioDirectory = new File(fileDirectory.getPath(), Utils.AUDIO_FOLDER);
            if (!audioDirectory.exists()) {
                audioDirectory.mkdirs();
            }

            File audioSendDirectory = new File(audioDirectory.getPath(), Utils.AUDIO_SEND_FOLDER);
            if (!audioSendDirectory.exists()) {
                audioSendDirectory.mkdirs();
            }

            File file = new File(audioSendDirectory.getPath(), AUDIO_RECORDER_TEMP_FILE);
            if (file.exists()) {
                file.delete();
            }
            String audioName = audioSendDirectory.getAbsolutePath() + "/" + AUDIO_RECORDER_TEMP_FILE; //File name record_temp.raw
            filepath = audioName;
        }
        return (filepath);
    }

    /**
     * Returns only the directory. stopVoiceRecording and deleteTempFile add the temp file name to
     * it, so on both branches it must resolve to the same folder that getTempFilename uses.
     */
    private String getAudioSentFilePath() {
        String filepath;
        //for Android 10 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Context applicationContext = activity.getApplicationContext();
            File directory = new File(applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Audio");
            directory.mkdirs();
            filepath = directory.getAbsolutePath();
        } else {
            //for Android 9 and below
            String path = Environment.getExternalStorageDirectory().getPath();
            File fileDirectory = new File(path, Utils.APP_FOLDER);
            if (!fileDirectory.exists()) {
                fileDirectory.mkdirs();
            }

            File audioDirectory = new File(fileDirectory.getPath(), Utils.AUDIO_FOLDER);
            if (!audioDirectory.exists()) {
                audioDirectory.mkdirs();
            }

            File audioSendDirectory = new File(audioDirectory.getPath(), Utils.AUDIO_SEND_FOLDER);
            if (!audioSendDirectory.exists()) {
                audioSendDirectory.mkdirs();
            }
            filepath = audioSendDirectory.getAbsolutePath();
        }

        return filepath;
    }

    /**
     * Writes a WAV header sized from the raw file's length, then streams the raw PCM after it in
     * chunks of BytesPerElement bytes. An IOException is printed and can leave a partial output
     * file.
     */
    private void copyWaveFile(String inFilename, String outFilename, int BytesPerElement) {
        FileInputStream inFileInputStream = null;
        FileOutputStream outFileOutputStream = null;

        byte[] data = new byte[BytesPerElement];

        long totalAudioLen = 0;
        // Placeholders only; both lengths are set again from the input file's size inside the try.
        long totalDataLen = totalAudioLen + 36;
        long longSampleRate = RECORDER_SAMPLERATE;
        int channels = 1;
        // 16 bits × 44100 Hz × 1 channel / 8 = 88200 bytes per second.
        long byteRate = (RECORDER_BPP * RECORDER_SAMPLERATE * channels) / 8;

        try {
            inFileInputStream = new FileInputStream(inFilename);
            outFileOutputStream = new FileOutputStream(outFilename);
            totalAudioLen = inFileInputStream.getChannel().size();
            // The RIFF size field counts everything after its own 8 bytes: the 44-byte header
            // minus 8 is 36, plus the audio bytes.
            totalDataLen = totalAudioLen + 36;

            WriteWaveFileHeader(outFileOutputStream, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);

            int read;
            // read can return fewer bytes than the buffer holds, so only `read` bytes are written
            // each pass.
            while ((read = inFileInputStream.read(data)) != -1) {
                outFileOutputStream.write(data, 0, read);
            }
            inFileInputStream.close();
            outFileOutputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the standard 44-byte canonical PCM WAV header. Multi-byte fields are little-endian,
     * with the low byte first.
     */
    private void WriteWaveFileHeader(FileOutputStream out, long totalAudioLen, long totalDataLen, long longSampleRate, int channels, long byteRate) throws IOException {
        byte[] header = new byte[44];

        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // For example, a size of 0x00015F90 is written as bytes 90 5F 01 00.
        header[4] = (byte) (totalDataLen & 0xff); // file size
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);
        header[8] = 'W'; // WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f'; // 'fmt ' chunk
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16; // 4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1; // format = 1 for PCM
        header[21] = 0;
        header[22] = (byte) channels;
        header[23] = 0;
        header[24] = (byte) (longSampleRate & 0xff); // sample rate
        header[25] = (byte) ((longSampleRate >> 8) & 0xff);
        header[26] = (byte) ((longSampleRate >> 16) & 0xff);
        header[27] = (byte) ((longSampleRate >> 24) & 0xff);
        header[28] = (byte) (byteRate & 0xff); // byte rate
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        // Block align: bytes per sample frame, 1 channel × 16 bits / 8 = 2.
        header[32] = (byte) (channels * RECORDER_BPP / 8);
        header[33] = 0;
        header[34] = 16; // bits per sample
        header[35] = 0;
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        header[40] = (byte) (totalAudioLen & 0xff); // data size
        header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        header[43] = (byte) ((totalAudioLen >> 24) & 0xff);

        out.write(header, 0, 44);
    }

    public void startVoiceRecording(final int width, final int height) {
        this.waveWidth = width;
        // A new AudioRecord is made for each recording; stopVoiceRecording releases it and sets
        // the field to null.
        audioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING,
                bufferSize);
        // If the recorder failed to initialize, isRecording stays false. The thread below then
        // still creates the empty temp file, but its loop exits at once.
        if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecorder.startRecording();
            isRecording = true;
        }

        // Reading runs off the calling thread because AudioRecord.read blocks until a buffer of
        // audio is ready.
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeAudioDataToFile(width, height);
            }
        }, "AudioRecorder Thread");

        recordingThread.start();
    }

    private void writeAudioDataToFile(int width, int height) {
        byte dataBuffer[] = new byte[bufferSize];

        int i = 0;

        // Window of up to 70 amplitude values for the wave view; slots that have not been filled
        // yet stay 0.
        final byte[] readByte = new byte[bufferSize / 2];
        readByte[0] = 0;
        final byte[] getCopy = new byte[(bufferSize / 2)];
        String filename = getTempFilename(activity);

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (outputStream != null) {
            final int[] readValue = {0};
            // One-element arrays, so the counters can be changed in place.
            final int[] count = {i};
            while (isRecording) {
                int bytesRead = audioRecorder.read(dataBuffer, 0, bufferSize);
                if (bytesRead > 0) {
                    count[0]++;
                    // Only every third non-empty read adds an amplitude, which slows the wave
                    // display relative to the read rate.
                    if (count[0] % 3 == 0) {
                        readValue[0]++;
                        // The first 70 values fill slots 0 to 69. From the 71st on, each value
                        // goes into slot 70 and is then shifted down by the copies below.
                        readByte[readValue[0] > 70 ? 70 : readValue[0] - 1] = (byte) getAmplitude(dataBuffer);
                        Log.i(TAG, "intValueRead Method  " + getAmplitude(dataBuffer));

                        // keep only the latest 70 amplitudes by shifting the window left
                        if (readValue[0] > 70) {
                            // For example, on the 71st value, slots 0 to 70 are copied to getCopy,
                            // then getCopy 1 to 70 are copied back to slots 0 to 69, which drops
                            // the oldest value.
                            System.arraycopy(readByte,
                                    0, getCopy, 0, 71);
                            System.arraycopy(getCopy,
                                    1, readByte, 0, 70);
                        }
                    }

                    try {
                        // The same array is handed over on every read, including reads that add no
                        // new amplitude.
                        audioWaveView.setScaledData(readByte);
                        // Only bytesRead bytes are written, so a short read adds no stale buffer
                        // data to the file.
                        outputStream.write(dataBuffer, 0, bytesRead);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
            // The stream is closed only after the loop ends. stopVoiceRecording's join waits for
            // this, so the file is complete before it is copied.
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Root mean square of the buffer's signed byte values. For example, {3, -4} gives (9 + 16) / 2
     * = 12 by integer division, and sqrt(12) truncates to 3.
     */
    private int getAmplitude(byte[] buffer) {
        int max = 0;
        int square = 0;
        for (byte b : buffer) {
            square += (b * b);
        }

        if (buffer.length > 0) {
            // An empty buffer leaves max at 0, so the result is 0 rather than a division by zero.
            max = square / buffer.length;
        }

        return (int) Math.sqrt(max);
    }

    private boolean isAudible(byte[] buffer) {
        final double magnitude = getAmplitude(buffer);
        final double vmin = 198;
        final double vmax = 5600;
        return (vmin < magnitude && vmax > magnitude);
    }

    public void stopVoiceRecording() {
        //Close if audioRecorder is Not NULL
        if (null != audioRecorder) {
            // The flag is cleared first, so the writer loop ends after its current read.
            isRecording = false;
            if (recordingThread != null) {
                try {
                    // Waiting here keeps read from running on a stopped or released recorder, and
                    // makes sure the temp file is closed before it is copied.
                    recordingThread.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt status; the code still goes on to stop and release
                    // the recorder.
                    Thread.currentThread().interrupt();
                }
            }
            // stop is called only on an initialized recorder, but release is always called.
            if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecorder.stop();
            }
            audioRecorder.release();
            audioRecorder = null;
            recordingThread = null;
            // A new timestamped name is made here, so recordingName points to the WAV file built
            // next.
            recordingName = getFilename(activity);
            String filepath = getAudioSentFilePath();
            // The raw file is copied in chunks of bufferSize bytes, the same size used for each
            // read.
            copyWaveFile(filepath + "/" + AUDIO_RECORDER_TEMP_FILE, recordingName, bufferSize);

            // Runs after the copy, so the raw data survives only while the WAV file is being
            // built.
            deleteTempFile();
        }
    }

    private void deleteTempFile() {
        if (getAudioSentFilePath() != null) {
            File file = new File(getAudioSentFilePath() + "/" + AUDIO_RECORDER_TEMP_FILE);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Returns the duration in milliseconds read from the file's metadata, or 0 when no duration is
     * reported.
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
                // The retriever is released in finally so that it is freed on both the return path
                // and the exception path.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the last finished recording. recordingName is not cleared, so getRecordingName still
     * returns the deleted path.
     */
    public void deleteRecording() {
        if (recordingName != null) {
            File file = new File(recordingName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * The parameter hides the field, so this deletes only the given path and leaves recordingName
     * unchanged.
     */
    public void deleteRecording(String recordingName) {
        if (recordingName != null) {
            File file = new File(recordingName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private int getChunksCount() {
        // For example, a width of 700 with chunk width 5 and spacing 2 gives 700 / 7 = 100 chunks,
        // with integer division dropping any remainder.
        return waveWidth / getChunkStep();
    }

    private int getChunkStep() {
        return audioWaveView.getChunkWidth() + audioWaveView.getChunkSpacing();
    }

    /**
     * Sets only the handler: bufferSize stays 0 and audioWaveView stays null, so recording needs
     * one of the constructors that set them.
     */
    public VoiceRecorder(RecordVisualizerView recordingView) {
        handler = new Handler();
    }

    /**
     * Each call returns a new, unstarted AudioRecord that this class does not keep or release.
     */
    public AudioRecord getAudioRecorderObject() {
        return new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING,
                bufferSize);
    }
}
