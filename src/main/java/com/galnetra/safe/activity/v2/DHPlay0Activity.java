/*
 * Plays one video full screen with an ArcMediaPlayer and then closes a timed training session.
 * When the user leaves, the session is signed out either by posting the elapsed time to a server
 * or by passing it on to MyHuoBackActivity. onCreate reads intent extras, builds the controls,
 * sets up the player and surface, and posts playVideo. onPrepared seeks to the "looked" offset and
 * calls startVideo, which starts a Timer. The Timer posts messages to the main-thread handler that
 * refresh the seek bar, broadcast progress, and may end the session or hand over to
 * MyHuoCActivity. Several SPUtil values ("now_length", "lookedstart", "CheckPos", "MinTimeLen",
 * "looked_flag_more") are shared with other screens. The back key, back button, playback
 * completion and the daily-limit message all end in tijiao.
 */
package com.galnetra.safe.activity.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dranora.commonlibrary.dialog.LoadingDialog;
import cn.dranora.commonlibrary.utils.AppPublicUtil;
import cn.dranora.commonlibrary.utils.LogUtils;
import cn.dranora.commonlibrary.utils.NetUtils;
import cn.dranora.commonlibrary.utils.ToastUtils;

import com.talmerex.MediaPlayer.ArcMediaPlayer;
import com.galnetra.safe.R;
import com.galnetra.safe.activity.LoginActivity;
import com.galnetra.safe.activity.MyHuoCActivity;
import com.galnetra.safe.activity.MyHuoBackActivity;
import com.galnetra.safe.util.AudioUtils;
import com.galnetra.safe.util.MyApp;
import com.galnetra.safe.util.SPUtil;
import com.galnetra.safe.util.UrlUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Serves as the surface callback and, through playVideo, as every listener of the single
 * mMediaPlayer, so all player callbacks below run against that one field.
 */
public class DHPlay0Activity extends Activity implements SurfaceHolder.Callback, ArcMediaPlayer.OnBufferingUpdateListener, ArcMediaPlayer.OnCompletionListener, ArcMediaPlayer.OnPreparedListener, ArcMediaPlayer.OnVideoSizeChangedListener, ArcMediaPlayer.OnInfoListener, ArcMediaPlayer.OnErrorListener, ArcMediaPlayer.OnSeekCompleteListener, ArcMediaPlayer.onMessageListener {

    private static final String TAG = "DHPlay0Activity";

    // 播放器授权信息
    private String accessKey = "YOUR_ACCESS_KEY";
    private String secretKey = "YOUR_SECRET_KEY";
    private String appKey = "YOUR_APP_KEY";

    /**
     * Fetched lazily by getAudioFocus or abandonAudioFocus, whichever runs first, and reused after
     * that.
     */
    private AudioManager mAudioManager = null;
    private SurfaceView surfaceView;
    private ArcMediaPlayer mMediaPlayer;
    /**
     * Set in onCreate from the "DHUrl" extra, or from "vuid" when "DHUrl" is absent, and read by
     * the posted playVideo call.
     */
    private String url = "";
    private LinearLayout back;
    private TextView name;
    //进度条
    private SeekBar seekBar;
    //开始暂停(中间)
    private ImageView pause, centerPauseView;
    //当前时间和总时间
    private TextView tvCurrentTime, tvTotalTime;
    private LinearLayout topView;
    private LinearLayout loadingView;
    private RelativeLayout bottomView;
    private View emptyView;

    enum AMMF_STATE {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYCOMPLETED
    }

    /**
     * Starts at IDLE and is later set only to STARTED, PAUSED or STOPPED, by startVideo,
     * pauseVideo and stopVideo; the play button, the emptyView tap handler and onResume branch on
     * it.
     */
    private AMMF_STATE currentState = AMMF_STATE.IDLE;
    private int initTime = 70000;

    private ProgressDialog progressDialog = null;

    public static final int MSG_REFRESH_PROGRESS = 1;

    /**
     * Fallback broadcast action, used when the saved "MoreReceiver" string is empty.
     */
    public static String ACTION_REFRESH_ONE = "安全培训";
    public static String ACTION_REFRESH_FOUR = "";
    /**
     * Chosen once in onCreate; it is the action of every progress broadcast and is also passed as
     * the "action" extra to MyHuoBackActivity.
     */
    public String ACTION_REFRESH_DATE;

    LoadingDialog loadingDialog;

