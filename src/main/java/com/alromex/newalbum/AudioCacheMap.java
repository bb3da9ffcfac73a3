package com.alromex.newalbum;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by the track's uri. The service changes them on the main
 * thread while the saver and the updater read or change them on their worker threads, so the
 * entries sit in a synchronized map (iterate it inside synchronized (items)).
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteListener {
        void onFileDeleted(String filename, String path, boolean success);
    }

    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;
    final Map<String, CacheItem> items = Collections.synchronizedMap(new LinkedHashMap<String, CacheItem>());

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The entry of the uri, added when there is none yet. */
    private CacheItem item(String uri) {
        synchronized (this.items) {
            CacheItem item = this.items.get(uri);
            if (item == null) {
                item = CacheItem.empty();
                this.items.put(uri, item);
            }
            return item;
        }
    }

    void setCached(String uri, boolean cached) {
        item(uri).downloaded = cached;
    }

    /** Tells the status listener when the status really changes. */
    void setStatus(String uri, CacheItem.CacheItemStatus status) {
        CacheItem item = item(uri);
        if (item.status == status) return;
        item.status = status;
        if (this.statusListener != null) this.statusListener.onStatusChanged(uri, status);
    }

    CacheItem.CacheItemStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /** Keeps where playback of the uri resumes, in milliseconds. */
    void setPosition(String uri, int position) {
        item(uri).position = position;
    }

    boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    boolean hasItem(String uri) {
        return this.items.containsKey(uri);
    }

    /** The entry of the uri, or an empty one (not kept) when there is none. */
    CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** The full path of the uri's file, or "" while it has no file name. */
    String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        if (fileName == null || fileName.length() <= 0) return "";
        return new File(getDirectory(), fileName).getPath();
    }

    /** The cache folder, the app's own folder on the external storage; every map shares it. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.alromex.newalbum/files/AudioCache").getPath();
    }

    /**
     * A file name for the uri in the cache folder: a hash of the uri, which keeps tracks of the
     * same name apart, then the uri's last segment, so the progress notification shows the track.
     */
    String createFilename(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        String hash = Integer.toHexString(uri.hashCode());
        return name.length() > 0 ? hash + "_" + name : hash;
    }

    void setFilename(String uri, String filename) {
        item(uri).fileName = filename;
    }

    /** Adds the other map's entries to this one; for a uri both hold, the other map's entry wins. */
    void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        synchronized (other.items) {
            this.items.putAll(other.items);
        }
    }
}
