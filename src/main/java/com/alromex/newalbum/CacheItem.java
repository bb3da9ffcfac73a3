package com.alromex.newalbum;

/** One entry of the audio cache. (Skeleton: issue 5.) */
public class CacheItem {
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public CacheItemStatus status = CacheItemStatus.NONE;
    public String fileName;

    static CacheItem empty() {
        return new CacheItem();
    }
}
