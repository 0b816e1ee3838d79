/*
 * Short toasts for a context: showToast at the default place, showOkToast centred, and
 * showNetErrorToast, which always shows one fixed Chinese message saying the network connection
 * failed.
 */
package cn.dranora.commonlibrary.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** A success message, shown in the middle of the screen. */
    public static void showOkToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showNetErrorToast(Context context) {
        showToast(context, "网络连接失败，请检查网络");
    }
}
