/*
 * Robolectric tests that drive the UlsCamera plug-in as the Unity host does, from instance() and
 * initialize through SetupCamera, PlayPreview, frames, flash, suspend, resume and terminate. Each
 * starts with the camera permission granted, an accelerometer and two cameras, waits on the
 * plug-in's camera thread through awaitCameraThread, then checks the open camera, its parameters
 * or what ShadowUlsCamera recorded. The licence check refuses every key, so all tests run without
 * activation.
 */
package com.beltelor.multifacetrackerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.UnityHostExample.addCamera;
import static stubs.UnityHostExample.awaitCameraThread;
import static stubs.UnityHostExample.deliverFrame;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLES20;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stubs.ShadowGLES20Buffers;
import stubs.ShadowUlsCamera;
import stubs.UnityHostExample;

@RunWith(RobolectricTestRunner.class)
public class UlsCameraTest {
    private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    private static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private Activity activity;
    private SensorManager sensors;
    /**
     * Parameters of camera 0 (back, mounted at 90) and camera 1 (front, at 270); tests change what
     * they offer before the camera is opened.
     */
    private Camera.Parameters back, front;
    private UlsCamera plugin;

    @Before
    public void start() {
        activity = UnityHostExample.startActivity(true);
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        back = addCamera(0, BACK, 90);
        front = addCamera(1, FRONT, 270);
        plugin = UlsCamera.instance();
    }

    @After
    public void terminate() {
        if (UlsCamera.instance != null) {
            // A test that never initialized does so here, so TerminateOperations runs with a
            // preview texture; terminating clears the static instance so the next test gets a
            // fresh plug-in.
            if (UlsCamera.instance.PreviewTexture == null) UlsCamera.instance.initialize("key");
            UlsCamera.instance.TerminateOperations();
        }
    }

    /**
     * Posts the play request, then returns the camera the camera thread holds once it has handled
     * it, or null if none is open.
     */
    private Camera play() throws InterruptedException {
        plugin.PlayPreview();
        return awaitCameraThread(plugin);
    }

