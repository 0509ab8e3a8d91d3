/* Stand-in for the app's WebRTC JNI library behind com.cytelix.core.jni.WebRtcJni (noise suppression, gain control,
   voice detection): hands on to Debian's webrtc-audio-processing, one AudioProcessing per object, 10 ms frames. */
#include <jni.h>
#include <string.h>
#include <webrtc/modules/audio_processing/include/audio_processing.h>
#include <webrtc/modules/interface/module_common_types.h>

using webrtc::AudioProcessing;

static AudioProcessing *apm(jlong h) { return reinterpret_cast<AudioProcessing *>(h); }

/* Runs pcm through the processor in 10 ms frames; the result goes to out (may be pcm). Returns whether any frame had voice. */
static bool run(AudioProcessing *p, int rate, const jshort *pcm, jshort *out, int n) {
    webrtc::AudioFrame frame;
    int step = rate / 100;
    bool voice = false;
    for (int i = 0; i + step <= n; i += step) {
        frame.sample_rate_hz_ = rate;
        frame.num_channels_ = 1;
        frame.samples_per_channel_ = step;
        memcpy(frame.data_, pcm + i, step * sizeof(jshort));
        p->ProcessStream(&frame);
        memcpy(out + i, frame.data_, step * sizeof(jshort));
        voice |= frame.vad_activity_ == webrtc::AudioFrame::kVadActive || p->voice_detection()->stream_has_voice();
    }
    return voice;
}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_cytelix_core_jni_WebRtcJni_nsCreate(JNIEnv *, jobject, jint mode) {
    AudioProcessing *p = AudioProcessing::Create();
    p->noise_suppression()->set_level((webrtc::NoiseSuppression::Level) (mode < 0 ? 0 : mode > 3 ? 3 : mode));
    p->noise_suppression()->Enable(true);
    return reinterpret_cast<jlong>(p);
}

JNIEXPORT jshortArray JNICALL Java_com_cytelix_core_jni_WebRtcJni_nsProcess(JNIEnv *env, jobject, jlong h,
        jint rate, jshortArray pcm) {
    jsize n = env->GetArrayLength(pcm);
    jshort *in = env->GetShortArrayElements(pcm, NULL);
    jshortArray result = env->NewShortArray(n);
    jshort *out = env->GetShortArrayElements(result, NULL);
    memcpy(out, in, n * sizeof(jshort));
    run(apm(h), rate, in, out, n);
    env->ReleaseShortArrayElements(result, out, 0);
    env->ReleaseShortArrayElements(pcm, in, JNI_ABORT);
    return result;
}

JNIEXPORT jlong JNICALL Java_com_cytelix_core_jni_WebRtcJni_agcCreate(JNIEnv *, jobject, jint minLevel,
        jint maxLevel, jint mode) {
    AudioProcessing *p = AudioProcessing::Create();
    webrtc::GainControl *agc = p->gain_control();
    agc->set_analog_level_limits(minLevel, maxLevel);
    /* modes as WebRTC's C API numbers them: 1 adaptive analog, 2 adaptive digital, 3 fixed digital */
    agc->set_mode(mode == 1 ? webrtc::GainControl::kAdaptiveAnalog
            : mode == 3 ? webrtc::GainControl::kFixedDigital : webrtc::GainControl::kAdaptiveDigital);
    agc->Enable(true);
    return reinterpret_cast<jlong>(p);
}

JNIEXPORT jint JNICALL Java_com_cytelix_core_jni_WebRtcJni_agcSetConfig(JNIEnv *, jobject, jlong h,
        jint targetDbfs, jint gainDb, jboolean limiter) {
    webrtc::GainControl *agc = apm(h)->gain_control();
    return agc->set_target_level_dbfs(targetDbfs) | agc->set_compression_gain_db(gainDb) | agc->enable_limiter(limiter);
}

JNIEXPORT jlong JNICALL Java_com_cytelix_core_jni_WebRtcJni_vadCreate(JNIEnv *, jobject, jint mode) {
    AudioProcessing *p = AudioProcessing::Create();
    p->voice_detection()->set_likelihood((webrtc::VoiceDetection::Likelihood) (mode < 0 ? 0 : mode > 3 ? 3 : mode));
    p->voice_detection()->Enable(true);
    return reinterpret_cast<jlong>(p);
}

JNIEXPORT jboolean JNICALL Java_com_cytelix_core_jni_WebRtcJni_vadProcess(JNIEnv *env, jobject, jlong h,
        jint rate, jshortArray pcm) {
    jsize n = env->GetArrayLength(pcm);
    jshort *in = env->GetShortArrayElements(pcm, NULL);
    bool voice = run(apm(h), rate, in, in, n);
    env->ReleaseShortArrayElements(pcm, in, JNI_ABORT);
    return voice;
}

JNIEXPORT void JNICALL Java_com_cytelix_core_jni_WebRtcJni_free(JNIEnv *, jobject, jlong h) {
    delete apm(h);
}

}
