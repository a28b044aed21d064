/*
 * Ends a failed track-info attempt by removing the progress dialog and showing a long toast that
 * the info was unavailable, without opening the track info dialog.
 */
package com.mivorio.dev687069.app841757;

import android.widget.Toast;

final class Audio408621_TrackInfoUnavailableRunnable implements Runnable
{
    final Audio408621 owner;

    Audio408621_TrackInfoUnavailableRunnable(final Audio408621 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio408621.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is dismissed before the message appears.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
