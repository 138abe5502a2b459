/*
 * Streams gyroscope readings to a uni-app JavaScript caller. registerGyroscopeListener gets the
 * sensor service once, registers this module for the default gyroscope and stores the callback.
 * onSensorChanged then sends x, y and z values through that callback on every reading. The off
 * method, also run when the activity is destroyed, clears the callback and unregisters.
 */
package com.tortatra.zmftl.ictest.rtc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class GyroscopeModule extends UniModule implements SensorEventListener {

    private SensorManager manager;
    private Sensor sensor;
    /**
     * The JS callback that receives readings; onSensorChanged sends nothing while this is null.
     */
    private UniJSCallback onJsResponse;

    @UniJSMethod
    public void registerGyroscopeListener(UniJSCallback jsCallback){
        // A null callback skips registration but still clears the stored callback below.
        if(jsCallback != null) {
            if (manager == null) {
                manager = (SensorManager) mUniSDKInstance.getContext()
                        .getSystemService(Context.SENSOR_SERVICE);
            }
            sensor = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            // SENSOR_DELAY_GAME sets how often readings arrive.
            manager.registerListener(this,sensor,SensorManager.SENSOR_DELAY_GAME);
        }
        onJsResponse = jsCallback;
    }

    @UniJSMethod
    public void registerGyroscopeListenerOff(){
        // The callback is cleared first, so a reading arriving during unregistering is dropped.
        onJsResponse = null;
        if(manager != null) {
            manager.unregisterListener(this,sensor);
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // The page going away unregisters as the off method does.
        registerGyroscopeListenerOff();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading is sent only with a callback, an event and at least three values, which are
        // indexed 0 to 2 below.
        if(onJsResponse != null && event != null && event.values.length >= 3) {
            JSONObject data =  new JSONObject();
            data.put("x",event.values[0]);
            data.put("y",event.values[1]);
            data.put("z",event.values[2]);
            // invokeAndKeepAlive leaves the callback usable, so every later reading can reuse it.
            onJsResponse.invokeAndKeepAlive(data);
        }
    }

    /**
     * Accuracy changes are not passed on to JavaScript.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
