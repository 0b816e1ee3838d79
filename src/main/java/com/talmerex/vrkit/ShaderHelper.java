package com.talmerex.vrkit;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Helper class that has static methods for loading OpenGL shaders.
 * 
 */
class ShaderHelper {
    /** Tag for logging. */
    static final String TAG = "ShaderHelper";

    /**
     * Links a vertex shader and a fragment shader together into an OpenGL ES
     * program.
     * 
     * @param vertexShaderHandle
     *            the vertex shader handle
     * @param fragmentShaderHandle
     *            the fragment shader handle
     * @param attributes
     *            attribute names
     * @return An OpenGL handle to the program, or 0 on failure
     */
    public static int linkProgram(int vertexShaderHandle,
            int fragmentShaderHandle, String[] attributes) {
        // Both shader handles are attached but never detached or deleted here, so the caller keeps
        // ownership of them. A 0 handle from a failed compile makes the link fail, and this then
        // returns 0.
        int programHandle = GLES20.glCreateProgram();
        if (programHandle != 0) {
            GLES20.glAttachShader(programHandle, vertexShaderHandle);
            GLES20.glAttachShader(programHandle, fragmentShaderHandle);

            GLES20.glLinkProgram(programHandle);

            // Get link status and delete the program if link fails
            final int[] linkStatus = new int[1];
            GLES20
                    .glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS,
                            linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "Could not link program: ");
                // Read the log before deleting, because the handle is invalid afterwards.
                Log.e(TAG, GLES20.glGetProgramInfoLog(programHandle));
                GLES20.glDeleteProgram(programHandle);
                programHandle = 0;
            }
        }
        return programHandle;
    }

    /**
     * Compiles a shader from source code.
     * 
     * @param shaderType
     *            the shader type
     * @param shaderSource
     *            the shader source code
     * @return An OpenGL handle to the shader, or 0 on failure
     */
    public static int compileShader(final int shaderType,
            final String shaderSource) {
        // glCreateShader returns 0 on error, for example without a current GL context. In that
        // case no source is set and 0 is returned.
        int shaderHandle = GLES20.glCreateShader(shaderType);

        if (shaderHandle != 0) {
            GLES20.glShaderSource(shaderHandle, shaderSource);

            GLES20.glCompileShader(shaderHandle);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS,
                    compileStatus, 0);

            if (compileStatus[0] == GLES20.GL_FALSE) {
                Log.e(TAG, "Could not compile shader " + shaderType + ":");
                // Fetch the log before the shader is deleted.
                Log.e(TAG, GLES20.glGetShaderInfoLog(shaderHandle));
                GLES20.glDeleteShader(shaderHandle);
                shaderHandle = 0;
            }
        }
        return shaderHandle;
    }
}
