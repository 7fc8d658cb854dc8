/*
 * Shows a back-camera preview on a SurfaceView, takes photos or picks images from a gallery
 * picker, and returns the chosen file paths to the caller as a JSON array string in the "result"
 * extra. Camera work goes through the ljCameraManager singleton, addressed by the string handle
 * mCameraKey, where an empty key means no camera is open. onResume opens the camera, sizes the
 * preview, sets parameters and starts the preview, and onPause closes it again. In single mode one
 * saved shot ends the activity. In multiple mode each shot restarts the preview and updates the
 * badge and thumbnail, until the function button, now labelled done, returns the list.
 */
package com.lj.camath;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.lj.ljbee.R;
import com.lj.ljshell.Common.ljCameraManager;
import com.lj.ljshell.imagepicker.AndroidImagePicker;
import com.lj.ljshell.imagepicker.bean.ImageItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONArray;

public class Camath extends Activity implements Camera.PictureCallback,
		SurfaceHolder.Callback, View.OnClickListener {
    private static final String TAG = "Camath";
    /**
     * Sizes mFilePaths and caps both the number of saved shots and the multi-pick count passed to
     * the picker.
     */
    private final int MAX_PHOTO_LIMIT = 60;
    private final int MODE_SINGLE = 0;
    private final int MODE_MULTIPLE = 1;

    private SurfaceView mPreview = null;
    private SurfaceHolder mHolder = null;

    /**
     * Handle returned by openCamera; the flash, close and surface callbacks return early while it
     * is empty.
     */
    private String mCameraKey = "";
    // 预览像素
    private int mWidth = 540;
    private int mHeight = 960;

    /**
     * Target directory taken from the "path" extra; shots are saved only when it is non-empty.
     */
    private String mPath = "";
    private String mPrefix = "camath";
    /**
     * Slots 0 to mFileIndex-1 hold finished paths, and finish(false) reads exactly those.
     */
    private String[] mFilePaths = new String[MAX_PHOTO_LIMIT];

    private int mFileIndex = 0;
    private int mMode = MODE_SINGLE;
    /**
     * While true the function button opens the gallery; the first multi-mode shot clears it, so
     * the button then finishes with the taken photos.
     */
    private boolean mGallery = true;
    private boolean mFlashOn = false;

    private RelativeLayout mContainer = null;
    private Button mBadge = null;
    private ImageView mImageView = null;
    private RadioButton mSwitchSingle = null;
    private Button mFinish = null;
    private com.eldeza.ljOrientationEventListener mOrientationEventListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.camath);

        mPreview = (SurfaceView) findViewById(R.id.camath_preview);
        mHolder = mPreview.getHolder();
        mHolder.addCallback(this);
        // Before Honeycomb a camera preview surface had to be declared as push-buffer type; later
        // platforms set this automatically.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        Intent intent = getIntent();
        this.mPath = intent.getStringExtra("path");

        findViewById(R.id.camath_back).setOnClickListener(this);

        mSwitchSingle = (RadioButton) findViewById(R.id.camath_switch_single);
        mSwitchSingle.setOnClickListener(this);
        findViewById(R.id.camath_switch_multiple).setOnClickListener(this);

        findViewById(R.id.camath_demo).setOnClickListener(this);
        findViewById(R.id.camath_camera).setOnClickListener(this);

        mFinish = (Button) findViewById(R.id.camath_func);
        mFinish.setOnClickListener(this);
        findViewById(R.id.camath_flash).setOnClickListener(this);

        mContainer = (RelativeLayout) findViewById(R.id.camath_image_container);
        mBadge = (Button) findViewById(R.id.camath_badge);
        mImageView = (ImageView) findViewById(R.id.camath_images);
        mImageView.setScaleType(ImageView.ScaleType.CENTER);

        // The thumbnail and badge stay hidden until the first photo of a multi-mode batch is
        // saved.
        mContainer.setVisibility(RelativeLayout.GONE);
        // 方向监听
        mOrientationEventListener = new com.eldeza.ljOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);

        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is released in onPause, so each resume opens it again.
        mOrientationEventListener.enable();
        open();
    }

    @Override
    public void onPause() {
        // Closing before super.onPause frees the camera before the activity leaves the foreground.
        close();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mOrientationEventListener.disable();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is handled like the back button, returning a cancel result instead of
                // finishing without one.
                finish(true);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Log.i("Camath onPictureTaken:", "start");
        // Switches the torch off after each shot and clears mFlashOn.
        turnOffFlash();
        try {
            // Past MAX_PHOTO_LIMIT photos a shot is dropped and the preview restarted.
            if (null != data && !mPath.isEmpty() && mFileIndex < MAX_PHOTO_LIMIT) {
                // For example, mPath "/sdcard/out" and index 3 give "/sdcard/out/camath3.jpg".
                String fileName = mPath + "/" + mPrefix + mFileIndex + ".jpg";
                Matrix matrix = new Matrix();
                matrix.reset();
                // Rotates the landscape sensor image upright: 90 degrees for a back camera, 270
                // for a front one, so a 4000x3000 decode is saved as 3000x4000.
                matrix.setRotate(ljCameraManager.getInstance().getCameraInfo(mCameraKey).facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                File file = new File(fileName);
                // A file left from an earlier session with the same index is replaced; a failed
                // delete is only logged, and FileOutputStream then truncates the file.
                if (file.exists()) {
                    if (!file.delete()) {
                        Log.e(TAG, "Fail to delete file. File:" + fileName);
                    }
                }
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                } finally {
                    bos.close();
                }
                // The path counts in the result list only once its file is written.
                mFilePaths[mFileIndex] = fileName;
                mFileIndex++;
                // Single mode ends at once with the one saved path; finish(false) sets the result
                // again with the path list.
                if (mMode == MODE_SINGLE) {
                    setResult(RESULT_OK);
                    finish(false);
                } else if (mMode == MODE_MULTIPLE) {
                    // Android stops the preview after takePicture, so it is restarted for the next
                    // shot.
                    ljCameraManager.getInstance().startPreview(mCameraKey);
                    // On the first shot only, the single-mode switch is disabled so the mode
                    // cannot change mid-batch, and the function button becomes done.
                    if (mFileIndex == 1) {
                        mContainer.setVisibility(RelativeLayout.VISIBLE);
                        mSwitchSingle.setEnabled(false);
                        mFinish.setText(R.string.camath_done);
                        mGallery = false;
                    }
                    // 徽标
                    mBadge.setText("" + mFileIndex);
                    // 图片
                    Uri mImageUri = Uri.fromFile(new File(fileName));
                    mImageView.setImageURI(mImageUri);
                }
            } else {
                // Reached for null data, an empty path or a full list: nothing is saved and the
                // preview resumes.
                ljCameraManager.getInstance().startPreview(mCameraKey);
            }
        } catch (Exception e) {
            // A failed decode or write counts no photo; the preview starts again for another try.
            e.printStackTrace();
            ljCameraManager.getInstance().startPreview(mCameraKey);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface can appear after open() has already run; binding parameters again attaches
        // the preview to the now valid holder.
        if (mCameraKey.isEmpty()) {
            return;
        }
        setCameraParam();
        ljCameraManager.getInstance().startPreview(mCameraKey);
        ljCameraManager.getInstance().cancelAutoFocus(mCameraKey);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // close() empties mCameraKey, so the close in onPause that follows does nothing.
        if (mCameraKey.isEmpty()) {
            return;
        }
        close();
    }

    /**
     * 设置参数
     */
    private void setCameraParam() {
        // Does not check mCameraKey; callers reach it only with a non-empty key.
        ljCameraManager.getInstance().setPictureJPGFormat(mCameraKey);
        ljCameraManager.getInstance().enablePictureContinousFocusMode(mCameraKey);
        ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_AUTO);
        ljCameraManager.getInstance().setDisplayDefaultOrientation(mCameraKey, this);
        ljCameraManager.getInstance().setPreviewDisplay(mCameraKey, mHolder);
    }

    /**
     * 打开相机
     */
    private void open() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Log.e("Camath", "initialize: No camera found!");
            return;
        }
        // Releases any handle still held so that only one camera stays open.
        if (!mCameraKey.isEmpty()) {
            ljCameraManager.getInstance().closeCamera(mCameraKey, true);
            mCameraKey = "";
        }
        mCameraKey = ljCameraManager.getInstance().openCamera(ljCameraManager.TYPE_CAMERA_BACK);
        if (!mCameraKey.isEmpty()) {
            // Sizes are chosen before parameters are set and the preview starts.
            findNearestResolution();
            setCameraParam();
            ljCameraManager.getInstance().startPreview(mCameraKey);
        }
    }

    /**
     * 关闭相机
     */
    private void close() {
        if (mCameraKey.isEmpty()) {
            return;
        }
        ljCameraManager.getInstance().stopPreview(mCameraKey);
        ljCameraManager.getInstance().closeCamera(mCameraKey, true);
        mCameraKey = "";
    }

    private void turnOnFlash() {
        if (mCameraKey.isEmpty()) {
            return;
        }
        ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_TORCH);
        mFlashOn = true;
    }

    private void turnOffFlash() {
        if (mCameraKey.isEmpty()) {
            return;
        }
        ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_OFF);
        mFlashOn = false;
    }

    /**
     * 设置最佳分辨率(横屏)
     */
    private void findNearestResolution() {
        // With the defaults 540x960, switchWandH is true and the request becomes 960x540.
        boolean switchWandH = mHeight > mWidth;
        int desiredWidth = switchWandH ? mHeight : mWidth;
        int desiredHeight = switchWandH ? mWidth : mHeight;

        Camera.Size size = ljCameraManager.getInstance().setNearestPictureSize(mCameraKey, desiredWidth, desiredHeight);
        if (size == null) {
            return;
        }
        // The preview size is matched to the chosen picture size, so the preview keeps the saved
        // photo's aspect.
        size = ljCameraManager.getInstance().setNearestPreviewSize(mCameraKey, size.width, size.height);
        if (size == null) {
            return;
        }

        WindowManager wm = getWindowManager();
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();
        Log.i(TAG, "getNearestResolution:" + "screen:" + screenWidth + "x" + screenHeight);

        // 预览尺寸为横屏，宽高对换后与竖屏比较
        float fWidth = size.height;
        float fHeight = size.width;

        Log.i(TAG, "getNearestResolution:" + "switchWandH:" + switchWandH);
        Log.i(TAG, "getNearestResolution:" + "fwh:" + fWidth + "x" + fHeight);

        ViewGroup.LayoutParams layoutParams = mPreview.getLayoutParams();
        boolean widthMismatchLarger = Math.abs(screenWidth - fWidth) > Math.abs(screenHeight - fHeight);
        // When both sides overflow, the side with the larger mismatch is fitted. Screen 1080x1920
        // with 1200x2000 gives mismatches 120 and 80, so the width becomes 1080 and the height
        // 1080*2000/1200 = 1800.
        if (fWidth > screenWidth && fHeight > screenHeight) {
            if (widthMismatchLarger) {
                layoutParams.width = screenWidth;
                layoutParams.height = (int) (layoutParams.width * (fHeight / fWidth));
            } else {
                layoutParams.height = screenHeight;
                layoutParams.width = (int) (layoutParams.height * (fWidth / fHeight));
            }
        } else if (fWidth > screenWidth) {
            layoutParams.width = screenWidth;
            layoutParams.height = (int) (layoutParams.width * (fHeight / fWidth));
        } else if (fHeight > screenHeight) {
            layoutParams.height = screenHeight;
            layoutParams.width = (int) (layoutParams.height * (fWidth / fHeight));
        } else {
            // When both sides fit, the side with the smaller mismatch is stretched. Screen
            // 1080x1920 with 720x1280 gives mismatches 360 and 640, so the width becomes 1080 and
            // the height 1080*1280/720 = 1920.
            if (!widthMismatchLarger) {
                layoutParams.width = screenWidth;
                layoutParams.height = (int) (layoutParams.width * (fHeight / fWidth));
            } else {
                layoutParams.height = screenHeight;
                layoutParams.width = (int) (layoutParams.height * (fWidth / fHeight));
            }
        }
        Log.i(TAG, "getNearestResolution:" + "setLayoutParams:" + layoutParams.width + "x" + layoutParams.height);
        mPreview.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camath_back:
                finish(true);
                break;
            case R.id.camath_switch_single:
                mMode = MODE_SINGLE;
                break;
            case R.id.camath_switch_multiple:
                mMode = MODE_MULTIPLE;
                break;
            case R.id.camath_demo:
                demo();
                break;
            case R.id.camath_camera:
                // The photo arrives asynchronously in onPictureTaken.
                if (!mCameraKey.isEmpty()) {
                    ljCameraManager.getInstance().takePicture(mCameraKey, this);
                }
                break;
            case R.id.camath_func:
                // Gallery while no photo has been taken, otherwise return the taken photos.
                if (mGallery) {
                    pickFromGallery();
                } else {
                    finish(false);
                }
                break;
            case R.id.camath_flash:
                if (mFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }

                Button flashBtn = (Button) findViewById(R.id.camath_flash);
                // The label names the next action, so "off" shows while the torch is on.
                flashBtn.setText(mFlashOn ? R.string.camath_flash_off : R.string.camath_flash_on);
                Drawable flashDraw = getResources().getDrawable(mFlashOn ? R.drawable.camath_flash_on : R.drawable.camath_flash_off);
                // setCompoundDrawables draws nothing without bounds, so they are set from the
                // drawable's minimum size.
                flashDraw.setBounds(0, 0, flashDraw.getMinimumWidth(), flashDraw.getMinimumHeight()); // 设置边界
                flashBtn.setCompoundDrawables(null, flashDraw, null, null); // 画在上边

                break;
        }
    }

    private void pickFromGallery() {
        // Drops any previous picker instance before requesting one for this pick.
        AndroidImagePicker.delInstance();
        if (mMode == MODE_SINGLE) {
            // Both modes report to the same listener, which fills mFilePaths and finishes.
            AndroidImagePicker.getInstance().pickSingle(this, false, mAndroidImagePickerOnImagePickCompleteListener, 0);
        } else if (mMode == MODE_MULTIPLE) {
            AndroidImagePicker.getInstance().pickMulti(this, false, MAX_PHOTO_LIMIT, mAndroidImagePickerOnImagePickCompleteListener, 0);
        }
    }

    private void finish(boolean isCancel) {
        Intent i = new Intent();
        if (!isCancel) {
            JSONArray results = new JSONArray();
            // Only the slots filled so far are sent, in order of capture or pick.
            for (int j = 0; j < mFileIndex; j++) {
                results.put(mFilePaths[j]);
            }
            // JSONArray escapes slashes, for example ["\/sdcard\/a.jpg"], and the replace turns
            // that back into ["/sdcard/a.jpg"].
            String sResult = results.toString().replace("\\/", "/");
            i.putExtra("result", sResult);
        } else {
            // A cancel returns a JSON object rather than an array, so the caller can tell it apart
            // from a path list.
            i.putExtra("result", "{\"type\": \"cancel\"}");
        }
        setResult(!isCancel ? RESULT_OK : RESULT_CANCELED, i);
        finish();
    }

    private void demo() {
        Intent i = new Intent();
        // For example, single mode yields {"type": "demo", "single":true}.
        String result = "{" + "\"type\": " + "\"demo\"" + ", " + "\"single\":" + ((mMode == MODE_SINGLE) ? "true" : "false") + "}";
        i.putExtra("result", result);
        setResult(RESULT_OK, i);
        finish();
    }

    private AndroidImagePicker.OnImagePickCompleteListener mAndroidImagePickerOnImagePickCompleteListener = new AndroidImagePicker.OnImagePickCompleteListener() {
        @Override
        public void onImagePickComplete(List<ImageItem> images, int from) {
            // A null or empty list still reaches finish(false) and returns "[]" with RESULT_OK.
            if (null != images && images.size() > 0) {
                for (int i = 0; i < images.size(); i++) {
                    String path = images.get(i).path;
                    if (path.startsWith("file://")) {
                        path = path.substring("file://".length(), path.length());
                    }
                    // The gallery opens only while mGallery is true, before any photo is saved, so
                    // mFileIndex starts at 0 and tracks i.
                    mFilePaths[i] = path;
                    mFileIndex++;
                }
            }
            finish(false);
        }
    };
}
