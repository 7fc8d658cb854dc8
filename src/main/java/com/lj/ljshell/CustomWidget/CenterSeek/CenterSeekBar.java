/*
 * Composite seek bar: a CenterSeekProgress child draws the track and takes the progress, and a
 * CenterSeekIndicator label floats above the thumb to show the value. The progress child is given
 * this view as its CenterSeekInterface, and the touch down, move and up callbacks keep the label's
 * text and position in step. Each update scales the child's float progress by the seek range to an
 * integer, and the label and the listener change only when that integer changes. The label is
 * always visible when show_seek_indicator is set; otherwise it shows only between touch down and
 * touch up.
 */
package com.lj.ljshell.CustomWidget.CenterSeek;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.lj.ljshell.R;

public class CenterSeekBar extends RelativeLayout implements CenterSeekInterface{
    private CenterSeekProgress mSeekProgress;
    private CenterSeekIndicator mSeekIndicator;
    private boolean mShowSeekIndicator=false;
    /**
     * Multiplier from the child's float progress to the shown integer; set from the seekrange
     * attribute or from setSeekRange.
     */
    private int mSeekRange=45;
    private boolean mFirstLayout=true;
    /**
     * Last integer shown; it starts at a sentinel so that the first update, made on the first
     * layout, does not match it and runs.
     */
    private int mLastIndicatorValue=99999999;

    /**
     * onProgressChanged receives the scaled integer, not the raw float, and fires only when that
     * integer changes; onProgressIndicatorTouchDown fires on each press.
     */
    public interface OnSeekBarChangeListener{
        public void onProgressChanged(int index);
        public void onProgressIndicatorTouchDown();
    }
    private OnSeekBarChangeListener mSeekBarChangeListener;
    public CenterSeekBar(Context context, AttributeSet attrs) {
        super(context,attrs);
        // Both children are created before the attributes are read, because most attributes go
        // straight to their setters. The indicator is added second, so it is drawn over the track.
        mSeekProgress=new CenterSeekProgress(getContext(),this);
        this.addView(mSeekProgress);

        mSeekIndicator=new CenterSeekIndicator(getContext());
        this.addView(mSeekIndicator);

        _initAttribute(context,attrs);

        // Visibility is set after the attributes are read because mShowSeekIndicator comes from
        // them.
        if(mShowSeekIndicator)
            mSeekIndicator.setVisibility(View.VISIBLE);
        else
            mSeekIndicator.setVisibility(View.INVISIBLE);

        // The indicator is placed at a negative y, above this view's top edge, so clipping is
        // turned off to keep it from being cut off.
        setClipChildren(false);
    }

    @Override
    public void progressIndicatorTouchUp() {
        // A label that is always shown stays visible on release.
        if(!mShowSeekIndicator)
            mSeekIndicator.setVisibility(View.INVISIBLE);

    }


    @Override
    public void progressIndicatorTouchDown() {
        if(!mShowSeekIndicator)
            mSeekIndicator.setVisibility(View.VISIBLE);
        // The listener hears of the press before any onProgressChanged that the refresh below may
        // fire.
        if(null!=mSeekBarChangeListener)
            mSeekBarChangeListener.onProgressIndicatorTouchDown();
        _updateSeekIndicator();
    }

    @Override
    public void progressIndicatorTouchMove() {
        _updateSeekIndicator();
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The indicator is placed once here because its size and the thumb position are known only
        // after layout; later layouts leave it, and touch callbacks move it after that.
        if(mFirstLayout){
            _updateSeekIndicator();
        }
        mFirstLayout=false;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener){
        mSeekBarChangeListener=listener;
    }
    /**
     * Does not refresh the label; the new range shows at the next update, and only if the rescaled
     * integer differs from the last one.
     */
    public void setSeekRange(int range){
        mSeekRange=range;
    }

    protected void _updateSeekIndicator(){
        float fProgress=mSeekProgress.getProgress();
        // Example with range 45: progress 0.5 gives 22.5, cast to 22, and -0.5 gives -22, since
        // the cast truncates toward zero.
        int progress=(int)(fProgress*mSeekRange);
        // An unchanged integer skips text, position and listener, so a drag within one step
        // changes nothing.
        if(mLastIndicatorValue==progress)
            return;
        mSeekIndicator.setText(String.valueOf(progress));
        CenterSeekProgress.Position p=mSeekProgress.getIndicatorPosition();

        // Centres the label on the thumb's x; width/2 is integer division, so a 41-pixel label
        // shifts left by 20. A y of minus the height puts the label's bottom on this view's top
        // edge.
        float x=p.getX()-mSeekIndicator.getWidth()/2+0;
        float y=0-mSeekIndicator.getHeight()+0;

        mSeekIndicator.setX(x);
        mSeekIndicator.setY(y);

        if(null!=mSeekBarChangeListener)
            mSeekBarChangeListener.onProgressChanged(progress);

        // Stored last, after the listener has run.
        mLastIndicatorValue=progress;
    }

