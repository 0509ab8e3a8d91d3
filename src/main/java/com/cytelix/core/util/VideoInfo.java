/*
 * Holds metadata for one media file, built by VideoUitls.getVideoInfo from the raw strings
 * MediaMetadataRetriever returns and cached there per path.
 */
package com.cytelix.core.util;

public class VideoInfo {

    public String videoPath = "";
    /**
     * In milliseconds, as METADATA_KEY_DURATION reports it.
     */
    public Long duration = 0L; //时长
    public String keyTitle = ""; //标题
    public String mimetype = ""; //编码
    public int bitrate = 0; //比特率
    /**
     * getVideoInfo fills this from METADATA_KEY_VIDEO_FRAME_COUNT over METADATA_KEY_DURATION.
     */
    public float fps = 0; //帧率
    public int videoWidth = 0; //视频宽度
    public int videoHeight = 0; //视频高度
    public int rotation = 0;

    public VideoInfo(){

    }

    /**
     * Every numeric argument arrives as a string and may be null when the retriever lacks that
     * key; parsing is left to the ExtUtilKt helpers.
     */
    public VideoInfo(String videoPath, String duration, String keyTitle, String mimetype, String bitrate, String fps, String videoWidth, String videoHeight, String rotation){
        this.videoPath = videoPath;
        this.duration = ExtUtilKt.safeParseLong(duration);
        this.keyTitle = keyTitle;
        this.mimetype = mimetype;
        this.bitrate = ExtUtilKt.safeParseInt(bitrate);
        this.fps = ExtUtilKt.safeParseFloat(fps);
        this.videoWidth = ExtUtilKt.safeParseInt(videoWidth);
        this.videoHeight = ExtUtilKt.safeParseInt(videoHeight);
        this.rotation = ExtUtilKt.safeParseInt(rotation);
    }

    @Override
    public String toString() {
        return "VideoInfo{" +
                "duration='" + duration + '\'' +
                ", keyTitle='" + keyTitle + '\'' +
                ", mimetype='" + mimetype + '\'' +
                ", bitrate='" + bitrate + '\'' +
                ", fps='" + fps + '\'' +
                ", videoWidth='" + videoWidth + '\'' +
                ", videoHeight='" + videoHeight + '\'' +
                ", rotation='" + rotation + '\'' +
                '}';
    }
}
