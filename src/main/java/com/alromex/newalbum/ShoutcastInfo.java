package com.alromex.newalbum;

/** (Skeleton: issue 6.) */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getCurrentSong() {
        return "";
    }
}
