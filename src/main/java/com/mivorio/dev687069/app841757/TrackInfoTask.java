package com.mivorio.dev687069.app841757;

import android.os.AsyncTask;

/**
 * A fetch for the track info dialog, held by a screen while its progress dialog shows. A task
 * calls back only from onPostExecute, so one that is cancelled (cancel(true) when the progress
 * dialog is cancelled or the screen goes) calls back nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
