package com.alromex.newalbum;

import android.app.IntentService;
import android.content.Intent;

/** (Skeleton: written by its issue.) */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
