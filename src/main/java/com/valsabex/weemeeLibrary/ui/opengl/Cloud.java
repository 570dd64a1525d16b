/*
 * Textured 2×2 quad that drifts sideways in an OpenGL ES 1.x scene. The constructor picks a random
 * start x in [-2, 2) and y in [-1, 1), and sets a step of ±0.004 per frame from the direction
 * flag. It then copies the vertex and texture coordinates into direct, native-order buffers that
 * GL reads. Each draw call advances x by one step and wraps past ±2 to the opposite edge with a
 * new random y. It then translates the current matrix and draws the quad with the first given
 * texture. draw does not restore the matrix, so the caller must reset or push/pop it between
 * clouds.
 */
package com.valsabex.weemeeLibrary.ui.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class Cloud {
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	
	private float time = 0.0f;
	
	public float x = 0.0f;
	public float y = 0.0f;
	public float z = 0.0f;
	
	public float rx = 0.0f;
	public float ry = 0.0f;
	public float rz = 0.0f;

	/**
	 * Corners in strip order: bottom-left, top-left, bottom-right, top-right.
	 */
	private float vertices[] = 
	{
			-1.0f, -1.0f, 0.0f,
			-1.0f, 1.0f, 0.0f,
			1.0f, -1.0f, 0.0f,
			1.0f, 1.0f, 0.0f
	};
	
	/**
	 * v is 1 at the bottom corners and 0 at the top, matching the vertex order above.
	 */
	private float texture[] = 
	{
			0.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			1.0f, 0.0f
	};
	
	/**
	 * Replaced by the caller's array in the constructor; only index 0 is bound.
	 */
	private int[] textures = new int[1];
	
	// for randomized properties
	private boolean direction;
	private float xAccel;
	private float yAccel;
	private float rzAccel;
	private static final float yBobFactor = 4.0f;
	
	public Cloud (boolean dir, int[] textures)
	{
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
		
		// use the given textures
		this.textures = textures;
		// init object buffers
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
		// Native byte order is needed so GL reads the floats correctly.
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuf.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		byteBuf = ByteBuffer.allocateDirect(texture.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		textureBuffer = byteBuf.asFloatBuffer();
		textureBuffer.put(texture);
		textureBuffer.position(0);
	}
	
	public void draw(GL10 gl)
	{
		time += 1.0f;
		this.x = this.x + this.xAccel;
		this.rz = this.rz + this.rzAccel;
		Random fRandom;
		
		// Example: moving right from x = 1.998 gives 2.002, so the cloud restarts at -2 moving
		// right with a new y in [-1, 1).
		if (this.x > 2)
		{
			fRandom = new Random();
			this.x = -2.0f;
			this.xAccel = 0.004f;
			this.rzAccel = 0.0f;
			this.y = (fRandom.nextFloat() - 0.5f) * 2;
			this.yAccel = (fRandom.nextFloat() - 0.5f) / 90.0f;
			this.time = fRandom.nextFloat() * 30;
		}
		else if (this.x < -2)
		{
			fRandom = new Random();
			this.x = 2.0f;
			this.xAccel = -0.004f;
			this.rzAccel = 0.0f;
			this.y = (fRandom.nextFloat() - 0.5f) * 2;
			this.yAccel = (fRandom.nextFloat() - 0.5f) / 90.0f;
			this.time = fRandom.nextFloat() * 30;
		}
		
		gl.glTranslatef(x, y, z);

		// Assumes the caller has already loaded a valid texture id into textures[0].
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]); // BIND TEXTURE!
		
		// which points to draw?
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		// which points to texture?
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// front faces are wound clockwise
		gl.glFrontFace(GL10.GL_CW);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		// 12 floats / 3 = 4 vertices, i.e. two triangles for the strip.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
}
