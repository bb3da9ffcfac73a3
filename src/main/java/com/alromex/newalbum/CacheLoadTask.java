package com.alromex.newalbum;

import android.content.res.AssetFileDescriptor;

/** (Skeleton: issue 6.) */
class CacheLoadTask extends TrackInfoTask<AssetFileDescriptor> {
    CacheLoadTask(TrackInfoTask.Listener listener) {
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        return null;
    }
}
