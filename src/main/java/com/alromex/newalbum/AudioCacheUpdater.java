package com.alromex.newalbum;

import android.app.IntentService;
import android.content.Intent;

/** (Skeleton: written by its issue.) */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
