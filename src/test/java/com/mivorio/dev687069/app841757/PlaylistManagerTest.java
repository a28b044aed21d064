/*
 * Drives the playlist manager services through intents whose actions and extras are named under
 * the package and an Audio<nn> prefix, then checks their result broadcasts and stored status.
 * listen registers a local receiver that collects results into broadcasts. await runs the main
 * looper in 10 ms steps until the wanted action arrives, takes it off the list and fails after
 * about 10 s. Feeds come from StubServer or from serveFeed's own HttpServer on the same port, so a
 * test uses one of them at a time. tearDown releases any blocked feed handler, stops the services
 * and shuts down whichever server ran.
 */
package com.mivorio.dev687069.app841757;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev687069.app841757.stubs.StubServer;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The playlist managers' jobs, started by intent as the screens start them; the podcast feed of
 * the track arrays is served on this machine by the test's own server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by the managers' action, extra and broadcast names; the trailing dot lets
     * names be appended directly.
     */
    private static final String PKG = "com.mivorio.dev687069.app841757.";
    /**
     * Extras are named under the PlaylistManager prefix, for example EXTRA + "FILENAME".
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Start of the episode addresses in the served feed; the expected ones add a number and .mp3,
     * giving episode_01.mp3 and episode_02.mp3.
     */
    private static final String FEED_EPISODE = "http://localhost:8757/files/podcast/episode_0";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Result broadcasts received so far, in arrival order; await removes each one it returns.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Stays closed while a test's feed handler blocks; tearDown opens it so the server thread can
     * finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private StubServer stubs;
    private HttpServer server;

    @After
    public void tearDown() {
        // Opened first, so a handler blocked in awaitRelease returns instead of holding its thread
        // for up to 20 s.
        release.countDown();
        ServiceHost.stopAll();
        if (stubs != null) {
            stubs.stop();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void expandTurnsTheFeedIntoItsEpisodesAndSavesThem() throws Exception {
        stubs = StubServer.start();
        // The receiver is registered before the service starts, so no result can arrive unseen.
        listen("408619");
        // EXPAND works on the playlist already handed to the manager; the 408619 manager keeps it
        // as its shared playlist.
        Audio408619_PlaylistManager.setSharedPlaylist(seed("408619"));
        app.startService(expand("408619", Audio408619_PlaylistManager.class));

        await("408619", "PLAYLIST_EXPANDED");
        Playlist expanded = Audio408619_PlaylistManager.getSharedPlaylist();
        // Expected order: the local track stays as given, the feed becomes its two episodes with
        // their titles and descriptions, then comes the remote track, and the live stream ends the
        // list, five items in all.
        assertEquals("morning_chime.mp3", expanded.getItemUri(0));
        assertEquals(FEED_EPISODE + "1.mp3", expanded.getItemUri(1));
        assertEquals("Episode 1: Tuning forks", expanded.getItem(1).title);
        assertEquals("How a tuning fork rings", expanded.getItem(1).description);
        assertEquals(FEED_EPISODE + "2.mp3", expanded.getItemUri(2));
        assertEquals("http://localhost:8757/files/tracks/evening_bells.mp3", expanded.getItemUri(3));
        assertTrue(expanded.getItem(4).type.isLiveStream());
        assertEquals(5, expanded.size());
        // The folder is the seed's path, unchanged.
        assertEquals("Audio408619/playlist_841757_687069_408619", expanded.folder);
        // expand() sets SAVE_AFTER_EXPANDING, so a save follows the expansion and its status is
        // stored.
        await("408619", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio408619_PlaylistManager.readStatus(app));
    }

    @Test
    public void eachManagerHandsItsExpandedPlaylistToTheServiceThatPlaysIt() throws Exception {
        stubs = StubServer.start();
        // create() sets the service up without starting it; finally destroys it so later tests
        // don't share it.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // Every manager is seeded before the loop: 408619 holds a shared playlist, and the others
        // hold a current one.
        Audio408617_PlaylistManager.setCurrentPlaylist(seed("408617"));
        Audio408619_PlaylistManager.setSharedPlaylist(seed("408619"));
        Audio408621_PlaylistManager.setCurrentPlaylist(seed("408621"));
        Audio408623_PlaylistManager.setCurrentPlaylist(seed("408623"));
        Audio408624_PlaylistManager.setCurrentPlaylist(seed("408624"));
        try {
            for (Class<?> manager : new Class<?>[] {Audio408617_PlaylistManager.class, Audio408619_PlaylistManager.class,
                    Audio408621_PlaylistManager.class, Audio408623_PlaylistManager.class,
                    Audio408624_PlaylistManager.class}) {
                // Characters 5 to 10 of the class name, so Audio408617_PlaylistManager gives
                // 408617.
                String nn = manager.getSimpleName().substring(5, 11);
                listen(nn);
                Playlist playing = seed(nn);
                // The service first gets a different playlist, so the checks below can see the
                // manager replace it.
                player.get().setPlaylist(playing);
                app.startService(expand(nn, manager));

                await(nn, "PLAYLIST_EXPANDED");
                Playlist held = player.get().getPlaylist();
                // The service must now hold a new playlist carrying the manager's id, with at
                // least as many tracks as the files array lists.
                assertNotSame(nn, playing, held);
                assertEquals(nn, PKG + "Audio" + nn, held.id);
                assertTrue(nn, held.size() >= app.getResources().getStringArray(array("Audio" + nn + "_track_files")).length);
            }
        } finally {
            player.destroy();
        }
    }

    @Test
    public void loadHandsOverTheSavedTracks() throws Exception {
        // No server runs here: the playlist is built straight from the arrays, saved, then loaded
        // back.
        listen("408617");
        Playlist saved = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio408617_track_files,
                R.array.Audio408617_track_titles, R.array.Audio408617_track_descriptions,
                R.array.Audio408617_track_types).build();
        // A non-zero current index checks that the position survives the save and the load.
        saved.setCurrentIndex(2);
        Audio408617_PlaylistManager.setCurrentPlaylist(saved);
        app.startService(new Intent(PKG + "Audio408617.PlaylistManager.action.SAVE", null, app,
                Audio408617_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "Audio408617_playlist.json"));
        await("408617", "PLAYLIST_SAVED");

        // The max age is a day (86400000 ms), far above the file's age, so the load must find the
        // file fresh.
        app.startService(load("408617", Audio408617_PlaylistManager.class, 86400000L));
        await("408617", "PLAYLIST_LOADED");
        Playlist loaded = Audio408617_PlaylistManager.getCurrentPlaylist();
        // The load builds a new Playlist rather than handing back the saved object; tracks and
        // index must still match.
        assertNotSame(saved, loaded);
        assertTrue(loaded.hasSameTracks(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(PlaylistStatus.FRESH, Audio408617_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        listen("408621");
        // This test saves no file under that name, so LOAD must report NOT_FOUND both in the
        // broadcast and in the stored status.
        app.startService(load("408621", Audio408621_PlaylistManager.class, 86400000L));

        Intent notLoaded = await("408621", "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio408621_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        // The handler signals that the feed was asked for and then blocks, which keeps the
        // expansion running while CANCEL is sent.
        serveFeed(exchange -> {
            asked.countDown();
            awaitRelease();
        });
        listen("408624");
        Audio408624_PlaylistManager.setCurrentPlaylist(seed("408624"));
        app.startService(expand("408624", Audio408624_PlaylistManager.class));
        // Waiting for the request makes sure CANCEL arrives during the expansion, not before it
        // starts.
        idleUntil(() -> asked.getCount() == 0);

        app.startService(new Intent(PKG + "Audio408624.PlaylistManager.action.CANCEL", null, app,
                Audio408624_PlaylistManager.class));
        // Cancelling reports ERROR with CANCELLED_EXPANDING; no PLAYLIST_EXPANDED may have come
        // in.
        Intent error = await("408624", "ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertFalse(received("PLAYLIST_EXPANDED"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio408624_PlaylistManager.getStoredStatus(app));
    }

    @Test
    public void aFeedThatCannotBeFetchedEndsInErrorExpanding() throws Exception {
        // No server runs in this test, so fetching the feed can't connect.
        listen("408619");
        Audio408619_PlaylistManager.setSharedPlaylist(seed("408619"));
        app.startService(expand("408619", Audio408619_PlaylistManager.class));

        Intent error = await("408619", "ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio408619_PlaylistManager.readStatus(app));
    }

    @Test
    public void aFeedThatCannotBeParsedEndsInErrorExpanding() throws Exception {
        serveFeed(exchange -> {
            // A body cut off inside an element can't be parsed as XML.
            byte[] body = "<rss><channel><item><title>Cut off".getBytes(StandardCharsets.UTF_8);
            // The full length is sent first, so the fetch succeeds and the failure comes from
            // parsing, not from the connection.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        listen("408624");
        Audio408624_PlaylistManager.setCurrentPlaylist(seed("408624"));
        app.startService(expand("408624", Audio408624_PlaylistManager.class));

        Intent error = await("408624", "ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertFalse(received("PLAYLIST_EXPANDED"));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        listen("408623");
        Audio408623_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(app).addTracks(app,
                R.array.Audio408623_track_files, R.array.Audio408623_track_titles,
                R.array.Audio408623_track_descriptions, R.array.Audio408623_track_types).build());
        app.startService(new Intent(PKG + "Audio408623.PlaylistManager.action.SAVE", null, app,
                Audio408623_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "Audio408623_playlist.json"));
        await("408623", "PLAYLIST_SAVED");
        // Sleeping 50 ms makes the saved file older than the 20 ms max age used next.
        Thread.sleep(50);

        // The same file is loaded twice: with a 20 ms max age it is STALE, and with a one minute
        // max age it loads as FRESH, so the stale load left the file in place.
        app.startService(load("408623", Audio408623_PlaylistManager.class, 20L));
        Intent notLoaded = await("408623", "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio408623_PlaylistManager.getStatus(app));
        app.startService(load("408623", Audio408623_PlaylistManager.class, 60000L));
        await("408623", "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, Audio408623_PlaylistManager.getStatus(app));
    }

    /** The partly built playlist a screen hands its manager before EXPAND. */
    private Playlist seed(String nn) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // For 408619 this gives Audio408619/playlist_841757_687069_408619, the folder the
        // expansion test expects back.
        expander.path = "Audio" + nn + "/playlist_841757_687069_" + nn;
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.id = PKG + "Audio" + nn;
        // Only path, advance mode and id are set, and no tracks are added; the expansion tests
        // expect EXPAND to fill them from the arrays.
        return expander.build();
    }

    private Intent expand(String nn, Class<?> manager) {
        // The action and the four track arrays, passed by resource id, all follow the Audio<nn>
        // naming, so one builder serves every manager.
        return new Intent(PKG + "Audio" + nn + ".PlaylistManager.action.EXPAND", null, app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", array("Audio" + nn + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("Audio" + nn + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("Audio" + nn + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("Audio" + nn + "_track_types"))
                .putExtra(EXTRA + "FILENAME", "Audio" + nn + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(String nn, Class<?> manager, long maxAgeMillis) {
        return new Intent(PKG + "Audio" + nn + ".PlaylistManager.action.LOAD", null, app, manager)
                .putExtra(EXTRA + "FILENAME", "Audio" + nn + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private int array(String name) {
        // Looks the array up by name, so one helper serves all five managers; an unknown name
        // gives 0.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /** Catches the manager's result broadcasts. */
    private void listen(String nn) {
        // One filter covers all five results of the manager for nn.
        IntentFilter filter = new IntentFilter();
        for (String result : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PKG + "Audio" + nn + ".PlaylistManager.broadcast." + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every result goes into one list; await and received pick them out by action.
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Serves the track arrays' feed address from a server of the test's own. */
    private void serveFeed(HttpHandler feed) throws IOException {
        // Binds StubServer's port, so the manager finds its feed at the same address; StubServer
        // can't run at the same time, because the port would already be taken.
        server = HttpServer.create(new InetSocketAddress("localhost", StubServer.PORT), 0);
        server.createContext("/podcast/feed.xml", feed);
        server.start();
    }

    private void awaitRelease() {
        try {
            // Waits at most 20 s, so a test that never releases the latch doesn't hold the server
            // thread forever.
            release.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean received(String result) {
        for (Intent intent : broadcasts) {
            // Only the end of the action is compared, so a result from any manager counts.
            if (intent.getAction().endsWith(".broadcast." + result)) {
                return true;
            }
        }
        return false;
    }

    /** The first broadcast of that result from the manager, once it has come. */
    private Intent await(String nn, String result) throws InterruptedException {
        String action = PKG + "Audio" + nn + ".PlaylistManager.broadcast." + result;
        // idleUntil runs the main looper between checks, which is where LocalBroadcastManager
        // delivers the results.
        idleUntil(() -> broadcasts.stream().anyMatch(intent -> intent.getAction().equals(action)));
        Intent found = broadcasts.stream().filter(intent -> intent.getAction().equals(action)).findFirst().get();
        // Once removed, a second await for the same result waits for a new broadcast.
        broadcasts.remove(found);
        return found;
    }

    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Checks every 10 ms and fails once 10000 ms pass without the condition holding; each wait
        // also idles the main looper, so posted work and broadcasts run.
        for (int waited = 0; !condition.getAsBoolean(); waited += 10) {
            assertTrue("timed out", waited < 10000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
