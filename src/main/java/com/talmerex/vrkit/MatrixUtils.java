/*
 * Static helpers for 4x4 float matrices stored column-major in 16-element arrays (element [col*4 +
 * row]), the layout android.opengl.Matrix uses. Each method writes into a caller-supplied output
 * array and returns it, so calls can be chained. multiply and the rotate helpers read the input
 * values they need before overwriting them, so the output may be the same array as an input.
 * lookAt builds a view matrix from scratch, and each rotate helper post-multiplies an existing
 * matrix by a rotation about one axis.
 */
package com.talmerex.vrkit;

import android.opengl.Matrix;

class MatrixUtils {
    /**
     * Computes mOut = lhs * rhs, where each output column is lhs applied to the matching column of
     * rhs. All of lhs is held in locals, and each rhs column is read before the same output column
     * is written, so mOut may be lhs or rhs. Example: with lhs a translation (lhs[12] = tx) and
     * rhs the identity, the last column gives mOut[12] = a30 * 1 = tx.
     */
    public static float[] multiply(float[] mOut, float[] lhs, float[] rhs) {
        float a00 = lhs[0], a01 = lhs[1], a02 = lhs[2], a03 = lhs[3];
        float a10 = lhs[4], a11 = lhs[5], a12 = lhs[6], a13 = lhs[7];
        float a20 = lhs[8], a21 = lhs[9], a22 = lhs[10], a23 = lhs[11];
        float a30 = lhs[12], a31 = lhs[13], a32 = lhs[14], a33 = lhs[15];
        float b0, b1, b2, b3;

        // Column 0 of the result is a weighted sum of lhs's four columns, with weights rhs[0..3];
        // the blocks below repeat this for columns 1 to 3.
        b0 = rhs[0]; b1 = rhs[1]; b2 = rhs[2]; b3 = rhs[3];
        mOut[0] = b0*a00 + b1*a10 + b2*a20 + b3*a30;
        mOut[1] = b0*a01 + b1*a11 + b2*a21 + b3*a31;
        mOut[2] = b0*a02 + b1*a12 + b2*a22 + b3*a32;
        mOut[3] = b0*a03 + b1*a13 + b2*a23 + b3*a33;

        b0 = rhs[4]; b1 = rhs[5]; b2 = rhs[6]; b3 = rhs[7];
        mOut[4] = b0*a00 + b1*a10 + b2*a20 + b3*a30;
        mOut[5] = b0*a01 + b1*a11 + b2*a21 + b3*a31;
        mOut[6] = b0*a02 + b1*a12 + b2*a22 + b3*a32;
        mOut[7] = b0*a03 + b1*a13 + b2*a23 + b3*a33;

        b0 = rhs[8]; b1 = rhs[9]; b2 = rhs[10]; b3 = rhs[11];
        mOut[8] = b0*a00 + b1*a10 + b2*a20 + b3*a30;
        mOut[9] = b0*a01 + b1*a11 + b2*a21 + b3*a31;
        mOut[10] = b0*a02 + b1*a12 + b2*a22 + b3*a32;
        mOut[11] = b0*a03 + b1*a13 + b2*a23 + b3*a33;

        b0 = rhs[12]; b1 = rhs[13]; b2 = rhs[14]; b3 = rhs[15];
        mOut[12] = a00*b0 + a10*b1 + a20*b2 + a30*b3;
        mOut[13] = a01*b0 + a11*b1 + a21*b2 + a31*b3;
        mOut[14] = a02*b0 + a12*b1 + a22*b2 + a32*b3;
        mOut[15] = b0*a03 + b1*a13 + b2*a23 + b3*a33;

        return mOut;
    }

    /**
     * Post-multiplies src by a rotation about X of rad radians. Only columns 1 and 2 change.
     */
    public static float[] rotateX(float[] result, float[] src, float rad) {
        float s = (float) Math.sin(rad);
        float c = (float) Math.cos(rad);

        // Columns 1 and 2 are cached before any write because each new column mixes both old ones;
        // this also lets result be src.
        float a10 = src[4];
        float a11 = src[5];
        float a12 = src[6];
        float a13 = src[7];
        float a20 = src[8];
        float a21 = src[9];
        float a22 = src[10];
        float a23 = src[11];

        // A separate result array needs the untouched columns 0 and 3 copied; when result is src
        // they already hold the right values.
        if (src != result) {
            result[0] = src[0];
            result[1] = src[1];
            result[2] = src[2];
            result[3] = src[3];
            result[12] = src[12];
            result[13] = src[13];
            result[14] = src[14];
            result[15] = src[15];
        }


        // Example: rad = PI/2 gives c about 0 and s = 1, so column 1 becomes the old column 2 and
        // column 2 becomes the negated old column 1.
        result[4] = a10 * c + a20 * s;
        result[5] = a11 * c + a21 * s;
        result[6] = a12 * c + a22 * s;
        result[7] = a13 * c + a23 * s;
        result[8] = a20 * c - a10 * s;
        result[9] = a21 * c - a11 * s;
        result[10] = a22 * c - a12 * s;
        result[11] = a23 * c - a13 * s;

        return result;
    }

