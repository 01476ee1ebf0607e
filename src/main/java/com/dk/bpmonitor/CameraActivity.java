/*
 * Records a fixed number of camera frames and returns three values per frame, each triple computed
 * in native code. onCreate connects an OpenCV camera view to this listener and sets up a Start
 * button. Once Start is pressed, onCameraFrame runs for each preview frame, passes the frame to
 * nativeProcess and stores its three results in mData. Progress and completion go to the UI thread
 * through mHandler: updateProgress redraws the circle, and mFinishRunnable plays a tone and
 * finishes with mData as the result. The frame callback writes mFrameIndex, mProgressValue and
 * mData, and these runnables read them.
 */
package com.dk.bpmonitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera.Parameters;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dk.bpmonitor.view.CircleProgressView;
import com.dk.bpmonitor.view.DKCameraView;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

public class CameraActivity extends Activity implements CameraBridgeViewBase.CvCameraViewListener2
{
	private static final String TAG = "CameraActivity";
	/**
	 * Number of frames to collect before finishing; mData holds three doubles per frame, so 750
	 * frames fill 2250 slots.
	 */
	public static final int FRAME_COUNT = 750;
	public static final String EXTRA_CAMERA_INDEX = "camera index";
	public static final String EXTRA_FLASH_ON = "flash on";
	public static final String REQUEST_DATA = "request data";
	public static final String REQUEST_WAVE_DATA = "request wave data";

	private CameraBridgeViewBase mOpenCvCameraView;
	/**
	 * Results are interleaved: frame i occupies indices 3i, 3i+1 and 3i+2.
	 */
	private double[] mData = new double[3 * FRAME_COUNT];
	private float mProgressValue;

	/**
	 * The handler is created during field initialisation on the thread that builds the activity,
	 * so its posts run on that thread's looper, where views may be touched.
	 */
	Handler mHandler = new Handler();
	private CircleProgressView mCircleProgress;
	private View mStartButton;
	private int mFrameIndex = 0;
	/**
	 * Counts every frame the view delivers, whether or not Start has been pressed.
	 */
	private int mSkipIndex = 0;
	long mStart = -1;

	private String mFlashMode = Parameters.FLASH_MODE_TORCH;
	private MediaPlayer mPlayer;
	private int mWaveStartIndex = 0;
	private boolean mStartPressed = false;

	/**
	 * These libraries must be loaded before nativeProcess is first called; if one is missing,
	 * UnsatisfiedLinkError is thrown when the class loads.
	 */
	static
	{
		System.loadLibrary("opencv_java");
		System.loadLibrary("opencv_info");
		System.loadLibrary("dk_opencv");
	}

