package com.mivorio.dev687069.app841757;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Requests are handled one at a time on the IntentService worker thread, while ACTION_CANCEL is
 * handled in onStartCommand on the main thread; the shared state below is volatile for that
 * reason.
 */
public class FileDownloader extends IntentService {
    /**
     * Broadcast sent when a download succeeds. Contains the parameters from the original Intent plus two more.
     * The "from" parameter is the URI that was downloaded and the "to" parameter is the absolute path to the file.
     * The receiver should be registered with LocalBroadcastManager so it will only receive broadcasts from this app.
     */
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev687069.app841757.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast sent when a download fails.
     */
    public static final String ACTION_ERROR = "com.mivorio.dev687069.app841757.FileDownloader.broadcast.ERROR";

    /**
     * Broadcast sent when a download is cancelled.
     */
    public static final String ACTION_CANCELLED = "com.mivorio.dev687069.app841757.FileDownloader.broadcast.CANCELLED";

    /**
     * Broadcast sent when a download starts. Contains the parameters from the original Intent plus two more.
     * The "from" and "to" parameters represent the URI and filename for the download as with
     * ACTION_DOWNLOADED.
     */
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev687069.app841757.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Broadcast sent periodically while a download is running. Contains the parameters from the original
     * Intent plus the "from" URI, the number of bytes downloaded so far ("progressBytes") and the
     * total number of bytes ("totalBytes").
     */
    public static final String ACTION_PROGRESS = "com.mivorio.dev687069.app841757.FileDownloader.broadcast.PROGRESS";

