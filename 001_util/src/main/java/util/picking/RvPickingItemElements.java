/*
 * Holds the result of one pick: vertex, edge and face indices found in the scene and on the
 * overlay plane, an arbitrary detail object and the canvas where the pick happened. An index of -1
 * and a null detail both mean "not picked". Callers fill the fields through the setters, then
 * getBestPickElem reduces them to a single RvPickElem by a fixed priority, while containsElement
 * tests whether a given RvPickElem matches what is stored. reset returns the object to the empty
 * state the constructor builds, and clone overwrites every field from another instance.
 */
package util.picking;

import org.jogamp.java3d.Canvas3D;

import util.picking.RvPickElem.ContainerType;
import util.picking.RvPickElem.ElemType;

/**
 * Data structure to store picked objects.
 */
public class RvPickingItemElements
{
	/**
	 * Picked object that is neither a vertex, edge nor face; it ranks below every index in
	 * getBestPickElem except overlay vertices of 1000 and above.
	 */
	private Object detail;
	private int vertexIndex;
	private int edgeIndex;
	private int faceIndex;
	private int overlayVertexIndex;
	private int overlayEdgeIndex;
	private int overlayFaceIndex;
	/**
	 * Canvas of the pick; it is not consulted by any of the picked or contains checks.
	 */
	private Canvas3D srcCanvas;

	/**
	 * Builds the same empty state as reset, so isSomeElementPicked starts out false.
	 */
	public RvPickingItemElements()
	{
		detail = null;
		vertexIndex = -1;
		edgeIndex = -1;
		faceIndex = -1;
		overlayVertexIndex = -1;
		overlayEdgeIndex = -1;
		overlayFaceIndex = -1;
		srcCanvas = null;
	}

	/** access pick elements */
	public Object getDetail(){ return this.detail;}
	public int getVertexIndex(){ return this.vertexIndex;}
	public int getEdgeIndex(){ return this.edgeIndex;}
	public int getFaceIndex(){ return this.faceIndex;}
	public int getOverlayVertexIndex(){ return this.overlayVertexIndex;}
	public Canvas3D getSrcCanvas(){ return this.srcCanvas;}

	/** set pick elements */
	public void setSrcCanvas( Canvas3D cnv){ this.srcCanvas = cnv;}
	public void setDetail( Object detail ){ this.detail = detail;}
	public void setVertexIndex( int vi ){ this.vertexIndex = vi;}
	public void setEdgeIndex( int vi ){ this.edgeIndex = vi;}
	public void setFaceIndex( int vi ){ this.faceIndex = vi;}
	public void setOverlayVertexIndex( int vi ){ this.overlayVertexIndex = vi;}


/** Return the picked element with the highest priority, or null if nothing is picked */
public RvPickElem getBestPickElem(){
	// LOOK FOR OVERLAY ELEMENTS FIRST
	// for a better usage of pick Elements, we will use a simple element, taking care of its container (scene or overlay)
	if( overlayVertexIndex != -1  && overlayVertexIndex < 1000 ){
		// Overlay vertices below 1000 win over everything else; for example with
		// overlayVertexIndex 12 and faceIndex 3 set, an overlay VERTEX 12 is returned.
		return new RvPickElem(ElemType.VERTEX, overlayVertexIndex, ContainerType.OVERLAY);
	}
	else if( overlayEdgeIndex != -1 ){
		return new RvPickElem(ElemType.EDGE, overlayEdgeIndex, ContainerType.OVERLAY);
	}
	else if(overlayFaceIndex != -1 ){
		return new RvPickElem(ElemType.FACE, overlayFaceIndex, ContainerType.OVERLAY );
	}
	// LOOK THEN FOR SCENE ELEMENTS
	else if(vertexIndex != -1 ){
		// Reached only when no overlay index qualified, so with overlayVertexIndex 1005 and
		// faceIndex 3 the scene FACE 3 is returned instead of the overlay vertex.
		return new RvPickElem(ElemType.VERTEX, vertexIndex, ContainerType.SCENE );
	}
	else if(edgeIndex != -1 ){
		return new RvPickElem(ElemType.EDGE, edgeIndex, ContainerType.SCENE );
	}
	else if(faceIndex != -1 ){
		return new RvPickElem(ElemType.FACE, faceIndex, ContainerType.SCENE );
	}
	else if(detail != null ){
		return new RvPickElem(ElemType.DETAIL, detail, ContainerType.SCENE );
	}
	// overlay vertex indices of 1000 and above carry an offset and come last
	else if( overlayVertexIndex != -1 && overlayVertexIndex >= 1000)
	{
		return new RvPickElem(ElemType.VERTEX, overlayVertexIndex, ContainerType.OVERLAY );
	}
	// Null when every index is -1 and detail is null.
	return null;
}