	Runnable mFinishRunnable = new Runnable()
	{
		
		@Override
		public void run()
		{
			playSound();
			Intent intent = new Intent();
			// The whole array is returned with all 750 triples filled, because this runs only
			// after mFrameIndex reaches FRAME_COUNT.
			intent.putExtra(REQUEST_DATA, mData);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};
	
	@SuppressLint({"Wakelock", "InlinedApi"}) @Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i(TAG, "called onCreate");
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature has to come before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(MResource.getIdByName(this, "layout", "camera_layout"));
		mOpenCvCameraView = (CameraBridgeViewBase) findViewById(MResource.getIdByName(this, "id", "java_surface_view"));
		// Caps preview frames at 320 by 240, which bounds the pixels each nativeProcess call
		// handles.
		mOpenCvCameraView.setMaxFrameSize(320, 240);
		mCircleProgress = (CircleProgressView) findViewById(MResource.getIdByName(this, "id", "circle_progress"));
		
		// Values other than 0 and 1 leave the camera index as the layout configured the view.
		int cameraIndex = getIntent().getIntExtra(EXTRA_CAMERA_INDEX, 0);

		// 99: back camera, 98: front camera (indices understood by DKCameraView)
		if (cameraIndex == 0)
		{
			mOpenCvCameraView.setCameraIndex(DKCameraView.CAMERA_ID_BACK);
		}
		else if (cameraIndex == 1)
		{
			mOpenCvCameraView.setCameraIndex(DKCameraView.CAMERA_ID_FRONT);
		}

		// The flash extra defaults to true, so the torch is on unless the caller passes false.
		mFlashMode = getIntent().getBooleanExtra(EXTRA_FLASH_ON, true) ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF;
		
		DKCameraView dkView = (DKCameraView) mOpenCvCameraView;
		dkView.setFlashMode(mFlashMode);
		
		mOpenCvCameraView.setVisibility(CameraBridgeViewBase.VISIBLE);
		mOpenCvCameraView.setCvCameraViewListener(this);
		
		mStartButton = findViewById(MResource.getIdByName(this, "id", "measure_start"));
		mStartButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				mStartButton.setVisibility(View.GONE);
				// From here on onCameraFrame starts recording; the button is hidden so it can't be
				// pressed a second time.
				mStartPressed = true;
				playSound();
			}
		});
	}

	@Override
	public void onCameraViewStarted(int width, int height)
	{

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.i(TAG, "called onCreateOptionsMenu");
		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mOpenCvCameraView != null) mOpenCvCameraView.disableView();
		if (mPlayer != null) mPlayer.release();
	}

	@Override
	public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame)
	{
		// mSkipIndex is checked before it is incremented, so the frames seen while it is 0 to 5,
		// the first six delivered, never count. If Start is pressed later than that, recording
		// begins with the next frame.
		if ( mStartPressed && (mFrameIndex < FRAME_COUNT) && mSkipIndex > 5 )
		{
			if(mStart < 0)
			{
				mStart = SystemClock.elapsedRealtime();
			}
			// Passes the native address of the RGBA Mat; the returned array must hold at least
			// three values.
			double[] result = nativeProcess(inputFrame.rgba().getNativeObjAddr());
			mData[mFrameIndex * 3] = result[0];
			mData[mFrameIndex * 3 + 1] = result[1];
			mData[mFrameIndex * 3 + 2] = result[2];
			mFrameIndex++;
			// Stores a whole percent, truncated: frame 1 gives 0.13, stored as 0, and frame 375
			// gives 50.
			mProgressValue = (int) (mFrameIndex*1.0f/FRAME_COUNT*100);
			mHandler.post(updateProgress);
			// The finish runnable is posted once, because mFrameIndex equals FRAME_COUNT only once
			// and the guard above then stops recording.
			if (mFrameIndex == FRAME_COUNT)
			{
				mHandler.post(mFinishRunnable);
			}
		}
		mSkipIndex++;
		// The frame is returned unchanged for display.
		return inputFrame.rgba();
	}

	@Override
	public void onCameraViewStopped()
	{

	}
	
	

	@Override
	public void onPause()
	{
		super.onPause();
		if (mOpenCvCameraView != null) mOpenCvCameraView.disableView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// OpenCV is initialised before the view is re-enabled; onPause disables the view again, so
		// the camera is held only while the activity is in the foreground.
		OpenCVLoader.initDebug();
		mOpenCvCameraView.enableView();
	}

	Runnable updateProgress = new Runnable()
	{
		@Override
		public void run()
		{
			mCircleProgress.setProgress(mProgressValue);
		}
	};

	public native double[] nativeProcess(long addr);
	
	
	private void playSound()
	{
		System.out.println("playSound");
		try 
		{
			// The player is created on the first call and rewound on later calls, so the tone
			// always plays from its start.
			if (mPlayer == null)
			{
				mPlayer = MediaPlayer.create(this, MResource.getIdByName(this, "raw", "tip"));
			}
			else
			{
				mPlayer.seekTo(0);
			}
			// Any exception, including one from the null that MediaPlayer.create returns on
			// failure, is caught and ignored, so a sound failure does not stop the caller.
			mPlayer.start();
		} catch (Exception e)
		{
		}
	}

}
