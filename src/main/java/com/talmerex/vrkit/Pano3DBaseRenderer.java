package com.talmerex.vrkit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sphere renderer whose fragment shaders show only a fov-wide band of each eye's texture region
 * and paint the rest black.
 */
class Pano3DBaseRenderer extends GlDrawable {
	/**
	 * x stretches u around centerX by 360/fov, and the band l..r is widthX*fov/360 wide. At fov
	 * 360, x equals u and the band spans all of widthX. This OES variant is for external textures
	 * and needs the extension line first.
	 */
	final String oesFragmentShader = "#extension GL_OES_EGL_image_external : require\n"
			+ "precision highp float;\n"
			+ "uniform float centerX;\n"
			+ "uniform float widthX;\n"
			+ "uniform float fov;\n"
			+ "uniform samplerExternalOES texture;\n"
			+ "varying vec2 v_TexCoordinate;\n"
			+ "void main () {\n"
			+ "\tfloat x = centerX + (v_TexCoordinate.x - centerX) * 360.0 / fov;\n"
			+ "\tfloat y = v_TexCoordinate.y;\n"
			+ "\tfloat l = centerX - widthX / 2.0 * fov / 360.0;\n"
			+ "\tfloat r = centerX + widthX / 2.0 * fov / 360.0;\n"
			+ "   if(v_TexCoordinate.x >= l && v_TexCoordinate.x <= r) {\n"
			+ "       gl_FragColor = texture2D(texture, vec2(x, y));\n"
			+ "   } else {\n"
			+ "       gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n"
			+ "\t}\n"
			+ "}";

	final String fragmentShader = "precision highp float;\n"
			+ "uniform sampler2D texture;\n"
			+ "uniform float centerX;\n"
			+ "uniform float widthX;\n"
			+ "uniform float fov;\n"
			+ "varying vec2 v_TexCoordinate;\n"
			+ "void main () {\n"
			+ "\tfloat x = centerX + (v_TexCoordinate.x - centerX) * 360.0 / fov;\n"
			+ "\tfloat y = v_TexCoordinate.y;\n"
			+ "\tfloat l = centerX - widthX / 2.0 * fov / 360.0;\n"
			+ "\tfloat r = centerX + widthX / 2.0 * fov / 360.0;\n"
			+ "   if(v_TexCoordinate.x >= l && v_TexCoordinate.x <= r) {\n"
			+ "       gl_FragColor = texture2D(texture, vec2(x, y));\n"
			+ "   } else {\n" + "       gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n"
			+ "\t}\n" + "}";
	boolean flipTexCoords = false;
	float fieldOfView = 360;

	Pano3DBaseRenderer() {
		super();
	}
	
	/**
	 * Clamped to [0, 360]. At 360 the texture is shown unscaled.
	 */
	public void setFieldOfView(float fov) {
		if (fov > 360)
			fov = 360;
		else if (fov < 0)
			fov = 0;
		fieldOfView = fov;
	}

	@Override
	void buildBuffers() {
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
}
