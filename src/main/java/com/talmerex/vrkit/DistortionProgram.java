/*
 * Renders an input texture on a full mesh with a fragment shader that warps coordinates radially.
 * setCoefficients stores the strengths, and beginDraw pushes them to the shader. draw reads scale
 * and the distortion circle from the view on each call. selectTexCoords rebuilds the buffers and
 * compiles both shaders, so it has to run before drawing.
 */
package com.talmerex.vrkit;

import android.opengl.GLES20;

/**
 * Draws a texture with radial distortion around the centre taken from the view's distortion circle.
 * Pixels that land outside the scaled window are drawn black.
 */
public class DistortionProgram extends StereoMesh {

    public DistortionProgram() {
        super(MODE_FULL);
        inputFrameCount = 1;
    }

    /**
     * Horizontal and vertical distortion strengths, 0.1 by default; when both are zero the shader
     * samples the texture unchanged.
     */
    private float hCoeff = 0.1f;
    private float vCoeff = 0.1f;
    public void setCoefficients(float h, float v) {
        hCoeff = h;
        vCoeff = v;
    }

    @Override
    protected void draw(ViewState view, float[] world, float[] camera) {
        // Centre and radius come from the view's distortion circle. Uniforms are looked up by name on
        // every draw.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programHandle, "scale"), view.scale);
        float[] circle = view.getDistortionCircle();
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programHandle, "centerx"), circle[0]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programHandle, "centery"), circle[1]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programHandle, "radius"), circle[2]);

        // Passes no world matrix to the base draw, only the view and camera.
        super.draw(view, null, camera);
    }

    /**
     * For each fragment the shader offsets the coordinate from the centre and divides it by radius
     * and scale. It divides by (1 - coeff*r) once, then again using the squared length of that
     * first result. Example with hcoeff 0.1, centre 0.5, radius 0.5, scale 1 and coordinate (1.0,
     * 0.5): x=1, r=1, x3≈1.111, x2=1/(1-0.1*1.235)≈1.141, i2≈1.070. That is past rightCord 1.0, so
     * the fragment is black.
     */
    final String shaderSource = "precision mediump float;\n"+
            "uniform sampler2D texture;\n"+
            "uniform float hcoeff;\n"+
            "uniform float vcoeff;\n"+
            "uniform float scale;\n"+
            "uniform float centerx;\n"+
            "uniform float centery;\n"+
            "uniform float radius;\n"+
            "varying vec2 v_TexCoordinate;\n" +
            "void main () {\n"+
            "    if(hcoeff == 0.0 && vcoeff == 0.0) {\n" +
            "\t     vec4 color = texture2D(texture, v_TexCoordinate);\n" +
            "\t     gl_FragColor = color;\n"+
            "    } else {\n" +
            "        float x = (v_TexCoordinate.x - centerx) / radius / scale;\n" +
            "        float y = (v_TexCoordinate.y - centery) / radius / scale;\n" +
            "        // Calculate l2 norm\n" +
            "        float r = x*x + y*y;\n" +
            "        // Calculate the deflated or inflated new coordinate (reverse transform)\n" +
            "        float x3 = x / (1.0 - hcoeff * r);\n" +
            "        float y3 = y / (1.0 - vcoeff * r); \n" +
            "        float x2 = x / (1.0 - hcoeff * (x3 * x3 + y3 * y3));\n" +
            "        float y2 = y / (1.0 - vcoeff * (x3 * x3 + y3 * y3));\n" +
            "        // De-normalize to the original range\n" +
            "        float i2 = centerx + x2 * radius;\n" +
            "        float j2 = centery + y2 * radius;\n" +
            "        float leftCord = centerx - centerx / scale;\n" +
            "        float rightCord = centerx + (1.0 - centerx) / scale;\n" +
            "        float bottomCord = centery - centery / scale;\n" +
            "        float topCord = centery + (1.0 - centery) / scale;\n" +
            "        if(i2 >= leftCord && i2 <= rightCord && j2 >= bottomCord && j2 <= topCord) {\n" +
            "          gl_FragColor = texture2D(texture, vec2(i2, j2));\n" +
            "        } else\n"+
            "          gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);"+
            "    }\n" +
            "}";

    /**
     * Always uses GL_TEXTURE_2D whatever type is requested, rebuilds the buffers, then compiles
     * the shaders; this loadShader does not use the type.
     */
    @Override
    public void selectTexCoords(Renderer.TextureType textureType) {
        textureTarget = GLES20.GL_TEXTURE_2D;
        buildBuffers();
        loadShader(textureType);
    }

    @Override
    void loadShader (Renderer.TextureType textureType) {
        fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, shaderSource);
        vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER,
                "attribute vec3 vPosition;\n"+
                        "attribute vec2 vTexCoordinate;\n"+
                        "uniform mat4 vertexTransform;\n"+
                        "varying vec2 v_TexCoordinate;\n"+
                        "void main () {\n"+
                        "    v_TexCoordinate = vTexCoordinate;\n"+
                        "    gl_Position = vertexTransform * vec4(vPosition, 1.0);" +
                        "}");

        programHandle = ShaderHelper.linkProgram(vertexShaderHandle, fragmentShaderHandle,
                new String[] {"texture", "vPosition", "vTexCoordinate", "textureTransform"});
    }

    /**
     * The coefficients are sent on every beginDraw, so values from setCoefficients take effect
     * from the next frame.
     */
    @Override
    public void beginDraw() {
        super.beginDraw();
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programHandle, "hcoeff"), hCoeff);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programHandle, "vcoeff"), vCoeff);
    }
}
