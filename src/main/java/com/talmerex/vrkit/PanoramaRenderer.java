/*
 * Resamples an external (OES) texture into a 1920×960 image in a filter pass, then draws that
 * image with the base mesh renderer. setTextureTarget sets up both passes. It forces the base
 * renderer to 2D and gives the filter program the caller's texture type. It also makes this
 * renderer the filter program's 1920×960 target and sets the internal view to a matching viewport.
 * drawView runs the filter pass with an identity world and the internal view. draw runs the base
 * pass inside its own begin and end calls, since this class's beginDraw and endDraw are empty.
 */
package com.talmerex.vrkit;

import android.opengl.GLES20;
import android.opengl.Matrix;

public class PanoramaRenderer extends MeshRenderer {

    /**
     * Filter-pass mesh: an OES source gets the resampling shader, and any other type gets a plain
     * copy. The resampler weights seven taps with sin(πd)·sin(πd/3)/(π²d²/3). The weight is 3 at d
     * 0 and 0 beyond distance 3, and the weights are divided by their total so they sum to one.
     */
    class FilterProgram extends StereoMesh {
        /**
         * Rows go in pairs: k = floor(gly/2)*2+1. With dstWidth 1920 (height 960), row 0 gives L1
         * = 1920*sin(PI/960)+2 ≈ 8.28, which rounds down to a multiple of 4 as len 8, so lineblen
         * is 956. Row 480 gives len 1920 and lineblen 0. The first loop only totals the weights
         * that the second loop divides by. Taps outside 0..dstWidth-1 are left out of both loops.
         */
        final String shaderSource = "#extension GL_OES_EGL_image_external : require\n" +
                "uniform samplerExternalOES texture;\n" +
                "precision highp float;\n"+
                "uniform float dstWidth;\n"+
                "varying vec2 v_TexCoordinate;\n"+
                "vec4 getPixelPoint(float glx, float gly) {\n" +
                "   vec4 color = vec4(0.0, 0.0, 0.0, 0.0); \n" +
                "   float PI = 3.14159265359;\n"+
                "   float dstHeight = dstWidth / 2.0;\n"+
                "   float k = floor(gly/2.0)*2.0+1.0;\n"+
                "   float L1 = 2.0*dstHeight*sin(k*PI/dstHeight) + 2.0;\n"+
                "   float len = L1 - mod(L1, 4.0);\n"+
                "   if(len <= 0.0) len = 4.0;\n"+
                "   float lineblen = (dstWidth-len)/2.0;\n"+
                "\tconst float filterSize = 7.0;\n"+
                "\tfloat w = floor(glx);\n"+
                "\tfloat fxDstInSrc = len / dstWidth * (1.0 + 2.0 * w) - 1.0;\n"+
                "\tfloat xx = floor((fxDstInSrc - (filterSize - 2.0)) / 2.0);\n"+
                "   float sum = 0.0;\n"+
                "\tfor (float vv = 0.0; vv < filterSize; vv += 1.0){\n"+
                "\t\tfloat d = abs(xx*2.0 - fxDstInSrc)/2.0;\n"+
                "\t\tfloat coeff = 3.0;\n"+
                "\t\tif(d != 0.0)\n"+
                "\t\t\tcoeff = sin(d*PI)*sin(d*PI/3.0)/(d*d*PI*PI/3.0);\n"+
                "\t\tif(abs(d - 1.5) > 1.5)\n"+
                "\t\t\tcoeff = 0.0;\n"+
                "       if(lineblen+xx<0.0 || lineblen+xx > dstWidth-1.0) coeff = 0.0;\n"+
                "\t\tsum += coeff;\n"+
                "\t\txx += 1.0;\n"+
                "\t}\n"+
                "\txx = floor((fxDstInSrc - (filterSize - 2.0)) / 2.0);\n"+
                "\tfor (float vv = 0.0; vv < filterSize; vv += 1.0){\n"+
                "\t\tfloat d = abs(xx*2.0 - fxDstInSrc)/2.0;\n"+
                "\t\tfloat coeff = 3.0;\n"+
                "\t\tif(d != 0.0)\n"+
                "\t\t\tcoeff = sin(d*PI)*sin(d*PI/3.0)/(d*d*PI*PI/3.0);\n"+
                "\t\tif(abs(d - 1.5) > 1.5)\n"+
                "\t\t\tcoeff = 0.0;\n"+
                "       if(lineblen+xx<0.0 || lineblen+xx > dstWidth-1.0) coeff = 0.0;\n"+
                "\t\tvec4 tmp = texture2D(texture, vec2((lineblen+xx)/dstWidth, v_TexCoordinate.y));\n"+
                "\t\tcolor += tmp * coeff / sum;\n"+
                "\t\txx += 1.0;\n"+
                "\t}\n"+
                "   float x = (lineblen + v_TexCoordinate.x*len)/dstWidth;\n"+
                "   return color;\n"+
                "}\n"+
                "void main () {\n" +
                "\tvec4 color = getPixelPoint(gl_FragCoord.x, floor(gl_FragCoord.y));\n"+
                "   gl_FragColor = color;\n"
                +"}";

