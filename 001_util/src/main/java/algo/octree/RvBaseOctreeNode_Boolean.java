/*
 * Stores a boolean occupancy octree in which each node either has children or, as a leaf, marks up
 * to eight occupied sub-cells as the bits of one byte. addPoint sets the bit for a three-character
 * sub-cell address. getPoints walks the tree from a level origin and cell size and turns each set
 * bit back into the center point of its sub-cell, and nbPointsInside counts the set bits over all
 * leaves. A node that has children ignores its own byte in both reads.
 */
package algo.octree;

import java.util.ArrayList;

import tuples.Points.Point3f;

import util.gen.RvUtil;

public class RvBaseOctreeNode_Boolean {
	
		
	/**
	 * A non-empty list makes the node an inner node; null and empty both count as a leaf.
	 */
	public ArrayList<RvBaseOctreeNode_Boolean> children = null;
	
	/**
	 * Three characters of 0 or 1 giving this node's offset within its parent along x, y and z,
	 * read by the parent's getPoints.
	 */
	public String locationKey;
	
	public byte pointsInside = 0; // un bit par sous-cellule occupée, utilisé si la cellule n'a pas d'enfant
	
	public boolean isLeaf() {
		return children == null || children.size() == 0; 
	}
	
	// will store one point at a time, as a center of the cuboid
	// 'address' represents the cuboid's position, versus its mother
	public void addPoint(String address) {
		// An unknown address leaves the byte at zero, so the OR below changes nothing. addPoint
		// and getPoints share the bit layout: for example "101" sets bit 1, which getPoints turns
		// back into offsets along x and z.
		byte thisPointByte = 0b00000000;
		switch(address) {
			case "000" : thisPointByte = (byte)0b10000000; break;
			case "001" : thisPointByte = (byte)0b00001000; break;
			case "010" : thisPointByte = (byte)0b01000000; break;
			case "011" : thisPointByte = (byte)0b00000100; break;
			case "100" : thisPointByte = (byte)0b00100000; break;
			case "101" : thisPointByte = (byte)0b00000010; break;
			case "110" : thisPointByte = (byte)0b00010000; break;
			case "111" : thisPointByte = (byte)0b00000001; break;
		}
		// The OR keeps earlier points, so adding the same address again has no further effect.
		pointsInside |= thisPointByte;
	}
	
