/*
 * Puts a RecyclerView with a PlaylistAdapter over the Audio408621 track arrays into a plain
 * activity, then reads back each row's title and state text. The playlist's current index and
 * playerState decide which row shows a state and what that state says. The test changes
 * playerState and rebinds the rows with notifyDataSetChanged. Taps and long presses on rows must
 * reach the two callbacks with the row's index.
 */
package com.mivorio.dev687069.app841757;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTracksAndTheCurrentOnesStateAndCallBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before any view is made, so the row layout inflates under the app's
        // theme.
        activity.setTheme(R.style.AppTheme);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        Playlist playlist = new Playlist.PlaylistExpander(activity).addTracks(activity, R.array.Audio408621_track_files,
                R.array.Audio408621_track_titles, R.array.Audio408621_track_descriptions,
                R.array.Audio408621_track_types).build();
        // Row 1 becomes the current track, the only row whose state the test expects to see.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.State.Paused;
        List<String> calls = new ArrayList<>();
        // Both callbacks record their calls, so the order and the indexes can be compared at the
        // end.
        list.setAdapter(new PlaylistAdapter(activity, index -> calls.add("tap " + index),
                (menu, index) -> calls.add("menu " + index), playlist, R.layout.audio_list_row_audio408621));
        // Idling the main looper lets the RecyclerView lay out, so its rows exist as children.
        shadowOf(Looper.getMainLooper()).idle();

        // Each row reads as its title, a space and its visible state; rows 0 and 2 hide their
        // state, so they end in a bare space.
        assertEquals("Low hum  | Night drone Paused | Mivorio Radio ", rows(list));
        playlist.playerState = AudioService.State.Playing;
        // The rows are bound again, so they show the new playerState.
        list.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Low hum  | Night drone Playing | Mivorio Radio ", rows(list));
        // A tap on row 2 must report index 2 to the first callback, and a long press on row 0 must
        // report index 0 to the second.
        list.getChildAt(2).performClick();
        list.getChildAt(0).performLongClick();
        assertEquals(Arrays.asList("tap 2", "menu 0"), calls);
    }

    private static String rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A state view that isn't VISIBLE counts as empty, whatever text it holds.
            TextView state = (TextView) list.getChildAt(i).findViewById(R.id.track_row_state);
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText() + " "
                    + (state.getVisibility() == View.VISIBLE ? state.getText() : ""));
        }
        return String.join(" | ", rows);
    }
}
