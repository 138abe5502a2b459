/*
 * Keeps one engine per application context in a static field. A new one is made when a different
 * application context asks, or after destroy clears the field. Most calls only record their
 * arguments in public fields, and setLocalViewConfig and muteLocalCamera drop their track
 * argument. joinChannel decides its result only from the app id, user id, channel and token being
 * non-empty. Every callback, from joinChannel or from the server-side methods, runs on the
 * caller's thread before the method returns. A remote user exists only from remoteUserOnline until
 * remoteUserOffline, leaveChannel or destroy.
 */
package com.alivc.rtc;

import android.content.Context;
import android.text.TextUtils;

import org.webrtc.sdk.SophonSurfaceView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alibaba RTC SDK: the engine drives no camera or microphone and reaches no
 * server. It keeps what the app sets, in public fields that the host reads, and answers the app's
 * queries from that. The server's side (remote users and bye) is played through the methods at the
 * end, which deliver the matching callbacks to the registered listeners.
 */
public class AliRtcEngine {

    /** Join result for auth info without an app id, user id, channel or token. */
    public static final int ERR_INVALID_AUTH_INFO = 0x01020201;

    private static AliRtcEngine instance;
    public static int h5CompatibleMode;

    private final Context context;
    public AliRtcEngineNotify engineNotify;
    public AliRtcEngineEventListener eventListener;
    public AliRtcOrientationMode orientationMode;
    public AliVideoCanvas localCanvas;
    public boolean previewing;
    public boolean autoPublish;
    public boolean autoSubscribe;
    public AliRTCSDK_Channel_Profile channelProfile;
    public AliRTCSDK_Client_Role clientRole;
    public AliRtcAuthInfo authInfo;
    public String userName;
    public boolean inCall;
    public boolean micMuted;
    public boolean cameraMuted;
    public boolean audioPublishConfig;
    public boolean cameraPublishConfig;
    public boolean screenPublishConfig;
    public boolean audioPublished;
    public boolean cameraPublished;
    public boolean screenPublished;
    public AliRtcCameraType cameraType = AliRtcCameraType.AliRtcCameraTypeFront;
    private final Map<String, AliRtcRemoteUserInfo> users = new HashMap<>();

    private AliRtcEngine(Context context) {
        this.context = context;
    }

