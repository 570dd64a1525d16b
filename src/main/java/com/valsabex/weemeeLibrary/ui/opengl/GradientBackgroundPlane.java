package com.valsabex.weemeeLibrary.ui.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Full-screen quad with a vertical colour gradient, drawn first each frame as the backdrop.
 */
public class GradientBackgroundPlane {

	private final FloatBuffer vertexBuffer;
	private final FloatBuffer colorBuffer;
	private final float[] vertices;
	
	// a simpler default color 
	private float[] colors = {
			0.40157480f,0.63385826f,0.73622050f,1.0f,
			0.40157480f,0.63385826f,0.73622050f,1.0f,
			0.05905512f,0.33858266f,0.52362204f,1.0f,
			0.05905512f,0.33858266f,0.52362204f,  1.0f
	};

	public GradientBackgroundPlane(float aspectRatio){
		vertices = new float[] { //x, y, z
				-1.0f-aspectRatio, -1.0f, 0.0f,
                 1.0f+aspectRatio, -1.0f, 0.0f,
				-1.0f-aspectRatio,  1.0f, 0.0f,
				 1.0f+aspectRatio,  1.0f, 0.0f
		};

		// a float has 4 bytes so we allocate for each coordinate 4 bytes
		ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		vertexByteBuffer.order(ByteOrder.nativeOrder());

		// allocates the memory from the byte buffer
		vertexBuffer = vertexByteBuffer.asFloatBuffer();

		// fill the vertexBuffer with the vertices
		vertexBuffer.put(vertices);

		// set the cursor position to the beginning of the buffer
		vertexBuffer.position(0);
		
		// a float is 4 bytes, therefore we multiply the number of 
		// color components with 4.
		ByteBuffer colorByteBuffer = ByteBuffer.allocateDirect(colors.length * 4);
		colorByteBuffer.order(ByteOrder.nativeOrder());
		colorBuffer = colorByteBuffer.asFloatBuffer();
		colorBuffer.put(colors);
		colorBuffer.position(0);
	}
	
	
	public void draw(GL10 gl) {
		gl.glFrontFace(GL10.GL_CW);

		// Point to our vertex buffer
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		// The colour array must have 4 floats per vertex, matching the 4 vertices of the strip.
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);

		// Enable vertex buffer
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);

		// Disable vertex buffer
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}
	
}
