package com.alromex.newalbum;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file track from its path, or of a remote track from its address. */
class UriTrackInfoTask extends TrackInfoTask<String> {
    private final TrackInfoTask.Listener listener;

    UriTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    Runnable load(String uri) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever opens a plain path as a file; an address needs the form with headers.
            if (uri.contains("://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return tags(retriever, this.listener);
        } catch (RuntimeException e) {
            // A track the retriever cannot read has no tags: the screen shows the item's own title.
            return tags(null, this.listener);
        } finally {
            release(retriever);
        }
    }
}
