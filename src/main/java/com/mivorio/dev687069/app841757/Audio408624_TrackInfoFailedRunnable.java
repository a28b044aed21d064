/*
 * Shows the owner's track-info dialog for one AudioItem using only the item's own texts. run
 * removes dialog 3, ends the owner's request and prepares the dialog. It then sets the owner's
 * track-info fields and flags showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev687069.app841757;

final class Audio408624_TrackInfoFailedRunnable
		implements Runnable
{
	final Audio408624 owner;
	final AudioItem item;

	Audio408624_TrackInfoFailedRunnable(Audio408624 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		// This fills only the title and description, blanks every other track-info field, then
		// shows dialog 2.
		this.owner.removeDialog(3);
		Audio408624.endTrackInfoRequest(this.owner);
		Audio408624.prepareTrackInfoDialog(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio408624.scrollTrackInfoToTop(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
