package com.nortavel.songs.bryou;

/**
 * A track's artist, album and year, as handed to a {@link TrackInfoListener}. Each may be null
 * or empty when unknown.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
