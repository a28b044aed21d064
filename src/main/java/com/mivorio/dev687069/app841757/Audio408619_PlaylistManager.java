/*
 * Runs playlist LOAD, EXPAND and SAVE requests as an IntentService, so onHandleIntent takes them
 * one at a time on a worker thread. CANCEL is handled earlier, in onStartCommand on the main
 * thread, where it sets flags that the worker checks after each step. Every status change goes
 * both to a field and to SharedPreferences, so the static readers can report progress without a
 * running service. Results go out as local broadcasts. The static sharedPlaylist holds the last
 * loaded or expanded playlist, and EXPAND and SAVE act on it, so a LOAD or setSharedPlaylist must
 * come first.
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

public class Audio408619_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance. Successful LOAD and EXPAND runs set it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy set its state on the main thread while the
     * worker uses it. savePlaylist also puts a saving loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in a field so a CANCEL or onDestroy can stop an expansion while it runs.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the persisted value. Its name is sent as the STATUS extra in error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent. Nothing here clears it, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    
    public Audio408619_PlaylistManager() {
        super("Audio408619_PlaylistManager");
        // The in-memory status starts as UNKNOWN. Nothing is written to preferences until the
        // first setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Returns the loaded playlist or null. It leaves the status FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or unchanged when the read was cancelled.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            playlist = null;
        }
        else {
            try {
                // The time is read before loading, so the time spent reading is not counted in the
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // A cancelled read returns null without touching the status, so it stays LOADING
                // as set by the caller. A failed read is ERROR_LOADING.
                if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    return null;
                }
                // Example: with the default 86400000 ms and a file stamped 90000000 ms before the
                // read began, age is greater than the limit and the result is STALE. A
                // maxAgeMillis of 0, as createLoadIntent sends, skips this check.
                final long age = currentTimeMillis - this.loader.timestamp;
                // a positive maximum age rejects playlists older than it (or dated in the future)
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is stored and AudioService is told before returning. onHandleIntent can
                // still turn this into CANCELLED_LOADING afterwards.
                playlist = this.loader.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return playlist;
    }
    
    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the saver set by savePlaylist, so it is not marked
        // cancelled here.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev687069.app841757.Audio408619.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so readers see the request as
                // in progress.
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME");
                // When the extra is absent the maximum age is one day (86400000 ms).
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name fails at once. broadcastError leaves out a null filename
                // but includes an empty one.
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
                else {
                    final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after the load returns and overrides any result,
                    // including a FRESH playlist. A cancelled expander left from an earlier EXPAND
                    // in this instance also counts.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev687069.app841757.Audio408619.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers calling getSharedPlaylist see the new one.
                            Audio408619_PlaylistManager.sharedPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev687069.app841757.Audio408619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Cancelled loads are caught above, so the status sent here is STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if ("com.mivorio.dev687069.app841757.Audio408619.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a playlist already published by LOAD or setSharedPlaylist. Without
                // one it ends ERROR_EXPANDING, and the broadcast has only the status.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist sharedPlaylist = getSharedPlaylist();
                if (sharedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
                else {
                    final String playlistId = sharedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing. All four are
                    // looked up with getStringArray below.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME");
                    int saveAfterExpanding;
                    // An empty filename turns saving off whatever the flag says. A null filename
                    // does not, so savePlaylist later rejects it with ERROR_SAVING.
                    if ("".equals(fileName)) {
                        saveAfterExpanding = 0;
                    }
                    else {
                        saveAfterExpanding = (intent.getBooleanExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0);
                    }
                    Playlist expand = null;
                    // An earlier CANCEL in this instance stops the run before any expansion work,
                    // and the error carries the playlist id.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sharedPlaylist.id);
                        expand = null;
                        return;
                    }
                    else if (sharedPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander copies subtitle, image URL, title and description from
                            // the shared playlist before expand runs on the four resource arrays.
                            this.expander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.subtitle = sharedPlaylist.subtitle;
                                this.expander.imageUrl = sharedPlaylist.imageUrl;
                                this.expander.title = sharedPlaylist.title;
                                this.expander.description = sharedPlaylist.description;
                                expand = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over a non-null result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expand != null) {
                        // The order is: EXPANDED is stored, AudioService is told, the shared
                        // playlist is replaced and broadcast, then the optional save runs. The
                        // save therefore writes the expanded playlist, and it moves the stored
                        // status on to SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expand);
                        if (expand != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev687069.app841757.Audio408619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio408619_PlaylistManager.sharedPlaylist = expand;
                            expandedIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.PLAYLIST_ID", expand.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding != 0) {
                            this.savePlaylist(expand, fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            }
            else if ("com.mivorio.dev687069.app841757.Audio408619.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is currently shared. savePlaylist rejects a null
                // playlist or a missing filename.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getSharedPlaylist(), intent.getStringExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.mivorio.dev687069.app841757.Audio408619.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.mivorio.dev687069.app841757.Audio408619.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels again any loader or expander
            // that is still running or pending.
            this.stopSelf();
        }
        // CANCEL is still passed on and queued, and onHandleIntent does no work for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Creates a new loader around the playlist and stores it in the loader field. This is why
     * onDestroy skips cancelling while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        // SAVING is set again here because the EXPAND path calls this directly, without the SAVE
        // branch's earlier status.
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            // SAVED and the broadcast happen only if save returns without an IOException.
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev687069.app841757.Audio408619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }
    
    /**
     * The current status name is always included. Callers set the status just before calling this,
     * so receivers can tell the kind of failure. Filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev687069.app841757.Audio408619.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast path can use this
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Sets the maximum age to 0, which turns off the staleness check that would otherwise use the
     * one-day default.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.mivorio.dev687069.app841757.Audio408619.PlaylistManager.action.LOAD", null, context, Audio408619_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * These checks read the persisted status and not the instance field, so any component can call
     * them through a ContextWrapper.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getSharedPlaylist() {
        return Audio408619_PlaylistManager.sharedPlaylist;
    }
    
    static void setSharedPlaylist(final Playlist sharedPlaylist) {
        Audio408619_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }
    
    // the last status is persisted so other components can query it
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Returns UNKNOWN when the key is absent. A stored name is turned back into a constant
        // with valueOf, and setStatus writes only name() values.
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev687069.app841757.Audio408619.PlaylistManager", 0);
        PlaylistStatus valueOf = unknown;
        if (sharedPreferences != null) {
            valueOf = unknown;
            if (sharedPreferences.contains("STATUS")) {
                valueOf = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return valueOf;
    }
    
    /**
     * The field is updated first, then preferences. commit() writes synchronously, so a readStatus
     * right after this sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev687069.app841757.Audio408619.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Action and broadcast strings start with this prefix. Extra keys use a shorter prefix without
     * the Audio408619 part, so it cannot build them.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev687069.app841757.Audio408619.PlaylistManager.";
    }
}
