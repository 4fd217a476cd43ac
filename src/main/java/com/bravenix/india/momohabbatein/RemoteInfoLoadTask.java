/*
 * Runs as a MetadataTask. doInBackground builds the page URL, fetches up to the byte cap and
 * parses the seven values into a StreamMetadata. On failure it leaves one of the error codes in a
 * field. onPostExecute then reports to the listener using the url and error fields that
 * doInBackground set, so those two fields only hold meaningful values after doInBackground has
 * run.
 */
package com.bravenix.india.momohabbatein;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from the status page its server publishes beside the stream
 * (stream URL + "/7.html"), whose body holds seven comma-separated values: current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate and the song title.
 * Unless cancelled, the listener gets exactly one onMetadataLoaded, preceded by onError on
 * failure; onError is given the stream URL that was passed to execute.
 */
class RemoteInfoLoadTask extends MetadataTask<String> {

    interface Listener {
        void onMetadataLoaded(StreamMetadata md);

        void onError(String url, int code);
    }

    // -1 and -3: the page came but is unusable, so callers need not ask for it again.
    // -2: the page could not be fetched, which may pass.
    static final int ERROR_NO_VALUES = -1;
    static final int ERROR_NETWORK = -2;
    static final int ERROR_BAD_VALUES = -3;

    /**
     * The loop stops once this much is buffered, so the body kept can exceed it by less than one
     * 4096-byte buffer.
     */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final Listener listener;
    private String url;
    /**
     * Only meaningful when doInBackground returned null.
     */
    private int error;

    RemoteInfoLoadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            page = fetch(url + (url.endsWith("/") ? "" : "/") + "7.html");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            error = ERROR_NETWORK;
            return null;
        }
        // The lowercased copy only locates the tags case-insensitively; the values are cut from
        // the original page, so the song title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        String[] values = start >= 0 && end > start
                ? page.substring(start + 6, end).trim().split(",", 7) : new String[0];
        // Also covers a page without a body, which gives an empty array.
        if (values.length < 7) {
            error = ERROR_NO_VALUES;
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            // Any of the first six values that is not an integer, such as an empty field, ends
            // here.
            error = ERROR_BAD_VALUES;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object metadata) {
        if (metadata == null) {
            listener.onError(url, error);
            // On failure the listener still gets a metadata object, the shared none() instance,
            // right after onError.
            metadata = StreamMetadata.none();
        }
        listener.onMetadataLoaded((StreamMetadata) metadata);
    }

    private static String fetch(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers give this page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 reply becomes an IOException, which doInBackground reports as
            // ERROR_NETWORK.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + pageUrl);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Runs even when the response check throws, so the connection is always released.
            connection.disconnect();
        }
    }
}
