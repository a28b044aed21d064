/*
 * Fills the owning Audio408617's track info fields for one AudioItem and shows the track info
 * dialog. Title and description always come from the item. Artist, album and year come from the
 * info, or are empty strings when the info is null. Genre is always cleared, and the view is
 * scrolled to the top before the dialog is prepared.
 */
package com.mivorio.dev687069.app841757;

final class Audio408617_TrackInfoListener implements TrackInfoCallback {

    Audio408617_TrackInfoListener(Audio408617 owner, AudioItem item) {
        this.item = item;
        this.owner = owner;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is closed before the track info dialog opens.
        owner.removeDialog(Audio408617.DIALOG_GETTING_TRACK_INFO);
        Audio408617.endTrackInfoRequest(owner);
        owner.infoTitle = item.title;
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoGenre = "";
        owner.infoDescription = item.description;
        Audio408617.scrollTrackInfoToTop(owner);
        // The flag is set before the track info dialog is shown.
        owner.infoDialogShown = true;
        Audio408617.prepareTrackInfoDialog(owner);
        owner.showDialog(Audio408617.DIALOG_TRACK_INFO);
    }

    final Audio408617 owner;
    final AudioItem item;
}
