/*
 * Displays the page at UrlUtil.Invisible in a WebView under a custom title bar that names the
 * privacy policy. The title's back area and the device back key both close it. initView configures
 * the WebView and keeps link navigation inside it, and onDestroy tears the view down.
 */
package com.galnetra.safe.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnetra.safe.R;
import com.galnetra.safe.util.MyApp;
import com.galnetra.safe.util.UrlUtil;

public class InvisibleActivity extends Activity {
    WebView mWebview ;
    WebSettings mWebSettings;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_more_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titles);
        MyApp.getInstance().addActivity(this);
        initView();

        LinearLayout title_back = (LinearLayout) findViewById(R.id.title_back);
        TextView title_name = (TextView) findViewById(R.id.title_name);
        title_name.setText("星禾安全教育云平台隐私政策");
        title_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    public void initView(){
      mWebview = (WebView) findViewById(R.id.webView);
      mWebSettings = mWebview.getSettings();
      mWebview.loadUrl(UrlUtil.Invisible);
      mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);


        mWebSettings.setJavaScriptEnabled(true);       //设置 js 可获取

        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setSupportZoom(false);
        mWebSettings.setBuiltInZoomControls(false);
        mWebSettings.setDisplayZoomControls(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop (API 21) on, an HTTPS page may also load plain HTTP resources; earlier
            // versions keep their default.
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

      mWebview.setWebViewClient(new WebViewClient(){
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
              view.loadUrl(url);
              return  true;
          }
      });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//(keyCode == KeyEvent.KEYCODE_BACK) 表示监听返回键按的动
            finish();
            // Back is handled by finishing the activity; other keys fall through to the default
            // handling.
            return false;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onDestroy() {
        if (mWebview!= null) {
            // Loading an empty page and clearing history before destroy stops the current content.
            // Nulling the field keeps later code from touching the destroyed view.
            mWebview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebview.clearHistory();
            mWebview.destroy();
            mWebview = null;
        }
        super.onDestroy();
    }
}
