/*
 * Defines the point-record contract used by spatial indexing: coordinates are held as doubles, and
 * the float getters, packed normal, flags and color are derived from them or fall back to
 * zero-like defaults. The nested classes add state in layers: 2D coordinates, then a z value, then
 * id, quality and user data, then color. A separate Default/Enrich branch keeps every attribute in
 * fields. Each class can return a converted copy through RvTransformations, leaving the receiver's
 * own coordinates unchanged. Volume filtering and visibility tests are built only on the getters,
 * so they work for any implementation.
 */
package util.indexation;

import app.site.RvTransformations;

import io.project.IRvProject;

import java.util.List;

import lombok.SneakyThrows;

import resource.RvDepthBuffer.DepthBufferPointQuality;

import tuples.Point3;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Points.Point4d;
import tuples.Points.Point4f;
import tuples.Tuple3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage;
import util.images.RvUtilImage.CHANNEL;
import util.picking.RvNormalTool;

import lorranix.RegionContainer;

public interface IRvSpatialIndexingRecord 
{
	/**
	 * Shared zero-length result for records that carry no flags, so the default getters need not
	 * allocate.
	 */
	static long[] EMPTY_LONG = {};
	/**
	 * The point passes only if some region in insideTheseVolumes contains it and no region in
	 * outsideTheseVolumes does. A null or empty inside list rejects every point, while a null or
	 * empty outside list rejects none.
	 */
	static boolean satisfiesVolumeCondition(double x, double y, double z, List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes, IRvProject myRefProject)
	{
		if (RvUtil.isNullOrEmpty(insideTheseVolumes )) return false;
		boolean bFallsInsideRequestedVolumes = false;
		for (RegionContainer aRequestedVol : insideTheseVolumes) if (aRequestedVol.contains(x, y, z, myRefProject)) { bFallsInsideRequestedVolumes = true;break;}
		if (!bFallsInsideRequestedVolumes) return false;
		if (RvUtil.isNullOrEmpty(outsideTheseVolumes )) return true;
		for (RegionContainer aRejectedVol : outsideTheseVolumes) if (aRejectedVol.contains(x, y, z, myRefProject)) return false;
		return true;
	}
	default float getX() { return (float)getXD(); }
	default float getY() { return (float)getYD(); }
	default float getZ() { return (float)getZD(); }
	double getXD();
	double getYD();
	double getZD();
	default float getIntensity() { return 0.F; }
	/**
	 * Scales intensity in 0..1 to a byte by truncation: 0.5 gives 127.5, which becomes 127.
	 */
	default int getIntensityByte() { return (int)(255.F * getIntensity()); }
	default int getColor() { return 0; }
	default int getId() { return 0;}
	default DepthBufferPointQuality getQuality() { return DepthBufferPointQuality.UNDEFINED; }
	default Point3f getCoords(){ return new Point3f(getX(), getY(), getZ()); }
	default Point3d getCoordsD(){ return new Point3d(getXD(), getYD(), getZD()); }
	@Deprecated default Point4f getPtLum(){ return new Point4f(getX(), getY(), getZ(), getColor()); }
	@Deprecated default Point4d getPtLumD(){ return new Point4d(getXD(), getYD(), getZD(), getColor()); }
	@Deprecated default Point4f getPtLumCopy(){ return new Point4f(getPtLum()); }
	default Object getUserData() { return null; }	
	default long[] getFlags() { return EMPTY_LONG; }
	default long getFlag(int idx) { return 0; }
	default float getFlagDist() { return 0; }
	/**
	 * Only status word 0 is tested; a zero word returns false without calling the mask helper.
	 */
	default boolean isAnyFieldTrue(long mask) 
	{
		long mainStatusFlag = getFlag(0);
		if (mainStatusFlag == 0) return false;
		return RvUtil.isAnyFieldTrue(mask, mainStatusFlag);
	}
	default Vector3f getNormal() { return RvNormalTool.defaultNormalPacked2normal(getNormalPacked()); }
	default int getNormalPacked() { return 0; }
	IRvSpatialIndexingRecord getRealToMotor();//not great...
	IRvSpatialIndexingRecord getMotorToReal();//not great...
	/**
	 * Returns true for a null or empty eye list. Otherwise one qualifying eye is enough: it must
	 * give a non-null unit vector, lie within viewRange, and, when a normal is present, give a
	 * negative dot product with that normal.
	 */
	default boolean isVisibleFrom(List<Point3> eyes, double viewRange)
	{
		if (RvUtil.isNullOrEmpty(eyes)) return true;
		Point3d P = getCoordsD();
		Vector3f n =getNormal();
		for (Point3 E : eyes)
		{
			Vector3d EP = RvUtilGeom.vecteurUnitaire(E.xd(), E.yd(), E.zd(), P.x,P.y,P.z);
			// A null unit vector means no direction could be formed, so this eye is ignored.
			if (EP == null) continue;
			double d = RvUtilGeom.distance(E.xd(), E.yd(), E.zd(), P.x,P.y,P.z);
			if (d > viewRange) continue;
			// Zero or positive means the normal does not point back toward this eye, so the eye
			// cannot see the point.
			if (n != null && RvUtilGeom.produitScalaire(EP, n) >= 0) continue;
			return true;
		}
		return false;
	}
	/**
	 * Passes the float-cast coordinates, which are widened back to double for the static test.
	 */
	default boolean satisfiesVolumeCondition(List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes, IRvProject myRefProject)
	{ return satisfiesVolumeCondition(getX(), getY(), getZ(), insideTheseVolumes, outsideTheseVolumes, myRefProject); }
	
