package com.mivorio.dev687069.app841757;

/**
 * Stand-in for the ad service's settings, which can't be had here: the places where a screen
 * shows an ad (see AdLoader).
 */
public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPlacements {
        CONTENT
    }
}
