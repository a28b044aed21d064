package com.mivorio.dev687069.app841757;

import android.widget.Toast;

final class Audio408619_TrackInfoUnavailableRunnable implements Runnable
{
    final Audio408619 owner;

    Audio408619_TrackInfoUnavailableRunnable(final Audio408619 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is always dismissed first, even though no info
        // was obtained.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