        public FilterProgram() {
            super(MODE_FULL);
        }

        /**
         * Empty override, so the base setView is skipped for this mesh.
         */
        @Override
        void setView(ViewState view) { }

        //draw operation for buffer rendering
        @Override
        void draw(ViewState view, float[] world, float[] camera) {
            // Must match the width passed to setRenderTarget and setViewport. The shader takes the height
            // as dstWidth / 2.
            GLES20.glUniform1f(GLES20.glGetUniformLocation(programHandle, "dstWidth"), 1920);
            super.draw(view, world, camera);
        }

        @Override
        void loadShader (Renderer.TextureType textureType) {
            String vsh;
            // Only the OES branch uses the resampling shader and a textureTransform; the other
            // branch is a pass-through pair with no texture transform.
            if (textureType == Renderer.TextureType.ST_OES) {
                fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, shaderSource);
                vsh = "attribute vec3 vPosition;\n"+
                        "attribute vec2 vTexCoordinate;\n"+
                        "uniform mat4 textureTransform;\n"+
                        "uniform mat4 vertexTransform;\n"+
                        "varying vec2 v_TexCoordinate;\n"+
                        "void main () {\n"+
                        "    v_TexCoordinate = (textureTransform * vec4(vTexCoordinate, 0, 1.0)).xy;\n"+
                        "    gl_Position = vertexTransform * vec4(vPosition, 1.0);" +
                        "}";
            }
            else {
                String fsh = "precision highp float;\n"+
                        "uniform sampler2D texture;\n"+
                        "varying vec2 v_TexCoordinate;\n"+
                        "void main () {\n"+
                        "\tvec4 color = texture2D(texture, v_TexCoordinate);\n"+
                        "\tgl_FragColor = color;"+
                        "}";
                fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fsh);
                vsh = "attribute vec3 vPosition;\n"+
                        "attribute vec2 vTexCoordinate;\n"+
                        "uniform mat4 vertexTransform;\n"+
                        "varying vec2 v_TexCoordinate;\n"+
                        "void main () {\n"+
                        "    v_TexCoordinate = vTexCoordinate;\n"+
                        "    gl_Position = vertexTransform * vec4(vPosition, 1.0);" +
                        "}";
            }

            vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vsh);
            programHandle = ShaderHelper.linkProgram(vertexShaderHandle, fragmentShaderHandle,
                    new String[] {"texture", "vPosition", "vTexCoordinate", "textureTransform"});
        }
    }

    /**
     * First-pass program, given its render target and texture type by setTextureTarget.
     */
    FilterProgram filterProgram = new FilterProgram();

    //view for buffer handling
    ViewState view = new ViewState();

    @Override
    public void beginDraw() {
    }

    @Override
    public void endDraw() {
    }

    @Override
    public void create() {
        super.create();
        filterProgram.create();
    }

    @Override
    void drawView(ViewState viewState, float[] camera) {
        float[] world = new float[16];
        Matrix.setIdentityM(world, 0);

        filterProgram.beginDraw();
        filterProgram.render(view, world, camera);
        filterProgram.endDraw();
    }

    @Override
    void draw(ViewState view, float[] world, float[] camera) {
        // The base beginDraw, draw and endDraw all run here because this class's beginDraw and
        // endDraw do nothing.
        super.beginDraw();
        super.draw(view, world, camera);
        super.endDraw();
    }

    @Override
    public void setTextureTarget(Renderer.TextureType textureTarget) {
        // The base renderer reads the filtered 2D result whatever the source type is, while the
        // filter program receives the source type itself.
        super.setTextureTarget(Renderer.TextureType.ST_2D);
        filterProgram.selectTexCoords(textureTarget);
        // The 1920 width here, the viewport below and the dstWidth uniform have to agree; 960 is
        // the half-width height the shader assumes.
        filterProgram.setRenderTarget(this, 1920, 960, 1);
        view.setViewport(0, 0, 1920, 960);
    }

    @Override
    public void release() {
        super.release();
        filterProgram.release();
    }
}
