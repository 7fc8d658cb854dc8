/*
 * Shares android.hardware.Camera devices among callers through string handles. openCamera reuses a
 * device already open for the requested facing type, or opens the first matching one. It then
 * records a fresh UUID handle both in mMapCamera and in that device's reference list. Every other
 * public method looks up the handle, does nothing or returns null when the handle is unknown, and
 * otherwise forwards to the Camera, printing any exception. Closing removes the handle and
 * releases the device only when its last handle is gone. A delayed close parks handles in
 * mCloseList until a Timer, restarted on each request, hands the work to a Handler that closes
 * them all.
 */
package com.lj.ljshell.Common;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ljCameraManager {
    /**
     * The TYPE_ values select the facing in openCamera, the FLASH_MODE_ values map to Camera flash
     * strings in setFlashMode, and the FIND_NEAREST_ values choose the matching rule in
     * findNearestSize.
     */
    public static int TYPE_CAMERA_FRONT = 1;
    public static int TYPE_CAMERA_BACK = 2;
    public static int PREVIEW_FORMAT_NV21 = 1;
    public static int FLASH_MODE_ON = 1;
    public static int FLASH_MODE_OFF = 2;
    public static int FLASH_MODE_AUTO = 3;
    public static int FLASH_MODE_TORCH = 4;
    public static int FIND_NEAREST_SIZE = 1;
    public static int FIND_NEAREST_RATIO = 2;

    /**
     * One instance per opened device; every handle that refers to the device maps to this same
     * instance, and the size lists are read once when the device opens.
     */
    private class ljCameraInfo {
        private Camera mCamera = null;
        private int mCameraId = -1;
        private int mCameraType = -1;
        private List<Camera.Size> mSupportedPreviewSizeList = null;
        private List<Camera.Size> mSupportedPictureSizeList = null;
        private List<Camera.Size> mSupportedVideoSizeList = null;
        /**
         * The handles currently mapped to this device; the device is released when this list
         * becomes empty.
         */
        private List<String> mRefList = new ArrayList<String>();
    }

    /**
     * A device appears here once per handle, so the same ljCameraInfo can be the value under
     * several keys.
     */
    private Map<String,ljCameraInfo> mMapCamera = new HashMap<String, ljCameraInfo>();
    /**
     * Created without a Looper, so it binds to the Looper of the thread that constructs the
     * manager, and delayed closes run on that thread.
     */
    private ljHandler mHandler = new ljHandler(this);
    /**
     * Milliseconds from the latest delayed close request until every pending handle is closed.
     */
    private int delayCloseTime = 60000;
    /**
     * Handles waiting for the delayed close. They stay in mMapCamera until then, so their device
     * stays open and can be reused.
     */
    private List<String> mCloseList = new ArrayList<String>();
    private Timer mTimer = null;
    private static ljCameraManager mManager;
    public static ljCameraManager getInstance() {
        if(mManager == null) {
            mManager = new ljCameraManager();
        }
        return mManager;
    }

    private ljCameraManager() { }

    public String openCamera(int cameraType) {
        ljCameraInfo info = null;
        // A new handle is made on every call, even when the device is shared, so each caller
        // closes only its own handle.
        String camId = UUID.randomUUID().toString();
        Iterator<ljCameraInfo> iterator = mMapCamera.values().iterator();
        while (iterator.hasNext()) {
            ljCameraInfo value = iterator.next();
            // Reuse example: a handle closed with delay at 0 s still maps the device, so opening
            // the same type at 10 s reuses it. When the timer later closes the old handle, the
            // device stays open for the new one.
            if(value.mCameraType == cameraType) {
                info = value;
                break;
            }
        }
        if (info == null) {
            info = _open(cameraType);
        }

        //返回空字符串代表打开失败
        if(info != null) {
            info.mRefList.add(camId);
            mMapCamera.put(camId,info);
        } else {
            camId = "";
        }
        return camId;
    }

    public void closeCamera(String camId, boolean closeNow) {
        // Closing now does not take the handle out of mCloseList; when the timer later reaches it,
        // _close finds no map entry and returns.
        if(closeNow) {
            _close(camId);
        } else {
            mCloseList.add(camId);
            try {
                // Cancelling the previous timer restarts the countdown, so all pending handles
                // close together delayCloseTime after the last delayed request. A cancelled Timer
                // cannot schedule again, hence the new one.
                if(mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                mTimer = new Timer();
                TimerTask task = new TimerTask(){
                    public void run() {
                        // The TimerTask runs on the Timer's own thread, so it only posts
                        // MSG_CLOSE, and the actual closing happens in ljHandler.
                        Message message = new Message();
                        message.what = ljHandler.MSG_CLOSE;
                        mHandler.sendMessage(message);
                    }
                };
                mTimer.schedule(task, delayCloseTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes every pending handle at once and stops the timer. The timer's message ends here, and
     * a caller can also invoke it to flush the queue early.
     */
    public void clearAllDelayClose() {
        Iterator<String> iterator = mCloseList.iterator();
        while (iterator.hasNext()) {
            String camId = iterator.next();
            _close(camId);
        }
        mCloseList.clear();

        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Also true for handles waiting on a delayed close, because they stay in the map until they
     * are closed.
     */
    public boolean isOpened(String camId) {
        ljCameraInfo info = mMapCamera.get(camId);
        if (info != null) {
            return true;
        }
        return false;
    }

    /**
     * True while any handle, including one pending a delayed close, maps to a device of this type.
     */
    public boolean isOpened(int cameraType) {
        Iterator<ljCameraInfo> iterator = mMapCamera.values().iterator();
        while (iterator.hasNext()) {
            ljCameraInfo info = iterator.next();
            if(info.mCameraType == cameraType) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOpenedCamera() {
        return mMapCamera.size() > 0;
    }

    /**
     * Locking takes the device back after unlockCamera has let another user such as MediaRecorder
     * drive it.
     */
    public void lockCamera(String camId) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return;
        }
        try {
            info.mCamera.lock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unlockCamera(String camId) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return;
        }
        try {
            info.mCamera.unlock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CamcorderProfile getCamcorderProfile(String camId, int quality) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return null;
        }
        // The profile is checked first, so a quality the device lacks yields null.
        if(CamcorderProfile.hasProfile(info.mCameraId, quality)) {
            return CamcorderProfile.get(info.mCameraId, quality);
        }
        return null;
    }

    public List<Camera.Size> getSupportVideoSizes(String camId) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return null;
        }
        // Returns the list cached at open, which may be null when the device reports no separate
        // video sizes.
        return info.mSupportedVideoSizeList;
    }

    public List<Camera.Size> getSupportPreviewSizes(String camId) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return null;
        }
        return info.mSupportedPreviewSizeList;
    }

    public Size bulidSize(String camId, int width, int height) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return null;
        }
        // Camera.Size is an inner class of Camera, so building one needs an open device, which is
        // why a handle is required.
        return info.mCamera.new Size(width,height);
    }

    public void setVideoRecorderCamera(String camId, MediaRecorder recorder) {
        if(recorder == null) {
            return;
        }
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return;
        }
        try {
            recorder.setCamera(info.mCamera);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Camera.Size setNearestPictureSize(String camId, int width, int height) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return null;
        }
        Camera.Parameters parameters = info.mCamera.getParameters();
        // Picks the supported picture size closest by width, then by aspect ratio, and applies it
        // with JPEG output. It returns null for an unknown handle, a missing list, a zero
        // dimension or a rejected setting.
        Camera.Size size = findNearestSize(info.mSupportedPictureSizeList, info.mCamera.new Size(width,height), FIND_NEAREST_SIZE);
        if(size == null) {
            return null;
        }

        try {
            parameters.setPictureSize(size.width, size.height);
            parameters.setPictureFormat(ImageFormat.JPEG);
            info.mCamera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return size;
    }

    public void setPictureJPGFormat(String camId) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return;
        }

        try {
            Camera.Parameters parameters = info.mCamera.getParameters();
            parameters.setPictureFormat(ImageFormat.JPEG);
            info.mCamera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Camera.Size setNearestPreviewSize(String camId, int width, int height) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return null;
        }
        Camera.Parameters parameters = info.mCamera.getParameters();
        // Applies the same rule as for pictures, with the preview format fixed to NV21.
        Camera.Size size = findNearestSize(info.mSupportedPreviewSizeList, info.mCamera.new Size(width,height), FIND_NEAREST_SIZE);
        if(size == null) {
            return null;
        }

        try {
            parameters.setPreviewSize(size.width, size.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            info.mCamera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return size;
    }

    public void setPreviewDisplay(String camId, SurfaceHolder surfaceHolder) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return;
        }

        try {
            info.mCamera.setPreviewDisplay(surfaceHolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDisplayDefaultOrientation(String camId, Activity act) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return;
        }

        // The angle comes from the current display rotation combined with the sensor's mounting
        // orientation.
        int degree = _calculateDisplayDefaultDegree(act,info.mCameraId);
        setDisplayOrientation(camId,degree);
    }

    public void setDisplayOrientation(String camId, int degree) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return;
        }

        try {
            info.mCamera.setDisplayOrientation(degree);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPreviewCallback(String camId, Camera.PreviewCallback callback) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return;
        }

        try {
            info.mCamera.setPreviewCallback(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPreviewFormat(String camId, int format) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return;
        }

        try {
            Camera.Parameters parameters = info.mCamera.getParameters();
            parameters.setPreviewFormat(format);
            info.mCamera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFlashMode(String camId, int flashMode) {
        // Every known mode overwrites this value, and an unknown mode returns before it is used.
        String flashModeStr = "on";
        if(flashMode == FLASH_MODE_ON) {
            flashModeStr = Camera.Parameters.FLASH_MODE_ON;
        } else if(flashMode == FLASH_MODE_OFF) {
            flashModeStr = Camera.Parameters.FLASH_MODE_OFF;
        } else if(flashMode == FLASH_MODE_AUTO) {
            flashModeStr = Camera.Parameters.FLASH_MODE_AUTO;
        } else if(flashMode == FLASH_MODE_TORCH) {
            flashModeStr = Camera.Parameters.FLASH_MODE_TORCH;
        } else {
            return;
        }

        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return;
        }

        try {
            Camera.Parameters parameters = info.mCamera.getParameters();
            List<String> modeList = parameters.getSupportedFlashModes();
            // A mode the device does not list is skipped without error, and a device with no flash
            // modes reports null here.
            if(modeList != null && modeList.contains(flashModeStr)) {
                parameters.setFlashMode(flashModeStr);
                info.mCamera.setParameters(parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enablePictureContinousFocusMode(String camId) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return;
        }

        try {
            Camera.Parameters parameters = info.mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous picture focus is set only when the device lists it; otherwise the focus
            // mode stays as it was.
            if(focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                info.mCamera.setParameters(parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelAutoFocus(String camId) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return;
        }

        try {
            info.mCamera.cancelAutoFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startPreview(String camId) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return;
        }

        try {
            info.mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPreview(String camId) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return;
        }

        try {
            info.mCamera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void takePicture(String camId, Camera.PictureCallback callback) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return;
        }

        try {
            // Only the JPEG callback is passed, with no shutter or raw callback.
            info.mCamera.takePicture(null, null, callback);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed capture reaches the caller as a picture without data.
            callback.onPictureTaken(null, info.mCamera);
        }
    }

    public CameraInfo getCameraInfo(String camId) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return null;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // A fresh object is filled from the device id and carries its facing and sensor
        // orientation.
        Camera.getCameraInfo(info.mCameraId,cameraInfo);
        return cameraInfo;
    }

    public Size findNearestSize(List<Size> sizes, Size specifiedSize, int type) {
        // A zero width or height would divide by zero in the ratio math, so such input, like a
        // null list, gives null.
        if(sizes == null || specifiedSize == null || specifiedSize.width == 0 || specifiedSize.height == 0) {
            return null;
        }

        //是否有精确尺寸
        Size targetSize = null;
        for (Camera.Size size : sizes)
        {
            if (size.width == specifiedSize.width && size.height == specifiedSize.height) {
                targetSize = size;
                break;
            }
        }
        // An exact match returns the caller's own size object, which has the same dimensions as
        // the supported entry.
        if( targetSize != null ) {
            return specifiedSize;
        }

        List<Size> filterSizeList = sizes;
        //是否按比例过滤
        if( type == FIND_NEAREST_RATIO ) {
            filterSizeList = new ArrayList<Size>();
            double desiredRatio = (double)specifiedSize.width / (double)specifiedSize.height;
            for (Camera.Size size : sizes)
            {
                double ratio = (double)size.width/(double)size.height;
                if (Math.abs(ratio-desiredRatio) <= 0.01) {
                    filterSizeList.add(size);
                }
            }
            // When no size is within the 0.01 tolerance, all sizes are used, so ratio mode still
            // returns a size.
            if( filterSizeList.size() <= 0 ) {
                filterSizeList = sizes;
            }
        }

        //按宽度匹配最接近值
        List<Size> mSameWidthList = new ArrayList<Size>();
        int mMinWidthDifference = 0;
        // Collects every size tied for the smallest width gap. Example: for target 1300x700 and
        // sizes 1920x1080, 1280x720, 1280x960 and 640x480, the gaps are 620, 20, 20 and 660. That
        // keeps 1280x720 and 1280x960.
        for (Camera.Size size : filterSizeList)
        {
            if(mSameWidthList.isEmpty()) {
                mMinWidthDifference = Math.abs(specifiedSize.width - size.width);
                mSameWidthList.add(size);
                continue;
            }
            int difference = Math.abs(specifiedSize.width - size.width);
            if(difference == mMinWidthDifference) {
                mSameWidthList.add(size);
            } else if (difference < mMinWidthDifference){
                mSameWidthList.clear();
                mSameWidthList.add(size);
                mMinWidthDifference = difference;
            }
        }

        //从相同宽度里匹配宽高比最接近值
        float desiredRatio = (float) specifiedSize.width / specifiedSize.height;
        float ratioDifference = Float.MAX_VALUE;
        // Among width ties the closest ratio wins, and the first one wins on equal ratios.
        // Continuing the example, the target ratio is 1.857. 1280x720 differs by 0.079 and
        // 1280x960 by 0.524, so 1280x720 is chosen. An empty list leaves null.
        for (Camera.Size previewSize : mSameWidthList) {
            float difference = Math.abs(desiredRatio - (float)previewSize.width/previewSize.height);
            if(difference < ratioDifference) {
                targetSize = previewSize;
                ratioDifference = difference;
            }
        }
        return targetSize;
    }

    private ljCameraInfo _open(int cameraType) {
        int facingType = -1;
        if(cameraType == TYPE_CAMERA_BACK) {
            facingType = CameraInfo.CAMERA_FACING_BACK;
        } else if (cameraType == TYPE_CAMERA_FRONT) {
            facingType = CameraInfo.CAMERA_FACING_FRONT;
        } else {
            return null;
        }

        ljCameraInfo info = new ljCameraInfo();
        // With several cameras of the same facing, the lowest id is taken.
        info.mCameraId = findCameraId(facingType);
        if(info.mCameraId == -1) {
            return null;
        }
        info.mCameraType = cameraType;
        try {
            // The supported sizes are read once here and later served from the cache by the
            // getters and the setNearest methods.
            info.mCamera = Camera.open(info.mCameraId);
            Camera.Parameters parameters = info.mCamera.getParameters();
            info.mSupportedPreviewSizeList = parameters.getSupportedPreviewSizes();
            info.mSupportedVideoSizeList = parameters.getSupportedVideoSizes();
            info.mSupportedPictureSizeList = parameters.getSupportedPictureSizes();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening or reading parameters yields null, which openCamera turns
            // into an empty handle.
            return null;
        }
        return info;
    }

    private void _close(String camId) {
        ljCameraInfo info = mMapCamera.get(camId);
        if(info == null) {
            return;
        }
        // The handle leaves the map first, so later calls with it find nothing, even when the
        // device stays open for other handles.
        mMapCamera.remove(camId);
        Iterator<String> iterator = info.mRefList.iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            if(id.equals(camId)) {
                // Breaking right after the remove keeps the iterator from advancing over a changed
                // list, which would throw ConcurrentModificationException.
                info.mRefList.remove(id);
                break;
            }
        }
        if(info.mRefList.size() > 0) {
            return;
        }

        try {
            // The last handle is gone, so preview stops and the device is released for any later
            // open.
            info.mCamera.stopPreview();
            info.mCamera.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int findCameraId(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraNumber = Camera.getNumberOfCameras();

        for (int i = 0; i < cameraNumber; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private int _calculateDisplayDefaultDegree(Activity act, int cameraId) {
        WindowManager windowManager = act.getWindowManager();
        int rotation = windowManager.getDefaultDisplay().getRotation(); //获取设备默认方向
        int degrees = 0;

        // Any other rotation value leaves the angle at 0.
        switch (rotation) { //根据设备默认方向获取显示角度
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int displayDegree = degrees; //记录摄像头显示参数
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo); // 获取摄像头参数
            // The front preview is mirrored, so the angle is negated.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { //前置摄像头
                // Front example: a sensor at 270 with rotation 90 gives (270 + 90) % 360 = 0, then
                // (360 - 0) % 360 = 0. The same sensor at rotation 0 gives 270, then 90.
                displayDegree = (cameraInfo.orientation + degrees) % 360;
                displayDegree = (360 - displayDegree) % 360; // 坐标系对称取反
            } else { //后置摄像头
                // Back example: a sensor at 90 gives 90 at rotation 0, and at rotation 270 gives
                // (90 - 270 + 360) % 360 = 180.
                displayDegree = (cameraInfo.orientation - degrees + 360) % 360;
            }
        } catch(Exception e) {
            // If the camera query fails, the plain display angle is returned.
            e.printStackTrace();
        }
        return displayDegree;
    }

    /**
     * Static with a weak reference, so a queued message does not keep the manager alive; if the
     * reference is cleared, the message is ignored.
     */
    private static class ljHandler extends Handler {
        private static final int MSG_CLOSE = 1;
        private WeakReference<ljCameraManager> mManager;

        private ljHandler(ljCameraManager manager) {
            this.mManager = new WeakReference<ljCameraManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            ljCameraManager manager = mManager.get();
            if (manager == null) {
                return;
            }

            if (msg.what == MSG_CLOSE) {
                manager.clearAllDelayClose();
            }
        }
    }
}
