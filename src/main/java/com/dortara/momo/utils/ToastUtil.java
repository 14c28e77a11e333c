/*
 * Shows short toasts through a context that init stores, so init must run before show.
 */
package com.dortara.momo.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }

    public static void show(String msg) {
        Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
    }
}
