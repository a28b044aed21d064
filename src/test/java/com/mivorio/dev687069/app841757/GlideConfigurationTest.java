/*
 * Checks that the app's Glide setup takes effect: the Glide instance built for the application
 * must decode images at ARGB_8888.
 */
package com.mivorio.dev687069.app841757;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideStartedOnTheAppDecodesInFullColour() {
        // Glide finds the module by the manifest's meta-data; without it, it decodes at PREFER_RGB_565.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide.get keeps one instance per process, so the format read here is the one that
        // instance was built with.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
