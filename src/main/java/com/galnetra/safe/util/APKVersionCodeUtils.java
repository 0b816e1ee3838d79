package com.galnetra.safe.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class APKVersionCodeUtils {

    /** The app's version name from its manifest, or "" if it cannot be read. */
    public static String getVerName(Context context) {
        try {
            // versionName is null when the manifest sets none, so callers can get null back as
            // well as "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
