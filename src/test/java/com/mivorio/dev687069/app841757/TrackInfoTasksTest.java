/*
 * Runs the app's track-info tasks under Robolectric against the local stub server, started fresh
 * for each test and stopped after it. Every listener and callback call is appended to calls in
 * arrival order, so each test checks the whole sequence with one assertion.
 */
package com.mivorio.dev687069.app841757;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.mivorio.dev687069.app841757.stubs.StreamServer;
import com.mivorio.dev687069.app841757.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Port and path match StubServer.PORT and the /stream context where StreamServer is
     * registered.
     */
    private static final String STREAM = "http://localhost:8757/stream";

    /**
     * Errors become "text code" strings and track info "artist, album, year", so one list equality
     * checks values and order.
     */
    private final List<Object> calls = new ArrayList<Object>();
    private final MetadataFetchTask.ItemListener listener = new MetadataFetchTask.ItemListener() {
        @Override
        public void onLoaded(LoadResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String text, int code) {
            calls.add(text + " " + code);
        }
    };
    private final TrackInfoCallback callback = info -> calls.add(
            info == null ? null : info.artist + ", " + info.album + ", " + info.year);
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * get returns when the background work ends, but results reach the listener only once the main
     * looper runs what the task posted.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamGivesTheStatusOfItsServer() throws Exception {
        // Reading a byte means StreamServer has joined this client, so the status page counts one
        // current, peak and unique listener.
        InputStream listening = new URL(STREAM).openStream();
        assertTrue(listening.read() >= 0);
        finish(new MetadataFetchTask(listener).execute(STREAM));
        LoadResult r = (LoadResult) calls.get(0);
        assertEquals("1,1,1," + StreamServer.MAX_LISTENERS + ",1,32,Tone A440", r.currentListeners + ","
                + r.status + "," + r.peakListeners + "," + r.maxListeners + "," + r.uniqueListeners + ","
                + r.bitrate + "," + r.getSongTitle());
        assertEquals(1, calls.size());
        listening.close();
    }

    @Test
    public void streamWithoutStatusPageGivesErrorAndEmptyResult() throws Exception {
        // No page at all, then a server that answers with its audio.
        finish(new MetadataFetchTask(listener).execute("http://localhost:8757/none"));
        finish(new MetadataFetchTask(listener).execute(STREAM + "/;"));
        // Each failing address is expected to give onError first and then an empty result, so the
        // listener hears from it twice.
        assertEquals(Arrays.asList("http://localhost:8757/none -1", LoadResult.empty(),
                STREAM + "/; -3", LoadResult.empty()), calls);
    }

    @Test
    public void tagsOfAssetAndRemoteFile() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        // The shadow looks metadata up by DataSource, so the key is built from the asset's own
        // descriptor with the same offset and length, 0 and 0.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String remote = "http://localhost:8757/files/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Blue");
        // Setting the data source for this address throws, for which the test expects the callback
        // to get null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote + "x"),
                new IllegalArgumentException("unreadable"));
        finish(new AssetMetadataTask(callback).execute(asset));
        finish(new StreamMetadataTask(callback).execute(remote));
        finish(new StreamMetadataTask(callback).execute(remote + "x"));
        // Keys not added come back as null, and concatenation prints them as "null".
        assertEquals(Arrays.asList("Ann, null, 1999", "null, Blue, null", null), calls);
    }

    @Test
    public void cancelledTaskCallsBackNothing() throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.execute(STREAM + "/;");
        task.cancel(true);
        // SERIAL_EXECUTOR runs one task at a time in order, so when this countdown runs the
        // cancelled task's background step has ended.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }
}
