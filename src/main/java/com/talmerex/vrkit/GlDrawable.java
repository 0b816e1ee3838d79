package com.talmerex.vrkit;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A mesh drawn by one shader program from one texture: the video's OES texture, or (ST_2D) this
 * drawable's own textureIds[0]. Subclasses build the buffers and may load their own shaders.
 * All methods run on the renderer's GL thread.
 */
public class GlDrawable extends Renderer {
    static final String TAG = "GlDrawable";

    /**
     * textureTarget must match textureType. selectTexCoords keeps the two in step.
     */
    TextureType textureType = TextureType.ST_OES;
    int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    int programHandle = 0;
    int vertexShaderHandle = 0;
    int fragmentShaderHandle = 0;
    /**
     * -1 means the program has no such attribute or uniform. GL ignores uniform calls at location
     * -1.
     */
    int vPositionLocation = -1;
    int vTexCoordLocation = -1;
    int textureTransformLocation = -1;
    int vertexTransformLocation = -1;

    FloatBuffer positionBuffer = null;
    FloatBuffer activeTexCoords = null;
    ShortBuffer indexBuffer = null;

    /** Where draw() renders: framebufferIds[framebufferIndex] of this target; null is the screen. */
    Renderer renderTarget = null;
    /**
     * Index into renderTarget's framebuffers; setRenderTarget resets it to 0.
     */
    int framebufferIndex = 0;
    /** For a pass that draws from other drawables' output: how many frames it reads. */
    int inputFrameCount = 0;

    /**
     * Reused on every draw to avoid allocating per frame.
     */
    final float[] vertexMatrix = new float[16];
    final float[] textureMatrix = new float[16];

    /** Builds positionBuffer, activeTexCoords and indexBuffer. */
    void buildBuffers() {
    }

    /** The buffers of the SphereMesh2 sphere, its texture coordinates flipped or not. */
    void buildSphereBuffers(boolean flipTexCoords) {
        float[] positions = SphereMesh2.getPositions();
        float[] texCoords = SphereMesh2.getTexCoords(flipTexCoords);
        short[] indices = SphereMesh2.getIndices();

        // Native order, with the position reset to 0 so GL reads from the start. Positions take 4
        // bytes per float and indices 2 bytes per short.
        ByteBuffer bb = ByteBuffer.allocateDirect(positions.length * 4);
        bb.order(ByteOrder.nativeOrder());
        positionBuffer = bb.asFloatBuffer();
        positionBuffer.put(positions);
        positionBuffer.position(0);

        ByteBuffer dlb = ByteBuffer.allocateDirect(indices.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        indexBuffer = dlb.asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);

        ByteBuffer tb = ByteBuffer.allocateDirect(texCoords.length * 4);
        tb.order(ByteOrder.nativeOrder());
        activeTexCoords = tb.asFloatBuffer();
        activeTexCoords.put(texCoords);
        activeTexCoords.position(0);
    }

