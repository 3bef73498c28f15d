// Stand-in for the GL driver's buffer objects: Robolectric's ShadowGLES20 gives texture,
// framebuffer, shader and program ids but no buffer ids; this adds glGenBuffers, and a framebuffer
// status that a test may set to what a driver reports.
package stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGLES20Buffers extends ShadowGLES20 {
    private static int bufferCount = 0;
    public static int framebufferStatus = GLES20.GL_FRAMEBUFFER_COMPLETE;

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            buffers[offset + i] = ++bufferCount;
        }
    }

    /**
     * Ignores target; real GL reports on the framebuffer bound there.
     */
    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        return framebufferStatus;
    }

    @Resetter
    public static void reset() {
        framebufferStatus = GLES20.GL_FRAMEBUFFER_COMPLETE;
    }
}