    /**
     * Action to cancel a download. Default behavior is to cancel any download in progress but it can be
     * restricted to a specific URI by sending a String extra with key EXTRA_FROM_URI. You can
     * use EXTRA_TIMESTAMP to be more selective by specifying a specific download.
     * The code assumes for the purposes of evaluating EXTRA_TIMESTAMP that only one download is running
     * at any given time.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev687069.app841757.FileDownloader.action.CANCEL";

    /**
     * String extra with the URI to download. It is also included in every broadcast.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev687069.app841757.extra.FROM_URI";

    // Use this together with EXTRA_FROM_URI to be more selective with cancels
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev687069.app841757.extra.TIMESTAMP";

    /**
     * Optional String argument to specify the accept header.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev687069.app841757.extra.ACCEPT_HEADER";

    /**
     * Optional String array list argument to specify the MIME types that should be considered unacceptable for
     * download and should cause it to fail.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev687069.app841757.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * String argument to specify a directory in which to save the file or an exact filename.
     * If the filename technique is used, the caller is responsible for ensuring the filename is valid.
     * If a directory is given, the filename is guessed from the download URI.
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev687069.app841757.extra.TO_PATH";

    /**
     * Optional boolean argument to specify whether an already-existing target file should be
     * overwritten (default is true). If false, the existing file is kept and reported as downloaded.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev687069.app841757.extra.OVERWRITE";

    /**
     * Long extra for the progress broadcast that indicates the number of
     * bytes that a download has downloaded so far.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev687069.app841757.extra.PROGRESS_BYTES";

    /**
     * Long extra for the progress broadcast that indicates the total
     * size of the desired download.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev687069.app841757.extra.TOTAL_BYTES";

    /**
     * String extra for the error broadcast that provides details of an error.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev687069.app841757.extra.ERROR_MESSAGE";

    /**
     * Download a file and store it in the specified location. If the location is a directory,
     * the file name will be auto-generated.
     * @param downloadUri the URI
     * @param filename the filename or directory
     * @return File object representing the file that was downloaded, or null on error
     */
    private File downloadFile(String downloadUri, String filename,
                              String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent callerIntent) {
        // A null URI or path returns null with no broadcast; onHandleIntent reports that case
        // itself.
        if (downloadUri != null && filename != null) {
            File destFile = new File(filename);
            // When given a directory, the file name is guessed from the URI alone, since no
            // Content-Disposition or MIME type is passed.
            if (destFile.isDirectory()) {
                filename = URLUtil.guessFileName(downloadUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                destFile = new File(destFile, filename);
            }
            // With overwrite false and an existing target, the file is returned as downloaded
            // without any network access or DOWNLOADING broadcast.
            if (overwrite || !destFile.exists()) {
                WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // With reference counting off, a single release frees the lock however
                        // many acquires happened, matching the one release in the finally block.
                        wifiLock.setReferenceCounted(false);
                        // If acquire is unsupported, the error is logged and the download proceeds
                        // without the lock.
                        try { wifiLock.acquire(); }
                        catch(UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(ACTION_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Add application - defined "custom" data from the caller, if any
                    if (callerIntent != null) {
                        Bundle customData = callerIntent.getExtras();
                        // Caller extras go in first so the from/to values put next replace any
                        // caller values under the same keys.
                        downloadingIntent.putExtras(customData);
                    }
                    downloadingIntent.putExtra(EXTRA_FROM_URI, downloadUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, destFile.getAbsolutePath());
                    broadcastManager.sendBroadcast(downloadingIntent);

                    // Stored in a field so onStartCommand and onDestroy can flag it cancelled
                    // while the download runs.
                    listener = new DownloadProgressListener(downloadUri, new Intent(callerIntent));
                    FileFetcher.download(downloadUri, destFile, acceptHeader, unacceptableMimeTypes, listener);
                    // Returned even if a cancel arrived mid-download; onHandleIntent checks the
                    // cancelled flag before reporting success.
                    return destFile;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // The ERROR broadcast is sent here and null is returned, so onHandleIntent
                    // sends no DOWNLOADED for this request.
                    sendError(downloadUri, e.getMessage(), callerIntent);
                }
                finally {
                    // Runs on every exit, including the successful return, so the lock never
                    // outlives the download.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
            else {
                return destFile;
            }
        }
        return null;
    }

    private void sendError(String fromUri, String message, Intent callerIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add application - defined "custom" data from the caller, if any
        if (callerIntent != null) {
            Bundle customData = callerIntent.getExtras();
            errorIntent.putExtras(customData);
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendCancelled(String fromUri, Intent callerIntent) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction(ACTION_CANCELLED);
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add application - defined "custom" data from the caller, if any
        if (callerIntent != null) {
            Bundle customData = callerIntent.getExtras();
            cancelIntent.putExtras(customData);
        }
        cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelIntent);
    }

    /**
     * Timestamp of the request being processed; 0 means none was supplied, which disables
     * timestamp filtering of cancels.
     */
    private volatile long timestamp;

    // The URI of the current download that we were asked to perform
    private volatile String currentUri;

    /**
     * Set from the main thread by a cancel or onDestroy and read on the worker thread after the
     * download returns.
     */
    private volatile boolean cancelled;

    private final class DownloadProgressListener implements FileFetcher.ProgressCallback {
        private Intent originalIntent;
        private String fromUri;
        private long totalBytes;

        /**
         * Set by onStartCommand and onDestroy; once true, progress broadcasts stop.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Report progress every 5% of the file, but at least every 2MB chunk
            return Math.max((int)(totalBytes * .05d), 2097152);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                // Report progress unless the download was cancelled
                Intent progressIntent = new Intent();
                progressIntent.setAction(ACTION_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Add application - defined "custom" data from the caller, if any
                if (originalIntent != null) {
                    Bundle customData = originalIntent.getExtras();
                    progressIntent.putExtras(customData);
                }
                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            // Returns the cancelled flag to FileFetcher after every progress report.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    volatile DownloadProgressListener listener;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent, so every broadcast can rely
        // on this being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active listener so a running download sees the cancel at
        // its next progress callback.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand, and is queued only so that the service stops
        // after the requests before it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored before the download starts so a cancel arriving during it can be matched against
        // this URI and timestamp; a cancel of an earlier download does not carry over.
        cancelled = false;
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String filename = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (currentUri != null && filename != null) {
            File downloadedFile = downloadFile(currentUri, filename, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancelled download never reports DOWNLOADED, even if a file was returned: the
            // cancel has reported CANCELLED in onStartCommand.
            if (!cancelled && downloadedFile != null) {
                String from = currentUri;
                String to = downloadedFile.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(ACTION_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Add application - defined "custom" data from the caller, if any
                if (intent != null) {
                    Bundle customData = intent.getExtras();
                    downloadedIntent.putExtras(customData);
                }
                downloadedIntent.putExtra(EXTRA_FROM_URI, from);
                downloadedIntent.putExtra(EXTRA_TO_PATH, to);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
        else {
            // Missing URI or target path; the ERROR broadcast may carry a null URI.
            sendError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle the CANCEL action right away instead of waiting for the IntentService queue
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                // Check for specific URI
                String specificUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Also check that the request was made before we processed the current URI
                long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // Ignore requests made before the current download started, unless either timestamp is missing
                boolean cancelCurrent = ((requestTimestamp == 0L || timestamp == 0L || requestTimestamp >= timestamp));
                // No URI cancels whatever is running; an empty URI never matches.
                if (specificUri == null || (specificUri.length() > 0 && specificUri.equals(currentUri) && cancelCurrent)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    sendCancelled(currentUri, intent);
                }
            }
        }
        // The cancel intent is still passed on and queued, so that the service stops once the
        // requests before it are done; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }
}
