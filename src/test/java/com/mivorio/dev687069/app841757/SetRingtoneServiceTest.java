/*
 * Checks that starting SetRingtoneService with an audio item, an asset folder and a sound type
 * makes that type's system default point at a media store entry holding the same audio, or else
 * broadcasts an error and leaves the defaults alone. setUp installs the host's media store and
 * registers a local receiver that records the action of each result broadcast in broadcasts. Each
 * test starts the service through setSound, then calls result() to wait for the next broadcast.
 * tearDown destroys every running service through ServiceHost, so no service instance carries into
 * the next test.
 */
package com.mivorio.dev687069.app841757;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev687069.app841757.stubs.StubServer;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SetRingtoneService started by intent as the screens start it, with the host's media store in
 * place.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The prefix ends in a dot, so each action or extra is this prefix plus a short name; result()
     * cuts the prefix off by its length, turning the full RINGTONE_SET action into "RINGTONE_SET".
     */
    private static final String SERVICE = "com.mivorio.dev687069.app841757.SetRingtoneService.";
    private static final String FOLDER = "Audio408621/playlist_841757_687069_408621";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main thread, so it stays empty until result() idles the main
     * looper; result() drains it oldest first.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @After
    public void tearDown() {
        // stopAll calls onDestroy on each service ServiceHost still holds and empties its map, so
        // the next test's startService builds a new instance.
        ServiceHost.stopAll();
    }

    @Before
    public void setUp() {
        // This runs before any service is started, so the service's media store writes and the
        // queries in assertDefault and count go to the host's media store.
        MediaStoreHost.install();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An intent matches a filter only if the filter holds each of the intent's categories, so
        // this lets results that carry the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void anAssetTrackBecomesTheDefaultOfEachType() throws Exception {
        AudioItem item = new AudioItem("low_hum.mp3", "Low hum", null, AudioItem.TrackType.ASSET);
        byte[] audio;
        try (InputStream in = app.getAssets().open(FOLDER + "/low_hum.mp3")) {
            audio = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The three arrays are parallel by index: for each sound type, the expected public folder
        // of the copy and the media store column that flags its kind.
        for (int i = 0; i < types.length; i++) {
            setSound(item, types[i]);
            assertEquals("RINGTONE_SET", result());
            File copy = assertDefault(types[i], flags[i], audio);
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), copy.getParentFile());
        }

        // Set again, the track keeps its one entry.
        Uri entry = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        setSound(item, RingtoneManager.TYPE_RINGTONE);
        assertEquals("RINGTONE_SET", result());
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // removeId drops the trailing id, so an entry ending in /media/5 gives the /media table,
        // and count covers the whole table; the three rows are the copies made in the loop, with
        // none added by the repeat.
        assertEquals(3, count(ContentUris.removeId(entry)));
    }

    @Test
    public void aRemoteFileBecomesTheDefault() throws Exception {
        StubServer stubs = StubServer.start();
        try {
            setSound(new AudioItem("http://localhost:8757/files/tracks/night_drone.mp3", "Night drone", null,
                    AudioItem.TrackType.REMOTE_FILE), RingtoneManager.TYPE_NOTIFICATION);
            assertEquals("RINGTONE_SET", result());
        } finally {
            // Stopped in finally so the server does not outlive a failing assertion; result() has
            // already waited for the download before this runs.
            stubs.stop();
        }
        // The expected bytes come from the file under stubs/server whose path matches the
        // address's files/tracks path, read relative to the working directory.
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                Files.readAllBytes(new File("stubs/server/files/tracks/night_drone.mp3").toPath()));
    }

    @Test
    public void audioThatCannotBeHadIsAnErrorAndLeavesTheDefault() throws Exception {
        // Known defaults are set first so that the final assertions can tell that neither failed
        // attempt changed them.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/7");
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, "content://media/internal/audio/media/8");

        setSound(new AudioItem("missing.mp3", "Missing", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals("ERROR", result());
        // No StubServer is started in this test, so this address cannot be fetched.
        setSound(new AudioItem("http://localhost:8757/files/tracks/missing.mp3", "Missing", null,
                AudioItem.TrackType.REMOTE_FILE), RingtoneManager.TYPE_ALARM);
        assertEquals("ERROR", result());

        assertEquals(Uri.parse("content://media/internal/audio/media/7"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(Uri.parse("content://media/internal/audio/media/8"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        // Through ServiceHost this only posts the service's creation and onStartCommand to the
        // main looper; nothing runs until result() idles it.
        app.startService(intent);
    }

    /** The default of the type is a media store entry of that kind for a file with the audio. */
    private File assertDefault(int type, String flag, byte[] audio) throws Exception {
        // The default for a type is read from the Settings.System value for that type, which the
        // service is expected to have set to a media store address.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor entry = app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue("no entry for " + uri, entry.moveToFirst());
            // Column 1 is the flag column asked for above, so the entry must be marked as that
            // kind, not merely exist.
            assertEquals(1, entry.getInt(1));
            File file = new File(entry.getString(0));
            assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
            return file;
        }
    }

    private int count(Uri table) {
        try (Cursor rows = app.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                null, null, null)) {
            return rows.getCount();
        }
    }

    /** The next result the service broadcasts, once it has come. */
    private String result() throws InterruptedException {
        // Each pass sleeps 10 ms so the service's worker threads can progress, then idles the main
        // looper so posted work and broadcast delivery run; waited counts only sleep time, so
        // after 1000 empty passes, about 10 seconds, it fails.
        for (int waited = 0; broadcasts.isEmpty(); waited += 10) {
            assertTrue("timed out", waited < 10000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return broadcasts.remove(0).substring(SERVICE.length());
    }
}
