/* Stand-in for the app's lame JNI library behind com.cytelix.core.jni.MP3lameJni: hands PCM on to Debian's libmp3lame. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <lame/lame.h>

JNIEXPORT jlong JNICALL Java_com_cytelix_core_jni_MP3lameJni_nativeInit(JNIEnv *env, jobject thiz, jint inRate, jint channels,
        jint outRate, jint bitRate, jint quality) {
    lame_global_flags *lame = lame_init();
    lame_set_in_samplerate(lame, inRate);
    lame_set_num_channels(lame, channels);
    lame_set_out_samplerate(lame, outRate);
    lame_set_brate(lame, bitRate);
    lame_set_quality(lame, quality);
    if (channels == 1) lame_set_mode(lame, MONO);
    if (lame_init_params(lame) < 0) {
        lame_close(lame);
        return 0;
    }
    return (jlong) (intptr_t) lame;
}

static jbyteArray toJava(JNIEnv *env, unsigned char *buf, int n) {
    if (n < 0) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_cytelix_core_jni_MP3lameJni_nativeEncode(JNIEnv *env, jobject thiz, jlong handle, jshortArray pcm) {
    lame_global_flags *lame = (lame_global_flags *) (intptr_t) handle;
    jsize samples = (*env)->GetArrayLength(env, pcm);
    int size = samples * 5 / 4 + 7200;
    unsigned char *buf = malloc(size);
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    int n = lame_get_num_channels(lame) == 2
            ? lame_encode_buffer_interleaved(lame, in, samples / 2, buf, size)
            : lame_encode_buffer(lame, in, in, samples, buf, size);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    jbyteArray out = toJava(env, buf, n);
    free(buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_cytelix_core_jni_MP3lameJni_nativeFlush(JNIEnv *env, jobject thiz, jlong handle) {
    unsigned char buf[7200];
    return toJava(env, buf, lame_encode_flush((lame_global_flags *) (intptr_t) handle, buf, sizeof(buf)));
}

JNIEXPORT void JNICALL Java_com_cytelix_core_jni_MP3lameJni_nativeRelease(JNIEnv *env, jobject thiz, jlong handle) {
    lame_close((lame_global_flags *) (intptr_t) handle);
}
