package com.dortara.momo.utils;

import android.content.Context;

import java.io.File;

public class StoragePaths {

    /**
     * The folder of chapter files, one sub-folder per book, ending with a separator.
     */
    public static String BOOK_PATH;

    public static void init(Context context) {
        BOOK_PATH = context.getExternalFilesDir(null) + File.separator + "books" + File.separator;
    }
}
