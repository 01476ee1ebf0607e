// Stand-in for OpenCV's org.opencv.core.Mat: 8-bit pixels in native memory, laid out as stubs/jni/mat.h says.
package org.opencv.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Mat {
    private static final int HEADER = 16;

    private final ByteBuffer buffer;
    private final long nativeObj;

    public Mat(int rows, int cols, int type) {
        int channels = CvType.channels(type);
        buffer = ByteBuffer.allocateDirect(HEADER + rows * cols * channels).order(ByteOrder.nativeOrder());
        buffer.putInt(0, rows).putInt(4, cols).putInt(8, channels);
        nativeObj = n_address(buffer);
    }

    /** Copies data into the pixels from (row, col) on; returns the number of bytes written. */
    public int put(int row, int col, byte[] data) {
        ByteBuffer pixels = buffer.duplicate();
        pixels.position(HEADER + (row * buffer.getInt(4) + col) * buffer.getInt(8));
        pixels.put(data);
        return data.length;
    }

    public long getNativeObjAddr() {
        return nativeObj;
    }

    private static native long n_address(ByteBuffer buffer);
}
