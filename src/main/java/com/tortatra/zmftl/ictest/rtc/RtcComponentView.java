/*
 * Provides a uni-app native component whose host view is a surface showing the local camera
 * preview of an AliRtcEngine, with JS-callable methods to join and leave a channel, query call
 * state, switch camera and mute the mic or camera. The engine is created lazily by initRtcEngine
 * from several entry points and shared through the mEngine field. onExitChannel clears that field,
 * so the next entry point calls getInstance again and reattaches the listeners. Preview starts in
 * initComponentHostView when permissions are already granted, or later in
 * onRequestPermissionsResult. A join result reaches JS through the callback that onJoinChannel
 * stores and the event listener invokes.
 */
package com.tortatra.zmftl.ictest.rtc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.alivc.rtc.AliRtcAuthInfo;
import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngineEventListener;
import com.alivc.rtc.AliRtcEngineNotify;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.webrtc.sdk.SophonSurfaceView;

public class RtcComponentView extends UniComponent<SophonSurfaceView> {
    private static final String TAG = "RtcComponent_Impl";
    /**
     * Set once when the host view is built; onRequestPermissionsResult reuses it to bind the
     * preview after permissions arrive, and does nothing while it is still null.
     */
    private SophonSurfaceView mLocalView;
    /**
     * Null until initRtcEngine runs and again after onExitChannel, which is why almost every
     * method checks it before use.
     */
    private AliRtcEngine mEngine;
    /**
     * The whole array is requested whenever any checked permission is missing, but only the first
     * three entries gate starting the preview.
     */
    private static final String[] REQUESTED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_PRIVILEGED,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Holds the callback from the latest onJoinChannel; each new join replaces it, and the
     * listener invokes whichever one is current when the result arrives.
     */
    private UniJSCallback callback;

    public RtcComponentView(UniSDKInstance instance, AbsVContainer parent, int componentType, AbsComponentData basicComponentData) {
        super(instance, parent, componentType, basicComponentData);
    }

