package com.melrolio.BillyGrahamFreeApp;

/**
 * What a screen reads of the audio cache while a cache task runs: the saved position and the
 * status of a key.
 */
public interface PendingCacheTask {
    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);
}
