package com.alromex.newalbum;

/** (Skeleton: issue 6.) */
class UrlResolveTask extends TrackInfoTask<String> {

    interface Listener {
        void onResolved(ShoutcastInfo info);

        void onError(String url, int code);
    }

    UrlResolveTask(Listener listener) {
    }

    @Override
    protected Void doInBackground(String... uris) {
        return null;
    }
}
