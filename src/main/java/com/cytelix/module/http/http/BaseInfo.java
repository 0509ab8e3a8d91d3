/*
 * Holds the common client fields sent as baseInfo inside each RequestBody: RequestBody.build fills
 * them from the provider's common params and device data, and Gson serializes the object. String
 * fields start as empty strings, so a field that is never set is written as "" rather than being
 * left out as a null would be under Gson's defaults. Most fields have only setters; loginUid,
 * appChannel and versionName also have getters.
 */
package com.cytelix.module.http.http;

public class BaseInfo {

    /**
     * Parsed from the provider's string appType in RequestBody.build; stays 0 when never set.
     */
    private int appType;
    private int appVersionCode;
    private String clientIp = "";
    /**
     * Epoch milliseconds written as a decimal string by RequestBody.build.
     */
    private String clientTimestamp = "";
    private String machineCode = "";
    /**
     * Holds a JSON string of brand, model, OS version and platform, so it is serialized as a
     * string inside the outer JSON.
     */
    private String machineInfo = "";
    private String networkType = "";
    private String pageSource = "";
    private String platform = "";
    private String requestId = "";
    private String sessionId = "";
    private String subSessionId = "";
    private String systemVersion = "";
    private String token = "";
    /**
     * The provider's int login id as text; an id of 0 becomes "0", not an empty string.
     */
    private String loginUid = "";
    private String appChannel = "";
    private String versionName = "";

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setClientTimestamp(String clientTimestamp) {
        this.clientTimestamp = clientTimestamp;
    }

    public void setMachineCode(String machineCode) {
        this.machineCode = machineCode;
    }

    public void setMachineInfo(String machineInfo) {
        this.machineInfo = machineInfo;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setPageSource(String pageSource) {
        this.pageSource = pageSource;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSystemVersion(String system) {
        this.systemVersion = system;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSubSessionId(String subSessionId) {
        this.subSessionId = subSessionId;
    }

    public String getLoginUid() {
        return loginUid;
    }

    public void setLoginUid(String loginUid) {
        this.loginUid = loginUid;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
