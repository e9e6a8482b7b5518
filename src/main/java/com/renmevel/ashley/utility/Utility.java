/*
 * Static helpers for finding an ancestor view, reading the app version name, reading a stream into
 * a string and parsing hex color strings.
 */
package com.renmevel.ashley.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.view.View;

import com.renmevel.ashley.objects.BBLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utility {

    public static View findRootView(View view) {
        View rootView = view.getRootView();
        // Climbs through parents until it reaches the window root or a BBLayout. A BBLayout passed
        // in is returned as it is.
        while (view != rootView && !(view instanceof BBLayout)) {
            view = (View) view.getParent();
        }

        return view;
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads 1 KB at a time until read returns -1. The bytes are decoded with the platform default
     * charset, and the stream is not closed here.
     */
    public String readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int length; (length = inputStream.read(buffer)) > 0; ) {
            result.write(buffer, 0, length);
        }

        return result.toString();
    }

    /**
     * Expects "#RRGGBB" with full alpha; for example, "#FF8000" becomes rgb(255,128,0). Shorter or
     * non-hex input throws.
     */
    public static int hex2Rgb(String colorStr) {
        return Color.rgb(Integer.valueOf(colorStr.substring(1, 3), 16), Integer.valueOf(colorStr.substring(3, 5), 16), Integer.valueOf(colorStr.substring(5, 7), 16));
    }


}
