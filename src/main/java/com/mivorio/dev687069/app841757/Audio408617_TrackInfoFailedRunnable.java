package com.mivorio.dev687069.app841757;

final class Audio408617_TrackInfoFailedRunnable implements Runnable {

    Audio408617_TrackInfoFailedRunnable(Audio408617 audio408617, AudioItem item) {
        this.item = item;
        this.owner = audio408617;
    }

    @Override
    public final void run() {
        // The dialog with id 3 is closed before dialog 2 opens.
        owner.removeDialog(3);
        Audio408617.endTrackInfoRequest(owner);
        Audio408617.prepareTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoGenre = "";
        owner.infoDescription = item.description;
        Audio408617.scrollTrackInfoToTop(owner);
        owner.infoDialogShown = true;
        owner.showDialog(2);
    }

    final Audio408617 owner;
    final AudioItem item;
}