	/**
	 * Planar record: z, color, id, flags and normal are all zero, and both conversions return
	 * null.
	 */
	static class SimpleCoord2D implements IRvSpatialIndexingRecord
	{
		protected double x,y;
		public SimpleCoord2D() {}
		public SimpleCoord2D(double px, double py) {x = px;y = py;}
		public SimpleCoord2D(Point3d P) { this(P.x,P.y); }
		public SimpleCoord2D(IRvSpatialIndexingRecord in) { x = in.getXD(); y = in.getYD();	}
		@Override public double getXD() { return x; }
		@Override public double getYD() { return y; }
		@Override public double getZD() { return 0; }
		@Override public float getIntensity() { return 0.F; }
		@Override public Point3d getCoordsD() { return new Point3d(x,y,0); }
		@Override public Point3f getCoords() { return new Point3f((float)x, (float)y, 0.F); }
		@Override public int getColor() { return 0; }
		@Override public int getId() { return 0; }
		@Override public DepthBufferPointQuality getQuality() { return DepthBufferPointQuality.UNDEFINED; }
		@Override public long[] getFlags() { return EMPTY_LONG; }
		@Override public long getFlag(int idx) { return 0; }
		@Override public int getNormalPacked() { return 0; }
		@Override public Object getUserData() { return null; }
		@Override public IRvSpatialIndexingRecord getRealToMotor() { return null; }
		@Override public IRvSpatialIndexingRecord getMotorToReal() { return null; }
	}
	
	/**
	 * Adds z to the planar record; its conversions return a new SimpleCoord3D carrying only the
	 * converted position.
	 */
	static class SimpleCoord3D extends SimpleCoord2D
	{
		protected double z;
		public SimpleCoord3D() {}
		public SimpleCoord3D(Tuple3 pt) { this(pt.xd(), pt.yd(), pt.zd());}
		public SimpleCoord3D(double px, double py, double pz) {super(px, py); z = pz;}
		public SimpleCoord3D(Point3d P) {this(P.x, P.y, P.z);}
		public SimpleCoord3D(IRvSpatialIndexingRecord in) { super(in); z = in.getZD(); }
		@Override public double getZD() 	{ return z; }
		@Override public Point3d getCoordsD() { return new Point3d(x,y,z); }
		@Override public Point3f getCoords() { return new Point3f((float)x, (float)y, (float)z); }
		/**
		 * The converted position is read back from P, so the conversion acts on that temporary
		 * point and not on this record.
		 */
		@Override public IRvSpatialIndexingRecord getRealToMotor() { Point3d P = new Point3d(x,y,z);RvTransformations.realToMotor(P);IRvSpatialIndexingRecord.SimpleCoord3D rec = new IRvSpatialIndexingRecord.SimpleCoord3D(P);return rec;}
		@Override public IRvSpatialIndexingRecord getMotorToReal() { Point3d P = new Point3d(x,y,z);RvTransformations.motorToReal(P);IRvSpatialIndexingRecord.SimpleCoord3D rec = new IRvSpatialIndexingRecord.SimpleCoord3D(P);return rec;}
	}

