package com.nortavel.songs.bryou;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is ever loaded, so the ad layout
 * stays empty and hidden.
 */
final class AdManager {

    private AdManager() {
    }

    /** Leaves the content ad layout empty and hidden. */
    static void loadContentAd(Context context, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** There are no ads to refresh. */
    static void refresh() {
    }
}
