/*
 * Passes the result of resolving one AudioItem to the activity, and on error keeps the returned
 * HTML in lastBadHtml only for status codes -1 and -3, leaving it untouched for others.
 */
package com.nortavel.songs.bryou;

final class Audio614647_ResolverListener implements AudioItemResolver.Listener {
    final Audio614647 activity;
    final AudioItem audioItem;

    Audio614647_ResolverListener(Audio614647 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResolved(HashedAudioItem hashedAudioItem) {
        Audio614647.handleResolvedItem(this.activity, this.audioItem, hashedAudioItem);
    }

    @Override
    public final void onError(String html, int statusCode) {
        if (statusCode == -1 || statusCode == -3) {
            this.activity.lastBadHtml = html;
        }
    }
}
