/*
 * Checks FloatWindowManager's showing and closing of windows, and what the three callbacks hear
 * while that happens. Windows are created through the base class's show and found through its
 * window helper. frame reads a window's width, height, x and y from its WindowManager layout
 * params. Because of that, expected numbers are px at density 2 on a 640 x 940 px screen, mostly
 * twice the JSON values. touch feeds synthetic events straight to a window, and so drives the stub
 * FloatWindow's drag and slide code.
 */
package com.velrotor.floatwindow;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;

public class FloatWindowManagerTest extends FloatWindowTestBase {

    private List<Integer> frame(String tag) {
        // window returns null for an unknown tag, so frame then throws a NullPointerException.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window(tag).getLayoutParams();
        return Arrays.asList(params.width, params.height, params.x, params.y);
    }

    private static void touch(View view, int action, float x, float y) {
        // A freshly obtained event reports the given x and y as its raw coordinates too. The
        // stub's onTouch measures drags from those raw values.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void showFloatWindowShowsAWindowWithTheJsonSizeAndPosition() {
        show("{\"tag\":\"a\",\"width\":100,\"height\":50,\"x\":10,\"y\":20,"
                + "\"views\":[{\"id\":\"t\",\"type\":\"text\",\"text\":\"Hi\"}]}");

        // JSON 100 x 50 at (10, 20) dp becomes 200 x 100 at (20, 40) px.
        assertEquals(Arrays.asList(200, 100, 20, 40), frame("a"));
        assertEquals("Hi", ((TextView) window("a").findViewWithTag("t")).getText().toString());
        // onSuccess comes from the permission callback and onShow from the view-state callback, in
        // that order.
        assertEquals(Arrays.asList("onSuccess", "onShow"), receivedTypes());
    }

    @Test
    public void absoluteSettingsWinOverRatiosAndRatiosTakeSharesOfTheScreen() {
        // The screen is 640 x 940 px.
        show("{\"tag\":\"default\"}");
        show("{\"tag\":\"ratio\",\"ratioWidth\":{\"ratio\":0.25},\"ratioHeight\":{\"ratio\":0.5},"
                + "\"x\":5,\"ratioX\":{\"ratio\":0.5},\"ratioY\":{\"ratio\":0.1}}");

        // With no sizes given, the window is 320 x 320, which is half of the 640 px width. x =
        // (640 - 320) / 2 = 160 centres it, and y = 940 / 4 = 235.
        assertEquals(Arrays.asList(320, 320, 160, 235), frame("default"));
        // Width 0.25 x 640 = 160 and height 0.5 x 940 = 470. The absolute x of 5 dp gives 10 px
        // and beats ratioX, which would give 320.
        assertEquals(Arrays.asList(160, 470, 10, 64), frame("ratio"));
    }

    @Test
    public void aReusedTagOnlyUpdatesTheViewsAndAMissingTagGetsAUuid() {
        show("{\"tag\":\"a\",\"width\":100,\"views\":[{\"id\":\"t\",\"type\":\"text\",\"text\":\"one\"}]}");
        // The same tag again: the window is not rebuilt. Entry t keeps its type and gets new text,
        // and u is added as a second child.
        show("{\"tag\":\"a\",\"width\":50,\"views\":[{\"id\":\"t\",\"text\":\"two\"},{\"id\":\"u\",\"type\":\"text\"}]}");
        // Empty JSON, so the window's tag is generated and returned.
        String tag = show("{}");

        // Still 200, the first call's 100 dp; the width of 50 in the reuse was ignored.
        assertEquals(200, frame("a").get(0).intValue());
        assertEquals(2, window("a").getChildCount());
        assertEquals("two", ((TextView) window("a").findViewWithTag("t")).getText().toString());
        // The round trip equals the tag only when it is a UUID in canonical lower-case form.
        assertEquals(tag, UUID.fromString(tag).toString());
        assertTrue(module.isShowFloatWindow(tag));
        // Two pairs, not three: the reused tag reported nothing a second time.
        assertEquals(Arrays.asList("onSuccess", "onShow", "onSuccess", "onShow"), receivedTypes());
    }

    @Test
    public void closeFloatWindowRemovesOnlyThatWindow() {
        show("{\"tag\":\"a\"}");
        show("{\"tag\":\"b\"}");
        // Drops the events from showing, so only the closing events remain to check.
        received.clear();

        module.closeFloatWindow("a");
        // An unknown tag raises no error and adds no callback, so only one onDismiss arrives.
        module.closeFloatWindow("unknown");

        assertFalse(module.isShowFloatWindow("a"));
        assertNull(window("a"));
        assertTrue(module.isShowFloatWindow("b"));
        assertNotNull(window("b"));
        assertEquals(Arrays.asList("onDismiss"), receivedTypes());
    }

