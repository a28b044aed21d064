package com.mivorio.dev687069.app841757;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own listener for
 * playlist row taps and row context menus, so the adapter and the control bar both call back into
 * the methods below.
 */
public class Audio408624 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnPlaylistItemClickListener,
        PlaylistAdapter.OnPlaylistItemMenuListener {
    /**
     * The same file name goes into the load, expand and save intents, so all three manager actions
     * work on one stored playlist file.
     */
    static private String PLAYLIST_FILE_NAME = "Audio408624_playlist.json";
    /**
     * The stored value is an enum constant name, read back with valueOf in getShuffleMode, so it
     * must match a ShuffleMode constant exactly.
     */
    final static private String PLAYLIST_MODE_PREFERENCE_KEY = "PLAYLIST_MODE";
    /**
     * Stored as a RepeatMode constant name and parsed with valueOf in getRepeatMode; setRepeatMode
     * is the only writer shown.
     */
    final static private String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";

    static private boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    private int toolbarBackgroundColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true only once cacheConnection reports a connection and false on disconnect or onStop;
     * the cache actions test cacheService instead.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose details are being fetched: set by the context menu before showDialog(3), read
     * by onPrepareDialog to start a fetch, cleared when a result is shown or the progress dialog
     * is cancelled, and saved across recreation under "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch for the track-info dialog, kept so cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track's uri by isNewBadHtml; it is volatile because the value can be read
     * from more than one thread, and it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both a playlist and the service exist;
     * refreshPlaylistView and onServiceConnected each consume it and reset it to false.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh action view should expand as soon as the options menu exists,
     * because expandPlaylist can run before onCreateOptionsMenu has set refreshItem.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists get it, and the
     * flag is saved so a recreated activity builds the same menu.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheCallbacks cacheHandle;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it once through AppIdResolver and the share
     * actions use it to name the app when there is no track text.
     */
    int appNameResId = -1;
    /**
     * Together with pendingTrackIndex this holds a ringtone, notification or alarm request (codes
     * 1, 2 or 3) across the settings screen, dialogs and the permission prompt; -1 in both means
     * nothing pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode preferredPlayerType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Foreground color for the main control icons and time labels; applyToolbarColors replaces
     * this starting value once a theme or swatch color is known.
     */
    private int iconColor = -536870913;
    /**
     * Secondary tint for the shuffle and repeat indicators in their inactive state;
     * applyToolbarColors derives it from iconColor and the toolbar theme.
     */
    private int iconTintColor = -536870913;
    /**
     * True from onServiceConnected until onStop unbinds; onServiceDisconnected also clears it but
     * leaves audioService set.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind call has been made but the connection may not have arrived yet, so onStart
     * and playTrack do not bind twice; onStop resets it after unbinding.
     */
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and whichever
     * of refreshPlaylistView or onServiceConnected sees it first plays it and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs on each bind to AudioService and reconciles the service's playlist with this activity's
     * before any pending autoplay is started.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef yields the service; the null
            // checks below cover the case where that reference is empty.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls before the playlists are reconciled, so the bar reflects
            // whatever the service is already doing.
            updateNowPlayingUi();
            // A service left paused on this playlist resumes the blinking time label the activity
            // would have shown before it was stopped.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist with the same tracks, the
                // activity adopts the service's instance so both share one current index and
                // shuffle order; if the service holds a different non-empty playlist it is left
                // untouched and keeps playing that one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameTracks(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackErrorCount = 0;
                        audioService.setResumeOnPrepared(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            // The adapter is pointed at the adopted instance so row highlights
                            // follow the service's current index.
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Reached when the service has no playlist or an empty one: it is handed this
                    // activity's playlist, with its error count reset and resume-on-prepared
                    // turned off.
                    audioService.setPlaylist(playlist);
                    audioService.trackErrorCount = 0;
                    audioService.setResumeOnPrepared(false);
                }
                // An explicit autoplay index takes precedence over the play-first-track request,
                // and both are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Indicators come from the stored preferences, which getShuffleMode and getRepeatMode
            // read before falling back to the playlist or service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, so code that checks
            // audioService for null still sees a service here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Besides setting cacheService, connecting selects "audio_cache.dat" and then merges
            // "Audio408624_cache.dat" into it. Until this runs, the context menu actions fall back
            // to starting AudioCacheService with intents.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio408624_cache.dat");
            // Started after the merge so the first sync pass works on the combined cache entries.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheService itself is not cleared here, so the context-menu code keeps calling it
            // after a disconnect.
            cacheHandle = null;
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private DelayedBlinkRunner blinker = new DelayedBlinkRunner(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the label once: blinkVisible starts false, so the first run makes the
            // label INVISIBLE and sets the flag, the second makes it VISIBLE, and so on.
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service reports playing, so the bar and time label
     * advance; it stops as soon as playback stops or the service or bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            else if (progressBar == null) {
                return;
            }
            else {
                int currentPosition = audioService.getCurrentPosition();
                String currentTime = "0:00";

                // -1 stands for an unknown position; the bar still receives the value, but the
                // label stays at "0:00" instead of being formatted.
                if (currentPosition != -1) {
                    progressBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.format(currentPosition);
                } else {
                    progressBar.setProgress(currentPosition);
                }
                setCurrentTime(currentTime);
                if (audioService.isPlaying()) {
                    // Posting through the bar's own queue ties the next tick to the view, and
                    // updateNowPlayingUi starts the first one.
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one row: title, then album, artist and comment in parentheses
     * joined by ", ", then the uri when the item is shareable. For title "Song", no album, artist
     * "A" and comment "C" the inner text is "Song (A, C)"; an item with no title falls back to its
     * uri alone, and a null item gives an empty inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String comment = item.comment;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveComment = (comment != null && comment.length() > 0);
                // Parentheses are added only when at least one of the three extra fields is
                // non-empty, so a bare title is never followed by "()".
                if (haveAlbum || haveArtist || haveComment) {
                    nowPlayingText = trackTitle + " (";
                    if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (haveComment) {
                            nowPlayingText += ", " + comment;
                        }
                    }
                    else if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveComment) {
                            nowPlayingText += ", " + comment;
                        }
                    }
                    else if (haveComment) {
                        nowPlayingText += comment;
                    }
                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = trackTitle;
                }

                // The uri is appended only in the titled branch; in the untitled branch the uri
                // already is the whole text, so it is not repeated.
                if (item.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else if (!(item.uri == null || item.uri.length() <= 0)) {
                nowPlayingText = item.uri;
            }
        }
        // The inner text is always wrapped in the listening_to resource string, so even an empty
        // inner text yields that string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step for ringtone actions, after the write-settings check: it stores the request code
     * and track index first so the rationale dialog and onRequestPermissionsResult can find them
     * later. With storage permission already granted it acts at once and clears the pair;
     * otherwise it either shows a rationale dialog or asks the system directly.
     */
    private void requestTrackPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms in a dialog
            // before the permission prompt; Cancel, any other button and dismissing the dialog all
            // drop the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener confirm =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio408624.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio408624.this.permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        Audio408624.this.permissionRequestCode = -1;
                                        Audio408624.this.pendingTrackIndex = -1;
                                        return;
                                    }
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancel =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio408624.this.permissionRequestCode = -1;
                                Audio408624.this.pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        confirm, cancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // The pair stays set on this path, because onRequestPermissionsResult or the dialog's
            // listeners consume and clear it later.
            return;
        }
        else {
            // Request codes 1, 2 and 3 match the context-menu groups for ringtone, notification
            // and alarm; any other code does nothing here except clear the pair.
            switch (requestCode) {
                case 1: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored file; the outcome arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. onCreate passes
     * 86400000 ms, one day, or 0 when a track-info dialog is showing or pending, and onRestart
     * passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev687069.app841757.Audio408624.PlaylistManager.action.LOAD",
                null, this, Audio408624_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Ends a track-info request with a result: the task and pending item are cleared on the
     * calling thread, and the dialog fields are filled on the main thread through the handler, so
     * fetch listeners may call this from a worker thread.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the "getting track info" progress dialog before the info dialog is
                    // shown.
                    removeDialog(3);
                    // Without a usable metadata result the dialog shows only the item's title and
                    // an empty stream-status section, which onPrepareDialog then hides.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (result.getSongTitle().length() > 0) {
                            // A non-empty song title from the stream is appended after a blank
                            // line; for item title "Radio" and song "Tune" the title becomes
                            // "Radio", two line separators, then "Tune".
                            trackInfoTitle += newline +
                                    newline +
                                    result.getSongTitle();
                        }
                        // The status section is five lines: online or offline depending on whether
                        // result.status is non-zero, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each formatted from a string
                        // resource.
                        trackInfoShoutcast =
                            getString(result.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners,
                                    result.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners,
                                    result.maxListeners) + newline +
                            getString(R.string.metadata_bitrate,
                                    result.bitrate);
                    }
                    // Artist, album and year are blanked for every item, so values left from an
                    // earlier dialog never show; onPrepareDialog hides sections whose text is
                    // empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top, unlike a restored dialog, which keeps
                    // the saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog once and calls onPrepareDialog every time,
                    // which copies these fields into the views.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** The live stream's status from Audio408624_LiveTrackInfoListener. */
    static void handleItemLoaded(Audio408624 owner, AudioItem item, LoadResult result) {
        // Delegates to showTrackInfo, which posts its UI work to the handler, so a listener
        // running off the main thread may call this.
        owner.showTrackInfo(item, result);
    }

    /** The scroll reset before the info dialog opens. */
    static void scrollTrackInfoToTop(Audio408624 owner) {
        // Only the field changes; onPrepareDialog applies it to the scroll view when the dialog is
        // next prepared.
        owner.trackInfoScrollY = 0;
    }

    /** Ends the track-info request. */
    static void endTrackInfoRequest(Audio408624 owner) {
        // Clears the same two fields showTrackInfo clears, without opening the info dialog.
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
    }

    /** Nothing more to prepare: showDialog(2) fills the info dialog from the fields. */
    static void prepareTrackInfoDialog(Audio408624 owner) {
    }

    /**
     * Recolors the shuffle button from the mode; it returns quietly while the control bar is not
     * inflated.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        switch (playlistMode) {
            case SHUFFLE: {
                // SHUFFLE only changes the color to the full icon color and keeps the current
                // drawable; SEQUENTIAL also resets the drawable and uses the dimmer tint.
                shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SEQUENTIAL:
            default: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist,
     * reshuffling each when the mode is SHUFFLE, then updates the indicator, stores the mode and
     * shows the optional message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's playlist already has the same order as the activity's, for
                // example because onServiceConnected made them one instance that was just
                // shuffled, it is not shuffled again, which keeps the two orders the same.
                boolean needsShuffle = true;
                if (playlist != null) {
                    needsShuffle = !audioServicePlaylist.hasSameOrder(playlist);
                }
                if (needsShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE_KEY,
                        playlistMode.name());
                // commit writes synchronously, so the new mode is on disk before getShuffleMode is
                // read again, as onPrepareOptionsMenu does.
                editor.commit();
            }
        }
        // Options-menu callers pass null and get no toast; only the indicator button passes a
        // message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Chooses the repeat icon and color: OFF uses the plain icon with the dim tint, ONE_TRACK the
     * single-track icon with the full color, ALL_TRACKS the plain icon with the full color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView == null) {
            return;
        }
        int colorValue;
        switch (repeatMode) {
            // default sits on the OFF case, so any mode not listed is drawn as OFF.
            default:
            case OFF: {
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorValue = iconTintColor;
                break;
            }
            case ONE_TRACK: {
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorValue = iconColor;
                break;
            }
            case ALL_TRACKS: {
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                colorValue = iconColor;
                break;
            }
        }
        // This filter is applied last for every mode, so the color picked in the switch is the one
        // the indicator ends with.
        repeatIndicatorView.setColorFilter(colorValue,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service and the activity's playlist, whichever exist, then redraws
     * the indicator and stores the mode as its enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE_KEY,
                        repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positive,
                                   DialogInterface.OnCancelListener cancel) {
        // Both buttons share the positive listener, which tells them apart by the which argument;
        // the cancel listener covers dismissal by back key or an outside touch.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, positive)
                .setOnCancelListener(cancel).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The requested state is only honored when the service is on this playlist, so while it
        // plays another playlist this screen shows the play button.
        boolean realIsPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            // Views are looked up lazily and cached, because this can run before onCreate has
            // found them or after the fields were left null.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (realIsPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (realIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param filename The file name of the track.
     * @return true if the file name differs from the last one whose html was bad.
     */
    private boolean isNewBadHtml(String filename) {
        // A null filename is never new; otherwise any name that differs from lastBadHtml counts as
        // new, including every name while lastBadHtml is still null. With lastBadHtml "a.pls",
        // "b.pls" gives true and "a.pls" gives false.
        boolean newBadHtml = false;
        if (filename != null) {
            newBadHtml = !filename.equals(lastBadHtml);
        }
        return newBadHtml;
    }

    /**
     * First step for ringtone actions when WRITE_SETTINGS is not granted: on OK the system's
     * manage-write-settings screen opens for this package with request code 50, and
     * onActivityResult picks up the stored pair when the user returns.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener confirm =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev687069.app841757"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio408624.this.permissionRequestCode = -1;
                                Audio408624.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                };
        DialogInterface.OnCancelListener cancel =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio408624.this.permissionRequestCode = -1;
                        Audio408624.this.pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                confirm, cancel);
    }

    /**
     * Brings the loaded playlist in line with the one the service is playing.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Nothing is reconciled when the service's playlist already equals the new one;
                // otherwise the new playlist must at least hold the same tracks, or the service
                // keeps its own playlist and the method returns without handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameTracks(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused only if the item at that index is the
                    // one actually playing; otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by uri. If the service plays the track
                    // at index 3 but its index says 5, the lookup finds it at 3.
                    int potentialTrackIndex = servicePlaylist.getCurrentIndex();
                    if (potentialTrackIndex == -1
                            || !AudioItem.equal(servicePlaylist.getItem(potentialTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            potentialTrackIndex = newPlaylist.indexOf(playingItem);
                            if (potentialTrackIndex == -1) {
                                potentialTrackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            potentialTrackIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(potentialTrackIndex)) {
                        newPlaylist.setCurrentIndex(potentialTrackIndex);
                    }
                }
                // The new playlist takes over the service's player state so saved state and row
                // display stay consistent with playback.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, in which case it simply
            // receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.trackErrorCount = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is kept and reused, so rapid toggles replace the visible text instead
            // of queueing one toast per tap.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Recolors the control bar. A foreground color of -1 means none was supplied, so it is derived
     * from the toolbar theme, and iconColor keeps its old value if the theme attribute is missing.
     * The tint for the shuffle and repeat indicators is then derived from the same theme and
     * iconColor, or equals iconColor when there is no theme.
     */
    private void applyToolbarColors(int newToolbarForegroundColor) {
        if (newToolbarForegroundColor == -1) {
            int toolbarThemeRes =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                newToolbarForegroundColor =
                        ThemeUtils.getForegroundColor(ThemeUtils.getThemeAttributes(this, toolbarThemeRes));
                iconColor = newToolbarForegroundColor;
            }
        }
        else {
            iconColor = newToolbarForegroundColor;
        }
        iconTintColor = iconColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            iconTintColor =
                    ThemeUtils.getTintColor(ThemeUtils.getThemeAttributes(this, toolbarThemeRes), iconColor);
        }
        ImageView iconView = null;

        // Play, pause, previous, next and both time labels use the full icon color; the shuffle
        // and repeat indicators use the tint, which their own update methods may override later.
        iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Checks that external storage is mounted, that the index names an item, that the item is not
     * a live stream and, for ringtones only, that the device has a phone radio, then starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Each
     * failed check shows a long toast instead.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist playlist = null;

            if (this.playlist != null) {
                playlist = this.playlist;
            }
            AudioItem item;
            item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    final Intent setRingtoneIntent;
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string
                                        .unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are still allowed on devices without a
                        // phone radio; only the ringtone type is refused there.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            String playlistFolderName = playlist.folder;
                            setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev687069.app841757.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev687069.app841757.SetRingtoneService.AUDIO_FOLDER",
                                    playlistFolderName);
                            setRingtoneIntent.putExtra("com.mivorio.dev687069.app841757.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is found on first use and cached; nothing happens while the control bar has not
     * been inflated.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays a row: the activity's playlist is moved to the index first, so the playlist handed to
     * the service already points at the track. It returns after moving the index if the adapter
     * has no item there, and does nothing more while no service reference exists.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackErrorCount = 0;
            audioService.setResumeOnPrepared(false);
            // The play request goes through startService with the track index, so playback keeps
            // running when the activity later unbinds in onStop.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev687069.app841757.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi treat the title as missing
            // and reload the now-playing text from the service.
            titleView = null;
            // When not bound yet, the same play intent is used to bind, and onServiceConnected
            // will refresh the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static String getEventName() {
        // Lowercasing happens at run time, so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Provides localized names for the ringtone types
     *
     * @param ringtoneType A RingtoneManager.TYPE_* constant
     * @return The localized name of the ringtone type.
     * @throws IllegalArgumentException if ringtoneType is not a ringtone, notification or alarm type
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * The text is stored in statusText even when the view is missing, because statusText is saved
     * across recreation and compared against the no_track string elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. A skeleton
     * playlist with the path, automatic advance, the stored modes and this class name as id is
     * handed to the manager first, and SAVE_AFTER_EXPANDING makes the manager write the result to
     * PLAYLIST_FILE_NAME; completion arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev687069.app841757.Audio408624.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio408624_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio408624/playlist_841757_687069_408624";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The skeleton must be set before the intent is sent, because the manager expands into its
        // current playlist.
        Audio408624_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio408624_track_files);
        expandIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio408624_track_titles);
        expandIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio408624_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio408624_track_types);
        expandIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        expandIntent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Expands the refresh action view, or marks it pending when the menu does not exist yet.
        updateRefreshItem();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use, and restores the
     * scroll position saved by savePlaylistState. It then starts any pending autoplay, but only
     * when the service is stopped, or paused on a different playlist, so playback the user already
     * has going is not interrupted.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio408624));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // getPreferences is the activity's private file, separate from the shared file getPrefs
        // returns; "listIndex" defaults to row 0.
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The early return keeps autoPlayTrack and startPlaybackPending set, so onServiceConnected
        // can still act on them once the service arrives.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean audioServicePlayingThisPlaylist =
                    playlist.hasSameTracks(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                            !audioServicePlayingThisPlaylist)) {
                playTrack(autoPlayTrack);
            }
            // An autoplay index is used once even when playback was not started, so a later
            // refresh does not play it.
            autoPlayTrack = -1;
        }
        else if (startPlaybackPending) {
            boolean audioServicePlayingThisPlaylist =
                    playlist.hasSameTracks(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                            !audioServicePlayingThisPlaylist)) {
                playTrack(0);
            }
        }
        startPlaybackPending = false;
    }

    /**
     * Shuffle and repeat modes live in this named file rather than the activity's own preferences,
     * so every activity opening that file name reads the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev687069.app841757.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored; the playlist, then
     * the service, then OFF are used only if no preferences object is returned. valueOf throws
     * IllegalArgumentException for a stored string that names no RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String modeString = sp.getString(REPEAT_MODE_PREFERENCE_KEY,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL when nothing is
     * stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String modeString = sp.getString(PLAYLIST_MODE_PREFERENCE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the list position, the player state and the current track to the activity's own
     * preferences; onPause and the refresh action call it so refreshPlaylistView can scroll back
     * to the same row.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = -1;
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such as
        // in an empty list, and that is stored as row 0.
        listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
            editor.putString("playerState",
                    playlist.playerState.name());
            editor.putInt("currentTrack",
                    playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * True only when the service exists and its playlist has the same tracks as the activity's;
     * the comparison is by tracks, not identity, and most transport and menu decisions depend on
     * it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrent = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.hasSameTracks(audioService.getPlaylist())) {
                    isPlayingCurrent = true;
                }
            }
        }
        return isPlayingCurrent;
    }

    /**
     * Before API 23 (Marshmallow) the write-settings permission is granted at install, so it
     * counts as granted; from 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise PHONE_TYPE_NONE marks a
     * device with no phone radio, where setting a ringtone is refused.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhoneService =
                    (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhoneService;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise
     * refreshProgressPending tells onCreateOptionsMenu to expand it once the item is created.
     */
    private void updateRefreshItem() {
        boolean startProgressPending = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        refreshProgressPending = startProgressPending;
    }

    /**
     * Collapses the action view and drops any pending request, so a menu created later will not
     * expand it.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. The bar is
     * looked up on every call because onStop clears the field. When the service is missing or on
     * another playlist, everything resets to "no track"; otherwise the duration, position and
     * title come from the service once it is prepared.
     */
    private void updateNowPlayingUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null) {
            return;
        }
        boolean enableProgressbar = false;

        if (audioService != null) {
            enableProgressbar = isPlayingCurrentPlaylist();
        }
        if (enableProgressbar) {
            progressBar.setEnabled(true);
        }
        else {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so no row keeps a playing highlight after the reset.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        // audioService is non-null from here on, because a null service leaves the bar disabled
        // and returns above.
        if (audioService.isPrepared()) {
            progressBar.setMax(audioService.getDuration());
            // The title is only pulled from the service when none is showing yet or it reads "no
            // track", so text set by broadcasts is not overwritten.
            if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                String nowPlayingTitle = audioService.getNowPlayingText();
                setTrackTitle(nowPlayingTitle);
            }
            int currentPosition = audioService.getCurrentPosition();
            String currentTime = "0:00";
            if (currentPosition != -1) {
                progressBar.setProgress(currentPosition);
                currentTime = TimeFormatter.format(currentPosition);
            } else {
                progressBar.setProgress(0);
            }
            setCurrentTime(currentTime);
            String totalTime = "0:00";
            int duration = audioService.getDuration();
            if (duration != -1) {
                totalTime = TimeFormatter.format(duration);
            }
            setTotalTime(totalTime);
            // The progress ticker starts here, and progressUpdater keeps reposting itself while
            // playback continues.
            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            progressBar.setProgress(0);
        }
        // A new listener is installed on every call, replacing the previous one, so only user
        // drags move playback.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        // The service only seeks when it plays this playlist; the time label
                        // follows the drag either way.
                        boolean seek = isPlayingCurrentPlaylist();
                        if (seek) {
                            audioService.seekTo(progressValue);
                        }
                        String currentTime = TimeFormatter.format(progressValue);
                        setCurrentTime(currentTime);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        boolean audioServicePlaying = audioService.isPlaying();
        updatePlayPauseButtons(audioServicePlaying);
    }

    /**
     * The manager saves whatever playlist is its current one, so this activity's playlist is
     * handed over just before the SAVE intent; PLAYLIST_SAVED is the broadcast that follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev687069.app841757.Audio408624.PlaylistManager.action.SAVE",
                null, this, Audio408624_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio408624_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // The label is made visible again because the blinker may have stopped it in its hidden
        // phase.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Runs the cache sync task anew, cancelling one that still runs. */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute, because doInBackground reads the playlist, the cache
        // service and the audio service through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    @Override
    public final void onPlaylistItemClick(int trackIndex) {
        // Negative positions such as -1 are ignored rather than passed to playTrack.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id selects the action in onContextItemSelected and
     * the item id carries the track index. The sharing and sound options follow the enable flags,
     * while the playback and download options depend on the live cache entry and on whether this
     * row is the service's current track.
     */
    @Override
    public final void onCreatePlaylistItemMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Group 6 is the track-info entry and appears only when the row has an item.
                    menu.add(6, trackIndex, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    // The ringtone entry needs a phone radio; notification and alarm entries do
                    // not.
                    if (hasPhoneService()) {
                        menu.add(1, trackIndex, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, trackIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, trackIndex, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, trackIndex, 0,
                            R.string.audio_context_menu_share);
                }
                if (audioItem != null) {
                    // The cache entries that apply to this row: without a bound cache service the
                    // downloads go through intents.
                    CacheItem cacheItem = cacheService != null
                            ? cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
                    boolean loading = cacheService != null
                            && (cacheItem.status == CacheItem.CacheItemStatus.QUEUED
                            || cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING);
                    // current requires the service to be on this playlist, which also means
                    // audioService is non-null whenever playing or paused is evaluated.
                    boolean current = isPlayingCurrentPlaylist()
                            && playlist.isCurrentIndex(trackIndex);
                    boolean playing = current && audioService.isPlaying();
                    boolean paused = current && audioService.isPaused();
                    // Download entries (11 and 12) are offered for downloadable, non-live items
                    // that are neither stored nor queued or downloading.
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()
                            && !cacheItem.downloaded && !loading) {
                        menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                    if (loading) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // The || short-circuits, so isStopped is only called when current is true and
                    // the service exists. A paused current track therefore gets resume (15), stop
                    // (17) and reset progress (18) but not play (14).
                    if (!current || audioService.isStopped()) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (paused) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
                    }
                    if (playing) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playing || paused) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    // Reset progress appears for any stored progress above zero, or for the loaded
                    // track while it plays or is paused.
                    if (cacheItem.progress > 0 || playing || paused) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_progress);
                    }
                    if (cacheItem.downloaded) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio408624_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" parent key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestSettingsPermission. If the user granted write-settings,
     * the stored request moves on to the storage permission step; if not, the pending pair is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set, because a cancelled dialog or an earlier result
                // may already have cleared them.
                if (this.permissionRequestCode != -1
                        && this.pendingTrackIndex != -1) {
                    requestTrackPermission(this.permissionRequestCode,
                            this.pendingTrackIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons by view id; each branch that needs the service does nothing
     * while no service reference exists.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int resId = view.getId();
        if (resId == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's playlist to the service and starts the current index,
                // or index 0 when there is no playlist, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.trackErrorCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev687069.app841757.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev687069.app841757.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (resId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (resId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (resId == R.id.prev) {
            // With the service on this playlist, previous and next are sent to the service;
            // otherwise only the activity's playlist moves and the rows are redrawn to show the
            // new selection, with nothing played.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (resId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.ChangeSource.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (resId == R.id.indicator_shuffle) {
            String toastMessage = null;
            Playlist.ShuffleMode playlistMode = getShuffleMode();

            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
            // playlist's field.
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }
            setPlaylistMode(playlistMode, toastMessage);
        }
        else if (resId == R.id.indicator_repeat) {
            String toastMessage = null;
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; an unknown
            // mode returns without changing anything.
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage =
                            getString(R.string.repeating_current_song);
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage =
                            getString(R.string.repeating_all_songs);
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    toastMessage =
                            getString(R.string.repeat_is_off);
                    break;
                }
                default: {
                    return;
                }
            }
            setRepeatMode(repeatMode, toastMessage);
        }
    }

    /**
     * Runs a row context-menu action. The item id is the track index set in
     * onCreatePlaylistItemMenu and the group id picks the action; an id of -1 or an unknown group
     * goes to the superclass instead.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;

        boolean processed = true;
        int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Ringtone-type actions first need write-settings access, then storage
                        // permission; the code (1, 2 or 3) travels with the track index through
                        // both steps.
                        if (canWriteSettings()) {
                            requestTrackPermission(1, pos);
                        } else {
                            requestSettingsPermission(1, pos);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestTrackPermission(2, pos);
                        } else {
                            requestSettingsPermission(2, pos);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestTrackPermission(3, pos);
                        } else {
                            requestSettingsPermission(3, pos);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                // The share text falls back to naming the app when the built text
                                // is empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppIdResolver.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The progress dialog's onPrepareDialog reads this item and starts the
                            // matching metadata fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    boolean success = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download-and-play: the play intent is wrapped in a PendingIntent
                            // that the cache fires once the file is ready. Each PendingIntent gets
                            // a fresh request code from NotificationIdGenerator so separate
                            // downloads do not share one PendingIntent.
                            int requestCode = NotificationIdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev687069.app841757.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev687069.app841757.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.mivorio.dev687069.app841757.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev687069.app841757.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev687069.app841757.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio408624_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev687069.app841757.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that reloads this
                            // playlist file, together with the playlist id and manager prefix.
                            Intent loadIntent = Audio408624_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILE_NAME);
                            playIntent.putExtra("com.mivorio.dev687069.app841757.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            NotificationIdGenerator.nextId(),
                                            loadIntent, 0));
                            PendingIntent downloadReadyIntent =
                                    PendingIntent.getService(this, requestCode,
                                            playIntent, 0);
                            if (downloadReadyIntent != null) {
                                // A bound cache service downloads directly; otherwise the same
                                // request goes as a DOWNLOAD intent with AUTOPLAY true and the
                                // ready intent attached.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true,
                                            downloadReadyIntent);
                                } else {
                                    Intent activateCache = new Intent("com.mivorio.dev687069.app841757.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    activateCache.putExtra("com.mivorio.dev687069.app841757.extra.FROM_URI", audioItem.uri);
                                    activateCache.putExtra("com.mivorio.dev687069.app841757.extra.AUTOPLAY", true);
                                    activateCache.
                                            putExtra("com.mivorio.dev687069.app841757.extra.AUTOPLAY_INTENT",
                                                    downloadReadyIntent);
                                    startService(activateCache);
                                }
                            } else {
                                success = false;
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                    if (success) {
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Plain download: queued on the bound service, or sent as a
                                // DOWNLOAD intent with AUTOPLAY false.
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent activateCache = new Intent("com.mivorio.dev687069.app841757.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                activateCache.putExtra("com.mivorio.dev687069.app841757.extra.FROM_URI", audioItem.uri);
                                activateCache.putExtra("com.mivorio.dev687069.app841757.extra.AUTOPLAY", false);
                                startService(activateCache);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel needs the bound service; the menu only offers it when a cache entry
                    // is queued or downloading, which requires the binding.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            cacheService.cancelDownload(
                                    audioItem.uri);
                        }
                    }
                    break;
                }
                // Play and resume both go through playTrack, which sends the play action for that
                // index.
                case 14:
                case 15: {
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when this row is the track loaded in the service on
                    // this playlist, so an action from a stale menu on another row is ignored.
                    if (audioService != null && playlist != null) {
                        boolean audioServicePlayingThisPlaylist =
                                playlist.hasSameTracks(audioService.getPlaylist());
                        boolean thisTrackIsLoaded =
                                audioServicePlayingThisPlaylist &&
                                        playlist.isCurrentIndex(pos);
                        if (thisTrackIsLoaded) {
                            audioService.trackErrorCount = 0;
                            audioService.setResumeOnPrepared(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean audioServicePlayingThisPlaylist =
                                playlist.hasSameTracks(audioService.getPlaylist());
                        boolean thisTrackIsLoaded =
                                audioServicePlayingThisPlaylist &&
                                        playlist.isCurrentIndex(pos);
                        if (thisTrackIsLoaded) {
                            audioService.trackErrorCount = 0;
                            audioService.setResumeOnPrepared(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        boolean audioServicePlayingThisPlaylist =
                                playlist.hasSameTracks(audioService.getPlaylist());
                        boolean thisTrackIsLoaded =
                                audioServicePlayingThisPlaylist &&
                                        playlist.isCurrentIndex(pos);
                        // Reset progress seeks the loaded track to 0 and clears the stored
                        // progress; for any other row only the cache entry's progress is cleared,
                        // which needs the bound service.
                        if (thisTrackIsLoaded) {
                            audioService.trackErrorCount = 0;
                            audioService.setResumeOnPrepared(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(pos), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(pos), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // Deleting uses the bound service when present, or a DELETE intent
                            // carrying the uri.
                            if (cacheService != null) {
                                cacheService.deleteCached(
                                        audioItem.uri);
                            }
                            else {
                                Intent deleteCache = new Intent("com.mivorio.dev687069.app841757.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteCache.putExtra("com.mivorio.dev687069.app841757.extra.FROM_URI", audioItem.uri);
                                startService(deleteCache);
                            }
                        }
                    }
                    break;
                }
                default: {
                    processed = false;
                    break;
                }
            }
        }
        else {
            processed = false;
        }
        if (!processed) {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    /**
     * Sets up the screen: inflates the control bar, wires its buttons, creates the list, restores
     * saved dialog and permission state, reads the autoplay extra, then obtains a playlist. An
     * expandable playlist is loaded from its file through the manager, a fixed one is built from
     * resources at once, and while the manager is already loading nothing is started and the
     * result arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio408624_activity_title);

        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id given in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, letting RecyclerView skip relayout when
        // rows change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppIdResolver.resolve(this);
        }

        /**
         * Restore from previous state
         */
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            this.pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before the service reconnects and replaces
                // it.
                setTrackTitle(statusText);
            }
            refreshProgressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // A negative default means no autoplay; refreshPlaylistView or onServiceConnected
            // consumes a real index.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        /**
         * Get playlist
         */
        if (!Audio408624_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio408624_track_types,
                    R.array.Audio408624_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A stored playlist up to 86400000 ms, one day, old is accepted; with a track-info
                // dialog showing or pending the limit becomes 0.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || pendingTrackInfoItem != null) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that cannot be expanded is built straight from the four resource
                // arrays with the stored modes and shown without involving the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio408624/playlist_841757_687069_408624";
                expander =
                        expander.addTracks(this, R.array.Audio408624_track_files,
                                R.array.Audio408624_track_titles,
                                R.array.Audio408624_track_descriptions,
                                R.array.Audio408624_track_types);
                expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start during an ongoing load, expandability is recomputed for the refresh
            // action; after recreation the saved flags already hold it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio408624_track_types,
                        R.array.Audio408624_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio408624_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout, AdConfig.AdPlacements.CONTENT);
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 makes applyToolbarColors derive the icon color from the toolbar theme until a swatch
        // arrives in onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs: id 2 is the track-info dialog and id 3 the "getting track info"
     * progress dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        String message;

        switch (id) {
            case (2) : {
                /**
                 * Track info
                 */
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or cancel clears the flag, so it is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case (3) : {
                progressDialog = new ProgressDialog(this);
                message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one and onPrepareDialog starts
                        // a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action with the share icon; when sharing is
        // disabled it is removed.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a refresh started before the
        // menu existed expands it now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressPending) {
                updateRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout, AdConfig.AdPlacements.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its result no longer reaches this activity;
        // bindings and receivers were already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        int optionItemId = item.getItemId();

        switch (optionItemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The list position is saved first so refreshPlaylistView can scroll back after
                // the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Share text prefers the service's now-playing text, unless it is empty or reads
                // "no track", plus the current item's uri when shareable; without a prepared
                // service it uses the activity's current item, and the app name as a last resort.
                if (audioService != null && audioService.isPrepared()) {
                    String streamName = audioService.getNowPlayingText();
                    if (streamName != null && streamName.length() > 0
                            && !streamName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, streamName);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += streamItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppIdResolver.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat choices need a playlist; without one the item goes to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                processed = false;
                break;
            }
            default: {
                processed = false;
                break;
            }
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so it survives the activity being stopped or
        // destroyed.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For id 2 it copies the stored fields
     * into the five sections, hiding any section whose text is empty; for id 3 it starts the fetch
     * that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        int visibility;

        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Returns when the dialog is no longer meant to show or its view has not been
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                String actualTitle;
                // An empty title is replaced by the track_has_no_title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    actualTitle = trackInfoTitle;
                }
                else {
                    actualTitle = getString(R.string.track_has_no_title);
                }
                title.setText(actualTitle);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView body = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider line and body are shown or hidden together, so a
            // missing value leaves no empty heading.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                visibility = View.VISIBLE;

                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (line != null) {
                    line.setVisibility(visibility);
                }
                if (body != null) {
                    body.setText(trackInfoArtist);
                    body.setVisibility(visibility);
                }
            } else {
                visibility = View.GONE;
                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (line != null) {
                    line.setVisibility(visibility);
                }
                if (body != null) {
                    body.setVisibility(visibility);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            body = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                visibility = View.VISIBLE;

                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (line != null) {
                    line.setVisibility(visibility);
                }
                if (body != null) {
                    body.setText(trackInfoAlbum);
                    body.setVisibility(visibility);
                }
            } else {
                visibility = View.GONE;
                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (line != null) {
                    line.setVisibility(visibility);
                }
                if (body != null) {
                    body.setVisibility(visibility);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            body = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                visibility = View.VISIBLE;

                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (line != null) {
                    line.setVisibility(visibility);
                }
                if (body != null) {
                    body.setText(trackInfoYear);
                    body.setVisibility(visibility);
                }
            } else {
                visibility = View.GONE;
                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (line != null) {
                    line.setVisibility(visibility);
                }
                if (body != null) {
                    body.setVisibility(visibility);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            body = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                visibility = View.VISIBLE;

                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (line != null) {
                    line.setVisibility(visibility);
                }
                if (body != null) {
                    body.setText(trackInfoShoutcast);
                    body.setVisibility(visibility);
                }
            } else {
                visibility = View.GONE;
                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (line != null) {
                    line.setVisibility(visibility);
                }
                if (body != null) {
                    body.setVisibility(visibility);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            body = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                visibility = View.VISIBLE;

                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (line != null) {
                    line.setVisibility(visibility);
                }
                if (body != null) {
                    body.setText(trackInfoDescription);
                    body.setVisibility(visibility);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // a restored dialog returns to its saved offset, and a new result starts
                        // at 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                visibility = View.GONE;
                if (heading != null) {
                    heading.setVisibility(visibility);
                }
                if (line != null) {
                    line.setVisibility(visibility);
                }
                if (body != null) {
                    body.setVisibility(visibility);
                }
            }
        }
        else if (id == 3) {
            // The progress dialog is also re-prepared after recreation, so a pending item restored
            // from the saved state starts a new fetch here.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri is new per isNewBadHtml gets a stream-status fetch;
                    // one matching lastBadHtml gets the dialog at once with an empty result.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.ItemListener listener =
                                new Audio408624_LiveTrackInfoListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoCallback listener =
                        new Audio408624_TrackInfoListener(this, item);
                // Packaged assets are read from the app's assets folder: with folder "f" and uri
                // "t.mp3" the path is "f/t.mp3", and with a null or empty folder the uri alone is
                // used.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String assetName = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        String assetPath = assetFolder != null && !"".equals(assetFolder)
                                ? assetFolder + "/" + assetName : assetName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio408624_TrackInfoFailedRunnable(this, item));
                        }
                    }
                    return;
                }
                // Any other item is fetched from its uri as a stream.
                StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example when the activity was recreated after the fetch
            // finished, a runnable is posted to report that no info is available.
            if (handler != null) {
                handler.post(new Audio408624_TrackInfoUnavailableRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the stored modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                shuffleMode = getShuffleMode();
                MenuItem checkedItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                repeatMode = getRepeatMode();
                // Starts from the OFF entry, so an unlisted mode checks "off".
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request: codes 1, 2 and 3 set the pending track as ringtone,
     * notification or alarm sound when the first result is granted. Any other code goes to the
     * superclass, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Refresh the playlist as needed
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return; the stored status picks between
        // re-expanding from resources and reloading a saved file up to one day old.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio408624_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Only this flag is set; the superclass supplies the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, permission, title and refresh state that onCreate restores under the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("PermissionRequestCode", this.permissionRequestCode);
        outState.putInt("PendingTrackIndex", this.pendingTrackIndex);

        // Written only when a request is pending; onCreate then reads null from getParcelable when
        // the key is missing.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service and the cache service, registers the four local receivers, and
     * refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        preferredPlayerType = PodcastPreferences.getPlaybackMode(this);

        // serviceBindRequested prevents a second bind while the first connection is still on its
        // way.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The START action with player type 0 and BIND_AUTO_CREATE creates the service if
                // needed; onServiceConnected does the playlist reconciliation.
                Intent bindIntent = new Intent("com.mivorio.dev687069.app841757.audio.action.START", null, this,
                        AudioService.class);
                bindIntent.putExtra("com.mivorio.dev687069.app841757.extra.PLAYER_TYPE", 0);
                bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when absent and go through LocalBroadcastManager, so they
        // hear broadcasts from this app's process only.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev687069.app841757.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev687069.app841757.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev687069.app841757.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev687069.app841757.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev687069.app841757.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev687069.app841757.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev687069.app841757.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev687069.app841757.Audio408624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev687069.app841757.Audio408624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev687069.app841757.Audio408624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev687069.app841757.Audio408624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev687069.app841757.Audio408624.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev687069.app841757.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // The controls are refreshed now, even before a connection, so the bar shows the reset
        // state until the service answers.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops the cached views, so onStart can
     * rebuild everything.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable &&
                !Audio408624_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // Clearing the request flag lets the next onStart bind again.
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The cached views are cleared so the next use looks them up again.
        titleView = null;
        progressBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch has no background color, which leaves the control bar's background
        // unchanged.
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev687069.app841757.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev687069.app841757.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev687069.app841757.Audio408624.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the swap: a service with no playlist, or with the same tracks as
                // the old playlist, is treated as playing this one and receives the new playlist
                // below.
                boolean audioServicePlayingThisPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().hasSameTracks(playlist));

                Playlist loadedPlaylist;
                // The stored modes are read before the swap so the loaded file's own modes do not
                // replace the user's choice.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                loadedPlaylist = Audio408624_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    // The sync happens before the list is redrawn, so the new playlist already
                    // carries the service's current index.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    if (audioServicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackErrorCount = 0;
                    }
                    updateNowPlayingUi();
                    // A service paused on this playlist restarts the blinking time label after the
                    // swap.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev687069.app841757.Audio408624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no stored playlist usable, it is rebuilt from the resources; that result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev687069.app841757.Audio408624.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean audioServicePlayingThisPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().hasSameTracks(playlist));

                Playlist expandedPlaylist;
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                expandedPlaylist = Audio408624_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Same swap as for a loaded playlist, without a save, because expandPlaylist
                    // already asked the manager to save after expanding.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioServicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackErrorCount = 0;
                    }
                }
                // The refresh action view is collapsed whether or not a playlist arrived.
                hideRefreshItem();
            } else if (!"com.mivorio.dev687069.app841757.Audio408624.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev687069.app841757.Audio408624.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR actions reach this branch; the status extra is parsed with valueOf
                // and only ERROR_EXPANDING changes anything, by collapsing the refresh view.
                String statusString =
                        intent.getStringExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An entry changed: the rows show it, and the sync task checks the entries against the
            // files and the player.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            startCacheSync();
        }
    }

    /**
     * Mirrors playback broadcasts from AudioService in the control bar. Every broadcast is ignored
     * while the service is not on this playlist, so events about another playlist never change
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev687069.app841757.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.STATE");
                intent.getIntExtra("com.mivorio.dev687069.app841757.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException when it names no State.
                AudioService.State audioServiceState = AudioService.State.valueOf(state);
                switch (audioServiceState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time, before
                        // playback actually starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, unless it already reads "no track", so
                        // that message stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing goes through updateNowPlayingUi, which also restarts the
                        // one-second progress ticker.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any state change the rows are redrawn and a cache sync recomputes the
                // PLAYING, STREAMING and PAUSED marks.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
                return;
            }
            else if ("com.mivorio.dev687069.app841757.broadcast.TRACK_CHANGED".equals(action)) {
                startCacheSync();
                return;
            }
            else if ("com.mivorio.dev687069.app841757.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The bar and label jump to the broadcast position, with 0 when the extra is
                    // missing.
                    int position = intent.getIntExtra("com.mivorio.dev687069.app841757.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            else if ("com.mivorio.dev687069.app841757.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows "no track"; a non-empty one is blanked while the
                // service is stopped and a title is already showing.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
                return;
            }
            else if ("com.mivorio.dev687069.app841757.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev687069.app841757.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the files and the player on a worker thread. For
     * each playlist item it clears the stored flag when the file is gone, confirms or resets
     * DOWNLOADED entries, requeues QUEUED entries when auto-caching is on, and marks the service's
     * current track as PLAYING, STREAMING or PAUSED. It returns whether any entry changed so the
     * main thread redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio408624 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheEntryChanged = false;
            Playlist playlist = owner.playlist;
            // Nothing is checked without a playlist or a cache service; the result is then false.
            if (playlist != null && owner.cacheService != null) {
                boolean cachingEnabled = NetworkChecker.isCachingEnabled();
                boolean autoCachingEnabled = NetworkChecker.isAutoCachingEnabled();
                if (owner.audioService != null) {
                    boolean audioServicePlayingThisPlaylist =
                            playlist.hasSameTracks(owner.audioService.getPlaylist());
                    // When the service is on another playlist an empty item stands in, which
                    // matches no row.
                    AudioItem currentAudioServiceItem = audioServicePlayingThisPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop also ends early when the task is cancelled, as startCacheSync and
                    // onStop do.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioUrl = item.uri;
                        boolean audioServiceIsSynced =
                                item.isSameAs(currentAudioServiceItem);
                        boolean audioServicePlayingThisTrack =
                                audioServicePlayingThisPlaylist && audioServiceIsSynced;

                        if (owner.cacheService.isTracked(audioUrl)) {
                            CacheItem cacheItem =
                                    owner.cacheService.getCacheItem(audioUrl);
                            // An entry marked downloaded whose file is missing loses its stored
                            // flag; with caching disabled fileExists stays false, so every such
                            // entry is treated as missing.
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (cachingEnabled) {
                                    if (owner.cacheService != null) {
                                        if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File externalCacheFile =
                                                    new File(owner.cacheService.
                                                            getFilePath(cacheItem.fileName));
                                            if (externalCacheFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    owner.cacheService.setItemSaved(audioUrl, false);
                                    cacheEntryChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cachingEnabled) {
                                    if (owner.cacheService != null) {
                                        if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File externalCacheFile =
                                                    new File(owner.cacheService.
                                                            getFilePath(cacheItem.fileName));
                                            if (externalCacheFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                                if (fileExists) {
                                    owner.cacheService.setItemSaved(audioUrl, true);
                                } else {
                                    owner.cacheService.
                                            setItemStatus(audioUrl,
                                                    CacheItem.CacheItemStatus.NONE);
                                }
                                cacheEntryChanged = true;
                            }
                            CacheItem.CacheItemStatus cachedDownloadStatus = cacheItem.status;
                            // With auto-caching on, entries still QUEUED are handed to
                            // queueDownload again, but only for downloadable non-live items.
                            if (autoCachingEnabled &&
                                    cachedDownloadStatus == CacheItem.CacheItemStatus.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                }
                            } else if (cachedDownloadStatus == CacheItem.CacheItemStatus.PLAYING ||
                                    cachedDownloadStatus == CacheItem.CacheItemStatus.STREAMING) {
                                if (!(audioServicePlayingThisPlaylist && audioServiceIsSynced)) {
                                    owner.cacheService.setItemStatus(audioUrl, CacheItem.CacheItemStatus.STOPPED);
                                    cacheEntryChanged = true;
                                }
                            }
                        }
                        // The current track's status is set whether or not the cache already
                        // tracks its uri: STREAMING or PLAYING while playing, depending on
                        // isStreaming, or PAUSED while paused.
                        if (audioServicePlayingThisTrack) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus(audioUrl,
                                            CacheItem.CacheItemStatus.STREAMING);
                                } else {
                                    owner.cacheService.setItemStatus(audioUrl,
                                            CacheItem.CacheItemStatus.PLAYING);
                                }
                                cacheEntryChanged = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(audioUrl,
                                        CacheItem.CacheItemStatus.PAUSED);
                                cacheEntryChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run, and no playing or
                    // queued states are changed.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioUrl = item.uri;

                        if (owner.cacheService.isTracked(audioUrl)) {
                            CacheItem cacheItem =
                                    owner.cacheService.getCacheItem(audioUrl);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (cachingEnabled) {
                                    if (owner.cacheService != null) {
                                        if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File externalCacheFile =
                                                    new File(owner.cacheService.
                                                            getFilePath(cacheItem.fileName));
                                            if (externalCacheFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    owner.cacheService.setItemSaved(audioUrl, false);
                                    cacheEntryChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cachingEnabled) {
                                    if (owner.cacheService != null) {
                                        if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File externalCacheFile =
                                                    new File(owner.cacheService.
                                                            getFilePath(cacheItem.fileName));
                                            if (externalCacheFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                                if (fileExists) {
                                    owner.cacheService.setItemSaved(audioUrl, true);
                                } else {
                                    owner.cacheService.
                                            setItemStatus(audioUrl,
                                                    CacheItem.CacheItemStatus.NONE);
                                }
                                cacheEntryChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            // The flag is boxed because this untyped AsyncTask returns Object.
            return new Boolean(cacheEntryChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground; a cancelled task does not redraw.
            Boolean needsDisplayUpdate = (Boolean) result;
            if (isCancelled()) {
                return;
            }
            // Rows are redrawn only when an entry changed, avoiding a full refresh after every
            // state broadcast.
            if (needsDisplayUpdate.booleanValue()) {
                if (owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
