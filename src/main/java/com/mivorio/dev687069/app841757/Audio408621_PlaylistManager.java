/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the Intent's action. Each step records its progress through setStatus, both
 * in a field and in SharedPreferences, so the static is… helpers can read it from any
 * ContextWrapper. Results go out as local broadcasts that carry the file name, playlist id or
 * status name. Load and expand replace the static current playlist, and expand and save read it,
 * so those two need an earlier load or setCurrentPlaylist. Cancel requests are caught in
 * onStartCommand, which sets a flag and cancels the active loader or expander.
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

public class Audio408621_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file that holds only the persisted status, under PREF_STATUS.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev687069.app841757.Audio408621.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev687069.app841757.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev687069.app841757.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev687069.app841757.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev687069.app841757.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev687069.app841757.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRS_RES_ID = "com.mivorio.dev687069.app841757.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID = "com.mivorio.dev687069.app841757.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev687069.app841757.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast read this
     * field, so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader from the latest load or save; volatile because onStartCommand and onDestroy run on
     * the main thread and mark it cancelled while onHandleIntent may be using it on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance and the static getters can read it
     * without one.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist skip the age check; the
     * one-day default applies only when the extra is absent.
     */
    static Intent makeLoadIntent(Context context, String fileName) {
        Intent intent= new Intent(ACTION_LOAD, null, context, Audio408621_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader itself
     * cancelled or failed. A cancel sets no status here, so the status stays LOADING; a failure
     * is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result= null;
        fileStore= new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // The time is taken before loading, so age is measured from when the load started.
                long now= System.currentTimeMillis();
                fileStore.load(this, fileName);
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    // Example: with the default max age of 86400000, a timestamp 3600000 ms old is
                    // fresh. A timestamp in the future gives a negative age, which also counts as
                    // stale.
                    long age= now - fileStore.timestamp;
                    if (maxAgeMillis > 0) {
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    result= fileStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist before onHandleIntent checks for a cancel or
                    // broadcasts, so it may see a playlist that is then reported as cancelled.
                    AudioService.onPlaylistLoaded(result);
                } else if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    /**
     * Returns UNKNOWN when no status was ever written. The stored string always comes from
     * setStatus as an enum name, so valueOf matches it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result= PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            result= PlaylistStatus.valueOf(
                    sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist= p;
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null ||
            fileName == null ||
            "".equals(fileName)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader running, so a save is not
        // interrupted by the service stopping.
        setStatus(PlaylistStatus.SAVING);
        // The loader is rebuilt around the playlist to save, replacing any loader left from a
        // load.
        fileStore= new Playlist.PlaylistLoader(playlist);
        if (fileStore != null) {
            try {
                fileStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // broadcast Intent indicating that playlist was saved
                Intent intent = new Intent(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void setStatus(PlaylistStatus s) {
        status= s;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor= sp.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, s.name());
                // commit writes synchronously, so the static status readers see the new value as
                // soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Filename and id extras are added only when non-null; the status extra is always present.
     */
    private void broadcastError(String fileName, String currentId) {
        Intent intent = new Intent(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (currentId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These status checks read the persisted value, not the field, so they work without a running
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s= readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s= readStatus(context);
        return s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s= readStatus(context);
        return s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING;
    }

    /**
     * The action and broadcast constants begin with this prefix; the extra keys use a different
     * one.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev687069.app841757.Audio408621.PlaylistManager" + ".";
    }

    public Audio408621_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio408621_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs,
        // which the service lifecycle ensures.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled; any running or pending expander is always
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is validated, so an empty name moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String fileName= intent.getStringExtra(EXTRA_FILENAME);
                long maxAge= intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_PLAYLIST_MAX_AGE);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist p= loadPlaylist(fileName, maxAge);

                // A cancel from the flag, the loader or an expander left from an earlier expand
                // overrides the result, even a loaded playlist whose status is already FRESH.
                if (cancelled ||
                        (fileStore != null && fileStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (p != null) {
                    // broadcast Intent indicating that playlist was loaded
                    Intent broadcastLoaded = new Intent(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    setCurrentPlaylist(p);
                    broadcastLoaded.putExtra(EXTRA_FILENAME, fileName);
                    broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(broadcastLoaded);
                } else {
                    // broadcast Intent indicating that playlist was NOT loaded
                    Intent broadcastNotLoaded= new Intent(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    broadcastNotLoaded.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist currentPl= Audio408621_PlaylistManager.getCurrentPlaylist();
                if (currentPl != null) {
                    final String currentId= currentPl.id;
                    int filesResId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId= intent.getIntExtra(EXTRA_DESCRS_RES_ID, 0);
                    int typesResId= intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                    String fileName= intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name disables saving here; a null name passes this test, and
                    // savePlaylist then sets ERROR_SAVING.
                    boolean doSave= !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPl= null;

                    if (!cancelled) {
                        if (currentPl != null) {

                            Resources res= getResources();
                            if (res != null) {

                                // The expander starts from the current playlist's id and name; its
                                // title, subtitle, description and image URL are copied next.
                                expander= new Playlist.PlaylistExpander(currentPl.id, currentPl.name);
                                if (expander != null) {

                                    String[] files= res.getStringArray(filesResId);
                                    String[] titles= res.getStringArray(titlesResId);
                                    String[] descrs= res.getStringArray(descrsResId);
                                    String[] types= res.getStringArray(typesResId);

                                    expander.title= currentPl.title;
                                    expander.subtitle= currentPl.subtitle;
                                    expander.description= currentPl.description;
                                    expander.imageUrl= currentPl.imageUrl;

                                    // The four resource arrays come from the request's extras; the
                                    // built result becomes the new current playlist only if it is
                                    // not null.
                                    expandedPl= expander.expand(files, titles, descrs, types).build();
                                }
                            }
                        }
                    } else {
                        // A cancel that arrives before expansion starts reports the current
                        // playlist id with CANCELLED_EXPANDING.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPl.id);
                        return;
                    }
                    // A cancel made through onStartCommand during expand overrides any expanded
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                        return;
                    }

                    if (expandedPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which becomes current just
                        // below.
                        AudioService.onPlaylistExpanded(expandedPl);

                        if (expandedPl != null) {
                            // broadcast Intent indicating that playlist was expanded
                            Intent broadcastExpanded= new Intent(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers read the expanded playlist as
                            // current.
                            setCurrentPlaylist(expandedPl);
                            broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                            broadcastManager.sendBroadcast(broadcastExpanded);
                        }
                        // now save the expanded playlist?
                        if (doSave) {
                            // Saving happens after the expanded broadcast, so the status goes from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPl, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist p= Audio408621_PlaylistManager.getCurrentPlaylist();
                final String fileName= intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action= intent.getAction();
            // onStartCommand runs on the main thread before the Intent is queued, so a cancel
            // takes effect while the worker is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                // Nothing resets this flag, so it stays set for the rest of this instance.
                cancelled= true;
                // stop any loading, saving, or expanding in progress
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels a running loader, unless it is
                // saving, and any running expander.
                stopSelf();
            }
        }
        // The cancel Intent is still handed to super and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
