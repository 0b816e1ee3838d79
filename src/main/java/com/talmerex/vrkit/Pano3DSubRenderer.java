/*
 * Renders stereo 3D equirectangular video on a sphere, one eye per draw call. buildBuffers doubles
 * the sphere so that each half of the index buffer samples one eye's part of the frame, split
 * left/right or top/bottom according to videoMode. draw picks the index half that matches
 * viewState.mode and sets centerX, widthX and fov so that only that eye's band is textured.
 * setVideoMode marks the mesh dirty on a change, and the next draw rebuilds it before drawing.
 */
package com.talmerex.vrkit;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Pano3DSubRenderer extends Pano3DBaseRenderer {
	VRConst.Video3DMode videoMode = VRConst.Video3DMode.LeftRight;
	/**
	 * Set by setVideoMode and cleared by draw once the mesh has been rebuilt.
	 */
	boolean meshDirty = false;

	public Pano3DSubRenderer() {
		super();
	}

	public void setVideoMode(VRConst.Video3DMode mode) {
		// Only an actual change marks the mesh, so setting the same mode again costs no rebuild.
		if (mode != videoMode) {
			meshDirty = true;
		}
		videoMode = mode;
	}

	@Override
	void draw(ViewState viewState, float[] world, float[] camera) {
		if (meshDirty) {
			// The old buffers are released first, and reset runs only after buildBuffers has
			// replaced them.
			release();
			buildBuffers();
			reset();
			meshDirty = false;
		}
		if (renderTarget != null) {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget.framebufferIds[framebufferIndex]);
			GLES20.glViewport(0, 0, renderTarget.width, renderTarget.height);
		} else {
			viewState.applyViewport();
		}

		// Without a world matrix the vertices pass through with an identity transform. The eye
		// matrix is only applied together with it.
		Matrix.setIdentityM(vertexMatrix, 0);
		Matrix.setIdentityM(textureMatrix, 0);
		if (world != null) {
			MatrixUtils.multiply(vertexMatrix,
					viewState.getEyeMatrix(renderTarget == null), world);
		}

		GLES20.glUniformMatrix4fv(textureTransformLocation, 1, false, camera, 0);
		GLES20.glUniformMatrix4fv(vertexTransformLocation, 1, false, vertexMatrix,
				0);

		int centerXLocation = GLES20.glGetUniformLocation(programHandle, "centerX");
		int fovLocation = GLES20.glGetUniformLocation(programHandle, "fov");
		int widthLocation = GLES20.glGetUniformLocation(programHandle, "widthX");

		GLES20.glUniform1f(fovLocation, fieldOfView);

		// TopBottom gives each eye the full frame width centred at 0.5. LeftRight uses half the
		// width and sets centerX per eye in the switch below.
		if (videoMode == VRConst.Video3DMode.TopBottom) {
			GLES20.glUniform1f(centerXLocation, 0.5f);
			GLES20.glUniform1f(widthLocation, 1.0f);
		} else {
			GLES20.glUniform1f(widthLocation, 0.5f);
		}

		// Any view mode other than the three handled here draws nothing.
		switch (viewState.mode) {
		case LeftHalf:
		case FullSight:
			// left eye
			if (videoMode == VRConst.Video3DMode.LeftRight) {
				GLES20.glUniform1f(centerXLocation, 0.25f);
			}
			// GL reads indices from the buffer's current position, so it is rewound here after a
			// right-eye draw has left it at the middle. This first half of the indices uses vertex
			// copy 1: u 0..0.5 for LeftRight, or v 0.5..1 for TopBottom.
			indexBuffer.position(0);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity() / 2,
					GLES20.GL_UNSIGNED_SHORT, indexBuffer);
			break;
		case RightHalf:
			// right eye
			if (videoMode == VRConst.Video3DMode.LeftRight) {
				GLES20.glUniform1f(centerXLocation, 0.75f);
			}
			// Starting at the middle draws the second half of the indices, which use vertex copy
			// 0: u 0.5..1 for LeftRight, or v 0..0.5 for TopBottom.
			indexBuffer.position(indexBuffer.capacity() / 2);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity() / 2,
					GLES20.GL_UNSIGNED_SHORT, indexBuffer);
			break;
		}
		// The default framebuffer is restored only when this call bound a render target.
		if (renderTarget != null) {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		}
	}

	@Override
	void loadShader(TextureType type) {
		Log.i("Pano3DSubRe", "loadShader type = " + type);
		String vertexShader;
		// Only the OES path multiplies texture coordinates by textureTransform in the vertex
		// shader; the 2D path passes them through unchanged.
		if (type == TextureType.ST_OES) {
			fragmentShaderHandle = ShaderHelper
					.compileShader(GLES20.GL_FRAGMENT_SHADER, oesFragmentShader);
			vertexShader = "attribute vec3 vPosition;\n"
					+ "attribute vec2 vTexCoordinate;\n"
					+ "uniform mat4 textureTransform;\n"
					+ "uniform mat4 vertexTransform;\n"
					+ "varying vec2 v_TexCoordinate;\n" + "void main () {\n"
					+ "    v_TexCoordinate = (textureTransform * vec4(vTexCoordinate, 0, 1.0)).xy;\n"
					+ "    gl_Position = vertexTransform * vec4(vPosition, 1.0);}";
		} else {
			fragmentShaderHandle = ShaderHelper
					.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
			vertexShader = "attribute vec3 vPosition;\n"
					+ "attribute vec2 vTexCoordinate;\n"
					+ "uniform mat4 vertexTransform;\n"
					+ "varying vec2 v_TexCoordinate;\n" + "void main () {\n"
					+ "    v_TexCoordinate = vTexCoordinate;\n"
					+ "    gl_Position = vertexTransform * vec4(vPosition, 1.0);}";
		}

		vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER,
				vertexShader);
		programHandle = ShaderHelper.linkProgram(vertexShaderHandle,
				fragmentShaderHandle, new String[] { "texture", "vPosition",
						"vTexCoordinate", "textureTransform" });
	}

	@Override
	void buildBuffers() {
		float[] positions = SphereMesh2.getPositions();
		float[] texCoords = SphereMesh2.getTexCoords(flipTexCoords);
		short[] indices = SphereMesh2.getIndices();

		// Vertices and texture coordinates are stored twice, as copy 0 at [0, N) and copy 1 at [N,
		// 2N), where N is the sphere's vertex count.
		float[] positions2 = new float[positions.length * 2];
		float[] texCoords2 = new float[texCoords.length * 2];
		short[] indices2 = new short[indices.length * 2];

		// Both position copies are identical; only their texture coordinates differ.
		System.arraycopy(positions, 0, positions2, positions.length,
				positions.length);
		System.arraycopy(positions, 0, positions2, 0, positions.length);

		if (videoMode == VRConst.Video3DMode.TopBottom) {
			// Copy 0 gets v halved into 0..0.5 and copy 1 gets v/2+0.5, in 0.5..1; u is unchanged.
			for (int index = 0; index < texCoords.length; index += 2) {
				texCoords2[index] = texCoords[index];
				texCoords2[index + 1] = texCoords[index + 1] / 2;
			}
			for (int index = texCoords.length; index < texCoords2.length; index += 2) {
				texCoords2[index] = texCoords[index - texCoords.length];
				texCoords2[index + 1] = texCoords[index + 1 - texCoords.length] / 2
						+ 0.5f;
			}

			// Adding N makes the first half of indices2 point at copy 1. With N = 20301 for the
			// 200-subdivision sphere, index 20300 becomes 40601, which wraps to a negative Java
			// short but reads back as 40601 under GL_UNSIGNED_SHORT.
			for (int index = 0; index < indices.length; index++) {
				indices2[index] = (short) (indices[index] + SphereMesh2
						.getVertexCount());
			}
		} else {
			// Copy 0 gets u/2+0.5, the right half of the frame, and copy 1 gets u/2, the left
			// half; v is unchanged.
			for (int index = 0; index < texCoords.length; index += 2) {
				texCoords2[index] = texCoords[index] / 2 + 0.5f;
				texCoords2[index + 1] = texCoords[index + 1];
			}
			for (int index = texCoords.length; index < texCoords2.length; index += 2) {
				texCoords2[index] = texCoords[index - texCoords.length] / 2;
				texCoords2[index + 1] = texCoords[index + 1 - texCoords.length];
			}

			for (int index = 0; index < indices.length; index++) {
				indices2[index] = (short) (indices[index] + SphereMesh2
						.getVertexCount());
			}
		}
		// The second half of indices2 is the original index list unchanged, so it draws copy 0.
		System.arraycopy(indices, 0, indices2, indices.length,
				indices.length);

		// Each buffer is direct, in native byte order (4 bytes per float, 2 per short), and is
		// rewound to position 0 after filling so GL reads it from the start.
		ByteBuffer bb = ByteBuffer.allocateDirect(positions2.length * 4);
		bb.order(ByteOrder.nativeOrder());
		positionBuffer = bb.asFloatBuffer();
		positionBuffer.put(positions2);
		positionBuffer.position(0);

		ByteBuffer dlb = ByteBuffer.allocateDirect(indices2.length * 2);
		dlb.order(ByteOrder.nativeOrder());
		indexBuffer = dlb.asShortBuffer();
		indexBuffer.put(indices2);
		indexBuffer.position(0);

		ByteBuffer tb = ByteBuffer.allocateDirect(texCoords2.length * 4);
		tb.order(ByteOrder.nativeOrder());
		activeTexCoords = tb.asFloatBuffer();
		activeTexCoords.put(texCoords2);
		activeTexCoords.position(0);
	}
}
