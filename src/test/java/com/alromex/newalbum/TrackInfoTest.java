/*
 * Robolectric tests of the track info dialog that Audio548685 opens from context menu items in
 * group 6, for file tracks and for a live stream. For stream tests, serve starts a loopback
 * HttpServer whose /7.html handler returns a chosen status and body, and saves a playlist whose
 * one stream points at that server. The handler shares three fields with the tests: it counts each
 * request, releases a latch on the first one, and holds its reply until the answer latch opens.
 * Each dialog is read back through its decor view text and the visibility of its views.
 */
package com.alromex.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Asset folder that assetTags prefixes to the file name, so that the tags land on the first
     * playlist track.
     */
    private static final String FOLDER = "Audio548685/playlist_991144_850642_548685/";
    private final Host host = new Host();
    /**
     * The test after a 404 reply expects exactly 1 request across two dialogs, which shows the
     * status page is not fetched again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Opens on the first request, so a test can wait until the task has actually reached the
     * server.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Starts open, so the handler replies at once; the cancel test swaps in a closed latch before
     * the request to keep the reply pending.
     */
    private CountDownLatch answer = new CountDownLatch(0);
    private HttpServer server;

    @After
    public void stopServer() {
        // Opening the latch lets a handler that is still held finish at once rather than wait out
        // its 10 second timeout.
        answer.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the status page on the loopback and saves a playlist of its stream, "Radio". */
    private void serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which the playlist JSON then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            requested.countDown();
            try {
                // A timeout only ends the wait; its false result is ignored, so the reply is still
                // sent.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
            byte[] page = body.getBytes(StandardCharsets.UTF_8);
            // The length passed is the exact UTF-8 byte count, so the body is sent with a fixed
            // length.
            exchange.sendResponseHeaders(status, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        // The stream uri uses the server's host and port, and the tests expect the app to fetch
        // /7.html from that same address.
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"radio\",\"items\":[{\"uri\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/stream\",\"title\":\"Radio\",\"description\":\"Live\",\"type\":\"stream\"}]}";
        // Mode 0 is MODE_PRIVATE, so an existing playlist file is replaced.
        try (OutputStream out = host.app.openFileOutput("Audio548685_playlist.json", 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The item id chooses the playlist track, and group 6 routes it to the track info action; idle
     * runs the pending work so the latest dialog is the finished one.
     */
    private static Dialog trackInfo(Audio548685 activity, int index, Host host) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        host.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return Start.text(dialog.getWindow().getDecorView(), id);
    }

    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE give false.
     */
    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void fileTrackShowsItsTagsAndHidesEmptySections() throws Exception {
        host.assetTags(FOLDER + "tone_low.wav", "Dawn", null, "The Tones", "2001");
        Dialog dialog = trackInfo((Audio548685) host.launch().get(), 0, host);
        assertEquals("Dawn", text(dialog, R.id.title_text));
        assertEquals("The Tones", text(dialog, R.id.artist_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals("A short low test tone.", text(dialog, R.id.description_text));
        // The album tag is null, so the album heading, its line and its text must all be hidden.
        assertFalse(shown(dialog, R.id.album_heading) || shown(dialog, R.id.album_line) || shown(dialog, R.id.album_text));
        assertFalse(shown(dialog, R.id.shoutcast_heading) || shown(dialog, R.id.shoutcast_line));
    }

    /** Whether a "Getting track info" progress dialog still shows. */
    private static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eachTrackInfoClosesTheProgressAndShowsItsOwnTrack() throws Exception {
        Audio548685 activity = (Audio548685) host.launch().get();
        Dialog dialog = trackInfo(activity, 0, host);
        // The progress dialog must close before the info dialog appears, and again on the second
        // request.
        assertFalse(progressShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog = trackInfo(activity, 2, host);
        assertFalse(progressShowing());
        assertTrue(dialog.isShowing());
        assertEquals("High Tone", text(dialog, R.id.title_text));
        assertEquals("A short high test tone.", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheCurrentSongAndTheServerStatus() throws Exception {
        serve(200, "<html><body>3,1,7,100,2,128,Artist - Song, Live</body></html>");
        Dialog dialog = trackInfo((Audio548685) host.launch().get(), 0, host);
        // The stream title and the current song are joined by a blank line, and the song keeps its
        // own comma.
        assertEquals("Radio\n\nArtist - Song, Live", text(dialog, R.id.title_text));
        assertFalse(progressShowing());
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void serverWithNoStatusPageShowsTheBasicInfoAndIsNotAskedAgain() throws Exception {
        serve(404, "Not found");
        Audio548685 activity = (Audio548685) host.launch().get();
        Dialog dialog = trackInfo(activity, 0, host);
        assertEquals("Radio", text(dialog, R.id.title_text));
        // A 404 reply leaves the status section hidden while the title still shows.
        assertFalse(shown(dialog, R.id.shoutcast_text));
        assertFalse(progressShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertFalse(dialog.isShowing());
        dialog = trackInfo(activity, 0, host);
        assertTrue(dialog.isShowing());
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingTheProgressCancelsTheTask() throws Exception {
        answer = new CountDownLatch(1);
        serve(200, "<html><body>3,1,7,100,2,128,Song</body></html>");
        Audio548685 activity = (Audio548685) host.launch().get();
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Waiting here ensures the task is blocked inside its request when the progress dialog is
        // cancelled.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        TrackInfoTask task = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Runs the main looper so the cancel listener acts before the server replies.
        shadowOf(Looper.getMainLooper()).idle();
        answer.countDown();
        host.idle();
        assertTrue(task.isCancelled());
        // Once the reply is released, no new dialog may open after the cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void turningTheScreenKeepsTheDialogAndItsText() throws Exception {
        ActivityController<?> controller = host.launch();
        trackInfo((Audio548685) controller.get(), 1, host);
        host.turn(controller);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // After the turn, the dialog must belong to the activity the controller now holds, not the
        // one it was opened from.
        assertSame(controller.get(), dialog.getOwnerActivity());
        assertTrue(dialog.isShowing());
        assertEquals("Middle Tone", text(dialog, R.id.title_text));
        assertEquals("A short middle test tone.", text(dialog, R.id.description_text));
    }

    @Test
    public void statusLineNeedsSevenFieldsWithNumbersBeforeTheSong() {
        // Six fields, with no song, give null.
        assertNull(ShoutcastInfo.parse("3,1,7,100,2,128"));
        // The third field is not a number, so the line is rejected even with a song present.
        assertNull(ShoutcastInfo.parse("3,1,seven,100,2,128,Song"));
    }
}
