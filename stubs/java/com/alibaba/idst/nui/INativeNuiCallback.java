// Stand-in for the Aliyun NUI speech SDK's INativeNuiCallback (com.alibaba.idst.nui): recognition events and audio pull.
package com.alibaba.idst.nui;

public interface INativeNuiCallback {
    void onNuiEventCallback(Constants.NuiEvent event, int resultCode, int arg2, KwsResult kwsResult, AsrResult asrResult);

    /** Fills up to len bytes of 16 kHz mono 16-bit PCM into buffer; returns how many it gave. */
    int onNuiNeedAudioData(byte[] buffer, int len);

    void onNuiAudioStateChanged(Constants.AudioState state);

    void onNuiAudioRMSChanged(float rms);

    void onNuiVprEventCallback(Constants.NuiVprEvent event);
}
