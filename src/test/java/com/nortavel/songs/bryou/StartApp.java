/*
 * Opens the screen through the harness with its server running and prints the title and each row.
 * It then taps the first track and prints the track name, the visible play or pause control and
 * both times. Finally it draws the window into a PNG file.
 */
package com.nortavel.songs.bryou;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (mvn -B -ntp test -Dtest=StartApp; not part of the test run): opens the
 * screen as the launcher does, taps the first track, prints what the screen shows and saves
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness harness = new AppHarness();
        harness.serve();
        try {
            Audio614647 activity = harness.start();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Waits until the list has at least one row before reading them.
            harness.await(() -> list.getChildCount() > 0);
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("Row " + i + ": " + text(row, R.id.track_row_title)
                        + " | " + text(row, R.id.track_row_description));
            }

            list.getChildAt(0).performClick();
            harness.drain();
            // Advances the main looper's clock by 1.5 seconds so main-thread work posted with
            // delays up to then runs, then drains again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            harness.drain();
            View decor = activity.getWindow().getDecorView();
            System.out.println("Track: " + text(decor, R.id.track_title));
            // Both names print if both controls are visible, and nothing prints if neither is.
            System.out.println("Shows: " + (shown(decor, R.id.pause) ? "pause" : "")
                    + (shown(decor, R.id.play) ? "play" : ""));
            System.out.println("Time: " + text(decor, R.id.time_current)
                    + " / " + text(decor, R.id.time_total));

            // Native graphics mode makes this drawing produce real pixels in the saved image.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                    Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target/screenshot.png");
            // Creates the target directory if it is missing so the stream can open.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            harness.close();
        }
    }

    private static String text(View parent, int id) {
        // String.valueOf turns a null text into the word null instead of throwing.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    private static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
