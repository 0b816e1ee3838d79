/*
 * Runs a two-photo liveness check with the front camera before a video can be played. onCreate
 * opens the camera, lays an overlay over the preview and calls startFrontShot, whose 6-second
 * countdown posts message 111 to take a front-facing photo. The picture callback scales and saves
 * that photo, picks one of four head movements at random and shows its animation, text and voice
 * clip, then starts an 8-second countdown that posts 222 for the second photo. After the second
 * photo, update Base64-encodes both photos and posts them with the movement code; success opens
 * DHPlay0Activity with the caller's extras, and failure offers a retry through message 333. The
 * shared field shot tells the one picture callback which photo it received, and the camera is
 * released in onStop and reopened in onStart.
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

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The capture steps share state through fields: bp1, newsBitmap and fe1 belong to the first shot,
 * bp3, newBitmap and fe3 to the second, and flag carries the chosen movement code from the picture
 * callback to update.
 */
public class MyHuoActivity extends Activity {

    private Camera mCamera;
    /**
     * Holds the parameters only while getCameraInstance builds them; it is set back to null once
     * they are applied to the camera.
     */
    private Camera.Parameters mParams;
    private CameraPreview mPreview;
    /**
     * Folder name under external storage where both photos are written; the back button, the
     * double back key and a successful upload remove the whole folder with delete.
     */
    private String path = "MyEducation";
    /**
     * id is the camera index passed to getCameraInstance, which honours it only when the device
     * has more than one camera; shot is set by the handler just before each takePicture call.
     */
    int id = 1,shot = 1;
    private boolean previews = false;
    /**
     * Built when the activity is created, so the back handlers can pass it to delete before any
     * photo exists; delete leaves a path that does not exist untouched.
     */
    File photoDir = new File( Environment.getExternalStorageDirectory(),path);
    Context ctx;
    FrameLayout preview;
    CountDownProgress countDownProgress;
    Bitmap bp1,bp3;
    TextView prompt;
    ImageView face;
    int lim;
    /**
     * flag holds the code of the chosen head movement and is sent by update as fileType; flags is
     * re-read from the launching intent on every startFrontShot.
     */
    String flag,flags;
    File fe1,fe3;
    /**
     * newsBitmap is the scaled first photo and newBitmap the scaled second one; both are kept
     * after saving because update re-encodes them from memory, and onDestroy recycles whatever is
     * left.
     */
    Bitmap newsBitmap, newBitmap;
    private SoundPool sps;
    private int music;
    String uniqueId;

