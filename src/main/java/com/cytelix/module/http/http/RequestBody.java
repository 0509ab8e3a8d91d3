/*
 * Wraps request parameters together with a BaseInfo of common client data, giving the JSON shape
 * the API expects. build(params) gathers that data from the HttpModuleProvider and the device and
 * network helpers on each call; the pageSource overload sets a source page on top, and
 * buildOfString serializes the result with Gson.
 */
package com.cytelix.module.http.http;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.cytelix.module.http.HttpModuleGlobal;
import com.cytelix.module.http.bean.HttpCommonParams;
import com.cytelix.module.http.bean.MachineInfo;
import com.cytelix.module.http.provider.HttpModuleProvider;
import com.cytelix.module_base.util.DeviceUtil;
import com.cytelix.module_base.util.NetworkUtil;
import com.cytelix.module_base.util.PackageUtil;

public class RequestBody<T> {

    private BaseInfo baseInfo;
    private T params;

    public RequestBody(BaseInfo baseInfo, T params) {
        this.baseInfo = baseInfo;
        this.params = params;
    }

    public static <T> RequestBody<T> build(T params, String pageSource) {
        RequestBody<T> requestBody = build(params);
        // An empty or null pageSource leaves the field at its default empty string.
        if (!TextUtils.isEmpty(pageSource)) {
            requestBody.baseInfo.setPageSource(pageSource);
        }
        return requestBody;
    }

    public static <T> String buildOfString(T params ) {
        RequestBody<T> requestBody = build(params);
        Gson gson = new Gson();
        String json = gson.toJson(requestBody);
        return  json;
    }

    public static <T> RequestBody<T> build(T params) {
        HttpModuleProvider provider = HttpModuleGlobal.INSTANCE.getProvider();
        HttpCommonParams httpCommonParams = provider.injectHttpCommonParams();
        BaseInfo baseInfo = new BaseInfo();
        // appType arrives as a string and is parsed here; a non-numeric value throws
        // NumberFormatException and no body is built.
        baseInfo.setAppType(Integer.parseInt(httpCommonParams.getAppType()));
        baseInfo.setAppVersionCode(PackageUtil.getVersionCode(provider.getApplicationContext()));
        baseInfo.setClientTimestamp(String.valueOf(System.currentTimeMillis()));
        baseInfo.setMachineCode(httpCommonParams.getMachineCode());
        String brand = DeviceUtil.getBrand();
        String model = DeviceUtil.getModel();
        // The same "Android "-prefixed OS version string goes into both machineInfo and
        // systemVersion.
        String osVersion = "Android " + DeviceUtil.getOSVersion();
        // Serialized with fastjson into a string first, so Gson later writes machineInfo as an
        // escaped JSON string, not as a nested object.
        baseInfo.setMachineInfo(JSON.toJSONString(new MachineInfo(
                brand,model,osVersion,"android")));
        baseInfo.setNetworkType(NetworkUtil.getNetwork(provider.getApplicationContext()));
        baseInfo.setPlatform("android");
        baseInfo.setSessionId(httpCommonParams.getSessionId());
        baseInfo.setSubSessionId(httpCommonParams.getSubSessionId());
        baseInfo.setSystemVersion(osVersion);
        baseInfo.setAppChannel(httpCommonParams.getAppChannel());
        baseInfo.setVersionName(httpCommonParams.getVersionName());
        baseInfo.setToken(httpCommonParams.getToken());
        baseInfo.setLoginUid(String.valueOf(httpCommonParams.getLoginUid()));
        return new RequestBody<>(baseInfo, params);
    }

}
