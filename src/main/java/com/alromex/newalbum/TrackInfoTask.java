package com.alromex.newalbum;

import android.os.AsyncTask;

/** Reads a track's tags in the background. (Skeleton: issue 6.) */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    interface Listener {
        void onMetadataLoaded(String title, String album, String artist, String year);
    }
}
