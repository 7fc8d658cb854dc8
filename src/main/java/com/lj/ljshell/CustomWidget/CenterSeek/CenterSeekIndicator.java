/*
 * Builds a value bubble from two children of a RelativeLayout. The first is an image stretched to
 * the size given, hidden until setImage() gets a resource. The second is a text view added after
 * it, so it draws on top. The setters change the children's layout params or content directly.
 */
package com.lj.ljshell.CustomWidget.CenterSeek;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The bubble CenterSeekBar shows above the thumb: an image with the value's text over it, the
 * text centred horizontally at a margin from the image's top.
 */
public class CenterSeekIndicator extends RelativeLayout {
    private ImageView mImageView;
    private TextView mTextView;

    public CenterSeekIndicator(Context context) {
        super(context);

        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImageView.setVisibility(View.GONE);
        // Layout params are set here so the width and height setters can change them later.
        this.addView(mImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mTextView = new TextView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.addView(mTextView, lp);
    }

    /**
     * @param nResId the image's resource id, -1 for none
     */
    public void setImage(int nResId) {
        if (-1 == nResId) {
            // -1 clears and hides the image, leaving the bubble only as large as its text.
            mImageView.setImageDrawable(null);
            mImageView.setVisibility(View.GONE);
            return;
        }
        mImageView.setImageResource(nResId);
        mImageView.setVisibility(View.VISIBLE);
    }

    public void setImageWidth(int nWidth) {
        mImageView.getLayoutParams().width = nWidth;
        mImageView.requestLayout();
    }

    public void setImageHeight(int nHeight) {
        mImageView.getLayoutParams().height = nHeight;
        mImageView.requestLayout();
    }

    public void setText(String strText) {
        mTextView.setText(strText);
    }

    public void setTextColor(int nColor) {
        mTextView.setTextColor(nColor);
    }

    /**
     * @param nSize the text size in pixels
     */
    public void setTextSize(int nSize) {
        // In pixels, so the caller's value is not scaled again by the user's font size.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nSize);
    }

    /**
     * The cast holds because the text view was added with RelativeLayout params.
     */
    public void setTextTopMargin(int nMargin) {
        ((LayoutParams) mTextView.getLayoutParams()).topMargin = nMargin;
        mTextView.requestLayout();
    }
}
