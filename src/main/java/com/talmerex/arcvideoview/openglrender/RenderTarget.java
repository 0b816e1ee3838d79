package com.talmerex.arcvideoview.openglrender;

import android.graphics.SurfaceTexture;

/**
 * What the player draws into instead of the view: getTextures()[0] is null until the renderer has
 * made it.
 */
public abstract class RenderTarget {
    private final SurfaceTexture[] textures = new SurfaceTexture[1];

    /**
     * Returns the field itself, so a caller holding the array sees the texture once the renderer
     * sets it.
     */
    public synchronized SurfaceTexture[] getTextures() {
        return textures;
    }

    /**
     * Package-private; only the renderer sets it, from its GL thread.
     */
    synchronized void setTexture(SurfaceTexture texture) {
        textures[0] = texture;
    }

    public abstract void resize(int width, int height);

    public abstract void release();
}
