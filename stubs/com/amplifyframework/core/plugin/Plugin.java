// Stand-in for AWS Amplify (com.amplifyframework), whose S3 storage plugin no registry serves and whose
// Kotlin and AWS SDK tree is too heavy for this build.
package com.amplifyframework.core.plugin;

/** A plugin added to Amplify before it is configured. */
public interface Plugin {
}
