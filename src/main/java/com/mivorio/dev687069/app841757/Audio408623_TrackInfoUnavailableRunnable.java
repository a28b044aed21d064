/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast
 * over the outer Audio408623.
 */
package com.mivorio.dev687069.app841757;

import android.widget.Toast;

final class Audio408623_TrackInfoUnavailableRunnable implements Runnable {
    final Audio408623 outer;

    Audio408623_TrackInfoUnavailableRunnable(Audio408623 outer) {
  		this.outer= outer;
  	}

  	@Override
  	public final void run() {
  		outer.removeDialog(3);
  		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  	}
}