	/**
	 * Coord3D with an RGB color; it is declared before Coord3D but extends it.
	 */
	static class ColoredCoord3D extends Coord3D
	{
		protected int m_rgbColor;
		public ColoredCoord3D() { }
		public ColoredCoord3D(Point3d P, final int theColor) { super(P); m_rgbColor = theColor; }
		public ColoredCoord3D(Point3d P, final int theColor, final int theId) { this(P, theColor); m_id = theId;}
		/**
		 * super(in) already copies id, quality and user data, so the id assignment here repeats
		 * that step; the color is taken from the source.
		 */
		public ColoredCoord3D(IRvSpatialIndexingRecord in) { super(in); m_rgbColor = in.getColor(); m_id = in.getId();}
		@Override public int getColor() { return m_rgbColor;}
		/**
		 * The copy keeps color, id, quality and user data; only its x, y and z are overwritten
		 * with the converted values.
		 */
		@Override public IRvSpatialIndexingRecord getRealToMotor() { IRvSpatialIndexingRecord.ColoredCoord3D rec = new IRvSpatialIndexingRecord.ColoredCoord3D(this);Point3d P = rec.getCoordsD();RvTransformations.realToMotor(P);rec.x = P.x;rec.y = P.y;rec.z = P.z;return rec;}
		@Override public IRvSpatialIndexingRecord getMotorToReal() { IRvSpatialIndexingRecord.ColoredCoord3D rec = new IRvSpatialIndexingRecord.ColoredCoord3D(this);Point3d P = rec.getCoordsD();RvTransformations.motorToReal(P);rec.x = P.x;rec.y = P.y;rec.z = P.z;return rec;}
	}
	
	/**
	 * Coord3D adds an id, a quality, and user data stored by reference, with color and flags fixed
	 * at zero and empty.
	 */
	static class Coord3D extends SimpleCoord3D
	{
		protected Object m_userData;
		protected int m_id;
		protected DepthBufferPointQuality m_quality;
		public Coord3D() { m_id = 0; m_quality = DepthBufferPointQuality.UNDEFINED;}
		public Coord3D(Point3d P) { super(P); m_id = 0; m_quality = DepthBufferPointQuality.UNDEFINED;}
		/**
		 * Takes id, quality and user data from any record, so converting a subclass copy keeps
		 * them.
		 */
		public Coord3D(IRvSpatialIndexingRecord in) {
			super(in);
			m_id = in.getId();
			m_quality = in.getQuality();
			m_userData = in.getUserData(); 
		}
		@Override public float getIntensity() { return 0; }
		@Override public Point3d getCoordsD() { return new Point3d(x, y, z); }
		@Override public Point3f getCoords() { return new Point3f((float)x, (float)y, (float)z);}
		@Override public int getColor() { return 0; }
		@Override public int getId() { return m_id; }
		@Override public DepthBufferPointQuality getQuality() { return m_quality; }
		@Override public long[] getFlags() {return EMPTY_LONG;}
		@Override public long getFlag(int idx) { return 0; }
		@Override public int getNormalPacked() { return 0; }
		@Override public Object getUserData() {return m_userData;}
		/**
		 * Copies the record first, then converts a Point3d built from the copy and writes it back
		 * into the copy's x, y and z.
		 */
		@Override public IRvSpatialIndexingRecord getRealToMotor() { IRvSpatialIndexingRecord.Coord3D rec = new IRvSpatialIndexingRecord.Coord3D(this);Point3d P = rec.getCoordsD();RvTransformations.realToMotor(P);rec.x = P.x;rec.y = P.y;rec.z = P.z;return rec;}
		@Override public IRvSpatialIndexingRecord getMotorToReal() { IRvSpatialIndexingRecord.Coord3D rec = new IRvSpatialIndexingRecord.Coord3D(this);Point3d P = rec.getCoordsD();RvTransformations.motorToReal(P);rec.x = P.x;rec.y = P.y;rec.z = P.z;return rec;}
	}
	
