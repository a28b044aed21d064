/*
 * An IntentService that loads, expands and saves playlists on its worker thread. Each step records
 * a PlaylistStatus both in a field and in SharedPreferences, and results are announced through
 * LocalBroadcastManager. LOAD reads a file through Playlist.PlaylistLoader and can reject it as
 * stale; EXPAND rebuilds the static currentPlaylist from four string-array resources with
 * Playlist.PlaylistExpander and may then save it; SAVE writes currentPlaylist. CANCEL is acted on
 * in onStartCommand, on the main thread, by marking the volatile loader and expander that the
 * worker checks. Static helpers let other components read the stored status and the current
 * playlist.
 */
package com.mivorio.dev687069.app841757;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio408617_PlaylistManager extends IntentService {

    public Audio408617_PlaylistManager() {
        super("Audio408617_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check, which runs only for positive ages. Intents
     * that lack this extra get a default of 86400000 ms, one day, in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent("com.mivorio.dev687069.app841757.Audio408617.PlaylistManager.action.LOAD", null, ctx, Audio408617_PlaylistManager.class);
        i.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when the load is cancelled or fails, when the data is too old, or when the file
     * is missing, and sets the matching status for each case except cancel. On success it sets
     * FRESH and hands the playlist to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // On cancel, the status is left as the caller set it; a failure is ERROR_LOADING.
                if (this.loader.isFailed()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    return null;
                }
                if (maxAge > 0) {
                    long age = now - this.loader.timestamp;
                    // Example: maxAge 86400000 and a timestamp two days old give age 172800000,
                    // which marks the data STALE. A timestamp in the future gives a negative age
                    // and is also treated as stale.
                    if (age < 0 || age > maxAge) {
                        saveStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = this.loader.toPlaylist(this);
                saveStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                saveStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev687069.app841757.Audio408617.PlaylistManager", 0);
        if (prefs == null || !prefs.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev687069.app841757.Audio408617.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast. A
     * successful write yields SAVED and a PLAYLIST_SAVED broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        saveStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            saveStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev687069.app841757.Audio408617.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field copy lets broadcasts report the latest status. commit writes synchronously, so
     * readStatus in other components sees the new value once this returns.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev687069.app841757.Audio408617.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status name; filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev687069.app841757.Audio408617.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so it must be created before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled when the service is
        // destroyed, unless the status is SAVING.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if ("com.mivorio.dev687069.app841757.Audio408617.PlaylistManager.action.LOAD".equals(intent.getAction())) {
            saveStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME");
            // A missing max-age extra defaults to one day.
            long maxAge = intent.getLongExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                saveStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after the load finishes and takes precedence over both
            // success and failure.
            if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                saveStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.mivorio.dev687069.app841757.Audio408617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            } else {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev687069.app841757.Audio408617.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // A successful load replaces the shared playlist before the PLAYLIST_LOADED
                    // broadcast goes out.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
            }
        } else if ("com.mivorio.dev687069.app841757.Audio408617.PlaylistManager.action.EXPAND".equals(intent.getAction())) {
            saveStatus(PlaylistStatus.EXPANDING);
            Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist != null) {
                Playlist newPlaylist = null;
                String playlistId = oldPlaylist.id;
                int filesResId = intent.getIntExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME");
                // Saving after expansion is requested only when the filename is not the empty
                // string. A null filename passes this test and then ends in ERROR_SAVING inside
                // savePlaylist.
                boolean saveAfterExpanding = !"".equals(saveFilename) ? intent.getBooleanExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                // A cancel that arrived before expansion started stops the work here, before any
                // resources are read.
                if (this.cancelled) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Title, subtitle, image and description carry over from the old
                            // playlist before the expander builds the new one.
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.subtitle = oldPlaylist.subtitle;
                            playlistExpander.imageUrl = oldPlaylist.imageUrl;
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.title = oldPlaylist.title;
                            newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // If getResources returned null, expander stays unset and newPlaylist stays null,
                // so this path ends in ERROR_EXPANDING.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (newPlaylist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        // The service is handed the expanded playlist before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev687069.app841757.Audio408617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, saveFilename);
                            return;
                        }
                        return;
                    }
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                // A cancelled expander yields CANCELLED_EXPANDING, using the id captured before
                // expansion began.
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Expanding with no current playlist is reported as an error without a playlist id.
            saveStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        } else if ("com.mivorio.dev687069.app841757.Audio408617.PlaylistManager.action.SAVE".equals(intent.getAction())) {
            // SAVING is set here and again inside savePlaylist, unless that method rejects its
            // inputs first.
            saveStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev687069.app841757.Audio408617.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // IntentService runs queued intents one at a time, so CANCEL is handled here on the
            // main thread, where it can reach the job in progress. The intent is still passed to
            // super and queued, and onHandleIntent then does nothing with it.
            if ("com.mivorio.dev687069.app841757.Audio408617.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while the worker thread reads them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance. It is set by a successful load or
     * expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
}
