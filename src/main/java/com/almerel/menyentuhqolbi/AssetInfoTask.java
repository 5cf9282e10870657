/*
 * Reads the tags of one asset's audio with MediaMetadataRetriever and returns them as a TrackInfo
 * built by readTags. Only the first descriptor passed in is read.
 */
package com.almerel.menyentuhqolbi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of an audio file shipped in the assets.
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor af = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length are needed because an asset descriptor can cover only a
            // part of a larger packed file.
            retriever.setDataSource(af.getFileDescriptor(), af.getStartOffset(), af.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A descriptor the retriever cannot read gives an empty TrackInfo instead of an
            // exception, and the retriever is still released in finally.
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
