/*
 * Runs playlist loading, expanding and saving as background jobs started by intents, and reports
 * each outcome through local broadcasts. onStartCommand sees every intent first and handles
 * cancellation at once, while onHandleIntent works through LOAD, EXPAND and SAVE one at a time.
 * Each job sets a status that is kept both in a field and in private shared preferences, so other
 * components can poll it with getStoredStatus. The playlist most recently loaded or expanded is
 * held in a static field, which an expand job reads as its source and a save job writes out. The
 * playlist loader and expander are kept in fields so that a cancel or onDestroy can stop work that
 * is already running.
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

/**
 * An IntentService, so LOAD, EXPAND and SAVE intents queue up and run one at a time on a single
 * worker thread, and the service stops itself once the queue is empty.
 */
public class Audio408624_PlaylistManager extends IntentService {

    // Action prefix -- package name plus class name
    private static final String ACTION_PREFIX = "com.mivorio.dev687069.app841757.Audio408624.PlaylistManager.";

    // Extra prefix -- package name plus manager name
    private static final String EXTRA_PREFIX = "com.mivorio.dev687069.app841757.PlaylistManager.";

    // Local shared-preferences file name
    private static final String PREFS_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    // Local broadcast actions
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist and without cancellation, and carries the status
     * that explains why, such as STALE or NOT_FOUND.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Every error broadcast carries the status name at the moment it is sent, so the status must
     * be set before broadcastError is called.
     */
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Public intent actions -- sent by the users of this class
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Only LOAD has an intent builder here (createLoadIntent), while EXPAND and SAVE take their
     * extras straight from whoever builds the intent.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Intent action extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Read as a long, and a value of 0 or below turns the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_ERROR_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Honoured only when a filename extra is present as well, and the filename then names the file
     * the expanded playlist is saved to.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource ids of four parallel string arrays that describe the tracks, and EXPAND needs all
     * four to name real array resources.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    // Broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Current playlist and status
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
     * writes it, and every change goes through setStatus so the stored copy stays in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker between steps of the
     * LOAD and EXPAND jobs.
     */
    private volatile boolean cancelRequested;

