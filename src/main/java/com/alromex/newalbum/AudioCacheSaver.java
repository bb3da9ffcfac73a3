package com.alromex.newalbum;

import android.app.IntentService;
import android.content.Intent;

/** (Skeleton: written by its issue.) */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
