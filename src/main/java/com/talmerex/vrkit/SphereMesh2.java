/*
 * Builds one shared UV sphere in static arrays: positions, texture coordinates, a vertically
 * flipped set of texture coordinates, and triangle indices. Each getter builds the 200-subdivision
 * unit sphere on first use, or again after release clears the flag. Getters return the shared
 * arrays themselves, so any change a caller makes is seen by every other caller.
 */
package com.talmerex.vrkit;

class SphereMesh2 {

	private static float[] positions;

	private static float[] texCoords;

	private static float[] flippedTexCoords;

	private static short[] indices;

	private static boolean initialized;

	private static int vertexCount;

	public SphereMesh2() {
	}

	public static void initialize() {
		buildSphere(200, 1f);
		initialized = true;
	}

	/**
	 * With subdivisionCount 200 there are 100 latitude bands and 101 rings of 201 vertices, giving
	 * 20301 vertices. The 201st vertex of each ring repeats the seam so that u reaches 1, and
	 * 100*200*2 triangles give 120000 indices.
	 */
	static void buildSphere(int subdivisionCount, float radius) {
		int faceCount = subdivisionCount / 2;
		int latitudeCount = faceCount + 1;
		int longitudeCount = subdivisionCount + 1;
		vertexCount = latitudeCount * longitudeCount;
		positions = new float[vertexCount * 3];
		texCoords = new float[vertexCount * 2];
		flippedTexCoords = new float[vertexCount * 2];
		indices = new short[faceCount * subdivisionCount * 2 * 3];

		int positionIndex = 0;
		int texCoordsIndex = 0;
		// same angular step for latitude and longitude
		float angleStep = (float) (Math.PI * 2 / subdivisionCount);

		// Latitude runs from 0 to π, so ring 0 sits at y = -radius and the last ring at +radius;
		// longitude covers the full 0..2π.
		for (int latitudeIndex = 0; latitudeIndex < latitudeCount; latitudeIndex++) {
			for (int longitudeIndex = 0; longitudeIndex < longitudeCount; longitudeIndex++) {
				positions[positionIndex++] = (float) -(radius
						* Math.sin(angleStep * latitudeIndex) * Math
						.sin(longitudeIndex * angleStep));
				positions[positionIndex++] = (float) -(radius * Math
						.cos(angleStep * latitudeIndex));
				positions[positionIndex++] = (float) (radius
						* Math.sin(angleStep * latitudeIndex) * Math
						.cos(longitudeIndex * angleStep));

				texCoords[texCoordsIndex] = longitudeIndex / (float)subdivisionCount;
				flippedTexCoords[texCoordsIndex] = texCoords[texCoordsIndex];
				texCoordsIndex++;

				// v is ring/faceCount in 0..1; the flipped set stores 1 - v and keeps the same u.
				texCoords[texCoordsIndex] = latitudeIndex / (float)faceCount;
				flippedTexCoords[texCoordsIndex] = 1 - texCoords[texCoordsIndex];
				texCoordsIndex++;
			}
		}

		int index = 0;
		for (int latitudeIndex = 0; latitudeIndex < faceCount; latitudeIndex++) {
			for (int longitudeIndex = 0; longitudeIndex < subdivisionCount; longitudeIndex++) {
				// Each quad between ring r and ring r+1 becomes two triangles that share the
				// diagonal from base+i to base+longitudeCount+i+1.
				int base = latitudeIndex * longitudeCount;
				indices[index++] = (short) (base + longitudeIndex);
				indices[index++] = (short) (base + longitudeCount + longitudeIndex);
				indices[index++] = (short) (base + longitudeCount + longitudeIndex + 1);

				indices[index++] = (short) (base + longitudeIndex);
				indices[index++] = (short) (base + longitudeCount + longitudeIndex + 1);
				indices[index++] = (short) (base + longitudeIndex + 1);
			}
		}
	}

	public static float[] getTexCoords(boolean flip) {
		if (!initialized) 
			initialize();
		
		return flip ? flippedTexCoords : texCoords;
	}

	public static float[] getPositions() {
		if (!initialized) 
			initialize();
		
		return positions;
	}

	public static short[] getIndices() {
		if (!initialized) 
			initialize();
		
		return indices;
	}

	/**
	 * Only clears the flag; the next getter call rebuilds every array from scratch.
	 */
	public static void release() {
		initialized = false;
	}
	
	/**
	 * Does not trigger initialization, so it returns 0 until initialize or one of the getters has
	 * run.
	 */
	public static int getVertexCount() {
		return vertexCount;
	}

	@Override
	protected void finalize() {
		positions = null;
		texCoords = null;
		flippedTexCoords = null;
		indices = null;
	}
}
