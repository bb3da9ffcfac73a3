/*
 * Drives the Audio548685 screen and AudioService through Host, which runs the app's services,
 * loopers and tasks under Robolectric. Each test gets a new Host, records every state and error
 * broadcast in events, launches the screen and keeps it together with the AudioService instance
 * that Host created and the screen bound. The helpers act on the screen and then call host.idle,
 * so started intents, service work and main-looper messages settle before any assertion. The
 * playlist's WAV assets have their real durations in the media player, so elapse lets a track run
 * to its end.
 */
package com.alromex.newalbum;

import static com.alromex.newalbum.AudioService.PlaybackState.Paused;
import static com.alromex.newalbum.AudioService.PlaybackState.Playing;
import static com.alromex.newalbum.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback from the screen: its controls, menus and list drive AudioService on the media player. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the extra keys that the broadcasts and the play intent carry, such as STATE,
     * ERROR_MESSAGE and TRACK_INDEX.
     */
    private static final String X = "com.alromex.newalbum.extra.";
    private Host host;
    private Audio548685 screen;
    private AudioService service;
    /** The STATE_CHANGED and ERROR broadcasts, in order. */
    private final List<String> events = new ArrayList<>();

    @Before
    public void listen() {
        // The Host must come before the receiver is registered: its constructor clears
        // LocalBroadcastManager's static instance, which would drop a receiver registered earlier.
        host = new Host();
        IntentFilter filter = new IntentFilter("com.alromex.newalbum.broadcast.STATE_CHANGED");
        filter.addAction("com.alromex.newalbum.broadcast.ERROR");
        // Intent filter matching requires every category of a broadcast to be in the filter, so a
        // broadcast that carries the default category still reaches this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(X + "STATE");
                // A STATE_CHANGED broadcast carries STATE and an ERROR one carries the message, so
                // events interleaves both, e.g. "Preparing", "Unable to play Low Tone".
                events.add(state != null ? state : intent.getStringExtra(X + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    private void launch(Intent intent) throws Exception {
        screen = (Audio548685) host.launch(intent).get();
        // Host made this service in its constructor to hand its binder to the screen, so this is
        // the same instance the screen talks to.
        service = host.service(AudioService.class);
    }

    private void launch() throws Exception {
        launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
    }

    private void tap(int row) {
        // Calls the screen's row handler directly instead of clicking a row view, so a row far
        // outside the visible part can be chosen.
        screen.onTrackSelected(row);
        host.idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    private void option(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.idle();
    }

    private void context(int group, int track) {
        // The item's id carries the track row and its group id picks the action.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.idle();
    }

    /** Lets the tracks play on for the time given. */
    private void elapse(long ms) {
        // Moves the main looper's clock forward so the media player's position advances and
        // completions fall due; host.idle then runs what they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.idle();
    }

    private String text(int id) {
        return Start.text(screen, id);
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void assertPlaying(int track, String title) {
        // Checks the service's state and index and the screen's title together, so screen and
        // service must agree.
        assertEquals(Playing, service.getState());
        assertEquals(track, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItWithItsControlsRowMarkerAndNotification() throws Exception {
        launch();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Unlike tap, this goes through the row view's own click listener.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.idle();
        // Exactly two events: the receiver was registered before launch, and launching broadcasts
        // no state.
        assertEquals(Arrays.asList("Preparing", "Playing"), events);
        assertPlaying(1, "Middle Tone");
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // A new holder bound at row 1 shows the state marker whatever the visible holders were
        // recycled into.
        RecyclerView.ViewHolder row = recycler.getAdapter().createViewHolder(recycler, 0);
        recycler.getAdapter().bindViewHolder(row, 1);
        assertNotNull(((ImageView) row.itemView.findViewById(R.id.track_row_state)).getDrawable());
        PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertTrue(shadowOf(open).getSavedIntent().getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseBlinksPlayResumesStopClears() throws Exception {
        launch();
        tap(0);
        // Pausing 1200 ms in gives a saved position of at least 1200, which resuming must not go
        // back from.
        elapse(1200);
        click(R.id.pause);
        int position = service.getCurrentPosition();
        assertEquals(Paused, service.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        elapse(500);
        // After 500 ms in pause the time view is hidden by the blink.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(Playing, service.getState());
        assertTrue(position >= 1200 && service.getCurrentPosition() >= position);
        click(R.id.stop);
        assertEquals(Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void nextAndPreviousButtons() throws Exception {
        launch();
        tap(0);
        click(R.id.next);
        assertPlaying(1, "Middle Tone");
        click(R.id.prev);
        assertPlaying(0, "Low Tone");
    }

    @Test
    public void endOfTrackFollowsRepeatModeShuffleOrderAndStopAfterCurrent() throws Exception {
        launch();
        // With the default repeat mode the last track ends in Stopped; one click repeats the
        // current track, and a second click wraps from the last track to the first.
        tap(2);
        elapse(1500);
        assertEquals(Stopped, service.getState());
        click(R.id.indicator_repeat);
        tap(2);
        elapse(1500);
        assertPlaying(2, "High Tone");
        click(R.id.indicator_repeat);
        elapse(1500);
        assertPlaying(0, "Low Tone");
        click(R.id.indicator_shuffle);
        // Read after shuffle is on. For an order of [2, 0, 1], track 0 sits at place 1, so the
        // next track is order[2] = 1; the % 3 wraps from the last place to the first.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        elapse(1500);
        assertEquals((int) order.get((order.indexOf(0) + 1) % 3), service.getPlaylist().getCurrentIndex());
        // Stops at the end of the track even though the repeat mode set above would go on.
        service.setStopAfterCurrent(true);
        elapse(1500);
        assertEquals(Stopped, service.getState());
    }

    @Test
    public void draggingTheSeekBarSeeksAndMovesBarAndTime() throws Exception {
        launch();
        tap(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // SeekBar has no getter for its listener; calling it with fromUser true acts as a drag to
        // 1200 ms, shown as "0:01".
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        listener.onProgressChanged(bar, 1200, true);
        host.idle();
        assertTrue(service.getCurrentPosition() >= 1200);
        assertEquals(1200, bar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void indicatorsAndMenuSetStoreTintAndCheckTheModes() throws Exception {
        launch();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The accent tint is the title's text colour applied with SRC_IN; an indicator that is off
        // lacks it.
        PorterDuffColorFilter accent = new PorterDuffColorFilter(((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor(),
                PorterDuff.Mode.SRC_IN);
        assertFalse(accent.equals(shuffle.getColorFilter()));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(accent, shuffle.getColorFilter());
        assertEquals(Playlist.Mode.SHUFFLE, service.getPlaylistMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(accent, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.Mode.SEQUENTIAL, service.getPlaylistMode());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.alromex.newalbum.AudioActivity", 0).getString("REPEAT_MODE", ""));
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Called directly so the menu's check marks are set from the modes just chosen.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void optionsMenuSharesGoesToCurrentTrackAndStops() throws Exception {
        launch();
        option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        tap(1);
        option(R.id.share);
        assertEquals("Listening to Middle Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.stop);
        assertEquals(Stopped, service.getState());
    }

    @Test
    public void goingToTheCurrentTrackBringsItsRowIntoView() throws Exception {
        // Writes a 40-track playlist to the file the screen loads, before launch, so its list is
        // longer than the screen.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "Audio548685/playlist_991144_850642_548685";
        builder.ownerClass = Audio548685.class.getName();
        String[] files = new String[40];
        Arrays.fill(files, "tone_low.wav");
        builder.addTracks(files, files, null, null);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio548685_playlist.json", 0))) {
            new Playlist.Loader(builder.build()).write(out);
        }
        launch();
        // Selecting row 30 plays it without scrolling, so the first visible row stays 0.
        tap(30);
        LinearLayoutManager rows = screen.layoutManager;
        assertEquals(0, rows.findFirstVisibleItemPosition());
        assertTrue(rows.findLastVisibleItemPosition() < 30);
        option(R.id.goto_current_track);
        assertTrue(rows.findFirstVisibleItemPosition() <= 30 && rows.findLastVisibleItemPosition() >= 30);
        // With a track playing, the option scrolls and shows no "No track is playing" toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void contextMenuPlaysPausesAndStopsTheCurrentTrack() throws Exception {
        launch();
        context(14, 2);
        assertPlaying(2, "High Tone");
        context(16, 2);
        assertEquals(Paused, service.getState());
        context(15, 2);
        assertEquals(Playing, service.getState());
        context(17, 2);
        assertEquals(Stopped, service.getState());
    }

    @Test
    public void aRemoteTrackIsStreamed() throws Exception {
        launch();
        String uri = "http://127.0.0.1/stream.mp3";
        // An http URI makes the track stream; its media info gives 60000 ms, shown as "1:00".
        service.getPlaylist().items.get(0).uri = uri;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        tap(0);
        assertPlaying(0, "Low Tone");
        assertTrue(service.isStreaming());
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void badTracksAreReportedSkippedAndStopTheLoopOnceEachFailed() throws Exception {
        launch();
        List<AudioItem> items = service.getPlaylist().items;
        items.get(0).uri = "http://127.0.0.1/bad.mp3";
        // Makes setting this source throw an IOException, so track 0 is reported and the service
        // goes on to track 1.
        ShadowMediaPlayer.addException(DataSource.toDataSource(items.get(0).uri), new java.io.IOException());
        tap(0);
        assertEquals(Arrays.asList("Preparing", "Unable to play Low Tone", "Preparing", "Playing"), events);
        assertPlaying(1, "Middle Tone");
        // Track 2 is the last one and fails with repeat off, so playback stops with the error as
        // the title.
        items.get(2).uri = "missing.wav";
        click(R.id.next);
        assertEquals(Stopped, service.getState());
        assertEquals("Unable to play High Tone", text(R.id.track_title));
        items.get(1).uri = "missing.wav";
        // Two clicks wrap around the list, so every track is tried once before the loop stops with
        // errorCount at 3.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        tap(1);
        assertEquals(Stopped, service.getState());
        assertEquals(3, service.errorCount);
    }

    @Test
    public void autoPlayTrackOfTheLaunchingIntentPlaysIt() throws Exception {
        // The launching intent's AutoPlayTrack extra makes the screen play track 2 without a tap.
        launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()).putExtra("AutoPlayTrack", 2));
        assertPlaying(2, "High Tone");
    }

    @Test
    public void playForAPlaylistTheServiceLacksLoadsItThenPlaysTheTrack() throws Exception {
        launch();
        String id = service.getPlaylist().id;
        // The service now lacks a playlist; the PLAY intent names the playlist's id and carries a
        // PendingIntent for the load intent, which loads it before track 1 plays.
        service.setPlaylist(null);
        Intent load = Audio548685_PlaylistManager.createLoadIntent(host.app, "Audio548685_playlist.json");
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYLIST_ID", id)
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        host.idle();
        assertPlaying(1, "Middle Tone");
    }
}
