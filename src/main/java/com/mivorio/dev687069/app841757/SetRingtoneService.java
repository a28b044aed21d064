package com.mivorio.dev687069.app841757;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: its audio (an asset of the
 * playlist folder, or a file on the web) is copied into the public folder of that kind of sound,
 * entered in the media store as one, and set as the default of its type. The screens hear the
 * result as a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev687069.app841757.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev687069.app841757.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev687069.app841757.SetRingtoneService.RINGTONE_TYPE";

    private static final String ACTION_BROADCAST_RINGTONE_SET = "com.mivorio.dev687069.app841757.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev687069.app841757.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = ACTION_BROADCAST_ERROR;
        try {
            String folder;
            String flag;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    folder = Environment.DIRECTORY_RINGTONES;
                    flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    folder = Environment.DIRECTORY_NOTIFICATIONS;
                    flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    folder = Environment.DIRECTORY_ALARMS;
                    flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                    break;
                default:
                    throw new IllegalArgumentException("Not a ringtone type: " + type);
            }
            File file = copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    Environment.getExternalStoragePublicDirectory(folder));
            Uri uri = register(file, item.title, flag);
            if (uri == null) {
                throw new IOException("Not entered in the media store: " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The ringtone manager ignores a sound it cannot read rather than throwing.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("Not taken as the default: " + uri);
            }
            result = ACTION_BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // Any failure is reported as ERROR, and the default stays as it was.
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the track's audio into the folder, under the last part of its address. */
    private File copy(AudioItem item, String playlistFolder, File folder) throws IOException {
        InputStream in = item.isAsset()
                ? getAssets().open(playlistFolder == null || playlistFolder.isEmpty()
                        ? item.uri : playlistFolder + "/" + item.uri)
                : new URL(item.uri).openStream();
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            File file = new File(folder, Uri.parse(item.uri).getLastPathSegment());
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            return file;
        } finally {
            in.close();
        }
    }

    /**
     * Enters the file in the media store as a sound of the kind the flag column names, or marks
     * its entry so when it has one already (the same track set before), and returns the entry.
     */
    private Uri register(File file, String title, String flag) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(flag, true);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Uri entry = ContentUris.withAppendedId(table, cursor.getLong(0));
                    resolver.update(entry, values, null, null);
                    return entry;
                }
            } finally {
                cursor.close();
            }
        }
        return resolver.insert(table, values);
    }
}
