/*
 * Draws a grid box centered in the view, made of evenly spaced horizontal and vertical lines, with
 * thick handle bars on its corners and edge midpoints, and lets a drag on those handles resize the
 * box, optionally held to a fixed width:height ratio. Setters and XML attributes only store values
 * and request a redraw; those touching the reference size or ratio also set mResetLineBoxSize, so
 * the next onDraw derives the box size from mReferWidth and mReferHeight through
 * _resetLineBoxSize. Every onDraw then rebuilds the line list, the handle rectangles and the
 * hit-test map in TouchRegion, so hit testing always uses the geometry of the last frame drawn. A
 * gesture picks a region on ACTION_DOWN, then each ACTION_MOVE turns the finger's step into a new
 * size in _calculateNewLineBoxSize, clamps it in _applyNewLineBoxSize against the view bounds from
 * onSizeChanged and a minimum side, and stores the result back as the reference size.
 */
package com.lj.ljshell.CustomWidget.LineBox;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lj.ljshell.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 功能描述：九宫格效果的View
 *           - 该控件为一个九宫格效果的组件，如果不设置生成的九宫格宽度和高度，则按照当前控件的宽度和高度来生成。
 *           - 九宫格效果包括了线条颜色、线条宽度、行列数、宽高比率控制、参考尺寸控制等
 *           - 在这其中还包含触摸线的相关属性，触摸线条绘制在九宫格效果框的四角和各边中心
 */
public class LineBoxView extends View
{
    /**
     * 辅助数据类
     */
    class Size {
        /**
         * Holds either a box size in pixels or, when returned by _getWidthHightRatio, a
         * width:height ratio pair, which is left at (-1, -1) for RATIO_FREE and any unlisted type.
         */
        public int mWidth = 0;
        public int mHeight = 0;

        public Size() {}

        public Size(int width, int height) {
            this.mWidth = width;
            this.mHeight = height;
        }
    }

    /**
     * One segment to draw, in view pixel coordinates; _calculateLinePoint fills these and onDraw
     * draws them in list order.
     */
    class Line {
        public float mBeginX = 0.0f;
        public float mBeginY = 0.0f;
        public float mEndX = 0.0f;
        public float mEndY = 0.0f;
    }

    /**
     * Twelve handle bars placed by _calculateTouchLineRect: each corner has a horizontal (H) and a
     * vertical (V) bar forming an L, and each edge has one bar at its midpoint. The same Rect
     * objects are overwritten in place on every draw.
     */
    class TouchLine {
        public Rect mLeftTopH       = new Rect();
        public Rect mLeftTopV       = new Rect();
        public Rect mLeftCenter     = new Rect();
        public Rect mLeftBottomH    = new Rect();
        public Rect mLeftBottomV    = new Rect();
        public Rect mBottomCenter   = new Rect();
        public Rect mRightBottomH   = new Rect();
        public Rect mRightBottomV   = new Rect();
        public Rect mRightCenter    = new Rect();
        public Rect mRightTopH      = new Rect();
        public Rect mRightTopV      = new Rect();
        public Rect mTopCenter      = new Rect();

        /**
         * Returns the live Rect fields rather than copies: the eight corner bars in every mode,
         * and the four edge-center bars only under RATIO_FREE, which is why a locked ratio draws
         * no edge-center handles.
         */
        public List<Rect> getTouchRectList(int widthHeightRatio) {
            List<Rect> list = new ArrayList<>();
            list.add(mLeftTopH);
            list.add(mLeftTopV);
            list.add(mLeftBottomH);
            list.add(mLeftBottomV);
            list.add(mRightBottomH);
            list.add(mRightBottomV);
            list.add(mRightTopH);
            list.add(mRightTopV);
            if (widthHeightRatio == WidthHightRatio.RATIO_FREE) {
                list.add(mLeftCenter);
                list.add(mBottomCenter);
                list.add(mRightCenter);
                list.add(mTopCenter);
            }
            return list;
        }
    }

    /**
     * Hit-test table mapping each region id to the rectangles that select it; _fillTouchRegion
     * clears and refills it on each draw and onTouchEvent queries it on ACTION_DOWN.
     */
    class TouchRegion {
        /**
         * Returned by judgeTouchRegion on a miss and held by mCurrentTouchRegion between gestures;
         * ids 0 to 7 run counter-clockwise around the box starting at the top-left corner.
         */
        public static final int TOUCH_REGION_NULL         = -1;

        public static final int TOUCH_REGION_LEFTTOP      = 0;
        public static final int TOUCH_REGION_LEFTCENTER   = 1;
        public static final int TOUCH_REGION_LEFTBOTTOM   = 2;

        public static final int TOUCH_REGION_BOTTOMCENTER = 3;

        public static final int TOUCH_REGION_RIGHTBOTTOM  = 4;
        public static final int TOUCH_REGION_RIGHTCENTER  = 5;
        public static final int TOUCH_REGION_RIGHTTOP     = 6;

        public static final int TOUCH_REGION_TOPCENTER    = 7;

        /**
         * A region can own several rectangles, such as a corner's two bars plus its larger grab
         * zone; the list for an id is created on its first add.
         */
        private Map<Integer, List<Rect> > mTouchRegionMap = new HashMap<>();

        public void addTouchRegion(int region, Rect rect, int widthHeightRatio) {
            // Under any fixed ratio the four edge-center regions are never stored, so they cannot
            // be grabbed and a drag can only start from a corner.
            if ((widthHeightRatio != WidthHightRatio.RATIO_FREE) &&
                ((region == TOUCH_REGION_LEFTCENTER) || (region == TOUCH_REGION_BOTTOMCENTER) ||
                 (region == TOUCH_REGION_RIGHTCENTER) || (region == TOUCH_REGION_TOPCENTER))) {
                return;
            }
            // Stores a copy, so the hit rectangle is independent of the caller's Rect, including
            // the TouchLine bars that are rewritten in place on each draw.
            Rect tempRect = new Rect(rect);
            List<Rect> list = mTouchRegionMap.get(region);
            if (list == null) {
                list = new ArrayList<>();
                list.add(tempRect);
                mTouchRegionMap.put(region, list);
            } else {
                list.add(tempRect);
            }
        }

