/*
 * Stand-in for the SDK's native media player, a device-level engine that checks a licence with
 * its licence server before it plays. It decodes nothing. Its licence check (validate) always
 * refuses: the refusal is kept through reset() and reported as onError(mp, 8000, extra) on the
 * main thread after prepareAsync, once an error listener is set. onPrepared is never called.
 * Only the members that TalmeRexView, VRVideoView and DHPlay0Activity call are here.
 */
package com.talmerex.MediaPlayer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ArcMediaPlayer {
    private static final String TAG = "ArcMediaPlayer";
    /** what of onError for a licence failure */
    private static final int MEDIA_ERROR_LICENSE = 8000;
    /** extra of a licence failure: the check did not pass (DHPlay0Activity shows 验证不通过) */
    private static final int LICENSE_REFUSED = 2;
    /** extra of a licence failure: no account given, or validate never called (账号无设置) */
    private static final int LICENSE_NO_ACCOUNT = 3;

    public interface OnPreparedListener { void onPrepared(ArcMediaPlayer mp); }
    public interface OnCompletionListener { void onCompletion(ArcMediaPlayer mp); }
    public interface OnErrorListener { boolean onError(ArcMediaPlayer mp, int what, int extra); }
    public interface OnInfoListener { boolean onInfo(ArcMediaPlayer mp, int what, int extra); }
    public interface OnBufferingUpdateListener { void onBufferingUpdate(ArcMediaPlayer mp, int percent); }
    public interface OnSeekCompleteListener { void onSeekComplete(ArcMediaPlayer mp); }
    public interface OnVideoSizeChangedListener { void onVideoSizeChanged(ArcMediaPlayer mp, int width, int height); }
    public interface onMessageListener { boolean onMessage(ArcMediaPlayer mp, int what, int extra); }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int licenseFailure = LICENSE_NO_ACCOUNT;
    private boolean refusalPending = false;
    /** The only listener ever called: nothing plays, so nothing prepares, completes or buffers. */
    private OnErrorListener errorListener;

    private final Runnable reportRefusal = new Runnable() {
        @Override
        public void run() {
            if (refusalPending && errorListener != null) {
                refusalPending = false;
                errorListener.onError(ArcMediaPlayer.this, MEDIA_ERROR_LICENSE, licenseFailure);
            }
        }
    };

    public ArcMediaPlayer() {
    }

    /**
     * Gathers what the licence request carries (DataCollector) and asks for a licence. The answer
     * is always a refusal; it stays until the player is released.
     */
    public void validate(Context context, String id, String key, String token) {
        boolean noAccount = isEmpty(id) || isEmpty(key) || isEmpty(token);
        try {
            DataCollector request = new DataCollector();
            request.setValue(DataCollector.DEVICE_UDID, String.valueOf(Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID)));
            request.setValue(DataCollector.DEVICE_MODEL, String.valueOf(Build.MODEL));
            request.setValue(DataCollector.PROCESSOR_ARCHITECTURE, String.valueOf(System.getProperty("os.arch")));
            request.setValue(DataCollector.PROCESSOR_CORES, Runtime.getRuntime().availableProcessors());
            request.setValue(DataCollector.PROCESSOR_VENDOR, String.valueOf(Build.MANUFACTURER));
            request.setValue(DataCollector.PROCESSOR_MODEL, String.valueOf(Build.HARDWARE));
            request.setValue(DataCollector.OS_TYPE, "Android");
            request.setValue(DataCollector.OS_VERSION, String.valueOf(Build.VERSION.RELEASE));
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            request.setValue(DataCollector.RESOLUTION_WIDTH, metrics.widthPixels);
            request.setValue(DataCollector.RESOLUTION_HEIGHT, metrics.heightPixels);
            request.setValue(DataCollector.APP_NAME, context.getPackageName());
            if (!noAccount) {
                request.setValue(DataCollector.LICENSEE_ID, id);
            }
            request.save();
        } catch (JSONException e) {
            Log.w(TAG, "licence request: " + e);
        }
        licenseFailure = noAccount ? LICENSE_NO_ACCOUNT : LICENSE_REFUSED;
        Log.w(TAG, "licence refused, reason " + licenseFailure);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public void setConfigFile(Context context, String path) {
    }

    /** Engine options; there is no engine to apply them to. */
    public void setConfig(int key, int value) {
    }

    public void setUserInfo(int key, String value) {
    }

    public void setWakeMode(Context context, int mode) {
    }

    public void setHardwareMode(boolean hardware) {
    }

    public void setBenchmark(int level) {
    }

    public void setPlayerMode(double playbackRate) {
    }

    /** Sources and surfaces are taken and never opened; a missing local file is refused. */
    public void setDataSource(String path) throws IOException {
        if (path.startsWith("/") && !new File(path).exists()) {
            throw new FileNotFoundException(path);
        }
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            setDataSource(uri.getPath());
        }
    }

    public void setSurface(Surface surface) {
    }

    public void setDisplay(SurfaceHolder holder) {
    }

    /** Without a licence the player never prepares: the refusal is posted instead. */
    public void prepareAsync() {
        refusalPending = true;
        handler.post(reportRefusal);
    }

    public void start() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void seekTo(int msec) {
    }

    public boolean isPlaying() {
        return false;
    }

    public int getDuration() {
        return 0;
    }

    public int getCurrentPosition() {
        return 0;
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public float getAspectRatio() {
        return 0f;
    }

    public int getCurrentBufferingPercent() {
        return 0;
    }

    /** Nothing was opened, so there is no metadata and no failed DNS lookup. */
    public String getMediaMetadata(int key, boolean update) {
        return null;
    }

    public String GetLastFailedDns() {
        return null;
    }

    /** Back to idle; the licence refusal is kept. */
    public void reset() {
        handler.removeCallbacks(reportRefusal);
        refusalPending = false;
    }

    public void release() {
        reset();
        errorListener = null;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
        if (refusalPending && listener != null) {
            handler.post(reportRefusal);
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void setOnInfoListener(OnInfoListener listener) {
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }

    public void setOnMessageListener(onMessageListener listener) {
    }
}
