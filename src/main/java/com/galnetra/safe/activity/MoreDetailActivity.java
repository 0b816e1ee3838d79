/*
 * Loads one notice and renders it in a WebView under a custom title bar with a back button.
 * getData sends the "id" extra and the stored token to the server. The reply is then sorted by its
 * "result" code. A negative code shows the server's message, and -2 also sends the user to login
 * and closes every registered screen. Otherwise the page is built from the heading, release time
 * and content of "data".
 */
package com.galnetra.safe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dranora.commonlibrary.utils.NetUtils;
import cn.dranora.commonlibrary.utils.ToastUtils;

import com.galnetra.safe.R;
import com.galnetra.safe.util.MyApp;
import com.galnetra.safe.util.SPUtil;
import com.galnetra.safe.util.UrlUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.LinkedHashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notice, fetched by the extra "id" (NoticeDetail) and shown with its heading and date.
 */
public class MoreDetailActivity extends Activity {
    WebView webView;
    TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A custom title has to be requested before setContentView, and its layout can only be set
        // after it, so these three calls must keep this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_more_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titles);
        MyApp.getInstance().addActivity(this);
        title = (TextView) findViewById(R.id.title_name);
        LinearLayout back = (LinearLayout) findViewById(R.id.title_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.webView);
        getData();
    }

    public void getData() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // If the extra is absent the map holds null for "id".
        params.put("id", getIntent().getStringExtra("id"));
        NetUtils.getDataFromServerByJsonHeader(this, UrlUtil.NoticeDetail, params, SPUtil.getString(this, "token"), new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                ToastUtils.showNetErrorToast(MoreDetailActivity.this);
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject object = new JSONObject(response);
                    int result = object.optInt("result");
                    // Checked before the general negative case so that -2 does more than show a
                    // message.
                    if (result == -2) {
                        ToastUtils.showToast(MoreDetailActivity.this, object.optString("msg"));
                        Intent intent = new Intent(MoreDetailActivity.this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // Finishes every screen registered with MyApp, this one included, leaving
                        // only the login screen started above.
                        MyApp.getInstance().exit();
                    } else if (result < 0) {
                        ToastUtils.showToast(MoreDetailActivity.this, object.optString("msg"));
                    } else {
                        // getJSONObject throws when "data" is absent; the catch below only prints
                        // it, so the page stays empty.
                        JSONObject data = object.getJSONObject("data");
                        title.setText(data.optString("FullHead"));
                        // With a null base URL, the heading and release time become an h3 and a
                        // paragraph, and the content string follows as raw HTML.
                        webView.loadDataWithBaseURL(null, "<h3>" + data.optString("FullHead") + "</h3><p>"
                                + data.optString("ReleaseTime") + "</p>" + data.optString("Content"), "text/html", "utf-8", null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
