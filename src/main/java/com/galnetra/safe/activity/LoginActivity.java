/*
 * Collects an ID number and password, posts them to the login endpoint, and on success saves the
 * returned profile and token to preferences before opening the next screen. Each time the screen
 * is created, it first shows a non-cancelable dialog summarizing the privacy policy, whose
 * highlighted title opens InvisibleActivity. Other screens read the saved values; for example,
 * HistoryActivity sends token with every page request. A user with no selected certificate type
 * and more than one type on offer goes to ChooseType instead of MainActivity.
 */
package com.galnetra.safe.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dranora.commonlibrary.dialog.LoadingDialog;
import cn.dranora.commonlibrary.utils.LogUtils;
import cn.dranora.commonlibrary.utils.NetUtils;
import cn.dranora.commonlibrary.utils.ToastUtils;

import com.galnetra.safe.R;
import com.galnetra.safe.util.APKVersionCodeUtils;
import com.galnetra.safe.util.MyApp;
import com.galnetra.safe.util.SPUtil;
import com.galnetra.safe.util.UrlUtil;
import com.suke.widget.SwitchButton;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    EditText name;
    EditText password;
    Button login;
    private LoadingDialog loadingDialog;
    /**
     * Privacy summary dialog built and shown by getDialog.
     */
    AlertDialog r_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        // The full-screen flag hides the status bar so the login layout fills the display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        MyApp.getInstance().addActivity(this);
        initView();
        getDialog();
    }

    public void getDialog() {

        // Reuses the activity_tmoney layout: title, tname and tmoney carry the policy text, and
        // tdate is hidden.
        View myView = LayoutInflater.from(this).inflate(R.layout.activity_tmoney, null);
        TextView title = (TextView) myView.findViewById(R.id.title);
        TextView tname = (TextView) myView.findViewById(R.id.tname);
        TextView tmoney = (TextView) myView.findViewById(R.id.tmoney);
        TextView tdate = (TextView) myView.findViewById(R.id.tdate);
        AlertDialog.Builder rBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog);
        title.setText("《星禾安全教育云平台隐私政策》概要");
        tname.setText("感谢您使用星禾安全教育云平台！本《隐私政策》将向您说明：\n" +
                "1、您在登录状态下可使用的功能是查看公告、视频观看、个人信息查看、密码修改、拍照。为提供上述服务，我们会手机和使用您的设备信息、地理位置信息、存储权限、观看记录。\n" +
                "2、除上述内容外。本《隐私政策》还包含：在您登陆后提供的功能及手机和使用您的个人信息类型、我们如何保护和保存您的个人信息、您如何查询、更正个人信息等。");
        tmoney.setText("3、详细信息请您完整阅读本《隐私政策》。");
        tdate.setVisibility(View.GONE);
        // str must match the text shown in tmoney. The span runs from index 13 to 19, end
        // exclusive, covering the characters of 《隐私政策》 at positions 13 through 18, so editing the
        // sentence means recounting both numbers.
        String str = "3、详细信息请您完整阅读本《隐私政策》。";
        SpannableString msp=new SpannableString(str);
        // 《隐私政策》部分可点击
        msp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Opening the policy also finishes this login screen.
                Intent intent = new Intent(LoginActivity.this,InvisibleActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Drawn in the primary color without underline so the link reads as highlighted
                // text.
                ds.setColor(ContextCompat.getColor(LoginActivity.this, R.color.colorPrimary));
                ds.setUnderlineText(false);
            }
        },13,19, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tmoney.setText(msp);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the span would
        // only change color.
        tmoney.setMovementMethod(LinkMovementMethod.getInstance());
        rBuilder.setNegativeButton("我知道了",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

            }
        });

        rBuilder.setView(myView);
        r_dialog = rBuilder.create();
        r_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);//最核心的一句,不要忘记了
        r_dialog.show();
        // Set after show: the back key and outside taps no longer dismiss the dialog, so the
        // negative button is the only way to close it.
        r_dialog.setCancelable(false);
    }

    public void initView() {
        name = (EditText) findViewById(R.id.name);
        password = (EditText) findViewById(R.id.password);
        login = (Button) findViewById(R.id.login);
        TextView type = (TextView) findViewById(R.id.type);
        type.setText("版本号："+ APKVersionCodeUtils.getVerName(this));

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-empty; whitespace-only input still passes and is sent as
                // typed.
                if (name.getText().toString().equals("") || password.getText().toString().equals("")) {
                    Toast.makeText(LoginActivity.this, "请输入账号或密码", Toast.LENGTH_LONG).show();

                } else {
                    getLogin();
                }
            }
        });

        SwitchButton switchButton = (SwitchButton) findViewById(R.id.switch_button);

        // Trace: setChecked(true) turns it on, and isChecked's result is discarded. toggle() turns
        // it off, then toggle(true) turns it on again with animation. The listener is attached
        // afterwards, so none of these steps shows the toast.
        switchButton.setChecked(true);
        switchButton.isChecked();
        switchButton.toggle();     //switch state
        switchButton.toggle(true);//switch with animation
        switchButton.setShadowEffect(false);//disable shadow effect
        switchButton.setEnabled(true);//enable button
        switchButton.setEnableEffect(true);//enable the switch animation

        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Toast.makeText(LoginActivity.this, "开关被单击", Toast.LENGTH_SHORT).show();
            }
        });


    }

    //登录
    public void getLogin() {
        Map<String, String> map = new HashMap<>();
        map.put("strIdCard",name.getText().toString());
        map.put("strPwd",password.getText().toString());
        // appV is always sent as 1, independent of the version shown on screen.
        map.put("appV","1");
        NetUtils.getDataFromServerByJson(this, UrlUtil.Login, map, new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // Unlike HistoryActivity, the dialog is reused and shown again on every attempt.
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(LoginActivity.this);
                }
                loadingDialog.show();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.showLog("登录失败>>" + e.getMessage());
                ToastUtils.showNetErrorToast(LoginActivity.this);
                loadingDialog.dismiss();
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtils.showLog("登录成功");
                try {
                    JSONObject object = new JSONObject(response);
                    int result = object.optInt("result");
                    String msg = object.optString("msg");
                    // On success, the typed password and a logged-in flag are saved, then each
                    // profile field is copied from data; optString gives empty text for any
                    // missing key.
                    if (result >= 0) {
                        SPUtil.putString(LoginActivity.this,"user_pwd",password.getText().toString());//密码
                        SPUtil.putString(LoginActivity.this,"main_flag","1");//用户是否登陆
                        String data = object.optString("data");
                        JSONObject object1 = new JSONObject(data);
                        String Account = object1.optString("Account");//Account
                        String UserName = object1.optString("UserName");//name
                        String HeadIcon = object1.optString("HeadIcon");//head
                        String Token = object1.optString("Token");//token
                        String CertType = object1.optString("CertType");//身份证信息
                        String StuNum = object1.optString("StuNum");//学号信息
                        String OrganizeName = object1.optString("OrganizeName");//所属机构
                        SPUtil.putString(LoginActivity.this,"user_id",Account);//Account
                        SPUtil.putString(LoginActivity.this,"user_name",UserName);//name
                        SPUtil.putString(LoginActivity.this,"user_head",HeadIcon);//head
                        SPUtil.putString(LoginActivity.this,"user_type",object1.optString("CertTypeStr"));//身份证信息
                        SPUtil.putString(LoginActivity.this,"user_num",StuNum);//学号信息
                        SPUtil.putString(LoginActivity.this,"user_organize",OrganizeName);//所属机构
                        // HistoryActivity reads this key and sends the token in the header of each
                        // request.
                        SPUtil.putString(LoginActivity.this,"token",Token);//token

                        SPUtil.putString(LoginActivity.this,"CheckTimeLen",object1.optString("CheckTimeLen"));
                        SPUtil.putString(LoginActivity.this,"cert_types",object1.optString("CertTypeList"));//资格类别
                        Intent mintent = new Intent(LoginActivity.this, MainActivity.class);
                        // optJSONArray returns null when CertTypeList is absent or not an array.
                        // For example, an empty CertType with two types goes to ChooseType,
                        // carrying the list and the typed credentials, while a single type goes to
                        // MainActivity.
                        if (CertType.equals("") && object1.optJSONArray("CertTypeList") != null && object1.optJSONArray("CertTypeList").length() > 1) {
                            mintent = new Intent(LoginActivity.this, ChooseType.class).putExtra("json", object1.optString("CertTypeList"))
                                    .putExtra("name", name.getText().toString()).putExtra("pw", password.getText().toString());
                        }
                        startActivity(mintent);
                        finish();
                    } else {
                        // Negative results show the server's msg and leave the form for another
                        // attempt.
                        Toast.makeText(LoginActivity.this,msg,Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Closes the dialog after success, a rejected login and unparseable responses
                    // alike.
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                }


            }

        });
    }


}
