/*
 * Hooks application start-up to run CheckUtil's check and keep its outcome in the static
 * CheckUtil.enable flag, which FloatWindowModule reads before it shows any window.
 */
package com.velrotor.floatwindow;

import android.app.Application;

import com.velrotor.floatwindow.util.CheckUtil;

import io.dcloud.feature.uniapp.UniAppHookProxy;

/**
 * 通过UniAppHookProxy接口回调Application的生命周期
 */
public class FloatWindowAppProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application) {
        // The flag stays true from here until the listener runs and overwrites it with the
        // reported success value.
        CheckUtil.enable = true;
        CheckUtil.getInstance().check(application, new CheckUtil.OnResultListener() {
            @Override
            public void onResult(boolean success, String message) {
                CheckUtil.enable = success;
            }
        });
    }

    @Override
    public void onSubProcessCreate(Application application) {

    }
}
