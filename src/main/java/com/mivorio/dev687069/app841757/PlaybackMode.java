package com.mivorio.dev687069.app841757;

/**
 * How the audio screens play a track: STREAM plays it from its address, or from its file where
 * it has one.
 */
public enum PlaybackMode {
    STREAM
}
