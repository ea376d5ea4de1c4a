/*
 * Covers FloatWindowModule behaviour outside window layout. The licence gate is tested through
 * FloatWindowAppProxy and CheckUtil.enable, and openApp's started intent and PendingIntent are
 * checked. Two WeChat entry activities must be declared, exported and finish on their own. The
 * manager's dp and screen-size helpers are also checked.
 */
package com.velrotor.floatwindow;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.alibaba.fastjson.JSON;
import com.velrotor.floatwindow.util.CheckUtil;

import io.dcloud.PandoraEntryActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FloatWindowModuleTest extends FloatWindowTestBase {

    @Test
    public void theLicenceCheckAllowsShowFloatWindowUntilItsRefusalLands() throws Exception {
        // The assertion just below requires showFloatWindow to work straight after onCreate,
        // before any answer from the licence server has arrived.
        new FloatWindowAppProxy().onCreate(activity.getApplication());
        module.showFloatWindow(JSON.parseObject("{\"tag\":\"before\"}"));
        assertTrue(module.isShowFloatWindow("before"));

        // The manifest points the check at this machine, where nothing grants a licence.
        for (int i = 0; i < 200 && CheckUtil.enable; i++) {
            Thread.sleep(50);
            // CheckUtil posts its result to the main looper. Under Robolectric, posted tasks run
            // only when the looper is idled.
            shadowOf(getMainLooper()).idle();
        }
        module.showFloatWindow(JSON.parseObject("{\"tag\":\"after\"}"));

        assertFalse(CheckUtil.enable);
        // Once the refusal has landed, showFloatWindow adds no window.
        assertFalse(module.isShowFloatWindow("after"));
    }

    @Test
    public void openAppStartsTheEntryActivity() {
        module.openApp();

        // The shadow application records each started intent; this takes the first one.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(PandoraEntryActivity.class.getName(), started.getComponent().getClassName());
        // Targeting Android 12+ requires a mutability flag on every PendingIntent.
        PendingIntent sent = PendingIntent.getActivity(activity, 0, started,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertTrue(sent != null && shadowOf(sent).isImmutable());
    }

    @Test
    public void weChatStartsItsExportedActivitiesByTheirExactNames() throws Exception {
        for (String name : Arrays.asList("yan.mai.sui.ho.wxapi.WXEntryActivity",
                "yan.mai.sui.ho.wxapi.WXPayEntryActivity")) {
            Intent intent = new Intent().setComponent(new ComponentName("yan.mai.sui.ho", name));
            // resolveActivity gives null for a class missing from the manifest, and the test then
            // fails with a NullPointerException.
            ActivityInfo info = activity.getPackageManager().resolveActivity(intent, 0).activityInfo;
            Activity started = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                    .setup().get();

            assertTrue(info.exported);
            // Each activity has finished itself by the end of setup.
            assertTrue(started.isFinishing());
        }
    }

    @Test
    public void helpersConvertDpAndMeasureTheScreen() {
        // Density 2 on a 320 x 470 dp screen; the cast truncates 21.5 px.
        assertEquals(Arrays.asList(21, 640, 940), Arrays.asList(manager.dp2px(activity, 10.75f),
                manager.getScreenWidth(activity), manager.getScreenHeight(activity)));
    }
}
