/*
 * Builds a triangle mesh that reaches at most a hemisphere, whose texture coordinates map rings of
 * the sphere to concentric circles in the texture. setParams stores the field of view, the circle
 * radius scale and the circle centre, and marks the mesh dirty. The next draw regenerates the
 * geometry through SphereData and copies it into the direct buffers GlDrawable draws from.
 * SphereData keeps its arrays in static fields, so each generateSphere call replaces the data for
 * every caller; buildBuffers therefore reads them right after generating.
 */
package com.talmerex.vrkit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SphereMesh  extends GlDrawable {
	/**
	 * Set by setParams and cleared by draw after the rebuild; because it starts false, draw does
	 * not rebuild until setParams has been called.
	 */
	boolean dirty = false;

	/**
	 * Defaults are a 180-degree field of view and a texture circle of radius 0.5 centred at (0.5,
	 * 0.5), which touches all four texture edges.
	 */
	float fov = 180f;
	float radiusScale = 0.5f;
	float centerX = 0.5f;
	float centerY = 0.5f;
	public void setParams(float FOV, float radius, float cx, float cy){
		fov = FOV;
		radiusScale = radius;
		centerX = cx;
		centerY = cy;
		dirty = true;
	}

	public SphereMesh(){
	}

	@Override
	public void setRenderTarget(Renderer target, int width, int height, int count){
	}

	@Override
	public void draw() {
		// The rebuild is deferred to the next draw, so several setParams calls between frames cost
		// only one rebuild.
		if (dirty) {
			buildBuffers();
			dirty = false;
		}
		super.draw();
	}


	@Override
	void buildBuffers()
	{
		SphereData.generateSphere(fov,radiusScale, centerX, centerY);
		float[] vertexPos = SphereData.getVertexPositions();
		float[] texCoords = SphereData.getTextureCoords();
		short[] indexes = SphereData.getIndices();


		// Direct buffers use native byte order, with 4 bytes per float and 2 per short, for GL to
		// read; each is rewound after put so reading starts at its first element.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertexPos.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		positionBuffer = byteBuf.asFloatBuffer();
		positionBuffer.put(vertexPos);
		positionBuffer.position(0);


		ByteBuffer indexByteBuf = ByteBuffer.allocateDirect(indexes.length * 2);
		indexByteBuf.order(ByteOrder.nativeOrder());
		indexBuffer = indexByteBuf.asShortBuffer();
		indexBuffer.put(indexes);
		indexBuffer.position(0);


		ByteBuffer texCoordByteBuf = ByteBuffer.allocateDirect(texCoords.length * 4);
		texCoordByteBuf.order(ByteOrder.nativeOrder());
		activeTexCoords = texCoordByteBuf.asFloatBuffer();
		activeTexCoords.put(texCoords);
		activeTexCoords.position(0);
	}



	static class SphereData
	{
		static private float[] vertexPositions;
		static private float[] textureCoords;
		static private short[] indexData;

		static private final int LAT_TICK = 50;
		static private final int LON_TICK = 50;

		static void generateSphere(float fov,float radiusScale, float centerX, float centerY)
		{
			// The field of view is capped at 180 degrees.
			final float clampedFov = fov > 180.0f ? 180.0f : fov;

			// For 50 x 50 ticks there are 2501 vertices (one pole plus 50 rings of 50), 7503
			// position floats, 5002 texture floats and 3 * (50 + 2*50*49) = 14850 indices; the
			// largest index, 2500, fits in a short.
			vertexPositions = new float[3 * (LAT_TICK * LON_TICK + 1)];
			textureCoords = new float[2 * (LAT_TICK * LON_TICK + 1)];
			// Pole cap triangles plus two triangles per quad between neighbouring rings.
			indexData = new short[3 * (LAT_TICK + 2 * LAT_TICK * (LON_TICK - 1))];
			int vertexIdx = 3;
			int texIdx = 2;
			int indexIdx = 0;
			// The pole vertex sits at (0, 0, -1) with texture coordinate (0.5, 0.5).
			vertexPositions[0] = 0.0f;
			vertexPositions[1] = 0.0f;
			vertexPositions[2] = -1.0f;
			textureCoords[0] = 0.5f;
			textureCoords[1] = 0.5f;
			// The cap is a fan of 50 triangles from the pole (vertex 0) to ring 0 (vertices
			// 1..50), the last wrapping back to vertex 1; for example, lat 49 gives (0, 50, 1).
			for (short lat = 0; lat < LAT_TICK; lat++) {
				indexData[indexIdx++] = 0;
				indexData[indexIdx++] = (short) (lat + 1);
				if (lat == (LAT_TICK - 1))
					indexData[indexIdx++] = 1;
				else
					indexData[indexIdx++] = (short) (lat + 2);
			}
			// Two triangles are built per quad between ring lon (starting at vertex 1 + lon*50)
			// and the next ring, and lat2 wraps around; for example, lon 0, lat 49 uses preA 50,
			// preB 1, nowA 100 and nowB 51.
			for (int lon = 0; lon < (LON_TICK - 1); lon++) {
				short preLonStartVertIdx = (short) (1 + lon * LAT_TICK);
				short lonStartVertIdx = (short) (preLonStartVertIdx + LAT_TICK);
				for (int lat = 0; lat < LAT_TICK; lat++) {
					short lat2 = (short) ((lat + 1) % LAT_TICK);
					short preA = (short) (preLonStartVertIdx + lat);
					short preB = (short) (preLonStartVertIdx + lat2);
					short nowA = (short) (lonStartVertIdx + lat);
					short nowB = (short) (lonStartVertIdx + lat2);
					indexData[indexIdx++] = preA;
					indexData[indexIdx++] = nowA;
					indexData[indexIdx++] = nowB;
					indexData[indexIdx++] = preA;
					indexData[indexIdx++] = preB;
					indexData[indexIdx++] = nowB;
				}
			}

			for (int lon = 1; lon <= LON_TICK; lon++) {
				// Polar angle of this ring, up to a quarter of the field of view.
				double polar = Math.PI / 2.0 * clampedFov / 180.0 * lon / LON_TICK;
				// Example: at fov 180 the outermost ring (lon 50) has polar PI/2, so sinPolar = 1
				// and z is about 0, closing a hemisphere opposite the pole at z = -1.
				float sinPolar = (float) Math.sin(polar);
				float z = (float) -Math.cos(polar);
				for (int lat = 0; lat < LAT_TICK; lat++) {
					// Every ring spans a full turn, 2 * PI, whatever the field of view.
					double azimuth = (float) (2.0 * Math.PI * lat / LAT_TICK);
					vertexPositions[vertexIdx++] = (float) (sinPolar * Math.sin(azimuth));
					vertexPositions[vertexIdx++] = (float) (sinPolar * Math.cos(azimuth));
					vertexPositions[vertexIdx++] = z;
					// Texture radius grows with sin(polar), not with the angle itself. With the
					// defaults, lat 0 (azimuth 0) on the outer ring gives vertex (0, 1, ~0) and
					// texture (0.5, 1.0).
					double texRadius = sinPolar * radiusScale;
					textureCoords[texIdx++] = (float) (Math.sin(azimuth) * texRadius + centerX);
					textureCoords[texIdx++] = (float) (texRadius * Math.cos(azimuth) + centerY);
				}
			}
		}

		static float[] getVertexPositions() { return vertexPositions; }
		static float[] getTextureCoords() { return textureCoords; }
		static short[] getIndices() { return indexData; }
	}
}
