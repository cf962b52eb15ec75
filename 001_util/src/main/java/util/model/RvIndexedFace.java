/*
 * Holds one polygon as parallel lists of vertex, texture-coordinate and normal indices plus a
 * material key. Each list may be null, and a leading -1 means that kind of index is absent. The
 * add methods create their list on first use.
 */
package util.model;

import java.util.ArrayList;
import java.util.List;

import rv3D.NotNull;

public class RvIndexedFace
{
	
	public List<Integer> vertexIndices;
	public List<Integer> textureCoordinateIndices;
	public List<Integer> normalIndices;
	public String material;

	public Object getUserData() { return m_userData; }
	public void setUserData(Object data) { m_userData = data; }
	private Object m_userData = null;

	public RvIndexedFace()
	{
		
	}

	
	/**
	 * Copies the index lists element by element, so changes to the copy do not affect the source.
	 * Material and user data are shared by reference.
	 */
	public RvIndexedFace(@NotNull final RvIndexedFace face)
	{
		if ( face.vertexIndices != null )
		{
			vertexIndices = new ArrayList<Integer>();
			for (int ind : face.vertexIndices)
			{
				vertexIndices.add( ind );
			}
		}
		
		if ( face.textureCoordinateIndices != null )
		{
			textureCoordinateIndices = new ArrayList<Integer>();
			for (int ind : face.textureCoordinateIndices)
			{
				textureCoordinateIndices.add( ind );
			}
		}
		
		if ( face.normalIndices != null )
		{
			normalIndices = new ArrayList<Integer>();
			for (int ind : face.normalIndices)
			{
				normalIndices.add( ind );
			}
		}
		
		this.material = face.material;
		
		this.m_userData = face.getUserData();
	}

	/**
	 * Stores the given lists themselves, so later changes made through either this face or the
	 * caller are visible to both.
	 */
	public RvIndexedFace(List<Integer> vertexIndices, List<Integer> textureCoordinateIndices, List<Integer> normalIndices, String material)
	{
		this.vertexIndices=vertexIndices;
		this.textureCoordinateIndices=textureCoordinateIndices;
		this.normalIndices=normalIndices;
		this.material=material;
	}
	
	public void addVertexIndex(int ind)
	{
		if (vertexIndices == null)
			vertexIndices = new ArrayList<Integer>();
		vertexIndices.add(ind);
	}
	
	public void addNormalIndex(int ind)
	{
		if (normalIndices == null)
			normalIndices = new ArrayList<Integer>();
		normalIndices.add(ind);
	}
	
	public void addTextureCoordinateIndex(int ind)
	{
		if (textureCoordinateIndices == null)
			textureCoordinateIndices = new ArrayList<Integer>();
		textureCoordinateIndices.add(ind);
	}
	
	public boolean hasTextureCoordinateIndices()
	{
		// An empty list, or one whose first entry is -1, counts as having no texture indices.
		return (textureCoordinateIndices != null && !textureCoordinateIndices.isEmpty() && textureCoordinateIndices.get(0)!=-1);
	}
	
	public boolean hasNormalIndices()
	{
		// Uses the same sentinel rule as the texture check; RvGeometryInfoManager relies on it to
		// split runs and choose whether to generate normals.
		return (normalIndices != null && !normalIndices.isEmpty() && normalIndices.get(0)!=-1);
	}
	
	public String getMaterial() { return material; }
}
