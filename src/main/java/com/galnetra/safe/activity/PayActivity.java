package com.galnetra.safe.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.galnetra.billing.BillingService;
import com.galnetra.safe.util.MyApp;

/**
 * Buys the course offered by Main2's price dialog through the billing service and says how it went.
 */
public class PayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.getInstance().addActivity(this);
        TextView text = new TextView(this);
        text.setPadding(40, 40, 40, 40);
        // The product name is fixed. Any false result, for whatever reason, is shown as not
        // bought.
        text.setText(BillingService.purchase("安全教育1") ? "支付成功" : "支付未完成，课程尚未购买");
        setContentView(text);
    }
}
