/*
 * Inflates the audio_main layout in a plain activity and checks that its RecyclerView drops its
 * adapter once the view is taken out of the view tree.
 */
package com.mivorio.dev687069.app841757;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void dropsItsAdapterWhenDetachedFromItsWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before setContentView, so the layout inflates under the app's theme.
        activity.setTheme(R.style.AppTheme);
        activity.setContentView(R.layout.audio_main);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter gets an empty playlist and null callbacks, because only whether it stays
        // attached matters here.
        list.setAdapter(new PlaylistAdapter(activity, null, null, new Playlist.PlaylistExpander(activity).build(),
                R.layout.audio_list_row_audio408621));
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
