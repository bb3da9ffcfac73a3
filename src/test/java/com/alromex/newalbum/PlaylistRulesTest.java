/*
 * These tests pin down two rules that the playlist jobs depend on. The first is the age check that
 * decides between a STALE and a FRESH load; it is driven by writing small JSON files and starting
 * the manager. The second is how Playlist.next and previous behave at the ends of the list, under
 * each repeat mode and in shuffle order. The second test reuses one three-item playlist and
 * changes its index, modes and shuffle order from step to step.
 */
package com.alromex.newalbum;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The rules the playlist jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    @Test
    public void aFileSavedInTheFutureIsStaleAndAMaxAgeOfZeroTakesAnyAge() throws Exception {
        Host host = new Host();
        File file = new File(host.app.getFilesDir(), "list.json");
        // A timestamp one hour (3600000 ms) ahead of now must count as stale, not as a very young
        // file.
        Files.write(file.toPath(), ("{\"timestamp\":" + (System.currentTimeMillis() + 3600000L) + ",\"items\":[]}").getBytes(UTF_8));
        Intent load = new Intent(Audio548685_PlaylistManager.ACTION_LOAD, null, host.app, Audio548685_PlaylistManager.class);
        host.app.startService(load.putExtra(Audio548685_PlaylistManager.EXTRA_FILENAME, "list.json"));
        host.idle();
        assertEquals(PlaylistLoadStatus.STALE, Audio548685_PlaylistManager.readStatus(host.app));
        // A timestamp of 0 is as old as it can be, yet the load built by createLoadIntent reports
        // FRESH, which the test name ties to a max age of zero accepting any age.
        Files.write(file.toPath(), "{\"timestamp\":0,\"items\":[]}".getBytes(UTF_8));
        host.app.startService(Audio548685_PlaylistManager.createLoadIntent(host.app, "list.json"));
        host.idle();
        assertEquals(PlaylistLoadStatus.FRESH, Audio548685_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatModeAndTheShuffleOrder() {
        Playlist playlist = new Playlist();
        playlist.items = Arrays.asList(new AudioItem(), new AudioItem(), new AudioItem());
        playlist.setCurrentIndex(2);
        // At the last index with the default repeat mode, a manual next returns false.
        assertFalse(playlist.next(Playlist.Advance.MANUAL));
        playlist.setCurrentIndex(0);
        // At index 0, previous returns false and leaves the index at 0.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic advance replay the same track (it stays at 0), while a
        // manual next still moves on to 1.
        assertTrue(playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.Advance.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, two previous calls go from 1 to 0 and then wrap around to 2.
        assertTrue(playlist.previous() && playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.mode = Playlist.Mode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        // Under shuffle order [2, 0, 1], track 1 is in the last position, so a manual next with
        // ALL_TRACKS wraps to the first entry, track 2.
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.Advance.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Track 2 is now first in the shuffle order, so with repeat OFF, previous returns false,
        // and next moves to the second entry, track 0.
        assertFalse(playlist.previous());
        assertTrue(playlist.next(Playlist.Advance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }
}
