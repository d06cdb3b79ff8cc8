package com.brivoro.AnimeRingtone;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class ScreenUtils {
    /** Key of the "adaptive columns" setting (res/xml/settings.xml), on by default. */
    static final String ADAPTIVE_COLUMNS = "adaptive_columns";

    private ScreenUtils() {
    }

    static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ADAPTIVE_COLUMNS, true);
    }

    /** The screen's narrower side in pixels: its width when held upright. */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
