/* Stand-in for the app's PCM utility JNI library behind com.cytelix.core.jni.UtilsJni: loudness and volume of 16-bit PCM. */
#include <jni.h>
#include <math.h>
#include <stdint.h>

static jint db(const int16_t *pcm, jint n) {
    double sum = 0;
    for (jint i = 0; i < n; i++) sum += (double) pcm[i] * pcm[i];
    double rms = n > 0 ? sqrt(sum / n) : 0;
    return rms < 1 ? 0 : (jint) (20 * log10(rms));
}

JNIEXPORT jint JNICALL Java_com_cytelix_core_jni_UtilsJni_getPcmDB_1bytes(JNIEnv *env, jobject thiz, jbyteArray pcm, jint len) {
    jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
    jint r = db((const int16_t *) in, len / 2);
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    return r;
}

JNIEXPORT jint JNICALL Java_com_cytelix_core_jni_UtilsJni_getPcmDB_1shorts(JNIEnv *env, jobject thiz, jshortArray pcm, jint len) {
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jint r = db(in, len);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    return r;
}

JNIEXPORT jint JNICALL Java_com_cytelix_core_jni_UtilsJni_adjustmentVolume(JNIEnv *env, jobject thiz, jshortArray pcm, jint len, jfloat volume) {
    jshort *buf = (*env)->GetShortArrayElements(env, pcm, NULL);
    for (jint i = 0; i < len; i++) {
        float v = buf[i] * volume;
        buf[i] = v > 32767 ? 32767 : v < -32768 ? -32768 : (jshort) v;
    }
    (*env)->ReleaseShortArrayElements(env, pcm, buf, 0);
    return len;
}
