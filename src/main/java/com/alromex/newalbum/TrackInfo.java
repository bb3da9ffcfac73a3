package com.alromex.newalbum;

/** (Skeleton: issue 6.) */
class TrackInfo {
    String artist, album, year;
}
