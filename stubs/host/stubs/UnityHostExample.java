// Stand-in for the Unity host: does Unity's part for the plug-in, with Robolectric as Android and
// the shadows beside it as the native libraries and the GL driver, and prints each step.
// Started with: mvn -q test -Dtest=UnityHostExample
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.beltelor.multifacetrackerlib.UlsCamera;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /** The game's activity; the user grants the camera at the prompt when grantCamera is set. */
    public static Activity startActivity(boolean grantCamera) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (grantCamera) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // Set by hand here; in a Unity game the player sets currentActivity.
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /** Adds a camera to the device and gives its parameters, for the host to set what it offers. */
    public static Camera.Parameters addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    /** Waits until the camera thread has handled what was sent to it, and gives its open camera. */
    public static Camera awaitCameraThread(UlsCamera plugin) throws InterruptedException {
        Object cameraThread = ReflectionHelpers.getField(plugin, "mCameraThread");
        Handler handler = ReflectionHelpers.getField(cameraThread, "mCameraHandler");
        CountDownLatch done = new CountDownLatch(1);
        handler.post(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the camera thread did not answer");
        }
        return ReflectionHelpers.getField(cameraThread, "mCamera");
    }

    /** Acts as the camera: one preview frame, then the preview texture's frame-available event. */
    public static void deliverFrame(UlsCamera plugin, Camera camera) {
        shadowOf(camera).invokePreviewCallback(new byte[plugin.previewWidth * plugin.previewHeight * 3 / 2]);
        SurfaceTexture texture = ReflectionHelpers.getField(plugin, "PreviewTexture");
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Activity activity = startActivity(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90).set("flash-mode-values", "off,torch");
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);

        UlsCamera plugin = UlsCamera.instance();
        System.out.println("instance(): " + plugin + ", same on a second call: " + (plugin == UlsCamera.instance()));
        System.out.println("initialize(key): " + plugin.initialize("my-key")
                + ", toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("SetupCamera(1280, 720, 30, back): " + plugin.SetupCamera(1280, 720, 30, false));
        plugin.PlayPreview();
        Camera camera = awaitCameraThread(plugin);
        System.out.println("PlayPreview: camera " + plugin.activeCamera + " open, preview size "
                + plugin.previewWidth + " x " + plugin.previewHeight);

        deliverFrame(plugin, camera);
        System.out.println("UpdateTexture received: width " + ShadowUlsCamera.textureWidth
                + ", height " + ShadowUlsCamera.textureHeight + ", texture id " + ShadowUlsCamera.textureId
                + ", rotation " + ShadowUlsCamera.textureRotation);

        plugin.SetFlashLight(true);
        System.out.println("SetFlashLight(true), GetFlashLight(): " + plugin.GetFlashLight());
        plugin.SetFlashLight(false);
        System.out.println("SetFlashLight(false), GetFlashLight(): " + plugin.GetFlashLight());

        plugin.SuspendProcess();
        System.out.println("SuspendProcess: camera released " + shadowOf(camera).isReleased());
        plugin.ResumeProcess(true);
        awaitCameraThread(plugin);
        System.out.println("ResumeProcess(true): camera " + plugin.activeCamera + " open again");

        plugin.TerminateOperations();
        System.out.println("TerminateOperations: instance is " + UlsCamera.instance);
    }
}
