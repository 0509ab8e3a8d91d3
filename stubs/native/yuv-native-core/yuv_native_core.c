/* Stands in for the native library "yuv-native-core" behind com.cytelix.core.jni.YuvJni: the natives its
 * callers reach (yuvToI420AndRotateAndScale_, yuvMirrorI420UpDown), handing the work on to Debian's libyuv. */
#include <jni.h>
#include <stdlib.h>
#include <libyuv.h>

/* MediaCodecInfo.CodecCapabilities colour formats */
#define COLOR_FormatYUV420Planar 19
#define COLOR_FormatYUV420PackedPlanar 20
#define COLOR_FormatYUV420SemiPlanar 21
#define COLOR_FormatYUV420PackedSemiPlanar 39
#define COLOR_FormatYUV420Flexible 0x7F420888

/* Raw decoder output (planar or semi-planar, stride × slice height, crop rect) → I420, rotated, scaled to out size.
 * Returns 0 when done, a negative value on failure. */
JNIEXPORT jint JNICALL Java_com_cytelix_core_jni_YuvJni_yuvToI420AndRotateAndScale_1(JNIEnv *env, jobject thiz,
        jbyteArray src_data, jint src_width, jint src_height, jint color_format, jint crop_top, jint crop_bottom,
        jint crop_left, jint crop_right, jint data_offset, jint slice_height, jint stride, jint rotate,
        jbyteArray out_i420, jint out_w, jint out_h) {
    uint32_t fourcc;
    switch (color_format) {
        case COLOR_FormatYUV420SemiPlanar: case COLOR_FormatYUV420PackedSemiPlanar: fourcc = FOURCC_NV12; break;
        case COLOR_FormatYUV420Planar: case COLOR_FormatYUV420PackedPlanar: case COLOR_FormatYUV420Flexible: fourcc = FOURCC_I420; break;
        default: return -1;
    }
    int crop_w = crop_right - crop_left + 1, crop_h = crop_bottom - crop_top + 1;
    if (crop_w <= 0 || crop_h <= 0 || crop_w > stride || crop_h > slice_height) { crop_w = src_width; crop_h = src_height; crop_left = crop_top = 0; }
    jsize src_len = (*env)->GetArrayLength(env, src_data);
    jsize out_len = (*env)->GetArrayLength(env, out_i420);
    if ((size_t) src_len < (size_t) data_offset + (size_t) stride * slice_height * 3 / 2 || out_len < out_w * out_h * 3 / 2) return -2;
    int rot_w = (rotate == 90 || rotate == 270) ? crop_h : crop_w;
    int rot_h = (rotate == 90 || rotate == 270) ? crop_w : crop_h;
    uint8_t *tmp = malloc((size_t) rot_w * rot_h * 3 / 2 + 2);
    jbyte *src = (*env)->GetByteArrayElements(env, src_data, NULL);
    uint8_t *ty = tmp, *tu = tmp + rot_w * rot_h, *tv = tu + ((rot_w + 1) / 2) * ((rot_h + 1) / 2);
    int ret = ConvertToI420((const uint8_t *) src + data_offset, (size_t) src_len - data_offset,
                            ty, rot_w, tu, (rot_w + 1) / 2, tv, (rot_w + 1) / 2,
                            crop_left, crop_top, stride, slice_height, crop_w, crop_h,
                            (enum RotationMode) rotate, fourcc);
    (*env)->ReleaseByteArrayElements(env, src_data, src, JNI_ABORT);
    if (ret == 0) {
        jbyte *out = (*env)->GetByteArrayElements(env, out_i420, NULL);
        uint8_t *oy = (uint8_t *) out, *ou = oy + out_w * out_h, *ov = ou + ((out_w + 1) / 2) * ((out_h + 1) / 2);
        ret = I420Scale(ty, rot_w, tu, (rot_w + 1) / 2, tv, (rot_w + 1) / 2, rot_w, rot_h,
                        oy, out_w, ou, (out_w + 1) / 2, ov, (out_w + 1) / 2, out_w, out_h, kFilterBox);
        (*env)->ReleaseByteArrayElements(env, out_i420, out, 0);
    }
    free(tmp);
    return ret == 0 ? 0 : -3;
}

/* Flips an I420 frame upside down (front-camera frames). */
JNIEXPORT void JNICALL Java_com_cytelix_core_jni_YuvJni_yuvMirrorI420UpDown(JNIEnv *env, jobject thiz,
        jbyteArray i420_src, jint width, jint height, jbyteArray i420_dst) {
    jbyte *src = (*env)->GetByteArrayElements(env, i420_src, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, i420_dst, NULL);
    int cw = (width + 1) / 2, ch = (height + 1) / 2;
    const uint8_t *sy = (uint8_t *) src, *su = sy + width * height, *sv = su + cw * ch;
    uint8_t *dy = (uint8_t *) dst, *du = dy + width * height, *dv = du + cw * ch;
    I420Copy(sy, width, su, cw, sv, cw, dy, width, du, cw, dv, cw, width, -height);
    (*env)->ReleaseByteArrayElements(env, i420_src, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, i420_dst, dst, 0);
}