    protected void _initAttribute(Context ctx, AttributeSet attr){
        // If the attributes can't be obtained, the whole read is skipped and every default stays.
        try {
            TypedArray ta = ctx.obtainStyledAttributes(attr, R.styleable.CenterSeekBar);
            // getIndexCount and getIndex walk only the attributes given for this view, so
            // attributes left out keep the defaults held in the fields and in the child views.
            for (int i = 0 ; i < ta.getIndexCount() ; i++) {
                int attrIndex = ta.getIndex(i);
                int nAttColor;
                int nAttSize;
                int nAttRes;
                boolean nAttBool;
                int nAttInt;
                switch(attrIndex){
                    case R.styleable.CenterSeekBar_seekrange:
                        // Each attribute has its own try, so a value that can't be read skips only
                        // that attribute. seekrange and show_seek_indicator set fields here, and
                        // the rest go to the children.
                        try {
                            nAttInt = ta.getInt(attrIndex, 0);
                            mSeekRange=nAttInt;
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_show_seek_indicator:
                        try {
                            nAttBool = ta.getBoolean(attrIndex, false);
                            mShowSeekIndicator=nAttBool;
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_background_line_color:
                        try {
                            nAttColor = ta.getColor(attrIndex, Color.GRAY);
                            mSeekProgress.setBackgroundLineColor(nAttColor);
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_background_line_width:
                        try {
                            nAttSize = ta.getDimensionPixelSize(attrIndex, 1);
                            mSeekProgress.setBackgroundLineWidth(nAttSize);
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_front_line_color:
                        try {
                            nAttColor = ta.getColor(attrIndex, Color.GREEN);
                            mSeekProgress.setFrontLineColor(nAttColor);
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_front_line_width:
                        try {
                            nAttSize = ta.getDimensionPixelSize(attrIndex, 1);
                            mSeekProgress.setFrontLineWidth(nAttSize);
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_line_padding:
                        try {
                            nAttSize = ta.getDimensionPixelSize(attrIndex, 0);
                            mSeekProgress.setLinePadding(nAttSize);
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_center_point_fill_color:
                        try {
                            nAttColor = ta.getColor(attrIndex, Color.BLUE);
                            mSeekProgress.setCenterPointFillColor(nAttColor);
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_center_point_radius:
                        try {
                            nAttSize = ta.getDimensionPixelSize(attrIndex, 1);
                            mSeekProgress.setCenterPointRadius(nAttSize);
                        }
                        catch(Exception e){
                        }
                        break;

                    case R.styleable.CenterSeekBar_indicator_border_color:
                        try {
                            nAttColor = ta.getColor(attrIndex, Color.BLUE);
                            mSeekProgress.setIndicatorBorderColor(nAttColor);
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_indicator_border_width:
                        try {
                            nAttSize = ta.getDimensionPixelSize(attrIndex, 1);
                            mSeekProgress.setIndicatorBorderWidth(nAttSize);
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_indicator_fill_color:
                        try {
                            nAttColor = ta.getColor(attrIndex, Color.WHITE);
                            mSeekProgress.setIndicatorFillColor(nAttColor);
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_indicator_radius:
                        try {
                            nAttSize = ta.getDimensionPixelSize(attrIndex, 1);
                            mSeekProgress.setIndicatorRadius(nAttSize);
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_indicator_image:
                        try {
                            // -1 is what reaches setImage if the value is not a resource
                            // reference.
                            nAttRes = ta.getResourceId(attrIndex,-1);
                            mSeekIndicator.setImage(nAttRes);
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_indicator_image_height:
                        try {
                            nAttSize=ta.getDimensionPixelSize(attrIndex,0);
                            mSeekIndicator.setImageHeight(nAttSize);
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_indicator_image_width:
                        try {
                            nAttSize=ta.getDimensionPixelSize(attrIndex,0);
                            mSeekIndicator.setImageWidth(nAttSize);
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_indicator_text_color:
                        try {
                            nAttColor=ta.getColor(attrIndex,Color.BLACK);
                            mSeekIndicator.setTextColor(nAttColor);
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_indicator_text_size:
                        try {
                            nAttSize=ta.getDimensionPixelSize(attrIndex,8);
                            mSeekIndicator.setTextSize(nAttSize);
                        }
                        catch(Exception e){
                        }
                        break;
                    case R.styleable.CenterSeekBar_indicator_text_top_margin:
                        try {
                            nAttSize=ta.getDimensionPixelSize(attrIndex,0);
                            mSeekIndicator.setTextTopMargin(nAttSize);
                        }
                        catch(Exception e){
                        }
                        break;
                }

            }

            // Returns the array for reuse, so it must come after the last read from it.
            ta.recycle();

        }
        catch(Exception e){
        }
    }
}
