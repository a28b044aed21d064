/*
 * Shows an audio playlist in a RecyclerView, plays it through a bound AudioService and downloads
 * tracks through a bound AudioCacheService; it can also set a track as a phone sound or share it.
 * The playlist is built from resource arrays in onCreate or, when expandable, loaded or expanded
 * by Audio408623_PlaylistManager. That manager answers with a local broadcast, which
 * PlaylistManagerReceiver turns into mPlaylist, hands to the service and shows in the list.
 * audioService, audioCacheService and mPlaylist are set asynchronously by the connections and
 * receivers, and readers null-check them. onStart binds and registers; onStop saves, unbinds and
 * unregisters. Track details go through dialog 3, a metadata task, showTrackInfo and then dialog
 * 2.
 */
package com.mivorio.dev687069.app841757;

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
 * The activity is itself the click listener for the player controls wired in onCreate and the
 * target of both PlaylistAdapter callbacks, so the adapter built in refreshPlaylistView reports
 * clicks and context menus back here.
 */
public class Audio408623 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnPlaylistItemClickListener, PlaylistAdapter.OnPlaylistItemMenuListener {
    private static boolean debugEnabled = true;
    /**
     * A single static checker shared by all instances of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view cannot be found. Several
     * paths compare it with the no_track string to decide whether to replace the title, and it is
     * saved under StatusText.
     */
    private String currentStatus;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Readers null-check it because the bind
     * started in onStart completes asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until its onServiceDisconnected or
     * onStop's unbind; onStart binds the cache service only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The single status pass in flight. startCacheStatusTask cancels it before replacing it, and
     * onStop cancels and clears it.
     */
    private Audio408623.CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of dialog 2: fillTrackInfo writes them and
     * onPrepareDialog reads them. onSaveInstanceState and onCreate carry them across recreation,
     * so the dialog is rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while dialog 3 is up. It is saved under
     * GettingTrackInfo, and its presence after recreation marks the track info as being restored.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Location that isFetchable refuses to fetch again. It is volatile, so a write on another
     * thread is seen by the UI thread, and it is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources describe an expandable playlist. It decides between a
     * manager-loaded and a resource-built playlist, and it gates the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to play track 0 once both a playlist and the service exist. onCreate sets it false;
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the options menu exists, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found; stopRefreshAnimation clears
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set from playlistIsExpandable in
     * onCreate or restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. The dialog's OK button and cancel listener clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist mPlaylist;
    private AudioCacheCallbacks cacheCallbacks;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it through AppIdResolver; the share fallbacks use it to get the
     * app name.
     */
    int appNameResId = -1;
    /**
     * Pending set-as-sound request: the menu type (1 ringtone, 2 notification, 3 alarm) and the
     * track position, both -1 when none. They survive the permission dialogs, the write-settings
     * screen and recreation, and are reset to -1 on refusal, cancel or completion.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Both colours start at the same value until applyColorTheme replaces them from onCreate and
     * onToolbarSwatchReady. normalColor tints active controls; dimmedColor tints the inactive
     * shuffle and repeat indicators.
     */
    private int normalColor = -536870913;
    private int dimmedColor = -536870913;
    /**
     * serviceBound becomes true once the audio connection reports connected, and bindingService
     * marks a bind in progress. onStart skips binding while either is set; onStop clears both when
     * it unbinds a bound service.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * Feature switches that decide which context menu entries appear and whether share is shown as
     * an always-visible action; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink; each run of blinkTask applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on that
     * thread's looper.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent.
     * onServiceConnected or refreshPlaylistView plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, adopts the service's copy of the playlist when it holds the same tracks,
     * otherwise gives the service this activity's playlist, then replays any pending auto-play
     * request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; the null checks further down
            // cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The player is redrawn before the playlists are reconciled, so it compares against
            // whatever mPlaylist held up to now.
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }
            if (mPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // When the service already plays these tracks, its playlist object replaces
                    // mPlaylist, so the current index and player state come from the service
                    // rather than from the freshly built copy. The adapter is pointed at that same
                    // object.
                    if (mPlaylist.hasSameTracks(playlist)) {
                        mPlaylist = playlist;
                        audioService.trackErrorCount = 0;
                        audioService.setResumeOnPrepared(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, takes this activity's playlist,
                    // with the error count reset and resume-on-prepared turned off.
                    audioService.setPlaylist(mPlaylist);
                    audioService.trackErrorCount = 0;
                    audioService.setResumeOnPrepared(false);
                }
                // An explicit AutoPlayTrack index wins over the first-track request, and both
                // flags are consumed so a later connection does not replay them. Example:
                // AutoPlayTrack 3 plays index 3 and also clears autoPlayFirstTrack.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
            // The indicators follow the persisted modes, falling back to the playlist or the
            // service when no preferences object is available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect, points the cache service at audio_cache.dat, merges this screen's own cache file
     * into it and starts a status pass; on disconnect, drops the callbacks.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // switchTo runs before loadAndMerge, so the entries from Audio408623_cache.dat are
            // merged into the file just selected.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio408623_cache.dat");
            // The status pass needs audioCacheService, so the first one starts only here, once the
            // service object is known.
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Only the bound flag and the callbacks are reset; audioCacheService keeps its last
            // value.
            cacheCallbacks = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private DelayedBlinkRunner blinkTask = new DelayedBlinkRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // INVISIBLE rather than GONE keeps the label's layout space, so
                // neighbouring views do not shift on every blink.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each run makes the runs alternate: with blinkVisible false the
                // label is hidden first, then shown on the next run.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and the elapsed time once a second. It reposts itself only while the
     * service reports playing, so pausing or stopping ends the loop after one more tick;
     * updatePlayerUi is what starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from getCurrentPosition shows 0:00 instead of a formatted
                    // time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, with any of artist, album and year in
     * parentheses, plus the location when the item is shareable, or only the location when the
     * title is empty. Example: title T, artist A, album B, year Y gives "T (A, B, Y)"; with only
     * year Y it gives "T (Y)".
     */
    private String getShareText(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        String withArtist = text + artist;
                        text = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // A shareable item gets its location after a space, so "T (A)" becomes "T (A) "
                // followed by the uri; otherwise the text is the title alone.
                trackText = audioItem.isShareable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // Without a title the location is used on its own, and an item with neither leaves
                // trackText empty.
                String location = audioItem.uri;
                if (location != null && location.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in listening_to, even when trackText is empty.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Carries out a set-as-sound request once WRITE_EXTERNAL_STORAGE is held. Without that
     * permission the request is parked in the pending fields and either a rationale dialog or the
     * system prompt is shown. The menu type is used as request code, so onRequestPermissionsResult
     * can resume the request. With the permission it acts at once and then clears the pending
     * fields.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // -2 and -1 are the dialog's negative and positive button constants.
                            // Negative, any other button and cancel all drop the pending request.
                            case -2:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                // pendingPermissionType becomes the request code and is mapped
                                // back to a sound type in onRequestPermissionsResult; the pending
                                // fields stay set until that result arrives.
                                ActivityCompat.requestPermissions(Audio408623.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale to show, the system prompt is raised directly, with the menu
            // type as request code and the pending fields still set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // The menu type is translated to a sound type here: 1 stays 1, 2 stays 2 and 3 becomes 4.
        // An unknown type does nothing but still clears the pending request.
        switch (type) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * it should accept; the result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. Callers pass 86400000 ms (24 hours), or 0 from onCreate while track
     * info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.action.LOAD", null, this, Audio408623_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", "Audio408623_playlist.json");
        intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields from an item and its fetched metadata. Artist, album and year are
     * always blanked, so onPrepareDialog hides those sections, and the description comes from the
     * item.
     */
    private void fillTrackInfo(AudioItem item, LoadResult metadata) {
        String shoutcastText;
        // LoadResult.empty() is compared by reference, so only that exact object, or null, takes
        // the plain-title branch.
        if (metadata != null && metadata != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after two line separators; for
            // example "Station" and "Song" show as "Station", a blank line, then "Song".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // The status and listener lines are joined with the system line separator, and a
            // non-zero status selects the online wording. Example: status 1 with 5 current and 4
            // unique listeners gives the online line, then the current-listeners line formatted
            // with 5 and 4, then the peak, max and bitrate lines.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a metadata request and shows its result. The request fields are cleared at once, so a
     * later onSaveInstanceState no longer saves the item. The dialog swap is posted to the
     * handler, so it runs on the activity's thread whatever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed rather than dismissed, so the next request creates a
                    // fresh progress dialog. trackInfoScrollY is reset so the new text opens at
                    // the top.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isFetchable(item.uri);
                }
            });
        }
    }

    // The steps of showTrackInfo that the track-info callbacks call.
    static void handleItemLoaded(Audio408623 outer, AudioItem item, LoadResult result) {
        outer.showTrackInfo(item, result);
    }

    /**
     * Clears the request without showing any result dialog.
     */
    static void endTrackInfoRequest(Audio408623 outer) {
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
    }

    /**
     * Resets only the stored offset; onPrepareDialog applies it the next time dialog 2 is
     * prepared.
     */
    static void scrollTrackInfoToTop(Audio408623 outer) {
        outer.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoDialog(Audio408623 outer) {
        // Nothing to do: onPrepareDialog fills dialog 2's views from the fields when showDialog(2)
        // shows it.
    }

    /**
     * SEQUENTIAL draws the shuffle icon dimmed. SHUFFLE keeps the current drawable in the normal
     * colour. Any other mode falls back to the dimmed icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.dimmedColor;
                    break;
                case SHUFFLE:
                    color = this.normalColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, persists it and shows
     * the optional toast. The service copy is reshuffled only when mPlaylist is null or
     * hasSameOrder reports a difference, so a service copy already in the activity's new order is
     * left as it is.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (this.mPlaylist != null) {
            this.mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.mPlaylist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.mPlaylist != null ? !playlist.hasSameOrder(this.mPlaylist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // Stored under PLAYLIST_MODE by enum name, where getPlaylistMode reads it back; commit
        // writes synchronously before returning.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * OFF ends dimmed with the plain repeat icon. ONE_TRACK and ALL_TRACKS end in the normal
     * colour, and the repeat-one icon marks ONE_TRACK.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.dimmedColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.normalColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the activity's playlist field is set, and the mode is
     * persisted under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.mPlaylist != null) {
            this.mPlaylist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which value. The cancel
     * listener covers dismissal by back press or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller says playing and the service
     * holds this playlist's tracks. Both views are looked up on first use and cached in their
     * fields.
     */
    private void updatePlayPauseButtons(boolean startPlaying) {
        boolean playing = startPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks that
     * the file at the service's path for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    private boolean isFetchable(String location) {
        // False for a null location and for one equal to lastBadHtml. onPrepareDialog then skips
        // the live fetch and shows empty metadata.
        return location != null && !location.equals(this.lastBadHtml);
    }

    /**
     * Explains why the write-settings permission is needed. OK opens the system screen for this
     * package with request code 50, and onActivityResult resumes the pending request if the
     * permission was granted there.
     */
    private void requestWriteSettingsAndSet(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev687069.app841757"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's playlist is not the one this activity holds but has the same
                // tracks as the newly loaded one, the new playlist takes over the service's
                // position before replacing it.
                if (!servicePlaylist.isEqualTo(this.mPlaylist)) {
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        // A service playing different tracks keeps its own playlist, and nothing
                        // is handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service
                    // reports as current. Otherwise that item is looked up in the new playlist,
                    // first as an item and then by uri. Example: service index 2 holds another
                    // item and the current item is at 5 in the new list, so 5 is set.
                    if (index == -1 || !AudioItem.equal(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index untouched.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, including when
                // that playlist equals mPlaylist.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.trackErrorCount = 0;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it. Null and empty messages are ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Derives the normal and dimmed control colours and applies them. -1 means no colour was
     * given, so the toolbar theme's foreground colour is used; if no theme resolves, normalColor
     * keeps its previous value. The dimmed colour is that theme's tint of the normal one, or equal
     * to it without a theme. The shuffle and repeat indicators get dimmedColor until
     * updateModeIndicators recolours them.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeAttributes(this, theme));
                this.normalColor = color;
            }
        } else {
            this.normalColor = color;
        }
        this.dimmedColor = this.normalColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.dimmedColor = ThemeUtils.getTintColor(ThemeUtils.getThemeAttributes(this, theme), this.normalColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
    }

    /**
     * Type is the sound type (1, 2 or 4) and is passed to getSoundTypeName, which throws for any
     * other value. The checks run in order, and the first failure shows a long toast and returns.
     */
    private void setAsSound(int trackIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (mPlaylist != null) {
                AudioItem newSound;
                if (mPlaylist.isValidIndex(trackIndex)) {
                    newSound = mPlaylist.getItem(trackIndex);
                } else {
                    newSound = null;
                }
                if (newSound != null) {
                    if (newSound.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // On a device without a phone only the ringtone is refused; notification and
                    // alarm sounds are set either way.
                    if (!isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type; SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
                    // broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev687069.app841757.SetRingtoneService.AUDIO_ITEM", newSound);
                    intent.putExtra("com.mivorio.dev687069.app841757.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                    intent.putExtra("com.mivorio.dev687069.app841757.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up once and cached; onStop drops the cached title and seek bar but not
     * this one.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback at one playlist position. The index is set on mPlaylist before the playlist
     * is handed over, so the service receives it with the right current track. Nothing is sent
     * unless the adapter returns an item at that position. A PLAY intent carries the index, and a
     * bind follows when the activity is not yet bound.
     */
    private void playTrack(int index) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(mPlaylist);
            this.audioService.trackErrorCount = 0;
            this.audioService.setResumeOnPrepared(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev687069.app841757.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes the title check in updatePlayerUi pass, so the
            // service's now-playing text replaces the old title.
            this.titleText = null;
            // The UI is updated by onServiceConnected once the bind
            // completes.
            if (!this.serviceBound) {
                this.bindingService = true;
                // The play intent doubles as the bind intent.
                bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to the ringtone, notification-sound and alarm-sound names; any
     * other value throws IllegalArgumentException. The callers of setAsSound in this class pass
     * only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Records the text in currentStatus even when the title view cannot be found, so later
     * comparisons and the saved state still see it.
     */
    private void setTrackTitle(String title) {
        this.currentStatus = title;
        if (this.titleText == null) {
            this.titleText = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            this.titleText.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A new
     * playlist carrying the persisted shuffle and repeat modes is stored as the manager's current
     * playlist before the intent goes out. The manager is asked to save after expanding, and the
     * refresh action spins until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio408623_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio408623/playlist_841757_687069_408623";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio408623_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILES_RES_ID", R.array.Audio408623_track_files);
        intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio408623_track_titles);
        intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio408623_track_descriptions);
        intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio408623_track_types);
        intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", "Audio408623_playlist.json");
        intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshAction();
    }

    /**
     * Binds mPlaylist to the list, creating the adapter on first use and swapping its playlist
     * otherwise, then scrolls to the position savePlaylistState stored. When the service exists,
     * it also consumes pending auto-play requests.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.mPlaylist, R.layout.audio_list_row_audio408623));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.mPlaylist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.mPlaylist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.mPlaylist.hasSameTracks(this.audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different set of tracks. A service paused on these same
                // tracks is left alone, but the request is still consumed.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAs) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no auto-play request of either kind the method ends here, leaving
                // autoPlayFirstTrack unchanged.
                if (!this.autoPlayFirstTrack) {
                    return;
                }
                final boolean sameAs = this.mPlaylist.hasSameTracks(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAs) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * A named preference file for the mode settings, separate from getPreferences(MODE_PRIVATE),
     * which holds this activity's list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev687069.app841757.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws for a stored name that no longer
     * matches a constant and otherwise never returns null. So the fallbacks to the playlist, then
     * the service, then OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.mPlaylist != null) {
                return this.mPlaylist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.mPlaylist != null) {
                return this.mPlaylist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) plus the playlist's player
     * state and current index. It does nothing before the layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.mPlaylist != null) {
                        edit.putString("playerState", this.mPlaylist.playerState.name());
                        edit.putInt("currentTrack", this.mPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service and mPlaylist both exist and hasSameTracks matches them. When it
     * is false, controls act on the local playlist and service broadcasts are ignored.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.mPlaylist != null && this.mPlaylist.hasSameTracks(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu already exists; otherwise it records
     * the request so onCreateOptionsMenu can start it.
     */
    private void updateRefreshAction() {
        boolean startProgressWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Zeroes the seek bar and the elapsed label, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. With this
     * playlist in the service, a prepared player sets the bar's max to the duration, shows
     * position and total, and starts the progress loop while playing; an unprepared one only
     * resets the bar. In any other case it shows the idle state, stops the blink and redraws the
     * list.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is known,
                    // or the status is the no_track text, so an error message or other status
                    // stays visible.
                    if (this.titleText == null || this.currentStatus == null || this.currentStatus.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTimeText(timeText);
                    final int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 in the total label, as for the position.
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is reinstalled on every call. Only drags by the user act; they seek
                // the service only while it holds this playlist, and the elapsed label follows the
                // drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Idle state: the service is missing or holds other tracks.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes mPlaylist as the manager's current playlist before sending SAVE, since the intent
     * carries only the file name.
     */
    private void savePlaylistToService() {
        final Intent intent = new Intent("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.action.SAVE", null, this, Audio408623_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME", "Audio408623_playlist.json");
        Audio408623_PlaylistManager.setCurrentPlaylist(this.mPlaylist);
        this.startService(intent);
    }

    private void startBlink() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * The label is forced visible after stopping, because the blink may have left it invisible;
     * nothing happens before the view has been looked up.
     */
    private void stopTimeBlink() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces any running status pass with a new one. cancel(true) may interrupt the old task's
     * thread, and the old task leaves its loop once isCancelled turns true. The activity field
     * must be set before execute, because doInBackground reads it.
     */
    private void startCacheStatusTask() {
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
        }
        this.cacheStatusTask = new CacheStatusTask();
        this.cacheStatusTask.activity = this;
        this.cacheStatusTask.execute();
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack, which itself checks
     * that the adapter has an item there.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. Each entry's group id encodes the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share, 11 to 19 cache and playback), and its item id is
     * the track position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreatePlaylistItemMenu(ContextMenu contextMenu, int position) {
        if (this.mPlaylist != null && this.mPlaylist.isValidIndex(position)) {
            AudioItem item = this.mPlaylist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isPhoneCapable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // Without the cache service the item counts as neither downloaded nor loading.
                CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                boolean loading = this.audioCacheService != null && (cacheItem.status == CacheItem.CacheItemStatus.QUEUED || cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING);
                // current means this playlist is in the service and the position is its current
                // index; playing and paused further require that player state.
                boolean current = isPlayingThisPlaylist() && this.mPlaylist.isCurrentIndex(position);
                boolean playing = current && this.audioService.isPlaying();
                boolean paused = current && this.audioService.isPaused();
                // The download entries need a downloadable, non-live item that is not downloaded,
                // queued or downloading.
                if (item.isDownloadable() && !item.type.isLiveStream() && !cacheItem.downloaded && !loading) {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (loading) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Play is offered for any other track, or for the current one when the service is
                // stopped. Example: a paused current track shows Resume, Stop and Reset progress,
                // but not Play.
                if (!current || this.audioService.isStopped()) {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (paused) {
                    contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
                }
                if (playing) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (playing || paused) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Reset progress appears when the cache holds progress for the item, or when the
                // item is the current playing or paused track.
                if (cacheItem.progress > 0 || playing || paused) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
                }
                if (cacheItem.downloaded) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio408623_activity_title);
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
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant is now in place, the
     * pending request resumes through setSoundWithPermission, which may still ask for storage
     * access; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    setSoundWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls. Play hands mPlaylist to the service and starts it at the
     * current index; pause and stop only send the matching service actions.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.mPlaylist);
                    this.audioService.trackErrorCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The index sent is the playlist's current index, or 0 when there is no
                    // playlist; PLAYER_TYPE 0 matches the value onStart binds with.
                    intent.putExtra("com.mivorio.dev687069.app841757.extra.TRACK_INDEX", this.mPlaylist != null ? this.mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev687069.app841757.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it holds this playlist. Otherwise they
                // move mPlaylist's current index locally and redraw, or show the no-playlist
                // error.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.mPlaylist != null) {
                    this.mPlaylist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.mPlaylist != null) {
                    this.mPlaylist.next(Playlist.ChangeSource.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode, not the playlist field, so it stays in step
                // with the indicator.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Handles context menu choices, using the group id as the action and the item id as the track
     * position. Items with id -1 go to the superclass, and group 6 opens track info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                // Inside the inner switch, a plain break reaches the analytics calls and returns
                // true, while break menuGroups leaves both switches and returns true at the end.
                // Groups 1 to 4 with their feature off end the same way.
                menuGroups:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // Without the write-settings grant the user is first sent to the
                            // settings screen; with it, the storage permission is checked next.
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsAndSet(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsAndSet(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsAndSet(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.mPlaylist != null) {
                                AudioItem item = this.mPlaylist.getItem(itemId);
                                if (item != null) {
                                    String text = getShareText(item);
                                    // An empty share text falls back to the listening_to text with
                                    // the app name.
                                    String shareText = text.length() == 0 ? getString(R.string.listening_to, AppIdResolver.getAppName(this, this.appNameResId)) : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                if (this.mPlaylist != null) {
                                    AudioItem item = this.mPlaylist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Each PendingIntent gets a fresh request code, because
                                        // extras alone do not make two PendingIntents distinct.
                                        int requestCode = NotificationIdGenerator.nextId();
                                        Playlist playlist = this.mPlaylist;
                                        String title = item.title;
                                        Intent playIntent = new Intent("com.mivorio.dev687069.app841757.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev687069.app841757.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev687069.app841757.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.mivorio.dev687069.app841757.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev687069.app841757.extra.PLAYLIST_MANAGER_PREFIX", Audio408623_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev687069.app841757.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio408623_PlaylistManager.createLoadIntent(this, "Audio408623_playlist.json");
                                        // Besides the index, the play intent carries the playlist
                                        // id, the manager's action prefix, the title when
                                        // non-empty, and a pending LOAD intent for the saved
                                        // playlist file.
                                        playIntent.putExtra("com.mivorio.dev687069.app841757.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIdGenerator.nextId(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // The bound cache service is called directly.
                                            // Otherwise a DOWNLOAD intent with AUTOPLAY starts the
                                            // service and carries the same pending play intent.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(item.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev687069.app841757.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev687069.app841757.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.mivorio.dev687069.app841757.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev687069.app841757.extra.AUTOPLAY_INTENT", service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent leaves nothing to start after the
                                        // download, so the error is shown instead.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 12:
                                if (this.mPlaylist != null) {
                                    AudioItem item = this.mPlaylist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        // A plain download is queued on the bound service, or sent
                                        // as a DOWNLOAD intent with AUTOPLAY false.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.queueDownload(item.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.mivorio.dev687069.app841757.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev687069.app841757.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.mivorio.dev687069.app841757.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 13:
                                if (this.mPlaylist != null && this.audioCacheService != null) {
                                    AudioItem item = this.mPlaylist.getItem(itemId);
                                    if (item != null) {
                                        this.audioCacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Play and resume both go through playTrack at that position.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop apply only when the chosen row is the current
                                // track of this playlist in the service.
                                if (this.audioService != null && this.mPlaylist != null
                                        && this.mPlaylist.hasSameTracks(this.audioService.getPlaylist()) && this.mPlaylist.isCurrentIndex(itemId)) {
                                    this.audioService.trackErrorCount = 0;
                                    this.audioService.setResumeOnPrepared(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (this.audioService != null && this.mPlaylist != null
                                        && this.mPlaylist.hasSameTracks(this.audioService.getPlaylist()) && this.mPlaylist.isCurrentIndex(itemId)) {
                                    this.audioService.trackErrorCount = 0;
                                    this.audioService.setResumeOnPrepared(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            // For the current track, the player rewinds to 0 and the cache
                            // progress is cleared. For any other track, only the cache progress is
                            // cleared, which needs the cache service. The list redraws only if
                            // something changed.
                            case 18:
                                if (this.audioService != null && this.mPlaylist != null) {
                                    boolean changed = false;
                                    if (this.mPlaylist.hasSameTracks(this.audioService.getPlaylist()) && this.mPlaylist.isCurrentIndex(itemId)) {
                                        this.audioService.trackErrorCount = 0;
                                        this.audioService.setResumeOnPrepared(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setItemProgress(this.mPlaylist.getItemUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.mPlaylist.getItemUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Deletion goes to the bound service, or to a DELETE intent that
                            // starts it.
                            case 19:
                                if (this.mPlaylist != null) {
                                    AudioItem item = this.mPlaylist.getItem(itemId);
                                    if (item != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCached(item.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.mivorio.dev687069.app841757.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev687069.app841757.extra.FROM_URI", item.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.mPlaylist != null) {
                AudioItem item = this.mPlaylist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls, the list and the playlist. The saved state is read first, because its
     * track-info flags decide the playlist's maximum age. Then the playlist is requested from the
     * manager or built from resources, unless the manager is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio408623_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated view's own id in place.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppIdResolver.resolve(this);
        }
        // Track info counts as being restored when dialog 2 was open or an item was still being
        // fetched; either makes loadPlaylist pass a maximum age of 0 instead of 86400000 ms.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The key is LastBad7Html, as in onSaveInstanceState; both must use the same key for
            // the value to survive recreation.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            this.pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            this.currentStatus = savedInstanceState.getString("StatusText");
            if (this.currentStatus != null) {
                setTrackTitle(this.currentStatus);
            }
            // The refresh flags come back so that onCreateOptionsMenu can restore the spinning
            // refresh action.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirstTrack = false;
        if (!Audio408623_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded from the manager's saved file. Any other playlist
            // is built here from the four resource arrays, with the persisted modes and the class
            // name as id, and shown at once.
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio408623_track_types, R.array.Audio408623_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio408623/playlist_841757_687069_408623";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio408623_track_files, R.array.Audio408623_track_titles, R.array.Audio408623_track_descriptions, R.array.Audio408623_track_types);
                trackBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                this.mPlaylist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is already loading, a fresh start only recomputes the expandable
            // flags and waits for its broadcast; an expansion in progress restarts the refresh
            // animation.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio408623_track_types, R.array.Audio408623_track_files);
            }
            if (Audio408623_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacements.CONTENT);
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 lets applyColorTheme take the toolbar theme's foreground colour until
        // onToolbarSwatchReady supplies one.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows the track info; its inflated layout is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and OK or cancel clear showingTrackInfo. Dialog 3
     * is the indeterminate progress dialog shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only while a task is registered; it cancels the task and
                        // removes the dialog, so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is shown as an always-visible action when enabled and removed otherwise. Refresh is
     * kept only when needRefreshAction is set, and a deferred refresh animation starts now that
     * its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacements.CONTENT);
    }

    /**
     * Cancels a running metadata task and drops the service reference; unbinding is left to
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle items return unhandled, so the superclass also sees
     * them after the mode is set; the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String trackText = "";
                // With a prepared player, the text comes from the service's now-playing text
                // (skipping the no_track text), plus the current item's location when shareable.
                // Otherwise the playlist's current item goes through getShareText. Empty text
                // falls back to the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + currentItem.uri;
                    }
                } else if (this.mPlaylist != null && this.mPlaylist.getCurrentIndex() != -1) {
                    trackText = getShareText(this.mPlaylist.getCurrentItem());
                }
                String shareText = trackText.length() == 0 ? getString(R.string.listening_to, AppIdResolver.getAppName(this, this.appNameResId)) : trackText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position and player state on every pause. retainingInstance is cleared here
     * and set again only by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or, for dialog 3, starts the metadata fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, rule line and text are shown together only when that text is
            // non-empty; otherwise all three are GONE.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the track_has_no_title text.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The restore is posted, so it runs after this method has set the
                        // description text. trackInfoScrollY is 0 after showTrackInfo, or the
                        // value restored from the saved state.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The fetch depends on the kind of item: live streams use MetadataFetchTask, assets
            // use AssetMetadataTask on a descriptor opened from the app's assets, and anything
            // else uses StreamMetadataTask.
            AudioItem pendingItem = this.trackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A live location equal to lastBadHtml is not fetched again; the dialog opens
                    // with empty metadata.
                    if (isFetchable(pendingItem.uri)) {
                        this.trackInfoItem = pendingItem;
                        Audio408623_LiveTrackInfoListener listener = new Audio408623_LiveTrackInfoListener(this, pendingItem);
                        MetadataFetchTask liveTask = new MetadataFetchTask(listener);
                        this.trackInfoTask = liveTask;
                        liveTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    // For a location that isFetchable refuses, showTrackInfo runs at once with
                    // empty metadata.
                    showTrackInfo(pendingItem, LoadResult.empty());
                    return;
                }
                this.trackInfoItem = pendingItem;
                Audio408623_TrackInfoListener listener = new Audio408623_TrackInfoListener(this, pendingItem);
                if (pendingItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String location = pendingItem.uri;
                        String folder = this.mPlaylist.folder;
                        // Assets are opened under the playlist folder when one is set. Example:
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                        // folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio408623_TrackInfoFailedRunnable(this, pendingItem));
                        }
                        return;
                    }
                }
                StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // Dialog 3 with no pending item posts the unavailable runnable instead of starting a
            // fetch.
            if (this.handler != null) {
                this.handler.post(new Audio408623_TrackInfoUnavailableRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleModeItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(i);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type set by setSoundWithPermission, and a grant runs setAsSound
     * with type 3 mapped to sound type 4. The pending fields are cleared afterwards, whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, the manager's status decides what happens: EXPANDED runs the
     * expansion again, SAVED reloads the file with a 24-hour maximum age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio408623_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending request, the track-info state and the menu flags for onCreate. The scroll
     * offset is read and saved only while dialog 2 is showing; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("PendingPermissionType", this.pendingPermissionType);
        bundle.putInt("PendingTrackIndex", this.pendingTrackIndex);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.currentStatus);
    }

    /**
     * Reads the playback mode and binds to the audio service unless it is bound or binding. It
     * then registers whichever of the four receivers is not registered yet, binds the cache
     * service and redraws the player.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        // Binds only when neither bound nor already binding.
        if (!this.serviceBound && !this.bindingService) {
            this.bindingService = true;
            // The START action with player type 0 is also the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev687069.app841757.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev687069.app841757.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev687069.app841757.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev687069.app841757.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev687069.app841757.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev687069.app841757.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev687069.app841757.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev687069.app841757.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev687069.app841757.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // The cache service is bound whenever no earlier bind has reported connected; its
        // connection starts the first status pass.
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev687069.app841757.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
        }
        // This runs before the bind completes, so with no service yet it shows the idle state
        // until onServiceConnected redraws it.
        updatePlayerUi();
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved first unless the manager is
     * already saving; then the status task is cancelled, both services are unbound and all four
     * receivers are unregistered. The cached title and seek bar views are dropped, so the next
     * updatePlayerUi finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio408623_PlaylistManager.isSaving(this)) {
            savePlaylistToService();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindingService = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        this.titleText = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background colour other than -1 paints the controls bar. The foreground colour is always
     * passed to applyColorTheme, where -1 means the theme's colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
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

    /**
     * Handles the manager's results. LOADED and EXPANDED take the manager's current playlist,
     * reapply the persisted modes, sync it with the service and redraw; NOT_LOADED starts an
     * expansion; an ERROR broadcast with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean keepServicePlaylist = true;
            if ("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // keepServicePlaylist ends false when there is no service or the service holds a
                // playlist with other tracks. Example: with a different playlist in the service,
                // syncServicePlaylist leaves it in place, and the new playlist is not handed over
                // below either.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameTracks(mPlaylist)) {
                    keepServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Audio408623_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Only the LOADED branch saves back through the manager; for EXPANDED,
                    // expandPlaylist already set SAVE_AFTER_EXPANDING.
                    savePlaylistToService();
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(mPlaylist);
                        audioService.trackErrorCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameTracks(mPlaylist)) {
                    keepServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Audio408623_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(mPlaylist);
                        audioService.trackErrorCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts are examined. valueOf throws for a STATUS extra that names no
            // PlaylistStatus constant, and of the statuses only ERROR_EXPANDING has an effect.
            if (!"com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev687069.app841757.Audio408623.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev687069.app841757.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's six broadcast actions.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An entry changed: the rows show it, and the status task checks the entries against
            // the files and the player.
            RecyclerView.Adapter adapter = Audio408623.this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            Audio408623.this.startCacheStatusTask();
        }
    }

    /**
     * Follows the audio service's broadcasts, and ignores all of them while the service holds
     * other tracks or is not bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Preparing shows the new now-playing text, the pause button and a zero position.
            // Stopped resets the bar and blanks a real title. Playing redraws the whole player.
            // Paused shows play and starts the blink. Every state change then redraws the list and
            // reruns the status pass.
            if ("com.mivorio.dev687069.app841757.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.STATE");
                intent.getIntExtra("com.mivorio.dev687069.app841757.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant, because valueOf
                // throws otherwise.
                switch (AudioService.State.valueOf(stringExtra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (currentStatus != null && !currentStatus.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheStatusTask();
                return;
            }
            if ("com.mivorio.dev687069.app841757.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent and is shown as formatted time.
                    int position = intent.getIntExtra("com.mivorio.dev687069.app841757.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev687069.app841757.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // A non-empty text that arrives while the service is stopped is blanked,
                    // unless the title already shows no_track; an empty or missing text shows
                    // no_track.
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && currentStatus != null && !currentStatus.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if ("com.mivorio.dev687069.app841757.broadcast.TRACK_CHANGED".equals(action)) {
                startCacheStatusTask();
                return;
            }
            if (!"com.mivorio.dev687069.app841757.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev687069.app841757.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows its message in place of the title when one is given.
                String errorMessage = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player's state.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set by startCacheStatusTask before execute; doInBackground reads the activity's fields
         * from the worker thread.
         */
        Audio408623 activity;

        /**
         * Walks the playlist items and updates the cache service's entries. It returns whether
         * anything changed, so onPostExecute redraws the list only then. Without a playlist or a
         * bound cache service it changes nothing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.mPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // storageAvailable decides whether a downloaded file counts as present;
                // downloadAllowed lets queued entries be queued again.
                boolean storageAvailable = NetworkChecker.isCachingEnabled();
                boolean downloadAllowed = NetworkChecker.isAutoCachingEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.mPlaylist.hasSameTracks(activity.audioService.getPlaylist());
                    // When the service holds other tracks, AudioItem.empty() is compared instead
                    // of the service's current item, and isCurrentPlaylist is checked alongside
                    // isCurrentItem in any case.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.mPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                                // An entry flagged as downloaded whose file is gone, or whose
                                // storage is unavailable, is marked not saved. An entry with
                                // status DOWNLOADED but no flag is marked saved if its file
                                // exists, and is reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemSaved(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(location, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus state = cacheItem.status;
                                // A queued entry is queued again only when auto caching is on and
                                // the item is downloadable and not live. A PLAYING or STREAMING
                                // entry that is not the service's current item is set to STOPPED;
                                // paused entries are not touched here.
                                if (downloadAllowed && state == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemStatus.PLAYING || state == CacheItem.CacheItemStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item in this playlist gets STREAMING, PLAYING
                            // or PAUSED from the player; any other player state leaves it as it
                            // is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheItemStatus newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // continue skips to the next item and leaves changed as it
                                        // was.
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheItemStatus.PAUSED;
                                }
                                service.setItemStatus(location, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the download flags are reconciled, by the
                    // same rules, and playback states are left alone.
                    int size = activity.mPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (activity.audioCacheService.isTracked(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                                if (cacheItem.downloaded) {
                                    // An entry whose file is still present is left untouched and
                                    // does not count as a change.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(location, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(location, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.mPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so that AsyncTask's Object result can carry the flag to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled pass, or one with no change, leaves the list as it
         * is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
