/*
 * Fallback shown when no track details were obtained. It closes dialog 3, ends the pending
 * request, takes the title and description from the item, and blanks artist, album, year and
 * shoutcast.
 */
package com.mivorio.dev687069.app841757;

final class Audio408619_TrackInfoFailedRunnable implements Runnable
{
    final Audio408619 owner;
    final AudioItem item;

    Audio408619_TrackInfoFailedRunnable(final Audio408619 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio408619.endTrackInfoRequest(this.owner);
        Audio408619.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio408619.scrollTrackInfoToTop(this.owner);
        // The flag is set before showDialog(2) is called, so it is already true when the dialog is
        // requested.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
