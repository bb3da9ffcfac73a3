package com.alromex.newalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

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

    Host() {
        // A run starts as a fresh process: the support library's LocalBroadcastManager is a static
        // singleton that would keep the receivers of an earlier test's screen.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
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
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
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
            if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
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

    private void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            service(Class.forName(component.getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No service " + component, e);
        }
        lastStartIds.put(component.getClassName(), ++startId);
        services.get(component.getClassName()).withIntent(intent).startCommand(0, startId);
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
