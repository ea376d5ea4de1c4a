// Small working replacement for the FloatWindow library, which no registry here serves: only the members that
// FloatWindowManager calls. A built window is an overlay window over other apps, found again by its tag.
package com.yhao.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class FloatWindow implements View.OnTouchListener, Application.ActivityLifecycleCallbacks {

    private static final Map<String, FloatWindow> sWindows = new HashMap<>();

    private final B mB;
    private final Application mApplication;
    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mParams;
    private boolean mAdded;
    private boolean mBackground;
    private Activity mResumedActivity;
    private float mDownX;
    private float mDownY;
    private int mStartX;
    private int mStartY;
    private boolean mDragging;

    public static B with(Context context) {
        return new B(context);
    }

    public static FloatWindow get(String tag) {
        return sWindows.get(tag);
    }

    public static void destroy(String tag) {
        FloatWindow window = sWindows.remove(tag);
        if (window != null) {
            window.dismiss();
        }
    }

    private FloatWindow(B b) {
        mB = b;
        mApplication = (Application) b.mContext.getApplicationContext();
        mWindowManager = (WindowManager) b.mContext.getSystemService(Context.WINDOW_SERVICE);
        mParams = new WindowManager.LayoutParams(b.mWidth, b.mHeight, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
        mParams.gravity = Gravity.START | Gravity.TOP;
        mParams.x = b.mX;
        mParams.y = b.mY;
        b.mView.setOnTouchListener(this);
    }

    /**
     * Adds the window when the app may draw over other apps; otherwise reports the failure and shows nothing.
     */
    public void show() {
        if (!Settings.canDrawOverlays(mB.mContext)) {
            mB.mPermissionListener.onFail();
            return;
        }
        mB.mPermissionListener.onSuccess();
        mWindowManager.addView(mB.mView, mParams);
        mApplication.registerActivityLifecycleCallbacks(this);
        mAdded = true;
        mB.mViewStateListener.onShow();
    }

    private void dismiss() {
        if (mAdded) {
            mApplication.unregisterActivityLifecycleCallbacks(this);
            mWindowManager.removeView(mB.mView);
        }
        mB.mViewStateListener.onDismiss();
    }

    private void moveTo(int x, int y) {
        mParams.x = x;
        mParams.y = y;
        mWindowManager.updateViewLayout(mB.mView, mParams);
        mB.mViewStateListener.onPositionUpdate(x, y);
    }

    /**
     * Slides the window to the nearer side edge of the screen.
     */
    private void slideToSide() {
        int screenWidth = mB.mContext.getResources().getDisplayMetrics().widthPixels;
        int endX = mParams.x + mParams.width / 2 < screenWidth / 2 ? 0 : screenWidth - mParams.width;
        ValueAnimator animator = ValueAnimator.ofInt(mParams.x, endX);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((int) animation.getAnimatedValue(), mParams.y);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mB.mViewStateListener.onMoveAnimStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mB.mViewStateListener.onMoveAnimEnd();
            }
        });
        animator.start();
    }

    /**
     * Drags the window with moveType 2 or more, then slides it to a side with 3 or more. A drag is turned
     * into a cancel for the view, so that only a tap reaches its click listener.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mStartX = mParams.x;
                mStartY = mParams.y;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownX;
                float dy = event.getRawY() - mDownY;
                int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                if (mB.mMoveType >= 2 && (mDragging || Math.hypot(dx, dy) > touchSlop)) {
                    mDragging = true;
                    moveTo(mStartX + (int) dx, mStartY + (int) dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    if (mB.mMoveType >= 3) {
                        slideToSide();
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mResumedActivity = activity;
        if (mBackground) {
            mBackground = false;
            if (!mB.mDesktopShow) {
                mB.mView.setVisibility(View.VISIBLE);
                mB.mViewStateListener.onShow();
            }
        }
    }

    /**
     * The app goes to the background when the activity last resumed (or, before any, the one that showed the
     * window) stops.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (mResumedActivity != null && mResumedActivity != activity) {
            return;
        }
        mBackground = true;
        if (mB.mDesktopShow) {
            mB.mViewStateListener.onBackToDesktop();
        } else {
            mB.mView.setVisibility(View.GONE);
            mB.mViewStateListener.onHide();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (mResumedActivity == activity) {
            mResumedActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public static class B {

        private final Context mContext;
        private View mView;
        private int mWidth;
        private int mHeight;
        private int mX;
        private int mY;
        private boolean mDesktopShow;
        private int mMoveType;
        private ViewStateListener mViewStateListener;
        private PermissionListener mPermissionListener;
        private String mTag;

        private B(Context context) {
            mContext = context;
        }

        /**
         * A share of the screen: type 0 of its width, 1 of its height.
         */
        private int ofScreen(int type, float ratio) {
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            return (int) ((type == 0 ? metrics.widthPixels : metrics.heightPixels) * ratio);
        }

        public B setView(View view) {
            mView = view;
            return this;
        }

        public B setWidth(int width) {
            mWidth = width;
            return this;
        }

        public B setWidth(int type, float ratio) {
            return setWidth(ofScreen(type, ratio));
        }

        public B setHeight(int height) {
            mHeight = height;
            return this;
        }

        public B setHeight(int type, float ratio) {
            return setHeight(ofScreen(type, ratio));
        }

        public B setX(int x) {
            mX = x;
            return this;
        }

        public B setX(int type, float ratio) {
            return setX(ofScreen(type, ratio));
        }

        public B setY(int y) {
            mY = y;
            return this;
        }

        public B setY(int type, float ratio) {
            return setY(ofScreen(type, ratio));
        }

        public B setDesktopShow(boolean desktopShow) {
            mDesktopShow = desktopShow;
            return this;
        }

        public B setMoveType(int moveType) {
            mMoveType = moveType;
            return this;
        }

        public B setViewStateListener(ViewStateListener listener) {
            mViewStateListener = listener;
            return this;
        }

        public B setPermissionListener(PermissionListener listener) {
            mPermissionListener = listener;
            return this;
        }

        public B setTag(String tag) {
            mTag = tag;
            return this;
        }

        public void build() {
            // Building with a tag already in the map replaces the earlier entry in this stub,
            // whereas the FloatWindow library throws an IllegalArgumentException for a tag that
            // has already been added.
            sWindows.put(mTag, new FloatWindow(this));
        }
    }
}
