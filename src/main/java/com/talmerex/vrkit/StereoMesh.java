/*
 * Draws a textured quad (two triangles over four corners) and supplies per-eye texture coordinates
 * for side-by-side or top-bottom stereo frames. mode selects full-width, half-width or
 * caller-supplied coordinates and positions. buildBuffers fills the position, index and texture
 * buffers and derives a left and a right copy of the coordinates. selectTexCoords then points
 * activeTexCoords at one of the three buffers. A stereo-mode change is only recorded as dirty and
 * is applied at the next selectTexCoords.
 */
package com.talmerex.vrkit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class StereoMesh extends GlDrawable {
    FloatBuffer texCoordBuffer = null;
    FloatBuffer leftTexCoordBuffer = null;
    FloatBuffer rightTexCoordBuffer = null;

    /**
     * Corners run top-left, bottom-left, bottom-right, top-right in clip-space units, drawn as
     * triangles 0-1-2 and 0-2-3.
     */
    private float[] defaultPositions = {-1.0f, 1.0f, 0.0f,
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            1.0f, 1.0f, 0.0f};
    private float[] customPositions = null;
    private float[] customTexCoords = null;

    private short[] indexData = {0, 1, 2, 0, 2, 3};
    private float[] fullTexCoords = {0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
            1.0f, 1.0f};
    /**
     * Same corners as fullTexCoords, but u stops at 0.5, covering the left half of the texture.
     */
    private float[] halfTexCoords = {0.0f, 1.0f,
            0.0f, 0.0f,
            0.5f, 0.0f,
            0.5f, 1.0f};


    public static final int MODE_FULL = 0;
    public static final int MODE_HALF = 1;
    public static final int MODE_CUSTOM = 2;
    /**
     * Replaced by the constructor argument; any value other than MODE_HALF and MODE_FULL takes the
     * custom branches in getTexCoords.
     */
    int mode = MODE_FULL;

    public StereoMesh(int mode) {
        this.mode = mode;
    }

    boolean dirty = false;
    VRConst.Video3DMode   stereoMode = VRConst.Video3DMode.LeftRight;
    /**
     * Splits each (u, v) pair of the current coordinates into a left-eye and a right-eye copy; src
     * must hold whole pairs, since an odd length would read past its end.
     */
    private void buildTexCoords() {
        float[] src = getTexCoords();
        float[] left = new float[src.length];
        float[] right = new float[src.length];

        if (stereoMode ==	VRConst.Video3DMode.TopBottom) {
            for (int i = 0 ; i < src.length ; i=i+2){
                //上下模式：横向保持全宽，纵向各取一半
                left[i] = src[i];
                // Example: corner (1.0, 1.0) becomes (1.0, 0.5) for the left eye and (1.0, 1.0)
                // for the right.
                left[i+1] = src[i+1]/2.0f;
                right[i] = src[i];
                right[i+1] = src[i+1]/2.0f + 0.5f;
            }
        } else {
            for (int i = 0 ; i < src.length ; i=i+2) {
                // u is halved and the right eye is shifted by 0.5, so (1.0, 1.0) becomes (0.5,
                // 1.0) left and (1.0, 1.0) right; with halfTexCoords, u 0.5 becomes 0.25 and 0.75.
                left[i] = src[i] / 2.0f;
                left[i + 1] = src[i + 1];
                right[i] = src[i] / 2.0f + 0.5f;
                right[i + 1] = src[i + 1];
            }
        }

        // Each eye gets its own direct native-order buffer, rewound so GL reads from the first
        // coordinate.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(left.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        leftTexCoordBuffer = byteBuf.asFloatBuffer();
        leftTexCoordBuffer.put(left);
        leftTexCoordBuffer.position(0);

        byteBuf = ByteBuffer.allocateDirect(right.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        rightTexCoordBuffer = byteBuf.asFloatBuffer();
        rightTexCoordBuffer.put(right);
        rightTexCoordBuffer.position(0);
    }
    public void setStereoMode(VRConst.Video3DMode mode) {
        // Setting the current mode again does nothing; a change only marks the per-eye buffers
        // stale.
        if (stereoMode != mode) {
            stereoMode = mode;
            dirty = true;
        }
    }

    // 根据左右眼视图选择纹理坐标
    public void selectTexCoords(ViewState.ViewMode viewMode) {
        // Stale per-eye buffers are rebuilt before one is chosen; any view mode other than the two
        // halves uses the full buffer, which is null until buildBuffers has run.
        if (dirty) {
            buildTexCoords();
            dirty = false;
        }
        switch (viewMode) {
            case LeftHalf:
                activeTexCoords = leftTexCoordBuffer;
                break;
            case RightHalf:
                activeTexCoords = rightTexCoordBuffer;
                break;
            default:
                activeTexCoords = texCoordBuffer;
                break;
        }
    }
    /**
     * Stores the arrays themselves, not copies. They take effect only when buildBuffers next runs,
     * for positions only in MODE_CUSTOM and for coordinates in any mode besides half and full.
     */
    public void setCustomMesh(float[] positions, float[] texCoords) {
        customPositions = positions;
        customTexCoords = texCoords;
    }

    @Override
    void buildBuffers() {
        ByteBuffer indexByteBuf = ByteBuffer.allocateDirect(indexData.length * 2);
        indexByteBuf.order(ByteOrder.nativeOrder());
        indexBuffer = indexByteBuf.asShortBuffer();
        indexBuffer.put(indexData);
        indexBuffer.position(0);

        ByteBuffer byteBuf = ByteBuffer.allocateDirect(getPositions().length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        positionBuffer = byteBuf.asFloatBuffer();
        positionBuffer.put(getPositions());
        positionBuffer.position(0);

        byteBuf = ByteBuffer.allocateDirect(getTexCoords().length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        texCoordBuffer = byteBuf.asFloatBuffer();
        texCoordBuffer.put(getTexCoords());
        texCoordBuffer.position(0);

        // Every mode builds the per-eye buffers here; selectTexCoords rebuilds them after a stereo
        // mode change.
        buildTexCoords();

        // The per-eye buffers are ready, but the full coordinates stay active until
        // selectTexCoords picks another buffer.
        activeTexCoords = texCoordBuffer;
    }

    float[] getTexCoords() {
        // MODE_HALF returns halfTexCoords and MODE_FULL returns fullTexCoords; any other mode
        // returns customTexCoords when set, and otherwise the full set.
        switch (mode) {
            case MODE_HALF:
                return halfTexCoords;
            case MODE_FULL:
                break;
            default:
                if (customTexCoords != null)
                    return customTexCoords;
        }
        return fullTexCoords;
    }

    float[] getPositions() {
        // Custom positions need both MODE_CUSTOM and a non-null array, so with mode 5 and a custom
        // mesh set, the texture coordinates are custom but the positions are the defaults.
        if (mode == MODE_CUSTOM && customPositions != null)
            return customPositions;
        else
            return defaultPositions;
    }
}
