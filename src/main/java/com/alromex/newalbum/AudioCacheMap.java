package com.alromex.newalbum;

/** The entries of one cache file, keyed by uri. (Skeleton: issue 5.) */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteListener {
        void onFileDeleted(String filename, String path, boolean success);
    }

    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void setCached(String uri, boolean cached) {
    }

    void setStatus(String uri, CacheItem.CacheItemStatus status) {
    }

    CacheItem.CacheItemStatus getStatus(String uri) {
        return CacheItem.CacheItemStatus.NONE;
    }

    void setProgress(String uri, int progress) {
    }

    boolean isCached(String uri) {
        return false;
    }

    boolean hasItem(String uri) {
        return false;
    }

    CacheItem getItem(String uri) {
        return CacheItem.empty();
    }

    String getPath(String uri) {
        return "";
    }

    String getDirectory() {
        return "";
    }

    String createFilename(String uri) {
        return "";
    }

    void setFilename(String uri, String filename) {
    }

    void merge(AudioCacheMap other) {
    }
}
