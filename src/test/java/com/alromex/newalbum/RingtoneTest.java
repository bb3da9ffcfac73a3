/*
 * These tests cover the context-menu actions on track rows, where the group id picks the action (1
 * ringtone, 2 notification, 3 alarm, 4 share) and the item id is the track index. For sounds, the
 * screen walks through the write-settings and storage-permission prompts, then copies the track
 * into a public folder. It then adds a MediaStore row with the matching flag and makes that row
 * the default sound, and assertSet checks all three results. Refusals are shown as toasts and
 * record no rows. A local HttpServer serves the bytes of a remote track, and writePlaylist stores
 * a three-track playlist in the file the screen loads at launch.
 */
package com.alromex.newalbum;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The assets folder of the shipped tracks, also given to SetRingtoneService as the audio
     * folder.
     */
    private static final String FOLDER = "Audio548685/playlist_991144_850642_548685";
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Host host = new Host();
    /**
     * Rows recorded by the fake MediaStore; assertSet finds a row at index id − 1 of this list.
     */
    private final Host.MediaRows media = host.mediaStore();

    @Test
    public void ringtoneAsksForSettingsThenStorageThenIsCopiedAndSet() throws Exception {
        ShadowEnvironment.setExternalStorageState("mounted");
        // With the app op set to errored, the settings check fails, so the first dialog asks the
        // user to open the write-settings screen.
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        Activity activity = host.launch().get();
        select(activity, 1, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen is started for a result with request code 50, and its result carries
        // the flow on to storage.
        assertEquals(50, settings.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Making the rationale show means a dialog appears before the storage request, and the
        // positive click below is what requests the permission.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(WRITE);
        // Request code 1 with result 0 (PERMISSION_GRANTED) resumes the pending ringtone job.
        activity.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{0});
        host.idle();
        assertSet(TYPE_RINGTONE, "Ringtones", "is_ringtone", asset(activity));
    }

    @Test
    public void notificationFromARemoteTrackAndAlarmFromAShippedOne() throws Exception {
        byte[] remote = {'R', 'I', 'F', 'F', 1, 2, 3};
        // Port 0 lets the system pick a free port, and the real port is read back when building
        // the track URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, remote.length);
            exchange.getResponseBody().write(remote);
            exchange.close();
        });
        server.start();
        try {
            ShadowEnvironment.setExternalStorageState("mounted");
            writePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/remote.wav");
            Activity activity = host.launch().get();
            shadowOf(host.app).grantPermissions(WRITE);
            // Track 2 is the remote track in writePlaylist's order (shipped, live, remote), so the
            // notification holds the bytes the server sent.
            select(activity, 2, 2);
            assertSet(TYPE_NOTIFICATION, "Notifications", "is_notification", remote);
            select(activity, 3, 0);
            assertSet(TYPE_ALARM, "Alarms", "is_alarm", asset(activity));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusalsShowTheirToastAndSetNothing() throws Exception {
        // No server is started for this URI, and none of these refusals needs one.
        writePlaylist("http://127.0.0.1:1/remote.wav");
        Activity activity = host.launch().get();
        shadowOf(host.app).grantPermissions(WRITE);
        // External storage has not been marked mounted yet, so setting the notification is refused
        // with the storage toast.
        select(activity, 2, 0);
        assertEquals("No external storage: unable to set the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState("mounted");
        // Track 1 is the live stream, which cannot become an alarm sound.
        select(activity, 3, 1);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // A device with no phone type is refused a ringtone, with the Wi-Fi message.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(activity, 1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        shadowOf(host.app).denyPermissions(WRITE);
        select(activity, 2, 0);
        // Request code 2 with result −1 (PERMISSION_DENIED) ends the notification job without
        // setting anything.
        activity.onRequestPermissionsResult(2, new String[]{WRITE}, new int[]{-1});
        host.idle();
        // No row has been added through any step of this test.
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void shareSendsTheTrackDescriptionAndTheRemoteUri() throws Exception {
        writePlaylist("http://127.0.0.1:1/remote.wav");
        Activity activity = host.launch().get();
        select(activity, 4, 2);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The remote track's share text adds its artist and year in parentheses, then its URI; the
        // shipped track's text below is just its title.
        assertEquals("Listening to Remote (Artist, 1999) http://127.0.0.1:1/remote.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
        select(activity, 4, 0);
        assertEquals("Listening to Low Tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unreadableTrackIsReportedAndNothingIsSet() {
        ShadowEnvironment.setExternalStorageState("mounted");
        String[] message = new String[1];
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                message[0] = intent.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE);
            }
        }, new IntentFilter(SetRingtoneService.ACTION_ERROR));
        AudioItem item = new AudioItem("missing.wav", "Missing", "", AudioItem.Type.AUDIO);
        // Starting the service directly with a file missing from the folder exercises its
        // read-failure path without going through the screen.
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER).putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, TYPE_RINGTONE));
        host.idle();
        assertEquals("Unable to read the track: unable to set the ringtone", message[0]);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
    }

    /** Settings.System.canWrite reads the app op that the settings screen switches. */
    private void canWriteSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    private void select(Activity activity, int group, int track) {
        // The RoboMenuItem's id is the track index and its group id picks the action, matching how
        // the screen reads context items.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.idle();
    }

    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.idle();
    }

    /** The default sound of the type is a MediaStore row with the flag: a copy of the track in the folder. */
    private void assertSet(int type, String folder, String flag, byte[] track) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The default URI must be a row of the external audio table, meaning that table's content
        // URI plus a row id.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri));
        // Row ids are taken to count from 1 in insertion order, so id n is rows[n − 1].
        ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
        assertEquals(Boolean.TRUE, row.getAsBoolean(flag));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy must sit directly inside the public directory for this type, such as Ringtones.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
    }

    private static byte[] asset(Context context) throws Exception {
        try (InputStream in = context.getAssets().open(FOLDER + "/tone_low.wav")) {
            return in.readAllBytes();
        }
    }

    /** The playlist manager's saved file: a shipped track, a live stream and a remote track. */
    private void writePlaylist(String remoteUri) throws Exception {
        // Builds the playlist as the app would, with the folder and owner class set so that the
        // track URIs resolve like the shipped ones.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = FOLDER;
        builder.ownerClass = Audio548685.class.getName();
        builder.addTracks(new String[]{"tone_low.wav", "http://127.0.0.1:1/live", remoteUri},
                new String[]{"Low Tone", "Live", "Remote"}, null, new String[]{"audio", "stream", "audio"});
        Playlist playlist = builder.build();
        // Only the remote track gets an artist and year, which the share test expects to see in
        // its text.
        playlist.items.get(2).artist = "Artist";
        playlist.items.get(2).year = "1999";
        // The playlist is written under the file name the manager loads at launch, so the screen
        // shows these three tracks.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio548685_playlist.json", 0))) {
            new Playlist.Loader(playlist).write(out);
        }
    }
}