    /** Compiles and links programHandle for the texture type. */
    void loadShader(TextureType type) {
        String vsh;
        String fsh;
        // Only the OES shader has textureTransform. For ST_2D its location is -1, so the camera
        // matrix is ignored.
        if (type == TextureType.ST_OES) {
            vsh = "attribute vec3 vPosition;\n"
                    + "attribute vec2 vTexCoordinate;\n"
                    + "uniform mat4 textureTransform;\n"
                    + "uniform mat4 vertexTransform;\n"
                    + "varying vec2 v_TexCoordinate;\n"
                    + "void main () {\n"
                    + "    v_TexCoordinate = (textureTransform * vec4(vTexCoordinate, 0, 1.0)).xy;\n"
                    + "    gl_Position = vertexTransform * vec4(vPosition, 1.0);\n"
                    + "}";
            fsh = "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "uniform samplerExternalOES texture;\n";
        } else {
            vsh = "attribute vec3 vPosition;\n"
                    + "attribute vec2 vTexCoordinate;\n"
                    + "uniform mat4 vertexTransform;\n"
                    + "varying vec2 v_TexCoordinate;\n"
                    + "void main () {\n"
                    + "    v_TexCoordinate = vTexCoordinate;\n"
                    + "    gl_Position = vertexTransform * vec4(vPosition, 1.0);\n"
                    + "}";
            fsh = "precision mediump float;\n"
                    + "uniform sampler2D texture;\n";
        }
        // The fragment tail shared by both texture types.
        fsh += "varying vec2 v_TexCoordinate;\n"
                + "void main () {\n"
                + "    gl_FragColor = texture2D(texture, v_TexCoordinate);\n"
                + "}";
        vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vsh);
        fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fsh);
        programHandle = ShaderHelper.linkProgram(vertexShaderHandle, fragmentShaderHandle,
                new String[] {"texture", "vPosition", "vTexCoordinate", "textureTransform"});
    }

    /** Sets up for a texture type: the sampling target, the buffers and the program. */
    public void selectTexCoords(TextureType type) {
        // The old program is freed before a new one is built, so switching types does not leak it.
        releaseProgram();
        textureType = type;
        textureTarget = (type == TextureType.ST_OES) ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES
                : GLES20.GL_TEXTURE_2D;
        buildBuffers();
        loadShader(type);
    }

    public void create() {
        // Builds for the current textureType, which is ST_OES unless changed.
        selectTexCoords(textureType);
    }

    /** Reloads the program after release() and binds it again with the current buffers. */
    public void reset() {
        // Does not free the old program; it expects release() to have run first.
        loadShader(textureType);
        beginDraw();
    }

    @Override
    public void release() {
        // Framebuffers are freed first, then the program.
        super.release();
        releaseProgram();
    }

    private void releaseProgram() {
        // A zero handle means nothing to free. Zeroing afterwards makes a second call harmless.
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle);
        }
        if (vertexShaderHandle != 0) {
            GLES20.glDeleteShader(vertexShaderHandle);
        }
        if (fragmentShaderHandle != 0) {
            GLES20.glDeleteShader(fragmentShaderHandle);
        }
        programHandle = 0;
        vertexShaderHandle = 0;
        fragmentShaderHandle = 0;
    }

    /**
     * Draws into target's framebuffers from now on (count of width x height), or into the view's
     * viewport again when target is null, which frees the old target's framebuffers.
     */
    public void setRenderTarget(Renderer target, int width, int height, int count) {
        if (target != null) {
            renderTarget = target;
            // createFramebuffers replaces the target's earlier framebuffers. The index is reset
            // because the new count may be smaller.
            renderTarget.createFramebuffers(width, height, count);
            framebufferIndex = 0;
        } else {
            if (renderTarget != null) renderTarget.releaseFramebuffers();
            renderTarget = null;
        }
    }

    /** Uses the program, binds this drawable's own texture if it has one, and the buffers. */
    public void beginDraw() {
        GLES20.glUseProgram(programHandle);
        // Looked up on every call, because selectTexCoords and reset can replace the program.
        vPositionLocation = GLES20.glGetAttribLocation(programHandle, "vPosition");
        vTexCoordLocation = GLES20.glGetAttribLocation(programHandle, "vTexCoordinate");
        textureTransformLocation = GLES20.glGetUniformLocation(programHandle, "textureTransform");
        vertexTransformLocation = GLES20.glGetUniformLocation(programHandle, "vertexTransform");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // With no own texture, whatever is already bound to unit 0 (such as the video's OES
        // texture) stays in place.
        if (textureIds[0] != 0) {
            GLES20.glBindTexture(textureTarget, textureIds[0]);
        }
        // The sampler reads unit 0, matching the glActiveTexture call above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "texture"), 0);
        bindBuffers();
    }

    public void endDraw() {
        // Only attributes the program has are disabled, since -1 is not a valid index.
        if (vPositionLocation >= 0) GLES20.glDisableVertexAttribArray(vPositionLocation);
        if (vTexCoordLocation >= 0) GLES20.glDisableVertexAttribArray(vTexCoordLocation);
        if (textureIds[0] != 0) {
            GLES20.glBindTexture(textureTarget, 0);
        }
        GLES20.glUseProgram(0);
    }

    private void bindBuffers() {
        if (vPositionLocation >= 0 && positionBuffer != null) {
            positionBuffer.position(0);
            GLES20.glEnableVertexAttribArray(vPositionLocation);
            // 3 floats per vertex. A stride of 0 means tightly packed.
            GLES20.glVertexAttribPointer(vPositionLocation, 3, GLES20.GL_FLOAT, false, 0, positionBuffer);
        }
        if (vTexCoordLocation >= 0 && activeTexCoords != null) {
            activeTexCoords.position(0);
            GLES20.glEnableVertexAttribArray(vTexCoordLocation);
            // 2 floats per texture coordinate.
            GLES20.glVertexAttribPointer(vTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, activeTexCoords);
        }
    }

    /**
     * Draws with the program bound by beginDraw: the view (its viewport), a pass before this
     * one (drawView), then this drawable.
     */
    public void render(ViewState view, float[] world, float[] camera) {
        setView(view);
        drawView(view, camera);
        draw(view, world, camera);
    }

    void setView(ViewState view) {
        view.applyViewport();
    }

    /** A pass that must run before this drawable's own; none here. */
    void drawView(ViewState view, float[] camera) {
    }

    /**
     * world (the model rotation) goes through the view's eye matrix into vertexTransform; camera
     * (the video frame's texture matrix) goes to textureTransform. A null world draws the mesh as
     * it is, a null camera leaves the texture coordinates as they are.
     */
    void draw(ViewState view, float[] world, float[] camera) {
        if (renderTarget != null) {
            // Draws into the target's framebuffer at the target's own size, not the view's.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget.framebufferIds[framebufferIndex]);
            GLES20.glViewport(0, 0, renderTarget.width, renderTarget.height);
        } else {
            view.applyViewport();
        }
        Matrix.setIdentityM(vertexMatrix, 0);
        Matrix.setIdentityM(textureMatrix, 0);
        // With no world, the identity matrix stays, so the mesh is drawn untransformed.
        if (world != null) {
            MatrixUtils.multiply(vertexMatrix, view.getEyeMatrix(renderTarget == null), world);
        }
        GLES20.glUniformMatrix4fv(vertexTransformLocation, 1, false, vertexMatrix, 0);
        // With no camera, the identity matrix leaves the texture coordinates unchanged.
        GLES20.glUniformMatrix4fv(textureTransformLocation, 1, false,
                camera != null ? camera : textureMatrix, 0);
        draw();
        if (renderTarget != null) {
            // Rebinds the default framebuffer so later passes draw to the screen.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    /** Draws every index of indexBuffer with the bound program. */
    public void draw() {
        bindBuffers();
        // GL reads from the buffer's position, so it is reset to 0. buildBuffers must have run, or
        // indexBuffer is null. Unsigned shorts limit a mesh to 65536 vertices.
        indexBuffer.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(),
                GLES20.GL_UNSIGNED_SHORT, indexBuffer);
    }

    void checkGlError(String op) {
        // Reports only one pending error flag; call right after the operation being checked.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }

    void logMessage(String msg) {
        // Only logged when Debug.DEBUG is set.
        if (Debug.DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
