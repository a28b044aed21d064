package com.mivorio.dev687069.app841757;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the app's playlists. So far it holds only what the playlist managers need: they tell a
 * running service, from their worker threads, which playlist they have loaded or expanded.
 */
public class AudioService extends Service {

    public enum State { Preparing, Stopped, Playing, Paused }

    private static volatile AudioService running;

    /** The playlist this service plays, or null. */
    private volatile Playlist playlist;

    /**
     * A manager has loaded a playlist from its file: a running service that holds no playlist takes
     * it, so that it can play a track of a playlist that it was not handed.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = running;
        if (service != null && service.playlist == null) {
            service.playlist = loaded;
        }
    }

    /**
     * A manager has expanded a playlist anew: a running service that holds that very playlist lets
     * it go, so that the screen, which counts a service without a playlist as playing its own, hands
     * it the expanded one.
     */
    static void onPlaylistExpanded(Playlist source) {
        AudioService service = running;
        if (service != null && source != null && source.isEqualTo(service.playlist)) {
            service.playlist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
