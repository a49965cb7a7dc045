/*
 * Checks the main screen through the harness: its first state, the shuffle and repeat controls,
 * sharing, state kept over recreation, and how AspectRatioImageView sizes itself. Rows are read by
 * laying out the RecyclerView at a fixed size and collecting each child's title. Mode changes are
 * checked in three places at once: the saved preferences, the toast shown and the playback
 * service. The recreation test rebuilds the activity through its controller three times and
 * compares what each new instance shows with what the old one held.
 */
package com.nortavel.songs.bryou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The screen: start, shuffle and repeat, share, recreation, AspectRatioImageView. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Each test starts the screen through this harness, and tearDown closes it.
     */
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() {
        harness.close();
    }

    private static String text(Audio614647 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Audio614647 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A RecyclerView creates no child views until it is measured and laid out; 480 by 4000
        // pixels is tall enough for all five rows to get a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static List<String> rows(Audio614647 activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        // Only children that exist are read, so the result holds one title per laid-out row.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void startShowsTitleRowsAndIdleControls() {
        Audio614647 activity = harness.start();

        assertEquals(activity.getString(R.string.Audio614647_activity_title),
                activity.getSupportActionBar().getTitle().toString());
        List<String> rows = rows(activity);
        assertEquals("Tone", rows.get(0));
        assertEquals("Remote Song", rows.get(1));
        assertEquals("Live Stream", rows.get(2));
        assertEquals(5, rows.size());
        // With no track loaded, both times read 0:00 and only the play button is visible.
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void shuffleAndRepeatModesAreSavedShownAndFollowed() {
        Audio614647 activity = harness.start();
        // Modes are stored in this preferences file under PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences prefs = activity.getSharedPreferences("com.nortavel.songs.bryou.AudioActivity", 0);
        AudioService service = harness.service(AudioService.class);
        View shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The indicator's tint in sequential mode, compared after the switch to show that the icon
        // changes.
        Object sequentialFilter = ((android.widget.ImageView) shuffle).getColorFilter();

        shuffle.performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Turning shuffle on builds a shuffle order covering all five tracks.
        assertEquals(5, service.getPlaylist().shuffleOrder.size());
        assertNotEquals(sequentialFilter, ((android.widget.ImageView) shuffle).getColorFilter());
        shuffle.performClick();
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        // The menu entry leads to the same saved mode as the indicator.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        View repeat = activity.findViewById(R.id.indicator_repeat);
        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF };
        // Starting from OFF, each click moves to ONE_TRACK, then ALL_TRACKS, then back to OFF,
        // each with its own toast.
        for (int i = 0; i < modes.length; i++) {
            repeat.performClick();
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        // From OFF the menu entry goes straight to ALL_TRACKS.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shareSendsListeningToForTheScreenOrTheTrack() {
        Audio614647 activity = harness.start();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The screen's share text fills listening_to with the screen title.
        assertEquals(activity.getString(R.string.listening_to,
                activity.getString(R.string.Audio614647_activity_title)), sent.getStringExtra(Intent.EXTRA_TEXT));

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the context menu of the second row, the remote song; group 4 is its share entry.
        list(activity).getChildAt(1).createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        assertTrue(activity.onContextItemSelected(share));
        sent = shadowOf(activity).getNextStartedActivity();
        // A track's share text is its title and uri joined by one space.
        assertEquals(activity.getString(R.string.listening_to, "Remote Song http://localhost:8765/song.mp3"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recreationKeepsTrackInfoAndStatus() {
        // Started to auto-play track 1, then stopped; the turned screen does not start it again.
        harness.controller = Robolectric.buildActivity(Audio614647.class,
                new Intent(harness.app, Audio614647.class).putExtra("AutoPlayTrack", 1)).setup();
        harness.drain();
        assertEquals("Remote Song", text(harness.controller.get(), R.id.track_title));
        shadowOf(harness.controller.get()).clickMenuItem(R.id.stop);
        harness.drain();
        // After the stop, recreation must not restart the auto-play track, so the service stays
        // Stopped.
        harness.controller.recreate();
        harness.drain();
        assertEquals(AudioService.State.Stopped, harness.service(AudioService.class).getState());
        Audio614647 activity = harness.controller.get();
        // Clicking the first row selects Tone; the info fields are then set by hand to see them
        // survive recreation.
        list(activity).getChildAt(0).performClick();
        harness.drain();
        activity.showingTrackInfo = true;
        activity.infoTitle = "Kept title";
        activity.infoDescription = "Kept description";

        harness.controller.recreate();
        harness.drain();
        Audio614647 recreated = harness.controller.get();

        // A new activity instance, yet the info state and the track title carry over.
        assertNotEquals(activity, recreated);
        assertTrue(recreated.showingTrackInfo);
        assertEquals("Kept title", recreated.infoTitle);
        assertEquals("Kept description", recreated.infoDescription);
        assertEquals("Tone", text(recreated, R.id.track_title));

        // A refresh still running when the screen turns goes on showing.
        recreated.getSharedPreferences("com.nortavel.songs.bryou.Audio614647.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        // With EXPANDING stored in the manager's preferences, the recreated screen shows the
        // refresh item expanded again.
        harness.controller.recreate();
        harness.drain();
        MenuItem refresh = ReflectionHelpers.getField(harness.controller.get(), "refreshItem");
        assertTrue(refresh.isActionViewExpanded());
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawableAndAncestorCap() {
        Audio614647 activity = harness.start();
        // An ancestor with the recycler id and a width of 300, the reference that capped measures
        // against.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(300, 1000));
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.relativeTo, "@id/recycler").build());
        AspectRatioImageView free = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height|width").build());
        BitmapDrawable image = new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Keeps the drawable's intrinsic size at 200 by 100 instead of scaling it to the screen
        // density.
        image.setTargetDensity(image.getBitmap().getDensity());
        // No ancestor on the screen has this id, so no cap applies.
        AspectRatioImageView unmatched = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.relativeTo, "@id/track_title").build());
        for (AspectRatioImageView view : new AspectRatioImageView[] { capped, free, unmatched }) {
            view.setImageDrawable(image);
        }
        ancestor.addView(capped);
        activity.addContentView(unmatched, new FrameLayout.LayoutParams(400, 300));
        int width = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);

        capped.measure(width, height);
        // 75 matches the ancestor's 300 width times 0.5, that is 150, at the image's 2 to 1 shape.
        assertEquals(75, capped.getMeasuredHeight());
        free.measure(width, height);
        // free fills the exact 400 width and takes a height of 200 from the same 2 to 1 shape,
        // within the 300 limit.
        assertEquals(400, free.getMeasuredWidth());
        assertEquals(200, free.getMeasuredHeight());
        unmatched.measure(width, height);
        // With no matching ancestor no cap applies, so the height is 200, as for free.
        assertEquals(200, unmatched.getMeasuredHeight());
    }
}
