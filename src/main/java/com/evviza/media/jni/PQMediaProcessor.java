/*
 * Exposes a native video and audio editing library through static calls, loading it once when the
 * class initializes. Each concat call creates a native export context and records its id under a
 * caller key in a shared map while the blocking native call runs. It then drops the key. cancel
 * looks up that key, so it only reaches a job that is still in progress and was started under a
 * key the caller knows.
 */
package com.evviza.media.jni;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class PQMediaProcessor {
    /**
     * Maps caller keys to native export context ids; it is a concurrent map, so cancel can read it
     * from another thread while a job runs.
     */
    private static ConcurrentHashMap<String, Long> sHashMap;
    static {
        // Runs before the map is created and before any native method can be called, so the
        // library is loaded first.
        initSDK("pq-video-edit");
        sHashMap = new ConcurrentHashMap<>();
    }

    public static boolean initSDK(String libName) {
        File file = new File(libName);
        // A path that exists as a file is loaded directly; otherwise the name goes through the
        // platform library search, which maps pq-video-edit to libpq-video-edit.so on Android. A
        // load failure throws UnsatisfiedLinkError, so the true result carries no information.
        if (file.exists()) {
            System.load(libName);
        } else {
            System.loadLibrary(libName);
        }
        return true;
    }

    public static native String getSDKConfig();
    public static native String getMediaInfo(String filePath);

    public static boolean cancel(String media_id) {
        Long id = sHashMap.get(media_id);
        if (id != null) {
            // The result is true only if the native cancel returns 1; the key is removed either
            // way, so a second cancel with the same key returns false.
            boolean result = cancel(id) == 1;
            sHashMap.remove(media_id);
            return result;
        }
        return false;
    }

    public static String concatVideo(String media_id, String videoClips) {
        long id = createExportContext();
        System.out.println("concatVideo id = " + id);
        // A repeated media_id replaces the earlier id, so cancel then reaches only the newest job,
        // and whichever job finishes first drops the key for both.
        sHashMap.put(media_id, id);
        String ret = concatVideo(id, videoClips);
        sHashMap.remove(media_id);
        return ret;
    }

    public static String concatVideo(String videoClips) {
        long id = createExportContext();
        System.out.println("concatVideo id = " + id);
        // With no caller key, the map key is the id as decimal text; for example, context 42 is
        // stored under "42".
        sHashMap.put(String.valueOf(id), id);
        String ret = concatVideo(id, videoClips);
        sHashMap.remove(String.valueOf(id));
        return ret;
    }

    public static String concatAudio(String media_id,String videoClips) {
        long id = createExportContext();
        System.out.println("concatAudio id = " + id);
        sHashMap.put(media_id, id);
        String ret = concatAudio(id, videoClips);
        sHashMap.remove(media_id);
        return ret;
    }

    public static String concatAudio(String videoClips) {
        long id = createExportContext();
        System.out.println("concatAudio id = " + id);
        sHashMap.put(String.valueOf(id), id);
        String ret = concatAudio(id, videoClips);
        sHashMap.remove(String.valueOf(id));
        return ret;
    }

    public static String concatBuildOneVideo(String media_id,String videoClips) {
        long id = createExportContext();
        System.out.println("concatBuildOneVideo key = " + media_id +  ", id = " + id);
        sHashMap.put(media_id, id);
        String ret = concatBuildOneVideo(id, videoClips);
        sHashMap.remove(media_id);
        return ret;
    }

    public static String concatBuildOneVideo(String videoClips) {
        long id = createExportContext();
        System.out.println("concatBuildOneVideo id = " + id);
        sHashMap.put(String.valueOf(id), id);
        String ret = concatBuildOneVideo(id, videoClips);
        sHashMap.remove(String.valueOf(id));
        return ret;
    }

    public static String concatVideoByNoCodingMode(String videoClips) {
        long id = createExportContext();
        System.out.println("concatVideoByNoCodingMode id = " + id);
        sHashMap.put(String.valueOf(id), id);
        String ret = concatVideoByNoCodingMode(id, videoClips);
        sHashMap.remove(String.valueOf(id));
        return ret;
    }

    public static String concatVideoByNoCodingMode(String media_id,String videoClips) {
        long id = createExportContext();
        System.out.println("concatVideoByNoCodingMode id = " + id);
        sHashMap.put(media_id, id);
        String ret = concatVideoByNoCodingMode(id, videoClips);
        sHashMap.remove(media_id);
        return ret;
    }

    public static String concatAudioByNoCodingMode(String videoClips) {
        long id = createExportContext();
        System.out.println("concatAudioByNoCodingMode id = " + id);
        sHashMap.put(String.valueOf(id), id);
        String ret = concatAudioByNoCodingMode(id, videoClips);
        sHashMap.remove(String.valueOf(id));
        return ret;
    }

    public static String concatAudioByNoCodingMode(String media_id,String videoClips) {
        long id = createExportContext();
        System.out.println("concatAudioByNoCodingMode id = " + id);
        sHashMap.put(media_id, id);
        String ret = concatAudioByNoCodingMode(id, videoClips);
        sHashMap.remove(media_id);
        return ret;
    }

    /**
     * Returns the handle that each private concat call and cancel take as id.
     */
    private static native long createExportContext();
    private static native int cancel(long id);
    private static native String concatVideo(long id, String videoClips);
    private static native String concatAudio(long id, String videoClips);
    private static native String concatBuildOneVideo(long id, String videoClips);
    private static native String concatVideoByNoCodingMode(long id, String videoClips);
    private static native String concatAudioByNoCodingMode(long id, String videoClips);
}
