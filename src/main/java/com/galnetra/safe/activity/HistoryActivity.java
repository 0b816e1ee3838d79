/*
 * Shows the user's training log as a vertical list that fills up to 20 rows per server page.
 * onCreate requests page 1 and sets up a scroll listener. When scrolling stops with the footer in
 * view, the listener sets the loading flag and calls getData for the next page after a 2.5 s
 * delay. getData sends curPage, pageSize and the stored token, then appends the parsed rows to the
 * list that the adapter also holds. It also saves the server's total under records2, which the
 * scroll listener compares with the list size to stop paging.
 */
package com.galnetra.safe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dranora.commonlibrary.dialog.LoadingDialog;
import cn.dranora.commonlibrary.utils.NetUtils;
import cn.dranora.commonlibrary.utils.ToastUtils;

import com.galnetra.safe.R;
import com.galnetra.safe.adapter.VideoLogListAdapter;
import com.galnetra.safe.model.HistoryList;
import com.galnetra.safe.util.MyApp;
import com.galnetra.safe.util.SPUtil;
import com.galnetra.safe.util.UrlUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//历史记录
public class HistoryActivity extends Activity {

    /**
     * Builds an explicit intent for this screen from any Context and starts it, passing no extras.
     */
    public static void start(Context context) {
        Intent i = new Intent(context, HistoryActivity.class);
        context.startActivity(i);
    }
    /**
     * The same instance is handed to VideoLogListAdapter, so getData appends rows here directly
     * and then tells the adapter.
     */
    ArrayList<HistoryList> list;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerView.LayoutManager mLayoutManager;
    private VideoLogListAdapter mAdapter;
    private LoadingDialog loadingDialog;
    LinearLayout flag;
    /**
     * Adapter position of the last visible item, refreshed on every scroll event and compared with
     * getItemCount when scrolling stops.
     */
    private int lastVisibleItem;
    /**
     * Last page the server has confirmed. Only a successful response writes it, so after a failed
     * request the next scroll asks for the same page + 1 again.
     */
    private int page=1;
    // a page is queued or on its way: the list asks for no other until it has come back
    private boolean loading;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 定义整个activity的样式
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // The custom-title feature has to be requested before content is set, because Android
        // rejects feature requests once content exists; the title layout is attached after it.
        setContentView(R.layout.activity_history);
        // 这里需要用到自定义标题，所以将其设为自定义
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        //添加Activity到堆栈
        MyApp.getInstance().addActivity(this);
        intView();

