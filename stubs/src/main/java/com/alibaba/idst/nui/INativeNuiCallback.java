// Stand-in for the Alibaba Cloud NUI speech SDK's INativeNuiCallback (com.alibaba.idst.nui).
package com.alibaba.idst.nui;

public interface INativeNuiCallback {
    void onNuiEventCallback(Constants.NuiEvent event, int resultCode, int arg2, KwsResult kwsResult, AsrResult asrResult);

    int onNuiNeedAudioData(byte[] buffer, int length);

    void onNuiAudioStateChanged(Constants.AudioState state);

    void onNuiAudioRMSChanged(float rms);

    void onNuiVprEventCallback(Constants.NuiVprEvent event);

    void onNuiLogTrackCallback(Constants.LogLevel level, String log);

    default void onNuiAssistEventCallback(Constants.NuiEvent event, String taskId, int resultCode, byte[] data) {
    }
}
