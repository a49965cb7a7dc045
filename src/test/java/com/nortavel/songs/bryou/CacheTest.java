/*
 * Tests the download cache end to end under Robolectric through AppHarness. Context-menu entries
 * for the screen's track rows start FileDownloader work. The test reads the results back from
 * AudioCacheService, its saved map files and the files on disk. A local HTTP server gives the
 * remote files, and a latch holds back half of song.mp3 so that a test can watch or cancel a
 * download that is still running. tearDown opens the latch before it closes the harness, and each
 * test starts the screen only after it has set up the server or the old cache files it needs.
 */
package com.nortavel.songs.bryou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache: the screen's cache entries, the cache services and CacheSyncTask. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Served by AppHarness.serve() on localhost:8765; the cache checks after each context call
     * show that row 1 of the list leads to SONG and row 4 to SONG2.
     */
    private static final String SONG = "http://localhost:8765/song.mp3";
    private static final String SONG2 = "http://localhost:8765/song2.mp3";
    private final AppHarness h = new AppHarness();
    /**
     * Holds back the second half of song.mp3 in serveGated until it is counted down; it has a
     * single count, so once opened it stays open for the rest of the test.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    @After
    public void tearDown() {
        // Opened before closing so that a handler thread still blocked on the latch finishes its
        // response instead of waiting out its 10 s timeout while the server stops.
        gate.countDown();
        h.close();
    }

    /** Serves the files, with song.mp3 sending half its 4096 bytes until the gate opens. */
    private void serveGated() throws IOException {
        h.serve();
        // The harness's plain handler is removed first, because HttpServer refuses a second
        // context on a path that already has one.
        h.server.removeContext("/song.mp3");
        h.server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is still the full 4096, so the client sees a download of known
            // size stalled at 2048 bytes; the flush pushes that half out before the wait.
            exchange.sendResponseHeaders(200, 4096);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[2048]);
            out.flush();
            try {
                // A wait that times out still writes the rest; an IOException here means the
                // client has already dropped the connection.
                gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[2048]);
            } catch (InterruptedException | IOException e) {
                // the client has gone
            }
            exchange.close();
        });
    }

    /** Selects the track's context-menu entry of the given group. */
    private void context(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(h.activity);
        // The activity fills the menu for the given list position; the first item whose group id
        // matches is selected, and the selection must be reported as handled.
        h.activity.onCreateTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(h.activity.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        fail("no context entry " + group);
    }

    /** Hands the next started intent to FileDownloader without waiting for its worker. */
    private void toDownloader() {
        // Idling the main looper first lets the screen's pending startService call be recorded so
        // it can be taken here.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(h.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        // Calls onStartCommand directly because AppHarness.deliver would wait for an
        // IntentService's work, here the gated download; the download goes on while the test
        // polls.
        h.service(FileDownloader.class).onStartCommand(intent, 0, 1000);
    }

    /** Restarts the screen, which binds the cache again, and waits for its CacheSyncTask. */
    private void restartAndSync() {
        // A full stop and restart, so the screen binds the cache service again and runs a new
        // sync.
        h.controller.pause().stop().restart().resume();
        h.drain();
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(h.activity, "cacheTask");
        // The task works off the main thread, so its status is polled, with draining between
        // checks, until it is FINISHED or 10 s pass.
        h.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private void write(AudioCacheMap map, String filename) throws IOException {
        // Mode 0 is Context.MODE_PRIVATE, so the file is written where getFileStreamPath looks for
        // it.
        try (DataOutputStream out = new DataOutputStream(h.app.openFileOutput(filename, 0))) {
            map.write(out);
        }
    }

    @Test
    public void downloadDeleteAndDownloadAndPlay() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Each source still lasts 3 s, but every data source handed to a player is recorded, so
        // the test can tell whether the local file or the URL was played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        serveGated();
        h.start();
        AudioCacheService cache = h.service(AudioCacheService.class);

        context(1, 12);
        toDownloader();
        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Passes only while the response is stalled: the notification must already show some
        // progress against a maximum of 4096, the response's full length.
        h.await(() -> {
            Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0
                    && n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 4096;
        });
        // Releasing the second half lets the download complete.
        gate.countDown();
        File saved = h.app.getFileStreamPath("audio_cache.dat");
        // Both the in-memory record and the saved map file must appear, because the fresh service
        // at the end reads that file back.
        h.await(() -> cache.isCached(SONG) && saved.exists());
        File file = new File(cache.getFilePath(SONG));
        // The whole body is on disk, in a directory named audio_cache.
        assertEquals(4096, file.length());
        assertEquals("audio_cache", file.getParentFile().getName());

        // Deleting needs no network.
        ConnectivityManager cm = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The delete runs with no active network; the previous network is put back afterwards for
        // the play that follows.
        shadowOf(cm).setActiveNetworkInfo(null);
        context(1, 19);
        h.await(() -> !file.exists() && !cache.isCached(SONG));
        shadowOf(cm).setActiveNetworkInfo(network);

        context(1, 11);
        // Passes once a player is given the local file's path rather than the URL; by then the
        // track is cached again, and the service's current item keeps the remote URI.
        h.await(() -> played.contains(DataSource.toDataSource(file.getPath())));
        assertTrue(cache.isCached(SONG));
        assertEquals(SONG, h.service(AudioService.class).getCurrentItem().uri);

        // Downloading a cached track again starts nothing and leaves the foreground; later downloads are saved.
        context(1, 12);
        h.drain();
        assertTrue(shadowOf(cache).isForegroundStopped());
        context(4, 12);
        h.await(() -> cache.isCached(SONG2));

        // A new service instance, in a new process, loads the saved map back.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("audio_cache.dat", false);
        h.drain();
        assertTrue(fresh.isCached(SONG));
        assertEquals(file.getPath(), fresh.getFilePath(SONG));
        assertTrue(fresh.isCached(SONG2));
        fresh.onDestroy();
    }

    @Test
    public void cancelledAndRefusedDownloadsKeepNoFile() throws Exception {
        serveGated();
        // page.mp3 answers 200 but with HTML, and gone.mp3 answers 404; both are added to the
        // server that serveGated started.
        h.handle("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        h.handle("/gone.mp3", 404, "text/plain", "gone".getBytes());
        h.start();
        AudioCacheService cache = h.service(AudioCacheService.class);

        context(1, 12);
        toDownloader();
        // Waits until the download is under way while the server holds back the second half.
        h.await(() -> cache.cacheMap.getState(SONG) == CacheItem.State.DOWNLOADING);
        // A second menu entry for the same row sends another intent to FileDownloader while the
        // first download is still blocked.
        context(1, 13);
        toDownloader();
        // Opening the latch lets the blocked response end, so the cancelled download can wind up.
        gate.countDown();
        h.await(() -> cache.cacheMap.getState(SONG) == CacheItem.State.CANCELLED);
        String path = cache.getFilePath(SONG);
        // Neither the final file nor its .part companion may be left behind.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());

        for (String uri : new String[] {"http://localhost:8765/page.mp3", "http://localhost:8765/gone.mp3"}) {
            // download() accepts both URIs, and the failure shows only after the drain: the state
            // is ERROR, with no file and no cached entry. The URI is the assertion message, so a
            // failure names its case.
            assertTrue(cache.download(uri));
            h.drain();
            assertEquals(uri, CacheItem.State.ERROR, cache.cacheMap.getState(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertFalse(cache.isCached(uri));
        }
    }

    @Test
    public void oldCacheIsMergedOnceAndSyncMarksRemovedFiles() throws Exception {
        // Environment.getExternalStorageState then reports mounted storage to the app.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An old-format map is built by hand with one record, which has a file path and the keep
        // flag, and an empty file is created at that path.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(SONG, old.makeFilename(SONG));
        old.setKeep(SONG, true);
        File file = new File(old.getPath(SONG));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        // Saved under the old name, Audio614647_cache.dat, in the app's files directory.
        write(old, "Audio614647_cache.dat");
        File oldFile = h.app.getFileStreamPath("Audio614647_cache.dat");

        h.start();
        AudioCacheService cache = h.service(AudioCacheService.class);
        // The removal of the old file marks the merge as done; after it, both the map behind
        // audio_cache.dat and the service report SONG as cached.
        h.await(() -> !oldFile.exists());
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(SONG));
        assertTrue(cache.isCached(SONG));

        // A later old file is not merged again; each restart syncs the records with the files.
        AudioCacheMap later = new AudioCacheMap(null);
        later.setKeep("http://localhost:8765/song2.mp3", true);
        write(later, "Audio614647_cache.dat");
        restartAndSync();
        assertTrue(cache.isCached(SONG));
        assertTrue(oldFile.exists());
        assertFalse(cache.isInCache("http://localhost:8765/song2.mp3"));

        // With the file gone, the next sync drops the cached state but keeps the record, so
        // isInCache stays true while isCached turns false.
        assertTrue(file.delete());
        restartAndSync();
        assertFalse(cache.isCached(SONG));
        assertTrue(cache.isInCache(SONG));
    }
}
