/*
 * Keeps one registry from tag to FloatWindowView and builds a library floating window for each new
 * tag, setting defaults first and the caller's JSON options after them. Every window registers
 * this same instance as its state and permission listener. Those events are wrapped by onCallback
 * as {type, data} and go to whichever JS callback was set last. Click events from the views pass
 * through onEventCallback unchanged. A tag stays in the map from showFloatWindow until
 * closeFloatWindow or closeAllFloatWindows, and the library window is destroyed under that same
 * tag.
 */
package com.velrotor.floatwindow;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.PermissionListener;
import com.yhao.floatwindow.ViewStateListener;
import com.velrotor.floatwindow.util.JsonUtil;

import io.dcloud.PandoraEntryActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 悬浮窗管理类
 * <p>
 * Singleton that owns every open window's content view, keyed by tag, and serves as the state
 * and permission listener for each window it builds.
 */
public class FloatWindowManager implements ViewStateListener, PermissionListener {

    private static final String FLOAT_WINDOW_TAG = "FLOAT_WINDOW_TAG";

    /**
     * Maps tag to content view. Having a key here is what isShowFloatWindow reports and what the
     * close methods check before destroying.
     */
    private Map<String, FloatWindowView> mFloatWindowViewMap = null;

    /**
     * Each slot holds one JS callback, and setting a new one replaces the old. While a slot is
     * null, its events are dropped.
     */
    private JSCallback mViewStateCallback = null;
    private JSCallback mPermissionCallback = null;
    private JSCallback mEventCallback = null;

    private static FloatWindowManager instance;

    private FloatWindowManager() {
        mFloatWindowViewMap = new HashMap<>();
    }

    /**
     * Double-checked creation. The first null test skips the lock once the instance exists, and
     * the second test, made under the class lock, keeps a thread that waited on the lock from
     * creating another.
     */
    public static FloatWindowManager getInstance() {
        if (instance == null) {
            synchronized (FloatWindowManager.class) {
                if (instance == null) {
                    instance = new FloatWindowManager();
                }
            }
        }
        return instance;
    }

    /**
     * 设置悬浮窗状态回调接口
     *
     * @param callback 悬浮窗状态回调接口
     */
    public void setViewStateCallback(JSCallback callback) {
        this.mViewStateCallback = callback;
    }

    /**
     * 设置悬浮窗权限回调接口
     *
     * @param callback 悬浮窗权限回调接口
     */
    public void setPermissionCallback(JSCallback callback) {
        this.mPermissionCallback = callback;
    }

    /**
     * 设置悬浮窗事件回调接口
     *
     * @param callback 悬浮窗事件回调接口
     */
    public void setEventCallback(JSCallback callback) {
        this.mEventCallback = callback;
    }


    /**
     * 显示悬浮窗
     *
     * @param context    上下文
     * @param jsonObject 参数
     * @return 悬浮窗标识
     */
    public String showFloatWindow(Context context, JSONObject jsonObject) {
        // A missing or empty "tag" is replaced by a random UUID, which is returned so the caller
        // can address the window later. An existing tag reuses its window and only updates its
        // views.
        String tag = null;
        if (jsonObject != null) {
            tag = jsonObject.getString("tag");
        }

        if (TextUtils.isEmpty(tag)) {
            tag = UUID.randomUUID().toString();
        }
        FloatWindowView floatWindowView = mFloatWindowViewMap.get(tag);
        if (floatWindowView == null) {
            floatWindowView = new FloatWindowView(context);
            floatWindowView.setFloatWindowTag(tag);

            // The view is registered before the window is built, so the tag is known to the
            // registry from here on.
            mFloatWindowViewMap.put(tag, floatWindowView);
            FloatWindow.B floatWindowB = FloatWindow.with(context.getApplicationContext());
            floatWindowB.setView(floatWindowView);

            // 默认尺寸与位置（0：按屏幕宽度比例，1：按屏幕高度比例）
            floatWindowB.setWidth(0, 0.5f); //宽度为屏幕宽度的一半
            floatWindowB.setHeight(0, 0.5f); //高度为屏幕宽度的一半
            floatWindowB.setX(0, 0.25f); //x坐标为屏幕宽度的0.25
            floatWindowB.setY(1, 0.25f); //y坐标为屏幕高度的0.25

            // These defaults are set before setFloatWindowConfig runs, so any of them can be
            // overridden from the JSON.
            floatWindowB.setDesktopShow(true);//默认都显示
            floatWindowB.setMoveType(2);//设置拖动效果

            // 设置属性
            setFloatWindowConfig(context, floatWindowB, jsonObject);

            // This manager is the listener for every window, so state and permission events carry
            // no tag saying which window raised them.
            floatWindowB.setViewStateListener(this);
            floatWindowB.setPermissionListener(this);

            // The builder is registered under the same tag used as the map key, and
            // FloatWindow.get and FloatWindow.destroy find the window by that tag.
            floatWindowB.setTag(tag);
            floatWindowB.build();
            FloatWindow.get(tag).show();
        }

        // Views are applied whether the window was just built or already existed, so calling show
        // again with "views" updates the content of an open window.
        if (jsonObject != null && jsonObject.containsKey("views")) {
            floatWindowView.setViews(jsonObject.getJSONArray("views"));
        }
        return tag;
    }

