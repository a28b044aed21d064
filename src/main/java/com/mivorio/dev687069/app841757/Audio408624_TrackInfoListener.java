/*
 * Shows the track info received for one audio item. It removes dialog 3, ends the owner's pending
 * request and fills the owner's track-info fields from the item and the result, blanking artist,
 * album and year when the result is null. Then it scrolls to the top, marks the info as showing,
 * prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev687069.app841757;

final class Audio408624_TrackInfoListener
		implements TrackInfoCallback
{
	final Audio408624 owner;
	final AudioItem item;

	Audio408624_TrackInfoListener(Audio408624 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		Audio408624.endTrackInfoRequest(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio408624.scrollTrackInfoToTop(this.owner);
		this.owner.showingTrackInfo = true;
		Audio408624.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
