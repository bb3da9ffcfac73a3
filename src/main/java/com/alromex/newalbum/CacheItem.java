package com.alromex.newalbum;

/** One entry of the audio cache: what is known about one remote track. */
public class CacheItem {
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The track's file in the cache folder is complete. */
    public boolean downloaded;
    public CacheItemStatus status = CacheItemStatus.NONE;
    /** The name of the track's file in the cache folder; null until a download is asked for. */
    public String fileName;
    /** The download progress in percent. */
    public int progress;
    /** Where playback resumes, in milliseconds. */
    public int position;

    /** A new entry with nothing known: not downloaded, status NONE. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