    /**
     * Post-multiplies a by a rotation about Y of rad radians; only columns 0 and 2 change, mixed
     * from cached old values so out may be a. With rad = PI/2, column 0 becomes the negated old
     * column 2 and column 2 becomes the old column 0.
     */
    public static float[] rotateY(float[] out, float[] a, float rad) {
        float s = (float) Math.sin(rad);
        float c = (float) Math.cos(rad);
        float a00 = a[0];
        float a01 = a[1];
        float a02 = a[2];
        float a03 = a[3];
        float a20 = a[8];
        float a21 = a[9];
        float a22 = a[10];
        float a23 = a[11];

        // Columns 1 and 3 are copied only when out is a distinct array.
        if (a != out) {
            out[4] = a[4];
            out[5] = a[5];
            out[6] = a[6];
            out[7] = a[7];
            out[12] = a[12];
            out[13] = a[13];
            out[14] = a[14];
            out[15] = a[15];
        }

        out[0] = a00 * c - a20 * s;
        out[1] = a01 * c - a21 * s;
        out[2] = a02 * c - a22 * s;
        out[3] = a03 * c - a23 * s;
        out[8] = a00 * s + a20 * c;
        out[9] = a01 * s + a21 * c;
        out[10] = a02 * s + a22 * c;
        out[11] = a03 * s + a23 * c;
        return out;
    }

    /**
     * Post-multiplies a by a rotation about Z of rad radians; only columns 0 and 1 change. With
     * rad = PI/2, column 0 becomes the old column 1 and column 1 becomes the negated old column 0.
     */
    public static float[] rotateZ(float[] out, float[] a, float rad) {
        float s = (float) Math.sin(rad);
        float c = (float) Math.cos(rad);
        float a00 = a[0];
        float a01 = a[1];
        float a02 = a[2];
        float a03 = a[3];
        float a10 = a[4];
        float a11 = a[5];
        float a12 = a[6];
        float a13 = a[7];

        // Columns 2 and 3 are copied only when out is a distinct array.
        if (a != out) {
            out[8] = a[8];
            out[9] = a[9];
            out[10] = a[10];
            out[11] = a[11];
            out[12] = a[12];
            out[13] = a[13];
            out[14] = a[14];
            out[15] = a[15];
        }


        out[0] = a00 * c + a10 * s;
        out[1] = a01 * c + a11 * s;
        out[2] = a02 * c + a12 * s;
        out[3] = a03 * c + a13 * s;
        out[4] = a10 * c - a00 * s;
        out[5] = a11 * c - a01 * s;
        out[6] = a12 * c - a02 * s;
        out[7] = a13 * c - a03 * s;
        return out;
    }

    /**
     * Builds a view matrix for a camera at eye looking at center. z is the unit vector from center
     * to eye, x = up × z normalised, and y = z × x; these are stored as the rows of the rotation,
     * and the last column moves eye to the origin. Only elements 0..2 of eye, center and up are
     * read. Example: eye (0,0,5), center (0,0,0) and up (0,1,0) give z = (0,0,1), x = (1,0,0), y =
     * (0,1,0) and out[14] = -5.
     */
    public static float[] lookAt(float[] out, float[] eye, float[] center, float[] up) {
        float x0, x1, x2, y0, y1, y2, z0, z1, z2, len;
        float eyex = eye[0];
        float eyey = eye[1];
        float eyez = eye[2];
        float upx = up[0];
        float upy = up[1];
        float upz = up[2];
        float centerx = center[0];
        float centery = center[1];
        float centerz = center[2];

        // When eye equals center there is no direction to normalise (the length below would be
        // zero), so the identity is returned.
        if (eyex == centerx && eyey == centery && eyez == centerz) {
            Matrix.setIdentityM(out, 0);
            return out;
        }

        z0 = eyex - centerx;
        z1 = eyey - centery;
        z2 = eyez - centerz;

        len = 1.0f / (float) Math.sqrt(z0 * z0 + z1 * z1 + z2 * z2);
        z0 *= len;
        z1 *= len;
        z2 *= len;

        x0 = upy * z2 - upz * z1;
        x1 = upz * z0 - upx * z2;
        x2 = upx * z1 - upy * z0;
        len = (float) Math.sqrt(x0 * x0 + x1 * x1 + x2 * x2);
        // An up vector parallel to the view direction makes this cross product zero. x is then set
        // to zero instead of dividing by zero, which also makes y zero below.
        if (len == 0) {
            x0 = 0;
            x1 = 0;
            x2 = 0;
        } else {
            len = 1 / len;
            x0 *= len;
            x1 *= len;
            x2 *= len;
        }

        y0 = z1 * x2 - z2 * x1;
        y1 = z2 * x0 - z0 * x2;
        y2 = z0 * x1 - z1 * x0;

        len = (float) Math.sqrt(y0 * y0 + y1 * y1 + y2 * y2);
        if (len == 0) {
            y0 = 0;
            y1 = 0;
            y2 = 0;
        } else {
            len = 1 / len;
            y0 *= len;
            y1 *= len;
            y2 *= len;
        }

        out[0] = x0;
        out[1] = y0;
        out[2] = z0;
        out[3] = 0;
        out[4] = x1;
        out[5] = y1;
        out[6] = z1;
        out[7] = 0;
        out[8] = x2;
        out[9] = y2;
        out[10] = z2;
        out[11] = 0;
        // Each axis is dotted with eye and negated, so the eye position maps to the origin.
        out[12] = -(x0 * eyex + x1 * eyey + x2 * eyez);
        out[13] = -(y0 * eyex + y1 * eyey + y2 * eyez);
        out[14] = -(z0 * eyex + z1 * eyey + z2 * eyez);
        out[15] = 1;

        return out;
    }

}
