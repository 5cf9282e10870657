/*
 * Loads an audio cache map from its file in the app's files directory and registers it with
 * AudioCacheService under the same file name, the name AudioCacheSaver uses to write it back. Each
 * outcome is a local broadcast carrying the request's extras, so the sender can match it to its
 * file name.
 */
package com.almerel.menyentuhqolbi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

// Reads the cache file FILENAME from the app's files directory and registers it with AudioCacheService.
public class AudioCacheLoader extends IntentService {
    final static String BROADCAST_LOADED = "com.almerel.menyentuhqolbi.AudioCacheLoader.broadcast.LOADED";
    final static String BROADCAST_FILE_NOT_FOUND = "com.almerel.menyentuhqolbi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    final static String BROADCAST_ERROR = "com.almerel.menyentuhqolbi.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            FileDownloader.send(this, FileDownloader.reply(BROADCAST_FILE_NOT_FOUND, intent));
            return;
        }
        try {
            // Any failure to read or register, not only an IO error, becomes an ERROR broadcast
            // carrying the exception's text.
            AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
            FileDownloader.send(this, FileDownloader.reply(BROADCAST_LOADED, intent));
        } catch (Exception e) {
            FileDownloader.send(this, FileDownloader.reply(BROADCAST_ERROR, intent)
                    .putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }
}
