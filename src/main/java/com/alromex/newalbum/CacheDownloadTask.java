package com.alromex.newalbum;

/** (Skeleton: issue 6.) */
class CacheDownloadTask extends TrackInfoTask<String> {
    CacheDownloadTask(TrackInfoTask.Listener listener) {
    }

    @Override
    protected Void doInBackground(String... uris) {
        return null;
    }
}
