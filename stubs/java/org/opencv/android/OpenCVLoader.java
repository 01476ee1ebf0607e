// Stand-in for OpenCV's org.opencv.android.OpenCVLoader: loads the (stand-in) opencv_java library.
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
