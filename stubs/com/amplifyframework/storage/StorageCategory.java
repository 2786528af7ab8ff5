// Stand-in for AWS Amplify (com.amplifyframework), whose S3 storage plugin no registry serves and whose
// Kotlin and AWS SDK tree is too heavy for this build.
// Uploads are stored as files under the folder named by the system property "amplify.storage.dir"
// (default: <java.io.tmpdir>/amplify-s3), one file per key.
package com.amplifyframework.storage;

import com.amplifyframework.core.Consumer;
import com.amplifyframework.storage.result.StorageUploadInputStreamResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageCategory {

    private static File getStorageDir() {
        return new File(System.getProperty("amplify.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "amplify-s3").getPath()));
    }

    public void uploadInputStream(String key, InputStream local, Consumer<StorageUploadInputStreamResult> onSuccess,
                                  Consumer<StorageException> onError) {
        File file = new File(getStorageDir(), key);
        try {
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            try (InputStream in = local; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            onError.accept(new StorageException("Upload of " + key + " failed", e));
            return;
        }
        onSuccess.accept(new StorageUploadInputStreamResult(key));
    }
}