	/**
	 * Returns null, not an empty list, when no point is found. The origin and size describe this
	 * node's cell, and each sub-cell is half that size.
	 */
	public ArrayList<Point3f> getPoints(final float x0DuNiveau, final float y0DuNiveau, final float z0DuNiveau, final float cellSizeDuNiveau) {
		ArrayList<Point3f> pts = null;
		final float cellSizeDuChild = cellSizeDuNiveau * 0.5f;
		if (!RvUtil.isNullOrEmpty(children)) {
			for (RvBaseOctreeNode_Boolean child: children) {
				
				float x0DuChild = x0DuNiveau, y0DuChild = y0DuNiveau, z0DuChild = z0DuNiveau;
		        
				// set the next starting point coordinates
		        switch (child.locationKey) {
		        	case "000" : break;
		        	case "001" : z0DuChild += cellSizeDuChild; break;
		        	case "010" : y0DuChild += cellSizeDuChild; break;
		        	case "011" : y0DuChild += cellSizeDuChild;
		        				z0DuChild += cellSizeDuChild; break;
		        	case "100" : x0DuChild += cellSizeDuChild; break;
		        	case "101" : x0DuChild += cellSizeDuChild; z0DuChild += cellSizeDuChild; break;
		        	case "110" : x0DuChild += cellSizeDuChild; y0DuChild += cellSizeDuChild; break;
		        	case "111" : x0DuChild += cellSizeDuChild; y0DuChild += cellSizeDuChild; z0DuChild += cellSizeDuChild; break;
		        }
				ArrayList<Point3f> ptsChild = child.getPoints(x0DuChild, y0DuChild, z0DuChild, cellSizeDuChild);
				if (ptsChild != null) {
					if (pts == null) {
						pts = new ArrayList<Point3f>();
					}
					pts.addAll(ptsChild);
				}
			}
			return pts;
		}
		// Half a sub-cell, so each point lands at its sub-cell's center. Example: origin (0,0,0)
		// and size 2 give a sub-cell size of 1 and an offset of 0.5, so bit 1 yields (1.5, 0.5,
		// 1.5).
		final float cellOffset = cellSizeDuChild * 0.5f;
		float dx, dy, dz;
		if (getBit(pointsInside, 0)) {
			dx = cellSizeDuChild; dy = cellSizeDuChild; dz = cellSizeDuChild;
			if (pts == null) {
				pts = new ArrayList<Point3f>();
			}
			pts.add(new Point3f(x0DuNiveau+dx+cellOffset, y0DuNiveau+dy+cellOffset, z0DuNiveau+dz+cellOffset));
		}
		if (getBit(pointsInside, 1)) {
			dx = cellSizeDuChild; dy = 0.0f; dz = cellSizeDuChild;
			if (pts == null) {
				pts = new ArrayList<Point3f>();
			}
			pts.add(new Point3f(x0DuNiveau+dx+cellOffset, y0DuNiveau+dy+cellOffset, z0DuNiveau+dz+cellOffset));
		}
		if (getBit(pointsInside, 2)) {
			dx = 0.0f; dy = cellSizeDuChild; dz = cellSizeDuChild;
			if (pts == null) {
				pts = new ArrayList<Point3f>();
			}
			pts.add(new Point3f(x0DuNiveau+dx+cellOffset, y0DuNiveau+dy+cellOffset, z0DuNiveau+dz+cellOffset));
		}
		if (getBit(pointsInside, 3)) {
			dx = 0.0f; dy = 0.0f; dz = cellSizeDuChild;
			if (pts == null) {
				pts = new ArrayList<Point3f>();
			}
			pts.add(new Point3f(x0DuNiveau+dx+cellOffset, y0DuNiveau+dy+cellOffset, z0DuNiveau+dz+cellOffset));
		}
		if (getBit(pointsInside, 4)) {
			dx = cellSizeDuChild; dy = cellSizeDuChild; dz = 0.0f;
			if (pts == null) {
				pts = new ArrayList<Point3f>();
			}
			pts.add(new Point3f(x0DuNiveau+dx+cellOffset, y0DuNiveau+dy+cellOffset, z0DuNiveau+dz+cellOffset));
		}
		if (getBit(pointsInside, 5)) {
			dx = cellSizeDuChild; dy = 0.0f; dz = 0.0f;
			if (pts == null) {
				pts = new ArrayList<Point3f>();
			}
			pts.add(new Point3f(x0DuNiveau+dx+cellOffset, y0DuNiveau+dy+cellOffset, z0DuNiveau+dz+cellOffset));
		}
		if (getBit(pointsInside, 6)) {
			dx = 0.0f; dy = cellSizeDuChild; dz = 0.0f;
			if (pts == null) {
				pts = new ArrayList<Point3f>();
			}
			pts.add(new Point3f(x0DuNiveau+dx+cellOffset, y0DuNiveau+dy+cellOffset, z0DuNiveau+dz+cellOffset));
		}
		if (getBit(pointsInside, 7)) {
			dx = 0.0f; dy = 0.0f; dz = 0.0f;
			if (pts == null) {
				pts = new ArrayList<Point3f>();
			}
			pts.add(new Point3f(x0DuNiveau+dx+cellOffset, y0DuNiveau+dy+cellOffset, z0DuNiveau+dz+cellOffset));
		}
		return pts;
	}	
	
	/**
	 * Counts the leaf bits by recursion; a node with children skips its own byte, as getPoints
	 * does.
	 */
	public int nbPointsInside() {
		int nbPts = 0;
		if (!RvUtil.isNullOrEmpty(children)) {
			for (RvBaseOctreeNode_Boolean child: children) {
				nbPts += child.nbPointsInside();
			}
			return nbPts;
		}
		for (int i=0;i<8;i++) {
			boolean bFilled = getBit(pointsInside,i);
			nbPts += bFilled ? 1 : 0;
		}
		return nbPts;
	}
	
	/**
	 * Shifting a byte with bit 7 set sign-extends it, but the & 1 keeps only the wanted bit, so
	 * positions 0 to 7 all read correctly.
	 */
	public static boolean getBit(byte val, int position) {
		if ((byte)((val >> position) & 1) == 1) {
			return true;
		}
		return false;
	} 
}
