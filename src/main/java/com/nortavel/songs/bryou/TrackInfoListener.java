package com.nortavel.songs.bryou;

/**
 * Receives the info found for a track; the info is null when none was found.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
