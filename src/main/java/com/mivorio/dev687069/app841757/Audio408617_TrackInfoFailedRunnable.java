/*
 * Fallback used when track info cannot be fetched for the item. It closes the progress dialog,
 * then shows the track info dialog filled only from the item's title and description.
 */
package com.mivorio.dev687069.app841757;

final class Audio408617_TrackInfoFailedRunnable implements Runnable {

    Audio408617_TrackInfoFailedRunnable(Audio408617 owner, AudioItem item) {
        this.item = item;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The progress dialog is closed before the track info dialog opens.
        owner.removeDialog(Audio408617.DIALOG_GETTING_TRACK_INFO);
        Audio408617.endTrackInfoRequest(owner);
        Audio408617.prepareTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        // Blank strings replace any artist, album, year and genre left from an earlier track.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoGenre = "";
        owner.infoDescription = item.description;
        Audio408617.scrollTrackInfoToTop(owner);
        owner.infoDialogShown = true;
        owner.showDialog(Audio408617.DIALOG_TRACK_INFO);
    }

    final Audio408617 owner;
    final AudioItem item;
}
