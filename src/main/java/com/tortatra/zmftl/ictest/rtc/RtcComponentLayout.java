/*
 * Hosts a real-time audio/video session inside a page component, with a FrameLayout as its host
 * view that shows either the local camera preview or one remote user's video. Creating the host
 * view checks the permission group and either starts binding, which gets the shared engine,
 * attaches the listener objects and starts preview, or asks the activity and binds later from the
 * permission result. The page then calls setConfig, onJoinChannel and the publish toggles. The
 * engine listeners call back into addRemoteUser, removeRemoteUser and updateRemoteDisplay, which
 * swap the host view's content. onExitChannel and onActivityDestroy release it.
 */
package com.tortatra.zmftl.ictest.rtc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.alivc.rtc.AliRtcAuthInfo;
import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcRemoteUserInfo;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.webrtc.sdk.SophonSurfaceView;

/**
 * Exposes page-callable methods through UniJSMethod and receives engine-driven callbacks through
 * RTCRemoteListener; both sides share mEngine, parent and the audio/video flags.
 */
public class RtcComponentLayout extends UniComponent<FrameLayout> implements RTCRemoteListener {

    public static final String TAG = "RtcComponentLayout_Impl";
    /**
     * Treated as one group: binding starts only when every entry is granted, and a single denied
     * entry triggers a request for the whole array.
     */
    private static final String[] REQUESTED_PERMISSIONS = {  //权限申请
            Manifest.permission.CAMERA, //摄像头
            Manifest.permission.BLUETOOTH,
            Manifest.permission.RECORD_AUDIO, //录音
            Manifest.permission.MODIFY_AUDIO_SETTINGS, //音频输出
            Manifest.permission.WRITE_EXTERNAL_STORAGE //写入存储
    };
    /**
     * Matched in onRequestPermissionsResult so that results for other requests from the same
     * activity are ignored.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 563;

    /** 阿里RTC引擎 */
    private AliRtcEngine mEngine;
    /** 本地预览视图 */
    private SophonSurfaceView mLocalView;

    private FrameLayout parent; //父容器
    /**
     * Both listener objects receive this component so they can call back into it. They are
     * attached to the engine in initRTCEngine and get the teacher id through onRoomTeacherId.
     */
    private final RTCNotify onNotifyListener = new RTCNotify(this);
    private final RTCMessage onEventListener = new RTCMessage(this);
    /**
     * Set before binding starts on either path, the posted one at creation or the
     * permission-result one, so onViewBinding is not started twice by them.
     */
    private boolean binding = false; //是否绑定
    /**
     * Gates removeRemoteUser and updateRemoteDisplay: for any other role those callbacks return at
     * once and the local preview stays.
     */
    private boolean isRemoteRole = false; //连接角色是否是远程角色(AliRtcEngine.AliRTCSDK_Client_Role.AliRTCSDK_Interactive)

    /**
     * isAudio and isVideo hold the page's last publish choice, changed even while no engine
     * exists, and replayed whenever a remote user or stream appears.
     */
    private boolean isAudio = true;
    private boolean isVideo = true;
    /**
     * Read only by getRenderModeConfig, so it affects the local preview only if set before binding
     * and remote canvases only if set before they are created.
     */
    private JSONObject config = null; //参数
    private JSONObject join = null; //用于加入频道通知参数
    private UniJSCallback onJoinResultListener = null; //接口回调

    public RtcComponentLayout(UniSDKInstance instance, AbsVContainer parent, int index, AbsComponentData absComponentData) {
        super(instance, parent, index, absComponentData);
    }

    public RtcComponentLayout(UniSDKInstance instance, AbsVContainer parent, AbsComponentData absComponentData) {
        super(instance, parent, absComponentData);
    }

