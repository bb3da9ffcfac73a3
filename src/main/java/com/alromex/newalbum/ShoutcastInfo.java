package com.alromex.newalbum;

/**
 * What a live stream server's status page tells: its listeners, whether the stream is up, its
 * bitrate and the current song.
 */
class ShoutcastInfo {
    /** The info of no server; the screen tells it by identity. */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private String currentSong = "";

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the status line: current listeners, status, peak listeners, max listeners, unique
     * listeners, bitrate and the current song, comma separated (the song may hold commas). Null
     * when the line has fewer fields or a number that is not one.
     */
    static ShoutcastInfo parse(String line) {
        final String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        final ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.currentSong = fields[6].trim();
        return info;
    }

    String getCurrentSong() {
        return this.currentSong;
    }
}
