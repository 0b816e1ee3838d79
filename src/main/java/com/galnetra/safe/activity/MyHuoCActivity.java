/*
 * Runs a two-photo face check with the camera before a video is opened. A 6-second countdown posts
 * code 111 to mHandler, which sets shot and calls takePicture; mPicture scales the frame to
 * 200x200, saves it under photoDir, picks a random head movement with sound and animation, and
 * starts an 8-second countdown that posts 222 for the second shot. After the second shot both
 * scaled bitmaps are Base64-encoded and sent by update together with the movement's flag. On
 * result 0 the activity stores CheckPos and starts DHPlay0Activity; otherwise a dialog offers a
 * restart through code 333 or leaving. The camera is released in onStop and reopened in onStart,
 * so the handler checks it for null before each shot.
 */
package com.galnetra.safe.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dranora.commonlibrary.dialog.LoadingDialog;
import cn.dranora.commonlibrary.utils.LogUtils;
import cn.dranora.commonlibrary.utils.NetUtils;
import cn.dranora.commonlibrary.utils.ToastUtils;

import com.galnetra.safe.R;
import com.galnetra.safe.activity.v2.DHPlay0Activity;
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
import java.util.Set;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class MyHuoCActivity extends Activity {
    /**
     * Null after releaseCamera; the handler, onStart and the failed-check path all test this
     * before touching the camera.
     */
    private Camera mCamera;
    private CameraPreview mPreview;
    /**
     * Only used inside getCameraInstance to collect the settings to apply, then set back to null.
     */
    private Camera.Parameters mParams;
    private SoundPool sps;
    /**
     * Folder name under external storage where both shots are written; the folder is removed on
     * exit and after a successful check.
     */
    private String path = "MyEducation";
    private int music;
    /**
     * Read from the "lim" extra (default 0) in startFrontShot and only logged.
     */
    int lim;
    File fe1, fe3;
    CountDownProgress countDownProgress;
    Bitmap bp1,bp3;
    /**
     * Scaled copies of the first and second shot; newsBitmap must survive until the second shot
     * because both are re-encoded for upload then.
     */
    Bitmap newsBitmap,newBitmap;
    FrameLayout preview;
    ImageView face;
    TextView prompt;
    /**
     * Camera index for getCameraInstance; index 1 is used only when the device reports more than
     * one camera.
     */
    int id = 1;
    int shot = 1;
    Context ctx;
    LoadingDialog loadingDialog;
    private boolean previews = false;
    /**
     * Set when the activity is constructed and reassigned to the same path in the first-shot
     * branch.
     */
    File photoDir = new File(Environment.getExternalStorageDirectory(), path);
    MediaPlayer mediaPlayer;
    /**
     * Descriptor of the current prompt sound; it is closed as soon as the player has taken its
     * data source.
     */
    AssetFileDescriptor file;
    /**
     * flag is sent as fileType in update and is set by the movement chosen after the first shot;
     * flags comes from the intent and is only logged.
     */
    String flag,flags;
    /**
     * Message codes drive the capture flow. 111 takes the first shot, 222 takes the second, and
     * 333 restarts from the first prompt. shot is set before takePicture because mPicture uses it
     * to pick the branch for the arriving frame.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 111:       //第一次拍摄处理函数
                    shot = 1;
                    // The countdown can fire after onStop has released the camera; skipping
                    // takePicture then means no frame arrives and the flow waits for a restart.
                    if(mCamera != null)
                        mCamera.takePicture(null, null, mPicture);
                    break;
                case 222:       //第二次拍摄处理函数
                    shot = 2;
                    if(mCamera != null)
                        mCamera.takePicture(null, null, mPicture);
                    break;
                case 333:       //重复验证处理函数
                    startFrontShot();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // The application context is used for toasts that are shown right before finish(), so they
        // are not tied to the closing activity.
        ctx = getApplicationContext();
        // Check that the device hardware supports a camera
        if (checkCameraHardware(this)) {
            // Create an instance of Camera
            mCamera = getCameraInstance(id);
            // Check that we have opened the camera correctly
            if (mCamera == null) {
                // Camera could not be opened: a toast asks the user to grant the permission and
                // the activity closes before any view setup.
                Toast.makeText(ctx,"打开摄像头失败，请在手机应用权限管理软件中打开权限。",Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Create our Preview view and set it as the content of our activity.
            mPreview = new CameraPreview(this, mCamera);
            // The overlay is added before the preview surface, then bringToFront moves it above,
            // so the prompt, countdown and face image draw over the live picture.
            preview = findViewById(R.id.camera_preview);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View overlayView = inflater.inflate(R.layout.a_front, null);
            preview.addView(overlayView);
            preview.addView(mPreview);
            overlayView.bringToFront();

            // These views come from the inflated overlay layout.
            face = findViewById(R.id.btn_take_photo);
            countDownProgress = findViewById(R.id.tv_time);
            prompt = findViewById(R.id.ttt);
            // The first countdown starts right away, without any user action.
            startFrontShot();

            //返回
            ImageView title_back = findViewById(R.id.title_back);
            title_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!photoDir.equals("")&&!photoDir.equals(null)){
                        // Removes the temporary photo folder and everything in it before leaving.
                        delete(photoDir);
                    }
                    finish();
                }
            });
            MyApp.getInstance().addActivity(this);
        }
    }

    /**
     * 首次验证
     */
    public void startFrontShot(){
        // Extras are reread on every call, so a retry through code 333 uses the same values; the
        // prompt and face image are also reset to their starting state.
        flags = getIntent().getStringExtra("flags");
        lim = getIntent().getIntExtra("lim", 0);
        Log.v("===",flags+"swlim"+lim);
        //首次拍摄
        prompt.setVisibility(View.VISIBLE);
        face.setImageResource(R.drawable.b_tras);
        prompt.setText("请正面对准手机屏幕拍照");
        // Index 0 plays the frontal-face prompt sound.
        playAssets(this, 0);
        //倒计时6秒钟
        countDownProgress.setCountdownTime(6000);
        countDownProgress.startCountDownTime(new CountDownProgress.OnCountdownFinishListener() {
            @Override
            public void countdownFinished() {
                // The shot is taken through the handler rather than directly in the listener.
                mHandler.sendEmptyMessage(111);
            }
        });
    }

    /**
     * 动作指令提示
     */
    public void playAssets(Context context, int music) {
        // Volume keys adjust the music stream, the one the prompt player uses, while this activity
        // is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AudioManager audioService=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        Log.e("==music", music+"aaaa"+audioService.getRingerMode());
        // Sound plays in normal and vibrate mode; only silent mode suppresses it.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            shouldPlayBeep = true;
            Log.e("===shouldPlayBeep","0");
        } else {
            shouldPlayBeep = false;
        }
        // A fresh player is built on each call and the previous one released, so two prompts never
        // overlap.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Rewinds after playback so the player is at the start again.
                mediaPlayer.seekTo(0);
            }
        });
        // Index to sound: 0 face, 1 up, 2 down, 3 right, 4 left.
        if(music==0)
            file = context.getResources().openRawResourceFd(R.raw.face);
        else if(music==1)
            file = context.getResources().openRawResourceFd(R.raw.up);
        else if(music==2)
            file = context.getResources().openRawResourceFd(R.raw.down);
        else if(music==3)
            file = context.getResources().openRawResourceFd(R.raw.right);
        else if(music==4)
            file = context.getResources().openRawResourceFd(R.raw.left);
        try {
            // Offset and length pick the raw resource out of the packaged file that the descriptor
            // points into.
            mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();
            mediaPlayer.setVolume(5f, 5f);
            mediaPlayer.prepare();
        } catch (IOException ioe) {
            // On a read or prepare failure the player is dropped so the start below is skipped.
            mediaPlayer = null;
        }
        if (shouldPlayBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Recomputed from the ringer mode on every playAssets call.
     */
    Boolean shouldPlayBeep = false;

    /**
     * Check if this device has a camera
     */
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    public Camera getCameraInstance(int cameraId) {
        Camera c = null;
        // With one camera, Camera.open() takes the first back-facing camera and returns null if
        // there is none; the getParameters call then throws NullPointerException, which the catch
        // absorbs, so null is returned.
        int cameraCount = Camera.getNumberOfCameras();
        try {
            if (cameraCount > 1) {
                c = Camera.open(cameraId); // attempt to get a Camera instance
            } else {
                c = Camera.open(); // attempt to get a Camera instance
            }
            // Two separate Parameters copies: params is only read for the supported lists, mParams
            // collects the changes and is applied once.
            mParams = c.getParameters();
            Camera.Parameters params = c.getParameters();
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
            // Keeps the widest picture size; on equal widths the earlier entry stays. Example:
            // 1280x720, 4000x3000, 3264x2448 gives 4000x3000.
            Camera.Size biggestSupportedPictureSize = supportedPictureSizes.get(0);
            for (int i = 0; i < supportedPictureSizes.size(); i++) {
                if (supportedPictureSizes.get(i).width > biggestSupportedPictureSize.width) {
                    biggestSupportedPictureSize = supportedPictureSizes.get(i);
                }
            }
            mParams.setPictureSize(biggestSupportedPictureSize.width, biggestSupportedPictureSize.height);

            List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
            Camera.Size biggestSupportedPreviewSize = supportedPreviewSizes.get(0);
            for (int i = 0; i < supportedPreviewSizes.size(); i++) {
                // Keeps the widest preview size whose width does not exceed
                // DisplayUtil.getHeight(this), starting from the first entry. Example with a limit
                // of 1920: 1280x720, 1920x1080, 2560x1440 gives 1920x1080.
                if (supportedPreviewSizes.get(i).width > biggestSupportedPreviewSize.width && supportedPreviewSizes.get(i).width <= DisplayUtil.getHeight(this)) {
                    biggestSupportedPreviewSize = supportedPreviewSizes.get(i);
                }
            }
            mParams.setPreviewSize(biggestSupportedPreviewSize.width, biggestSupportedPreviewSize.height);
            mParams.setPictureFormat(ImageFormat.JPEG);
            // JPEG rotation is 270 for index 1 (opened only when there are several) and 90
            // otherwise, so saved frames come out in portrait for each lens.
            if (cameraId == 1 && cameraCount > 1)
                mParams.setRotation(270);
            else
                mParams.setRotation(90);

            // setParameters throws RuntimeException for values the driver rejects; the catch then
            // returns an open camera with default settings and no display rotation.
            c.setParameters(mParams);
            mParams = null;
            // Rotates only the on-screen preview to portrait; the saved JPEG orientation comes
            // from setRotation above.
            c.setDisplayOrientation(90);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Handles both shots. When shot is 1 it saves the frontal frame, picks a random head movement
     * and starts an 8-second countdown for the second shot. When shot is 2 it saves that frame and
     * uploads both.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                if(shot == 1) {        //第一次拍照处理
                    // decodeByteArray returns null for undecodable data; the branch is then
                    // skipped and no second countdown starts.
                    bp1 = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bp1 != null && !bp1.isRecycled()) {
                        photoDir = new File(Environment.getExternalStorageDirectory(), path);
                        if (!photoDir.exists()) {
                            // mkdir creates only the last folder level, directly under external
                            // storage.
                            photoDir.mkdir();
                        }
                        Matrix matrix2 = new Matrix();
                        // Each axis is scaled separately to reach 200x200, ignoring aspect ratio.
                        // Example: 4000x3000 gives factors 0.05 and about 0.0667, i.e. 200x200,
                        // and since width exceeds height it is rotated by -90.
                        matrix2.postScale((float) 200 / bp1.getWidth(), (float) 200 / bp1.getHeight());
                        if (bp1.getWidth() > bp1.getHeight()) {
                            matrix2.postRotate(-90);
                        }
                        newsBitmap = Bitmap.createBitmap(bp1, 0, 0, bp1.getWidth(), bp1.getHeight(), matrix2, true);
                        // Named by formatDate to the second; the 8-second countdown keeps the two
                        // shots from getting the same name.
                        fe1 = new File(photoDir, formatDate() + ".jpg");
                        FileOutputStream fos = new FileOutputStream(fe1.getAbsolutePath());
                        // Stored at quality 30; the upload re-encodes the in-memory bitmaps at 50,
                        // so the files on disk are not the bytes that are sent.
                        newsBitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);
                        fos.flush();
                        fos.close();
                        // The camera stops its preview after takePicture, so it is restarted to
                        // show the user's face for the second shot.
                        mCamera.stopPreview();
                        mCamera.startPreview();
                        previews = true;
                        // The full-size decoded frame is freed; only the 200x200 copy in
                        // newsBitmap is kept.
                        bp1.recycle();
                        bp1 = null;
                        System.gc();
                        // digit is a new, empty set each time, so movement is always added to it.
                        Set<Integer> digit = new HashSet<Integer>();
                        // nextInt(3) returns 0, 1 or 2.
                        int movement=new Random().nextInt(3);
                        if(!digit.contains(movement)){
                            digit.add(movement);
                            Log.e("randomInt",movement + "===");
                        }else{
                            System.out.println("1该数字已经被添加,不能重复添加");
                        }
                        // Each branch shows an animated face, sets the prompt, sets flag for the
                        // upload's fileType and plays the matching sound index.
                        if (movement == 0) {
                            face.setImageResource(R.drawable.bupt);
                            AnimationDrawable drawable = (AnimationDrawable) face.getDrawable();
                            drawable.start();
                            prompt.setText("请向上抬头");
                            flag = "31";
                            playAssets(MyHuoCActivity.this, 1);
                        } else if (movement == 1) {
                            face.setImageResource(R.drawable.bdown);
                            AnimationDrawable drawable = (AnimationDrawable) face.getDrawable();
                            drawable.start();
                            prompt.setText("请向下低头");
                            flag = "32";
                            playAssets(MyHuoCActivity.this, 2);
                        } else if (movement == 2) {
                            face.setImageResource(R.drawable.bright);
                            AnimationDrawable drawable = (AnimationDrawable) face.getDrawable();
                            drawable.start();
                            prompt.setText("请向右转脸");
                            flag = "34";
                            playAssets(MyHuoCActivity.this, 3);
                        } else if (movement == 3) {
                            face.setImageResource(R.drawable.bleft);
                            AnimationDrawable drawable = (AnimationDrawable) face.getDrawable();
                            drawable.start();
                            prompt.setText("请向左转脸");
                            flag = "33";
                            playAssets(MyHuoCActivity.this, 4);
                        }
                        Log.e("第二次=",movement+prompt.getText().toString());
                        //重新倒计时8秒钟
                        countDownProgress.setCountdownTime(8000);
                        countDownProgress.startCountDownTime(new CountDownProgress.OnCountdownFinishListener() {
                            @Override
                            public void countdownFinished() {
                                // Posts 222, which sets shot to 2 and takes the second picture.
                                mHandler.sendEmptyMessage(222);
                            }
                        });
                    }
                }else if(shot == 2 ){      //第二次拍照处理
                    // The second frame is written into the same photoDir that the first branch
                    // created.
                    bp3 = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bp3 != null && !bp3.isRecycled()) {
                        Matrix matrix2 = new Matrix();
                        matrix2.postScale((float) 200 / bp3.getWidth(), (float) 200 / bp3.getHeight());
                        if (bp3.getWidth() > bp3.getHeight()) {
                            matrix2.postRotate(-90);
                        }
                        // Same 200x200 scaling and rotation as the first shot.
                        newBitmap = Bitmap.createBitmap(bp3, 0, 0, bp3.getWidth(), bp3.getHeight(), matrix2, true);
                        fe3 = new File(photoDir, formatDate() + ".jpg");
                        FileOutputStream fos = new FileOutputStream(fe3.getAbsolutePath());
                        newBitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);
                        fos.flush();
                        fos.close();
                        bp3.recycle();
                        bp3 = null;
                        System.gc();
                        // The prompt is hidden while the upload runs.
                        prompt.setVisibility(View.INVISIBLE);

                        ByteArrayOutputStream result1 = new ByteArrayOutputStream();
                        // Both scaled images go out as JPEG at quality 50; Base64.DEFAULT inserts
                        // line breaks every 76 characters.
                        newsBitmap.compress(Bitmap.CompressFormat.JPEG, 50, result1);
                        String base641 = Base64.encodeToString(result1.toByteArray(), Base64.DEFAULT);
                        ByteArrayOutputStream result3 = new ByteArrayOutputStream();
                        newBitmap.compress(Bitmap.CompressFormat.JPEG, 50, result3);
                        String base642 = Base64.encodeToString(result3.toByteArray(), Base64.DEFAULT);
                        //验证数据上传
                        update(base641,base642);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a failed file write, shows a storage-permission toast and
                // closes the activity; files already written stay in photoDir.
                e.printStackTrace();
                Toast.makeText(ctx, "保存照片失败，请在手机应用权限管理软件中打开存储权限。", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    public String formatDate() {
        Date mDate = new Date(System.currentTimeMillis());
        // The quoted IMG is literal, giving IMG_ followed by 14 digits from year down to second.
        SimpleDateFormat sdf = new SimpleDateFormat("'IMG'_yyyyMMddHHmmss");
        return sdf.format(mDate);
    }

    /**
     * Time of the last back press that showed the warning toast.
     */
    private long exitTime=0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two presses within 2000 ms exit. Example: presses at 0 and 1500 ms exit; at 0 and
            // 2500 ms the toast shows again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次将退出人脸识别，无法观看视频", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                if(!photoDir.equals("")&&!photoDir.equals(null)){
                    delete(photoDir);
                }
                finish();
            }
            // Consuming the event keeps the default back handling from closing the activity on the
            // first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 删除临时拍照目录
     */
    public static void delete(File file) {
        // A path that is neither a file nor a folder, such as one that does not exist, is left
        // untouched.
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            // listFiles returns null on an I/O error, and the folder is then deleted directly.
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }
            // Children go first because File.delete removes only empty folders.
            for (int i = 0; i < childFiles.length; i++) {
                delete(childFiles[i]);
            }
            file.delete();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Camera对象已释放时重新获取并重新预览
        if (mCamera == null && checkCameraHardware(this)) {
            // Create an instance of Camera
            mCamera = getCameraInstance(id);
            if (mCamera == null) {
                finish();
                return;
            }
            mCamera.startPreview();
            // The preview view gets the new camera object because the one it held was released.
            mPreview.setCamera(mCamera);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releasing here frees the camera, which only one client can hold, while the activity is
        // not visible.
        if (mCamera == null)
        // 如果Camera对象已经为null,则不需要释放
        {
            return;
        } else
            releaseCamera();
    }

    /**
     * 释放Camera对象
     */
    private void releaseCamera() {
        if (mCamera != null) {
            // Preview is stopped before release, and the field is nulled so the handler and
            // onStart see the camera as gone.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Recycles every bitmap that is still live and releases the prompt player. The camera is
        // released before super.onDestroy.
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
        releaseCamera();
        super.onDestroy();
    }

    /**
     * 上传人脸验证数据
     */
    public void update(final String b1, final String b3) {
        // LinkedHashMap keeps the parameters in insertion order: file1, file2, fileType.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("file1", b1);
        params.put("file2", b3);
        params.put("fileType", flag);
        // Token read from SPUtil under "token" and passed to the request.
        String token = SPUtil.getString(this, "token");
        NetUtils.getDataFromServerByJsonHeader(this, UrlUtil.UPDATE_CATCHPHOTO, params, token, new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                if (loadingDialog == null) {
                    // The loading dialog is created once and reused when a retry uploads again.
                    loadingDialog = new LoadingDialog(MyHuoCActivity.this);
                }
                loadingDialog.show();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // On a network error a toast shows and the activity closes.
                LogUtils.showLog("签到失败>>" + e.getMessage());
                ToastUtils.showNetErrorToast(MyHuoCActivity.this);
                finish();
                loadingDialog.dismiss();
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtils.showLog("签到成功>>" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // result 0 is the pass path; anything else shows the server's msg in a retry
                    // dialog.
                    if (jsonObject.optInt("result") == 0) {
                        delete(photoDir); // both photos went up with the check; none stays on shared storage
                        String data = jsonObject.optString("data");
                        JSONObject jsonObject1 = new JSONObject(data);
                        LogUtils.showLog("人脸识别data>>" + jsonObject1);
                        // CheckPos arrives as a string inside the nested data object and is stored
                        // under "CheckPos".
                        int position = Integer.valueOf(jsonObject1.optString("CheckPos"));
                        SPUtil.putInt(MyHuoCActivity.this, "CheckPos", position);
                        // Both targets receive the same playback extras copied from this intent
                        // (all of them: the chapter lists and the player put DHUrl, videoName, vtype).
                        if(position == 0){
                            // putExtras copies every incoming extra; the puts below rewrite six
                            // keys, adding a missing int as 0 and a missing string as null.
                            Intent intent = new Intent(MyHuoCActivity.this, DHPlay0Activity.class).putExtras(getIntent());
                            intent.putExtra("vuid", getIntent().getStringExtra("vuid"));
                            intent.putExtra("p_position", getIntent().getIntExtra("p_position", 0));
                            intent.putExtra("looked", getIntent().getIntExtra("looked", 0));
                            intent.putExtra("vid", getIntent().getStringExtra("vid"));
                            intent.putExtra("flag", getIntent().getStringExtra("flag"));
                            intent.putExtra("order", getIntent().getIntExtra("order", 0));
                            startActivity(intent);
                            finish();
                        }else {
                            Intent intent = new Intent(MyHuoCActivity.this, DHPlay0Activity.class).putExtras(getIntent());
                            intent.putExtra("vuid", getIntent().getStringExtra("vuid"));
                            intent.putExtra("p_position", getIntent().getIntExtra("p_position", 0));
                            intent.putExtra("looked", getIntent().getIntExtra("looked", 0));
                            intent.putExtra("vid", getIntent().getStringExtra("vid"));
                            intent.putExtra("flag", getIntent().getStringExtra("flag"));
                            intent.putExtra("order", getIntent().getIntExtra("order", 0));
                            startActivity(intent);
                            // Only a non-zero CheckPos also stores the position and the incoming
                            // looked value for later use.
                            SPUtil.putInt(MyHuoCActivity.this, "random_flag_more", position);
                            SPUtil.putInt(MyHuoCActivity.this, "looked_flag_more", getIntent().getIntExtra("looked", 0));
                            finish();
                        }
                    } else {
                        // A camera that onStop released is reopened, with its preview, by onStart.
                        if (mCamera != null) {
                            // Restarting the preview shows the live picture again before the user
                            // picks an option.
                            mCamera.stopPreview();
                            mCamera.startPreview();
                        }
                        previews = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(MyHuoCActivity.this, android.R.style.Theme_Holo_Light_Dialog);
                        builder.setTitle("验证结果");
                        builder.setPositiveButton("重新识别", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Log.e("==重复验证数据传输", "=");
                                // Code 333 reruns startFrontShot, so both shots are taken again
                                // and flag is chosen anew.
                                mHandler.sendEmptyMessage(333);
                            }
                        });
                        builder.setNegativeButton("返回列表", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        // Body text is the server's msg field.
                        builder.setMessage(jsonObject.optString("msg"));
                        AlertDialog alertDialog1 = builder.create();
                        Window dialogWindow = alertDialog1.getWindow();
                        // Transparent window background so only the dialog theme's content is
                        // drawn.
                        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
                        alertDialog1.show();
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged and no dialog is shown.
                    e.printStackTrace();
                } finally {
                    // The finally block hides the loading dialog on every response path, including
                    // after finish.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            }
        });
    }
}
