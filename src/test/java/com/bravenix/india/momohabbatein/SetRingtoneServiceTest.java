/*
 * Runs SetRingtoneService's work directly for one remote track, then checks which local broadcast
 * it sends and whether a system default sound was set. Before each test a local receiver records
 * the actions of RINGTONE_SET and ERROR broadcasts in the order they arrive. run builds the
 * service, calls onHandleIntent on the test thread, and then drains the main looper, where local
 * broadcasts are delivered. The first test registers a cache entry for the track's URL; the second
 * registers none.
 */
package com.bravenix.india.momohabbatein;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in delivery order, and read by each test after run returns.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // A filter that lists the default category still matches intents that carry no category,
        // so the service's broadcasts match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void run(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio544839");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // Calling onHandleIntent directly runs the work at once instead of on the service's worker
        // thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so results
        // stays empty until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadedRemoteFileIsReadFromTheAudioCache() throws Exception {
        String url = "http://127.0.0.1:8089/audio/one.wav";
        File dir = context.getCacheDir();
        // Writes the file that the cache entry below will point to.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "one.wav"))) {
            out.write(MediaServer.tone(1));
        }
        AudioCacheMap cache = new AudioCacheMap(8, null);
        String oldDirectory = cache.getDirectory();
        // The cache directory is static, so the old value is kept and put back in finally.
        AudioCacheMap.setDirectory(dir.getAbsolutePath());
        cache.setPath(url, new File(dir, "one.wav").getAbsolutePath());
        // This entry gives the URL both a local path and a set flag; with it the service reports
        // RINGTONE_SET, while the next test, which has no entry, gets ERROR.
        cache.setFlag(url, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            run(new AudioItem(url, "One", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // Clearing the static registration keeps this cache away from the other test.
            AudioCacheService.registerCache("audio_cache.dat", null);
            AudioCacheMap.setDirectory(oldDirectory);
        }

        assertEquals(SetRingtoneService.RINGTONE_SET, results.get(0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void remoteFileNotDownloadedIsAnError() {
        run(new AudioItem("http://127.0.0.1:8089/audio/one.wav", "One", "", AudioItem.TrackType.REMOTE),
                RingtoneManager.TYPE_NOTIFICATION);

        // Expects exactly one broadcast, an error, and no default notification sound written.
        assertEquals(1, results.size());
        assertEquals(SetRingtoneService.ERROR, results.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
