/*
 * Shows a paged list of company notices, six per request, in a vertical RecyclerView, using the
 * same scroll-driven paging as MoreTwoActivity but its own endpoint and saved-total key
 * "records1". intView sets up the list and listeners without requesting a page. As a result, page
 * keeps Java's default 0, and the first load, queued by the scroll listener, asks for page 1.
 * getData appends rows to the list shared with the adapter, saves the server total and advances
 * page only once a reply has been read, while the loading flag keeps at most one load queued or in
 * flight. Item clicks are accepted but do nothing, and a result of -2 sends the user to
 * LoginActivity and closes this screen.
 */
package com.galnetra.safe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.dranora.commonlibrary.dialog.LoadingDialog;
import cn.dranora.commonlibrary.utils.LogUtils;
import cn.dranora.commonlibrary.utils.NetUtils;
import cn.dranora.commonlibrary.utils.ToastUtils;

import com.galnetra.safe.R;
import com.galnetra.safe.adapter.RefreshFootAdapter;
import com.galnetra.safe.model.NewsList;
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

public class MyFinishActivity extends Activity {

    TextView flag;
    /**
     * Backing list handed to the adapter; getData only appends to it, so both always hold the same
     * rows.
     */
    ArrayList<NewsList> list;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Set by onScrolled and checked against the adapter size once scrolling stops.
     */
    private int lastVisibleItem;

    RefreshFootAdapter mAdapter;
    private LoadingDialog loadingDialog;

