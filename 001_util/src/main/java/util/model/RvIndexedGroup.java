/*
 * Holds a named list of indexed faces with a smooth flag. The copy constructor builds a new face
 * for each source face, and nbTriangles counts n - 2 triangles for each face of n vertices.
 */
package util.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Semantic container for a group of faces
 */
public class RvIndexedGroup {
	public String name;
	public boolean smooth;
	public List<RvIndexedFace> faces;
	
	public void setName(String str) {
		this.name=str;
	}
	
	public void removeAllFaces() {
		faces.clear();
		faces = new ArrayList<>();
	}
	
	public RvIndexedGroup(String name) {
		this.name=name;
		faces = new ArrayList<>();
	}
	
	public RvIndexedGroup(RvIndexedGroup g) {
		// A null source gives an empty group.
		this(g!=null?g.name:"");
		if (g!=null) {
			for (RvIndexedFace f: g.faces)
				faces.add(new RvIndexedFace(f));
		}
	}
	
	public String getName() {
		return name;
	}
	
	public void setSmooth(boolean smooth) {
		this.smooth=smooth;
	}
	
	public boolean isSmooth() {
		return smooth;
	}
	
	public void addFace(RvIndexedFace face) {
		faces.add(face);
	}
	
	public List<RvIndexedFace> getFaces() {
		return faces;
	}
	
	public int nbTriangles() {
		if (faces==null)
			return 0;

		int nbTri = 0;
		// For example, a triangle and a quad give 1 + 2 = 3; a null face list gives 0.
		for (RvIndexedFace face: faces)
			nbTri += face.vertexIndices.size() - 2;

		return nbTri;
	}
	
}
