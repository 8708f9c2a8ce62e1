/*
 * Only MEDIA_MOUNTED counts; a read-only mount or any other state makes the cache folder unusable.
 */
package com.welrimex;

import android.os.Environment;

/** Tells whether the external storage that holds the cached files can be used. */
public class StorageState {
    /** True when external storage is mounted writable. */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
