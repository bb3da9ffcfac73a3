package com.alromex.newalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map that AudioCacheService registered under the name in extra FILENAME to that file
 * of the app's files folder, and answers SAVED or ERROR with the request's extras. It is started
 * as a foreground service, so it shows a notification while it writes.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        startForeground(R.id.audio_cache_save_notification, notification(this));
        String filename = intent.getStringExtra("com.alromex.newalbum.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        try {
            if (map != null) {
                write(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException ignored) {
            // answered as ERROR
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.alromex.newalbum.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The notification of a cache file being written, on the channel AudioCacheService created. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map to the file: the entry count, then for each entry its uri, file name ("" for
     * none), cached flag, status name, progress and resume position.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            synchronized (map.items) {
                out.writeInt(map.items.size());
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName != null ? item.fileName : "");
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                    out.writeInt(item.position);
                }
            }
        }
    }
}
