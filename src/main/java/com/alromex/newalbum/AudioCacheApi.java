/*
 * Clients set and query per-file cache entries (cached flag, status, progress) and queue downloads
 * by uri.
 */
package com.alromex.newalbum;

/** What the audio cache offers its clients. */
public interface AudioCacheApi {

    /**
     * Told of a file's new cache status.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheItemStatus status);
    }

    void setItemCached(String filename, boolean isCached);

    void setItemStatus(String filename, CacheItem.CacheItemStatus status);

    void setItemProgress(String filename, int progress);

    boolean isItemCached(String filename);

    boolean hasItem(String filename);

    boolean queueDownload(String fromURI);
}