        /**
         * Registers all twelve bars under their regions, two per corner and one per edge midpoint;
         * the midpoint bars pass through the same ratio filter in addTouchRegion. A null argument
         * adds nothing.
         */
        public void addTouchLine(TouchLine touchLine, int widthHeightRatio) {
            if (touchLine == null) {
                return ;
            }
            addTouchRegion(TOUCH_REGION_LEFTTOP, touchLine.mLeftTopH, widthHeightRatio);
            addTouchRegion(TOUCH_REGION_LEFTTOP, touchLine.mLeftTopV, widthHeightRatio);

            addTouchRegion(TOUCH_REGION_LEFTCENTER, touchLine.mLeftCenter, widthHeightRatio);

            addTouchRegion(TOUCH_REGION_LEFTBOTTOM, touchLine.mLeftBottomH, widthHeightRatio);
            addTouchRegion(TOUCH_REGION_LEFTBOTTOM, touchLine.mLeftBottomV, widthHeightRatio);

            addTouchRegion(TOUCH_REGION_BOTTOMCENTER, touchLine.mBottomCenter, widthHeightRatio);

            addTouchRegion(TOUCH_REGION_RIGHTBOTTOM, touchLine.mRightBottomH, widthHeightRatio);
            addTouchRegion(TOUCH_REGION_RIGHTBOTTOM, touchLine.mRightBottomV, widthHeightRatio);

            addTouchRegion(TOUCH_REGION_RIGHTCENTER, touchLine.mRightCenter, widthHeightRatio);

            addTouchRegion(TOUCH_REGION_RIGHTTOP, touchLine.mRightTopH, widthHeightRatio);
            addTouchRegion(TOUCH_REGION_RIGHTTOP, touchLine.mRightTopV, widthHeightRatio);

            addTouchRegion(TOUCH_REGION_TOPCENTER, touchLine.mTopCenter, widthHeightRatio);
        }

        /**
         * Returns the first region with a rectangle containing the point; Rect.contains includes
         * the left and top edges and excludes the right and bottom ones. Where zones of two
         * regions overlap, the HashMap's key iteration order decides which id wins. An empty map,
         * as before the first draw, yields TOUCH_REGION_NULL.
         */
        public int judgeTouchRegion(int x, int y) {
            Set<Integer> keySet = mTouchRegionMap.keySet();
            List<Rect> list;
            for (int key : keySet) {
                list = mTouchRegionMap.get(key);
                for (int i = 0; i < list.size(); ++i) {
                    if (list.get(i).contains(x, y)) {
                        return key;
                    }
                }
            }
            return TOUCH_REGION_NULL;
        }

        /**
         * Drops every region so the next fill reflects only the current box geometry.
         */
        public void reset() {
            mTouchRegionMap.clear();
        }
    }

    /**
     * 宽高比率定义
     */
    public class WidthHightRatio {
        /**
         * Ratio types accepted by setWidthHeightRatio; _getWidthHightRatio turns each listed type
         * except RATIO_FREE into a width:height pair, and RATIO_PHONE uses the display size in
         * pixels.
         */
        public static final int RATIO_FREE   = 0;   //自由比率
        public static final int RATIO_PHONE  = 1;   //为当前屏幕的宽高比率
        public static final int RATIO_1_1    = 2;
        public static final int RATIO_2_3    = 3;
        public static final int RATIO_3_2    = 4;
        public static final int RATIO_3_4    = 5;
        public static final int RATIO_4_3    = 6;
        public static final int RATIO_9_16   = 7;
        public static final int RATIO_16_9   = 8;
    }

    //————————————————————————————————————————————————————————————————————————————————————————————
    //九宫格View绘制的几个内容
    private int      mLineColor = Color.WHITE;    //绘制九宫格的画笔颜色
    /**
     * Stroke width in pixels, also used to extend the line ends in _calculateLinePoint.
     */
    private int      mLineWidth = 1;              //绘制九宫格的画笔宽度
    /**
     * Counts include the two border lines, so the minimum of 2 draws only the top and bottom edges
     * and 4 splits the box into three rows; mColLineNum works the same way for columns.
     */
    private int      mRowLineNum = 2;             //行线数  ----  num >= 2
    private int      mColLineNum = 2;             //列线数  ----  num >= 2
    /**
     * Rebuilt by _calculateLinePoint on every draw: first mRowLineNum horizontal lines, then
     * mColLineNum vertical ones.
     */
    private List<Line> mLineList = new ArrayList<>();

    //九宫格View触摸线相关定义
    private TouchLine mTouchLine = new TouchLine();
    private TouchRegion mTouchRegion = new TouchRegion();
    private int      mTouchLineColor = Color.WHITE;   //突出显示触摸线的颜色
    /**
     * Applied after setColor in onDraw, so it replaces the alpha channel of mTouchLineColor.
     */
    private int      mTouchLineAlpha = 0xFF;
    private int      mTouchLineWidth = 6;
    /**
     * Together with mTouchLineCenterLength this also sets the smallest box side allowed by
     * _applyNewLineBoxSize: 40 * 2 + 60 = 140 px with the defaults.
     */
    private int      mTouchLineCornerLength = 40;     //四个边角的长度
    private int      mTouchLineCenterLength = 60;     //边部中间的线长度

    //————————————————————————————————————————————————————————————————————————————————————————————
    //九宫格宽高比率定义相关
    private int      mReferWidth  = 100; //参考宽度
    /**
     * The reference size is the input to _resetLineBoxSize; the setters and attributes set it, and
     * each drag step overwrites it with the clamped box size, so a later ratio change starts from
     * what the user dragged to.
     */
    private int      mReferHeight = 100; //参考高度
    private int      mWidthHeightRatio = WidthHightRatio.RATIO_FREE; //宽高比率，默认为自由比率，即当前显示框多大就是多大了

    //实际显示宽高
    private int      mLineBoxWidth = 0;
    /**
     * The box size actually drawn, in pixels; it starts at 0 and is changed by
     * _applyNewLineBoxSize, which leaves it untouched while the view has no size, and by
     * onSizeChanged only when negative.
     */
    private int      mLineBoxHeight = 0;

    //————————————————————————————————————————————————————————————————————————————————————————————
    //用于处理触摸逻辑
    private int      mCurrentTouchRegion = TouchRegion.TOUCH_REGION_NULL; //当前触摸位置
    /**
     * Previous pointer position in the gesture; each ACTION_MOVE measures its step from here, so
     * sizes change step by step rather than relative to the ACTION_DOWN point.
     */
    private Point    mLastTouchPoint = new Point(); //最后一次移动的触摸位置

    //记录视图区域
    private Rect     mViewRect = new Rect();
    /**
     * Integer bounds of the box as last laid out by _calculateLinePoint, exposed through
     * getLineBoxRect.
     */
    private Rect     mLineBoxRect = new Rect();

    //是否重置九宫格宽度和高度
    private boolean  mResetLineBoxSize = true;

    /********************************************************************************************************/
    /*                                         -   构造函数  -                                              */
    /********************************************************************************************************/
    public LineBoxView(Context context) {
        // This constructor skips _initAttribute, so a view built in code starts with the field
        // defaults.
        super(context);
    }

    public LineBoxView(Context context, AttributeSet attrs) {
        // Delegates with defStyleAttr 0, so no theme style attribute supplies defaults for
        // LineBoxView.
        this(context, attrs, 0);
    }

