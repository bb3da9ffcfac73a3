package com.alromex.newalbum;

/** A track's artist, album and year, as its tags tell them. */
class TrackInfo {
    String artist, album, year;
}
