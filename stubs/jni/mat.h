/* Stand-in for OpenCV's cv::Mat seen from native code: the native memory of the stand-in org.opencv.core.Mat. */
#ifndef STUB_MAT_H
#define STUB_MAT_H

typedef struct {
	int rows;
	int cols;
	int channels;
	int reserved;
	unsigned char data[]; /* rows * cols pixels of channels bytes each */
} Mat;

#endif
