/*
 * Formats timestamps with a pattern in the default locale and passes chapter titles through.
 */
package com.dortara.momo.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChapterTitleUtils {

    public static String formatDate(long millis, String pattern) {
        // A new formatter per call, so no instance is shared between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The title as the reader's chapter list shows it.
     */
    public static String formatTitle(String title, Context context) {
        // Returns the title as given.
        return title;
    }
}
