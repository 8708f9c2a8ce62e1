package com.welrimex;

/** Marks the owner of the current audio cache, {@link AudioCacheService}. */
public interface AudioCacheListener {
}
