/*
 * Tests of an audio screen's playlist, transport controls, shuffle and repeat toggles, and
 * sharing, run for each parameter set of the parameterized Robolectric runner. Each test taps
 * views and menu items on the inherited activity, then waits on or asserts the row texts, control
 * visibility, player state and toasts. The shared helper reads the text of the next ACTION_SEND
 * intent the app starts. The array helper looks up a string array by its name built at run time.
 */
package com.mivorio.dev687069.app841757;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** On each audio screen, the playlist, playback, the modes and sharing. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenPlaybackTest extends AudioScreenTest {

    @Test
    public void showsItsPlaylistAndRefreshesIt() {
        open();
        String name = screen.getSimpleName();
        // The titles and types arrays line up by index. Every track is expected to show as a row
        // except one whose type is podcast_feed.
        List<String> titles = Arrays.asList(array(name + "_track_titles"));
        List<String> types = Arrays.asList(array(name + "_track_types"));
        for (int i = 0; i < titles.size(); i++) {
            assertEquals(!types.get(i).equals("podcast_feed"), rows().contains(titles.get(i)));
        }
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());

        // findItem returns null when the menu has no refresh entry. Such an entry is expected only
        // when the playlist holds a podcast feed.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        if (types.contains("podcast_feed")) {
            List<String> shown = rows();
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertTrue(refresh.isActionViewExpanded());
            // The refresh action view expands while the refresh runs and must collapse once it
            // ends, leaving the rows unchanged.
            waitFor(() -> !refresh.isActionViewExpanded());
            assertEquals(shown, rows());
        } else {
            assertEquals(null, refresh);
        }
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        open();
        String remote = track(AudioItem.TrackType.REMOTE_FILE);
        row(remote).performClick();
        waitFor(() -> player() != null && player().isPrepared());
        // Waiting for 0:01 ensures at least a second has played, so the seek bar's progress in
        // milliseconds is at least 1000.
        waitFor(() -> text(R.id.time_current).equals("0:01"));
        assertEquals(remote, text(R.id.track_title));
        assertEquals(TimeFormatter.format(player().getDuration()), text(R.id.time_total));
        assertTrue(rows().contains(remote + " Playing"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        SeekBar seek = activity.findViewById(R.id.seekbar);
        assertTrue(seek.getProgress() >= 1000);
        // The listener is called directly with fromUser true. A move to 200 ms must leave the
        // position under 500 once the looper is idle.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 200, true);
        idle();
        assertTrue(player().getCurrentPosition() < 500);

        activity.findViewById(R.id.pause).performClick();
        waitFor(() -> player().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(rows().contains(remote + " Paused"));
        // While paused, the current time is expected to turn invisible, so the test waits for it.
        waitFor(() -> activity.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE);

        activity.findViewById(R.id.next).performClick();
        // Next must move to a different title and keep playing, and prev must bring back the first
        // track.
        waitFor(() -> !text(R.id.track_title).equals(remote) && player().isPlaying());
        String next = text(R.id.track_title);
        activity.findViewById(R.id.prev).performClick();
        waitFor(() -> text(R.id.track_title).equals(remote));

        shadowOf(activity).clickMenuItem(R.id.stop);
        waitFor(() -> player().isStopped());
        // After a stop, the time resets to 0:00 and no row is marked Playing.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertFalse(rows().contains(next + " Playing"));
    }

    @Test
    public void modesToggleSurviveARestartAndTheServiceFollowsThem() {
        open();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // Shuffle is turned off through the menu before closing. After reopening, a tap that turns
        // shuffle on again shows it came back off, while the one-track repeat mode is kept.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        close();

        open();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        String asset = track(AudioItem.TrackType.ASSET);
        row(asset).performClick();
        waitFor(() -> player() != null && player().isPrepared());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // With one track repeating, the asset starts over at its end.
        run(player().getDuration() + 1000);
        assertEquals(asset, player().getCurrentItem().title);
        assertTrue(player().isPlaying());
    }

    @Test
    public void sharesWhatIsListenedTo() {
        open();
        String remote = track(AudioItem.TrackType.REMOTE_FILE);
        String address = item(remote).uri;
        context(remote, R.string.audio_context_menu_share);
        // Sharing from the row menu and from the options menu while playing must both send the
        // same "Listening to" text with the title and the track's uri.
        assertEquals("Listening to " + remote + " " + address, shared());

        row(remote).performClick();
        waitFor(() -> player() != null && player().isPrepared());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + remote + " " + address, shared());
    }

    private String shared() {
        // getNextStartedActivity takes the intent off the queue, so each call checks a newly
        // started share.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String[] array(String name) {
        // getIdentifier gives 0 for an unknown name, and getStringArray then throws
        // Resources.NotFoundException.
        return app.getResources().getStringArray(app.getResources().getIdentifier(name, "array", app.getPackageName()));
    }
}
