/*
 * Receives engine notifications about remote users and passes the relevant ones on. Online,
 * offline, unpublish and track-available events are forwarded only when the user id equals the one
 * set through setOnTeacherRemoteId. Each is posted to the main looper, where the RTCRemoteListener
 * is called if it is not null. onBye is not filtered and always posts an exit-channel call. Every
 * handler also logs the user id or code.
 */
package com.tortatra.zmftl.ictest.rtc;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngineNotify;

public class RTCNotify extends AliRtcEngineNotify {

    private static final String TAG = "RtcComponentLayout_Impl";
    private final RTCRemoteListener onListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * While this is null or empty, every per-user notification is ignored.
     */
    private String onTeacherRemoteId;

    public RTCNotify(RTCRemoteListener listener) {
        this.onListener = listener;
    }

    @Override
    public void onRemoteUserUnPublish(AliRtcEngine aliRtcEngine, final String userId) {
        super.onRemoteUserUnPublish(aliRtcEngine,userId);
        // Here the stored id is not checked for emptiness. A null id still fails the equals test,
        // so nothing is posted.
        if (!TextUtils.isEmpty(userId) && userId.equals(onTeacherRemoteId) ) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onListener != null) {
                        // An unpublished user is removed just like one going offline.
                        onListener.removeRemoteUser(userId);
                    }
                }
            });
        }
        Log.d(TAG,"onRemoteUserUnPublish: " + userId);
    }

    @Override
    public void onRemoteUserOnLineNotify(final String uid) {
        super.onRemoteUserOnLineNotify(uid);
        // The stored id must be set, and the incoming uid must be non-empty and equal to it.
        if (!TextUtils.isEmpty(onTeacherRemoteId) && !TextUtils.isEmpty(uid) && uid.equals(onTeacherRemoteId)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onListener != null) {
                        onListener.addRemoteUser(uid);
                    }
                }
            });
        }
        Log.d(TAG,"onRemoteUserOnLineNotify: " + uid);
    }

    @Override
    public void onRemoteUserOffLineNotify(final String uid) {
        // Uses the same filter as the online handler, but removes the user instead of adding them.
        super.onRemoteUserOffLineNotify(uid);
        if (!TextUtils.isEmpty(onTeacherRemoteId) && !TextUtils.isEmpty(uid)  && uid.equals(onTeacherRemoteId)
        ) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onListener != null) {
                        onListener.removeRemoteUser(uid);
                    }
                }
            });
        }
        Log.d(TAG,"onRemoteUserOffLineNotify: " + uid);
    }

    @Override
    public void onRemoteTrackAvailableNotify(final String uid, final AliRtcEngine.AliRtcAudioTrack audioTrack, final AliRtcEngine.AliRtcVideoTrack videoTrack) {
        super.onRemoteTrackAvailableNotify(uid, audioTrack, videoTrack);

        // Passes the new audio and video track state of the tracked user to the listener.
        if (!TextUtils.isEmpty(onTeacherRemoteId) && !TextUtils.isEmpty(uid)  && uid.equals(onTeacherRemoteId) )  {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onListener != null) {
                        onListener.updateRemoteDisplay(uid,audioTrack, videoTrack);
                    }
                }
            });
        }
        Log.d(TAG,"onRemoteTrackAvailableNotify ==>  uid " + uid + " audio " + audioTrack.getValue() + "  && video "  + videoTrack.getValue());
    }

    /**
     * Posts an exit for any bye code, whatever user is tracked.
     */
    @Override
    public void onBye(int code) {
        super.onBye(code);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is checked when the posted task runs, not when the event arrives.
                if ( onListener != null ) {
                    onListener.onExitChannel();
                }
            }
        });
        Log.d(TAG,"onBye: " + code);
    }

    /**
     * Sets the one remote user that the per-user notifications are filtered on.
     */
    public void setOnTeacherRemoteId(String id) {
        this.onTeacherRemoteId = id;
     }
}
