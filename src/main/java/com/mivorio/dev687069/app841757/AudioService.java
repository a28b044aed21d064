package com.mivorio.dev687069.app841757;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays the playlist a screen hands it, one track at a time, with MediaPlayer. The screens bind
 * it, start it with the actions its getters return (PLAY with the extra TRACK_INDEX) and follow
 * it through its local broadcasts: STATE_CHANGED (STATE, a State name, and PLAYER_TYPE),
 * NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), POSITION_CHANGED (SEEK_POSITION), TRACK_CHANGED
 * and ERROR (ERROR_MESSAGE). At a track's end it moves on by the playlist's order and repeat
 * mode. It keeps the held playlist's playerState in step with its own, for the list rows.
 * The playlist managers tell a running service, from their worker threads, which playlist they
 * have loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Stopped, Playing, Paused }

    private static final String PACKAGE = "com.mivorio.dev687069.app841757.";
    private static final String ACTION = PACKAGE + "audio.action.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String BROADCAST = PACKAGE + "broadcast.";
    /** How often a track that fails is tried in a row before the service gives up on it. */
    private static final int MAX_TRACK_ERRORS = 3;

    private static volatile AudioService running;

    /** Failures of the current track in a row; the screens reset it when they hand over a track. */
    public int trackErrorCount;

    private final IBinder binder = new ServiceBinder<AudioService>(this);

    /** The playlist this service plays, or null. */
    private volatile Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType;
    /** Whether a track tried again after a failure goes on from lastPosition once prepared. */
    private boolean resumeOnPrepared;
    private int lastPosition;
    /** A PLAY of a playlist that a manager is loading for this service: its id, and the track. */
    private volatile String awaitedPlaylistId;
    private volatile Playlist awaitedPlaylist;
    private int awaitedTrackIndex;
    private BroadcastReceiver loadReceiver;

    /**
     * A manager has loaded a playlist from its file: a running service that holds no playlist takes
     * it, so that it can play a track of a playlist that it was not handed; one that waits for that
     * playlist keeps it for the PLAY that waits.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = running;
        if (service != null && service.playlist == null) {
            service.playlist = loaded;
        }
        if (service != null && loaded != null && loaded.id != null
                && loaded.id.equals(service.awaitedPlaylistId)) {
            service.awaitedPlaylist = loaded;
        }
    }

    /**
     * A manager has expanded a playlist anew: a running service that holds a playlist of that id
     * takes the expanded one, at the track it plays, so that it plays on through the new tracks.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = running;
        Playlist held = service != null ? service.playlist : null;
        if (expanded != null && held != null && expanded.id != null && expanded.id.equals(held.id)) {
            int index = expanded.indexOf(service.currentItem);
            if (expanded.isValidIndex(index)) {
                expanded.setCurrentIndex(index);
            }
            service.setPlaylist(expanded);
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
        stopAwaiting();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(playlistId, intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"), load, index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playlist.previous();
            startTrack();
        } else if (getNextAction().equals(action) && playlist != null) {
            playlist.next(Playlist.ChangeSource.MANUAL);
            startTrack();
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the playlist from now on; the one held before shows as stopped. */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist old = playlist;
        if (old != null && old != newPlaylist) {
            old.playerState = State.Stopped;
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playerState = state;
        }
    }

    public void setResumeOnPrepared(boolean resume) {
        resumeOnPrepared = resume;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Whether the track plays by its address rather than from a file on the device. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Whether a track is ready to play: playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The track last started, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in the track in milliseconds, -1 without a prepared track. */
    public int getCurrentPosition() {
        if (!prepared) {
            return -1;
        }
        lastPosition = player.getCurrentPosition();
        return lastPosition;
    }

    /** The track's length in milliseconds, -1 without a prepared track or for a live stream. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            lastPosition = position;
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at the index, or the current one, or else the first in play order. The track
     * that is already playing goes on, and the one paused resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex()
                    : playlist.next(Playlist.ChangeSource.MANUAL);
        }
        playlist.setCurrentIndex(index);
        if (player == null || state == State.Stopped || !AudioItem.equal(playlist.getItem(index), currentItem)) {
            startTrack();
        } else if (state == State.Paused && prepared) {
            player.start();
            setState(State.Playing);
        } else if (state == State.Paused) {
            setState(State.Preparing);
        }
    }

    /** Plays the playlist's current track from its start. */
    private void startTrack() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        trackErrorCount = 0;
        resumeOnPrepared = false;
        lastPosition = 0;
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        prepare(item);
    }

    /** Prepares the track in a new player, which starts once it is prepared. */
    private void prepare(AudioItem item) {
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(State.Preparing);
        try {
            setDataSource(player, item);
            player.prepareAsync();
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        } catch (RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Where a track's audio comes from: an asset through its file descriptor, under the playlist's
     * folder; a track kept in the offline cache from its file; any other track by its address,
     * which streams it.
     */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        streaming = !item.isAsset();
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        String cached = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
        if (cached.length() > 0 && new File(cached).exists()) {
            FileInputStream in = new FileInputStream(cached);
            try {
                player.setDataSource(in.getFD());
            } finally {
                in.close();
            }
            streaming = false;
        } else if (item.isAsset()) {
            String folder = playlist != null ? playlist.folder : null;
            AssetFileDescriptor file = getAssets().openFd(
                    folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            try {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                file.close();
            }
        } else {
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (resumeOnPrepared) {
            resumeOnPrepared = false;
            mp.seekTo(lastPosition);
        }
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.ChangeSource.AUTOMATIC) >= 0) {
            startTrack();
        } else {
            stop();
        }
    }

    /** Tries a failing track again, where it was, while it is meant to play; else stops. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (state != State.Paused && ++trackErrorCount < MAX_TRACK_ERRORS) {
            resumeOnPrepared = lastPosition > 0;
            prepare(currentItem);
        } else {
            releasePlayer();
            setState(State.Stopped);
            send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                    getString(R.string.unable_to_play_track, nowPlayingText)));
        }
        return true;
    }

    private void pause() {
        if (state == State.Playing) {
            lastPosition = player.getCurrentPosition();
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    /** Stops playing; the service ends once no screen is bound to it. */
    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        Playlist held = playlist;
        if (held != null) {
            held.playerState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Plays a track of a playlist that the service does not hold: it fires the manager's load
     * intent, takes the loaded playlist from onPlaylistLoaded and plays the track once the manager
     * broadcasts PLAYLIST_LOADED; the manager's other results end the wait.
     */
    private void awaitPlaylist(String playlistId, String managerPrefix, PendingIntent load, int index) {
        stopAwaiting();
        awaitedPlaylistId = playlistId;
        awaitedTrackIndex = index;
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = awaitedPlaylist;
                if (intent.getAction().endsWith(".PLAYLIST_LOADED") && loaded == null) {
                    return;
                }
                stopAwaiting();
                if (loaded != null) {
                    setPlaylist(loaded);
                    play(awaitedTrackIndex);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(loadReceiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            stopAwaiting();
        }
    }

    private void stopAwaiting() {
        if (loadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        awaitedPlaylistId = null;
        awaitedPlaylist = null;
    }
}
