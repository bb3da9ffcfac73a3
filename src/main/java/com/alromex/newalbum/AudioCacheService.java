/*
 * Keeps one audio download cache open at a time as an AudioCacheMap, and hands loading, saving,
 * downloading and off-cache updates to separate worker services whose results come back as local
 * broadcasts. Requests arrive as onStartCommand actions or bound calls. Each one becomes a status
 * change on the map and a re-broadcast under the AudioCache.broadcast actions, so clients only
 * need to listen to this service. A static registry, shared by all instances, maps cache file
 * names to maps: startSaver registers the map before the saver starts, and after a load the map is
 * looked up there by name. A count of active downloads holds the service in the foreground with a
 * progress notification, and when it reaches zero the cache is saved if it changed since the last
 * confirmed save.
 */
package com.alromex.newalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so it outlives any one service instance. registerMap creates it lazily as a
     * ConcurrentHashMap and getCacheMap reads it. onDestroy only detaches the listeners from the
     * map in use and leaves registry entries in place.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Set to the current time on every status change of the open map and after each load or merge.
     * hasPendingChanges compares it with lastSaveTime.
     */
    private long lastActivityTime;
    /**
     * Taken from the TIMESTAMP that the saver echoes in its SAVED reply, which is the moment that
     * save started, not when it finished. It starts at 0, so any activity before the first save
     * counts as a change.
     */
    private long lastSaveTime;
    /**
     * Name of the cache file whose map is in cacheMap. SAVE_CACHE and LOAD_CACHE fall back to it,
     * and downloader replies carrying this name are applied to cacheMap even when the item is not
     * in it yet. Empty until openCache is first called.
     */
    String currentFilename = "";
    /**
     * Track the single load and the single save in flight, by name. A second request for the same
     * name is dropped while the first runs. A request for another name replaces the field, after
     * which replies for the first name no longer match and are ignored. onCreate and onDestroy
     * reset both to "".
     */
    private String loadingFilename, savingFilename;
    /**
     * When this is non-empty after a save ends, the saver receiver starts a load of this name and
     * clears it. startLoader also clears it when it starts that same name.
     */
    private String pendingLoadFilename = "";
    /**
     * URIs whose download has been requested or reported as running. The set is created on first
     * add and set back to null when its last entry is removed, so isPending must check for null.
     */
    private Set<String> pendingFilenames;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads holding the foreground notification. download raises it once per request
     * sent, and the receivers lower it, never below zero.
     */
    private int activeDownloads;
    /**
     * Optional extra receiver of status changes, called after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Turns the map's own delete results into the same DELETED or ERROR broadcasts that
     * deleteItem's callback sends, so listeners see one kind of event for either path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastError(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Has no status listener until onCreate or openCache attaches statusListener, so changes made
     * before then are neither broadcast nor counted as activity.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Each status change marks the cache as changed by moving lastActivityTime forward. It then
     * reports the item and the status enum's name to local listeners.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheItemStatus status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.alromex.newalbum.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.alromex.newalbum.extra.STATUS", status.name());
            intent.putExtra("com.alromex.newalbum.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(filename, status);
        }
    };

    /**
     * Ignores a null or empty name. A null map removes the name's entry instead of storing it, and
     * a later map registered under the same name replaces the earlier one.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {

        if (filename == null || filename.length() <= 0) return;
        if (caches == null) caches = new ConcurrentHashMap<>();
        if (caches == null) return;
        if (cacheMap != null) {
            caches.put(filename, cacheMap);
        } else {
            caches.remove(filename);
        }

    }

    /**
     * These item accessors pass straight through to the map in use. While cacheMap is null, as
     * after onDestroy, the setters do nothing and the queries answer false.
     */
    @Override
    public final void setItemCached(String filename, boolean isCached) {

        if (cacheMap != null) cacheMap.setCached(filename, isCached);

    }

    @Override
    public final void setItemStatus(String filename, CacheItem.CacheItemStatus status) {

        if (cacheMap != null) cacheMap.setStatus(filename, status);

    }

    @Override
    public final void setItemProgress(String filename, int progress) {

        if (cacheMap != null) cacheMap.setProgress(filename, progress);

    }

    @Override
    public final boolean isItemCached(String filename) {

        if (cacheMap != null) return cacheMap.isCached(filename);
        return false;

    }

    @Override
    public final boolean hasItem(String filename) {

        if (cacheMap != null) return cacheMap.hasItem(filename);
        return false;

    }

    // true when the cache changed after the last successful save
    private boolean hasPendingChanges() {

        // Example: a save that started at t=1000 is confirmed, so lastSaveTime is 1000. A status
        // change at t=1500 sets lastActivityTime to 1500, and 1500 > 1000 makes the cache pending
        // again until a later save is confirmed.
        return (lastActivityTime > lastSaveTime);

    }

    /**
     * Reads the flag that markNotFound writes, from the private "AudioCacheService" preferences
     * under "notfound_" plus the name. Answers false for an empty name or an unset flag. The name
     * must not be null, because its length is read first.
     */
    static boolean wasNotFound(Context context, String filename) {

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;

    }

    /**
     * Stores the flag that wasNotFound reads. apply makes it visible in this process at once but
     * writes it to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();

    }

    /**
     * Starts a save of the open cache only when something changed since the last confirmed save.
     * startSaver still drops the save when the name is empty or a save of that name is already
     * running.
     */
    private void saveIfChanged() {

        if (hasPendingChanges()) {
            startSaver(currentFilename, cacheMap);
        }

    }

    /**
     * Built once and kept, so download and the progress updates in the downloader receiver change
     * the same notification. It uses the "audio_cache" channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;

    }

    /**
     * Creates the set on first use, because the receivers set an emptied set back to null.
     */
    private void addPending(String filename) {

        if (pendingFilenames == null) pendingFilenames = new ArraySet<>();
        pendingFilenames.add(filename);

    }

    /**
     * If no map is registered under the name, a fresh empty map is made, registered and handed to
     * a loader, whose LOADED reply for currentFilename calls this method again with forcePending
     * true. If a map is registered, it is wired to this service's listeners. When forcePending is
     * set and that map differs from the one in use, it is merged with the map in use before
     * replacing it. In both cases the name becomes currentFilename, which is how the loader's
     * reply is recognised.
     */
    final void openCache(String filename, boolean forcePending) {

        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            // The fresh map is registered before the loader starts, so an entry exists under the
            // name while the load runs.
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            newCacheMap.deleteListener = mapDeleteListener;
            newCacheMap.statusListener = statusListener;
            if (forcePending && cacheMap != null && newCacheMap != cacheMap) newCacheMap.merge(cacheMap);
            cacheMap = newCacheMap;
        }
        currentFilename = filename;

    }

    /**
     * Null-safe check against the in-flight download set.
     */
    final boolean isPending(String filename) {

        return (pendingFilenames != null && filename != null && pendingFilenames.contains(filename));

    }

    /**
     * Saves the map in use under the given name whether or not it changed. SAVE_CACHE with
     * ONLY_IF_CHANGED checks hasPendingChanges before calling this.
     */
    final void saveCache(String filename) {

        startSaver(filename, cacheMap);

    }

    /**
     * Drops an empty name and a repeat of the load already running. Only the loader receiver's
     * replies for that name clear loadingFilename again.
     */
    final void startLoader(String filename) {

        if (filename == null || filename.length() <= 0 ||
                filename.equals(loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.alromex.newalbum.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";

    }

    /**
     * Registers the map under the name first, so getCacheMap returns it while the save runs. Then
     * it records the name so the saver's replies can be matched against savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {

        if (filename == null || filename.length() <= 0 ||
                cacheMap == null || filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, cacheMap);
        intent.putExtra("com.alromex.newalbum.extra.FILENAME", filename);
        savingFilename = filename;
        // Echoed back with SAVED: changes made after this moment stay pending.
        intent.putExtra("com.alromex.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
        ContextCompat.startForegroundService(this, intent);

    }

    /**
     * Sent when a load or save reply for the tracked name reports cancellation.
     */
    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.alromex.newalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.alromex.newalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Sent after a loaded cache becomes the open one or is merged into it.
     */
    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.alromex.newalbum.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.alromex.newalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Plain queueing: no overwrite, no autoplay and no play intent.
     */
    @Override
    public final boolean queueDownload(String fromURI) {
        return download(fromURI, false, false, null);
    }

    /**
     * Returns true without downloading when the URI is already pending, since nothing is sent
     * again. Also returns true when it is cached with its file on disk, which sets READY and
     * broadcasts ALREADY_IN_CACHE. Returns false with no map, an empty URI, or caching turned off.
     * overwrite only skips the cached-file shortcut. Otherwise a new target name is made and the
     * downloader is started, with play and playIntent passed through for the receivers.
     */
    public final boolean download(String fromURI, boolean overwrite,
                                  boolean play, PendingIntent playIntent) {

        if (isPending(fromURI)) return true;
        if (cacheMap == null || fromURI == null || fromURI.length() <= 0) return false;
        if (!overwrite && cacheMap.isCached(fromURI)) {
            String toPath = cacheMap.getPath(fromURI);
            // A map entry marked cached whose file is gone falls through to a fresh download.
            if ((new File(toPath)).exists()) {
                cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.alromex.newalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.alromex.newalbum.extra.FROM_URI", fromURI);
                intent.putExtra("com.alromex.newalbum.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // Checked after the cached shortcut, so files already on disk are still reported while
        // caching is off.
        if (!SettingsFlags.isCacheEnabled()) return false;

        cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.QUEUED);
        (new File(cacheMap.getDirectory())).mkdirs();
        // Each new download gets a name from the map, stored for the URI so that getPath below and
        // later lookups return the new target.
        String toPath = cacheMap.createFilename(fromURI);
        cacheMap.setFilename(fromURI, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.alromex.newalbum.extra.FROM_URI", fromURI);
        intent.putExtra("com.alromex.newalbum.extra.TO_PATH", cacheMap.getPath(fromURI));
        intent.putExtra("com.alromex.newalbum.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.alromex.newalbum.extra.AUTOPLAY", play);
        // Carries the open cache's name. The downloader receiver compares it with currentFilename
        // to tell replies for this cache from those that must go to the updater.
        intent.putExtra("com.alromex.newalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.alromex.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null)
            intent.putExtra("com.alromex.newalbum.extra.AUTOPLAY_INTENT", playIntent);
        intent.putExtra("com.alromex.newalbum.extra.OVERWRITE", false);
        ArrayList<String> badTypes = new ArrayList<>();
        badTypes.add("text/html");
        intent.putStringArrayListExtra("com.alromex.newalbum.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
        // Counted, with the foreground notification, only when the request is sent, so a call that
        // returns false or finds the file already cached leaves both alone. activeDownloads only
        // drops in the receivers, when a pending item ends, and is clamped at zero there.
        Notification notification = getNotificationBuilder().setContentText("").build();
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        startService(intent);
        // Added only after the request is sent, so a repeat call for the same URI returns true at
        // the isPending check above.
        addPending(fromURI);
        return true;

    }

    /**
     * DOWNLOADED is sent both for downloads of the open cache and for ones the updater recorded in
     * another cache.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.alromex.newalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.alromex.newalbum.extra.FROM_URI", fromURI);
        intent.putExtra("com.alromex.newalbum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Returns true when the item was cached, even if its path is empty and nothing is removed, or
     * if deletion only starts in the background. Returns false when the item is not cached, on bad
     * input, or with caching off. A missing file just clears the cached flag and sets READY, with
     * no broadcast. An existing file is deleted by FileDeleter, whose callback does the same and
     * broadcasts DELETED, or broadcasts ERROR with the path.
     */
    public final boolean deleteItem(final String filename) {

        if (cacheMap == null || filename == null || filename.length() <= 0 ||
                !SettingsFlags.isCacheEnabled()) return false;
        if (cacheMap.isCached(filename)) {
            final String path = cacheMap.getPath(filename);
            if (path == null || path.length() <= 0) return true;
            if ((new File(path)).exists()) {
                (new FileDeleter((boolean success) -> {
                    if (success) {
                        cacheMap.setCached(filename, false);
                        cacheMap.setStatus(filename, CacheItem.CacheItemStatus.READY);
                        broadcastDeleted(filename, path);
                    } else {
                        broadcastError(filename, getString(R.string.unable_to_delete_file, path));
                    }
                })).execute(path);
            } else {
                cacheMap.setCached(filename, false);
                cacheMap.setStatus(filename, CacheItem.CacheItemStatus.READY);
            }
            return true;

        }
        return false;

    }

    /**
     * Never null while no map is open: falls back to CacheItem.empty().
     */
    public final CacheItem getItem(String filename) {

        if (cacheMap != null) return cacheMap.getItem(filename);
        return CacheItem.empty();

    }

    /** The path of a file of the cache folder. */
    final String getCacheFilePath(String fileName) {
        return new File(cacheMap.getDirectory(), fileName).getPath();
    }

    /** Keeps where playback of the track resumes, in milliseconds. */
    final void setPosition(String uri, int position) {

        if (cacheMap != null) cacheMap.setPosition(uri, position);

    }

    /**
     * Returns "" while no map is open.
     */
    public final String getItemPath(String fromURI) {

        if (cacheMap != null) return cacheMap.getPath(fromURI);
        return "";

    }

    /**
     * Used both by deleteItem's callback and by mapDeleteListener.
     */
    final void broadcastDeleted(String fromURI, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.alromex.newalbum.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.alromex.newalbum.extra.FROM_URI", fromURI);
        intent.putExtra("com.alromex.newalbum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Carries the message and the item. The no-argument form below sends an empty FILE and no
     * message, for failures not tied to one item.
     */
    final void broadcastError(String fromURI, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.alromex.newalbum.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.alromex.newalbum.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.alromex.newalbum.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(intent);

    }

    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.alromex.newalbum.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.alromex.newalbum.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);

    }

    /**
     * On Android O and later a notification needs a channel, so "audio_cache" is created here
     * before download can call startForeground. It is low importance, hidden on the lock screen,
     * and has no badge, lights or vibration.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map, or the shared AudioCacheMap.EMPTY, with a private one before the
        // status listener is attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapDeleteListener);
        cacheMap.statusListener = statusListener;
        // Each receiver is registered once with the local broadcast manager, for the replies of
        // one worker service. onDestroy unregisters all of them.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alromex.newalbum.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.alromex.newalbum.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.alromex.newalbum.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.alromex.newalbum.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.alromex.newalbum.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alromex.newalbum.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.alromex.newalbum.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.alromex.newalbum.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save tracked. startSaver rejects empty names, so "" never matches
                // a request.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alromex.newalbum.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.alromex.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.alromex.newalbum.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.alromex.newalbum.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alromex.newalbum.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.alromex.newalbum.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.alromex.newalbum.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }

    }

    /**
     * Actions are matched exactly, and START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.alromex.newalbum.AudioCache.action.START")) {

        } else if (action.equals("com.alromex.newalbum.AudioCache.action.SAVE_CACHE")) {

            // An empty or missing name falls back to the open cache. If none is open, the name
            // stays empty and startSaver drops the save.
            String filename = intent.getStringExtra("com.alromex.newalbum.extra.FILENAME");
            if ((filename == null || filename.length() <= 0) &&
                    (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;
            // With ONLY_IF_CHANGED the save runs only while hasPendingChanges holds; without it,
            // the save always runs.
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.alromex.newalbum.extra.ONLY_IF_CHANGED", false);
            if (!saveOnlyIfChanged || hasPendingChanges()) saveCache(filename);

        } else if (action.equals("com.alromex.newalbum.AudioCache.action.LOAD_CACHE")) {

            // Same fallback as SAVE_CACHE. startLoader then drops an empty name or one that is
            // already loading.
            String filename = intent.getStringExtra("com.alromex.newalbum.extra.FILENAME");
            if ((filename == null || filename.length() <= 0) &&
                    (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;
            startLoader(filename);

        } else if (action.equals("com.alromex.newalbum.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.alromex.newalbum.AudioCache.action.DOWNLOAD")) {

            // The extras mirror download's parameters. A missing FROM_URI makes download return
            // false.
            String fromURI = intent.getStringExtra("com.alromex.newalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.alromex.newalbum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.alromex.newalbum.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alromex.newalbum.extra.AUTOPLAY_INTENT");
            download(fromURI, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.alromex.newalbum.AudioCache.action.DELETE")) {
            // deleteItem's result is not reported back to the sender.
            String fromURI = intent.getStringExtra("com.alromex.newalbum.extra.FROM_URI");
            deleteItem(fromURI);
        }
        return Service.START_NOT_STICKY;

    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;

    }

    @Override
    public void onTaskRemoved(Intent intent) {

        super.onTaskRemoved(intent);

    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();

    }

    /**
     * Receivers are removed before saveIfChanged, so the final save's reply no longer reaches this
     * instance. The map is then detached from this service's listeners, but its registry entry, if
     * any, is left in place.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();

    }

    /**
     * Returns null for an empty name, before anything is registered, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {

        if (filename != null && filename.length() > 0 && caches != null) return caches.get(filename);
        return null;

    }

    /**
     * Handles replies from AudioCacheUpdater, which is started for downloads that finished for a
     * cache other than the open one. The URI arrives in KEY.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String key, path;
            if ("com.alromex.newalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // SAVED plays on request and then reports DOWNLOADED in every case. Only a key
                // that is still pending also releases its share of activeDownloads.
                key = intent.getStringExtra("com.alromex.newalbum.extra.KEY");
                if (key == null || key.length() <= 0) return;
                path = intent.getStringExtra("com.alromex.newalbum.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.alromex.newalbum.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent playIntent = intent.getParcelableExtra("com.alromex.newalbum.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            // A cancelled play intent is ignored, and the download still counts as
                            // done.
                            playIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // Release pattern used by every completion branch: drop the key, null the emptied
                // set, and decrement the count. At zero it clamps the count, saves if changed, and
                // removes the notification with stopForeground(true). Example: with two downloads
                // running, the first end takes the count from 2 to 1, and the second takes it from
                // 1 to 0, which triggers the save and the stop.
                if (isPending(key)) {
                    if (pendingFilenames != null) {
                        pendingFilenames.remove(key);
                        if (pendingFilenames.isEmpty()) pendingFilenames = null;
                    }
                    broadcastDownloaded(key, path);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }

            } else if ("com.alromex.newalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancels and errors from the updater only release a pending key; nothing is
                // broadcast for them.
                key = intent.getStringExtra("com.alromex.newalbum.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingFilenames != null) {
                        pendingFilenames.remove(key);
                        if (pendingFilenames.isEmpty()) pendingFilenames = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.alromex.newalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.alromex.newalbum.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingFilenames != null) {
                        pendingFilenames.remove(key);
                        if (pendingFilenames.isEmpty()) pendingFilenames = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }

    }

    /**
     * Handles replies from FileDownloader. A reply is applied to the open map when it names the
     * open cache (isCurrent) or when the map already holds its URI. The actions are tested one
     * after another, but each intent carries a single action, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String fromURI;
            String filename = intent.getStringExtra("com.alromex.newalbum.extra.AUDIO_CACHE_FILENAME");
            // The name is the one download attached when the request was sent. A reply for a cache
            // that was open then but has since been replaced is not current.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.alromex.newalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromURI = intent.getStringExtra("com.alromex.newalbum.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                        (isCurrent || cacheMap.hasItem(fromURI))) {
                    String toPath = intent.getStringExtra("com.alromex.newalbum.extra.TO_PATH");
                    cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Adds the URI to the pending set, so a later download call for it returns at
                    // once.
                    addPending(fromURI);
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.alromex.newalbum.AudioCache.broadcast.DOWNLOADING");
                    outIntent.addCategory("android.intent.category.DEFAULT");
                    outIntent.putExtra("com.alromex.newalbum.extra.FROM_URI", fromURI);
                    outIntent.putExtra("com.alromex.newalbum.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(outIntent);
                }

            }
            if ("com.alromex.newalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromURI = intent.getStringExtra("com.alromex.newalbum.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) return;
                // Applied to the open map first. The updater step below runs whenever the reply is
                // for another cache, whether or not the open map also held the URI.
                if (isCurrent || cacheMap.hasItem(fromURI)) {
                    String toPath = intent.getStringExtra("com.alromex.newalbum.extra.TO_PATH");
                    cacheMap.setCached(fromURI, true);
                    cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.alromex.newalbum.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.alromex.newalbum.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Read before the URI is removed from the set below. A reply for the current
                    // cache counts as pending even if the URI was never added.
                    boolean isPending = isCurrent || isPending(fromURI);
                    if (pendingFilenames != null) {
                        pendingFilenames.remove(fromURI);
                        if (pendingFilenames.isEmpty()) pendingFilenames = null;
                    }
                    broadcastDownloaded(fromURI, toPath);
                    if (isPending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // When the open map held the URI, the block above has already removed it from the
                // pending set. The updater's later SAVED reply then broadcasts DOWNLOADED again
                // but takes the non-pending path, so activeDownloads is not decremented a second
                // time.
                if (!isCurrent) {
                    // the download belongs to another cache file: let the updater record it there
                    String toPath = intent.getStringExtra("com.alromex.newalbum.extra.TO_PATH");
                    if (filename == null || filename.isEmpty() ||
                            fromURI == null || fromURI.isEmpty() ||
                            toPath == null || toPath.isEmpty()) return;
                    Intent updaterIntent = new Intent("com.alromex.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied
                    // onto the updater's intent. KEY and PATH repeat FROM_URI and TO_PATH under
                    // the names the updater receiver reads.
                    if (intent != null) updaterIntent.putExtras(intent.getExtras());
                    updaterIntent.putExtra("com.alromex.newalbum.extra.AUDIO_CACHE_FILENAME", filename);
                    updaterIntent.putExtra("com.alromex.newalbum.extra.KEY", fromURI);
                    updaterIntent.putExtra("com.alromex.newalbum.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }

            }
            if ("com.alromex.newalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromURI = intent.getStringExtra("com.alromex.newalbum.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                        (isCurrent || cacheMap.hasItem(fromURI))) {
                    // Missing sizes read as 0, and with a maximum of 0 setProgress shows no bar.
                    long progress = intent.getLongExtra("com.alromex.newalbum.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.alromex.newalbum.extra.TOTAL_BYTES", 0);
                    String fileName = "", path = intent.getStringExtra("com.alromex.newalbum.extra.TO_PATH");
                    // Shows only the last path segment, split on '/' or, if there is none, on
                    // '\\'. For "music/a/track.mp3" the text becomes "track.mp3", and a null path
                    // leaves it empty.
                    if (path != null) {
                        fileName = path;
                        int last = fileName.lastIndexOf('/');
                        if (last < 0) last = fileName.lastIndexOf('\\');
                        if (last >= 0) fileName = fileName.substring(last + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    // Updates the notification in place, under the same id that download used for
                    // startForeground.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            }
            if ("com.alromex.newalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromURI = intent.getStringExtra("com.alromex.newalbum.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                        (isCurrent || cacheMap.hasItem(fromURI))) {
                    // The CANCELLED status reaches listeners through statusListener's
                    // STATUS_CHANGE broadcast; no separate cancel broadcast is sent.
                    cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.CANCELLED);
                    // A reply for the current cache releases the count even if the URI was not
                    // pending. The zero clamp keeps the count from going negative.
                    if (isCurrent || isPending(fromURI)) {
                        if (pendingFilenames != null) {
                            pendingFilenames.remove(fromURI);
                            if (pendingFilenames.isEmpty()) pendingFilenames = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
            if ("com.alromex.newalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                fromURI = intent.getStringExtra("com.alromex.newalbum.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                        (isCurrent || cacheMap.hasItem(fromURI))) {
                    cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.ERROR);
                    // A non-empty message is forwarded with the URI; otherwise the generic error
                    // with an empty FILE is sent.
                    String errorMessage = intent.getStringExtra("com.alromex.newalbum.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.alromex.newalbum.AudioCache.broadcast.ERROR");
                        outIntent.addCategory("android.intent.category.DEFAULT");
                        outIntent.putExtra("com.alromex.newalbum.extra.ERROR_MESSAGE", errorMessage);
                        outIntent.putExtra("com.alromex.newalbum.extra.FILE", fromURI);
                        broadcastManager.sendBroadcast(outIntent);

                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(fromURI)) {
                        if (pendingFilenames != null) {
                            pendingFilenames.remove(fromURI);
                            if (pendingFilenames.isEmpty()) pendingFilenames = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }

        }

    }

    /**
     * Handles the saver's replies. Only the tracked savingFilename is acted on, and each outcome
     * clears it and then starts any load named in pendingLoadFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename;
            if ("com.alromex.newalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.alromex.newalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Marks the cache clean for hasPendingChanges as of the save's start; changes made
                    // since count as pending again.
                    lastSaveTime = intent.getLongExtra("com.alromex.newalbum.extra.TIMESTAMP", 0L);
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.alromex.newalbum.AudioCache.broadcast.SAVED");
                    outIntent.addCategory("android.intent.category.DEFAULT");
                    outIntent.putExtra("com.alromex.newalbum.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(outIntent);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }

                }
            } else if ("com.alromex.newalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR leave lastSaveTime alone, so the cache still counts as
                // changed and the next saveIfChanged tries again.
                filename = intent.getStringExtra("com.alromex.newalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }

                }
            } else if ("com.alromex.newalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.alromex.newalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }

                }
            }

        }

    }

    /**
     * Handles the loader's replies. MERGE_AND_DELETE marks a load of another cache file that is
     * folded into the open one and then removed. Without it, a LOADED for the open name makes the
     * loaded map the open one through openCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename;
            if ("com.alromex.newalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.alromex.newalbum.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.alromex.newalbum.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean deleted = false;

                    // merge the loaded cache into the current one, then delete its file
                    if (filename != null && filename.length() > 0 &&
                            !filename.equals(currentFilename)) {

                        // Goes on only when a map is registered under that name. Otherwise nothing
                        // happens and the reply is dropped, since the else branches below do not
                        // run in merge mode.
                        AudioCacheMap newCacheMap = getCacheMap(filename);
                        if (newCacheMap != null) {

                            if (newCacheMap != null) {
                                newCacheMap.deleteListener = mapDeleteListener;
                                newCacheMap.statusListener = statusListener;
                                // The open map is passed to merge on the loaded one. The loaded
                                // map then becomes cacheMap and is registered under the open
                                // cache's name, replacing that name's entry.
                                if (newCacheMap != cacheMap && cacheMap != null)
                                    newCacheMap.merge(cacheMap);
                                cacheMap = newCacheMap;
                                registerMap(currentFilename, cacheMap);
                            }

                            // The merged file lives in the app's private files directory. It is
                            // deleted in the background with the result ignored, then flagged for
                            // wasNotFound and removed from the registry.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                (new FileDeleter((boolean success) -> {
                                })).execute(path);
                            }

                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && caches != null)
                                caches.remove(filename);
                            deleted = true;

                        }

                    }

                    // Moving lastActivityTime forward marks the merged cache as changed, so the
                    // next saveIfChanged writes it under the open name.
                    if (deleted) {
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        return;
                    }
                } else if (filename.equals(currentFilename)) {
                    // forcePending true passes the map in use, which may have gained items while
                    // the load ran, to merge on the loaded one.
                    openCache(filename, true);
                    if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
                    lastActivityTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                } else if (filename.equals(loadingFilename)) {
                    // A load of another name has ended too, so a later load of it is not dropped.
                    loadingFilename = "";
                }

            } else if ("com.alromex.newalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the tracked load reports cancellation.
                filename = intent.getStringExtra("com.alromex.newalbum.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.alromex.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is only flagged for wasNotFound. Otherwise it
                // counts as an error, and only for the tracked load.
                filename = intent.getStringExtra("com.alromex.newalbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.alromex.newalbum.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.alromex.newalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge-mode loads are dropped without a broadcast.
                filename = intent.getStringExtra("com.alromex.newalbum.extra.FILENAME");
                if (!intent.getBooleanExtra("com.alromex.newalbum.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

        }

    }

}
