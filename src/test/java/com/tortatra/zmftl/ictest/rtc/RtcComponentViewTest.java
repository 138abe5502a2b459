/*
 * Tests RtcComponentView. The areas covered are the permission prompt followed by a preview into
 * the view's own host view, join replies or a toast when userInfo is missing, role/profile
 * fallback, the isCall result, camera and mute toggles, exit and Activity destroy. The engine
 * under test is fetched with getInstance on the same application context, which returns the object
 * the view uses as long as nothing destroys it first.
 */
package com.tortatra.zmftl.ictest.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alivc.rtc.AliRtcEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RtcComponentViewTest {

    /**
     * clientRole 2 maps to the live role and channelProfile 1 to Interactive_live.
     */
    private static final String JOIN = "{\"clientRole\":2,\"channelProfile\":1,\"username\":\"Student\",\"userInfo\":"
            + "{\"appid\":\"app\",\"userid\":\"student\",\"timestamp\":1,\"channelId\":\"class\",\"nonce\":\"n\",\"token\":\"t\"}}";

    private final Host host = new Host();
    private final AliRtcEngine engine = AliRtcEngine.getInstance(host.activity);
    private final Host.Page page = new Host.Page();

    private RtcComponentView previewing() throws Exception {
        // Grants three permissions up front, and the tests using this helper never answer a
        // prompt.
        host.grant(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO);
        return host.create("RtcComponentView");
    }

    @Test
    public void hostViewAsksForPermissionsThenPreviews() throws Exception {
        RtcComponentView view = host.create("RtcComponentView");
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // The view is expected to prompt with request code 2 for seven permissions, and to start
        // no preview before the answer.
        assertEquals(2, request.requestCode);
        assertEquals(7, request.requestedPermissions.length);
        assertFalse(engine.previewing);

        host.answerPermissions(view, true);
        assertTrue(engine.previewing);
        // Unlike the layout, the view's host view itself is the local canvas view, not a child of
        // it.
        assertSame(view.getHostView(), engine.localCanvas.view);
    }

    @Test
    public void joinReportsTheResultOrToastsWithoutUserInfo() throws Exception {
        RtcComponentView view = previewing();
        view.onJoinChannel(JSON.parseObject("{\"username\":\"Student\"}"), page);
        // The toast text is matched exactly, and no join happens.
        assertEquals("鉴权信息不完整，请检查", ShadowToast.getTextOfLatestToast());
        assertFalse(engine.inCall);

        view.onJoinChannel(JSON.parseObject(JOIN), page);
        assertEquals(0, page.last());
        assertEquals(1, page.replies.size());
        // The view replies through plain invoke, unlike the layout's invokeAndKeepAlive.
        assertFalse(page.keptAlive);
        assertEquals("class", engine.authInfo.conferenceId);
        assertEquals("Student", engine.userName);
        assertEquals(AliRtcEngine.AliRTCSDK_Client_Role.AliRTCSDK_live, engine.clientRole);
        assertEquals(AliRtcEngine.AliRTCSDK_Channel_Profile.AliRTCSDK_Interactive_live, engine.channelProfile);
    }

    @Test
    public void unmatchedRoleAndProfileFallBack() throws Exception {
        RtcComponentView view = previewing();
        JSONObject join = JSON.parseObject(JOIN);
        join.put("clientRole", 9);
        join.put("channelProfile", 9);
        view.onJoinChannel(join, page);
        assertEquals(AliRtcEngine.AliRTCSDK_Client_Role.AliRTCSDK_live, engine.clientRole);
        assertEquals(AliRtcEngine.AliRTCSDK_Channel_Profile.AliRTCSDK_Communication, engine.channelProfile);

        join.remove("clientRole");
        join.remove("channelProfile");
        view.onJoinChannel(join, page);
        assertEquals(Arrays.asList(0, 0), page.replies);
    }

    @Test
    public void isCallTellsWhetherInACall() throws Exception {
        RtcComponentView view = previewing();
        // isCall answers with an object whose result is 0 outside a call and 1 inside one.
        assertEquals("{\"result\":0}", view.isCall().toJSONString());
        view.onJoinChannel(JSON.parseObject(JOIN), page);
        assertEquals("{\"result\":1}", view.isCall().toJSONString());
    }

    @Test
    public void cameraTogglesExitAndDestroy() throws Exception {
        RtcComponentView view = previewing();
        view.onSwitchCamera(0, page);
        // Asking twice for camera 0 must not flip it back: both replies are 0.
        view.onSwitchCamera(0, page);
        assertEquals(0, page.replies.get(0));
        assertEquals(0, page.replies.get(1));

        view.onAudioPublishOff();
        view.onVideoPublishOff();
        assertTrue(engine.micMuted && engine.cameraMuted);
        view.onAudioPublish();
        view.onVideoPublish();
        assertFalse(engine.micMuted || engine.cameraMuted);

        view.onJoinChannel(JSON.parseObject(JOIN), page);
        view.onExitChannel();
        assertFalse(engine.inCall);

        view.onJoinChannel(JSON.parseObject(JOIN), page);
        // Activity destroy is expected to end both the call and the preview.
        host.destroy();
        assertFalse(engine.inCall || engine.previewing);
    }
}