    /** The one engine of the application. */
    public static synchronized AliRtcEngine getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new AliRtcEngine(application);
        }
        return instance;
    }

    public static void setH5CompatibleMode(int mode) {
        h5CompatibleMode = mode;
    }

    public void setRtcEngineNotify(AliRtcEngineNotify engineNotify) {
        this.engineNotify = engineNotify;
    }

    public void setRtcEngineEventListener(AliRtcEngineEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setDeviceOrientationMode(AliRtcOrientationMode orientationMode) {
        this.orientationMode = orientationMode;
    }

    public void setLocalViewConfig(AliVideoCanvas canvas, AliRtcVideoTrack track) {
        this.localCanvas = canvas;
    }

    public void startPreview() {
        previewing = true;
    }

    public void stopPreview() {
        previewing = false;
    }

    public void setAutoPublishSubscribe(boolean autoPublish, boolean autoSubscribe) {
        this.autoPublish = autoPublish;
        this.autoSubscribe = autoSubscribe;
    }

    public void setChannelProfile(AliRTCSDK_Channel_Profile channelProfile) {
        this.channelProfile = channelProfile;
    }

    public void setClientRole(AliRTCSDK_Client_Role clientRole) {
        this.clientRole = clientRole;
    }

    /** Answers through the event listener: 0 and a call when the auth info is complete. */
    public void joinChannel(AliRtcAuthInfo authInfo, String userName) {
        this.authInfo = authInfo;
        this.userName = userName;
        inCall = !TextUtils.isEmpty(authInfo.appid) && !TextUtils.isEmpty(authInfo.userId)
                && !TextUtils.isEmpty(authInfo.conferenceId) && !TextUtils.isEmpty(authInfo.token);
        if (eventListener != null) {
            eventListener.onJoinChannelResult(inCall ? 0 : ERR_INVALID_AUTH_INFO);
        }
    }

    public void leaveChannel() {
        inCall = false;
        users.clear();
    }

    /** Releases the engine, its preview and listeners; getInstance then makes a new one. */
    public void destroy() {
        leaveChannel();
        previewing = false;
        engineNotify = null;
        eventListener = null;
        synchronized (AliRtcEngine.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public boolean isInCall() {
        return inCall;
    }

    public AliRtcCameraType getCurrentCameraType() {
        return cameraType;
    }

    public void switchCamera() {
        cameraType = cameraType == AliRtcCameraType.AliRtcCameraTypeFront
                ? AliRtcCameraType.AliRtcCameraTypeBack : AliRtcCameraType.AliRtcCameraTypeFront;
    }

    public void muteLocalMic(boolean mute) {
        micMuted = mute;
    }

    public void muteLocalCamera(boolean mute, AliRtcVideoTrack track) {
        cameraMuted = mute;
    }

    public void configLocalAudioPublish(boolean enable) {
        audioPublishConfig = enable;
    }

    public void configLocalCameraPublish(boolean enable) {
        cameraPublishConfig = enable;
    }

    public void configLocalScreenPublish(boolean enable) {
        screenPublishConfig = enable;
    }

    /** Applies the publish configs. */
    public void publish() {
        audioPublished = audioPublishConfig;
        cameraPublished = cameraPublishConfig;
        screenPublished = screenPublishConfig;
    }

    public boolean isLocalAudioPublishEnabled() {
        return audioPublished;
    }

    public boolean isLocalCameraPublishEnabled() {
        return cameraPublished;
    }

    /** The remote user, or null for a user not in the channel. */
    public AliRtcRemoteUserInfo getUserInfo(String uid) {
        return users.get(uid);
    }

    public void setRemoteViewConfig(AliVideoCanvas canvas, String uid, AliRtcVideoTrack track) {
        AliRtcRemoteUserInfo user = users.get(uid);
        if (user == null) {
            return;
        }
        if (track == AliRtcVideoTrack.AliRtcVideoTrackScreen) {
            user.screenCanvas = canvas;
        } else {
            user.cameraCanvas = canvas;
        }
    }

    // The server's side.

    public void remoteUserOnline(String uid) {
        users.put(uid, new AliRtcRemoteUserInfo());
        if (engineNotify != null) {
            engineNotify.onRemoteUserOnLineNotify(uid);
        }
    }

    public void remoteUserPublish(String uid, AliRtcAudioTrack audioTrack, AliRtcVideoTrack videoTrack) {
        if (engineNotify != null) {
            engineNotify.onRemoteTrackAvailableNotify(uid, audioTrack, videoTrack);
        }
        if (autoSubscribe && eventListener != null) {
            eventListener.onSubscribeResult(uid, 0, videoTrack, audioTrack);
        }
    }

    public void remoteUserUnpublish(String uid) {
        if (engineNotify != null) {
            engineNotify.onRemoteUserUnPublish(this, uid);
        }
        if (autoSubscribe && eventListener != null) {
            eventListener.onUnsubscribeResult(0, uid);
        }
    }

    public void remoteUserOffline(String uid) {
        users.remove(uid);
        if (engineNotify != null) {
            engineNotify.onRemoteUserOffLineNotify(uid);
        }
    }

    public void bye(int code) {
        if (engineNotify != null) {
            engineNotify.onBye(code);
        }
    }

    public static class AliVideoCanvas {
        public SophonSurfaceView view;
        public AliRtcRenderMode renderMode;
    }

    public enum AliRtcVideoTrack {
        AliRtcVideoTrackNo(0),
        AliRtcVideoTrackCamera(1),
        AliRtcVideoTrackScreen(2),
        AliRtcVideoTrackBoth(3);

        private final int value;

        AliRtcVideoTrack(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AliRtcAudioTrack {
        AliRtcAudioTrackNo(0),
        AliRtcAudioTrackMic(1);

        private final int value;

        AliRtcAudioTrack(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AliRtcRenderMode {
        AliRtcRenderModeAuto(0),
        AliRtcRenderModeStretch(1),
        AliRtcRenderModeFill(2),
        AliRtcRenderModeCrop(3);

        private final int value;

        AliRtcRenderMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AliRtcCameraType {
        AliRtcCameraTypeBack(0),
        AliRtcCameraTypeFront(1);

        private final int cameraType;

        AliRtcCameraType(int cameraType) {
            this.cameraType = cameraType;
        }

        public int getCameraType() {
            return cameraType;
        }
    }

    public enum AliRTCSDK_Client_Role {
        AliRTCSDK_Interactive(1),
        AliRTCSDK_live(2);

        private final int value;

        AliRTCSDK_Client_Role(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AliRTCSDK_Channel_Profile {
        AliRTCSDK_Communication(0),
        AliRTCSDK_Interactive_live(1);

        private final int value;

        AliRTCSDK_Channel_Profile(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AliRtcOrientationMode {
        AliRtcOrientationModeLandscapeLeft
    }
}
