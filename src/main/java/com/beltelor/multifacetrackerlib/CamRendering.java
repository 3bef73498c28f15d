/*
 * Copies each camera frame from an external OES texture into an RGBA 2D preview texture through an
 * offscreen framebuffer, then hands that texture to UlsCamera. InitializePipeline uploads the quad
 * buffers, builds the shader program and creates the external texture given to the camera.
 * UpdatePipeline, called repeatedly, refreshes the surface texture and, only while
 * waitForTrackerUpdate is false, saves the caller's bindings, lazily creates the preview texture
 * and framebuffer sized to the camera preview, draws one textured quad and restores the bindings.
 * GL handles live in static fields where 0 means not created, and every call needs the GL context
 * current on the calling thread.
 */
package com.beltelor.multifacetrackerlib;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class CamRendering {
    /**
     * GL handles, each in a one-element array because the GLES20 gen and delete calls take an
     * array and offset; 0 means not yet created or already destroyed, which the generate and
     * destroy methods test for.
     */
    static final int[] vertexBuffer = new int[1];
    static final int[] textureBuffer = new int[1];
    static final int[] surfaceTexture = new int[1];
    static final int[] frameBuffer = new int[1];
    static final int[] previewTexture = new int[1];

    /**
     * Bindings captured by PreserveGLRenderingContext and put back by RestoreGLRenderingContext,
     * so drawing leaves the caller's framebuffer, renderbuffer, array buffers and program as they
     * were.
     */
    static final int[] previousFBO = new int[1];
    static final int[] previousRenderBuffer = new int[1];
    static final int[] previousProgram = new int[1];
    static final int[] previousABO = new int[1];
    static final int[] previousEAB = new int[1];

    /**
     * 2x2 rotation matrix filled by CalculateOrientationMatrix in the order cos, sin, -sin, cos.
     */
    static final float[] mOrientationM = new float[4];


    /**
     * Preview size in pixels, copied from the camera on each CheckPipeline; it sizes both the
     * preview texture storage and the draw viewport.
     */
    static int _width;
    static int _height;
    public static int _rotation;
    public static boolean _find_faces;
    // while set, UpdatePipeline skips drawing the camera frame
    static boolean waitForTrackerUpdate = true;

    /**
     * Clip-space corners of a quad covering the whole viewport, in the order top-left,
     * bottom-left, bottom-right, top-right; the index data and both texture tables follow this
     * order.
     */
    static final float[] vertexData = {
            -1.f, 1.f,
            -1.f, -1.f,
            1.f, -1.f,
            1.f, 1.f,
    };

    static final float[] textureData = {
        // for the front facing camera
            0.f, 1.f,
            0.f, 0.f,
            1.f, 0.f,
            1.f, 1.f,
    };

    /**
     * Same corners as textureData with t flipped to 1 - t, so the back camera image comes out
     * vertically mirrored relative to the front one; the top-left vertex samples t = 0 here and t
     * = 1 there.
     */
    static final float[] textureDataBackCam = {
            // for the back facing camera
            0.f, 0.f,
            0.f, 1.f,
            1.f, 1.f,
            1.f, 0.f,
    };

    /**
     * Two triangles, 0-1-2 and 0-2-3, sharing the diagonal from top-left to bottom-right, so six
     * indices draw the full quad.
     */
    static final short[] indexData = {
            0, 1, 2,
            0, 2, 3,
    };

    /**
     * Passes the position through unchanged, so the quad fills the viewport, and forwards the
     * texture coordinate to the fragment shader.
     */
    static final String vShader =
            "precision lowp float;" +
                    "attribute vec2 a_position;" +
                    "attribute vec2 a_texcoord;" +
                    "varying vec2 v_texcoord;" +
                    "void main () { gl_Position = vec4(a_position, 0.0, " +
                    "1.0);" +
                    "v_texcoord = a_texcoord; }";

    /**
     * samplerExternalOES is only available with the GL_OES_EGL_image_external extension, and the
     * directive needs its explicit newline because it must sit on its own line while the rest of
     * the source is concatenated without line breaks.
     */
    static final String fShader =
            "#extension GL_OES_EGL_image_external : require \n" +
                    "precision lowp float;" +
                    "uniform samplerExternalOES sTexture;" +
                    "varying vec2 v_texcoord;" +
                    "void main () { gl_FragColor = texture2D(sTexture, v_texcoord); }";

    static int program;
    static int mPositionLoc;
    static int mTexCoordLoc;
    static int mSurfaceLoc;

    /**
     * Direct, native-order buffers let GL read the client data, and position(0) rewinds after put
     * so uploads start at the first element. Byte sizes are element counts times element size: 8
     * floats times 4 is 32 bytes, 6 shorts times 2 is 12 bytes.
     */
    static final FloatBuffer vData = (FloatBuffer) ByteBuffer.allocateDirect(vertexData.length * 4).
            order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertexData).position(0);
    static final FloatBuffer tData = (FloatBuffer) ByteBuffer.allocateDirect(textureData.length * 4).
            order(ByteOrder.nativeOrder()).asFloatBuffer().put(textureData).position(0);
    static final FloatBuffer tDataBackCam = (FloatBuffer) ByteBuffer.allocateDirect(textureDataBackCam.length * 4).
            order(ByteOrder.nativeOrder()).asFloatBuffer().put(textureDataBackCam).position(0);
    static final ShortBuffer iData = (ShortBuffer) ByteBuffer.allocateDirect(indexData.length * 2).
            order(ByteOrder.nativeOrder()).asShortBuffer().put(indexData).position(0);

    /**
     * Reads frontalCamera from UlsCamera.instance, so the camera must exist first. A failure is
     * only logged: the surface texture is still attempted, and Draw later refuses to run without a
     * program.
     */
    public static void InitializePipeline() {
        if (!GenerateResources(UlsCamera.instance.frontalCamera)) {
            CamExtensions.Log("Error: Resource generation failed");
        }

        if (!GenerateSurfaceTexture()) {
            CamExtensions.Log("Error: SurfaceTexture generation failed");
        }
    }

    /**
     * The surface texture is refreshed on every call, but a frame is drawn only when
     * waitForTrackerUpdate is false; it is set back to true before drawing, so each clearing
     * yields one draw. Bindings are restored before UpdateTexture passes on the preview texture,
     * size and rotation, whether or not drawing succeeded.
     */
    public static void UpdatePipeline() {
        UlsCamera.UpdateSurfaceTexture();
        if (!waitForTrackerUpdate) {
            waitForTrackerUpdate = true;
            // save the caller's GL state so it can be restored after drawing
            PreserveGLRenderingContext();
            if (CheckPipeline()) {
                Draw();
            }
            RestoreGLRenderingContext();
            UlsCamera.UpdateTexture(_width, _height, previewTexture[0], _rotation);
        }

    }

    /**
     * Unlike ResetPipeline, this also disposes the tracker and leaves the default framebuffer
     * bound.
     */
    public static void TerminatePipeline() {
        DestroySurfaceTexture();
        DestroyFBO();
        DestroyPreviewTexture();
        DestroyResources();
        UlsCamera.Tracker_Dispose();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        CamExtensions.Log("Clean up rendering pipeline");
    }

    /**
     * Rebuilds buffers, program and surface texture at once; the preview texture and framebuffer
     * are recreated lazily by the next CheckPipeline, which picks up the current preview size.
     */
    public static void ResetPipeline() {
        DestroySurfaceTexture();
        DestroyFBO();
        DestroyPreviewTexture();
        DestroyResources();
        CamExtensions.Log("Reset rendering pipeline");
        InitializePipeline();
    }

    /**
     * Buffer sizes are passed in bytes, capacity times 4. Returns false as soon as a buffer handle
     * is 0, leaving any earlier buffer for DestroyResources. Returns true even if LoadProgram
     * yields 0, because Draw checks program before using it.
     */
    static boolean GenerateResources(boolean isFrontalFacingCam) {
        // upload data to the GPU
        GLES20.glGenBuffers(1, vertexBuffer, 0);
        if (vertexBuffer[0] > 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vData.capacity() * 4, vData, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
        else {
            return false;
        }

        GLES20.glGenBuffers(1, textureBuffer, 0);
        if (textureBuffer[0] > 0) {
            // map textures based on the current root camera
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, textureBuffer[0]);
            if (isFrontalFacingCam) {
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, tData.capacity() * 4, tData, GLES20.GL_STATIC_DRAW);
            } else {
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, tDataBackCam.capacity() * 4, tDataBackCam, GLES20.GL_STATIC_DRAW);
            }
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
        else {
            return false;
        }

        program = LoadProgram();
        CamExtensions.Log("Generated Resources");
        return true;
    }

    /**
     * No storage is allocated for the external target; the handle is passed to
     * UlsCamera.OnCreatedSurfaceTexture, and Draw samples it through samplerExternalOES.
     */
    static boolean GenerateSurfaceTexture() {
        // create the external texture the camera preview is streamed into
        GLES20.glGenTextures(1, surfaceTexture, 0);
        if (surfaceTexture[0] > 0) {
            // bind the external texture target
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, surfaceTexture[0]);
            // linear interpolation
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // clamp to edge
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // hand the texture over to the camera
            UlsCamera.OnCreatedSurfaceTexture(surfaceTexture[0]);
        }
        else {
            return false;
        }
        CamExtensions.Log("Generated SurfaceTexture");
        return true;
    }

    /**
     * Storage is allocated with null data, so its contents are undefined until Draw renders into
     * it; _width and _height must already be set, which CheckPipeline does just before calling
     * this. The texture is left bound to GL_TEXTURE_2D.
     */
    static boolean GeneratePreviewTexture() {
        // generate texture handles to be passed to the plugin
        GLES20.glGenTextures(1, previewTexture, 0);
        if (previewTexture[0] > 0) {
            // set some preferrable defaults
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previewTexture[0]);
            // linear interpolation
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // clamp to edge
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // allocate storage for the preview texture
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, _width, _height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        } else {
            return false;
        }
        CamExtensions.Log("Generated Preview Texture");
        return true;
    }

    /**
     * Requires the preview texture, since it becomes color attachment 0. On success the new
     * framebuffer stays bound; CheckPipeline runs between the preserve and restore calls, so the
     * caller's binding is put back afterwards.
     */
    static boolean GenerateFBO() {
        if (previewTexture[0] <= 0) {
            CamExtensions.Log("Error: Preview texture not created");
            return false;
        }
        // generate frame buffers
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        if (frameBuffer[0] > 0) {
            // bind the following changes using the frame buffer target
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
            // bind the preview texture and attach it to the frame buffer texture2d target
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previewTexture[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, previewTexture[0], 0);
        } else {
            CamExtensions.Log("Error: Frame buffer not created");
            return false;
        }

        // A complete check catches attachments the driver rejects, for example a zero-sized
        // preview texture. The rejected framebuffer is deleted, so the next CheckPipeline tries
        // again.
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            CamExtensions.Log("Error: Failed to generate valid FBO attachment from preview texture");
            DestroyFBO();
            return false;
        }
        CamExtensions.Log("Generated FBO");
        return true;
    }

    /**
     * The guard skips handles that were never created, and resetting to 0 lets
     * GenerateSurfaceTexture run again; DestroyFBO and DestroyPreviewTexture follow the same
     * pattern.
     */
    static void DestroySurfaceTexture() {
        if (surfaceTexture[0] <= 0) {
            return;
        }
        GLES20.glDeleteTextures(1, surfaceTexture, 0);
        surfaceTexture[0] = 0;
    }

    static void DestroyFBO() {
        if (frameBuffer[0] <= 0) {
            return;
        }
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        frameBuffer[0] = 0;
    }

    static void DestroyPreviewTexture() {
        if (previewTexture[0] <= 0) {
            return;
        }
        GLES20.glDeleteTextures(1, previewTexture, 0);
        previewTexture[0] = 0;
    }

    /**
     * There is no guard here, since GL ignores deleting name 0. Zeroing program makes Draw refuse
     * to draw until GenerateResources runs again.
     */
    static void DestroyResources() {
        GLES20.glDeleteBuffers(1, vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, textureBuffer, 0);
        GLES20.glDeleteProgram(program);

        vertexBuffer[0] = textureBuffer[0] = program = mSurfaceLoc = mTexCoordLoc = 0;
    }

    /**
     * Renders the camera frame into the preview texture: the viewport matches the preview size,
     * and blending, depth testing, culling and polygon offset are turned off so each quad pixel
     * simply overwrites the target.
     */
    static void Draw() {
        if (program <= 0) {
            CamExtensions.Log("Error: GL draw failed");
            return;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glViewport(0, 0, _width, _height);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        // With no element buffer bound, glDrawElements reads indices from the client-side iData
        // buffer instead of treating it as an offset.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glPolygonOffset(0, 0);
        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
        GLES20.glUseProgram(program);
        // clear the color buffer
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // activate texture unit 0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // bind the surface texture
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, surfaceTexture[0]);
        // ensure the sampler of the current texture is stored at slot 0
        GLES20.glUniform1i(mSurfaceLoc, 0);
        // bind buffers
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer[0]);
        GLES20.glEnableVertexAttribArray(mPositionLoc);
        // Stride 0 and offset 0 read tightly packed pairs of floats from the buffer bound just
        // before.
        GLES20.glVertexAttribPointer(mPositionLoc, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, textureBuffer[0]);
        GLES20.glEnableVertexAttribArray(mTexCoordLoc);
        GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexData.length, GLES20.GL_UNSIGNED_SHORT,
                iData);
        // Disabling the arrays keeps the caller's attribute state free of these locations, which
        // PreserveGLRenderingContext does not save.
        GLES20.glDisableVertexAttribArray(mPositionLoc);
        GLES20.glDisableVertexAttribArray(mTexCoordLoc);
        // flush pending commands
        GLES20.glFlush();
    }

    /**
     * Returns false without a camera instance. The preview texture is created before the
     * framebuffer because GenerateFBO rejects a missing texture; each is created only while its
     * handle is 0, so a framebuffer that failed is retried on the next call.
     */
    static boolean CheckPipeline() {
        if (UlsCamera.instance == null) {
            return false;
        }
        _width = UlsCamera.instance.previewWidth;
        _height = UlsCamera.instance.previewHeight;
        if (previewTexture[0] <= 0) {
            if (!GeneratePreviewTexture()) {
                CamExtensions.Log("Error: Preview texture generation failed");
                return false;
            }
        }

        if (frameBuffer[0] <= 0) {
            if (!GenerateFBO()) {
                CamExtensions.Log("Error: FBO generation failed");
                return false;
            }
        }
        return true;
    }

    /**
     * Only these five bindings are saved; RestoreGLRenderingContext rebinds the same five and
     * clears the saved values to 0.
     */
    static void PreserveGLRenderingContext() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFBO, 0);
        GLES20.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, previousRenderBuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, previousABO, 0);
        GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, previousEAB, 0);
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, previousProgram, 0);
    }

    static void RestoreGLRenderingContext() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFBO[0]);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, previousRenderBuffer[0]);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, previousABO[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, previousEAB[0]);
        GLES20.glUseProgram(previousProgram[0]);
        previousProgram[0] = previousEAB[0] = previousABO[0] = previousRenderBuffer[0] = previousFBO[0] = 0;
    }

    /**
     * Degrees are converted to radians with pi approximated as 3.1415925. For rotation 90, cos is
     * about 0 and sin about 1, giving roughly 0, 1, -1, 0; for 180 it gives about -1, 0, 0, -1.
     */
    public static void CalculateOrientationMatrix(int rotation) {
        final float cosW = (float)Math.cos(rotation * 3.1415925f / 180.0f);
        final float sinW = (float)Math.sin(rotation * 3.1415925f / 180.0f);
        mOrientationM[0] = cosW;
        mOrientationM[1] = sinW;
        mOrientationM[2] = -sinW;
        mOrientationM[3] = mOrientationM[0];
    }

    /**
     * glGetError returns and clears one pending error flag, so calling this consumes the error it
     * reports.
     */
    static void LogVerboseGL(String msg) {
        Log.d("Unity", "UlsCamera: " + msg + " with error " + GLES20.glGetError());
    }

    /**
     * Returns the shader handle, or 0 if creation or compilation fails, deleting a shader that did
     * not compile.
     */
    static int LoadShader(int type, String shaderCode) {
        int[] compiled = new int[1];

        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            CamExtensions.Log("Error: Unable to create shader object");
            return 0;
        }

        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

        if (compiled[0] == 0) {
            CamExtensions.Log("Error: Failed to compile shader");
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Returns a linked program, or 0 on any failure. Attribute and uniform locations are stored in
     * static fields for Draw, with -1 for a name not active in the program; the attached shaders
     * deleted after linking are only flagged and are freed along with the program.
     */
    static int LoadProgram() {
        int vShaderHandle = LoadShader(GLES20.GL_VERTEX_SHADER, vShader);
        if (vShaderHandle == 0) {
            return 0;
        }
        int fShaderHandle = LoadShader(GLES20.GL_FRAGMENT_SHADER, fShader);
        if (fShaderHandle == 0) {
            GLES20.glDeleteShader(vShaderHandle);
            return 0;
        }
        // create shader program and we can delete the shader now
        int programHandle = GLES20.glCreateProgram();
        if (programHandle == 0) {
            CamExtensions.Log("Error: Failed to create GL program");
            return 0;
        }
        GLES20.glAttachShader(programHandle, vShaderHandle);
        GLES20.glAttachShader(programHandle, fShaderHandle);
        GLES20.glLinkProgram(programHandle);

        int[] linked = new int[1];
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linked, 0);

        if (linked[0] == 0) {
            CamExtensions.Log("Error: Linking GL program failed");
            GLES20.glDeleteProgram(programHandle);
            return 0;
        }
        // extract attribute shader locations
        mPositionLoc = GLES20.glGetAttribLocation(programHandle, "a_position");
        mTexCoordLoc = GLES20.glGetAttribLocation(programHandle, "a_texcoord");
        mSurfaceLoc = GLES20.glGetUniformLocation(programHandle, "sTexture");
        // delete shaders
        GLES20.glDeleteShader(vShaderHandle);
        GLES20.glDeleteShader(fShaderHandle);

        return programHandle;
    }
}
