/*
 * Operations on the offline cache by track URI, which AudioCacheMap uses as its entry key:
 * updating entries, downloading, deleting, looking up cached files and changing the map file.
 */
package com.mivorio.dev687069.app841757;

import android.app.PendingIntent;

/**
 * What the offline cache offers its clients; AudioCacheService implements it.
 */
public interface AudioCacheCallbacks {
    /**
     * AudioCacheMap.setStatus calls this outside its lock, and only when the stored status really
     * changed; setting the same status twice notifies once.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    void setItemSaved(String key, boolean saved);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String key);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    String getCachedPath(String fromUri);

    void loadAndMerge(String filename);

    void switchTo(String filename);
}
