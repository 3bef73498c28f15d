/*
 * Drives an Android camera for a native face tracker running inside a Unity player. A singleton
 * owns two looper threads. The camera thread opens, configures and closes the legacy Camera, and
 * hands each preview byte frame and each hardware face detection result to native methods. The
 * processing thread's handler keeps tracker settings, and its frame-available listener asks the
 * native side for a render callback. The preview SurfaceTexture is built from a GL texture id that
 * the native side reports through OnCreatedSurfaceTexture, and PlayPreview is queued until that id
 * exists.
 */
package com.beltelor.multifacetrackerlib;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class UlsCamera
{
    private static final String TAG = "Unity-UlsCamera";
    /**
     * Set by both the constructor and instance(), and cleared by TerminateOperations; the static
     * callbacks below do nothing while it is null.
     */
    public static UlsCamera instance;

    /**
     * Lazily creates the singleton and starts both threads, blocking until their handlers exist.
     * The constructor alone assigns instance but starts no threads, so only this path leaves
     * mCameraThread and mProcessingThread usable.
     */
    public static UlsCamera instance() {
        if(instance == null) {
            instance = new UlsCamera();
            instance.InitializeThreads();
        }
        return instance;
    }

    /**
     * Entry point for the native side once a GL texture exists; it is ignored if the singleton has
     * not been created yet.
     */
    static void OnCreatedSurfaceTexture(int textureID) {
        if (instance == null) return;
        instance._createdSurfaceTexture(textureID);
    }

    /**
     * Latches the newest camera frame into the GL texture. SurfaceTexture requires this on the
     * thread holding the GL context that owns the texture. Clearing frameDirty afterwards keeps
     * ResumeProcess from requesting another render for a frame already consumed.
     */
    static void UpdateSurfaceTexture() {
        if (instance == null || instance.PreviewTexture == null)
            return;
        try {
            instance.PreviewTexture.updateTexImage(); //in case this throws an exception in another thread
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance.frameDirty = false;
    }

    /**
     * Wraps the texture id and routes frame-available callbacks to the processing thread object.
     * It then replays a PlayPreview that arrived before any texture existed.
     */
    public void _createdSurfaceTexture(int textureID) {
        PreviewHandle = textureID;
        PreviewTexture = new SurfaceTexture(textureID);
        PreviewTexture.setOnFrameAvailableListener(mProcessingThread);
        if (playQueued) PlayPreview();
    }
    /**
     * Requested preview settings. openCamera overwrites width and height with the size it actually
     * picks, for example 640x480 when no supported size matches.
     */
    public int previewWidth = 640, previewHeight = 480, previewFPS = 30;
    public boolean frontalCamera = true;

    /**
     * Runs on the camera thread and blocks the caller until it finishes, so flash changes are
     * ordered with queued opens and closes.
     */
    public void SetFlashLight(final boolean toggle) {
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                mCameraThread.setFlashLight(toggle);
            }
        });
    }

    /**
     * Reads camera parameters on the caller's thread rather than the camera thread, and reports
     * false while no camera is open.
     */
    public boolean GetFlashLight() {
        return mCameraThread.getFlashLight();
    }

    /**
     * Set when PlayPreview arrives before a texture handle exists. Cleared once the preview is
     * started or whenever the texture is released.
     */
    boolean playQueued;
    /**
     * Before activation succeeds, this only stores the settings and returns false. Afterwards it
     * returns false for unchanged settings. Otherwise it closes the camera, stores the new values,
     * drops the texture and asks the native side for render event 3, returning true. The camera is
     * not reopened here; PlayPreview must be called again once a new texture id is reported.
     */
    public boolean SetupCamera(int width, int height, int fps, boolean front_camera) {
        if (!mbActivationOK) {
            previewWidth = width;
            previewHeight = height;
            previewFPS = fps;
            frontalCamera = front_camera;
            return false;
        }
        if (previewWidth == width &&
                previewHeight == height &&
                previewFPS == fps &&
                frontalCamera == front_camera)
            return false;
        // The camera is closed first, so no frame of the old size reaches the tracker with the new
        // one.
        SuspendProcess();
        previewWidth = width;
        previewHeight = height;
        previewFPS = fps;
        frontalCamera = front_camera;

        // The listener is detached before release so no late frame callback marks frameDirty or
        // requests a render for the released texture.
        PreviewTexture.setOnFrameAvailableListener(null);
        PreviewTexture.release();
        PreviewTexture = null;
        PreviewHandle = 0;
        playQueued = false;

        RequestRenderCallback(3);

        return true;
    }

    /**
     * Runtime permissions exist only from API 23 (M); earlier versions grant them at install time,
     * so true is returned.
     */
    public static boolean hasPermission(String permission) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(permission) ==
                PackageManager.PERMISSION_GRANTED;
    }
    /**
     * A call without a texture handle is remembered and replayed by _createdSurfaceTexture. A call
     * without camera permission returns silently and is not queued. The open request itself is
     * asynchronous: it only posts a message to the camera thread.
     */
    public void PlayPreview() {
        if (PreviewHandle == 0) {
            playQueued = true;
            return;
        } else {
            playQueued = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermission(Manifest.permission.CAMERA)) {
                return;
            }
        }
        // The handler is null once the camera thread's looper has exited, and then the request is
        // dropped.
        CameraHandler handler = mCameraThread.getHandler();
        if (handler != null) {
            handler.sendOpenCamera(previewWidth, previewHeight, frontalCamera);
        }
    }

    /**
     * Reads system information for the given camera index, which must lie below
     * Camera.getNumberOfCameras().
     */
    public boolean IsRearFacing(int index) {
        Camera.CameraInfo info =
                new Camera.CameraInfo();

        Camera.getCameraInfo(index, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    private CameraThread mCameraThread;

    private ProcessAndRenderThread mProcessingThread;
    Activity _activity;

    /**
     * Zero means no texture exists; PlayPreview uses this to decide whether to queue.
     */
    int PreviewHandle;
    SurfaceTexture PreviewTexture;

    // Hosts the RenderHandler looper and receives frame-available callbacks
    // from the preview SurfaceTexture, which may arrive on arbitrary threads.
    private class ProcessAndRenderThread extends Thread implements SurfaceTexture.OnFrameAvailableListener {

        /**
         * Written on this thread in run() and read by the camera thread, so it is volatile.
         */
        private volatile RenderHandler mHandler;

        private boolean mDeviceSupportsFaceDetection = false;

        private int mCameraRotation;
        private boolean mFaceDetectionOn;

        private final Object mLockObject = new Object();
        private boolean mReady = false;

        @Override
        public void run() {
            // The looper must be prepared before the handler is built, because Handler() binds to
            // the current thread's looper.
            Looper.prepare();

            mHandler = new RenderHandler(this);

            // The handler is assigned before mReady is set, so a caller released from
            // waitUntilReady sees a non-null handler.
            synchronized (mLockObject) {
                mReady = true;
                mLockObject.notify();    // signal waitUntilReady()
            }

            // Enter the Looper.  Upon return of this method, the looper has quit.

            Looper.loop();

            // After the looper quits, getHandler returns null, and deleteProcessThread then skips
            // sending shutdown and joining.
            mHandler = null;
            synchronized (mLockObject) {
                mReady = false;
            }
        }

        /**
         * Waits until the render thread is ready to receive messages.
         * <p>
         * Call from the UI thread.
         */
        public void waitUntilReady() {
            synchronized (mLockObject) {
                // Re-checking mReady in a loop handles a notify that happened before wait was
                // reached, as well as spurious wakeups. An interrupt is logged and waiting
                // continues.
                while (!mReady) {
                    try {
                        mLockObject.wait();
                    } catch (Exception ie) {
                        Log.w(TAG, "exception:" + ie);
                    }
                }
            }
        }

        /**
         * Returns object used for communication with the thread.
         * <p>
         * Note:  Call from a non-UI thread.
         */
        public RenderHandler getHandler() {
            return mHandler;
        }

        /**
         * Shuts everything down.
         */
        private void shutdown() {
            // Reached only through MSG_SHUTDOWN handled on this thread, so myLooper is this
            // thread's looper. loop() returns after the current message.
            Looper.myLooper().quit();
        }

        private void setDeviceSupportsFaceDetection(boolean val, int faceCount) {
            mDeviceSupportsFaceDetection = val;
        }

        private void updateTracking(int cameraRotation,
                                    boolean faceDetectionOn) {
            mCameraRotation = cameraRotation;
            mFaceDetectionOn = faceDetectionOn;
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            if (instance == null)
                return;
            instance.frameDirty = true;

            if (instance.mCameraThread.isPlaying()) {
                UlsCamera.RequestRenderCallback(1);
            }
        }
    }

    /**
     * Handler running on the processing thread.
     */
    private static class RenderHandler extends Handler {
        private static final int MSG_SURFACE_CREATED = 0;
        private static final int MSG_SHUTDOWN = 2;
        private static final int MSG_RESET_CAMERA_WITH_SURFACE = 3;
        private static final int MSG_UPDATE_TRACKER_CONFIG = 10;
        private static final int MSG_RESET_TRACKER = 11;
        private static final int MSG_DEVICE_SUPPORTS_FACE_DETECTION = 12;
        private static final int MSG_ADD_FACES = 13;

        private WeakReference<ProcessAndRenderThread> mWeakRenderThread;

        /**
         * Constructor.  Holds the processing thread through a weak reference.
         */
        public RenderHandler(ProcessAndRenderThread rt) {
            mWeakRenderThread = new WeakReference<ProcessAndRenderThread>(rt);
        }

        /**
         * Sends the "surface created" message.
         */
        public void sendSurfaceCreated() {
            sendMessage(obtainMessage(MSG_SURFACE_CREATED));
        }

        public void sendResetCameraSurface() {
            sendMessage(obtainMessage(MSG_RESET_CAMERA_WITH_SURFACE));
        }

        public void sendShutdown() {
            sendMessage(obtainMessage(MSG_SHUTDOWN));
        }

        public void sendResetTracker(RectF rect, int deviceRotation) {
            // The rotation travels in arg1 and the rectangle in obj.
            sendMessage(obtainMessage(
                    MSG_RESET_TRACKER, deviceRotation, 0, rect
            ));
        }

        public void sendDeviceSupportsFaceDetection(boolean val) {
            // Message int arguments carry the boolean as 1 or 0, which handleMessage decodes with
            // != 0.
            sendMessage(obtainMessage(
                    MSG_DEVICE_SUPPORTS_FACE_DETECTION, val ? 1 : 0, 0
            ));
        }

        public void sendUpdateTrackerConfig(int cameraRotation,
                                            boolean faceDetectionOn) {
            // arg1 carries the rotation in degrees and arg2 carries the face detection flag as 1
            // or 0.
            sendMessage(obtainMessage(MSG_UPDATE_TRACKER_CONFIG,
                    cameraRotation,
                    faceDetectionOn ? 1 : 0
            ));
        }

        /**
         * Handles incoming messages.
         * <p>
         * Will not be called if the looper has quit.
         */
        @Override  // runs on the processing thread
        public void handleMessage(Message msg) {
            int what = msg.what;

            ProcessAndRenderThread renderThread = mWeakRenderThread.get();
            if (renderThread == null) {
                Log.w(TAG, "RenderHandler.handleMessage: weak ref is null");
                return;
            }

            switch (what) {
                case MSG_SHUTDOWN:
                    // Looper.quit discards any messages still queued behind this one without
                    // handling them.
                    renderThread.shutdown();
                    break;
                case MSG_RESET_TRACKER:
                    break;
                case MSG_DEVICE_SUPPORTS_FACE_DETECTION:
                    renderThread.setDeviceSupportsFaceDetection(msg.arg1 != 0, 0);
                    break;
                case MSG_UPDATE_TRACKER_CONFIG:
                    renderThread.updateTracking(msg.arg1, msg.arg2 != 0);
                    break;
                default:
                    // Any code without a case throws on the processing thread.
                    throw new RuntimeException("RenderHandler - unknown message " + what);
            }
        }

    }

    /**
     * Every message runs on the camera thread, which keeps all Camera calls on the thread that
     * opened the camera. Like RenderHandler, it holds its thread only weakly.
     */
    private static class CameraHandler extends Handler {
        private static final int MSG_SET_SURFACE_TEXTURE = 0;
        private static final int MSG_OPEN_CAMERA = 1;
        private static final int MSG_SHUTDOWN = 2;
        private static final int MSG_START_FACE_DETECTION = 3;
        private static final int MSG_STOP_FACE_DETECTION = 4;

        private WeakReference<CameraThread> mWeakCameraThread;

        /**
         * Constructor.  Holds the camera thread through a weak reference.
         */
        public CameraHandler(CameraThread ct) {
            mWeakCameraThread = new WeakReference<CameraThread>(ct);
        }

        public void sendOpenCamera(int width, int height, boolean frontalCamera) {
            // Width and height go in the int arguments; the boolean is autoboxed into obj and
            // unboxed by the cast in handleMessage.
            sendMessage(obtainMessage(MSG_OPEN_CAMERA, width, height, frontalCamera));
        }
        public void sendShutdown() {
            sendMessage(obtainMessage(MSG_SHUTDOWN));
        }

        public void sendSetSurfaceTexture(SurfaceTexture texture) {
            sendMessage(obtainMessage(MSG_SET_SURFACE_TEXTURE, texture));
        }

        public void sendStartFaceDetection() {
            sendMessage(obtainMessage(MSG_START_FACE_DETECTION));
        }

        public void sendStopFaceDetection() {
            sendMessage(obtainMessage(MSG_STOP_FACE_DETECTION));
        }

        /**
         * Handles incoming messages.
         * <p>
         * Will not be called if the looper has quit.
         */
        @Override  // runs on the camera thread
        public void handleMessage(Message msg) {
            int what = msg.what;

            CameraThread cameraThread = mWeakCameraThread.get();
            if (cameraThread == null) {
                Log.w(TAG, "CameraHandler.handleMessage: cameraThread is null");
                return;
            }

            switch (what) {
                case MSG_SET_SURFACE_TEXTURE:
                    cameraThread.setSurfaceTexture((SurfaceTexture) msg.obj);
                    break;
                case MSG_OPEN_CAMERA:
                    // The (boolean) cast unboxes the Boolean placed in obj by sendOpenCamera.
                    cameraThread.openCamera(msg.arg1, msg.arg2, (boolean)msg.obj);
                    break;
                case MSG_SHUTDOWN:
                    // Closes the camera and quits this looper, which ends CameraThread.run and
                    // lets deleteCameraThread's join return.
                    cameraThread.shutdown();
                    break;
                case MSG_START_FACE_DETECTION:
                    cameraThread.startFaceDetection();
                    break;
                case MSG_STOP_FACE_DETECTION:
                    cameraThread.stopFaceDetection();
                    break;
                default:
                    throw new RuntimeException("unknown msg " + what);
            }
        }

    }


    /**
     * Camera Capture Thread
     */
    private class CameraThread
            extends Thread
            implements Camera.FaceDetectionListener
    {
        /**
         * Non-null from a successful open until closeCamera. isPlaying and getFlashLight read it
         * from other threads.
         */
        private Camera mCamera;
        /**
         * Filled by openCamera. The preview and face callbacks read its facing and sensor
         * orientation.
         */
        private Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
        private Activity mActivity;
        /**
         * Its getRotationDegree value is combined with the sensor orientation in onFaceDetection.
         */
        private DeviceRotationDetector mRotationDetector;

        public CameraThread(Activity activity) {
            mActivity = activity;
            mRotationDetector = new DeviceRotationDetector(activity);
        }

        /**
         * Written on the camera thread in run() and read by other threads through getHandler,
         * hence volatile.
         */
        private volatile CameraHandler mCameraHandler;

        /**
         * Computed in openCamera and forwarded to the processing thread in every tracker config
         * message.
         */
        public int mCameraRotation;
        private volatile boolean mFaceDetectionOn;
        public boolean mDeviceSupportsFaceDetection = false;

        /**
         * Built in openCamera. Camera.Face rectangles use driver coordinates from -1000 to 1000,
         * and this matrix maps them to preview pixels.
         */
        private Matrix mMatrix;

        private final Object mLockObject = new Object();
        private boolean     mReady = false;

        /**
         * Thread entry point.
         * <p>
         * Prepares the Looper and Handler, signals the UI thread that the
         * camera thread is ready, then loops until quit.
         */
        @Override
        public void run() {
            Looper.prepare();

            // We need to create the Handler before reporting ready.
            mCameraHandler = new CameraHandler(this);

            synchronized (mLockObject) {
                mReady = true;
                mLockObject.notify();    // signal waitUntilReady()
            }

            // Enter the Looper until quit() is called.

            Looper.loop();

            // Once the looper quits, getHandler returns null, and runOnCameraThread and
            // deleteCameraThread then do nothing.
            mCameraHandler = null;
            synchronized (mLockObject) {
                mReady = false;
            }
        }

        /**
         * Waits until the camera thread is ready to receive messages.
         * <p>
         * Call from the UI thread.
         */
        public void waitUntilReady() {
            synchronized (mLockObject) {
                // An interrupt is swallowed and waiting simply resumes until run() sets mReady.
                while (!mReady) {
                    try {
                        mLockObject.wait();
                    } catch (Exception ie) {

                    }
                }
            }
        }

        /**
         * Returns the object used for communication with the camera thread.
         * <p>
         * Call from UI thread.
         */
        public CameraHandler getHandler() {
            return mCameraHandler;
        }

        /**
         * True from a successful openCamera until closeCamera; setSurfaceTexture failing does not
         * clear it.
         */
        public boolean isPlaying() {
            return mCamera != null;
        }

        /**
         * Caps how many detected faces are packed per callback; face_rects holds five ints for
         * each.
         */
        public static final int MAX_FACE_COUNT = 8;

        /**
         * Camera callbacks arrive on the thread that opened the camera, so this runs on the camera
         * thread. It asks for a full face search at most once per second. For example, with the
         * last search at t=5000 ms, a frame at 5800 passes find=false, while one at 6001 passes
         * true and records 6001. The tracker's return value becomes activeFaceCount.
         */
        private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                long capture_time = System.currentTimeMillis();

                boolean find = false;
                // lastFindFacesTime starts at 0, so the first frame always requests a search.
                if (1000 < capture_time - lastFindFacesTime) {
                    lastFindFacesTime = capture_time;
                    find = true;
                }
                // Update tracker
                activeFaceCount = UlsCamera.UpdateTracker(previewWidth, previewHeight, find, CamRendering._rotation, data, mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                CamRendering.waitForTrackerUpdate = false;
            }

        };

        /**
         * Scratch rectangle reused for every face in each callback.
         */
        RectF rotateRect = new RectF();
        /**
         * Each face occupies five consecutive ints: left, top, width, height and camera rotation.
         */
        int[] face_rects = new int[5 * MAX_FACE_COUNT];
        int activeFaceCount = 0;
        long lastFindFacesTime = 0;

        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            int found_faces = faces.length > MAX_FACE_COUNT ? MAX_FACE_COUNT : faces.length;

            int device_rotation = mRotationDetector.getRotationDegree();
            // For example, sensor orientation 270 and device rotation 90 give (360 - 360 % 360) %
            // 360 = 0. Orientation 90 with rotation 0 gives 270.
            int camera_rotation = (360 - (mCameraInfo.orientation + device_rotation) % 360) % 360;

            int face_idx = 0;
            for (int index = 0; index < found_faces; index++) { // some faces are not reliable..
                rotateRect.set(faces[index].rect);
                mMatrix.mapRect(rotateRect);
                // A 120x40 rectangle has ratio 3 and is skipped; a 60x80 one has ratio 0.75 and is
                // kept.
                float ratio = rotateRect.width() / rotateRect.height();
                if (ratio > 2 || ratio < 0.5f)
                    continue;
                face_rects[face_idx * 5 + 0] = (int)rotateRect.left;
                // The front camera keeps top as mapped. The back camera flips vertically to
                // previewHeight minus the bottom edge; with height 480, top 100 and height 80, the
                // stored top is 300.
                if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    face_rects[face_idx * 5 + 1] = (int)rotateRect.top;
                else
                    face_rects[face_idx * 5 + 1] = previewHeight - (int)(rotateRect.top + rotateRect.height());
                face_rects[face_idx * 5 + 2] = (int) (rotateRect.width());
                face_rects[face_idx * 5 + 3] = (int) (rotateRect.height());
                face_rects[face_idx * 5 + 4] = camera_rotation;
                face_idx++;
            }

            if (face_idx > 0 && mbActivationOK) {
                UlsCamera.Tracker_AddFaces(face_rects, face_idx * 5);
                lastFindFacesTime = System.currentTimeMillis();
            }

        }

        /**
         * Opens a camera, and attempts to establish preview mode at the specified width and height.
         * <p>
         * Sets previewWidth and previewHeight to the actual width/height of the
         * preview.
         */
        private void openCamera(int desiredWidth, int desiredHeight,boolean front_camera) {
            SystemClock.sleep(500);
            if (mCamera != null) {
                Log.d(TAG, "Camera already open");
                return;
            }

            int nCameras = Camera.getNumberOfCameras();
            mCamera = null;
            // The first index with the requested facing wins, and activeCamera records it.
            for (int i = 0; i < nCameras; i++) {
                Camera.getCameraInfo(i, mCameraInfo);
                if (mCameraInfo.facing == ( front_camera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)) {
                    mCamera = Camera.open(i);
                    activeCamera = i;
                    break;
                }
            }
            // With no camera facing the requested way, index 0 is opened and mCameraInfo is
            // refilled to describe it.
            if (mCamera == null) {
                activeCamera = 0;
                mCamera = Camera.open(0);
                Camera.getCameraInfo(0, mCameraInfo);
                if (mCamera == null) {
                    throw new RuntimeException("Unable to open camera");
                }
            }

            mCameraRotation = computeCameraRotation(mCameraInfo);

            mMatrix = new Matrix();
            // With a desired size of 640x480, the scale is 0.32 by 0.24 and the translation is
            // 320,240. Driver x=-1000 maps to 0, x=1000 maps to 640, and y=0 maps to 240.
            mMatrix.postScale(desiredWidth/2000f, desiredHeight/2000f);
            mMatrix.postTranslate(desiredWidth/2f, desiredHeight/2f);

            // Use continuous video focus if available.
            Camera.Parameters parms = mCamera.getParameters();
            List<String> modes = parms.getSupportedFocusModes();
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                parms.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

            List<Camera.Size> camera_sizes = parms.getSupportedPreviewSizes();
            // For a desired 1280x720 (ratio 1.78), a supported 1280x720 matches, while 960x720
            // (ratio 1.33) fails the 0.1 tolerance. Without a match, 640x480 is used.
            Camera.Size optimal_size = getOptimalPreviewSize(camera_sizes, desiredWidth, desiredHeight);
            int frame_width = previewWidth,
                    frame_height = previewHeight;
            if (optimal_size == null) {
                previewWidth = frame_width = 640;
                previewHeight = frame_height = 480;
            } else {
                previewWidth = frame_width = optimal_size.width;
                previewHeight = frame_height = optimal_size.height;
            }

            parms.setPreviewSize(frame_width, frame_height);
            Log.d(TAG, "preview size: " + frame_width + " x " + frame_height);

            int maxNumFaces = parms.getMaxNumDetectedFaces();
            // CamRendering._find_faces is set to the opposite of hardware face detection support.
            if (maxNumFaces > 0) {
                mDeviceSupportsFaceDetection = true;
                CamRendering._find_faces = false;
            } else {
                mDeviceSupportsFaceDetection = false;
                CamRendering._find_faces = true;
            }
            // mUseRecordingHint is only set by the one-argument initialize.
            if (mUseRecordingHint) {
                parms.setRecordingHint(false);
            }
            try {
                List<int[]> fpsRanges = parms.getSupportedPreviewFpsRange();

                if (fpsRanges != null) {
                    // Preview fps ranges are scaled by 1000, so a target of 30 compares against
                    // 30000. Among [15000,15000], [15000,30000] and [30000,30000], index 1 is
                    // picked first with difference 0; the strict < keeps the earliest of tied
                    // ranges.
                    int differ = Math.abs(fpsRanges.get(0)[1] - previewFPS * 1000), nearest = 0;
                    for (int i = 1; i < fpsRanges.size(); i++) {
                        int d = Math.abs(fpsRanges.get(i)[1] - previewFPS * 1000);
                        if (d < differ) {
                            differ = d;
                            nearest = i;
                        }
                    }

                    int[] range = fpsRanges.get(nearest);
                    int min_fps = range[0], max_fps = range[1];
                    parms.setPreviewFpsRange(min_fps, max_fps);
                    Log.d(TAG, "preview fps: " + min_fps + ", " + max_fps + ", target: " + previewFPS);
                }
                mCamera.setParameters(parms);

                if (mDeviceSupportsFaceDetection) {
                    mCamera.setFaceDetectionListener(this);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            mFaceDetectionOn = true;

            // Reads the outer PreviewTexture field from the camera thread at the moment of
            // opening.
            setSurfaceTexture(PreviewTexture);
        }

        /**
         * A size qualifies only if its height equals the requested height exactly and its ratio is
         * within 0.1 of the target. When several qualify, the last one in the list wins.
         */
        private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
            Camera.Size optimalSize = null;
            float targetRatio = (float) width / (float) height;

            for (Camera.Size size : sizes) {
                if (size.height != height)
                    continue;

                float ratio = (float) size.width / (float) size.height;
                if (Math.abs(ratio - targetRatio) <= 0.1f) {
                    optimalSize = size;
                }
            }

            if (optimalSize == null) {
                Log.d(TAG, "not fit: " + width + " x " + height);
            }

            return optimalSize;
        }

        /**
         * Any mode other than off, such as auto or torch, counts as on.
         */
        public boolean getFlashLight() {
            if (null == mCamera)
                return false;
            Camera.Parameters params = mCamera.getParameters();
            String mode = params.getFlashMode();
            if (null == mode)
                return false;
            return !mode.equals(Camera.Parameters.FLASH_MODE_OFF);
        }
        public void setFlashLight(boolean toggle) {
            // Checks the device-wide flash feature first, then the modes supported by the open
            // camera.
            boolean hasFlash = mActivity.getPackageManager().
                    hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            if (hasFlash && mCamera != null) {
                // The preview callback is removed and the preview stopped while parameters change,
                // then both are restored. If the device does not support the chosen mode, the
                // other parameters are still re-applied. Without an open camera it does nothing.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                Camera.Parameters param = mCamera.getParameters();
                List<String> modes = param.getSupportedFlashModes();
                String selectedMode = toggle ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
                if (modes != null && modes.contains(selectedMode))
                    param.setFlashMode(selectedMode);
                mCamera.setParameters(param);

                mCamera.setPreviewCallback(mPreviewCallback);
                mCamera.startPreview();
            }
        }

        /**
         * Stops camera preview, and releases the camera to the system.
         */
        private void shutdown() {
            closeCamera();
            Looper.myLooper().quit();
        }

        /**
         * Removes the callback before stopping the preview and stops face detection before
         * release. Calling it with no camera open does nothing. mFaceDetectionOn is left
         * unchanged.
         */
        private void closeCamera() {
            if (mCamera != null) {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                try {
                    if (mDeviceSupportsFaceDetection) {
                        mCamera.stopFaceDetection();
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                mCamera.release();
                mCamera = null;
                Log.d(TAG, "Camera released");
            }

        }

        /**
         * Sets the SurfaceTexture which is receiving frames from the Camera.
         */
        private void setSurfaceTexture(SurfaceTexture st) {
            try {
                mCamera.setPreviewTexture(st);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // The processing thread receives capability and config messages before the preview
            // starts producing frames.
            RenderHandler rh = mProcessingThread.getHandler();
            if (rh != null) {
                rh.sendDeviceSupportsFaceDetection(mDeviceSupportsFaceDetection);
                rh.sendUpdateTrackerConfig(mCameraRotation,
                        mFaceDetectionOn);
            }

            // Set this before we start the preview.
            mCamera.setPreviewCallback(mPreviewCallback);

            mCamera.startPreview();
            try {
                if (mDeviceSupportsFaceDetection) {
                    mCamera.startFaceDetection();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        /**
         * Acts only when detection is currently marked off. With the recording hint in use, the
         * preview is restarted so the hint can be cleared.
         */
        private void startFaceDetection() {
            Log.d(TAG, "CameraThread.startFaceDetection()");

            if (!mFaceDetectionOn) {
                try {
                    if (mUseRecordingHint) {
                        mCamera.stopPreview();
                        Camera.Parameters parms = mCamera.getParameters();
                        parms.setRecordingHint(false);
                        mCamera.setParameters(parms);
                        mCamera.startPreview();
                    }

                    if (mDeviceSupportsFaceDetection) {
                        mCamera.startFaceDetection();
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                mFaceDetectionOn = true;
                RenderHandler rh = mProcessingThread.getHandler();
                if (rh != null) {
                    rh.sendUpdateTrackerConfig(mCameraRotation,
                            mFaceDetectionOn);
                }
            }
        }

        /**
         * The mirror of startFaceDetection. It acts only when detection is marked on, and sets the
         * recording hint back to true when that hint is in use.
         */
        private void stopFaceDetection() {
            Log.d(TAG, "CameraThread.stopFaceDetection()");

            if (mFaceDetectionOn) {
                try {
                    if (mUseRecordingHint) {
                        mCamera.stopPreview();
                        Camera.Parameters parms = mCamera.getParameters();
                        parms.setRecordingHint(true);
                        mCamera.setParameters(parms);
                        mCamera.startPreview();
                    }

                    if (mDeviceSupportsFaceDetection) {
                        mCamera.stopFaceDetection();
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                mFaceDetectionOn = false;
                RenderHandler rh = mProcessingThread.getHandler();
                if (rh != null) {
                    rh.sendUpdateTrackerConfig(mCameraRotation,
                            mFaceDetectionOn);
                }
            }
        }

        /**
         * Returns the sensor-to-display rotation and stores CamRendering._rotation, which the
         * preview callback passes to UpdateTracker. With display rotation 0 and sensor orientation
         * 90, the result is 270 and _rotation is 270. With display rotation 90 and orientation
         * 270, the result is 0 and _rotation is 180.
         */
        private int computeCameraRotation(Camera.CameraInfo cameraInfo) {
            int degrees = 0;

            int rotation = mActivity.getWindowManager().
                    getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:  degrees = 0;   break;
                case Surface.ROTATION_90: degrees = 90;  break;
                case Surface.ROTATION_180:degrees = 180; break;
                case Surface.ROTATION_270:degrees = 270; break;
            }

            int result = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
            CamRendering._rotation = (degrees - cameraInfo.orientation + 360) % 360;
            Log.d(TAG, "surface:" + degrees + ", orient:" + cameraInfo.orientation +
                    ", result:" + result + ", adjust:" + CamRendering._rotation);

            return result;
        }
    }

    // Native tracker interface
    static native void Tracker_Dispose();
    /**
     * initialize treats a result above zero as successful activation.
     */
    static native int Tracker_Initialize(AssetManager assetManager, String internalPath, String activationKey, String applicationId, int rotation);
    /**
     * Its return value is stored as activeFaceCount by the preview callback.
     */
    static native int UpdateTracker(int preview_width, int preview_height, boolean find_faces, int rotation, byte[] frame, boolean front);
    /**
     * face_count receives the number of ints written, five per face, not the number of faces.
     */
    static native boolean Tracker_AddFaces(int[] face_rects, int face_count);

    static native boolean Tracker_SetupOpenGL(int active_camera, int preview_width, int preview_height);
    static native boolean Tracker_FindFaces(int renderer);
    static native void UpdateTexture(int preview_width, int preview_height, int texture, int rotation);
    static native int Tracker_Update(boolean feedFrame, boolean findFaces, boolean playPreview);
    /**
     * Called with event 0 after initialize, 1 when a frame is pending, 2 in TerminateOperations
     * and 3 in SetupCamera.
     */
    static native void RequestRenderCallback(int event_id);

    /**
     * Gates camera reconfiguration in SetupCamera and the passing of hardware faces to the
     * tracker.
     */
    private boolean mbActivationOK = false;
    private boolean mUseRecordingHint = false;

    /**
     * Stays at -1 until openCamera records the opened index.
     */
    public int activeCamera = -1;

    static {
        // Both libraries load when the class initializes, so the native methods are bound before
        // any instance exists.
        System.loadLibrary("ulsCppTracker_unity_lite");
        System.loadLibrary("ulsCppTracker_native_lite");
    }

    /**
     * Set by onFrameAvailable and cleared by UpdateSurfaceTexture and SuspendProcess.
     */
    boolean frameDirty = false;

    /**
     * Captures the current Unity activity once; threads and tracker setup use this reference from
     * then on.
     */
    public UlsCamera() {
        instance = this;
        _activity = UnityPlayer.currentActivity;
    }

    /**
     * Closes the camera on the camera thread, after the opens and frames already queued there, and
     * waits until it is released. The threads and the texture are kept, so ResumeProcess can
     * reopen.
     */
    public void SuspendProcess() {
        // Cleared first so that ResumeProcess does not request a render for a frame produced
        // before the suspension.
        frameDirty = false;
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                mCameraThread.closeCamera();
            }
        });
        Log.d(TAG, "SuspendProcess");
    }

    /**
     * Runs the task on the camera thread, after what is already queued there, and waits for it.
     * Nothing runs once that thread's looper has quit.
     */
    private void runOnCameraThread(final Runnable task) {
        // Must not be called on the camera thread itself: the task would queue behind the current
        // message while await blocked that thread. A null handler or a failed post returns at once
        // without running the task.
        final CountDownLatch done = new CountDownLatch(1);
        CameraHandler handler = mCameraThread.getHandler();
        if (handler == null || !handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        }))
            return;
        try {
            done.await();
        } catch (InterruptedException ie) {
            // The interrupt is turned into an exception, while the posted task may still run
            // later.
            throw new RuntimeException("waiting for the camera thread was interrupted");
        }
    }

    /**
     * Does nothing when hasPreview is false. Otherwise it requests a render for a pending frame,
     * then reopens the camera or queues the request if no texture exists yet.
     */
    public void ResumeProcess(boolean hasPreview) {
        if (hasPreview) {
            if ( frameDirty )
                UlsCamera.RequestRenderCallback(1);
            PlayPreview();
        }
    }

    /**
     * Releases the texture, sends render event 2, then shuts down and joins both threads. The
     * camera thread closes the camera as it shuts down. Afterwards the singleton is cleared, so
     * instance() builds a fresh one.
     */
    public void TerminateOperations() {
        Log.d(TAG, "TerminateOperations");

        PreviewTexture.setOnFrameAvailableListener(null);
        PreviewTexture.release();
        PreviewTexture = null;
        PreviewHandle = 0;
        playQueued = false;

        RequestRenderCallback(2);
        deleteCameraThread();
        deleteProcessThread();
        instance = null;
    }

    /**
     * Each thread is created only if it is missing. Blocking on waitUntilReady guarantees both
     * getHandler methods return non-null afterwards.
     */
    void InitializeThreads() {

        // Set up the camera thread.  Start it running, then wait for it to initialize.
        if (mCameraThread == null) {
            Log.d(TAG, "InitializeThreads");

            mCameraThread = new CameraThread(_activity);
            mCameraThread.setName("Camera thread");
            mCameraThread.start();
            mCameraThread.waitUntilReady();
        }

        // Set up the processing thread.  Start it running, then wait for it to initialize.
        if (mProcessingThread == null) {
            mProcessingThread = new ProcessAndRenderThread();
            mProcessingThread.setName("Processing thread");
            mProcessingThread.start();
            mProcessingThread.waitUntilReady();
        }
    }

    /**
     * Passes the rotation through to the tracker. Unlike the other overload, it never enables the
     * recording hint.
     */
    public int initialize(String activationKey, int rotation) {
        int result = Tracker_Initialize(_activity.getAssets(), _activity.getCacheDir().getAbsolutePath(), activationKey, _activity.getPackageName(), rotation);
        Log.d(TAG, "Tracker activated: " + result);
        mbActivationOK = result > 0;

        // Alert user in case activation fails :
        if (!mbActivationOK) {
            Toast.makeText(_activity, "Activation key is invalid or expired.", Toast.LENGTH_LONG).show();
        }

        Log.d(TAG, "Vendor: " + Build.MANUFACTURER + ", Model: " + Build.DEVICE);

        RequestRenderCallback(0);

        return result;
    }

    public int initialize(String activationKey) {
        // Uses rotation 1 for the tracker.
        int result = Tracker_Initialize(_activity.getAssets(), _activity.getCacheDir().getAbsolutePath(), activationKey, _activity.getPackageName(), 1);
        Log.d(TAG, "Tracker activated: " + result);
        mbActivationOK = result > 0;

        // Alert user in case activation fails :
        if (!mbActivationOK) {
            Toast.makeText(_activity, "Activation key is invalid or expired.", Toast.LENGTH_LONG).show();
        }

        // Build.DEVICE codes on this list turn on mUseRecordingHint, which makes openCamera and
        // startFaceDetection clear the recording hint and stopFaceDetection set it.
        List<String> nexusModels = Arrays.asList("mako","hammerhead","grouper","tilapia","flo","deb", "manta");
        if (nexusModels.contains(Build.DEVICE)) {
            mUseRecordingHint = true;
            Log.d(TAG, "This is a Nexus device, using recording hint");
        }

        Log.d(TAG, "Vendor: " + Build.MANUFACTURER + ", Model: " + Build.DEVICE);

        RequestRenderCallback(0);

        return result;
    }

    /**
     * Sends shutdown, which closes the camera and quits the looper, then joins the thread. If the
     * looper has already exited, the join is skipped. mCameraThread must be non-null on entry.
     */
    void deleteCameraThread() {
        Log.d(TAG, "deleteCameraThread");
        CameraHandler ch = mCameraThread.getHandler();
        if (ch != null) {
            ch.sendShutdown();
            try {
                mCameraThread.join();
            } catch (InterruptedException ie) {
                // not expected
                throw new RuntimeException("camera thread join in onPause was interrupted");
            }
        }
        mCameraThread = null;
    }

    /**
     * Same pattern as deleteCameraThread for the processing thread. Pending messages queued behind
     * the shutdown are discarded by Looper.quit.
     */
    public void deleteProcessThread() {
        Log.d(TAG, "deleteProcessThread");
        RenderHandler rh = mProcessingThread.getHandler();
        if (rh != null) {
            rh.sendShutdown();
            try {
                mProcessingThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException("process shutdown join was interrupted", e);
            }
        }
        mProcessingThread = null;
    }

}