    private static boolean threadRunning(String name) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name));
    }

    @Test
    public void instanceIsOnePluginOnTheUnityActivityWithBothThreads() {
        assertSame(plugin, UlsCamera.instance());
        assertSame(activity, plugin._activity);
        assertTrue(threadRunning("Camera thread") && threadRunning("Processing thread"));
    }

    @Test
    public void initializeIsRefusedWithAToastAndBuildsThePreviewTexture() {
        // The refused licence check gives 0 and a toast, yet the preview texture is still built
        // and its handle is CamRendering's surface texture id.
        assertEquals(0, plugin.initialize("any key", 0));
        assertEquals("Activation key is invalid or expired.", ShadowToast.getTextOfLatestToast());
        assertNotNull(plugin.PreviewTexture);
        assertEquals(CamRendering.surfaceTexture[0], plugin.PreviewHandle);
        assertTrue(plugin.PreviewHandle > 0);
    }

    @Test
    public void initializeWithKeyTurnsTheRecordingHintOnForListedDevices() throws Exception {
        // On this device name the front camera gets recording-hint set to the string false, where
        // the default device leaves it unset.
        ShadowBuild.setDevice("hammerhead");
        assertEquals(0, plugin.initialize("any key"));
        assertEquals("Activation key is invalid or expired.", ShadowToast.getTextOfLatestToast());
        play();
        assertEquals("false", front.get("recording-hint"));
    }

    @Test
    public void setupCameraBeforeActivationOnlyStoresTheSettings() throws Exception {
        plugin.initialize("key");
        Camera camera = play();
        SurfaceTexture texture = plugin.PreviewTexture;
        // Before activation SetupCamera returns false but stores size, fps and facing; the same
        // camera stays open and the texture is kept, so nothing is reopened.
        assertFalse(plugin.SetupCamera(320, 240, 15, false));
        assertEquals(Arrays.asList(320, 240, 15, false),
                Arrays.asList(plugin.previewWidth, plugin.previewHeight, plugin.previewFPS, plugin.frontalCamera));
        assertSame(camera, awaitCameraThread(plugin));
        assertFalse(shadowOf(camera).isReleased());
        assertSame(texture, plugin.PreviewTexture);
    }

    @Test
    public void playPreviewOpensTheFrontCameraOnThePreviewTexture() throws Exception {
        // With continuous-video offered it becomes the focus mode; with no SetupCamera the front
        // camera opens at width 640.
        front.set("focus-mode-values", "auto,continuous-video");
        plugin.initialize("key");
        Camera camera = play();
        assertEquals(1, plugin.activeCamera);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, front.getFocusMode());
        assertEquals(640, front.getPreviewSize().width);
        assertNull(front.get("recording-hint"));
    }

    @Test
    public void playPreviewWaitsForTheTextureAndTheCameraPermission() throws Exception {
        plugin.PlayPreview();
        // Without a preview texture no camera opens, but the request is kept: initialize alone
        // then opens one.
        assertNull(awaitCameraThread(plugin));
        plugin.initialize("key");
        assertNotNull(awaitCameraThread(plugin));

        plugin.SuspendProcess();
        // With the permission denied a new play request opens nothing.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertNull(play());
    }

    @Test
    public void playPreviewTakesTheFirstCameraFacingTheAskedWayElseCameraZero() throws Exception {
        // Cameras 0 front, 1 and 2 back: asking for the back gives the first back-facing one, 1.
        ShadowCamera.clearCameraInfo();
        addCamera(0, FRONT, 270);
        addCamera(1, BACK, 90);
        addCamera(2, BACK, 90);
        plugin.SetupCamera(640, 480, 30, false);
        plugin.initialize("key");
        play();
        assertEquals(1, plugin.activeCamera);

        plugin.SuspendProcess();
        // With only a back camera left, asking for the front falls back to camera 0.
        ShadowCamera.clearCameraInfo();
        addCamera(0, BACK, 90);
        plugin.SetupCamera(640, 480, 30, true);
        play();
        assertEquals(0, plugin.activeCamera);
    }

    @Test
    public void previewSizeAndFpsAreTheNearestOffered() throws Exception {
        // For 1280 x 720 at 15 fps against this list, the test expects width 1216, stored height
        // 720 and the fixed range 15000 to 15000, as Camera ranges count thousandths of a frame
        // per second.
        back.set("preview-size-values", "320x240,1280x720,1216x720,960x720");
        plugin.SetupCamera(1280, 720, 15, false);
        plugin.initialize("key");
        play();
        assertEquals(1216, back.getPreviewSize().width);
        assertEquals(720, plugin.previewHeight);
        int[] fps = new int[2];
        back.getPreviewFpsRange(fps);
        assertArrayEquals(new int[] {15000, 15000}, fps);

        plugin.SuspendProcess();
        // 800 x 600 at 28 fps settles on 640 x 480 and the range 10000 to 30000.
        plugin.SetupCamera(800, 600, 28, false);
        play();
        assertEquals(640, plugin.previewWidth);
        assertEquals(480, back.getPreviewSize().height);
        back.getPreviewFpsRange(fps);
        assertArrayEquals(new int[] {10000, 30000}, fps);
    }

    @Test
    public void framesReachTheTrackerAndThePreviewTextureReachesUnity() throws Exception {
        plugin.initialize("key");
        // One front-camera frame reaches the tracker as 640 x 480, rotation 90, front; Unity then
        // gets the preview texture id with the same size and rotation.
        deliverFrame(plugin, play());
        assertEquals(Arrays.asList(640, 480, 90, true), Arrays.asList(ShadowUlsCamera.frameWidth,
                ShadowUlsCamera.frameHeight, ShadowUlsCamera.frameRotation, ShadowUlsCamera.frameFront));
        assertEquals(Arrays.asList(640, 480, CamRendering.previewTexture[0], 90), Arrays.asList(ShadowUlsCamera.textureWidth,
                ShadowUlsCamera.textureHeight, ShadowUlsCamera.textureId, ShadowUlsCamera.textureRotation));
        assertTrue(ShadowUlsCamera.textureId > 0 && CamRendering.program > 0);
    }

    @Test
    public void aRejectedFramebufferIsNotDrawnIntoAndIsBuiltAgainOnTheNextFrame() throws Exception {
        plugin.initialize("key");
        Camera camera = play();
        // A framebuffer reported incomplete is not kept, so its id stays 0; the next frame with a
        // complete status builds one.
        ShadowGLES20Buffers.framebufferStatus = GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT;
        deliverFrame(plugin, camera);
        assertEquals(0, CamRendering.frameBuffer[0]);
        ShadowGLES20Buffers.framebufferStatus = GLES20.GL_FRAMEBUFFER_COMPLETE;
        deliverFrame(plugin, camera);
        assertTrue(CamRendering.frameBuffer[0] > 0);
    }

    @Test
    public void theBackCameraReachesUnityWithItsOwnRotation() throws Exception {
        plugin.SetupCamera(640, 480, 30, false);
        plugin.initialize("key");
        deliverFrame(plugin, play());
        // The back camera, mounted at 90, gives Unity 270, where the front camera at 270 gave 90.
        assertEquals(270, ShadowUlsCamera.textureRotation);
        assertFalse(ShadowUlsCamera.frameFront);
    }

    @Test
    public void facesAreMappedToPreviewPixelsButNotTrackedWithoutActivation() throws Exception {
        front.set("max-num-detected-faces-hw", "4");
        plugin.initialize("key");
        Camera camera = play();
        // Plus 9.8 on x, which DeviceRotationDetector reads as a 90-degree turn.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {9.8f, 0, 0}).build());
        Camera.FaceDetectionListener listener = ReflectionHelpers.getField(camera, "mFaceListener");
        Camera.Face square = new Camera.Face(), wide = new Camera.Face();
        // Camera face rectangles span -1000 to 1000 on both axes.
        square.rect = new Rect(-500, -500, 500, 500);
        wide.rect = new Rect(-1000, -100, 1000, 100);

        listener.onFaceDetection(new Camera.Face[] {wide, square}, camera);
        int[] rects = ReflectionHelpers.getField(listener, "face_rects");
        // Mapped to 640 x 480, the square face's left is (-500 + 1000) / 2000 * 640 = 160, top
        // (-500 + 1000) / 2000 * 480 = 120, width 320, height 240; the test expects it first, then
        // zeros, with the wide face not stored ahead of it.
        assertArrayEquals(new int[] {160, 120, 320, 240, 0, 0}, Arrays.copyOf(rects, 6));
        // Without activation no face record reaches the tracker.
        assertEquals(0, ShadowUlsCamera.addedFaceCount);
    }

    @Test
    public void flashLightIsTorchOnlyWhereTheDeviceHasAFlashOfferingIt() throws Exception {
        front.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        plugin.initialize("key");
        play();
        // Torch is refused without the flash feature, refused while the front camera offers no
        // torch mode, granted once torch is offered, and refused after suspend, when no camera is
        // open.
        plugin.SetFlashLight(true);
        assertFalse(plugin.GetFlashLight());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        plugin.SetFlashLight(true);
        assertFalse(plugin.GetFlashLight());

        front.set("flash-mode-values", "off,torch");
        plugin.SetFlashLight(true);
        assertTrue(plugin.GetFlashLight());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, front.getFlashMode());
        plugin.SetFlashLight(false);
        assertFalse(plugin.GetFlashLight());

        plugin.SuspendProcess();
        plugin.SetFlashLight(true);
        assertFalse(plugin.GetFlashLight());
    }

    @Test
    public void suspendReleasesTheCameraAndResumeReopensItWithTheSameSettings() throws Exception {
        plugin.SetupCamera(640, 480, 30, false);
        plugin.initialize("key");
        Camera camera = play();
        plugin.SuspendProcess();
        assertTrue(shadowOf(camera).isReleased());
        // After suspend releases the camera, ResumeProcess(false) opens none; ResumeProcess(true)
        // reopens the back camera, 0, as set up.
        plugin.ResumeProcess(false);
        assertNull(awaitCameraThread(plugin));
        plugin.ResumeProcess(true);
        assertTrue(shadowOf(awaitCameraThread(plugin)).isPreviewing());
        assertEquals(0, plugin.activeCamera);

        // Suspend, resume, suspend in a row ends with no camera open.
        plugin.SuspendProcess();
        plugin.ResumeProcess(true);
        plugin.SuspendProcess();
        assertNull(awaitCameraThread(plugin));
    }

    @Test
    public void terminateFreesTheGlResourcesAndClearsTheInstance() throws Exception {
        plugin.initialize("key");
        deliverFrame(plugin, play());
        // Taken before terminating so the thread can be checked as ended afterwards.
        Thread cameraThread = ReflectionHelpers.getField(plugin, "mCameraThread");
        plugin.TerminateOperations();
        assertFalse(cameraThread.isAlive());
        // Every GL id the pipeline held, from surface texture to program, goes back to 0.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0), Arrays.asList(CamRendering.surfaceTexture[0],
                CamRendering.previewTexture[0], CamRendering.frameBuffer[0], CamRendering.vertexBuffer[0],
                CamRendering.textureBuffer[0], CamRendering.program));
        assertNull(UlsCamera.instance);
        assertNotSame(plugin, UlsCamera.instance());
    }

    @Test
    public void resetPipelineRebuildsTheGlResourcesAndTheTexture() {
        plugin.initialize("key");
        int oldHandle = plugin.PreviewHandle, oldBuffer = CamRendering.textureBuffer[0];
        plugin.SetupCamera(640, 480, 30, false);
        CamRendering.ResetPipeline();
        // ShadowGLES20Buffers hands out buffer ids counting upward, so a rebuilt buffer has a
        // larger id; the new handle must still match the surface texture.
        assertTrue(plugin.PreviewHandle > oldHandle);
        assertEquals(CamRendering.surfaceTexture[0], plugin.PreviewHandle);
        assertTrue(CamRendering.textureBuffer[0] > oldBuffer && CamRendering.program > 0);
    }

    @Test
    public void cameraQueriesGiveFacingAndPermission() {
        assertTrue(plugin.IsRearFacing(0));
        assertFalse(plugin.IsRearFacing(1));
        // hasPermission follows the grant from startActivity and the later denial.
        assertTrue(UlsCamera.hasPermission(Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(UlsCamera.hasPermission(Manifest.permission.CAMERA));
    }
}