	public void reset(){
		// ---- FLUSH TEMP DATA ....
		vertexIndex = -1;
		edgeIndex = -1;
		faceIndex = -1;
		overlayVertexIndex = -1;
		overlayEdgeIndex = -1;
		overlayFaceIndex = -1;
		srcCanvas = null;
		detail = null;
	}

	/**
	 * Copies all eight fields, including the detail and canvas references, so both instances then
	 * point at the same objects.
	 */
	public void clone( RvPickingItemElements pickElem ){
		vertexIndex = pickElem.vertexIndex;
		edgeIndex = pickElem.edgeIndex;
		faceIndex = pickElem.faceIndex;
		overlayVertexIndex = pickElem.overlayVertexIndex;
		overlayEdgeIndex = pickElem.overlayEdgeIndex;
		overlayFaceIndex = pickElem.overlayFaceIndex;
		srcCanvas = pickElem.srcCanvas;
		detail = pickElem.detail;
	}

	/** return true if any element pick is set*/
	public boolean isSomeElementPicked(){
		// The canvas is ignored here, so an instance with only srcCanvas set still counts as
		// empty.
		if(overlayVertexIndex != -1) return true;
		if(overlayEdgeIndex != -1) return true;
		if(overlayFaceIndex != -1) return true;
		if(vertexIndex != -1) return true;
		if(edgeIndex != -1) return true;
		if(faceIndex != -1) return true;
		if( detail != null) return true;
		return false;
	}	
	/** return true if any scene element pick is set*/
	public boolean isSomeElementPickedInTheScene(){
		if(vertexIndex != -1) return true;
		if(edgeIndex != -1) return true;
		if(faceIndex != -1) return true;
		if( detail != null) return true;
		return false;
	}
	/** return true if any overlay element pick is set*/
	public boolean isSomeElementPickedOnTheOverlayPlane(){
		// Scene picks and detail are ignored, so this can be false while isSomeElementPicked is
		// true.
		if(overlayVertexIndex != -1) return true;
		if(overlayEdgeIndex != -1) return true;
		if(overlayFaceIndex != -1) return true;
		return false;
	}


	/** Return true if these picked elements contain the element described in elem*/
	public boolean containsElement(RvPickElem elem){
		if( elem == null ) return false;
		// Any element with index -1 returns false here, before a DETAIL element's object would be
		// compared.
		if( elem.index == -1 ) return false;
		// The nested loops only locate the entry equal to elem.type and elem.containerType; the
		// switches then compare the one field that pair selects with elem.index.
		for( ElemType type : ElemType.values() ){
			if(type == elem.type){

				for( ContainerType ctype : ContainerType.values() ){
					if( ctype == elem.containerType){
						switch(type){
						case VERTEX: 
							switch(ctype){
							case OVERLAY:
								if( overlayVertexIndex == elem.index) return true; else return false;
							case SCENE:
								if( vertexIndex == elem.index) return true; else return false;
							default: return false;
							}
						case EDGE: 
							switch(ctype){
							case OVERLAY:
								if( overlayEdgeIndex == elem.index) return true; else return false;
							case SCENE:
								if( edgeIndex == elem.index) return true; else return false;
							default: return false;
							}
						case FACE: 
							switch(ctype){
							case OVERLAY:
								if( overlayFaceIndex == elem.index) return true; else return false;
							case SCENE:
								if( faceIndex == elem.index) return true; else return false;
							default: return false;
							}
						case DETAIL: 
							switch(ctype){
							case OVERLAY: return false;
							case SCENE:
								// Detail objects match by reference identity, not by equals; a
								// DETAIL element on the overlay never matches.
								if( detail == elem.detail ) return true; else return false;
							default: return false;
							}
						}

					}
				}


			}
		}
		return false;
	}
	
	@Override
	public String toString(){
		// Otherwise each set field is appended with a leading "; ", so vertexIndex 4 alone gives
		// "; vert: 4".
		if( ! isSomeElementPicked() ) return "empty";
		String str = "";
	
		if( vertexIndex != -1 ) str += "; vert: "+vertexIndex;
		if( edgeIndex != -1 ) str += "; edge: "+edgeIndex;
		if( faceIndex != -1 ) str += "; face: "+faceIndex;
		if( overlayVertexIndex != -1 ) str += "; oVert: "+overlayVertexIndex;
		if( overlayEdgeIndex != -1 ) str += "; oEdge: "+overlayEdgeIndex;
		if( overlayFaceIndex != -1 ) str += "; oFace: "+overlayFaceIndex;
		if( detail != null ) str += "; detail: "+detail.toString();
		return str;
		
	}
}
