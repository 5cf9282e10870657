package com.almerel.menyentuhqolbi;

import java.io.Serializable;

// One cached URL: its file name in the cache directory, whether that file is usable, its state and size.
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean available;
    public String filename = "";
    public ItemState state = ItemState.NONE;
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
