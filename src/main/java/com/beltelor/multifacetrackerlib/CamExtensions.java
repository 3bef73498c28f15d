/*
 * Static helpers for the camera plugin: debug logging under one tag with a switchable verbose
 * channel, and a lookup from the display's current rotation to a degree value.
 */
package com.beltelor.multifacetrackerlib;

import android.app.Activity;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

public class CamExtensions {
    public static boolean verboseMode = false;

    public static void Verbose(boolean verbose) {
        verboseMode = verbose;
    }

    public static void LogVerbose(String msg) {
        if (verboseMode) {
            Log.d("Unity-UlsCamera", "Logging: " + msg);
        }
    }

    public static void Log(String msg) {
        Log.d("Unity-UlsCamera", msg);
    }

    // get orientation from the display.
    public static void GetOrientation(int[] values) {
        // Writes only values[0], computing (90 - rotation) mod 360: rotation 0 gives 90, 90 gives
        // 0, 180 gives 270 and 270 gives 180; any other value leaves values[0] unchanged.
        Activity currentActivity = UnityPlayer.currentActivity;
        switch(currentActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                values[0] = 90;
                break;
            case Surface.ROTATION_90:
                values[0] = 0;
                break;
            case Surface.ROTATION_180:
                values[0] = 270;
                break;
            case Surface.ROTATION_270:
                values[0] = 180;
                break;
        }
    }
}
