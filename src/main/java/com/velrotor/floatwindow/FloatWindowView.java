/*
 * Builds the floating window's content from JSON descriptions. Each control has an "id" and a
 * "type" of text, image or layer; it is created once and updated by later calls with the same id.
 * All created controls, including those nested inside layers, live in one flat map keyed by id.
 * Ids must therefore be unique across the whole window, and clicks are reported by finding the
 * view in that map. Click, long-click and whole-window click events go as JSON through the
 * FloatWindowManager event callback, and each carries this window's tag.
 */
package com.velrotor.floatwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.floatwindow.util.GlideImageUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 悬浮窗视图
 */
public class FloatWindowView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * A single id-to-view map covering every nesting level. setView uses it to decide between
     * create and update, and onClick and onLongClick use it to find the id of a view.
     */
    private Map<String, View> mViewsMap;
    /**
     * Set by the manager right after construction and copied into every event, so JS can tell
     * windows apart.
     */
    private String mFloatWindowTag = null;

    public FloatWindowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mViewsMap = new HashMap<>();
        // Tapping the window background opens the app and reports onClickFloatWindow. This
        // anonymous listener is separate from the class's own onClick, which serves the child
        // controls.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatWindowManager.getInstance().openApp(getContext());
                JSONObject obj = new JSONObject();
                obj.put("type", "onClickFloatWindow");
                obj.put("tag", mFloatWindowTag);
                FloatWindowManager.getInstance().onEventCallback(obj);
            }
        });
    }

    public FloatWindowView(Context context) {
        this(context, null);
    }

    public FloatWindowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onClick(View view) {
        String viewId = null;
        // Finds the id by identity with a linear scan over all registered controls. A view that is
        // not in the map produces no event.
        for (String key : mViewsMap.keySet()) {
            if (view == mViewsMap.get(key)) {
                viewId = key;
                break;
            }
        }
        if (viewId != null) {
            JSONObject obj = new JSONObject();
            obj.put("type", "onClick");
            obj.put("id", viewId);
            obj.put("tag", mFloatWindowTag);
            FloatWindowManager.getInstance().onEventCallback(obj);
        }
    }


    @Override
    public boolean onLongClick(View view) {
        String viewId = null;
        for (String key : mViewsMap.keySet()) {
            if (view == mViewsMap.get(key)) {
                viewId = key;
                break;
            }
        }
        if (viewId != null) {
            JSONObject obj = new JSONObject();
            obj.put("type", "onLongClick");
            obj.put("id", viewId);
            obj.put("tag", mFloatWindowTag);
            FloatWindowManager.getInstance().onEventCallback(obj);
        }
        // Returning false leaves the long press unconsumed, so a view that also has the click
        // listener reports onClick as well when the press is released.
        return false;
    }


    public String getFloatWindowTag() {
        return mFloatWindowTag;
    }

    public void setFloatWindowTag(String floatWindowTag) {
        this.mFloatWindowTag = floatWindowTag;
    }

    /**
     * 设置悬浮窗内容控件
     *
     * @param jsonArray 控件JSON对象列表
     */
    public void setViews(JSONArray jsonArray) {
        // A null or empty array changes nothing, and this call never removes controls that already
        // exist.
        if (jsonArray == null || jsonArray.size() <= 0) {
            return;
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            setView(this, jsonArray.getJSONObject(i));
        }
    }

    /**
     * 设置悬浮窗内容控件
     *
     * @param jsonObject 控件JSON对象
     */
    public void setView(JSONObject jsonObject) {
        setView(this, jsonObject);
    }


    /**
     * 设置悬浮窗内容视图
     *
     * @param parentLayout 父视图
     * @param jsonObject   当前视图对象
     */
    protected void setView(FrameLayout parentLayout, JSONObject jsonObject) {
        // Entries without "id" are skipped. "type" is read only for a new id. For a known id, the
        // class of the stored view decides which setter runs, so a different "type" sent later is
        // ignored.
        if (jsonObject == null || !jsonObject.containsKey("id")) {
            return;
        }
        String id = jsonObject.getString("id");
        if (!mViewsMap.containsKey(id)) {
            // An unknown or missing type creates nothing, and the lookup below then finds no view,
            // so the entry has no effect.
            String type = jsonObject.getString("type");
            if ("text".equalsIgnoreCase(type)) {
                TextView tv = new TextView(getContext());
                tv.setTag(id);
                parentLayout.addView(tv);
                mViewsMap.put(id, tv);
            } else if ("image".equalsIgnoreCase(type)) {
                ImageView imgView = new ImageView(getContext());
                parentLayout.addView(imgView);
                mViewsMap.put(id, imgView);
            } else if ("layer".equalsIgnoreCase(type)) {
                FrameLayout layoutView = new FrameLayout(getContext());
                layoutView.setTag(id);
                parentLayout.addView(layoutView);
                mViewsMap.put(id, layoutView);
            }
        }
        // The parent argument matters only at creation: updating a known id never moves its view
        // into another layer.
        if (mViewsMap.containsKey(id)) {
            View view = mViewsMap.get(id);
            if (view instanceof TextView) {
                setTextView((TextView) view, jsonObject);
            } else if (view instanceof ImageView) {
                setImageView((ImageView) view, jsonObject);
            } else if (view instanceof FrameLayout) {
                setFrameLayout((FrameLayout) view, jsonObject);
            }
        }
    }

    /**
     * 设置文本框
     *
     * @param tv        文本框
     * @param component 文本框JSON对象
     */
    protected void setTextView(TextView tv, JSONObject component) {
        if (tv == null || component == null) {
            return;
        }

        setViewLayoutParams(tv, component);

        // Reset on every update, so a call without "gravity" puts the text back to vertical
        // centring. A "gravity" value further down replaces it.
        tv.setGravity(Gravity.CENTER_VERTICAL);
        if (component.containsKey("text")) {
            if (component.containsKey("html") && component.getBooleanValue("html")) {
                // Markup is parsed only when "html" is true; otherwise it is shown as literal
                // text.
                tv.setText(Html.fromHtml(component.getString("text")));
            } else {
                tv.setText(component.getString("text"));
            }
        }
        if (component.containsKey("textSize")) {
            // setTextSize(float) takes scaled pixels, so 14 means 14 sp.
            tv.setTextSize(component.getFloatValue("textSize"));
        }
        if (component.containsKey("textColor")) {
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException for strings it cannot parse.
            tv.setTextColor(Color.parseColor(component.getString("textColor")));
        }
        if (component.containsKey("textStyle")) {
            tv.setTypeface(convertTypeface(component.getString("textStyle")));
        }
        if (component.containsKey("textAlignment")) {
            tv.setTextAlignment(convertTextAlignment(component.getString("textAlignment")));
        }
        if (component.containsKey("ellipsize")) {
            tv.setEllipsize(convertTruncateAt(component.getString("ellipsize")));
        }
        if (component.containsKey("lines")) {
            tv.setLines(component.getIntValue("lines"));
        }
        if (component.containsKey("minLines")) {
            tv.setMinLines(component.getIntValue("minLines"));
        }
        if (component.containsKey("maxLines")) {
            tv.setMaxLines(component.getIntValue("maxLines"));
        }

        if (component.containsKey("gravity")) {
            // Takes a raw Gravity bit mask, e.g. 17 for CENTER.
            tv.setGravity(component.getIntValue("gravity"));
        }
    }

    /**
     * 设置图片
     *
     * @param imgView   图片框
     * @param component 图片框JSON对象
     */
    protected void setImageView(ImageView imgView, JSONObject component) {

        if (imgView == null || component == null) {
            return;
        }

        setViewLayoutParams(imgView, component);

        if (component.containsKey("src")) {
            String src = component.getString("src");
            // A true "circle" takes priority over "cornerRadius". The radius is converted from dp
            // to px before loading, and when neither key is set the plain loadImage path is used.
            if (component.containsKey("circle") && component.getBooleanValue("circle")) {
                GlideImageUtil.loadCircleImage(getContext(), src, imgView);
            } else if (component.containsKey("cornerRadius")) {
                int radius = dp2px(component.getFloatValue("cornerRadius"));
                GlideImageUtil.loadRoundImage(getContext(), src, imgView, radius);
            } else {
                GlideImageUtil.loadImage(getContext(), src, imgView);
            }
        }

        if (component.containsKey("color")) {
            // Tints the image with the parsed color; the color string follows the same rules as
            // textColor.
            imgView.setColorFilter(Color.parseColor(component.getString("color")));
        }

        if (component.containsKey("imageAlpha")) {
            // Image alpha runs from 0, fully transparent, to 255, opaque.
            imgView.setImageAlpha(component.getIntValue("imageAlpha"));
        }
    }

    /**
     * 设置布局
     *
     * @param layout    布局
     * @param component 布局JSON对象
     */
    protected void setFrameLayout(FrameLayout layout, JSONObject component) {
        if (layout == null || component == null) {
            return;
        }

        setViewLayoutParams(layout, component);

        if (component.containsKey("views")) {
            JSONArray views = component.getJSONArray("views");
            // An empty list returns early. This is the last step, so returning skips nothing.
            if (views == null || views.size() <= 0) {
                return;
            }
            for (int i = 0; i < views.size(); i++) {
                // Children are attached to this layer, but they are registered in the same
                // window-wide map.
                setView(layout, views.getJSONObject(i));
            }
        }
    }

    /**
     * 设置视图属性
     *
     * @param view      视图
     * @param component 视图JSON对象
     */
    protected void setViewLayoutParams(View view, JSONObject component) {

        if (view == null || component == null) {
            return;
        }

        // Relies on the view already being in a FrameLayout, which setView ensures by adding it to
        // its parent before any setter runs. Before that, getLayoutParams would have nothing to
        // cast.
        FrameLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
        if (component.containsKey("width")) {
            // Non-negative sizes are treated as dp and read as float, so fractions are kept: 100
            // at density 2 gives 200 px. Negative values pass through unchanged, so -1 means
            // MATCH_PARENT and -2 means WRAP_CONTENT.
            int width = component.getIntValue("width");
            layoutParams.width = width >= 0 ? dp2px(component.getFloatValue("width")) : width;
        }
        if (component.containsKey("height")) {
            int height = component.getIntValue("height");
            layoutParams.height = height >= 0 ? dp2px(component.getFloatValue("height")) : height;
        }
        if (component.containsKey("layoutGravity")) {
            // Raw Gravity bits for placing the view inside its parent layer, e.g. 85 for
            // BOTTOM|RIGHT.
            layoutParams.gravity = component.getIntValue("layoutGravity");
        }

        if (component.containsKey("marginLeft")) {
            layoutParams.leftMargin = dp2px(component.getFloatValue("marginLeft"));
        }
        if (component.containsKey("marginTop")) {
            layoutParams.topMargin = dp2px(component.getFloatValue("marginTop"));
        }
        if (component.containsKey("marginRight")) {
            layoutParams.rightMargin = dp2px(component.getFloatValue("marginRight"));
        }
        if (component.containsKey("marginBottom")) {
            layoutParams.bottomMargin = dp2px(component.getFloatValue("marginBottom"));
        }
        view.setLayoutParams(layoutParams);

        // Each side that is not given keeps the view's current padding, so a partial update
        // changes only the sides it names.
        int paddingLeft = component.containsKey("paddingLeft") ?
                dp2px(component.getFloatValue("paddingLeft")) : view.getPaddingLeft();
        int paddingTop = component.containsKey("paddingTop") ?
                dp2px(component.getFloatValue("paddingTop")) : view.getPaddingTop();
        int paddingRight = component.containsKey("paddingRight") ?
                dp2px(component.getFloatValue("paddingRight")) : view.getPaddingRight();
        int paddingBottom = component.containsKey("paddingBottom") ?
                dp2px(component.getFloatValue("paddingBottom")) : view.getPaddingBottom();

        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        if (component.containsKey("visible")) {
            // false gives INVISIBLE, not GONE, so the control keeps its space in the layout.
            view.setVisibility(component.getBooleanValue("visible") ? View.VISIBLE : View.INVISIBLE);
        }

        if (component.containsKey("alpha")) {
            view.setAlpha(component.getFloatValue("alpha"));
        }

        if (component.containsKey("backgroundColor")) {
            // Corner radius and border apply only when "backgroundColor" is present, and the
            // border needs both "borderColor" and "borderWidth". Each call builds a new drawable
            // that replaces the previous background.
            GradientDrawable drawable = new GradientDrawable();
            if (component.containsKey("cornerRadius")) {
                drawable.setCornerRadius(dp2px(component.getFloatValue("cornerRadius")));
            }
            if (component.containsKey("borderColor") && component.containsKey("borderWidth")) {
                drawable.setStroke(dp2px(component.getFloatValue("borderWidth")),
                        Color.parseColor(component.getString("borderColor")));
            }
            drawable.setColor(Color.parseColor(component.getString("backgroundColor")));
            view.setBackground(drawable);
        }

        if (component.containsKey("rotation")) {
            // Rotation values are in degrees.
            view.setRotation(component.getFloatValue("rotation"));
        }

        if (component.containsKey("rotationX")) {
            view.setRotationX(component.getFloatValue("rotationX"));
        }

        if (component.containsKey("rotationY")) {
            view.setRotationY(component.getFloatValue("rotationY"));
        }

        if (component.containsKey("clickable")) {
            boolean clickable = component.getBooleanValue("clickable");
            // setOnClickListener makes the view clickable, so the flag is set after it.
            view.setOnClickListener(clickable ? this : null);
            view.setClickable(clickable);
        }
        // Long presses on this view are reported by onLongClick with the view's id.
        if (component.containsKey("longClickable")) {
            boolean longClickable = component.getBooleanValue("longClickable");
            view.setLongClickable(longClickable);
            view.setOnLongClickListener(longClickable ? this: null);
        }

    }


    /**
     * dp 转 px
     *
     * @param dpValue dp值
     * @return px值
     */
    protected int dp2px(float dpValue) {
        // Same density conversion and truncation as FloatWindowManager.dp2px, using this view's
        // resources.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Unknown or null styles fall back to NORMAL.
     */
    protected Typeface convertTypeface(String textStyle) {
        if ("bold".equalsIgnoreCase(textStyle)) {
            return Typeface.defaultFromStyle(Typeface.BOLD);
        } else if ("italic".equalsIgnoreCase(textStyle)) {
            return Typeface.defaultFromStyle(Typeface.ITALIC);
        } else if ("bold_italic".equalsIgnoreCase(textStyle)) {
            return Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
        }
        return Typeface.defaultFromStyle(Typeface.NORMAL);
    }

    /**
     * Anything other than center or right, including null, maps to TEXT_START. right maps to
     * TEXT_END, which follows the text direction.
     */
    protected int convertTextAlignment(String textAlignment) {
        if ("center".equalsIgnoreCase(textAlignment)) {
            return TextView.TEXT_ALIGNMENT_CENTER;
        }
        if ("right".equalsIgnoreCase(textAlignment)) {
            return TextView.TEXT_ALIGNMENT_TEXT_END;
        }
        return TextView.TEXT_ALIGNMENT_TEXT_START;
    }

    /**
     * Unknown or null values truncate at END.
     */
    protected TextUtils.TruncateAt convertTruncateAt(String ellipsize) {
        if ("start".equalsIgnoreCase(ellipsize)) {
            return TextUtils.TruncateAt.START;
        }
        if ("middle".equalsIgnoreCase(ellipsize)) {
            return TextUtils.TruncateAt.MIDDLE;
        }
        if ("marquee".equalsIgnoreCase(ellipsize)) {
            return TextUtils.TruncateAt.MARQUEE;
        }
        return TextUtils.TruncateAt.END;
    }
}
