/*
 * Checks how JSON view descriptions become child views of a float window. setFloatWindowView
 * handles one entry and its later updates, and setFloatWindowViews handles lists of images and
 * nested layers. The tests also cover dp conversion of sizes and the rules on type and id. Every
 * dp value is doubled at density 2, so the px values expected here are mostly twice the JSON
 * numbers.
 */
package com.velrotor.floatwindow;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class FloatWindowViewTest extends FloatWindowTestBase {

    @Test
    public void setFloatWindowViewAddsAndUpdatesATextView() {
        show("{\"tag\":\"a\"}");
        // Creates t with nearly every text, layout and background property set.
        module.setFloatWindowView("a", JSON.parseObject("{\"id\":\"t\",\"type\":\"text\",\"text\":\"<b>Hi</b>\","
                + "\"html\":true,\"textSize\":12,\"textColor\":\"#FF0000\",\"textStyle\":\"bold\","
                + "\"textAlignment\":\"center\",\"ellipsize\":\"middle\",\"lines\":1,\"maxLines\":3,\"gravity\":17,"
                + "\"marginLeft\":4,\"paddingTop\":3,\"layoutGravity\":80,\"visible\":false,\"alpha\":0.5,"
                + "\"rotation\":45,\"backgroundColor\":\"#00FF00\",\"cornerRadius\":2,"
                + "\"borderColor\":\"#0000FF\",\"borderWidth\":1}"));
        // Same id, so t is updated in place. The later assertions show that most earlier
        // properties survive an update that leaves them out.
        module.setFloatWindowView("a", JSON.parseObject("{\"id\":\"t\",\"text\":\"Bye\",\"minLines\":2}"));
        shadowOf(getMainLooper()).idle();

        TextView text = window("a").findViewWithTag("t");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) text.getLayoutParams();
        GradientDrawable background = (GradientDrawable) text.getBackground();
        assertEquals("Bye", text.getText().toString());
        // textSize 12 becomes 24 px at density 2; alpha and rotation keep their JSON values.
        assertEquals(Arrays.asList(24f, 0.5f, 45f), Arrays.asList(text.getTextSize(), text.getAlpha(), text.getRotation()));
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertEquals(Typeface.BOLD, text.getTypeface().getStyle());
        assertEquals(View.TEXT_ALIGNMENT_CENTER, text.getTextAlignment());
        assertEquals(TextUtils.TruncateAt.MIDDLE, text.getEllipsize());
        // The minimum of 2 comes from the update, and the maximum of 3 survives from the first
        // call.
        assertEquals(Arrays.asList(2, 3), Arrays.asList(text.getMinLines(), text.getMaxLines()));
        // An update without "gravity" goes back to centre-vertical.
        assertEquals(Gravity.START | Gravity.CENTER_VERTICAL, text.getGravity());
        // marginLeft 4 gives 8 px, layoutGravity 80 is Gravity.BOTTOM unchanged, and paddingTop 3
        // gives 6 px.
        assertEquals(Arrays.asList(8, 80, 6), Arrays.asList(params.leftMargin, params.gravity, text.getPaddingTop()));
        // visible false gives INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, text.getVisibility());
        assertEquals(Color.GREEN, background.getColor().getDefaultColor());
        // cornerRadius 2 dp gives 4 px.
        assertEquals(4f, background.getCornerRadius(), 0f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setFloatWindowViewsLoadsImagesPlainRoundAndCircleAndNestsLayers() throws Exception {
        show("{\"tag\":\"a\"}");
        // The src is a file path relative to the working directory, and each image is 16 dp, which
        // is 32 px.
        String image = "\"type\":\"image\",\"src\":\"example/placeholder.png\",\"width\":16,\"height\":16";
        // The circle entry sets both circle and cornerRadius. The later pixel check at (3, 3)
        // shows the circle shape won.
        module.setFloatWindowViews("a", JSON.parseArray("[{\"id\":\"plain\"," + image + ",\"imageAlpha\":128},"
                + "{\"id\":\"circle\"," + image + ",\"circle\":true,\"cornerRadius\":2},"
                + "{\"id\":\"round\"," + image + ",\"cornerRadius\":2},"
                + "{\"id\":\"layer\",\"type\":\"layer\",\"views\":[{\"id\":\"inner\",\"type\":\"text\"}]}]"));

        FloatWindowView window = window("a");
        ImageView plain = (ImageView) window.getChildAt(0);
        ImageView circle = (ImageView) window.getChildAt(1);
        ImageView round = (ImageView) window.getChildAt(2);
        // Glide loads in the background. The loop waits up to 100 x 50 ms = 5 s, idling the main
        // looper so Glide's posted results reach the views.
        for (int i = 0; i < 100 && (plain.getDrawable() == null || circle.getDrawable() == null
                || round.getDrawable() == null); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        Bitmap plainBitmap = ((GlideBitmapDrawable) plain.getDrawable().getCurrent()).getBitmap();
        Bitmap circleBitmap = ((GlideBitmapDrawable) circle.getDrawable().getCurrent()).getBitmap();
        Bitmap roundBitmap = ((GlideBitmapDrawable) round.getDrawable().getCurrent()).getBitmap();
        // The corner is cut off by the rounded corners (4 px) and more so by the circle.
        assertEquals(Arrays.asList(255, 0, 0), Arrays.asList(Color.alpha(plainBitmap.getPixel(0, 0)),
                Color.alpha(circleBitmap.getPixel(0, 0)), Color.alpha(roundBitmap.getPixel(0, 0))));
        // Pixel (3, 3) is only 0.71 px from (4, 4), inside the rounded corner, but still outside
        // the circle.
        assertEquals(Arrays.asList(0, 255), Arrays.asList(Color.alpha(circleBitmap.getPixel(3, 3)),
                Color.alpha(roundBitmap.getPixel(3, 3))));
        assertEquals(128, plain.getImageAlpha());
        ViewGroup layer = window.findViewWithTag("layer");
        // The layer's own views entry builds its children inside it, not in the window.
        assertSame(layer, window.findViewWithTag("inner").getParent());
    }

    @Test
    public void sizesAreDpWhileNegativeSizesPassThrough() {
        // 50.5 dp becomes 101 px and 0 stays 0. -1 and -2 pass through unconverted as MATCH_PARENT
        // and WRAP_CONTENT.
        show("{\"tag\":\"a\",\"views\":[{\"id\":\"dp\",\"type\":\"text\",\"width\":50.5,\"height\":0},"
                + "{\"id\":\"negative\",\"type\":\"text\",\"width\":-1,\"height\":-2}]}");

        ViewGroup.LayoutParams dp = window("a").findViewWithTag("dp").getLayoutParams();
        ViewGroup.LayoutParams negative = window("a").findViewWithTag("negative").getLayoutParams();
        assertEquals(Arrays.asList(101, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                Arrays.asList(dp.width, dp.height, negative.width, negative.height));
    }

    @Test
    public void typeIsReadOnlyForANewIdAndEntriesWithAnUnknownTypeOrNoIdAddNothing() {
        // In order: t is added as text; the second t updates it (its image type ignored) to "two".
        // The unknown type video adds nothing, so the later v update finds no view. The entry
        // without an id is skipped, leaving one child.
        show("{\"tag\":\"a\",\"views\":[{\"id\":\"t\",\"type\":\"text\",\"text\":\"one\"},"
                + "{\"id\":\"t\",\"type\":\"image\",\"text\":\"two\"},"
                + "{\"id\":\"v\",\"type\":\"video\"},{\"id\":\"v\",\"text\":\"later\"},"
                + "{\"type\":\"text\",\"text\":\"no id\"}]}");

        FloatWindowView window = window("a");
        assertEquals(1, window.getChildCount());
        assertEquals("two", ((TextView) window.getChildAt(0)).getText().toString());
        assertNotNull(window.findViewWithTag("t"));
    }
}
