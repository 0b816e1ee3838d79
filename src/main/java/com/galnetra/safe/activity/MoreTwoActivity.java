/*
 * Shows a paged list of notices fetched from the server, four per request, in a vertical
 * RecyclerView whose items open MoreDetailActivity by id. intView requests page 1 at once. After
 * that, the scroll listener asks for the next page each time the list comes to rest with its last
 * item shown, unless the loaded count already equals the total saved under "records". getData
 * sends the request with the saved token, appends each returned row to the list shared with the
 * adapter and updates the adapter. The loading flag and the page number link these two paths, and
 * page moves forward only after a reply has been read. A result of -2 sends the user to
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

public class MoreTwoActivity extends Activity {

    TextView flag;
    /**
     * Backing list shared with the adapter. It is assigned only in intView, and getData appends to
     * it in place, so the adapter, the click handler and the end-of-data check all see the same
     * rows.
     */
    ArrayList<NewsList> list;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Position of the last item on screen. onScrolled refreshes it and the idle check reads it.
     */
    private int lastVisibleItem;

    RefreshFootAdapter mAdapter;
    private LoadingDialog loadingDialog;

    /**
     * Last page whose reply was read; the next load asks for page + 1.
     */
    int page;
    // a page is queued or on its way: the list asks for no other until it has come back
    boolean loading;
    /**
     * Created along with the activity, so the delayed load is posted to the thread that built it,
     * and onDestroy can drop it.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_more_two);
        // Registers with MyApp, whose exit is called when the server answers -2.
        MyApp.getInstance().addActivity(this);
        intView();
    }

    public void intView() {
        flag = (TextView) findViewById(R.id.flag);

        mRecyclerView = (RecyclerView) findViewById(R.id.moreone);

        list = new ArrayList();

        page = 1;
        // Page 1 takes the notifyDataSetChanged path in onResponse rather than addMoreItem.
        getData(page);

        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter gets the same list object, so rows added in getData show up once the adapter
        // is notified.
        mAdapter = new RefreshFootAdapter(getParent(), list, "2");
        mRecyclerView.setAdapter(mAdapter);

        // 事件回调处理
        mAdapter.setOnItemClickListener(new RefreshFootAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(MoreTwoActivity.this, MoreDetailActivity.class);
                // The notice id is passed as the "id" extra for MoreDetailActivity.
                intent.putExtra("id", list.get(position).getId());
                startActivity(intent);
            }
        });
        // 添加滚动监听器
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Compares the loaded count with the server total as strings. With 4 per page and
                // records "10", pages of 4, 4 and 2 bring list to 10, so "10" equals "10": the
                // footer switches to NO_MORE_DATA and no load is queued. This runs on every state
                // change, before the loading test.
                if (String.valueOf(list.size()).equals(SPUtil.getString(getParent(), "records"))) {
                    mAdapter.changeMoreStatus(RefreshFootAdapter.NO_MORE_DATA);
                    return;
                }
                // Loads only when nothing is pending, scrolling has stopped and the last adapter
                // position is on screen; with 9 items that means lastVisibleItem is 8.
                if (!loading && newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisibleItem + 1 == mAdapter.getItemCount()) {
                    // 设置正在加载更多
                    mAdapter.changeMoreStatus(RefreshFootAdapter.LOADING_MORE);
                    loading = true;

                    // Waits 2.5 seconds before fetching the next page, so the footer's loading
                    // state stays visible. page is advanced when that page has come back, and
                    // idle events before then queue no other load.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reads page when the delay ends, not when the load was queued.
                            // Because page moves only in onResponse, this is the page after the
                            // last one read.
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
    public  void getData(final  int page){
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("curPage", String.valueOf(page));
        // curPage counts from 1, as intView starts there. pageSize fixes 4 rows per reply, and the
        // records check counts against that.
        params.put("pageSize", "4");

        NetUtils.getDataFromServerByJsonHeader(this, UrlUtil.NoticeSys, params, SPUtil.getString(this,"token"), new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // The dialog is created once and reused for every page.
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(MoreTwoActivity.this);
                }
                loadingDialog.show();
            }

            @Override
            public void onError(Call call, Exception e, int i) {
                LogUtils.showLog("系统失败>>" + e.getMessage());
                ToastUtils.showNetErrorToast(MoreTwoActivity.this);
                loadingDialog.dismiss();
                // Clearing loading lets the next idle scroll at the bottom retry the same page,
                // since page was not advanced.
                loading = false;
            }

            @Override
            public void onResponse(String response, int i) {

                LogUtils.showLog("系统成功>>" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.optInt("result");
                    String msg = jsonObject.optString("msg");
                    // Any result of 0 or above counts as success. -2 leads to the login screen,
                    // and any other negative only shows msg.
                    if (result >= 0) {
                        String data = jsonObject.optString("data");
                        JSONObject obj = new JSONObject(data);
                        // page advances only here, after data has parsed as an object. A reply
                        // whose data is not JSON jumps to the catch and leaves page unchanged.
                        MoreTwoActivity.this.page = page;

                        String rows=obj.optString("rows");
                        Log.e("系统==rows", rows+"===");
                        // optString gives "" when rows is absent and "[]" for an empty array; both
                        // count as no rows.
                        if (rows != null && !rows.equals("")&& !rows.equals("[]")) {
                            try {
                                JSONArray jsonArray = new JSONArray(rows);
                                for (int j = 0;j < jsonArray.length(); j++) {
                                    JSONObject jsonObject1 = (JSONObject) jsonArray.get(j);
                                    // If a row lacks a field, getString throws and the inner catch
                                    // ends the loop. Rows added before it stay in list, the rest
                                    // of the page is dropped, and the flow still saves records
                                    // below.
                                    String NewsId = jsonObject1.getString("NewsId");
                                    String Category = jsonObject1.getString("Category");
                                    String FullHead = jsonObject1.getString("FullHead");
                                    String ReleaseTime = jsonObject1.getString("ReleaseTime");
                                    NewsList news = new NewsList(NewsId, Category, FullHead, ReleaseTime);
                                    list.add(news);
                                }
                            }catch (Exception e){}
                            // Saves the server's total so the scroll listener can tell when
                            // everything is loaded.
                            SPUtil.putString(getParent(), "records", obj.optString("records"));
                            // Page 1 refreshes the whole adapter. Later pages pass the full list
                            // to addMoreItem with the footer back at PULLUP_LOAD_MORE.
                            if (page==1) {
                                mAdapter.notifyDataSetChanged();
                            }else {
                                mAdapter.addMoreItem(list,RefreshFootAdapter.PULLUP_LOAD_MORE);
                            }
                        }else{
                            if (page==1) {
                                mAdapter.notifyDataSetChanged();
                            }else {
                                // An empty later page sets the footer to NO_MORE_DATA; records is
                                // not updated in this branch.
                                mAdapter.addMoreItem(list,RefreshFootAdapter.NO_MORE_DATA);
                            }
                        }

                    } else if (result == -2) {
                        ToastUtils.showToast(MoreTwoActivity.this, msg);
                        Intent intent = new Intent(MoreTwoActivity.this, LoginActivity.class);
                        // The login screen is started before MyApp's exit and this screen's finish
                        // are called.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        MyApp.getInstance().exit();
                        finish();
                    } else {
                        ToastUtils.showToast(MoreTwoActivity.this, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs after every branch, parse errors included, so the dialog closes and
                    // loading is cleared whatever the reply held.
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
