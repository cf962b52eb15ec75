/*
 * Groups indexed polygon faces into Java 3D GeometryInfo objects, one for each run of consecutive
 * faces that share an appearance and agree on whether they carry texture-coordinate and normal
 * indices. Either constructor sets up two empty lists and then feeds face lists to addFaces.
 * addFaces finds each run, concatenates its index arrays and passes them to createGeometryInfo.
 * Each successful geometry is appended together with its appearance, so the two lists stay
 * index-aligned. Normals are generated when the faces supply none.
 */
package util.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Stripifier;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.TexCoord2f;

import tuples.Vectors;

import util.gen.RvUtil;
import util.graphics.RvAppearanceDescriptor;
import util.logging.Rvlog;

public class RvGeometryInfoManager
{
	/**
	 * Parallel to appearanceList: entry i of appearanceList, possibly null, is the appearance for
	 * geometry i, because addFaces appends to both lists together.
	 */
	private List<GeometryInfo> geometryInfoList = null;
	private List<RvAppearanceDescriptor> appearanceList = null;
	
	public List<GeometryInfo> geometryInfoList() { return geometryInfoList; }
	public List<RvAppearanceDescriptor> appearanceList() { return appearanceList; }
	
	public int nbGeometries() { return geometryInfoList!=null? geometryInfoList.size() : 0; }
	/**
	 * Only the first geometry is inspected; every geometry is built on the same vertices array, so
	 * it stands for all of them.
	 */
	public boolean hasVertices() {
		if (nbGeometries() == 0)
			return false;
		
		if (geometryInfoList.get(0).getCoordinates() == null || geometryInfoList.get(0).getCoordinates().length <= 0)
			return false;
		
		return true;
	}
	
	public RvGeometryInfoManager(List<RvIndexedGroup> groups, Point3d[] vertices,
	                             TexCoord2f[] textureCoodinates, Vectors.Vector3f[] normals,
	                             Map<String, RvAppearanceDescriptor> appearances)
	{
		// Both lists are created before any early return, so the accessors return empty lists
		// rather than null when there are no groups.
		geometryInfoList = new ArrayList<GeometryInfo>();
		appearanceList = new ArrayList<RvAppearanceDescriptor>();

		if (groups == null || groups.isEmpty())
			return;
		
		//Make a list of face for each different material
		Map<String, List<RvIndexedFace>> faceListMgr = new HashMap<String, List<RvIndexedFace>>();
		for(RvIndexedGroup group : groups)
		{
			if (RvUtil.isNullOrEmpty(group.faces))
				continue;

			for(RvIndexedFace face : group.faces)
			{
				String materialKey = face.getMaterial();
				// The placeholder is only a bucket key; faces keep their own material, so null, ""
				// and "null" faces share a bucket but may still be split into separate runs by
				// addFaces.
				if (materialKey==null || "".equals(materialKey) || "null".equalsIgnoreCase(materialKey))
					materialKey = "[NULL MATERIAL KEY]";
				List<RvIndexedFace> faces = faceListMgr.get(materialKey);
				if (faces == null)
				{
					faces = new ArrayList<RvIndexedFace>();
					faceListMgr.put(materialKey, faces);
				}
				
				faces.add(face);
			}
		}
		
		// The first group's smoothing flag is applied to the faces of every group.
		boolean bIsSmooth = groups.get(0).isSmooth();
		// HashMap iteration order decides the order of the resulting geometries, not the order of
		// the input faces.
		for(Map.Entry<String, List<RvIndexedFace>> entry : faceListMgr.entrySet())
		{
			List<RvIndexedFace> faces = entry.getValue();
			if (RvUtil.isNullOrEmpty(faces))
				continue;
			addFaces(faces, bIsSmooth, vertices, textureCoodinates, normals, appearances);
		}
	}

