// Stand-in for Unity's UnityPlayer: only the member this plug-in reads. Compiled with the plug-in,
// left out of its jar, since Unity brings the real class.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
