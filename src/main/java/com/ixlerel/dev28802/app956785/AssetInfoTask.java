/*
 * Opens a bundled asset's descriptor with MediaMetadataRetriever off the main thread and hands the
 * retriever to the inherited readTags. onPostExecute then passes the result, or null on failure,
 * to the inherited report on the main thread. Each constructor picks either the listener form or
 * the callback form.
 */
package com.ixlerel.dev28802.app956785;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its AssetFileDescriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener, null);
    }

    public AssetInfoTask(InfoCallback callback) {
        super(null, callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read.
            AssetFileDescriptor descriptor = descriptors[0];
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever and the descriptor are released on every path, success or failure.
            try {
                retriever.release();
                descriptors[0].close();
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
