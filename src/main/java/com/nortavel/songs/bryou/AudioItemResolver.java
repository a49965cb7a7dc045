package com.nortavel.songs.bryou;

/**
 * Holds the callback of a lookup that resolves an audio item into the item that really plays.
 * Only the callback type is used in this app; no resolver is run.
 */
final class AudioItemResolver {

    /** Receives the outcome of a resolution. */
    interface Listener {
        /** The item was resolved. */
        void onResolved(HashedAudioItem hashedAudioItem);

        /**
         * The item could not be resolved: what the failed lookup returned (the activity keeps it
         * as lastBadHtml for some codes) and a status code, negative for the resolver's own
         * failures.
         */
        void onError(String html, int statusCode);
    }
}