	// Add a list of face to the GeometryInfoList
	private void addFaces(List<RvIndexedFace> faces, boolean bIsSmooth, Point3d[] vertices,
	                      TexCoord2f[] textureCoodinates, Vectors.Vector3f[] normals,
	                      Map<String, RvAppearanceDescriptor> appearances)
	{
		if (faces == null || faces.isEmpty())
			return;

		int pivotFaceIndex = 0;
		// Create one geometry info for each group of successive
		// faces sharing the same material
		while (pivotFaceIndex < faces.size())
		{
			//Find all the successive faces sharing the same material
			RvIndexedFace pivotFace = faces.get(pivotFaceIndex);
			boolean firstFaceHasTextureCoordinateIndices = pivotFace.hasTextureCoordinateIndices();
			boolean firstFaceHasNormalIndices = pivotFace.hasNormalIndices();
			String firstFaceMaterialKey = pivotFace.getMaterial();
			// HashMap accepts a null key, so a pivot with no material still looks up whatever
			// appearance is stored under null.
			RvAppearanceDescriptor appearance = (appearances!=null) ? appearances.get(firstFaceMaterialKey) : null;
			int max = pivotFaceIndex;
			// Extends the run while faces match the pivot. Example: faces A and B with texture
			// indices and C without, all with one appearance: max reaches 2 and breaks, so the
			// first run has 2 faces; the next pivot is 2 and gives a run of 1.
			while(++max < faces.size())
			{
				RvIndexedFace face = faces.get(max);
				String materialKey = face.getMaterial();
				RvAppearanceDescriptor app = (materialKey!=null && appearances!=null) ? appearances.get(materialKey) : null;

				// A face with a null material only continues a run whose pivot also has a null
				// material. Appearances are compared by reference, and the two XORs require
				// matching presence of texture and normal indices.
				if ( (materialKey!=null || (firstFaceMaterialKey==null))
						&&
						(app==appearance) && !(firstFaceHasTextureCoordinateIndices^face.hasTextureCoordinateIndices())
						&&
						!(firstFaceHasNormalIndices^face.hasNormalIndices()) )
				{
					continue;
				}
				else
				{
					break;
				}
			}
			int nbSuccessiveFacesSameMaterial = max - pivotFaceIndex;

			// Now, prepare all the parameters for the geometry
			int coordinatesIndicesSize = 0;
			for(int j=0;j<nbSuccessiveFacesSameMaterial;j++)
				coordinatesIndicesSize += faces.get(pivotFaceIndex+j).vertexIndices.size();

			// stripCounts holds one vertex count per face. For example, faces with 3 and 4
			// vertices give 7 coordinate indices and stripCounts {3, 4}.
			int[] coordinatesIndices = new int[coordinatesIndicesSize];
			int[] stripCounts = new int[nbSuccessiveFacesSameMaterial];
			int destIndex = 0;

			for(int j=0;j<nbSuccessiveFacesSameMaterial;j++)
			{
				int[] faceVertexIndices = new int[faces.get(pivotFaceIndex+j).vertexIndices.size()];
				for(int k=0;k<faceVertexIndices.length;k++)
				{
					faceVertexIndices[k] = faces.get(pivotFaceIndex+j).vertexIndices.get(k);
				}
				System.arraycopy(faceVertexIndices, 0, coordinatesIndices, destIndex, faceVertexIndices.length);
				stripCounts[j] = faceVertexIndices.length;
				destIndex += faceVertexIndices.length;
			}

			int[] textureCoordinateIndices = null;
			// Only the pivot is tested, but the XOR check in the run scan means every face in the
			// run also has texture indices.
			if (firstFaceHasTextureCoordinateIndices && textureCoodinates!=null)
			{
				textureCoordinateIndices = new int[coordinatesIndicesSize];
				destIndex = 0;
				for(int j=0;j<nbSuccessiveFacesSameMaterial;j++)
				{
					int[] faceTextureCoordinateIndices = new int[faces.get(pivotFaceIndex+j).textureCoordinateIndices.size()];
					for(int k=0;k<faceTextureCoordinateIndices.length;k++)
						faceTextureCoordinateIndices[k] = faces.get(pivotFaceIndex+j).textureCoordinateIndices.get(k);
					System.arraycopy(faceTextureCoordinateIndices, 0, textureCoordinateIndices, destIndex, faceTextureCoordinateIndices.length);
					destIndex += faceTextureCoordinateIndices.length;
				}
			}

			int[] normalIndices = null;
			if (firstFaceHasNormalIndices && normals!=null)
			{
				normalIndices = new int[coordinatesIndicesSize];
				destIndex = 0;
				for(int j=0;j<nbSuccessiveFacesSameMaterial;j++)
				{
					int[] faceNormalIndices = new int[faces.get(pivotFaceIndex+j).normalIndices.size()];
					for(int k=0;k<faceNormalIndices.length;k++)
						faceNormalIndices[k] = faces.get(pivotFaceIndex+j).normalIndices.get(k);
					System.arraycopy(faceNormalIndices, 0, normalIndices, destIndex, faceNormalIndices.length);
					destIndex += faceNormalIndices.length;
				}
			}

			// Create the geometry info
			GeometryInfo geometry = createGeometryInfo(vertices, textureCoodinates, normals, bIsSmooth, coordinatesIndices, stripCounts, textureCoordinateIndices, normalIndices);
			// createGeometryInfo returns null on failure; skipping both adds keeps the two lists
			// aligned.
			if (geometry != null)
			{
				geometryInfoList.add(geometry);

				// Handle case where the appearance has a texture but the
				// faces have no texture coordinate indices
				if (appearance!=null && !firstFaceHasTextureCoordinateIndices && appearance.hasTexture())
				{
					appearance.setMustGenerateTextureCoordinates(true);
				}
				appearanceList.add(appearance);
			}
			
			// The next run starts at the face that ended this one, or the loop ends at the list
			// size.
			pivotFaceIndex = max;
		}
	}
	
