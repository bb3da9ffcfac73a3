/*
 * Runs a music player screen: a list of tracks with play, pause, stop, previous, next, seek,
 * shuffle and repeat controls, plus a context menu for each track. Playback is handed to
 * AudioService and cached copies to AudioCacheService. onStart binds both services and registers
 * three local broadcast receivers that feed service events back into the views, and onStop
 * releases all of them. The playlist comes either straight from string-array resources or, when it
 * is expandable, from the Audio548685_PlaylistManager service, which answers with broadcasts.
 * Controls reflect the service only while its playlist matches the activity's, and shuffle and
 * repeat choices persist in SharedPreferences.
 */
package com.alromex.newalbum;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for every transport button and both listener interfaces of
 * PlaylistAdapter. The adapter that refreshAdapter creates reports row selection through
 * onTrackSelected and row menus through onTrackContextMenu.
 */
public class Audio548685 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Shared by all instances and created once in the static initializer. isParentReachable asks
     * it whether the parent screen can be reached, passing the string material.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Position of this class in the activity_000_classes array, or -1 until onCreate finds it.
     * Both share actions pass it to ActivityNames.getTitle to build their fallback text.
     */
    int activityIndex;
    /**
     * alarmSoundEnabled, notificationSoundEnabled, ringtoneEnabled and shareEnabled start true in
     * the constructor. onTrackContextMenu adds an entry only for each enabled option, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean alarmSoundEnabled;
    /**
     * Background color for the music_controls layout. It is set only when onToolbarSwatchReady
     * receives a value other than -1.
     */
    private int toolbarColor;
    /**
     * accentColor tints play, pause, previous, next, the track title, both times, and an active
     * shuffle or repeat indicator. iconColor tints inactive indicators. Both start from the same
     * constant in the constructor and are replaced by applyThemeColor.
     */
    private int accentColor;
    private int iconColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Whether the refresh menu item should exist. It is true for expandable playlists and is kept
     * across recreation under NeedRefreshAction, so onCreateOptionsMenu knows whether to keep or
     * remove the item.
     */
    private boolean needRefresh;
    /**
     * Menu item whose action view is swapped for a ProgressBar while the manager expands the
     * playlist. It is null before the menu is built and when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed. startRefreshProgress sets
     * it only when there is no item, and onCreateOptionsMenu replays it once the item is found. It
     * is saved under StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    private boolean shareEnabled;
    /**
     * onCreateOptionsMenu reads this flag to decide whether the share item stays, shown always as
     * a toolbar action with the share icon, or is removed from the menu.
     */
    private boolean shuffleMenuEnabled;
    private boolean ringtoneEnabled;
    /**
     * Background pass that reconciles cache records with storage. onStop cancels it with
     * interruption and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean notificationSoundEnabled;
    private static boolean flagEnabled;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it and onPrepareDialog reapplies it after the description is set. It is reset to 0 whenever
     * new track info is shown.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it survives
     * recreation under StatusText. Several handlers compare it with the no_track string to decide
     * whether to overwrite the title.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable says the list is managed by Audio548685_PlaylistManager. In
     * that case onStop saves the playlist, and onRestart reloads or re-expands it depending on the
     * manager's stored status.
     */
    private boolean playlistExpandable;
    /**
     * Cached lookup of the track_title view. onStop and playTrackAt clear it, and a null value
     * also makes updateControls take the title from the service again.
     */
    private TextView trackTitleView;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Its maximum is the service's duration and its progress is the service's current position, in
     * the units those methods return. onStop drops the reference and updateControls looks it up
     * again.
     */
    private SeekBar seekBar;

    /**
     * pendingRequestCode values 1, 2 and 3 stand for ringtone, notification sound and alarm sound;
     * pendingRequestIndex is the playlist position, and -1 in either means nothing is pending.
     * Together they carry a request across the write-settings screen, the storage-permission
     * dialog and the system permission prompt. The dialog cancel paths, a refusal in
     * onActivityResult and onRequestPermissionsResult all reset both.
     */
    private int pendingRequestCode;
    private int pendingRequestIndex;
    /**
     * Read from PodcastPreferences on each onStart. The intents built in this class still pass
     * PLAYER_TYPE 0 directly.
     */
    private PlayerType playerType;
    /**
     * A single Toast that showToast reuses, changing its text and showing it again for each
     * shuffle or repeat message.
     */
    private Toast toast;

    private AudioService audioService;
    /**
     * serviceBound becomes true in the connection callback. serviceBinding is set as soon as a
     * bind is requested, so onStart does not bind again while a connection is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Taken from the binder when the cache service connects and kept after it disconnects. Cache
     * actions call it directly when it is set, and otherwise start AudioCacheService with an
     * intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * autoPlayPending asks for track 0, and autoPlayTrack holds the AutoPlayTrack index from the
     * launch intent. Whichever of refreshAdapter and the audio connection callback first has both
     * a playlist and a service consumes them, resetting them to false and -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack;

    /**
     * Created by the constructor, so it posts to the thread that built the activity. Track info
     * results pass through it before they touch any dialog.
     */
    private final Handler uiHandler;
    /**
     * Visibility that the next blink tick gives the current-time view; it flips after each tick.
     */
    private boolean blinkVisible;
    /**
     * Wraps the blink tick together with a Handler, a delay and a running flag. startBlinking
     * posts the tick only when it is not already running, and stopBlinking removes it and clears
     * the flag.
     */
    private BlinkHandler blinkHandler;
    /**
     * Progress ticker: copies the service position into the seek bar and time text, then reposts
     * itself on the seek bar one second later while the service is still playing. updateControls
     * starts it.
     */
    private Runnable progressRunnable;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation;
    /**
     * True while the track info dialog (id 2) should be on screen. onPrepareDialog fills that
     * dialog only when this is set, and it is saved under ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * Contents of the track info dialog, filled by fillTrackInfo or by the metadata listener. They
     * are saved in the instance state under the TrackInfo keys, so a recreated dialog shows the
     * same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * GettingTrackInfo so a recreated activity can run the fetch again from onPrepareDialog, and
     * it is cleared when results arrive or the dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewBadHtml: a live stream whose URI equals it skips the statistics fetch.
     * It is kept in the bundle under LastBad7Html, and it is volatile so reads on any thread see
     * the latest write.
     */
    volatile String lastBadHtml;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configurationChanging;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Built in the constructor because they need the outer instance. onStart binds with them and
     * onStop unbinds them.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    static {
        // Runs once when the class loads, so one checker is shared by every instance.
        Audio548685.parentChecker = new AndromoActivity.ParentChecker();
        Audio548685.flagEnabled = true;
    }


    /**
     * Seeds the -1 sentinels for the pending permission request, the activity index, the rotation
     * and the auto-play track, and enables every context-menu sound and share option. It also
     * builds the callbacks that capture this instance. accentColor and iconColor start from one
     * constant until applyThemeColor in onCreate replaces them.
     */
    public Audio548685() {
        this.activityIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.iconColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationSoundEnabled = true;
        this.alarmSoundEnabled = true;
        this.shareEnabled = true;
        this.shuffleMenuEnabled = true;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            // Runs once a bind from onStart or playTrackAt succeeds. It refreshes the controls and
            // restarts the blink if the service is paused on this playlist. It then reconciles
            // playlists: an empty service gets this activity's list, a matching one is adopted,
            // and a different one is left in place unless the queued auto-play below replaces it.
            // An explicit auto-play track index wins over the start-from-zero request.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // audioService is checked for null before each use below.
                Audio548685.this.audioService = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
                Audio548685.this.serviceBound = true;
                Audio548685.this.updateControls();
                Audio548685.logSeekBarMissing();
                if (Audio548685.this.audioService != null && Audio548685.this.isPlaylistPlaying() && Audio548685.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio548685.this.startBlinking();
                }
                if (Audio548685.this.playlist != null && Audio548685.this.audioService != null) {
                    final Playlist servicePlaylist = Audio548685.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this activity's list.
                    // Stop-after-current receives isCacheSyncEnabled(), which always returns
                    // false.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio548685.this.audioService.setPlaylist(Audio548685.this.playlist);
                        Audio548685.this.audioService.errorCount = 0;
                        Audio548685.this.audioService.setStopAfterCurrent(Audio548685.isCacheSyncEnabled());
                    } else if (Audio548685.this.playlist.matches(servicePlaylist)) {
                        // From here the activity and the adapter work on the playlist object that
                        // the service returned, not on the one loaded here.
                        Audio548685.this.playlist = servicePlaylist;
                        Audio548685.this.audioService.errorCount = 0;
                        Audio548685.this.audioService.setStopAfterCurrent(Audio548685.isCacheSyncEnabled());
                        Audio548685.isCacheSyncEnabled();
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio548685.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    Audio548685.isCacheSyncEnabled();
                    // Auto-play waits until both the playlist and the service exist. Consuming it
                    // here resets the fields, so refreshAdapter does not start the same track
                    // again.
                    if (Audio548685.this.autoPlayTrack >= 0) {
                        Audio548685.this.playTrackAt(Audio548685.this.autoPlayTrack);
                        Audio548685.this.autoPlayTrack = -1;
                        Audio548685.this.autoPlayPending = false;
                    } else if (Audio548685.this.autoPlayPending) {
                        Audio548685.this.playTrackAt(0);
                        Audio548685.this.autoPlayPending = false;
                    }
                }
                // The indicators are redrawn from the persisted modes, not from the service.
                Audio548685.this.updateModeIndicators();
            }

            // Only the bound flag is cleared. audioService keeps pointing at the old service
            // object until onDestroy sets it to null, so code that tests audioService alone may
            // still reach it.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio548685.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            // Makes the shared cache file the open one. With no map loaded it simply opens that
            // file. If an unnamed file is open, it opens the shared file with true; if a named
            // file is open, that file's map is first registered and saved under its own name. This
            // activity's own cache file is then handed to AudioCacheLoader for merging, unless it
            // was recorded as not found or is already the current file.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio548685.this.audioCacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
                Audio548685.this.cacheServiceBound = true;
                final AudioCacheService cacheService = Audio548685.this.audioCacheService;
                if ("audio_cache.dat".length() > 0) {
                    if (cacheService.cacheMap == null) {
                        cacheService.openCache("audio_cache.dat", false);
                    } else if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.openCache("audio_cache.dat", true);
                        } else {
                            // Registering and saving before the switch keeps the old file's
                            // entries under its own name.
                            AudioCacheService.registerMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.openCache("audio_cache.dat", false);
                        }
                    }
                }
                final AudioCacheService activityCacheService = Audio548685.this.audioCacheService;
                if ("Audio548685_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(activityCacheService, "Audio548685_cache.dat") && !"Audio548685_cache.dat".equals(activityCacheService.currentFilename)) {
                    // Started through the cache service's own context, with the file name and
                    // MERGE_AND_DELETE set to true.
                    final Intent intent = new Intent(activityCacheService, AudioCacheLoader.class);
                    intent.putExtra("com.alromex.newalbum.extra.FILENAME", "Audio548685_cache.dat");
                    intent.putExtra("com.alromex.newalbum.extra.MERGE_AND_DELETE", true);
                    activityCacheService.startService(intent);
                }
                Audio548685.isCacheSyncEnabled();
            }

            // Clears the bound flag and any pending cache action. audioCacheService keeps its last
            // value, so cachedFileExists and the context menu still use it until the next
            // connection replaces it.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio548685.this.cacheServiceBound = false;
                Audio548685.this.pendingCacheAction = null;
                Audio548685.isCacheSyncEnabled();
            }
        };
        this.blinkHandler = new BlinkHandler(new Runnable() {
            // Blink tick that alternates the current-time view between visible and invisible.
            // Example: with blinkVisible false the view is hidden and the flag becomes true, so
            // the next tick shows it again. It does nothing before currentTimeView has been looked
            // up.
            @Override
            public final void run() {
                if (Audio548685.this.currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    if (Audio548685.this.blinkVisible) {
                        textView = Audio548685.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        textView = Audio548685.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    Audio548685.this.blinkVisible = !Audio548685.this.blinkVisible;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            // Skips everything when there is no service. A position of -1 means the service
            // reports none, so the text falls back to 0:00. The repost happens only while
            // isPlaying is true, which ends the loop after a pause or stop; a missing seek bar
            // after onStop ends it too.
            @Override
            public final void run() {
                if (Audio548685.this.audioService != null) {
                    if (Audio548685.this.seekBar != null) {
                        final int position = Audio548685.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio548685.this.seekBar.setProgress(position);
                            Audio548685.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Audio548685.this.seekBar.setProgress(position);
                            Audio548685.this.setCurrentTimeText("0:00");
                        }
                        if (Audio548685.this.audioService.isPlaying()) {
                            Audio548685.this.seekBar.postDelayed(Audio548685.this.progressRunnable, 1000L);
                        }
                    } else {
                        Audio548685.logSeekBarMissing();
                    }
                }
            }
        };
    }

    private static boolean isControlsUpdateNeeded() {
        return true;
    }

    private static boolean logSeekBarMissing() {
        return false;
    }

    private static boolean isNowPlayingUpdateNeeded() {
        return true;
    }

    /**
     * Always returns false. onServiceConnected passes the result to setStopAfterCurrent when it
     * hands a playlist to the service.
     */
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Builds the text shared for a track: the title, then any non-empty artist, album and year in
     * parentheses, then the URI when the item allows sharing it. Without a title, the URI alone is
     * used. Example: title Song, no artist, album Live and year 1999 give Song (Live, 1999). A
     * null item, or one with neither title nor URI, yields an empty string.
     */
    private String describeItem(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String string;
                // The separators depend on which parts exist. Artist and year give Song (Art,
                // 1999), while a year alone gives Song (1999) with no comma.
                if (hasArtist || hasAlbum || hasYear) {
                    String s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        string = s;
                        if (hasYear) {
                            string = s + ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        string = s;
                        if (hasYear) {
                            string = s + ", " + year;
                        }
                    } else {
                        string = s;
                        if (hasYear) {
                            string = s + year;
                        }
                    }
                    string = string + ")";
                } else {
                    string = title;
                }
                String s2 = string;
                // shouldShareUrl decides whether the URI is appended, after a space when there is
                // text before it.
                if (audioItem.shouldShareUrl()) {
                    if (string.length() > 0) {
                        s2 = string + " ";
                    }
                    s2 += audioItem.uri;
                }
                description = s2;
            } else {
                // Untitled items fall back to their URI, so it is never appended a second time.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // The result is wrapped in the listening_to format string; an empty description stays
        // empty, so callers fall back to the activity title.
        return description.length() > 0 ? this.getString(R.string.listening_to, description) : description;
    }

    /**
     * Second step of setting a track as a sound, run once WRITE_SETTINGS is available. It stores
     * the request, then asks for permission to write external storage. If a rationale is due it
     * shows the explanation dialog first; otherwise it prompts at once, passing the request code
     * so onRequestPermissionsResult can map the answer back. When the permission is already held
     * it calls setAsSound straight away and clears the pending values.
     */
    private void requestWritePermission(final int pendingRequestCode, final int pendingRequestIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestIndex = pendingRequestIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Positive goes on to the system prompt with the stored code. Negative and
                        // any other button abandon the request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio548685.this.pendingRequestCode = -1;
                                Audio548685.this.pendingRequestIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio548685.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio548685.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio548685.this.pendingRequestCode = -1;
                                Audio548685.this.pendingRequestIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio548685.this.pendingRequestCode = -1;
                        Audio548685.this.pendingRequestIndex = -1;
                    }
                });
            } else {
                // The pending values stay set. onRequestPermissionsResult reads the index and then
                // resets them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
            }
            return;
        }
        // The codes map to RingtoneManager types: 1 is ringtone, 2 notification and 3 alarm. Any
        // other code only clears the pending values.
        switch (pendingRequestCode) {
            case 1: {
                this.setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Asks Audio548685_PlaylistManager to load the saved playlist JSON, passing an age limit in
     * milliseconds as MAX_AGE_MILLISECS. The outcome arrives later in PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(final long maxAge) {
        final Intent intent = new Intent("com.alromex.newalbum.Audio548685.PlaylistManager.action.LOAD", null, this, Audio548685_PlaylistManager.class);
        intent.putExtra("com.alromex.newalbum.PlaylistManager.extra.FILENAME", "Audio548685_playlist.json");
        intent.putExtra("com.alromex.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Prepares the track info dialog text from an item and optional stream statistics. With
     * statistics, the title gains the current song, and the statistics text lists online status,
     * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are always cleared here, because only the metadata listener in onPrepareDialog fills
     * them.
     */
    private void fillTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        String shoutcast;
        // Compared by identity with the object ShoutcastInfo.empty() returns, so only that object
        // counts as no statistics.
        if (info != null && info != ShoutcastInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            // Example: title Radio and current song Tune give Radio, two line separators, then
            // Tune. An empty current song leaves just Radio.
            this.trackInfoTitle = info.getCurrentSong().length() > 0 ? item.title + separator + separator + info.getCurrentSong() : item.title;
            // A status of 0 reads as offline, and any other value as online.
            shoutcast = this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                    + this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Tints the shuffle indicator. SEQUENTIAL resets the shuffle icon and uses iconColor, SHUFFLE
     * keeps the current drawable and uses accentColor, and any other mode resets the icon with
     * iconColor. If the layout has no indicator, nothing happens.
     */
    private void updateShuffleIndicator(final Playlist.Mode mode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turns shuffle on or off for both playlists, persists the choice and may show a toast.
     * SHUFFLE reshuffles the activity playlist. The service playlist reuses the activity's order
     * when it has no items or the same number of entries, and otherwise reshuffles on its own.
     */
    private void setPlaylistMode(final Playlist.Mode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.mode = mode;
            if (mode == Playlist.Mode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.mode = mode;
            if (mode == Playlist.Mode.SHUFFLE) {
                boolean copied = false;
                final Playlist current = this.playlist;
                // Reuse the activity's shuffle order when it fits the service playlist
                if (current != null && current.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || current.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // Example: an activity order of size 5 and 5 service items copy the order, so
                    // both follow the same sequence. 5 against 7 items falls through to a fresh
                    // shuffle.
                    servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);
        // commit writes the preference before returning, so later loadShuffleMode calls read the
        // new mode.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so only the shuffle button shows a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Repeat indicator: OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one
     * icon in accentColor, and ALL_TRACKS the plain icon in accentColor. Any other value resets to
     * the plain icon in iconColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The accentColor filter set after the switch replaces this colorPrimary
                    // filter.
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity playlist, redraws the indicator,
     * stores the mode under REPEAT_MODE, and shows a toast when given a message. The service is
     * told even when it is playing another playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    // The same click listener serves the positive and the cancel button
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // The click listener tells the buttons apart by the which argument. The cancel listener
        // handles a back press or an outside tap, where no button is pressed.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when a cache service is known, the name is non-empty, and a file exists at the
     * service's cache path for it. CacheSyncTask calls this off the UI thread.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. Example: with lastBadHtml null, any
     * non-null URI returns true; a null URI always returns false.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the activity's
     * playlist differs field by field from the service's, the service's list must match the new
     * one or the method returns; the current track is then found in the new list and set as its
     * index. The service's playback state is copied across, and the new list replaces the
     * service's playlist with the error count reset. If the service has no playlist, the new one
     * is still set.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                final Playlist current = this.playlist;
                boolean same = true;
                // Callers assign the new list to this.playlist before calling, so this compares
                // that list with the service's. A null activity playlist counts as different.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.source, current.source) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.owner, current.owner) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.mode, current.mode) || !ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.version, current.version)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the new list is searched with equals, then by URI
                    // ignoring case. Example: the service index is -1 while it plays B, and B sits
                    // at position 2 of the new list, so 2 is set.
                    int index = servicePlaylist.getCurrentIndex();
                    // Locate the service's current track in the new playlist
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                final String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A result of -1, or one out of range, leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so the new list reports the service's current playback state.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Returns audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called when the service stops. It zeroes the bar, looking it up again because onStop drops
     * it, and resets the time text.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Posts the blink tick once, after the handler's interval. The running flag stops posts from
     * stacking when several events ask to blink.
     */
    private void startBlinking() {
        if (this.blinkHandler != null) {
            final BlinkHandler blink = this.blinkHandler;
            if (!blink.running) {
                blink.handler.postDelayed(blink.runnable, blink.interval);
                blink.running = true;
            }
        }
    }

    /**
     * Redraws both indicators from the persisted modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.loadShuffleMode());
        this.updateRepeatIndicator(this.loadRepeatMode());
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. The group id names the action (6 track info, 1 ringtone, 2
     * notification sound, 3 alarm, 4 share), and the item id carries the row position that
     * onContextItemSelected reads back. Nothing is added for an invalid position, and the ringtone
     * entry also needs a phone radio.
     */
    @Override
    public final void onTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header uses a
                // generic title.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.isCellularPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio548685_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate searches to set activityIndex.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio548685.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from the write-settings screen that requestSettingsPermission opens. If the
     * app may now write settings and a request is pending, the flow continues with the
     * storage-permission step; otherwise the pending request is dropped. The superclass still
     * receives every result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestIndex != -1) {
                    this.requestWritePermission(this.pendingRequestCode, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons by view id. Play pushes this activity's playlist into the
     * service before asking it to play the current index, so pressing play always switches the
     * service to this list. Previous and next go through the service only while it plays this
     * list; otherwise they just move the local index. Shuffle toggles from the persisted mode, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }
                    // Without a playlist the index defaults to 0, and PLAYER_TYPE 0 is always
                    // sent.
                    intent.putExtra("com.alromex.newalbum.extra.TRACK_INDEX", index);
                    intent.putExtra("com.alromex.newalbum.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                // Moving the local index only redraws the list; nothing plays until play is
                // pressed.
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.Advance.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                if (id == R.id.indicator_shuffle) {
                    if (this.loadShuffleMode() == Playlist.Mode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.Mode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setPlaylistMode(Playlist.Mode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id != R.id.indicator_repeat) {
                    return;
                }
                // The cycle starts from the persisted mode, not from the playlist field, so it
                // follows what the indicator shows.
                switch (this.loadRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Runs the context menu action chosen for a row: the group id picks the action and the item id
     * is the playlist position. Groups 1 to 3 first secure WRITE_SETTINGS, then storage
     * permission, and end in setAsSound. Group 4 shares and group 6 opens the progress dialog that
     * starts a track info fetch. Groups 11 to 19 download, play, pause, stop, rewind and delete
     * cached copies. A listed group whose checks fail still returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An id of -1 is left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingTrackInfoItem = item;
                    // showDialog(3) brings up the progress dialog, and onPrepareDialog for id 3
                    // starts the fetch for pendingTrackInfoItem.
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.ringtoneEnabled) {
                    // With WRITE_SETTINGS already granted, the flow moves to the
                    // storage-permission step. Otherwise the settings dialog comes first, and
                    // onActivityResult resumes the flow.
                    if (this.canWriteSettings()) {
                        this.requestWritePermission(1, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWritePermission(2, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWritePermission(3, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String description = this.describeItem(item);
                            // An empty description falls back to listening to the activity's own
                            // title.
                            final String text = description.length() == 0
                                    ? this.getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator.
                        // The platform reuses a PendingIntent only when both the intent and the
                        // request code match.
                        final int requestCode = RequestCodeGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        // Download-then-play for a remote, non-live item. The PLAY intent names
                        // the track, the playlist id, the manager action prefix and the title, and
                        // carries a second PendingIntent wrapping the manager's load intent for
                        // Audio548685_playlist.json.
                        final Intent playIntent = new Intent("com.alromex.newalbum.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.alromex.newalbum.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.alromex.newalbum.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.alromex.newalbum.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.alromex.newalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio548685_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.alromex.newalbum.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio548685_PlaylistManager.createLoadIntent(this, "Audio548685_playlist.json");
                        playIntent.putExtra("com.alromex.newalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent can be obtained, the user is told the audio service
                        // could not start.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A known cache service downloads directly. Otherwise a DOWNLOAD intent
                        // carrying AUTOPLAY true and the play PendingIntent starts
                        // AudioCacheService.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, true, service);
                        } else {
                            final Intent downloadIntent = new Intent("com.alromex.newalbum.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.alromex.newalbum.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.alromex.newalbum.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.alromex.newalbum.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }
                        buildEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Queues a download without playback; live streams and items that are not remote are
            // skipped.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.alromex.newalbum.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.alromex.newalbum.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.alromex.newalbum.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancels a download only while the cache map reports it QUEUED or DOWNLOADING. It
            // sends FileDownloader a CANCEL intent with the URI, the current time and the open
            // cache file name, and needs a known cache service.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        final AudioCacheService cacheService = this.audioCacheService;
                        final String uri = item.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            final CacheItem.CacheItemStatus status = cacheService.cacheMap.getStatus(uri);
                            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                                final Intent cancelIntent = new Intent("com.alromex.newalbum.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.alromex.newalbum.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.alromex.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.alromex.newalbum.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            // Both ids simply play the row.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                buildEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track. Both first reset the error count and clear stop-after-current.
            case 16: {
                if (this.audioService != null && this.playlist != null && (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                    this.audioService.errorCount = 0;
                    this.audioService.setStopAfterCurrent(false);
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                    this.audioService.errorCount = 0;
                    this.audioService.setStopAfterCurrent(false);
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                    return true;
                }
                break;
            }
            // Rewinds the row. If it is the service's current track, the player seeks to 0 and the
            // cache's stored position is zeroed; otherwise only the stored position is zeroed,
            // which needs the cache service. The list is redrawn when anything was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setStopAfterCurrent(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getTrackUri(itemId), 0);
                        }
                        reset = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getTrackUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the known service, or with a DELETE intent when
            // there is none.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.alromex.newalbum.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.alromex.newalbum.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Reached by a listed group whose checks failed; the selection is still reported as
        // handled.
        return true;
    }

    /**
     * Sets up the screen: inflates the controls, wires the buttons, builds the list, finds
     * activityIndex, restores saved state, reads the auto-play track, then obtains a playlist.
     * Services are not bound here but in onStart. The playlist built or requested now therefore
     * meets the service later, in onServiceConnected or in refreshAdapter.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio548685_activity_title);
        // The music_controls stub is replaced by its layout. NO_ID leaves the inflated root with
        // the id it has in the layout, and a failed inflate hides the stub.
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Every control below reports its clicks to onClick, which tells them apart by view id.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton stopButton = this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = this.findViewById(R.id.recycler)).setHasFixedSize(true);
        // The layout manager is kept for scrolling to the saved position and to the current track.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Finds this class in the activity list by full name. Example: package com.alromex.newalbum
        // with entry Audio548685 matches com.alromex.newalbum.Audio548685. activityIndex stays -1
        // when no entry matches.
        if (this.activityIndex == -1) {
            final String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            final String name = this.getClass().getName();
            final String prefix = this.getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            this.activityIndex = index;
        }
        // hadTrackInfo ends up true when the dialog was showing, or a fetch was pending, at save
        // time. It makes the playlist load below use an age limit of 0.
        boolean hadTrackInfo;
        if (bundle != null) {
            hadTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hadTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                hadTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // A saved status is written back to the title at once.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            hadTrackInfo = false;
        }
        // AutoPlayTrack asks for a track index to start once a playlist and the service are both
        // ready; -1 means none.
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON, with an
        // age limit of 0 if track info was involved and otherwise 86400000 ms (24 hours). A fixed
        // playlist is instead built straight from the four string arrays with the persisted modes,
        // and shown.
        if (!Audio548685_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge;
                if (this.showingTrackInfo || hadTrackInfo) {
                    maxAge = 0L;
                }
                else {
                    maxAge = 86400000L;
                }
                this.startPlaylistLoad(maxAge);
            }
            else {
                // Path, source, type, modes and owner class are set before build. The four arrays
                // give each track's file, title, description and type.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio548685/playlist_991144_850642_548685";
                builder.source = Playlist.Builder.Source.RESOURCES;
                final Resources resources = this.getResources();
                builder.addTracks(resources.getStringArray(R.array.Audio548685_track_files), resources.getStringArray(R.array.Audio548685_track_titles), resources.getStringArray(R.array.Audio548685_track_descriptions), resources.getStringArray(R.array.Audio548685_track_types));
                builder.type = Playlist.Type.AUTOMATIC;
                builder.mode = this.loadShuffleMode();
                builder.repeatMode = this.loadRepeatMode();
                builder.ownerClass = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshAdapter();
            }
        }
        else {
            // The manager is already loading, for example after recreation, and its broadcast will
            // deliver the playlist. Without a bundle the expandable flags are recomputed here, and
            // an expansion in progress shows the spinner.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio548685_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColor to take the accent from the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * Id 2 is the track info dialog, created once with its inflated view kept in trackInfoView;
     * onPrepareDialog refills it each time. Id 3 is an indeterminate progress dialog shown while
     * metadata loads. Cancelling it stops a running fetch and removes the dialog, so a later
     * showDialog(3) builds a fresh one. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio548685.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio548685.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio548685.this.trackInfoTask != null) {
                            Audio548685.this.trackInfoTask.cancel(true);
                            Audio548685.this.trackInfoTask = null;
                            Audio548685.this.pendingTrackInfoItem = null;
                            Audio548685.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Inflates the options menu, then adjusts it. The share item stays as a toolbar action or is
     * removed. The refresh item stays only when needRefresh is set, and a spinner request that
     * arrived before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shuffleMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info fetch with interruption, then drops the pending item and the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu choices. Shuffle choices are applied without a toast but still reported
     * unhandled, so the superclass also sees them. Repeat choices count as handled only when a
     * playlist exists. Share builds its text from what the service plays, from the current row, or
     * from the activity title. Refresh saves the list position and re-expands the playlist through
     * the manager.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // handled is true when the selection was handled here. When it is false the superclass also
        // gets the chance to handle the selection.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.Mode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.Mode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            // Stop is sent even when the service is playing another list.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.goto_current_track: {
                // Scrolls to the service's current track while it plays this screen's playlist.
                if (this.isPlaylistPlaying() && this.playlist.isValidIndex(this.audioService.getPlaylist().getCurrentIndex())) {
                    this.layoutManager.scrollToPosition(this.audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // While the service has a prepared track, the text is its now-playing text,
                // skipped when empty or equal to the no_track placeholder. The URI is added when
                // the item allows sharing it.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Otherwise the current row of this screen's list is described, when there is
                    // one.
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text;
                // Empty text falls back to listening to the activity title found through
                // activityIndex.
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.refresh: {
                // Saving first keeps the list position, which refreshAdapter restores after the
                // expansion.
                this.savePlaybackState();
                this.loadPlaylistFromResources();
                buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
        }
        if (!handled && super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return handled;
    }

    /**
     * Persists the list position, the playback state and the current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configurationChanging = false;
    }

    /**
     * Fills dialogs before they appear. For id 2, each section (artist, album, year, stream
     * statistics, description) is shown with its heading and divider only when its text is
     * non-empty, and the title falls back to track_has_no_title. For id 3, the fetch for
     * pendingTrackInfoItem starts: live streams get stream statistics, asset tracks read metadata
     * from the asset file, and other tracks from their URI. Results are posted through uiHandler
     * before dialog 2 opens.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the flag is off or the view was never inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String text;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a Runnable posted to the scroll view,
                    // so it runs after this pass has set the text. It is restored only when there
                    // is a description.
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio548685.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                else {
                    return;
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
        }
        else {
            if (id != 3) {
                return;
            }
            final AudioItem item = this.pendingTrackInfoItem;
            // Without an item there is nothing to fetch, so the progress dialog is removed in a
            // posted Runnable rather than while it is being prepared.
            if (item == null) {
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio548685.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
            if (item.type.isLiveStream()) {
                // A live stream whose URI is not lastBadHtml gets its statistics fetched. The
                // listener reports back through the static accessors at the end of this class.
                if (this.isNewBadHtml(item.uri)) {
                    this.pendingTrackInfoItem = item;
                    final ShoutcastInfoTask.Listener listener = new Audio548685_StreamInfoListener(this, item);
                    final ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                    this.trackInfoTask = task;
                    task.execute(new String[] { item.uri });
                    return;
                }
                // A URI equal to lastBadHtml goes straight to the dialog with empty statistics.
                this.showTrackInfo(item, ShoutcastInfo.empty());
                return;
            }
            this.pendingTrackInfoItem = item;
            final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                // Receives file metadata. The results are applied on the UI thread through
                // uiHandler: the title falls back to the playlist title when the metadata has
                // none, the statistics text is cleared, and the dialog opens scrolled to the top.
                @Override
                public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
                    Audio548685.this.trackInfoTask = null;
                    Audio548685.this.pendingTrackInfoItem = null;
                    if (Audio548685.this.uiHandler != null) {
                        Audio548685.this.uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio548685.this.removeDialog(3);
                                Audio548685.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                Audio548685.this.trackInfoAlbum = album;
                                Audio548685.this.trackInfoArtist = artist;
                                Audio548685.this.trackInfoYear = year;
                                Audio548685.this.trackInfoShoutcast = "";
                                Audio548685.this.trackInfoDescription = item.description;
                                Audio548685.this.trackInfoScrollY = 0;
                                Audio548685.this.showingTrackInfo = true;
                                Audio548685.this.showDialog(2);
                            }
                        });
                    }
                }
            };
            // Asset tracks are read through a file descriptor for the asset path. With folder
            // music and URI a.mp3 the path is music/a.mp3; with a null or empty folder it is just
            // a.mp3.
            if (item.isAsset()) {
                final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                this.trackInfoTask = task;
                try {
                    final String uri = item.uri;
                    final String folder = this.playlist.folder;
                    final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    return;
                }
                catch (IOException ex) {
                    // If the asset cannot be opened, the dialog still opens with the playlist's
                    // own title and description.
                    ex.printStackTrace();
                    this.trackInfoTask = null;
                    this.pendingTrackInfoItem = null;
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio548685.this.removeDialog(3);
                                Audio548685.this.fillTrackInfo(item, ShoutcastInfo.empty());
                                Audio548685.this.trackInfoScrollY = 0;
                                Audio548685.this.showingTrackInfo = true;
                                Audio548685.this.showDialog(2);
                            }
                        });
                    }
                    return;
                }
            }
            // Other items are read from their URI.
            final UriTrackInfoTask task = new UriTrackInfoTask(listener);
            this.trackInfoTask = task;
            task.execute(new String[] { item.uri });
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the persisted modes; a missing menu
     * or entry is skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem shuffleChoice = shuffleMenu.findItem((this.loadShuffleMode() == Playlist.Mode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (this.loadRepeatMode()) {
                    case ONE_TRACK:
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage prompt raised by requestWritePermission. Codes 1 to 3 set the pending
     * row as ringtone, notification or alarm sound when the first result is granted. An empty
     * result array, as when the prompt is interrupted, does nothing. Pending values are cleared
     * after every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * When an expandable playlist's screen comes back from stopped, the manager's stored status
     * picks the next step. EXPANDED re-expands from resources, SAVED reloads with a 24-hour age
     * limit, and any other status leaves the list as it is. Ads are refreshed as well.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistLoadStatus status = Audio548685_PlaylistManager.readStatus(this);
            if (status == PlaylistLoadStatus.EXPANDED) {
                this.loadPlaylistFromResources();
            }
            else if (status == PlaylistLoadStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is going through a configuration change; onPause resets the
        // flag.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything that onCreate reads back, under matching keys: track info state and text,
     * the pending fetch item, lastBadHtml, the spinner and refresh flags, expandability and the
     * status text. Renaming a key means changing both methods.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is refreshed from the live view only while the dialog is showing, and
        // the field is updated too.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent and binds the cache service, then registers the
     * three local receivers. Each receiver is created only when null, and onStop sets it back to
     * null, so each start registers it once. The controls are updated at the end.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.alromex.newalbum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.alromex.newalbum.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.alromex.newalbum.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.alromex.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.alromex.newalbum.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.alromex.newalbum.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.alromex.newalbum.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.alromex.newalbum.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.alromex.newalbum.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.alromex.newalbum.Audio548685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.alromex.newalbum.Audio548685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.alromex.newalbum.Audio548685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.alromex.newalbum.Audio548685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.alromex.newalbum.Audio548685.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, and cancels the cache
     * sync. It then unbinds both services, unregisters the receivers, drops cached views and
     * removes the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio548685_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The views are dropped so they are looked up afresh after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int accent) {
        // -1 means no toolbar color. The accent is passed on unchanged, and -1 there makes
        // applyThemeColor use the toolbar theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Shared preference file for the shuffle and repeat modes. The list position uses
     * getPreferences, a separate file private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.alromex.newalbum.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf never returns null, so the playlist and
     * service fallbacks apply only when no preferences object is returned; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode stored = null;
        if (prefs != null) {
            stored = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode repeatMode;
        if ((repeatMode = stored) == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.Mode loadShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.Mode stored = null;
        if (prefs != null) {
            stored = Playlist.Mode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name()));
        }
        Playlist.Mode mode;
        if ((mode = stored) == null) {
            if (this.playlist != null) {
                mode = this.playlist.mode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            }
            else {
                mode = Playlist.Mode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible. With a
     * playlist it also stores the state name and current index. refreshAdapter scrolls back to
     * listIndex.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }
        int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (i == -1) {
            i = 0;
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit == null) {
            return;
        }
        edit.putInt("listIndex", i);
        if (this.playlist != null) {
            edit.putString("playerState", this.playlist.state.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        edit.commit();
    }

    /**
     * True when a service object is known and its playlist matches this screen's, whatever its
     * state: playing, paused and stopped all count.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Ends a stream statistics fetch by clearing the task and the pending item. Then, on the UI
     * thread, it removes the progress dialog, fills the dialog text, resets the scroll and shows
     * dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio548685.this.removeDialog(3);
                    Audio548685.this.fillTrackInfo(audioItem, shoutcastInfo);
                    Audio548685.this.trackInfoScrollY = 0;
                    Audio548685.this.showingTrackInfo = true;
                    Audio548685.this.showDialog(2);
                    Audio548685.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means there is no radio.
     */
    private boolean isCellularPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step of setting a track as a sound when WRITE_SETTINGS is missing: stores the request
     * and explains it in a dialog. Positive opens the system write-settings screen for this
     * package with request code 50, and onActivityResult handles the result. Any other answer
     * drops the request.
     */
    private void requestSettingsPermission(final int pendingRequestCode, final int pendingRequestIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestIndex = pendingRequestIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio548685.this.pendingRequestCode = -1;
                        Audio548685.this.pendingRequestIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.alromex.newalbum"));
                        Audio548685.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio548685.this.pendingRequestCode = -1;
                        Audio548685.this.pendingRequestIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio548685.this.pendingRequestCode = -1;
                Audio548685.this.pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty text. The Toast is created once with short duration, and its text is
     * replaced for each message.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and may be absent from the layout.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Chooses the control colors and applies them. An accent of -1 takes the toolbar theme's text
     * color when the theme attribute resolves; otherwise the current accent stays. iconColor
     * becomes the theme's secondary text color, given accentColor as its second argument, and
     * equals accentColor when the attribute does not resolve. Transport buttons, title and times
     * use accentColor, while shuffle and repeat use iconColor.
     */
    private void applyThemeColor(final int accent) {
        if (accent == -1) {
            final int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
            }
        }
        else {
            this.accentColor = accent;
        }
        this.iconColor = this.accentColor;
        final int iconThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (iconThemeId != 0) {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, iconThemeId), this.accentColor);
        }
        final ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        final TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        final ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Runs several checks before starting SetRingtoneService: external storage must be mounted, a
     * playlist present, the index valid and the track not a live stream, and a ringtone needs a
     * phone radio. Each failure shows its own toast. The service receives the item, the playlist
     * folder and the RingtoneManager type, and its results are broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(final int index, final int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(index)) {
                audioItem = this.playlist.getItem(index);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if (!this.isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.alromex.newalbum.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.alromex.newalbum.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.alromex.newalbum.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Display name for a RingtoneManager type. Any other type throws IllegalArgumentException;
     * setAsSound passes only the three handled types.
     */
    private String getSoundTypeName(final int n) {
        int n2;
        switch (n) {
            case RingtoneManager.TYPE_RINGTONE: {
                n2 = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                n2 = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                n2 = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
        }
        return this.getString(n2);
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The index is set on this.playlist, but the item is looked up through the adapter's playlist.
     * These two are the same object after the service playlist has been adopted. Nothing is sent
     * unless the adapter has an item at index and the service is connected.
     */
    private void playTrackAt(final int index) {
        // The index is set even when nothing is sent to the service.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem itemAt = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (itemAt != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setStopAfterCurrent(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.alromex.newalbum.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updateControls reload the title from the
            // service.
            this.trackTitleView = null;
            // If the service was not bound, the play intent doubles as the bind intent and the
            // connection callback updates the controls; otherwise they are updated now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateControls();
            }
        }
    }

    /**
     * Starts an expansion of the playlist from the four resource arrays by
     * Audio548685_PlaylistManager. A shell playlist with path, type, persisted modes and owner
     * class goes into the manager's static slot first, and the intent asks the manager to save the
     * result to the JSON file. The answer arrives in PlaylistManagerReceiver as PLAYLIST_EXPANDED
     * or ERROR, which removes the spinner started here.
     */
    private void loadPlaylistFromResources() {
        final Intent intent = new Intent("com.alromex.newalbum.Audio548685.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio548685_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio548685/playlist_991144_850642_548685";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.mode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio548685_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.alromex.newalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548685_track_files);
        intent.putExtra("com.alromex.newalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548685_track_titles);
        intent.putExtra("com.alromex.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548685_track_descriptions);
        intent.putExtra("com.alromex.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548685_track_types);
        intent.putExtra("com.alromex.newalbum.PlaylistManager.extra.FILENAME", "Audio548685_playlist.json");
        intent.putExtra("com.alromex.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Shows this.playlist. It creates the adapter once and afterwards only swaps its playlist,
     * restores the scroll position saved as listIndex, and runs a waiting auto-play if the service
     * is known. A requested track plays when the service is stopped, or paused on another
     * playlist. A playing service is not interrupted, and the request is consumed either way.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service, the auto-play stays queued for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean same = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                else if (this.audioService.isPaused() && !same) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean same = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    this.playTrackAt(0);
                }
                else if (this.audioService.isPaused() && !same) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private void setTrackTitle(final String statusText) {
        // The text is stored before the view is touched, so it is kept even when the view is
        // absent.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.alromex.newalbum.Audio548685.PlaylistManager.action.SAVE", null, this, Audio548685_PlaylistManager.class);
        intent.putExtra("com.alromex.newalbum.PlaylistManager.extra.FILENAME", "Audio548685_playlist.json");
        // The playlist travels through the manager's static current-playlist slot, and the intent
        // carries only the file name. The manager answers with PLAYLIST_SAVED.
        Audio548685_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Shows a ProgressBar in place of the refresh item. When the menu is not built yet, it leaves
     * refreshInProgress true so that onCreateOptionsMenu shows the spinner later.
     */
    private void startRefreshProgress() {
        boolean needRefresh = true;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new ProgressBar(this));
            needRefresh = false;
        }
        this.refreshInProgress = needRefresh;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. With no
     * service, or a service on another playlist, everything resets to 0:00 and no_track and
     * blinking stops. Otherwise a prepared track sets the bar's maximum to its duration, shows
     * position and total, starts the one-second ticker while playing, and installs a listener that
     * seeks when the user drags.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlaylistPlaying()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only when the title view was dropped, or the
                // status is unset or still no_track.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                final int duration = this.audioService.getDuration();
                String total;
                if (duration != -1) {
                    total = TimeFormatter.format(duration);
                }
                else {
                    total = "0:00";
                }
                this.setTotalTimeText(total);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // A user drag always moves the time text, but seeks the service only while it
                    // still plays this playlist. Progress changes made by code are ignored.
                    if (fromUser && Audio548685.this.audioService != null) {
                        if (Audio548685.this.isPlaylistPlaying()) {
                            Audio548685.this.audioService.seekTo(progress);
                        }
                        Audio548685.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only while playing and while the service plays this playlist; play shows
        // otherwise, so exactly one of the two is visible when both exist.
        final boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 (Android 6.0) there is no runtime check, so writing settings counts as
        // allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void stopBlinking() {
        // Does nothing until currentTimeView has been looked up. The time is left visible, so a
        // blink stopped mid-cycle does not keep it hidden.
        if (this.blinkHandler != null && this.currentTimeView != null) {
            final BlinkHandler blink = this.blinkHandler;
            blink.handler.removeCallbacks(blink.runnable);
            blink.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears both the spinner and any request for one that is still waiting for the menu.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.refreshInProgress = false;
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingCacheAction pendingCacheAction;

    // Accessors of the track info listeners (Audio548685_StreamInfoListener, _TrackInfoListener and
    // _ShowBasicTrackInfo)
    static void showTrackInfo(final Audio548685 activity, final AudioItem item, final ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    static void resetTrackInfoScroll(final Audio548685 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(final Audio548685 activity) {
        activity.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(final Audio548685 activity) {
        activity.pendingTrackInfoItem = null;
    }

    // Reconciles the cache state of each playlist item with the files on storage and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, because doInBackground reads it without a null check.
         */
        Audio548685 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and the pass changed a record.
         */
        @Override
        protected final void onPostExecute(final Object changed) {
            final Boolean result = (Boolean) changed;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs off the UI thread and walks this.playlist. Each cached record is checked against
         * storage: a downloaded entry whose file is gone, or whose storage is unavailable, loses
         * its cached flag, and a DOWNLOADED entry without the flag gains it or drops to NONE. With
         * a service known, QUEUED entries are re-queued when online, PLAYING or STREAMING entries
         * that are not current become STOPPED, and the current track takes its status from the
         * service. Returns whether any record changed.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts as available, since only file existence is
                // checked.
                final boolean storageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                final boolean connected = NetworkGuard.isConnected();
                if (this.activity.audioService != null) {
                    final boolean playing = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playing) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        final AudioItem item = this.activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        boolean isCurrent;
                        // URIs are normalized and compared ignoring case, so URIs that differ only
                        // in letter case still count as the same track.
                        if (currentItem != null && item.uri != null && currentItem.uri != null) {
                            isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        }
                        else {
                            isCurrent = false;
                        }
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setItemCached(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemCached(uri, true);
                                }
                                else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheItemStatus status = cacheItem.status;
                            // Stale queue entries go back to the download queue only while the
                            // network is up; live streams and items that are not remote are not
                            // downloaded.
                            if (connected && status == CacheItem.CacheItemStatus.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    this.activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                    && (!playing || !isCurrent)) {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's status follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. In any other state the item is left
                        // as it is and the loop moves on.
                        if (playing && isCurrent) {
                            final AudioCacheService cacheService;
                            final CacheItem.CacheItemStatus newStatus;
                            if (this.activity.audioService.isPlaying()) {
                                cacheService = this.activity.audioCacheService;
                                if (this.activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheItemStatus.STREAMING;
                                }
                                else {
                                    newStatus = CacheItem.CacheItemStatus.PLAYING;
                                }
                            }
                            else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                cacheService = this.activity.audioCacheService;
                                newStatus = CacheItem.CacheItemStatus.PAUSED;
                            }
                            cacheService.setItemStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service only the storage checks run.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        final AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemCached(uri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Audio548685.isCacheSyncEnabled();
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.alromex.newalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.alromex.newalbum.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's
     * current playlist, overwrite its modes with the persisted ones, sync it into the service,
     * show it and redraw the indicators. LOADED also saves the list and refreshes the controls,
     * while EXPANDED stops the spinner. PLAYLIST_NOT_LOADED falls back to expanding from
     * resources, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;
            if ("com.alromex.newalbum.Audio548685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is given the new list only if it has no playlist, or one matching
                // the list this activity held before the broadcast. updateService therefore stays
                // true only when there is a service.
                if (Audio548685.this.audioService == null
                        || Audio548685.this.audioService.getPlaylist() != null && !Audio548685.this.audioService.getPlaylist().matches(Audio548685.this.playlist)) {
                    updateService = false;
                }
                // The modes are read from preferences before the list is replaced, so the
                // persisted choice overrides whatever the loaded file held.
                final Playlist.RepeatMode repeatMode = Audio548685.this.loadRepeatMode();
                final Playlist.Mode mode = Audio548685.this.loadShuffleMode();
                final Playlist loaded = Audio548685_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio548685.this.playlist = loaded;
                    Audio548685.this.playlist.repeatMode = repeatMode;
                    Audio548685.this.playlist.mode = mode;
                    Audio548685.this.syncServicePlaylist(Audio548685.this.playlist);
                    Audio548685.this.refreshAdapter();
                    Audio548685.this.updateModeIndicators();
                    // The list is saved again right after the persisted modes have been applied to
                    // it.
                    Audio548685.this.savePlaylist();
                    if (updateService) {
                        Audio548685.this.audioService.setPlaylist(Audio548685.this.playlist);
                        Audio548685.this.audioService.errorCount = 0;
                    }
                    Audio548685.isControlsUpdateNeeded();
                    Audio548685.this.updateControls();
                    Audio548685.logSeekBarMissing();
                    if (Audio548685.this.audioService != null && Audio548685.this.isPlaylistPlaying()
                            && Audio548685.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio548685.this.startBlinking();
                    }
                    Audio548685.isCacheSyncEnabled();
                }
                return;
            }
            if ("com.alromex.newalbum.Audio548685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio548685.this.loadPlaylistFromResources();
                return;
            }
            // No save here, because the expansion intent already asked the manager to save after
            // expanding.
            if ("com.alromex.newalbum.Audio548685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio548685.this.audioService == null
                        || Audio548685.this.audioService.getPlaylist() != null && !Audio548685.this.audioService.getPlaylist().matches(Audio548685.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio548685.this.loadRepeatMode();
                final Playlist.Mode mode = Audio548685.this.loadShuffleMode();
                final Playlist loaded = Audio548685_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio548685.this.playlist = loaded;
                    Audio548685.this.playlist.repeatMode = repeatMode;
                    Audio548685.this.playlist.mode = mode;
                    Audio548685.this.syncServicePlaylist(Audio548685.this.playlist);
                    Audio548685.this.refreshAdapter();
                    Audio548685.this.updateModeIndicators();
                    if (updateService) {
                        Audio548685.this.audioService.setPlaylist(Audio548685.this.playlist);
                        Audio548685.this.audioService.errorCount = 0;
                    }
                    Audio548685.isCacheSyncEnabled();
                }
                Audio548685.this.stopRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, a missing STATUS extra is ignored,
            // ERROR_SAVING and ERROR_LOADING change nothing, and ERROR_EXPANDING removes the
            // spinner.
            if (!"com.alromex.newalbum.Audio548685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.alromex.newalbum.Audio548685.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.alromex.newalbum.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistLoadStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio548685.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Turns playback broadcasts into view updates, but only while the service plays this playlist;
     * events for another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio548685.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.alromex.newalbum.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.alromex.newalbum.extra.STATE");
                intent.getIntExtra("com.alromex.newalbum.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant. After any
                // state the list is redrawn so the rows reflect it.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the title and the pause button and zeroes the progress
                    // before the track starts.
                    case Preparing:
                        if (Audio548685.this.audioService != null) {
                            Audio548685.this.setTrackTitle(Audio548685.this.audioService.getNowPlayingText());
                        }
                        Audio548685.this.updatePlayPauseButtons(true);
                        Audio548685.this.stopBlinking();
                        if (Audio548685.this.seekBar != null) {
                            Audio548685.this.seekBar.setProgress(0);
                        }
                        Audio548685.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped zeroes the progress, shows play, and blanks the title unless it
                    // already shows no_track.
                    case Stopped:
                        Audio548685.this.resetProgress();
                        Audio548685.this.updatePlayPauseButtons(false);
                        Audio548685.this.stopBlinking();
                        if (Audio548685.this.statusText != null && !Audio548685.this.statusText.equals(Audio548685.this.getString(R.string.no_track))) {
                            Audio548685.this.setTrackTitle("");
                        }
                        break;
                    // Playing runs the full refresh, which also restarts the progress ticker.
                    case Playing:
                        Audio548685.isControlsUpdateNeeded();
                        Audio548685.this.updateControls();
                        Audio548685.this.updatePlayPauseButtons(true);
                        Audio548685.this.stopBlinking();
                        break;
                    // Paused keeps the position but makes the time blink.
                    case Paused:
                        Audio548685.this.updatePlayPauseButtons(false);
                        Audio548685.this.startBlinking();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio548685.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A seek reported by the service moves the bar and the time text; the default position
            // is 0.
            if ("com.alromex.newalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio548685.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.alromex.newalbum.extra.SEEK_POSITION", 0);
                    Audio548685.this.seekBar.setProgress(position);
                    Audio548685.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                Audio548685.logSeekBarMissing();
                return;
            }
            // Empty now-playing text shows no_track. While the service is stopped, a title other
            // than no_track is blanked instead of replaced.
            if ("com.alromex.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio548685.isNowPlayingUpdateNeeded();
                String string = intent.getStringExtra("com.alromex.newalbum.extra.NOW_PLAYING_TEXT");
                if (string == null || string.length() == 0) {
                    string = Audio548685.this.getString(R.string.no_track);
                }
                else if (Audio548685.this.audioService != null && Audio548685.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio548685.this.statusText != null && !Audio548685.this.statusText.equals(Audio548685.this.getString(R.string.no_track))) {
                    string = "";
                }
                Audio548685.this.setTrackTitle(string);
                return;
            }
            // An error broadcast shows its message in the title when one is present.
            if (!"com.alromex.newalbum.broadcast.TRACK_CHANGED".equals(action)
                    && "com.alromex.newalbum.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.alromex.newalbum.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio548685.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
