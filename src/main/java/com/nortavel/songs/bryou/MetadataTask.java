package com.nortavel.songs.bryou;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info in the background and hands it to its {@link Callback} on the main
 * thread: the info read, or {@link ShoutcastInfo#empty()} when nothing could be read. A cancelled
 * task calls nothing.
 *
 * @param <Params> what the subclass reads from (a URL, an asset's file descriptor)
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {

    /** Receives the result of a fetch on the main thread. */
    interface Callback {
        void onResult(ShoutcastInfo info);
    }

    private final Callback callback;

    MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.onResult(info != null ? info : ShoutcastInfo.empty());
    }

    /**
     * Reads the embedded title of the retriever's data source as an info's song title; empty()
     * when there is none.
     */
    static ShoutcastInfo readTitle(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null || title.length() == 0) {
            return ShoutcastInfo.empty();
        }
        return new ShoutcastInfo(0, 0, 0, 0, 0, 0, title);
    }

    /** Frees the retriever's native resources. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to free.
        }
    }
}
