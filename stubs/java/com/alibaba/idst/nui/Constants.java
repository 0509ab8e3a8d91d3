// Stand-in for the Aliyun NUI speech SDK's Constants (com.alibaba.idst.nui): the enums its callers name.
package com.alibaba.idst.nui;

public class Constants {
    public enum NuiEvent {
        EVENT_SENTENCE_START, EVENT_ASR_PARTIAL_RESULT, EVENT_SENTENCE_END, EVENT_ASR_RESULT, EVENT_ASR_ERROR
    }

    public enum AudioState { STATE_OPEN, STATE_CLOSE }

    public enum NuiVprEvent { }

    public enum LogLevel { LOG_LEVEL_VERBOSE }

    public enum VadMode { TYPE_P2T }

    public enum ModeType { MODE_TTS }
}
