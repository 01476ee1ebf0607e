#include <jni.h>
#include <stdint.h>
#include "mat.h"

/* The means of the red, green and blue channels of the RGBA frame at addr. */
JNIEXPORT jdoubleArray JNICALL
Java_com_dk_bpmonitor_CameraActivity_nativeProcess(JNIEnv *env, jobject thiz, jlong addr)
{
	const Mat *mat = (const Mat *) (intptr_t) addr;
	long n = (long) mat->rows * mat->cols;
	const unsigned char *p = mat->data;
	double sum[3] = {0, 0, 0};
	for (long i = 0; i < n; i++, p += mat->channels) {
		sum[0] += p[0];
		sum[1] += p[1];
		sum[2] += p[2];
	}
	for (int c = 0; c < 3; c++)
		sum[c] = n > 0 ? sum[c] / n : 0;
	jdoubleArray result = (*env)->NewDoubleArray(env, 3);
	(*env)->SetDoubleArrayRegion(env, result, 0, 3, sum);
	return result;
}