	/**
	 * Without material bucketing, faces with the same material that are separated by other faces
	 * produce separate geometries.
	 */
	public RvGeometryInfoManager(RvIndexedGroup group, Point3d[] vertices, TexCoord2f[] textureCoodinates, Vectors.Vector3f[] normals, Map<String, RvAppearanceDescriptor> appearances) {
		
		geometryInfoList  = new ArrayList<GeometryInfo>();
		appearanceList = new ArrayList<RvAppearanceDescriptor>();
		
		if ( group == null )
			return;
				
		addFaces(group.getFaces(), group.isSmooth(), vertices, textureCoodinates, normals, appearances);
	}
	
	private static GeometryInfo createGeometryInfo(Point3d[] vertices, TexCoord2f[] textureCoodinates, Vectors.Vector3f[] normals, 
			boolean bIsSmooth, 
			int[] coordinatesIndices, 
			int[] stripCounts, 
			int[] textureCoordinateIndices,
			int[] normalIndices )
	{
		try
		{
			GeometryInfo geometry = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
			// Every geometry receives the whole vertex array; the coordinate indices select the
			// vertices this run uses.
			geometry.setCoordinates(vertices);
			geometry.setCoordinateIndices(coordinatesIndices);
			geometry.setStripCounts(stripCounts);

			// A first index of -1 marks absent texture indices, the same sentinel RvIndexedFace
			// checks.
			if ( textureCoordinateIndices != null && textureCoodinates != null && textureCoordinateIndices[0] != -1 ) {
				// One texture-coordinate set with two components per coordinate.
				geometry.setTextureCoordinateParams(1, 2);
				geometry.setTextureCoordinates(0, textureCoodinates);
				geometry.setTextureCoordinateIndices(0, textureCoordinateIndices);
	  		}

			if ( normalIndices != null && normals != null && normalIndices[0] != -1 ) {
				geometry.setNormals(normals);
				geometry.setNormalIndices(normalIndices);
			}
			else {
				// No usable normals: generate them (flat shading when not smooth)
				NormalGenerator ng = new NormalGenerator(Math.PI);
				if ( !bIsSmooth )
					ng.setCreaseAngle(0.0);
				ng.generateNormals(geometry);
				
				// Stripify and indexify run only when normals were generated, not when they were
				// supplied.
				Stripifier s = new Stripifier();
				s.stripify(geometry);
				geometry.indexify();
			}
			
			return geometry;
		}
		catch(Exception e)
		{
			// Any exception while building is logged and turns into a null result instead of
			// propagating.
			Rvlog.logger.error("Unable to create GeometryInfo. Error message is ");
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
	}
}
