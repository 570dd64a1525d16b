package com.valsabex.weemeeLibrary.ui.opengl;

import android.content.Context;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A mesh made of other meshes: drawing or loading it does so for each of them in turn.
 */
public class Group extends Mesh
{
	/**
	 * Children are loaded and drawn in the order they were added. A mesh added twice is drawn
	 * twice.
	 */
	private final ArrayList<Mesh> children = new ArrayList<Mesh>();
	
	public void add(Mesh mesh)
	{
		children.add(mesh);
	}
	
	public void clear()
	{
		children.clear();
	}
	
	@Override
	public void loadGLTexture(GL10 gl, Context context)
	{
		for (Mesh mesh : children)
		{
			mesh.loadGLTexture(gl, context);
		}
	}
	
	/**
	 * This does not call super, so the group's own vertices are never drawn.
	 */
	@Override
	public void draw(GL10 gl)
	{
		for (Mesh mesh : children)
		{
			mesh.draw(gl);
		}
	}
}
