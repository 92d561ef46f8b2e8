// Stand-in for the glasses SDK's microphone-stream callback of the link.
package com.qualerix.cxr.link.callbacks;

public interface IAudioStreamCbk {
    void onAudioStreamStateChanged(boolean isStreaming);
    void onAudioReceived(byte[] audioData, int offset, int size);
    void onAudioError(int errorCode, String errorMessage);
}
