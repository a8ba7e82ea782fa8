/*
 * readTags and report are the steps subclasses share: the first turns a retriever's tags into a
 * TrackInfo or null, and the second hands that to whichever receiver was given.
 */
package com.ixlerel.dev28802.app956785;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A running track-info lookup, cancelled with cancel(true). The tag lookups report through a
 * Listener or an InfoCallback on the main thread; a cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    private final Listener listener;
    private final InfoCallback callback;

    /**
     * Package-private, so subclasses live in this package; either receiver may be null, and with
     * both null report does nothing.
     */
    TrackInfoTask(Listener listener, InfoCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * Reads the tags the retriever's source holds, or null when it has none.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // When all four tags are missing the result is null, so no tags comes back as null rather
        // than an empty object.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }

    /**
     * Hands tags found by doInBackground to the listener or the callback.
     */
    void report(TrackInfo info) {
        // The callback wins when both are given, and it gets a null info as is.
        if (callback != null) {
            callback.onTrackInfo(info);
        } else if (listener != null) {
            if (info == null) {
                listener.onTrackInfo(null, null, null, null);
            } else {
                // Arguments follow the Listener's order, title, album, artist, year, not the field
                // order.
                listener.onTrackInfo(info.title, info.album, info.artist, info.year);
            }
        }
    }
}
