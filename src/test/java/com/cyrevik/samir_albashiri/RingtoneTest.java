/*
 * Robolectric tests for setting a track as ringtone, notification or alarm sound through
 * Audio24596's row context menu. Media is registered as the media provider and keeps each inserted
 * row, and a local receiver collects every RINGTONE_SET or ERROR broadcast from SetRingtoneService
 * into results. Tests grant or refuse storage and write-settings access, pick an entry by group
 * and row, then check the file copied into the public folder of that kind, the flags on the
 * inserted row, the default sound URI of that kind and the broadcast. Refusals, permission prompts
 * and failed copies are checked to leave no file and no default.
 */
package com.cyrevik.samir_albashiri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/**
 * media and results are filled during a test and read by its assertions; host and activity are
 * only set once start runs, which every test calls first.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /** The device's media store as a legacy (target 27) app sees it: it takes _data and gives a row uri. */
    public static class Media extends ContentProvider {
        final List<ContentValues> rows = Collections.synchronizedList(new ArrayList<>());
        @Override public boolean onCreate() { return true; }
        /**
         * The n-th insert gets id n on the given uri, so assertSet can predict the default sound
         * URI from the row count.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(uri, rows.size()); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * DIRS, TYPES and FLAGS share one index, the kind: 0 ringtone, 1 notification, 2 alarm.
     */
    private static final String[] DIRS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] FLAGS = {"is_ringtone", "is_notification", "is_alarm"};
    /**
     * Asset folder of the bundled tracks, read by asset to compare copies byte for byte.
     */
    private static final String FOLDER = "Audio24596/playlist_239237_62321_24596/";

    private Host host;
    private Audio24596 activity;
    private final Media media = new Media();
    private final List<String> results = new ArrayList<>();

    /**
     * A fresh Host per test lets storage access be granted or withheld before the activity exists;
     * the provider is registered under the media authority before launch.
     */
    private void start(boolean storageGranted) {
        host = new Host();
        if (storageGranted) shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage starts mounted; refusalsToastAndWriteNothing unmounts it to reach the storage
        // check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal("media", media);
        activity = Robolectric.buildActivity(Audio24596.class, host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())).setup().get();
        host.settle();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // CATEGORY_DEFAULT is listed so broadcasts sent with that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { results.add(i.getAction()); }
        }, filter);
    }

    private void writeSettings(boolean allowed) {
        // Write settings is an app op, so it is set on the AppOpsManager shadow for this uid and
        // package; MODE_ERRORED marks it refused.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Context menu entry: group 1 ringtone, 2 notification, 3 alarm; the item id is the row. */
    private void entry(int group, int row) {
        // onContextItemSelected must return true, meaning the activity took the entry.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    private void awaitResult() {
        // Settles at most 100 times and stops as soon as a broadcast arrives, so a test that gets
        // none fails on its later assertions rather than hanging.
        for (int i = 0; i < 100 && results.isEmpty(); i++) host.settle();
    }

    private AudioItem track(int row) {
        // Tests change the returned item's type and uri to steer what the next entry acts on.
        return host.service(AudioService.class).getPlaylist().getItem(row);
    }

    private static File dir(int kind) {
        return Environment.getExternalStoragePublicDirectory(DIRS[kind]);
    }

    private static int files() {
        int n = 0;
        // File.list() is null for a folder that does not exist yet, which counts as no files.
        for (int k = 0; k < 3; k++) n += dir(k).list() == null ? 0 : dir(k).list().length;
        return n;
    }

    private Uri sound(int kind) {
        // Reads the stored default of a kind; null when nothing was set for it.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[kind]);
    }

    private byte[] asset(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = host.app.getAssets().open(FOLDER + name)) {
            for (int b; (b = in.read()) >= 0; ) out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * Only the newest media row is checked: its _data is the copy's absolute path and only the
     * flag of this kind is true.
     */
    private void assertSet(int kind, String name, byte[] content) throws IOException {
        File file = new File(dir(kind), name);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        ContentValues row = media.rows.get(media.rows.size() - 1);
        assertEquals(file.getAbsolutePath(), row.getAsString("_data"));
        for (int k = 0; k < 3; k++) assertEquals(FLAGS[k], k == kind, row.getAsBoolean(FLAGS[k]));
        // The default is EXTERNAL_CONTENT_URI with the row count as id, e.g. the second insert
        // yields id 2; then exactly one RINGTONE_SET must have arrived, and results is cleared for
        // the next check.
        assertEquals(ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.rows.size()), sound(kind));
        assertEquals(Collections.singletonList(SetRingtoneService.RINGTONE_SET), results);
        results.clear();
    }

    @Test
    public void eachEntryCopiesTheTrackAndMakesItTheDefaultOfItsKind() throws IOException {
        start(true);
        for (int kind = 0; kind < 3; kind++) {
            // Kind k uses group k + 1 and row k, so row 0 becomes ringtone, row 1 notification,
            // row 2 alarm, each copied under its bundled name track_n.wav.
            entry(kind + 1, kind);
            awaitResult();
            assertSet(kind, "track_" + (kind + 1) + ".wav", asset("track_" + (kind + 1) + ".wav"));
        }
    }

    @Test
    public void withoutWriteSettingsTheEntryAsksFirst() throws IOException {
        start(true);
        for (boolean grant : new boolean[]{true, false}) {
            // Each round starts refused: the entry shows a dialog rather than opening settings,
            // and only confirming it opens MANAGE_WRITE_SETTINGS with request code 50.
            writeSettings(false);
            entry(2, 1);
            host.settle();
            assertNull(shadowOf(activity).peekNextStartedActivityForResult());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", screen.intent.getAction());
            assertEquals(50, screen.requestCode);
            writeSettings(grant);
            // The settings screen answers RESULT_CANCELED in both rounds, so whether the copy goes
            // ahead follows the permission state alone.
            shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
            if (grant) {
                awaitResult();
                assertSet(1, "track_2.wav", asset("track_2.wav"));
                // The copy is deleted so the final file count covers only what the refused round
                // might have left.
                new File(dir(1), "track_2.wav").delete();
            } else {
                assertNull(shadowOf(host.app).getNextStartedService());
            }
        }
        // Both rounds together: every broadcast was consumed by assertSet, no file remains, and
        // the one media row is the granted round's.
        assertTrue(results.isEmpty());
        assertEquals(0, files());
        assertEquals(1, media.rows.size());
    }

    @Test
    public void refusalsToastAndWriteNothing() {
        start(true);
        // A stream can't be an alarm sound, and a ringtone needs a phone; each refusal toasts and
        // starts no service.
        track(0).type = AudioItem.TrackType.STREAM;
        entry(3, 0);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        track(0).type = AudioItem.TrackType.FILE;
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        entry(1, 0);
        assertEquals("This device has no phone to set a ringtone on", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
        // A notification needs no phone, so on the same phoneless device the service is started.
        entry(2, 0);
        assertNotNull(shadowOf(host.app).getNextStartedService());
        // With storage unmounted the notification entry is refused with a toast instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        entry(2, 0);
        assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());
        host.settle();
        // No broadcast reached results and no sound folder holds a file.
        assertTrue(results.isEmpty());
        assertEquals(0, files());
    }

    @Test
    public void aFailedCopyBroadcastsErrorAndSetsNothing() throws IOException {
        start(true);
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = "RIFF tone".getBytes("UTF-8");
        server.createContext("/", x -> { // tone.wav whole, any other track cut off after its first bytes
            boolean whole = x.getRequestURI().getPath().equals("/tone.wav");
            // Length 0 tells the server to send a chunked body, so throwing before close leaves
            // that body unfinished and the download breaks.
            x.sendResponseHeaders(200, whole ? body.length : 0);
            x.getResponseBody().write(body);
            x.getResponseBody().flush();
            if (!whole) throw new IOException("connection lost");
            x.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            AudioItem item = track(2);
            // Row 2 as a remote alarm: the copy is named tone.wav and holds the served body.
            item.type = AudioItem.TrackType.REMOTE;
            item.uri = base + "tone.wav";
            entry(3, 2);
            awaitResult();
            assertSet(2, "tone.wav", body);
            // A cut-off download and a file track whose asset does not exist each end in exactly
            // one ERROR broadcast.
            for (String uri : new String[]{base + "cut.wav", "missing.wav"}) {
                item.type = uri.startsWith("http") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.FILE;
                item.uri = uri;
                entry(2, 2);
                awaitResult();
                assertEquals(Collections.singletonList(SetRingtoneService.ERROR), results);
                results.clear();
            }
        } finally {
            server.stop(0);
        }
        // Only tone.wav remains, the single media row is its alarm row and no notification default
        // was set, so neither failed copy left a file or a default.
        assertEquals(1, files());
        assertEquals(1, media.rows.size());
        assertNull(sound(1));
    }

    /** The system's answer to the storage permission request, as Activity.requestPermissions gets it. */
    private void permissionResult(int code, int result) {
        // Goes through the activity-result path that Activity.requestPermissions uses, under its
        // internal who-string, so the activity's onRequestPermissionsResult receives the code and
        // result; 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, data);
    }

    @Test
    public void storagePermissionIsAskedWithTheEntryCodeAndMapsBackToTheSoundType() {
        start(false);
        // Maps request codes 1 to 3 onto RingtoneManager's TYPE_RINGTONE 1, TYPE_NOTIFICATION 2
        // and TYPE_ALARM 4; index 0 is never used.
        int[] expectedType = {0, 1, 2, 4};
        for (int code = 1; code <= 3; code++) {
            // Only code 2 shows the rationale first: the last request stays unchanged until the
            // dialog is confirmed.
            boolean rationale = code == 2;
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, rationale);
            ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
            entry(code, code - 1);
            if (rationale) {
                assertSame(before, shadowOf(activity).getLastRequestedPermission());
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                host.settle();
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The request code is the entry's group, and a granted result maps it back to the
            // sound type and starts the service with that row's track.
            assertEquals(code, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            permissionResult(code, 0);
            Intent started = shadowOf(host.app).getNextStartedService();
            assertEquals(expectedType[code], started.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
            assertEquals(track(code - 1), started.getParcelableExtra(SetRingtoneService.AUDIO_ITEM));
        }
        // A denied result starts no service.
        entry(1, 0);
        permissionResult(1, -1);
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
