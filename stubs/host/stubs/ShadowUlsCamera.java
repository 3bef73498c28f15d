// Stand-in for the plug-in's two native libraries (the face tracker and Unity's render bridge),
// which can't be had here: a Robolectric shadow of the native methods that UlsCamera's Java code
// calls. Tracker_Initialize is the licence check and always refuses; a tracker that is not
// activated tracks nothing. RequestRenderCallback does the render thread's part at once.
package stubs;

import android.content.res.AssetManager;

import com.beltelor.multifacetrackerlib.CamRendering;
import com.beltelor.multifacetrackerlib.UlsCamera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(UlsCamera.class)
public class ShadowUlsCamera {
    /** What Unity would draw: the last arguments of UpdateTexture, 0 until it is called. */
    public static int textureWidth, textureHeight, textureId, textureRotation;
    /** The last frame handed to the tracker: its size, rotation and facing. */
    public static int frameWidth, frameHeight, frameRotation;
    public static boolean frameFront;
    /** Face records that reached the tracker. */
    public static int addedFaceCount;

    @Resetter
    public static void reset() {
        textureWidth = textureHeight = textureId = textureRotation = 0;
        frameWidth = frameHeight = frameRotation = addedFaceCount = 0;
        frameFront = false;
    }

    @Implementation
    protected static int Tracker_Initialize(AssetManager assetManager, String internalPath,
            String activationKey, String applicationId, int rotation) {
        return 0;
    }

    @Implementation
    protected static int UpdateTracker(int previewWidth, int previewHeight, boolean findFaces,
            int rotation, byte[] frame, boolean front) {
        frameWidth = previewWidth;
        frameHeight = previewHeight;
        frameRotation = rotation;
        frameFront = front;
        return 0;
    }

    @Implementation
    protected static boolean Tracker_AddFaces(int[] faceRects, int faceCount) {
        addedFaceCount += faceCount;
        return false;
    }

    @Implementation
    protected static void Tracker_Dispose() {
    }

    @Implementation
    protected static void UpdateTexture(int width, int height, int textureId, int rotation) {
        textureWidth = width;
        textureHeight = height;
        ShadowUlsCamera.textureId = textureId;
        textureRotation = rotation;
    }

    @Implementation
    protected static void RequestRenderCallback(int event) {
        switch (event) {
            case 0: CamRendering.InitializePipeline(); break;
            case 1: CamRendering.UpdatePipeline(); break;
            case 2: CamRendering.TerminatePipeline(); break;
            case 3: CamRendering.ResetPipeline(); break;
        }
    }
}
