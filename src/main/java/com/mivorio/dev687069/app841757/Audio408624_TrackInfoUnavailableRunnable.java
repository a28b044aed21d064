/*
 * When run, removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info
 * string; no track-info field changes.
 */
package com.mivorio.dev687069.app841757;

import android.widget.Toast;

final class Audio408624_TrackInfoUnavailableRunnable
		implements Runnable
{
	final Audio408624 owner;

	Audio408624_TrackInfoUnavailableRunnable(Audio408624 audio)
	{
		this.owner = audio;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
