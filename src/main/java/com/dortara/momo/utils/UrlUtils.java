/*
 * Reads one raw query parameter from a URL and converts dp to pixels.
 */
package com.dortara.momo.utils;

import android.content.Context;
import android.net.Uri;

public class UrlUtils {

    /**
     * The raw (still encoded) value of one query parameter; null when absent.
     */
    public static String getUrlParam(String url, String name) {
        String query = Uri.parse(url).getEncodedQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                // Names compare still encoded and the first match wins; in a=1&b&c=2, the name b
                // gives "".
                if (parts[0].equals(name)) {
                    return parts.length > 1 ? parts[1] : "";
                }
            }
        }
        return null;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds: 1 dp at density 2.625 gives 3.125, so 3 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
