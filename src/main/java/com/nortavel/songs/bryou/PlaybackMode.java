package com.nortavel.songs.bryou;

/**
 * How the screens play tracks: streamed by the playback service.
 */
enum PlaybackMode {
    STREAM
}
