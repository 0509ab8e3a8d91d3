/*
 * Media helpers: reads track formats with MediaExtractor and metadata with MediaMetadataRetriever,
 * formats byte sizes, encodes bitmaps as Base64, scales the volume of 16-bit little-endian PCM,
 * repacks YUV frames and picks an encoder by MIME type and color format. The volume path converts
 * bytes to shorts, scales them with a gain capped by the clipping headroom, and converts back.
 * getVideoInfo keeps its results in a small LRU cache keyed by file path.
 */
package com.cytelix.core.util;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.Arrays;

public class VideoUitls {

    /**
     * Clamp bounds for 16-bit samples in adjustmentVolume.
     */
    static final short MAXD = Short.MAX_VALUE;
    static final short MIND = Short.MIN_VALUE;
    /**
     * A raw LruCache with the default sizeOf counts entries, so at most five VideoInfo objects are
     * kept.
     */
    private static LruCache sLruCache = new LruCache(5);

    //获取视频时长，单位 us
    public static long getDuration(String path) {
        try {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(path);

            // Video track first, then audio, so an audio-only file still reports a duration; the
            // value is in microseconds, and 0 means no track, no duration key or any exception.
            int trackIndex = TrackUtils.selectVideoTrack(extractor);
            if (trackIndex == -1) {
                trackIndex = TrackUtils.selectAudioTrack(extractor);
                if (trackIndex == -1) {
                    return 0L;
                }
            }

            MediaFormat format = extractor.getTrackFormat(trackIndex);
            long result = 0L;
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                result = format.getLong(MediaFormat.KEY_DURATION);
            }
            extractor.release();
            return result;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getChannelCount(String path) {
        try {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(path);
            // Returns 0 when there is no audio track, no channel-count key or any exception;
            // getSampleRate follows the same rules for the sample rate.
            int trackIndex = TrackUtils.selectAudioTrack(extractor);
            if (trackIndex == -1) {
                return 0;
            }

            MediaFormat format = extractor.getTrackFormat(trackIndex);
            int result = 0;
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                result = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }

            extractor.release();
            return result;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getSampleRate(String path) {
        try {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(path);
            int trackIndex = TrackUtils.selectAudioTrack(extractor);
            if (trackIndex == -1) {
                return 0;
            }

            MediaFormat format = extractor.getTrackFormat(trackIndex);
            int result = 0;
            if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                result = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            extractor.release();
            return result;
        } catch (Exception e) {
            return 0;
        }
    }

    public static VideoInfo getVideoInfo(String filePath) {
        // A cached result is returned for a path seen before, even if the file has since changed
        // on disk.
        if (sLruCache.get(filePath) != null) {
            return (VideoInfo) sLruCache.get(filePath);
        } else {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(filePath);

            String duration = findMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_DURATION);
            String keyTitle = findMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_TITLE);
            String mimetype = findMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            String bitrate = findMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_BITRATE);
            String videoWidth = findMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String videoHeight = findMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // The frame rate is the frame count over the duration in seconds; unknown gives 0.
            String frameCount = findMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            long durationMs = ExtUtilKt.safeParseLong(duration);
            // Example: 300 frames over a 10000 ms duration gives 300 * 1000 / 10000 = 30.0 fps; a
            // duration of 0 or less passes null instead.
            String fps = durationMs > 0 ? String.valueOf(ExtUtilKt.safeParseFloat(frameCount) * 1000 / durationMs) : null;
            String rotation = findMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            VideoInfo videoInfo = new VideoInfo(filePath, duration, keyTitle, mimetype, bitrate, fps, videoWidth, videoHeight, rotation);

            sLruCache.put(filePath, videoInfo);
            return videoInfo;
        }
    }

    public static String getVideoBitrate(String filePath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(filePath);

        // The raw string is returned unparsed, and is null when the file has no bitrate entry.
        return findMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_BITRATE);
    }

    private static String findMetadata(MediaMetadataRetriever retriever, int key) {
        return retriever.extractMetadata(key);
    }

    public static String getSize(long size) {
        String fileSize;
        DecimalFormat df = new DecimalFormat("0.00");//格式化小数
        // Thresholds use integer division, so a unit is chosen only once the size reaches one
        // whole unit: 1536 gives 1536 / 1024 = 1, so KB, printed as 1.50KB; 1023 stays in bytes as
        // "1023B" followed by three spaces.
        if ((size / (1024 * 1024 * 1024)) >= 1) {
            fileSize = df.format((float) size / (1024 * 1024 * 1024)) + "GB";
        } else if ((size / (1024 * 1024)) >= 1) {
            fileSize = df.format((float) size / (1024 * 1024)) + "MB";
        } else if ((size / 1024) >= 1) {
            fileSize = df.format((float) size / 1024) + "KB";
        } else {
            fileSize = size + "B   ";
        }
        return fileSize;
    }

    public static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100; Base64.DEFAULT inserts line breaks into the string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bitmapByte = baos.toByteArray();
        return Base64.encodeToString(bitmapByte, Base64.DEFAULT);
    }

    /**
     * 调整音量
     *
     * @param pcmData
     * @param length
     * @param gain
     * @return
     */
    public static byte[] adjustmentVolume(byte[] pcmData, int length, float gain) {
        // length counts bytes and is halved into a sample count; the whole buffer is still
        // converted and a new array returned.
        short[] array = bytesToShorts(pcmData);
        adjustmentVolume(array, length / 2, gain);
        return shortsToBytes(array);
    }

    /**
     * 调整音量
     *
     * @param pcmData
     * @param length
     * @param gain
     * @return
     */
    public static int adjustmentVolume(short[] pcmData, int length, float gain) {
        long start = System.currentTimeMillis();
        // Both start at 0, so max ends at the peak (0 or above) and min at the trough (0 or
        // below); a side with no nonzero samples gets a headroom of 1.
        short max = 0;
        short min = 0;
        for (int i = 0; i < length; ++i) {
            if (max <= pcmData[i]) {
                max = pcmData[i];
            }
            if (min >= pcmData[i]) {
                min = pcmData[i];
            }
        }
        // Headroom is the whole number of times the extreme fits into the short range. Example:
        // peak 8000 gives 32767 / 8000 = 4, and trough -10000 gives -32768 / -10000 = 3.
        max = (max != 0) ? (short) (MAXD / max) : 1;
        // A trough of -1 gives 32768, which is kept at 32767 so the short does not wrap negative.
        min = (min != 0) ? (short) Math.min(MIND / min, MAXD) : 1;
        // The smaller headroom wins, 3 in that example, so any requested gain above it is lowered
        // and neither extreme can be pushed past the short range.
        float maxGain = (max > min) ? min : max;
        gain = (gain > maxGain) ? maxGain : gain;
        gain = (gain < 0.0F) ? 0.0F : gain;
        // Gain 1 returns without touching the data; gain 0, which a negative request also becomes,
        // zeroes the whole array, not just the first length samples.
        if (gain == 1.0f) {
            return length;
        } else if (0.0f == gain) {
            Arrays.fill(pcmData, (short) 0);
            return length;
        }

        for (int i = 0; i < length; ++i) {
            // The product is truncated toward zero, then clamped to the 16-bit range.
            long ls = (long) (pcmData[i] * gain);
            if (ls < MIND) {
                ls = MIND;
            } else if (ls > MAXD) {
                ls = MAXD;
            }
            pcmData[i] = (short) (ls & 0x0000FFFF);
        }

        return length;
    }

    /**
     * 转换byte数组为short数组
     *
     * @param data
     * @return
     */
    public static short[] bytesToShorts(byte[] data) {
        if (data == null) {
            return null;
        }
        // Bytes are read as little-endian pairs and an odd trailing byte is dropped; for example
        // bytes 0x34, 0x12 give the short 0x1234.
        short[] ds = new short[data.length / 2];
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(ds);
        return ds;
    }

    /**
     * 转换short数组为byte数组
     *
     * @param data
     * @return
     */
    public static byte[] shortsToBytes(short[] data) {
        if (data == null) {
            return null;
        }
        byte[] ds = new byte[data.length * 2];
        // Writes each short as two little-endian bytes, the inverse of bytesToShorts.
        ByteBuffer.wrap(ds).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data);
        return ds;
    }

    public static void setMaxFlingVelocity(RecyclerView recyclerView, int velocity) {
        try {
            // The field is looked up on the runtime class only, so an instance of a RecyclerView
            // subclass ends in the catch with nothing changed.
            Field field = recyclerView.getClass().getDeclaredField("mMaxFlingVelocity");
            field.setAccessible(true);
            field.set(recyclerView, velocity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] yuv420spToYuv420P(byte[] yuv420sp, int w, int h) {
        // Input must hold at least w*h*3/2 bytes: a full luma plane followed by interleaved chroma
        // pairs.
        byte[] yuv420p = new byte[w * h * 3 / 2];
        int y_size = w * h;

        // 拷贝Y分量
        System.arraycopy(yuv420sp, 0, yuv420p, 0, y_size);

        // 把交错存放的UV分量拆分成两个平面
        for (int i = 0; i < y_size / 2; i += 2) {
            // The first byte of each pair goes to the plane starting at w*h, the second to the
            // plane starting at w*h*5/4. Example: w=4, h=2 gives an 8-byte luma plane, i takes 0
            // and 2 over the 4 chroma bytes, and the result is 12 bytes.
            yuv420p[y_size + (i / 2)] = yuv420sp[y_size + i];
            yuv420p[y_size * 5 / 4 + (i / 2)] = yuv420sp[y_size + i + 1];
        }
        return yuv420p;
    }

    /**
     * 获取期望的编码器
     *
     * @param mime        格式 例如：MediaFormat.MIMETYPE_VIDEO_AVC
     * @param colorFormat 颜色格式
     */
    public static String getExpectedEncodeCodec(String mime, int colorFormat) {
        MediaCodecList codecList = new MediaCodecList(-1);
        //遍历当前设备支持的所有编码器
        for (MediaCodecInfo mediaCodecInfo : codecList.getCodecInfos()) {
            //不是编码器，直接下一个解码器
            if (!mediaCodecInfo.isEncoder()) {
                continue;
            }
            //得到此编码器支持的媒体类型
            for (String type : mediaCodecInfo.getSupportedTypes()) {
                //找到对应的MIME_TYPE
                if (type.equals(mime)) {
                    // This is logged for every encoder of the MIME type, whether or not its color
                    // formats match.
                    Log.d("EncodeCodec", "编码器名称:" + mediaCodecInfo.getName() + "  " + type);
                    //从MediaCodecInfo.CodecCapabilities可以得到此编码器支持的颜色格式
                    MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(mime);
                    for (int c : capabilities.colorFormats) {
                        //找到期望的颜色格式
                        if (c == colorFormat) {
                            // The first encoder in list order that handles both the MIME type and
                            // the color format wins.
                            return mediaCodecInfo.getName();
                        }
                    }
                }
            }
        }
        // An empty string means no encoder matched both.
        return "";
    }
}
