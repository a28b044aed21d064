package com.mivorio.dev687069.app841757;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** On each audio screen, a row's "track info". */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTrackInfoTest extends AudioScreenTest {

    @Test
    public void showsTheTagsOfAnAssetAndOfARemoteFile() {
        open();
        for (AudioItem.TrackType type : new AudioItem.TrackType[] {AudioItem.TrackType.ASSET,
                AudioItem.TrackType.REMOTE_FILE}) {
            String title = track(type);
            context(title, R.string.audio_context_menu_track_info);
            waitFor(() -> dialog().startsWith(title + "\n"));
            // The tags of the files that the project ships.
            assertTrue(dialog(), dialog().matches(Pattern.quote(title)
                    + "\nArtist\nMivorio\nAlbum\nMivorio (Tones|Podcast)\nYear\n2024\nDescription\n"
                    + Pattern.quote(item(title).description) + "\nOK"));
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void showsALiveStreamsSongAndStatus() {
        open();
        String live = track(AudioItem.TrackType.LIVE_STREAM);
        context(live, R.string.audio_context_menu_track_info);
        waitFor(() -> dialog().startsWith(live + "\n"));
        assertEquals(live + "\n\nTone A440\nStream\nThe stream is online\nListeners: 0 (0 unique)\n"
                + "Peak listeners: 0\nMaximum listeners: 8\nBitrate: 32 kbit/s\nDescription\n"
                + item(live).description + "\nOK", dialog());
    }

    @Test
    public void aBadStatusPageGivesTheTitleAndDescriptionAndIsNotAskedForAgain() throws Exception {
        open();
        replaceServer(new CountDownLatch(0));
        String live = track(AudioItem.TrackType.LIVE_STREAM);
        String shown = live + "\nDescription\n" + item(live).description + "\nOK";
        context(live, R.string.audio_context_menu_track_info);
        waitFor(() -> dialog().equals(shown));
        ShadowDialog.getLatestDialog().dismiss();
        int asked = requests.size();

        context(live, R.string.audio_context_menu_track_info);
        waitFor(() -> dialog().equals(shown));
        assertEquals(asked, requests.size());
    }

    @Test
    public void cancellingTheProgressStopsTheTaskAndNoInfoFollows() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        open();
        replaceServer(answer);
        context(track(AudioItem.TrackType.LIVE_STREAM), R.string.audio_context_menu_track_info);
        waitFor(() -> !requests.isEmpty());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        ShadowDialog.getLatestDialog().cancel();
        answer.countDown();
        run(500);
        assertEquals("", dialog());
    }
}
