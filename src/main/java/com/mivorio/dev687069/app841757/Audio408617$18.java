package com.mivorio.dev687069.app841757;

final class Audio408617$18 implements Runnable {

    Audio408617$18(Audio408617 audio408617, AudioItem item) {
        this.item = item;
        this.owner = audio408617;
    }

    @Override
    public final void run() {
        // The dialog with id 3 is closed before dialog 2 opens.
        owner.removeDialog(3);
        Audio408617.access$5300(owner);
        Audio408617.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoGenre = "";
        owner.infoDescription = item.description;
        Audio408617.access$5100(owner);
        owner.infoDialogShown = true;
        owner.showDialog(2);
    }

    final Audio408617 owner;
    final AudioItem item;
}
