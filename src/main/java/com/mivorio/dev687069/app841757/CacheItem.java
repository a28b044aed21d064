package com.mivorio.dev687069.app841757;

/**
 * One entry of the offline cache, kept by AudioCacheMap under the track's URI: what is being done
 * with the track, whether its file is saved, the file's name in the cache directory and the
 * playback position.
 */
public class CacheItem {
    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheItemStatus status = CacheItemStatus.NONE;

    /** True when the file is saved in the cache directory. */
    public boolean downloaded;

    /** The file's name in AudioCacheMap.getDirectory(), "" when none has been given. */
    public String fileName = "";

    /** The playback position in milliseconds. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
