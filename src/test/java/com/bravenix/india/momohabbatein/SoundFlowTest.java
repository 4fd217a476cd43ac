/*
 * Tests setting ringtone, notification and alarm sounds from a row's context menu, including the
 * two permission steps, the refusals for live streams and for devices without a phone, and the
 * share text built from a track's tags. device() gives every test mounted external storage and a
 * GSM phone. The permission flow reaches the settings screen through app ops and answers the
 * storage request through the activity result Robolectric uses for permission requests. The sound
 * types are groups 1 to 3 of the row menu, matched in that order to TYPE_RINGTONE,
 * TYPE_NOTIFICATION and TYPE_ALARM.
 */
package com.bravenix.india.momohabbatein;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sounds set from a row's context menu, their refusals, and the share text. */
@RunWith(RobolectricTestRunner.class)
public class SoundFlowTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final ScreenHarness h = new ScreenHarness();

    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A phone type other than NONE lets the ringtone item appear; the second test switches it
        // to NONE to check the refusal.
        phoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    private void phoneType(int type) {
        shadowOf((TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    /** The user's answer on the system screen that grants writing settings. */
    private void writeSettings(int mode) {
        // Settings.System.canWrite reads this app op for the app's own uid and package, so
        // MODE_ALLOWED grants writing settings and MODE_ERRORED denies it.
        shadowOf((AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), h.app.getPackageName(), mode);
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the stream that was passed in once all bytes are read.
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    @Test
    public void eachSoundTypeSetThroughThePermissionFlowBecomesTheSystemDefault() throws Exception {
        h.launch("Audio544836");
        byte[] tone = read(h.app.getAssets().open("Audio544836/tone_a.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            // Every pass starts with both permissions withdrawn, so the whole flow runs again for
            // each sound type.
            writeSettings(AppOpsManager.MODE_ERRORED);
            shadowOf(h.app).denyPermissions(STORAGE);
            assertFalse(Settings.System.canWrite(h.app));
            h.selectContext(group, 0);

            // First the user is sent to the system screen that grants writing settings.
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            h.settle();
            ShadowActivity screen = shadowOf(h.activity());
            // The dialog's positive button starts the write-settings screen for this package and
            // expects a result back.
            Intent settings = screen.getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals(Uri.parse("package:" + h.app.getPackageName()), settings.getData());
            writeSettings(AppOpsManager.MODE_ALLOWED);
            // The app op is granted before the result returns, so when the screen checks on return
            // it finds canWrite true.
            screen.receiveResult(settings, Activity.RESULT_OK, null);

            // Then storage is asked for, under the sound type as request code, and allowed.
            assertEquals(group, screen.getLastRequestedPermission().requestCode);
            Intent ask = screen.getNextStartedActivityForResult().intent;
            shadowOf(h.app).grantPermissions(STORAGE);
            // The extras match what a permission request returns, listing the storage permission
            // as granted; the assert above showed this request used the group number as its
            // request code.
            screen.receiveResult(ask, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                            new int[] {PackageManager.PERMISSION_GRANTED}));
            h.settle();

            // group - 1 maps groups 1, 2 and 3 to ringtone, notification and alarm, and the sound
            // that was set must hold the same bytes as the row's asset.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(h.app, types[group - 1]);
            assertNotNull(sound);
            assertArrayEquals(tone, read(h.app.getContentResolver().openInputStream(sound)));
        }
    }

    @Test
    public void liveStreamsAndDevicesWithoutTelephonyAreRefused() throws Exception {
        shadowOf(h.app).grantPermissions(STORAGE);
        MediaServer server = ScreenHarness.startServer();
        try {
            h.launch("Audio544845");
        } finally {
            // The server is needed only while the screen loads its list, so it stops right after
            // launch.
            server.stop();
        }
        assertEquals("Live stream", h.rows(R.id.row_title).get(2));
        h.selectContext(2, 2);
        // Group 2, notification, on the live stream row is refused with a toast and not attempted.
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());

        phoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone, ringtone group 1 is left out of row 0's menu.
        assertFalse(h.contextGroups(0).contains(1));
        // A ringtone request that still arrives is refused.
        RoboMenuItem ringtone = new RoboMenuItem(h.app);
        ringtone.setGroupId(1);
        ringtone.setItemId(0);
        // A menu item built by hand with group 1 still reaches the handler, which checks that the
        // handler refuses it too.
        h.activity().onContextItemSelected(ringtone);
        h.settle();
        assertEquals("A ringtone cannot be set on a device without a phone.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE));
        // Neither refusal wrote a default sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareTextOfATrackWithAndWithoutTags() throws Exception {
        h.launch("Audio544836");
        h.selectContext(4, 0);
        assertEquals("Listening to Tone A", h.sharedText());

        // getItem returns the adapter's own objects, so the fields set below change what the next
        // share reads.
        PlaylistAdapter rows = (PlaylistAdapter) h.list().getAdapter();
        AudioItem tagged = rows.getItem(0);
        tagged.album = "Album";
        tagged.artist = "Artist";
        tagged.year = "1995";
        h.selectContext(4, 0);
        // Album, artist and year follow the title in parentheses, separated by commas.
        assertEquals("Listening to Tone A (Album, Artist, 1995)", h.sharedText());

        AudioItem remote = rows.getItem(2);
        remote.year = "2001";
        h.selectContext(4, 2);
        // A remote track with only a year shows just that year, followed by its URL, and the tag
        // leaves its menu unchanged.
        assertEquals("Listening to Remote tone E (2001) http://127.0.0.1:8089/audio/remote_e.wav", h.sharedText());
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 14), h.contextGroups(2));
    }
}
