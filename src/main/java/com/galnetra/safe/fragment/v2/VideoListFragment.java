/*
 * Shows one training category's chapters and videos, fetched by the "name" argument, and starts a
 * study session when an unfinished video is tapped. A tap first asks the server for the day's
 * study limits and stores them in SPUtil. It then branches on the returned CheckMethod: a captcha
 * dialog before the player, a capture screen, or a liveness screen once camera and storage
 * permissions are granted. Each start registers a ProgressReceiver that writes broadcast progress
 * to SPUtil under "now_length". The list reloads on swipe and on the EventBus tag
 * "refreshVideoList". On result -2 from either request, the fragment opens LoginActivity, calls
 * MyApp's exit and finishes the host activity.
 */
package com.galnetra.safe.fragment.v2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dranora.commonlibrary.dialog.LoadingDialog;
import cn.dranora.commonlibrary.utils.LogUtils;
import cn.dranora.commonlibrary.utils.NetUtils;
import cn.dranora.commonlibrary.utils.ToastUtils;

import com.galnetra.safe.R;
import com.galnetra.safe.activity.LoginActivity;
import com.galnetra.safe.activity.MyHuoActivity;
import com.galnetra.safe.activity.MyHuoCActivity;
import com.galnetra.safe.activity.v2.DHPlay0Activity;
import com.galnetra.safe.adapter.VideoListAdapter;
import com.galnetra.safe.model.VideoListBean;
import com.galnetra.safe.util.CodeUtil;
import com.galnetra.safe.util.MyApp;
import com.galnetra.safe.util.SPUtil;
import com.galnetra.safe.util.UrlUtil;
import com.galnetra.safe.widge.sticky.StickyItemDecoration;
import com.google.gson.Gson;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Needs a "name" argument before onCreate. It stays registered with EventBus from onCreateView
 * until onDestroy.
 */
public class VideoListFragment extends Fragment {
    private View view;
    private SwipeRefreshLayout refresh;
    private TextView empty;
    private RecyclerView mRecyclerView;
    private VideoListAdapter adapter;
    /**
     * The adapter is built on this same list object, so getProject refills it in place and then
     * notifies the adapter rather than handing it a new list.
     */
    private List<VideoListBean> list = new ArrayList<>();
    private LoadingDialog loadingDialog;
    /**
     * The category key. It picks the list URL, suffixes the "listdata" cache key and becomes the
     * "vtype" extra of started screens.
     */
    private String name;

    /**
     * Null until the first video start; afterwards it holds the single receiver currently
     * registered on the host activity.
     */
    public ProgressReceiver mProgressRecevier;
    /**
     * Used both as the receiver's filter action and as the value saved under "MoreReceiver", so
     * senders of that broadcast must use this exact string.
     */
    public static String ACTION_REFRESH_ONE = "安全培训";
    /**
     * The captcha source; the dialog checks the typed code against whatever this field holds at
     * button time.
     */
    private CodeUtil codeUtil;
    private TextView tv;
    private AlertDialog r_dialog;
    private String codeStr;

    private int recLen = 16;
    /**
     * Cancelled after a correct captcha and in onDestroy.
     */
    private Timer timer = new Timer();
    /** The liveness start that waits for the camera permission. */
    private Intent liveness;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() returns null if no bundle was set, which makes this line throw, so the
        // fragment must always be created with arguments.
        name = getArguments().getString("name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_video_list, null);
        initView();
        // initView has already fired the first getProject by this point.
        EventBus.getDefault().register(this);
        return view;
    }

