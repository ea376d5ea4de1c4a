/*
 * Shared fixture for the window tests. Before each test it grants overlay permission and runs an
 * entry activity to resumed. It also binds a module to that activity and points all three of the
 * module's callbacks at one recorder. Windows are kept by the singleton manager and the stub's
 * static tag map, not per test. That is why tearDown closes every window, so none leaks into the
 * next test. show, window and receivedTypes are the helpers the subclasses build their checks on.
 */
package com.velrotor.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The page's side of the plug-in: an entry activity, a module over it whose three callbacks record what they
 * receive, and "display over other apps" granted. Density 2, so dp and px differ.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public abstract class FloatWindowTestBase {

    /**
     * Every callback payload, cast to JSONObject, in the order it arrived.
     */
    protected final List<JSONObject> received = new ArrayList<>();
    /**
     * The process-wide singleton, so state left here would carry into later tests.
     */
    protected final FloatWindowManager manager = FloatWindowManager.getInstance();
    protected final FloatWindowModule module = new FloatWindowModule();
    /**
     * Kept so tests can drive the activity's lifecycle, such as pause, stop, start and resume.
     */
    protected ActivityController<PandoraEntryActivity> controller;
    protected Activity activity;

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        activity = controller.get();
        // Binds the module to the activity, as HostExample does for the modules it creates.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // One recorder for all three callbacks. A payload that is not a JSONObject throws a
        // ClassCastException here.
        UniJSCallback record = data -> received.add((JSONObject) data);
        module.setViewStateCallback(record);
        module.setPermissionCallback(record);
        module.setEventCallback(record);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, because JUnit calls @After methods regardless.
        manager.closeAllFloatWindows();
    }

    protected String show(String json) {
        return manager.showFloatWindow(activity, JSON.parseObject(json));
    }

    /**
     * The window on screen with this tag, or null.
     */
    protected FloatWindowView window(String tag) {
        // The shadow lists every view added through this WindowManager, so a closed window no
        // longer appears.
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            // Matches only FloatWindowView instances; a null tag throws, since equals is called on
            // it.
            if (view instanceof FloatWindowView && tag.equals(((FloatWindowView) view).getFloatWindowTag())) {
                return (FloatWindowView) view;
            }
        }
        return null;
    }

    protected List<String> receivedTypes() {
        List<String> types = new ArrayList<>();
        for (JSONObject event : received) {
            // An event without a "type" key contributes null.
            types.add(event.getString("type"));
        }
        return types;
    }
}
