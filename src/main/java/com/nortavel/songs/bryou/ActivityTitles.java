package com.nortavel.songs.bryou;

import android.content.Context;

/**
 * Gives the titles of the app's screens by their index in activity_000_classes. A screen's title
 * is the string named after its class with "_activity_title" appended.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /** Returns the screen's title, or the app's name for an unknown index. */
    static CharSequence getTitle(Context context, int activityIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classNames.length) {
            int id = context.getResources().getIdentifier(classNames[activityIndex] + "_activity_title",
                    "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }
}
