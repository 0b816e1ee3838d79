/*
 * Shows the about screen: a custom title bar whose back area closes the activity, the app's
 * version name, two rows that open bundled HTML agreements in V2WebViewActivity, and an exit
 * button. The exit button asks for confirmation in an AlertDialog, and only its positive button
 * calls getexit. getexit posts a request carrying the stored token. On success, on a network error
 * and on an answer that cannot be parsed alike, it calls SPUtil.clear, starts LoginActivity, calls
 * MyApp's exit and finishes. The loadingDialog field is created lazily by the request's onBefore
 * and dismissed when the request ends.
 */
package com.galnetra.safe.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dranora.commonlibrary.dialog.LoadingDialog;
import cn.dranora.commonlibrary.utils.LogUtils;
import cn.dranora.commonlibrary.utils.NetUtils;
import cn.dranora.commonlibrary.utils.ToastUtils;

import com.galnetra.safe.R;
import com.galnetra.safe.util.APKVersionCodeUtils;
import com.galnetra.safe.util.MyApp;
import com.galnetra.safe.util.SPUtil;
import com.galnetra.safe.util.UrlUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutMeActivity extends Activity {
    /**
     * Stays null until the first exit request reaches onBefore, which builds it; later exit
     * requests reuse the same instance instead of building another.
     */
    private LoadingDialog loadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title has to be requested before setContentView, because requestWindowFeature
        // throws once content has been added, and its layout can only be set with setFeatureInt
        // after the content is in place.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activty_about_me);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        TextView title = (TextView) findViewById(R.id.title_name);
        title.setText("关于我们");
        // The title layout's eee area is the back control here; tapping it only finishes, with no
        // request sent and nothing cleared.
        LinearLayout back=(LinearLayout)findViewById(R.id.eee);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initView();
    }

    private void initView() {

        Button exit=(Button)findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AboutMeActivity.this, android.R.style.Theme_Holo_Light_Dialog);
                builder.setTitle("温馨提示");
                // The confirmation is dismissed before getexit starts, so it is already gone when
                // the loading dialog appears.
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getexit();
                    }
                });
                // Cancel only closes the dialog, so nothing is sent unless the user confirms.
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setMessage("确认退出吗");
                AlertDialog dialog = builder.create();
                // Makes the dialog window's own background transparent, so only the Holo light
                // dialog theme's panel is drawn behind the title, message and buttons.
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.show();
            }
        });
        TextView version= (TextView) findViewById(R.id.v);
        // The text comes from APKVersionCodeUtils.getVerName for this context and is set once,
        // when the screen is built.
        version.setText(APKVersionCodeUtils.getVerName(AboutMeActivity.this));

        LinearLayout service=(LinearLayout)findViewById(R.id.menu2);
        service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(AboutMeActivity.this,V2WebViewActivity.class);
                // Both agreement rows open the same web activity with an asset URL, a title and an
                // isService flag, which is true here for the service terms and false for the
                // privacy row.
                intent.putExtra("url","file:///android_asset/user.html");
                intent.putExtra("isService",true);
                intent.putExtra("title","服务协议");
                startActivity(intent);
            }
        });
        LinearLayout privacy=(LinearLayout)findViewById(R.id.menu3);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(AboutMeActivity.this,V2WebViewActivity.class);
                intent.putExtra("url","file:///android_asset/privacy.html");
                intent.putExtra("isService",false);
                intent.putExtra("title","隐私协议");
                startActivity(intent);
            }
        });



    }

    /**
     * The params map stays empty, so the only per-user value sent is the token read from SPUtil
     * under "token". Every outcome of the call ends in the same local logout.
     */
    public void getexit(){
        HashMap<String, String> params = new HashMap<>();
        NetUtils.getDataFromServerByJsonHeader(this, UrlUtil.OUTLOGIN, params, SPUtil.getString(this, "token"),new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(AboutMeActivity.this);
                }
                loadingDialog.show();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.showLog("退出失败>>" + e.getMessage());
                ToastUtils.showNetErrorToast(AboutMeActivity.this);
                SPUtil.clear(AboutMeActivity.this);
                Intent intent=new Intent(AboutMeActivity.this, LoginActivity.class);
                // NEW_TASK lets LoginActivity start in a task of its own. It is started before
                // MyApp's exit and this activity's finish run.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                MyApp.getInstance().exit();
                finish();
                loadingDialog.dismiss();
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtils.showLog("退出成功>>" + response);
                try {
                    JSONObject jsonObject=new JSONObject(response);
                    int result=jsonObject.optInt("result");
                    // Both branches run identical steps, so the result value never changes the
                    // outcome. A missing result reads as 0 through optInt and takes the first
                    // branch.
                    if (result>=0){
                        SPUtil.clear(AboutMeActivity.this);
                        Intent intent=new Intent(AboutMeActivity.this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        MyApp.getInstance().exit();
                        finish();
                    }else{
                        SPUtil.clear(AboutMeActivity.this);
                        Intent intent=new Intent(AboutMeActivity.this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        MyApp.getInstance().exit();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // an answer that is not JSON logs out as a failed request does
                    onError(null, e, id);
                } finally {
                    // Runs after every path through onResponse, including the one routed through
                    // onError, so the loading dialog is dismissed once the answer has been
                    // handled.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }

            }
        });
    }
}
