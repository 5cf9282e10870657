/*
 * Opens a remote file by URL with MediaMetadataRetriever in the background and reads its title and
 * bitrate through readTags. It returns empty() when the source can't be opened.
 */
package com.almerel.menyentuhqolbi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads the tags of a remote audio file.
public class TrackLookupTask extends TrackInfoTask<String> {

    public TrackLookupTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                // Runs on every path, so the retriever's native resources are freed even after a
                // failure.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
