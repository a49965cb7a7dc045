/*
 * Checks that picking "Track info" from a list row's context menu shows a progress dialog (id 3)
 * and, once that dialog is gone, an info dialog (id 2) whose texts and section visibility are then
 * asserted. The tests cover a local asset file and a remote song whose titles are registered with
 * Robolectric's metadata retriever shadow, a live stream whose status page is served on localhost
 * port 8765, and two failed lookups. Each test owns a fresh harness, which is closed after it
 * runs.
 */
package com.nortavel.songs.bryou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;

/** Context "Track info" shows the progress dialog, fetches the info, then dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected texts join their lines with the platform separator; two in a row give the blank
     * line between the item's own title and the fetched one.
     */
    private static final String NL = System.lineSeparator();
    private final AppHarness h = new AppHarness();

    @After
    public void tearDown() {
        // Runs after every test, even when an assertion fails.
        h.close();
    }

    /** Picks "Track info" from the row's context menu; returns dialog 2's view once it shows. */
    private View trackInfo(int position) {
        // Robolectric prepares a managed dialog only when it creates it, and its removeDialog
        // forgets the dialog without dismissing it.
        ShadowActivity screen = shadowOf(h.activity);
        // A dialog 2 left from an earlier call is dismissed and removed, so this call gets a newly
        // created and prepared dialog rather than the old view.
        if (screen.getDialogById(2) != null) {
            screen.getDialogById(2).dismiss();
            h.activity.removeDialog(2);
        }
        RecyclerView list = (RecyclerView) h.activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(h.activity);
        list.getChildAt(position).createContextMenu(menu);
        // findItem looks up by item id, so this relies on the row's "Track info" item having the
        // row position as its id.
        MenuItem item = menu.findItem(position);
        assertEquals("Track info", item.getTitle().toString());
        assertTrue(h.activity.onContextItemSelected(item));
        // The progress dialog must already be showing when the selection returns, so the fetch
        // cannot have completed synchronously.
        Dialog progress = screen.getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Dialog 2 is read only after dialog 3 has been removed, which marks the end of the fetch.
        h.await(() -> screen.getDialogById(3) == null);
        Dialog dialog = screen.getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    private static String text(View info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    /** Asserts which of the optional sections are shown (heading, line and text alike). */
    private static void sections(View info, boolean shoutcast, boolean description) {
        // Rows are artist, album, year, shoutcast and description; each lists the heading, line
        // and text views.
        int[][] ids = { { R.id.artist_heading, R.id.artist_line, R.id.artist_text },
                { R.id.album_heading, R.id.album_line, R.id.album_text },
                { R.id.year_heading, R.id.year_line, R.id.year_text },
                { R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
                { R.id.description_heading, R.id.description_line, R.id.description_text } };
        // Artist, album and year are always expected hidden; for example, sections(info, false,
        // true) expects twelve views GONE and the three description views VISIBLE.
        boolean[] shown = { false, false, false, shoutcast, description };
        for (int i = 0; i < ids.length; i++) {
            for (int id : ids[i]) {
                assertEquals(shown[i] ? View.VISIBLE : View.GONE, info.findViewById(id).getVisibility());
            }
        }
    }

    @Test
    public void filesShowTheirEmbeddedTitleAndDescription() throws Exception {
        // Robolectric keys a file-descriptor source by the descriptor and the start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key is built from this asset's start offset, which matches the offset the app's own
        // descriptor for the same asset gets.
        AssetFileDescriptor afd = h.app.getAssets().openFd("Audio614647/tone.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Embedded Tone");
        afd.close();
        // The remote row's source is a URL string, so it is keyed by that string directly.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/song.mp3",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Title");
        h.start();

        View info = trackInfo(0);
        // The item's own title, a blank line, then the embedded title.
        assertEquals("Tone" + NL + NL + "Embedded Tone", text(info, R.id.title_text));
        assertEquals("A short tone from the app's assets", text(info, R.id.description_text));
        sections(info, true, true);

        info = trackInfo(1);
        assertEquals("Remote Song" + NL + NL + "Remote Title", text(info, R.id.title_text));
        assertEquals("A song downloaded from the server", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsServerStatusAndSong() throws Exception {
        // The server is set up before the app starts.
        h.serve();
        h.start();

        View info = trackInfo(2);
        assertEquals("Live Stream" + NL + NL + "Tune, live", text(info, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 5 (4 unique)" + NL + "Peak listeners: 9" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        sections(info, true, true);
    }

    @Test
    public void failedLookupsStillShowTheItemsOwnTitle() throws Exception {
        // serve is not called here, so nothing answers on port 8765.
        h.start();
        // No server: the status page cannot be fetched.
        View info = trackInfo(2);
        // Without fetched info, the title is shown alone with no separators and the shoutcast
        // section stays hidden.
        assertEquals("Live Stream", text(info, R.id.title_text));
        sections(info, false, true);

        // A page that is not a status line.
        h.server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        // The page answers 200 with HTML, so the fetch succeeds but the body holds no status line.
        h.handle("/7.html", 200, "text/html", "<html><body>Not found</body></html>".getBytes());
        h.server.start();
        info = trackInfo(2);
        assertEquals("Live Stream", text(info, R.id.title_text));
        sections(info, false, true);
    }
}
