package com.alromex.newalbum;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist on a MediaPlayer: asset tracks from the playlist's asset folder,
 * remote ones streamed from their uri. It shares the Playlist instance with the screen (current
 * index, modes and state), reports every change as a local broadcast and keeps a notification
 * while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.alromex.newalbum.audio.action.";
    private static final String BROADCAST_PREFIX = "com.alromex.newalbum.broadcast.";
    private static final String EXTRA_PREFIX = "com.alromex.newalbum.extra.";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, which playlistLoaded and playlistExpanded hand their playlist to. */
    private static AudioService running;

    /** Consecutive tracks that failed; reset by a track that plays and by the screen. */
    int errorCount;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /** The track the player holds, which stays the current one while the playlist is swapped. */
    private AudioItem item;
    private boolean streaming;
    private boolean stopAfterCurrent;
    /** The playlist id and track that a PLAY intent asked for while its playlist was loading. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /** A playlist that the playlist manager loaded; called on its worker thread. */
    static void playlistLoaded(final Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist that the playlist manager expanded from the resources; called on its worker thread. */
    static void playlistExpanded(final Playlist playlist) {
        handOver(playlist);
    }

    /** The shared playlist is only touched on the main thread, so the hand-over is posted there. */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null && playlist != null) {
                    running.takePlaylist(playlist);
                }
            }
        });
    }

    /**
     * Plays the track that a PLAY intent asked for once its playlist has come; otherwise a
     * playlist that matches the one being played replaces it, keeping the current track.
     */
    private void takePlaylist(Playlist loaded) {
        if (this.pendingPlaylistId != null && this.pendingPlaylistId.equals(loaded.id)) {
            this.pendingPlaylistId = null;
            setPlaylist(loaded);
            play(this.pendingTrackIndex);
        } else if (this.playlist != null && this.playlist.matches(loaded)) {
            int index = this.item == null ? -1 : loaded.items.indexOf(this.item);
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            setPlaylist(loaded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            if (this.state == PlaybackState.Playing) {
                this.player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (this.playlist != null) {
                this.playlist.previous();
                play(this.playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (this.playlist != null && this.playlist.next(Playlist.Advance.MANUAL)) {
                play(this.playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY intent for another playlist than the one held asks the playlist manager to load it
     * (PLAYLIST_LOAD_INTENT); the track is played when playlistLoaded brings it. The paused
     * current track resumes; any other track starts from the beginning.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        if (playlistId != null && loadIntent != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            this.pendingPlaylistId = playlistId;
            this.pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                this.pendingPlaylistId = null;
            }
            return;
        }
        if (this.playlist == null) {
            return;
        }
        if (index == -1) {
            index = this.playlist.getCurrentIndex();
        }
        boolean sameTrack = this.item != null && AudioItem.isSame(this.item, this.playlist.getItem(index));
        if (sameTrack && this.state == PlaybackState.Paused) {
            this.playlist.setCurrentIndex(index);
            this.player.start();
            setState(PlaybackState.Playing);
        } else if (!sameTrack || this.state == PlaybackState.Stopped) {
            play(index);
        }
    }

    /** Prepares the track at the index, or the first in play order when the index is not valid. */
    private void play(int index) {
        if (!this.playlist.isValidIndex(index)) {
            this.playlist.setCurrentIndex(-1);
            if (!this.playlist.next(Playlist.Advance.MANUAL)) {
                return;
            }
            index = this.playlist.getCurrentIndex();
        }
        releasePlayer();
        this.playlist.setCurrentIndex(index);
        this.item = this.playlist.getItem(index);
        this.streaming = this.item.isRemote();
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlaybackState.Preparing);
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnSeekCompleteListener(this);
        try {
            if (this.item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(this.playlist.folder + "/" + this.item.uri);
                this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                this.player.setDataSource(this.item.uri);
            }
            this.player.prepareAsync();
        } catch (Exception e) {
            onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        releasePlayer();
        this.stopAfterCurrent = false;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.errorCount = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track playback goes on by the repeat mode and shuffle order. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (!this.stopAfterCurrent && this.playlist != null && this.playlist.next(Playlist.Advance.AUTOMATIC)) {
            play(this.playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * Reports the track that cannot be played and skips to the next one; after as many
     * consecutive errors as the playlist has tracks it stops instead of looping over them.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        this.errorCount++;
        String message = getString(R.string.playback_error, getNowPlayingText());
        if (this.errorCount < this.playlist.size() && !this.stopAfterCurrent && this.playlist.next(Playlist.Advance.MANUAL)) {
            broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
            play(this.playlist.getCurrentIndex());
        } else {
            stop();
            broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", mediaPlayer.getCurrentPosition()));
    }

    /**
     * Every change is broadcast and kept in the playlist, whose row marker follows it. The
     * notification shows while the track plays.
     */
    private void setState(PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.state = state;
        }
        if (state == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (state != PlaybackState.Preparing) {
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", state.name()));
    }

    /** The now-playing text; a tap opens the screen. */
    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, Audio548685.class).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.Audio548685_activity_title))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        this.broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** The shared playlist; its state follows the service's. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = this.state;
        }
    }

    void setStopAfterCurrent(boolean stopAfterCurrent) {
        this.stopAfterCurrent = stopAfterCurrent;
    }

    PlaybackState getState() {
        return state;
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /** Seeks the prepared track; POSITION_CHANGED follows when the seek completes. */
    void seekTo(int ms) {
        if (isPrepared()) {
            this.player.seekTo(ms);
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.Mode getPlaylistMode() {
        return playlist != null ? playlist.mode : Playlist.Mode.SEQUENTIAL;
    }

    AudioItem getCurrentItem() {
        return item;
    }

    /** The position in the prepared track in ms, -1 when none is prepared. */
    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length of the prepared track in ms, -1 when unknown. */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True while the track comes from a remote uri. */
    boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    /** The current track's title, its uri when it has none, or "" before any track. */
    String getNowPlayingText() {
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }
}
