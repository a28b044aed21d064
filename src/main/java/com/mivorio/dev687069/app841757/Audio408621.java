/*
 * Shows a list of audio tracks and drives playback through a bound AudioService and download
 * caching through a bound AudioCacheService, both bound in onStart and released in onStop. The
 * playlist comes either straight from resource arrays or, when expandable, from
 * Audio408621_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers with
 * local broadcasts that PlaylistManagerReceiver turns into a new list for the adapter and the
 * service. Playback broadcasts reach AudioServiceReceiver, which updates the seek bar, time
 * labels, play/pause buttons and rows. Each state, track or cache change restarts CacheSyncTask,
 * which aligns cache entries with the files on disk and the player. Shuffle and repeat modes
 * persist in a shared preferences file, and row context menus offer ringtone, notification and
 * alarm setting after permission checks, plus sharing, downloads and a track info dialog filled by
 * background metadata tasks.
 */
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the transport buttons and the shuffle and repeat
 * indicators, and its own listener for playlist row clicks and row context menus, so all user
 * input lands in onClick, onPlaylistItemClick, onCreatePlaylistItemMenu and onContextItemSelected.
 */
public class Audio408621 extends MivorioActivity
		implements View.OnClickListener,
				   PlaylistAdapter.OnPlaylistItemClickListener,
				   PlaylistAdapter.OnPlaylistItemMenuListener {
	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog once and
	 * onPrepareDialog fills it each time it is shown.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * resumes the pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_CODE = 50;
	/**
	 * These three codes name the sound type in pendingRequestCode and in
	 * onRequestPermissionsResult, and they map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
	 * and TYPE_ALARM in requestRingtonePermission.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	/**
	 * Context menu group ids. onContextItemSelected switches on the group id, while each item's
	 * own id carries the playlist row position it was built for.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_START_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_RESUME = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESET_PROGRESS = 18;
	private static final int CONTEXT_GROUP_DELETE_DOWNLOAD = 19;

	private static boolean debugMode = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set in playbackConnection.onServiceConnected and set to null in onDestroy. Most callers test
	 * it for null, because clicks and broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it once, and share text later passes it to
	 * AppIdResolver.getAppName.
	 */
	int appNameResId = -1;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	/**
	 * Together with pendingRequestArg, holds the sound type code and the row position of a
	 * set-as-sound request while permission dialogs or the settings screen are open. -1 means
	 * nothing is pending, and both values survive recreation through the saved instance state.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyColors, which onCreate calls with -1; tintColor is derived from it there.
	 */
	private int themeColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound becomes true only once the connection callback runs. serviceBinding marks a
	 * bind already requested, so onStart and playTrack do not bind twice; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag gates one context menu entry in onCreatePlaylistItemMenu and again in its
	 * onContextItemSelected handler.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item. refreshSpinning
	 * records that the refresh animation should run as soon as that item exists.
	 */
	private boolean refreshNeeded;
	private boolean refreshSpinning;
	private MenuItem refreshItem;
	private boolean shareActionVisible = true;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheCallbacks pendingAction;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it chooses
	 * the load path in onCreate, and onRestart and onStop act only when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack comes from the AutoPlayTrack intent extra, with -1 for none. autoPlayPending
	 * asks for track 0 instead. Whichever of refreshPlaylistView or onServiceConnected sees a
	 * loaded list and a bound service first consumes them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * showingTrackInfo and the trackInfo fields hold the contents of the open info dialog, so
	 * onSaveInstanceState and onCreate can rebuild it after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position from it.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** Item for which track info is being obtained. */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Volatile because metadata work may touch it off the main thread. A live stream whose uri
	 * equals it skips the network fetch in onPrepareDialog, and it is carried across recreation.
	 */
	volatile String lastBadHtml;
	private boolean configChanging;
	/**
	 * At most one sync task is tracked; startCacheSync cancels the previous one before starting
	 * another, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Toggled by the blinker runnable to flash the current time while paused.
	 */
	private boolean blinkVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from metadata
	 * callbacks run where views may be touched.
	 */
	private final Handler uiHandler = new Handler();
	/** Last text shown as the track title. */
	private String statusText;
	/** Display rotation at creation. */
	private int displayRotation = -1;

	/**
	 * Builds the fixed analytics event name, for example "Audio" lower-cased gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share line for one item. With title "Song", artist "A", no album and year "1999"
	 * the inner text is "Song (A, 1999)". A shareable item then gets " " and its uri appended. An
	 * item with no title uses just its uri, and a null item gives an empty inner text. The result
	 * always passes through the listening_to format string.
	 */
	private String describeTrack(AudioItem item) {
		String trackDesc = "";
		if (item != null) {
			String trackTitle = item.title;
			boolean hasTitle = trackTitle != null && trackTitle.length() > 0;
			if (hasTitle) {
				trackDesc = trackTitle;
				String artist = item.artist;
				final String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasMetadata = hasArtist || hasAlbum || hasYear;
				// The parentheses appear only when at least one of artist, album or year is
				// present, and ", " separates only the parts that exist. Album and year alone give
				// "Song (B, 1999)".
				if (hasMetadata) {
					trackDesc += " (";
					if (hasArtist) {
						trackDesc += artist;
						if (hasAlbum) {
							trackDesc += ", " + album;
							if (hasYear) {
								trackDesc += ", " + year;
							}
						} else {
							if (hasYear) {
								trackDesc += ", " + year;
							}
						}
					} else {
						if (hasAlbum) {
							trackDesc += album;
							if (hasYear) {
								trackDesc += ", " + year;
							}
						} else {
							if (hasYear) {
								trackDesc += year;
							}
						}
					}
					trackDesc += ")";
				}
				// Shareable items expose their uri so the receiver of the text can open the track.
				if (item.isShareable()) {
					if (trackDesc.length() > 0) {
						trackDesc += " ";
					}
					trackDesc += item.uri;
				}
			} else {
				// Without a title the uri stands in as the whole description; an empty or null uri
				// leaves it empty.
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					trackDesc = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDesc);
	}

	/**
	 * Stores the pending request first, because every later step reads pendingRequestCode and
	 * pendingRequestArg: the rationale dialog, the system permission prompt and
	 * onRequestPermissionsResult. When storage write permission is already granted, the sound is
	 * set at once and the pending values are cleared.
	 */
	private void requestRingtonePermission(int requestCode, int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		// The request code doubles as the permission request code, so onRequestPermissionsResult
		// can tell which sound type was asked for.
		int perm = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final boolean permGranted = perm == PackageManager.PERMISSION_GRANTED;
		if (permGranted) {
			// Codes outside the three known ones set nothing, yet the pending values are still
			// cleared below.
			switch (requestCode) {
				case RINGTONE_REQUEST_CODE:
					setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST_CODE:
					setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST_CODE:
					setAsSound(arg, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		} else {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When the platform says a rationale is due, the user must confirm first. OK then asks
			// for the permission with the stored code, while Cancel, any other button or a
			// back-press dismissal drops the pending request.
			if (showRationale) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio408621.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestArg = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});
			} else {
				// Without a rationale the permission is requested directly; the answer arrives in
				// onRequestPermissionsResult under the same code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							requestCode);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than
	 * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.action.LOAD",
				null,
				this,
				Audio408621_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME",
				"Audio408621_playlist.json");
		serviceIntent.putExtra(
				"com.mivorio.dev687069.app841757.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Called when a metadata fetch ends. It first clears the running task and the pending item, so
	 * a later save or cancel sees no fetch in progress, and then does the dialog work on the main
	 * thread through uiHandler.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult result) {
		metadataTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next request
					// rebuilds it through onCreateDialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The empty result is compared by identity with LoadResult.empty(), which is
					// what onPrepareDialog passes when it skips the fetch; in that case only the
					// item title is shown.
					if (result != null && result != LoadResult.empty()) {
						String newline = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							// A non-empty song title from the stream goes after a blank line under
							// the item title, for example "Radio" then "Artist - Song".
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Station details are one status line followed by listener and bitrate
						// lines, each from a format string and separated by the platform line
						// separator; a non-zero status reads as online.
						trackInfoShoutcast = getString(
								result.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline) + newline
								+ getString(R.string.metadata_current_listeners,
								result.currentListeners,
								result.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners,
								result.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners,
								result.maxListeners) + newline
								+ getString(R.string.metadata_bitrate,
								result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always empty here, so onPrepareDialog hides those
					// three sections and shows only title, station details and description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog runs onPrepareDialog for DIALOG_TRACK_INFO, which copies the
					// fields set above into the dialog views.
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Static entry point that lets the listener classes hand a finished result back to this
	 * activity.
	 */
	static void handleItemLoaded(Audio408621 owner, AudioItem item, LoadResult result) {
		owner.showTrackInfo(item, result);
	}

	/** Ends the track info request, as showTrackInfo does. */
	static void endTrackInfoRequest(Audio408621 owner) {
		owner.metadataTask = null;
		owner.pendingTrackInfoItem = null;
	}

	/** Shows the track info text from its top, as showTrackInfo does. */
	static void scrollTrackInfoToTop(Audio408621 owner) {
		owner.trackInfoScrollY = 0;
	}

	/** Does nothing; onPrepareDialog fills the info dialog's views. */
	static void prepareTrackInfoDialog(Audio408621 owner) {
	}

	/**
	 * Applies a shuffle mode to the activity's list and to the service's list, updates the
	 * indicator and stores the enum name under PLAYLIST_MODE, where getPlaylistMode reads it. A
	 * null or empty toastText shows nothing, which the options menu relies on.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			// The service list is shuffled only if it lacks the same order as the activity's
			// list, which was shuffled just above; with no activity list it is always shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
				svcPlaylist.shuffle();
			}
		}
		// The icon is updated even when neither list exists, since the stored mode still changes.
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// Stored as the enum name, so renaming a ShuffleMode constant would make
				// Playlist.ShuffleMode.valueOf fail on old stored values.
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Shows the repeat state: ONE_TRACK swaps in the repeat-one drawable, ALL_TRACKS keeps the
	 * plain drawable, and both use themeColor. OFF and any other value use the plain drawable in
	 * tintColor, so the active modes stand out from the indicator's resting color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat: service, activity list, icon, then the
	 * REPEAT_MODE preference read by getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			// The service gets its own setter call, while the activity list only has its field
			// set.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Shows a message dialog whose buttons and cancellation are handled by the given listeners.
	 * @param permissionRationale message to show
	 * @param listener listener invoked for the positive and negative buttons
	 * @param cancelListener listener invoked for cancel event
	 */
	private void showConfirmDialog(
			String permissionRationale,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel, so callers switch on the button value; a
		// back-press dismissal goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(permissionRationale)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows pause while playing and play otherwise. Playback of another list counts as not
	 * playing, because isServicePlayingPlaylist must also hold. The buttons are looked up lazily
	 * and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean isPlaying = playing && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null value other than lastBadHtml. A null value gives false, and so does a
	 * uri equal to the stored one, which makes onPrepareDialog skip the fetch.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * A file counts as cached only while the cache service is bound, the entry has a non-empty
	 * name and the file exists at the path the service builds for it.
	 */
	private boolean hasCachedFile(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Stores the pending request and asks the user to allow system settings writes. OK opens the
	 * system screen for this package and the result returns to onActivityResult. Cancel, other
	 * buttons and dismissal drop the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The data uri names this app's package, so the system screen
								// opens on this app's own toggle.
								intent.setData(Uri.parse("package:com.mivorio.dev687069.app841757"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
	}

	/**
	 * One Toast is reused and only its text changes, so quick successive shuffle or repeat taps
	 * replace the message instead of queueing several.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Colors the playback controls. -1 means no swatch accent: themeColor then comes from the
	 * toolbar theme's foreground color, or keeps its previous value if no toolbar theme is set.
	 * tintColor is derived from the toolbar theme and themeColor, or equals themeColor without
	 * that theme.
	 */
	private void applyColors(int swatchAccentColor) {
		if (swatchAccentColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
			}
		} else {
			themeColor = swatchAccentColor;
		}
		tintColor = themeColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeAttributes(this, toolbarTheme), themeColor);
		}
		// Transport buttons, title and time labels take themeColor; the shuffle and repeat
		// indicators take tintColor, matching their off state in updateShuffleIcon and
		// updateRepeatIcon.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
	}

	/**
	 * Final step of set-as-sound, reached only after permissions. It refuses with a toast when
	 * storage is not mounted, there is no playlist, the index is invalid, the item is a live
	 * stream, or a ringtone is asked for on a device without a phone radio. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int index, int type) {
		final String storageState = Environment.getExternalStorageState();
		// Any storage state other than mounted refuses the request.
		boolean storageMounted = Environment.MEDIA_MOUNTED.equals(storageState);
		if (storageMounted) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Live streams have no fixed file, so they cannot become a sound; the toast
					// names the sound type through getRingtoneTypeName.
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio408621.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio408621.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The work happens in the service; its RINGTONE_SET and ERROR broadcasts
						// go to SetRingtoneReceiver.
						Intent serviceIntent = new Intent(
								this,
								SetRingtoneService.class);
						serviceIntent.putExtra(
								"com.mivorio.dev687069.app841757.SetRingtoneService.AUDIO_ITEM",
								item);
						serviceIntent.putExtra(
								"com.mivorio.dev687069.app841757.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						serviceIntent.putExtra(
								"com.mivorio.dev687069.app841757.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(Audio408621.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio408621.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Selects the track, hands the playlist to the service and starts playback.
	 */
	private void playTrack(int trackIndex) {
		// The activity list's current index is moved first, so the list handed to the service
		// already points at the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The adapter, not the playlist, supplies the item, so a missing adapter or a null row
		// leaves playback untouched.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// Error count and resume flag are reset so the new track starts fresh, not as a retry
			// or a resume.
			audioService.trackErrorCount = 0;
			audioService.setResumeOnPrepared(false);
			Intent serviceIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			serviceIntent.putExtra(
					"com.mivorio.dev687069.app841757.extra.TRACK_INDEX",
					trackIndex);
			startService(serviceIntent);
			// Dropping the cached title view makes setTrackTitle look it up again.
			trackTitleView = null;
			// An unbound service is bound with the same play intent, and onServiceConnected then
			// refreshes the UI; a bound one is refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to a readable name; any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resid = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resid);
	}

	/** Sets the track title shown in the playback controls. */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist from its resource arrays through the manager. A template with the
	 * stored shuffle and repeat modes is set as the manager's current playlist before the EXPAND
	 * intent, which carries the array ids. The manager saves afterwards and answers with
	 * PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio408621_PlaylistManager.class);
		// The builder's id is this class name, the same id the direct resource path in onCreate
		// uses, so both paths produce lists with the same id.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio408621/playlist_841757_687069_408621";
		builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio408621_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra(
				"com.mivorio.dev687069.app841757.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio408621_track_files);
		serviceIntent.putExtra(
				"com.mivorio.dev687069.app841757.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio408621_track_titles);
		serviceIntent.putExtra(
				"com.mivorio.dev687069.app841757.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio408621_track_descriptions);
		serviceIntent.putExtra(
				"com.mivorio.dev687069.app841757.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio408621_track_types);
		serviceIntent.putExtra(
				"com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME",
				"Audio408621_playlist.json");
		serviceIntent.putExtra(
				"com.mivorio.dev687069.app841757.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		// The spinner keeps turning until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startService(serviceIntent);
		startRefreshAnimation();
	}

	/**
	 * Binds the current playlist to the recycler, creating the adapter on first use, and scrolls
	 * back to the row saved by savePlaylistPosition. With a list and a bound service it then
	 * handles auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		PlaylistAdapter adapter = null;
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio408621);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// getPreferences is private to this activity, separate from the file used for modes in
		// getAppPreferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int lastIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}
		if (playlist != null && audioService != null) {
			final boolean playNow;
			// An explicit track from the intent wins over autoPlayPending. Either one starts
			// playback only if the service is stopped, or paused on a list whose tracks differ: a
			// service paused on these same tracks is left alone.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.hasSameTracks(audioService.getPlaylist());
				playNow = audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist;
				if (playNow) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.hasSameTracks(audioService.getPlaylist());
				playNow = audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist;
				if (playNow) {
					playTrack(0);
				}
			} else {
				// With nothing requested there is nothing to clear.
				return;
			}
			// Cleared after either branch so a later list refresh does not restart playback.
			autoPlayPending = false;
		}
	}

	/**
	 * Holds the PLAYLIST_MODE and REPEAT_MODE keys under a fixed file name.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev687069.app841757.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. A stored name that is not a RepeatMode
	 * constant makes valueOf throw. The list and service fallbacks run only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			mode = playlist != null ? playlist.repeatMode :
					(audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return mode;
	}

	/**
	 * Shuffle counterpart of getRepeatMode, defaulting to SEQUENTIAL, with the same valueOf rule.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			mode = playlist != null ? playlist.shuffleMode :
					(audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return mode;
	}

	/**
	 * Remembers the first fully visible row for refreshPlaylistView, plus the player state name
	 * and current index. Nothing is written without a layout manager.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstItemIndex;
			firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, which occurs for example when no row is fully visible, is stored as 0
			// so the restore scrolls to the top.
			if (firstItemIndex == RecyclerView.NO_POSITION) {
				firstItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstItemIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True only while the service is bound and playlist.hasSameTracks holds for the service's
	 * list. Seeking, prev/next, context menu play state and broadcast handling all depend on it.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.hasSameTracks(
				audioService.getPlaylist());
	}

	/** Updates the shuffle indicator for the given mode. */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Below API 23 the write-settings grant does not exist, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this);
	}

	/**
	 * Devices whose TelephonyManager reports PHONE_TYPE_NONE lack a phone radio and get no
	 * ringtone option. A missing manager is counted as having a radio.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Hands the newly loaded playlist to the service, keeping the service's current track selected. */
	private void setPlaylistFromService(Playlist newPlaylist) {
		// When the service list differs from the activity list but playlist.hasSameTracks holds
		// for the new list, the service's current track is carried over into the new list. A
		// service list with different tracks returns early and leaves the service as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.checkConsistency();
				if (!svcPlaylist.isEqualTo(playlist)) {
					if (!svcPlaylist.hasSameTracks(newPlaylist)) {
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item the service
					// reports as current. Otherwise that item is found in the new list by
					// equality, then by uri, and -1 results if neither matches or there is no
					// current item.
					if (index == -1 || !AudioItem.equal(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state, so rows draw the right play or
				// pause mark.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no list, or after the index carry-over; the new list
			// replaces the service's one.
			audioService.setPlaylist(newPlaylist);
			audioService.trackErrorCount = 0;
		}
	}

	/**
	 * Runs each time onStart binds the service. It refreshes the controls, resumes the time blink
	 * if the service is paused on this list, then reconciles the two lists and performs any
	 * pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null &&
					isServicePlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// An empty service gets the activity's list. If playlist.hasSameTracks holds
				// instead, the activity adopts the service's own instance, so both share one
				// current index, and the adapter is switched to it.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackErrorCount = 0;
					audioService.setResumeOnPrepared(false);
				} else if (playlist.hasSameTracks(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.trackErrorCount = 0;
					audioService.setResumeOnPrepared(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				// Auto-play mirrors refreshPlaylistView: an explicit track first, otherwise track
				// 0. Here it plays without checking whether the service is already playing.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(
					getPlaylistMode());
			updateRepeatIcon(
					getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On bind the service switches to the shared cache file and merges this screen's own cache
	 * file into it, then a sync brings entries in line with the files and the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.switchTo("audio_cache.dat");
			cacheService.loadAndMerge("Audio408621_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingAction = null;
		}
	};

	/**
	 * Registered in onStart for the service's RINGTONE_SET and ERROR actions and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev687069.app841757.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}  else if ("com.mivorio.dev687069.app841757.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playback broadcasts from the service. All of them are ignored while the service
	 * plays another list, so this screen never shows another list's state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlayingPlaylist()) {
				return;
			}
			// STATE_CHANGED carries a State name in its extra; a missing or unknown name makes
			// valueOf throw.
			if ("com.mivorio.dev687069.app841757.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.STATE");
				intent.getIntExtra("com.mivorio.dev687069.app841757.extra.PLAYER_TYPE", 0);
				switch (AudioService.State.valueOf(state)) {
					// Playing refreshes all controls, which also restarts the one-second progress
					// polling.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// Preparing resets the seek bar and time to 0:00 and shows the new title
					// before playback starts.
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
					// Stopped resets position and buttons and blanks the title unless it already
					// reads as no track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Paused starts the blinker, which flashes the current time until a new state
					// stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				//after state changes, update the playlist item to show play, pause, or stop icon
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// Each state change also re-syncs cache statuses, so rows show playing, streaming,
				// paused or stopped.
				startCacheSync();
			} else if ("com.mivorio.dev687069.app841757.broadcast.POSITION_CHANGED".equals(action)) {
				// A seek bar not yet found by refreshPlaybackUi means the update is dropped.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
						"com.mivorio.dev687069.app841757.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev687069.app841757.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows the no-track string. While stopped, a title other than
				// no-track is blanked instead of replaced.
				String text = intent.getStringExtra(
					"com.mivorio.dev687069.app841757.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev687069.app841757.broadcast.TRACK_CHANGED".equals(action)) {
				// A new track moves the playing status to another row, so the cache sync runs
				// again.
				startCacheSync();
			} else if ("com.mivorio.dev687069.app841757.broadcast.ERROR".equals(action)) {
				// Error messages replace the title only when present.
				final String message = intent.getStringExtra(
					"com.mivorio.dev687069.app841757.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Registered for every cache broadcast action listed in onStart.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An entry changed: the rows show it, and the sync task checks the entries against the
			// files and the player.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			startCacheSync();
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED install the new list, apply the stored
	 * modes, reconcile it with the service and redraw; NOT_LOADED falls back to expanding; ERROR
	 * with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced, so it compares the service with the
				// previous list: true when the service had no list or the same tracks, and false
				// whenever the service is not bound.
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().hasSameTracks(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist newlist = Audio408621_PlaylistManager.getCurrentPlaylist();
				if (newlist != null) {
					// The stored modes are read before the swap and reapplied, so the loaded file
					// cannot override the user's choice.
					playlist = newlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					// This reconcile also hands the new list to the service when the track sets
					// match.
					setPlaylistFromService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(
							getPlaylistMode());
					updateRepeatIcon(
							getRepeatMode());
					// Writes the loaded list back through the manager.
					savePlaylist();
					// A service that held the old list or none is given the new one even when
					// setPlaylistFromService returned early.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackErrorCount = 0;
					}
					refreshPlaybackUi();
					if (audioService != null &&
							isServicePlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist means building it from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same sequence as PLAYLIST_LOADED without the save, because expandPlaylist
				// already asked the manager to save after expanding.
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().hasSameTracks(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist newlist = Audio408621_PlaylistManager.getCurrentPlaylist();
				if (newlist != null) {
					playlist = newlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					setPlaylistFromService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(
							getPlaylistMode());
					updateRepeatIcon(
							getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackErrorCount = 0;
					}
				}
				// Stopped even when no list came back, so the spinner cannot stay on.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
				// anything here.
				String statusString = intent.getStringExtra(
						"com.mivorio.dev687069.app841757.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					if (status == PlaylistStatus.ERROR_EXPANDING) {
						stopRefreshAnimation();
					} else if (status == PlaylistStatus.ERROR_SAVING) {
					} else if (status == PlaylistStatus.ERROR_LOADING) {
					}
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view as the spinner. If onCreateOptionsMenu has not yet
	 * made the item, refreshSpinning is left true so that method starts it later.
	 */
	private void startRefreshAnimation() {
		boolean startLater = false;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		} else {
			startLater = true;
		}
		refreshSpinning = startLater;
	}

	/**
	 * Collapses the spinner if the item exists and forgets any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/** Brings the cache entries of the playlist's tracks in line with the files and the player. */
	private void startCacheSync() {
		// The previous task is cancelled so only the latest sync marks entries. A fresh task is
		// made each time because an AsyncTask can execute only once.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.source = this;
		cacheTask.execute();
	}

	/**
	 * Runs the cache check on a background thread against the activity's fields reached through
	 * source. The result is a Boolean that is true when any entry was changed, which tells
	 * onPostExecute to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio408621 source;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist sourcePlaylist = source.playlist;
			boolean fileChanged = false;
			if (sourcePlaylist != null && source.cacheService != null) {
				// storageReady gates the on-disk file checks and downloadAllowed gates the
				// re-queueing of queued entries; both come from NetworkChecker.
				boolean storageReady = NetworkChecker.isCachingEnabled();
				boolean downloadAllowed = NetworkChecker.isAutoCachingEnabled();
				// With the player bound, each tracked entry is corrected and the playing row gets
				// its live status. Without it, only the file checks below run.
				if (source.audioService != null) {
					boolean playlistIsPlaying = source.playlist.hasSameTracks(source.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead
					// of the service's item.
					AudioItem playerItem = playlistIsPlaying ? source.audioService.getCurrentItem() : AudioItem.empty();
					int sz = source.playlist.size();
					// The loop stops early once the task is cancelled by a newer sync or by
					// onStop.
					for (int i = 0; i < sz && !isCancelled(); i++) {
						AudioItem item = source.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean isPlaying = item.isSameAs(playerItem);
							// Only entries the cache service already tracks are corrected;
							// untracked rows can still get a playing status below.
							if (source.cacheService.isTracked(path)) {
								//if storage state has changed, file might no longer be downloaded
								CacheItem cacheItem = source.cacheService.getCacheItem(path);
								// A downloaded entry whose file is missing, or whose storage is
								// not ready, is marked not saved.
								if (cacheItem.downloaded) {
									if (!(storageReady && source.hasCachedFile(cacheItem.fileName))) {
										source.cacheService.setItemSaved(path, false);
										fileChanged = true;
									}
								} else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									// An entry with DOWNLOADED status but no saved flag is marked
									// saved if its file exists, and otherwise reset to NONE;
									// either way it counts as changed.
									if (storageReady && source.hasCachedFile(cacheItem.fileName)) {
										source.cacheService.setItemSaved(path, true);
									} else {
										source.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.NONE);
									}
									fileChanged = true;
								}
								// Uses the status read before the corrections above.
								CacheItem.CacheItemStatus status = cacheItem.status;
								// Queued entries are queued again when downloads are allowed, but
								// only for downloadable items that are not live streams.
								if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										source.cacheService.queueDownload(
												item.uri);
									}
								} else if ((status == CacheItem.CacheItemStatus.PLAYING
										|| status == CacheItem.CacheItemStatus.STREAMING)
										&& (!playlistIsPlaying || !isPlaying)) {
									// A PLAYING or STREAMING mark on a row other than the player's
									// current item is turned into STOPPED.
									source.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.STOPPED);
									fileChanged = true;
								}
							}
							// The row the player is on gets STREAMING or PLAYING while playing and
							// PAUSED while paused, and always counts as changed so it redraws each
							// pass.
							if (playlistIsPlaying && isPlaying) {
								if (source.audioService.isPlaying()) {
									if (source.audioService.isStreaming()) {
										source.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.STREAMING);
									} else {
										source.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.PLAYING);
									}
									fileChanged = true;
								} else if (source.audioService.isPaused()) {
									source.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.PAUSED);
									fileChanged = true;
								}
							}
						}
					}
				} else {
					// Without the player only on-disk consistency is checked, with the same rules
					// as above.
					int sz = source.playlist.size();
					for (int i = 0; i < sz && !isCancelled(); i++) {
						AudioItem item = source.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (source.cacheService.isTracked(path)) {
								CacheItem cacheItem = source.cacheService.getCacheItem(path);
								// A saved entry whose file is still there needs nothing; otherwise
								// it loses its saved flag.
								if (cacheItem.downloaded) {
									if (storageReady && source.hasCachedFile(cacheItem.fileName)) {
										continue;
									}
									source.cacheService.setItemSaved(path, false);
								} else {
									// Unsaved entries matter only when their status claims
									// DOWNLOADED.
									if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
										continue;
									}
									if (storageReady && source.hasCachedFile(cacheItem.fileName)) {
										source.cacheService.setItemSaved(path, true);
									} else {
										source.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.NONE);
									}
								}
								fileChanged = true;
							}
						}
					}
				}
			} else if (source.playlist != null) {
				AudioCacheService service = source.cacheService;
			}
			return new Boolean(fileChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object changed) {
			Boolean hasChanged = (Boolean) changed;
			// A cancelled task, or one that changed nothing, leaves the rows as they are.
			if (!isCancelled() && hasChanged && source.recyclerView != null) {
				final RecyclerView.Adapter adapter = source.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each run flips the current-time label between visible and invisible; stopTimeBlink ends the
	 * cycle and leaves the label visible.
	 */
	private DelayedBlinkRunner blinker =
			new DelayedBlinkRunner(new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Updates the seek bar, times, title and play/pause buttons from the service state.
	 **/
	private void refreshPlaybackUi() {
		// Looked up again on every call, because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only while the service plays this list; otherwise everything
			// resets to no track and 0:00.
			boolean servicePlayingPlaylist = audioService != null && isServicePlayingPlaylist();
			if (servicePlayingPlaylist) {
				seekBar.setEnabled(true);
				// Position and duration are read only after the player is prepared; before that
				// the bar sits at 0.
				if (audioService.isPrepared()) {
					int trackDuration = audioService.getDuration();
					seekBar.setMax(trackDuration);
					// The service's title is used only when no title is shown yet or it reads as
					// no track, so a title set by a broadcast is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration)
							: "0:00");
					if (audioService.isPlaying()) {
						// While playing, progressUpdater polls the position once a second and
						// keeps rescheduling itself until playback stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each refresh. Only user drags seek, and
				// only while this list is playing; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Rows are redrawn so no row keeps a playing mark from another list.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager reads the list from its static current playlist, so it is set before the SAVE
	 * intent starts.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.action.SAVE",
				null,
				this,
				Audio408621_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.mivorio.dev687069.app841757.PlaylistManager.extra.FILENAME",
				"Audio408621_playlist.json");
		Audio408621_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Does nothing until the current-time label has been found.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service plays. It stops silently once the service or
	 * the seek bar is gone, which onStop brings about by clearing the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Negative positions come from rows with no adapter position and are ignored.
	 */
	@Override
	public void onPlaylistItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio408621_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The check is made through the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After the system write-settings screen closes, the pending request continues to the storage
	 * permission step only if writing is now allowed; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
			if (canWriteSettings()) {
				// Both pending values must still be set, since recreation or a dismissed dialog
				// may have cleared them.
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					requestRingtonePermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Handles the playback control buttons. Play, pause and stop go to the service as intents;
		// prev and next do so only while the service plays this list, and otherwise just move this
		// list's selection.
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		// Play hands the service this list and its current index, 0 when there is no list, so
		// tapping play after browsing starts the selected row.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackErrorCount = 0;
				Intent serviceIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra(
						"com.mivorio.dev687069.app841757.extra.TRACK_INDEX",
						trackIndex);
				serviceIntent.putExtra(
						"com.mivorio.dev687069.app841757.extra.PLAYER_TYPE",
						0);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.prev) {
			// The service moves to the previous track itself and reports it by broadcast.
			if (isServicePlayingPlaylist()) {
				Intent serviceIntent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				// Without playback of this list, only the highlighted row moves.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio408621.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isServicePlayingPlaylist()) {
				Intent serviceIntent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.ChangeSource.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio408621.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Builds a row's context menu. Every item uses the row position as its id, which
	 * onContextItemSelected reads back, and entries depend on the item, the cache entry and the
	 * playback state.
	 */
	@Override
	public void onCreatePlaylistItemMenu(ContextMenu menu, int position) {
		// An invalid position produces an empty menu with no header.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a real item; a null item gets the generic title
				// and sound and share entries only.
				menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, matching the check in setAsSound.
			if (ringtoneMenuEnabled && hasPhoneRadio()) {
				menu.add(CONTEXT_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_GROUP_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
			if (item != null) {
				// Without the cache service, CacheItem.empty() stands in for the entry when
				// checking status, progress and saved state.
				CacheItem entry = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
				boolean loading = entry.status == CacheItem.CacheItemStatus.QUEUED
						|| entry.status == CacheItem.CacheItemStatus.DOWNLOADING;
				// Download entries appear only for downloadable, non-live items that are neither
				// saved nor queued or downloading.
				if (item.isDownloadable() && !item.type.isLiveStream() && !entry.downloaded && !loading) {
					menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0,
							R.string.audio_context_menu_download_and_play);
					menu.add(CONTEXT_GROUP_START_DOWNLOAD, position, 0,
							R.string.audio_context_menu_download);
				}
				// Cancel appears only while queued or downloading, and only with the service
				// bound, since its handler calls the service directly.
				if (cacheService != null && loading) {
					menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0,
							R.string.audio_context_menu_cancel_download);
				}
				// current is true only when this list plays in the service, which also guarantees
				// audioService is non-null on the lines below.
				boolean current = isServicePlayingPlaylist() && playlist.isCurrentIndex(position);
				boolean playing = current && audioService.isPlaying();
				boolean paused = current && audioService.isPaused();
				// Play is offered for any other row, or for the current row once stopped; the
				// short-circuit keeps audioService from being read when current is false.
				if (!current || audioService.isStopped()) {
					menu.add(CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
				}
				if (paused) {
					menu.add(CONTEXT_GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
				}
				if (playing) {
					menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}
				if (playing || paused) {
					menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
				}
				// Reset appears when stored progress is above zero or the row is playing or
				// paused.
				if (entry.progress > 0 || playing || paused) {
					menu.add(CONTEXT_GROUP_RESET_PROGRESS, position, 0,
							R.string.audio_context_menu_reset_progress);
				}
				if (entry.downloaded) {
					menu.add(CONTEXT_GROUP_DELETE_DOWNLOAD, position, 0,
							R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	/**
	 * Performs a context menu choice. The row position comes from the item id, and an id of -1 or
	 * an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case CONTEXT_GROUP_RINGTONE:
					if (this.ringtoneMenuEnabled) {
						// Set-as-sound needs two grants in turn: system settings write first, then
						// storage write, and the pending request carries the type and row through
						// both.
						if (canWriteSettings()) {
							requestRingtonePermission(RINGTONE_REQUEST_CODE, position);
						} else {
							requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
						}
					}
					break;
				case CONTEXT_GROUP_NOTIFICATION:
					if (this.notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(NOTIFICATION_REQUEST_CODE, position);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
						}
					}
					break;
				case CONTEXT_GROUP_ALARM:
					if (this.alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(ALARM_REQUEST_CODE, position);
						} else {
							requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
						}
					}
					break;
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// fetch.
				case CONTEXT_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem itemToLoad = playlist.getItem(position);
						if (itemToLoad != null) {
							itemToLoad.type.isLiveStream();
							pendingTrackInfoItem = itemToLoad;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_GROUP_START_DOWNLOAD: {
					AudioItem cacheItem = null;
					if (this.playlist != null) {
						cacheItem = playlist.getItem(position);
					}
					if (cacheItem == null || !cacheItem.isDownloadable() || cacheItem.type.isLiveStream()) {
						break;
					}
					// A bound cache service queues the download directly; otherwise the service is
					// started with a download intent that does not auto-play.
					if (cacheService != null) {
						cacheService.queueDownload(cacheItem.uri);
					} else {
						Intent serviceIntent = new Intent(
								"com.mivorio.dev687069.app841757.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra(
								"com.mivorio.dev687069.app841757.extra.FROM_URI",
								cacheItem.uri);
						serviceIntent.putExtra(
								"com.mivorio.dev687069.app841757.extra.AUTOPLAY",
								false);
						startService(serviceIntent);
					}
					break;
				}
				case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
					AudioItem cacheItem = null;
					if (this.playlist != null && cacheService != null) {
						cacheItem = playlist.getItem(position);
					}
					if (cacheItem == null) {
						break;
					}
					cacheService.cancelDownload(cacheItem.uri);
					break;
				}
				// Download and play: the cache service gets a PendingIntent that later starts
				// AudioService with this row's index, the playlist id, the manager's action prefix
				// and the title. A nested PendingIntent lets the service reload the saved playlist
				// first.
				case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
					AudioItem downloadItem = null;
					if (this.playlist != null) {
						downloadItem = playlist.getItem(position);
					}
					if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) {
						break;
					}
					// PendingIntents whose intents differ only in extras are told apart by request
					// code, so each one here takes its own from NotificationIdGenerator.
					final int requestCode = NotificationIdGenerator.nextId();
					Playlist list = playlist;
					String track = downloadItem.title;
					Intent downloadCompleteIntent = new Intent(
							"com.mivorio.dev687069.app841757.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					downloadCompleteIntent.putExtra("com.mivorio.dev687069.app841757.extra.TRACK_INDEX", position);
					downloadCompleteIntent.putExtra("com.mivorio.dev687069.app841757.extra.PLAYER_TYPE", 0);
					if (list != null) {
						downloadCompleteIntent.putExtra("com.mivorio.dev687069.app841757.extra.PLAYLIST_ID", list.id);
					}
					downloadCompleteIntent.putExtra("com.mivorio.dev687069.app841757.extra.PLAYLIST_MANAGER_PREFIX",
							Audio408621_PlaylistManager.getActionPrefix());
					if (track != null && !track.isEmpty()) {
						downloadCompleteIntent.putExtra("com.mivorio.dev687069.app841757.extra.TITLE", track);
					}
					Intent loadIntent = Audio408621_PlaylistManager.makeLoadIntent(
							this,
							"Audio408621_playlist.json");
					PendingIntent loadPendingIntent = PendingIntent.getService(
							this,
							NotificationIdGenerator.nextId(),
							loadIntent,
							0);
					downloadCompleteIntent.putExtra(
							"com.mivorio.dev687069.app841757.extra.PLAYLIST_LOAD_INTENT",
							loadPendingIntent);
					PendingIntent onCompleteIntent = PendingIntent.getService(
							this, requestCode, downloadCompleteIntent, 0);
					// A null PendingIntent stops here with a toast, but the menu choice still
					// counts as handled.
					if (onCompleteIntent == null) {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service downloads directly, otherwise an intent with auto-play
					// on carries the PendingIntent.
					if (cacheService != null) {
						cacheService.download(downloadItem.uri, false, true, onCompleteIntent);
					} else {
						Intent serviceIntent = new Intent(
								"com.mivorio.dev687069.app841757.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev687069.app841757.extra.FROM_URI", downloadItem.uri);
						serviceIntent.putExtra("com.mivorio.dev687069.app841757.extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.mivorio.dev687069.app841757.extra.AUTOPLAY_INTENT", onCompleteIntent);
						startService(serviceIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case CONTEXT_GROUP_DELETE_DOWNLOAD: {
					AudioItem cacheItem = null;
					if (this.playlist != null) {
						cacheItem = playlist.getItem(position);
					}
					if (cacheItem == null) {
						break;
					}
					if (cacheService != null) {
						cacheService.deleteCached(cacheItem.uri);
					} else {
						Intent serviceIntent = new Intent(
								"com.mivorio.dev687069.app841757.AudioCache.action.DELETE",
								null,
								this.getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra(
								"com.mivorio.dev687069.app841757.extra.FROM_URI",
								cacheItem.uri);
						startService(serviceIntent);
					}
					break;
				}
				// Progress reset: for the row now playing in the service, playback seeks to 0 and
				// stored progress is cleared when the cache service is bound; for other rows only
				// stored progress is cleared, which needs the cache service.
				case CONTEXT_GROUP_RESET_PROGRESS: {
					boolean sync = false;
					if (audioService != null && playlist != null) {
						boolean itemIsPlaying = playlist.hasSameTracks(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);
						if (itemIsPlaying) {
							audioService.trackErrorCount = 0;
							audioService.setResumeOnPrepared(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(
										playlist.getItemUri(position), 0);
							}
							sync = true;
						} else if (cacheService != null) {
							// Only with the cache service bound is there progress to clear for a
							// row that is not playing.
							cacheService.setItemProgress(
									playlist.getItemUri(position), 0);
							sync = true;
						}
						if (sync) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Resume reuses playTrack, which restarts the row through the play action.
				case CONTEXT_GROUP_PLAY:
				case CONTEXT_GROUP_RESUME:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_GROUP_PAUSE:
					// Pause and stop act only on the row that is current in the service's copy of
					// this list; other rows are ignored.
					if (audioService != null && playlist != null) {
						if (playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.trackErrorCount = 0;
							audioService.setResumeOnPrepared(false);
							Intent serviceIntent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case CONTEXT_GROUP_STOP:
					if (audioService != null && playlist != null) {
						if (playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.trackErrorCount = 0;
							audioService.setResumeOnPrepared(false);
							Intent serviceIntent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				// Shares the row's description, falling back to a line with the app name.
				case CONTEXT_GROUP_SHARE:
					if (shareMenuEnabled) {
						String shareText = "";
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(position);
							if (shareItem != null) {
								shareText = describeTrack(shareItem);
								if (shareText.length() == 0) {
									shareText = getString(
											R.string.listening_to,
											AppIdResolver.getAppName(this, appNameResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(Audio408621.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio408621.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every handled group reports true, including those that ended early.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the screen: inflates the control stub, wires buttons and the list, restores dialog
	 * and request state from a saved bundle, reads the auto-play extra, then chooses how to get
	 * the playlist, and finally sets colors, ads and volume keys.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio408621_activity_title);
		// The controls are inflated from a ViewStub; if inflation returns no view the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons that are missing from the layout are skipped, so a layout without some controls
		// still works.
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Filled once with AppIdResolver.resolve and later passed to
		// AppIdResolver.getAppName for share text.
		if (appNameResId == -1) {
			appNameResId = AppIdResolver.resolve(this);
		}
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A stored item means a fetch was running when the activity was destroyed;
			// gettingTrackInfo makes the load below start at once.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingRequestArg = savedInstanceState.getInt("PendingRequestArg", -1);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is applied at once, before any service state arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is still loading or expanding, no new request is sent; its broadcast
		// delivers the list. Only a fresh start works out whether the list is expandable and
		// whether the refresh item is needed.
		if (Audio408621_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio408621_track_types,
						R.array.Audio408621_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio408621_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio408621_track_types,
					R.array.Audio408621_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				//reload right away if track info was being shown or obtained
				long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo
						? 24 * 60 * 60 * 1000L : 0L;
				// With no info dialog involved the age limit is one day, 24*60*60*1000 =
				// 86,400,000 ms.
				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable list is built directly from the four resource arrays and shown
				// at once, with no manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio408621/playlist_841757_687069_408621";
				Playlist.PlaylistExpander resourceBuilder = builder
						.addTracks(
								this,
								R.array.Audio408621_track_files,
								R.array.Audio408621_track_titles,
								R.array.Audio408621_track_descriptions,
								R.array.Audio408621_track_types);
				resourceBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout, AdConfig.AdPlacements.CONTENT);
		// The rotation at creation is kept in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes theme colors until onToolbarSwatchReady supplies a swatch.
		applyColors(-1);
	}

	/**
	 * Creates each dialog once. The progress dialog cancels the running fetch on back-press, and
	 * the info dialog inflates the view that onPrepareDialog fills and onSaveInstanceState
	 * measures.
	 */
	@Override
	protected android.app.Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog gettingTrackInfo = new ProgressDialog(this);
				gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfo.setIndeterminate(true);
				gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel clears the fetch only when one is running, so showTrackInfo will
						// not show the result afterwards.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return gettingTrackInfo;
			}
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear the flag, so a later recreation does
								// not reopen the dialog.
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
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Inflates the options menu. Share stays as an always-visible action unless shareActionVisible
	 * is false. Refresh is kept only when refreshNeeded, and then starts any spinner deferred by
	 * startRefreshAnimation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;
		if (shareActionVisible) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacements.CONTENT);
	}

	/**
	 * Cancels any running metadata fetch and drops the service reference; unbinding already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Items left unhandled go to the superclass, and false is returned
	 * only when it also declines.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// There is always a toast here, whatever is playing.
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track,Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				handled = true;
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				// Repeat choices count as handled only with a playlist present.
				handled = playlist != null?
					true : false;
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.repeat_mode_off:
				handled = playlist != null?
					true : false;
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				handled = playlist != null?
					true : false;
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.share: {
				handled = true;
				String shareText = "";
				// With a prepared player, the text comes from the service's now-playing line plus
				// the uri of a shareable current item. Otherwise the list's current item is
				// described, and as a last resort the app name is used.
				if (audioService != null && audioService.isPrepared()) {
					//include the track info
					String infoFromService = audioService.getNowPlayingText();
					if (infoFromService != null && infoFromService.length() > 0 &&
							!infoFromService.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, infoFromService);
					}
					AudioItem itemFromService = audioService.getCurrentItem();
					if (itemFromService != null && itemFromService.isShareable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += itemFromService.uri; //url
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(
							playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppIdResolver.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}
			case R.id.shuffle_mode_off:
				// Shuffle choices change the mode but stay unhandled, so the superclass also sees
				// them.
				handled = false;
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				handled = false;
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Saves the scroll position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		configChanging = false;
	}

	/**
	 * Fills dialogs each time they are shown. The progress dialog starts a metadata fetch fitting
	 * the item type, and the info dialog copies the trackInfo fields into its views.
	 */
	@Override
	protected void onPrepareDialog(int id, android.app.Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem itemToLoad = pendingTrackInfoItem;
				if (itemToLoad != null) {
					// Live streams are fetched with MetadataFetchTask. A uri equal to lastBadHtml
					// skips the fetch and shows the dialog straight away with LoadResult.empty().
					if (itemToLoad.type.isLiveStream()) {
						boolean stationHasChanged = isDifferentFromLastHtml(itemToLoad.uri);
						if (stationHasChanged) {
							pendingTrackInfoItem = itemToLoad;
							MetadataFetchTask.ItemListener callbacks = new Audio408621_LiveTrackInfoListener(this, itemToLoad);
							MetadataFetchTask streamTask = new MetadataFetchTask(callbacks);
							metadataTask = streamTask;
							streamTask.execute(new String[]{itemToLoad.uri});
						} else {
							showTrackInfo(itemToLoad, LoadResult.empty());
						}
					} else {
						pendingTrackInfoItem = itemToLoad;
						final TrackInfoCallback callbacks = new Audio408621_TrackInfoListener(this, itemToLoad);
						// Asset tracks are read from the APK through AssetManager.openFd, with the
						// playlist folder prefixed when set; folder "tracks" and uri "a.mp3" give
						// "tracks/a.mp3".
						if (itemToLoad.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
							metadataTask = assetTask;
							try {
								String trackInfoFileLocation = itemToLoad.uri;
								String playlistFolder = this.playlist.folder;
								if (playlistFolder != null && !"".equals(playlistFolder)) {
									trackInfoFileLocation = playlistFolder + "/" + trackInfoFileLocation;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackInfoFileLocation)});
							} catch (IOException e) {
								// A missing or unopenable asset clears the request and posts a
								// failure runnable, since no task will report back.
								e.printStackTrace();
								metadataTask = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Audio408621_TrackInfoFailedRunnable(this, itemToLoad));
								}
							}
						} else {
							// Any other uri is fetched as a stream with StreamMetadataTask.
							StreamMetadataTask urlTask = new StreamMetadataTask(callbacks);
							metadataTask = urlTask;
							urlTask.execute(new String[]{itemToLoad.uri});
						}
					}
				} else if (uiHandler != null) {
					// Showing the dialog with no pending item posts the unavailable runnable.
					uiHandler.post(new Audio408621_TrackInfoUnavailableRunnable(this));
				}
				return;
			}
			case DIALOG_TRACK_INFO: {
				// Each section's heading, line and text are shown only when its field is non-empty
				// and hidden otherwise; an empty title shows the no-title string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View divider = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					boolean hasText = trackInfoArtist != null && trackInfoArtist.length() > 0;
					if (hasText) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {tv.setVisibility(View.GONE);}
					}
					divider = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					hasText = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
					if (hasText) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					divider = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					hasText = trackInfoYear != null && trackInfoYear.length() > 0;
					if (hasText) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					divider = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					hasText = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
					if (hasText) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					divider = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					hasText = trackInfoDescription != null && trackInfoDescription.length() > 0;
					if (hasText) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// Scrolling is posted so it runs after layout, restoring the position
							// saved in onSaveInstanceState or 0 for a new dialog.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getPlaylistMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Starts at off, so a mode without a case still checks an entry.
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On a granted storage permission the sound is set for the row held in pendingRequestArg. A
	 * denial sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_REQUEST_CODE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		}
		// Any result, including codes passed to the superclass, clears the pending request.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * When returning to a stopped screen with an expandable list, an EXPANDED manager status
	 * triggers a new expansion and SAVED reloads with a one-day age limit of 86,400,000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio408621_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears it
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate restores, under the same keys; renaming a key on one side loses that
	 * value.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingRequestArg", pendingRequestArg);
		// The item is saved only during a fetch, and its presence is what makes onCreate treat the
		// fetch as interrupted.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog is shown; otherwise
		// the last stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with a START intent unless bound or already binding, registers
	 * four local broadcast receivers, binds the cache service and refreshes the controls. The null
	 * checks keep a receiver from being registered twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The preference is read on each start.
		playerType = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev687069.app841757.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra(
					"com.mivorio.dev687069.app841757.extra.PLAYER_TYPE",
					0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev687069.app841757.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.mivorio.dev687069.app841757.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.mivorio.dev687069.app841757.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.mivorio.dev687069.app841757.broadcast.TRACK_CHANGED");
			filter.addAction(
					"com.mivorio.dev687069.app841757.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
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
					"com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.mivorio.dev687069.app841757.Audio408621.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// The cache bind is repeated until cacheConnection sets cacheBound.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev687069.app841757.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev687069.app841757.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// Draws the no-track state right away; the connection callback redraws once the service is
		// bound.
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable list, cancels the cache sync, unbinds both services,
	 * unregisters all four receivers and drops cached views that refreshPlaybackUi and
	 * setTrackTitle look up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// No save is started while the manager is already saving or expanding, which avoids a
		// second save request.
		if (playlistExpandable) {
			if (!Audio408621_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// serviceBinding is cleared together with the bind so the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		// Cleared views also stop progressUpdater on its next run, since it returns without a seek
		// bar.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Called with colors taken from the toolbar image. A swatch color of -1 leaves the control
	 * panel background alone, and the accent goes to applyColors, where -1 again means theme
	 * colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchAccentColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			View v = findViewById(R.id.music_controls);
			if (v != null) {
				LinearLayout panel = (LinearLayout) v;
				if (panel != null) {
					panel.setBackgroundColor(toolbarColor);
				}
			}
		}
		applyColors(swatchAccentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the layout with the recycler, the control stub and the ad container that onCreate
	 * looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
