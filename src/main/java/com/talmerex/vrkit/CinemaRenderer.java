/*
 * Draws a bitmap as a flat textured quad using the base MeshRenderer's buffers, then draws the
 * inner mesh over it in a second pass. Each draw does the same steps in order: it picks the view
 * mode, applies any transform queued by setTransform, creates the texture on first use and uploads
 * the bitmap only when setBitmap has marked it dirty. Each pass draws into either the render
 * target's framebuffer or the view's viewport, and the framebuffer is unbound after each pass.
 * create and release forward to both the base renderer and the inner program.
 */
package com.talmerex.vrkit;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

class CinemaRenderer extends MeshRenderer {

    /**
     * Inner mesh whose draw sends the caller's camera matrix straight through as the vertex
     * transform. When a world matrix is given, it combines that matrix with the view's eye matrix
     * for the texture transform.
     */
    class PassthroughProgram extends StereoMesh {

        public PassthroughProgram() {
            super(MODE_CUSTOM);
        }

        @Override
        void draw(ViewState view, float[] world, float[] camera) {
            // Both matrices are reset on every call, so a null world leaves an identity texture
            // transform rather than the previous frame's value.
            Matrix.setIdentityM(textureMatrix, 0);
            Matrix.setIdentityM(vertexMatrix, 0);

            // The eye matrix is asked to apply the viewport only when drawing to screen, that is,
            // when no render target is set.
            if(world != null)
                MatrixUtils.multiply(textureMatrix, view.getEyeMatrix(renderTarget==null), world);
            GLES20.glUniformMatrix4fv(vertexTransformLocation, 1, false, camera, 0); // vertexTransform param
            GLES20.glUniformMatrix4fv(textureTransformLocation, 1, false, textureMatrix, 0);      // textureTransform param
            GLES20.glDrawElements (GLES20.GL_TRIANGLES, indexBuffer.capacity(),
                    GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        }
    }

    /**
     * Second-pass mesh: its shape comes from setTransform and its texture coordinates follow the
     * view mode chosen on each draw.
     */
    StereoMesh program = new PassthroughProgram();
    /**
     * View supplied through setRenderMode; draw reads its mode outside the two cinema render
     * modes, so in those other modes it must be set before draw.
     */
    ViewState view;
    /**
     * Set by setBitmap and cleared once the bitmap has been uploaded in draw.
     */
    boolean textureDirty = false;
    VRConst.RenderMode renderMode = VRConst.RenderMode.CINEMAVIEW;
    Bitmap bitmap = null;
    /**
     * Copy of the matrix given to setTransform; the next draw consumes it and resets it to null.
     */
    float[] pendingTransform = null;

    @Override
    public void beginDraw() {
    }

    @Override
    public void endDraw() {
    }

    @Override
    public void create() {
        super.create();
        program.create();
    }

    /**
     * Recycles the previous bitmap unless the same instance is passed again, so a caller must not
     * use a bitmap after replacing it.
     */
    public void setBitmap(Bitmap bitmap) {
        if(this.bitmap != null && this.bitmap != bitmap) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
        textureDirty = true;
    }

    public void setRenderMode(VRConst.RenderMode mode, ViewState view) {
        this.renderMode = mode;
        this.view = view;
    }

    public void setVideo3DMode(VRConst.Video3DMode mode) {
        program.setStereoMode(mode);
    }

    void applyViewMode(ViewState.ViewMode viewMode) {
        program.selectTexCoords(viewMode);
    }

    @Override
    protected void draw(ViewState view, float[] world, float[] camera) {
        // In CINEMAVIEW and CINEMAVIEW3DREAL the view passed to draw decides the mode; in any
        // other mode the view stored by setRenderMode decides it.
        ViewState.ViewMode mode = (renderMode == VRConst.RenderMode.CINEMAVIEW || renderMode == VRConst.RenderMode.CINEMAVIEW3DREAL) ? view.mode : this.view.mode;
        applyViewMode(mode);

        // The mesh is rebuilt here, inside draw, rather than in setTransform, so buffer work
        // happens in the draw call.
        if(pendingTransform != null) {
            program.setCustomMesh(pendingTransform, null);
            program.buildBuffers();
            pendingTransform = null;
        }

        // A zero id means no texture exists yet; one is generated once and then reused on later
        // draws.
        if(textureIds[0] == 0) {
            // Bind a texture to a texture unit
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // Generate a texture object
            GLES20.glGenTextures(1, textureIds, 0);
            checkGlError("Texture generate");
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);

            // Set the filtering mode
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            // Set the texture wrapping mode
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        // The bitmap upload below goes into whichever 2D texture is bound once the base beginDraw
        // has run.
        super.beginDraw();

        // Uploads only after a change; a null bitmap leaves the texture's contents as they were.
        if(textureDirty && bitmap != null) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            textureDirty = false;
        }

        if(renderTarget != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget.framebufferIds[framebufferIndex]);
            GLES20.glViewport(0, 0, renderTarget.width, renderTarget.height);
        }
        else {
            view.applyViewport();
        }

        Matrix.setIdentityM(textureMatrix, 0);
        MatrixUtils.multiply(textureMatrix, view.getEyeMatrix(renderTarget==null), world);
        Matrix.setIdentityM(vertexMatrix, 0);
        // Turns the quad 180 degrees about the Y axis before it is sent as the vertex transform.
        Matrix.rotateM(vertexMatrix, 0, 180, 0, 1, 0);

        // Pass the projection and view transformation to the shader
        GLES20.glUniformMatrix4fv(vertexTransformLocation, 1, false, vertexMatrix, 0); // vertexTransform param
        GLES20.glUniformMatrix4fv(textureTransformLocation, 1, false, textureMatrix, 0);      // textureTransform param

        GLES20.glDrawElements (GLES20.GL_TRIANGLES, indexBuffer.capacity(),
                GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        logMessage("glDrawElements:"+GLES20.glGetError());

        // The framebuffer is unbound after the first pass and bound again before the inner mesh's
        // pass.
        if(renderTarget != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        // Disable the vertex attribute array
        GLES20.glDisableVertexAttribArray(vPositionLocation);
        GLES20.glDisableVertexAttribArray(vTexCoordLocation);

        // Second pass: the inner mesh draws with its own program over the same target.
        program.beginDraw();

        if(renderTarget != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget.framebufferIds[framebufferIndex]);
            GLES20.glViewport(0, 0, renderTarget.width, renderTarget.height);
        }
        else {
            view.applyViewport();
        }
        program.render(view, world, camera);
        if(renderTarget != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        program.endDraw();
    }

    /**
     * The inner program keeps the requested texture type for its coordinates, while the base
     * renderer is always switched to a 2D texture because it draws the bitmap.
     */
    @Override
    public void setTextureTarget(Renderer.TextureType textureTarget) {
        program.selectTexCoords(textureTarget);
        textureTargetChanged = true;
        super.setTextureTarget(Renderer.TextureType.ST_2D);
    }

    @Override
    public void setRenderTarget(Renderer target, int width, int height, int count) {
        if (target != null){
            renderTarget = target;
            renderTarget.createFramebuffers(width, height, count);
            framebufferIndex = 0;
        }else{
            if (renderTarget != null ) renderTarget.releaseFramebuffers();
            renderTarget = null;
        }
    }

    public void setTransform(float[] matrix) {
        pendingTransform = matrix.clone();
    }

    @Override
    public void release() {
        super.release();
        program.release();
    }
}
