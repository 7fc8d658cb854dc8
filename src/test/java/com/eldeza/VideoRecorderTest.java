/*
 * Drives the VideoRecorder activity on the CameraDevice shadows, which include the MediaRecorder
 * shadow that refuses to stop within 100 ms of starting. start() sets up the device and launches
 * the page with the base path, the long-video flag and a duration of 0. In short mode the shutter
 * records while held (touch down, then up); in long mode taps start, pause and resume, and the
 * done button ends. The tests read the progress bar, note text, panel visibility, toasts, the
 * activity result and the recorder's state. tickUntil lets real time pass while idling the main
 * looper so the recorder's timer can tick.
 */
package com.eldeza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lj.ljbee.R;
import com.lj.ljshell.CameraDevice;
import com.lj.ljshell.ljshell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraDevice.class, CameraDevice.Recorder.class})
public class VideoRecorderTest
{
	// The base path has no extension; the tests expect .mp4 after it for a video and .jpg for a
	// photo.
	private final String base = new File(Environment.getExternalStorageDirectory(), "clip").getPath();
	private ActivityController<VideoRecorder> page;
	private VideoRecorder rec;

	private void start(boolean longVideo)
	{
		CameraDevice.setUp();
		Intent intent = new Intent().setClassName("com.lj.ljshell", "com.eldeza.VideoRecorder")
				.putExtra("SaveFile", base).putExtra("longVideo", longVideo).putExtra("duration", 0);
		page = Robolectric.buildActivity(VideoRecorder.class, intent).setup();
		rec = page.get();
	}

	private View view(int id)
	{
		return rec.findViewById(id);
	}

	private void touch(int action)
	{
		// The touch lands at (10, 10); idling the looper runs whatever the touch posted before the
		// test reads the page.
		view(R.id.video_shutter).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the recorder's 100 ms timer tick in real time until the condition holds. */
	private static void tickUntil(BooleanSupplier done) throws Exception
	{
		// At most 200 rounds of 50 ms, about 10 s of real time.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The shutter's 300 ms animation ends before the next tap counts. */
	private void tap(int id)
	{
		// Moving the clock 400 ms lets the 300 ms shutter animation finish first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		view(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void heldOverTwoSecondsIsOfferedAndConfirmed() throws Exception
	{
		start(false);
		final ProgressBar progress = (ProgressBar) view(R.id.video_progress);
		touch(MotionEvent.ACTION_DOWN);
		// a duration of 0 falls back to 15 s: 2.1 s is 14 %
		tickUntil(() -> progress.getProgress() >= 14);
		// Released after at least 2.1 s, so the clip is long enough to be offered.
		touch(MotionEvent.ACTION_UP);
		assertEquals(View.GONE, view(R.id.video_record).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.video_playback).getVisibility());
		// Playback shows the clip saved at the base path plus .mp4.
		assertEquals(base + ".mp4", shadowOf((android.widget.VideoView) view(R.id.video_view)).getVideoPath());
		view(R.id.video_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
		assertEquals("video", shadowOf(rec).getResultIntent().getStringExtra("TAKE_VIDEO_RESULT"));
	}

	@Test
	public void underTwoSecondsIsRefused() throws Exception
	{
		start(false);
		final ProgressBar progress = (ProgressBar) view(R.id.video_progress);
		touch(MotionEvent.ACTION_DOWN);
		// 2 % of 15 s is 0.3 s, well under the 2 s needed.
		tickUntil(() -> progress.getProgress() >= 2);
		touch(MotionEvent.ACTION_UP);
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_name);
		assertEquals("录制时间太短", toast.getText().toString());
		// A refused clip resets the progress and shows no playback.
		assertEquals(0, progress.getProgress());
		assertEquals(View.GONE, view(R.id.video_playback).getVisibility());
	}

	@Test
	public void quickReleaseFreesTheRecorder()
	{
		start(false);
		touch(MotionEvent.ACTION_DOWN);
		// Released right after pressing, inside the recorder shadow's 100 ms, so its stop throws;
		// the recorder must still end up released.
		touch(MotionEvent.ACTION_UP);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, CameraDevice.Recorder.last.getState());
	}

	@Test
	public void recordsWithoutTheAppPage() throws Exception
	{
		start(false);
		// Without the app page, recording must run and end without throwing; the test has no other
		// check.
		ljshell.thisPage = null;
		final ProgressBar progress = (ProgressBar) view(R.id.video_progress);
		touch(MotionEvent.ACTION_DOWN);
		tickUntil(() -> progress.getProgress() >= 2);
		touch(MotionEvent.ACTION_UP);
	}

	@Test
	public void withoutAProfileNothingRecords() throws Exception
	{
		start(false);
		// Clearing the camcorder profiles after setup leaves the device with none.
		ShadowCamcorderProfile.reset();
		touch(MotionEvent.ACTION_DOWN);
		// 300 ms is long enough for the timer to tick if recording had started.
		Thread.sleep(300);
		touch(MotionEvent.ACTION_UP);
		assertEquals(0, ((ProgressBar) view(R.id.video_progress)).getProgress());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void leavingWhileRecordingStopsTheTicker() throws Exception
	{
		start(true);
		tap(R.id.video_shutter);
		rec.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Leaving the page while it is recording, then waiting, must leave the main looper idle,
		// so no timer is still posting.
		page.pause().stop().destroy();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void longVideoStartsPausesResumesAndIsDone() throws Exception
	{
		start(true);
		final TextView note = (TextView) view(R.id.video_note);
		assertEquals("视频最长可以拍摄3分钟", note.getText().toString());
		tap(R.id.video_shutter);
		assertEquals(View.VISIBLE, view(R.id.video_done).getVisibility());
		// The note counts up as minutes and seconds.
		tickUntil(() -> "00:02".equals(note.getText().toString()));
		tap(R.id.video_shutter);
		// A second tap pauses and clears the status animation; the note then stays at 00:02
		// through 1.2 s of pause.
		assertNull(view(R.id.video_record_status).getAnimation());
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("00:02", note.getText().toString());
		tap(R.id.video_shutter);
		assertNotNull(view(R.id.video_record_status).getAnimation());
		tap(R.id.video_done);
		assertEquals(View.VISIBLE, view(R.id.video_playback).getVisibility());
	}

	@Test
	public void photoIsSavedBesideTheVideo()
	{
		start(false);
		// A photo is written beside the video path as .jpg; playback shows but the video view
		// stays hidden.
		rec.onPictureTaken(CameraDevice.jpeg(), null);
		assertTrue(new File(base + ".jpg").length() > 0);
		assertEquals(View.VISIBLE, view(R.id.video_playback).getVisibility());
		assertEquals(View.GONE, view(R.id.video_view).getVisibility());
	}
}
