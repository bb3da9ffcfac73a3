/*
 * Runs on the IntentService worker thread, one intent at a time. It maps the type to a label and a
 * public folder, opens the track, copies it, replaces any MediaStore row for the copy's path and
 * points the system default at the new row. It stops at the first failing step, and every failure
 * goes out through sendError; copy owns closing the input stream.
 */
package com.alromex.newalbum;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track of the playlist as the ringtone (type 1), notification sound (2) or alarm sound
 * (4): copies it into the public Ringtones, Notifications or Alarms folder, adds the copy to the
 * MediaStore flagged as that kind of sound and makes it the system default of that type. Then it
 * broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras of the start intent: the track is a parcelable AudioItem, and the folder is read only
     * for asset tracks.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.alromex.newalbum.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.alromex.newalbum.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.alromex.newalbum.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.alromex.newalbum.SetRingtoneService.ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = "com.alromex.newalbum.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.alromex.newalbum.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final String typeName;
        final String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
                directory = Environment.DIRECTORY_ALARMS;
                break;
            // Any type other than 2 or 4 takes the ringtone label and folder, including an intent
            // with no type.
            default:
                typeName = this.getString(R.string.ringtone);
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The copy keeps the track's file name: a uri ending in /music/song.mp3 becomes
        // Ringtones/song.mp3, so setting the same track again overwrites the earlier copy.
        final File file = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());
        // A guess from the extension, e.g. song.mp3 gives audio/mpeg; null for an unknown
        // extension. A remote server's Content-Type replaces it below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        // Reading and writing fail apart: an unreadable track is not a storage problem.
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            // Remote tracks are fetched over HTTP, asset tracks open as folder + "/" + uri (folder
            // album and uri 01.mp3 give album/01.mp3), and anything else is read from the uri's
            // path.
            if (item.isRemote()) {
                // For an HTTP error status getInputStream throws, so the track is reported as
                // unreadable.
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                in = connection.getInputStream();
                if (connection.getContentType() != null) {
                    mimeType = connection.getContentType();
                }
            } else if (item.isAsset()) {
                in = this.getAssets().open(folder + "/" + item.uri);
            } else {
                in = new FileInputStream(Uri.parse(item.uri).getPath());
            }
        } catch (IOException e) {
            this.sendError(this.getString(R.string.unable_to_read_track, typeName));
            return;
        }
        try {
            // Its result is not checked; if the folder cannot be made, opening the output file
            // throws and lands in the catch below.
            dir.mkdirs();
            copy(in, file);
        } catch (IOException e) {
            // Removes a partly written copy so no truncated sound stays in the public folder.
            file.delete();
            this.sendError(this.getString(R.string.unable_to_save_sound, typeName));
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Each flag is true only for its own type, and IS_MUSIC is false, so the copy is listed as
        // that one kind of sound and not among music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A copy set before is replaced, not listed twice.
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Deleting by DATA first leaves the path with a single row, the new one.
        this.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        final Uri uri = this.getContentResolver().insert(contentUri, values);
        // insert gives null when the provider keeps no row; the copy stays in the folder, but no
        // default changes.
        if (uri == null) {
            this.sendError(this.getString(R.string.unable_to_save_sound, typeName));
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_RINGTONE_SET));
    }

    /** Copies the stream into the file and closes the stream. */
    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            // read returns the count filled or -1 at the end; if every read fills the buffer,
            // 20000 bytes are written as 8192, 8192 and 3616.
            for (int count; (count = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
    }

    private void sendError(String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }
}