    public void initView(){
        refresh = view.findViewById(R.id.refresh);
        // A swipe reloads the whole list from the server.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getProject();
            }
        });
        empty = view.findViewById(R.id.empty);

        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRecyclerView.addItemDecoration(new StickyItemDecoration());
        adapter = new VideoListAdapter(getActivity(), list);
        adapter.setOnAdapterItemClickListener(new VideoListAdapter.OnAdapterItemClickListener() {
            @Override
            public void onItemClicked(VideoListBean data, int p_position) {
                // Learned and total lengths are compared as strings. A chapter row, whose two
                // fields are both "", would also match and show the finished toast instead of
                // calling the server.
                if (data.getVideoLearnTL().equals(data.getVideoTotalTL())) {
                    Toast.makeText(getActivity(), "该视频已经学完", Toast.LENGTH_SHORT).show();
                } else {
                    getOneInfo(data, p_position);
                }
            }
        });
        mRecyclerView.setAdapter(adapter);
        getProject();
    }

    /**
     * Asks the server for this video's period data, keyed by its course code, then applies the
     * daily-limit and finished checks. It then launches the screen chosen by CheckMethod, passing
     * the remaining day budget as "order".
     */
    private void getOneInfo(final VideoListBean data, final int p_position) {
        LinkedHashMap<String, String> param = new LinkedHashMap<>();
        param.put("vid", data.getVideoCourseCode());

        NetUtils.getDataFromServerByJsonHeader(getActivity(), UrlUtil.GetPeriod, param, SPUtil.getString(getActivity(), "token"), new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // Created lazily and shared with getProject; whichever request runs first creates
                // it.
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(getActivity());
                }
                loadingDialog.show();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.showLog("视频信息失败>>" + e.getMessage());
                ToastUtils.showNetErrorToast(getActivity());
                loadingDialog.dismiss();
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtils.showLog("视频信息成功>>" + response);
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    // optInt yields 0 when "result" is missing, so such a response takes the
                    // success branch.
                    final int result = json.optInt("result");
                    if (result == 0) {
                        final String data_list = json.optString("data");
                        // "data" must be a JSON object string. Otherwise JSONException is caught
                        // below and the finally block still closes the dialog.
                        JSONObject jsonObject = new JSONObject(data_list);
                        int VideoLearnLen = jsonObject.optInt("VideoLearnLen");//整个视频大学习的时长
                        int dayLearnLen = jsonObject.optInt("DayLearnLen");//一天里面大学习学到的时长
                        int dayLimitLen = jsonObject.optInt("DayLimitLen");//一天里面大学习的时长
                        // getInt, unlike the optInt calls, throws when MinTimeLen is absent,
                        // abandoning the whole response before anything is launched.
                        SPUtil.putInt(getActivity(), "MinTimeLen", jsonObject.getInt("MinTimeLen"));
                        SPUtil.putString(getActivity(), "CheckMethod", jsonObject.optString("CheckMethod"));//抓拍方式


                        String vide_looked = data.getVideoLearnTL();//单个视频学到的时长
                        String vide_len = data.getVideoTotalTL();//单个视频的总时长
                        // Example: DayLimitLen 3600 and DayLearnLen 3300 give dayLeft 300.
                        int dayLeft = dayLimitLen - dayLearnLen;
                        // Both strings must parse as integers. A NumberFormatException is not a
                        // JSONException, so it escapes the catch, though finally still dismisses
                        // the dialog.
                        int videoLeft = Integer.valueOf(vide_len) - Integer.valueOf(vide_looked);

                        // The daily cap is checked before the video itself, so a finished video on
                        // a capped day reports the cap.
                        if (dayLearnLen>= dayLimitLen) {
                            ToastUtils.showToast(getActivity(), "今天学习达到上限");
                        } else {
                            // Compares the server's whole-video learned length with the list's
                            // total. For example, 600 against "600" counts as finished.
                            if (VideoLearnLen==Integer.valueOf(vide_len)) {
                                ToastUtils.showToast(getActivity(), "该视频已经学完");
                            } else {
                                String CheckMethod = SPUtil.getString(getActivity(), "CheckMethod");

                                // Saved for the screens started below, which read them back from
                                // SPUtil.
                                SPUtil.putInt(getActivity(), "day_len", dayLearnLen);
                                SPUtil.putInt(getActivity(), "day_limit", dayLimitLen);
                                SPUtil.putInt(getActivity(), "video_len", VideoLearnLen);

                                // CheckMethod was stored just above, so this reads the value from
                                // this same response. For "0" the looked value goes out as an int,
                                // as getInfoPai sends it and the capture screen reads it.
                                if (CheckMethod.equals("1")) {
                                    // order receives dayLeft and length receives videoLeft,
                                    // matching getInfo's parameter order.
                                    getInfo(VideoLearnLen, "1", data.getVideoUrl(), dayLeft, data.getVideoTitle(), videoLeft, name, data.getVideoCourseCode(), p_position);
                                    // Written after getInfo returns, i.e. once the dialog is
                                    // shown, not once the player starts.
                                    SPUtil.putString(getActivity(), "MoreReceiver", ACTION_REFRESH_ONE);
                                } else if (CheckMethod.equals("0")) {
                                    // Built directly rather than through videoIntent, so this
                                    // start carries no "vtype" extra and stores neither
                                    // "lookedstart" nor "MoreReceiver".
                                    Intent intent = new Intent(getActivity(), MyHuoCActivity.class);
                                    intent.putExtra("vid", data.getVideoCourseCode());
                                    intent.putExtra("p_position", p_position);
                                    intent.putExtra("looked", Integer.parseInt(vide_looked));
                                    intent.putExtra("order", dayLeft);
                                    intent.putExtra("flag", "2");
                                    intent.putExtra("DHUrl", data.getVideoUrl());
                                    intent.putExtra("videoName", data.getVideoTitle());
                                    startActivity(intent);

                                    // Registered right after startActivity so progress broadcasts
                                    // from the new screen are caught.
                                    registerReceiver();
                                } else if (CheckMethod.equals("2")) {
                                    Log.e("tag", "剩余未学" + videoLeft + " 每天剩余学习时长order:" + dayLeft);
                                    // Example: videoLeft 600 and dayLeft 300 give flag "1";
                                    // videoLeft 200 and dayLeft 300 give flag "2".
                                    if (videoLeft >= dayLeft) {
                                        getInfoPai(VideoLearnLen, dayLeft, "1", data, p_position);
                                    } else {
                                        getInfoPai(VideoLearnLen, dayLeft, "2", data, p_position);
                                    }

                                    SPUtil.putString(getActivity(), "MoreReceiver", ACTION_REFRESH_ONE);
                                } else if (CheckMethod.equals("3")) {
                                    // The intent may be held until permissions are granted, so the
                                    // screen can start later than this line.
                                    takePhotoForCamera(videoIntent(MyHuoActivity.class, VideoLearnLen, dayLeft, "1", data.getVideoUrl(), data.getVideoTitle(), name, data.getVideoCourseCode(), p_position));
                                    SPUtil.putString(getActivity(), "MoreReceiver", ACTION_REFRESH_ONE);
                                }
                            }
                        }
                    } else if (result == -2) {
                        // Result -2 sends the user to log in again.
                        ToastUtils.showToast(getActivity(), json.optString("msg"));
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        MyApp.getInstance().exit();
                        getActivity().finish();
                    } else {
                        // Any other result only shows the server's message.
                        ToastUtils.showToast(getActivity(), json.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every parsed or failed response, so the dialog is closed whichever
                    // branch ran.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            }
        });

    }


    /**
     * Starts the capture screen with the learned length as "looked", stores it as "lookedstart"
     * and listens for progress.
     */
    public void getInfoPai(int nowlen, int order, String flag, VideoListBean video, int position) {
        Intent intent = videoIntent(MyHuoCActivity.class, nowlen, order, flag, video.getVideoUrl(), video.getVideoTitle(), name, video.getVideoCourseCode(), position);
        startActivity(intent);
        SPUtil.putInt(getActivity(), "lookedstart", nowlen);

        registerReceiver();
    }

    /**
     * Loads the chapter tree for this category. Any name other than the three cases keeps the
     * SafeList default; a null name makes the switch throw.
     */
    public void getProject() {
        LinkedHashMap<String, String> param = new LinkedHashMap<>();
        String tempUrl = UrlUtil.SafeList;
        switch (name) {
            case "SafeTrain":
                tempUrl = UrlUtil.SafeList;
                break;
            case "RuleTrain":
                tempUrl = UrlUtil.RuleVideoList;
                break;
            case "PostTrain":
                tempUrl = UrlUtil.PostVideoList;
                break;
        }
        NetUtils.getDataFromServerByJsonHeader(getActivity(), tempUrl, param, SPUtil.getString(getActivity(), "token"), new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // The dialog is created and shown only when it is still null, so once either
                // request has created it this callback shows nothing.
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(getActivity());
                    loadingDialog.show();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Stops the swipe spinner on failure as well as on success.
                refresh.setRefreshing(false);
                LogUtils.showLog("科一失败>>" + e.getMessage());
                ToastUtils.showNetErrorToast(getActivity());
                loadingDialog.dismiss();
            }

            @Override
            public void onResponse(String response, int id) {
                refresh.setRefreshing(false);
                LogUtils.showLog("科一成功>>" + response);
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    final int result = json.optInt("result");
                    // Any non-negative result is treated as a list. The raw data string is cached
                    // under "listdata" and the list's name ("listdata" alone is Main2's plans)
                    // before parsing.
                    if (result >= 0) {
                        String data_list = json.optString("data");
                        SPUtil.putString(getActivity(), "listdata" + name, data_list);

                        // Cleared before parsing. If parsing fails midway, the rows added so far
                        // are what the adapter shows.
                        list.clear();
                        try {
                            // Flattens the tree into one list: each chapter row is followed by its
                            // videos. Two chapters with three videos each give eight rows.
                            JSONArray jsonArray = new JSONArray(data_list);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json_ = jsonArray.getJSONObject(i);
                                VideoListBean bean = new VideoListBean();
                                bean.setChapterCode(json_.optString("ChapterCode"));
                                bean.setTitle(json_.optString("Title"));
                                bean.setType(json_.optString("Type"));
                                bean.setChapterCourseNum(json_.optString("ChapterCourseNum"));
                                bean.setChapterTotalTL(json_.optString("ChapterTotalTL"));
                                // Chapter rows carry empty video fields.
                                bean.setVideoCourseCode("");
                                bean.setVideoChapterCode("");
                                bean.setVideoTitle("");
                                bean.setVideoTotalTL("");
                                bean.setVideoLearnTL("");
                                bean.setVideoType("");
                                bean.setVideoIsLook("");
                                bean.setVideoCourceType("");
                                bean.setVideoUrl("");
                                // Chapter rows get view type 0; video rows below get 1.
                                bean.setViewType(0);
                                bean.setShowLine(true);
                                list.add(bean);

                                JSONArray jsonArray1 = json_.optJSONArray("Children");
                                if (jsonArray1 != null) {
                                    for (int j = 0; j < jsonArray1.length(); j++) {
                                        JSONObject json_1 = jsonArray1.getJSONObject(j);
                                        VideoListBean bean1 = new VideoListBean();
                                        // Each video row repeats its parent's chapter fields, so a
                                        // tapped row still knows its chapter.
                                        bean1.setChapterCode(json_.optString("ChapterCode"));
                                        bean1.setTitle(json_.optString("Title"));
                                        bean1.setType(json_.optString("Type"));
                                        bean1.setChapterCourseNum(json_.optString("ChapterCourseNum"));
                                        bean1.setChapterTotalTL(json_.optString("ChapterTotalTL"));
                                        bean1.setVideoCourseCode(json_1.optString("CourseCode"));
                                        bean1.setVideoChapterCode(json_1.optString("ChapterCode"));
                                        bean1.setVideoTitle(json_1.optString("Title"));
                                        bean1.setVideoTotalTL(json_1.optString("TotalTL"));
                                        bean1.setVideoLearnTL(json_1.optString("LearnTL"));
                                        bean1.setVideoType(json_1.optString("Type"));
                                        bean1.setVideoIsLook(json_1.optString("IsLook"));
                                        bean1.setVideoCourceType(json_1.optString("CourceType"));
                                        bean1.setVideoUrl(json_1.optString("Url"));
                                        bean1.setViewType(1);
                                        bean1.setShowLine(true);
                                        list.add(bean1);
                                    }
                                }
                            }

                            // Logs the whole flattened list as JSON.
                            Log.e("tag", new Gson().toJson(list));

                            // The empty view shows whenever parsing produced no rows, including an
                            // empty "data" array.
                            if (list.isEmpty()) {
                                empty.setVisibility(View.VISIBLE);
                            } else {
                                empty.setVisibility(View.GONE);
                            }
                            adapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Still notifies, so rows parsed before the failure are displayed.
                            adapter.notifyDataSetChanged();
                        }
                    } else if (result == -2) {
                        ToastUtils.showToast(getActivity(), json.optString("msg"));
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        MyApp.getInstance().exit();
                        getActivity().finish();
                    } else {
                        ToastUtils.showToast(getActivity(), json.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * A new receiver is registered each time a video is opened, in place of the one before it;
     * onDestroy unregisters the last one.
     */
    private void registerReceiver() {
        if (mProgressRecevier != null) {
            // Unregistering the previous receiver keeps at most one registered, however many
            // videos are opened.
            getActivity().unregisterReceiver(mProgressRecevier);
        }
        mProgressRecevier = new ProgressReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_REFRESH_ONE);
        getActivity().registerReceiver(mProgressRecevier, intentFilter);
    }

    /**
     * Copies the "progress" extra of each matching broadcast into SPUtil under "now_length".
     */
    private class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_REFRESH_ONE)) {
                // A broadcast without "progress" stores 0.
                int progress = intent.getIntExtra("progress", 0);
                SPUtil.putInt(getActivity(), "now_length", progress);
            }
        }
    }

    /**
     * Any post on this tag reloads the list; the message text is ignored.
     */
    @Subscriber(tag = "refreshVideoList")
    public void refreshVideoList(String msg) {
        getProject();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        timer.cancel();
        // Guarded because no receiver exists if no video was ever started.
        if (mProgressRecevier != null) {
            getActivity().unregisterReceiver(mProgressRecevier);
        }
    }

    /**
     * The extras that every start from this list passes; the check screens hand them on to the
     * player, which plays DHUrl under videoName and submits to vtype.
     */
    private Intent videoIntent(Class<?> cls, int nowlen, int order, String flag, String url, String title, String type, String vid, int position) {
        // The intent carries the same extras whichever screen class is passed.
        Intent intent = new Intent(getActivity(), cls);
        intent.putExtra("vid", vid);
        intent.putExtra("p_position", position);
        intent.putExtra("looked", nowlen);
        intent.putExtra("order", order);
        intent.putExtra("flag", flag);
        intent.putExtra("DHUrl", url);
        intent.putExtra("videoName", title);
        // A null or empty type falls back to "SafeTrain".
        if (type != null && !"".equals(type)){
            intent.putExtra("vtype", type);
        }else {
            intent.putExtra("vtype", "SafeTrain");
        }
        return intent;
    }

    /** Liveness check (CheckMethod 3): the camera permission first, as Main2 asks it. */
    private void takePhotoForCamera(Intent intent) {
        liveness = intent;
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 1);
                return;
            }
        }
        // A fresh int array is all zeros, which equals PERMISSION_GRANTED, so the handler treats
        // every permission as granted.
        onRequestPermissionsResult(1, permissions, new int[permissions.length]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One denial returns early and leaves liveness set, so no screen starts.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Only request code 1 with a pending intent starts anything; an empty result array, as
        // when a request is cancelled, is ignored.
        if (requestCode == 1 && grantResults.length > 0 && liveness != null) {
            startActivity(liveness);
            // Stores the "looked" extra of the intent as "lookedstart", matching what getInfoPai
            // stores.
            SPUtil.putInt(getActivity(), "lookedstart", liveness.getIntExtra("looked", 0));
            // Cleared so a later permission result cannot start the same screen twice.
            liveness = null;
            registerReceiver();
        }
    }

    /**
     * Study sign-in (CheckMethod 1): the captcha dialog; the right code opens the player. length is
     * what is left of the video.
     */
    public void getInfo(final int nowlen, final String flag, final String url, final int order, final String title, int length, final String type, final String vid, final int position) {
        View tView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_code, null);
        final EditText edit = tView.findViewById(R.id.et);
        tv = tView.findViewById(R.id.textView);
        final ImageView image = tView.findViewById(R.id.image);
        // The typed code is compared with codeUtil.getCode, so the image and the expected code
        // must come from the same codeUtil, which each image tap refreshes.
        codeUtil = CodeUtil.getInstance();
        image.setImageBitmap(codeUtil.createBitmap());
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeUtil = CodeUtil.getInstance();
                image.setImageBitmap(codeUtil.createBitmap());
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        builder.setTitle("学习签到");
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                codeStr = edit.getText().toString().trim();
                // The match ignores case, so "ab3d" is accepted for "AB3D".
                if (codeUtil.getCode().equalsIgnoreCase(codeStr)) {
                    dialog.dismiss();
                    timer.cancel();
                    // No photo is taken on this path, so no earlier check's CheckPos applies.
                    SPUtil.putInt(getActivity(), "lookedstart", nowlen);
                    SPUtil.putInt(getActivity(), "CheckPos", 0);
                    startActivity(videoIntent(DHPlay0Activity.class, nowlen, order, flag, url, title, type, vid, position));
                    registerReceiver();
                } else if (TextUtils.isEmpty(codeStr)) {
                    // AlertDialog closes itself after a builder button click, so a wrong code also
                    // ends the dialog; the user must tap the video again.
                    Toast.makeText(getActivity(), "请输入验证码", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), "验证码错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(tView);
        r_dialog = builder.create();
        // A transparent window background so only the dialog theme's own drawing shows.
        r_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        r_dialog.show();
    }

}
