/*
 * Passes metadata results for one audio item on to its Audio408624 owner. On error code -3 or -1
 * it keeps the returned HTML in the owner's lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev687069.app841757;

final class Audio408624_LiveTrackInfoListener
		implements MetadataFetchTask.ItemListener
{
	final Audio408624 owner;
	final AudioItem item;

	Audio408624_LiveTrackInfoListener(Audio408624 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		Audio408624.handleItemLoaded(this.owner, this.item, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		switch (code)
		{
		default:
			break;
		case -3:
		case -1:
			this.owner.lastBadHtml = html;
		}
	}
}
