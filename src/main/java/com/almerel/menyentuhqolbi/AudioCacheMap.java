/*
 * Keeps one CacheItem per URL in a concurrent map. The private item() creates and stores an empty
 * record on first write, so setters need no prior add, while readers get a new empty item for
 * unknown keys without storing it. Setters that change availability, size or state report the
 * key's state to statusListener when one is set; file name changes report nothing. The listeners
 * are transient, so a map read back with readFrom has none until its owner sets them again, and
 * mergeFrom folds such a loaded map into a live one.
 */
package com.almerel.menyentuhqolbi;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The download cache: its items by URL. Saved to and loaded from a file by Java serialization.
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A shared instance with no delete listener; its setters store entries like any other map, so
     * every holder of EMPTY sees them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.getBufferSize(), null);

    private final int bufferSize;
    /**
     * ConcurrentHashMap rejects null keys, so a null key makes every lookup here throw
     * NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Not written by writeTo, so both listeners are null in a map returned by readFrom.
     */
    transient ItemStatusListener statusListener;
    transient DeleteResultListener deleteListener;

    public AudioCacheMap(int bufferSize, DeleteResultListener deleteListener) {
        this.bufferSize = bufferSize;
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * For an unknown key the returned item is not stored, so changing its fields has no effect on
     * the map; use the setters instead.
     */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.ItemState getItemState(String key) {
        return getItem(key).state;
    }

    /**
     * An item created by setState alone has available false and filename "", so it does not count
     * as cached until setFileName and setEnabled(true) have both run.
     */
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.available && item.filename.length() > 0;
    }

    // The path of an item's file; a key that is no item is taken as a file name in the cache directory.
    public String getPath(String key) {
        CacheItem item = items.get(key);
        return new File(getItemDirectory(key), item != null ? item.filename : key).getPath();
    }

    public String getItemDirectory(String key) {
        return getCacheDirectory();
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "MenyentuhQolbi").getPath();
    }

    // A file name of its own for each URL, keeping the URL's extension.
    public String generateFileName(String key) {
        // A URL with no path gives a null segment and no extension, and dot > 0 means a name with
        // only a leading dot adds none; e.g. a URL ending in talk.mp3 gives the hex of
        // key.hashCode() followed by ".mp3".
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return Integer.toHexString(key.hashCode()) + (dot > 0 ? name.substring(dot) : "");
    }

    public void setFileName(String key, String filename) {
        item(key).filename = filename;
    }

    public void setEnabled(String key, boolean enabled) {
        CacheItem item = item(key);
        if (item.available != enabled) {
            item.available = enabled;
            changed(key, item);
        }
    }

    public void setState(String key, CacheItem.ItemState state) {
        setSizeAndState(key, item(key).size, state);
    }

    public void setSize(String key, int size) {
        setSizeAndState(key, size, item(key).state);
    }

    public void setSizeAndState(String key, int size, CacheItem.ItemState state) {
        CacheItem item = item(key);
        // setState and setSize both pass through here, so a listener gets one callback per real
        // change and none when the values already match.
        if (item.size != size || item.state != state) {
            item.size = size;
            item.state = state;
            changed(key, item);
        }
    }

    // Takes the other map's items, except where that would drop a cached file for an uncached item.
    public void mergeFrom(AudioCacheMap other) {
        // An incoming item replaces the current one unless the current one is available and the
        // incoming one is not. Keys found only in this map stay, the incoming CacheItem objects
        // are shared with the other map rather than copied, and no listener is told.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            if (item == null || !item.available || entry.getValue().available) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    void writeTo(File file) throws IOException {
        // readFrom has no instance yet, so it takes its buffer size from
        // AudioCacheService.getBufferSize(); this method uses the size given to the constructor.
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file), bufferSize));
        try {
            out.writeObject(this);
        } finally {
            // Closing flushes the buffered stream; without it the last buffered bytes may never
            // reach the file.
            out.close();
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException, ClassNotFoundException {
        InputStream in = new BufferedInputStream(new FileInputStream(file), AudioCacheService.getBufferSize());
        try {
            return (AudioCacheMap) new ObjectInputStream(in).readObject();
        } finally {
            in.close();
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Only the state is passed on; a listener that needs size or availability reads them through
     * getItem.
     */
    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onItemStatusChanged(key, item.state);
        }
    }
}
