package com.valsabex.weemeeLibrary.ui.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Textured triangle mesh (GL ES 1.x) placed at x, y, z and turned by rz degrees about the z axis.
 * Subclasses give its vertices, triangle indices and texture coordinates.
 */
public class Mesh
{
	public float x = 0.0f;
	public float y = 0.0f;
	public float z = 0.0f;
	public float rz = 0.0f;
	
	private FloatBuffer verticesBuffer;
	private ShortBuffer indicesBuffer;
	private FloatBuffer textureBuffer;
	private int numOfIndices = 0;
	/**
	 * -1 means no texture has been loaded yet; draw skips texturing while it holds.
	 */
	private int textureId = -1;
	
	protected void setVertices(float[] vertices)
	{
		verticesBuffer = floatBuffer(vertices);
	}
	
	protected void setIndices(short[] indices)
	{
		// a short is 2 bytes
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(indices.length * 2);
		byteBuf.order(ByteOrder.nativeOrder());
		indicesBuffer = byteBuf.asShortBuffer();
		indicesBuffer.put(indices);
		// GL reads from the buffer's position, so the buffer is rewound after the put.
		indicesBuffer.position(0);
		// This counts indices, not triangles: 6 indices draw 2 triangles.
		numOfIndices = indices.length;
	}
	
	protected void setTextureCoordinates(float[] textureCoords)
	{
		textureBuffer = floatBuffer(textureCoords);
	}
	
	// a float is 4 bytes; GL reads the buffer in the platform's byte order from its start
	private static FloatBuffer floatBuffer(float[] values)
	{
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(values.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = byteBuf.asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}
	
	/**
	 * Loads the mesh's texture into the current GL context. The art is a placeholder: one soft
	 * white disc.
	 */
	public void loadGLTexture(GL10 gl, Context context)
	{
		// 64x64 is a power of two, as GL ES 1.x textures need.
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Alpha 0xB0 of 0xFF leaves the disc partly see-through.
		paint.setColor(0xB0FFFFFF);
		// A radius of 30 around 32,32 leaves a clear border 2 pixels wide.
		new Canvas(bitmap).drawCircle(32, 32, 30, paint);
		
		int[] textures = new int[1];
		// This must run on the thread whose GL context gl belongs to.
		gl.glGenTextures(1, textures, 0);
		textureId = textures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		// The default minifying filter uses mipmaps, which are never made here. Without this line
		// the texture would be incomplete.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// The pixels were copied to GL by texImage2D, so the bitmap can be freed at once.
		bitmap.recycle();
	}
	
	public void draw(GL10 gl)
	{
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// Three floats per vertex (x, y, z), tightly packed.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, verticesBuffer);
		
		// Untextured until loadGLTexture has run
		boolean textured = textureId != -1 && textureBuffer != null;
		if (textured)
		{
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			// Two floats per vertex (u, v).
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		}
		
		// The mesh's own placement is undone afterwards, so meshes drawn in turn don't add up.
		gl.glPushMatrix();
		// Translate, then rotate: the mesh turns about its own origin and is then placed at x, y,
		// z.
		gl.glTranslatef(x, y, z);
		gl.glRotatef(rz, 0, 0, 1);
		// Indices are unsigned shorts, so a mesh can reach at most 65536 vertices.
		gl.glDrawElements(GL10.GL_TRIANGLES, numOfIndices, GL10.GL_UNSIGNED_SHORT, indicesBuffer);
		gl.glPopMatrix();
		
		if (textured)
		{
			// The texture state is turned off again, so the next mesh drawn untextured does not
			// read these coordinates.
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
