/*
 * Robolectric tests that drive AudioCacheService in two ways: through the Audio548685 screen's
 * context menu on a saved playlist, and through DOWNLOAD, SAVE_CACHE and LOAD_CACHE intents or
 * direct calls on the service. Downloads go to a local HttpServer whose handler serves AUDIO,
 * records each path and Accept header and holds /slow responses on the release latch, so a test
 * can act mid-download. A local-broadcast receiver keeps the last intent of each action.
 * Assertions read that map, the service's cache map and the cache files on disk, and setUp gives
 * each test a fresh server, Host, static cache maps and broadcast manager.
 */
package com.alromex.newalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The audio cache's jobs, run against a test server on 127.0.0.1 ("/slow..." waits for release). */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name; the receiver strips it, so keys in last look like
     * AudioCache.broadcast.SAVED.
     */
    private static final String P = "com.alromex.newalbum.";
    /**
     * 20000 bytes, all 7 after setUp, sent with that Content-Length so progress has a known
     * maximum and the cached file can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];
    /**
     * Counted down by the server once a /slow response has sent its first 100 bytes, so the test
     * knows the download is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds /slow responses until counted down; tearDown counts it down as well, so no server
     * thread stays blocked after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's pool threads and read on the test thread, hence synchronized.
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only the latest intent per action: a later broadcast of the same action replaces it.
     */
    private final Map<String, Intent> last = new HashMap<>();
    private volatile String accept;
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // A new app each test: no cache maps, and no receivers of the last test's services.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange runs on its own pooled thread, so a held /slow response does not stop
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Paths ending .html are served as HTML, which the error test expects to end in
            // failure; all others are served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean found = !path.startsWith("/missing");
            // /missing paths get 404 with length -1, meaning no body; others get 200 with the full
            // length announced up front.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            if (found) {
                OutputStream out = exchange.getResponseBody();
                // The first 100 bytes are flushed before any hold, so the client has started
                // reading by the time requested is counted down.
                out.write(AUDIO, 0, 100);
                out.flush();
                if (path.startsWith("/slow")) {
                    requested.countDown();
                    await(release);
                }
                out.write(AUDIO, 100, AUDIO.length - 100);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each outcome is listened for under both prefixes; PROGRESS and CANCELLED are added for
        // FileDownloader alone.
        for (String action : ("DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED").split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                last.put(intent.getAction().substring(P.length()), intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the screen with a saved playlist of the given tracks. */
    private Audio548685 launch(String... uris) throws Exception {
        Playlist playlist = new Playlist();
        // The playlist is written with this id and owner to Audio548685_playlist.json before
        // launch, so the screen starts with these tracks.
        playlist.id = "Audio548685/playlist_991144_850642_548685";
        playlist.owner = Audio548685.class.getName();
        for (String uri : uris) playlist.items.add(new AudioItem(uri, uri, "", AudioItem.Type.AUDIO));
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio548685_playlist.json", 0))) {
            new Playlist.Loader(playlist).write(out);
        }
        return (Audio548685) host.launch().get();
    }

    /** The screen's context menu item of that group for the track. */
    private static void menu(Audio548685 screen, int group, int track) {
        // The item's id carries the track index and its group id the menu group: the two values
        // the screen's handler receives.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** The FROM_URI of the last broadcast of that action, "" for none. */
    private String uri(String action) {
        Intent intent = last.get(action);
        // An empty string rather than null lets the polling loop call endsWith before any matching
        // broadcast has arrived.
        return intent != null ? intent.getStringExtra(P + "extra.FROM_URI") : "";
    }

    private void download(String uri) {
        // An explicit DOWNLOAD intent sent straight to the service, without the screen.
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        host.idle();
    }

    @Test
    public void downloadFromTheScreenCachesTheFileAndSavesTheCache() throws Exception {
        String uri = base + "a.mp3";
        // Group 12 for track 0; the test then expects each download broadcast below.
        menu(launch(uri), 12, 0);
        host.idle();
        for (String event : "AudioCache.broadcast.DOWNLOADING FileDownloader.broadcast.PROGRESS AudioCache.broadcast.DOWNLOADED AudioCache.broadcast.SAVED".split(" "))
            assertTrue(event, last.containsKey(event));
        assertEquals("audio/*", accept);
        assertEquals(uri, uri("FileDownloader.broadcast.DOWNLOADED"));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.isItemCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCacheFilePath(service.getItem(uri).fileName)).toPath()));
        assertTrue(AudioCacheLoader.read(host.app, "audio_cache.dat").isCached(uri));

        // A second request for a cached uri answers ALREADY_IN_CACHE without reaching the server:
        // paths still holds one entry.
        download(uri);
        assertEquals(uri, uri("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(1, paths.size());
        assertTrue(shadowOf(service).isForegroundStopped());
        download(base + "b.mp3");
        assertTrue(shadowOf(service).isForegroundStopped());
        // The saved file lists the new b.mp3 and still the earlier a.mp3.
        assertTrue(AudioCacheLoader.read(host.app, "audio_cache.dat").isCached(base + "b.mp3"));
        assertTrue(AudioCacheLoader.read(host.app, "audio_cache.dat").isCached(uri));
    }

    @Test
    public void htmlAnErrorStatusOrNoConnectionEndInError() throws Exception {
        // A socket bound and then closed leaves a port on which connecting is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three failures: an HTML body, a 404 and a refused connection. Each must broadcast ERROR
        // under both prefixes, mark the item ERROR and leave no file.
        for (String uri : new String[] {base + "page.html", base + "missing.mp3", "http://127.0.0.1:" + closedPort + "/a.mp3"}) {
            download(uri);
            Intent error = last.get("FileDownloader.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(P + "extra.FROM_URI"));
            assertFalse(error.getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
            assertTrue(last.containsKey("AudioCache.broadcast.ERROR"));
            assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
    }

    @Test
    public void cancelWhileDownloadingLeavesNoFile() throws Exception {
        String uri = base + "slow.mp3";
        Audio548685 screen = launch(uri);
        menu(screen, 12, 0);
        // One delivery starts the download; awaiting requested makes sure the server is holding
        // the response before the cancel.
        host.deliverNext();
        await(requested);
        menu(screen, 13, 0);
        host.deliverNext();
        // Released only after the cancel has been delivered, so the rest of the body arrives after
        // the cancel.
        release.countDown();
        host.idle();
        assertEquals(uri, uri("FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "a.mp3";
        Audio548685 screen = launch(uri);
        menu(screen, 12, 0);
        host.idle();
        File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());
        // Group 19 removes the file written by the group 12 download.
        menu(screen, 19, 0);
        host.idle();
        assertFalse(file.exists());
        assertEquals(uri, uri("AudioCache.broadcast.DELETED"));
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        // u1 gets only a status and u2 a file name, cached flag, progress and position, so the
        // round trip is checked for every field.
        service.setItemStatus("u1", CacheItem.CacheItemStatus.ERROR);
        service.cacheMap.setFilename("u2", "f2");
        service.setItemCached("u2", true);
        service.setItemProgress("u2", 40);
        service.setPosition("u2", 1234);
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "x.dat"));
        host.idle();
        // Clearing the static maps and making a new Host forces LOAD_CACHE to read x.dat from
        // disk.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        host = new Host();
        host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "x.dat"));
        host.idle();
        AudioCacheMap loaded = AudioCacheService.getCacheMap("x.dat");
        assertEquals(CacheItem.CacheItemStatus.ERROR, loaded.getStatus("u1"));
        CacheItem item = loaded.getItem("u2");
        assertEquals(Arrays.asList("f2", true, 40, 1234), Arrays.asList(item.fileName, item.downloaded, item.progress, item.position));
        // x.dat is not the current file; its load has still ended, so loading it again reads it anew.
        AudioCacheSaver.write(host.app, "x.dat", new AudioCacheMap(null));
        host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "x.dat"));
        host.idle();
        // The empty map written above is what the second load finds.
        assertFalse(AudioCacheService.getCacheMap("x.dat").hasItem("u2"));
    }

    @Test
    public void bindingOpensTheCacheAndMergesTheScreensOldCacheIntoIt() throws Exception {
        AudioCacheMap current = new AudioCacheMap(null);
        current.setCached("both", true);
        AudioCacheSaver.write(host.app, "audio_cache.dat", current);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("both", CacheItem.CacheItemStatus.ERROR);
        old.setStatus("old", CacheItem.CacheItemStatus.CANCELLED);
        AudioCacheSaver.write(host.app, "Audio548685_cache.dat", old);
        host.launch();
        assertEquals("audio_cache.dat", service.currentFilename);
        assertTrue(service.isItemCached("both"));
        // both keeps the current file's cached entry with status NONE, so the old file's ERROR for
        // it is not taken; old, absent from the current file, comes over as CANCELLED.
        assertEquals(CacheItem.CacheItemStatus.NONE, service.getItem("both").status);
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getItem("old").status);
        assertFalse(host.app.getFileStreamPath("Audio548685_cache.dat").exists());
    }

    @Test
    public void downloadAndPlayStartsTheTrackAfterTheDownload() throws Exception {
        menu(launch(base + "a.mp3"), 11, 0);
        host.idle();
        Intent play = null;
        for (Intent intent : host.delivered) if ((P + "audio.action.PLAY").equals(intent.getAction())) play = intent;
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(0, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(service.isItemCached(base + "a.mp3"));
    }

    @Test
    public void restartFromBeginningSetsTheResumePositionToZero() throws Exception {
        Audio548685 screen = launch(base + "a.mp3");
        // Set directly on the service; the assertion follows with no idle, so group 18 must reset
        // the position at once.
        service.setPosition(base + "a.mp3", 5000);
        menu(screen, 18, 0);
        assertEquals(0, service.getItem(base + "a.mp3").position);
    }

    /** The foreground notification shows progress until no download is left; then the cache is saved. */
    @Test
    public void notificationAndSaveFollowThePendingDownloads() throws Exception {
        service.openCache("audio_cache.dat", false);
        host.idle();
        // slow.mp3 is queued twice, yet the end of the test checks that the server saw it
        // requested once.
        service.queueDownload(base + "a.mp3");
        service.queueDownload(base + "slow.mp3");
        service.queueDownload(base + "slow.mp3");
        host.deliverNext();
        host.deliverNext();
        await(requested);
        // Polls the main looper for up to ten seconds until a PROGRESS broadcast for slow.mp3
        // arrives.
        long end = System.currentTimeMillis() + 10000;
        while (!uri("FileDownloader.broadcast.PROGRESS").endsWith("slow.mp3")) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(service.isItemCached(base + "a.mp3"));
        assertFalse(shadowOf(service).isForegroundStopped());
        Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        int progress = notification.extras.getInt(Notification.EXTRA_PROGRESS);
        // Progress counts bytes against a maximum of 20000; with only 100 bytes sent before the
        // hold, it lies between 1 and 100.
        assertTrue(progress > 0 && progress <= 100);
        assertEquals(AUDIO.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Nothing has been started yet: the cache is not saved while a download is still pending.
        assertNull(shadowOf(host.app).peekNextStartedService());
        release.countDown();
        host.idle();
        // Once slow.mp3 completes, the foreground ends and the cache is written with that track.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, Collections.frequency(paths, "/slow.mp3"));
        assertTrue(AudioCacheLoader.read(host.app, "audio_cache.dat").isCached(base + "slow.mp3"));
    }

    /** A download asked for under another current file is recorded in that file, not the current map. */
    @Test
    public void downloadForAnotherCacheFileGoesToThatFile() throws Exception {
        service.openCache("audio_cache.dat", false);
        host.idle();
        // Queued under audio_cache.dat; the current file then changes to other.dat before any idle
        // lets the download run.
        service.queueDownload(base + "a.mp3");
        service.openCache("other.dat", false);
        host.idle();
        // The current map, now other.dat, has no entry, yet the download finished and
        // audio_cache.dat on disk lists it.
        assertFalse(service.hasItem(base + "a.mp3"));
        assertTrue(last.containsKey("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(AudioCacheLoader.read(host.app, "audio_cache.dat").isCached(base + "a.mp3"));
    }
}
