/*
 * Holds camera, viewport and source geometry for one eye. From these it derives an off-axis
 * frustum, the viewport point on the frustum's axis and a normalised distortion circle. setScale,
 * setSource and setCamera each recompute all three at once. setViewport does not, so it must come
 * before one of them for viewportCenter to use the new viewport. getEyeMatrix and
 * getDistortionCircle return internal arrays that later calls overwrite.
 */
package com.talmerex.vrkit;

import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.Matrix;

class ViewState {
    enum ViewMode {
        FullSight,
        LeftHalf,
        RightHalf,
        CloneHalf
    }

    static final float NEAR_PLANE = 0.2f;
    static final float FAR_PLANE = 1.0f;

    int viewportX = 0;
    int viewportY = 0;
    int viewportWidth = 0;
    int viewportHeight = 0;
    float eyeX = 0.0f;
    float eyeY = 0.0f;
    float eyeZ = 0.0f;
    float centerX = 0.0f;
    float centerY = 0.0f;
    float centerZ = 1.0f;
    float scale = 1.0f;

    ViewMode mode = ViewMode.FullSight;

    float[] viewMatrix = new float[16];
    float[] eyeMatrix = new float[16];
    float[] frustumMatrix = new float[16];
    float textureWidth = 0.0f;
    float offsetX = 0.0f;
    float pixelScale = 0.0f;
    float sourceWidth = 0.0f;
    float sourceHeight = 0.0f;

    float frustumLeft = 0.0f;
    float frustumRight = 0.0f;
    float frustumTop = 0.0f;
    float frustumBottom = 0.0f;
    float baseOffset = 0.0f;

    Point viewportCenter = new Point(0, 0);

    float[] distortionCircle = new float[3];

    /**
     * Extents are in source units divided by scale, then multiplied by NEAR_PLANE / pixelScale to
     * get near-plane values. Example in FullSight with source 1920×1080, scale 1 and pixelScale
     * 1000: 960 × 0.0002 gives left and right ±0.192, top and bottom ±0.108, and a circle centre
     * of (0.5, 0.5).
     */
    private void computeFrustum() {
        float halfNearPlaneWidth = NEAR_PLANE / pixelScale;
        // These top and bottom values, taken from offsetX and baseOffset, survive only in the two
        // half modes; FullSight and CloneHalf overwrite them with symmetric halves.
        float viewTop = (sourceHeight - offsetX + baseOffset) / scale;
        float viewBottom = (offsetX - baseOffset) / scale;
        float viewLeft = 0.0f;
        float viewRight = 0.0f;

        switch (mode) {
            case FullSight:
                viewLeft = sourceWidth / 2.0f / scale;
                viewRight = sourceWidth / 2.0f / scale;
                viewTop = sourceHeight / 2.0f / scale;
                viewBottom = sourceHeight / 2.0f / scale;
                break;
            case LeftHalf:
            case RightHalf:
                // The right extent is half the texture width, and the left is what remains of half
                // the source width. Example: source 1920 and texture 1600 give right 800 and left
                // 160.
                float videoWidth = textureWidth / 2.0f;
                viewLeft = sourceWidth / 2.0f - videoWidth;
                viewRight = videoWidth;
                viewLeft /= scale;
                viewRight /= scale;
                break;
            case CloneHalf:
                // CloneHalf uses a quarter of the source width on each side and half the height
                // above and below.
                viewLeft = sourceWidth / 4.0f / scale;
                viewRight = sourceWidth / 4.0f / scale;
                viewTop = sourceHeight / 2.0f / scale;
                viewBottom = sourceHeight / 2.0f / scale;
                break;
        }

        // RightHalf swaps the left and right extents so the frustum is mirrored, and its
        // viewportCenter.x uses the swapped share.
        if(mode != ViewMode.RightHalf) {
            frustumLeft = -viewLeft * halfNearPlaneWidth;
            frustumRight = viewRight * halfNearPlaneWidth;
            frustumTop = viewTop * halfNearPlaneWidth;
            frustumBottom = -viewBottom * halfNearPlaneWidth;
            // Example: viewportX 0, width 1000, left 160 and right 800 give x = 1000*160/960 ≈
            // 166.
            viewportCenter.x = (int)(viewportX +
                    (viewportWidth * viewLeft / (viewLeft + viewRight)));
        }
        else {
            frustumLeft = -viewRight * halfNearPlaneWidth;
            frustumRight = viewLeft * halfNearPlaneWidth;
            frustumTop = viewTop * halfNearPlaneWidth;
            frustumBottom = -viewBottom * halfNearPlaneWidth;
            viewportCenter.x = (int)(viewportX +
                    (viewportWidth * viewRight / (viewLeft + viewRight)));
        }
        viewportCenter.y = (int)(viewportY +
                (viewportHeight * viewBottom / (viewTop + viewBottom)));
        // The circle centre is where the frustum axis falls, as a 0..1 fraction measured from the
        // left edge and the bottom edge.
        distortionCircle[0] = Math.abs(frustumLeft)/(Math.abs(frustumLeft)+Math.abs(frustumRight));
        distortionCircle[1] = Math.abs(frustumBottom)/(Math.abs(frustumTop)+Math.abs(frustumBottom));
        // squared distance from the center to the farthest viewport corner
        distortionCircle[2] = Math.max(Math.max(distortionCircle[0]*distortionCircle[0] +
                        distortionCircle[1]*distortionCircle[1],
                distortionCircle[0]*distortionCircle[0] +
                        (1.0f-distortionCircle[1])*(1.0f-distortionCircle[1])),
                Math.max((1.0f-distortionCircle[0])*(1.0f-distortionCircle[0]) +
                                distortionCircle[1]*distortionCircle[1],
                        (1.0f-distortionCircle[0])*(1.0f-distortionCircle[0]) +
                                (1.0f-distortionCircle[1])*(1.0f-distortionCircle[1])));
    }

