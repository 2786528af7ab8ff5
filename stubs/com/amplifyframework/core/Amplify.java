// Stand-in for AWS Amplify (com.amplifyframework), whose S3 storage plugin no registry serves and whose
// Kotlin and AWS SDK tree is too heavy for this build.
package com.amplifyframework.core;

import android.content.Context;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.core.plugin.Plugin;
import com.amplifyframework.storage.StorageCategory;

public final class Amplify {

    public static final StorageCategory Storage = new StorageCategory();

    private Amplify() {
    }

    /** The plugins need no setup here: Storage always keeps files in its local folder. */
    public static void addPlugin(Plugin plugin) {
    }

    public static void configure(Context context) throws AmplifyException {
    }
}
