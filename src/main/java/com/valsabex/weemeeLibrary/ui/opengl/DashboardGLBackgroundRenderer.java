package com.valsabex.weemeeLibrary.ui.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for the dashboard backdrop: a gradient plane, plus five drifting SimplePlanes held in
 * root.
 */
public class DashboardGLBackgroundRenderer implements GLSurfaceView.Renderer {
	
	Context context;
	
	long startTime;
    long prevTime;
    int frames = 0;
    float fps = 0;
    String fpsString = "";
    private final Group root = new Group();
    
    private GradientBackgroundPlane background;

   
    public DashboardGLBackgroundRenderer(Context context) {
        this.context = context;
    }
          

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        startTime = System.currentTimeMillis();
        prevTime = startTime;
        
        // Calculate a reasonable intensity for the light, based on how close to noon it is
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        hour = Math.abs(hour - 12);
        float fhour = (12 - hour) / 12f;
        // f goes from 0.1 at midnight to 0.3 at noon; for example, hour 15 gives 0.25. It is
        // computed but never used afterwards.
        float f = .1f + .2f * fhour;
        
        // Load all textures
        root.loadGLTexture(gl, this.context);
        
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }
    
    private FloatBuffer makeFloatBuffer(float[] colors) {
		// a float has 4 bytes so we allocate for each coordinate 4 bytes
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(colors.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());

		// allocates the memory from the byte buffer
		FloatBuffer mColorBuffer = byteBuffer.asFloatBuffer();

		// fill the buffer with the colors
		mColorBuffer.put(colors);

		// set the cursor position to the beginning of the buffer
		mColorBuffer.position(0);
		return mColorBuffer;
	}
    
    public void onDrawFrame(GL10 gl) {
    	// Clear screen and depth buffer
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		gl.glLoadIdentity();

		// Drawing
		gl.glTranslatef(0.0f, 0.0f, -1.0f);		// move 1 unit INTO the screen
		// is the same as moving the camera
		// 1 unit away from the object

		// draw the background
		if(background!=null){
			background.draw(gl);	
		}
		// then the drifting planes over it
		root.draw(gl);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	
    	// The height/width ratio widens the background and sets the SimplePlane wrap limit. For
    	// portrait 480x800 it is about 1.67.
    	background = new GradientBackgroundPlane(height/(float)width);
    	
    	Random fRandom = new Random();
		boolean directionVar = fRandom.nextBoolean();
		// The meshes are cleared first so that each surface change keeps exactly five planes, all
		// moving the same random direction.
		clearMeshes();
		for (int i = 0; i < 5; i++){
			SimplePlane c = new SimplePlane(height/(float)width, directionVar);
			// The planes get depths 1.1 to 1.9 on top of the -1 translate in onDrawFrame.
			c.z = 1.1f + (i / 5.0f);
			addMesh(c);
		}
		
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // The projection uses width/height, the reverse of the ratio passed to the planes.
        GLU.gluPerspective(gl, 67.5f, (float) width / height, .1f, 1000f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        
    }
    
    public void addMesh(Mesh mesh) {
        root.add(mesh);
    }
    
    public void clearMeshes() {
        root.clear();
    }

}
