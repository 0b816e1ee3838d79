/*
 * Sends HTTP requests through OkHttpUtils and delivers the results to the given Callback. The form
 * and query variants add four fixed Token parameters before the caller's entries. The JSON
 * variants serialize the map with Gson, encrypt it through AesBase64.aesEncrypt and post the
 * Base64 result as a form field; one of them adds device fields first, and the other adds an
 * Authorization header. The Context arguments are never read.
 */
package cn.dranora.commonlibrary.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.Callback;

import java.util.Map;

public class NetUtils {

    /**
     * 使用get提交网络请求
     *
     * @param context
     * @param url
     */
    public static void getDataFromServerByGet(Context context, String url, Callback callback) {
        // Sends a plain GET with no extra parameters or headers.
        OkHttpUtils.get().url(url).build().execute(callback);
    }

    /**
     * 使用post提交网络请求
     *
     * @param context
     * @param url
     */
    public static void getDataFromServerByPost(Context context, String url, Map<String, String> params, Callback callback) {

        PostFormBuilder builder = OkHttpUtils.post().url(url)
                .addParams("Token1", "公共参数").addParams("Token2", "公共参数")
                .addParams("Token3", "公共参数").addParams("Token4", "公共参数");
        if (params != null) {
            // A null map sends only the four fixed parameters.
            for (Map.Entry<String, String> stringStringEntry : params.entrySet()) {
                builder.addParams(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
        builder.build().execute(callback);
    }

    /**
     * 使用get提交网络请求
     *
     * @param context
     * @param url
     */
    public static void getDataFromServerByGet(Context context, String url, Map<String, String> params, Callback callback) {

        GetBuilder builder = OkHttpUtils.get().url(url)
                .addParams("Token1", "公共参数").addParams("Token2", "公共参数")
                .addParams("Token3", "公共参数").addParams("Token4", "公共参数");
        if (params != null) {
            // On a GET these become query parameters, since there is no form body.
            for (Map.Entry<String, String> stringStringEntry : params.entrySet()) {
                builder.addParams(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
        builder.build().execute(callback);
    }

    /**
     * 将map集合转为Json
     *
     * @param mapString
     * @return
     */
    public static <T> String mapToJson(Map<String, T> mapString) {
        Gson gson = new Gson();

        String str = gson.toJson(mapString);
        // Only the key set is logged, not the values.
        Log.e("json", String.valueOf(mapString.keySet()));
        return str;
    }

    /**
     * 使用Json提交网络请求
     *
     * @param context
     * @param url
     * @param mapString
     */
    public static void getDataFromServerByJson(Context context, String url, Map<String, String> mapString, Callback callback) {
        // These puts change the caller's map, so it must be mutable, and any existing appType,
        // mobileModel or osVersion entries are overwritten.
        mapString.put("appType", AppPublicUtil.AppId);
        mapString.put("mobileModel",AppPublicUtil.modelname);
        mapString.put("osVersion",AppPublicUtil.modelversion);
        Log.e("===登录", mapString.keySet().toString());

      // aesEncrypt returns null when encryption fails, and that null is what gets logged and
      // posted.
      String encrypted =AesBase64 .aesEncrypt(NetUtils.mapToJson(mapString),"YOUR_AES_KEY");
       Log.e("加密", encrypted);
        OkHttpUtils
                .post()
                .url(url)
                .addParams("", encrypted)
                .build()
                .execute(callback);
    }

    /**
     * 使用Json提交网络请求,Header
     *
     * @param context
     * @param url
     * @param mapString
     */
    public static void getDataFromServerByJsonHeader(Context context, String url, Map<String, String> mapString, String token, Callback callback) {
        String encrypted;

        // An empty map prints as "{}", so in that case Gson and AES are skipped entirely.
        if(mapString.toString().equals("{}")){
            encrypted="";
        }else {
            encrypted =AesBase64 .aesEncrypt(NetUtils.mapToJson(mapString),"YOUR_AES_KEY");
            Log.e("加密", mapString.keySet() +">>>"+encrypted);
        }
        // The token is sent after the literal prefix "BasicAuth " in the Authorization header.
        OkHttpUtils
                .post().url(url).addParams("", encrypted)
                .addHeader("Authorization", "BasicAuth " + token)
                .build()
                .execute(callback);
    }
}