    /**
     * 是否显示悬浮窗
     *
     * @param tag 悬浮窗标识
     * @return 存在true，不存在false
     */
    public boolean isShowFloatWindow(String tag) {
        // Reports registration in the map, not visibility: a window that is hidden but not closed
        // still returns true.
        return mFloatWindowViewMap.containsKey(tag);
    }

    /**
     * 关闭悬浮窗
     *
     * @param tag 悬浮窗标识
     */
    public void closeFloatWindow(String tag) {
        // An unknown tag does nothing, so destroy is only called for tags this manager built.
        if (mFloatWindowViewMap.containsKey(tag)) {
            FloatWindow.destroy(tag);
            mFloatWindowViewMap.remove(tag);
        }
    }

    /**
     * 关闭所有悬浮窗
     */
    public void closeAllFloatWindows() {
        // destroy does not change the map, so iterating its key set is allowed here. The map is
        // cleared only after the loop.
        for (String tag : mFloatWindowViewMap.keySet()) {
            FloatWindow.destroy(tag);
        }
        mFloatWindowViewMap.clear();
    }

    /**
     * Sends the object as it is, without the {type, data} wrapper that onCallback adds, because
     * FloatWindowView already puts type, id and tag into it.
     */
    public void onEventCallback(Object obj) {
        if (mEventCallback != null) {
            mEventCallback.invokeAndKeepAlive(obj);
        }
    }

    /**
     * 设置悬浮窗内容控件
     *
     * @param tag    悬浮窗标识
     * @param jsonObject 控件JSON对象
     */
    public void setFloatWindowView(String tag, JSONObject jsonObject) {
        FloatWindowView floatWindowView = mFloatWindowViewMap.get(tag);
        if (floatWindowView != null) {
            floatWindowView.setView(jsonObject);
        }
    }

    /**
     * 设置悬浮窗内容控件列表
     *
     * @param tag       悬浮窗标识
     * @param jsonArray 控件JSON对象
     */
    public void setFloatWindowViews(String tag, JSONArray jsonArray) {
        FloatWindowView floatWindowView = mFloatWindowViewMap.get(tag);
        if (floatWindowView != null) {
            floatWindowView.setViews(jsonArray);
        }
    }