    public LineBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //参数初始化
        _initAttribute(context, attrs);
    }

    /********************************************************************************************************/
    /*                                         -  系统方法重写  -                                            */
    /********************************************************************************************************/
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Records the bounds that _applyNewLineBoxSize clamps against and that both layout methods
        // center the box in; until this runs mViewRect is empty and clamping changes nothing.
        mViewRect.set(0, 0, w, h);
        //若没有显式的设置该View的宽度则使用当前ViewGroup计算都View宽度
        if (mLineBoxWidth < 0) {
            // The box size takes the view size only when it holds a negative value; the initial 0
            // is left as it is.
            mLineBoxWidth = w;
        }
        if (mLineBoxHeight < 0) {
            mLineBoxHeight = h;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //需要时重置矩形框的大小
        if (mResetLineBoxSize) {
            // Recomputes the box from the reference size and ratio once per request; later frames
            // keep the size until a setter or a drag changes it.
            _resetLineBoxSize();
            mResetLineBoxSize = false;
        }

        // Line positions and the box origin are recalculated every frame, so setters that change
        // line counts or stroke width need only invalidate().
        _calculateLinePoint();
        //绘制九宫格
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(mLineColor);
        linePaint.setStrokeWidth(mLineWidth);
        for (int i = 0; i < mLineList.size(); ++i) {
            Line line = mLineList.get(i);
            canvas.drawLine(line.mBeginX, line.mBeginY, line.mEndX, line.mEndY, linePaint);
        }

        // Positions the handle bars from the same box size and then, through _fillTouchRegion,
        // rebuilds the hit-test map, so touch regions match the frame just drawn.
        _calculateTouchLineRect();
        //绘制触摸线
        Paint touchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        touchPaint.setColor(mTouchLineColor);
        touchPaint.setAlpha(mTouchLineAlpha);
        touchPaint.setStyle(Paint.Style.FILL);
        // Bars are filled rectangles, so mTouchLineWidth is their thickness rather than a stroke
        // width.
        List<Rect> touchRectList = mTouchLine.getTouchRectList(mWidthHeightRatio);
        for (int i = 0; i < touchRectList.size(); ++i) {
            canvas.drawRect(touchRectList.get(i), touchPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are truncated to whole pixels, matching the integer Rects used for hit
        // testing and the integer size arithmetic.
        int touchX = (int)event.getX();
        int touchY = (int)event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //判断当前触摸点是否在特定的区域里，不命中则不处理
            mCurrentTouchRegion = mTouchRegion.judgeTouchRegion(touchX, touchY);
            if (mCurrentTouchRegion == TouchRegion.TOUCH_REGION_NULL) {
                // Returning false on ACTION_DOWN declines the gesture, so this view gets no
                // further events from it and the touch can reach views underneath.
                return false;
            }
            mLastTouchPoint.set(touchX, touchY);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            //处理尺寸变化
            _touchMove(touchX, touchY);
            // Updated after the move is applied, so the next step is measured from this event.
            mLastTouchPoint.set(touchX, touchY);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                   event.getAction() == MotionEvent.ACTION_UP) {
            // Ending or cancelling the gesture only forgets the region; the box keeps its last
            // size.
            mCurrentTouchRegion = TouchRegion.TOUCH_REGION_NULL;
        }

        // Every other action, including pointer-down and pointer-up of extra fingers, whose
        // getAction value carries the pointer index, is consumed without change.
        return true;
    }

    /********************************************************************************************************/
    /*                                        -  对外公布方法  -                                             */
    /********************************************************************************************************/
    /**
     * 设置参考宽度
     * @param width:
     */
    public void setReferWidth(int width) {
        this.mReferWidth = width;
        // Size-related setters go through _enableResetLineBoxSize so the next draw recomputes the
        // box instead of only repainting it.
        _enableResetLineBoxSize();
    }

    /**
     * 设置参考高度
     * @param height:
     */
    public void setReferHeight(int height) {
        this.mReferHeight = height;
        _enableResetLineBoxSize();
    }

    /**
     * 设置参考宽度和高度
     * @param width:
     * @param height:
     */
    public void setReferSize(int width, int height) {
        this.mReferWidth = width;
        this.mReferHeight = height;
        _enableResetLineBoxSize();
    }

    /**
     * 设置线条颜色
     * @param color:
     */
    public void setLineColor(int color) {
        mLineColor = color;
        invalidate();
    }

    /**
     * 设置线条宽度
     * @param width:线条宽度
     */
    public void setLineWidth(int width) {
        // Values below 1 are raised to 1, so a stroke width of 0, which Paint treats as hairline,
        // cannot be set here.
        if (width < 1) {
            width = 1;
        }
        mLineWidth = width;
        invalidate();
    }

    /**
     * 设置触摸线颜色
     * @param color:颜色
     */
    public void setTouchLineColor(int color) {
        mTouchLineColor = color;
        invalidate();
    }

    /**
     * 设置触摸线的透明度 Alpha
     * @param alpha:[0, 255]，超过范围会被设为边界值
     */
    public void setTouchLineAlpha(int alpha) {
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }

        mTouchLineAlpha = alpha;
        invalidate();
    }

    /**
     * 设置触摸线宽度
     * @param width:
     */
    public void setTouchLineWidth(int width) {
        if (width < 1) {
            width = 1;
        }
        mTouchLineWidth = width;
        invalidate();
    }

    /**
     * 设置触摸线边角长度
     * @param length:触载线边角长度
     */
    public void setTouchLineCornerLength(int length) {
        // No range check is made; the new length changes the bars at the next draw and the minimum
        // box size at the next clamp in _applyNewLineBoxSize, but does not resize the current box.
        mTouchLineCornerLength = length;
        invalidate();
    }

    /**
     * 设置触载线中间线的长度
     * @param length:长度
     */
    public void setTouchLineCenterLength(int length) {
        // Also feeds the minimum box size and, halved, how far the edge-center grab zones reach
        // outside the box in _fillTouchRegion.
        mTouchLineCenterLength = length;
        invalidate();
    }

    /**
     * 设置行数
     * @param num[2, n]:行数，超过最小范围则会设为最小边界
     */
    public void setRowLineNum(int num) {
        // The lower bound of 2 keeps mRowLineNum - 1 from being zero when _calculateLinePoint
        // divides the box height by it.
        if (num < 2) {
            mRowLineNum = 2;
        } else {
            mRowLineNum = num;
        }
        invalidate();
    }

    /**
     * 设置列数
     * @param num[2, n]:列数，超过最小范围则会设为最小边界
     */
    public void setColLineNum(int num) {
        if (num < 2) {
            mColLineNum = 2;
        } else {
            mColLineNum = num;
        }
        invalidate();
    }

    /**
     * 设置宽高比率的式样，参照 WidthHightRatio 类型中的定义
     */
    public void setWidthHeightRatio(int type) {
        // Returning early for an unchanged type keeps the reference size intact; this also makes
        // an XML ratio of RATIO_FREE a no-op, since that is the initial value.
        if (type == mWidthHeightRatio) {
            return;
        }
        mWidthHeightRatio = type;

        //设置自由状态才能在缩放过程中使用该值，否则应该为设置的值
        if (type == WidthHightRatio.RATIO_FREE) {
            // Switching to free copies the current box size into the reference, so the reset that
            // follows keeps the box as it is instead of snapping back to an older reference. A
            // switch to a fixed ratio keeps the old reference and derives one side from it.
            mReferWidth = mLineBoxWidth;
            mReferHeight = mLineBoxHeight;
        }

        _enableResetLineBoxSize();
    }

    /**
     * 获取当前九宫格的大小、位置等
     * @return:
     */
    public Rect getLineBoxRect() {
        // Returns a copy reflecting the last onDraw, so changes made since then show only after
        // the next frame.
        return new Rect(mLineBoxRect);
    }


    /********************************************************************************************************/
    /*                                       -  私有成员方法  -                                             */
    /********************************************************************************************************/
    /**
     * 启用自动重置九宫格宽度和高度的标记，在重绘的时候会根据当前标记重新绘制一遍九宫格的组成结构
     */
    protected void _enableResetLineBoxSize() {
        // Only marks the box for recomputation; the work happens in onDraw, so several setter
        // calls before one frame cost a single reset.
        mResetLineBoxSize = true;
        invalidate();
    }

    /**
     * 根据当前设置的宽高比率、显示区域的大小等来重置九宫格的大小
     */
    protected void _resetLineBoxSize() {
        // For a fixed ratio this is the pair used to derive one side; for RATIO_FREE it is not
        // read.
        Size ratio = _getWidthHightRatio();
        Size newSize = new Size(mReferWidth, mReferHeight);

        //参照宽度和高度来重新生成当前的九宫格宽度和高度，宽高比例会被计算出来
        if (mReferWidth > mReferHeight) {
            // The shorter reference side is kept and the other derived from the ratio. For
            // example, a 300x200 reference with RATIO_9_16 keeps height 200 and derives width 200
            // * 9 / 16 = 112 after integer division; _applyNewLineBoxSize then raises the width to
            // the 140 minimum and sets the height to 140 * 16 / 9 = 248.
            newSize.mHeight = mReferHeight;
            //如果只是自定的宽高，则重新计算宽度
            if (mWidthHeightRatio != WidthHightRatio.RATIO_FREE) {
                newSize.mWidth = mReferHeight * ratio.mWidth / ratio.mHeight;
            }
        } else {
            // Ties fall here, so a square reference keeps its width.
            newSize.mWidth = mReferWidth;
            //如果只是自定的宽高，则重新计算高度
            if (mWidthHeightRatio != WidthHightRatio.RATIO_FREE) {
                newSize.mHeight = mReferWidth * ratio.mHeight / ratio.mWidth;
            }
        }
        // With the default 100x100 reference and RATIO_FREE, clamping lifts both sides to the 140
        // minimum, giving a 140x140 box.
        _applyNewLineBoxSize(newSize);
    }

    /**
     * 触摸移动，触摸事件产生通知
     * @param touchX:触摸点坐标X
     * @param touchY:触摸点坐标Y
     */
    protected void _touchMove(int touchX, int touchY) {
        // The step is first turned into an unclamped size; clamping happens only if it differs
        // from the current box.
        Size newSize = _calculateNewLineBoxSize(touchX, touchY);
        // A step that changes nothing, such as a purely vertical step on the left or right edge
        // handle, skips clamping, redraw and the reference update.
        if ((mLineBoxWidth == newSize.mWidth) && (mLineBoxHeight == newSize.mHeight)) {
            return;
        }

        // _applyNewLineBoxSize may store a size different from the request, for example one capped
        // at the view width.
        _applyNewLineBoxSize(newSize);
        invalidate();
        //将合法化后的九宫格尺寸保存为新的参考尺寸
        mReferWidth = mLineBoxWidth;
        // Storing the clamped result keeps a later _resetLineBoxSize from jumping back to the size
        // set before the drag.
        mReferHeight = mLineBoxHeight;
    }

    /**
     * 计算新的线框尺寸，根据当前旧的线框尺寸、新之间的偏移量，还有当前触摸区域计算
     * 因为依据样式会有不同的计算结果，所以根据不同的触摸位置来保证符合人的操作手势
     * @param touchX:触摸点坐标X
     * @param touchY:触摸点坐标Y
     */
    protected Size _calculateNewLineBoxSize(int touchX, int touchY) {
        // Both sides describe the whole box, which stays centered in the view, so a width change
        // of d moves each vertical edge by d / 2; an edge handle therefore travels half as far as
        // the finger.
        Size newSize = new Size(mLineBoxWidth, mLineBoxHeight);
        // Step lengths are absolute values; the direction comes from the comparisons in each case
        // below.
        Size offSize = new Size(Math.abs(touchX - mLastTouchPoint.x), Math.abs(touchY - mLastTouchPoint.y));
        //为true时以宽度为准计算高度，否则以高度为准计算宽度
        boolean isWidthHightLong = offSize.mWidth >= offSize.mHeight;

        // Each corner case picks grow or shrink per axis from the direction of the step: moving
        // away from the box grows that side and moving toward its center shrinks it. Comparisons
        // use >= and <=, so a step along one axis only, or no step, matches the first listed
        // branch that fits.
        switch (mCurrentTouchRegion)
        {
            case TouchRegion.TOUCH_REGION_LEFTTOP:
            {
                if ((touchX >= mLastTouchPoint.x) && (touchY >= mLastTouchPoint.y)) {
                    newSize.mWidth -= offSize.mWidth;
                    newSize.mHeight -= offSize.mHeight;
                } else if ((touchX >= mLastTouchPoint.x) && (touchY <= mLastTouchPoint.y)) {
                    newSize.mWidth -= offSize.mWidth;
                    newSize.mHeight += offSize.mHeight;
                    // When the step grows one side and shrinks the other, the height drives the
                    // ratio step below, whichever delta was larger.
                    isWidthHightLong = false;
                } else if ((touchX <= mLastTouchPoint.x) && (touchY <= mLastTouchPoint.y)) {
                    // Example with RATIO_4_3 on a 400x300 box: a step from (100, 100) to (90, 95)
                    // is left and up, so the size becomes 410x305; the 10 px horizontal delta
                    // dominates, and the ratio step sets the height to 3 * 410 / 4 = 307.
                    newSize.mWidth += offSize.mWidth;
                    newSize.mHeight += offSize.mHeight;
                } else if ((touchX <= mLastTouchPoint.x) && (touchY >= mLastTouchPoint.y)) {
                    newSize.mWidth += offSize.mWidth;
                    newSize.mHeight -= offSize.mHeight;
                    isWidthHightLong = false;
                }
                break;
            }
            case TouchRegion.TOUCH_REGION_LEFTCENTER:
            {
                // Left and right edge handles change only the width; for the left handle moving
                // right shrinks the box.
                isWidthHightLong = true;
                if (touchX >= mLastTouchPoint.x) {
                    newSize.mWidth -= offSize.mWidth;
                } else {
                    newSize.mWidth += offSize.mWidth;
                }
                break;
            }
            case TouchRegion.TOUCH_REGION_LEFTBOTTOM:
            {
                if ((touchX >= mLastTouchPoint.x) && (touchY <= mLastTouchPoint.y)) {
                    newSize.mWidth -= offSize.mWidth;
                    newSize.mHeight -= offSize.mHeight;
                } else if ((touchX >= mLastTouchPoint.x) && (touchY >= mLastTouchPoint.y)) {
                    newSize.mWidth -= offSize.mWidth;
                    newSize.mHeight += offSize.mHeight;
                    isWidthHightLong = false;
                } else if ((touchX <= mLastTouchPoint.x) && (touchY >= mLastTouchPoint.y)) {
                    newSize.mWidth += offSize.mWidth;
                    newSize.mHeight += offSize.mHeight;
                } else if ((touchX <= mLastTouchPoint.x) && (touchY <= mLastTouchPoint.y)) {
                    newSize.mWidth += offSize.mWidth;
                    newSize.mHeight -= offSize.mHeight;
                    isWidthHightLong = false;
                }
                break;
            }
            case TouchRegion.TOUCH_REGION_BOTTOMCENTER:
            {
                // Top and bottom edge handles change only the height; for the bottom handle moving
                // down grows the box.
                isWidthHightLong = false;
                if (touchY >= mLastTouchPoint.y) {
                    newSize.mHeight += offSize.mHeight;
                } else {
                    newSize.mHeight -= offSize.mHeight;
                }
                break;
            }
            case TouchRegion.TOUCH_REGION_RIGHTBOTTOM:
            {
                if ((touchX <= mLastTouchPoint.x) && (touchY <= mLastTouchPoint.y)) {
                    newSize.mWidth -= offSize.mWidth;
                    newSize.mHeight -= offSize.mHeight;
                } else if ((touchX <= mLastTouchPoint.x) && (touchY >= mLastTouchPoint.y)) {
                    newSize.mWidth -= offSize.mWidth;
                    newSize.mHeight += offSize.mHeight;
                    isWidthHightLong = false;
                } else if ((touchX >= mLastTouchPoint.x) && (touchY >= mLastTouchPoint.y)) {
                    newSize.mWidth += offSize.mWidth;
                    newSize.mHeight += offSize.mHeight;
                } else if ((touchX >= mLastTouchPoint.x) && (touchY <= mLastTouchPoint.y)) {
                    newSize.mWidth += offSize.mWidth;
                    newSize.mHeight -= offSize.mHeight;
                    isWidthHightLong = false;
                }
                break;
            }
            case TouchRegion.TOUCH_REGION_RIGHTCENTER:
            {
                isWidthHightLong = true;
                // Mirror of the left-edge case: the right handle shrinks the box when moving left.
                if (touchX <= mLastTouchPoint.x) {
                    newSize.mWidth -= offSize.mWidth;
                } else {
                    newSize.mWidth += offSize.mWidth;
                }
                break;
            }
            case TouchRegion.TOUCH_REGION_RIGHTTOP:
            {
                if ((touchX <= mLastTouchPoint.x) && (touchY >= mLastTouchPoint.y)) {
                    newSize.mWidth -= offSize.mWidth;
                    newSize.mHeight -= offSize.mHeight;
                } else if ((touchX <= mLastTouchPoint.x) && (touchY <= mLastTouchPoint.y)) {
                    newSize.mWidth -= offSize.mWidth;
                    newSize.mHeight += offSize.mHeight;
                    isWidthHightLong = false;
                } else if ((touchX >= mLastTouchPoint.x) && (touchY <= mLastTouchPoint.y)) {
                    newSize.mWidth += offSize.mWidth;
                    newSize.mHeight += offSize.mHeight;
                } else if ((touchX >= mLastTouchPoint.x) && (touchY >= mLastTouchPoint.y)) {
                    newSize.mWidth += offSize.mWidth;
                    newSize.mHeight -= offSize.mHeight;
                    isWidthHightLong = false;
                }
                break;
            }
            case TouchRegion.TOUCH_REGION_TOPCENTER:
            {
                isWidthHightLong = false;
                // The top handle grows the box when moving up, the mirror of the bottom handle.
                if (touchY <= mLastTouchPoint.y) {
                    newSize.mHeight += offSize.mHeight;
                } else {
                    newSize.mHeight -= offSize.mHeight;
                }
                break;
            }
            default:
            {
                // With no region grabbed the width and height stay as they were before the ratio
                // step.
                isWidthHightLong = true;
                break;
            }
        }

        //获取宽高比，然后宽或者高依据最大变化程度来动态改变
        Size ratio = _getWidthHightRatio();
        // Only fixed ratios rescale here; the result is still just a request that
        // _applyNewLineBoxSize clamps.
        if (mWidthHeightRatio != WidthHightRatio.RATIO_FREE) {
            if (isWidthHightLong) {
                newSize.mHeight = ratio.mHeight * newSize.mWidth / ratio.mWidth;
            } else {
                newSize.mWidth = ratio.mWidth * newSize.mHeight / ratio.mHeight;
            }
        }

        return newSize;
    }

    /**
     * 根据计算出来的宽度和高度进行合法化，即判断是否合格，不合格则重新计算合格合活力的值
     * @param newSize:
     */
    protected void _applyNewLineBoxSize(Size newSize) {
        // The view bounds cap the box, and the minimum is the same for both sides: twice the
        // corner length plus the center length, 140 px with the defaults.
        int viewWidth  = mViewRect.width(); //View容器的宽度
        int viewHeight = mViewRect.height();
        int minWidth  = mTouchLineCornerLength * 2 + mTouchLineCenterLength;
        int minHeight = mTouchLineCornerLength * 2 + mTouchLineCenterLength;

        // Before onSizeChanged, or with zero lengths, nothing is changed, so the box keeps its
        // previous size.
        if ((viewWidth == 0) || (minWidth == 0) || (viewHeight == 0) || (minHeight == 0)) {
            return ;
        }

        Size ratio = _getWidthHightRatio();
        // Branches are tested in order and only the first match runs: width above the view, width
        // below the minimum, height above the view, height below the minimum, otherwise the size
        // is taken as it is.
        int newWidth  = newSize.mWidth;
        int newHeight = newSize.mHeight;
        //最大宽度
        if (newWidth > viewWidth) {
            // Example with RATIO_9_16 in a 1000x1200 view and a requested width of 1100: the width
            // becomes 1000 and the height 1000 * 16 / 9 = 1777, which exceeds 1200, so the width
            // is scaled to 1000 * 1200 / 1777 = 675 and the height set to 1200.
            mLineBoxWidth = viewWidth;
            //当前控件最大即为整个容器的宽度
            if (mWidthHeightRatio != WidthHightRatio.RATIO_FREE) {
                mLineBoxHeight = mLineBoxWidth * ratio.mHeight / ratio.mWidth;
            } else {
                // In free mode the requested height is kept between the minimum and the view
                // height.
                mLineBoxHeight = Math.max(minHeight, Math.min(newHeight, viewHeight));
            }

            if (mLineBoxHeight > viewHeight) {
                mLineBoxWidth = (int) ((float) viewWidth * viewHeight / mLineBoxHeight);
                mLineBoxHeight = viewHeight;
            }
        } else if (newWidth < minWidth) { //最小宽度
            mLineBoxWidth  = minWidth;
            if (mWidthHeightRatio != WidthHightRatio.RATIO_FREE) {
                mLineBoxHeight = mLineBoxWidth * ratio.mHeight / ratio.mWidth;
            } else {
                mLineBoxHeight = Math.max(minHeight, Math.min(newHeight, viewHeight));
            }

            // Example with RATIO_16_9: width 140 gives height 140 * 9 / 16 = 78, below the
            // minimum, so the width is scaled to 140 * 140 / 78 = 251 and the height raised to
            // 140.
            if (mLineBoxHeight < minHeight) {
                mLineBoxWidth = (int) (minWidth * ((float)minWidth / mLineBoxHeight));
                mLineBoxHeight = minHeight;
            }
        } else if (newHeight > viewHeight) {  //最大高度
            mLineBoxHeight = viewHeight;
            if (mWidthHeightRatio != WidthHightRatio.RATIO_FREE) {
                mLineBoxWidth = mLineBoxHeight * ratio.mWidth / ratio.mHeight;
            } else {
                // The width passed the two earlier checks, so in free mode it is already within
                // range and kept.
                mLineBoxWidth = newWidth;
            }

            if (mLineBoxWidth > viewWidth) {
                mLineBoxHeight = (int) (viewHeight * ((float)viewWidth / mLineBoxWidth));
                mLineBoxWidth = viewWidth;
            }
        } else if (newHeight < minHeight) { //最小高度
            mLineBoxHeight = minHeight;
            if (mWidthHeightRatio != WidthHightRatio.RATIO_FREE) {
                mLineBoxWidth = mLineBoxHeight * ratio.mWidth / ratio.mHeight;
            } else {
                // As above, the width is already within range when this branch is reached.
                mLineBoxWidth = newWidth;
            }

            if (mLineBoxWidth < minWidth) {
                mLineBoxHeight = (int) (minHeight * ((float)minHeight / mLineBoxWidth));
                mLineBoxWidth = minWidth;
            }
        } else { //使用计算出来的大小
            // Both sides are within the view and at or above the minimum.
            mLineBoxWidth  = newWidth;
            mLineBoxHeight = newHeight;
        }
    }

    /**
     * 依据当前设置的宽高比率类型值来生成对应的 宽比--高比，如 3：4、9：16等这个数值是为计算新的尺寸大小准备的
     * 若当前设置的是自由尺寸则直接返回默认值 (-1, -1)
     * @return:
     */
    protected Size _getWidthHightRatio() {
        // Any type without a case below, RATIO_FREE included, returns (-1, -1).
        Size size = new Size(-1, -1); //设置是宽比、高比！
        switch (mWidthHeightRatio)
        {
            case WidthHightRatio.RATIO_PHONE: //动态获取屏幕尺寸
            {
                // RATIO_PHONE queries the default display on each call, so the pair follows the
                // display size at that moment and can change with orientation.
                WindowManager wmr = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wmr.getDefaultDisplay();
                Point displaySize = new Point();
                display.getSize(displaySize);
                size.mWidth  = displaySize.x; //默认屏幕宽比
                size.mHeight = displaySize.y;
                break;
            }
            case WidthHightRatio.RATIO_1_1:
            {
                size.mWidth  = 1;
                size.mHeight = 1;
                break;
            }
            case WidthHightRatio.RATIO_2_3:
            {
                size.mWidth  = 2;
                size.mHeight = 3;
                break;
            }
            case WidthHightRatio.RATIO_3_2:
            {
                size.mWidth  = 3;
                size.mHeight = 2;
                break;
            }
            case WidthHightRatio.RATIO_3_4:
            {
                size.mWidth  = 3;
                size.mHeight = 4;
                break;
            }
            case WidthHightRatio.RATIO_4_3:
            {
                size.mWidth  = 4;
                size.mHeight = 3;
                break;
            }
            case WidthHightRatio.RATIO_9_16:
            {
                size.mWidth  = 9;
                size.mHeight = 16;
                break;
            }
            case WidthHightRatio.RATIO_16_9:
            {
                size.mWidth  = 16;
                size.mHeight = 9;
                break;
            }
        }

        return size;
    }

    /**
     * 依据已有的尺寸数据计算出当前格子线条的坐标，方便在后面绘制时候使用，一次计算照应多次绘制的使用
     */
    protected void _calculateLinePoint() {
        // A new list is built each call, so the drawn lines never mix with those of an earlier
        // size.
        mLineList = new ArrayList<>();

        //每一个格子的宽度和高度，根据每一个格子可以计算出每条线条的位置
        float boxWidth  = mLineBoxWidth / (float)(mColLineNum - 1);
        // Spacing divides the box by the number of gaps: a 300 px wide box with 4 column lines
        // puts them 100 px apart, at offsets 0, 100, 200 and 300.
        float boxHeight = mLineBoxHeight / (float)(mRowLineNum - 1);
        //因为整个区域是居中显示的，所以按照原点是在表格区域的左上角来讨论的
        float originX = (mViewRect.width()  - mLineBoxWidth) / 2.0f;
        // Float halves center the box; mLineBoxRect below truncates them to ints.
        float originY = (mViewRect.height() - mLineBoxHeight) / 2.0f;
        mLineBoxRect.set((int)originX, (int)originY, (int)(originX + mLineBoxWidth), (int)(originY + mLineBoxHeight));

        //计算行线，
        float lineY;
        Line line;
        for (int i = 0; i < mRowLineNum; ++i) {
            lineY = originY + i * boxHeight;
            line = new Line();
            // Horizontal lines extend half a stroke past each side so their ends cover the outer
            // half of the vertical border lines' strokes.
            line.mBeginX = originX - mLineWidth / 2f;
            line.mBeginY = lineY;
            line.mEndX   = originX + mLineBoxWidth + mLineWidth / 2f;
            line.mEndY   = lineY;
            mLineList.add(line);
        }

        //计算列线
        for (int i = 0; i < mColLineNum; ++i) {
            float lineX = originX + i * boxWidth;
            line = new Line();
            line.mBeginX = lineX;
            // Vertical lines use integer halves minus 1: with the default 1 px stroke, mLineWidth
            // / 2 is 0, so they start one pixel below the top edge and end one pixel above the
            // bottom edge.
            line.mBeginY = originY - mLineWidth / 2 + 1;
            line.mEndX   = lineX;
            line.mEndY   = originY + mLineBoxHeight + mLineWidth / 2 - 1;

            mLineList.add(line);
        }
    }

    /**
     * 计算框的四角位置、四边中心的触摸线区域段
     */
    public void _calculateTouchLineRect() {
        // Integer arithmetic gives the same centered origin as _calculateLinePoint; with margin 0
        // the bars sit centered on the box border.
        int margin = 0;
        int originX = (mViewRect.width()  - mLineBoxWidth) / 2 + margin;
        int originY = (mViewRect.height() - mLineBoxHeight) / 2 + margin;
        int lineBoxBottom = originY + mLineBoxHeight - margin;
        int lineBoxRight  = originX + mLineBoxWidth - margin;
        int left = 0;
        int top  = 0;

        //左上角
        left = originX + mTouchLineWidth / 2;
        // Each bar is mTouchLineWidth thick and centered on the border. Example with the defaults
        // and an origin of (100, 100): mLeftTopH becomes (103, 97, 140, 103) and mLeftTopV (97,
        // 97, 103, 140), so both arms of the L end 40 px from the corner and the vertical bar
        // covers the corner square.
        top  = originY - mTouchLineWidth / 2;
        mTouchLine.mLeftTopH.set(left, top, left + mTouchLineCornerLength - mTouchLineWidth / 2, top + mTouchLineWidth);
        left = originX - mTouchLineWidth / 2;
        top  = originY - mTouchLineWidth / 2;
        mTouchLine.mLeftTopV.set(left, top, left + mTouchLineWidth, top + mTouchLineCornerLength + mTouchLineWidth / 2);

        //左边中心
        left = originX - mTouchLineWidth / 2;
        // Edge-center bars are centered along their side: with a 300 px tall box and center length
        // 60, the bar starts 120 px below the top edge.
        top  = originY + ((lineBoxBottom - originY) - mTouchLineCenterLength) / 2;
        mTouchLine.mLeftCenter.set(left, top, left + mTouchLineWidth, top + mTouchLineCenterLength);

        //左下角
        left = originX + mTouchLineWidth / 2;
        top  = lineBoxBottom - mTouchLineWidth / 2;
        mTouchLine.mLeftBottomH.set(left, top, left + mTouchLineCornerLength - mTouchLineWidth / 2, lineBoxBottom + mTouchLineWidth / 2);
        left = originX - mTouchLineWidth / 2;
        top  = lineBoxBottom - mTouchLineCornerLength;
        mTouchLine.mLeftBottomV.set(left, top, left + mTouchLineWidth, lineBoxBottom + mTouchLineWidth / 2);

        //底边中心
        left = originX + ((lineBoxRight - originX) - mTouchLineCenterLength) / 2;
        top  = lineBoxBottom - mTouchLineWidth / 2;
        mTouchLine.mBottomCenter.set(left, top, left + mTouchLineCenterLength, top + mTouchLineWidth);

        //右下角
        left = lineBoxRight - mTouchLineCornerLength;
        top = lineBoxBottom - mTouchLineWidth / 2;
        mTouchLine.mRightBottomH.set(left, top, left + mTouchLineCornerLength - mTouchLineWidth / 2, lineBoxBottom + mTouchLineWidth / 2);
        left = lineBoxRight - mTouchLineWidth / 2;
        top = lineBoxBottom - mTouchLineCornerLength;
        mTouchLine.mRightBottomV.set(left, top, left + mTouchLineWidth, lineBoxBottom + mTouchLineWidth / 2);

        //右边中心
        left = lineBoxRight - mTouchLineWidth / 2;
        top = originY + ((lineBoxBottom - originY) - mTouchLineCenterLength) / 2;
        mTouchLine.mRightCenter.set(left, top, left + mTouchLineWidth, top + mTouchLineCenterLength);

        //右上角
        left = lineBoxRight - mTouchLineCornerLength;
        top = originY - mTouchLineWidth / 2;
        mTouchLine.mRightTopH.set(left, top, left + mTouchLineCornerLength - mTouchLineWidth / 2, top + mTouchLineWidth);
        left = lineBoxRight - mTouchLineWidth / 2;
        top = originY - mTouchLineWidth / 2;
        mTouchLine.mRightTopV.set(left, top, left + mTouchLineWidth, top + mTouchLineCornerLength + mTouchLineWidth / 2);

        //顶部中心
        left = originX + (mLineBoxWidth - mTouchLineCenterLength) / 2;
        top  = originY - mTouchLineWidth / 2;
        mTouchLine.mTopCenter.set(left, top, left + mTouchLineCenterLength, top + mTouchLineWidth);

        // The hit-test map is built from the bars just placed, so this call has to come after
        // every bar above is set.
        _fillTouchRegion();
    }

    /**
     * 根据已有的触摸线信息来填充整个触摸区域，左上角有水平、竖直两条线，
     * 每个区域对应一组触摸矩形
     */
    protected void _fillTouchRegion() {
        int margin = 0;
        int originX = (mViewRect.width()  - mLineBoxWidth) / 2 + margin;
        int originY = (mViewRect.height() - mLineBoxHeight) / 2 + margin;
        int lineBoxBottom = originY + mLineBoxHeight - margin;
        int lineBoxRight  = originX + mLineBoxWidth - margin;

        // Clearing first drops the zones of the previous box size; without it, old rectangles
        // would keep matching.
        mTouchRegion.reset();
        // The drawn bars are registered as hit rectangles too, then each region gets a larger grab
        // zone below that reaches outside the box by the corner length or half the center length
        // and inside by a sixth of the shorter side or more.
        mTouchRegion.addTouchLine(mTouchLine, mWidthHeightRatio);

        //上面、中心、下面把大小均分为九块，其中四个角挖出来，所以应该会有八个触摸点，加上检测命中则为八个区域
        int cornerLength = mTouchLineCornerLength;
        //这里取了一个宽度和高度的最小值，以防宽或者高过窄！
        int boxWHMin = (mLineBoxWidth / 6) < (mLineBoxHeight  / 6) ? (mLineBoxWidth / 6) : (mLineBoxHeight / 6);
        // The corner hit zone reaching inside the box is a sixth of the shorter side. For example,
        // a 600x300 box gives min(100, 50) = 50 px inside each corner. The cornerLength comparison below
        // never changes it, because cornerLength equals mTouchLineCornerLength.
        int touchRegionCorner = boxWHMin;
        if (cornerLength < mTouchLineCornerLength) {
            touchRegionCorner = cornerLength;
        }
        // With a 600x300 box and the defaults, this is 30 and the edge-center extent is max(50,
        // 30) = 50, so the left zone spans from originX - 30 to originX + 50 and is 50 px tall
        // around the midpoint.
        int touchRegionCenter = mTouchLineCenterLength  / 2;
        //取最大值，使边部中心的触摸区域不小于中心线长度的一半
        int boxWHMax = boxWHMin >= touchRegionCenter ? boxWHMin : touchRegionCenter;

        //左上
        mTouchRegion.addTouchRegion(TouchRegion.TOUCH_REGION_LEFTTOP, new Rect(originX - mTouchLineCornerLength, originY - mTouchLineCornerLength,
                                                                               originX + touchRegionCorner, originY + touchRegionCorner),
                                    mWidthHeightRatio);
        //左中
        mTouchRegion.addTouchRegion(TouchRegion.TOUCH_REGION_LEFTCENTER, new Rect(originX - touchRegionCenter,
                                                                                 originY + mLineBoxHeight / 2 - boxWHMax / 2,
                                                                                 originX + boxWHMax,
                                                                                 originY + mLineBoxHeight / 2 + boxWHMax / 2),
                                    mWidthHeightRatio);
        //左下
        mTouchRegion.addTouchRegion(TouchRegion.TOUCH_REGION_LEFTBOTTOM, new Rect(originX - mTouchLineCornerLength,
                                                                                  lineBoxBottom - touchRegionCorner,
                                                                                  originX + touchRegionCorner,
                                                                                  lineBoxBottom + mTouchLineCornerLength),
                                    mWidthHeightRatio);
        //下中
        mTouchRegion.addTouchRegion(TouchRegion.TOUCH_REGION_BOTTOMCENTER, new Rect(originX + mLineBoxWidth / 2 - boxWHMax / 2,
                                                                                   lineBoxBottom - boxWHMax,
                                                                                   originX + mLineBoxWidth / 2 + boxWHMax / 2,
                                                                                   lineBoxBottom + touchRegionCenter),
                                    mWidthHeightRatio);
        //右下
        mTouchRegion.addTouchRegion(TouchRegion.TOUCH_REGION_RIGHTBOTTOM, new Rect(lineBoxRight - touchRegionCorner,
                                                                                   lineBoxBottom - touchRegionCorner,
                                                                                   lineBoxRight + mTouchLineCornerLength,
                                                                                   lineBoxBottom + mTouchLineCornerLength),
                                    mWidthHeightRatio);
        //右中
        mTouchRegion.addTouchRegion(TouchRegion.TOUCH_REGION_RIGHTCENTER, new Rect(lineBoxRight - boxWHMax,
                                                                                   originY + mLineBoxHeight / 2 - boxWHMax / 2,
                                                                                   lineBoxRight + touchRegionCenter,
                                                                                   originY + mLineBoxHeight / 2 + boxWHMax / 2),
                                    mWidthHeightRatio);
        //右上
        mTouchRegion.addTouchRegion(TouchRegion.TOUCH_REGION_RIGHTTOP, new Rect(lineBoxRight - touchRegionCorner,
                                                                                originY - mTouchLineCornerLength,
                                                                                lineBoxRight + mTouchLineCornerLength,
                                                                                originY + touchRegionCorner),
                                    mWidthHeightRatio);
        //上中
        mTouchRegion.addTouchRegion(TouchRegion.TOUCH_REGION_TOPCENTER, new Rect(originX + mLineBoxWidth / 2 - boxWHMax / 2,
                                                                                 originY - touchRegionCenter,
                                                                                 originX + mLineBoxWidth / 2 + boxWHMax / 2,
                                                                                 originY + boxWHMax),
                                    mWidthHeightRatio);
    }

    /**
     * 从自定义属性中获取样式
     */
    protected void _initAttribute(Context context,  AttributeSet attrs) {
        try {
            // Only attributes actually set in the XML are visited through getIndexCount and
            // getIndex; unset attributes keep the field initializers rather than the getter
            // defaults.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LineBoxView);
            int attributeCount = typedArray.getIndexCount();
            for (int i = 0; i < attributeCount; ++i) {
                int index = typedArray.getIndex(i);
                switch (index)
                {
                    case R.styleable.LineBoxView_lBox_ColumnLineNum:
                    {
                        // Each value goes through its public setter, so the same clamping applies
                        // as at runtime; the per-attribute try lets one unreadable attribute be
                        // skipped while the rest still load.
                        try {
                            setColLineNum(typedArray.getInteger(index, 2));
                        } catch (Exception err) {
                        }
                        break;
                    }
                    case R.styleable.LineBoxView_lBox_Ratio:
                    {
                        try {
                            // Attributes are read in the order getIndex returns; a fixed ratio set
                            // here keeps the reference size, so it combines the same way whether
                            // the refer attributes come before or after it.
                            setWidthHeightRatio(typedArray.getInt(index, WidthHightRatio.RATIO_1_1));
                        } catch (Exception err) {
                        }
                        break;
                    }
                    case R.styleable.LineBoxView_lBox_LineColor:
                    {
                        try {
                            setLineColor(typedArray.getColor(index, Color.WHITE));
                        } catch (Exception err) {
                        }
                        break;
                    }
                    case R.styleable.LineBoxView_lBox_LineWidth:
                    {
                        try {
                            setLineWidth(typedArray.getDimensionPixelSize(index, 1));
                        } catch (Exception err) {
                        }
                        break;
                    }
                    case R.styleable.LineBoxView_lBox_ReferHeight:
                    {
                        try {
                            setReferHeight(typedArray.getDimensionPixelSize(index, 100));
                        } catch (Exception err) {
                        }
                        break;
                    }
                    case R.styleable.LineBoxView_lBox_ReferWidth:
                    {
                        try {
                            setReferWidth(typedArray.getDimensionPixelSize(index, 100));
                        } catch (Exception err) {
                        }
                        break;
                    }
                    case R.styleable.LineBoxView_lBox_RowLineNum:
                    {
                        try {
                            setRowLineNum(typedArray.getInteger(index, 2));
                        } catch (Exception err) {
                        }
                        break;
                    }
                    case R.styleable.LineBoxView_lBox_TouchLineAlpha:
                    {
                        try {
                            setTouchLineAlpha(typedArray.getInteger(index,255));
                        } catch (Exception err) {
                        }
                        break;
                    }
                    case R.styleable.LineBoxView_lBox_TouchLineCenterLength:
                    {
                        try {
                            setTouchLineCenterLength(typedArray.getDimensionPixelSize(index, 60));
                        } catch (Exception err) {
                        }
                        break;
                    }
                    case R.styleable.LineBoxView_lBox_TouchLineColor:
                    {
                        try {
                            setTouchLineColor(typedArray.getColor(index, Color.WHITE));
                        } catch (Exception err) {
                        }
                        break;
                    }
                    case R.styleable.LineBoxView_lBox_TouchLineCornerLength:
                    {
                        try {
                            setTouchLineCornerLength(typedArray.getDimensionPixelSize(index, 40));
                        } catch (Exception err) {
                        }
                        break;
                    }
                    case R.styleable.LineBoxView_lBox_TouchLineWidth:
                    {
                        try {
                            setTouchLineWidth(typedArray.getDimensionPixelSize(index, 6));
                        } catch (Exception err) {
                        }
                        break;
                    }
                }
            }
            // Recycling returns the TypedArray for reuse; it must not be read after this call.
            typedArray.recycle();
        } catch (Exception err) {}
    }
}
