/*
 * Asks a licence server whether this app's package name may use the plug-in. The server address
 * comes from the app's manifest meta-data, and the request runs as an HTTP GET on a new thread.
 * The JSON answer's success flag and message reach the caller's listener on the main thread. Any
 * failure along the way becomes success=false, with the exception text as the message: a missing
 * address, a status other than 200, or a body without "success". getInstance hands out one lazily
 * created shared instance, and each check call starts its own thread.
 */
package com.velrotor.floatwindow.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 插件授权校验：向AndroidManifest.xml中meta-data给出的授权服务器询问本应用的包名能否使用插件
 */
public class CheckUtil {

    private static final String TAG = "CheckUtil";

    /**
     * 授权服务器地址的meta-data名称
     */
    private static final String META_CHECK_URL = "FLOAT_WINDOW_CHECK_URL";

    /**
     * showFloatWindow只在为true时生效
     */
    public static boolean enable = false;

    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static CheckUtil instance;

    public static CheckUtil getInstance() {
        if (instance == null) {
            synchronized (CheckUtil.class) {
                // Tested again under the class lock, so a thread that waited for the lock does not
                // make a second instance.
                if (instance == null) {
                    instance = new CheckUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 校验结果回调接口
     */
    public interface OnResultListener {
        void onResult(boolean success, String message);
    }

    /**
     * 在子线程中校验，在主线程中回调结果；无地址、无应答或无法解析的应答都视为失败
     */
    public void check(final Application application, final OnResultListener listener) {
        // Bound to the main looper before the worker starts, so the result is posted to the main
        // thread whichever thread called check.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts false, so an exception from request or from reading the answer leaves the
                // result false.
                boolean success = false;
                String message;
                try {
                    JSONObject answer = request(application);
                    success = answer.getBooleanValue("success");
                    // fastjson gives null for a missing "message" key, so the listener can receive
                    // success with a null message.
                    message = answer.getString("message");
                } catch (Exception e) {
                    // For example "java.io.IOException: licence server answered HTTP 404": the
                    // class name and the exception's text.
                    message = e.toString();
                }
                // Copied into final locals because the anonymous Runnable can only capture final
                // variables, and message is assigned in two branches.
                final boolean result = success;
                final String resultMessage = message;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // HostExample waits for a log under this tag before it runs its calls, so
                        // this line also marks that the check has finished.
                        Log.i(TAG, "licence check: success=" + result + ", message=" + resultMessage);
                        // Runs on the main thread; a null listener throws a NullPointerException
                        // here rather than on the worker.
                        listener.onResult(result, resultMessage);
                    }
                });
            }
        }).start();
    }

    private JSONObject request(Application application) throws Exception {
        String packageName = application.getPackageName();
        ApplicationInfo info = application.getPackageManager()
                .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        // metaData is null when the manifest declares no meta-data for the application.
        String url = info.metaData == null ? null : info.metaData.getString(META_CHECK_URL);
        // TextUtils.isEmpty is true for both null and "", so either one fails before any
        // connection is made.
        if (TextUtils.isEmpty(url)) {
            throw new IOException("no licence server address in meta-data " + META_CHECK_URL);
        }
        // The query is appended with a literal "?", so the configured address must not carry a
        // query of its own. URL-encoding keeps the package name a single parameter value.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                url + "?packageName=" + URLEncoder.encode(packageName, "UTF-8")).openConnection();
        // Ten seconds each for connecting and for reading. A silent server ends in a
        // SocketTimeoutException, which check reports as failure.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Only 200 passes; every other status counts as a refusal, including other 2xx codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("licence server answered HTTP " + connection.getResponseCode());
            }
            JSONObject answer = JSON.parseObject(connection.getInputStream(), JSONObject.class);
            // Rejecting a body that parses to null or has no "success" key means check only ever
            // reads a flag the server actually sent.
            if (answer == null || !answer.containsKey("success")) {
                throw new IOException("unreadable licence server answer: " + answer);
            }
            return answer;
        } finally {
            // In finally, so the connection is released after the return as well as after each
            // throw.
            connection.disconnect();
        }
    }
}
