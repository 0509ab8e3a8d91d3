// Stand-in for the Aliyun NUI speech SDK's NativeNui (com.alibaba.idst.nui).
// Recognition: the audio pulled through onNuiNeedAudioData (16 kHz mono 16-bit PCM) goes to Debian's pocketsphinx
// (pocketsphinx_continuous, US English model). Each utterance it finds is reported as EVENT_SENTENCE_START, one
// EVENT_ASR_PARTIAL_RESULT per word (when enable_intermediate_result is set), EVENT_SENTENCE_END, and EVENT_ASR_RESULT
// with all text once the dialog has stopped; each carries {"payload":{index, result, time, words:[{text, startTime,
// endTime}]}}, times in ms from the dialog's start (time = first word's start for SENTENCE_START, else last word's end).
// Synthesis: espeak-ng speaks the text in a voice picked by font_name (speed_level scales its speed), ffmpeg makes it
// sample_rate PCM, or MP3 when encode_type is mp3, streamed through onTtsDataCallback between TTS_EVENT_START and
// TTS_EVENT_END (TTS_EVENT_CANCEL after cancelTts, TTS_EVENT_ERROR if a tool fails).
// initialize and tts_initialize check the ticket: it needs an app_key and a token that the stand-in backend issued
// (standin.StandInBackend.isNlsToken, asked in this process as the real SDK asks its gateway), and the workspace it
// names must exist (CommonUtils.copyAssetsData makes it).
package com.alibaba.idst.nui;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeNui {
    static final int SUCCESS = 0;
    static final int ERROR_PARAMS = 240011;
    static final int ERROR_NOT_INITIALIZED = 240012;
    static final int ERROR_RECOGNIZER = 240013;
    static final int ERROR_TOKEN = 240070;
    static final int ERROR_TTS_TOKEN = 144003;
    static final int ERROR_TTS_SYNTHESIS = 144100;

    private volatile INativeNuiCallback nuiCallback;
    private volatile boolean intermediateResult;
    private volatile Dialog dialog;

    private volatile INativeTtsCallback ttsCallback;
    private final Map<String, String> ttsParams = new ConcurrentHashMap<>();
    private volatile Synthesis synthesis;

    public NativeNui() {
    }

    public NativeNui(Constants.ModeType mode) {
    }

    public int initialize(INativeNuiCallback callback, String parameters, Constants.LogLevel level, boolean saveLog) {
        int ret = checkTicket(parameters, ERROR_TOKEN);
        if (ret == SUCCESS) nuiCallback = callback;
        return ret;
    }

    /** Reads nls_config.enable_intermediate_result. */
    public int setParams(String parameters) {
        if (nuiCallback == null) return ERROR_NOT_INITIALIZED;
        try {
            JSONObject config = new JSONObject(parameters).optJSONObject("nls_config");
            intermediateResult = config != null && config.optBoolean("enable_intermediate_result");
            return SUCCESS;
        } catch (JSONException e) {
            return ERROR_PARAMS;
        }
    }

    public int startDialog(Constants.VadMode vadMode, String dialogParameters) {
        INativeNuiCallback callback = nuiCallback;
        if (callback == null) return ERROR_NOT_INITIALIZED;
        stopDialog();
        try {
            dialog = new Dialog(callback);
            return SUCCESS;
        } catch (IOException e) {
            return ERROR_RECOGNIZER;
        }
    }

    /** Stops pulling audio; what was pulled is still recognised and reported. */
    public int stopDialog() {
        Dialog current = dialog;
        dialog = null;
        if (current != null) current.stopping = true;
        return SUCCESS;
    }

    public int release() {
        Dialog current = dialog;
        stopDialog();
        if (current != null) current.process.destroy();
        nuiCallback = null;
        return SUCCESS;
    }

    public int tts_initialize(INativeTtsCallback callback, String ticket, Constants.LogLevel level, boolean saveLog) {
        int ret = checkTicket(ticket, ERROR_TTS_TOKEN);
        if (ret == SUCCESS) ttsCallback = callback;
        return ret;
    }

    /** Keys used: font_name, sample_rate, speed_level, encode_type ("mp3", else PCM). */
    public int setparamTts(String key, String value) {
        ttsParams.put(key, value);
        return SUCCESS;
    }

    public int startTts(String priority, String taskId, String text) {
        INativeTtsCallback callback = ttsCallback;
        if (callback == null) return ERROR_NOT_INITIALIZED;
        Synthesis current = new Synthesis(callback, taskId, text, new ConcurrentHashMap<>(ttsParams));
        synthesis = current;
        current.start();
        return SUCCESS;
    }

    public int cancelTts(String taskId) {
        Synthesis current = synthesis;
        if (current != null) current.cancel();
        return SUCCESS;
    }

    public int tts_release() {
        cancelTts("");
        ttsCallback = null;
        return SUCCESS;
    }

    private static int checkTicket(String ticket, int tokenError) {
        try {
            JSONObject json = new JSONObject(ticket);
            if (json.optString("app_key").isEmpty() || !issuedToken(json.optString("token"))) return tokenError;
            if (json.has("workspace") && !new File(json.getString("workspace")).isDirectory()) return ERROR_PARAMS;
            return SUCCESS;
        } catch (JSONException e) {
            return ERROR_PARAMS;
        }
    }

    private static boolean issuedToken(String token) {
        try {
            return (Boolean) Class.forName("standin.StandInBackend").getMethod("isNlsToken", String.class).invoke(null, token);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** One recognition: a feeding thread pulls audio into pocketsphinx, a reading thread reports what it hears. */
    private final class Dialog {
        final INativeNuiCallback callback;
        final Process process;
        volatile boolean stopping;

        Dialog(INativeNuiCallback callback) throws IOException {
            this.callback = callback;
            process = new ProcessBuilder("pocketsphinx_continuous", "-infile", "/dev/stdin", "-time", "yes", "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            new Thread(this::feed, "nui-audio").start();
            new Thread(this::read, "nui-asr").start();
        }

        private void feed() {
            byte[] buffer = new byte[3200];
            try (OutputStream out = process.getOutputStream()) {
                while (!stopping) {
                    int n = callback.onNuiNeedAudioData(buffer, buffer.length);
                    if (n > 0) out.write(buffer, 0, n); else Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                process.destroy();
            }
        }

        /** pocketsphinx prints each utterance's text, then one "word start end probability" line per word up to </s>. */
        private void read() {
            int index = 0;
            long lastTime = 0;
            List<JSONObject> words = new ArrayList<>();
            StringBuilder all = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] f = line.trim().split(" ");
                    if (f.length != 4 || !f[1].matches("[0-9.]+")) {
                        words.clear();
                    } else if (f[0].equals("</s>")) {
                        if (!words.isEmpty()) {
                            utterance(++index, words);
                            lastTime = words.get(words.size() - 1).getLong("endTime");
                            all.append(all.length() > 0 ? " " : "").append(text(words, words.size()));
                        }
                        words.clear();
                    } else if (!f[0].startsWith("<") && !f[0].startsWith("[")) {
                        words.add(new JSONObject().put("text", f[0].replaceAll("\\(\\d+\\)$", ""))
                                .put("startTime", Math.round(Double.parseDouble(f[1]) * 1000))
                                .put("endTime", Math.round(Double.parseDouble(f[2]) * 1000)));
                    }
                }
                event(Constants.NuiEvent.EVENT_ASR_RESULT, index, all.toString(), lastTime, new ArrayList<>());
            } catch (IOException | JSONException e) {
                callback.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_ERROR, ERROR_RECOGNIZER, 0, null, new AsrResult(String.valueOf(e)));
            }
        }

        private void utterance(int index, List<JSONObject> words) throws JSONException {
            event(Constants.NuiEvent.EVENT_SENTENCE_START, index, "", words.get(0).getLong("startTime"), new ArrayList<>());
            for (int n = 1; intermediateResult && n < words.size(); n++) {
                event(Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT, index, text(words, n), words.get(n - 1).getLong("endTime"), words.subList(0, n));
            }
            event(Constants.NuiEvent.EVENT_SENTENCE_END, index, text(words, words.size()), words.get(words.size() - 1).getLong("endTime"), words);
        }

        private String text(List<JSONObject> words, int count) {
            StringBuilder text = new StringBuilder();
            for (JSONObject word : words.subList(0, count)) text.append(text.length() > 0 ? " " : "").append(word.optString("text"));
            return text.toString();
        }

        private void event(Constants.NuiEvent event, int index, String result, long time, List<JSONObject> words) throws JSONException {
            JSONObject payload = new JSONObject().put("index", index).put("result", result).put("time", time)
                    .put("words", new JSONArray(words));
            String json = new JSONObject().put("header", new JSONObject().put("name", event.name()).put("status", 20000000))
                    .put("payload", payload).toString();
            callback.onNuiEventCallback(event, SUCCESS, 0, null, new AsrResult(json));
        }
    }

    /** One synthesis on its own thread: espeak-ng into a WAV file, ffmpeg from it to the requested format. */
    private static final class Synthesis extends Thread {
        final INativeTtsCallback callback;
        final String taskId;
        final String text;
        final Map<String, String> params;
        volatile boolean cancelled;
        volatile Process process;

        Synthesis(INativeTtsCallback callback, String taskId, String text, Map<String, String> params) {
            super("nui-tts");
            this.callback = callback;
            this.taskId = taskId;
            this.text = text;
            this.params = params;
        }

        void cancel() {
            cancelled = true;
            Process current = process;
            if (current != null) current.destroy();
        }

        @Override
        public void run() {
            callback.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_START, taskId, SUCCESS);
            File wav = null;
            int rc;
            try {
                wav = File.createTempFile("nui-tts", ".wav");
                float speed = Float.parseFloat(params.getOrDefault("speed_level", "1.0"));
                rc = run(text, "espeak-ng", "-v", voice(params.get("font_name"), text), "-s", String.valueOf(Math.round(175 * speed)),
                        "-w", wav.getAbsolutePath(), "--stdin");
                if (rc == 0 && !cancelled) {
                    boolean mp3 = "mp3".equalsIgnoreCase(params.get("encode_type"));
                    rc = run(null, "ffmpeg", "-v", "error", "-nostdin", "-i", wav.getAbsolutePath(), "-ac", "1",
                            "-ar", params.getOrDefault("sample_rate", "16000"), "-f", mp3 ? "mp3" : "s16le", "pipe:1");
                }
            } catch (IOException | InterruptedException | NumberFormatException e) {
                rc = -1;
            } finally {
                if (wav != null) wav.delete();
            }
            if (cancelled) {
                callback.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_CANCEL, taskId, SUCCESS);
            } else if (rc != 0) {
                callback.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_ERROR, taskId, ERROR_TTS_SYNTHESIS);
            } else {
                callback.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_END, taskId, SUCCESS);
            }
        }

        /** Runs a tool, writing input to it if given and streaming what it prints as TTS data. */
        private int run(String input, String... command) throws IOException, InterruptedException {
            Process current = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process = current;
            if (cancelled) current.destroy();
            try (OutputStream out = current.getOutputStream()) {
                if (input != null) out.write(input.getBytes(StandardCharsets.UTF_8));
            }
            byte[] buffer = new byte[3200];
            try (InputStream in = current.getInputStream()) {
                int n;
                while ((n = in.readNBytes(buffer, 0, buffer.length)) > 0) {
                    if (!cancelled) callback.onTtsDataCallback(taskId, n, Arrays.copyOf(buffer, n));
                }
            }
            return current.waitFor();
        }

        /** The text's language (Mandarin when it has Han characters, else US English) in one of eight voices, by font_name. */
        private static String voice(String fontName, String text) {
            String language = text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) ? "cmn" : "en-us";
            String[] variants = {"m1", "f1", "m3", "f2", "m4", "f3", "m7", "f4"};
            return fontName == null || fontName.isEmpty() ? language : language + "+" + variants[Math.floorMod(fontName.hashCode(), variants.length)];
        }
    }
}
