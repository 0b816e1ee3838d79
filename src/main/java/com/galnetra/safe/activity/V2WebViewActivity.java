/*
 * Opens a page whose address and title bar text come from the extras "url" and "title", with a
 * back button that finishes it. It reuses the notice screen's layout and title bar, so the
 * custom-title calls keep the same order: request, set content, then set the title layout.
 */
package com.galnetra.safe.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnetra.safe.R;
import com.galnetra.safe.util.MyApp;

/**
 * Shows a page (the bundled service or privacy agreement) given by the extras "url" and "title".
 */
public class V2WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_more_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titles);
        MyApp.getInstance().addActivity(this);
        TextView title = (TextView) findViewById(R.id.title_name);
        title.setText(getIntent().getStringExtra("title"));
        LinearLayout back = (LinearLayout) findViewById(R.id.title_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
