package com.mivorio.dev687069.app841757;

/**
 * Receives a track's tags from AssetMetadataTask or StreamMetadataTask: null where the file could
 * not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
