/*
 * Saves the in-memory audio cache map registered in AudioCacheService under a file name to the
 * file of that name in the app's files directory. It runs as a foreground service while it works.
 * Each request gets one local broadcast that copies the request's extras: SAVED, CANCELLED when no
 * map is registered under the name, or ERROR with the exception's text.
 */
package com.almerel.menyentuhqolbi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

// Writes the AudioCacheMap registered under FILENAME to that file in the app's files directory.
public class AudioCacheSaver extends IntentService {
    final static String BROADCAST_SAVED = "com.almerel.menyentuhqolbi.AudioCacheSaver.broadcast.SAVED";
    final static String BROADCAST_CANCELLED = "com.almerel.menyentuhqolbi.AudioCacheSaver.broadcast.CANCELLED";
    final static String BROADCAST_ERROR = "com.almerel.menyentuhqolbi.AudioCacheSaver.broadcast.ERROR";
    final static String EXTRA_FILENAME = "com.almerel.menyentuhqolbi.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The cache starts this service and the updater as foreground services: they show this while they run
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before the first intent is handled. It uses the same
        // notification id and content as AudioCacheUpdater.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Nothing is registered under the name, so there is nothing to write and the request is
        // answered as cancelled rather than as an error.
        if (map == null) {
            FileDownloader.send(this, FileDownloader.reply(BROADCAST_CANCELLED, intent));
            return;
        }
        try {
            map.writeTo(getFileStreamPath(filename));
            FileDownloader.send(this, FileDownloader.reply(BROADCAST_SAVED, intent));
        } catch (IOException e) {
            FileDownloader.send(this, FileDownloader.reply(BROADCAST_ERROR, intent)
                    .putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }
}
