package com.alromex.newalbum;

/** The app's build settings. */
final class SettingsFlags {

    private SettingsFlags() {
    }

    /** Remote tracks may be downloaded into the audio cache. */
    static boolean isCacheEnabled() {
        return true;
    }
}
