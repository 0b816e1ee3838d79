package com.talmerex.arcvideoview;

import android.content.Context;

import java.io.File;

/**
 * Where the SDK keeps its writable files, such as the player's MV3Plugin.ini: the app's files
 * folder.
 */
public final class SdkSetup {
    /** The writable SDK folder, ending with a separator; set by setContext. */
    public static String sdkPath = "";

    private SdkSetup() {
    }

    public static void setContext(Context context) {
        // Call this before init and before anything reads sdkPath. The trailing separator lets
        // file names be appended directly.
        sdkPath = context.getFilesDir().getAbsolutePath() + File.separator;
    }

    /** Makes sure the folder exists. */
    public static void init() {
        // The result is not checked. mkdirs also returns false when the folder already exists.
        new File(sdkPath).mkdirs();
    }
}
