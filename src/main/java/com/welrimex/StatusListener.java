/*
 * Implemented by code that wants AudioCacheMap.setStatus changes as they happen.
 */
package com.welrimex;

/** Gets notified when the status of a cached item changes. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
