package com.mivorio.dev687069.app841757;

final class Audio408617_TrackInfoListener implements TrackInfoCallback {

    Audio408617_TrackInfoListener(Audio408617 audio408617, AudioItem item) {
        this.item = item;
        this.owner = audio408617;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The dialog with id 3 is closed before dialog 2 opens.
        owner.removeDialog(3);
        Audio408617.endTrackInfoRequest(owner);
        owner.infoTitle = item.title;
        // Without track info, artist, album and year are blank.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // Genre is always blank.
        owner.infoGenre = "";
        owner.infoDescription = item.description;
        Audio408617.scrollTrackInfoToTop(owner);
        // The flag is set before dialog 2 is shown.
        owner.infoDialogShown = true;
        Audio408617.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    final Audio408617 owner;
    final AudioItem item;
}
