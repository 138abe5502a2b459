/*
 * Tests RtcComponentLayout against the engine. The areas covered are the permission prompt and
 * binding, render-mode mapping, join arguments and role/profile mapping, camera and mute toggles,
 * exit and destroy, and how the teacher's events change what is published and shown. Server-side
 * events are played with the engine's remoteUser and bye methods, and host.idle flushes the main
 * looper before each assertion. bound grants every permission before creating the layout; the
 * tests then expect an engine to exist without any prompt being answered.
 */
package com.tortatra.zmftl.ictest.rtc;

import static com.alivc.rtc.AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackMic;
import static com.alivc.rtc.AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackNo;
import static com.alivc.rtc.AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto;
import static com.alivc.rtc.AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeFill;
import static com.alivc.rtc.AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth;
import static com.alivc.rtc.AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera;
import static com.alivc.rtc.AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackNo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alivc.rtc.AliRtcEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RtcComponentLayoutTest {

    /**
     * The order matters: the prompt's permissions are compared element by element with this array.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The app id, user id, channel and token are all non-empty, which is what the engine's
     * joinChannel needs to report 0.
     */
    private static final String USER_INFO = "{\"appid\":\"app\",\"userid\":\"student\",\"timestamp\":1,"
            + "\"channelId\":\"class\",\"nonce\":\"n\",\"token\":\"t\"}";

    private final Host host = new Host();
    private final Host.Page page = new Host.Page();

    private RtcComponentLayout bound(String config) throws Exception {
        host.grant(PERMISSIONS);
        RtcComponentLayout layout = host.create("RtcComponentLayout");
        layout.setConfig(JSON.parseObject(config));
        // Runs whatever setConfig or binding queued on the main looper before the test goes on.
        host.idle();
        return layout;
    }

    private AliRtcEngine joined(RtcComponentLayout layout, int clientRole, String teacherId) {
        JSONObject join = JSON.parseObject("{\"channelProfile\":1,\"username\":\"Student\",\"userInfo\":" + USER_INFO + "}");
        join.put("clientRole", clientRole);
        // A null teacherId keeps the key with a null value.
        join.put("teacherId", teacherId);
        layout.onJoinChannel(join, page);
        return layout.getEngine();
    }

    /** A layout joined as the Interactive role, with the teacher online and publishing. */
    private AliRtcEngine teacherPublishes(RtcComponentLayout layout, AliRtcEngine.AliRtcVideoTrack videoTrack) {
        AliRtcEngine engine = joined(layout, 1, "teacher");
        engine.remoteUserOnline("teacher");
        engine.remoteUserPublish("teacher", AliRtcAudioTrackMic, videoTrack);
        host.idle();
        return engine;
    }

    private View shown(RtcComponentLayout layout) {
        // Only the first child is read; the tests expect at most one child at a time.
        return layout.getHostView().getChildAt(0);
    }

    @Test
    public void hostViewAsksForPermissionsThenBindsAndPreviews() throws Exception {
        RtcComponentLayout layout = host.create("RtcComponentLayout");
        // Even after idling, no engine exists until the prompt is answered.
        host.idle();
        assertNull(layout.getEngine());
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // The layout's prompt is expected to use request code 563 and exactly the five PERMISSIONS
        // in order.
        assertEquals(563, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        host.answerPermissions(layout, true);
        AliRtcEngine engine = layout.getEngine();
        // Binding is expected to set landscape-left orientation, register an RTCNotify and an
        // RTCMessage as the two listeners, start the preview and show the local canvas view as the
        // host view's child.
        assertEquals(AliRtcEngine.AliRtcOrientationMode.AliRtcOrientationModeLandscapeLeft, engine.orientationMode);
        assertTrue(engine.engineNotify instanceof RTCNotify);
        assertTrue(engine.eventListener instanceof RTCMessage);
        assertTrue(engine.previewing);
        assertSame(engine.localCanvas.view, shown(layout));
    }

    @Test
    public void bindsOnlyOnceAndNotWhenDenied() throws Exception {
        RtcComponentLayout layout = host.create("RtcComponentLayout");
        // A denied answer binds nothing.
        host.answerPermissions(layout, false);
        assertNull(layout.getEngine());

        host.answerPermissions(layout, true);
        layout.onExitChannel();
        // After a bind and an exit, a second granted answer must not bind again, so the engine
        // stays null and the host view stays empty.
        host.answerPermissions(layout, true);
        assertNull(layout.getEngine());
        assertEquals(0, layout.getHostView().getChildCount());
    }

    @Test
    public void renderModeReachesPreviewAndRemoteCanvases() throws Exception {
        RtcComponentLayout layout = bound("{\"renderMode\":2}");
        AliRtcEngine engine = teacherPublishes(layout, AliRtcVideoTrackCamera);
        assertEquals(AliRtcRenderModeFill, engine.localCanvas.renderMode);
        assertEquals(AliRtcRenderModeFill, engine.getUserInfo("teacher").getCameraCanvas().renderMode);
    }

    @Test
    public void unknownOrAbsentRenderModeIsAuto() {
        // Built directly, with no host view and no config, to read the default mapping.
        RtcComponentLayout layout = new RtcComponentLayout(host.instance, null, null);
        assertEquals(AliRtcRenderModeAuto, layout.getRenderModeConfig());
        // 99 matches no render mode and an empty config has none; both give Auto.
        layout.setConfig(JSON.parseObject("{\"renderMode\":99}"));
        assertEquals(AliRtcRenderModeAuto, layout.getRenderModeConfig());
        layout.setConfig(new JSONObject());
        assertEquals(AliRtcRenderModeAuto, layout.getRenderModeConfig());
    }

    @Test
    public void joinBuildsAuthInfoAndReportsTheResult() throws Exception {
        RtcComponentLayout layout = bound("{}");
        // Without userInfo, the page is expected to get -1 and the engine to stay out of a call.
        layout.onJoinChannel(JSON.parseObject("{\"clientRole\":1,\"channelProfile\":1,\"username\":\"Student\"}"), page);
        assertFalse(layout.getEngine().inCall);
        assertEquals(-1, page.last());

        AliRtcEngine engine = joined(layout, 1, "teacher");
        // A complete join replies 0 through invokeAndKeepAlive.
        assertEquals(0, page.last());
        assertTrue(page.keptAlive);
        assertTrue(engine.inCall);
        assertEquals("app", engine.authInfo.appid);
        // userid is expected to land in userId and channelId in conferenceId.
        assertEquals("student", engine.authInfo.userId);
        assertEquals("class", engine.authInfo.conferenceId);
        assertEquals("t", engine.authInfo.token);
        assertEquals("Student", engine.userName);
        // autoSubscribe matters to the teacher tests, because the engine delivers
        // onSubscribeResult and onUnsubscribeResult only when it is on.
        assertTrue(engine.autoPublish && engine.autoSubscribe);
        // channelProfile 1 maps to Interactive_live and clientRole 1 to Interactive.
        assertEquals(AliRtcEngine.AliRTCSDK_Channel_Profile.AliRTCSDK_Interactive_live, engine.channelProfile);
        assertEquals(AliRtcEngine.AliRTCSDK_Client_Role.AliRTCSDK_Interactive, engine.clientRole);
    }

    @Test
    public void unmatchedRoleAndProfileFallBackAndKeepNoTeacher() throws Exception {
        RtcComponentLayout layout = bound("{}");
        JSONObject join = JSON.parseObject("{\"clientRole\":9,\"channelProfile\":9,\"teacherId\":\"teacher\",\"userInfo\":" + USER_INFO + "}");
        layout.onJoinChannel(join, page);
        AliRtcEngine engine = layout.getEngine();
        // 9 matches neither enum, so the role falls back to live and the profile to Communication.
        assertEquals(AliRtcEngine.AliRTCSDK_Client_Role.AliRTCSDK_live, engine.clientRole);
        assertEquals(AliRtcEngine.AliRTCSDK_Channel_Profile.AliRTCSDK_Communication, engine.channelProfile);
        engine.remoteUserOnline("teacher");
        host.idle();
        // With the live role, the teacher coming online is expected to start no publishing, even
        // though teacherId is given.
        assertFalse(engine.audioPublished);

        join.remove("clientRole");
        join.remove("channelProfile");
        layout.onJoinChannel(join, page);
        // Join still replies 0 both when the values are unmatched and when they are absent.
        assertEquals(Arrays.asList(0, 0), page.replies);
    }

    @Test
    public void switchCameraRepliesWithTheCameraInUse() throws Exception {
        RtcComponentLayout layout = bound("{}");
        // The engine starts on the front camera (1). The first call with 0 switches it to the back
        // camera (0). The second call with 0 must leave it there, because another switchCamera
        // would flip it back to 1. Both replies are the camera in use.
        layout.onSwitchCamera(0, page);
        layout.onSwitchCamera(0, page);
        assertEquals(0, page.replies.get(0));
        assertEquals(0, page.replies.get(1));
        assertEquals(0, layout.getEngine().getCurrentCameraType().getCameraType());
    }

    @Test
    public void publishTogglesMuteMicAndCamera() throws Exception {
        RtcComponentLayout layout = bound("{}");
        AliRtcEngine engine = layout.getEngine();
        // The Off calls mute the mic and the camera, and the plain calls unmute them.
        layout.onAudioPublishOff();
        layout.onVideoPublishOff();
        assertTrue(engine.micMuted && engine.cameraMuted);
        layout.onAudioPublish();
        layout.onVideoPublish();
        assertFalse(engine.micMuted || engine.cameraMuted);
    }

    @Test
    public void exitAndActivityDestroyLeaveAndClear() throws Exception {
        RtcComponentLayout layout = bound("{}");
        AliRtcEngine engine = joined(layout, 1, "teacher");
        // Exit is expected to leave the call, drop the layout's engine and empty its host view.
        layout.onExitChannel();
        assertFalse(engine.inCall);
        assertNull(layout.getEngine());
        assertEquals(0, layout.getHostView().getChildCount());

        RtcComponentLayout other = bound("{}");
        joined(other, 1, "teacher");
        // Activity destroy is expected to clear the second layout's host view as well.
        host.destroy();
        assertFalse(engine.inCall || engine.previewing);
        assertEquals(0, other.getHostView().getChildCount());
    }

    @Test
    public void teacherEventsDriveWhatIsPublishedAndShown() throws Exception {
        RtcComponentLayout layout = bound("{}");
        AliRtcEngine engine = joined(layout, 1, "teacher");
        // The teacher coming online is expected to publish audio, camera and screen.
        engine.remoteUserOnline("teacher");
        host.idle();
        assertTrue(engine.audioPublished && engine.cameraPublished && engine.screenPublished);

        // When the teacher publishes a camera track, that remote canvas is shown and the local
        // preview stops.
        engine.remoteUserPublish("teacher", AliRtcAudioTrackMic, AliRtcVideoTrackCamera);
        host.idle();
        assertSame(engine.getUserInfo("teacher").getCameraCanvas().view, shown(layout));
        assertFalse(engine.previewing);

        // The teacher unpublishing is expected to turn all three publish flags off.
        engine.remoteUserUnpublish("teacher");
        host.idle();
        assertFalse(engine.audioPublished || engine.cameraPublished || engine.screenPublished);

        engine.remoteUserOnline("teacher");
        // A publish carrying no audio and no video leaves audio unpublished, even right after the
        // teacher comes back online.
        engine.remoteUserPublish("teacher", AliRtcAudioTrackNo, AliRtcVideoTrackNo);
        host.idle();
        assertFalse(engine.audioPublished);
        engine.remoteUserPublish("teacher", AliRtcAudioTrackMic, AliRtcVideoTrackCamera);
        host.idle();

        engine.remoteUserOnline("teacher");
        // The teacher going offline right after coming online leaves audio unpublished.
        engine.remoteUserOffline("teacher");
        host.idle();
        assertFalse(engine.audioPublished);

        // A bye is expected to leave the call and drop the layout's engine.
        engine.bye(1);
        host.idle();
        assertFalse(engine.inCall);
        assertNull(layout.getEngine());
        // Advancing the looper clock by 100 ms runs any delayed posts, and audio must still not be
        // published after them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(engine.audioPublished);
    }

    @Test
    public void screenIsShownBeforeCameraAndCanvasesAreReused() throws Exception {
        RtcComponentLayout layout = bound("{}");
        AliRtcEngine engine = teacherPublishes(layout, AliRtcVideoTrackBoth);
        View screen = engine.getUserInfo("teacher").getScreenCanvas().view;
        View camera = engine.getUserInfo("teacher").getCameraCanvas().view;
        // With both tracks published, the screen canvas is shown rather than the camera.
        assertSame(screen, shown(layout));

        engine.remoteUserPublish("teacher", AliRtcAudioTrackMic, AliRtcVideoTrackCamera);
        host.idle();
        // A switch to camera-only replaces the shown view instead of adding one, so one child
        // remains.
        assertSame(camera, shown(layout));
        assertEquals(1, layout.getHostView().getChildCount());

        engine.remoteUserPublish("teacher", AliRtcAudioTrackMic, AliRtcVideoTrackBoth);
        host.idle();
        // Going back to both tracks shows the same screen view object as before, so the canvases
        // are reused, not recreated.
        assertSame(screen, shown(layout));
    }

    @Test
    public void otherUsersAndAMissingTeacherIdChangeNothing() throws Exception {
        RtcComponentLayout layout = bound("{}");
        AliRtcEngine engine = joined(layout, 1, "teacher");
        View preview = shown(layout);
        // Events from a user other than teacherId change neither the publishing nor the preview.
        engine.remoteUserOnline("pupil");
        engine.remoteUserPublish("pupil", AliRtcAudioTrackMic, AliRtcVideoTrackCamera);
        host.idle();
        assertFalse(engine.audioPublished);
        assertSame(preview, shown(layout));

        // Rejoining with no teacherId makes the teacher's events ignored too.
        joined(layout, 1, null);
        engine.remoteUserOnline("teacher");
        engine.remoteUserPublish("teacher", AliRtcAudioTrackMic, AliRtcVideoTrackCamera);
        host.idle();
        assertFalse(engine.audioPublished);
        assertSame(preview, shown(layout));
    }

    @Test
    public void onlyTheInteractiveRoleStopsPublishing() throws Exception {
        RtcComponentLayout layout = bound("{}");
        joined(layout, 1, "teacher");
        // The second join switches to the live role (2).
        AliRtcEngine engine = joined(layout, 2, "teacher");
        engine.remoteUserOnline("teacher");
        host.idle();
        assertTrue(engine.audioPublished);
        engine.remoteUserUnpublish("teacher");
        engine.remoteUserOffline("teacher");
        host.idle();
        // For the live role, coming online still starts audio publishing, but unpublish and
        // offline are expected not to stop it.
        assertTrue(engine.audioPublished);
    }
}