        mRecyclerView = (RecyclerView) findViewById(R.id.newslist);
        list = new ArrayList<>();
        page = 1;
        // Rows arrive later in getData's callback, which fills list and refreshes the adapter.
        getData(page);
        // 创建LinearLayoutManager对象
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);//设置排列方向
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new VideoLogListAdapter(HistoryActivity.this, list,"1");
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // records2 holds the total row count saved by the last successful load. For
                // example, with 45 records, pages of 20, 20 and 5 bring list.size() to 45, the
                // strings match, and the footer shows no-more instead of paging again.
                if(String.valueOf(list.size()).equals(SPUtil.getString(HistoryActivity.this,"records2"))){
                    // 隐藏FootView
                    mAdapter.changeMoreStatus(VideoLogListAdapter.NO_MORE_DATA);
                }else{
                    // A load starts only when scrolling is idle, nothing is pending and the footer
                    // is the last visible item. For example, 20 rows plus the footer make 21
                    // items, so position 20 triggers it.
                    if (!loading && newState == RecyclerView.SCROLL_STATE_IDLE
                            && lastVisibleItem + 1 == mAdapter.getItemCount()) { //itemCount是所有的item的数量，包括了fotview
                        mAdapter.changeMoreStatus(VideoLogListAdapter.LOADING_MORE);
                        loading = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getData(page + 1);//2.5s后加载数据，回来后才算翻页
                            }
                        }, 2500);
                    }
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //用来标记是否正在向最后一个滑动，既是否向下滑动,在滑动到底部的时候会判断，既是否滑动到了item的最后一个位置
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
    }


    public void intView() {
        LinearLayout title_back = (LinearLayout) findViewById(R.id.title_back);
        TextView title_name = (TextView) findViewById(R.id.title_name);
        title_name.setText("培训明细");
        title_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    /**
     * The parameter shadows the field, which is why the success path assigns
     * HistoryActivity.this.page explicitly.
     */
    private void getData(final int page) {
        //动态令牌机制
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // Insertion order puts curPage ahead of pageSize in the request, and each page asks for at
        // most 20 rows.
        map.put("curPage", page + "" );
        map.put("pageSize","20");

        // The header carries the token LoginActivity saved under the key token; a -2 result from
        // the server sends the user back to login.
        NetUtils.getDataFromServerByJsonHeader(HistoryActivity.this, UrlUtil.TrainLogPage,map,SPUtil.getString(this,"token"), new StringCallback() {

            // 现实dialog
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // The dialog is created and shown only while none exists, so only this screen's
                // first request shows it; later pages show the list footer set by the scroll
                // listener.
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(HistoryActivity.this);
                    loadingDialog.show();
                }

            }

            /**
             * 返回失败
             */
            @Override
            public void onError(Call call, Exception e, int id) {
                // 隐藏内容
                ToastUtils.showNetErrorToast(HistoryActivity.this);
                loadingDialog.dismiss();
                // Clearing the flag lets the next idle scroll at the bottom retry the same page.
                loading = false;
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject object = new JSONObject(response);
                    int result = object.optInt("result");
                    // Any non-negative result counts as success; -2 and other negative results are
                    // handled below.
                    if (result >= 0) {
                        String data = object.optString("data");
                        JSONObject object1 = new JSONObject(data);
                        // The page advances only here, after the server has answered.
                        HistoryActivity.this.page = page;
                        String rows = object1.optString("rows");
                        Log.e("==rows",rows+"===");
                        // An empty or [] rows field means no more records. Page 1 just redraws,
                        // possibly an empty list, while later pages switch the footer to no-more.
                        if(rows == null || rows.equals("") || rows.equals("[]")) {
                            if(page == 1){
                                mAdapter.notifyDataSetChanged();
                            }else{
                                mAdapter.addMoreItem(list, VideoLogListAdapter.NO_MORE_DATA);
                            }
                        }else{
                            // Each row becomes one HistoryList. A malformed row ends parsing
                            // silently and keeps the rows already added.
                            try{
                                JSONArray array = new JSONArray(rows);
                                for (int i = 0;i<array.length();i++){
                                    JSONObject object2 = (JSONObject) array.get(i);
                                    String EndTime = object2.optString("EndTime");
                                    String IPAddr = object2.optString("IPAddr");
                                    String StartTime = object2.optString("StartTime");
                                    String TerminalModel = object2.optString("TerminalModel");
                                    String TimeLen = object2.optString("TimeLen");
                                    String TrainType = object2.optString("TrainType");
                                    list.add(new HistoryList(StartTime,EndTime,TimeLen,IPAddr,TerminalModel,TrainType));
                                }
                            }catch (Exception e){

                            }
                            // The total is saved as a string because the scroll listener compares
                            // it with String.valueOf(list.size()).
                            SPUtil.putString(HistoryActivity.this,"records2",object1.optString("records"));
                            // Page 1 only needs a full redraw. Later pages pass the grown list and
                            // reset the footer to its pull-up state for the next load.
                            if(page == 1){
                                mAdapter.notifyDataSetChanged();
                            }else{
                                mAdapter.addMoreItem(list, VideoLogListAdapter.PULLUP_LOAD_MORE);
                            }
                        }
                    }else if (result==-2){
                        // Shows the server's message, opens LoginActivity in a new task, calls
                        // MyApp's exit and finishes this screen.
                        ToastUtils.showToast(HistoryActivity.this, object.optString("msg"));
                        Intent mIntent = new Intent(HistoryActivity.this, LoginActivity.class);
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mIntent);
                        MyApp.getInstance().exit();
                        finish();
                    }else {
                        ToastUtils.showToast(HistoryActivity.this, object.optString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // 隐藏内容
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    // This runs after success, server errors and JSON failures alike, so in each
                    // case the dialog closes and paging unlocks.
                    loading = false;

                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // a load still queued would go out for a screen that is gone
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
