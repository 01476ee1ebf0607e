// Stand-in for OpenCV's org.opencv.core.CvType: the one type the camera view uses.
package org.opencv.core;

public final class CvType {
    public static final int CV_8UC4 = 24;

    public static int channels(int type) {
        return (type >> 3) + 1;
    }
}
