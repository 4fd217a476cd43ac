/*
 * onHandleIntent takes one download request at a time on the IntentService worker thread, streams
 * the response into a ".part" file beside TO_PATH and renames it once complete, sending local
 * broadcasts along the way. Cancels are written by onStartCommand on the main thread into the
 * shared cancels map. The worker reads that map before it starts a download and after every read.
 * Each reply carries all the extras of its request, so a receiver can tell which download it
 * concerns.
 */
package com.bravenix.india.momohabbatein;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and answers with local
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR broadcasts that carry the request's extras.
 * A CANCEL is recorded in onStartCommand, so it also reaches a download that is queued or running.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.bravenix.india.momohabbatein.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.bravenix.india.momohabbatein.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.bravenix.india.momohabbatein.extra.TIMESTAMP";
    /**
     * Limits PROGRESS broadcasts to one per half second, however fast chunks arrive.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    // uri -> time of its latest cancel; a request made at or before that time is cancelled
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent joins the queue, so a cancel takes effect at once,
     * even while a download is running. A cancel without TIMESTAMP is stored as Long.MAX_VALUE and
     * so cancels every request for that uri.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null)
                cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
        }
        // A CANCEL is queued as well, so it is forgotten once the requests before it are done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (uri == null)
            return;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Removes the entry only if it still holds this cancel's time; a newer cancel recorded
            // since then stays in place.
            cancels.remove(uri, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
            return;
        }
        // A request without TIMESTAMP counts as time 0, so any recorded cancel for its uri stops
        // it. Example: a cancel at 1000 stops a request stamped 900 but not one stamped 1200.
        final long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(uri, requestTime)) {
            reply(intent, "CANCELLED");
            return;
        }
        reply(intent, "DOWNLOADING");

        final File target = new File(intent.getStringExtra("com.bravenix.india.momohabbatein.extra.TO_PATH"));
        // Writing to a separate ".part" file means TO_PATH never holds a partial download, and an
        // earlier file there survives a failed or cancelled one.
        final File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, uri, "HTTP " + code);
                return;
            }
            String mimeType = connection.getContentType();
            // Parameters are cut off and the type is lower-cased before the comparison with the
            // refused types, e.g. "Audio/MPEG; q=1" becomes "audio/mpeg".
            mimeType = (mimeType != null) ? mimeType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            final ArrayList<String> refused = intent.getStringArrayListExtra("com.bravenix.india.momohabbatein.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null) {
                for (String type : refused) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        error(intent, uri, mimeType);
                        return;
                    }
                }
            }

            // An unknown length (-1) is sent as 0, so a TOTAL_BYTES of 0 means the size is not
            // known.
            final long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastReport = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before its bytes are written, so a cancel stops
                    // the download within one buffer.
                    if (isCancelled(uri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    final long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        Intent progress = replyIntent(intent, "PROGRESS");
                        progress.putExtra("com.bravenix.india.momohabbatein.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.bravenix.india.momohabbatein.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                part.delete();
                reply(intent, "CANCELLED");
            } else if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                part.delete();
                error(intent, uri, target.getPath());
            } else {
                reply(intent, "DOWNLOADED");
            }
        } catch (IOException | RuntimeException e) {
            // Network, file and runtime failures all become an ERROR broadcast with the exception
            // text, after the partial file is removed, so the worker goes on to the next queued
            // request.
            part.delete();
            error(intent, uri, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancels.get(uri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    /**
     * The action is the broadcast prefix plus the event name. Every extra of the request is
     * copied, so the receiver gets FROM_URI, TO_PATH and TIMESTAMP back unchanged.
     */
    private Intent replyIntent(Intent request, String event) {
        Intent reply = new Intent("com.bravenix.india.momohabbatein.FileDownloader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }

    private void reply(Intent request, String event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent(request, event));
    }

    private void error(Intent request, String uri, String reason) {
        Intent reply = replyIntent(request, "ERROR");
        // Built from the unable_to_download string with the uri and the reason: an HTTP status, a
        // refused type, the target path or the exception text.
        reply.putExtra("com.bravenix.india.momohabbatein.extra.ERROR_MESSAGE", getString(R.string.unable_to_download, uri, reason));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
