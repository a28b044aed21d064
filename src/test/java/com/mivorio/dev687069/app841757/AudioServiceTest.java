package com.mivorio.dev687069.app841757;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AudioService as the screens drive it: bound, handed a playlist, started with its actions, and
 * followed through its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PKG = "com.mivorio.dev687069.app841757.";
    private static final String EXTRA = PKG + "extra.";
    private static final String[] FILES = {"low_hum.mp3", "http://localhost:8757/files/tracks/night_drone.mp3",
            PlayerHost.STREAM};
    private static final String[] TITLES = {"Low hum", "Night drone", "Mivorio Radio"};
    private static final String[] TYPES = {"asset", "remote_file", "live_stream"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private AudioService service;

    @After
    public void tearDown() {
        ServiceHost.stopAll();
    }

    @Before
    public void bind() throws Exception {
        PlayerHost.install();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extra = intent.getStringExtra(EXTRA + "STATE") + intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT")
                        + intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                heard.add(intent.getAction().substring((PKG + "broadcast.").length()) + " " + extra.replace("null", ""));
            }
        }, filter);
        app.bindService(new Intent(PKG + "audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle(0);
    }

    @Test
    public void playsAnAssetByItsDescriptorAndAStreamByItsAddress() {
        Playlist playlist = playlist(3);
        play(playlist, 0);
        assertEquals(Arrays.asList("TRACK_CHANGED ", "NOW_PLAYING_TEXT_CHANGED Low hum",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard);
        assertEquals(AudioService.State.Playing, playlist.playerState);
        assertFalse(service.isStreaming());
        idle(600);
        send(service.getPauseAction());
        idle(600);
        assertEquals(600, service.getCurrentPosition());
        heard.clear();
        play(playlist, 0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), heard);
        send(service.getStopAction());
        assertEquals(AudioService.State.Stopped, playlist.playerState);
        assertEquals(-1, service.getCurrentPosition());

        play(playlist, 2);
        idle(3600000);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Mivorio Radio", service.getNowPlayingText());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        Playlist playlist = playlist(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.setCurrentIndex(0);
        List<Integer> order = Arrays.asList(0, playlist.next(Playlist.ChangeSource.MANUAL),
                playlist.next(Playlist.ChangeSource.MANUAL));
        play(playlist, 0);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction());
            played.add(playlist.getCurrentIndex());
        }
        send(service.getPreviousAction());
        played.add(playlist.getCurrentIndex());
        assertEquals(Arrays.asList(order.get(1), order.get(2), 0, order.get(2)), played);
        assertTrue(service.getCurrentItem().isSameAs(playlist.getItem(order.get(2))));
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void aTrackEndMovesOnByTheRepeatMode() {
        Playlist playlist = playlist(2);
        // Off: the end of a track plays the next one, the end of the last one stops.
        play(playlist, 0);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        finishTrack();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(1, playlist.getCurrentIndex());
        // All tracks: the end of the last one plays the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(playlist, 1);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        // One track: the track plays again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        heard.clear();
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("TRACK_CHANGED ", heard.get(0));
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void playsATrackOfAPlaylistItLoadsThroughItsManager() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).addTracks(app,
                R.array.Audio408617_track_files, R.array.Audio408617_track_titles,
                R.array.Audio408617_track_descriptions, R.array.Audio408617_track_types);
        expander.id = PKG + "Audio408617";
        expander.path = "Audio408617/playlist_841757_687069_408617";
        new Playlist.PlaylistLoader(expander.build()).save(app, "Audio408617_playlist.json");
        play(playlist(3), 0);

        Intent load = Audio408617_PlaylistManager.createLoadIntent(app, "Audio408617_playlist.json");
        app.startService(new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", PKG + "Audio408617")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio408617_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        for (int waited = 0; !"Evening bells".equals(service.getNowPlayingText()); waited += 10) {
            assertTrue("timed out", waited < 10000);
            Thread.sleep(10);
            idle(0);
        }
        assertEquals(PKG + "Audio408617", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnError() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "Test");
        Playlist playlist = expander.expand(new String[] {"http://localhost:8757/files/none.mp3"},
                new String[] {"None"}, new String[] {""}, new String[] {"remote_file"}).build();
        play(playlist, 0);
        assertEquals("ERROR Unable to play None", heard.get(heard.size() - 1));
        assertEquals(AudioService.State.Stopped, playlist.playerState);
    }

    /** The first tracks of the pool, in the asset folder of Audio408621. */
    private static Playlist playlist(int count) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "Test");
        expander.path = "Audio408621/playlist_841757_687069_408621";
        return expander.expand(Arrays.copyOf(FILES, count), Arrays.copyOf(TITLES, count),
                Arrays.copyOf(TITLES, count), Arrays.copyOf(TYPES, count)).build();
    }

    /** Hands the playlist over and plays the track, as a tap on its row does. */
    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        service.trackErrorCount = 0;
        service.setResumeOnPrepared(false);
        app.startService(new Intent(service.getPlayAction(), null, app, service.getClass())
                .putExtra(EXTRA + "TRACK_INDEX", index));
        idle(0);
    }

    private void send(String action) {
        app.startService(new Intent(action, null, app, service.getClass()));
        idle(0);
    }

    private void finishTrack() {
        idle(service.getDuration() - service.getCurrentPosition());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
