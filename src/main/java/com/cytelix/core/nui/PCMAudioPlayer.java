/*
 * Streams 16 kHz mono 16-bit PCM through one AudioTrack, fed by a background thread that drains a
 * queue of byte chunks. Callers call play() first, then push chunks with setAudioData and mark the
 * end with isFinishSend(true). The thread writes each chunk, and once the end flag is set and the
 * queue is empty it calls playOver and stop(). pause and resume switch the shared volatile state
 * that the thread polls every 20 ms while not playing.
 */
package com.cytelix.core.nui;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

public class PCMAudioPlayer {
    private static String TAG = "AudioPlayer";

    public enum PlayState {
        idle, playing, pause
    }

    /**
     * At 16000 two-byte samples per second, 32000 bytes make one second, so a 640-byte chunk plays
     * for 20 ms.
     */
    private final int SAMPLE_RATE = 16000;
    // 音频数据
    private byte[] tempData;
    // 音频配置
    private int iMinBufSize;
    /**
     * Set by isFinishSend(true) and read by the player thread after each write; stop() leaves it
     * true and play() resets it to false after its own stop() call.
     */
    private volatile boolean isFinishSend = false;
    private volatile PlayState playState;
    private AudioTrack audioTrack;
    // 音频数据
    private LinkedBlockingQueue<byte[]> audioQueue;
    private Thread ttsPlayerThread;

    private PCMAudioPlayerCallback audioPlayerCallback = null;

    public interface PCMAudioPlayerCallback {

        void playStart();

        void playOver();

    }

    public PCMAudioPlayer() {
        audioQueue = new LinkedBlockingQueue<>();
        // The track buffer is only the platform minimum for this format, so in stream mode write()
        // blocks the player thread until the track has room, pacing it to playback speed.
        iMinBufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                iMinBufSize, AudioTrack.MODE_STREAM);
        Log.i(TAG, "Audio Player init!");
        playState = PlayState.idle;
        // 播放
        audioTrack.play();
        ttsPlayerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // In idle or pause the thread sleeps 20 ms per turn and leaves queued chunks
                    // untouched, so pause keeps the backlog for resume.
                    if (playState == PlayState.playing) {
                        try {
                            // Blocks until a chunk arrives; the zero-length end marker writes
                            // nothing but lets the end check below run.
                            tempData = audioQueue.take();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "write");
                        audioTrack.write(tempData, 0, tempData.length);
                        // The end check runs on this thread, so playOver is delivered on the
                        // player thread, not on the caller's.
                        if (isFinishSend && audioQueue.isEmpty()) {
                            if (audioPlayerCallback != null) {
                                audioPlayerCallback.playOver();
                            }
                            isFinishSend = false;
                            stop();
                        }
                    } else {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        ttsPlayerThread.start();
    }

    public void setAudioData(byte[] data) {
        this.audioQueue.offer(data);
    }

    public void isFinishSend(boolean isFinish) {
        this.isFinishSend = isFinish;
        // wakes the player thread if it already took the last chunk and waits in take()
        if (isFinish) this.audioQueue.offer(new byte[0]);
    }

    /*启动播放*/
    public void play() {
        try {
            // stop() clears the queue first, so chunks queued before play() are dropped; push data
            // only after this call.
            stop();
            playState = PlayState.playing;
            audioTrack.play();
            if (audioPlayerCallback != null) {
                // playStart runs on the calling thread, before the end flag is reset.
                audioPlayerCallback.playStart();
            }
            Log.d(TAG, "play");
            isFinishSend = false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    public void setAudioPlayerCallback(PCMAudioPlayerCallback audioPlayerCallback) {
        this.audioPlayerCallback = audioPlayerCallback;
    }

    /*停止播放*/
    public void stop() {
        try {
            playState = PlayState.idle;
            this.audioQueue.clear();
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                // flush discards data already written but not yet played, so stopping is immediate
                // rather than draining it.
                audioTrack.flush();
                audioTrack.pause();
                audioTrack.stop();
            }
            isFinishSend = true;
            Log.d(TAG, "stop");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /*释放音频资源*/
    public void release() {
        stop();
        audioTrack.release();
    }

    public void pause() {
        playState = PlayState.pause;
        audioTrack.pause();
    }

    public void resume() {
        audioTrack.play();
        playState = PlayState.playing;
    }
}
