/*
 * Wraps android Log so every message goes out at error level, under the caller's tag or the fixed
 * TAG, and only while isDeBug is true.
 */
package cn.dranora.commonlibrary.utils;

import android.util.Log;

/**
 * 打印日志 Log 封装
 */

public class LogUtils {

    public static final String TAG = "mrrlb";
    private static boolean isDeBug = true;

    public static void showLog(String tag, String content) {
        if (isDeBug)
            Log.e(tag, content);
    }
    public static void showLog(String content) {
        if (isDeBug)
            Log.e(TAG, content);
    }
}
