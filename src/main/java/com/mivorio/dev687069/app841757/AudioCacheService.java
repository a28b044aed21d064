/*
 * Keeps an in-memory AudioCacheMap of audio items for one named cache file, and has other services
 * download the audio and load, save, merge and update cache files. Requests come in through
 * onStartCommand actions or through the AudioCacheCallbacks methods on a bound instance.
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater report back by local
 * broadcasts. Four inner receivers, registered in onCreate, turn those reports into state changes
 * and into AudioCache.broadcast.* events for the rest of the app. pendingDownloads and
 * activeDownloadCount track the downloads queued here, and the foreground notification lasts while
 * that count is above zero. A static registry maps file names to maps, so the map for a name can
 * be found when its load finishes.
 */
package com.mivorio.dev687069.app841757;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallbacks
{
    /**
     * Handles FileDownloader broadcasts. Each one carries AUDIO_CACHE_FILENAME, which download()
     * set to currentFilename when the download was queued. Most actions are ignored unless the URI
     * is current or tracked by cacheMap. DOWNLOADED also runs a second path for results that
     * belong to another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {


        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            final String filename = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.AUDIO_CACHE_FILENAME");

            // A result counts as current only if its cache file name still equals currentFilename
            // at the time the result arrives. Example: a download queued under "a" finishes after
            // switchTo("b"), so isCurrent is false. A missing extra also gives false.
            boolean isCurrent=filename!=null && filename.equals(currentFilename);

            // DOWNLOADING sets the status, records the URI as pending and forwards the event as
            // AudioCache DOWNLOADING with the same URI and path. This handler does not raise
            // activeDownloadCount. Later results still lower the count because they test
            // isPendingDownload, and the clamp at 0 keeps it from going negative.
            if ("com.mivorio.dev687069.app841757.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri=intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FROM_URI");

                if (fromUri!=null && fromUri.length()>0)
                {
                    if (isCurrent || cacheMap.isTracked(fromUri))
                    {
                        final String toPath = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // pendingDownloads is a set, so a repeated DOWNLOADING broadcast for one
                        // URI leaves a single entry.
                        addPendingDownload(fromUri);
                        final Intent downloadingIntent=new Intent();
                        downloadingIntent.setAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev687069.app841757.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev687069.app841757.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // DOWNLOADED marks the item saved and DOWNLOADED, runs the autoplay PendingIntent if
            // one was asked for, clears the pending entry and sends AudioCache DOWNLOADED. If the
            // URI is tracked but the result is not current, both this block and the forwarding
            // block below run.
            if ("com.mivorio.dev687069.app841757.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri=intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0)
                {
                    boolean inPendingDownload=false;
                    if (isCurrent || cacheMap.isTracked(fromUri))
                    {
                        final String toPath = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.TO_PATH");
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        // A cancelled PendingIntent is caught and ignored, so the bookkeeping that
                        // follows still runs.
                        if (intent.getBooleanExtra("com.mivorio.dev687069.app841757.extra.AUTOPLAY", false))
                        {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev687069.app841757.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }
                        // The pending state must be read before the removal below. After removal,
                        // isPendingDownload would return false and the counter would never drop.
                        if (isCurrent || isPendingDownload(fromUri))
                        {
                            inPendingDownload = true;
                        }
                        // An empty set is replaced by null. isPendingDownload treats null as
                        // empty, and addPendingDownload creates the set again when it is next
                        // needed.
                        if (pendingDownloads!=null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Each download that download() queued raised activeDownloadCount, and
                        // each DOWNLOADED, CANCELLED or ERROR for it lowers the count here. The
                        // count is clamped at 0. At zero, a changed map is saved and the progress
                        // notification is removed.
                        if (inPendingDownload)
                        {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                persistCurrent();
                                stopForeground(true);
                            }
                        }

                    }

                    // the download belongs to another cache file, so record it there
                    if (!isCurrent)
                    {
                        final String toPath = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.TO_PATH");
                        // The downloader's result is passed to AudioCacheUpdater only when the
                        // cache file name, URI and path are all non-empty. All of the downloader's
                        // extras are copied first, then FILENAME, KEY and PATH are set on top. The
                        // updater's reply comes back through AudioCacheUpdaterReceiver.
                        if (filename!=null && filename.length()>0 &&
                                fromUri!=null && fromUri.length()>0 &&
                                toPath!=null && toPath.length()>0)
                        {
                            final Intent updateIntent = new Intent("com.mivorio.dev687069.app841757.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent!=null)
                            {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev687069.app841757.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.dev687069.app841757.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev687069.app841757.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // PROGRESS updates the shared download notification. It shows the file's base name and
            // a progress bar with determinate progress.
            if ("com.mivorio.dev687069.app841757.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri=intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0)
                {
                    if (isCurrent || cacheMap.isTracked(fromUri))
                    {
                        // Missing extras default to 0, which gives setProgress(0, 0, false). The
                        // casts to int keep only the low 32 bits, so the byte counts are expected
                        // to fit in an int.
                        final long progress = intent.getLongExtra("com.mivorio.dev687069.app841757.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.mivorio.dev687069.app841757.extra.TOTAL_BYTES", 0);

                        final String displayName;
                        final String toPath = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.TO_PATH");
                        if (toPath != null)
                        {
                            final int slashIndex = toPath.lastIndexOf('/');
                            final int backslashIndex = toPath.lastIndexOf('\\');
                            // If the path contains a '/', the text after the last '/' is used,
                            // even when a backslash comes later. Otherwise the text after the last
                            // backslash is used. Examples: "/c/a.mp3" gives "a.mp3", "d\\b.mp3"
                            // gives "b.mp3", and "x/y\\z" gives "y\\z".
                            if (slashIndex >= 0 || backslashIndex >= 0)
                            {
                                displayName = toPath.substring((slashIndex >= 0 ? slashIndex : backslashIndex) + 1);
                            } else
                            {
                                displayName = toPath;
                            }
                        } else
                        {
                            displayName = "";
                        }


                        // The builder is shared and changed in place. download() later resets the
                        // content text to "" but keeps the last progress values.
                        Notification notification = getNotificationBuilder().
                                setContentText(displayName).
                                setProgress((int) total, (int) progress, false).
                                build();

                        // This uses the same id that download() passes to startForeground, so it
                        // updates the foreground notification instead of adding another one.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }
            }



            // CANCELLED sets the status and does the same pending and counter bookkeeping as
            // DOWNLOADED. It sends no AudioCache event of its own; listeners see only the
            // STATUS_CHANGE raised by the status change.
            if ("com.mivorio.dev687069.app841757.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri=intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0)
                {
                    if (isCurrent || cacheMap.isTracked(fromUri))
                    {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        if (isCurrent || isPendingDownload(fromUri))
                        {
                            if (pendingDownloads!=null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                persistCurrent();
                                stopForeground(true);
                            }
                        }

                    }
                }
            }

            if ("com.mivorio.dev687069.app841757.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri=intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0)
                {
                    if (isCurrent || cacheMap.isTracked(fromUri))
                    {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        // A non-empty ERROR_MESSAGE is forwarded with the URI under FILE. Without
                        // one, broadcastError sends an empty FILE.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            final Intent errorIntent=new Intent();
                            errorIntent.setAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev687069.app841757.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev687069.app841757.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else
                        {
                            broadcastError();
                        }
                        // When the count reaches zero, a dirty map is saved through persistCurrent
                        // and the foreground notification is removed with it.
                        if (isCurrent || isPendingDownload(fromUri))
                        {
                            if (pendingDownloads!=null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                persistCurrent();
                                stopForeground(true);
                            }
                        }

                    }

                }

            }
        }

    }



    /**
     * Handles AudioCacheLoader broadcasts. There are two kinds of load. Plain loads come from
     * loadFile and are matched against loadingFilename. Merge loads come from loadAndMerge and
     * carry MERGE_AND_DELETE. The two kinds take different paths in every branch.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {


        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev687069.app841757.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FILENAME");
                boolean postLoad=false;
                if (filename != null && filename.length() > 0)
                {
                    // In the merge path, the loaded map becomes the current map. The previous map
                    // is merged into it, it keeps the current file name, and the file that was
                    // loaded is deleted and flagged as not found.
                    if (intent.getBooleanExtra("com.mivorio.dev687069.app841757.extra.MERGE_AND_DELETE", false))
                    {
                        // merge the loaded map into the current one, then drop the loaded file
                        boolean success=false;
                        // The length check is already guaranteed by the outer test. Only the
                        // equality check matters here, and it keeps the current file from being
                        // merged into itself and then deleted.
                        if (filename.length()>0 && !filename.equals(currentFilename))
                        {
                            success=true;
                            // The loaded map is taken from the static registry by the loaded name.
                            // If nothing is registered there, success stays false and no LOADED
                            // event is sent.
                            AudioCacheMap map=getCacheMap(filename);
                            if (map!=null)
                            {
                                if (map != null)
                                {
                                    // The loaded map takes over this service's callbacks.
                                    // mergeFrom is called on it with the previous current map as
                                    // the argument. It is then registered under currentFilename,
                                    // so the current file name stays the same while the map object
                                    // changes.
                                    map.deleteCallback=deleteCallback;
                                    map.statusListener=statusListener;
                                    if (map!=cacheMap && cacheMap!=null)
                                    {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    registerCacheMap(currentFilename, cacheMap);
                                }

                                // getFileStreamPath looks the name up in the app's private files
                                // directory. The file is deleted on a FileDeleter with a listener
                                // that ignores the result, so this handler does not wait for the
                                // deletion.
                                final File file=getFileStreamPath(filename);
                                final String path=file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteListener() {

                                        @Override
                                        public void onVerified(boolean success)
                                        {

                                        }
                                    });
                                    deleter.execute(path);
                                }

                                // This flag makes loadAndMerge skip the name from now on. Nothing
                                // in this class clears it.
                                markNotFound(AudioCacheService.this, filename);

                                // Only the entry under the loaded name is dropped. The same map
                                // object stays registered under currentFilename.
                                if (filename.length()>0 && audioCacheMaps!=null)
                                {
                                    audioCacheMaps.remove(filename);
                                }
                            }
                            else
                            {
                                success=false;
                            }

                        }
                        // lastChangeMillis is raised so isDirty() returns true. The next
                        // persistCurrent or ONLY_IF_CHANGED save then writes the merged map.
                        if (success)
                        {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A plain load is applied only if its file is still the current one. A
                        // late result for a file the service has since left only clears
                        // loadingFilename. switchCache(filename, true) picks up the registered
                        // map. If that is still the placeholder made by the earlier switchCache
                        // call, it equals cacheMap and no merge happens.
                        if (filename.equals(currentFilename))
                        {
                            switchCache(filename, true);
                            if (filename.equals(nextFilename))
                            {
                                nextFilename = "";
                            }
                            postLoad=true;
                        }
                        // postLoad is only set in the branch above, so LOADED is broadcast only
                        // for the current file.
                        if (postLoad)
                        {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        // loadFile skips a name equal to loadingFilename, so clearing it here
                        // allows the same file to be loaded again later.
                        if (filename.equals(loadingFilename))
                        {
                            loadingFilename = "";
                        }
                    }
                }
            }

            // A cancelled load is reported only when it matches the load in progress. Cancelled
            // merge loads set no loadingFilename, so they pass without an event.
            if ("com.mivorio.dev687069.app841757.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FILENAME");
                if (filename != null)
                {
                    if (filename.equals(loadingFilename))
                    {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            }

            // For a merge load, the missing file is flagged so loadAndMerge stops asking for it;
            // markNotFound ignores a null or empty name. For the plain load in progress, an error
            // with an empty FILE is sent.
            if ("com.mivorio.dev687069.app841757.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev687069.app841757.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null)
                    {
                        if (filename.equals(loadingFilename))
                        {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Errors from merge loads are dropped without flagging the file, so a later
            // loadAndMerge may try the same file again.
            if ("com.mivorio.dev687069.app841757.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev687069.app841757.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null)
                    {
                        if (filename.equals(loadingFilename))
                        {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver broadcasts for the save recorded in savingFilename. Whether the save
     * succeeded, was cancelled or failed, savingFilename is cleared and any file waiting in
     * nextFilename is loaded. Results for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {


        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev687069.app841757.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FILENAME");
                if (filename != null)
                {
                    if (filename.equals(savingFilename))
                    {
                        // lastSaveMillis is set only when a save succeeds. isDirty() compares it
                        // with lastChangeMillis. Example: a change at 1000 and a save at 1500 give
                        // not dirty; a further change at 2000 makes it dirty again.
                        lastSaveMillis = System.currentTimeMillis();
                        final Intent savedIntent=new Intent();
                        savedIntent.setAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.mivorio.dev687069.app841757.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(savedIntent);
                        savingFilename = "";
                        // loadFile clears nextFilename itself when it starts that name. The
                        // assignment after it also clears the name when loadFile skips it because
                        // it is already loading.
                        if (nextFilename != null && nextFilename.length() > 0)
                        {
                            loadFile(nextFilename);
                            nextFilename = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev687069.app841757.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FILENAME");
                if (filename != null)
                {
                    if (filename.equals(savingFilename))
                    {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (nextFilename != null && nextFilename.length() > 0)
                        {
                            loadFile(nextFilename);
                            nextFilename = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev687069.app841757.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FILENAME");
                if (filename != null)
                {
                    if (filename.equals(savingFilename))
                    {
                        broadcastError();
                        savingFilename = "";
                        if (nextFilename != null && nextFilename.length() > 0)
                        {
                            loadFile(nextFilename);
                            nextFilename = "";
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater broadcasts for downloads passed on from the non-current DOWNLOADED
     * path. KEY holds the downloaded URI and PATH holds its file. The counter is lowered only if
     * the URI is still pending in this service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action=intent.getAction();

            if ("com.mivorio.dev687069.app841757.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String fromUri=intent.getStringExtra("com.mivorio.dev687069.app841757.extra.KEY");
                if (fromUri!=null && fromUri.length()>0)
                {
                    final String toPath = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev687069.app841757.extra.AUTOPLAY", false))
                    {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev687069.app841757.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // This branch applies when the URI was not tracked by cacheMap, because then
                    // the DOWNLOADED handler skipped its bookkeeping. When it was tracked, the
                    // pending entry was already removed there, so only the DOWNLOADED event is
                    // sent below.
                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads!=null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            persistCurrent();
                            stopForeground(true);
                        }
                    }

                    else
                    {
                        broadcastDownloaded(fromUri, toPath);
                    }

                }
            }

            // A cancelled or failed update only finishes the pending bookkeeping. No AudioCache
            // event is sent for it.
            if ("com.mivorio.dev687069.app841757.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String fromUri=intent.getStringExtra("com.mivorio.dev687069.app841757.extra.KEY");
                if (fromUri!=null && fromUri.length()>0)
                {
                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads!=null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            persistCurrent();
                            stopForeground(true);
                        }
                    }

                }
            }

            if ("com.mivorio.dev687069.app841757.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String fromUri=intent.getStringExtra("com.mivorio.dev687069.app841757.extra.KEY");
                if (fromUri!=null && fromUri.length()>0)
                {
                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads!=null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            persistCurrent();
                            stopForeground(true);
                        }
                    }

                }
            }
        }

    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate. All AudioCache events and all results from the helper services travel
     * through this LocalBroadcastManager, which delivers only inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The name of the cache file that cacheMap belongs to. An empty value means no file has been
     * chosen yet. switchTo then switches without saving, and startSaver ignores an empty name.
     */
    private String currentFilename="";

    /**
     * The name handed to the running AudioCacheSaver. An empty value or null means no save is in
     * flight, and only results whose name matches this one are acted on.
     */
    private String savingFilename;

    /**
     * A file to load once the save in flight finishes. It is cleared whenever that file is loaded.
     */
    private String nextFilename="";

    /**
     * The name handed to the running plain AudioCacheLoader. It is cleared when that load is
     * loaded, cancelled or fails.
     */
    private String loadingFilename;

    /**
     * Paired with lastChangeMillis in isDirty(). It is set only when a save succeeds.
     */
    private long lastSaveMillis;

    private long lastChangeMillis;

    /**
     * Static, so the registry outlives any one service instance. registerCacheMap creates it
     * lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * URIs with a download in flight. A null set stands for an empty one.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised by download() and lowered by each final download result that is still pending. It is
     * clamped at 0.
     */
    private int activeDownloadCount;

    /**
     * An optional outside listener. statusListener passes each status change on to it when it is
     * non-null.
     */
    private AudioCacheCallbacks.StatusListener listener;

    /**
     * Passed to every map made here and set on maps that become current. On success it broadcasts
     * DELETED with the map's filename argument as FROM_URI. On failure it broadcasts an error
     * message that includes the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback=new AudioCacheMap.DeleteCallback() {

        @Override
        public void onDeleteResult(String filename, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(filename, path);
            }
            else
            {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };


    /**
     * A null or empty name is ignored. A null map removes the entry for that name, and a non-null
     * map replaces any earlier entry.
     */
    public static void registerCacheMap(String name, AudioCacheMap map)
    {
        if (name!=null && name.length()>0)
        {
            if (audioCacheMaps==null)
            {
                audioCacheMaps=new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null)
            {
                if (map!=null)
                {
                    audioCacheMaps.put(name, map);
                }
                else
                {
                    audioCacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String name)
    {
        if (name!=null && name.length()>0 && audioCacheMaps!=null)
        {
            return audioCacheMaps.get(name);
        }
        return null;
    }

    /**
     * Installed on each map that becomes current. Every status change updates lastChangeMillis,
     * which marks the cache dirty, and then sends STATUS_CHANGE with the enum name and the key
     * under FILE.
     */
    private StatusListener statusListener=new StatusListener()
    {

        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status)
        {
            lastChangeMillis = System.currentTimeMillis();
            final Intent intent=new Intent();
            intent.setAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev687069.app841757.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev687069.app841757.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener!=null)
            {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Java field initializers run in the order they appear in the source, so deleteCallback is
     * already set here. onCreate attaches statusListener to this map.
     */
    AudioCacheMap cacheMap=new AudioCacheMap(deleteCallback);



    /**
     * Built once and reused for the queued-download notification and every progress update. It
     * uses the "audio_cache" channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder==null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key)
    {
        if (pendingDownloads==null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key)
    {
        // Returns false for a null key or when no set exists, without creating one.
        return pendingDownloads!=null && key!=null && pendingDownloads.contains(key);
    }

    /**
     * Nothing is saved unless something changed after the last successful save. startSaver also
     * skips an empty currentFilename or a save already running for the same name.
     */
    private void persistCurrent()
    {
        if (isDirty())
        {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Static, so it can take any Context. It writes "notfound_" plus the name into the private
     * "AudioCacheService" preferences. apply() writes in the background, and loadAndMerge reads
     * the flag back.
     */
    private static void markNotFound(Context c, String filename)
    {
        if (filename!=null && filename.length()>0)
        {
            final SharedPreferences prefs=c.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs!=null)
            {
                final SharedPreferences.Editor editor=prefs.edit();
                if (editor!=null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under its name before the saver starts. Starting a save for a
     * different name replaces savingFilename, so AudioCacheSaverReceiver will ignore any later
     * result for the older save.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename!=null && filename.length()>0 && map!=null)
        {
            if (!filename.equals(savingFilename))
            {
                final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCacheMap(filename, map);
                intent.putExtra("com.mivorio.dev687069.app841757.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * A file name that is already loading is skipped, so repeated requests do not start the loader
     * twice. loadingFilename is set before the service starts, which lets the result be matched.
     */
    final void loadFile(String filename)
    {
        if (filename!=null && filename.length()>0)
        {
            if (!filename.equals(loadingFilename))
            {
                final Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev687069.app841757.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);
                if (filename.equals(nextFilename))
                {
                    nextFilename = "";
                }
            }
        }

    }

    /**
     * If no map is registered for the name, a fresh empty map is registered as a placeholder, made
     * current and filled by loadFile. AudioCacheLoaderReceiver later calls this again with merge
     * true. If a map is registered, it takes over the callbacks, optionally absorbs the old
     * current map, and becomes current. Either way currentFilename changes at once.
     */
    private void switchCache(String filename, boolean merge)
    {
        final AudioCacheMap map=getCacheMap(filename);
        if (map==null)
        {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener=statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else
        {
            map.deleteCallback=deleteCallback;
            map.statusListener=statusListener;
            if (merge && cacheMap!=null && map!=cacheMap)
            {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename=filename;
    }
    private boolean isDirty()
    {
        return lastChangeMillis>lastSaveMillis;
    }



    /**
     * Every event carries CATEGORY_DEFAULT. An intent filter matches only when it lists every
     * category the intent has, so a receiver's filter must include DEFAULT to get these events, as
     * this service's own filters do.
     */
    final void broadcastCancelled(String filename)
    {
        {
            final Intent intent=new Intent();
            intent.setAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.CANCELLED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev687069.app841757.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
    }


    final void broadcastErrorMessage(String key, String message)
    {
        {
            final Intent intent=new Intent();
            intent.setAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev687069.app841757.extra.ERROR_MESSAGE", message);
            intent.putExtra("com.mivorio.dev687069.app841757.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sends an error with an empty FILE, for failures that belong to no single item, such as a
     * failed load or save.
     */
    final void broadcastError()
    {
        {
            final Intent intent=new Intent();
            intent.setAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev687069.app841757.extra.FILE", "");
            broadcastManager.sendBroadcast(intent);
        }
    }

    final void broadcastLoaded(String fileName)
    {
        {
            final Intent intent=new Intent();
            intent.setAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev687069.app841757.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(intent);
        }
    }

    final void broadcastDownloaded(String fromUri, String path)
    {
        {
            final Intent intent=new Intent();
            intent.setAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev687069.app841757.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev687069.app841757.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
        }
    }

    final void broadcastDeleted(String fromUri, String path)
    {
        {
            final Intent intent=new Intent();
            intent.setAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.DELETED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev687069.app841757.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev687069.app841757.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind for clients that bind again later.
        return true;
    }

    /**
     * The intent and its action must not be null, because action.equals is called without a check.
     * START_NOT_STICKY means Android does not recreate the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev687069.app841757.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // saveCache gets an empty name and startSaver does nothing.
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only if
            // isDirty() returns true.
            if (!intent.getBooleanExtra("com.mivorio.dev687069.app841757.extra.ONLY_IF_CHANGED", false) || isDirty())
            {
                saveCache(filename);
            }
        }
        if (action.equals("com.mivorio.dev687069.app841757.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        }


        if (action.equals("com.mivorio.dev687069.app841757.AudioCache.action.DOWNLOAD"))
        {
            // The boolean result of download() is dropped here, so callers that start the service
            // get no direct result.
            download(intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev687069.app841757.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev687069.app841757.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.mivorio.dev687069.app841757.extra.AUTOPLAY_INTENT"));

        }

        if (action.equals("com.mivorio.dev687069.app841757.AudioCache.action.DELETE"))
        {

            deleteCached(intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public final void setItemProgress(String key, int progress)
    {
        // These setters do nothing once onDestroy has set cacheMap to null.
        if (cacheMap!=null)
        {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheItemStatus status)
    {
        if (cacheMap!=null)
        {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemSaved(String key, boolean saved)
    {
        if (cacheMap!=null)
        {
            cacheMap.setSaved(key, saved);
        }
    }

    /**
     * Returns true at once, with no side effects, when the URI is already pending. Otherwise the
     * counter is raised and the foreground notification is shown once the download is queued.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPendingDownload(fromUri))
        {
            return true;
        }

        // The notification is built before any checks and its content text is reset to "". It is
        // shown only if the download is actually queued below.
        final Notification notification = getNotificationBuilder().
                setContentText("").
                build();

        if (cacheMap!=null && fromUri!=null && fromUri.length()>0)
        {
            // A cached entry returns early only if its file still exists. A cached entry whose
            // file is missing falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri))
            {
                final String path=cacheMap.getPath(fromUri);
                if (new File(path).exists())
                {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    final Intent intent=new Intent();
                    intent.setAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev687069.app841757.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev687069.app841757.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // With no writable storage nothing is queued, and the method returns false.
            if (NetworkChecker.isAvailable())
            {
                // The counter rises once for each queued download, and FileDownloaderReceiver or
                // AudioCacheUpdaterReceiver lowers it as results arrive. startForeground uses the
                // same id as the progress notifications.
                ++activeDownloadCount;

                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                // The cache directory is created if needed, and a new path is made and stored for
                // the URI. TO_PATH is then read back from the map.
                new File(cacheMap.getDirectory()).mkdirs();
                final String path=cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, path);
                final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev687069.app841757.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev687069.app841757.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev687069.app841757.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev687069.app841757.extra.AUTOPLAY", autoplay);
                // This stamps the result with the current cache file name. FileDownloaderReceiver
                // uses it to tell whether the result belongs to the map in use or must be passed
                // to AudioCacheUpdater.
                downloadIntent.putExtra("com.mivorio.dev687069.app841757.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.mivorio.dev687069.app841757.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent!=null)
                {
                    downloadIntent.putExtra("com.mivorio.dev687069.app841757.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives OVERWRITE false. The overwrite argument only
                // decides whether an existing cached file ends the method early.
                downloadIntent.putExtra("com.mivorio.dev687069.app841757.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes=new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev687069.app841757.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);

                // The URI is recorded after the downloader starts. A repeated call for it then
                // returns true at the top without queuing it again.
                addPendingDownload(fromUri);

                return true;
            }

        }
        // Returns false for an empty or null URI, for a null cacheMap, or when
        // NetworkChecker.isAvailable() returns false.
        return false;
    }

    @Override
    public final boolean queueDownload(String key)
    {
        return this.download(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri)
    {
        // A cancel request is sent only for items that are QUEUED or DOWNLOADING. The outcome
        // comes back as a FileDownloader CANCELLED broadcast, which lowers the counter.
        if (cacheMap!=null && fromUri!=null && fromUri.length()>0)
        {
            final CacheItem.CacheItemStatus status=cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING)
            {
                final Intent intent = new Intent("com.mivorio.dev687069.app841757.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev687069.app841757.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev687069.app841757.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev687069.app841757.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached URI, even when its path is empty or the file is already gone; in
     * that case the item is just marked unsaved. When the file exists, deletion runs
     * asynchronously and the result is reported through the listener. Returns false when there is
     * no writable storage.
     */
    @Override
    public final boolean deleteCached(String fromUri)
    {
        if (cacheMap!=null && fromUri!=null && fromUri.length()>0)
        {
            if (NetworkChecker.isAvailable())
            {
                if (cacheMap.isCached(fromUri))
                {
                    final String path = cacheMap.getPath(fromUri);
                    if (path!=null && path.length()>0)
                    {
                        if (new File(path).exists())
                        {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteListener() {

                                @Override
                                public void onVerified(boolean success) {
                                    // Runs after the asynchronous delete. On success the item is
                                    // marked unsaved and READY, so download() will fetch it again
                                    // and not report ALREADY_IN_CACHE.
                                    if (success)
                                    {
                                        cacheMap.setSaved(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                            return true;
                        }
                        else
                        {
                                cacheMap.setSaved(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String fromUri)
    {
        if (cacheMap!=null)
        {
            return cacheMap.getItem(fromUri);
        }
        // Returns CacheItem.empty() and not null when the service has no map, for example after
        // onDestroy.
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String fromUri)
    {
        if (cacheMap!=null)
        {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        if (cacheMap!=null)
        {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final String getCachedPath(String fromUri)
    {
        if (cacheMap!=null)
        {
            return cacheMap.getPath(fromUri);
        }
        // Returns an empty string and not null when there is no map.
        return "";
    }

    /**
     * The path of a cached file from the name its CacheItem holds.
     */
    public final String getFilePath(String fileName)
    {
        return new File(AudioCacheMap.getDirectory(), fileName).getPath();
    }

    private void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    @Override
    public final void loadAndMerge(String filename)
    {
        // A null filename throws here. Names flagged by markNotFound and the current file are
        // skipped. Unlike loadFile, loadingFilename is not set, so the result takes the
        // MERGE_AND_DELETE path in AudioCacheLoaderReceiver.
        if (filename.length()>0)
        {
            boolean notFound=false;
            if (filename.length()>0)
            {
                final SharedPreferences prefs=getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs!=null)
                {
                    notFound=prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename))
            {
                final Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev687069.app841757.extra.FILENAME", filename);
                loaderIntent.putExtra("com.mivorio.dev687069.app841757.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    @Override
    public final void switchTo(String filename)
    {
        // There are three cases. Switching to the current name does nothing. With no current name,
        // the service switches with merge true, so items gathered before any file was chosen carry
        // over. Otherwise the current map is registered and saved under its old name, then the
        // switch runs without merging. A null filename throws.
        if (filename.length()>0)
        {
            if (cacheMap!=null)
            {
                if (filename.equals(currentFilename))
                {
                    return;
                }
                if (currentFilename!=null && currentFilename.length()>0)
                {
                    registerCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
                else
                {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager=LocalBroadcastManager.getInstance(this);

        notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The channel must exist on Android O and later before getNotificationBuilder's
        // notifications can be shown. It has low importance, is hidden on the lock screen, and has
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel notificationChannel=new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);

        }

        // cacheMap may have been set to null by an earlier onDestroy on this object, or it may
        // hold AudioCacheMap.EMPTY. In either case a fresh map is made, and the status listener is
        // attached.
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY)
        {
            cacheMap=new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener=statusListener;

        // Each receiver is registered only once. Its filter includes CATEGORY_DEFAULT, so it
        // matches the helper services' broadcasts only if they carry that category.
        if (downloaderReceiver==null)
        {
            final IntentFilter filter=new IntentFilter("com.mivorio.dev687069.app841757.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev687069.app841757.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev687069.app841757.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev687069.app841757.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev687069.app841757.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver=new FileDownloaderReceiver();
            if (downloaderReceiver!=null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }


        if (saverReceiver==null)
        {
            final IntentFilter filter=new IntentFilter("com.mivorio.dev687069.app841757.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev687069.app841757.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev687069.app841757.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver=new AudioCacheSaverReceiver();
            if (saverReceiver!=null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The save and load markers start as empty strings, meaning nothing is in flight.
                savingFilename="";
            }
        }

        if (loaderReceiver==null)
        {
            final IntentFilter filter=new IntentFilter("com.mivorio.dev687069.app841757.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev687069.app841757.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev687069.app841757.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev687069.app841757.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver=new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename="";
            }
        }

        if (updaterReceiver==null)
        {
            final IntentFilter filter=new IntentFilter("com.mivorio.dev687069.app841757.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev687069.app841757.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev687069.app841757.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver=new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {

        // The receivers are removed first, so this instance does not see the outcome of the final
        // save started below.
        if (downloaderReceiver!=null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }

        if (saverReceiver!=null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            // savingFilename is cleared before persistCurrent, so the final save is not skipped as
            // a duplicate of a save still marked in flight.
            savingFilename="";
        }

        if (loaderReceiver!=null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFilename="";
        }

        if (updaterReceiver!=null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }

        persistCurrent();

        if (cacheMap!=null)
        {
            // The map is detached from this service's callbacks. It may still be held in the
            // static registry under its name, and getCacheMap can return it after the service is
            // gone.
            cacheMap.statusListener=null;
            cacheMap.deleteCallback=null;
        }

        cacheMap=null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }



}
