package com.alromex.newalbum;

import android.app.IntentService;
import android.content.Intent;

/** (Skeleton: written by its issue.) */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
