package com.alromex.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into the file TO_PATH with an HTTP GET that sends ACCEPT_HEADER, one request
 * at a time, and broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED,
 * CANCELLED or ERROR (ERROR_MESSAGE). Every broadcast carries the request's extras back. A server
 * answering one of the UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action (FROM_URI, TIMESTAMP)
 * stops the downloads of that uri asked for before it, the running one included; a cancelled or
 * failed download leaves no file.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.alromex.newalbum.extra.";
    private static final String BROADCAST = "com.alromex.newalbum.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.alromex.newalbum.FileDownloader.action.CANCEL";

    /** The time of the last cancel of each uri, written on the main thread, read by the worker. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel takes effect here, on the main thread, at once: the worker thread is busy with the
     * running download. super still queues it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** A request is cancelled by a cancel of its uri asked for at or after the request's time. */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            send(intent, "CANCELLED", null);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        boolean created = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, getString(R.string.download_error_status, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            List<String> badTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (badTypes != null && badTypes.contains(type)) {
                error(intent, getString(R.string.download_error_type, type));
                return;
            }
            long total = connection.getContentLength();
            send(intent, "DOWNLOADING", null);
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                created = true;
                byte[] buffer = new byte[8192];
                long bytes = 0, nextProgress = 0;
                for (int count; (count = in.read(buffer)) != -1; ) {
                    cancelled = isCancelled(fromUri, timestamp);
                    if (cancelled) break;
                    out.write(buffer, 0, count);
                    bytes += count;
                    // At most two progress broadcasts a second, the first one at once.
                    long now = System.currentTimeMillis();
                    if (now >= nextProgress) {
                        nextProgress = now + 500;
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(intent, "PROGRESS", progress);
                    }
                }
            }
            if (cancelled) {
                file.delete();
                send(intent, "CANCELLED", null);
            } else {
                send(intent, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            if (created) file.delete();
            error(intent, getString(R.string.download_error_connection, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void error(Intent request, String message) {
        Intent extras = new Intent();
        extras.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(request, "ERROR", extras);
    }

    /** Broadcasts the event with the request's extras and then the event's own (may be null). */
    private void send(Intent request, String event, Intent extras) {
        Intent broadcast = new Intent(BROADCAST + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        if (extras != null) broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
