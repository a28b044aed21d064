package com.mivorio.dev687069.app841757;

import android.os.Environment;

/**
 * Whether the offline cache can be used now: its files live on the external storage
 * (AudioCacheMap.getDirectory()).
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /** True when the storage is mounted writable, so cached files can be downloaded and deleted. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when cached files can be read: the storage is mounted, if only read-only. */
    public static boolean isCachingEnabled() {
        return isAvailable() || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    /** True when downloads left queued may start again by themselves: their files can be written. */
    public static boolean isAutoCachingEnabled() {
        return isAvailable();
    }
}
