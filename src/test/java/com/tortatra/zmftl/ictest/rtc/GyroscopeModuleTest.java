/*
 * Checks three things about the gyroscope module. Readings are forwarded as an x/y/z JSON object
 * through invokeAndKeepAlive. Passing a null callback, or calling the Off method, stops delivery.
 * A reading with fewer than three values is dropped. JUnit makes a new instance for each test, so
 * the field initialisers give every test a fresh Host and page.
 */
package com.tortatra.zmftl.ictest.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class GyroscopeModuleTest {

    private final Host host = new Host();
    private final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    private final ShadowSensorManager sensors = shadowOf((SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE));
    private final Host.Page page = new Host.Page();

    /**
     * The gyroscope goes into the shadow manager before the module is created and registered.
     */
    private GyroscopeModule registered() throws Exception {
        sensors.addSensor(gyroscope);
        GyroscopeModule module = host.create("GyroscopeModule");
        module.registerGyroscopeListener(page);
        return module;
    }

    private void send(float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, values).build());
    }

    @Test
    public void readingsReachThePageUntilTheCallbackIsNull() throws Exception {
        GyroscopeModule module = registered();
        send(0.5f, -1f, 2f);
        // Keys come in x, y, z order and the floats print with one decimal, so 0.5, -1 and 2
        // become 0.5, -1.0 and 2.0.
        assertEquals("{\"x\":0.5,\"y\":-1.0,\"z\":2.0}", page.last().toString());
        assertTrue(page.keptAlive);

        module.registerGyroscopeListener(null);
        send(1f, 1f, 1f);
        // The size stays 1, so only the reading sent before the null registration arrived.
        assertEquals(1, page.replies.size());
    }

    @Test
    public void offUnregistersAndStopsDelivery() throws Exception {
        GyroscopeModule module = registered();
        module.registerGyroscopeListenerOff();
        assertFalse(sensors.hasListener(module));
        send(1f, 1f, 1f);
        assertTrue(page.replies.isEmpty());
    }

    @Test
    public void shortReadingIsDropped() throws Exception {
        registered();
        // Only two values are sent, one short of x, y and z.
        send(1f, 2f);
        assertTrue(page.replies.isEmpty());
    }
}
