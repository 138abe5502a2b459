/*
 * Drives one scripted session under Robolectric through a Host: the gyroscope module, the
 * class-room layout, the plain view and the WeChat callback activity. Results are printed for a
 * person to read, and nothing is asserted. The order of the sections matters. The permissions
 * granted while answering the layout's prompt stay granted in the shadow application, so the plain
 * view later finds them. host.destroy runs before the WeChat part builds its own activity.
 * Remote-user events are played on the engine and then flushed with host.idle before each show.
 */
package com.tortatra.zmftl.ictest.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alivc.rtc.AliRtcEngine;

import ic.tortatra.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays a page against the plugins as the uni-app host would, and prints each reply
 * that reaches the page. Run with {@code mvn -B test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * A callback that prints the label and the reply. Both methods print the same way, so the
     * output does not tell invoke from invokeAndKeepAlive, unlike Host.Page, which records
     * keptAlive.
     */
    private static Host.Page page(final String name) {
        return new Host.Page() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + ": " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(name + ": " + data);
            }
        };
    }

    /** What the layout shows, and whether it publishes. */
    private static void show(String what, RtcComponentLayout layout, AliRtcEngine engine) {
        // Only the first child of the host view is looked at, and an empty host view reads as
        // "nothing".
        View shown = layout.getHostView().getChildCount() == 0 ? null : layout.getHostView().getChildAt(0);
        AliRtcEngine.AliVideoCanvas preview = engine.localCanvas;
        // The first child is told apart by identity: if it is the local canvas view it is the
        // preview, and any other child is labelled the teacher's view.
        System.out.println(what + ": " + (shown == null ? "nothing"
                : shown == preview.view ? "local preview (" + preview.renderMode + ")" : "teacher's view")
                + ", publishing audio " + engine.audioPublished + ", camera " + engine.cameraPublished);
    }

    @Test
    public void playPage() throws Exception {
        Host host = new Host();

        // Gyroscope on, two readings, off.
        SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
        // The gyroscope is added to the shadow manager before the module is created and registers,
        // the same order GyroscopeModuleTest uses.
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        GyroscopeModule gyroscopeModule = host.create("GyroscopeModule");
        gyroscopeModule.registerGyroscopeListener(page("gyroscope"));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{0.1f, 0.2f, 0.3f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{-1f, 0f, 2.5f}).build());
        gyroscopeModule.registerGyroscopeListenerOff();
        // This reading comes after the Off call, so no "gyroscope:" line is expected for it;
        // GyroscopeModuleTest asserts the same.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{9f, 9f, 9f}).build());

        // The class-room layout: the user grants the permissions it asks for.
        RtcComponentLayout layout = host.create("RtcComponentLayout");
        // RtcComponentLayoutTest expects renderMode 2 to come out as AliRtcRenderModeFill, which
        // show then prints for the preview.
        layout.setConfig(JSON.parseObject("{\"renderMode\":2}"));
        // The layout's tests expect getEngine to stay null until this answer grants the prompted
        // permissions.
        host.answerPermissions(layout, true);
        AliRtcEngine engine = layout.getEngine();
        show("layout", layout, engine);
        // clientRole 1 is the Interactive role and channelProfile 1 is Interactive_live in the
        // layout's tests, and teacherId names the user whose events are played below.
        JSONObject join = JSON.parseObject("{\"userInfo\":{\"appid\":\"app\",\"userid\":\"student\",\"timestamp\":1766016000,"
                + "\"channelId\":\"class-1\",\"nonce\":\"n1\",\"token\":\"t1\"},"
                + "\"channelProfile\":1,\"clientRole\":1,\"teacherId\":\"teacher\",\"username\":\"Student\"}");
        layout.onJoinChannel(join, page("layout join"));
        engine.remoteUserOnline("teacher");
        // Both video tracks are published, and the layout's tests expect the screen canvas to be
        // the one shown in that case.
        engine.remoteUserPublish("teacher", AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackMic, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth);
        host.idle();
        show("layout with the teacher", layout, engine);
        layout.onSwitchCamera(0, page("layout camera"));
        layout.onAudioPublishOff();
        layout.onVideoPublishOff();
        layout.onAudioPublish();
        layout.onVideoPublish();
        // The layout's tests expect this event, once idled, to turn off audio, camera and screen
        // publishing, which the next show prints.
        engine.remoteUserUnpublish("teacher");
        host.idle();
        show("layout after the teacher unpublished", layout, engine);
        layout.onExitChannel();
        // The local engine variable still refers to the engine from before the exit, so this
        // reports that object's flags.
        show("layout after exit", layout, engine);

        // The plain view: its permissions are granted by now.
        RtcComponentView view = host.create("RtcComponentView");
        view.onJoinChannel(join, page("view join"));
        System.out.println("view isCall: " + view.isCall());
        view.onSwitchCamera(1, page("view camera"));
        view.onExitChannel();
        System.out.println("view isCall after exit: " + view.isCall());
        // The join carries no userInfo; the view's tests expect a toast instead of a join, and it
        // is printed next.
        view.onJoinChannel(JSON.parseObject("{\"username\":\"Student\"}"), page("view join"));
        System.out.println("view toast: " + ShadowToast.getTextOfLatestToast());
        // Forwards the Activity's destroy to every created component and module, then destroys the
        // Activity.
        host.destroy();

        // WeChat's return.
        Intent wechat = new Intent().setComponent(new ComponentName("ic.tortatra", "ic.tortatra.wxapi.WXEntryActivity"));
        // resolveActivity returns non-null only when the manifest declares that component.
        System.out.println("WeChat callback declared: " + (host.activity.getPackageManager().resolveActivity(wechat, 0) != null));
        WXEntryActivity callback = Robolectric.buildActivity(WXEntryActivity.class, wechat).setup().get();
        // isFinishing is true when the activity called finish during create, start or resume.
        System.out.println("WeChat callback ran and closed: " + callback.isFinishing());
    }
}