    @Override
    protected FrameLayout initComponentHostView(@NonNull Context context) {
        // Set statically on every host view creation, before initRTCEngine obtains the engine
        // instance.
        AliRtcEngine.setH5CompatibleMode(1);

        parent = new FrameLayout(context);
        if (checkGroupPermission(context, REQUESTED_PERMISSIONS)) {
            if (!binding) {
                binding = true;
                // Posting runs binding from the view's message queue after this method has
                // returned the host view, rather than during component creation.
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        onViewBinding();
                    }
                });
            }
        } else if (context instanceof Activity) {
            Activity activity = (Activity) context;
            //进行权限申请，结果由onRequestPermissionsResult监听
            ActivityCompat.requestPermissions(activity, REQUESTED_PERMISSIONS, REQUEST_PERMISSIONS_CODE);
        }
        return parent;
    }

    /**
     * 视图绑定
     */
    public void onViewBinding() {
        // The engine is set up before the preview because initLocalViewPreview binds its canvas
        // only when getEngine() is non-null; with no context neither step runs.
        Context context = getContext();
        if (context != null) {
            initRTCEngine(context);
            initLocalViewPreview(context);
        }
    }

    private void initRTCEngine(Context context) {
        // An existing engine is reused, so orientation and listeners are applied only once per
        // engine until onExitChannel clears mEngine.
        if (getEngine() == null) {
            mEngine = AliRtcEngine.getInstance(context.getApplicationContext());
            //摆正方向
            getEngine().setDeviceOrientationMode(AliRtcEngine.AliRtcOrientationMode.AliRtcOrientationModeLandscapeLeft);
            //监听触发
            getEngine().setRtcEngineNotify(onNotifyListener);
            getEngine().setRtcEngineEventListener(onEventListener);
        }
    }

    private void initLocalViewPreview(Context context) {
        //初始化视图
        if (mLocalView == null) {
            mLocalView = new SophonSurfaceView(context);
            // Clears whatever the host view shows, such as a remote view added by
            // updateRemoteDisplay, before the new preview surface fills it.
            parent.removeAllViews();
            parent.addView(mLocalView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // 设置SurfaceView 为透明色
            mLocalView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            // 设置SurfaceView 的ZOrderOnTop属性
            mLocalView.setZOrderOnTop(true);
            mLocalView.setZOrderMediaOverlay(false);
        }

        // If the engine is missing the surface is still shown but no camera is bound to it and
        // preview is not started.
        if (getEngine() != null) {
            AliRtcEngine.AliVideoCanvas canvas = new AliRtcEngine.AliVideoCanvas();
            // 设置视频填充模式
            canvas.view = mLocalView;
            canvas.renderMode = getRenderModeConfig();
            getEngine().setLocalViewConfig(canvas, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
            getEngine().startPreview();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-checks the whole group instead of reading grantResults; a partial grant leaves the
        // component unbound.
        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            if (checkGroupPermission(getContext(), REQUESTED_PERMISSIONS)) {
                if (!binding) {
                    binding = true;
                    onViewBinding();
                }
            }
        }
    }

    @UniJSMethod
    public void setConfig(JSONObject config) {
        this.config = config;
    }

    @UniJSMethod
    public void onJoinChannel(JSONObject rtcObject, UniJSCallback onJoinResultListener) {
        // The callback is handed to the event listener before joining so the join outcome can be
        // delivered through it; the catch below uses the same callback for failures.
        this.join = rtcObject;
        this.onJoinResultListener = onJoinResultListener;
        onEventListener.setOnJoinResultListener(onJoinResultListener);
        if (rtcObject != null) {
            try {
                JSONObject userInfo = rtcObject.getJSONObject("userInfo");
                if (userInfo == null) {
                    // This exception reaches the catch below, which prints it and reports -1 to the
                    // callback.
                    throw new RuntimeException("鉴权信息不完整，请检查");
                }
                final AliRtcAuthInfo authInfo = new AliRtcAuthInfo();

                /**
                 * GSLB 调度地址，SDK 按数组顺序依次访问，获取在线配置参数，并在地址不可用时切换备用地址
                 */
                authInfo.setGslb(new String[]{"https://rgslb.rtc.aliyuncs.com"});

                //PS:此信息，RTC服务端生成，作为加入频道的信息
                authInfo.setAppid(userInfo.getString("appid"));
                authInfo.setUserId(userInfo.getString("userid"));
                authInfo.setTimestamp(userInfo.getLong("timestamp"));
                authInfo.setConferenceId(userInfo.getString("channelId"));
                authInfo.setNonce(userInfo.getString("nonce"));
                authInfo.setToken(userInfo.getString("token"));

                // getEngine() is null until onViewBinding has run. A join before that throws,
                // lands in the catch, and is reported as -1.
                getEngine().setAutoPublishSubscribe(true, true);

                // A missing key reads as 0, so the defaults below apply.
                int clientRoleValue = rtcObject.getIntValue("clientRole"); //AliRtcEngine.AliRTCSDK_Client_Role
                int channelProfileValue = rtcObject.getIntValue("channelProfile"); //AliRtcEngine.AliRTCSDK_Channel_Profile

                // The int is matched against each role's getValue(); for example a clientRole of
                // 42 that no role carries leaves the default AliRTCSDK_live.
                AliRtcEngine.AliRTCSDK_Client_Role clientRole = AliRtcEngine.AliRTCSDK_Client_Role.AliRTCSDK_live;
                for (AliRtcEngine.AliRTCSDK_Client_Role c : AliRtcEngine.AliRTCSDK_Client_Role.values()) {
                    if (clientRoleValue == c.getValue()) {
                        clientRole = c;
                        break;
                    }
                }

                // Same lookup for the profile: a value no profile carries keeps
                // AliRTCSDK_Communication.
                AliRtcEngine.AliRTCSDK_Channel_Profile channelProfile = AliRtcEngine.AliRTCSDK_Channel_Profile.AliRTCSDK_Communication;
                for (AliRtcEngine.AliRTCSDK_Channel_Profile c : AliRtcEngine.AliRTCSDK_Channel_Profile.values()) {
                    if (channelProfileValue == c.getValue()) {
                        channelProfile = c;
                        break;
                    }
                }

                // Only the interactive role records a teacher id and lets the remote-user
                // callbacks change what is shown and published.
                this.isRemoteRole = clientRole == AliRtcEngine.AliRTCSDK_Client_Role.AliRTCSDK_Interactive;
                if (isRemoteRole) {
                    onRoomTeacherId(rtcObject.getString("teacherId"));
                }

                // Profile and role are applied before joinChannel so the join uses them; the
                // username is passed as the display name argument.
                getEngine().setChannelProfile(channelProfile);
                getEngine().setClientRole(clientRole);
                getEngine().joinChannel(authInfo, rtcObject.getString("username"));
            } catch (Exception e) {
                e.printStackTrace();
                // The page is told that the join failed.
                if (onJoinResultListener != null) {
                    onJoinResultListener.invokeAndKeepAlive(-1);
                }
            }
        }
    }

    @UniJSMethod
    public void onSwitchCamera(int cameraType, UniJSCallback uniJSCallback) {
        if (mEngine != null) {
            // The engine only toggles cameras, so it is called only when the requested type
            // differs from the current one; an unknown type still causes one toggle.
            if (cameraType != mEngine.getCurrentCameraType().getCameraType()) {
                mEngine.switchCamera();
            }
        }
        // The callback gets the camera type read after any switch, not the requested one, and is
        // not called at all when there is no engine.
        if (uniJSCallback != null && mEngine != null) {
            uniJSCallback.invoke(mEngine.getCurrentCameraType().getCameraType());
        }
    }

    @UniJSMethod
    public void onAudioPublish() {
        if (mEngine != null) {
            // Unmutes the local microphone; the flag below is kept even without an engine so the
            // next remote-user callback reapplies it.
            mEngine.muteLocalMic(false);
        }
        this.isAudio = true;
    }

    @UniJSMethod
    public void onAudioPublishOff() {
        if (mEngine != null) {
            // Mutes the microphone instead of unpublishing, so the audio track stays configured.
            mEngine.muteLocalMic(true);
        }
        this.isAudio = false;
    }

    @UniJSMethod
    public void onVideoPublish() {
        if (mEngine != null) {
            // Only the camera track is muted or unmuted here; screen sharing is not touched.
            mEngine.muteLocalCamera(false, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        }
        this.isVideo = true;
    }

    @UniJSMethod
    public void onVideoPublishOff() {
        if (mEngine != null) {
            mEngine.muteLocalCamera(true, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        }
        this.isVideo = false;
    }

    @Override
    @UniJSMethod
    public void onExitChannel() {
        if (mEngine != null) {
            // The engine is left and forgotten but not destroyed here; onActivityDestroy keeps its
            // own reference to destroy it afterwards.
            mEngine.leaveChannel();
            mEngine = null;
        }
        if (parent != null) {
            // Clearing mLocalView lets a later initLocalViewPreview build a fresh preview surface.
            mLocalView = null;
            parent.removeAllViews();
        }
    }

    /**
     * Returns null before binding and after onExitChannel, which callers such as onJoinChannel and
     * updateRemoteDisplay rely on.
     */
    public AliRtcEngine getEngine() {
        return mEngine;
    }

    public AliRtcEngine.AliRtcRenderMode getRenderModeConfig() {
        // Auto is returned when no config was set, renderMode is absent, or no mode has that
        // value; e.g. renderMode 7 with no matching mode gives Auto.
        AliRtcEngine.AliRtcRenderMode renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto;
        if (this.config != null) {
            Integer renderModeValue = this.config.getInteger("renderMode");
            if (renderModeValue != null) {
                for (AliRtcEngine.AliRtcRenderMode r : AliRtcEngine.AliRtcRenderMode.values()) {
                    if (r.getValue() == renderModeValue) {
                        renderMode = r;
                        break;
                    }
                }
            }
        }
        return renderMode;
    }

    /**
     * 有人进入房间
     * @param uid
     */
    @Override
    public void addRemoteUser(String uid) {
        // Runs for every role: the saved mute choices are reapplied, then audio, camera and screen
        // publishing are all enabled and published.
        if (isAudio) {
            onAudioPublish();
        }

        if (isVideo) {
            onVideoPublish();
        }
        if (mEngine != null) {
            mEngine.configLocalAudioPublish(true);
            mEngine.configLocalCameraPublish(true);
            mEngine.configLocalScreenPublish(true);
            mEngine.publish();
        }
    }

    /**
     * 有人退出房间（仅远程角色处理）
     *
     * @param uid
     */
    @Override
    public void removeRemoteUser(String uid) {
        // Non-interactive roles keep publishing when a user leaves.
        if (!isRemoteRole) {
            return;
        }
        Context context = getContext();
        if (context != null && mEngine != null) {
            // Turns off all three local publish settings and calls publish so the engine applies
            // the change.
            mEngine.configLocalAudioPublish(false);
            mEngine.configLocalCameraPublish(false);
            mEngine.configLocalScreenPublish(false);
            mEngine.publish();
            Log.d(TAG, "removeRemoteUser: " + mEngine.isLocalCameraPublishEnabled() + mEngine.isLocalAudioPublishEnabled());
        }
    }

    /**
     * 有流进出房间（仅远程角色处理）
     *
     * @param uid
     * @param audioTrack 音频轨道
     * @param videoTrack 视频轨道
     */
    @Override
    public void updateRemoteDisplay(String uid, AliRtcEngine.AliRtcAudioTrack audioTrack, AliRtcEngine.AliRtcVideoTrack videoTrack) {
        if (!isRemoteRole) {
            return;
        }
        AliRtcEngine engine = getEngine();
        if (engine == null) {
            return;
        }
        // Callbacks for users the engine does not know are ignored.
        AliRtcRemoteUserInfo remoteUserInfo = engine.getUserInfo(uid); //远程用户信息
        if (remoteUserInfo == null) {
            return;
        }

        // A user with neither audio nor video is handled like a leaving user, which stops local
        // publishing.
        if (audioTrack == AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackNo && videoTrack == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackNo) {
            removeRemoteUser(uid);
            return;
        }
        if (isAudio) {
            onAudioPublish();
        }

        if (isVideo) {
            onVideoPublish();
        }

        // Only the audio publish state is checked; a camera turned off alone does not trigger the
        // delayed re-publish.
        if (mEngine != null && !mEngine.isLocalAudioPublishEnabled()) {
            Log.d(TAG, "isLocalAudioPublishEnabled: ");
            // Runs 100 ms later on the host view's thread and reads mEngine only then, doing
            // nothing if the channel was exited meanwhile. It re-enables audio and camera
            // publishing only when audio publishing was found off at this point.
            getHostView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mEngine != null) {
                        mEngine.configLocalAudioPublish(true);
                        mEngine.configLocalCameraPublish(true);
                        mEngine.publish(); //主动交换数据
                        Log.d(TAG, "run: -------" + mEngine.isLocalAudioPublishEnabled() + mEngine.isLocalCameraPublishEnabled());
                    }
                }
            }, 100);
        }

        AliRtcEngine.AliVideoCanvas cameraCanvas = remoteUserInfo.getCameraCanvas(); //相机对象
        AliRtcEngine.AliVideoCanvas screenCanvas = remoteUserInfo.getScreenCanvas(); //屏幕对象
        // Each branch binds a canvas for every track the user sends and nulls the other, so the
        // display step below only sees live tracks; an unknown track value returns without
        // changing the display.
        if (videoTrack == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackNo) {
            cameraCanvas = null;
            screenCanvas = null;
        } else if (videoTrack == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera) {
            cameraCanvas = createCanvasIfNull(cameraCanvas);
            engine.setRemoteViewConfig(cameraCanvas, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
            screenCanvas = null;
        } else if (videoTrack == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen) {
            screenCanvas = createCanvasIfNull(screenCanvas);
            engine.setRemoteViewConfig(screenCanvas, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen);
            cameraCanvas = null;
        } else if (videoTrack == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth) {
            // With both tracks, e.g. camera and screen share, both canvases are bound and the
            // screen view wins below.
            cameraCanvas = createCanvasIfNull(cameraCanvas);
            engine.setRemoteViewConfig(cameraCanvas, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
            screenCanvas = createCanvasIfNull(screenCanvas);
            engine.setRemoteViewConfig(screenCanvas, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen);
        } else {
            return;
        }
        SophonSurfaceView view = null;
        //默认优先展示屏幕共享的
        if (screenCanvas != null) {
            view = screenCanvas.view;
        }
        if (view == null && cameraCanvas != null) {
            view = cameraCanvas.view;
        }
        // The first remote view replaces the local preview. Preview is stopped and mLocalView
        // is cleared so that a later initLocalViewPreview builds a new one.
        if (view != null) {
            //界面展示
            if (mLocalView != null) {
                engine.stopPreview();
                parent.removeAllViews(); //清空之前相机画面
                this.mLocalView = null;
            }
            // Android refuses to add a view that still has a parent, so a surface already shown
            // elsewhere is detached first, along with that container's other children.
            ViewParent v = view.getParent();
            if (v instanceof ViewGroup) {
                ((ViewGroup) v).removeAllViews(); //防止已经创建过了， 清空
            }
            parent.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * 记录老师的远程ID
     *
     * @param teacherId
     */
    public void onRoomTeacherId(String teacherId) {
        // Both listeners get the same id so notification and event handling agree on which remote
        // user is the teacher.
        onEventListener.setOnTeacherRemoteId(teacherId);
        onNotifyListener.setOnTeacherRemoteId(teacherId);
    }


    /**
     * 判断权限
     *
     * @param context
     * @param neededPermissions
     * @return true => 权限已允许
     */
    public boolean checkGroupPermission(Context context, String[] neededPermissions) {
        // An empty array counts as granted; otherwise the loop stops at the first denied
        // permission and returns false.
        boolean granted = neededPermissions.length == 0;
        if (!granted) {
            for (String permission : neededPermissions) {
                granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
                // 权限没有开启（用户还可以手动开启）
                if (!granted) break;
            }
        }
        return granted;
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // The reference is taken before onExitChannel sets mEngine to null, so destroy still
        // reaches the engine.
        AliRtcEngine engine = mEngine;
        // Destroying the activity also leaves the channel, clears the views and releases the
        // engine with its preview and listeners.
        onExitChannel();
        if (engine != null) {
            engine.destroy();
        }
    }

    private AliRtcEngine.AliVideoCanvas createCanvasIfNull(AliRtcEngine.AliVideoCanvas canvas) {
        // 无对象时创建
        if (canvas == null || canvas.view == null) {
            canvas = new AliRtcEngine.AliVideoCanvas();
            SophonSurfaceView sophonSurfaceView = new SophonSurfaceView(getContext());
            sophonSurfaceView.setZOrderOnTop(true);// 设置SurfaceView 的ZOrderOnTop属性
            sophonSurfaceView.setZOrderMediaOverlay(true);// 设置SurfaceView 的ZOrderMediaOverlay属性
            canvas.view = sophonSurfaceView;
            canvas.renderMode = getRenderModeConfig();
        }
        return canvas;
    }
}