    /**
     * 打开应用
     *
     * @param context 上下文
     */
    public void openApp(Context context) {
        // Starts the app's entry activity by sending an immutable PendingIntent with request code
        // 0. If that intent has been cancelled, the exception is only printed.
        Intent intent = new Intent(context, PandoraEntryActivity.class); // 应用的入口Activity
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        try {
            pendingIntent.send(); // 触发PendingIntent，打开应用
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置悬浮窗属性
     *
     * @param context      上下文
     * @param floatWindowB 悬浮窗
     * @param jsonObject   参数
     */
    private void setFloatWindowConfig(Context context, FloatWindow.B floatWindowB, JSONObject jsonObject) {
        // A null object keeps the defaults from showFloatWindow. For each dimension an absolute dp
        // value takes priority over its ratio form. For example, {"width":200} at density 3.0
        // gives setWidth(600), while {"ratioWidth":{"ratio":0.3}} gives setWidth(0, 0.3f), which
        // is 30% of the screen width.
        if (jsonObject == null) {
            return;
        }
        if (jsonObject.containsKey("width")) {
            floatWindowB.setWidth(dp2px(context, jsonObject.getIntValue("width")));
        } else if (jsonObject.containsKey("ratioWidth")) {
            JSONObject ratioWidthObj = jsonObject.getJSONObject("ratioWidth");
            if (ratioWidthObj != null) {
                floatWindowB.setWidth(JsonUtil.getIntValue(ratioWidthObj, "type", 0),
                        JsonUtil.getFloatValue(ratioWidthObj, "ratio", 0f));
            }
        }
        if (jsonObject.containsKey("height")) {
            floatWindowB.setHeight(dp2px(context, jsonObject.getIntValue("height")));
        } else if (jsonObject.containsKey("ratioHeight")) {
            JSONObject ratioHeightObj = jsonObject.getJSONObject("ratioHeight");
            if (ratioHeightObj != null) {
                // When "type" is absent, ratioHeight defaults to 1 (screen height), while
                // ratioWidth, ratioX and ratioY default to 0 (screen width). A missing "ratio"
                // gives 0.
                floatWindowB.setHeight(JsonUtil.getIntValue(ratioHeightObj, "type", 1),
                        JsonUtil.getFloatValue(ratioHeightObj, "ratio", 0f));
            }
        }
        if (jsonObject.containsKey("x")) {
            floatWindowB.setX(dp2px(context, jsonObject.getIntValue("x")));
        } else if (jsonObject.containsKey("ratioX")) {
            JSONObject ratioXObj = jsonObject.getJSONObject("ratioX");
            if (ratioXObj != null) {
                floatWindowB.setX(JsonUtil.getIntValue(ratioXObj, "type", 0),
                        JsonUtil.getFloatValue(ratioXObj, "ratio", 0f));
            }
        }
        if (jsonObject.containsKey("y")) {
            floatWindowB.setY(dp2px(context, jsonObject.getIntValue("y")));
        } else if (jsonObject.containsKey("ratioY")) {
            JSONObject ratioYObj = jsonObject.getJSONObject("ratioY");
            if (ratioYObj != null) {
                floatWindowB.setY(JsonUtil.getIntValue(ratioYObj, "type", 0),
                        JsonUtil.getFloatValue(ratioYObj, "ratio", 0f));
            }
        }

        // Only keys that are present replace the defaults desktopShow true and moveType 2.
        if (jsonObject.containsKey("desktopShow")) {
            floatWindowB.setDesktopShow(jsonObject.getBooleanValue("desktopShow"));
        }

        if (jsonObject.containsKey("moveType")) {
            floatWindowB.setMoveType(jsonObject.getIntValue("moveType"));
        }
    }

    /**
     * 调用js回调接口
     *
     * @param type     类型
     * @param param    参数
     * @param callback js回调接口
     */
    private void onCallback(String type, Object param, JSCallback callback) {
        if (callback == null) {
            return;
        }
        // Builds {"type": type, "data": param}. The data key is left out when param is null, which
        // is the case for every state event except onPositionUpdate. invokeAndKeepAlive keeps the
        // JS callback usable for later events.
        JSONObject ret = new JSONObject();
        ret.put("type", type);
        if (param != null) {
            ret.put("data", param);
        }
        callback.invokeAndKeepAlive(ret);
    }

    /**
     * Screen size shared by both getters. It is filled on the first call to either getter and then
     * reused, so later calls return that first reading.
     */
    private Point mScreenSize = null;

    /**
     * 获取屏幕宽度
     *
     * @param context 上下文
     * @return 宽度
     */
    public int getScreenWidth(Context context) {
        if (mScreenSize == null) {
            mScreenSize = new Point();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getSize(mScreenSize);
        }
        return mScreenSize.x;
    }

    /**
     * 获取屏幕高度
     *
     * @param context 上下文
     * @return 高度
     */
    public int getScreenHeight(Context context) {
        if (mScreenSize == null) {
            mScreenSize = new Point();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getSize(mScreenSize);
        }
        return mScreenSize.y;
    }


    /**
     * dp 转 px
     *
     * @param context 上下文
     * @param dpValue dp值
     * @return px值
     */
    public int dp2px(Context context, float dpValue) {
        // Multiplies by the display density and truncates toward zero: 10 dp at density 2.75 gives
        // 27.5, which is returned as 27.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    @Override
    public void onPositionUpdate(int x, int y) {
        // Reaches JS as {"type":"onPositionUpdate","data":{"x":x,"y":y}}.
        JSONObject param = new JSONObject();
        param.put("x", x);
        param.put("y", y);
        onCallback("onPositionUpdate", param, mViewStateCallback);
    }

    @Override
    public void onShow() {
        onCallback("onShow", null, mViewStateCallback);
    }

    @Override
    public void onHide() {
        onCallback("onHide", null, mViewStateCallback);
    }

    @Override
    public void onDismiss() {
        onCallback("onDismiss", null, mViewStateCallback);
    }

    @Override
    public void onMoveAnimStart() {
        onCallback("onMoveAnimStart", null, mViewStateCallback);
    }

    @Override
    public void onMoveAnimEnd() {
        onCallback("onMoveAnimEnd", null, mViewStateCallback);
    }

    @Override
    public void onBackToDesktop() {
        onCallback("onBackToDesktop", null, mViewStateCallback);
    }


    /**
     * Permission results go to the permission callback, not to the view-state one.
     */
    @Override
    public void onSuccess() {
        onCallback("onSuccess", null, mPermissionCallback);
    }

    @Override
    public void onFail() {
        onCallback("onFail", null, mPermissionCallback);
    }
}
