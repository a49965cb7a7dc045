/*
 * Drives the playlist manager through the running screen and checks the broadcasts it sends and
 * what the screen and playback service hold afterwards. A receiver registered in listen records
 * each broadcast as its last action segment plus any status extra. Each test compares that heard
 * list with an expected sequence, and restart and heard.clear empty it between phases. Playlist
 * state is read back from the adapter's playlist, the saved file in the files directory and
 * readStatus. The last test builds a Playlist directly and steps its index under each repeat and
 * shuffle mode.
 */
package com.nortavel.songs.bryou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen's expandable playlist through the real playlist manager; and the play order rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix for the manager's commands and broadcasts; the status extra below uses a
     * different prefix, and both must equal what the manager sends for the filter and the extra
     * lookup to match.
     */
    private static final String PM = "com.nortavel.songs.bryou.Audio614647.PlaylistManager.";
    private static final String STATUS = "com.nortavel.songs.bryou.PlaylistManager.extra.STATUS";
    private final List<String> heard = new ArrayList<>();
    private AppHarness h;
    /** The playback service's playlist size when PLAYLIST_EXPANDED arrives, before the screen hears it. */
    private int serviceSizeAtExpanded = -1;

    /**
     * Registers the recording receiver on a fresh harness before any test starts the screen, so
     * the first broadcasts of h.start() are already caught.
     */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        // An intent that carries the default category matches only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        h = new AppHarness();
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(STATUS);
                // For example, an action ending in broadcast.PLAYLIST_NOT_LOADED with status
                // NOT_FOUND is recorded as PLAYLIST_NOT_LOADED:NOT_FOUND; without a status only
                // the last segment is kept.
                heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
                // Reads the h field at delivery time, so after restart this asks the new harness's
                // service; getPlaylist may return null, hence the check below.
                Playlist held = h.service(AudioService.class).getPlaylist();
                if (action.endsWith("PLAYLIST_EXPANDED") && held != null) {
                    serviceSizeAtExpanded = held.size();
                }
            }
        }, filter);
    }

    @After
    public void close() {
        h.close();
    }

    /** Ends the screen as if the process died (its queued starts dropped) and starts it anew. */
    private void restart() {
        h.close();
        // Empties the shadow's queue of started-service intents so the old screen's pending starts
        // never reach the new harness.
        while (shadowOf(h.app).getNextStartedService() != null) {
            // dropped
        }
        h = new AppHarness();
        // Cleared after close, so the list holds only the broadcasts of the new start.
        heard.clear();
        h.start();
    }

    private RecyclerView.Adapter<?> rows() {
        return ((RecyclerView) h.activity.findViewById(R.id.recycler)).getAdapter();
    }

    private PlaylistStatus status() {
        return Audio614647_PlaylistManager.readStatus(h.app);
    }

    @Test
    public void firstStartExpandsTheM3uAndSavesThePlaylist() {
        h.start();

        // With no saved file yet, the manager reports NOT_FOUND, expands the bundled list and then
        // saves it, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(5, rows().getItemCount());
        Playlist shown = ((AudioListAdapter) rows()).playlist;
        assertEquals("Tone", shown.getItem(0).title);
        assertEquals("Live Stream", shown.getItem(2).title);
        assertTrue(shown.getItem(2).mediaType.isLiveStream());
        assertEquals("tone2.wav", shown.getItem(3).title);
        assertEquals("http://localhost:8765/song2.mp3", shown.getUri(4));
        assertEquals("Audio614647", shown.folder);
        assertEquals(PlaylistStatus.SAVED, status());
        // This saved file is what the next start loads instead of expanding.
        assertTrue(new File(h.app.getFilesDir(), Audio614647.FILENAME).isFile());
    }

    @Test
    public void freshFileIsLoadedStaleOneAndRefreshExpandAgain() throws Exception {
        h.start();

        // A second start while the file is fresh loads it and never expands.
        restart();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        assertEquals(5, rows().getItemCount());
        assertEquals("song2.mp3", ((AudioListAdapter) rows()).playlist.getItem(4).title);

        File file = new File(h.app.getFilesDir(), Audio614647.FILENAME);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Backdates the saved timestamp by 25 hours (25 × 60 × 60 × 1000 = 90,000,000 ms), which
        // the manager reports as STALE before expanding again.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        restart();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(5, rows().getItemCount());

        // Starting a track first gives the playback service a playlist, so the receiver can record
        // its size when the refresh expands.
        h.activity.onTrackClick(0);
        h.drain();
        heard.clear();
        shadowOf(h.activity).clickMenuItem(R.id.refresh);
        // The refresh item's action view is expanded while the refresh runs and collapses once the
        // expand and save have finished.
        MenuItem refresh = ReflectionHelpers.getField(h.activity, "refreshItem");
        assertTrue(refresh.isActionViewExpanded());
        h.drain();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // The playing service has taken the expanded playlist, not the one from before the expansion.
        assertEquals(5, serviceSizeAtExpanded);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void loadWithoutNameFailsAndCancelEndsTheNextExpand() {
        h.start();
        heard.clear();

        // A LOAD intent with no data names no playlist, so the manager stores ERROR_LOADING and
        // broadcasts ERROR with that status.
        h.deliver(new Intent(PM + "action.LOAD", null, h.app, Audio614647_PlaylistManager.class));
        h.drain();
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), heard);

        heard.clear();
        // CANCEL arrives while nothing is expanding, yet the refresh that follows still ends as
        // CANCELLED_EXPANDING, so the cancel carries over to the next expand.
        h.deliver(new Intent(PM + "action.CANCEL", null, h.app, Audio614647_PlaylistManager.class));
        shadowOf(h.activity).clickMenuItem(R.id.refresh);
        h.drain();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), heard);
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        // A standalone playlist of four tracks named a to d; it starts with no current track,
        // index -1.
        Playlist.Expander expander = new Playlist.Expander(h.app);
        expander.resourceName = "Audio614647/rules";
        String[] four = {"a", "b", "c", "d"};
        Playlist p = expander.addTracks(four, four, four, null).build();
        assertEquals(-1, p.getCurrentIndex());

        // sequential, repeat off: from none to the first; an automatic next stops at the end,
        // a manual one wraps; previous wraps from the first to the last
        assertTrue(p.next(Playlist.Trigger.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.Trigger.AUTOMATIC));
        assertFalse(p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.next(Playlist.Trigger.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // one track: repeats only on an automatic trigger
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.Trigger.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        // all tracks: an automatic next wraps at the end
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(3);
        assertTrue(p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());

        // shuffle: a new order starting at the current track, walked by next and previous
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        p.shuffle();
        // Snapshot of the order made by shuffle, against which each later step is checked.
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        assertEquals(Integer.valueOf(2), order.get(0));
        assertTrue(order.containsAll(Arrays.asList(0, 1, 2, 3)));
        // Each automatic next moves to the next entry of the order: order[1], order[2], then
        // order[3]; after that, with repeat off, next returns false.
        for (int i = 1; i < 4; i++) {
            assertTrue(p.next(Playlist.Trigger.AUTOMATIC));
            assertEquals(order.get(i).intValue(), p.getCurrentIndex());
        }
        assertFalse(p.next(Playlist.Trigger.AUTOMATIC));
        // previous steps back within the shuffle order, from order[3] to order[2].
        assertTrue(p.previous());
        assertEquals(order.get(2).intValue(), p.getCurrentIndex());
    }
}
