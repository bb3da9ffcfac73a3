package com.alromex.newalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track shipped in the app's assets, from its open asset file. */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoTask.Listener listener;

    AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    Runnable load(AssetFileDescriptor file) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return tags(retriever, this.listener);
        } catch (RuntimeException e) {
            // A file the retriever cannot read has no tags: the screen shows the item's own title.
            return tags(null, this.listener);
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
