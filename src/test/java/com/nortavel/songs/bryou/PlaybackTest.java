/*
 * Drives playback through the screen's list rows, buttons, seek bar and menu, and checks the
 * result in AudioService, in the screen's views and in the order of state broadcasts. setUp
 * records each MediaPlayer created and each state broadcast, starts the screen and keeps the
 * running service from AppHarness. Each action is followed by a drain so that main-thread work and
 * started services finish before the assertions. Every source lasts 3 s, so moving the main looper
 * on by 3 s ends a track.
 */
package com.nortavel.songs.bryou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Playing a track and controlling playback, through the screen and AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String SONG = "http://localhost:8765/song.mp3";
    private final AppHarness harness = new AppHarness();
    /**
     * Every MediaPlayer created, in order of creation; source() reads the last one.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The state names from STATE_CHANGED broadcasts, in the order they were sent.
     */
    private final List<String> states = new ArrayList<>();
    private Audio614647 activity;
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // An asset's source is its file descriptor and offset; the offset names the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        activity = harness.start();
        service = harness.service(AudioService.class);
        IntentFilter filter = new IntentFilter("com.nortavel.songs.bryou.broadcast.STATE_CHANGED");
        // A filter matches only if every category of the intent is in it, so this lets broadcasts
        // that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.nortavel.songs.bryou.extra.STATE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        harness.close();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // An exact, tall layout gives rows further down the list view holders;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
        // Draining after the click lets the service start and the screen update before any check.
        harness.drain();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        harness.drain();
    }

    private boolean highlighted(int position) {
        // A row counts as highlighted when its background colour equals track_highlight.
        return ((ColorDrawable) row(position).getBackground()).getColor()
                == ContextCompat.getColor(activity, R.color.track_highlight);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private DataSource source() {
        // The newest player's data source, which is what the last play used.
        return shadowOf(players.get(players.size() - 1)).getDataSource();
    }

    private void assertPlaying(int index, String title) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, title());
        assertTrue(highlighted(index));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    /** Plays to the end of the current track (each source lasts 3 s). */
    private void complete() {
        // 3 s matches the 3000 ms that AppHarness gives every source, so the player's completion
        // fires; the drain then lets the service act on it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        harness.drain();
    }

    @Test
    public void tapPlaysTrackAndControlsActThroughService() throws IOException {
        tap(0);
        // Both states are broadcast, in this order.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertPlaying(0, "Tone");
        AssetFileDescriptor fd = activity.getAssets().openFd("Audio614647/tone.wav");
        // With the descriptor transform, the asset's source compares by its offset and length, so
        // this checks that row 0 plays from tone.wav in the assets rather than from a URL.
        assertEquals(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                source());
        fd.close();

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While playback is paused, the current time blinks: it is hidden after 500 ms and shown
        // again after another 500 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        // A stopped screen stops blinking, and blinks again when it starts.
        harness.controller.pause().stop();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        harness.controller.start().resume();
        harness.drain();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        assertPlaying(0, "Tone");
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Simulates a drag to 2000 ms, with fromUser set to true as a user's drag would set it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        harness.drain();
        int position = service.getCurrentPosition();
        // The position is read after the drain, so up to 500 ms past the seek is allowed; anything
        // from 2000 to 2499 ms formats as 0:02 (2000 / 1000 = 2 s, 0 min).
        assertTrue(position >= 2000 && position < 2500);
        assertEquals("0:02", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        click(R.id.next);
        assertPlaying(1, "Remote Song");
        // Row 1's source is the remote URL itself.
        assertEquals(DataSource.toDataSource(SONG), source());
        click(R.id.prev);
        assertPlaying(0, "Tone");

        // Stop is a menu item; it empties the title and shows the play button again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        harness.drain();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("", title());

        // Without this playlist in the service, next and prev only move the highlight.
        service.setPlaylist(null);
        click(R.id.next);
        assertTrue(highlighted(1));
        click(R.id.prev);
        // From row 1, two prev steps go to row 0 and then wrap to the last row, 4.
        click(R.id.prev);
        assertTrue(highlighted(4));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void completionMovesOnByRepeatMode() {
        tap(0);
        complete();
        assertPlaying(1, "Remote Song");

        // The first click on the repeat indicator sets ONE_TRACK, so completion replays track 1
        // instead of moving on.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        complete();
        assertPlaying(1, "Remote Song");

        // Two more clicks reach OFF; completion of the last row, 4, then stops playback instead of
        // wrapping.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        tap(4);
        complete();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void unplayableTrackShowsError() {
        // Setting the URL as a data source throws, so the tap fails at once and the title shows
        // the error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException("no"));
        tap(1);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Remote Song", title());

        // A stream that the player reports as failing while it prepares.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, -1));
        tap(2);
        assertEquals(AudioService.State.Preparing, service.getState());
        // The error is raised on the newest player, the one that the tap created.
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN,
                MediaPlayer.MEDIA_ERROR_IO);
        harness.drain();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Live Stream", title());
    }

    @Test
    public void playWaitsForPlaylistLoadWhenServiceHasNone() {
        // As in a new process after a download: the PLAY comes to a service with no playlist.
        String id = service.getPlaylist().id;
        service.setPlaylist(null);
        Intent play = new Intent(service.getPlayAction(), null, activity, AudioService.class);
        play.putExtra("com.nortavel.songs.bryou.extra.TRACK_INDEX", 1);
        play.putExtra("com.nortavel.songs.bryou.extra.PLAYLIST_ID", id);
        // The load is handed over as a PendingIntent for the playlist manager's load intent on the
        // screen's playlist file.
        play.putExtra("com.nortavel.songs.bryou.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1,
                Audio614647_PlaylistManager.createLoadIntent(activity, Audio614647.FILENAME), 0));
        harness.deliver(play);
        // The drain runs any services started along the way; the check needs track 1 of the
        // reloaded playlist to be playing.
        harness.drain();
        assertPlaying(1, "Remote Song");
    }
}