    public void applyViewport() {
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
    }

    public void setScale(float _scale) {
        scale = _scale;
        computeFrustum();
    }

    public void setSource(float _textureWidth, float _pixelScale, float offset, float width, float height) {
        textureWidth = _textureWidth;
        offsetX = offset;
        pixelScale = _pixelScale;
        sourceWidth = width;
        sourceHeight = height;

        computeFrustum();
    }

    /**
     * Stores eye position, look-at target and mode, then recomputes; the up vector is fixed at +Y
     * in getEyeMatrix.
     */
    public void setCamera(float _fov,
                          float _eyeX, float _eyeY, float _eyeZ,
                          float _centerX, float _centerY, float _centerZ, ViewMode _mode) {
        eyeX = _eyeX;
        eyeY = _eyeY;
        eyeZ = _eyeZ;
        centerX = _centerX;
        centerY = _centerY;
        centerZ = _centerZ;
        mode = _mode;

        computeFrustum();
    }

    /**
     * Only stores the rectangle; viewportCenter keeps its old value until the next recompute.
     */
    public void setViewport(int _viewportX, int _viewportY, int _viewportWidth, int _viewportHeight) {
        viewportX = _viewportX;
        viewportY = _viewportY;
        viewportWidth = _viewportWidth;
        viewportHeight = _viewportHeight;
    }

    public float[] getEyeMatrix(boolean applyViewport) {
        Matrix.setIdentityM(eyeMatrix, 0);

        // A zero-width frustum returns identity instead of calling Matrix.frustumM, which rejects
        // equal left and right values.
        if(frustumLeft == 0 && frustumRight == 0) {
            return eyeMatrix;
        }
        Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ,
                0f, 1.0f, 0.0f);

        Matrix.frustumM(frustumMatrix, 0, frustumLeft,
                frustumRight, frustumBottom, frustumTop,
                NEAR_PLANE, FAR_PLANE);

        // Projection times look-at, so points are first moved into eye space and then projected.
        MatrixUtils.multiply(eyeMatrix, frustumMatrix, viewMatrix);
        return eyeMatrix;
    }

    public Point getViewportCenter() {
        return viewportCenter;
    }

    /**
     * Returns the live array of centre x, centre y and the third value computed in computeFrustum.
     */
    public float[] getDistortionCircle() {
        return distortionCircle;
    }
}
