/*
 * Stands in for the native liveness library (libliveness.so) that
 * com.iflytek.livenessdetection.livenessDetectionInterface_jni loads; the device's face model
 * can't be had here. It needs the two model files to exist, and answers from the brightness of
 * the frames it is given: a frame whose mean luma moved more than 32 from the frame the motion
 * started from counts as the motion done (1); an almost black frame, or one that is not a
 * width x height NV21 frame, as no face (-1); any other frame as a valid one (0); 2 before the
 * models are loaded.
 */
#include <jni.h>
#include <stdio.h>

#define JNI(name) Java_com_iflytek_livenessdetection_livenessDetectionInterface_1jni_##name

static int ready;
static float base = -1, last;

static int exists(JNIEnv *env, jstring path) {
    FILE *f;
    const char *p;
    if (path == NULL)
        return 0;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f != NULL)
        fclose(f);
    return f != NULL;
}

JNIEXPORT jint JNICALL JNI(livenessDetectionModelInit)(JNIEnv *env, jobject self, jstring detect, jstring eye) {
    ready = exists(env, detect) && exists(env, eye);
    base = -1;
    return ready ? 0 : -1;
}

JNIEXPORT jint JNICALL JNI(livenessDetectionParamsInit)(JNIEnv *env, jobject self, jfloatArray params, jint num) {
    return 0;
}

JNIEXPORT jint JNICALL JNI(livenessDetectionModelDeinit)(JNIEnv *env, jobject self) {
    ready = 0;
    return 0;
}

JNIEXPORT jint JNICALL JNI(livenessDetectionGetLivenessResults)(JNIEnv *env, jobject self, jbyteArray img,
        jint width, jint height, jint orientation, jstring motion, jint restart) {
    jint i, n = width * height;
    jbyte *y;
    double sum = 0;
    if (!ready)
        return 2;
    /* not a width x height NV21 frame */
    if (img == NULL || n <= 0 || (*env)->GetArrayLength(env, img) != n * 3 / 2)
        return -1;
    y = (*env)->GetByteArrayElements(env, img, NULL);
    for (i = 0; i < n; i++)
        sum += (unsigned char) y[i];
    (*env)->ReleaseByteArrayElements(env, img, y, JNI_ABORT);
    last = (float) (sum / n);
    if (last < 16) {
        base = -1;
        return -1;
    }
    if (restart || base < 0) {
        base = last;
        return 0;
    }
    if (last - base > 32 || base - last > 32) {
        base = last;
        return 1;
    }
    return 0;
}

JNIEXPORT jfloatArray JNICALL JNI(livenessDetectionGetMeasures)(JNIEnv *env, jobject self, jint index) {
    jfloat values[5] = {last, base, (jfloat) ready, 0, 0};
    jfloatArray measures = (*env)->NewFloatArray(env, 5);
    (*env)->SetFloatArrayRegion(env, measures, 0, 5, values);
    return measures;
}
