/*
 * Runs when track info cannot be fetched: it drops the activity's dialog 3 and then tells the user
 * with a long toast.
 */
package com.nortavel.songs.bryou;

import android.widget.Toast;

final class Audio614647_TrackInfoError implements Runnable {
    final Audio614647 activity;

    Audio614647_TrackInfoError(Audio614647 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
