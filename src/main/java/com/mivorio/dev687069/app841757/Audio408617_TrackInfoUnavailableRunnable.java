/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * obtained. No info dialog opens.
 */
package com.mivorio.dev687069.app841757;

import android.widget.Toast;

final class Audio408617_TrackInfoUnavailableRunnable implements Runnable {

    Audio408617_TrackInfoUnavailableRunnable(Audio408617 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio408617.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio408617 owner;
}
