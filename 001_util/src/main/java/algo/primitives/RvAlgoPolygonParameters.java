/*
 * Wraps a polygon in data precomputed once by RvAlgoPolygon2D.getInnerFields: a cartesian system,
 * a bounding box, start indices into a packed buffer, the buffer itself (compressed bytes or
 * floats), and an optional AWT polygon. The constructor fills these fields in order and stops at
 * the first missing piece. Each query then checks isValid and passes the stored buffer, start
 * indices and compression flag to the matching RvAlgoPolygon2D static method. When the wrapper is
 * invalid, queries return 0 or null.
 */
package algo.primitives;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import tuples.Points;

import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;

/** Fonctions de calcul relatives à des polygones. */
public class RvAlgoPolygonParameters implements IRvPolygonCalculator{
		/**
		 * Global default read by the two-argument constructor to choose whether an AWT polygon is
		 * requested; changing it only affects wrappers built afterwards.
		 */
		public static boolean SETTING_USE_AWT=true;
	private RvCartesianSystem cartesianPerfect;
	private RvBoundingBox boundingBox;
	/**
	 * This four-element array is kept when the constructor returns early; otherwise it is replaced
	 * by the map's "startIndices" entry.
	 */
	private int[]startIndices =new int[4];
	private java.awt.Polygon polygonPerfectInCartesian;
	/**
	 * Holds a byte[] when bCompress is true and a float[] otherwise, so the same flag must
	 * accompany it in every RvAlgoPolygon2D call to read it in the right format.
	 */
	private Object innerFields;
	private boolean bCompress;
	
	@Override public RvCartesianSystem getCartesian() {return cartesianPerfect;}
	@Override public RvBoundingBox getBoundingBox() {return boundingBox;}

	public RvAlgoPolygonParameters(List<?> polygon, boolean compress) {
		this(polygon,compress,SETTING_USE_AWT);
	}	
	public RvAlgoPolygonParameters(List<?> polygon, boolean compress,boolean bWithAWT) {
		// Null or empty input leaves every field unset, so isValid reports false and all getters
		// return 0 or null.
		if(RvUtil.isNullOrEmpty(polygon))return;
		
		bCompress=compress;
		Map<String,Object> mapInnerFields=RvAlgoPolygon2D.getInnerFields(polygon, bCompress,bWithAWT);
		cartesianPerfect=mapInnerFields!=null?(RvCartesianSystem)mapInnerFields.get("cartesian"):null;
		// Each early return leaves the later fields null. For example, an invalid bounding box
		// returns before innerFields is assigned, which makes isValid false.
		if(cartesianPerfect==null)return;
		boundingBox=(RvBoundingBox)mapInnerFields.get("bb");
		if(!RvBoundingBox.isValid(boundingBox))return;
		startIndices=(int[])mapInnerFields.get("startIndices");
		if(bCompress) {
			innerFields=(byte[])mapInnerFields.get("bytes");
		} else {
			innerFields=(float[])mapInnerFields.get("innerFields");					
		}	
		// If the map has no "polygonAWT" entry this stays null, and containsUV falls back to the
		// scanline test.
		polygonPerfectInCartesian=(java.awt.Polygon)mapInnerFields.get("polygonAWT");
		
	}
	
	@Override 
	public boolean isValid() {
		// Only the bounding box, the cartesian system and the inner buffer are required; the AWT
		// polygon is optional.
		if(!RvBoundingBox.isValid(boundingBox)||cartesianPerfect==null||innerFields==null)return false;
		return true; 
	}

	
	@Override public boolean containsUV(double u,double v) {
		// u and v are multiplied by 100000 before the AWT test, because java.awt.Polygon stores
		// integer vertices and the comparison is made on that scale.
		return polygonPerfectInCartesian!=null?polygonPerfectInCartesian.contains(u*100000,v*100000):containsUV_ScanlineMethod(u,v);
	}
	@Override public double distanceToUV(double u,double v){ return distanceToUV_Generic(u,v);}
    @Override public boolean isConvex() {return isConvex_Generic();}

	public static boolean serializeToPolygonOCLBuffer(ByteBuffer buff,List<Points.Point3f> poly) { 
		// Built uncompressed so the float layout is serialized. When the wrapper is invalid, false
		// is returned and the instance serializer is never called.
		RvAlgoPolygonParameters param=new RvAlgoPolygonParameters(poly,false/*compress*/);
		return param.isValid()?param.serializeToPolygonOCLBuffer(buff):false;		
	}
	
	@Override public int nbVertices(){ return isValid()?RvAlgoPolygon2D.nbVertices(innerFields,bCompress):0;}
	
	  	
	/** Gets the u coordinate of the vertex number i */
	@Override public  float getVertexU(int i){return isValid()?RvAlgoPolygon2D.getVertexU(i,innerFields,startIndices,bCompress,polygonPerfectInCartesian):0;}
	@Override public  float getVertexV(int i){return isValid()?RvAlgoPolygon2D.getVertexV(i,innerFields,startIndices,bCompress,polygonPerfectInCartesian):0;}
    @Override public  float getEdgeU(int i)  {return isValid()?RvAlgoPolygon2D.getEdgeU(i,innerFields,startIndices,bCompress):0;}
    @Override public  float getEdgeV(int i)  {return isValid()?RvAlgoPolygon2D.getEdgeV(i,innerFields,startIndices,bCompress):0;}
    @Override public  float getLength(int i) {return isValid()?RvAlgoPolygon2D.getLength(i,innerFields,startIndices,bCompress):0;}
    @Override public float getMinU() {return isValid()?RvAlgoPolygon2D.getMinU(innerFields,startIndices,bCompress):0;}
	@Override public float getMinV() {return isValid()?RvAlgoPolygon2D.getMinV(innerFields,startIndices,bCompress):0;}
	@Override public float getMaxU() {return isValid()?RvAlgoPolygon2D.getMaxU(innerFields,startIndices,bCompress):0;}
	@Override public float getMaxV() {return isValid()?RvAlgoPolygon2D.getMaxV(innerFields,startIndices,bCompress):0;}
	
	@Override
	public List<Integer> getSourceVertexIndices() {
		// Returns null rather than an empty list when the wrapper is invalid.
		return isValid()?RvAlgoPolygon2D.getSourceVertexIndices(innerFields,startIndices,bCompress):null;		 
	}
	
	
}
