package com.welrimex;

/**
 * What the cache records for one key (the audio file's URL): the path of the file, its status,
 * whether the file is cached, and the download progress.
 */
public class CacheItem {
    /** The states of a cached item. STATUS_CHANGE broadcasts carry the constant's name. */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The local path of the item's file, or "" when there is none. */
    public String path = "";
    /** The item's current status. */
    public Status status = Status.READY;
    /** Set when the file at path is cached. */
    public boolean cached;
    /** The download progress. */
    public int progress;

    /** The item of an unknown key. */
    public static CacheItem empty() { return new CacheItem(); }
}
