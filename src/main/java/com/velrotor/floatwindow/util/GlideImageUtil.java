/*
 * Loads a network address or file path into an ImageView through Glide, in one of three forms. The
 * image can be shown plain, with rounded corners of a given pixel radius, or cropped to a centred
 * circle. Both shaped forms pass through RoundTransformation, where the radius value CIRCLE (-1)
 * selects the circle. getId includes the radius, so Glide keeps results of different radii apart
 * in its cache.
 */
package com.velrotor.floatwindow.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide图片加载工具类，src为网络地址或文件路径
 */
public class GlideImageUtil {

    /**
     * 圆形的圆角半径
     */
    private static final int CIRCLE = -1;

    /**
     * 加载图片
     */
    public static void loadImage(Context context, String src, ImageView imageView) {
        Glide.with(context).load(src).into(imageView);
    }

    /**
     * 加载圆形图片
     */
    public static void loadCircleImage(Context context, String src, ImageView imageView) {
        // Passes CIRCLE as the radius; RoundTransformation turns that into a square crop with
        // half-side corners.
        Glide.with(context).load(src).bitmapTransform(new RoundTransformation(context, CIRCLE)).into(imageView);
    }

    /**
     * 加载圆角图片
     *
     * @param radius 圆角半径（px）
     */
    public static void loadRoundImage(Context context, String src, ImageView imageView, int radius) {
        // A radius of 0 leaves square corners. A radius of -1 equals CIRCLE and therefore draws a
        // circle here too.
        Glide.with(context).load(src).bitmapTransform(new RoundTransformation(context, radius)).into(imageView);
    }

    /**
     * 圆角变换，半径为CIRCLE时居中裁剪为圆形
     */
    private static class RoundTransformation extends BitmapTransformation {

        /**
         * A corner radius in px, or CIRCLE.
         */
        private final int mRadius;

        RoundTransformation(Context context, int radius) {
            super(context);
            mRadius = radius;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            int width = toTransform.getWidth();
            int height = toTransform.getHeight();
            float radius = mRadius;
            if (mRadius == CIRCLE) {
                // Example: a 16 x 10 source becomes a 10 x 10 square with radius 5, which makes
                // the rounded rectangle a full circle.
                width = height = Math.min(width, height);
                radius = width / 2f;
            }
            BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // Centres the source in the output: for 16 x 10 into 10 x 10 the shift is ((10 - 16) /
            // 2, 0) = (-3, 0), cutting 3 px from each side. Without the circle crop, width and
            // height are unchanged and the shift is (0, 0).
            matrix.setTranslate((width - toTransform.getWidth()) / 2f, (height - toTransform.getHeight()) / 2f);
            shader.setLocalMatrix(matrix);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(shader);
            // ARGB_8888 keeps an alpha channel, so pixels outside the rounded shape stay fully
            // transparent.
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(result).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
            return result;
        }

        @Override
        public String getId() {
            // For example, radius 8 gives
            // "com.velrotor.floatwindow.util.GlideImageUtil$RoundTransformation8", and the circle
            // gives the same name ending in -1.
            return RoundTransformation.class.getName() + mRadius;
        }
    }
}
