package com.valsabex.weemeeLibrary.ui.opengl;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Mesh that drifts horizontally and wraps between limits set by the screen aspect ratio.
 */
public class SimplePlane extends Mesh{
	
	private float time = 0.0f;
	
	// for randomized properties
	private boolean direction;
	private float xAccel;
	private float yAccel;
	private float rzAccel;
	private static final float yBobFactor = 4.0f;
	
	private final float xBoundary;
	
	public SimplePlane (float xBound, boolean dir)
	{
		// xBound is the height/width ratio; wrapping happens beyond +-(1 + xBound).
		xBoundary = xBound;

		float[] textureCoords = new float[] { //u, v
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 0.0f
		};
		

		Random fRandom = new Random();
		
		// randomize its initial position
		this.x = (fRandom.nextFloat() - 0.5f) * yBobFactor;
		this.y = (fRandom.nextFloat() - 0.5f) * 2;
		
		// and now set its initial direction
		this.direction = dir;
		
		// set its initial speed from the direction
		if (dir)
		{
			this.xAccel = 0.004f;
		} 
		else 
		{
			this.xAccel = -0.004f;
		}
		this.rzAccel = 0.0f;
		
		// randomize its initial running cycle
		this.time = fRandom.nextFloat() * 30;
		
		// now we would like to define the triangles of this mesh. a triangle has 3 coordinates
		short[] indices = new short[3*2];
		// the front facing triangle
		indices[0] = 0; indices[1] = 1; indices[2] = 2;
		// Two triangles, 0-1-2 and 1-3-2, share the 1-2 diagonal to form the quad.
		indices[3] = 1; indices[4] = 3; indices[5] = 2;
		
				
		setIndices(indices);
		setVertices(new float[] { //x, y, z
			-0.5f, -0.5f, 0.0f,
			 0.5f, -0.5f, 0.0f,
			-0.5f,  0.5f, 0.0f,
			 0.5f,  0.5f, 0.0f
		});
		// set the texture coordinates of the mesh
		setTextureCoordinates(textureCoords);
	}
	
	@Override
	public void draw(GL10 gl){
		
		time += 1.0f;
		this.x = this.x + this.xAccel;
		this.rz = this.rz + this.rzAccel;
		Random fRandom;
		
		// The plane restarts at the opposite limit, +-(1 + xBound), so it crosses the band again.
		if (this.x > xBoundary+1.0f)
		{
			fRandom = new Random();
			this.x = -1.0f - xBoundary;
			this.xAccel = 0.004f;
			this.rzAccel = 0.0f;
			this.y = (fRandom.nextFloat() - 0.5f) * 2;
			this.yAccel = (fRandom.nextFloat() - 0.5f) / 90.0f;
			this.time = fRandom.nextFloat() * 30;
		}
		else if (this.x < -1.0f - xBoundary)
		{
			fRandom = new Random();
			this.x = xBoundary + 1.0f;
			this.xAccel = -0.004f;
			this.rzAccel = 0.0f;
			this.y = (fRandom.nextFloat() - 0.5f) * 2;
			this.yAccel = (fRandom.nextFloat() - 0.5f) / 90.0f;
			this.time = fRandom.nextFloat() * 30;
		}
		super.draw(gl);
	}
}
