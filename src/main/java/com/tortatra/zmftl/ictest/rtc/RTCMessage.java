/*
 * Relays RTC engine callbacks to the rest of the app. The join result goes to a uni-app JS
 * callback. Subscribe and unsubscribe results go to an RTCRemoteListener, but only for the single
 * remote user id set through setOnTeacherRemoteId. Display updates are posted to the main thread
 * through a shared Handler.
 */
package com.tortatra.zmftl.ictest.rtc;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngineEventListener;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class RTCMessage extends AliRtcEngineEventListener {


    private final RTCRemoteListener onListener;
    private  UniJSCallback onJoinResultListener = null;
    private static final String TAG = "RtcComponentLayout_Impl";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until setOnTeacherRemoteId is called. Until then, every subscribe and unsubscribe
     * callback is ignored, because equals(null) is false.
     */
    private String onTeacherRemoteId;


    public RTCMessage(RTCRemoteListener onListener) {
        this.onListener = onListener;
    }

    public void setOnJoinResultListener(UniJSCallback listener){
        onJoinResultListener = listener;
    }
    @Override
    public void onJoinChannelResult(int result) {  //加入频道回调
        super.onJoinChannelResult(result);
        if(onJoinResultListener != null) {
            // invokeAndKeepAlive keeps the JS callback usable, so later join results can reach it
            // too.
            onJoinResultListener.invokeAndKeepAlive(result);
        }
        Log.d(TAG, "onJoinChannelResult: " + result);
    }

    @Override
    public void onSubscribeResult(final String uid, int result, final AliRtcEngine.AliRtcVideoTrack vt, final AliRtcEngine.AliRtcAudioTrack at) {
        super.onSubscribeResult(uid, result, vt, at);
        // Callbacks for any other user are dropped, so only one remote stream drives the display.
        if (TextUtils.isEmpty(uid) || !uid.equals(onTeacherRemoteId)) {
            return;
        }

        // A non-zero result leaves the display unchanged.
        if (result != 0) {
            return;
        }

        if ( onListener != null ) {
            // Posting to the main looper means updateRemoteDisplay always runs on the UI thread,
            // whatever thread delivered this callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onListener.updateRemoteDisplay(uid, at, vt);
                }
            });
        }
    }

    @Override
    public void onUnsubscribeResult(int result, final String userId) {
        super.onUnsubscribeResult(result, userId);
        if (TextUtils.isEmpty(userId) || !userId.equals(onTeacherRemoteId) ) {
            return;
        }

        if (onListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Passing the No variants for both tracks tells the listener the user now has
                    // no audio or video.
                    onListener.updateRemoteDisplay(userId, AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackNo, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackNo);
                }
            });
        }
    }

    @Override
    public void onOccurError(int errCode) {
        super.onOccurError(errCode);
    }

    public void setOnTeacherRemoteId(String id) {
        this.onTeacherRemoteId = id;
    }
}
