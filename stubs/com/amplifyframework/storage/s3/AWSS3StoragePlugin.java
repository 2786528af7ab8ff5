// Stand-in for AWS Amplify (com.amplifyframework), whose S3 storage plugin no registry serves and whose
// Kotlin and AWS SDK tree is too heavy for this build.
// Instead of an S3 bucket, Amplify.Storage keeps the uploaded files in a local folder.
package com.amplifyframework.storage.s3;

import com.amplifyframework.core.plugin.Plugin;

public class AWSS3StoragePlugin implements Plugin {
}
