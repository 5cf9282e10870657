/*
 * Keeps an in-memory map of cached audio items keyed by source URI and coordinates the separate
 * services that download files, save and load cache maps, and update cache files that are not
 * active. Clients start it with an intent action, which onStartCommand routes to download, delete,
 * save or load, or they bind to it and call its public methods. Results come back as local
 * broadcasts to four inner receivers. These receivers update item states, the pending-download set
 * and a count of active downloads that keeps the service in the foreground; when the count reaches
 * zero, the current cache is saved if it changed and the notification is removed. Item status
 * changes stamp lastChangeTime and finished saves stamp lastSaveTime, so a save can be skipped
 * when nothing is newer. A static registry maps cache filenames to map instances: a save registers
 * its map before starting the saver with only the filename, and a finished load picks its map up
 * from the registry by filename.
 */
package com.almerel.menyentuhqolbi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventListener {
    /**
     * Groups three kinds of keys: request actions read by onStartCommand, broadcast actions sent
     * to local listeners, and extra names shared with the helper services.
     */
    static class AudioCacheConstants {
        final static String BROADCAST_ERROR = "com.almerel.menyentuhqolbi.AudioCache.broadcast.ERROR";
        final static String BROADCAST_LOADED = "com.almerel.menyentuhqolbi.AudioCache.broadcast.LOADED";
        final static String BROADCAST_SAVED = "com.almerel.menyentuhqolbi.AudioCache.broadcast.SAVED";
        final static String BROADCAST_DOWNLOADING = "com.almerel.menyentuhqolbi.AudioCache.broadcast.DOWNLOADING";
        final static String BROADCAST_DOWNLOADED = "com.almerel.menyentuhqolbi.AudioCache.broadcast.DOWNLOADED";
        final static String BROADCAST_DELETED = "com.almerel.menyentuhqolbi.AudioCache.broadcast.DELETED";
        final static String BROADCAST_CANCELLED = "com.almerel.menyentuhqolbi.AudioCache.broadcast.CANCELLED";
        final static String BROADCAST_ALREADY_IN_CACHE = "com.almerel.menyentuhqolbi.AudioCache.broadcast.ALREADY_IN_CACHE";
        final static String BROADCAST_STATUS_CHANGE = "com.almerel.menyentuhqolbi.AudioCache.broadcast.STATUS_CHANGE";

        final static String EXTRA_FILENAME = "com.almerel.menyentuhqolbi.extra.FILENAME";
        final static String EXTRA_FROM_URI = "com.almerel.menyentuhqolbi.extra.FROM_URI";
        final static String EXTRA_TO_PATH = "com.almerel.menyentuhqolbi.extra.TO_PATH";
        final static String EXTRA_ERROR_MESSAGE = "com.almerel.menyentuhqolbi.extra.ERROR_MESSAGE";
        final static String EXTRA_OVERWRITE = "com.almerel.menyentuhqolbi.extra.OVERWRITE";
        final static String EXTRA_AUTOPLAY = "com.almerel.menyentuhqolbi.extra.AUTOPLAY";
        final static String EXTRA_ONLY_IF_CHANGED = "com.almerel.menyentuhqolbi.extra.ONLY_IF_CHANGED";
        final static String EXTRA_MERGE_AND_DELETE = "com.almerel.menyentuhqolbi.extra.MERGE_AND_DELETE";
        final static String EXTRA_STATUS = "com.almerel.menyentuhqolbi.extra.STATUS";
        final static String EXTRA_FILE = "com.almerel.menyentuhqolbi.extra.FILE";
        final static String EXTRA_AUTOPLAY_INTENT = "com.almerel.menyentuhqolbi.extra.AUTOPLAY_INTENT";

        final static String ACTION_SAVE_CACHE = "com.almerel.menyentuhqolbi.AudioCache.action.SAVE_CACHE";
        final static String ACTION_LOAD_CACHE = "com.almerel.menyentuhqolbi.AudioCache.action.LOAD_CACHE";
        final static String ACTION_DOWNLOAD = "com.almerel.menyentuhqolbi.AudioCache.action.DOWNLOAD";
        final static String ACTION_SET_ITEM = "com.almerel.menyentuhqolbi.AudioCache.action.SET_ITEM";
        final static String ACTION_START = "com.almerel.menyentuhqolbi.AudioCache.action.START";
        final static String ACTION_DELETE = "com.almerel.menyentuhqolbi.AudioCache.action.DELETE";
        /**
         * Although private to the nested class, the enclosing service can still read it. Save and
         * download requests are stamped with it, and the saver's SAVED broadcast carries it back,
         * so lastSaveTime records when that save began.
         */
        private static final String EXTRA_TIMESTAMP = "com.almerel.menyentuhqolbi.extra.TIMESTAMP";
    }

    /**
     * Name of the cache file behind the active map. It is used when a save or load request has no
     * filename, and it is stamped onto each download request so that result broadcasts can be
     * matched to this cache. It stays empty until setActiveCache runs.
     */
    String currentFilename = "";
    /**
     * Only compared with lastChangeTime in hasPendingChanges. It holds the start time of the last
     * save that succeeded, not the time that save finished.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Filename of the save in flight, or empty. startSaving drops a second save of the same name
     * while this is set, and every saver result clears it. It stays null until onCreate registers
     * the saver receiver.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty. loadCache uses it to drop duplicate loads, and
     * loader results are acted on only while they name this file.
     */
    private String loadingFilename;
    /**
     * Raised once for each download that puts up the foreground notification, and lowered by each
     * finished, cancelled or failed download that counts as pending. It is clamped at zero.
     * Reaching zero triggers a save of the changed cache and removes the notification.
     */
    private int activeDownloadCount;
    /**
     * Load to run after the current save ends. Each saver receiver branch starts it and then
     * clears it, and loadCache clears it when it starts that same file.
     */
    private String queuedLoadFilename = "";
    private ItemStatusListener externalStatusListener;

    /**
     * URIs that have been requested or reported as downloading but have not yet finished. The set
     * is created lazily and set back to null when it empties, so null and empty both mean nothing
     * is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so it outlives any one service instance. It is created as a ConcurrentHashMap on
     * first registration and stays null until then.
     */
    static private Map<String, AudioCacheMap> caches;

    /**
     * Set in onCreate. Every broadcast helper and receiver registration depends on onCreate having
     * run first.
     */
    LocalBroadcastManager localBroadcaster;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Given to each map this service builds or adopts, so deletions carried out inside a map come
     * back as a DELETED broadcast on success or an error broadcast that names the path.
     */
    private AudioCacheMap.DeleteResultListener deleteResultListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the instance is created, before onCreate runs; getBufferSize is static, so this
     * is possible. onCreate replaces the map only if it is null or the EMPTY sentinel.
     */
    AudioCacheMap cache = new AudioCacheMap(getBufferSize(), deleteResultListener);

    /**
     * Each call counts one more active download. Repeated calls use the same notification id, so
     * they update one notification rather than stacking several.
     */
    private void startForegroundNotification(Notification notification) {
        ++ activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused, so progress updates change the same notification. The "audio_cache"
     * channel id matches the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        // ArraySet ignores duplicates, so a URI reported both by download() and by a DOWNLOADING
        // broadcast is held once.
        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri) {
        // Null-safe on both sides: a null set or a null URI simply means not pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Announces that a file reached its destination. Both the downloader receiver and the updater
     * receiver send it, carrying the source URI and the local path.
     */
    final void broadcastDownloaded(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheConstants.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheConstants.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheConstants.EXTRA_TO_PATH, toPath);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent for item deletions and for deleting a merged cache file. In the merge case the URI
     * extra is the empty string.
     */
    final void broadcastDeleted(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheConstants.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheConstants.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheConstants.EXTRA_TO_PATH, toPath);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * download() sends this instead of starting a transfer when the entry is cached and its file
     * is present.
     */
    private void broadcastAlreadyInCache(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheConstants.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheConstants.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheConstants.EXTRA_TO_PATH, toPath);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Error with no message. EXTRA_FILE is empty, so listeners cannot tell which item or file
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheConstants.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheConstants.EXTRA_FILE, "");
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * For item errors EXTRA_FILE holds the item URI; for a failed deletion of a merged cache file
     * it is empty.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheConstants.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheConstants.EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheConstants.EXTRA_FILE, file);
        this.localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheConstants.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheConstants.EXTRA_FILENAME, file);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Used both for cancelled loads and for cancelled saves, so listeners see only the filename,
     * not which operation stopped.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheConstants.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheConstants.EXTRA_FILENAME, file);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. The map is
     * registered first so the saver can find it by name. The timestamp is taken at start, so
     * changes made during the save stay newer: a save starting at 5000 with a change at 5200
     * leaves hasPendingChanges true after SAVED sets lastSaveTime to 5000.
     */
    private void startSaving(final String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, map);
            intent.putExtra(AudioCacheConstants.EXTRA_FILENAME, filename);
            intent.putExtra(AudioCacheConstants.EXTRA_TIMESTAMP, System.currentTimeMillis());
            // Set before the saver starts, so a second request for the same file that arrives
            // meanwhile is dropped by the guard above.
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // True when an item changed after the last successful save started
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder wrapping this instance and call its public methods
        // directly rather than sending intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because each receiver registered below and every broadcast helper goes
        // through this manager.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on earlier versions the builder's
        // channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance with no badge, lights or vibration, and hidden on the lock screen, so
            // download progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Recreates the map if onDestroy nulled it on an earlier lifecycle or if it is the EMPTY
        // sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getBufferSize(), deleteResultListener);
        }
        // From here on, each item status change stamps lastChangeTime and is broadcast by
        // itemStatusListener.
        cache.statusListener = itemStatusListener;

        // Each receiver is registered only if it is not already present, so a repeated onCreate on
        // the same instance does not register twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almerel.menyentuhqolbi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.almerel.menyentuhqolbi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.almerel.menyentuhqolbi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.almerel.menyentuhqolbi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.almerel.menyentuhqolbi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almerel.menyentuhqolbi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.almerel.menyentuhqolbi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.almerel.menyentuhqolbi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Cleared when the saver receiver is registered, so no earlier value blocks the
                // first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almerel.menyentuhqolbi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.almerel.menyentuhqolbi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.almerel.menyentuhqolbi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.almerel.menyentuhqolbi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                // Cleared for the same reason, so the first loadCache call is not mistaken for a
                // duplicate.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almerel.menyentuhqolbi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.almerel.menyentuhqolbi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.almerel.menyentuhqolbi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no late result changes state during teardown.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this before saveCurrentCache means an earlier save of the same file cannot
            // block the final save. Its result broadcast is no longer received.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Writes the active map only if a change is newer than the last save start.
        saveCurrentCache();

        // Listeners are detached because the map may still be held in the static registry, and it
        // must not call back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Afterwards the public accessors return their defaults and the setters do nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action, since both are dereferenced directly.
        // ACTION_START and ACTION_SET_ITEM only start the service, and unknown actions are
        // ignored.
        String action = intent.getAction();
        if (!action.equals(AudioCacheConstants.ACTION_START)) {
            if (action.equals(AudioCacheConstants.ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(AudioCacheConstants.EXTRA_FILENAME);
                // An empty or missing filename falls back to the active cache file, if there is
                // one.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }

                // With ONLY_IF_CHANGED set, the save runs only when hasPendingChanges is true;
                // without it, the save always runs, subject to startSaving's guards.
                if (!intent.getBooleanExtra(AudioCacheConstants.EXTRA_ONLY_IF_CHANGED, false) || hasPendingChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals(AudioCacheConstants.ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(AudioCacheConstants.EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }

                loadCache(filename);
            } else if (!action.equals(AudioCacheConstants.ACTION_SET_ITEM)) {
                if (action.equals(AudioCacheConstants.ACTION_DOWNLOAD)) {
                    download(
                            intent.getStringExtra(AudioCacheConstants.EXTRA_FROM_URI),
                            intent.getBooleanExtra(AudioCacheConstants.EXTRA_OVERWRITE, false),
                            intent.getBooleanExtra(AudioCacheConstants.EXTRA_AUTOPLAY, false),
                            intent.getParcelableExtra(AudioCacheConstants.EXTRA_AUTOPLAY_INTENT)
                    );
                } else if (action.equals(AudioCacheConstants.ACTION_DELETE)) {
                    deleteItem(intent.getStringExtra(AudioCacheConstants.EXTRA_FROM_URI));
                }
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated to redeliver
        // these requests.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved (Intent intent){
        super.onTaskRemoved(intent);
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is cached with its file present, or a download
     * was started. It returns false for an empty URI, a missing map, or a closed network gate.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(uri)) {
            return true;
        }

        if (cache != null && uri != null && uri.length() > 0) {
            // A cached entry whose file has disappeared falls through to a fresh download. With
            // overwrite set, the cache check is skipped entirely.
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    cache.setState(uri, CacheItem.ItemState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }

            if (NetworkGate.isOpen()) {
                // The service goes into the foreground and the active count rises before the
                // downloader is started.
                startForegroundNotification(this.getNotificationBuilder()
                        .setContentText("")
                        .build()
                );
                cache.setState(uri, CacheItem.ItemState.QUEUED);
                // mkdirs returns false when the directory already exists, which is why its result
                // is not checked.
                new File(cache.getCacheDirectory()).mkdirs();
                // A new filename is recorded for the URI before getPath is called, so TO_PATH
                // points at the newly generated file.
                String fileName = cache.generateFileName(uri);
                cache.setFileName(uri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(AudioCacheConstants.EXTRA_FROM_URI, uri);
                intent.putExtra(AudioCacheConstants.EXTRA_TO_PATH, cache.getPath(uri));
                intent.putExtra("com.almerel.menyentuhqolbi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(AudioCacheConstants.EXTRA_AUTOPLAY, autoplay);
                // Stamping the active cache file lets FileDownloaderReceiver tell whether a result
                // belongs to the current cache or to one that has since been switched away from.
                intent.putExtra("com.almerel.menyentuhqolbi.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra(AudioCacheConstants.EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra(AudioCacheConstants.EXTRA_AUTOPLAY_INTENT, pendingIntent);
                }
                // The overwrite argument only decides whether the cache check above is skipped;
                // the downloader always receives false here.
                intent.putExtra(AudioCacheConstants.EXTRA_OVERWRITE, false);
                // Responses typed text/html are listed as unacceptable, so that media type is not
                // stored as audio.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.almerel.menyentuhqolbi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // Marked pending after the start. The isPending check at the top turns any repeat
                // request into an immediate true.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false unless the map exists, the URI is non-empty, the network gate is open and the
     * item is cached. Otherwise it returns true before the file deletion finishes, and the outcome
     * arrives later as a DELETED or error broadcast.
     */
    public final boolean deleteItem(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !NetworkGate.isOpen() || !cache.isCached(uri)) {
            return false;
        }

        final String filePath = cache.getPath(uri);

        if (filePath != null && filePath.length() > 0) {
            if (new File(filePath).exists()) {
                // Deletes the file on a background task. Only a successful delete disables the
                // entry and resets it to READY; a failure leaves the entry as it was.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onFileDeleted(boolean deleted) {
                        if (deleted) {
                            cache.setEnabled(uri, false);
                            cache.setState(uri, CacheItem.ItemState.READY);
                            AudioCacheService.this.broadcastDeleted(uri, filePath);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                    }
                }).execute(new String[]{filePath});
            } else {
                // The file is already gone, so the entry is disabled and reset at once, and no
                // DELETED broadcast is sent.
                cache.setEnabled(uri, false);
                cache.setState(uri, CacheItem.ItemState.READY);
            }
        }
        return true;
    }

    /**
     * Stores the flag in a private preferences file named after this class, under the key
     * "notfound_" plus the filename. apply() writes it asynchronously.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(("notfound_" + filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Expects a non-null filename; an empty one returns false without reading preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(("notfound_" + filename), false);
            }
        }
        return notFound;
    }

    final void loadCache(String filename) {
        // Ignores empty names and a file already loading, so repeated load requests for one file
        // start only one loader.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheConstants.EXTRA_FILENAME, filename);
            this.loadingFilename = filename;
            startService(intent);
            // A queued load for this same file is now running, so it is dropped from the queue.
            if (filename.equals(this.queuedLoadFilename)) {
                this.queuedLoadFilename = "";
            }
        }
    }

    /**
     * Used when downloads drain and on destroy, so the active map is written only when a change is
     * newer than the last save start.
     */
    private void saveCurrentCache() {
        if (hasPendingChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Saves regardless of pending changes; only startSaving's empty-name, null-map and
     * same-file-in-flight guards apply.
     */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Registering a null map removes the name. An empty name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * When nothing is registered for the file, a fresh empty map becomes active, is registered,
     * and a load is started; the previous map is dropped without being merged. Once that load
     * finishes, the LOADED handler calls back here with mergePrevious true. If a different map is
     * registered under the name by then, the interim map's entries are merged into it.
     */
    final void setActiveCache(String filename, boolean mergePrevious) {
        AudioCacheMap audioCacheMap = getCache(filename);
        if (audioCacheMap == null) {
            cache = new AudioCacheMap(getBufferSize(), deleteResultListener);
            cache.statusListener = itemStatusListener;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            audioCacheMap.deleteListener = deleteResultListener;
            audioCacheMap.statusListener = itemStatusListener;
            // Merging copies the outgoing map into the registered one, which then replaces it.
            // When both are the same instance, the merge is skipped.
            if (mergePrevious && cache != null && audioCacheMap != cache) {
                audioCacheMap.mergeFrom(cache);
            }
            cache = audioCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * This setter and the ones below forward to the active map and do nothing once onDestroy has
     * nulled it.
     */
    public final void setItemSize(String uri, int size) {
        if (this.cache != null) {
            this.cache.setSize(uri, size);
        }
    }

    public final void setItemEnabled(String uri, boolean enabled) {
        if (this.cache != null) {
            this.cache.setEnabled(uri, enabled);
        }
    }

    public final void setItemState(String uri, CacheItem.ItemState itemState) {
        if (this.cache != null) {
            this.cache.setState(uri, itemState);
        }
    }

    public final void setItemSizeAndState(String uri, int size, CacheItem.ItemState itemState) {
        if (this.cache != null) {
            this.cache.setSizeAndState(uri, size, itemState);
        }
    }

    /**
     * The read methods below return neutral defaults when there is no map: an empty string,
     * CacheItem.empty(), or false.
     */
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getCacheDirectory() : "";
    }

    public final CacheItem getItem(String uri) {
        return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return this.cache != null && this.cache.hasItem(uri);
    }

    public final boolean isItemCached(String uri) {
        return this.cache != null && this.cache.isCached(uri);
    }

    public final String getItemPath(String uri) {
        if (this.cache != null) {
            return this.cache.getPath(uri);
        }
        return "";
    }

    public final String getItemDirectory(String uri) {
        if (this.cache != null) {
            return this.cache.getItemDirectory(uri);
        }
        return "";
    }

    /**
     * Fixed at 1024 and passed to every map this service constructs.
     */
    static int getBufferSize() {
        return 1024;
    }


    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * stamped with a cache file other than the active one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almerel.menyentuhqolbi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.almerel.menyentuhqolbi.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.almerel.menyentuhqolbi.extra.PATH");
                    if (intent.getBooleanExtra(AudioCacheConstants.EXTRA_AUTOPLAY, false)) {
                        // The autoplay PendingIntent is fired before the bookkeeping; one that has
                        // been cancelled is skipped silently.
                        PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheConstants.EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a pending key takes part in the active-download count, and only a count
                    // that reaches zero ends the foreground state.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            // An emptied set goes back to null, so "null means nothing pending"
                            // still holds.
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeDownloadCount;
                        // Clamping keeps extra results from driving the count below zero. At zero
                        // the changed cache is saved and stopForeground(true) removes the
                        // notification.
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    // A key that was not pending is still announced as downloaded, but it does not
                    // touch the count.
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.almerel.menyentuhqolbi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update does only bookkeeping; no broadcast goes to listeners.
                String key = intent.getStringExtra("com.almerel.menyentuhqolbi.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloadCount;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.almerel.menyentuhqolbi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: bookkeeping only, with no error
                // broadcast.
                String key = intent.getStringExtra("com.almerel.menyentuhqolbi.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloadCount;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader, covering both plain loads of the active file and
     * merge-and-delete loads that fold another cache file into the active one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almerel.menyentuhqolbi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheConstants.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(AudioCacheConstants.EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge the loaded cache into the active one, then delete its file
                        AudioCacheMap cache = null;
                        // A merge-and-delete of the active file itself is ignored, as is one whose
                        // map is not in the registry.
                        if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            cache = AudioCacheService.getCache(filename);
                        }

                        if (cache != null) {
                            cache.deleteListener = deleteResultListener;
                            cache.statusListener = itemStatusListener;
                            // The active map is merged into the loaded one, and the loaded map
                            // then becomes active under currentFilename. When the names differ,
                            // the same instance is now registered under both names until the old
                            // name is removed below.
                            if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                cache.mergeFrom(AudioCacheService.this.cache);
                            }
                            AudioCacheService.this.cache = cache;
                            AudioCacheService.registerCache(AudioCacheService.this.currentFilename, cache);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the merged cache file is stored.
                            File file = getFileStreamPath(filename);
                            final String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onFileDeleted(boolean deleted) {
                                        if (deleted) {
                                            broadcastDeleted("", filePath);
                                            return;
                                        }
                                        broadcastErrorMessage("", AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }).execute(new String[]{filePath});
                            }
                            // The source file is flagged as not found in preferences, and its
                            // registry entry is removed once its contents live in the active map.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && AudioCacheService.caches != null) {
                                AudioCacheService.caches.remove(filename);
                            }
                            // Marking a change means the next save that applies only when
                            // something changed will write the merged result.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            return;
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // Switches to the registered map for this file and merges the interim map
                        // into it, as traced in setActiveCache.
                        AudioCacheService.this.setActiveCache(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedLoadFilename)) {
                            AudioCacheService.this.queuedLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(AudioCacheService.this.loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.almerel.menyentuhqolbi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheConstants.EXTRA_FILENAME);
                // Cancellations are reported only for the load in flight; any other cancellation
                // is ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.almerel.menyentuhqolbi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheConstants.EXTRA_FILENAME);
                // For merge-and-delete loads a missing file is only remembered in preferences;
                // plain loads of the file in flight report an error instead.
                if (intent.getBooleanExtra(AudioCacheConstants.EXTRA_MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.almerel.menyentuhqolbi.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra(AudioCacheConstants.EXTRA_FILENAME);
                // Merge-and-delete failures are silent; only a failed plain load of the file in
                // flight is reported.
                if (!intent.getBooleanExtra(AudioCacheConstants.EXTRA_MERGE_AND_DELETE, false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Each result is matched through the cache filename that download() stamped onto the request.
     * Results whose URI is neither stamped with the active file nor present in the active map are
     * ignored, except for DOWNLOADED. Because it reads the map without a null check, it relies on
     * being unregistered in onDestroy before the map is nulled.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key = intent.getStringExtra("com.almerel.menyentuhqolbi.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = key != null && key.equals(AudioCacheService.this.currentFilename);
            String intentKey;
            String path;
            long progressBytes;
            long totalBytes;

            // This is a separate if rather than part of the else-if chain below, but the actions
            // differ, so only one branch runs.
            if ("com.almerel.menyentuhqolbi.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                intentKey = intent.getStringExtra(AudioCacheConstants.EXTRA_FROM_URI);
                if (intentKey != null && intentKey.length() > 0 && (isCurrentCache || cache.hasItem(intentKey))) {
                    path = intent.getStringExtra(AudioCacheConstants.EXTRA_TO_PATH);
                    cache.setState(intentKey, CacheItem.ItemState.DOWNLOADING);
                    // Also covers downloads started outside download(), so their later results
                    // take part in the pending bookkeeping.
                    addPendingDownload(intentKey);
                    broadcastDownloading(intentKey, path);
                }
            }

            if ("com.almerel.menyentuhqolbi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                intentKey = intent.getStringExtra(AudioCacheConstants.EXTRA_FROM_URI);
                if (intentKey != null && intentKey.length() > 0) {
                    if (isCurrentCache || cache.hasItem(intentKey)) {
                        path = intent.getStringExtra(AudioCacheConstants.EXTRA_TO_PATH);
                        // Enabled before the state is set to DOWNLOADED, so anything reacting to
                        // that state sees an enabled entry.
                        cache.setEnabled(intentKey, true);
                        cache.setState(intentKey, CacheItem.ItemState.DOWNLOADED);

                        if (intent.getBooleanExtra(AudioCacheConstants.EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheConstants.EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the key is removed from the set. A download stamped with the
                        // active file always counts toward activeDownloadCount, even if it was
                        // never added to the pending set.
                        boolean isPending = isCurrentCache || AudioCacheService.this.isPending(intentKey);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(intentKey);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(intentKey, path);
                        if (isPending) {
                            --AudioCacheService.this.activeDownloadCount;
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there
                    if (!isCurrentCache) {
                        path = intent.getStringExtra(AudioCacheConstants.EXTRA_TO_PATH);
                        // An item present in the active map but stamped with a different file is
                        // both updated above and forwarded here. The updater's SAVED result then
                        // broadcasts DOWNLOADED again.
                        if (key != null && key.length() > 0 && intentKey != null && intentKey.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.almerel.menyentuhqolbi.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all of the downloader's extras, including autoplay and
                                // its PendingIntent, so the updater can pass them back in its
                                // SAVED broadcast.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.almerel.menyentuhqolbi.extra.AUDIO_CACHE_FILENAME", key);
                            updaterIntent.putExtra("com.almerel.menyentuhqolbi.extra.KEY", intentKey);
                            updaterIntent.putExtra("com.almerel.menyentuhqolbi.extra.PATH", path);
                            // Started as a foreground service, as required when starting a service
                            // that may run while the app is in the background on newer Android
                            // versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.almerel.menyentuhqolbi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                intentKey = intent.getStringExtra(AudioCacheConstants.EXTRA_FROM_URI);
                if (intentKey != null && intentKey.length() > 0 && (isCurrentCache || cache.hasItem(intentKey))) {
                    progressBytes = intent.getLongExtra("com.almerel.menyentuhqolbi.extra.PROGRESS_BYTES", 0);
                    totalBytes = intent.getLongExtra("com.almerel.menyentuhqolbi.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(AudioCacheConstants.EXTRA_TO_PATH);
                    // The text shows only the last path segment: "/a/b/song.mp3" becomes
                    // "song.mp3". A backslash is tried only when there is no slash, and a path
                    // with neither is shown whole.
                    String fileName = "";
                    if (toPath != null) {
                        fileName = toPath;
                        int separator = toPath.lastIndexOf('/');
                        if (separator < 0) {
                            separator = toPath.lastIndexOf('\\');
                        }

                        if (separator >= 0) {
                            fileName = toPath.substring(separator + 1);
                        }
                    }

                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Reuses the foreground notification id, so progress replaces the text of the
                    // notification shown by startForegroundNotification.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.almerel.menyentuhqolbi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                intentKey = intent.getStringExtra(AudioCacheConstants.EXTRA_FROM_URI);
                if (intentKey != null && intentKey.length() > 0 && (isCurrentCache || cache.hasItem(intentKey))) {
                    // A cancelled download is marked CANCELLED and does only bookkeeping; no
                    // broadcast goes to listeners.
                    cache.setState(intentKey, CacheItem.ItemState.CANCELLED);
                    if (isCurrentCache || AudioCacheService.this.isPending(intentKey)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(intentKey);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloadCount;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.almerel.menyentuhqolbi.FileDownloader.broadcast.ERROR".equals(action)) {
                intentKey = intent.getStringExtra(AudioCacheConstants.EXTRA_FROM_URI);
                if (intentKey != null && intentKey.length() > 0 && (isCurrentCache || cache.hasItem(intentKey))) {
                    // An error with a message is broadcast with the item URI; without a message it
                    // falls back to the generic error, which names no file.
                    cache.setState(intentKey, CacheItem.ItemState.ERROR);
                    String errorMessage = intent.getStringExtra(AudioCacheConstants.EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(intentKey, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrentCache || AudioCacheService.this.isPending(intentKey)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(intentKey);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloadCount;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
        /**
         * Sent when the downloader reports that a transfer has begun, carrying the same URI and
         * path extras as the DOWNLOADED broadcast.
         */
        final void broadcastDownloading(String uri, String toPath) {
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.AudioCacheConstants.BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.AudioCacheConstants.EXTRA_FROM_URI, uri);
            intent.putExtra(AudioCacheService.AudioCacheConstants.EXTRA_TO_PATH, toPath);
            AudioCacheService.this.localBroadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Only results that name the save in flight are handled, and each outcome clears that marker.
     * After a saved, cancelled or failed save, any queued load then starts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almerel.menyentuhqolbi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheConstants.EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A SAVED broadcast without a timestamp sets lastSaveTime to 0, which makes
                    // any recorded change count as pending.
                    lastSaveTime = intent.getLongExtra(AudioCacheConstants.EXTRA_TIMESTAMP, 0);
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFilename = "";
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        loadCache(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            } else if ("com.almerel.menyentuhqolbi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheConstants.EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        loadCache(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            } else if ("com.almerel.menyentuhqolbi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheConstants.EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        loadCache(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Carries only the filename, which is the one named in the saver's SAVED result.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheConstants.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheConstants.EXTRA_FILENAME, filename);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Fields initialize in declaration order, so this listener is still null when the map near the
     * top is built; onCreate and the map-switching paths attach it afterwards.
     */
    private ItemStatusListener itemStatusListener = new ItemStatusListener() {
        @Override
        public final void onItemStatusChanged(String uri, CacheItem.ItemState itemState) {
            // Stamping every status change is what makes hasPendingChanges true until a save that
            // starts later succeeds.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheConstants.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent by its enum name, so receivers must turn it back into a
            // CacheItem.ItemState with valueOf.
            intent.putExtra(AudioCacheConstants.EXTRA_STATUS, itemState.name());
            intent.putExtra(AudioCacheConstants.EXTRA_FILE, uri);
            AudioCacheService.this.localBroadcaster.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onItemStatusChanged(uri, itemState);
            }
        }
    };
}
