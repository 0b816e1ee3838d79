/*
 * Lets a user pick a qualification category as part of logging in. The categories arrive as a JSON
 * array string in the json intent extra, each object giving a Key and a Value. initView parses
 * them into TypeList items and shows them in a vertical RecyclerView through ChooseTypeAdapter.
 * Tapping a row passes its Key to getMain, which sends the login request with the id card and
 * password from the name and pw extras plus the chosen type. When the result is not negative, the
 * user fields and the token are stored with SPUtil and MainActivity opens in place of this screen.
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

public class ChooseType extends Activity {
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Holds the parsed categories in the order the array gives them. The click listener indexes it
     * by adapter position, so the adapter must be built from this same list.
     */
    ArrayList<TypeList> list;
    private ChooseTypeAdapter mAdapter;
    /**
     * Built in the first request's onBefore and reused by every later tap. Each request shows it
     * and dismisses it when the request ends.
     */
    private LoadingDialog loadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_choose_type);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        MyApp.getInstance().addActivity(this);
        LinearLayout btnback = (LinearLayout) findViewById(R.id.title_back);
        LinearLayout back = (LinearLayout) findViewById(R.id.eee);
        ImageView backs= (ImageView) findViewById(R.id.title_backs);
        backs.setImageDrawable(getResources().getDrawable(R.mipmap.title_exam));
        back.setBackgroundResource(R.color.white);
        TextView title = (TextView) findViewById(R.id.title_name);
        title.setText("选择从业资格类别");
        title.setTextColor(getResources().getColor(R.color.black));
        // The back area is hidden, so the title bar offers no way out of this step. INVISIBLE
        // rather than GONE keeps its space, so the title does not shift.
        btnback.setVisibility(View.INVISIBLE);
        initView();
    }

    public void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.choose);

        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new MDLinearRvDividerDecoration(this, LinearLayoutManager.VERTICAL));
        list=new ArrayList<>();

        // If this extra is missing or is not a JSON array, the exception lands in the empty catch
        // below. The list then keeps whatever entries were added before the failure, possibly
        // none, and the adapter shows exactly those.
        String json=getIntent().getStringExtra("json");

        try {
            JSONArray jsonarray=new JSONArray(json);
            for (int i=0;i<jsonarray.length();i++){
                JSONObject js= (JSONObject) jsonarray.get(i);
                // getString throws on a missing Key or Value, which stops parsing at that entry.
                // For example, with three entries where the second lacks Value, only the first is
                // listed.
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
                // Only the Key is sent, as strType; the row's Value is not used in this method.
                String type=list.get(position).getKey();
                getMain(type);
            }
        });
    }

    public void getMain(String type){
        Map<String, String> params = new HashMap<>();
        // The credentials come from the launching intent's name and pw extras; a missing extra
        // puts a null value into the map.
        params.put("strIdCard",getIntent().getStringExtra("name"));
        params.put("strPwd",getIntent().getStringExtra("pw"));

        params.put("appV","1");
        params.put("strType",type);


        // This request goes through getDataFromServerByJson with no token argument, and the token
        // is only obtained from its answer.
        NetUtils.getDataFromServerByJson(this, UrlUtil.Login, params, new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(ChooseType.this);
                }
                loadingDialog.show();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.showLog("资格证失败>>" + e.getMessage());
                ToastUtils.showNetErrorToast(ChooseType.this);
                loadingDialog.dismiss();
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtils.showLog("资格证成功>>" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.optInt("result");
                    String msg = jsonObject.optString("msg");
                    // A negative result shows the server's message, and the user stays on this
                    // screen.
                    if (result>=0) {
                        // data is parsed again as a JSON object of its own, so a missing or
                        // malformed data field throws into the catch and nothing is stored.
                        String data = jsonObject.optString("data");
                        JSONObject js = new JSONObject(data);
                        // Account and UserName use optString, so a missing one is stored as an
                        // empty string instead of failing the login.
                        String Account = js.optString("Account");
                        String UserName = js.optString("UserName");
                        // getString throws if any of these fields is missing, and the catch
                        // then shows the network message, so either every field below is saved
                        // or none is.
                        String HeadIcon = js.getString("HeadIcon");
                        String token=js.getString("Token");
                        String typeName=js.getString("CertTypeStr");
                        String stuNum=js.getString("StuNum");
                        String orName=js.getString("OrganizeName");

                        SPUtil.putString(ChooseType.this, "user_id", Account);
                        SPUtil.putString(ChooseType.this, "user_name", UserName);
                        SPUtil.putString(ChooseType.this, "user_head", HeadIcon);
                        SPUtil.putString(ChooseType.this, "user_type", typeName);
                        SPUtil.putString(ChooseType.this, "user_num", stuNum);
                        SPUtil.putString(ChooseType.this, "user_organize", orName);
                        SPUtil.putString(ChooseType.this, "token", token);
                        SPUtil.putString(ChooseType.this, "CheckTimeLen", js.getString("CheckTimeLen"));


                        // finish follows startActivity, so pressing back in MainActivity does not
                        // return to this list.
                        Intent intent = new Intent(ChooseType.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        ToastUtils.showOkToast(ChooseType.this, "登录成功");
                    } else {
                        ToastUtils.showToast(ChooseType.this, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showNetErrorToast(ChooseType.this);
                } finally {
                    // Runs on success, on a server error and on a parse failure alike, so the
                    // loading dialog is dismissed whichever way the answer was handled.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }

            }
        });
    }
}