	/**
	 * Default keeps every attribute in fields, including flags, flag distance and a packed normal.
	 */
	static class Default implements IRvSpatialIndexingRecord
	{
		protected Point3d m_ptCoords;
		protected float m_fIntensity;
		protected int m_rgbColor;
		protected int m_id;
		protected DepthBufferPointQuality m_quality;
		protected long[] m_flags;
		protected float m_fFlagDist;
		protected int m_normalPacked;
		public Default()
		{ m_ptCoords = new Point3d();m_fIntensity = 0.F;m_rgbColor = 0;m_id = 0;m_quality = DepthBufferPointQuality.UNDEFINED;m_flags = new long[0];m_normalPacked = 0;m_fFlagDist = 0.F;}
		/**
		 * Lombok's SneakyThrows lets checked exceptions from this constructor escape without being
		 * declared.
		 */
		@SneakyThrows
		public Default(IRvSpatialIndexingRecord in)
		{
			// The coordinates are cloned so that converting the copy's m_ptCoords in place does
			// not move the source record.
			m_ptCoords = (Point3d)in.getCoordsD().clone();
			m_fIntensity = in.getIntensity();
			m_rgbColor = in.getColor();
			m_id = in.getId();
			m_quality = in.getQuality();
			// The array returned by the source is stored as is, so a Default copy and its source
			// refer to the same flag array.
			m_flags = in.getFlags();
			m_normalPacked = in.getNormalPacked();
		}
		@Override public double getXD() { return m_ptCoords.x; }
		@Override public double getYD() { return m_ptCoords.y; }
		@Override public double getZD() { return m_ptCoords.z; }
		@Override public float getIntensity() { return m_fIntensity; }
		/**
		 * The stored alpha is always replaced by intensity scaled to 0..255; with intensity 1.0
		 * the alpha becomes 255, and with 0.0 it becomes 0.
		 */
		@Override public int getColor() { return RvUtilImage.setChannel(m_rgbColor, CHANNEL.ALPHA, (int)(m_fIntensity * 255)); }
		@Override public int getId() { return m_id; }
		@Override public DepthBufferPointQuality getQuality() { return m_quality; } 
		@Override public long[] getFlags() {return m_flags;}
		/**
		 * Indexes at or past the end of the array, and a null array, read as 0.
		 */
		@Override public long getFlag(int idx) {return (m_flags != null && idx < m_flags.length) ? m_flags[idx]:0;}
		@Override public float getFlagDist() { return m_fFlagDist; }
		@Override public int getNormalPacked() { return m_normalPacked; }
		/**
		 * The copy owns its own cloned point, so the in-place conversion changes only the returned
		 * record.
		 */
		@Override public IRvSpatialIndexingRecord getRealToMotor() { IRvSpatialIndexingRecord.Default rec = new IRvSpatialIndexingRecord.Default(this);RvTransformations.realToMotor(rec.m_ptCoords);return rec;}
		@Override public IRvSpatialIndexingRecord getMotorToReal() { IRvSpatialIndexingRecord.Default rec = new IRvSpatialIndexingRecord.Default(this);RvTransformations.motorToReal(rec.m_ptCoords);return rec;}
		
	}
	
	/**
	 * Default plus a settable user-data reference.
	 */
	static class Enrich 
	extends Default 
	{
		protected Object m_userData;
		public Enrich() {m_userData = null;}
		public Enrich(IRvSpatialIndexingRecord in){
			super(in);
			// User data is carried over only from another Enrich; other sources leave it null.
			if (in instanceof Enrich) setUserData(((Enrich)in).getUserData());
		}
		public Enrich(IRvSpatialIndexingRecord in, Object userData) { super(in); setUserData(userData);}
		public void setUserData(Object userData) { m_userData = userData; }
		@Override public Object getUserData() {return m_userData;}
		/**
		 * Passes the user data explicitly, so the converted copy keeps the same reference.
		 */
		@Override public IRvSpatialIndexingRecord getRealToMotor() { IRvSpatialIndexingRecord.Enrich rec = new IRvSpatialIndexingRecord.Enrich(this,getUserData());RvTransformations.realToMotor(rec.m_ptCoords);return rec;}
		@Override public IRvSpatialIndexingRecord getMotorToReal() { IRvSpatialIndexingRecord.Enrich rec = new IRvSpatialIndexingRecord.Enrich(this,getUserData());RvTransformations.motorToReal(rec.m_ptCoords);return rec;}
	}
}
