/*
 * Runs when a track-info request fails. It removes dialog 3, ends the request and shows dialog 2,
 * filled with the item's title and description and with every other field empty.
 */
package com.mivorio.dev687069.app841757;

final class Audio408623_TrackInfoFailedRunnable implements Runnable {
    final Audio408623 outer;
  	final AudioItem item;

    Audio408623_TrackInfoFailedRunnable(Audio408623 outer, AudioItem item) {
  		this.outer= outer;
  		this.item= item;
  	}

  	@Override
  	public final void run() {
      	outer.removeDialog(3);
  		Audio408623.endTrackInfoRequest(outer);
  		// The dialog is prepared before the fields are set here; the success listener prepares it
  		// after.
  		Audio408623.prepareTrackInfoDialog(outer);
  		outer.trackInfoTitle= item.title;
  		outer.trackInfoArtist= "";
  		outer.trackInfoAlbum= "";
  		outer.trackInfoYear= "";

  		outer.trackInfoShoutcast= "";
  		outer.trackInfoDescription= item.description;
  		Audio408623.scrollTrackInfoToTop(outer);
  		outer.showingTrackInfo= true;
  		outer.showDialog(2);
  	}
}
