/*
 * Holds two equirectangular fragment shaders, one sampling an external OES texture and one
 * sampling a 2D texture. It also holds the clamped field of view that subclasses pass to them, and
 * a sphere mesh built by buildBuffers.
 */
package com.talmerex.vrkit;

class Pano3DBaseRenderer extends GlDrawable {
	/**
	 * Only the band centerX ± widthX/2*fov/360 is textured, stretched by 360/fov, and everything
	 * outside it is black. With fov 180, centerX 0.25 and widthX 0.5, the band is 0.125..0.375,
	 * and 0.125 maps to x 0.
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
	 * Clamps the value into 0..360, so 400 becomes 360 and -5 becomes 0.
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
		buildSphereBuffers(flipTexCoords);
	}
}
