package util.picking;

/**
 * A picking element: the type of the picked element, its index or detail,
 * and the kind of container it was picked in.
 *
 */
public class RvPickElem {
	/**
	 * Cursor element type.
	 *
	 */
	public enum ElemType {
		/** A vertex is picked */
		VERTEX, 
		/** An edge is picked */
		EDGE, 
		/** A face is picked */
		FACE, 
		/** A 3D (or 2D) object, or part of 3D object that is not vtx, edge or face is picked */
		DETAIL,
		/** nothing picked */
		NONE};
		
	public enum ContainerType {
		/** An overlay is picked */
		OVERLAY, 
		/** A regular scene is picked */
		SCENE, 
		/**nothing picked - regular image picked */
		NONE};
	
	/** The picked elem type */
	public ElemType type = ElemType.NONE;
	
	/** The picked elem index */
	public int index = -1;
	
	public ContainerType containerType = ContainerType.NONE;
	
	/** Additional field for when  the picked object type is an opaque element */
	public Object detail = null;
	
	public RvPickElem(){};
	
	public RvPickElem (ElemType type, Object indexOrDetail, ContainerType containerType) {
		this.type = type;
		this.containerType = containerType;
		switch (type) {
			case VERTEX:
			case EDGE:
			case FACE:
				// For these types indexOrDetail must be an Integer; anything else throws
				// ClassCastException, and null throws on unboxing.
				this.index = (Integer)indexOrDetail;
				break;
			case DETAIL:
				this.detail = indexOrDetail;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Returns a human-readable description of the picked elem.
	 */
	@Override
	public String toString() {
		// Index is printed even for DETAIL and NONE, where it stays -1.
		return type.toString() + ": " + index + (detail!=null ? " " + detail.toString() : "")
				+ " (" + containerType.toString() +")";
	}

	
	/**
	 * Tests if anotherElem (hopefully just picked) is similar to *this* elem
	 * @param anotherElem
	 * @return True if the two elements have all fields equal, false otherwise
	 */
	public boolean isSimilar ( RvPickElem anotherElem) {
		if (this.type == anotherElem.type 
				&& this.index == anotherElem.index
				&& this.containerType == anotherElem.containerType
				&& this.detail == anotherElem.detail) {
			return true;
		}
		return false;
	}
}
