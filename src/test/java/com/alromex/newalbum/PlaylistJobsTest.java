/*
 * These tests run the playlist screen and its playlist manager service together under Robolectric
 * and check what the manager reports and keeps. Each test launches the screen through Host, calls
 * host.idle() before checking, and then compares up to four things: the broadcasts recorded by
 * listen, the status that readStatus returns, the saved JSON file in the app's files directory,
 * and the playlist held by the screen's adapter. Between launches, edit rewrites the saved file by
 * regex, which makes it stale or marks it as changed by hand. The order of entries in events is
 * the order of the jobs, so most assertions compare whole lists.
 */
package com.alromex.newalbum;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist jobs of the screen and its playlist manager, run as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * Broadcast actions are this prefix plus a short name, and listen strips the prefix so events
     * hold only the short name.
     */
    private static final String PM = Audio548685_PlaylistManager.BROADCAST_PREFIX;
    /**
     * Shared by every receiver that listen registers in one test, and cleared before a relaunch so
     * that only the later broadcasts are compared.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void firstStartExpandsShowsAndSavesTheResourceTracks() throws Exception {
        Host host = listen(new Host());
        Activity activity = host.launch().get();
        // With no saved file, the load reports NOT_FOUND, the tracks are expanded from resources,
        // and the result is saved, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistLoadStatus.SAVED, Audio548685_PlaylistManager.readStatus(host.app));
        assertEquals(resourceTitles(activity), titles(activity));
        Playlist shown = shown(activity);
        // Opening the first track under the playlist folder proves the stored URI names a shipped
        // asset, because open throws an IOException when the asset is missing.
        activity.getAssets().open(shown.folder + "/" + shown.getTrackUri(0)).close();
        assertTrue(new File(host.app.getFilesDir(), "Audio548685_playlist.json").exists());
    }

    @Test
    public void aLoadedPlaylistGoesToTheServiceThatPlaysItKeepingTheTrack() throws Exception {
        Host host = new Host();
        ActivityController<? extends Activity> screen = host.launch();
        ((Audio548685) screen.get()).onTrackSelected(1);
        host.idle();
        // Pausing and stopping the screen, then idling, is the step after which the test expects
        // AudioService to hold the selected playlist.
        screen.pause().stop();
        host.idle();
        AudioService service = host.service(AudioService.class);
        Playlist playing = service.getPlaylist();
        host.app.startService(Audio548685_PlaylistManager.createLoadIntent(host.app, "Audio548685_playlist.json"));
        host.idle();
        // The reload must give the service a new Playlist object (!=) whose contents still match
        // the old one (matches).
        assertTrue(service.getPlaylist() != playing && service.getPlaylist().matches(playing));
        // Index 1 is the track picked by onTrackSelected(1) before the screen stopped.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void secondStartLoadsTheSavedFileWithTheStoredModesAndShuffleOrder() throws Exception {
        Host host = listen(new Host());
        ActivityController<? extends Activity> first = host.launch();
        first.get().onOptionsItemSelected(menuItem(host, first.get(), R.id.shuffle_mode_on));
        first.get().onOptionsItemSelected(menuItem(host, first.get(), R.id.repeat_mode_all));
        List<Integer> order = shown(first.get()).shuffleOrder;
        first.pause().stop();
        host.idle();
        // If the file holds these mode names, they are overwritten; the test still expects SHUFFLE
        // and ALL_TRACKS below, so the reloaded modes must not depend on these words in the file.
        edit(host, "SHUFFLE", "SEQUENTIAL");
        edit(host, "ALL_TRACKS", "OFF");
        events.clear();
        Activity second = listen(new Host()).launch().get();
        // FRESH is the status stored after the load, which listen puts in place of any extra for
        // PLAYLIST_LOADED.
        assertEquals(Arrays.asList("PLAYLIST_LOADED:FRESH", "PLAYLIST_SAVED"), events);
        Playlist shown = shown(second);
        assertEquals(Playlist.Mode.SHUFFLE, shown.mode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
        assertEquals(order, shown.shuffleOrder);
        assertEquals(resourceTitles(second), titles(second));
    }

    @Test
    public void aFileOlderThanADayIsStaleAndExpandedAgain() throws Exception {
        Host host = listen(new Host());
        host.launch();
        // In the regex, \d+ matches the stored millisecond count, and 25 × 3600000 = 90000000 ms
        // is more than the 86400000 ms in a day.
        edit(host, "\"timestamp\": \\d+", "\"timestamp\": " + (System.currentTimeMillis() - 25 * 3600000L));
        // The edited title would show up if this file were loaded, so seeing the resource titles
        // afterwards proves the file was expanded again rather than read.
        edit(host, "Low Tone", "Edited");
        events.clear();
        Activity activity = listen(new Host()).launch().get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(resourceTitles(activity), titles(activity));
    }

    @Test
    public void aFileChangedByHandIsShownAndRefreshPutsTheResourceTracksBack() throws Exception {
        Host host = listen(new Host());
        host.launch();
        edit(host, "Low Tone", "Edited by hand");
        host = listen(new Host());
        Activity activity = host.launch().get();
        // Low Tone is the first resource title, so the edited text shows at index 0 only if the
        // fresh file is loaded as it is.
        assertEquals("Edited by hand", titles(activity).get(0));
        events.clear();
        MenuItem refresh = menuItem(host, activity, R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While the refresh job is pending, the refresh item shows a ProgressBar as its action
        // view; after idling the action view is null again.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.idle();
        assertNull(refresh.getActionView());
        // A refresh expands and saves without loading the file first, which is why no
        // PLAYLIST_NOT_LOADED or PLAYLIST_LOADED entry appears.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(resourceTitles(activity), titles(activity));
    }

    @Test
    public void onRestartReloadsASavedFileAndReExpandsAnExpandedOne() throws Exception {
        Host host = listen(new Host());
        ActivityController<? extends Activity> controller = host.launch();
        controller.pause().stop();
        host.idle();
        edit(host, "Low Tone", "Edited");
        controller.restart().start().resume();
        host.idle();
        assertEquals("Edited", titles(controller.get()).get(0));
        controller.pause().stop();
        host.idle();
        // Writing EXPANDED straight into the preferences simulates a file that came from an
        // expansion, so the restart must expand again and ignore the edited title still in the
        // file.
        host.app.getSharedPreferences(Audio548685_PlaylistManager.PREFS_FILENAME, 0).edit()
                .putString(Audio548685_PlaylistManager.PREF_STATUS, "EXPANDED").commit();
        controller.restart().start().resume();
        host.idle();
        assertEquals(resourceTitles(controller.get()), titles(controller.get()));
    }

    @Test
    public void cancelEndsAnExpansionOrALoadWithItsCancelledStatus() throws Exception {
        Host host = listen(new Host());
        Activity activity = host.launch().get();
        MenuItem refresh = menuItem(host, activity, R.id.refresh);
        pauseManager(host);
        activity.onOptionsItemSelected(refresh);
        cancel(host);
        assertEquals(PlaylistLoadStatus.CANCELLED_EXPANDING, Audio548685_PlaylistManager.readStatus(host.app));
        pauseManager(host);
        host.app.startService(Audio548685_PlaylistManager.createLoadIntent(host.app, "Audio548685_playlist.json"));
        cancel(host);
        assertEquals(PlaylistLoadStatus.CANCELLED_LOADING, Audio548685_PlaylistManager.readStatus(host.app));
        // The first three events come from the launch (NOT_LOADED, EXPANDED, SAVED, as in the
        // first test), so the list is cut at index 3 to keep only the two cancellations.
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING", "ERROR:CANCELLED_LOADING"), events.subList(3, events.size()));
    }

    @Test
    public void aMissingFileNameGivesErrorBroadcasts() throws Exception {
        Host host = listen(new Host());
        // Neither intent carries EXTRA_FILENAME, so each job must fail with its own error status.
        for (String action : new String[] {Audio548685_PlaylistManager.ACTION_LOAD, Audio548685_PlaylistManager.ACTION_SAVE}) {
            host.app.startService(new Intent(action, null, host.app, Audio548685_PlaylistManager.class));
            host.idle();
        }
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING"), events);
    }

    /** Holds the manager's worker, so the next intents queue up behind it as behind a busy one. */
    private static void pauseManager(Host host) {
        // The worker looper is read from the service's private mServiceLooper field; pausing its
        // shadow keeps the queued messages from running, so the refresh or load is still waiting
        // when the cancel arrives.
        Looper worker = ReflectionHelpers.getField(host.service(Audio548685_PlaylistManager.class), "mServiceLooper");
        shadowOf(worker).pause();
    }

    private static void cancel(Host host) {
        host.app.startService(new Intent(Audio548685_PlaylistManager.ACTION_CANCEL, null, host.app, Audio548685_PlaylistManager.class));
        host.idle();
    }

    /** Records the manager's broadcasts, with their status (for a load, the stored one). */
    private Host listen(Host host) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + action);
        }
        // A broadcast that carries categories matches only if the filter lists all of them, so
        // adding DEFAULT lets broadcasts in that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio548685_PlaylistManager.EXTRA_STATUS);
                if (intent.getAction().equals(PM + "PLAYLIST_LOADED")) {
                    // For a load, the status recorded is the one stored after the job rather than
                    // an extra on the intent.
                    status = Audio548685_PlaylistManager.readStatus(host.app).name();
                }
                // For example, PM + "ERROR" with status ERROR_LOADING is recorded as
                // "ERROR:ERROR_LOADING", and PM + "PLAYLIST_EXPANDED" with no status as
                // "PLAYLIST_EXPANDED".
                events.add(intent.getAction().substring(PM.length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
        return host;
    }

    private static MenuItem menuItem(Host host, Activity activity, int id) {
        // Invalidating and idling makes the activity rebuild its options menu, so the item found
        // reflects the current state of the screen.
        activity.invalidateOptionsMenu();
        host.idle();
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    private static void edit(Host host, String regex, String replacement) throws Exception {
        File file = new File(host.app.getFilesDir(), "Audio548685_playlist.json");
        // Reads the whole file as UTF-8, runs replaceAll with the regex, and writes the result
        // back over the file.
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), UTF_8).replaceAll(regex, replacement).getBytes(UTF_8));
    }

    private static Playlist shown(Activity activity) {
        // Reads the Playlist straight from the adapter's playlist field, meaning exactly what the
        // screen is showing.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : shown(activity).items) {
            titles.add(item.title);
        }
        return titles;
    }

    private static List<String> resourceTitles(Activity activity) {
        return Arrays.asList(activity.getResources().getStringArray(R.array.Audio548685_track_titles));
    }
}