    @Test
    public void closeAllFloatWindowsRemovesEveryWindow() {
        show("{\"tag\":\"a\"}");
        show("{\"tag\":\"b\"}");

        module.closeAllFloatWindows();

        assertFalse(module.isShowFloatWindow("a") || module.isShowFloatWindow("b"));
        assertNull(window("a"));
        assertNull(window("b"));
    }

    @Test
    public void viewStateCallbackHearsWhatHappensToTheWindow() {
        // moveType 3 lets the stub drag the window and then slide it to a side. desktopShow false
        // makes it hide while the app is in the background.
        show("{\"tag\":\"a\",\"width\":100,\"height\":50,\"x\":10,\"y\":20,\"moveType\":3,\"desktopShow\":false}");
        show("{\"tag\":\"b\"}");
        received.clear();

        // Dragged by (40, 20) px, then it slides to the left edge.
        touch(window("a"), MotionEvent.ACTION_DOWN, 5, 5);
        // The move of (40, 20) px exceeds the touch slop, so the window goes from (20, 40) to (60,
        // 60).
        touch(window("a"), MotionEvent.ACTION_MOVE, 45, 25);
        touch(window("a"), MotionEvent.ACTION_UP, 45, 25);
        assertEquals(JSON.parseObject("{\"type\":\"onPositionUpdate\",\"data\":{\"x\":60,\"y\":60}}"), received.get(0));
        // Runs the slide animator. The window's centre, 60 + 200 / 2 = 160, lies left of 640 / 2,
        // so it slides to x = 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(0, 60), frame("a").subList(2, 4));
        // Second to last, because onMoveAnimEnd follows the final position update.
        assertEquals(JSON.parseObject("{\"type\":\"onPositionUpdate\",\"data\":{\"x\":0,\"y\":60}}"),
                received.get(received.size() - 2));

        // Stopping the activity backgrounds both windows. Window a is hidden (GONE, onHide), and
        // the onBackToDesktop in the list below is window b's report.
        controller.pause().stop();
        assertEquals(View.GONE, window("a").getVisibility());
        // Resuming makes a visible again with onShow; b sends nothing because it was never hidden.
        controller.start().resume();
        module.closeFloatWindow("a");

        List<String> types = new ArrayList<>();
        // Collapses repeated neighbours, because the animator sends one onPositionUpdate per frame
        // and their count depends on timing.
        for (String type : receivedTypes()) {
            if (types.isEmpty() || !types.get(types.size() - 1).equals(type)) {
                types.add(type);
            }
        }
        assertEquals(Arrays.asList("onPositionUpdate", "onMoveAnimStart", "onPositionUpdate", "onMoveAnimEnd",
                "onHide", "onBackToDesktop", "onShow", "onDismiss"), types);
        assertEquals(View.VISIBLE, window("b").getVisibility());
    }

    @Test
    public void permissionCallbackHearsWhetherTheWindowMayShow() {
        // With the permission refused, show reports onFail and adds no window.
        ShadowSettings.setCanDrawOverlays(false);
        show("{\"tag\":\"a\"}");
        ShadowSettings.setCanDrawOverlays(true);
        show("{\"tag\":\"b\"}");

        assertEquals(Arrays.asList("onFail", "onSuccess", "onShow"), receivedTypes());
        assertNull(window("a"));
        assertNotNull(window("b"));
    }

    @Test
    public void eventCallbackHearsTapsOnTheWindowAndItsViews() {
        // Three 10 dp (20 px) views: one clickable, one long-clickable and one explicitly not
        // clickable.
        show("{\"tag\":\"a\",\"views\":[{\"id\":\"c\",\"type\":\"text\",\"width\":10,\"height\":10,\"clickable\":true},"
                + "{\"id\":\"l\",\"type\":\"text\",\"width\":10,\"height\":10,\"longClickable\":true},"
                + "{\"id\":\"n\",\"type\":\"text\",\"width\":10,\"height\":10,\"clickable\":false}]}");
        // Lets main-looper work posted during show run before the record is cleared.
        shadowOf(getMainLooper()).idle();
        received.clear();

        window("a").findViewWithTag("c").performClick();
        window("a").findViewWithTag("l").performLongClick();
        window("a").findViewWithTag("n").performClick();
        // A tap at (100, 100) px with no move in between is not a drag, so the stub leaves it
        // uncancelled and it reaches the window itself.
        touch(window("a"), MotionEvent.ACTION_DOWN, 100, 100);
        touch(window("a"), MotionEvent.ACTION_UP, 100, 100);
        shadowOf(getMainLooper()).idle();

        // Compares whole payloads, including the view id and window tag. The non-clickable view
        // contributed nothing.
        assertEquals(JSON.parseArray("[{\"type\":\"onClick\",\"id\":\"c\",\"tag\":\"a\"},"
                + "{\"type\":\"onLongClick\",\"id\":\"l\",\"tag\":\"a\"},"
                + "{\"type\":\"onClickFloatWindow\",\"tag\":\"a\"}]"), received);
    }
}
