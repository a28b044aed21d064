/*
 * Callback for a track info request on one item. It closes dialog 3, ends the request, and shows
 * dialog 2 with the item's title and description plus artist, album and year from the result.
 */
package com.mivorio.dev687069.app841757;

final class Audio408619_TrackInfoListener implements TrackInfoCallback
{
    final Audio408619 owner;
    final AudioItem item;

    Audio408619_TrackInfoListener(final Audio408619 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio408619.endTrackInfoRequest(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown again.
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
        // Shoutcast text is cleared whichever result arrives.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio408619.scrollTrackInfoToTop(this.owner);
        // Here prepareTrackInfoDialog runs after the flag is set. In the Runnable fallback it runs
        // before the fields are filled.
        this.owner.showingTrackInfo = true;
        Audio408619.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
