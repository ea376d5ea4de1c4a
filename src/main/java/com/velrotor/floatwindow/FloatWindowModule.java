/*
 * Exposes the floating-window manager to uni-app JavaScript. Each annotated method forwards its
 * arguments to the FloatWindowManager singleton and supplies the SDK instance's context where one
 * is needed. Only showFloatWindow is gated by CheckUtil.enable; the close, query and content
 * methods run whatever the flag says.
 */
package com.velrotor.floatwindow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.floatwindow.util.CheckUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 悬浮窗模块
 */
public class FloatWindowModule extends UniModule {

    /**
     * 设置悬浮窗状态回调接口
     *
     * @param callback 悬浮窗状态回调接口
     */
    @UniJSMethod
    public void setViewStateCallback(UniJSCallback callback) {
        // Registering replaces any earlier state callback, because the manager keeps one callback
        // of each kind.
        FloatWindowManager.getInstance().setViewStateCallback(callback);
    }

    /**
     * 设置悬浮窗权限回调接口
     *
     * @param callback 悬浮窗权限回调接口
     */
    @UniJSMethod
    public void setPermissionCallback(UniJSCallback callback) {
        FloatWindowManager.getInstance().setPermissionCallback(callback);
    }

    /**
     * 设置悬浮窗事件回调接口
     *
     * @param callback 悬浮窗事件回调接口
     */
    @UniJSMethod
    public void setEventCallback(UniJSCallback callback) {
        FloatWindowManager.getInstance().setEventCallback(callback);
    }

    /**
     * 打开应用
     */
    @UniJSMethod
    public void openApp() {
        FloatWindowManager.getInstance().openApp(this.mUniSDKInstance.getContext());
    }

    /**
     * 显示悬浮窗
     *
     * @param jsonObject 参数{width：宽度，height：高度，x：x轴位置，y：y轴位置
     *                   ， moveType: 移动的方式，desktopShow：当应用进入后台的时候，是否继续显示}
     */
    @UniJSMethod
    public void showFloatWindow(JSONObject jsonObject) {
        // While the flag is false the call returns without a result, and no window or tag is
        // created.
        if (!CheckUtil.enable) {
            return;
        }
        // The tag returned by the manager is not passed back to JS, so a caller that wants to
        // close or update this window later should supply "tag" itself.
        FloatWindowManager.getInstance().showFloatWindow(this.mUniSDKInstance.getContext(), jsonObject);
    }

    /**
     * 关闭悬浮窗
     *
     * @param tag 悬浮窗标识
     */
    @UniJSMethod
    public void closeFloatWindow(String tag) {
        FloatWindowManager.getInstance().closeFloatWindow(tag);
    }

    /**
     * 关闭所有悬浮窗
     */
    @UniJSMethod
    public void closeAllFloatWindows() {
        FloatWindowManager.getInstance().closeAllFloatWindows();
    }

    /**
     * 是否显示悬浮窗
     *
     * @param tag 悬浮窗标识
     * @return 存在true，否则false
     */
    @UniJSMethod(uiThread = false)
    public boolean isShowFloatWindow(String tag) {
        // Marked uiThread = false so it runs on the calling JS thread and returns its boolean
        // synchronously.
        return FloatWindowManager.getInstance().isShowFloatWindow(tag);
    }

    /**
     * 设置悬浮窗内容控件
     *
     * @param tag      悬浮窗标识
     * @param jsonObj 控件JSON对象
     */
    @UniJSMethod
    public void setFloatWindowView(String tag, JSONObject jsonObj) {
        FloatWindowManager.getInstance().setFloatWindowView(tag, jsonObj);
    }

    /**
     * 设置悬浮窗内容控件列表
     *
     * @param tag       悬浮窗标识
     * @param jsonArray 控件JSON对象
     */
    @UniJSMethod
    public void setFloatWindowViews(String tag, JSONArray jsonArray) {
        FloatWindowManager.getInstance().setFloatWindowViews(tag, jsonArray);
    }
}
