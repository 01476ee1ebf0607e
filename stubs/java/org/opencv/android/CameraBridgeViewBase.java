// Stand-in for OpenCV's org.opencv.android.CameraBridgeViewBase: hands the frames of a subclass's camera to the listener.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();
    }

    protected int mCameraIndex = -1;
    protected int mMaxWidth = -1;
    protected int mMaxHeight = -1;
    protected int mFrameWidth;
    protected int mFrameHeight;
    private CvCameraViewListener2 mListener;
    private boolean mStarted;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    public void setMaxFrameSize(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    /** Connects the camera; the listener hears onCameraViewStarted with the frame size. */
    public void enableView() {
        if (mStarted || !connectCamera(mMaxWidth, mMaxHeight)) return;
        mStarted = true;
        if (mListener != null) mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
    }

    public void disableView() {
        if (!mStarted) return;
        mStarted = false;
        disconnectCamera();
        if (mListener != null) mListener.onCameraViewStopped();
    }

    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        if (mListener != null) mListener.onCameraFrame(frame);
    }

    /** Opens the camera with frames of at most width x height, setting mFrameWidth and mFrameHeight. */
    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();
}
