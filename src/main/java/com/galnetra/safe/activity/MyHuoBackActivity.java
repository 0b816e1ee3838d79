/*
 * Runs a two-step face capture and upload. It opens a camera, shows its preview under an overlay,
 * and after a 6-second countdown takes a frontal photo, then asks for one randomly chosen head
 * movement and takes a second photo after 8 more seconds. Each countdown posts a message to
 * mHandler, which sets shot and calls takePicture; the shared mPicture callback branches on shot,
 * saves each photo as a small JPEG under photoDir and, after the second, Base64-encodes both for
 * update. update posts them with Intent extras and a stored token, deletes photoDir, may broadcast
 * progress, and closes the screen.
 */
package com.galnetra.safe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dranora.commonlibrary.dialog.LoadingDialog;
import cn.dranora.commonlibrary.utils.AppPublicUtil;
import cn.dranora.commonlibrary.utils.LogUtils;
import cn.dranora.commonlibrary.utils.NetUtils;
import cn.dranora.commonlibrary.utils.ToastUtils;

import com.galnetra.safe.R;
import com.galnetra.safe.util.CameraPreview;
import com.galnetra.safe.util.CountDownProgress;
import com.galnetra.safe.util.DisplayUtil;
import com.galnetra.safe.util.MyApp;
import com.galnetra.safe.util.SPUtil;
import com.galnetra.safe.util.UrlUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class MyHuoBackActivity extends Activity{

    /**
     * Shared by the preview, mHandler and mPicture; set to null by releaseCamera and reopened in
     * onStart.
     */
    private Camera mCamera;
    /**
     * Holds the parameters being built only while getCameraInstance runs; it is cleared once they
     * are applied.
     */
    private Camera.Parameters mParams;

    private CameraPreview mPreview;
    FrameLayout preview;
    ImageView face;

    //预览状态
    private boolean previews = false;

    private String path = "MyEducation";
    /**
     * Resolved when the activity is constructed, before onCreate; stage 1 reassigns it to the same
     * path. It is deleted on exit and after an upload response.
     */
    File photoDir = new File(Environment.getExternalStorageDirectory(), path);
    File fe1, fe3;
    /**
     * bp1 and bp3 hold the full-size decodes and are recycled once the scaled copies are saved.
     * newsBitmap (frontal) and newBitmap (movement) must survive until stage 2 re-encodes both for
     * upload.
     */
    Bitmap bp1, bp3, newBitmap, newsBitmap;
    TextView prompt;
    LoadingDialog loadingDialog;

    CountDownProgress countDownProgress;

    /**
     * Movement code sent as fileType, set in stage 1: "31" up, "32" down, "34" right, "33" left.
     */
    String flag;
    String flags;
    int lim;
    Context ctx;

    private SoundPool sps;
    MediaPlayer mediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // The application context is used for the toast in mPicture's failure path, because that
        // toast is shown just before this activity finishes.
        ctx = getApplicationContext();

        //判断是否有摄像头
        if (checkCameraHardware(this)) {

            // 获取相机实例
            mCamera = getCameraInstance(id);
            // getCameraInstance returns null when Camera.open throws, so the screen closes without
            // a camera.
            if (mCamera == null) {
                finish();
                return;
            }
            // 新建相机 Preview 页面并且放在相关预览视图容器中
            mPreview = new CameraPreview(this, mCamera);
            preview = findViewById(R.id.camera_preview);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // The overlay is added before the preview surface, so bringToFront is needed to keep
            // it drawn above the preview.
            View view = inflater.inflate(R.layout.a_front, null);
            preview.addView(view);
            preview.addView(mPreview);
            view.bringToFront();

            face = findViewById(R.id.btn_take_photo);
            countDownProgress = findViewById(R.id.tv_time);
            prompt = findViewById(R.id.ttt);

            // Stage 1 starts at once, without waiting for onStart to run.
            startFrontShot();
            ImageView title_back = findViewById(R.id.title_back);
            title_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving through the title button removes the whole photo directory,
                    // including any photo already saved.
                    if (!photoDir.equals("") && !photoDir.equals(null)) {
                        delete(photoDir);
                    }
                    finish();
                }
            });
            MyApp.getInstance().addActivity(this);
        }
    }


    /**
     * Reads the extras, resets the prompt and overlay image, plays clip 0 and starts a 6000 ms
     * countdown. Its finish posts message 111, so the frontal photo is taken on the handler's
     * thread rather than inside the countdown listener. Message 333 also reruns this method.
     */
    public void startFrontShot() {
        flags = getIntent().getStringExtra("flags");
        lim = getIntent().getIntExtra("lim", 0);

        prompt.setVisibility(View.VISIBLE);
        face.setImageResource(R.drawable.b_tras);
        prompt.setText("请正面对准手机屏幕拍照");
        playAssets(MyHuoBackActivity.this, 0);
        countDownProgress.setCountdownTime(6000);
        countDownProgress.startCountDownTime(new CountDownProgress.OnCountdownFinishListener() {
            @Override
            public void countdownFinished() {
                mHandler.sendEmptyMessage(111);
            }
        });
    }


    /**
     * 播放raw中的提示音频
     *
     * @param context 上下文
     * @param clip    音频序号
     */
    public void playAssets(Context context, int clip) {
        // 匹配扬声器的音量键
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Sound plays in normal and vibrate ringer modes and is skipped only in silent mode. The
        // flag is recomputed on every call.
        AudioManager audioService = (AudioManager) context
                .getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            shouldPlayBeep = true;
        } else {
            shouldPlayBeep = false;
        }

        // A new MediaPlayer is created on every call; the previous one is released first.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();

        // 将声音设置为音量控制的声音
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // 监听音频播放完的代码，播放完之后回到开头
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.seekTo(0);
            }
        });

        // clip maps to a raw clip: 0 frontal, 1 up, 2 down, 3 right, 4 left. Any other value reuses
        // the previously opened descriptor.
        if (clip == 0) {
            file = context.getResources().openRawResourceFd(R.raw.face);
        } else if (clip == 1) {
            file = context.getResources().openRawResourceFd(R.raw.up);
        } else if (clip == 2) {
            file = context.getResources().openRawResourceFd(R.raw.down);
        } else if (clip == 3) {
            file = context.getResources().openRawResourceFd(R.raw.right);
        } else if (clip == 4) {
            file = context.getResources().openRawResourceFd(R.raw.left);
        }

        try {
            // A raw resource sits inside the APK, so the descriptor must be used together with its
            // start offset and length. It is closed once the data source is set.
            mediaPlayer.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength());
            file.close();
            mediaPlayer.setVolume(5, 5);
            mediaPlayer.prepare();
        } catch (IOException e) {
            // When the data source or prepare fails, the player is dropped, so start below is
            // skipped and the next call creates a fresh player.
            mediaPlayer = null;
        }

        if (shouldPlayBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Kept as a field, so a clip value outside 0..4 reuses the last opened descriptor.
     */
    AssetFileDescriptor file;
    Boolean shouldPlayBeep = false;


    //判断是否有相机
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            // 这个设备有相机
            return true;
        } else {
            // 这个设备没有相机
            return false;
        }
    }

    //调用相机
    public Camera getCameraInstance(int id) {
        // With more than one camera the index id (1) is opened; with a single camera,
        // Camera.open() is used instead.
        Camera c = null;
        int cameraCount = Camera.getNumberOfCameras();
        try {
            if (cameraCount > 1) {
                //打开前置摄像头
                c = Camera.open(id);
            } else {
                c = Camera.open(); // attempt to get a Camera instance
            }

            mParams = c.getParameters();
            // A second copy is read only to query the supported lists; mParams is the copy that
            // gets changed and applied.
            Camera.Parameters parameters = c.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            //设置PreviewSize和PictureSize
            List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
            // Picks the widest supported picture size. Example: 640x480, 4000x3000 and 1920x1080
            // yield 4000x3000.
            Camera.Size size = pictureSizes.get(0);
            for (int j = 0; j < pictureSizes.size(); j++) {
                if (pictureSizes.get(j).width > size.width) {
                    size = pictureSizes.get(j);
                }
            }

            mParams.setPictureSize(size.width, size.height);

            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            // Picks the widest preview size whose width fits the screen height, since the preview
            // is shown rotated by 90. Example: screen height 1920 and sizes 1280x720, 1920x1080,
            // 2560x1440 yield 1920x1080. The first entry stays the start value even when it is
            // wider than the limit.
            Camera.Size size2 = previewSizes.get(0);
            for (int j = 0; j < previewSizes.size(); j++) {
                if (previewSizes.get(j).width > size2.width && previewSizes.get(j).width <= DisplayUtil.getHeight(this)) {
                    size2 = previewSizes.get(j);
                }
            }
            mParams.setPreviewSize(size2.width, size2.height);
            mParams.setPictureFormat(ImageFormat.JPEG);
            // The front camera (id 1, opened only when there are several) is mirrored and mounted
            // opposite to the back one, so JPEG rotation is 270 there and 90 otherwise.
            if(id==1 && cameraCount > 1){
                mParams.setRotation(270);
            }else {
                mParams.setRotation(90);
            }
            c.setParameters(mParams);
            mParams = null;
            // Turns the on-screen preview to portrait. The JPEG orientation is set separately
            // through setRotation.
            c.setDisplayOrientation(90);//设置系统相机的显示方向为90

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return c; // returns null if camera is unavailable
    }

    //相片名称
    public String formatDate() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted IMG is literal text, so names are IMG_ plus the time to the second. The two
        // photos are at least 8 seconds apart, so their names differ.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMddHHmmss");
        return dateFormat.format(date);
    }

    /**
     * Created during construction on the main thread, so messages run there. 111 and 222 come from
     * the two countdowns.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 333:
                    startFrontShot();
                    break;
                case 111:
                    // Set the stage before takePicture, because the callback reads shot
                    // asynchronously to decide which branch runs.
                    shot = 1;
                    if (mCamera != null) {
                        mCamera.takePicture(null, null, mPicture);
                    }
                    break;
                case 222:
                    shot = 2;
                    if (mCamera != null) {
                        mCamera.takePicture(null, null, mPicture);
                    }
                    break;
            }
        }
    };

    /**
     * shot selects which photo the shared picture callback handles: 1 is the frontal photo, 2 is the
     * head-movement photo. id is the camera index passed to Camera.open when the device has more
     * than one camera.
     */
    int shot = 1, id = 1;

    /**
     * Two-stage flow. Stage 1 saves the frontal photo, picks a random head movement and starts an
     * 8-second countdown. Stage 2 saves the second photo and uploads both. Any exception (a photo
     * that cannot be saved) is shown and closes the screen.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {

                //正脸
                if (shot == 1) {
                    // The callback runs after takePicture completes; data is the JPEG produced
                    // with the parameters set in getCameraInstance.
                    bp1 = BitmapFactory.decodeByteArray(data, 0, data.length);
                    //判断图片是否存在
                    if (bp1 != null && !bp1.isRecycled()) {
                        // mkdir creates only the last level, which is enough because the parent is
                        // the external storage root.
                        photoDir = new File(Environment.getExternalStorageDirectory(),
                                path);
                        if (!photoDir.exists()) {
                            photoDir.mkdir();
                        }
                        int width = 200;
                        int height = 200;
                        // Both axes are scaled to 200 independently, so aspect ratio is not kept.
                        // Example: 4000x3000 gives scale 0.05 by 0.0667 and a 200x200 result.
                        float scaleHeight = ((float) height) / bp1.getHeight();
                        float scaleWidth = ((float) width) / bp1.getWidth();
                        Matrix ma = new Matrix();
                        // 得到需要放大的倍数
                        ma.postScale(scaleWidth, scaleHeight);

                        // 图片拍摄的时候是横的，这里我们让图片竖过来
                        if(bp1.getWidth()>bp1.getHeight()){
                            // Applied after the scale, the -90 turn keeps the square 200x200 size
                            // but turns a landscape shot upright.
                            ma.postRotate(-90);
                        }

                        newsBitmap = Bitmap.createBitmap(bp1, 0, 0, bp1.getWidth(), bp1.getHeight(), ma, true);
                        fe1 = new File(photoDir, formatDate() + ".jpg");
                        // 获得文件的输出流对象
                        FileOutputStream fos = new FileOutputStream(fe1.getAbsolutePath());
                        // 将图片以JPEG的文件格式并且压成30%质量的图片写成数据流到输出流对象中

                        newsBitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);

                        fos.flush();
                        fos.close();

                        // 如果预览状态
                        mCamera.stopPreview();
                        // 那么将会重新启动预览状态
                        mCamera.startPreview();
                        previews = true;

                        // Only the full-size decode is freed; newsBitmap is still needed in stage
                        // 2.
                        bp1.recycle();
                        bp1 = null;
                        System.gc();

                        //重复元素检测
                        HashSet<Integer> total = new HashSet<>();

                        int currentRandomNumber = 0;
                        Random rand = new Random();
                        // Picks 0, 1 or 2 with equal chance. Each value sets the animation, the
                        // prompt, flag and the audio clip together, so the uploaded fileType
                        // matches what the user was asked to do.
                        currentRandomNumber = rand.nextInt(3);
                        if (total.contains(currentRandomNumber)) {// 判断是否有相同的元素
                            System.out.println("1该数字"
                                    + "已经被添加,不能重复添加");
                        } else {
                            total.add(currentRandomNumber);
                            if (currentRandomNumber == 0) {
                                face.setImageResource(R.drawable.bupt);
                                // The cast requires the drawable resource to be an animation list.
                                AnimationDrawable rocketAnimation = (AnimationDrawable) face
                                        .getDrawable();
                                rocketAnimation.start();
                                prompt.setText("请向上抬头");
                                flag = "31";
                                playAssets(MyHuoBackActivity.this, 1);
                            } else if (currentRandomNumber == 1) {
                                face.setImageResource(R.drawable.bdown);
                                AnimationDrawable rocketAnimation = (AnimationDrawable) face
                                        .getDrawable();
                                rocketAnimation.start();
                                prompt.setText("请向下低头");
                                flag = "32";
                                playAssets(MyHuoBackActivity.this, 2);
                            } else if (currentRandomNumber == 2) {
                                face.setImageResource(R.drawable.bright);
                                AnimationDrawable rocketAnimation = (AnimationDrawable) face
                                        .getDrawable();
                                rocketAnimation.start();
                                prompt.setText("请向右转脸");
                                flag = "34";
                                playAssets(MyHuoBackActivity.this, 3);
                            } else if (currentRandomNumber == 3) {
                                face.setImageResource(R.drawable.bleft);
                                AnimationDrawable rocketAnimation = (AnimationDrawable) face
                                        .getDrawable();
                                rocketAnimation.start();
                                prompt.setText("请向左转脸");
                                flag = "33";
                                playAssets(MyHuoBackActivity.this, 4);
                            }

                            // 8000 ms for the movement. Its finish posts 222, which sets shot to 2
                            // so the next callback takes the second branch.
                            countDownProgress.setCountdownTime(8000);
                            countDownProgress.startCountDownTime(new CountDownProgress.OnCountdownFinishListener() {
                                @Override
                                public void countdownFinished() {
                                    mHandler.sendEmptyMessage(222);
                                }
                            });
                        }


                    }
                    //侧脸
                } else if (shot == 2) {

                    // Stage 2 uses photoDir as set in stage 1 and the same 200x200 scale and
                    // rotation.
                    bp3 = BitmapFactory.decodeByteArray(data, 0, data.length);
                    //判断图片是否存在
                    if (bp3 != null && !bp3.isRecycled()) {

                        int width = 200;
                        int height = 200;

                        float scaleHeight = ((float) height) / bp3.getHeight();
                        float scaleWidth = ((float) width) / bp3.getWidth();
                        Matrix ma = new Matrix();

                        // 得到需要放大的倍数
                        ma.postScale(scaleWidth, scaleHeight);
                        // 图片拍摄的时候是横的，这里我们让图片竖过来
                        if(bp3.getWidth()>bp3.getHeight()){
                            ma.postRotate(-90);
                        }

                        newBitmap = Bitmap.createBitmap(bp3, 0, 0,
                                bp3.getWidth(), bp3.getHeight(), ma, true);
                        fe3 = new File(photoDir, formatDate() + ".jpg");
                        // 获得文件的输出流对象
                        FileOutputStream fos = new FileOutputStream(fe3.getAbsolutePath());
                        // 将图片以JPEG的文件格式并且压成30%质量的图片写成数据流到输出流对象中

                        newBitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);

                        fos.flush();
                        fos.close();


                        bp3.recycle();
                        bp3 = null;
                        System.gc();
                        // The prompt is hidden before the upload starts.
                        prompt.setVisibility(View.INVISIBLE);

                        ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                        // Both scaled bitmaps are re-encoded at quality 50. Base64.DEFAULT breaks
                        // the text into lines, and the server receives it in that form.
                        newsBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos1);
                        String imgBase64_1 = Base64.encodeToString(baos1.toByteArray(), Base64.DEFAULT);
                        ByteArrayOutputStream baos3 = new ByteArrayOutputStream();
                        newBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos3);
                        String imgBase64_3 = Base64.encodeToString(baos3.toByteArray(), Base64.DEFAULT);

                        update(imgBase64_1, imgBase64_3);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(ctx, "保存照片失败，请在手机应用权限管理软件中打开存储权限。", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back must be pressed twice within 2000 ms. Example: a press at t shows the toast and
        // stores t; a press at t+1500 deletes the photos and finishes; a press at t+2500 only
        // shows the toast again. exitTime starts at 0, so the first press always warns.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次将退出人脸识别，无法观看视频", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                if (!photoDir.equals("") && !photoDir.equals(null)) {
                    delete(photoDir);
                }
                finish();
            }
            // Returning true consumes the back key, so the default finish never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On first start the camera is already open from onCreate, so this runs only after onStop
        // has released it.
        if (mCamera == null) {
            if (checkCameraHardware(this)) {

                // 获取相机实例
                mCamera = getCameraInstance(id);
                if (mCamera == null) {
                    finish();
                    return;
                }
                // The preview is started here before the camera is handed to the existing
                // CameraPreview.
                mCamera.startPreview();
                mPreview.setCamera(mCamera);
            }
        }
    }
    @Override
    protected void onStop() {
        Log.v("===onstop", "===");
        super.onStop();
        if (mCamera == null) {
            return;
        }
        // Releasing on stop frees the camera for other apps; onStart reopens it.
        releaseCamera(); // release the camera immediately on stop event
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();        // release the camera for other applications
            // Nulling it lets onStart and the handler see that no camera is held.
            mCamera = null;


        }
    }


    //递归删除文件
    public static void delete(File file) {
        // A path that is neither a file nor a directory, such as one that does not exist, is left
        // alone.
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            // listFiles returns null when the directory cannot be read; the directory delete is
            // then attempted directly.
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }
            for (int i = 0; i < childFiles.length; i++) {
                delete(childFiles[i]);
            }
            // A directory is removed only after its children, since File.delete fails on a
            // non-empty directory.
            file.delete();
        }
    }

    @Override
    protected void onDestroy() {
        // 在activity结束的时候回收图片资源
        if (bp1 != null && !bp1.isRecycled()) {
            bp1.recycle();
            bp1 = null;
            System.gc();
        }
        if (bp3 != null && !bp3.isRecycled()) {
            bp3.recycle();
            bp3 = null;
            System.gc();
        }
        if (newsBitmap != null && !newsBitmap.isRecycled()) {
            newsBitmap.recycle();
            newsBitmap = null;
            System.gc();
        }
        if (newBitmap != null && !newBitmap.isRecycled()) {
            newBitmap.recycle();
            newBitmap = null;
            System.gc();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Frees the camera when onStop did not already do so.
        releaseCamera();
        super.onDestroy();
    }


    public void update(String file1, String file2) {

        // A LinkedHashMap keeps the parameters in insertion order when they are sent.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        params.put("vid", getIntent().getStringExtra("vid"));
        params.put("period", getIntent().getStringExtra("period"));
        params.put("model", AppPublicUtil.modelname);
        params.put("os", AppPublicUtil.modelversion);

        params.put("file1", file1);
        params.put("file2", file2);
        // flag comes from stage 1, so update is only meaningful after a movement was chosen.
        params.put("fileType", flag);

        // Sends the params with the token saved under "token". Callbacks arrive with the dialog
        // shown in onBefore.
        NetUtils.getDataFromServerByJsonHeader(this, UrlUtil.UPDATEPER, params, SPUtil.getString(this, "token"), new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // The dialog is created once and reused if update runs again.
                if(loadingDialog == null ){
                    loadingDialog = new LoadingDialog(MyHuoBackActivity.this);
                }
                loadingDialog.show();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.showLog("签到失败>>" + e.getMessage());
                ToastUtils.showNetErrorToast(MyHuoBackActivity.this);

                // On a network error the screen closes without deleting photoDir.
                finish();
                loadingDialog.dismiss();
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtils.showLog("签到成功>>" + response);

                try {
                    delete(photoDir); // both photos went up with the sign-out; none stays on shared storage
                    JSONObject object = new JSONObject(response);
                    // A non-zero result broadcasts to the action named in the Intent, passing the
                    // progress saved under "lookedstart" and both position extras. A zero result
                    // only shows the message and closes.
                    if (object.optInt("result") != 0) {
                        ToastUtils.showToast(MyHuoBackActivity.this,object.optString("msg"));
                        Intent intent = new Intent(getIntent().getStringExtra("action"));
                        intent.putExtra("progress", SPUtil.getInt(MyHuoBackActivity.this, "lookedstart", 0));
                        intent.putExtra("p_position", getIntent().getIntExtra("p_position", 0));
                        intent.putExtra("p_child", getIntent().getIntExtra("p_child", 0));
                        MyHuoBackActivity.this.sendBroadcast(intent);
                        finish();
                        ToastUtils.showToast(MyHuoBackActivity.this,object.optString("msg"));
                    } else {
                        ToastUtils.showToast(MyHuoBackActivity.this,object.optString("msg"));
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showNetErrorToast(MyHuoBackActivity.this);
                    finish();
                }finally {
                    // Runs on every response path, so the dialog never stays open after the screen
                    // finishes.
                    if(loadingDialog != null){
                        loadingDialog.dismiss();
                    }
                }
            }
        });
    }
}
