/*
 * Draws a full-screen mesh whose fragment shader interleaves the left and right eye textures
 * across groups of four pixel columns. bindProgram selects the program, binds the eye textures to
 * units 0 and 1 and attaches the vertex buffers. draw then chooses a framebuffer or viewport, sets
 * the per-frame uniforms, issues one indexed draw, and calls unbindProgram to restore GL state.
 * selectTexCoords builds the buffers and the program that draw relies on.
 */
package com.talmerex.vrkit;

import android.opengl.GLES20;
import android.opengl.Matrix;

public class InterlaceRenderer extends StereoMesh {
	/**
	 * m is the pixel column modulo 4. When frameCnt is 2, phases 2 and 3 read ltexture and phases
	 * 0 and 1 read rtexture, at x equal to the column rounded down to an even number times unit.
	 * For example, a 1000-pixel viewport gives unit 0.001, so column 7 has m 3 and samples
	 * ltexture at x = 3*0.001*2 = 0.006. For any other frameCnt, only ltexture is sampled, with a
	 * separate x formula for each phase.
	 */
	final String interlaceFragmentShader = "precision highp float;\n"
			+ "uniform sampler2D ltexture;\n" 
			+ "uniform sampler2D rtexture;\n"
			+ "varying vec2 v_TexCoordinate;\n" 
			+ "uniform float unit;\n"
			+ "uniform int frameCnt;\n" 
			+ "void main () {\n" 
			+ "   float m = mod(floor(gl_FragCoord.x),4.0);\n"
			+ "\tif(frameCnt == 2) {\n" 
			+ "   \tfloat x = floor(gl_FragCoord.x/2.0)*unit*2.0;\n"
			+ "\t\tif(m >= 2.0) \n"
			+ "\t\t\tgl_FragColor = texture2D(ltexture, vec2(x, (v_TexCoordinate.y-0.5)/1.0+0.5));\n"
			+ "\t\telse\n"
			+ "\t\t\tgl_FragColor = texture2D(rtexture, vec2(x, (v_TexCoordinate.y-0.5)/1.0+0.5));\n"
			+ "\t} else {\n" 
			+ "   \tfloat x = floor(gl_FragCoord.x);\n"
			+ "\t\tif(m == 0.0) {\n"
			+ "\t\t\tx = 0.5 + unit * x * 0.5;\n"
			+ "\t\t} else if(m == 1.0) {\n"
			+ "\t\t\tx = 0.5 + unit * floor(x/4.0) * 4.0 * 0.5 + unit;\n"
			+ "\t\t} else if(m == 2.0){\n"
			+ "\t\t\tx = unit * (x * 0.5 - 1.0);\n"
			+ "\t\t} else {\n"
			+ "\t\t\tx = unit * (x - 1.0) * 0.5;\n"
			+ "\t\t}\n"
			+ "\t\tgl_FragColor = texture2D(ltexture, vec2(x, v_TexCoordinate.y));\n"
			+ "\t}" 
			+ "}";

	/**
	 * Read by bindProgram; when true, the two sampler uniforms are pointed at each other's texture
	 * unit.
	 */
	boolean swapEyes = false;

	public InterlaceRenderer() {
		super(MODE_FULL);		
		inputFrameCount = 2;
	}


	private void bindProgram() {
		GLES20.glUseProgram(programHandle);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		// ltexture reads unit 1 only when eyes are swapped and a second texture exists; with one
		// texture it stays on unit 0 even if swapped.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "ltexture"),
				swapEyes && textureIds[1] != 0 ? 1 : 0);