    /**
     * True while the top and bottom control bars are shown; emptyView taps and the lock button
     * keep it in step with the bars' visibility.
     */
    boolean open = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so that the layout is measured without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_base_player);
        // p_position and p_child come straight from the launching intent and are echoed in every
        // progress broadcast so receivers can find the list item.
        sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        p_position = getIntent().getIntExtra("p_position", 0);
        p_child = getIntent().getIntExtra("p_child", 0);
        // An empty saved value, as when the key was never written, selects ACTION_REFRESH_ONE; any
        // other value is used as the action exactly as stored.
        ACTION_REFRESH_DATE = SPUtil.getString(this, "MoreReceiver").isEmpty() ? ACTION_REFRESH_ONE : SPUtil.getString(this, "MoreReceiver");
        // Registers for the "closePlay" subscriber below; onDestroy unregisters, so the two calls
        // must stay paired.
        EventBus.getDefault().register(this);
        initView();
        initMediaPlayer();
        // createSurface assigns surfaceView, which the post below needs, and initMediaPlayer must
        // already have created mMediaPlayer so that surfaceCreated can attach it.
        createSurface();

        Intent i = getIntent();
        if (i != null) {
            url = i.hasExtra("DHUrl") ? i.getStringExtra("DHUrl") : i.getStringExtra("vuid");

            // Posting to the view's queue defers playVideo until after onCreate returns and the
            // view is attached, so the surface holder exists when setDisplay is called.
            surfaceView.post(new Runnable() {
                @Override
                public void run() {
                    Log.e("tag", "播放" + url);
                    playVideo(url);
                }
            });


        }
    }

    private void initView() {
        seekBar = findViewById(R.id.seekBar);
        pause = findViewById(R.id.pause);
        centerPauseView = findViewById(R.id.centerPauseView);
        back = findViewById(R.id.back);
        name = findViewById(R.id.name);

        tvTotalTime = findViewById(R.id.tvTotalTime);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        topView = findViewById(R.id.topView);
        loadingView = findViewById(R.id.loadingView);
        bottomView = findViewById(R.id.bottomView);
        emptyView = findViewById(R.id.emptyView);
        // Reads "videoName" when that extra exists, otherwise "videotitle"; a null result falls
        // back to the "videotitle" preference.
        String title = getIntent().getStringExtra(getIntent().hasExtra("videoName") ? "videoName" : "videotitle");
        name.setText(title != null ? title : SPUtil.getString(this, "videotitle"));
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every state except STARTED, including IDLE, PAUSED and STOPPED, makes the button
                // start playback; only STARTED pauses.
                if (currentState != AMMF_STATE.STARTED) {
                    startVideo();
                    centerPauseView.setVisibility(View.GONE);
                } else {
                    pauseVideo();
                    centerPauseView.setVisibility(View.VISIBLE);
                }
            }
        });

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the bars shown, a tap pauses a playing video and leaves the bars up, while
                // a tap on a non-playing video resumes it if PAUSED and hides the bars. With the
                // bars hidden, a tap only shows them. Trace: tap 1 pauses, tap 2 resumes and
                // hides, tap 3 shows the bars and leaves playback alone.
                if (open) {
                    if (mMediaPlayer.isPlaying()) {
                        if (currentState == AMMF_STATE.STARTED) {
                            pauseVideo();
                            centerPauseView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (currentState == AMMF_STATE.PAUSED) {
                            startVideo();
                            centerPauseView.setVisibility(View.GONE);

                        }
                        topView.setVisibility(View.GONE);
                        bottomView.setVisibility(View.GONE);
                        open = false;
                    }
                } else {
                    topView.setVisibility(View.VISIBLE);
                    bottomView.setVisibility(View.VISIBLE);
                    open = true;
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaving goes through the sign-out flow instead of finishing directly, so the
                // elapsed time is checked and submitted.
                tijiao();
            }
        });


        final TextView lock = findViewById(R.id.lock);
        final View lockView = findViewById(R.id.lockView);
        lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock button's selected state is the lock flag: selecting shows lockView and
                // hides both bars, and unselecting reverses both and sets open back to true.
                if (!lock.isSelected()) {
                    lockView.setVisibility(View.VISIBLE);
                    lock.setSelected(true);
                    topView.setVisibility(View.GONE);
                    bottomView.setVisibility(View.GONE);
                    open = false;

                } else {
                    lockView.setVisibility(View.GONE);
                    lock.setSelected(false);
                    topView.setVisibility(View.VISIBLE);
                    bottomView.setVisibility(View.VISIBLE);
                    open = true;

                }
            }
        });


        // Vertical drags step lightLevel by one for every movement of more than 10 pixels from the
        // last anchor, clamped to 0..10. lightLevel starts at 0 whatever the window's current
        // brightness is, so the first upward step sets level 1.
        findViewById(R.id.lightTouchView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e("tag", "lightTouchView onTouch");
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float my = event.getRawY();
                        // The anchor moves to the current point after each step, so a long drag
                        // gives several steps: a 35-pixel upward drag in small moves gives three
                        // increments.
                        if (Math.abs(my - downY) > 10) {
                            if (my > downY) {
                                //向下
                                Log.e("tag", "向下" + lightLevel);
                                if (lightLevel > 0) {
                                    lightLevel--;
                                }
                            } else {
                                //向上
                                Log.e("tag", "向上" + lightLevel);
                                if (lightLevel < 10) {
                                    lightLevel++;
                                }
                            }

                            // Maps level 0..10 onto 0..255. For example, level 4 gives 4 × 25.5 =
                            // 102, which is 0.4 of full brightness, and level 10 gives 255, which
                            // is full.
                            setWindowBrightness((int) (lightLevel * 25.5));
                            downY = my;
                        }
                        break;

                    default:
                        break;
                }
                // Returning true consumes ACTION_DOWN; without it the view would not receive the
                // ACTION_MOVE events of the same gesture.
                return true;
            }
        });


        // Same drag stepping as the brightness view, using its own anchor downY2. Each step raises
        // or lowers the system volume by one unit through AudioUtils, bounded by 0 and
        // audioMaxLevel.
        findViewById(R.id.volumTouchView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e("tag", "volumeTouchView onTouch");
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downY2 = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float my = event.getRawY();
                        if (Math.abs(my - downY2) > 10) {
                            if (my > downY2) {
                                //向下
                                Log.e("tag", "向下" + lightLevel);
                                if (AudioUtils.getCurrentAudioVolume(DHPlay0Activity.this) > 0) {
                                    AudioUtils.reduceVolume(DHPlay0Activity.this);
                                }
                            } else {
                                //向上
                                Log.e("tag", "向上" + lightLevel);
                                if (AudioUtils.getCurrentAudioVolume(DHPlay0Activity.this) < audioMaxLevel) {
                                    AudioUtils.increaseVolume(DHPlay0Activity.this);
                                }
                            }
                            downY2 = my;
                        }
                        break;

                    default:
                        break;
                }
                return true;
            }
        });
        // Read once here and used only as the upper bound in the volume gesture, which runs later,
        // so assigning it after the listeners is enough.
        audioMaxLevel = AudioUtils.getMaxAudioVolume(this);
    }


    /**
     * Last anchored raw Y positions for the brightness and volume drags, updated on ACTION_DOWN
     * and after each step.
     */
    float downY = 0;
    float downY2 = 0;
    /**
     * Brightness step from 0 to 10, kept only for this activity's lifetime.
     */
    int lightLevel = 0;


    int audioMaxLevel = 0;


    /**
     * Applies only to this activity's window and leaves the system brightness setting unchanged;
     * the brightness argument is expected in 0..255.
     */
    private void setWindowBrightness(int brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 设置当前窗口的屏幕亮度值,0.0f-1.0f
        lp.screenBrightness = brightness / 255.0f;
        window.setAttributes(lp);
    }

    /**
     * The config path sits under the app's private files directory. validate is given the three
     * keys before any data source is set, and onError treats what == 8000 as a license error
     * handled by showLicenseErr.
     */
    private void initMediaPlayer() {
        mMediaPlayer = new ArcMediaPlayer();
        mMediaPlayer.setConfigFile(this, getFilesDir().getAbsolutePath() + "/MV3Plugin.ini");
        mMediaPlayer.validate(this, accessKey, secretKey, appKey);
        mMediaPlayer.reset();
    }

    private void createSurface() {
        surfaceView = findViewById(R.id.surfaceView);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Build.VERSION.SDK is a string, so it is parsed before comparing with API 14. Older
        // devices get the hardware surface type with an unknown format, and newer ones get type 17
        // with RGB_888.
        if (Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
            holder.setFormat(PixelFormat.UNKNOWN);
        } else {
            holder.setType(17);
            holder.setFormat(PixelFormat.RGB_888);
        }

    }

    /**
     * 播放视频
     *
     * @param url 视频路径
     */
    private void playVideo(String url) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Talmerex Player/3.5");
        headers.put("Referer", "Talmerex Sample Player");
        // reset returns the player to its idle state so that a new data source can be set even if
        // this player was used before. Every listener is this activity.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setOnMessageListener(this);
        }
        try {
            mMediaPlayer.setDataSource(this, Uri.parse(url));

        } catch (IOException e) {
            e.printStackTrace();
            // A source that cannot be set ends like any other player error.
            onError(mMediaPlayer, 1, 0);
            return;
        }

        SurfaceHolder holder = surfaceView.getHolder();
        // Binds the current surface here as well as in surfaceCreated, so rendering works
        // whichever happens first.
        mMediaPlayer.setDisplay(holder);

        // 设置使用硬件解码
        mMediaPlayer.setHardwareMode(true);

        mMediaPlayer.setBenchmark(2);

        // 播放器内部参数配置
        mMediaPlayer.setConfig(83886316, 500);
        mMediaPlayer.setConfig(83886322, 300000);
        mMediaPlayer.setConfig(83886323, 300000);
        mMediaPlayer.setConfig(83886324, 5);
        mMediaPlayer.setConfig(83886344, 1);

        // Returns at once; playback actually begins in onPrepared once the source is ready.
        mMediaPlayer.prepareAsync();
        // 设置屏幕一直亮着
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Requests transient focus with a null listener, so focus changes are never reported back;
        // onDestroy abandons it.
        getAudioFocus();
    }


    private void pauseVideo() {
        if (mMediaPlayer != null) {
            // The state changes before the player call. The handler's pending progress, limit and
            // checkpoint messages are dropped, and the timer is stopped so no new ticks arrive
            // while paused.
            currentState = AMMF_STATE.PAUSED;
            mMediaPlayer.pause();
            pause.setImageResource(R.drawable.letv_skin_v4_btn_play);
            handler.removeCallbacksAndMessages(null);
            cancelTimer();
        }
    }


    /**
     * Each resume builds a fresh Timer through startTimer, so scheduled delays count again from
     * this moment.
     */
    private void startVideo() {
        if (mMediaPlayer != null) {
            currentState = AMMF_STATE.STARTED;
            mMediaPlayer.start();
            pause.setImageResource(R.drawable.letv_skin_v4_btn_pause);
            startTimer();

        }
    }

    Timer timer;

    /**
     * Leaves the field non-null; a cancelled java.util.Timer accepts no new tasks, which is why
     * startTimer always creates a new instance.
     */
    public void cancelTimer() {
        if (timer != null)
            timer.cancel();
    }

    //开始timer
    private void startTimer() {
        // Cancels any earlier Timer so that two timers never post progress ticks at the same time.
        if (timer != null)
            timer.cancel();

        timer = new Timer();


        TimerTask task_update_progress = new TimerTask() {
            @Override
            public void run() {

                Message msg = new Message();
                msg.what = MSG_REFRESH_PROGRESS;
                handler.sendMessage(msg);

            }

        };

        Log.e("tag", "开始timer" + getIntent().getStringExtra("flag"));
        // Only a "flag" extra equal to "1" adds the daily-limit task that posts message 2.
        if (getIntent().getStringExtra("flag").equals("1")) {
            TimerTask task_close = new TimerTask() {

                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);

                }

            };
            // looked and max are computed here only for the log line.
            int looked = getIntent().getIntExtra("order", 0) + getIntent().getIntExtra("looked", 0);
            int max = 60 * looked;
            Log.v("===flags", getIntent().getIntExtra("order", 0) + "==" + max);
            // First fires after order × 60 + 5 seconds, then every order × 60 seconds. With order
            // 30, the first run is at 1,805,000 ms and later runs are 1,800,000 ms apart. Because
            // the Timer is rebuilt on every resume, the countdown restarts after each pause.
            // Timer.schedule rejects a period of zero or less, so order must be positive.
            timer.schedule(task_close, ((getIntent().getIntExtra("order", 0) * 60) + 5) * 1000, getIntent().getIntExtra("order", 0) * 60 * 1000);
        }

        // Progress ticks start immediately and repeat every second; each tick only posts
        // MSG_REFRESH_PROGRESS, so the view work happens on the main thread.
        timer.schedule(task_update_progress, 0, 1000);

    }


    /**
     * Reached only through stopPlayback from onError. It marks STOPPED so that the play button
     * restarts playback instead of pausing.
     */
    private void stopVideo() {
        if (mMediaPlayer != null) {
            currentState = AMMF_STATE.STOPPED;
            mMediaPlayer.stop();
            pause.setImageResource(R.drawable.letv_skin_v4_btn_play);
            cancelTimer();
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onVideoSizeChanged(ArcMediaPlayer mp, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // When the surface is not valid, the player is not bound; the view is hidden and shown
        // again instead. Otherwise the player draws to the holder and the empty size callback is
        // invoked.
        if (!surfaceView.getHolder().getSurface().isValid()) {
            Log.e("surfaceCheck", "surfaceCreated,Surface is invalid");
            surfaceView.setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
        } else {
            if (null != mMediaPlayer) {
                mMediaPlayer.setDisplay(surfaceView.getHolder());
                onVideoSizeChanged(mMediaPlayer, mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches the player from the surface that is going away; surfaceCreated binds it again
        // when a new surface appears.
        if (null != mMediaPlayer) {
            mMediaPlayer.setDisplay(null);
        }

    }


    @Override
    protected void onDestroy() {
        // Resets and releases the native player, then nulls the field so the progress handler's
        // null check skips any tick that is still queued.
        if (null != mMediaPlayer) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        surfaceView = null;
        // Releases the focus taken in getAudioFocus, then unregisters from EventBus before the
        // base class finishes destruction.
        abandonAudioFocus();

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Both focus methods create the AudioManager on demand, so either can run first.
     */
    private void getAudioFocus() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }


    private void abandonAudioFocus() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        mAudioManager.abandonAudioFocus(null);

    }

    /**
     * @param percent 缓存百分比
     */
    @Override
    public void onBufferingUpdate(ArcMediaPlayer mp, int percent) {
        Log.e("tag", "onBufferingUpdate");

    }


    /**
     * Set only by onCompletion; tijiao's CheckPos == 1 branch uses it to choose between
     * MyHuoBackActivity and a direct upload.
     */
    boolean isFinish = false;

    @Override
    public void onCompletion(ArcMediaPlayer mp) {
        Log.e("tag", "onCompletion");
        // Marks the video as finished before tijiao runs, so the sign-out dialog sees isFinish as
        // true.
        isFinish = true;
        tijiao();
        Log.e("==播放完成", "====完成");
    }

    @Override
    public void onPrepared(ArcMediaPlayer mp) {
        Log.e("tag", "onPrepared");
        // The player is started here and again inside startVideo below; startVideo is also what
        // sets STARTED and starts the timer.
        mp.start();

        // The duration in milliseconds becomes the seek bar maximum, so the bar's progress is also
        // in milliseconds and ticks can set the position directly.
        int duration = mMediaPlayer.getDuration();
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        seekBar.setMax(duration);
        tvTotalTime.setText(stringForTime(duration));

        // 开始播放时跳转到指定位置
        int looked = getIntent().getIntExtra("looked", 0) * 1000;
        Log.e("tag", "跳转指定位置" + looked);
        // The "looked" extra is in seconds: for example, looked = 125 seeks to 125,000 ms. A
        // missing extra seeks to 0.
        mMediaPlayer.seekTo(looked);

        loadingView.setVisibility(View.GONE);

        // Moves the state to STARTED, swaps the button icon and begins the one-second progress
        // timer.
        startVideo();


    }

    @Override
    public boolean onInfo(ArcMediaPlayer mp, int infoType, int extra) {
        Log.e("tag", "onInfo");
        return false;
    }


    private void stopPlayback() {
        stopVideo();
    }


    @Override
    public boolean onError(ArcMediaPlayer mp, int what, int extra) {
        // Each known code only logs a message; the real handling for every code comes after the
        // switch.
        switch (what) {
            case 1: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_UNKNOWN, value = " + what);

            }
            break;
            case 100001: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_UNSUPPORTED_SCHEME, value = " + what);
            }
            break;
            case 100002: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_NETWORK_CONNECTFAIL, value = " + what);
            }
            break;
            case 100003: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_STREAM_OPEN, value = " + what);
            }
            break;
            case 100004: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_STREAM_SEEK, value = " + what);
            }
            break;
            case 100005: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_DATARECEIVE_TIMEOUT, value = " + what);
            }
            break;
            case 100006: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_FORMAT_UNSUPPORTED, value = " + what);
            }
            break;
            case 100007: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_FORMAT_MALFORMED, value = " + what);
            }
            break;
            case 100008: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_DNS_RESOLVE, value = " + what);

                // For both DNS failure codes, the player's last failed DNS lookup is added to the
                // log.
                String failedDNS = mMediaPlayer.GetLastFailedDns();
                Log.e(TAG, "GetLastFailedDns = " + failedDNS);
            }
            break;
            case 100009: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_DNS_RESOLVE_TIMEOUT, value = " + what);

                String failedDNS = mMediaPlayer.GetLastFailedDns();
                Log.e(TAG, "GetLastFailedDns = " + failedDNS);
            }
            break;
            case 100010: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_NETWORK_CONNECTIMEOUT, value = " + what);
            }
            break;
            case 100011: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_DATARECEIVE_FAIL, value = " + what);
            }
            break;
            case 100012: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_DATASEND_TIMEOUT, value = " + what);
            }
            break;
            case 100013: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_DATASEND_FAIL, value = " + what);
            }
            break;
            case 100014: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_DATAERROR_HTML, value = " + what);
            }
            break;
            case 100015: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_BUFFER_TIMEOUT, value = " + what);
            }
            break;
            case 100016: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_DATARECEIVE_NOBODY, value = " + what);
            }
            break;
            case 100017: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_SOURCE_SEEK_BEYONDFILESIZE, value = " + what);
            }
            break;
            case 200002: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_PLAYER_NOAUDIO_VIDEOUNSUPPORT, value = " + what);
                Log.e(TAG, "onError: unsupproted video codec is " + mMediaPlayer.getMediaMetadata(3000, false));
            }
            break;
            case 200003: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_PLAYER_NOVIDEO_AUDIOUNSUPPORT, value = " + what);
                Log.e(TAG, "onError: unsupproted audio codec is " + mMediaPlayer.getMediaMetadata(2000, false));
            }
            break;
            case 200004: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_PLAYER_AVCODEC_UNSUPPORT, value = " + what);
                Log.e(TAG, "onError: unsupproted video codec is " + mMediaPlayer.getMediaMetadata(3000, false));
                Log.e(TAG, "onError: unsupproted audio codec is " + mMediaPlayer.getMediaMetadata(2000, false));
            }
            break;
            case 200006: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_PLAYER_AVCODEC_AUDIOUNSUPPORT, value = " + what);
            }
            break;
            case 200007: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_PLAYER_AVCODEC_VIDEOUNSUPPORT, value = " + what);
            }
            break;
            case 200001: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_PLAYER_DISPLAY_INIT_FAILED, value = " + what);
            }
            break;
            case 200005: {
                Log.e(TAG, "onError: error type is MEDIA_ERROR_PLAYER_OPERATION_CANNOTEXECUTE, value = " + what);
            }
            break;
            case 8000: {
                Log.e(TAG, "===license onError");
                showLicenseErr(extra);
            }
            break;
            default: {
                // Unknown codes from 100400 to 100599 are logged as HTTP status failures: for
                // example, 100404 lands here, while 100600 falls to the generic log.
                if (what >= 100400 && what <= 100599) {
                    Log.e(TAG, "onError: error type is one of the http critical status code, value = " + what);
                } else {
                    Log.e(TAG, "onError: what the Fxxxx!! error is " + what + "? code is " + extra);
                }
            }
            break;
        }
        // Every error, including a license error, stops playback and the timer. The generic toast
        // is skipped for 8000 because showLicenseErr shows its own message.
        stopPlayback();
        if (what != 8000)
            Toast.makeText(this, "Error code = " + what, Toast.LENGTH_SHORT).show();
        return true;
    }

    private void showLicenseErr(int extra) {
        String str = "";
        // Maps the license extra code to a message. Codes 1 to 8 and 11 to 13 have their own text,
        // and any other non-zero code, such as 9, shows the unknown-error text.
        switch (extra) {
            case 0:
                str = "";
                break;
            case 1:
                str = "appname不一致，禁止";
                break;
            case 2:
                str = "验证不通过，禁止";
                break;
            case 3:
                str = "账号无设置，禁止";
                break;
            case 4:
                str = "多SDK账号信息不一致，禁止";
                break;
            case 5:
                str = "目录错误，禁止";
                break;
            case 6:
                str = "内存不足，禁止";
                break;
            case 7:
                str = "平台不支持，禁止";
                break;
            case 8:
                str = "sdk信息不存在，禁止";
                break;
            case 11:
                str = "无更新，禁止";
                break;
            case 12:
                str = "网络错误，禁止";
                break;
            case 13:
                str = "license格式错误，禁止";
                break;
            default:
                str = "未知错误!";
                break;
        }

        // Extra 0 shows no toast at all.
        if (extra != 0)
            Toast.makeText(DHPlay0Activity.this, str, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only from PAUSED. Because onPause always calls pauseVideo, returning to the
        // screen restarts playback and a fresh timer.
        if (mMediaPlayer != null && AMMF_STATE.PAUSED == currentState) {
            Log.e("tag", "继续播放");
            startVideo();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the timer reference; the next startVideo creates a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here marks PAUSED, which is what lets onResume restart playback.
        pauseVideo();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so that leaving always passes through the sign-out flow.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            tijiao();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    // 把当前的进度换算成映射话的时间
    private String stringForTime(int timeMs) {
        // Hours are not wrapped, so long videos show more than 24 hours. For example, 3,725,000 ms
        // is 3725 s, which gives 01:02:05.
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Created as a field initializer while the activity is constructed on the main thread, so
     * handleMessage runs there. Code 1 refreshes progress, 2 ends the session at the daily limit,
     * and 3 hands over to MyHuoCActivity at a checkpoint.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_PROGRESS:
                    if (mMediaPlayer != null) {
                        int curPosition = 0;
                        try {
                            // A player in a state that cannot report a position throws
                            // IllegalStateException; the tick then reports position 0.
                            curPosition = mMediaPlayer.getCurrentPosition();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                        sendProgressChanged(curPosition);
                        // The trailing slash makes the current time read as "current/" beside
                        // tvTotalTime.
                        tvCurrentTime.setText(stringForTime(curPosition) + "/");
                        seekBar.setProgress(curPosition);


                    }
                    break;

                case 2:
                    // Stops further ticks before the limit toast and the sign-out flow.
                    timer.cancel();
                    Toast.makeText(DHPlay0Activity.this, "您今天视频学习已达到上限，请明天来学习", Toast.LENGTH_SHORT).show();
                    tijiao();

                    break;
                case 3:
                    timer.cancel();
                    Log.e("tag", "拍照跳转时长" + SPUtil.getInt(DHPlay0Activity.this, "now_length"));
                    // Passes the launch extras on, with "looked" replaced by the saved now_length,
                    // so the next screen can continue from the checkpoint.
                    startActivity(new Intent(DHPlay0Activity.this, MyHuoCActivity.class).putExtra("vid", getIntent().getStringExtra("vid"))
                            .putExtra("p_position", getIntent().getIntExtra("p_position", 0)).putExtra("looked", SPUtil.getInt(DHPlay0Activity.this, "now_length"))
                            .putExtra("order", getIntent().getIntExtra("order", 0))
                            .putExtra("flag", getIntent().getStringExtra("flag"))
                            .putExtra("DHUrl", getIntent().getStringExtra("DHUrl"))
                            .putExtra("vtype", getIntent().getStringExtra("vtype"))
                            .putExtra("videoName", getIntent().getStringExtra("videoName")));

                    // Stores the checkpoint second as looked_flag_more, which sendProgressChanged
                    // uses as the base for the next checkpoint.
                    SPUtil.putInt(DHPlay0Activity.this, "looked_flag_more", SPUtil.getInt(DHPlay0Activity.this, "now_length"));

                    // Closes the player; onDestroy then releases the player and the timer.
                    finish();
                    break;


            }
        }
    };


    public void onProgressChanged() {
        Log.e("tag", "onProgressChanged");
        // Clamps the position to the duration, and sends progress only when the clamped value is
        // not negative.
        long curPosition = mMediaPlayer.getCurrentPosition();
        long duration = mMediaPlayer.getDuration();
        long newposition = curPosition;
        if (newposition >= duration) {
            newposition = duration;
        }
        if (newposition >= 0) {
            sendProgressChanged(newposition);
        }

    }

    private void sendProgressChanged(long newposition) {
        // Reads position and duration again from the player, separately from the newposition
        // argument that is actually broadcast.
        long position = this.mMediaPlayer.getCurrentPosition();
        long duration = this.mMediaPlayer.getDuration();

        int percentile = -1;
        if (position < duration) {//正常的进度
            percentile = -1;
        } else if (position == duration) {//播发完毕的进度
            percentile = 0;
        } else {
            percentile = 1;
        }
        // Progress is broadcast only while the player reports playing, so a paused player sends
        // nothing. The action is ACTION_REFRESH_DATE, which onCreate takes from the list's
        // "MoreReceiver" setting (ACTION_REFRESH_ONE when unset); receivers register for that action.
        if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
            Intent intent = new Intent(ACTION_REFRESH_DATE);
            // The cast binds before the division, so milliseconds are narrowed to int and then
            // divided. For example, 125,400 ms becomes 125 seconds.
            int p = (int) newposition / 1000;
            intent.putExtra("progress", p);
            intent.putExtra("p_position", p_position);
            intent.putExtra("p_child", p_child);
            sendBroadcast(intent);


            // Checkpoint logic applies only when the saved "CheckPos" is at least 60. The target
            // second is looked_flag_more plus random_flag_more (default 0).
            int pos = SPUtil.getInt(this, "CheckPos");

            int len = SPUtil.getInt(this, "looked_flag_more");
            int max = len + SPUtil.getInt(this, "random_flag_more", 0);
            if (pos >= 60) {
                Log.e("tag", len + " len");
                // The checkpoint fires on an exact second match. For example, len 300 and random
                // 120 give max 420, so at the tick reporting second 420, now_length becomes 420
                // and message 3 is posted. In this class now_length is written only here.
                if (p == max) {
                    SPUtil.putInt(this, "now_length", p);
                    Message msg = new Message();
                    msg.what = 3;
                    handler.sendMessage(msg);
                }


            }
            Log.e("tag", "发送广播" + p);
        } else {
            Log.e("tag", "发送广播");

        }
    }


    SharedPreferences sp;
    int p_position;
    int p_child;

    /**
     * Pauses first, so each dialog either finishes the activity or resumes through startVideo.
     */
    public void tijiao() {
        pauseVideo();
        int s = SPUtil.getInt(this, "lookedstart");//最初时间
        int n = SPUtil.getInt(this, "now_length");//当前时长
        // Submitted seconds are the saved now_length minus the saved lookedstart. If both are
        // missing the result is 0, which passes only when MinTimeLen is also 0 or less.
        final int submit = n - s;//提交时间
        Log.e("=提交学时", "最初" + s + "现在" + n + "提交" + submit);
        int minlen = SPUtil.getInt(this, "MinTimeLen");

        // Sessions shorter than MinTimeLen get a warning dialog: confirming finishes without
        // submitting anything, and "continue" resumes playback.
        if (submit < minlen) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog);
            builder.setTitle("温馨提示");

            builder.setPositiveButton("确认退出",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });

            builder.setNegativeButton("继续培训", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startVideo();
                }
            });
            // Rounds the minimum up to whole minutes, with at least 1. For example, 150 s gives 2
            // with a remainder of 30, so the dialog says 3 minutes; 0 s would give 0, shown as 1.
            int m = minlen / 60;
            if (minlen % 60 != 0) {
                m++;
            }
            if (m == 0) {
                m = 1;
            }
            Log.e("tag", "m" + m);
            builder.setMessage("培训时长不能低于" + m + "分钟，你确定退出吗");
            AlertDialog dialog = builder.create();
            // Makes the dialog window background transparent behind the Holo light dialog theme.
            dialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
            dialog.show();
            return;
        }


        // Sign-out dialog shown when the minimum is met. Cancelling resumes playback, and
        // confirming picks the path from the saved CheckPos.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog);
        builder.setTitle("签退说明");

        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        int i = SPUtil.getInt(DHPlay0Activity.this, "CheckPos");
                        // CheckPos 2 always hands the period to MyHuoBackActivity. CheckPos 1 does
                        // so only after onCompletion has set isFinish, and otherwise uploads. Any
                        // other value uploads directly.
                        if (i == 2) {
                            startActivity(new Intent(DHPlay0Activity.this, MyHuoBackActivity.class).putExtra("vid", getIntent().getStringExtra("vid")).putExtra("period", "" + submit).putExtra("vtype", getIntent().getStringExtra("vtype")).putExtra("action", ACTION_REFRESH_DATE).putExtra("p_position", p_position));
                            DHPlay0Activity.this.finish();
                        } else if (i == 1) {
                            if (isFinish) {
                                startActivity(new Intent(DHPlay0Activity.this, MyHuoBackActivity.class).putExtra("vid", getIntent().getStringExtra("vid")).putExtra("period", "" + submit).putExtra("vtype", getIntent().getStringExtra("vtype")).putExtra("action", ACTION_REFRESH_DATE).putExtra("p_position", p_position));
                                DHPlay0Activity.this.finish();
                            } else {
                                upload(submit + "");
                            }


                        } else {
                            upload(submit + "");
                        }

                    }
                });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startVideo();
            }
        });


        builder.setMessage("签退需要验证，点击确认进行验证");

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.show();
    }


    public void upload(String period) {
        // LinkedHashMap keeps the parameters in insertion order when they are sent with the saved
        // token.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();

        map.put("vid", getIntent().getStringExtra("vid"));
        map.put("period", period);
        map.put("vtype", getIntent().getStringExtra("vtype"));
        map.put("model", AppPublicUtil.modelname);
        map.put("os", AppPublicUtil.modelversion);
        NetUtils.getDataFromServerByJsonHeader(this, UrlUtil.UPDATE, map, SPUtil.getString(this, "token"), new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // The loading dialog is created on the first request and reused after that; every
                // response path dismisses it.
                if (loadingDialog == null)
                    loadingDialog = new LoadingDialog(DHPlay0Activity.this);
                loadingDialog.show();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.showLog("签退失败>>" + e.getMessage());
                ToastUtils.showNetErrorToast(DHPlay0Activity.this);
                finish();
                loadingDialog.dismiss();
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtils.showLog("签退成功>>" + response);
                try {
                    JSONObject object = new JSONObject(response);

                    // result 0 or above means success. -2 sends the user to LoginActivity and
                    // exits the app's activities. Any other negative value only shows the server
                    // message and stays on this paused screen.
                    int result = object.optInt("result");
                    if (result >= 0) {
                        ToastUtils.showToast(DHPlay0Activity.this, object.optString("msg"));
                        // Posts an empty string with tag "refreshVideoList" so that subscribers
                        // can reload the list before this screen closes.
                        EventBus.getDefault().post("", "refreshVideoList");
                        finish();
                    } else if (result == -2) {
                        ToastUtils.showToast(DHPlay0Activity.this, object.optString("msg"));
                        Intent intent = new Intent(DHPlay0Activity.this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        //退出应用销毁所有Activity
                        MyApp.getInstance().exit();
                        finish();

                    } else {
                        ToastUtils.showToast(DHPlay0Activity.this, object.optString("msg"));
                    }
                } catch (JSONException e) {
                    // A response that is not JSON is treated like a network failure: it shows the
                    // error toast and closes the screen.
                    e.printStackTrace();
                    ToastUtils.showNetErrorToast(DHPlay0Activity.this);
                    finish();
                } finally {
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                }
            }
        });

    }


    /**
     * A "closePlay" event finishes the screen without the sign-out flow; onDestroy still releases
     * the player and the timer.
     */
    @Subscriber(tag = "closePlay")
    public void closePlay(String s) {
        finish();
    }

    @Override
    public boolean onMessage(ArcMediaPlayer mp, int what, int extra) {
        return false;
    }


    @Override
    public void onSeekComplete(ArcMediaPlayer mp) {

    }
}
