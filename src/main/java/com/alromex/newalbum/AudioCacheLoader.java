package com.alromex.newalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder (extra FILENAME) into a new AudioCacheMap,
 * registers it with AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or
 * ERROR. Each answer carries the request's extras back, MERGE_AND_DELETE included.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.alromex.newalbum.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.alromex.newalbum.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Reads the map that AudioCacheSaver.write wrote; FileNotFoundException when there is no file. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.fileName = in.readUTF();
                if (item.fileName.length() <= 0) item.fileName = null;
                item.downloaded = in.readBoolean();
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.position = in.readInt();
                map.items.put(uri, item);
            }
        }
        return map;
    }
}
