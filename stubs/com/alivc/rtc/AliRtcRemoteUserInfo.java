package com.alivc.rtc;

/**
 * Stand-in for the Alibaba RTC SDK: a remote user in the channel, with the canvases last set for
 * that user.
 */
public class AliRtcRemoteUserInfo {

    AliRtcEngine.AliVideoCanvas cameraCanvas;
    AliRtcEngine.AliVideoCanvas screenCanvas;

    public AliRtcEngine.AliVideoCanvas getCameraCanvas() {
        return cameraCanvas;
    }

    public AliRtcEngine.AliVideoCanvas getScreenCanvas() {
        return screenCanvas;
    }
}
