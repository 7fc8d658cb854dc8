package com.lj.ljshell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;

/**
 * The device's part for the camera pages (use with @Config(shadows = CameraDevice.class) and native
 * graphics): a back and a front camera with a torch and a 480p camcorder profile, the camera
 * feature, mounted storage, an accelerometer, and a camera that hands a real JPEG to the picture
 * callback and stops its preview, as a phone does.
 */
@Implements(Camera.class)
public class CameraDevice extends ShadowCamera
{
	/**
	 * The real Camera is what the picture callback receives.
	 */
	@RealObject private Camera real;

	/** Sets the device up and starts the app's page, as the camera pages need it running. */
	public static ljshell setUp()
	{
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Back sensor at 90 degrees, front at 270: the pages turn photos in opposite directions by
		// these values.
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		// One 480p profile for each camera id, so recording works after switching cameras.
		for (int id = 0; id < 2; id++)
		{
			ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30,
					CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30,
					720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return ljshellTest.start();
	}

	private static SensorManager sensors()
	{
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** The phone held upright: gravity along +y, what an orientation listener reads as 0 degrees. */
	public static void holdUpright()
	{
		Sensor acc = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Gravity along +y only.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {0f, 9.81f, 0f}).build());
	}

	/** The phone turned by the given degrees from upright, as an orientation listener reads them. */
	public static void holdAt(double degrees)
	{
		double r = Math.toRadians(degrees);
		Sensor acc = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// At 90 degrees this gives (-9.81, 0, 0), gravity along -x.
		float[] g = {(float) (-9.81 * Math.sin(r)), (float) (9.81 * Math.cos(r)), 0f};
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, g).build());
	}

	/** The camera that took the last picture. */
	public static CameraDevice lastShot;

	/** A 64x48 JPEG as the sensor gives it: left half red, right half blue. */
	public static byte[] jpeg()
	{
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		Canvas c = new Canvas(bmp);
		// The clip restricts the red fill to x 0–32, the left half.
		c.clipRect(0, 0, 32, 48);
		c.drawColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Implementation
	protected Camera.Parameters getParameters()
	{
		Camera.Parameters p = super.getParameters();
		// Without this list the camera offers no flash modes, and torch cannot be chosen.
		p.set("flash-mode-values", "auto,on,off,torch");
		return p;
	}

	/** The JPEG comes a moment later, on the main thread. */
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg)
	{
		lastShot = this;
		// Like a phone, taking a picture stops the preview; the page has to restart it.
		stopPreview();
		// The callback is posted, so it runs only when the test idles the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				jpeg.onPictureTaken(jpeg(), real);
			}
		});
	}

	/** The device's video recorder (add to the shadows): like a phone's, it cannot stop before it got a frame. */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder
	{
		public static Recorder last;
		private long started;

		@Implementation
		protected void start()
		{
			super.start();
			started = System.nanoTime();
			last = this;
		}

		@Implementation
		protected void stop()
		{
			// 100000000 ns = 100 ms. A stop within that time throws, like a device recorder with
			// no frame yet.
			if (System.nanoTime() - started < 100000000L)
			{
				throw new RuntimeException("stop failed.");
			}
			super.stop();
		}
	}
}
