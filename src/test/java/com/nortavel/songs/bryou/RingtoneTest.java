/*
 * Tests setting a track as ringtone, notification or alarm sound from the screen's track context
 * menu. A local media store provider registered under the media authority records each inserted
 * row, and lastRow checks that the default sound of the type points at the newest one. Outcomes
 * are read from the file written to the public directory, that row, the latest toast, and the
 * RINGTONE_SET or ERROR broadcasts the receiver collects in order. The tests cover bundled asset
 * tracks, remote tracks taken from the cache or the server, and the write-settings and storage
 * permission prompts.
 */
package com.nortavel.songs.bryou;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Environment.getExternalStoragePublicDirectory;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A track set as ringtone, notification or alarm sound from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's broadcasts; the receiver strips it, leaving RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.nortavel.songs.bryou.SetRingtoneService.";
    private final AppHarness harness = new AppHarness();
    private final List<String> results = new ArrayList<>();
    private MediaStoreProvider mediaStore;

    /** The media store of API 28, taking _data (Robolectric's FakeMediaProvider refuses it). */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Every inserted ContentValues in insertion order; the last one belongs to the newest
         * default sound.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids follow the insertion count, so the first row is id 1 and lastRow can rebuild the
            // newest row's uri from rows.size().
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Tracks are copied into public external directories, so external storage is reported as
        // mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the media authority, so inserts into Media.EXTERNAL_CONTENT_URI reach
        // this provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().replace(PREFIX, ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        harness.close();
    }

    /** The entry of that group in the row's context menu, or null when the menu lacks it. */
    private MenuItem entry(int row, int group) {
        // Builds the menu the activity fills for that row; groups 1, 2 and 3 are ringtone,
        // notification and alarm, as the first test's loop pairs them with the sound types.
        ContextMenuBuilder menu = new ContextMenuBuilder(harness.activity);
        harness.activity.onCreateTrackContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(MenuItem item) {
        // The activity must report the item handled; the harness is drained before anything is
        // checked.
        assertTrue(harness.activity.onContextItemSelected(item));
        harness.drain();
    }

    /** The last media-store row; the default sound of the type points at it. */
    private ContentValues lastRow(int type) {
        // Fails unless the type's default uri equals the media-store uri with the newest id, for
        // example id 3 after three inserts.
        assertEquals(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, mediaStore.rows.size()),
                RingtoneManager.getActualDefaultRingtoneUri(harness.app, type));
        return mediaStore.rows.get(mediaStore.rows.size() - 1);
    }

    /** Sets what Settings.System.canWrite answers. */
    private void writeSettings(int mode) {
        // Settings.System.canWrite consults the WRITE_SETTINGS app op for this uid and package, so
        // setting its mode decides the answer.
        shadowOf((AppOpsManager) harness.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), harness.app.getPackageName(), mode);
    }

    @Test
    public void assetTrackBecomesEachDefaultSoundUnlessRefused() throws IOException {
        // Granting storage up front skips the storage request that the last test goes through.
        shadowOf(harness.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Audio614647 activity = harness.start();
        // The bundled tone's bytes, which each copied file must equal.
        byte[] tone = harness.app.getAssets().open("Audio614647/tone.wav").readAllBytes();
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS };
        String[] flags = { Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM };

        for (int i = 0; i < types.length; i++) {
            // Row 0 with group i + 1 sets ringtone, then notification, then alarm, each copied as
            // tone.wav into the matching public directory.
            select(entry(0, i + 1));
            File file = new File(getExternalStoragePublicDirectory(dirs[i]), "tone.wav");
            assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
            ContentValues values = lastRow(types[i]);
            assertEquals(file.getAbsolutePath(), values.getAsString(Media.DATA));
            assertEquals("audio/x-wav", values.getAsString(Media.MIME_TYPE));
            assertTrue(values.getAsBoolean(flags[i]));
        }

        // Row 2 is the live stream, which is not set; only a toast naming the notification sound
        // appears.
        select(entry(2, 2));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // Taken while the device still counts as a phone; once the phone type is none the menu
        // drops the ringtone entry, and selecting this kept item shows the Wi-Fi toast.
        MenuItem ringtone = entry(0, 1);
        shadowOf((TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(0, 1));
        select(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteTrackIsCopiedFromCacheOrServerOrFails() throws IOException {
        shadowOf(harness.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        harness.start();
        String uri = "http://localhost:8765/song.mp3";
        // Group 3 on row 1 sets the remote track as alarm, copied into the alarms directory as
        // song.mp3.
        File file = new File(getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "song.mp3");

        // With no cache entry and no server yet, the first attempt broadcasts ERROR.
        select(entry(1, 3));
        assertEquals("ERROR", results.get(0));

        // A kept cache entry holding three bytes; the next copy must take exactly these.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        map.setPath(uri, "cached.mp3");
        map.setKeep(uri, true);
        new File(map.getDirectory()).mkdirs();
        byte[] cached = { 1, 2, 3 };
        Files.write(new File(map.getPath(uri)).toPath(), cached);
        select(entry(1, 3));
        assertEquals("RINGTONE_SET", results.get(1));
        assertArrayEquals(cached, Files.readAllBytes(file.toPath()));

        // Unkept and with the server running, the copy comes from the server, whose content the
        // check shows as 4096 zero bytes.
        map.setKeep(uri, false);
        harness.serve();
        select(entry(1, 3));
        assertEquals("RINGTONE_SET", results.get(2));
        assertArrayEquals(new byte[4096], Files.readAllBytes(file.toPath()));
    }

    @Test
    public void asksForWriteSettingsThenStorageAndSetsOnceGranted() {
        // canWrite answers false, so choosing an entry first shows an explanation dialog.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio614647 activity = harness.start();

        select(entry(0, 2));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        harness.drain();
        // The positive button opens the system write-settings screen for a result.
        var settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from settings, now allowed, leads to the storage permission request; no row is
        // inserted until that is granted.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        harness.drain();
        var request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        assertTrue(mediaStore.rows.isEmpty());

        // Grant result 0 is PackageManager.PERMISSION_GRANTED; only then is the notification sound
        // written and recorded.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { 0 });
        harness.drain();
        assertTrue(new File(lastRow(RingtoneManager.TYPE_NOTIFICATION).getAsString(Media.DATA)).exists());
    }
}
