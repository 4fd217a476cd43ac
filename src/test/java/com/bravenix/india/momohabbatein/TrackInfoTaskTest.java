/*
 * Robolectric tests that run the metadata tasks against a local MediaServer and record every
 * callback in one list, so each test checks both which callbacks arrived and in what order. A
 * fresh server is started before each test and stopped after it. finish waits for the background
 * work, then drains the main looper so that results posted to the main thread reach the callbacks
 * before the assertions read calls.
 */
package com.bravenix.india.momohabbatein;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Shared by both callbacks: TrackInfo values, StreamMetadata and error strings are appended
     * here in the order they arrive.
     */
    private final List<Object> calls = new ArrayList<>();
    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            calls.add(info);
        }
    };
    private final RemoteInfoLoadTask.Listener listener = new RemoteInfoLoadTask.Listener() {
        @Override
        public void onMetadataLoaded(StreamMetadata md) {
            calls.add(md);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };
    private MediaServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and server.url() reads the bound port back.
        server = MediaServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get throws CancellationException for a cancelled task and TimeoutException after 10
        // seconds, and either one fails the test unless it is caught.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unreadableFileGivesNullInfo() throws Exception {
        String url = server.url("/audio/one.wav");
        // Registers the exception under this URL with empty headers, so a retriever given exactly
        // this source throws instead of returning metadata.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new java.util.HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));

        finish(new FileMetadataTask(callback).execute(url));

        assertEquals(Arrays.asList((Object) null), calls);
    }

    @Test
    public void missingStatusPageIsANetworkErrorThatIsNotRemembered() throws Exception {
        String url = server.url("/nostream");
        finish(new RemoteInfoLoadTask(listener).execute(url));

        // /nostream hits the server's 404 branch, and the listener gets error code -2 and then
        // StreamMetadata.none(), in that order.
        assertEquals(Arrays.asList(url + " -2", StreamMetadata.none()), calls);
    }

    @Test
    public void cancelledTaskCallsNothingBack() throws Exception {
        RemoteInfoLoadTask task = new RemoteInfoLoadTask(listener);
        task.execute(server.url("/stream"));
        // Cancelling straight after execute makes get throw. The looper is still drained so that
        // any late delivery to the listener would show up in calls.
        task.cancel(true);
        try {
            finish(task);
            fail("a cancelled task has no result");
        } catch (CancellationException expected) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(calls.isEmpty());
    }
}
