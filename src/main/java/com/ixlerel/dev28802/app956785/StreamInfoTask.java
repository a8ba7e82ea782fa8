/*
 * doInBackground runs on AsyncTask's worker thread: it fetches the page, strips the tags, splits
 * it into seven fields and parses six ints and the title into a new PlaylistResult. Every failure
 * goes through fail, which stores the uri and code in fields and returns the shared empty result.
 * onPostExecute then runs on the main thread and reads those fields.
 */
package com.ixlerel.dev28802.app956785;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status line, the 7.html page: current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate and song title, comma separated.
 */
public class StreamInfoTask extends TrackInfoTask<String, PlaylistResult> {

    /** The page is not a status line. */
    public static final int ERROR_NOT_A_STATUS_LINE = -1;
    /** The server could not be reached. */
    public static final int ERROR_NO_ANSWER = -2;
    /** The status line holds a value that is not a number. */
    public static final int ERROR_BAD_VALUE = -3;

    public interface Listener {
        void onStreamInfo(PlaylistResult result);
    }

    /**
     * Told the status, or first the error with the stream's address and then the empty result.
     */
    public interface PlaylistListener {
        void onResult(PlaylistResult result);

        void onError(String html, int code);
    }

    private final Listener listener;
    private final PlaylistListener playlistListener;
    private String failedUri;
    /**
     * 0 means no error, since every error code is negative.
     */
    private int errorCode;

    public StreamInfoTask(Listener listener) {
        // No TrackInfoTask listener or callback is given, so this task reports only through its
        // own listener.
        super(null, null);
        this.listener = listener;
        this.playlistListener = null;
    }

    public StreamInfoTask(PlaylistListener playlistListener) {
        super(null, null);
        this.listener = null;
        this.playlistListener = playlistListener;
    }

    @Override
    protected PlaylistResult doInBackground(String... uris) {
        String page;
        try {
            // The absolute path /7.html replaces the stream's path and keeps its scheme, host and
            // port; a malformed uri throws MalformedURLException, which is an IOException, so it
            // also gives ERROR_NO_ANSWER.
            page = fetch(new URL(new URL(uris[0]), "/7.html"));
        } catch (IOException e) {
            return fail(uris[0], ERROR_NO_ANSWER);
        }
        // The values stand between the tags, as in <body>1,1,3,100,1,128,Song</body>.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with fewer than six commas, such as an HTML error page, ends here.
        if (values.length < 7) {
            return fail(uris[0], ERROR_NOT_A_STATUS_LINE);
        }
        PlaylistResult result = new PlaylistResult();
        try {
            // A number too large for int also throws NumberFormatException.
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.serverStatus = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return fail(uris[0], ERROR_BAD_VALUE);
        }
        result.songTitle = values[6].trim();
        return result;
    }

    private PlaylistResult fail(String uri, int code) {
        failedUri = uri;
        errorCode = code;
        return PlaylistResult.empty();
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // getInputStream throws an IOException for an HTTP error status, which doInBackground
        // reports as ERROR_NO_ANSWER.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        // Only a PlaylistListener hears the error code; a plain Listener can tell failure from
        // success only by comparing with PlaylistResult.empty().
        if (playlistListener != null) {
            if (errorCode != 0) {
                playlistListener.onError(failedUri, errorCode);
            }
            playlistListener.onResult(result);
        } else if (listener != null) {
            listener.onStreamInfo(result);
        }
    }
}
