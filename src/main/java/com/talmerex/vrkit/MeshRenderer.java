package com.talmerex.vrkit;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Draws the SphereMesh2 sphere from one texture. A texture type set with setTextureTarget takes
 * effect at the next beginDraw, on the GL thread.
 */
public class MeshRenderer extends GlDrawable {
    boolean textureTargetChanged = false;

    public void setTextureTarget(Renderer.TextureType textureTarget) {
        textureType = textureTarget;
        textureTargetChanged = true;
    }

    @Override
    public void create() {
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
        if (textureIds[0] != 0) {
            GLES20.glDeleteTextures(1, textureIds, 0);
            textureIds[0] = 0;
        }
    }

    @Override
    void buildBuffers() {
        float[] positions = SphereMesh2.getPositions();
        float[] texCoords = SphereMesh2.getTexCoords(false);
        short[] indices = SphereMesh2.getIndices();

        ByteBuffer bb = ByteBuffer.allocateDirect(positions.length * 4);
        bb.order(ByteOrder.nativeOrder());
        positionBuffer = bb.asFloatBuffer();
        positionBuffer.put(positions);
        positionBuffer.position(0);

        ByteBuffer ib = ByteBuffer.allocateDirect(indices.length * 2);
        ib.order(ByteOrder.nativeOrder());
        indexBuffer = ib.asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);

        ByteBuffer tb = ByteBuffer.allocateDirect(texCoords.length * 4);
        tb.order(ByteOrder.nativeOrder());
        activeTexCoords = tb.asFloatBuffer();
        activeTexCoords.put(texCoords);
        activeTexCoords.position(0);
    }
}
