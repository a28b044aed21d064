/*
 * Reads the artist, album and year tags of a remote track off the main thread. doInBackground
 * opens the address with MediaMetadataRetriever and builds a TrackInfo, and onPostExecute hands
 * that TrackInfo to the callback, or null when the source could not be read.
 */
package com.mivorio.dev687069.app841757;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its address, for TrackInfoCallback.onTrackInfo.
 */
final class StreamMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    StreamMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... addresses) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first address is used. An unreachable address or an unreadable format
            // throws a RuntimeException, which becomes the null result below.
            retriever.setDataSource(addresses[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The release runs after both the success and the failure path, so the retriever is
            // freed whichever value is returned.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more is read from it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
