package com.alromex.newalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the tracks of a playlist. (Skeleton: issue 4 writes the player.) */
public class AudioService extends Service {
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    int errorCount;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;

    static void playlistLoaded(Playlist playlist) {
    }

    static void playlistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setStopAfterCurrent(boolean stopAfterCurrent) {
    }

    PlaybackState getState() {
        return state;
    }

    String getPlayAction() {
        return "com.alromex.newalbum.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.alromex.newalbum.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.alromex.newalbum.audio.action.STOP";
    }

    String getPreviousAction() {
        return "com.alromex.newalbum.audio.action.PREVIOUS";
    }

    String getNextAction() {
        return "com.alromex.newalbum.audio.action.NEXT";
    }

    void seekTo(int ms) {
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
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    int getCurrentPosition() {
        return -1;
    }

    int getDuration() {
        return -1;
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

    boolean isStreaming() {
        return false;
    }

    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
    }
}