		// A zero second id leaves unit 1 unbound and the rtexture uniform unset.
		if (textureIds[1] != 0) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[1]);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "rtexture"),
							swapEyes ? 0 : 1);
		}
		
		// look up attribute and uniform locations
		vTexCoordLocation = GLES20.glGetAttribLocation(programHandle,
				"vTexCoordinate");
		// These locations are looked up on every bind, so they follow whatever programHandle
		// currently is.
		vPositionLocation = GLES20.glGetAttribLocation(programHandle, "vPosition");
		textureTransformLocation = GLES20.glGetUniformLocation(programHandle,
				"textureTransform");
		vertexTransformLocation = GLES20.glGetUniformLocation(programHandle,
				"vertexTransform");

		GLES20.glEnableVertexAttribArray(vPositionLocation);
		GLES20.glVertexAttribPointer(vPositionLocation, 3,
				GLES20.GL_FLOAT, false, 0, positionBuffer);
		GLES20.glEnableVertexAttribArray(vTexCoordLocation);
		GLES20.glVertexAttribPointer(vTexCoordLocation, 2,
				GLES20.GL_FLOAT, false, 0, texCoordBuffer);
	}

	private void unbindProgram() {
		GLES20.glDisableVertexAttribArray(vPositionLocation);
		GLES20.glDisableVertexAttribArray(vTexCoordLocation);
		
		// Both units are cleared using textureTarget, which selectTexCoords fixes to GL_TEXTURE_2D to match
		// the binds above.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(textureTarget, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(textureTarget, 0);

		GLES20.glUseProgram(0);
	}

	@Override
	protected void draw(ViewState viewState, float[] world,
			float[] camera) {		
		bindProgram();
		
		if (renderTarget != null) {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget.framebufferIds[framebufferIndex]);			
			GLES20.glViewport(0, 0, renderTarget.width, renderTarget.height);
		} else {
			viewState.applyViewport();
		}
		
		// unit is the width of one pixel in texture space, so the shader can turn gl_FragCoord.x
		// into a texture x; it always uses viewState.viewportWidth, even when a render target is
		// bound.
		GLES20.glUniform1f(GLES20.glGetUniformLocation(programHandle, "unit"), 1f/viewState.viewportWidth);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "frameCnt"), frameCount);

		// The vertex transform is identity and the world argument is not used, so the mesh is
		// drawn exactly as stored in positionBuffer.
		Matrix.setIdentityM(vertexMatrix, 0);
		GLES20.glUniformMatrix4fv(textureTransformLocation, 1, false, camera, 0);
		GLES20.glUniformMatrix4fv(vertexTransformLocation, 1, false, vertexMatrix,
				0);

		// draw the mesh
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(),
				GLES20.GL_UNSIGNED_SHORT, indexBuffer);

		// Leaves both texture units, the attribute arrays and the program unbound for whatever
		// draws next.
		unbindProgram();
	}

	@Override
	public void selectTexCoords(TextureType type) {
		// buildBuffers runs before loadShader; the type argument only reaches loadShader, which
		// ignores it.
		textureTarget = GLES20.GL_TEXTURE_2D;
		buildBuffers();
		loadShader(type);
	}

	@Override
	public void reset() {
	}

	@Override
	public void release() {
	}
	
	public void setSwapEyes(boolean swap) {
		// Takes effect on the next draw, when bindProgram assigns the sampler units.
		swapEyes = swap;
	}

	@Override
	void loadShader(TextureType type) {
		// The same interlacing program is built for every texture type; if linking fails,
		// linkProgram returns 0 and programHandle becomes 0.
		fragmentShaderHandle = ShaderHelper.compileShader(
				GLES20.GL_FRAGMENT_SHADER, interlaceFragmentShader);
		vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER,
				"attribute vec3 vPosition;\n"
						+ "attribute vec2 vTexCoordinate;\n"
						+ "uniform mat4 vertexTransform;\n"
						+ "varying vec2 v_TexCoordinate;\n" + "void main () {\n"
						+ "    v_TexCoordinate = vTexCoordinate;\n"
						+ "    gl_Position = vertexTransform * vec4(vPosition, 1.0);}");
		programHandle = ShaderHelper.linkProgram(vertexShaderHandle,
				fragmentShaderHandle, new String[] { "ltexture", "rtexture",
						"vPosition", "vTexCoordinate", "textureTransform" });
	}
}