    public RtcComponentView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        this(instance, parent, 0, basicComponentData);

    }

    /**
     * Registered on every engine reference that initRtcEngine creates. A join result that arrives
     * before any onJoinChannel call is only logged because the callback is still null.
     */
    private final AliRtcEngineEventListener mEventListener = new AliRtcEngineEventListener() {
        /**
         * 加入房间结果回调
         * @param result 加入房间结果
         */
        @Override
        public void onJoinChannelResult(int result) {
            Log.d(TAG, "onJoinChannelResult: " + result);
            if (callback != null) {
                callback.invoke(result);
            }
        }

        @Override
        public void onOccurError(int error) {
            Log.d(TAG, "onOccurError: " + error);
        }
    };


    @Override
    protected SophonSurfaceView initComponentHostView(@NonNull Context context) {
        SophonSurfaceView surfaceView = new SophonSurfaceView(context);

        /**
         * 开启H5兼容模式
         */
        AliRtcEngine.setH5CompatibleMode(1);

        mLocalView = surfaceView;


        // A translucent format, with the surface kept out of the overlay and top Z layers, lets it
        // sit beneath the page's other views.
        surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        surfaceView.setZOrderMediaOverlay(false);
        surfaceView.setZOrderOnTop(false);


        // The && chain stops at the first missing permission, so at most one request dialog is
        // raised per call. When the chain fails, the preview is left for
        // onRequestPermissionsResult to start.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], 2, context) && checkSelfPermission(REQUESTED_PERMISSIONS[1], 2, context) && checkSelfPermission(REQUESTED_PERMISSIONS[2], 2, context)) {
            initRtcEngine(context);
            AliRtcEngine.AliVideoCanvas localView = new AliRtcEngine.AliVideoCanvas();
            localView.view = surfaceView;
            localView.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto;
            if(mEngine!= null) {
                mEngine.setLocalViewConfig(localView, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
            }
            startPreview();
        }
        Log.d(TAG, "initComponentHostView: ");

        return surfaceView;
    }

    @UniJSMethod
    public void onJoinChannel(JSONObject param, UniJSCallback callback) {
        // A null param returns silently without a toast and without storing the callback, so that
        // callback never fires.
        if(param == null) {
            return;
        }
        try {
            // 获取鉴权信息
            JSONObject userInfo = param.getJSONObject("userInfo");
            // A missing userInfo is thrown into the catch below, so JS sees a toast with this
            // message and the stored callback is not replaced.
            if(userInfo == null) {
                throw new RuntimeException("鉴权信息不完整，请检查");
            }
            this.callback = callback;
            AliRtcAuthInfo authInfo = new AliRtcAuthInfo();
            authInfo.setGslb(new String[]{"https://rgslb.rtc.aliyuncs.com"});
            authInfo.setAppid(userInfo.getString("appid"));
            authInfo.setUserId(userInfo.getString("userid"));
            authInfo.setTimestamp(userInfo.getLong("timestamp"));
            authInfo.setConferenceId(userInfo.getString("channelId"));
            authInfo.setNonce(userInfo.getString("nonce"));
            authInfo.setToken(userInfo.getString("token"));

            // Ensures an engine exists even if the host view skipped creation for lack of
            // permissions or onExitChannel cleared it.
            initRtcEngine( getContext());

            mEngine.setAutoPublishSubscribe(true, true);
            // 根据频道属性加入频道
            int channelIntValue = param.getIntValue("channelProfile");
            // 未匹配时默认为通信模式
            AliRtcEngine.AliRTCSDK_Channel_Profile channelProfile = AliRtcEngine.AliRTCSDK_Channel_Profile.AliRTCSDK_Communication;
            // Matches on the SDK's numeric value; an unmatched value keeps the communication
            // default, and a missing key reads as 0.
            for(AliRtcEngine.AliRTCSDK_Channel_Profile profile: AliRtcEngine.AliRTCSDK_Channel_Profile.values()) {
                if(channelIntValue == profile.getValue()) {
                    channelProfile = profile;
                    break;
                }
            }
            // 根据clientRole设置角色，未匹配时默认为AliRTCSDK_live
            int clientRoleIntValue = param.getIntValue("clientRole");

            // Example: clientRole 2 selects the role whose getValue() is 2. A value matching no
            // role, or a missing key read as 0 that matches none, keeps AliRTCSDK_live.
            AliRtcEngine.AliRTCSDK_Client_Role clientRole = AliRtcEngine.AliRTCSDK_Client_Role.AliRTCSDK_live;
            for(AliRtcEngine.AliRTCSDK_Client_Role role: AliRtcEngine.AliRTCSDK_Client_Role.values()) {
                if(clientRoleIntValue == role.getValue()) {
                    clientRole = role;
                    break;
                }
            }
            // Profile and role are applied before joinChannel so the join uses them.
            mEngine.setChannelProfile(channelProfile);
            mEngine.setClientRole(clientRole);
            // 加入房间
            mEngine.joinChannel(authInfo, param.getString("username"));

        } catch (Exception e) {
            e.printStackTrace();
            showToast(e.getMessage());
        }
    }

    /**
     * 条件同步方法
     * @return result:
     * 1: 正在通话中
     * 0: 未在通话中
     */
    @UniJSMethod
    public JSONObject isCall() {
        // Returns {"result":1} while in a call and {"result":0} otherwise. It returns an empty
        // object only if engine creation left mEngine null.
        JSONObject result = new JSONObject();
        // Calling this before any join creates the engine as a side effect, with listeners
        // attached.
        if(mEngine == null) {
            initRtcEngine(getContext());
        }
        if(mEngine!= null) {
            // 判断是否在通话中
            result.put("result", mEngine.isInCall()? 1: 0);
            Log.d(TAG, "isCall: " + mEngine.isInCall());
        }

        return result;
    }

    /**
     * 退出频道
     */
    @UniJSMethod
    public void onExitChannel() {
        if(mEngine!= null) {
            mEngine.leaveChannel();
            // The reference is dropped but not destroyed here; onActivityDestroy handles
            // destruction.
            mEngine = null;
        }
    }

    @UniJSMethod
    public void onSwitchCamera(int cameraType, UniJSCallback callback) {
        if(mLocalView!= null && mEngine!= null) {
            // Switches only when the requested type differs from the current one. Example:
            // requesting the type already active leaves the camera alone, and the callback reports
            // that same type.
            if(cameraType != mEngine.getCurrentCameraType().getCameraType()) {
                mEngine.switchCamera();
            }
        }
        // The callback still runs when mLocalView is null, reporting the unchanged current type.
        if(mEngine!= null && callback!= null) {
            callback.invoke(mEngine.getCurrentCameraType().getCameraType());
        }
    }

    /**
     *  开始发布语音流
     */
    @UniJSMethod
    public void onAudioPublish() {
        if(mEngine!= null) {
            // 开启Mic发布
            mEngine.muteLocalMic(false);
        }
    }

    /**
     * 关闭语音流发布
     */
    @UniJSMethod
    public void onAudioPublishOff() {
        if(mEngine!= null) {
            // 关闭Mic发布
            mEngine.muteLocalMic(true);
        }
    }

    /**
     * 开启摄像头发布
     */
    @UniJSMethod
    public void onVideoPublish() {
        if(mEngine!= null) {
            // 开启主路摄像头流发布
            mEngine.muteLocalCamera(false, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        }
    }

    /**
     * 关闭摄像头发布
     */
    @UniJSMethod
    public void onVideoPublishOff() {
        if(mEngine!= null) {
            // 关闭主路摄像头流发布
            mEngine.muteLocalCamera(true, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        }
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        Log.d(TAG, "onActivityCreate: ");
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Captured before onExitChannel nulls mEngine, so the engine can still be destroyed
        // afterward.
        AliRtcEngine engine = mEngine;
        // Leaves the channel and drops the engine reference when the host activity is destroyed,
        // then releases the engine with its preview and listeners.
        onExitChannel();
        if(engine!= null) {
            engine.destroy();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rechecks only the three preview permissions, using the non-requesting overload, so a
        // refusal here does not raise the dialog again.
        String[] permissionList = {Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO};

        // 摄像头、蓝牙和录音权限均已授予时才开启本地预览
        if(checkSelfPermission(permissionList[0], getContext()) && checkSelfPermission(permissionList[1], getContext()) && checkSelfPermission(permissionList[2], getContext())) {
            if(mLocalView== null) {
                return;
            }
            initRtcEngine( getContext());
            AliRtcEngine.AliVideoCanvas localView = new AliRtcEngine.AliVideoCanvas();
            localView.view = mLocalView;
            localView.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto;
            if(mEngine!= null) {
                mEngine.setLocalViewConfig(localView, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
            }
            startPreview();
        }
    }


    /**
     * 创建RtcEngine
     * @param context
     */
    private void initRtcEngine(Context context) {
        // Idempotent while mEngine is set, so repeated calls from the different entry points do
        // not register listeners twice on the same reference.
        if (mEngine == null) {
            mEngine = AliRtcEngine.getInstance(context);
            /**
             * 设置屏幕旋转模式LandscapeLeft
             */
            mEngine.setDeviceOrientationMode(AliRtcEngine.AliRtcOrientationMode.AliRtcOrientationModeLandscapeLeft);
            mEngine.setRtcEngineEventListener(mEventListener);
            mEngine.setRtcEngineNotify(mEngineNotify);
        }
    }


    /**
     * 开启本地预览
     */
    private void startPreview() {
        if (mEngine != null) {
            try {
                mEngine.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * AliRtcEngineNotify回调，此处均未处理
     */
    private final AliRtcEngineNotify mEngineNotify = new AliRtcEngineNotify() {

        /**
         * 远端用户音视频流状态变化
         * @param uid 用户id
         * @param audioTrack 远端用户音频流
         * @param videoTrack 远端用户视频流
         */
        @Override
        public void onRemoteTrackAvailableNotify(String uid, AliRtcEngine.AliRtcAudioTrack audioTrack, AliRtcEngine.AliRtcVideoTrack videoTrack) {

        }

        // 当有用户加入当前频道时，该回调被触发。
        @Override
        public void onRemoteUserOnLineNotify(String s) {

        }

        // 当有用户离开当前频道时，该回调被触发。
        @Override
        public void onRemoteUserOffLineNotify(String s) {

        }
    };


    /**
     * 检查权限，未授予时请求全部所需权限
     */
    private boolean checkSelfPermission(String permission, int requestCode, Context context) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            // Assumes the context is an Activity; the cast throws ClassCastException otherwise.
            // The requestCode arrives later in onRequestPermissionsResult.
            Activity activity = (Activity) context;
            ActivityCompat.requestPermissions(activity, REQUESTED_PERMISSIONS, requestCode);
            return false;
        }
        return true;
    }

    /**
     * Only reports the grant state and never asks the user, unlike the three-argument overload.
     */
    private boolean checkSelfPermission(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the application context so the toast does not hold the component's context.
     */
    private void showToast(String message) {
        Toast.makeText(getContext().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
