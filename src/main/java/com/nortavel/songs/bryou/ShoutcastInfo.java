package com.nortavel.songs.bryou;

/**
 * What a track-info fetch found: a SHOUTcast server's status for a live stream, or just the song
 * title read from a file's metadata. {@link #empty()} is the one shared "nothing found" value, which
 * the activity compares by reference.
 */
final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server's source is connected (the stream is online). */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared instance that stands for "no info". */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The current song's title; never null, empty when unknown. */
    String getSongTitle() {
        return songTitle;
    }
}
