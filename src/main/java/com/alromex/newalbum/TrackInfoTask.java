package com.alromex.newalbum;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info in the background and hands it to its listener on the main thread. A
 * cancelled task hands on nothing, so a closed progress dialog is not followed by the info.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    interface Listener {
        void onMetadataLoaded(String title, String album, String artist, String year);
    }

    /** What the task found, run on the main thread once the task is done. */
    private Runnable result;

    /** Reads the info of the track and returns what hands it to the listener. */
    abstract Runnable load(P track);

    @SafeVarargs
    @Override
    protected final Void doInBackground(P... tracks) {
        this.result = this.load(tracks[0]);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        this.result.run();
    }

    /**
     * Reads the title, album, artist and year through a retriever whose data source is set, and
     * releases it. A retriever of null stands for a track that could not be read: no tags.
     */
    static Runnable tags(final MediaMetadataRetriever retriever, final Listener listener) {
        final String[] tags = new String[4];
        if (retriever != null) {
            tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
        return new Runnable() {
            @Override
            public void run() {
                listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
            }
        };
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
