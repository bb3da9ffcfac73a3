package com.alromex.newalbum;

/** How the audio player takes its tracks: streamed from their uri. */
enum PlayerType {
    STREAM
}
