package com.mivorio.dev687069.app841757;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file from the app's files, registers the map with AudioCacheService under the
 * file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev687069.app841757.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent done = new Intent("com.mivorio.dev687069.app841757.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mivorio.dev687069.app841757.extra.FILENAME", filename);
        done.putExtra("com.mivorio.dev687069.app841757.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev687069.app841757.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /** Reads the map saved in the app's file of that name. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        final InputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }
}
