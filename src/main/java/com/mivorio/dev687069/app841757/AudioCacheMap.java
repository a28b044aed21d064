package com.mivorio.dev687069.app841757;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The offline cache's entries by track URI; the unit that AudioCacheLoader and AudioCacheSaver
 * read from and write to a file. The methods are synchronized: the saver writes the map out on its
 * own thread while the service changes it.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteCallback deleteCallback;

    /** Told of each change of an entry's status. */
    public AudioCacheCallbacks.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** The directory of the cached files: the app's folder on the external storage. */
    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev687069.app841757/files/audio_cache").getPath();
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            final CacheItem item = obtain(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        final AudioCacheCallbacks.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setSaved(String key, boolean saved) {
        obtain(key).downloaded = saved;
    }

    /** The cached file's path, "" when the entry has no file name. */
    public synchronized String getPath(String key) {
        final String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /** Keeps the file's name only, so the entries stay right if the storage moves. */
    public synchronized void setPath(String key, String path) {
        obtain(key).fileName = new File(path).getName();
    }

    /** A path in the cache directory for the URI's file, the same each time for one URI. */
    public String createPath(String uri) {
        final String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /** The entry, or an empty item when the URI is not tracked. */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** Takes in the other map's entries; where both hold a URI, the other map's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> taken;
        synchronized (other) {
            taken = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(taken);
        }
    }

    /** Format: the entry count, then per entry its key, status name, saved flag, file name, position. */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        final DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /** Reads what writeTo wrote; an unknown status name throws IllegalArgumentException. */
    public static AudioCacheMap readFrom(InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        final AudioCacheMap map = new AudioCacheMap(null);
        for (int i = in.readInt(); i > 0; --i) {
            final CacheItem item = new CacheItem();
            final String key = in.readUTF();
            item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
