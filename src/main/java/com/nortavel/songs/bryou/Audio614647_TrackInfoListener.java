/*
 * Receives track info for an AudioItem and fills the activity's info fields from it. The title and
 * description come from the item, and artist, album and year from the track info. The views are
 * refreshed, info is marked shown, and the panel and dialog 2 open after dialog 3 is removed.
 */
package com.nortavel.songs.bryou;

final class Audio614647_TrackInfoListener implements TrackInfoListener {
    final Audio614647 activity;
    final AudioItem audioItem;

    Audio614647_TrackInfoListener(Audio614647 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.infoTitle = this.audioItem.title;
        // A null result still opens the dialog, with artist, album and year blank instead of
        // skipped.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.audioItem.description;
        this.activity.updateInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showTrackInfoPanel();
        this.activity.showDialog(2);
    }
}
