/*
 * Owns one set of offscreen framebuffers of a single size, each rendering into its own RGBA
 * texture. createFramebuffers frees any previous set and then makes count new ones.
 * releaseFramebuffers deletes them and zeroes the texture slots they used, and release does only
 * that. GlDrawable.draw binds framebufferIds[framebufferIndex] and sets its viewport from width
 * and height.
 */
package com.talmerex.vrkit;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Something that can be drawn into: its framebuffers render into its own textures (textureIds),
 * which it then samples as ST_2D in its own pass. GL calls need the renderer thread's context.
 */
public class Renderer {
    /**
     * GlDrawable maps ST_OES to the external OES texture target and ST_2D to GL_TEXTURE_2D.
     */
    public enum TextureType {
        ST_2D,
        ST_OES
    }

    int width = 0;
    int height = 0;
    int frameCount = 0;
    int[] framebufferIds = new int[0];
    /**
     * Starts with two slots, so textureIds[0] can be checked before any framebuffer exists;
     * framebufferIds starts empty.
     */
    int[] textureIds = new int[2];

    /**
     * Replaces any earlier framebuffers with count new ones of width x height, each with an RGBA
     * colour texture in textureIds[i].
     */
    void createFramebuffers(int width, int height, int count) {
        // Releasing first means calling this again with a new size or count frees the old set.
        releaseFramebuffers();
        this.width = width;
        this.height = height;
        frameCount = count;
        framebufferIds = new int[count];
        // The array only grows: count 3 replaces the two slots with three, while count 1 keeps
        // both slots and overwrites only [0].
        if (textureIds.length < count) {
            textureIds = new int[count];
        }
        GLES20.glGenFramebuffers(count, framebufferIds, 0);
        GLES20.glGenTextures(count, textureIds, 0);
        for (int i = 0; i < count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
            // A null pixel pointer only allocates storage; the contents are undefined until
            // something draws into the framebuffer.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textureIds[i], 0);
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            // An incomplete framebuffer is only logged; the loop goes on to set up the rest.
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                Log.e("Renderer", "framebuffer " + i + " incomplete: " + status);
            }
        }
        // Unbinding afterwards stops later GL calls from going to the last framebuffer or texture
        // set up here.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    void releaseFramebuffers() {
        // Only the first frameCount texture ids are deleted and zeroed; any extra slots keep their
        // values.
        if (frameCount > 0) {
            GLES20.glDeleteFramebuffers(frameCount, framebufferIds, 0);
            GLES20.glDeleteTextures(frameCount, textureIds, 0);
            for (int i = 0; i < frameCount; i++) {
                textureIds[i] = 0;
            }
        }
        frameCount = 0;
        framebufferIds = new int[0];
    }

    public void release() {
        releaseFramebuffers();
    }
}
