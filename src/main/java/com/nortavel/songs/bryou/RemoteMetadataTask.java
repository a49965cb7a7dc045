package com.nortavel.songs.bryou;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded title of a remote audio file, given by its URL.
 */
final class RemoteMetadataTask extends MetadataTask<String> {

    RemoteMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not media.
            return ShoutcastInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
