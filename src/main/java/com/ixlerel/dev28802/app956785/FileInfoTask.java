/*
 * Reads a track's tags in the background with MediaMetadataRetriever and hands the result to the
 * inherited report() on the main thread. Any RuntimeException while opening or reading the source
 * yields null instead.
 */
package com.ixlerel.dev28802.app956785;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, or of a file at a URL.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

    public FileInfoTask(InfoCallback callback) {
        super(null, callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            // Network URIs go through the overload that takes a header map, here an empty one;
            // anything else is opened as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        report(info);
    }
}
