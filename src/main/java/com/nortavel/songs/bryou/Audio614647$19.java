package com.nortavel.songs.bryou;

import android.widget.Toast;

final class Audio614647$19 implements Runnable {
    final Audio614647 activity;

    Audio614647$19(Audio614647 audio614647) {
        this.activity = audio614647;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
