/*
 * Exercises the offline audio cache end to end under Robolectric. Each test binds
 * AudioCacheService through ServiceBinder and drives it against a loopback HTTP server whose
 * responses the test controls. It then checks item statuses, files on disk and the local
 * broadcasts the service sends. setUp starts the server and registers one receiver for the cache
 * actions, and bind() must run before a test touches cache. tearDown releases any held response,
 * stops hosted services and clears the shared map entry, so each test starts as if in a new
 * process.
 */
package com.mivorio.dev687069.app841757;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The offline cache through AudioCacheService, bound as the audio screens bind it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This is the prefix of the service's action and extra names, which the tests spell out as
     * strings when matching broadcasts.
     */
    private static final String PKG = "com.mivorio.dev687069.app841757.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setUp fills these 5000 bytes with the low byte of each index, so a truncated or shifted copy
     * fails assertArrayEquals.
     */
    private final byte[] song = new byte[5000];
    /**
     * The server counts this down once the first 100 bytes of /slow.mp3 are flushed. The body's
     * remainder then waits on slowRelease until a test or tearDown counts it down.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Broadcasts are kept in arrival order, and received() returns the first one that matches.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        IntentFilter filter = new IntentFilter();
        // The DEFAULT category is added because every category an intent carries must be in the
        // filter for it to match.
        for (String action : new String[] {"DOWNLOADED", "ERROR", "LOADED", "SAVED", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction(PKG + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The broadcast manager and the map registry are static: they outlive a test, as a process. */
    @After
    public void tearDown() {
        // Releases a /slow.mp3 handler that a test left waiting, so its thread does not stay
        // blocked past the test.
        slowRelease.countDown();
        ServiceHost.stopAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Dropping the registered map for the shared file makes the next test's bind load it from
        // disk again.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        server.stop(0);
    }

    /** /song.mp3 is audio, /page.mp3 an HTML page, /slow.mp3 waits half way; the rest is 404. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean page = path.equals("/page.mp3");
        if (!page && !path.equals("/song.mp3") && !path.equals("/slow.mp3")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // /page.mp3 sends the same bytes as the song and differs only in its HTML content type.
        exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
        // Every body declares all 5000 bytes, so the client sees /slow.mp3 as incomplete until the
        // rest is written.
        exchange.sendResponseHeaders(200, song.length);
        OutputStream body = exchange.getResponseBody();
        if (path.equals("/slow.mp3")) {
            body.write(song, 0, 100);
            // The flush pushes the first 100 bytes to the client before slowStarted fires, so the
            // download is really under way when the test is told so.
            body.flush();
            slowStarted.countDown();
            try {
                slowRelease.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            body.write(song, 100, song.length - 100);
        } else {
            body.write(song);
        }
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Binds the service as the screens' cacheConnection does and waits for the shared map. */
    private void bind() throws InterruptedException {
        // Both fields are reset because a test may bind twice and must not see the earlier
        // instance or its broadcasts.
        cache = null;
        broadcasts.clear();
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder holds the service only weakly, so the reference is read while the
                // service is running.
                cache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                // The shared file is made current first, and then the screen's own file is merged
                // into it, in the same order the screens use.
                cache.switchTo("audio_cache.dat");
                cache.loadAndMerge("Audio408619_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The shared file's load ends in LOADED, or in an ERROR while there is no file yet.
        waitFor(() -> received("LOADED", "audio_cache.dat") != null || received("ERROR", null) != null);
    }

    private Intent received(String action, String filename) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PKG + "AudioCache.broadcast." + action)
                    && (filename == null || filename.equals(intent.getStringExtra(PKG + "extra.FILENAME")))) {
                return intent;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round drains the main looper, so posted callbacks and local broadcasts are
        // delivered before the condition is checked. The whole wait gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Failing here turns a stuck service into a test failure instead of a hang.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private CacheItem.CacheItemStatus status(String uri) {
        return cache.getCacheItem(uri).status;
    }

    /** Downloads the song into the cache and waits until the map file is written. */
    private String downloadSong(PendingIntent onReady) throws InterruptedException {
        String uri = url("/song.mp3");
        // The third argument is true only when a ready intent is passed.
        assertTrue(cache.download(uri, false, onReady != null, onReady));
        // The SAVED broadcast for the shared file is taken as the end of the download, because the
        // map entry is written after the file.
        waitFor(() -> received("SAVED", "audio_cache.dat") != null);
        return uri;
    }

    @Test
    public void downloadAndPlayFetchesTheFileSavesTheEntryAndFiresTheReadyIntent() throws Exception {
        bind();
        PendingIntent onReady = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), 0);
        String uri = downloadSong(onReady);

        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        // The cached file must match the served bytes exactly.
        assertArrayEquals(song, Files.readAllBytes(new File(cache.getFilePath(item.fileName)).toPath()));
        assertEquals(uri, received("DOWNLOADED", null).getStringExtra(PKG + "extra.FROM_URI"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        boolean played = false;
        // The ready intent goes through the app's ordinary broadcasts, not the local ones, so it
        // is looked for there.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            played |= "test.PLAY".equals(sent.getAction());
        }
        assertTrue("the ready intent was not sent", played);
    }

    @Test
    public void aSongAlreadyInTheCacheIsNotFetchedAgainAndLeavesNoNotification() throws Exception {
        bind();
        String uri = downloadSong(null);
        // Clearing the list means only the second download call's broadcasts are checked.
        broadcasts.clear();

        assertTrue(cache.download(uri, false, false, null));
        waitFor(() -> received("ALREADY_IN_CACHE", null) != null);
        assertEquals(uri, received("ALREADY_IN_CACHE", null).getStringExtra(PKG + "extra.FROM_URI"));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }

    @Test
    public void cacheMapIsLoadedFromItsFileAfterARestart() throws Exception {
        bind();
        String uri = downloadSong(null);
        // The path is kept from before the restart to show that the entry reloaded from disk still
        // points to the same file.
        String path = cache.getCachedPath(uri);

        // The process ends: the services go, and so does the in-memory registry of maps.
        ServiceHost.stopAll();
        // Clearing the registry stands for losing the in-memory maps when the process ends.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        bind();

        // A LOADED broadcast for the shared file shows the map came from its file, not from
        // memory.
        assertNotNull(received("LOADED", "audio_cache.dat"));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, status(uri));
        assertEquals(path, cache.getFilePath(cache.getCacheItem(uri).fileName));
    }

    @Test
    public void deleteRemovesTheFileAndUnmarksTheEntry() throws Exception {
        bind();
        String uri = downloadSong(null);
        File file = new File(cache.getCachedPath(uri));
        assertTrue(file.exists());

        assertTrue(cache.deleteCached(uri));
        waitFor(() -> received("DELETED", null) != null);

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // After deleting, the entry stays in the map but goes back to READY.
        assertEquals(CacheItem.CacheItemStatus.READY, status(uri));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        bind();
        String uri = url("/slow.mp3");
        assertTrue(cache.download(uri, false, false, null));
        // The test waits for both the server's first bytes and the DOWNLOADING status, so the
        // cancel reaches a transfer in progress.
        waitFor(() -> slowStarted.getCount() == 0 && status(uri) == CacheItem.CacheItemStatus.DOWNLOADING);

        cache.cancelDownload(uri);
        waitFor(() -> status(uri) == CacheItem.CacheItemStatus.CANCELLED);
        // The rest of the body is released only after the cancel, so the downloader is still
        // reading when it is stopped.
        slowRelease.countDown();
        // A download in progress is written beside the cached path with a .part suffix, and that
        // file must be gone after the cancel.
        File part = new File(cache.getCachedPath(uri) + ".part");
        waitFor(() -> !part.exists());
        // A short pause and another drain of the looper catch any late status update that would
        // overwrite CANCELLED.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheItemStatus.CANCELLED, status(uri));
        assertFalse(new File(cache.getCachedPath(uri)).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void cancellingTheRunningDownloadLetsTheQueuedOneFinish() throws Exception {
        bind();
        // This collects FileDownloader's own CANCELLED and ERROR broadcasts as "action uri".
        List<String> downloader = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.ACTION_CANCELLED);
        filter.addAction(FileDownloader.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloader.add(intent.getAction() + " " + intent.getStringExtra(FileDownloader.EXTRA_FROM_URI));
            }
        }, filter);
        String slow = url("/slow.mp3");
        String song = url("/song.mp3");
        assertTrue(cache.download(slow, false, false, null));
        waitFor(() -> slowStarted.getCount() == 0 && status(slow) == CacheItem.CacheItemStatus.DOWNLOADING);
        // The song is requested while the slow file is still downloading, so it waits in the queue
        // behind it.
        assertTrue(cache.download(song, false, false, null));

        cache.cancelDownload(slow);
        waitFor(() -> status(slow) == CacheItem.CacheItemStatus.CANCELLED);
        slowRelease.countDown();
        // ServiceHost no longer holding a FileDownloader is taken as the queue having run out.
        waitFor(() -> ServiceHost.get(FileDownloader.class) == null);

        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, status(song));
        assertTrue(cache.isCached(song));
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, status(slow));
        // Exactly one downloader broadcast is expected, the cancel of the slow file; the queued
        // song produces neither a cancel nor an error.
        assertEquals(Arrays.asList(FileDownloader.ACTION_CANCELLED + " " + slow), downloader);
    }

    @Test
    public void aFileBesideTheCurrentOneCanBeLoadedAgain() throws Exception {
        bind();
        // These addresses are never fetched; they only fill the map file.
        String first = url("/first.mp3");
        String second = url("/second.mp3");
        try {
            writeMap(first);
            // LOAD_CACHE names a file other than the current shared one.
            app.startService(new Intent(PKG + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                    .putExtra(PKG + "extra.FILENAME", "Audio408621_cache.dat"));
            waitFor(() -> AudioCacheService.getCacheMap("Audio408621_cache.dat") != null);

            // The file is rewritten with a second entry, so the second load passes only if the
            // file is read again instead of the first map being kept.
            writeMap(first, second);
            app.startService(new Intent(PKG + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                    .putExtra(PKG + "extra.FILENAME", "Audio408621_cache.dat"));
            waitFor(() -> AudioCacheService.getCacheMap("Audio408621_cache.dat").isTracked(second));
        } finally {
            // The second file's registry entry is cleared even if a wait fails, so it cannot carry
            // into another test.
            AudioCacheService.registerCacheMap("Audio408621_cache.dat", null);
        }
    }

    private void writeMap(String... uris) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (String uri : uris) {
            map.setPath(uri, map.createPath(uri));
        }
        // Maps are written to private app storage, the same place the service's map files live in
        // these tests.
        try (FileOutputStream out = app.openFileOutput("Audio408621_cache.dat", Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    @Test
    public void serverErrorAndRefusedTypeEndInError() throws Exception {
        bind();
        // These cover a 404 response and an audio-named address that serves HTML.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String uri = url(path);
            broadcasts.clear();
            assertTrue(cache.download(uri, false, false, null));
            waitFor(() -> status(uri) == CacheItem.CacheItemStatus.ERROR);

            Intent error = received("ERROR", null);
            assertEquals(uri, error.getStringExtra(PKG + "extra.FILE"));
            // The error message must mention the path of the failed address.
            assertTrue(error.getStringExtra(PKG + "extra.ERROR_MESSAGE").contains(path));
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getCachedPath(uri)).exists());
        }
    }

    @Test
    public void aScreensOldCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        String uri = url("/old.mp3");
        // The screen's old file is written before binding, so the loadAndMerge in bind() finds it.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(uri, old.createPath(uri));
        old.setSaved(uri, true);
        old.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
        try (FileOutputStream out = app.openFileOutput("Audio408619_cache.dat", Context.MODE_PRIVATE)) {
            old.writeTo(out);
        }

        bind();
        // bind() waits only for the shared file, so the old file's own LOADED broadcast is awaited
        // separately.
        waitFor(() -> received("LOADED", "Audio408619_cache.dat") != null);

        assertTrue(cache.isCached(uri));
        assertEquals(old.getPath(uri), cache.getCachedPath(uri));
        // The old file is removed after the merge, and this waits until it is gone.
        waitFor(() -> !app.getFileStreamPath("Audio408619_cache.dat").exists());
    }
}
