/*
 * Shows info for an AudioItem alone. It removes dialog 3, resets and shows the info panel, fills
 * only the title and description with the rest blank, refreshes the views, marks info as shown,
 * and opens dialog 2.
 */
package com.nortavel.songs.bryou;

final class Audio614647_ShowItemInfo implements Runnable {
    final Audio614647 activity;
    final AudioItem audioItem;

    Audio614647_ShowItemInfo(Audio614647 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.showTrackInfoPanel();
        // The panel is shown before the fields are filled; updateInfoViews below makes it reflect
        // them.
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.audioItem.description;
        this.activity.updateInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
