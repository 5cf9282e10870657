package com.almerel.menyentuhqolbi;

// What the activity holds of the cache service (AudioCacheService implements it).
public interface CacheEventListener {
}
