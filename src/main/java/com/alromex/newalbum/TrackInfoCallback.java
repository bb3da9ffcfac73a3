package com.alromex.newalbum;

/** (Skeleton: issue 6.) */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
