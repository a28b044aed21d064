package com.mivorio.dev687069.app841757;

final class Audio408621_TrackInfoFailedRunnable implements Runnable
{
    final Audio408621 owner;
    final AudioItem item;

    Audio408621_TrackInfoFailedRunnable(final Audio408621 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the info dialog as the callback does. Only title and description are taken from
        // the item, and all other track fields are cleared to empty strings.
        this.owner.removeDialog(Audio408621.DIALOG_GETTING_TRACK_INFO);
        Audio408621.endTrackInfoRequest(this.owner);
        Audio408621.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio408621.scrollTrackInfoToTop(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio408621.DIALOG_TRACK_INFO);
    }
}
