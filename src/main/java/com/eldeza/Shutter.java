/*
 * Draws a round shutter button: a translucent gradient ring inset inside the square view, and a
 * centred filled square whose side and corner radius are driven by two 300 ms linear animators.
 * animate(false) shrinks the square from a 48 dp circle (side 48, radius 24) toward a 24 dp square
 * with 4 dp corners. animate(true) plays both animators backwards. Each animator frame writes a
 * field and calls invalidate, so onDraw always paints the current pair.
 */
package com.eldeza;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 拍照按钮
 *
 */
public class Shutter extends View {

    private final String TAG = "Shutter";

    // width, radius in px
    private float mWidth;
    /**
     * mWidth and mRadius hold the current side and corner radius of the inner square in px; the
     * animators write them and onDraw reads them.
     */
    private float mRadius;

    // max/min width, radius in px
    private float mMaxWidth;
    private float mMinWidth;
    private float mMaxRadius;
    private float mMinRadius;
    private boolean mToggle = false;

    private Paint mPainter;
    private Paint mOutlinePainter;
    private int mOutlineWidth;

    private ValueAnimator mSizeAnimator = null;
    private ValueAnimator mRadiusAnimator = null;


    public Shutter(Context context) {
        this(context, null);
    }

    public Shutter(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Shutter(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {

        // All sizes are fixed here in px through dp2px, so a density change after construction is
        // not picked up.
        mOutlineWidth = dp2px(context, 5);
        mMaxWidth = dp2px(context, 48);
        mMinWidth = dp2px(context, 24);
        mMaxRadius = dp2px(context, 24);
        mMinRadius = dp2px(context, 4);

        mWidth = mMaxWidth;
        mRadius = mMaxRadius;
        setToggle(mToggle);

        // The ring's two colours span x = 0 to 70 dp in view coordinates and repeat mirrored
        // beyond that.
        LinearGradient gradient_outline = new LinearGradient(0, 0, dp2px(context, 70), 0,
                Color.parseColor("#5a03c0ab"), Color.parseColor("#5a0ddcbd"), Shader.TileMode.MIRROR);
        // The body gradient spans x = 0 to the starting mWidth (48 dp) and stays fixed; it does
        // not follow later changes to mWidth.
        LinearGradient gradient_body = new LinearGradient(0, 0, mWidth, 0,
                Color.parseColor("#03c0ab"), Color.parseColor("#0ddcbd"), Shader.TileMode.MIRROR);

        mPainter = new Paint();
        mPainter.setAntiAlias(true);
        mPainter.setStyle(Paint.Style.FILL);
        mPainter.setShader(gradient_body);

        mOutlinePainter = new Paint();
        mOutlinePainter.setAntiAlias(true);
        mOutlinePainter.setStyle(Paint.Style.STROKE);
        mOutlinePainter.setStrokeWidth(mOutlineWidth);
        mOutlinePainter.setShader(gradient_outline);

        mSizeAnimator = new ValueAnimator();
        mSizeAnimator.setDuration(300);
        mSizeAnimator.setInterpolator(new LinearInterpolator());
        mSizeAnimator.setFloatValues(mMaxWidth, mMinWidth);
        mSizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float new_value = (float) (animation.getAnimatedValue());
                // A linear animator's last frame equals mMinWidth exactly, and that frame is
                // skipped here, so mWidth stops at the last value above the minimum rather than
                // reaching it.
                if (new_value > mMinWidth) {
                    mWidth = new_value;
                    invalidate();
                }
            }
        });

        mRadiusAnimator = new ValueAnimator();
        mRadiusAnimator.setDuration(300);
        mRadiusAnimator.setInterpolator(new LinearInterpolator());
        mRadiusAnimator.setFloatValues(mMaxRadius, mMinRadius);
        mRadiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float new_value = (float) (animation.getAnimatedValue());
                // Same cut-off as the width listener: mRadius never takes the exact value of
                // mMinRadius.
                if (new_value > mMinRadius) {
                    mRadius = new_value;
                    invalidate();
                }
            }
        });

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure mode is ignored and the smaller offered size wins, so 200 x 150 px gives a
        // 150 x 150 px view.
        int width_size = MeasureSpec.getSize(widthMeasureSpec);
        int height_size = MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(width_size, height_size);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the arc's path, so insetting by half the stroke keeps it inside
        // the view. The halving is integer division, so a 15 px stroke is inset by 7 px.
        RectF bounding = new RectF(mOutlineWidth / 2, mOutlineWidth / 2,
                getWidth() - mOutlineWidth / 2, getHeight() - mOutlineWidth / 2);
        canvas.drawArc(bounding, 0, 360, false, mOutlinePainter);

        float left = (getWidth() - mWidth) / 2;
        // The top offset uses getWidth because onMeasure makes the view square.
        float top = (getWidth() - mWidth) / 2;
        RectF rect = new RectF(left, top, left + mWidth, top + mWidth);
        canvas.drawRoundRect(rect,mRadius, mRadius, mPainter);

        Log.d("Shutter", "width: " + mWidth + " radius: " + mRadius);
    }

    public void setToggle(boolean toggle) {
        mToggle = toggle;
    }

    /**
     * reverse() runs each animator from its current point back to the max values, so it can also
     * interrupt a shrink in progress.
     */
    public void animate(boolean reverse) {
        if (!reverse) {
            mSizeAnimator.start();
            mRadiusAnimator.start();
        } else {
            mSizeAnimator.reverse();
            mRadiusAnimator.reverse();
        }
    }

    public boolean isAnimating(){
        return mSizeAnimator.isRunning() || mRadiusAnimator.isRunning();
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest. At density 2.0, 48 dp gives 96.5, which
        // becomes 96 px; at density 1.5, 5 dp gives 8.0, which becomes 8 px.
        return (int) (dpValue * scale + 0.5f);
    }

}
