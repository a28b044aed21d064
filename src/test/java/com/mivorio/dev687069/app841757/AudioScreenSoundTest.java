package com.mivorio.dev687069.app841757;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** On each audio screen, a track as the ringtone, notification or alarm sound. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenSoundTest extends AudioScreenTest {
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final int[] ENTRIES = {R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};

    @Test
    public void withTheGrantsAnAssetBecomesTheDefaultOfEachType() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        String asset = track(AudioItem.TrackType.ASSET);
        for (int i = 0; i < TYPES.length; i++) {
            int type = TYPES[i];
            context(asset, ENTRIES[i]);
            waitFor(() -> asset.equals(defaultSound(type)));
        }
    }

    @Test
    public void aLiveStreamIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        context(track(AudioItem.TrackType.LIVE_STREAM), R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        run(300);
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutTheWriteSettingsGrantItAsksForItFirstAndGoesOnOnceGiven() {
        Start.allowWriteSettings(false);
        open();
        String asset = track(AudioItem.TrackType.ASSET);
        context(asset, R.string.audio_context_menu_notification_sound);
        press("OK");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());

        Start.allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Start.answerPermission(activity, true);
        waitFor(() -> asset.equals(defaultSound(RingtoneManager.TYPE_NOTIFICATION)));
    }

    @Test
    public void aDenialLeavesTheDefault() {
        Start.allowWriteSettings(false);
        open();
        String asset = track(AudioItem.TrackType.ASSET);
        context(asset, R.string.audio_context_menu_ringtone);
        press("OK");
        shadowOf(activity).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        Start.allowWriteSettings(true);
        context(asset, R.string.audio_context_menu_ringtone);
        Start.answerPermission(activity, false);
        run(300);
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    /** The title of the default sound of the type, as the media store holds it. */
    private String defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null) {
            return null;
        }
        try (Cursor entry = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.TITLE},
                null, null, null)) {
            return entry.moveToFirst() ? entry.getString(0) : uri.toString();
        }
    }
}
