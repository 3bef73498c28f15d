package com.beltelor.multifacetrackerlib;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Follows the accelerometer and gives the device's rotation in degrees, in the same sense as the
 * Surface.ROTATION_* constants: 90 when the device is turned a quarter counter-clockwise. Stays 0
 * where there is no accelerometer.
 */
public class DeviceRotationDetector implements SensorEventListener {
    /**
     * Written from sensor callbacks and read through getRotationDegree on other threads; volatile
     * makes each new value visible there.
     */
    private volatile int mRotationDegree = 0;

    public DeviceRotationDetector(Activity activity) {
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public int getRotationDegree() {
        return mRotationDegree;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // At rest the accelerometer reads about +g on the axis that points up: +y upright, +x
        // with the top turned to the left.
        float x = event.values[0], y = event.values[1];
        // Ties go to the y branch: (5, 5) gives 0 and (5, -5) gives 180.
        if (Math.abs(x) > Math.abs(y)) {
            // x cannot be 0 here, since |x| is larger than |y|.
            mRotationDegree = x > 0 ? 90 : 270;
        } else {
            mRotationDegree = y < 0 ? 180 : 0;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
