/*
 * Draws a horizontal bar whose value, mProgress in -1..1, changes only when the user drags the
 * thumb. The thumb's x and the bar's centre come from the view's width and line padding, and
 * onDraw paints the lines and circles from those. onTouchEvent turns the finger's x back into a
 * clamped progress and reports down, move and up to the listener. Setters that change a size
 * request a new layout because the measured height depends on them; colour setters only redraw.
 */
package com.lj.ljshell.CustomWidget.CenterSeek;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The bar of CenterSeekBar: a background line, the front line from the centre point to the thumb,
 * the centre point and the round thumb. The progress runs from -1 (left end) to 1 (right end),
 * 0 at the centre.
 */
public class CenterSeekProgress extends View {
    public class Position {
        private float mX;

        Position(float x) {
            mX = x;
        }

        public float getX() {
            return mX;
        }
    }

    /**
     * Told when a drag starts, moves and ends; a touch away from the thumb tells it nothing.
     */
    private CenterSeekInterface mListener;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mBackgroundLineColor = Color.GRAY;
    private int mBackgroundLineWidth = 1;
    private int mFrontLineColor = Color.GREEN;
    private int mFrontLineWidth = 1;
    /**
     * Inset of both ends of the line. It narrows the thumb's travel but not the measured height,
     * so its setter only redraws.
     */
    private int mLinePadding = 0;
    private int mCenterPointFillColor = Color.BLUE;
    private int mCenterPointRadius = 1;
    private int mIndicatorBorderColor = Color.BLUE;
    private int mIndicatorBorderWidth = 1;
    private int mIndicatorFillColor = Color.WHITE;
    private int mIndicatorRadius = 1;

    private float mProgress = 0;
    private boolean mDragging = false;
    /**
     * Thumb x minus finger x at touch down, so the thumb does not jump to the finger.
     */
    private float mTouchOffset = 0;

    public CenterSeekProgress(Context context, CenterSeekInterface listener) {
        super(context);
        mListener = listener;
    }

    public void setBackgroundLineColor(int color) {
        mBackgroundLineColor = color;
        invalidate();
    }

    public void setBackgroundLineWidth(int width) {
        mBackgroundLineWidth = width;
        requestLayout();
    }

    public void setFrontLineColor(int color) {
        mFrontLineColor = color;
        invalidate();
    }

    public void setFrontLineWidth(int width) {
        mFrontLineWidth = width;
        requestLayout();
    }

    public void setLinePadding(int padding) {
        mLinePadding = padding;
        invalidate();
    }

    public void setCenterPointFillColor(int color) {
        mCenterPointFillColor = color;
        invalidate();
    }

    public void setCenterPointRadius(int radius) {
        mCenterPointRadius = radius;
        requestLayout();
    }

    public void setIndicatorBorderColor(int color) {
        mIndicatorBorderColor = color;
        invalidate();
    }

    public void setIndicatorBorderWidth(int width) {
        mIndicatorBorderWidth = width;
        requestLayout();
    }

    public void setIndicatorFillColor(int color) {
        mIndicatorFillColor = color;
        invalidate();
    }

    public void setIndicatorRadius(int radius) {
        mIndicatorRadius = radius;
        requestLayout();
    }

    public float getProgress() {
        return mProgress;
    }

    /**
     * The thumb's centre along the bar (its x) in this view's coordinates.
     */
    public Position getIndicatorPosition() {
        // Example: width 200, padding 20 gives centre 100 and half length 80; progress 0.5 puts
        // the thumb at 140.
        return new Position(_getCenterX() + mProgress * _getHalfLength());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As wide as the parent allows, as high as the tallest part of the bar.
        int nHeight = 2 * Math.max(Math.max(mIndicatorRadius + mIndicatorBorderWidth, mCenterPointRadius),
                Math.max(mBackgroundLineWidth, mFrontLineWidth) / 2 + 1);
        // Example: thumb radius 10, border 2, centre radius 4, line widths 6. max(12, 4) = 12 and
        // 6 / 2 + 1 = 4, so the height is 24.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(nHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        float centerX = _getCenterX();
        Position p = getIndicatorPosition();

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mBackgroundLineColor);
        mPaint.setStrokeWidth(mBackgroundLineWidth);
        // The background line spans the padded width; the front line runs from the centre to the
        // thumb, leftwards for negative progress.
        canvas.drawLine(mLinePadding, y, getWidth() - mLinePadding, y, mPaint);

        mPaint.setColor(mFrontLineColor);
        mPaint.setStrokeWidth(mFrontLineWidth);
        canvas.drawLine(centerX, y, p.getX(), y, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mCenterPointFillColor);
        canvas.drawCircle(centerX, y, mCenterPointRadius, mPaint);

        // The thumb is painted last, fill then border, so it covers the lines and the centre
        // point; the border stroke is centred on the radius.
        mPaint.setColor(mIndicatorFillColor);
        canvas.drawCircle(p.getX(), y, mIndicatorRadius, mPaint);
        if (mIndicatorBorderWidth > 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mIndicatorBorderColor);
            mPaint.setStrokeWidth(mIndicatorBorderWidth);
            canvas.drawCircle(p.getX(), y, mIndicatorRadius, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Only a touch on the thumb starts a drag; the thumb keeps the offset it was
                // grabbed at.
                float thumbX = getIndicatorPosition().getX();
                // Only the horizontal distance is checked; the finger's y is not.
                if (Math.abs(ev.getX() - thumbX) > mIndicatorRadius + mIndicatorBorderWidth)
                    return false;
                mDragging = true;
                mTouchOffset = thumbX - ev.getX();
                mListener.progressIndicatorTouchDown();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!mDragging)
                    return false;
                float halfLength = _getHalfLength();
                // A view no wider than twice the padding has no travel, so the progress is left as
                // it was.
                if (halfLength > 0) {
                    // Example continued: a thumb at 140 grabbed at 145 gives offset -5. The finger
                    // at 165 then puts the thumb at 160, for progress (160 - 100) / 80 = 0.75.
                    float progress = (ev.getX() + mTouchOffset - _getCenterX()) / halfLength;
                    mProgress = Math.max(-1f, Math.min(1f, progress));
                }
                invalidate();
                mListener.progressIndicatorTouchMove();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!mDragging)
                    return false;
                mDragging = false;
                mListener.progressIndicatorTouchUp();
                return true;
            }
        }
        // Other actions, such as a second pointer, are claimed only while a drag is on, which
        // keeps the gesture with this view.
        return mDragging;
    }

    protected float _getCenterX() {
        return getWidth() / 2f;
    }

    protected float _getHalfLength() {
        return (getWidth() - 2 * mLinePadding) / 2f;
    }
}
