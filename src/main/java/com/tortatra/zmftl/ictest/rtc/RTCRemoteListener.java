/*
 * Callbacks, called on the main looper, for one remote user going online, offline, changing
 * tracks, or the channel ending.
 */
package com.tortatra.zmftl.ictest.rtc;

import com.alivc.rtc.AliRtcEngine;

public interface RTCRemoteListener {
    void addRemoteUser(String userId);
    void removeRemoteUser(String userId);
    void updateRemoteDisplay(String userId, AliRtcEngine.AliRtcAudioTrack audioTrack , AliRtcEngine.AliRtcVideoTrack videoTrack);
    void onExitChannel();
}
