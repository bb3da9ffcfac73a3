package com.alromex.newalbum;

/** Receives a track's info on the main thread. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
