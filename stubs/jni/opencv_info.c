/* Stand-in for OpenCV's libopencv_info.so: CameraActivity loads it; nothing in it is called. */
