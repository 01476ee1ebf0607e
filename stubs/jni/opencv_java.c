/* Stand-in for OpenCV's libopencv_java.so: the native helper of the stand-in org.opencv.core.Mat. */
#include <jni.h>
#include <stdint.h>

JNIEXPORT jlong JNICALL
Java_org_opencv_core_Mat_n_1address(JNIEnv *env, jclass cls, jobject buffer)
{
	return (jlong) (intptr_t) (*env)->GetDirectBufferAddress(env, buffer);
}
