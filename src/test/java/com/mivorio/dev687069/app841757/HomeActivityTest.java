package com.mivorio.dev687069.app841757;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void homeScreenStarts() {
        assertNotNull(Robolectric.buildActivity(HomeActivity.class).setup().get());
    }
}
