/*
 * Gets the track-info result for one item, closes dialog 3, ends the request and fills the outer
 * track-info fields before showing dialog 2. Title and description always come from the item;
 * artist, album and year come from the result, or are empty when it is null.
 */
package com.mivorio.dev687069.app841757;

final class Audio408623_TrackInfoListener implements TrackInfoCallback {
    final Audio408623 outer;
  	final AudioItem item;

    Audio408623_TrackInfoListener(Audio408623 outer, AudioItem item) {
  		this.outer= outer;
  		this.item= item;
  	}

  	@Override
  	public final void onTrackInfo(TrackInfo result) {
  		outer.removeDialog(3);
    
  		Audio408623.endTrackInfoRequest(outer);
 
  		outer.trackInfoTitle= item.title;
  		if (result != null) {
  			outer.trackInfoArtist= result.artist;
  			outer.trackInfoAlbum= result.album;
  			outer.trackInfoYear= result.year;
  		} else {
  			outer.trackInfoArtist= "";
  			outer.trackInfoAlbum= "";
  			outer.trackInfoYear= "";
  		}

  		outer.trackInfoShoutcast= "";
  		outer.trackInfoDescription= item.description;
  		Audio408623.scrollTrackInfoToTop(outer);
  		outer.showingTrackInfo= true;
  		// The dialog is prepared only after every field is set.
  		Audio408623.prepareTrackInfoDialog(outer);
  		outer.showDialog(2);
  	}
}
