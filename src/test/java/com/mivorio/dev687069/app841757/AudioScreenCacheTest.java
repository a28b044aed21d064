/*
 * Tests of keeping tracks offline on an audio screen. Each test runs once for each parameter set
 * of the parameterized Robolectric runner. Each test drives a track row's context menu to
 * download, download and play, cancel or delete a track. It then checks the row text, the cached
 * file on disk, the notifications and whether the player streams. The activity, app, player and
 * cache come from AudioScreenTest. The private helpers open the screen on a remote-file track, run
 * a download until its row reads Downloaded, and read the menu and notification titles.
 */
package com.mivorio.dev687069.app841757;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** On each audio screen, tracks kept offline through AudioCacheService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenCacheTest extends AudioScreenTest {

    @Test
    public void downloadFetchesTheFileWithANotificationAndTheRowShowsIt() throws Exception {
        // The latch goes to replaceServer before the download starts and is only counted down
        // after the Downloading row and notification are checked. That way the test sees the
        // running state before the download can end.
        String remote = openOnARemoteFile();
        CountDownLatch answer = new CountDownLatch(1);
        replaceServer(answer);
        context(remote, R.string.audio_context_menu_download);
        waitFor(() -> rows().contains(remote + " Downloading"));
        assertEquals(Arrays.asList("Downloading"), notifications());

        answer.countDown();
        waitFor(() -> rows().contains(remote + " Downloaded"));
        // Once the row reads Downloaded, the path the cache gives for the track's uri must be a
        // real file.
        assertTrue(new File(cache().getCachedPath(item(remote).uri)).isFile());
        waitFor(() -> notifications().isEmpty());
    }

    @Test
    public void downloadAndPlayPlaysTheFileWhenReady() {
        String remote = openOnARemoteFile();
        context(remote, R.string.audio_context_menu_download_and_play);
        // Download and play must end up playing the remote track, and isStreaming false shows it
        // plays from the downloaded file.
        waitFor(() -> player().isPlaying() && remote.equals(player().getCurrentItem().title));
        assertFalse(player().isStreaming());
        waitFor(() -> rows().contains(remote + " Playing · Downloaded"));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndOthersStream() {
        // download returns only after the row reads Downloaded, so this click plays the cached
        // copy.
        String remote = download(openOnARemoteFile());
        row(remote).performClick();
        waitFor(() -> player() != null && player().isPlaying());
        assertFalse(player().isStreaming());

        // The live stream track is never downloaded here, so the player must switch back to
        // streaming.
        row(track(AudioItem.TrackType.LIVE_STREAM)).performClick();
        waitFor(() -> !remote.equals(player().getCurrentItem().title) && player().isPlaying());
        assertTrue(player().isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String remote = openOnARemoteFile();
        CountDownLatch answer = new CountDownLatch(1);
        replaceServer(answer);
        context(remote, R.string.audio_context_menu_download);
        waitFor(() -> rows().contains(remote + " Downloading"));

        // Cancel is chosen while the latch still holds the download, and the latch is released
        // only after it. This cancels a download that is still running.
        context(remote, R.string.audio_context_menu_cancel_download);
        answer.countDown();
        waitFor(() -> cache().getCacheItem(item(remote).uri).status == CacheItem.CacheItemStatus.CANCELLED);
        // After the CANCELLED status, 300 ms more pass before the file check, so the check is not
        // made right at the status change.
        run(300);
        assertFalse(new File(cache().getCachedPath(item(remote).uri)).exists());
        // rows() holds whole row texts, so the bare title means the row shows no cache status.
        assertTrue(rows().contains(remote));
        assertTrue(menu(remote).contains("Download"));
    }

    @Test
    public void deleteRemovesTheFileAndTheRowShowsItGone() {
        String remote = download(openOnARemoteFile());
        File file = new File(cache().getCachedPath(item(remote).uri));
        context(remote, R.string.audio_context_menu_delete_download);
        // The wait ends when the row shows the bare title, with no Downloaded status left.
        waitFor(() -> rows().contains(remote));
        assertFalse(file.exists());
        assertTrue(menu(remote).contains("Download"));
    }

    @Test
    public void theCacheStateOutlivesTheScreenAndTheService() {
        String remote = download(openOnARemoteFile());
        // The screen is closed, every service is stopped and the cache map is registered again
        // under audio_cache.dat with null. The reopened screen must still show the track as
        // Downloaded.
        run(500);
        close();
        // The app's process ends.
        ServiceHost.stopAll();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        open();
        waitFor(() -> rows().contains(remote + " Downloaded"));
        assertTrue(menu(remote).contains("Delete download"));
    }

    @Test
    public void theMenuOffersTheEntriesThatApplyToTheRow() {
        String remote = openOnARemoteFile();
        // The menu entries depend on the row. An idle remote file offers both download entries and
        // Play, while a live stream offers only Play.
        assertEquals(Arrays.asList("Download and play", "Download", "Play"), cacheEntries(remote));
        assertEquals(Arrays.asList("Play"), cacheEntries(track(AudioItem.TrackType.LIVE_STREAM)));

        row(remote).performClick();
        waitFor(() -> player() != null && player().isPlaying());
        // While the track plays, Play gives way to Pause, Stop and Play from the start. After
        // pausing, Pause becomes Resume.
        assertEquals(Arrays.asList("Download and play", "Download", "Pause", "Stop", "Play from the start"),
                cacheEntries(remote));
        activity.findViewById(R.id.pause).performClick();
        waitFor(() -> player().isPaused());
        assertEquals(Arrays.asList("Download and play", "Download", "Resume", "Stop", "Play from the start"),
                cacheEntries(remote));

        // Once the track is stopped and downloaded, both download entries give way to Play and
        // Delete download.
        shadowOf(activity).clickMenuItem(R.id.stop);
        download(remote);
        assertEquals(Arrays.asList("Play", "Delete download"), cacheEntries(remote));
    }

    private String openOnARemoteFile() {
        open();
        // The test waits for the cache to exist before picking the remote-file track.
        waitFor(() -> cache() != null);
        return track(AudioItem.TrackType.REMOTE_FILE);
    }

    private String download(String title) {
        context(title, R.string.audio_context_menu_download);
        waitFor(() -> rows().contains(title + " Downloaded"));
        return title;
    }

    /** The row's menu entries after track info, the sounds and share. */
    private List<String> cacheEntries(String title) {
        List<String> entries = menu(title);
        // If the menu has no Share entry, indexOf gives -1, so the sublist starts at 0 and holds
        // the whole menu.
        return entries.subList(entries.indexOf("Share") + 1, entries.size());
    }

    private List<String> notifications() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Each notification the shadow manager holds adds its EXTRA_TITLE, so a notification
            // without a title adds null.
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }
}
