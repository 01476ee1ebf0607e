/*
 * Opens an Android camera for OpenCV's camera bridge and turns its preview into RGBA frames.
 * connectCamera resolves mCameraIndex through findCamera and picks the largest supported preview
 * size within the requested bounds. It then forces NV21, applies any flash mode already set, sizes
 * mRgba and mPixels to the chosen preview, and starts it with this view as the preview callback.
 * Each onPreviewFrame converts the NV21 bytes into mPixels, copies them into mRgba and hands
 * mFrame to deliverAndDrawFrame. setFlashMode only takes effect if it is called before the camera
 * connects.
 */
package com.dk.bpmonitor.view;

import java.io.IOException;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.util.AttributeSet;
import android.util.Log;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * The camera view of camera_layout. Camera index 99 opens the back camera, 98 the front one, any other
 * index the camera of that number (the first when none is set). The flash mode is applied when the camera
 * opens; each NV21 preview frame reaches the listener as an RGBA Mat.
 */
public class DKCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback
{
	private static final String TAG = "DKCameraView";
	public static final int CAMERA_ID_BACK = 99;
	public static final int CAMERA_ID_FRONT = 98;

	private Camera mCamera;
	private String mFlashMode;
	private Mat mRgba;
	private byte[] mPixels;
	/**
	 * The frame given to listeners returns the shared mRgba, so its pixels are overwritten by the
	 * next preview callback.
	 */
	private final CvCameraViewFrame mFrame = new CvCameraViewFrame()
	{
		@Override
		public Mat rgba()
		{
			return mRgba;
		}
	};

	public DKCameraView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setFlashMode(String flashMode)
	{
		mFlashMode = flashMode;
	}

	@Override
	protected boolean connectCamera(int width, int height)
	{
		int id = findCamera();
		// A negative id means a back or front camera was asked for but no camera faces that way;
		// the connection then fails without opening anything.
		if (id < 0)
		{
			Log.e(TAG, "no camera for index " + mCameraIndex);
			return false;
		}
		mCamera = Camera.open(id);
		Camera.Parameters params = mCamera.getParameters();
		Camera.Size best = null;
		// Keeps the largest-area size within width x height, where a bound of zero or less counts
		// as unlimited. Example: bounds 1280x720 with sizes 1920x1080, 1280x720 and 640x480 pick
		// 1280x720. If no size fits, the camera's current preview size stays.
		for (Camera.Size size : params.getSupportedPreviewSizes())
		{
			boolean fits = (width <= 0 || size.width <= width) && (height <= 0 || size.height <= height);
			if (fits && (best == null || size.width * size.height > best.width * best.height)) best = size;
		}
		if (best != null) params.setPreviewSize(best.width, best.height);
		params.setPreviewFormat(ImageFormat.NV21);
		if (mFlashMode != null) params.setFlashMode(mFlashMode);
		mCamera.setParameters(params);

		// Reads the size back from params so the frame dimensions match what was set, including
		// the case where no size fitted.
		Camera.Size size = params.getPreviewSize();
		mFrameWidth = size.width;
		mFrameHeight = size.height;
		mRgba = new Mat(mFrameHeight, mFrameWidth, CvType.CV_8UC4);
		// Four bytes per pixel for RGBA; for example 640x480 needs 1,228,800 bytes.
		mPixels = new byte[mFrameWidth * mFrameHeight * 4];
		try
		{
			// Frames are taken from the callback, so an offscreen texture is enough as the preview
			// target.
			mCamera.setPreviewTexture(new SurfaceTexture(10));
		} catch (IOException e)
		{
			Log.e(TAG, "preview texture", e);
		}
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
		return true;
	}

	private int findCamera()
	{
		// Ordinary indices pass straight through, and negative ones become camera 0.
		if (mCameraIndex != CAMERA_ID_BACK && mCameraIndex != CAMERA_ID_FRONT) return Math.max(mCameraIndex, 0);
		int facing = mCameraIndex == CAMERA_ID_BACK ? CameraInfo.CAMERA_FACING_BACK : CameraInfo.CAMERA_FACING_FRONT;
		CameraInfo info = new CameraInfo();
		// Returns the first camera whose facing matches the requested one.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) return i;
		}
		return -1;
	}

	@Override
	protected void disconnectCamera()
	{
		// The callback is cleared first so no frame arrives after the camera is released.
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		toRgba(data, mFrameWidth, mFrameHeight, mPixels);
		mRgba.put(0, 0, mPixels);
		deliverAndDrawFrame(mFrame);
	}

	/** NV21 (a Y plane, then V and U interleaved for each 2x2 block) to RGBA, full-range BT.601. */
	private static void toRgba(byte[] nv21, int width, int height, byte[] rgba)
	{
		int frameSize = width * height;
		for (int y = 0, i = 0; y < height; y++)
		{
			// Each chroma row serves two luma rows: row y reads the interleaved V/U row at
			// frameSize + (y/2)*width. Example: width 4 and height 2 give frameSize 8, so rows 0
			// and 1 both read from offset 8.
			int uv = frameSize + (y >> 1) * width;
			for (int x = 0; x < width; x++, i++)
			{
				int lum = nv21[i] & 0xff;
				// x & ~1 rounds x down to even so each pixel pair shares one V,U pair; for example
				// x = 5 reads offsets 4 and 5 of the chroma row.
				int v = (nv21[uv + (x & ~1)] & 0xff) - 128;
				int u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
				rgba[i * 4] = clamp(lum + 1.402f * v);
				rgba[i * 4 + 1] = clamp(lum - 0.344136f * u - 0.714136f * v);
				rgba[i * 4 + 2] = clamp(lum + 1.772f * u);
				// Alpha is always fully opaque.
				rgba[i * 4 + 3] = (byte) 255;
			}
		}
	}

	private static byte clamp(float value)
	{
		// Rounds, then clamps to 0..255 before the cast; values above 127 become negative Java
		// bytes whose bit pattern is still the unsigned value.
		return (byte) Math.max(0, Math.min(255, Math.round(value)));
	}
}