    /**
     * Message 111 triggers the first photo, 222 the second photo, and 333 restarts the countdown
     * sequence. Each photo case sets shot before calling takePicture so that the callback knows
     * which shot it has received.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 111:
                    // When mCamera is null, for example after onStop released it, the message is
                    // ignored and no picture is taken.
                    shot = 1;
                    if (mCamera != null) {
                        // get an image from the camera
                        mCamera.takePicture(null, null, mPicture);
                    }
                    break;
                case 222:
                    shot = 2;
                    if (mCamera != null) {
                        // get an image from the camera
                        mCamera.takePicture(null, null, mPicture);
                    }
                    break;
                // Posted only by the retry button of the dialog shown after a failed check.
                case 333:
                    startFrontShot();
                    break;

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        ctx = getApplicationContext();

        // Check if device has camera.
        if (checkCameraHardware(this)) {
            // Create an instance of Camera
            mCamera = getCameraInstance(id);

            if (mCamera == null) {
                Toast.makeText(ctx, "打开摄像头失败，请在手机应用权限管理软件中打开权限。",
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Create our Preview view and set it as the content of our
            // activity.
            mPreview = new CameraPreview(this, mCamera);
            preview = findViewById(R.id.camera_preview);
            LayoutInflater inflater = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View overlayView = inflater.inflate(R.layout.a_front,null);
            // The overlay is added before the preview, so bringToFront is needed to draw the
            // prompt, face animation and countdown above the camera image instead of under it.
            preview.addView(overlayView);
            preview.addView(mPreview);
            overlayView.bringToFront();

            // These views live in the inflated overlay; they can only be found after it has been
            // added to the preview frame, and startFrontShot needs all three set.
            face = findViewById(R.id.btn_take_photo);
            countDownProgress = findViewById(R.id.tv_time);
            prompt = findViewById(R.id.ttt);

            // Starts the first countdown at once; every later step is chained through countdown
            // listeners and handler messages.
            startFrontShot();

            ImageView backView = findViewById(R.id.title_back);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes any photos already saved before the screen closes.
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
     * Resets the overlay for the front-facing shot, plays voice clip 0 and starts a 6000 ms
     * countdown whose end posts message 111. It runs from onCreate and again for each retry, so
     * the overlay returns from the movement animation to the plain face image.
     */
    public void startFrontShot() {
        Intent intent = getIntent();
        flags = intent.getStringExtra("flags");
        lim = intent.getIntExtra("lim",0);
        Log.v("===",flags+"swlim"+lim);

        prompt.setVisibility(View.VISIBLE);
        face.setImageResource(R.drawable.b_tras);
        prompt.setText("请正面对准手机屏幕拍照");
        playAssets(this,0);

        countDownProgress.setCountdownTime(6000);
        countDownProgress
                .startCountDownTime(new CountDownProgress.OnCountdownFinishListener() {
                    @Override
                    public void countdownFinished() {
                        mHandler.sendEmptyMessage(111);
                    }
                });
    }

