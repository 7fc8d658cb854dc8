/*
 * Runs a full-screen camera capture screen on a SurfaceView, opening and driving the camera
 * through ljCameraManager by a string key. onResume opens the back camera and sizes the preview
 * view to the screen, and onPause closes it. The camroller button swaps between front and back
 * cameras. On the shutter press, onPictureTaken rotates the JPEG by the device orientation from
 * ljOrientationEventListener, writes it to the path given in the "SaveFile" extra, then returns
 * RESULT_OK after 500 ms. Back, the back key and camback return RESULT_CANCELED.
 */
package com.eldeza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lj.ljbee.R;
import com.lj.ljshell.Common.ljCameraManager;
import com.lj.ljshell.ljshell;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class eldeza extends Activity implements View.OnClickListener,Camera.PictureCallback,SurfaceHolder.Callback
{
	public final static String	PIC_RESULT = "PIC_RESULT";

	public static final int INVALID_CAMERA_ID = -1;

	private static final String TAG = "eldeza";
	
	private SurfaceView mPreview;
	private SurfaceHolder mHolder;
	
	private TextView	mFlashView;
	
	/**
	 * An empty name, or a missing extra, makes onPictureTaken skip saving and restart the preview.
	 */
	private String	mTmpPhotoName = "";
	
	private boolean	mIsFlash = false;
	private boolean m_bClickPhoto = false;
	private Activity mSelf = null;
	/**
	 * True when ljshell.getLandScape reports 90 or 270. It swaps the preview view's axes and
	 * replaces the sensor-based rotation when a photo is saved.
	 */
	private boolean	mLandscape = false;
	/**
	 * mWidth and mHeight are the requested picture size from the "width" and "height" extras; both
	 * default to 0.
	 */
	private int	mWidth = 0;
	private int	mHeight = 0;
	/**
	 * Key of the camera currently held from ljCameraManager. Empty means none is open, and every
	 * helper that talks to the manager checks it first.
	 */
	private String		mCameraKey = "";
	private ljOrientationEventListener mOrientationEventListener;
	/**
	 * Built on the thread that constructs the activity, so the delayed finish in onPictureTaken
	 * runs there.
	 */
	private Handler mHandler = new Handler();
	
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("eldeza onCreate:", "start");
		super.onCreate(savedInstanceState);
		Intent	intent = getIntent();
		if(intent!=null)
		{
			mTmpPhotoName = intent.getStringExtra("SaveFile");
			mWidth = intent.getIntExtra("width", 0);
			mHeight = intent.getIntExtra("height", 0);
		}
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.eldeza);
		int	nScreen = ljshell.getLandScape();
		// Computed once at creation; a later rotation does not update it.
		mLandscape = nScreen == 270 || nScreen == 90;
		mPreview = (SurfaceView)findViewById(R.id.camsurfaceview);
		mHolder = mPreview.getHolder();
		mHolder.addCallback(this);
		// Before Honeycomb a camera preview surface had to be a push-buffer surface; later
		// versions set this automatically.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mFlashView	= (TextView)findViewById(R.id.camflash);
        mFlashView.setBackgroundResource(R.drawable.pai2);
    	
        findViewById(R.id.camback).setOnClickListener(this);
        findViewById(R.id.camtake).setOnClickListener(this);
        findViewById(R.id.camroller).setOnClickListener(this);
        findViewById(R.id.camflash).setOnClickListener(this);
        mOrientationEventListener = new ljOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);
        if (mOrientationEventListener.canDetectOrientation())
        {
        	mOrientationEventListener.enable();
        }
        Log.i("eldeza onCreate:", "end");
        mSelf = this;
	}
	protected void onResume()
	{
		Log.i("eldeza onResume:", "start");
		super.onResume();
		// Enabled again here because onPause disables it.
		mOrientationEventListener.enable();
		// onPause clears mCameraKey, so rollerCamera takes its empty-key branch and reopens the
		// back camera, even if the front one was in use before the pause.
		initCamera();
		Log.i("eldeza onResume:", "end");
	}
	protected void onPause()
	{
		Log.i("eldeza onPause:", "start");
		super.onPause();
		mOrientationEventListener.disable();
		releaseCameraAndPreview();
		Log.i("eldeza onPause:", "end");
	}
	protected void onDestroy()
	{
		Log.i("eldeza onDestory:", "start");
		mOrientationEventListener.disable();
		super.onDestroy();
		Log.i("eldeza onDestory:", "end");
	}
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.i("eldeza onKeyDown:", "start");
		if( keyCode == KeyEvent.KEYCODE_BACK)
        {
			// Pressing back gives the caller RESULT_CANCELED, the same result as the camback
			// button.
			setResult(RESULT_CANCELED);
        	finish();
			Log.i("eldeza onKeyDown:", "end1");
        	return true;
        }
		Log.i("eldeza onKeyDown:", "end2");
		return super.onKeyDown(keyCode, event);	
	}
	private void switchFlashView(boolean isFlash)
	{
		mIsFlash = isFlash;
		if( mIsFlash == true )
		{
			mFlashView.setBackgroundResource(R.drawable.pai3);
		}
		else
		{
			mFlashView.setBackgroundResource(R.drawable.pai2);
		}
		// The flash setting only picks the icon and arms turnFlashOn at capture time, so the
		// camera is left with its flash off either way.
		turnFlashOff();
	}
	public void onClick(View v)
	{
		Log.i("eldeza onClick:", "start");
		switch(v.getId())
		{
		case R.id.camflash:
			switchFlashView(!mIsFlash);
			break;
		case R.id.camroller:
			rollerCamera();
			break;
		case R.id.camtake:
			// Blocks a second capture while one is in flight. The flag is cleared only when the
			// capture brings no photo or its save fails, so the shutter can be pressed again.
			if(!m_bClickPhoto)
			{
				m_bClickPhoto = true;
				if(mIsFlash)
				{
					turnFlashOn();
				}
				// The result arrives in onPictureTaken because this activity is passed as the
				// PictureCallback.
				ljCameraManager.getInstance().takePicture(mCameraKey,this);
			}
			break;
		case R.id.camback:
			setResult(RESULT_CANCELED);
			finish();
			break;
			
		default:
			break;
		}
		Log.i("eldeza onClick:", "end");
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i("ljcamsurfaceCreated:", "start");
		// When a camera is already open, its parameters are applied again so the preview display
		// is attached to the now-existing surface, and the preview restarts.
		if(!mCameraKey.isEmpty())
		{
			setCameraParam();
			ljCameraManager.getInstance().startPreview(mCameraKey);
			ljCameraManager.getInstance().cancelAutoFocus(mCameraKey);
		}
		Log.i("ljcamsurfaceCreated:", "end");
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.i("ljcamsurfaceChanged:", "start");
		Log.i("ljcamsurfaceChanged:", "end");
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if(!mCameraKey.isEmpty())
		{
			// releaseCameraAndPreview checks the key itself as well, so this guard only saves the
			// call.
			releaseCameraAndPreview();
		}
	}
	private void initCamera()
	{
		// Without a camera feature no camera is opened and mCameraKey stays empty, so the capture
		// and flash paths do nothing.
		boolean hasCamera = this.getPackageManager().hasSystemFeature(
			    PackageManager.FEATURE_CAMERA);
        if (!hasCamera)
        {
            Log.e("eldeza initCamera:", "No camera");
            return;
        }
        else
        {
			rollerCamera();
        }
	}
	private void releaseCameraAndPreview()
	{
		if(mCameraKey.isEmpty())
		{
			return;
		}
		ljCameraManager.getInstance().stopPreview(mCameraKey);
		
		// The preview must stop before the camera closes. Clearing the key afterwards makes later
		// flash, surface and release calls skip the manager.
		ljCameraManager.getInstance().closeCamera(mCameraKey, true);
		
		mCameraKey = "";
    }
	private void getNearestResolution()
	{
        // The larger requested side is passed as width. Equal sides count as landscape, and the 0
        // defaults pass 0 x 0 to the manager.
        boolean	bPortrait = mHeight > mWidth ? true : false;
		int	nPreferWidth = bPortrait ? mHeight : mWidth;
		int	nPreferHeight = bPortrait ? mWidth : mHeight;
        ljCameraManager	camera_instance = ljCameraManager.getInstance();
        Camera.Size NearestSize = camera_instance.setNearestPictureSize(mCameraKey, nPreferWidth, nPreferHeight);
        if(NearestSize == null)
        {
        	return;
        }
        // The preview size is matched to the chosen picture size so the preview shows the same
        // framing as the saved photo.
        NearestSize = camera_instance.setNearestPreviewSize(mCameraKey, NearestSize.width, NearestSize.height);
        if(NearestSize == null)
        {
        	return;
        }

		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		
		// Camera sizes are passed with the sensor's width first. In portrait they are swapped, so
		// a 1280 x 720 preview becomes a 720-wide, 1280-tall view.
		float	fViewWidth = (float)(mLandscape ? NearestSize.width : NearestSize.height);
		float	fViewHeight = (float)(mLandscape ? NearestSize.height : NearestSize.width);
        
        ViewGroup.LayoutParams	lay = mPreview.getLayoutParams();
        
        // The axis with the larger gap to the screen is pinned. On a 1080 x 1920 screen with a 720
        // x 1280 view the gaps are 360 and 640, so the height is pinned to 1920 and the width
        // becomes 1920 * 720 / 1280 = 1080.
        boolean bFixScreenWidth = Math.abs(width - fViewWidth) > Math.abs(height - fViewHeight);
        if( fViewWidth > width && fViewHeight > height )
        {
        	if( bFixScreenWidth )
        	{
        		//subView的最大的宽度是screen的宽度，相应算出它的高度，并且保持和subView的比例一致
        		lay.width = width;
        		lay.height = (int)(lay.width * ( fViewHeight / fViewWidth ));
        	}
        	else
        	{
        		//subView的最大的高度是screen的高度，相应算出它的宽度，并且保持和subView的比例一致
        		lay.height = height;
        		lay.width = (int)(lay.height * ( fViewWidth / fViewHeight ));
        	}
        }
        else if( fViewWidth > width )
        {
        	//固定subView的宽度和screen一样
        	lay.width = width;
    		lay.height = (int)(lay.width * ( fViewHeight / fViewWidth ));
        }
        else if( fViewHeight > height )
        {
        	//固定subView的高度和screen一样
        	lay.height = height;
        	lay.width = (int)(lay.height * ( fViewWidth / fViewHeight ));
        }
        else
        {
        	if( bFixScreenWidth )
        	{
        		//固定subView的宽度和screen一样
        		lay.width = width;
        		lay.height = (int)(lay.width * ( fViewHeight / fViewWidth ));
        	}
        	else
        	{
        		//固定subView的高度和screen一样
        		lay.height = height;
        		lay.width = (int)(lay.height * ( fViewWidth / fViewHeight ));
        	}
        }

        mPreview.setLayoutParams(lay);
	}
	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
		Log.i("eldeza onPictureTaken:", "start");
		// The torch lit by turnFlashOn for the capture is turned off as soon as the data arrives.
		turnFlashOff();
		try	
		{
			if(data != null && mTmpPhotoName != null && !mTmpPhotoName.isEmpty())
			{
				Matrix matrix = new Matrix();
				matrix.reset();
				Camera.CameraInfo cameraInfo = ljCameraManager.getInstance().getCameraInfo(mCameraKey); 
				// The listener's value is already one of 0, 90, 180 or 270. A front camera mirrors
				// it, so 90 becomes 270, while 0 and 180 stay.
				int	nFinalOrientation = mOrientationEventListener.mOrientation;
				if( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
	            {
					nFinalOrientation = ( 360 - nFinalOrientation ) % 360;
	            }
				// In landscape the sensor reading is replaced by a fixed rotation: 180 when the
				// screen reports 270, otherwise 0.
				if(mLandscape)
				{
					int	nScreen = ljshell.getLandScape();
					if(nScreen == 270)
					{
						nFinalOrientation = 180;
					}
					else
					{
						nFinalOrientation = 0;
					}
				}
				matrix.setRotate(nFinalOrientation);	
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				// With filtering on, the rotation is applied while copying the bitmap; for 90 or
				// 270 the width and height swap.
				Bitmap bmp_new = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),bmp.getHeight(), matrix, true);
				File file = new File(mTmpPhotoName);
				// Any existing file is deleted first, then the image is written as JPEG at quality
				// 100.
				if(file.exists())
				{
					file.delete();
				}
				BufferedOutputStream iostream = new BufferedOutputStream(new FileOutputStream(file));
				try
				{
					bmp_new.compress(Bitmap.CompressFormat.JPEG, 100, iostream);  
					iostream.flush();  
				}
				finally
				{
					iostream.close();
				}
				// m_bClickPhoto stays true on success, so the shutter cannot fire again during the
				// 500 ms before the activity finishes.
				mHandler.postDelayed(new Runnable() {  
		            @Override  
		            public void run() {
		            	setResult(RESULT_OK);
		            	mSelf.finish();
		            }  
		        }, 500); 
			}
			else
			{
				Log.i("eldeza onPictureTaken:", "onPictureTaken data null");
				m_bClickPhoto = false;
				ljCameraManager.getInstance().startPreview(mCameraKey);
			}
		} 
		catch (Exception e) 
		{
			// After a decode or write failure the preview starts again for another try.
			e.printStackTrace();
			m_bClickPhoto = false;
			ljCameraManager.getInstance().startPreview(mCameraKey);
		}
		Log.i("eldeza onPictureTaken:", "end");
	}
	private void setCameraParam()
	{
		// Needs a non-empty key; both callers check mCameraKey first. The display orientation is
		// set for ljshell.thisPage when that exists, otherwise for this activity.
		ljCameraManager.getInstance().setPictureJPGFormat(mCameraKey);
		ljCameraManager.getInstance().enablePictureContinousFocusMode(mCameraKey);
		ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_AUTO);
		ljCameraManager.getInstance().setDisplayDefaultOrientation(mCameraKey, ljshell.thisPage != null ? ljshell.thisPage : this);
		ljCameraManager.getInstance().setPreviewDisplay(mCameraKey, mHolder);
	}
	public void rollerCamera()
	{
		if(mCameraKey.isEmpty())
		{
			mCameraKey = ljCameraManager.getInstance().openCamera(ljCameraManager.TYPE_CAMERA_BACK);
		}
		else
		{
			// The facing must be read before releaseCameraAndPreview clears the key; the camera is
			// then reopened with the other facing.
			Camera.CameraInfo cameraInfo = ljCameraManager.getInstance().getCameraInfo(mCameraKey); 
			releaseCameraAndPreview();
			mCameraKey = ljCameraManager.getInstance().openCamera(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 
					ljCameraManager.TYPE_CAMERA_BACK : ljCameraManager.TYPE_CAMERA_FRONT);
		}
		// An empty key from openCamera means the open failed, so sizing and preview are skipped.
		if(mCameraKey.isEmpty())
		{
			return;
		}
		// Sizes are chosen before the other parameters are set and before the preview starts.
		getNearestResolution();
		setCameraParam();
		ljCameraManager.getInstance().startPreview(mCameraKey);
	}
	private void turnFlashOn()
	{
		if(mCameraKey.isEmpty())
		{
			return;
		}
		// Torch mode keeps the light on through the capture; onPictureTaken switches it off again.
		ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_TORCH);
	}
	
	private void turnFlashOff()
	{
		if(mCameraKey.isEmpty())
		{
			return;
		}
		ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_OFF);
	}
}
