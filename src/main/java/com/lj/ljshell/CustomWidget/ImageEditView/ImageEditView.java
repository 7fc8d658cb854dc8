/*
 * Shows one bitmap inside a view and lets the user pan it with one finger and pinch-zoom it with
 * two, while code can set scale, rotation, flip and offset. Every setter stores its value and then
 * goes through _invalidateMatrix to _calculateMatrix. That method fits the rotated image to the
 * view and records its bounding box, and _buildImageMatric turns that box, the scales and the
 * offsets into the matrix onDraw uses. Touch handling shares the pointer list, the pinch baseline
 * and the two offsets with that matrix code. saveImage draws the same matrix into an offscreen
 * bitmap cropped to a given rectangle and writes it as a JPEG.
 */
package com.lj.ljshell.CustomWidget.ImageEditView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lj.ljshell.R;
import com.lj.ljshell.ljshell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImageEditView extends View {
    private Bitmap mImageBitmap;
    /**
     * Display matrix, rebuilt from scratch by _buildImageMatric; it stays null until the first
     * _calculateMatrix run that has a bitmap.
     */
    private Matrix mImageMatric;
    /**
     * Bounding box of the rotated bitmap after the fit factor and the signed user scales, in
     * coordinates before centring; with a flip its right or bottom falls below its left or top, so
     * its width or height is negative.
     */
    private Rect mImageMatricRect = new Rect();
    private Paint mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fit factor that makes the upright image fit the view; it starts at 1 and is recomputed only
     * while the rotation is zero, so rotating keeps the last upright fit instead of shrinking to
     * the rotated box.
     */
    private float mImageAdapterScaleRate = 1f;
    /**
     * User scales multiplied on top of the fit factor; a flip negates them only inside _getScaleX
     * and _getScaleY, never in these fields.
     */
    private float mImageScaleX = 1f;
    private float mImageScaleY = 1f;
    private float mImageRote = 0f;
    private boolean mImageFlipX = false;
    private boolean mImageFlipY = false;

    private Rect mViewRect = new Rect();    //自适应范围

    /**
     * Integer point used both for rotated bitmap corners and for pan offsets in pixels.
     */
    class Position
    {
        public int mX, mY;
        Position(){
            this.mX = 0;
            this.mY = 0;
        }
        Position(int mX, int mY){
            this.mX = mX;
            this.mY = mY;
        }
    }
    /**
     * mLastOffset holds the committed pan; mCurrentOffset holds the drag in progress and is folded
     * into mLastOffset once at most one pointer remains.
     */
    private Position mLastOffset = new Position();
    private Position mCurrentOffset = new Position();

    /**
     * One tracked pointer: the event's pointer id and its last recorded position, refreshed by
     * _resetTouchPoint during pinches.
     */
    class TouchInfo
    {
        public int mTouchX = 0;
        public int mTouchY = 0;
        public int mTouchId = 0;

        public TouchInfo()
        {

        }
    }
    /**
     * Tracked pointers in the order they went down; the pinch uses only the first and the last
     * entry, so a third finger replaces the second in the distance.
     */
    private List<TouchInfo> mTouchInfoList = new ArrayList<>();

    /**
     * Pinch baseline distance in pixels; zero when both measured pointers sat on the same spot.
     */
    private double mMultiTouchDistance = 0;
    /**
     * True while no pinch has started; reset when one or no pointer remains.
     */
    private boolean mFirstMultiTouch = true;
    private float mTouchScaleX = 0;
    private float mTouchScaleY = 0;

    /**
     * Callback told after every size change, once the view rectangle and matrix are up to date.
     */
    public interface OnImageEditViewChangeListener
    {
        void isReady();
    }
    OnImageEditViewChangeListener mChangeListener;

    public ImageEditView(Context context) {
        this(context, null);
    }

    public ImageEditView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public ImageEditView(Context context, AttributeSet attrs, int nDefStyle){
        super(context, attrs, nDefStyle);

        // Attributes are read here while mInitedAttr is still false, so the setters it calls only
        // store their values.
        _initAttribute(context, attrs);

        mImagePaint.setDither(true);
        // SRC_ATOP keeps the destination alpha, so in saveImage the bitmap shows only where the
        // opaque black fill already is.
        mImagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    }

    @Override
    public void onSizeChanged(int desWidth, int desHeight, int orgWidth, int orgHeight){
        super.onSizeChanged(desWidth, desHeight, orgWidth, orgHeight);

        // The view rectangle always starts at the origin; it is the area the image is fitted to,
        // centred in and touched within.
        mViewRect.set(0, 0, desWidth, desHeight);
        // Calls _calculateMatrix directly rather than _invalidateMatrix, so a bitmap loaded before
        // layout gets its first fit here.
        _calculateMatrix();

        if (null != mChangeListener)
            mChangeListener.isReady();
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        if (null == mImageBitmap)
            return;

        canvas.drawBitmap(mImageBitmap, mImageMatric, mImagePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        switch (ev.getActionMasked()){
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            // Only the first pointer's position is tested; a press outside the view rectangle is
            // consumed without being tracked.
            if (false == mViewRect.contains((int) ev.getX(), (int) ev.getY()))
                return true;

            TouchInfo tiDown = new TouchInfo();
            tiDown.mTouchX = (int)ev.getX(ev.getActionIndex());
            tiDown.mTouchY = (int)ev.getY(ev.getActionIndex());
            tiDown.mTouchId = ev.getPointerId(ev.getActionIndex());

            mTouchInfoList.add(tiDown);

            // Capture the base scale when the second finger lands; _resetMultiTouchDistance below
            // takes it again with the new baseline, so extra fingers continue from the current scale.
            if (mTouchInfoList.size() > 1 && mFirstMultiTouch) {
                mTouchScaleX = mImageScaleX;
                mTouchScaleY = mImageScaleY;
                _resetTouchPoint(ev);
                mFirstMultiTouch = false;
            }

            // The distance baseline and base scale are re-measured on every pointer down and up.
            // The ratio then restarts from the new finger pair without jumping.
            _resetMultiTouchDistance();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            // The leaving pointer is matched by id, since indices shift as pointers go up.
            int nPointerId = ev.getPointerId(ev.getActionIndex());
            // A cancel ends the whole gesture, so every tracked pointer goes, not just one.
            if (MotionEvent.ACTION_CANCEL == ev.getActionMasked())
                mTouchInfoList.clear();
            for(int i=0; i<mTouchInfoList.size(); i++) {
                if (mTouchInfoList.get(i).mTouchId == nPointerId){
                    mTouchInfoList.remove(i);
                    break;
                }
            }

            // With one pointer left the drag offset is committed and cleared. The remaining
            // finger's stored position was refreshed by _resetTouchPoint during the pinch, so
            // panning resumes from there without a jump.
            if (mTouchInfoList.size() <= 1){
                mFirstMultiTouch = true;
                mLastOffset.mX += mCurrentOffset.mX;
                mLastOffset.mY += mCurrentOffset.mY;
                mCurrentOffset.mX = 0;
                mCurrentOffset.mY = 0;
            }
            // With no pointers left there is no pair to measure a baseline from.
            if (0 == mTouchInfoList.size())
                break;

            _resetMultiTouchDistance();
            break;
        case MotionEvent.ACTION_MOVE:
            if (false == mViewRect.contains((int) ev.getX(), (int) ev.getY()))
                return true;

            // One finger pans: the offset is the current position minus the recorded down
            // position, recomputed in full on each move, so only the matrix is rebuilt, not the
            // fit. Example: down at (100, 100), now at (130, 90), gives an offset of (30, -10).
            if (mTouchInfoList.size() == 1){
                TouchInfo ti = mTouchInfoList.get(0);

                mCurrentOffset.mX = (int)(ev.getX() - ti.mTouchX);
                mCurrentOffset.mY = (int)(ev.getY() - ti.mTouchY);

                _buildImageMatric();
                this.invalidate();
            }else if (mTouchInfoList.size() >= 2){
                // Positions are refreshed first so the distance uses this event's coordinates for
                // the first and last tracked pointers.
                _resetTouchPoint(ev);
                TouchInfo StartPoint = mTouchInfoList.get(0);
                TouchInfo EndPoint = mTouchInfoList.get(mTouchInfoList.size() - 1);

                double MultiTouchDistance = Math.sqrt((EndPoint.mTouchX - StartPoint.mTouchX) * (EndPoint.mTouchX - StartPoint.mTouchX) +
                        (EndPoint.mTouchY - StartPoint.mTouchY) *(EndPoint.mTouchY - StartPoint.mTouchY));
                // When the baseline is zero the factor is 0.01, so the zoom drops to a hundredth
                // of the base scale.
                float nScale = 0.01f;

                if (0 == mMultiTouchDistance){
                    nScale = 0.01f;
                }else{
                    nScale = (float)(MultiTouchDistance / mMultiTouchDistance);
                }
                // The factor scales the scale captured when the fingers last went down or up, not
                // the current one. Each move therefore sets an absolute zoom relative to that
                // moment. Example: a base of 1.5 and fingers spread from 100 to 150 px give 2.25.
                this.setImageScale(mTouchScaleX * nScale, mTouchScaleY * nScale);
            }
            break;
        default:
            break;
        }

        return true;
    }

    //event
    public void setOnImageEditViewChangeListener(OnImageEditViewChangeListener listener){
        mChangeListener = listener;
    }

    /**
     * Decodes a raw resource as ARGB_8888 and refits it; a null decode clears the image, and an
     * exception from opening the resource is swallowed, leaving the current bitmap.
     */
    public void setImage(int nResId) {
        try{
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inScaled = true;

            InputStream inputStream = this.getResources().openRawResource(nResId);
            if (null != inputStream){
                mImageBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                if (null != mImageBitmap){
                    _invalidateMatrix();
                }
                inputStream.close();
            }
        }catch (Exception e){
        }
    }

    /**
     * Same as the resource variant but decodes a file path; a failed decode stores null, so
     * nothing is drawn.
     */
    public void setImage(String strFilepath){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = true;

        mImageBitmap= BitmapFactory.decodeFile(strFilepath, options);
        if (null != mImageBitmap){
            _invalidateMatrix();
        }
    }

    /**
     * Returns the width of the fitted, scaled bounding box from the last calculation, not the
     * bitmap width; it is negative while flipped horizontally and 0 before any calculation.
     */
    public int getImageWidth(){
        return mImageMatricRect.width();
    }

    public int getImageHeight(){
        return mImageMatricRect.height();
    }

    /**
     * Scales are absolute factors on top of the fit, so 1 shows the fitted size.
     */
    public void setImageScale(float nScaleX, float nScaleY){
        mImageScaleX = nScaleX;
        mImageScaleY = nScaleY;

        _invalidateMatrix();
    }

    public void setImageScaleX(float nScaleX){
        mImageScaleX = nScaleX;

        _invalidateMatrix();
    }

    public void setImageScaleY(float nScaleY){
        mImageScaleY = nScaleY;

        _invalidateMatrix();
    }

    /**
     * Angle in degrees, clockwise on screen, applied about the bitmap origin before scaling.
     */
    public void setImageRote(float nRote){
        mImageRote = nRote;

        _invalidateMatrix();
    }

    public float getImageRote(){
        return mImageRote;
    }

    /**
     * Sets the committed pan offset outright in pixels, added after centring; a drag in progress
     * still adds its own offset.
     */
    public void setImageTranslateX(int nTranslateX){
        mLastOffset.mX = nTranslateX;

        _invalidateMatrix();
    }

    public void setImageTranslateY(int nTranslateY){
        mLastOffset.mY = nTranslateY;

        _invalidateMatrix();
    }

    /**
     * Flips mirror through the negative scale from _getScaleX; _buildImageMatric then shifts the
     * mirrored image back into the same centred spot.
     */
    public void enableImageFlipX(boolean bFlip){
        mImageFlipX = bFlip;

        _invalidateMatrix();
    }

    public boolean isImageFlipX(){
        return mImageFlipX;
    }

    public void enableImageFlipY(boolean bFlip){
        mImageFlipY = bFlip;

        _invalidateMatrix();
    }

    /**
     * Renders the current view of the image, cropped to fromRect in view coordinates, into a new
     * opaque bitmap and writes it as a JPEG at quality 100. It returns the full path, or an empty
     * string when there is no image or writing fails.
     */
    public String saveImage(Rect fromRect){
        if (null == mImageBitmap)
            return "";

        Bitmap NewBmp = Bitmap.createBitmap(fromRect.width(), fromRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(NewBmp);

        Paint Painter = new Paint(Paint.ANTI_ALIAS_FLAG);
        Painter.setColor(0xFF000000);
        Painter.setStyle(Paint.Style.FILL);

        // The black fill gives SRC_ATOP an opaque destination to draw on and shows wherever the
        // image does not cover the crop.
        canvas.drawRect(0, 0, fromRect.width(), fromRect.height(), Painter);

        Matrix BmpMatrix = new Matrix(mImageMatric);
        // Shifting by the rectangle's top-left puts that view point at the new bitmap's origin.
        // Example: fromRect 100,50,300,250 maps view point (100, 50) to (0, 0) in a 200 by 200
        // bitmap.
        BmpMatrix.postTranslate(0 - fromRect.left, 0 - fromRect.top);

        canvas.drawBitmap(mImageBitmap, BmpMatrix, mImagePaint);

        String strFolder =  ljshell.getSDCardPath() + "/" + ljshell.getAppDocRootName() + "/" +  ljshell.getAppSchemeName() + "/tmp/";
        String strFilename = UUID.randomUUID().toString() + ".jpg";

        File PhotoFile = new File(strFolder, strFilename);
        if (PhotoFile.exists())
            PhotoFile.delete();
        try {
            FileOutputStream fos = new FileOutputStream(PhotoFile);
            NewBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        }catch (Exception e){
            return "";
        }
        return strFolder + strFilename;
    }

    /**
     * Copies each pointer's current position in the event into the tracked entry with the same id;
     * pointers not in the list are skipped.
     */
    protected void _resetTouchPoint(MotionEvent ev){
        for(int i=0; i<ev.getPointerCount(); i++){
            int nPointerId = ev.getPointerId(i);

            for(int j=0; j<mTouchInfoList.size(); j++) {
                TouchInfo ti = mTouchInfoList.get(j);

                if (ti.mTouchId == nPointerId) {
                    ti.mTouchX = (int)ev.getX(i);
                    ti.mTouchY = (int)ev.getY(i);
                    break;
                }
            }
        }
    }

    /**
     * Stores the current distance between the oldest and newest tracked pointers as the pinch
     * baseline, and the current scale as its base. With fewer than two both are left unchanged.
     */
    protected void _resetMultiTouchDistance()
    {
        if (mTouchInfoList.size() < 2)
            return;

        TouchInfo StartPoint = mTouchInfoList.get(0);
        TouchInfo EndPoint = mTouchInfoList.get(mTouchInfoList.size() - 1);

        mMultiTouchDistance = Math.sqrt((EndPoint.mTouchX - StartPoint.mTouchX) * (EndPoint.mTouchX - StartPoint.mTouchX) +
                (EndPoint.mTouchY - StartPoint.mTouchY) *(EndPoint.mTouchY - StartPoint.mTouchY));
        mTouchScaleX = mImageScaleX;
        mTouchScaleY = mImageScaleY;
    }

    /**
     * Matrix work is skipped until the constructor has read the attributes and a bitmap exists;
     * otherwise it recalculates and requests a redraw.
     */
    protected void _invalidateMatrix(){
        if (false == mInitedAttr ||
                null == mImageBitmap) {
            return;
        }

        _calculateMatrix();
        this.invalidate();
    }

    /**
     * Rotates the four bitmap corners, takes their bounding box and, when upright, picks the
     * smaller view-to-box ratio as the fit factor so the whole image fits. The box is then scaled
     * by the fit and by the signed user scales. Example: a 400 by 200 bitmap in an 800 by 800 view
     * gives ratios 2 and 4, a fit of 2 and a box of 0,0,800,400 at scale 1.
     */
    protected void _calculateMatrix() {
        if (null == mImageBitmap)
            return;

        Position _LeftTop = _calculatePosBaseOnAngle(new Position(0, 0), mImageRote);
        Position _LeftButtom = _calculatePosBaseOnAngle(new Position(0, mImageBitmap.getHeight()), mImageRote);
        Position _RightTop = _calculatePosBaseOnAngle(new Position(mImageBitmap.getWidth(), 0), mImageRote);
        Position _RightButtom = _calculatePosBaseOnAngle(new Position(mImageBitmap.getWidth(), mImageBitmap.getHeight()), mImageRote);

        int nMinX = Math.min(Math.min(Math.min(_LeftTop.mX, _LeftButtom.mX), _RightTop.mX), _RightButtom.mX);
        int nMaxX = Math.max(Math.max(Math.max(_LeftTop.mX, _LeftButtom.mX), _RightTop.mX), _RightButtom.mX);
        int nMinY = Math.min(Math.min(Math.min(_LeftTop.mY, _LeftButtom.mY), _RightTop.mY), _RightButtom.mY);
        int nMaxY = Math.max(Math.max(Math.max(_LeftTop.mY, _LeftButtom.mY), _RightTop.mY), _RightButtom.mY);

        int nRotateWidth = nMaxX - nMinX;
        int nRotateHeight = nMaxY - nMinY;

        float fScaleX = 1;
        float fScaleY = 1;

        // A zero-sized box leaves that ratio at 1, avoiding a division by zero.
        if (nRotateWidth > 0 )
            fScaleX = (float)mViewRect.width() / (float)nRotateWidth;
        if (nRotateHeight > 0)
            fScaleY = (float)mViewRect.height() / (float)nRotateHeight;

        //如果是水平状态的
        if (0 == mImageRote){
            mImageAdapterScaleRate = (fScaleX < fScaleY ? fScaleX : fScaleY);
        }

        mImageMatricRect.left = (int)(nMinX * mImageAdapterScaleRate);
        mImageMatricRect.right = mImageMatricRect.left + (int)(nRotateWidth * mImageAdapterScaleRate);
        mImageMatricRect.top = (int)(nMinY * mImageAdapterScaleRate);
        mImageMatricRect.bottom = mImageMatricRect.top + (int)(nRotateHeight * mImageAdapterScaleRate);

        // Signed scales multiply each edge, so a flip changes the sign of the box edges rather
        // than reordering them.
        mImageMatricRect.left = (int)(mImageMatricRect.left * _getScaleX());
        mImageMatricRect.top = (int)(mImageMatricRect.top * _getScaleY());
        mImageMatricRect.right = (int)(mImageMatricRect.right * _getScaleX());
        mImageMatricRect.bottom = (int)(mImageMatricRect.bottom * _getScaleY());

        _buildImageMatric();
    }

    /**
     * Rotates about the origin, scales, then translates so the box's top-left lands at the
     * centring position plus both pan offsets. For the 800 by 400 box in an 800 by 800 view the
     * shift is (0, 200), centring vertically. Flipped horizontally the box width is -800, so the x
     * shift becomes 800 and the mirrored image covers the same 0 to 800 range.
     */
    protected void _buildImageMatric()
    {
        int nViewCenterX = (mViewRect.width() - mImageMatricRect.width()) / 2;
        int nViewCenterY = (mViewRect.height() - mImageMatricRect.height()) / 2;

        mImageMatric = new Matrix();
        mImageMatric.postRotate(mImageRote);
        mImageMatric.postScale(mImageAdapterScaleRate * _getScaleX(), mImageAdapterScaleRate * _getScaleY());
        mImageMatric.postTranslate(
                (nViewCenterX - mImageMatricRect.left) + mLastOffset.mX + mCurrentOffset.mX,
                (nViewCenterY - mImageMatricRect.top) + mLastOffset.mY + mCurrentOffset.mY);
    }

    /**
     * Rotates a point about the origin by degrees with the standard rotation formula, truncating
     * to whole pixels. Example: (100, 0) at 90 degrees gives (0, 100).
     */
    protected Position _calculatePosBaseOnAngle(Position pos, float nAngle)
    {
        Position NewPos = new Position();
        double fA = ((double)nAngle / 360.0) * 2.0 * Math.PI;

        NewPos.mX = (int)(pos.mX * Math.cos(fA) - pos.mY * Math.sin(fA));
        NewPos.mY = (int)(pos.mX * Math.sin(fA) + pos.mY * Math.cos(fA));

        return NewPos;
    }

    /**
     * Bounds are inclusive on all four edges, unlike Rect.contains, which excludes the right and
     * bottom edges.
     */
    protected boolean _isTouchInView(float x, float y){
        if (x < mViewRect.left || x > mViewRect.right)
            return false;
        if (y < mViewRect.top || y > mViewRect.bottom)
            return false;
        return true;
    }

    /**
     * Returns the user scale, negated while that axis is flipped.
     */
    protected float _getScaleX(){
        return mImageFlipX ? 0 - mImageScaleX : mImageScaleX;
    }

    protected float _getScaleY(){
        return mImageFlipY ? 0 - mImageScaleY : mImageScaleY;
    }

    /**
     * Becomes true only after all attributes are read without an exception; until then
     * _invalidateMatrix does nothing.
     */
    boolean mInitedAttr = false;
    protected void _initAttribute(Context context, AttributeSet attrs){
        try{
            // Each attribute found calls its public setter; because the flag is still false those
            // setters only store values, so attribute order does not matter and no matrix is built
            // before the view has a size.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageEditView);
            for (int i = 0; i < a.getIndexCount(); i++){
                int nAttr = a.getIndex(i);

                switch (nAttr){
                    case R.styleable.ImageEditView_image_src:{
                        try{
                            // A missing resource id reads as 0, and the resulting failure is
                            // swallowed inside setImage, leaving no image.
                            setImage(a.getResourceId(nAttr, 0));
                        } catch(Exception e){}
                        break;
                    }
                    case R.styleable.ImageEditView_image_scaleX:{
                        try{
                            setImageScaleX(a.getFloat(nAttr, 1));
                        } catch(Exception e){}
                        break;
                    }
                    case R.styleable.ImageEditView_image_scaleY:{
                        try{
                            setImageScaleY(a.getFloat(nAttr, 1));
                        } catch(Exception e){}
                        break;
                    }
                    case R.styleable.ImageEditView_image_translateX:{
                        try{
                            setImageTranslateX(a.getDimensionPixelSize(nAttr, 0));
                        } catch(Exception e){}
                        break;
                    }
                    case R.styleable.ImageEditView_image_translateY:{
                        try{
                            setImageTranslateY(a.getDimensionPixelSize(nAttr, 0));
                        } catch(Exception e){}
                        break;
                    }
                    case R.styleable.ImageEditView_image_rotation:{
                        try{
                            setImageRote(a.getFloat(nAttr, 0));
                        } catch(Exception e){}
                        break;
                    }
                    case R.styleable.ImageEditView_image_flipX:{
                        try{
                            enableImageFlipX(a.getBoolean(nAttr, false));
                        }catch (Exception e){}
                        break;
                    }
                    case R.styleable.ImageEditView_image_flipY:{
                        try{
                            enableImageFlipY(a.getBoolean(nAttr, false));
                        }catch (Exception e){}
                        break;
                    }
                    default:
                        break;
                }
            }
            a.recycle();
            mInitedAttr = true;

        }catch(Exception e){}
    }
}