    /**
     * mediaPlayer is replaced on every playAssets call and released in onDestroy; file keeps the
     * descriptor of the clip opened last.
     */
    Boolean shouldPlayBeep=false;
    MediaPlayer mediaPlayer;
    AssetFileDescriptor file;
    /**
     * The clip value picks the voice clip: 0 is the face prompt, 1 up, 2 down, 3 right and 4 left.
     * Any other value reuses whatever file was opened last.
     */
    public void playAssets(Context context, int clip) {//试听播放

        // Lets the hardware volume keys adjust the music stream that the prompts play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The clip is still prepared in silent mode, but it is started only when the ringer is not
        // silent.
        if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            shouldPlayBeep = true;
        }else{
            shouldPlayBeep=false;
        }
        // Releasing the previous player first means only one prompt player exists at a time, and a
        // new prompt cuts off one still playing.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Rewinding on completion leaves the player at the start; nothing here plays it
                // again.
                mp.seekTo(0);
            }
        });

        if(clip == 0) {//人脸识别
            file = context.getResources().openRawResourceFd(R.raw.face);
        }else if(clip == 1) {//请向上抬头
            file = context.getResources().openRawResourceFd(R.raw.up);
        }else if(clip == 2) {//请向下低头
            file = context.getResources().openRawResourceFd(R.raw.down);
        }else if(clip == 3) {//请向右转脸
            file = context.getResources().openRawResourceFd(R.raw.right);
        }else if(clip == 4) {//请向左转脸
            file = context.getResources().openRawResourceFd(R.raw.left);
        }

        // If any step throws IOException, mediaPlayer becomes null and the start below is skipped,
        // so no clip plays for this prompt.
        try {
            mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            file.close();
            mediaPlayer.setVolume(5f, 5f);
            mediaPlayer.prepare();
        } catch (IOException e) {
            mediaPlayer = null;
        }
        if (shouldPlayBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }

    }

    /** Check if this device has a camera */
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /** A safe way to get an instance of the Camera object. */
    public Camera getCameraInstance(int cameraId) {
        // Opens the camera and configures autofocus when supported, the widest picture size, the
        // widest preview size that fits the display height, JPEG output and a JPEG rotation chosen
        // by camera. A RuntimeException from opening or configuring is printed and swallowed, so
        // the result is null when opening failed and can be an open camera without these settings
        // when a later step failed.
        Camera c = null;
        // With a single camera the index is ignored and the no-argument open picks the default
        // camera.
        int cameraCount = Camera.getNumberOfCameras();
        try {
            if (cameraCount > 1) {
                c = Camera.open(cameraId); // attempt to get a Camera instance
            } else {
                c = Camera.open();
            }
            mParams = c.getParameters();
            // cp is a second copy that is only read for the supported lists, while mParams
            // collects the changes to apply.
            final Camera.Parameters cp = c.getParameters();

            // 获取支持的对焦模式
            List<String> focus = cp.getSupportedFocusModes();
            if (focus.contains("auto")) {
                // 如果有的话，便设置之
                mParams.setFocusMode("auto");
            }
            // 这里我们取最大的图片尺寸
            List<Camera.Size> sizes = cp.getSupportedPictureSizes();
            // Keeps the size with the largest width; on equal widths the earlier one wins.
            // Example: 1280x720, 4000x3000 and 1920x1080 give 4000x3000.
            Camera.Size size = sizes.get(0); // 默认获得第一个值
            for (int i = 0; i < sizes.size(); i++) {
                if (sizes.get(i).width > size.width)
                    size = sizes.get(i);
            }

            mParams.setPictureSize(size.width, size.height);

            List<Camera.Size> previewSizes = cp.getSupportedPreviewSizes();
            Camera.Size previewSize = previewSizes.get(0); // 默认获得第一个值

            for (int i = 0; i < previewSizes.size(); i++) {
                // Preview widths are compared with the display height because the preview is
                // turned by 90 degrees, so the camera width runs along the screen's long side.
                // Example: on a display 1920 high, 640x480, 1920x1080 and 2560x1440 give
                // 1920x1080. The first listed size is the starting value and stays when no wider
                // size fits.
                if (previewSizes.get(i).width > previewSize.width && previewSizes.get(i).width <= DisplayUtil.getHeight(this))
                    previewSize = previewSizes.get(i);
            }
            mParams.setPreviewSize(previewSize.width, previewSize.height);
            mParams.setPictureFormat(ImageFormat.JPEG);
            // Camera 1 (opened only when there are several) is taken to be the front camera and
            // gets a JPEG rotation of 270; any other gets 90. The preview display is always rotated by 90.
            if (cameraId == 1 && cameraCount > 1) {
                mParams.setRotation(270);
            }else {
                mParams.setRotation(90);
            }
            c.setParameters(mParams);
            // Cleared once applied; a later reopen in onStart builds a fresh set.
            mParams = null;
            c.setDisplayOrientation(90);

        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return c; // returns null if camera is unavailable
    }

    /** 拍照回调 */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // shot is set by the handler just before takePicture, so it says which of the two
                // shots this callback is handling: 1 is the front-facing shot and 2 is the
                // head-movement shot.
                if (shot == 1) {
                    // A null or recycled decode ends the callback with nothing saved and no next
                    // countdown started, so the sequence does not continue on its own.
                    bp1 = BitmapFactory.decodeByteArray(data, 0, data.length);

                    if (null == bp1) {
                        return;
                    }
                    if (bp1.isRecycled()) {
                        return;
                    }

                    // The folder is created lazily here on the first shot; the second shot writes
                    // into the same photoDir without checking it again.
                    photoDir = new File(Environment.getExternalStorageDirectory(), path);
                    if (!photoDir.exists()) {
                        photoDir.mkdir();
                    }

                    // Both sides are scaled to 200 pixels whatever the aspect ratio, and a
                    // landscape image is turned by -90 degrees to stand upright. Example:
                    // 4000x3000 is scaled by 0.05 and about 0.0667, then rotated, giving a 200x200
                    // bitmap.
                    Matrix matrix = new Matrix();
                    matrix.postScale((float) 200 / bp1.getWidth(),
                            (float) 200 / bp1.getHeight());// 200是你要改变的尺寸,都改成了相同的宽度和高度
                    if (bp1.getWidth() > bp1.getHeight()) {
                        matrix.postRotate(-90);
                    }
                    newsBitmap = Bitmap
                            .createBitmap(bp1, 0, 0, bp1.getWidth(),
                                    bp1.getHeight(), matrix, true);
                    // Names have one-second resolution; the 8-second countdown between shots keeps
                    // the two file names apart.
                    fe1 = new File(photoDir, formatDate() + ".jpg");
                    FileOutputStream fos = new FileOutputStream(
                            fe1.getAbsolutePath());
                    // The file copy is saved at JPEG quality 30; the upload re-encodes from the
                    // bitmap at quality 50 instead.
                    newsBitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);
                    fos.flush();
                    fos.close();

                    // takePicture stops the preview, so it is restarted here to keep the live
                    // image on screen while the user performs the movement for the second shot.
                    mCamera.stopPreview();
                    mCamera.startPreview();
                    previews = true;
                    // The full-size bitmap is recycled right away because only the 200x200 copy is
                    // kept.
                    if (bp1 != null && !bp1.isRecycled()) {
                        bp1.recycle();
                        bp1 = null;
                        System.gc();
                    }

                    HashSet<Integer> set = new HashSet<>();
                    Random rand = new Random();
                    // nextInt(4) gives 0 to 3; each branch sets the matching animation, prompt
                    // text, flag code and voice clip 1 to 4, and every branch casts the face
                    // drawable to AnimationDrawable, so those resources must be animation lists.
                    int i = rand.nextInt(4);


                    if (!set.contains(i)) {
                        set.add(i);
                        Log.e("randomInt", i + "===");
                        if (i == 0) {//上抬
                            face.setImageResource(R.drawable.bupt);
                            ((AnimationDrawable) face.getDrawable()).start();
                            prompt.setText("请向上抬头");
                            flag = "31";
                            playAssets(MyHuoActivity.this,1);
                        } else if (i == 1) {//下低
                            face.setImageResource(R.drawable.bdown);
                            ((AnimationDrawable) face.getDrawable()).start();
                            prompt.setText("请向下低头");
                            flag = "32";
                            playAssets(MyHuoActivity.this,2);
                        } else if (i == 2) {//右转
                            face.setImageResource(R.drawable.bright);
                            ((AnimationDrawable) face.getDrawable()).start();
                            prompt.setText("请向右转脸");
                            flag = "34";
                            playAssets(MyHuoActivity.this,3);
                        } else if (i == 3) {//左转
                            face.setImageResource(R.drawable.bleft);
                            ((AnimationDrawable) face.getDrawable()).start();
                            prompt.setText("请向左转脸");
                            flag = "33";
                            playAssets(MyHuoActivity.this,4);
                        }

                        // 设置倒计时
                        countDownProgress.setCountdownTime(8000);
                        countDownProgress
                                .startCountDownTime(new CountDownProgress.OnCountdownFinishListener() {
                                    @Override
                                    public void countdownFinished() {
                                        mHandler.sendEmptyMessage(222);
                                    }
                                });
                    } else {
                        System.out.println("1该数字已经被添加,不能重复添加");
                    }


                } else if (shot == 2) {//拍第2张
                    // Repeats the decode, scale and save steps of the first shot, writing into the
                    // folder the first shot created, but does not restart the preview.
                    bp3 = BitmapFactory.decodeByteArray(data, 0, data.length);

                    if (null == bp3) {
                        return;
                    }
                    if (bp3.isRecycled()) {
                        return;
                    }
                    Matrix matrix = new Matrix();
                    matrix.postScale((float) 200 / bp3.getWidth(),
                            (float) 200 / bp3.getHeight());// 200是你要改变的尺寸,都改成了相同的尺寸
                    if (bp3.getWidth() > bp3.getHeight()) {
                        matrix.postRotate(-90);
                    }
                    newBitmap = Bitmap
                            .createBitmap(bp3, 0, 0, bp3.getWidth(),
                                    bp3.getHeight(), matrix, true);
                    fe3 = new File(photoDir, formatDate() + ".jpg");
                    FileOutputStream fos = new FileOutputStream(
                            fe3.getAbsolutePath());
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);
                    fos.flush();
                    fos.close();

                    if (bp3 != null && !bp3.isRecycled()) {
                        bp3.recycle();
                        bp3 = null;
                        System.gc();
                    }

                    // Both 200x200 photos are re-encoded at quality 50 and Base64-encoded for the
                    // upload, so newsBitmap from the first shot must still be unrecycled at this
                    // point.
                    prompt.setVisibility(View.INVISIBLE);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    newsBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                    String image = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                    ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos1);
                    String image1 = Base64.encodeToString(baos1.toByteArray(), Base64.DEFAULT);

                    update(image,image1);
                }
            } catch (Exception e) {
                // Any exception here, including a failed file write, gets the storage permission
                // toast and closes the activity.
                e.printStackTrace();
                Toast.makeText(ctx, "保存照片失败，请在手机应用权限管理软件中打开存储权限。", Toast.LENGTH_LONG).show();
                finish();
            }

        }
    };


    public String formatDate() {
        // Returns IMG_ followed by the local time as year to second digits; the quotes make IMG
        // literal text in the pattern.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("'IMG'_yyyyMMddHHmmss");
        return sdf.format(date);
    }

    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次将退出人脸识别，无法观看视频",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                if (!photoDir.equals("") && !photoDir.equals(null)) {
                    delete(photoDir);
                }
                finish();
            }
            // Consuming every back press means only the two-press rule can close the screen by
            // key.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Deletes a file, or a folder depth first, since a folder is only removed after its children.
     * A path that is neither a file nor a folder is left alone, and a null listing is treated like
     * an empty folder.
     */
    public static void delete(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }
            for (int i = 0; i < childFiles.length; i++) {
                delete(childFiles[i]);
            }
            file.delete();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (mCamera == null) {
            // Check if device has camera.
            if (checkCameraHardware(this)) {

                // Create an instance of Camera
                mCamera = getCameraInstance(id);
                if (mCamera == null) {
                    finish();
                    return;
                }
                mCamera.startPreview();
                // Set the Camera_id for our Preview class
                mPreview.setCamera(mCamera);
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCamera == null) {
            return;
        }
        releaseCamera();
    }

    /**
     * Nulling the field after release is what lets onStart, the handler and the retry path tell
     * that the camera is gone.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release(); // release the camera for other applications
            mCamera = null;
        }
    }

    @Override
    protected void onDestroy() {
        if(bp1!=null && !bp1.isRecycled()){
            bp1.recycle();
            bp1 = null;
            System.gc();
        }
        if(bp3!=null && !bp3.isRecycled()){
            bp3.recycle();
            bp3 = null;
            System.gc();
        }
        if(newsBitmap!=null && !newsBitmap.isRecycled()){
            newsBitmap.recycle();
            newsBitmap = null;
            System.gc();
        }
        if(newBitmap!=null && !newBitmap.isRecycled()){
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

    LoadingDialog loadingDialog;

    //提交活体识别数据
    public void update(String bs,String bs1){
        // A LinkedHashMap keeps file1, file2 and fileType in insertion order.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("file1", bs);
        params.put("file2", bs1);
        params.put("fileType", flag);

        NetUtils.getDataFromServerByJsonHeader(this, UrlUtil.UPDATE_CATCHPHOTO, params, SPUtil.getString(this, "token"), new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // The dialog is created once and reused by later attempts.
                if (loadingDialog == null)
                    loadingDialog = new LoadingDialog(MyHuoActivity.this);
                loadingDialog.show();
            }

            @Override
            public void onError(Call call, Exception e, int i) {
                LogUtils.showLog("签到失败>>" + e.getMessage());

                ToastUtils.showNetErrorToast(MyHuoActivity.this);
                // A network error ends the check: the screen closes without offering a retry.
                finish();
                loadingDialog.dismiss();
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtils.showLog("签到成功>>" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.optInt("result") == 0){
                        delete(photoDir); // both photos went up with the check; none stays on shared storage
                        // data holds a nested JSON text that is parsed a second time to read
                        // CheckPos.
                        String data = json.optString("data");
                        JSONObject j = new JSONObject(data);
                        LogUtils.showLog("活体识别data>>" + j);
                        int i = Integer.valueOf(j.optString("CheckPos"));
                        // Stored before the branch so the player sees CheckPos on either path.
                        SPUtil.putInt(MyHuoActivity.this, "CheckPos", i);
                        // Every CheckPos opens DHPlay0Activity (which reads it back); a non-zero
                        // value is also stored under "random_flag_more".
                        if (i == 0){
                            Intent intent = new Intent(MyHuoActivity.this,DHPlay0Activity.class).putExtras(getIntent());
                            // The playback extras are copied unchanged from the intent that
                            // started this screen (all of them: the chapter lists put DHUrl,
                            // videoName, vtype). Missing ints default to 0 and missing strings to
                            // null.
                            intent.putExtra("vuid",getIntent().getStringExtra("vuid"));
                            intent.putExtra("p_position",getIntent().getIntExtra("p_position",0));//下一节单签
                            intent.putExtra("looked",getIntent().getIntExtra("looked",0));//上次看到多少
                            intent.putExtra("vid",getIntent().getStringExtra("vid"));
                            intent.putExtra("flag",getIntent().getStringExtra("flag"));
                            intent.putExtra("order",getIntent().getIntExtra("order",0));
                            startActivity(intent);
                            finish();
                        }else{// i > 0
                            Intent intent = new Intent(MyHuoActivity.this,DHPlay0Activity.class).putExtras(getIntent());
                            intent.putExtra("vuid",getIntent().getStringExtra("vuid"));
                            intent.putExtra("p_position",getIntent().getIntExtra("p_position",0));//下一节单签
                            intent.putExtra("looked",getIntent().getIntExtra("looked",0));//上次看到多少
                            intent.putExtra("vid",getIntent().getStringExtra("vid"));
                            intent.putExtra("flag",getIntent().getStringExtra("flag"));
                            intent.putExtra("order",getIntent().getIntExtra("order",0));
                            startActivity(intent);
                            // random_flag_more gets the non-zero CheckPos and looked_flag_more the
                            // caller's looked value, which is 0 when that extra is missing.
                            SPUtil.putInt(MyHuoActivity.this, "random_flag_more",  i);
                            SPUtil.putInt(MyHuoActivity.this, "looked_flag_more",  getIntent().getIntExtra("looked",0));
                            finish();
                        }
                    }else {

                        if (loadingDialog != null)
                            loadingDialog.dismiss();

                        // After a failed check the preview is restarted so that retrying through
                        // message 333 can take new photos without reopening the camera. A camera
                        // that onStop released is reopened, with its preview, by onStart.
                        if (mCamera != null) {
                            mCamera.stopPreview();
                            mCamera.startPreview();
                        }
                        previews = true;

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                MyHuoActivity.this,android.R.style.Theme_Holo_Light_Dialog);
                        builder.setTitle("验证结果");
                        builder.setPositiveButton("重新识别", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Log.e("==重复验证数据传输","=");
                                // Message 333 calls startFrontShot, which runs the whole sequence again
                                // from the front shot.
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
                        // The server's msg becomes the dialog text; optString gives an empty text
                        // when msg is missing.
                        builder.setMessage(json.optString("msg"));
                        AlertDialog dialog = builder.create();
                        // The transparent window background leaves only the Holo light dialog
                        // content visible.
                        dialog.getWindow().setBackgroundDrawableResource(
                                android.R.color.transparent);
                        dialog.show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path, so the loading dialog is dismissed after a success that
                    // already called finish and after a failure that shows the retry dialog.
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                }

            }
        });
    }

}
