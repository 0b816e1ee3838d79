/*
 * Renders a 180-degree panorama through an inherited index buffer. loadShader compiles and links a
 * shader pair for either an external OES texture or a regular 2D texture. draw then binds the
 * target, uploads the matrices and shader uniforms, and issues one indexed triangle draw. The
 * fragment shader stretches the horizontal texture coordinate by 360 / fov around centerX and
 * paints black outside the band the field of view covers. loadShader has to run before draw,
 * because draw looks its uniforms up on the programHandle that loadShader sets.
 */
package com.talmerex.vrkit;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

class Pano180SubRenderer extends Pano3DBaseRenderer {
    @Override
    void draw(ViewState viewState, float[] world, float[] camera) {
		// Offscreen rendering targets the framebuffer for the current framebufferIndex and covers its
		// full texture size. Otherwise the view's own viewport is used.
		if (renderTarget != null) {
        	GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget.framebufferIds[framebufferIndex]);
            GLES20.glViewport(0, 0, renderTarget.width, renderTarget.height);
			Log.i("Pano180SubRe","customDraw iTexWidth = "+renderTarget.width + "iTexHeight = "+renderTarget.height);
		} else {
			viewState.applyViewport();
		}
        // Both matrices are reset every frame, so nothing carries over between draws.
        Matrix.setIdentityM(textureMatrix, 0);
        Matrix.setIdentityM(vertexMatrix, 0);
        // When world is null the vertex transform stays identity.
        if (world != null) {
            // vertexMatrix = eye matrix * world; the flag passed to getEyeMatrix is true only when
            // drawing without an offscreen target.
            MatrixUtils.multiply(vertexMatrix, viewState.getEyeMatrix(renderTarget == null),
                    world);
        }
        // Tell OpenGL what to render.

        GLES20.glUniformMatrix4fv(vertexTransformLocation, 1, false, vertexMatrix, 0);
		// camera is uploaded unchanged as the texture transform; of the two vertex shaders below,
		// only the OES one declares textureTransform.
		GLES20.glUniformMatrix4fv(textureTransformLocation, 1, false, camera, 0);

		// Uniform locations are looked up by name on every draw, from the program linked in
		// loadShader.
		int centerXLocation = GLES20.glGetUniformLocation(programHandle, "centerX");
		int fovLocation = GLES20.glGetUniformLocation(programHandle, "fov");
		int widthLocation = GLES20.glGetUniformLocation(programHandle, "widthX");
		// With widthX = 1 and centerX = 0.5, the shader keeps texture x in [0.5 - fov/720, 0.5 +
		// fov/720]; for fov 180 that is [0.25, 0.75].
		GLES20.glUniform1f(fovLocation, fieldOfView);
		GLES20.glUniform1f(widthLocation, 1);
		GLES20.glUniform1f(centerXLocation, 0.5f);

        // Render the vertices.
        indexBuffer.position(0);
        // glDrawElements with a client-side Buffer reads from the buffer's current position, hence
        // the rewind above; all indices up to capacity are drawn as triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);

		// Binding framebuffer 0 afterwards returns later drawing to the default framebuffer.
		if (renderTarget != null)
        	GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    void loadShader(GlDrawable.TextureType type) {
		Log.i("Pano180SubRe","loadShader type = "+type);
        String vsSrc, fsSrc;
        // OES textures need the external-image extension and samplerExternalOES; this branch also
        // runs the texture coordinates through textureTransform.
        if (type == GlDrawable.TextureType.ST_OES) {
            // Texture x is remapped as centerX + (u - centerX) * 360 / fov. With fov 180 and
            // centerX 0.5, u = 0.25 samples x = 0 and u = 0.75 samples x = 1, so that band shows
            // the full image width; fragments with u outside [l, r] are opaque black.
            fsSrc = "#extension GL_OES_EGL_image_external : require\n" +
                    "precision highp float;\n" +
                    "uniform float centerX;\n" +
                    "uniform float widthX;\n" +
                    "uniform float fov;\n" +
                    "uniform samplerExternalOES texture;\n" +
                    "varying vec2 v_TexCoordinate;\n" +
                    "void main () {\n" +
                    "\tfloat x = centerX + (v_TexCoordinate.x - centerX) * 360.0 / fov;\n" +
                    "\tfloat y = v_TexCoordinate.y;\n" +
					"\tfloat l = centerX - widthX / 2.0 * fov / 360.0;\n" +
					"\tfloat r = centerX + widthX / 2.0 * fov / 360.0;\n" +
                    "   if(v_TexCoordinate.x >= l && v_TexCoordinate.x <= r) {\n" +
                    "       gl_FragColor = texture2D(texture, vec2(x, y));\n" +
                    "   } else {\n" +
                    "       gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n" +
					"\t}\n" +
                    "}";

            // textureTransform is applied to the incoming coordinate as a point (z 0, w 1), and
            // only xy is kept.
            vsSrc = "attribute vec3 vPosition;\n" +
                    "attribute vec2 vTexCoordinate;\n" +
                    "uniform mat4 textureTransform;\n" +
                    "uniform mat4 vertexTransform;\n" +
                    "varying vec2 v_TexCoordinate;\n" +
                    "void main () {\n" +
                    "    v_TexCoordinate = (textureTransform * vec4(vTexCoordinate, 0, 1.0)).xy;\n" +
                    "    gl_Position = vertexTransform * vec4(vPosition, 1.0);" +
                    "}";
        } else {
            // Same remapping and black border as the OES shader, sampling a regular sampler2D.
            fsSrc = "precision highp float;\n" +
                    "uniform sampler2D texture;\n" +
                    "uniform float centerX;\n" +
                    "uniform float widthX;\n" +
                    "uniform float fov;\n" +
                    "varying vec2 v_TexCoordinate;\n" +
                    "void main () {\n" +
                    "\tfloat x = centerX + (v_TexCoordinate.x - centerX) * 360.0 / fov;\n" +
                    "\tfloat y = v_TexCoordinate.y;\n" +
					"\tfloat l = centerX - widthX / 2.0 * fov / 360.0;\n" +
					"\tfloat r = centerX + widthX / 2.0 * fov / 360.0;\n" +
					"   if(v_TexCoordinate.x >= l && v_TexCoordinate.x <= r) {\n" +
					"       gl_FragColor = texture2D(texture, vec2(x, y));\n" +
					"   } else {\n" +
					"       gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n" +
					"\t}\n" +
                    "}";

            // There is no texture transform here, so coordinates pass straight through.
            vsSrc = "attribute vec3 vPosition;\n" +
                    "attribute vec2 vTexCoordinate;\n" +
                    "uniform mat4 vertexTransform;\n" +
                    "varying vec2 v_TexCoordinate;\n" +
                    "void main () {\n" +
                    "    v_TexCoordinate = vTexCoordinate;\n" +
                    "    gl_Position = vertexTransform * vec4(vPosition, 1.0);" +
                    "}";
        }


        fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fsSrc);
        vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vsSrc);

        // The linked program handle is the one draw queries for centerX, fov and widthX.
        programHandle = ShaderHelper.linkProgram(vertexShaderHandle, fragmentShaderHandle,
                new String[] { "texture", "vPosition", "vTexCoordinate", "textureTransform" });

        setFieldOfView(180);
    }
}
