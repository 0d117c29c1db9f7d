/*
 * doInBackground builds the 7.html URL, reads a capped body and parses it with
 * ShoutcastInfo.parse, recording any failure in errorCode. onPostExecute runs on the main thread
 * and uses errorCode and streamUrl to decide whether onTrackError comes before onTrackResult. Both
 * fields are written in the background step and only read after it. An AsyncTask runs once, so
 * each stream check needs a new instance.
 */
package com.cyrevik.samir_albashiri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a Shoutcast stream's status page, <stream url>/7.html; execute(streamUrl). Any failure
 * is reported to onTrackError and then as ShoutcastInfo.empty() to onTrackResult.
 */
final class TrackUrlTask extends TrackInfoTask<String, ShoutcastInfo> {
    /**
     * Negative codes for onTrackError; errorCode keeps its default 0 when the page parsed.
     */
    static final int ERROR_NOT_7_HTML = -1;
    static final int ERROR_IO = -2;
    static final int ERROR_BAD_URL = -3;

    // A 7.html body is one short line; a server that answers with the audio stream never ends.
    private static final int MAX_BODY_BYTES = 8192;

    interface Listener {
        void onTrackResult(ShoutcastInfo result);

        void onTrackError(String streamUrl, int errorCode);
    }

    private final Listener listener;
    private String streamUrl;
    private int errorCode;

    TrackUrlTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL url = new URL(streamUrl.endsWith("/") ? streamUrl + "7.html" : streamUrl + "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            // Shoutcast servers send the status page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any non-200 answer counts as an I/O error, not as a wrong page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_IO;
                return ShoutcastInfo.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Reading stops once the body passes the cap; with 1024-byte reads the last read can
            // still run it up to 9216 bytes.
            while (body.size() <= MAX_BODY_BYTES && (count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            // A body over 8192 bytes is treated like an unparsable one and gives ERROR_NOT_7_HTML.
            ShoutcastInfo info = body.size() <= MAX_BODY_BYTES ? ShoutcastInfo.parse(body.toString("UTF-8")) : null;
            if (info == null) {
                errorCode = ERROR_NOT_7_HTML;
                return ShoutcastInfo.empty();
            }
            return info;
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_URL;
        } catch (IOException e) {
            errorCode = ERROR_IO;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after one of the catches above has set errorCode.
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo result) {
        // A failure calls onTrackError first, and onTrackResult then still gets
        // ShoutcastInfo.empty().
        if (errorCode != 0) {
            listener.onTrackError(streamUrl, errorCode);
        }
        listener.onTrackResult(result);
    }
}
