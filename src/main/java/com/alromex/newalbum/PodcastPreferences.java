package com.alromex.newalbum;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type stored in the app's default preferences, STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
