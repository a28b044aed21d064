package com.mivorio.dev687069.app841757;

import android.widget.Toast;

final class Audio408617_TrackInfoUnavailableRunnable implements Runnable {

    Audio408617_TrackInfoUnavailableRunnable(Audio408617 audio408617) {
        owner = audio408617;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio408617 owner;
}
