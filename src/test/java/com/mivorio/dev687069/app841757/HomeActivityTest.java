/*
 * Builds the home screen, taps its list entries and checks which activity each tap starts. tap
 * finds an entry's position by looking the screen's class name up in the home_screen_classes
 * array, so the tests rely on the list following that array's order.
 */
package com.mivorio.dev687069.app841757;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    @Before
    public void setUp() {
        // Starting an undeclared activity now throws, so every tapped entry must resolve to a
        // declared screen.
        shadowOf(app).checkActivities(true);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private Intent tap(Class<?> screen) {
        // A class that isn't in the array gives position -1.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(screen.getName());
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, position, position);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tappingAnEntryOpensItsScreen() {
        assertEquals(Custompage715547.class.getName(), tap(Custompage715547.class).getComponent().getClassName());
    }

    @Test
    public void storeEntryOpensTheStoreAppOrElseTheWebStore() {
        // With only an http/https app registered, the store entry must open the web store address;
        // once an app for market: links is added, the same entry must open the market: link.
        Start.install(app, "org.example.browser", Intent.ACTION_VIEW, "http", "https");
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev687069.app841757",
                tap(Market271826.class).getDataString());
        Start.install(app, "org.example.store", Intent.ACTION_VIEW, "market");
        assertEquals("market://details?id=com.mivorio.dev687069.app841757", tap(Market271826.class).getDataString());
    }
}
