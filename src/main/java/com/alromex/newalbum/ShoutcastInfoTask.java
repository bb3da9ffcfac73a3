package com.alromex.newalbum;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream server's status page, /7.html on the stream's host and port, whose body is
 * one line of numbers and the current song (see ShoutcastInfo.parse).
 */
class ShoutcastInfoTask extends TrackInfoTask<String> {
    /** The server answered, but with no status page. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached or read. */
    static final int UNREACHABLE = -2;
    /** The page's body is not a status line. */
    static final int NOT_A_STATUS_LINE = -3;
    /** The status page is one short line; a server that streams instead is not read past this. */
    private static final int MAX_PAGE_CHARS = 8192;
    private static final int TIMEOUT_MILLIS = 15000;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    interface Listener {
        void onResolved(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final Listener listener;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    Runnable load(final String url) {
        int code;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server sends its stream, not the page, to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                final Matcher body = BODY.matcher(connection.getResponseCode() == HttpURLConnection.HTTP_OK ? read(connection) : "");
                final boolean isPage = body.find();
                final ShoutcastInfo info = isPage ? ShoutcastInfo.parse(Html.fromHtml(body.group(1)).toString()) : null;
                if (info != null) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            ShoutcastInfoTask.this.listener.onResolved(info);
                        }
                    };
                }
                code = isPage ? NOT_A_STATUS_LINE : NOT_A_STATUS_PAGE;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = UNREACHABLE;
        }
        final int error = code;
        return new Runnable() {
            @Override
            public void run() {
                ShoutcastInfoTask.this.listener.onError(url, error);
            }
        };
    }

    private static String read(final HttpURLConnection connection) throws IOException {
        final StringBuilder page = new StringBuilder();
        try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            final char[] buffer = new char[1024];
            for (int count; page.length() < MAX_PAGE_CHARS && (count = in.read(buffer)) != -1; ) {
                page.append(buffer, 0, count);
            }
        }
        return page.toString();
    }
}
