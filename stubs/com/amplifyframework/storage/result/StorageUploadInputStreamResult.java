// Stand-in for AWS Amplify (com.amplifyframework), whose S3 storage plugin no registry serves and whose
// Kotlin and AWS SDK tree is too heavy for this build.
package com.amplifyframework.storage.result;

public class StorageUploadInputStreamResult {

    private final String key;

    public StorageUploadInputStreamResult(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
