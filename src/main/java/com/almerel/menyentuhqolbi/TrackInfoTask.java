package com.almerel.menyentuhqolbi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

// Fetches a TrackInfo in the background and hands it to the listener on the main thread.
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
    public interface Listener {
        void onTrackInfo(TrackInfo trackInfo);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }

    // The tags of the retriever's data source (title, bitrate in kbit/s); empty() when it has none.
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null)
            return TrackInfo.empty();
        int kbps = bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0;
        return new TrackInfo(0, 0, 0, 0, 0, kbps, title);
    }
}
