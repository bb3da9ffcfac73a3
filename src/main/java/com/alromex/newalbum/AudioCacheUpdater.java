package com.alromex.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY the uri, PATH its file) in a cache file that is not the current
 * one (AUDIO_CACHE_FILENAME): in the map registered under that name, or else in the map read from
 * the file, and writes the file. Answers SAVED or ERROR with the request's extras, so AUTOPLAY and
 * its PendingIntent come back to AudioCacheService. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.alromex.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra("com.alromex.newalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.alromex.newalbum.extra.KEY");
        String path = intent.getStringExtra("com.alromex.newalbum.extra.PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilename(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.alromex.newalbum.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
