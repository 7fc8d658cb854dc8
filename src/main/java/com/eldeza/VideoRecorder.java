/*
 * Records video from the camera in one of two modes chosen by the launching intent: short mode
 * records while the shutter is held, and long mode starts, pauses and resumes on taps and stops on
 * a done button. Touch and click input post messages to mHandler. The handler drives
 * startRecorder, pauseRecorder, resumeRecorder and stopRecorder, which move mState between idle,
 * running and paused and call the MediaRecorder helpers. While recording, a ticker thread posts a
 * tick every 100 ms, so mTimestamp grows until the set duration ends the recording. Stopping after
 * at least 2 seconds closes the camera and loops the result in the playback view. Below Android N,
 * long-video pauses leave segment files that are merged into one mp4.
 */
package com.eldeza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.lj.ljbee.R;
import com.lj.ljshell.Common.ljCameraManager;
import com.lj.ljshell.ljshell;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The activity is its own click listener, preview surface callback and VideoView
 * prepared/error/completion listener; as a PictureCallback it saves a rotated JPEG next to the
 * video path.
 */
public class VideoRecorder extends Activity implements OnClickListener,
        PictureCallback, Callback, OnPreparedListener, OnErrorListener,
        OnCompletionListener {
    private final static String TAG = "VideoRecorder";
    private RelativeLayout mRecordView;
    private RelativeLayout mPlaybackView;
    private TextView mRecordDoneView;
    private SurfaceView mPreview;
    private TextView mRecordNoteView;
    private VideoView mVideoView;
    private SurfaceHolder mHolder;
    private MediaRecorder mMediaRecorder;
    private Shutter mShutterView;
    private ProgressBar mProgress;
    private TextView mRecordStatusView;
    private LinearLayout mRecordStatusLayout;
    private AlphaAnimation mFlicker;

    /**
     * Message codes posted to mHandler; every recorder transition goes through them so it runs on
     * the main thread.
     */
    private final int UPDATE_TIMESTAMP = 1;
    private final int START_RECORDER = 2;
    private final int PAUSE_RECORDER = 3;
    private final int RESUME_RECORDER = 4;
    private final int STOP_RECORDER = 5;

    /**
     * Values of mState; the ticker thread keeps running while mState is anything but STATE_IDLE.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_RUNNING = 1;
    private final int STATE_PAUSED = 2;

    /**
     * Maximum recording time in milliseconds, taken from the intent's "duration" extra in seconds.
     */
    private int mDuration;// 单位：毫秒
    private int mWidth; // 视频宽度
    private int mHeight; // 视频高度
    /**
     * Key returned by ljCameraManager.openCamera; empty means no camera is open, and every camera
     * helper returns early on empty.
     */
    private String mCameraKey = "";
    private boolean mFlashOn = false;
    /**
     * Its mOrientation is read in onPictureTaken to rotate the saved photo.
     */
    private ljOrientationEventListener mOrientationEventListener;
    /**
     * Milliseconds recorded in the current session; it grows by 100 per tick only while running,
     * so paused time is not counted.
     */
    private long mTimestamp = 0;
    private boolean mFacingFront = false; // 默认返回后置摄像头
    private Thread mTimerThread;
    /**
     * Set in onPause and cleared in onResume; onPrepared reads it to keep playback paused when the
     * activity is in the background.
     */
    private boolean mPaused = false;
    private boolean mLongVideo = false;
    private int mState = STATE_IDLE;
    /**
     * Below Android N each long-video run between pauses gets its own file, listed here in
     * recording order for mergeVideos.
     */
    private List<String> mFiles = new ArrayList<String>(); // 长视频的时候要录制很多个小视频
    /**
     * Base path without extension; ".mp4" and ".jpg" are appended when writing.
     */
    private String mFilename = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {

            // 获取路径
            mFilename = intent.getStringExtra("SaveFile");
            Log.d(TAG, "filename:" + mFilename);

            // 获取分辨率
            mWidth = intent.getIntExtra("width", 396);
            mHeight = intent.getIntExtra("height", 704);

            // 长视频
            mLongVideo = intent.getBooleanExtra("longVideo", false);

            // 获取视频录制时长
            mDuration = intent.getIntExtra("duration", mLongVideo ? 180 : 15) * 1000; // 默认短视频15秒，长视频180秒
            // An explicit 0 in the extra falls back to the same per-mode default.
            if (mDuration == 0) {
                mDuration = (mLongVideo ? 180 : 15)* 1000;
            }
        }

        // Window features must be requested before setContentView, so this call has to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_recorder);

        mPlaybackView = (RelativeLayout) findViewById(R.id.video_playback);
        mRecordView = (RelativeLayout) findViewById(R.id.video_record);
        mPlaybackView.setVisibility(View.GONE);

        mPreview = (SurfaceView) findViewById(R.id.video_preview);
        mHolder = mPreview.getHolder();
        mHolder.addCallback(this);
        // Before Honeycomb a camera preview surface needs the push-buffers type to show frames.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Deprecated in API level 11
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        findViewById(R.id.video_back).setOnClickListener(this);
        findViewById(R.id.video_confirm).setOnClickListener(this);
        findViewById(R.id.video_cancel).setOnClickListener(this);

        View rollerView = findViewById(R.id.video_roller);
        if (null != rollerView) {
            // 单摄像头设备不显示旋转摄像头按钮
            if (Camera.getNumberOfCameras() <= 1) {
                rollerView.setVisibility(View.GONE);
            } else {
                rollerView.setOnClickListener(this);
            }
        }

        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);

        mShutterView = (Shutter) findViewById(R.id.video_shutter);
        // 短视频按下就录制，松开就停止
        // 长视频点一下
        mRecordStatusView = (TextView) findViewById(R.id.video_record_status);
        mRecordNoteView = (TextView) findViewById(R.id.video_note);
        mRecordStatusLayout = (LinearLayout) findViewById(R.id.video_status_layout);
        mProgress = (ProgressBar)findViewById(R.id.video_progress);
        mRecordDoneView = (TextView) findViewById(R.id.video_done);
        mRecordDoneView.setVisibility(View.GONE);

        mRecordStatusView.setVisibility(mLongVideo ? View.VISIBLE : View.GONE);
        mShutterView.setToggle(mLongVideo);

        // Long mode is driven by clicks on the shutter and the done button; short mode uses the
        // touch listener below.
        if (mLongVideo) {
            // 长视频
            mShutterView.setOnClickListener(this);
            mRecordDoneView.setOnClickListener(this);
            mProgress.setVisibility(View.GONE);
            mRecordStatusView.setVisibility(View.GONE);
            // 设置闪烁动画
            mFlicker = new AlphaAnimation(1.0f, 0.0f);
            mFlicker.setInterpolator(new LinearInterpolator());
            mFlicker.setRepeatCount(Animation.INFINITE);
            mFlicker.setDuration(300);
            mFlicker.setRepeatMode(Animation.REVERSE);
            // 设置按钮文字
            setNoteView();
        } else {
            // 短视频
            mShutterView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Lifting the finger stops recording; stopRecorder ignores the message if
                    // nothing is running.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mHandler.sendEmptyMessage(STOP_RECORDER);
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Returning false on ACTION_DOWN means Android sends no further events of
                        // this gesture to the listener, so a press during the shutter animation is
                        // dropped as a whole.
                        if (mShutterView.isAnimating()) {
                            return false;
                        }
                        mHandler.sendEmptyMessage(START_RECORDER);
                        return true;
                    }
                    return false;
                }
            });
        }

        // 监听方向
        mOrientationEventListener = new ljOrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL);
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }

        // When the current page reports isClassShowDevice, the front camera is opened by default
        // instead of the back one.
        if (ljshell.thisPage != null && ljshell.thisPage.isClassShowDevice()) {
            mFacingFront = true;
        }

        Log.i(TAG, "onCreate end");
    }

    /**
     * Shows the limit in seconds below one minute, otherwise in whole minutes: 15000 ms gives 15
     * seconds, 180000 gives 3 minutes, and 90000 gives 1 minute through integer division.
     */
    private void setNoteView() {
        if (mRecordNoteView == null) {
            return;
        }
        int duration = mDuration / 1000;
        if (duration < 60) {
            mRecordNoteView.setText(String.format("视频最长可以拍摄%d秒", duration));
        } else {
            mRecordNoteView.setText(String.format("视频最长可以拍摄%d分钟", duration / 60));
        }
    }

    /**
     * Ignored unless idle, so repeated START messages cannot open a second MediaRecorder. Stays
     * idle when the recorder does not start.
     */
    private void startRecorder() {
        if (mState == STATE_IDLE) {
            // Each new session counts from zero; pauses keep the count because resumeRecorder does
            // not reset it.
            mTimestamp = 0;
            if (!startMediaRecorder()) {
                return;
            }
            mState = STATE_RUNNING;

            // 刷新时间戳
            mTimerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mState != STATE_IDLE) {
                        try {
                            Thread.sleep(100);
                            mHandler.sendEmptyMessage(UPDATE_TIMESTAMP);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            stopRecorder();
                        }
                    }
                }
            });
            mTimerThread.start();

            // Long mode shows the done button and the blinking status, and the note view switches
            // from the limit text to elapsed time.
            if (mLongVideo) {
                mRecordDoneView.setVisibility(View.VISIBLE);
                mRecordStatusLayout.setVisibility(View.VISIBLE);
                mRecordStatusView.setVisibility(View.VISIBLE);
                mRecordStatusView.startAnimation(mFlicker);
                mRecordNoteView.setText("00:00");
            }
        }
    }

    private void stopRecorder() {
        // stopMediaRecorder must run while mState is still running or paused, because canStop
        // reads it; setting idle first would skip the stop. handleRecordResult follows so the file
        // is finished before it is merged or played.
        if (mState != STATE_IDLE) {
            stopMediaRecorder();
            handleRecordResult();
            // Going idle here also lets the ticker thread leave its loop.
            mState = STATE_IDLE;

            if (mLongVideo) {
                mRecordDoneView.setVisibility(View.GONE);
                mRecordStatusView.clearAnimation();
                // 设置文本框为00:00
                mRecordNoteView.setText("00:00");
            }
        }
    }

    /**
     * Only a running recording can be paused; the state changes only after the media recorder
     * call, which needs the old running state.
     */
    private void pauseRecorder() {
        if (mState == STATE_RUNNING) {
            pauseMediaRecorder();
            // A failed pause has already stopped the recording.
            if (mState == STATE_IDLE) {
                return;
            }
            // Below N this paused state means the segment is already finished and released, which
            // canStop relies on.
            mState = STATE_PAUSED;

            if (mLongVideo) {
                mRecordStatusView.clearAnimation();
            }
        }
    }

    /**
     * Below N resumeMediaRecorder opens a new segment file rather than continuing the old one.
     */
    private void resumeRecorder() {
        if (mState == STATE_PAUSED) {
            resumeMediaRecorder();
            // A failed resume has already stopped the recording.
            if (mState == STATE_IDLE) {
                return;
            }
            mState = STATE_RUNNING;

            if (mLongVideo) {
                mRecordStatusView.startAnimation(mFlicker);
            }
        }
    }

    /**
     * Called on the main thread once per tick from the ticker thread.
     */
    private void updateTimestamp() {
        // 如果不是正在录制，不更新
        if (mState != STATE_RUNNING) {
            return;
        }
        mTimestamp += 100; // timerThread间隔100ms

        if (!mLongVideo) {
            // 刷新进度条
            // 0.0-1.0
            float progress = (float) (mTimestamp * 1.0 / mDuration);
            if (progress > 1.0f) {
                progress = 1.0f;
            }

            // 0-100
            mProgress.setProgress((int) (progress * 100));

            // 录制超过最长时长，停止录制
            if (mTimestamp >= mDuration) {
                stopRecorder();
            }
        } else {
            // Example: mTimestamp 125000 is 125 seconds, giving minute 2, second 5 and the text
            // "02:05".
            int second = (int) ((mTimestamp / 1000) % 60);
            int minute = (int) ((mTimestamp / 1000) / 60);
            String time = String.format("%02d:%02d", minute, second);
            mRecordNoteView.setText(time);

            if (mTimestamp >= mDuration) {
                stopRecorder();
            }
        }
    }

    private void handleRecordResult() {
        // Recordings shorter than 2000 ms of counted time are refused; longer ones switch to
        // playback.
        if (mTimestamp >= 2000) {
            // 录取完成之后...
            closeCamera();

            mRecordView.setVisibility(View.GONE);
            mPreview.setVisibility(View.GONE);
            mPlaybackView.setVisibility(View.VISIBLE);
            mVideoView.setVisibility(View.VISIBLE);

            // The merge must finish before the VideoView opens the path, because below N the final
            // file only exists after it.
            mergeVideos();
            mVideoView.setVideoPath(mFilename + ".mp4");
        } else {
            // On a short recording the camera stays open, so the user can record again at once.
            showToast("录制时间太短");
            mProgress.setProgress(0);
            // Below N the refused segments are dropped, so the next recording starts clean.
            deleteTempVideos();
            mFiles.clear();
        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume start");

        // Sensor event handler
        super.onResume();
        // The listener is disabled only in onDestroy, so enabling it again here is harmless.
        mOrientationEventListener.enable();

        mPaused = false;
        // Reopens the camera that onPause closed, with the facing chosen last.
        initCamera();

        if (mVideoView != null) {
            mVideoView.resume();
        }

        Log.i(TAG, "onResume end");
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause start");
        super.onPause();
        // Lets onPrepared pause a video that finishes preparing while the activity is hidden.
        mPaused = true;

        // Recording is paused rather than stopped when the activity goes to the background. The
        // pause runs here, before closeCamera below takes the camera from the recorder.
        if (mState != STATE_IDLE) {
            // 退出后台暂停
            mShutterView.animate(true);
            pauseRecorder();
            mProgress.setProgress(0);
        }

        // The camera is released every time the activity leaves the foreground; onResume reopens
        // it.
        closeCamera();
        if (mVideoView != null) {
            mVideoView.pause();
        }

        Log.i(TAG, "onPause end");
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestory start");
        super.onDestroy();
        mOrientationEventListener.disable();
        // Leaving while recording or paused releases the recorder and ends the ticker thread.
        if (mState != STATE_IDLE) {
            // Setting idle after the stop ends the ticker thread, which keeps looping while any
            // other state is set.
            stopMediaRecorder();
            mState = STATE_IDLE;
        }

        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        Log.i(TAG, "onDestory end");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown start");

        // The back key finishes with RESULT_CANCELED and consumes the event; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
            Log.i(TAG, "onKeyDown end1");
            return true;
        }

        Log.i(TAG, "onKeyDown end2");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i(TAG, "onCompletion start");
        // Restarts playback when it reaches the end, together with setLooping in onPrepared.
        mVideoView.start();
        Log.i(TAG, "onCompletion end");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "onError:" + what + " extra:" + extra);
        // Returning false leaves the error to VideoView's default handling.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(TAG, "onPrepared start");
        // Starts playback as soon as the video is ready and loops it.
        mp.start();
        mp.setLooping(true);

        if (mPaused) {
            mVideoView.pause();
        }

        Log.i(TAG, "onPrepared end");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Segment files are deleted before leaving; the final mp4, if any, is kept.
        case R.id.video_back: // 返回按钮
            Log.i(TAG, "click back");
            deleteTempVideos();
            setResult(RESULT_CANCELED);
            finish();
            break;

        // Returns from playback to recording; the camera was closed in handleRecordResult, so it
        // is reopened with the same facing.
        case R.id.video_cancel: // 对播放界面取消
            Log.i(TAG, "onClick camplaycancel");
            mVideoView.stopPlayback();
            mRecordView.setVisibility(View.VISIBLE);
            mPreview.setVisibility(View.VISIBLE);
            mPlaybackView.setVisibility(View.GONE);

            rollerCamera(false);
            mProgress.setProgress(0);

            if (mLongVideo) {
                // The segment files were already deleted by mergeVideos, so only the list needs
                // clearing before a new recording.
                mFiles.clear();
                mRecordStatusView.setVisibility(View.GONE);
                setNoteView();
            }
            break;

        case R.id.video_confirm: // 对播放界面确定选择则返回
            // The video stays at mFilename plus ".mp4"; the result only carries the "video"
            // marker.
            Intent intent = new Intent();
            intent.putExtra("TAKE_VIDEO_RESULT", "video");
            setResult(RESULT_OK, intent);
            finish();
            break;

        case R.id.video_roller: // 旋转摄像头
            Log.i(TAG, "onClick camroller");
            // 录制过程不允许旋转
            if (mState == STATE_IDLE) {
                rollerCamera(true);
            }
            break;

        case R.id.video_shutter: // 点击开始录制按钮
            // Clicks during the shutter animation are dropped.
            if (mShutterView.isAnimating()) {
                return;
            }
            if (mFlashOn) {
                turnFlashOn();
            }

            // Each tap advances the long-mode cycle: idle starts, running pauses, paused resumes.
            // Short mode uses the touch listener instead, so clicks do nothing here.
            if (mLongVideo) {
                if (mState == STATE_IDLE) {
                    mHandler.sendEmptyMessage(START_RECORDER);
                } else if (mState == STATE_RUNNING) {
                    mHandler.sendEmptyMessage(PAUSE_RECORDER);
                } else if (mState == STATE_PAUSED) {
                    mHandler.sendEmptyMessage(RESUME_RECORDER);
                }
            }
            break;

        // The done button ends a running or paused long recording.
        case R.id.video_done:
            mHandler.sendEmptyMessage(STOP_RECORDER);
            break;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without an open camera there is nothing to attach; once a camera is open, its parameters
        // and preview display are applied again now that the surface exists.
        if (mCameraKey.isEmpty()) {
            return;
        }

        setCameraParam();
        ljCameraManager.getInstance().cancelAutoFocus(mCameraKey);
        ljCameraManager.getInstance().startPreview(mCameraKey);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCameraKey.isEmpty()) {
            return;
        }
        // Destroying the surface takes the preview away, so the camera is released as well.
        closeCamera();
    }

    private void initCamera() {
        // Devices without a camera feature keep an empty key, which turns the other camera helpers
        // into no-ops.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Log.e(TAG, "initCamera No camera");
            return;
        }
        rollerCamera(false);
    }

    /**
     * Sizes the preview view to keep the camera preview's aspect ratio. previewLen and previewWid
     * are the preview dimensions rotated to match the screen's orientation. Example: a 1080x2160
     * portrait screen with a 1920x1080 preview gives len 1080 and wid 1920. Neither is larger than
     * the screen, and widthMismatchLarger is false (0 > 240 fails), so the width is set to 1080
     * and the height becomes 1080*1920/1080 = 1920.
     */
    private void getNearestResolution() {

        WindowManager wm = getWindowManager();
        final int screenWidth = wm.getDefaultDisplay().getWidth();
        final int screenHeight = wm.getDefaultDisplay().getHeight();

        // 调整预览分辨率。
        final boolean isScreenWidthLarge = (screenWidth > screenHeight);
        int shortEdge = isScreenWidthLarge ? screenHeight : screenWidth;
        int longEdge = isScreenWidthLarge ? screenWidth : screenHeight;
        final Size preSize = ljCameraManager.getInstance().setNearestPreviewSize(mCameraKey, shortEdge, longEdge);
        if(null == preSize)return ;
        
        // 得到旋转后的尺寸
        float previewLen = isScreenWidthLarge ? preSize.width : preSize.height;
        float previewWid = isScreenWidthLarge ? preSize.height : preSize.width;
        //
        ViewGroup.LayoutParams params = mPreview.getLayoutParams();
        // True when the gap between screen width and preview length is larger than the gap between
        // screen height and preview width.
        boolean widthMismatchLarger = Math.abs(screenWidth-previewLen) > Math.abs(screenHeight-previewWid) ? true:false;
        // When both preview edges exceed the screen, the view is fitted along the edge with the
        // larger gap and the other edge is scaled to keep the ratio.
        if(previewLen > screenWidth && previewWid > screenHeight)
        {
            //都大的情况下，需要缩小。按照差值缩小
            if(widthMismatchLarger)
            {
                //修改宽度撑满屏幕
                params.width = screenWidth;
                params.height = (int)(params.width * (previewWid / previewLen));
            }
            else
            {
                //修改长度
                params.height = screenHeight;
                params.width = (int)(params.height * (previewLen / previewWid));
            }
        }
        else if(previewLen > screenWidth)
        {
            //修改宽度撑满屏幕
            params.width = screenWidth;
            params.height = (int)(params.width * (previewWid / previewLen));
        }
        else if(previewWid > screenHeight)
        {
            //修改长度
            params.height = screenHeight;
            params.width = (int)(params.height * (previewLen / previewWid));
        }
        else
        {
            //都小
            if(!widthMismatchLarger)
            {
                //修改宽度撑满屏幕
                params.width = screenWidth;
                params.height = (int)(params.width * (previewWid / previewLen));
            }
            else
            {
                //修改长度
                params.height = screenHeight;
                params.width = (int)(params.height * (previewLen / previewWid));
            }
        }
        mPreview.setLayoutParams(params);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Log.i(TAG, "onPictureTaken start");

        // 拍照完成则关闭闪光灯，代表单次闪光灯
        turnFlashOff();
        try {
            // With no image data or no target path, the preview is restarted so the user can shoot
            // again.
            if (data == null || mFilename.isEmpty()) {
                Log.i(TAG, "onPictureTaken data null");
                ljCameraManager.getInstance().startPreview(mCameraKey);
            } else {

                // 按设备方向旋转图片
                Matrix m = new Matrix();
                m.reset();
                CameraInfo info = ljCameraManager.getInstance().getCameraInfo(mCameraKey);

                int orientation = mOrientationEventListener.mOrientation;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // A front camera is mirrored, so the rotation is reversed: 90 becomes 270, and
                    // 0 stays 0.
                    orientation = (360 - orientation) % 360;
                }
                m.setRotate(orientation);

                Bitmap bitmap = BitmapFactory
                        .decodeByteArray(data, 0, data.length);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), m, true);

                // 保存文件
                File jpegFile = new File(mFilename + ".jpg");
                // An old file with the same name is removed before the new image is written.
                if (jpegFile.exists()) {
                    jpegFile.delete();
                }
                BufferedOutputStream bos = new BufferedOutputStream(
                        new FileOutputStream(jpegFile));
                // 写入文件
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();

                // close...
                closeCamera();

                mRecordView.setVisibility(View.GONE);
                mPreview.setVisibility(View.GONE);
                mPlaybackView.setVisibility(View.VISIBLE);
                mVideoView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "onPictureTaken end");
    }

    /**
     * Called after opening a camera and again when the surface is created; the preview display is
     * bound to mHolder last.
     */
    private void setCameraParam() {
        ljCameraManager.getInstance().setDisplayDefaultOrientation(mCameraKey, this);
        ljCameraManager.getInstance().setPictureJPGFormat(mCameraKey);
        ljCameraManager.getInstance().enablePictureContinousFocusMode(mCameraKey);
        ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_AUTO);
        ljCameraManager.getInstance().setPreviewDisplay(mCameraKey, mHolder);
    }

    public void rollerCamera(boolean flipover) {
        // True switches between front and back; false reopens the current facing, as onResume and
        // the cancel button do.
        if (flipover) {
            mFacingFront = !mFacingFront;
        }

        if (!mCameraKey.isEmpty()) {
            closeCamera();
        }

        mCameraKey = ljCameraManager.getInstance().openCamera(mFacingFront ? ljCameraManager.TYPE_CAMERA_FRONT : ljCameraManager.TYPE_CAMERA_BACK);
        // If no camera could be opened, the key stays empty and nothing is previewed.
        if (mCameraKey.isEmpty()) {
            return;
        }

        // The preview view is sized before the parameters are set and the preview starts.
        getNearestResolution();
        setCameraParam();
        ljCameraManager.getInstance().startPreview(mCameraKey);
    }

    private void turnFlashOn() {
        if (mCameraKey.isEmpty()) {
            return;
        }
        // Torch mode keeps the light on during recording; turnFlashOff switches it off.
        ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_TORCH);
    }

    private void turnFlashOff() {
        if (mCameraKey.isEmpty()) {
            return;
        }
        ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_OFF);
    }

    private boolean startMediaRecorder() {
        Log.i(TAG, "startMediaRecorder start");

        if (mCameraKey.isEmpty()) {
            return false;
        }

        List<Size> videoSizes = ljCameraManager.getInstance().getSupportVideoSizes(mCameraKey);
        // If the camera reports no separate video sizes, its preview sizes are used instead.
        if (videoSizes == null) {
            // 这个手机不支持单独的视频分辨率
            videoSizes = ljCameraManager.getInstance().getSupportPreviewSizes(mCameraKey);
        }
        
        // 去掉过小的视频尺寸
        List<Size> videoSizesFiltered = new ArrayList<Size>();
        for (Size size : videoSizes) {
            if (size.width >= 480) {
                videoSizesFiltered.add(size);
            }
        }
        if (!videoSizesFiltered.isEmpty()) {
            videoSizes = videoSizesFiltered;
        }

        // The wanted size is always landscape-shaped: the default 396x704 becomes 704x396, and the
        // nearest supported size is searched by ratio.
        Size videoSize = ljCameraManager.getInstance().bulidSize(mCameraKey, 0, 0);
        videoSize.width = mWidth > mHeight ? mWidth : mHeight;
        videoSize.height = mWidth > mHeight ? mHeight : mWidth;
        Size nearestSize = ljCameraManager.getInstance().findNearestSize(videoSizes, videoSize, ljCameraManager.FIND_NEAREST_RATIO);

        // The camera is unlocked so MediaRecorder can use it; every failure path below locks it
        // again, and so does stopMediaRecorder.
        ljCameraManager.getInstance().unlockCamera(mCameraKey);

        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.reset();

        ljCameraManager.getInstance().setVideoRecorderCamera(mCameraKey, mMediaRecorder);

        // Audio and video sources must be set before setProfile, which fixes the output format and
        // encoders.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        Camera.CameraInfo cameraInfo = ljCameraManager.getInstance().getCameraInfo(mCameraKey);

        CamcorderProfile profile = null;
        // 获取视频质量
        int[] quality = { CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P,
                CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_CIF, CamcorderProfile.QUALITY_LOW,
                CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_QCIF, };
        for (int q : quality) {
            profile = ljCameraManager.getInstance().getCamcorderProfile(mCameraKey, q);
            if (profile != null) {
                break;
            }
        }

        // With no usable profile, recording does not start and the camera is locked again for the
        // preview.
        if (profile == null) {
            Log.v("startMediaRecorder", "Don't get profile");
            ljCameraManager.getInstance().lockCamera(mCameraKey);
            return false;
        }

        Log.i(TAG, "CamcorderProfile.audioBitRate:" + profile.audioBitRate);
        Log.i(TAG, "CamcorderProfile.audioChannels:" + profile.audioChannels);
        Log.i(TAG, "CamcorderProfile.audioCodec:" + profile.audioCodec);
        Log.i(TAG, "CamcorderProfile.audioSampleRate:" + profile.audioSampleRate);
        Log.i(TAG, "CamcorderProfile.fileFormat:" + profile.fileFormat);
        Log.i(TAG, "CamcorderProfile.quality:" + profile.quality);
        Log.i(TAG, "CamcorderProfile.videoBitRate:" + profile.videoBitRate);
        Log.i(TAG, "CamcorderProfile.videoCodec:" + profile.videoCodec);
        Log.i(TAG, "CamcorderProfile.videoFrameHeight:" + profile.videoFrameHeight);
        Log.i(TAG, "CamcorderProfile.videoFrameRate:" + profile.videoFrameRate);
        Log.i(TAG, "CamcorderProfile.videoFrameWidth:" + profile.videoFrameWidth);

        mMediaRecorder.setProfile(profile);
        if (nearestSize != null) {
            Log.i(TAG, "startMediaRecorder setVideoSize:" + nearestSize.width + "x" + nearestSize.height);
            // The chosen size, channel count and bitrates override the profile: 65536 bps mono
            // audio and 1048576 bps video.
            mMediaRecorder.setVideoSize(nearestSize.width, nearestSize.height); // 设置分辨率
        }

        mMediaRecorder.setAudioChannels(1);
        mMediaRecorder.setAudioEncodingBitRate(64 * 1024);
        mMediaRecorder.setVideoEncodingBitRate(1 * 1024 * 1024);

        int orientation = getWindowManager().getDefaultDisplay().getRotation();

        // 显示相机页面时按ROTATION_270处理
        if (ljshell.thisPage != null && ljshell.thisPage.isClassShowCamera()) {
            orientation = Surface.ROTATION_270;
        }

        int degrees = 0;
        // Portrait display: back camera 90 degrees, front camera 270; landscape: back 0, front
        // 180.
        switch (orientation) {
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
            degrees = cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT ? 270
                    : 90;
            break;
        case Surface.ROTATION_90:
        case Surface.ROTATION_270:
            degrees = cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT ? 180
                    : 0;
            break;
        }
        String file = mFilename + ".mp4";
        // Below N a long video gets numbered segments named by the list size before adding: the
        // first is "-0.mp4", the next "-1.mp4". Otherwise everything goes straight to the final
        // file.
        if (mLongVideo && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            file = mFilename + "-" + mFiles.size() + ".mp4";
            mFiles.add(file);
        }

        mMediaRecorder.setOrientationHint(degrees);
        mMediaRecorder.setOutputFile(file);
        mMediaRecorder.setPreviewDisplay(mHolder.getSurface());

        // A failure in prepare or start locks the camera again and returns false, which keeps
        // startRecorder idle.
        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (Exception e) {
            Log.i(TAG, "startMediaRecorder exception");
            e.printStackTrace();
            ljCameraManager.getInstance().lockCamera(mCameraKey);
            return false;
        }

        Log.i(TAG, "startMediaRecorder end");
        return true;
    }

    private void pauseMediaRecorder()
    {
        // Android 7.0 之上的系统可以使用录制接口来暂停录制数据。
        // 之下需要重新创建MediaRecoder。录制长视频的时候需要多个小视频。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mMediaRecorder != null) {                
                try {
                    mMediaRecorder.pause();
                } catch(IllegalStateException e) {
                    e.printStackTrace();
                    stopRecorder();
                }
            }
        } else {
            // Below N, pausing finishes the current segment; canStop allows it because mState is
            // still running when this runs.
            stopMediaRecorder();
        }
    }

    private void resumeMediaRecorder() {
        // From N the same recorder continues into the same file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mMediaRecorder != null) {
                try {
                    mMediaRecorder.resume();
                } catch(IllegalStateException e) {
                    e.printStackTrace();
                    stopRecorder();
                }
            }
        } else {
            // Below N a new recorder starts the next numbered segment; mState is still paused
            // here.
            startMediaRecorder();
        }
    }

    /**
     * The recorder is only stopped when canStop allows it. Below N, a paused recording has already
     * been stopped, so stopping again is skipped. Listeners and the preview are detached before
     * stop, exceptions from stop are only logged, and the recorder is released either way.
     */
    private void stopMediaRecorder() {
        Log.i(TAG, "stopMediaRecorder start");
        
        if (mMediaRecorder != null) {
            Log.i(TAG, "stopMediaRecorder 1");
            if (canStop()) {
                try {
                    mMediaRecorder.setOnErrorListener(null);
                    mMediaRecorder.setOnInfoListener(null);
                    mMediaRecorder.setPreviewDisplay(null);
                    mMediaRecorder.stop();
                } catch (IllegalStateException e) {
                    Log.i("VideoRecorder Exception", Log.getStackTraceString(e));
                } catch (RuntimeException e) {
                    Log.i("VideoRecorder Exception", Log.getStackTraceString(e));
                } catch (Exception e) {
                    Log.i("VideoRecorder Exception", Log.getStackTraceString(e));
                } finally {
                    mMediaRecorder.reset();
                    mMediaRecorder.release();
                }

                // After release the camera is locked again so the preview can use it, and the null
                // recorder makes later calls skip this block.
                ljCameraManager.getInstance().lockCamera(mCameraKey);
                Log.i(TAG, "stopMediaRecorder 2");
                mMediaRecorder = null;
            }
        }
    }

    /**
     * Stops the preview, closes the camera, and clears the key so the camera helpers become no-ops
     * until the next open.
     */
    private void closeCamera() {
        if (mCameraKey.isEmpty()) {
            return;
        }
        ljCameraManager.getInstance().stopPreview(mCameraKey);
        ljCameraManager.getInstance().closeCamera(mCameraKey, true);
        mCameraKey = "";
    }

    /**
     * Shows a centered short toast using a custom layout.
     */
    public void showToast(final String msg) {

        Toast toast = Toast.makeText(getApplicationContext(), msg,
                Toast.LENGTH_SHORT);
        TextView toastText;

        View toastView = RelativeLayout.inflate(
                getApplicationContext(), R.layout.toast_layout, null);
        toastText = (TextView) toastView.findViewById(R.id.toast_name);
        toast.setView(toastView);

        toastText.setText(msg);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void mergeVideos() {
        // Nothing to merge for short videos or from Android N on, where the recorder already wrote
        // mFilename plus ".mp4".
        if (mFiles.size() == 0) {
            // 不用合并
            return;
        }

        String outputFile = mFilename + ".mp4";

        List<Movie> inMovies = new ArrayList<Movie>();
        // Segments that cannot be parsed are logged and left out of the merge.
        for (String file : mFiles) {
            try {
                inMovies.add(MovieCreator.build(file));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        List<Track> audioTracks = new LinkedList<Track>();
        List<Track> videoTracks = new LinkedList<Track>();
        for (Movie m : inMovies) {
            for (Track t : m.getTracks()) {
                // "soun" and "vide" are the MP4 handler types for audio and video; tracks of any
                // other type are dropped.
                if ("soun".equals(t.getHandler())) {
                    audioTracks.add(t);
                } else if ("vide".equals(t.getHandler())) {
                    videoTracks.add(t);
                }
            }
        }

        Movie result = new Movie();
        if (!audioTracks.isEmpty()) {
            try {
                // AppendTrack joins the tracks in the order of mFiles, so segments play back in
                // the order they were recorded.
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!videoTracks.isEmpty()) {
            try {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Container out = new DefaultMp4Builder().build(result);

        try {
            // The merged file replaces mFilename plus ".mp4", and the channel is closed even when
            // the write fails.
            FileChannel fc = new FileOutputStream(String.format(outputFile)).getChannel();
            try {
                out.writeContainer(fc);
            } finally {
                fc.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The segments are removed once merged; the list itself is cleared by the callers.
        deleteTempVideos();
    }

    /**
     * Deletes the files on disk but leaves mFiles unchanged.
     */
    private void deleteTempVideos() {
        for (String file : mFiles) {
            File f = new File(file);
            if (f.isFile() && f.exists()) {
                f.delete();
            }
        }
    }

    private boolean canStop() {
        // Example: a paused recording below N returns false, because pauseMediaRecorder already
        // stopped and released that segment; from N the paused recorder can be stopped directly.
        return mState == STATE_RUNNING ||
            (mState == STATE_PAUSED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }

    /**
     * Created with the activity on the main thread, so touch, click and ticker messages are
     * handled one at a time on that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_TIMESTAMP:
                updateTimestamp();
                break;
            case START_RECORDER:
                mShutterView.animate(false);
                startRecorder();
                break;
            case PAUSE_RECORDER:
                mShutterView.animate(true);
                pauseRecorder();
                break;
            case RESUME_RECORDER:
                mShutterView.animate(false);
                resumeRecorder();
                break;
            case STOP_RECORDER:
                mShutterView.animate(true);
                stopRecorder();
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    };
}