    /**
     * Starts at 0 because intView sets no value, so the first getData(page + 1) asks for page 1.
     */
    int page;
    // a page is queued or on its way: the list asks for no other until it has come back
    boolean loading;
    /**
     * The delayed page load is posted here, and onDestroy clears it.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_more_one);
        // Registers with MyApp, whose exit runs when the server answers -2.
        MyApp.getInstance().addActivity(this);
        intView();
    }

    public void intView() {
        flag = (TextView) findViewById(R.id.flag);

        mRecyclerView = (RecyclerView) findViewById(R.id.moreone);

        list = new ArrayList();

        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter shares list, so rows appended in getData reach it once it is notified.
        mAdapter = new RefreshFootAdapter(getParent(), list, "1");
        mRecyclerView.setAdapter(mAdapter);

        // 事件回调处理
        mAdapter.setOnItemClickListener(new RefreshFootAdapter.OnItemClickListener() {
            // Left empty, so tapping a row opens nothing.
            @Override
            public void onItemClick(View view, int position) {
            }
        });
        // 添加滚动监听器
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The count check compares list.size() with the saved total as strings. With six
                // per page and a total of "14", pages of 6, 6 and 2 give "14", switching the
                // footer to NO_MORE_DATA before any load is considered.
                super.onScrollStateChanged(recyclerView, newState);
                // Reads the total this screen saved under "records1" (MoreTwoActivity keeps its own
                // under "records").
                if (String.valueOf(list.size()).equals(SPUtil.getString(getParent(), "records1"))) {
                    mAdapter.changeMoreStatus(RefreshFootAdapter.NO_MORE_DATA);
                    return;
                }
                // Requires no pending load, a stopped scroll and the adapter's last position on
                // screen; for 7 items, lastVisibleItem must be 6.
                if (!loading && newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisibleItem + 1 == mAdapter.getItemCount()) {
                    // 设置正在加载更多
                    mAdapter.changeMoreStatus(RefreshFootAdapter.LOADING_MORE);
                    loading = true;

                    // After 2.5 seconds, fetches the next page; page is advanced when it has come
                    // back. Idle events before then queue no other load.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // page is read when the timer fires and has moved only in onResponse,
                            // so this is the page after the last one read.
                            getData(page + 1);
                        }
                    }, 2500);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
            }
        });
    }

    public void getData(final  int page){
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("curPage", String.valueOf(page));
        // Six rows per reply; the records comparison counts against that.
        params.put("pageSize", "6");
        Log.e("===企业",params.toString());
        // Sends the params with the stored token to the company notice endpoint; the callbacks
        // below wrap the request.
        NetUtils.getDataFromServerByJsonHeader(this, UrlUtil.NoticeCompany, params, SPUtil.getString(this,"token"), new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // One dialog is built on first use and shown again for each later page.
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(MyFinishActivity.this);
                }
                loadingDialog.show();
            }

            @Override
            public void onError(Call call, Exception e, int i) {
                LogUtils.showLog("企业失败>>" + e.getMessage());
                ToastUtils.showNetErrorToast(MyFinishActivity.this);
                loadingDialog.dismiss();
                // page was not advanced, so clearing loading lets the next idle scroll at the
                // bottom ask for the same page again.
                loading = false;
            }

            @Override
            public void onResponse(String response, int i) {
                LogUtils.showLog("企业成功>>" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.optInt("result");
                    String msg = jsonObject.optString("msg");
                    // 0 or above is success. -2 leads to the login screen, and other negatives
                    // only show msg.
                    if (result >= 0) {
                        String data = jsonObject.optString("data");
                        JSONObject obj = new JSONObject(data);
                        // Advanced only once data has parsed as an object; if it fails to parse,
                        // the catch runs and page stays put.
                        MyFinishActivity.this.page = page;

                        String rows=obj.optString("rows");
                        Log.e("==rows", rows+"===");
                        // "" stands for a missing rows key and "[]" for an empty array; both skip
                        // parsing.
                        if (rows != null && !rows.equals("")&& !rows.equals("[]")) {
                            try {
                                JSONArray jsonArray = new JSONArray(rows);
                                for (int j = 0;j < jsonArray.length(); j++) {
                                    JSONObject jsonObject1 = (JSONObject) jsonArray.get(j);
                                    // A row missing any of these fields throws into the inner
                                    // catch. Earlier rows of the page stay in list, the rest are
                                    // dropped, and records is still saved.
                                    String NewsId = jsonObject1.getString("NewsId");
                                    String Category = jsonObject1.getString("Category");
                                    String FullHead = jsonObject1.getString("FullHead");
                                    String ReleaseTime = jsonObject1.getString("ReleaseTime");
                                    NewsList news = new NewsList(NewsId, Category, FullHead, ReleaseTime);
                                    list.add(news);
                                }
                            }catch (Exception e){}

                            // Stored through getParent(), the same context the scroll listener
                            // reads "records1" from, so the two must change together.
                            SPUtil.putString(getParent(), "records1", obj.optString("records"));
                            // The first page refreshes the whole adapter. Later pages go through
                            // addMoreItem with the footer reset to PULLUP_LOAD_MORE.
                            if (page==1) {
                                mAdapter.notifyDataSetChanged();
                            }else {
                                mAdapter.addMoreItem(list,RefreshFootAdapter.PULLUP_LOAD_MORE);
                            }
                        }else{
                            if (page==1) {
                                mAdapter.notifyDataSetChanged();
                            }else {
                                // An empty later page ends paging with NO_MORE_DATA, and the saved
                                // total is left as it was.
                                mAdapter.addMoreItem(list,RefreshFootAdapter.NO_MORE_DATA);
                            }
                        }

                    } else if (result == -2) {
                        ToastUtils.showToast(MyFinishActivity.this, msg);
                        Intent intent = new Intent(MyFinishActivity.this, LoginActivity.class);
                        // LoginActivity is started before MyApp's exit and this screen's finish
                        // run.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        MyApp.getInstance().exit();
                        finish();
                    } else {
                        ToastUtils.showToast(MyFinishActivity.this, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs after every outcome, including a JSONException, so the dialog closes
                    // and loading resets whatever the reply held.
                    if(loadingDialog != null){
                        loadingDialog.dismiss();
                    }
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
