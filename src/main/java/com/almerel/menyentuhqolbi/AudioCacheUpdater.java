/*
 * Marks one cache key as downloaded and saves the change. The map comes from AudioCacheService
 * when one is registered under the file name, otherwise from the file itself, and is then written
 * back to that file. It runs as a foreground service with the same notification as
 * AudioCacheSaver. It answers with a local broadcast carrying the request's extras: SAVED,
 * CANCELLED when there is no map, or ERROR with the exception's text.
 */
package com.almerel.menyentuhqolbi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

// Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not the active one.
public class AudioCacheUpdater extends IntentService {
    final static String ACTION_SET_DOWNLOADED = "com.almerel.menyentuhqolbi.AudioCacheUpdater.action.SET_DOWNLOADED";
    final static String BROADCAST_SAVED = "com.almerel.menyentuhqolbi.AudioCacheUpdater.broadcast.SAVED";
    final static String BROADCAST_CANCELLED = "com.almerel.menyentuhqolbi.AudioCacheUpdater.broadcast.CANCELLED";
    final static String BROADCAST_ERROR = "com.almerel.menyentuhqolbi.AudioCacheUpdater.broadcast.ERROR";
    final static String EXTRA_AUDIO_CACHE_FILENAME = "com.almerel.menyentuhqolbi.extra.AUDIO_CACHE_FILENAME";
    final static String EXTRA_KEY = "com.almerel.menyentuhqolbi.extra.KEY";
    final static String EXTRA_PATH = "com.almerel.menyentuhqolbi.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        File file = getFileStreamPath(filename);
        try {
            // The cache in memory, if it is registered, else its file; neither: there is nothing to record in
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null && file.exists()) {
                map = AudioCacheMap.readFrom(file);
            }
            if (map == null) {
                FileDownloader.send(this, FileDownloader.reply(BROADCAST_CANCELLED, intent));
                return;
            }
            // Only the last path segment is stored, so PATH "/data/files/audio/abc.mp3" stores
            // "abc.mp3". A registered map is changed in place, so the change shows in memory
            // before the write.
            map.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            map.setEnabled(key, true);
            map.setState(key, CacheItem.ItemState.DOWNLOADED);
            // The map is written whether it came from memory or from the file. Any exception,
            // including one from a missing PATH, ends in ERROR.
            map.writeTo(file);
            FileDownloader.send(this, FileDownloader.reply(BROADCAST_SAVED, intent));
        } catch (Exception e) {
            FileDownloader.send(this, FileDownloader.reply(BROADCAST_ERROR, intent)
                    .putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }
}
