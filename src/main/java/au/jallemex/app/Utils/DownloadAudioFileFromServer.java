/*
 * Downloads one audio file for a book into device storage and keeps track of where it lives.
 * download streams the URL on a worker thread into a temp_<id> folder. moveFile then copies the
 * file into the book's <id> folder and deletes the temp copy, and the list row at the stored
 * position is refreshed on the UI thread. Paths are built from the book id and the URL's last
 * segment: under the app-specific Documents/Audio directory on Android 10 and later, otherwise
 * under APP_FOLDER/AUDIO_FOLDER on shared external storage. searchAboutFile, getLocalFilePath and
 * deleteSpecificFile rebuild the same final path to check, report or remove the file.
 */
package au.jallemex.app.Utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadAudioFileFromServer {
    private int bokID;
    private Context context;
    private String url;
    private String mFilePath;
    /**
     * Adapter position refreshed once the download finishes. It is fixed at construction, so it
     * names the row as it was then.
     */
    private int mItemPosition;
    private RecyclerView recyclerView;
    private final String TAG = "DownloadAudioFileFromServer";

    public DownloadAudioFileFromServer(Context context, String url, int bokID, int itemPosition, RecyclerView recyclerView) {
        this.url = url;
        this.bokID = bokID;
        this.mItemPosition = itemPosition;
        this.context = context;
        this.recyclerView = recyclerView;
        // The local file name is everything after the last slash, so a/b/ch1.mp3 gives ch1.mp3.
        // With no slash, lastIndexOf is -1 and the whole string is kept.
        int index = url.lastIndexOf("/");
        mFilePath = url.substring(index + 1);
    }

    /**
     * The download runs on a new thread; the list is told of the downloaded row on its own (UI)
     * thread.
     */
    public void download() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int count;
                    URL url = new URL(DownloadAudioFileFromServer.this.url);
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    conection.getContentLength();
                    // download the file
                    try (InputStream input = new BufferedInputStream(url.openStream());
                         OutputStream output = new FileOutputStream(getAudioTempFilePath())) {
                        // Writing to the temp folder first means the final path, which
                        // searchAboutFile tests, is only created after the whole body has been
                        // received.
                        byte data[] = new byte[1024];
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        output.flush();
                    }
                    // moveFile handles its own IOException, so the row is refreshed even when the
                    // copy failed.
                    moveFile();
                    // post runs the notify on the RecyclerView's UI thread, since the adapter must
                    // not be changed from this worker thread.
                    if (recyclerView.getAdapter() != null)
                        recyclerView.post(() -> recyclerView.getAdapter().notifyItemChanged(mItemPosition));
                } catch (Exception e) {
                    // Failures in connecting, reading or writing land here. Nothing is posted, so
                    // the row is not refreshed.
                    Log.e("Error: ", e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Final location. Each call creates any missing folders along the way as a side effect. On
     * Android 10 and later the base is getExternalFilesDir(DIRECTORY_DOCUMENTS) with a folder
     * written literally as Audio.
     */
    private String getAudioFilePath() {
        String filePath = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Context emulationContext = context.getApplicationContext();
            File directory = new File(emulationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Audio");
            directory.mkdirs();
            File audioBookFile = new File(directory.getPath(), "" + bokID);
            if (!audioBookFile.exists())
                audioBookFile.mkdirs();
            filePath = audioBookFile.getAbsolutePath() + "/" + mFilePath;
        } else {
            String sdCard = Environment.getExternalStorageDirectory().getPath();
            File appFolder = new File(sdCard, Utils.APP_FOLDER);
            if (!appFolder.exists())
                appFolder.mkdirs();
            File audioFolder = new File(appFolder.getPath(), Utils.AUDIO_FOLDER);
            if (!audioFolder.exists())
                audioFolder.mkdirs();
            File audioBookFile = new File(audioFolder.getPath(), "" + bokID);
            if (!audioBookFile.exists())
                audioBookFile.mkdirs();
            filePath = audioBookFile.getAbsolutePath() + "/" + mFilePath;
        }
        Log.i(TAG, filePath);
        return filePath;
    }

    /**
     * Same layout as getAudioFilePath, but with the book folder named temp_<id>, so id 42 gives
     * .../temp_42/ch1.mp3. Both download and moveFile call it, and it yields the same path each
     * time.
     */
    private String getAudioTempFilePath() {
        String filePath = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Context emulationContext = context.getApplicationContext();
            File directory = new File(emulationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Audio");
            directory.mkdirs();
            File audioBookTempFile = new File(directory.getPath(), "temp_" + bokID);
            if (!audioBookTempFile.exists())
                audioBookTempFile.mkdirs();
            filePath = audioBookTempFile.getAbsolutePath() + "/" + mFilePath;
        } else {
            String sdCard = Environment.getExternalStorageDirectory().getPath();
            File appFolder = new File(sdCard, Utils.APP_FOLDER);
            if (!appFolder.exists())
                appFolder.mkdirs();
            File audioFolder = new File(appFolder.getPath(), Utils.AUDIO_FOLDER);
            if (!audioFolder.exists())
                audioFolder.mkdirs();
            File audioBookTempFile = new File(audioFolder.getPath(), "temp_" + bokID);
            if (!audioBookTempFile.exists())
                audioBookTempFile.mkdirs();
            filePath = audioBookTempFile.getAbsolutePath() + "/" + mFilePath;
            Log.i(TAG, filePath);
        }
        return filePath;
    }

    /**
     * Builds the final path without creating folders and reports whether the file exists. A
     * leftover temp copy does not count.
     */
    public boolean searchAboutFile() {
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Context emulationContext = context.getApplicationContext();
            File directory = new File(emulationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Audio");
            File audioBookFile = new File(directory.getPath(), "" + bokID);
            String filePath = audioBookFile.getAbsolutePath() + "/" + mFilePath;
            file = new File(filePath);
        } else {
            String filePath = Environment.getExternalStorageDirectory().getPath() + "/" + Utils.APP_FOLDER + "/" + Utils.AUDIO_FOLDER + "/" + bokID + "/" + mFilePath;
            file = new File(filePath);
        }
        return file.exists();
    }

    /**
     * Returns the final path whether or not the file is there, so pair it with searchAboutFile
     * before reading.
     */
    public String getLocalFilePath() {
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Context emulationContext = context.getApplicationContext();
            File directory = new File(emulationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Audio");
            File audioBookFile = new File(directory.getPath(), "" + bokID);
            String filePath = audioBookFile.getAbsolutePath() + "/" + mFilePath;
            file = new File(filePath);
        } else {
            String filePath = Environment.getExternalStorageDirectory().getPath() + "/" + Utils.APP_FOLDER + "/" + Utils.AUDIO_FOLDER + "/" + bokID + "/" + mFilePath;
            file = new File(filePath);
        }
        return file.getAbsolutePath();
    }

    /**
     * Delete specific files from directory
     */
    public static boolean deleteSpecificFile(int bookId, String filePath, Context context) {
        // filePath arrives as a bare file name and is rebuilt into the book's final path, as in
        // getLocalFilePath. Returns true when the file existed, even if delete then fails, and
        // false when it was absent.
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Context emulationContext = context.getApplicationContext();
            File directory = new File(emulationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Audio");
            File audioBookFile = new File(directory.getPath(), "" + bookId);
            filePath = audioBookFile.getAbsolutePath() + "/" + filePath;
            file = new File(filePath);
        } else {
            filePath = Environment.getExternalStorageDirectory().getPath() + "/" + Utils.APP_FOLDER + "/" + Utils.AUDIO_FOLDER + "/" + bookId + "/" + filePath;
            file = new File(filePath);
        }

        if (file.exists()) {
            file.delete();
            return true;
        }
        return false;
    }

    /**
     * Copies rather than renames the temp file. On IOException the partial final file is deleted
     * so searchAboutFile does not report it, while the temp file stays in place.
     */
    private void moveFile() {
        try {
            File tempFile = new File(getAudioTempFilePath());
            File audioFile = new File(getAudioFilePath());
            try (InputStream in = new FileInputStream(tempFile);
                 OutputStream out = new FileOutputStream(audioFile)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            tempFile.delete();
            Log.i(TAG, "File is copied successful!");
        } catch (IOException e) {
            new File(getAudioFilePath()).delete();
            e.printStackTrace();
        }
    }

    /**
     * Deletes children before their parent because a directory must be empty to be deleted. Any
     * exception is recorded to Crashlytics and ends the walk at that level.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.exists()) {
                if (fileOrDirectory.isDirectory())
                    for (File child : fileOrDirectory.listFiles())
                        deleteRecursive(child);

                fileOrDirectory.delete();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
