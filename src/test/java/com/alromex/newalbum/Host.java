package com.alromex.newalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The host's part of a run under Robolectric: what Android does for the app and Robolectric does
 * not by itself. It creates the app's services, registers the binders of those that the screen
 * binds, hands each started intent to its service, destroys a service that stopped itself, and
 * idles the main looper, the intent services' worker threads and the AsyncTasks until all is quiet.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;
    private Intent lastStarted;
    /** Every intent handed to a service, in order, so a test can check what was started. */
    final List<Intent> delivered = new ArrayList<>();
    /**
     * AsyncTasks started and not yet done. The pool's own counts miss a task that waits in the
     * serial executor or whose new thread has not picked it up yet.
     */
    private final AtomicInteger runningTasks = new AtomicInteger();

    Host() {
        // A new host is a new app process: LocalBroadcastManager keeps its receivers in a static
        // instance, which Robolectric would carry over from an earlier start or test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        // Each opening of an asset has its own descriptor: the device's media player and metadata
        // retriever know an asset by its place (offset) in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> offset > 0 ? "asset@" + offset : fd + "" + offset);
        // The screen binds the cache service with a plain intent, and the audio service with its
        // START or PLAY intent: the audio service answers every other bind.
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        Intent audio = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(), service(AudioService.class).onBind(audio));
        addTrackMedia("Audio548685/playlist_991144_850642_548685");
    }

    /**
     * Tells the device's media player about the WAV tracks of an asset folder, with their real
     * duration, prepared at once. The player takes an asset by file descriptor and offset; an
     * asset's offset in the package names it.
     */
    private void addTrackMedia(String folder) {
        try {
            for (String name : app.getAssets().list(folder)) {
                try (AssetFileDescriptor fd = app.getAssets().openFd(folder + "/" + name);
                     AudioInputStream wav = AudioSystem.getAudioInputStream(new BufferedInputStream(fd.createInputStream()))) {
                    int ms = (int) (wav.getFrameLength() * 1000 / wav.getFormat().getFrameRate());
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                            new ShadowMediaPlayer.MediaInfo(ms, 0));
                }
            }
        } catch (IOException | UnsupportedAudioFileException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the app as the launcher does, through the manifest's MAIN/LAUNCHER activity, resumed. */
    ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(intent);
    }

    ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller;
    }

    /**
     * Tells the metadata retriever the tags that a device reads from an asset track; a null tag is
     * one the file lacks. Each opening of an asset has its own descriptor, so the retriever knows
     * an asset by its place in the app's package, as the device does.
     */
    void assetTags(String asset, String title, String album, String artist, String year) throws IOException {
        try (AssetFileDescriptor file = app.getAssets().openFd(asset)) {
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /**
     * Turns the screen: the activity is recreated from its saved state and, as Android does with
     * an activity's managed dialogs, those that were showing are dismissed and shown again by the
     * new activity (Robolectric's activity keeps its dialogs apart and does neither).
     */
    void turn(ActivityController<? extends Activity> controller) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(controller.get()), "dialogForId");
        List<Integer> showing = new ArrayList<>();
        for (Map.Entry<Integer, Dialog> dialog : dialogs.entrySet()) {
            if (dialog.getValue().isShowing()) {
                showing.add(dialog.getKey());
            }
        }
        controller.recreate();
        for (int id : showing) {
            dialogs.get(id).dismiss();
            controller.get().showDialog(id);
        }
        idle();
    }

    /** The running instance of the service, created when it is not running. */
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return serviceClass.cast(controller.get());
    }

    /** Runs everything that is due until nothing is left to do (30 s at most). */
    void idle() {
        long end = System.currentTimeMillis() + 30000;
        boolean busy = true;
        while (busy) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("The app was still busy after 30 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (!isBind(intent)) {
                    deliver(intent);
                }
                lastStarted = intent;
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                busy |= destroy(intent.getComponent().getClassName());
            }
            for (String name : services.keySet().toArray(new String[0])) {
                Service service = services.get(name).get();
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    if (!shadowOf(looper).isIdle()) {
                        shadowOf(looper).idle();
                        busy = true;
                    }
                }
                Integer last = lastStartIds.get(name);
                if (last != null && shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == last) {
                    busy |= destroy(name);
                }
            }
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty() || runningTasks.get() > 0) {
                busy = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /**
     * Robolectric records each bindService intent among the started ones, and Android does not
     * start a service that is only bound: the screen binds the cache service with a plain intent,
     * the audio service with its START intent, or with the very PLAY intent it has just started.
     */
    private boolean isBind(Intent intent) {
        String name = intent.getComponent().getClassName();
        return intent == lastStarted
                || name.equals(AudioCacheService.class.getName()) && intent.getAction() == null
                || name.equals(AudioService.class.getName()) && "com.alromex.newalbum.audio.action.START".equals(intent.getAction());
    }

    /**
     * Hands the next started intent to its service and returns without waiting for the service's
     * worker thread, so a test can act while that work runs (e.g. cancel a download).
     */
    void deliverNext() {
        Intent intent = shadowOf(app).getNextStartedService();
        deliver(intent);
        lastStarted = intent;
    }

    private void deliver(Intent intent) {
        delivered.add(intent);
        ComponentName component = intent.getComponent();
        try {
            service(Class.forName(component.getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No service " + component, e);
        }
        lastStartIds.put(component.getClassName(), ++startId);
        services.get(component.getClassName()).withIntent(intent).startCommand(0, startId);
    }

    /** Puts the device's MediaStore in place of Robolectric's, which refuses a _data. */
    MediaRows mediaStore() {
        MediaRows rows = new MediaRows();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, rows);
        return rows;
    }

    /**
     * The MediaStore as a device shows it to an app of target API 28 (legacy storage): a row
     * keeps the file path (_data) it is given; the row's id is its place in the list plus one.
     */
    static final class MediaRows extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private boolean destroy(String name) {
        if (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName())) {
            return false;
        }
        ServiceController<? extends Service> controller = services.remove(name);
        lastStartIds.remove(name);
        if (controller != null) {
            controller.destroy();
        }
        return controller != null;
    }
}
