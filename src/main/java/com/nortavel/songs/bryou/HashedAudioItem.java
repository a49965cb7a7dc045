package com.nortavel.songs.bryou;

/**
 * What an {@link AudioItemResolver} found for an item, such as the stream that a playlist entry
 * stands for. Only the resolved item itself is read.
 */
final class HashedAudioItem {
    /** The item resolved to: its uri and media type are what plays. */
    AudioItem item;
}
