/*
 * Downloads one URL to one file per intent on the service's single worker thread, so requests run
 * in the order they arrive. Progress and outcome go out as local broadcasts that copy the
 * request's extras. CANCEL intents are recorded in onStartCommand as soon as they arrive, and the
 * download loop checks that record between chunks. A request whose TIMESTAMP is no later than the
 * latest cancel for its URI is skipped or stopped.
 */
package com.almerel.menyentuhqolbi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads FROM_URI to TO_PATH, one intent after the other, and broadcasts how it goes with the request's extras.
public class FileDownloader extends IntentService {
    final static String ACTION_CANCEL = "com.almerel.menyentuhqolbi.FileDownloader.action.CANCEL";
    final static String BROADCAST_DOWNLOADING = "com.almerel.menyentuhqolbi.FileDownloader.broadcast.DOWNLOADING";
    final static String BROADCAST_PROGRESS = "com.almerel.menyentuhqolbi.FileDownloader.broadcast.PROGRESS";
    final static String BROADCAST_DOWNLOADED = "com.almerel.menyentuhqolbi.FileDownloader.broadcast.DOWNLOADED";
    final static String BROADCAST_CANCELLED = "com.almerel.menyentuhqolbi.FileDownloader.broadcast.CANCELLED";
    final static String BROADCAST_ERROR = "com.almerel.menyentuhqolbi.FileDownloader.broadcast.ERROR";
    final static String EXTRA_FROM_URI = "com.almerel.menyentuhqolbi.extra.FROM_URI";
    final static String EXTRA_TO_PATH = "com.almerel.menyentuhqolbi.extra.TO_PATH";
    final static String EXTRA_ACCEPT_HEADER = "com.almerel.menyentuhqolbi.extra.ACCEPT_HEADER";
    final static String EXTRA_TIMESTAMP = "com.almerel.menyentuhqolbi.extra.TIMESTAMP";
    final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.almerel.menyentuhqolbi.extra.UNACCEPTABLE_MIME_TYPES";
    final static String EXTRA_PROGRESS_BYTES = "com.almerel.menyentuhqolbi.extra.PROGRESS_BYTES";
    final static String EXTRA_TOTAL_BYTES = "com.almerel.menyentuhqolbi.extra.TOTAL_BYTES";
    final static String EXTRA_ERROR_MESSAGE = "com.almerel.menyentuhqolbi.extra.ERROR_MESSAGE";

    // URI -> time of its latest CANCEL; a download requested no later than that is cancelled
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    // A reply to a request: the action with the request's extras.
    static Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets receivers read the URI, path and timestamp of the request that
        // the broadcast answers.
        intent.putExtras(request);
        return intent;
    }

    static void send(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // CANCEL is noted at once, so that the download running on the worker thread sees it
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL without a timestamp counts as issued now.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A request at 1000 is cancelled by a cancel at 1500, while a new request at 2000 for the
        // same URI runs. A request with no TIMESTAMP counts as 0, so any cancel recorded for its
        // URI stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel was already recorded in onStartCommand, so nothing is left to do on the
            // worker thread.
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // A request cancelled while it waited in the queue never opens a connection.
        if (isCancelled(uri, timestamp)) {
            send(this, reply(BROADCAST_CANCELLED, intent));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                // The header is set before getContentType, which opens the connection, because
                // request headers cannot be added after that.
                connection.setRequestProperty("Accept", accept);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the MIME type before any parameters is compared, so "text/html; charset=UTF-8"
            // matches "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                send(this, reply(BROADCAST_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unacceptable_content_type, type)));
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is sent as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            send(this, reply(BROADCAST_DOWNLOADING, intent));
            long done = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Starting at 0 makes the first chunk send progress at once. After that, at most
                // one PROGRESS goes out every 500 ms.
                long lastProgress = 0;
                int count;
                // The read happens first, so a chunk read after a cancel is dropped without being
                // written. At end of stream the check is skipped and cancelled keeps its last
                // value, false.
                while ((count = in.read(buffer)) != -1 && !(cancelled = isCancelled(uri, timestamp))) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        send(this, reply(BROADCAST_PROGRESS, intent).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled download leaves no partial file.
                file.delete();
                send(this, reply(BROADCAST_CANCELLED, intent));
            } else {
                send(this, reply(BROADCAST_DOWNLOADED, intent));
            }
        } catch (IOException e) {
            // Any IO failure, including a refused connection or a malformed URL, deletes the
            // partial file before the ERROR broadcast.
            file.delete();
            send(this, reply(BROADCAST_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            if (connection != null) {
                // The connection is released in every case, including the early return for an
                // unacceptable type.
                connection.disconnect();
            }
        }
    }
}