    // Playlist loader and expander
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Each job replaces these with a new instance, and savePlaylist reuses the loader field, which
     * is why onDestroy looks at the status before cancelling it.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio408624_PlaylistManager() {
        super("Audio408624_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so it outlives any one service instance and is shared with other classes in the
     * package through this getter and setter.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets the maximum age to 0, so a playlist loaded through this intent is never rejected as
     * stale, however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio408624_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Get playlist status from local preferences stored by the playlist manager service
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when no status has been stored yet, which is how callers see a
        // service that has never run a job.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string is always a PlaylistStatus name written by setStatus, so valueOf
            // maps it back to the constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        // EXPANDING counts as loading because an expand job builds the playlist that a later load
        // or save relies on.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand job may end by saving its result to a
        // file.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // Called as soon as the service is created
        super.onCreate();

        // Set up local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a load or expand that is still running or pending, but leaves the loader alone while
     * the status is SAVING, because savePlaylist has swapped in a loader that is writing a file.
     */
    @Override
    public void onDestroy() {
        // Called when the service is being destroyed

        // Cancel loading or expanding, if currently running
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // Call super's onDestroy
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, and each branch ends by setting a final status and sending one
     * broadcast, except that an expand which then saves also sends the save result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Main intent handler
        // Handle the intent as appropriate, depending on the action requested

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // *** Load playlist from file ***
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 × 3600 × 1000 = 86,400,000 ms, which is one
                // day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);

                // A null or empty filename skips loading and goes straight to an error broadcast
                // with ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist from file
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked before the result, so a cancel that arrives during loading wins even
                    // if a playlist came back; the status is then forced to CANCELLED_LOADING.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // If cancelled during loading / expanding
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Playlist successfully loaded
                        if (playlist != null) {
                            // Broadcast local intent that a playlist has been loaded
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else {
                        // Playlist not loaded
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is whatever loadPlaylist left, for example STALE for an
                        // old file or NOT_FOUND for a missing one.
                        localIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
                else {
                    // Loading error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            }
            else if (ACTION_EXPAND.equals(action)) {

                // *** Expand playlist ***
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a copy of the shared reference so that the whole job works on one source
                // playlist, even if the static field changes meanwhile.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String currentPlaylistId = sourcePlaylist.id;

                    // Get playlist structure
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing extra reads as 0, which is not a valid resource id, so
                    // getStringArray below would throw rather than return an empty array.
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Filename to save expanded playlist
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Save playlist after expanding it?
                    boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expanding began ends the job here with
                    // CANCELLED_EXPANDING and skips the expander entirely.
                    if (cancelRequested) {
                        // If cancelled while expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Expand the playlist
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                // The four arrays are passed to expand together, which suggests
                                // that index i in each array describes the same track.
                                String[] fileNames = resources.getStringArray(filesResourceId);
                                String[] trackTitles = resources.getStringArray(titlesResourceId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResourceId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // The expander starts from the source playlist's id and name, and
                                // here it also takes its title, subtitle, description and image,
                                // so the expanded playlist keeps the same metadata.
                                playlistExpander.title = sourcePlaylist.title;
                                playlistExpander.subtitle = sourcePlaylist.subtitle;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                // Blocks the worker thread until expanding finishes or is
                                // cancelled through the expander field.
                                expandedPlaylist = playlistExpander.expand(fileNames, trackTitles, trackDescriptions, trackTypeStrings).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING with the source id even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        // If cancelled while expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        // Playlist successfully expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist. currentPlaylist is replaced with it only
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast local intent that a playlist has been expanded
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the current playlist
                            // only after AudioService has received it, and before the broadcast
                            // goes out.
                            setCurrentPlaylist(expandedPlaylist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so listeners get the expand
                        // result first, then a SAVED or ERROR broadcast from savePlaylist.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Expanding error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {

                // *** Save playlist ***
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the job runs, which may be the result of
                // an earlier LOAD or EXPAND in the same queue.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            }
            else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand

            }

        }
    }

    /**
     * Runs on the main thread for every intent before it is queued, so CANCEL takes effect at once
     * instead of waiting behind the job in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called when a new intent is sent to the service

        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }

        if (intent != null && ACTION_CANCEL.equals(action)) {
            // Cancel loading or expanding
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests the service to stop, and onDestroy then cancels any loader or expander that
            // is still running or pending.
            stopSelf();
        }

        // Call superclass onStartCommand
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when loading succeeded, was not cancelled and passed the age check;
     * in every other case it returns null and leaves a status behind explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load starts, so a slow read does not add to the age
                // worked out below.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    // Loading was cancelled or an error occurred
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Check playlist age
                    long age = timeNow - loader.timestamp;
                    // With a limit of 86,400,000 ms and a file timestamp 90,000,000 ms before
                    // timeNow, the age is past the limit and the file is STALE. A timestamp ahead
                    // of timeNow gives a negative age, which is also treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // makes it current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so the NOT_LOADED broadcast can tell it
                // apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Handles both a missing playlist and a failed write by setting ERROR_SAVING and sending an
     * error broadcast, so every call ends with exactly one broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveError = false;

        // Save playlist to file
        if (playlist == null || filename == null || "".equals(filename)) {
            saveError = true;
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist in a new loader that writes the file, and it replaces the loader
            // field, which onDestroy leaves alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                saveError = true;
            }
        }

        // On failure the filename is sent as given, and broadcastError leaves it out when it is
        // null.
        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVED);
            // Broadcast local intent that a playlist has been saved
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * commit writes synchronously, so a getStoredStatus call made right after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Set the status
        this.status = newStatus;

        // Store the status
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Uses the status field as the error cause and adds the filename and playlist id only when
     * they are non-null, so receivers must allow either extra to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast status and filename error
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

}
