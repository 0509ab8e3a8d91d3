/*
 * Base RxJava subscriber for wrapped API responses. onNext passes the response's extra data to
 * HttpModuleGlobal, then calls both responseOnNext overloads, then requestComplete. onError turns
 * the throwable into a user-facing message, forwards server error codes to the provider, and ends
 * with responseOnError and requestComplete, so requestComplete is the one end hook for success and
 * failure. onStart and onCompleted are final and empty, so subclasses cannot hook them.
 */
package com.cytelix.module.http.http;

import android.app.Activity;
import android.net.ParseException;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.JsonParseException;
import com.cytelix.module.http.HttpModuleGlobal;
import com.cytelix.module.http.bean.ExtData;
import com.cytelix.module_base.util.NetworkUtil;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

import retrofit2.HttpException;

import rx.Subscriber;

public abstract class BaseResponseSubscriber<T> extends Subscriber<ResponseDataWrapper<T>> {


    /**
     * 是否弹出错误信息
     */
    private boolean mToastErrorMessage = false;
    /**
     * 所在的Activity
     */
    private WeakReference<Activity> mActivityWeakReference;


    public BaseResponseSubscriber() {
    }

    public BaseResponseSubscriber(Activity activity) {
        mActivityWeakReference = new WeakReference<>(activity);
    }

    /**
     * Only this constructor turns on the default error toast; the other two leave it off.
     */
    public BaseResponseSubscriber(boolean toastErrorMessage) {
        this.mToastErrorMessage = toastErrorMessage;
    }

    @Override
    public final void onStart() {
    }


    @Override
    public void onNext(ResponseDataWrapper<T> tResponseData) {
        HttpModuleGlobal.INSTANCE.appendAbInfoData(tResponseData.getExtData());
        responseOnNext(tResponseData.getT());
        // Subclasses that also need the extra data override this second overload; both overloads
        // run for every response.
        responseOnNext(tResponseData.getT(), tResponseData.getExtData());
        requestComplete();
    }

    @Override
    public final void onError(Throwable e) {
        String errorMessage = "出错了哦～请重试";

        // 网络异常
        if (!NetworkUtil.isConnected(HttpModuleGlobal.INSTANCE.getProvider().getApplicationContext())) {
            errorMessage = "没有网络连接";
        } else {
            if (e instanceof HttpException || e instanceof ConnectException ||
                    e instanceof SocketTimeoutException) {
                errorMessage = "网络不给力";
            } else if (e instanceof ApiException) {
                // The server's own message is used; a null or empty one means the default
                // responseOnError shows no toast.
                errorMessage = e.getMessage();
                responseOnErrorCode(((ApiException) e).getResult(), e.getMessage());
            } else if (e instanceof JsonParseException || e instanceof JSONException || e instanceof ParseException) {
                errorMessage = "数据解析错误";
            } else if (e instanceof UnknownHostException) {
                errorMessage = "网络不给力";
            }
            // An exception that matches no branch keeps the generic message set at the start.
            e.printStackTrace();
        }

        responseOnError(errorMessage);
        requestComplete();
    }

    protected abstract void responseOnNext(T data);

    protected void responseOnNext(T data, ExtData extDataBean) {

    }

    protected void responseOnError(String errorMessage) {
        if (mToastErrorMessage && !TextUtils.isEmpty(errorMessage)) {
            Toast toast = Toast.makeText(HttpModuleGlobal.INSTANCE.getProvider().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }


    /**
     * The default passes only the code to the provider; subclasses can override to handle codes
     * themselves.
     */
    protected void responseOnErrorCode(int code, String message) {
        HttpModuleGlobal.INSTANCE.getProvider().onHttpErrorCode(code);
    }

    protected void requestComplete() {

    }

    @Override
    public final void onCompleted() {
    }


}
