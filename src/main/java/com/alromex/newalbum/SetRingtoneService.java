package com.alromex.newalbum;

import android.app.IntentService;
import android.content.Intent;

/** (Skeleton: written by its issue.) */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
