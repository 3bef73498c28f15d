/*
 * Robolectric tests of small helpers: CamExtensions' verbose logging switch and display-rotation
 * lookup, CamRendering's orientation matrix, and DeviceRotationDetector fed with simulated
 * accelerometer events.
 */
package com.beltelor.multifacetrackerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import stubs.UnityHostExample;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void logVerboseIsSilentUntilVerboseIsOn() {
        CamExtensions.Verbose(false);
        // With verbose off this message must not appear; only the plain line and the later verbose
        // one, prefixed "Logging: ", are expected under the Unity-UlsCamera tag.
        CamExtensions.LogVerbose("hidden");
        CamExtensions.Log("plain");
        CamExtensions.Verbose(true);
        CamExtensions.LogVerbose("shown");
        // The switch is static, so it is turned back off before other tests run.
        CamExtensions.Verbose(false);
        assertEquals("[plain, Logging: shown]", ShadowLog.getLogsForTag("Unity-UlsCamera").stream()
                .map(item -> item.msg).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void getOrientationMapsTheDisplayRotationAndLeavesOtherValues() {
        Activity activity = UnityHostExample.startActivity(false);
        // Display rotations 0 to 3 give 90, 0, 270 and 180; rotation 4 is no Surface.ROTATION_*
        // value, so the preset 7 must be left unchanged.
        int[] expected = {90, 0, 270, 180, 7};
        for (int rotation = 0; rotation < expected.length; rotation++) {
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
            int[] values = {7};
            CamExtensions.GetOrientation(values);
            assertEquals(expected[rotation], values[0]);
        }
    }

    @Test
    public void orientationMatrixForAQuarterTurn() {
        CamRendering.CalculateOrientationMatrix(90);
        // A quarter turn has cos 90 = 0 and sin 90 = 1, laid out as {cos, sin, -sin, cos}.
        assertArrayEquals(new float[] {0, 1, -1, 0}, CamRendering.mOrientationM, 1e-6f);
    }

    @Test
    public void deviceRotationFollowsTheAccelerometer() {
        Activity activity = UnityHostExample.startActivity(false);
        // No accelerometer exists yet, so nothing is registered and the rotation stays 0.
        assertEquals(0, new DeviceRotationDetector(activity).getRotationDegree());

        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        DeviceRotationDetector detector = new DeviceRotationDetector(activity);
        // Traced through onSensorChanged: {9.8, 0.5} has the larger x, positive, so 90; {-0.5,
        // -9.8} the larger y, negative, so 180; {-9.8, 1} gives 270; {1, 9.8} gives 0.
        float[][] readings = {{9.8f, 0.5f}, {-0.5f, -9.8f}, {-9.8f, 1}, {1, 9.8f}};
        int[] degrees = {90, 180, 270, 0};
        for (int i = 0; i < readings.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {readings[i][0], readings[i][1], 0}).build());
            assertEquals(degrees[i], detector.getRotationDegree());
        }
    }
}
