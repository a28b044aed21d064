package com.mivorio.dev687069.app841757;

final class Audio408621_TrackInfoListener implements TrackInfoCallback
{
    final Audio408621 owner;
    final AudioItem item;

    Audio408621_TrackInfoListener(final Audio408621 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The progress dialog closes first. On a null result, artist, album and year become
        // empty strings instead of keeping a previous track's values.
        this.owner.removeDialog(Audio408621.DIALOG_GETTING_TRACK_INFO);
        Audio408621.endTrackInfoRequest(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio408621.scrollTrackInfoToTop(this.owner);
        // prepareTrackInfoDialog runs after the flag is set here, while the fallback Runnable calls it
        // before filling the fields.
        this.owner.showingTrackInfo = true;
        Audio408621.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(Audio408621.DIALOG_TRACK_INFO);
    }
}
