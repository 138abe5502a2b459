package com.alivc.rtc;

/**
 * Stand-in for the Alibaba RTC SDK: the engine's event callbacks, empty until overridden.
 */
public class AliRtcEngineEventListener {

    public void onJoinChannelResult(int result) {
    }

    public void onSubscribeResult(String uid, int result, AliRtcEngine.AliRtcVideoTrack videoTrack, AliRtcEngine.AliRtcAudioTrack audioTrack) {
    }

    public void onUnsubscribeResult(int result, String uid) {
    }

    public void onOccurError(int error) {
    }
}
