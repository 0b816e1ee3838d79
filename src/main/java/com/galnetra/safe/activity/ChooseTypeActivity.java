/*
 * Lets a logged-in user switch qualification category. It lists the same Key/Value categories from
 * the json intent extra as the login chooser does. Tapping a row sends that row's Key as certType
 * to the Switch endpoint along with the currently stored token. On a non-negative result, the
 * stored token is replaced by the response's data string, the row's Value is stored as user_type
 * and returned to the caller with result code 3, and the activity closes. Network or parse
 * failures show the network error toast and leave the screen open.
 */
package com.galnetra.safe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dranora.commonlibrary.dialog.LoadingDialog;
import cn.dranora.commonlibrary.utils.LogUtils;
import cn.dranora.commonlibrary.utils.NetUtils;
import cn.dranora.commonlibrary.utils.ToastUtils;

import com.galnetra.safe.R;
import com.galnetra.safe.adapter.ChooseTypeAdapter;
import com.galnetra.safe.decoration.MDLinearRvDividerDecoration;
import com.galnetra.safe.model.TypeList;
import com.galnetra.safe.util.MyApp;
import com.galnetra.safe.util.SPUtil;
import com.galnetra.safe.util.UrlUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseTypeActivity extends Activity {
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    ArrayList<TypeList> list;
    private ChooseTypeAdapter mAdapter;
    /**
     * Created in the first request's onBefore and reused for later switches; it stays null until
     * then.
     */
    private LoadingDialog loadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_choose_type);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        MyApp.getInstance().addActivity(this);
        LinearLayout btnback=(LinearLayout)findViewById(R.id.title_back);
        TextView title = (TextView) findViewById(R.id.title_name);
        title.setText("选择从业资格类别");
        title.setTextColor(getResources().getColor(R.color.black));
        LinearLayout back = (LinearLayout) findViewById(R.id.eee);
        ImageView backs= (ImageView) findViewById(R.id.title_backs);
        backs.setImageDrawable(getResources().getDrawable(R.mipmap.title_exam));
        back.setBackgroundResource(R.color.white);
        // Here the back area is shown and only finishes. Leaving this way sets no result, so the
        // caller receives RESULT_CANCELED.
        btnback.setVisibility(View.VISIBLE);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    public void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.choose);

        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new MDLinearRvDividerDecoration(this, LinearLayoutManager.VERTICAL));
        list=new ArrayList<>();

        // A missing or non-array extra falls into the empty catch below. The list then keeps any
        // entries parsed before the failure, possibly none.
        String json=getIntent().getStringExtra("json");

        try {
            JSONArray jsonarray=new JSONArray(json);
            for (int i=0;i<jsonarray.length();i++){
                JSONObject js= (JSONObject) jsonarray.get(i);
                // A missing Key or Value throws and ends parsing at that entry, so later entries
                // are dropped as well.
                String key=js.getString("Key");
                String value=js.getString("Value");
                Log.e("===",key+"=="+value);
                list.add(new TypeList(key,value));
            }

        } catch (Exception e) {
        }


        mAdapter = new ChooseTypeAdapter(this,list);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new ChooseTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                String type=list.get(position).getKey();
                // Both halves of the entry are used. The Key goes to the server, and the Value
                // becomes the stored and returned category name.
                String tname=list.get(position).getValue();

                getMain(type,tname);
                Log.e("=点击","===="+type);
            }
        });
    }

    public void getMain(String type,String tname){
        Map<String, String> params = new HashMap<>();
        params.put("certType",type);
        // The token read here is the one in place before the switch; a success overwrites it under
        // the same "token" key.
        NetUtils.getDataFromServerByJsonHeader(this, UrlUtil.Switch,params,SPUtil.getString(this,"token"), new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(ChooseTypeActivity.this);
                }
                loadingDialog.show();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.showLog("资格证失败>>" + e.getMessage());
                ToastUtils.showNetErrorToast(ChooseTypeActivity.this);
                // Only the loading dialog is closed here. The list stays on screen, so the user
                // can tap again.
                loadingDialog.dismiss();
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtils.showLog("资格证成功>>" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.optInt("result");
                    String msg = jsonObject.optString("msg");
                    // On a negative result no activity result is set and the activity stays open,
                    // showing the server's message.
                    if (result>=0) {
                        String data = jsonObject.optString("data");
                        // Unlike the login flow, data is not parsed as JSON here. The whole string
                        // is stored as the new token.
                        SPUtil.putString(ChooseTypeActivity.this, "token", data);
                        SPUtil.putString(ChooseTypeActivity.this, "user_type", tname);
                        Intent fromintent=new Intent();
                        fromintent.putExtra("result", tname);
                        // setResult has to come before finish for the caller to receive code 3
                        // with the category name under the result extra.
                        setResult(3, fromintent);
                        finish();
                        ToastUtils.showOkToast(ChooseTypeActivity.this, "切换成功");
                    } else {
                        ToastUtils.showToast(ChooseTypeActivity.this, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showNetErrorToast(ChooseTypeActivity.this);
                } finally {
                    // Runs for every outcome of onResponse, so the loading dialog closes whether
                    // the switch succeeded, was refused or could not be parsed.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }

            }
        });
    }
}
