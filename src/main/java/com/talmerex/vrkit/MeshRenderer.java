package com.talmerex.vrkit;

import android.opengl.GLES20;

/**
 * Draws the SphereMesh2 sphere from one texture. A texture type set with setTextureTarget takes
 * effect at the next beginDraw, on the GL thread.
 */
public class MeshRenderer extends GlDrawable {
    boolean textureTargetChanged = false;

    /**
     * Only records the type, because the buffers and program must be rebuilt on the GL thread, at
     * the next beginDraw.
     */
    public void setTextureTarget(Renderer.TextureType textureTarget) {
        textureType = textureTarget;
        textureTargetChanged = true;
    }

    @Override
    public void create() {
        // create builds for the current type itself, so a pending change is dropped.
        textureTargetChanged = false;
        super.create();
    }

    @Override
    public void beginDraw() {
        if (textureTargetChanged) {
            textureTargetChanged = false;
            selectTexCoords(textureType);
        }
        super.beginDraw();
    }

    /** Frees the texture this renderer made for itself (CinemaRenderer's picture) as well. */
    @Override
    public void release() {
        super.release();
        // Renderer.release has already zeroed any framebuffer texture in textureIds[0], so it is
        // not deleted twice. Zeroing afterwards makes a second release harmless.
        if (textureIds[0] != 0) {
            GLES20.glDeleteTextures(1, textureIds, 0);
            textureIds[0] = 0;
        }
    }

    @Override
    void buildBuffers() {
        buildSphereBuffers(false);
    }
}
