/*
 * OkHttp interceptor that adds common client fields to each outgoing request. For a POST whose
 * body is a form, it rebuilds the form: original fields are copied in order, extParams may have
 * some keys moved out into separate fields, an empty abInfoData is filled from the global A/B map,
 * and the common fields follow. Every other request keeps its method and body and gets the common
 * fields as URL query parameters instead. Both paths add a token header and include token and
 * loginUid fields only when they are set.
 */
package com.cytelix.module.http.http.interceptor;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.cytelix.module.http.HttpModuleGlobal;
import com.cytelix.module.http.bean.HttpCommonParams;
import com.cytelix.module.http.bean.MachineInfo;
import com.cytelix.module_base.util.DeviceUtil;
import com.cytelix.module_base.util.NetworkUtil;
import com.cytelix.module_base.util.PackageUtil;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TokenInterceptor implements Interceptor {
    private static final String HTTP_POST = "POST";
    private static final String HTTP_GET = "GET";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        try {
            Request originRequest = chain.request();
            Request request = null;
            // Common params are read once per request, so each request carries the session and
            // token current at that moment.
            HttpCommonParams httpCommonParams = HttpModuleGlobal.INSTANCE.getProvider().injectHttpCommonParams();
            String token = httpCommonParams.getToken();
            int loginUid = httpCommonParams.getLoginUid();
            String clientVersion = String.valueOf(PackageUtil.getVersionCode(HttpModuleGlobal.INSTANCE.getProvider().getApplicationContext()));
            String machineCode = httpCommonParams.getMachineCode();
            String appType = httpCommonParams.getAppType();

            String brand = DeviceUtil.getBrand();
            String model = DeviceUtil.getModel();
            String osVersion = "Android "+DeviceUtil.getOSVersion();
            String androidID = httpCommonParams.getAndroidId();
            MachineInfo machineInfo = new MachineInfo(brand, model, osVersion, "android");
            String network = NetworkUtil.getNetwork(HttpModuleGlobal.INSTANCE.getProvider().getApplicationContext());

            // Any other method, or a POST whose body is not a FormBody, takes the query-parameter
            // branch.
            if (HTTP_POST.equals(originRequest.method()) && originRequest.body() instanceof FormBody) {

                FormBody.Builder newFormBody = new FormBody.Builder();
                FormBody oldFormBody = (FormBody) originRequest.body();
                boolean isHaveToken = false;
                for (int i = 0; i < oldFormBody.size(); i++) {
                    if ("extParams".equals(oldFormBody.encodedName(i))) {
                        String extParamsJSONValue = oldFormBody.value(i);
                        // addFromExtParams may add measureType and measureId to the new form
                        // before this line re-adds extParams, so those fields come first; for
                        // example {"videoFiledReport":1,"measureType":"a","x":2} yields
                        // measureType=a, then extParams={"x":2}.
                        extParamsJSONValue = addFromExtParams(extParamsJSONValue, newFormBody);
                        newFormBody.add(oldFormBody.name(i), extParamsJSONValue);  // 设置参数
                    } else if ("abInfoData".equals(oldFormBody.encodedName(i))) {
                        String abInfoData = oldFormBody.value(i);
                        if (TextUtils.isEmpty(abInfoData) && HttpModuleGlobal.INSTANCE.getSAbInfoDataMap().size() > 0) { // 判断滤重 以及有值的情况下我们加上 否者将值传递下去
                            // The map is written as JSON with addEncoded, so OkHttp treats it as
                            // already encoded; a non-empty incoming value is kept and re-encoded
                            // by add.
                            String abInfoJSONStr = new Gson().toJson(HttpModuleGlobal.INSTANCE.getSAbInfoDataMap());
                            newFormBody.addEncoded("abInfoData", abInfoJSONStr);
                        } else {
                            newFormBody.add("abInfoData", abInfoData);
                        }
                    } else {
                        newFormBody.add(oldFormBody.name(i), oldFormBody.value(i));
                    }

                    String encodedName = oldFormBody.encodedName(i);
                    if ("token".equals(encodedName)) {
                        isHaveToken = true;
                    }
                }

                // Common fields are appended after the copied ones without checking for names
                // already present, so a field the caller already sent, such as platform, is sent
                // twice; addEncoded treats their values as already encoded.
                newFormBody.addEncoded("platform", "android")
                        .addEncoded("versionCode", clientVersion)
                        .addEncoded("sessionId", httpCommonParams.getSessionId())
                        .addEncoded("subSessionId", httpCommonParams.getSubSessionId())
                        .addEncoded("machineInfo", new Gson().toJson(machineInfo))
                        .addEncoded("clientTimestamp", String.valueOf(System.currentTimeMillis()))
                        .addEncoded("machineSystem", "android")
                        .addEncoded("network", network)
                        .addEncoded("networkType", network)
                        .addEncoded("system", osVersion)
                        .addEncoded("systemVersion", osVersion)
                        .addEncoded("androidID", androidID)
                        .addEncoded("machineCode", machineCode)
                        .addEncoded("appChannel", httpCommonParams.getAppChannel())
                        .addEncoded("versionName", httpCommonParams.getVersionName())
                        .addEncoded("appType", appType);

                // 只有在token不为空且参数里没有token字段才添加，如果参数中有就用参数中的
                if (!TextUtils.isEmpty(token)&&!isHaveToken) {
                    newFormBody.addEncoded("token", token);
                }

                if (loginUid != 0) {
                    newFormBody.addEncoded("loginUid", String.valueOf(loginUid));
                }

                FormBody newBody = newFormBody.build();
                Log.d("retrofit", "");
                Log.d("retrofit", "=====================");
                Log.d("retrofit", "" + originRequest.url().toString());
                // Builds a log line of name=value pairs joined by '&' with the token value masked,
                // so a=1 and token=x give "a=1&token=***"; the token header is not logged.
                StringBuilder urlBuilder = new StringBuilder("");
                for (int i = 0; i < newBody.size(); i++) {
                    urlBuilder.append(newBody.name(i));
                    urlBuilder.append("=");
                    // token 不写入日志
                    if ("token".equals(newBody.name(i))) {
                        urlBuilder.append("***");
                    } else {
                        urlBuilder.append(newBody.value(i));
                    }
                    if (i != newBody.size() - 1) {
                        urlBuilder.append("&");
                    }
                }
                Log.d("retrofit", "" + originRequest.url().toString() + "?" + urlBuilder.toString());
                Log.d("retrofit", "=====================");
                Log.d("retrofit", "");
                // The token header is added even when the form supplied its own token, so the
                // header carries the common-params token.
                request = originRequest.newBuilder()
                        .addHeader("token", token)
                        .post(newBody)
                        .build();
                return chain.proceed(request);
            } else {
                // addQueryParameter percent-encodes names and values, so the machineInfo JSON and
                // the OS version with its space go in as plain text.
                HttpUrl.Builder newBuilder = originRequest.url().newBuilder()
                        .addQueryParameter("platform", "android")
                        .addQueryParameter("machineCode", machineCode)
                        .addQueryParameter("appType", appType)
                        .addQueryParameter("sessionId", httpCommonParams.getSessionId())
                        .addQueryParameter("subSessionId", httpCommonParams.getSubSessionId())
                        .addQueryParameter("machineInfo", new Gson().toJson(machineInfo))
                        .addQueryParameter("clientTimestamp", String.valueOf(System.currentTimeMillis()))
                        .addQueryParameter("machineSystem", "android")
                        .addQueryParameter("network", network)
                        .addQueryParameter("system", osVersion)
                        .addQueryParameter("systemVersion", osVersion)
                        .addQueryParameter("androidID", androidID)
                        .addQueryParameter("networkType", network)
                        .addQueryParameter("appChannel", httpCommonParams.getAppChannel())
                        .addQueryParameter("versionName", httpCommonParams.getVersionName())
                        .addQueryParameter("versionCode", clientVersion);

                // Unlike the form branch, no existing token in the URL is looked for, so the
                // common token is appended whenever it is non-empty, beside any token the URL
                // already has.
                if (!TextUtils.isEmpty(token)) {
                    newBuilder.addQueryParameter("token", token);
                }

                if (loginUid != 0) {
                    newBuilder.addQueryParameter("loginUid", String.valueOf(loginUid));
                }

                request = originRequest.newBuilder()
                        .method(originRequest.method(), originRequest.body())
                        .addHeader("token", token)
                        .url(newBuilder.build())  // 设置参数
                        .build();
                return chain.proceed(request);
            }
        } catch (Exception e) {
            // The exception is logged and rethrown unchanged; Java's precise rethrow lets a catch
            // of Exception rethrow here because the try can only throw IOException or unchecked
            // exceptions.
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * 添加extParams 中的键值对
     */
    private String addFromExtParams(String extParamsJSONValue, FormBody.Builder newFormBody) {
        try {
            // A null parse result and a parse exception both return the original string, so
            // malformed extParams pass through unchanged.
            JSONObject jsonObject = JSON.parseObject(extParamsJSONValue);
            if (jsonObject == null) {
                return extParamsJSONValue;
            }

            // Only extParams carrying videoFiledReport are rewritten; without it, measureType and
            // measureId stay inside the JSON.
            if (!jsonObject.containsKey("videoFiledReport")) {
                return extParamsJSONValue; // 返回未修改的 extParams 值
            }

            //  重组 extParams 除去 videoFiledReport
            jsonObject.remove("videoFiledReport");
            Log.e("getValAndAdd", " extParamsJSONValue = " + extParamsJSONValue);
            getValAndAdd(jsonObject, "measureType", newFormBody);
            getValAndAdd(jsonObject, "measureId", newFormBody);

            // Re-serialized after the removals, so the returned extParams holds neither
            // videoFiledReport nor any moved key.
            extParamsJSONValue = jsonObject.toJSONString();
        } catch (Exception e) {
            // 解析失败时返回原值
        }
        return extParamsJSONValue;
    }

    /**
     * 从JSON对象中 根据 key 取出对应 val 值添加到请求参数 FormBody builder 中 且 从 JSON 对象中将其移除
     */
    private void getValAndAdd(JSONObject jsonObject, String addKey, FormBody.Builder newBuilder) {
        // getString yields null when the key is absent or its value is null, and otherwise the
        // value's text, so a number 5 is added as "5".
        String val = jsonObject.getString(addKey);
        boolean containsKey = val != null;
        if (containsKey) {
            newBuilder.add(addKey, val);
            jsonObject.remove(addKey);
            Log.e("getValAndAdd", " key = " + addKey + " , val = " + val);
        }
    }
}
